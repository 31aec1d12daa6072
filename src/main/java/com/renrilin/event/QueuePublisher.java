/*
 * Makes send asynchronous. send only marks the inbound meter and enqueues the event. A worker
 * started in the constructor takes queued events and passes each to sendSynch, which delivers it
 * through the inherited listener map on the worker's thread. close shuts the queue, and
 * closeAndWait also waits up to a timeout for the worker. restart reopens a closed queue with a
 * new worker. The two meters feed the five-minute rates in log and getQueueStats.
 */
package com.renrilin.event;

import com.codahale.metrics.Meter;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.queue.Queue;
import com.renrilin.queue.QueueWorker;
import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.TimeUnit;

/**
 * A publisher that will deliver events to listeners in the order it receives
 * them.
 */
@Deprecated
public class QueuePublisher extends Publisher {
    private static final Logger log = LoggerFactory.getLogger(QueuePublisher.class);
    
    private final Queue<IEvent> queue = new Queue<IEvent>();
    private final String workerName;
    private PublisherWorker queueWorker;

    private final Meter INBOUND_RATE = new Meter();
    private final Meter OUTBOUND_RATE = new Meter();
    
    public QueuePublisher(String name) {
        if (name == null) {
            // Without a name the worker is named after this instance's hash code, e.g.
            // "QPub-12345".
            name = hashCode() + "";
        }

        this.workerName = "QPub-" + name;
        queueWorker = new PublisherWorker( workerName, queue );
        // The worker runs from construction on, so events sent before any addListener find no
        // matching listener.
        queueWorker.start();
    }
    
    synchronized PublisherWorker getPublisherWorker() {
        return queueWorker;
    }
    
    public synchronized void close() {
        queue.closeQueue();
    }
    
    public void closeAndWait() {
        closeAndWait( 5, TimeUnit.SECONDS );
    }
    
    public void closeAndWait( long timeout, TimeUnit unit ) {
        close();
        try {
            // Returns after the timeout even if the worker is still running.
            queueWorker.join( unit.toMillis( timeout ) );
        } catch (InterruptedException e) {
            // Clears the thread's interrupt status and returns normally.
            Thread.interrupted();
        }
    }
    
    public boolean isClosed() {
        return queue.isClosed();
    }
    
    public synchronized void restart() {
        // Restarting an open publisher does nothing, so a running queue keeps its single worker.
        if ( !queue.isClosed() ) {
            return;
        }
        queue.restartQueue();
        // The new worker replaces the old one under the same name and reads from the same reopened
        // queue.
        queueWorker = new PublisherWorker( workerName, queue );
        queueWorker.start();
    }

    @Override
    public void send(IEvent event) {
        // Counted when the event is enqueued; OUTBOUND_RATE is counted after delivery, so a higher
        // inbound rate means the queue is growing.
        INBOUND_RATE.mark();
        queue.add(event);
    }
    
    /**
     * Call this if you want synchronous (non-queued) behavior
     */
    public void sendSynch(IEvent event) {
        // A closed queue only triggers a warning; the event is still delivered on the calling
        // thread.
        if ( isClosed() ) {
            log.warn("Sending IEvent while queue is closed. event={}", event);
        }
        super.send( event );
    }
    
    public void log() {
        // Rates are floored for display only; getQueueStats returns them unrounded.
        log.info("{} stats: queueSize={}, inboundRate(events/s)={}[5min], outboundRate(events/s)={}[5min]",
                workerName, queue.size(), Math.floor(INBOUND_RATE.getFiveMinuteRate()), Math.floor(OUTBOUND_RATE.getFiveMinuteRate()));
    }
    
    public QueueStats getQueueStats() {
        return new QueueStats(workerName, queue.size(), INBOUND_RATE.getFiveMinuteRate(), OUTBOUND_RATE.getFiveMinuteRate());
    }

    @VisibleForTesting
    class PublisherWorker extends QueueWorker<IEvent> {
        public PublisherWorker(String name, Queue<IEvent> queue) {
            super(name, queue);
        }

        @Override
        protected void handle(IEvent event) {
            // Publisher.send catches and logs anything a listener throws, so one failing handler
            // does not end this worker.
            sendSynch(event);
            // Marked only after delivery to all matching listeners returns.
            OUTBOUND_RATE.mark();
        }
    }
    
    /**
     * A fixed snapshot of the same figures that log prints, taken when getQueueStats is called.
     */
    public static class QueueStats {
        private final String workerName; 
        private final int queueSize;
        private final double fiveMinuteInboundRate; 
        private final double fiveMinuteOutboundRate;
        
        public QueueStats(String workerName, int queueSize, double fiveMinuteInboundRate, double fiveMinuteOutboundRate) {
            this.workerName = workerName;
            this.queueSize = queueSize;
            this.fiveMinuteInboundRate = fiveMinuteInboundRate;
            this.fiveMinuteOutboundRate = fiveMinuteOutboundRate;
        }

        public String getWorkerName() {
            return workerName;
        }

        public int getQueueSize() {
            return queueSize;
        }

        public double getFiveMinuteInboundRate() {
            return fiveMinuteInboundRate;
        }

        public double getFiveMinuteOutboundRate() {
            return fiveMinuteOutboundRate;
        }
    }
}
