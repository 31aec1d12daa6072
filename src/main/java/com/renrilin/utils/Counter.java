/*
 * Keeps a running total and, when a rate interval is set, turns the count growth over each elapsed
 * interval into a rate. Each rate goes into a fixed-size circular buffer whose mean is the rolling
 * rate. add and both rate getters call calculateRate, which samples only after a full interval has
 * passed. A set number of early samples can be kept out of the average, and reset re-arms that.
 */
package com.renrilin.utils;

import java.text.DecimalFormat;

/**
 * A class for counting values and calculating rates over time.
 */
public class Counter {

	private long count;
	private final long rateInterval;
    /**
     * Start of the current sampling window; lastRateCount holds the count at that moment, so each
     * rate covers only the growth within one window.
     */
    private long lastRateTz = Time.getNowInMillis();
    private long lastRateCount;
    private double rate; // most recently calculated rate

    private final RollingAverage rollingAverage;
    
    /**
     * Armed by setNumToThrowAway or reset when numToThrowAway is positive, and cleared once
     * numThrownAway has caught up with it.
     */
    private boolean throwAway;
    private int numToThrowAway;
    private int numThrownAway;
    
    public Counter() {
        this(0, 6); // no rate checking by default
	}
    
    /**
     * Constructs a counter that optionally takes rates and stores them for a
     * rolling average.
     * 
     * @param rateIntervalMs
     *            if zero no rate is taken otherwise this is the
     *            millisecond interval between taking reads used when getting
     *            average
     * @param numRatesForAverage
     *            how many rates should be collected for average
     */
    public Counter(final long rateIntervalMs, final int numRatesForAverage) {
        this.rateInterval = rateIntervalMs;
        this.rollingAverage = new RollingAverage(numRatesForAverage);
	}
    
    public int getNumToThrowAway() {
		return numToThrowAway;
	}

	public void setNumToThrowAway(final int numToThrowAway) {
		this.numToThrowAway = numToThrowAway;
		this.throwAway = numToThrowAway > 0;
	}

	/**
	 * Opens a new sampling window from the current count without zeroing the count, and clears the
	 * rolling history and the discard tally.
	 */
	public void reset() {
        lastRateTz = Time.getNowInMillis();
        lastRateCount = count;
        rate = 0.0;
        numThrownAway = 0;
        throwAway = numToThrowAway > 0;

        this.rollingAverage.reset();
	}
	
	public void add(final long add, final long currentTimeInMillis) {
		count += add;
        if (rateInterval > 0) {
        	this.calculateRate(currentTimeInMillis);
        }
	}
	
	public long currentCount() {
		return count;
	}
    
    private synchronized void calculateRate(final long currentTimeInMillis) {
    	final long interval = currentTimeInMillis - lastRateTz;
    	// Earlier calls leave rate and the window untouched: with a 1000 ms interval, a call 400
    	// ms into the window does nothing.
    	if (interval >= rateInterval) {
    		rate = MathUtils.getRate(count - lastRateCount, interval);
    		
            lastRateTz = currentTimeInMillis;
    		lastRateCount = count;
    		
	    	// With numToThrowAway of 2, the first two samples still update rate but stay out of
	    	// the average; the third is the first one added.
	    	if (throwAway) {
	    		if (numThrownAway < numToThrowAway) {
	    			numThrownAway++;
	    			return;
	    		}
	    		throwAway = false; // only works once
	    	}
	    	
	    	rollingAverage.addRate(this.rate);
        }
    }
    
    public double getRate() {
    	calculateRate(Time.getNowInMillis());
        return rate;
    }
    
    public double getAverageRate() {
    	calculateRate(Time.getNowInMillis());
        return rollingAverage.getAverage();
    }
    
    /**
     * num must be positive before any rate is added, since addRate writes into rates at index 0
     * with no check.
     */
    private class RollingAverage {
    	private final double[] rates;
        private int index;
        private double average;
        
        public RollingAverage(final int num) {
            this.rates = new double[num];
            this.reset();
        }
        
        public void reset() {
        	this.index = 0;
        	this.average = 0;
        	
        	for (int i = 0; i < this.rates.length; i++) {
        		// -1.0 marks an unfilled slot so calcAverage counts only rates actually recorded.
        		this.rates[i] = -1.0d;
        	}
        }
        
        public void addRate(final double rate) {
        	this.rates[this.index] = rate;

        	this.index++;
        	
        	// Wraps to overwrite the oldest rate: with three slots holding 2, 4, 6, adding 8 gives
        	// 8, 4, 6 and an average of 6.
        	if (this.index >= this.rates.length) {
        		this.index = 0;
        	}
        	
        	this.calcAverage();
        }
        
        private void calcAverage() {
        	double sum = 0.0d, num = 0.0d;
        	
        	for (final double rate : this.rates) {
        		// Only filled slots count, so slots 2, 4, -1 average to 3 rather than 5/3.
        		if (rate > -1.0d) {
        			sum += rate;
        			num += 1.0d;
        		}
        	}
        	
        	this.average = sum / num;
        }
        
        public double getAverage() {
        	return this.average;
        }
    }
    
    @Override
    public String toString() {
    	StringBuffer buffer = new StringBuffer();
    	buffer.append("Counter[");
    	buffer.append("count = ").append(count);
    	buffer.append(", rate = ").append(new DecimalFormat("0.00").format(this.rate));
    	if (rateInterval > 0) {
    		// The rolling average is shown only when rates are being sampled.
    		buffer.append(", rollingRate = ").append(new DecimalFormat("0.00").format(this.rollingAverage.getAverage()));
    	}
    	buffer.append("]");
    	return buffer.toString();
    }
}
