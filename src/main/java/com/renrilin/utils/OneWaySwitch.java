package com.renrilin.utils;

import java.util.concurrent.CountDownLatch;

/**
 * A switch that starts on and, once turned off, stays off.
 *
 * e.g.
 *
 * class A { private OneWaySwitch lifeCycle = new OneWaySwitch(); stop() {lifeCycle.turnOff();} ... run() { while (lifeCycle.isOn()) { ... } } }
 *
 */
public class OneWaySwitch {
    /**
     * The count is 1 while on and 0 once off; it can never go back up.
     */
    private CountDownLatch switchState;

    public OneWaySwitch() {
        this.switchState = new CountDownLatch(1);
    }

    public boolean isOn() {
        return this.switchState.getCount() == 1;
    }

    public boolean isOff() {
        return this.switchState.getCount() == 0;
    }

    /**
     * Synchronized so that only one caller gets true. Later calls leave the count at zero and
     * return false.
     */
    public synchronized boolean turnOff() {
        boolean wasOn = isOn();
        this.switchState.countDown();
        return wasOn;
    }

}
