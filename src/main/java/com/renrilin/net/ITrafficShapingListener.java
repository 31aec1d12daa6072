/*
 * Callback interface that receives traffic shaping events, each carrying one immutable
 * bytes-per-second value.
 */
package com.renrilin.net;

public interface ITrafficShapingListener {

    public class TrafficShapingEvent {
        private final long bytesPerSecond;

        public TrafficShapingEvent(long bytesPerSecond) {
            this.bytesPerSecond = bytesPerSecond;
        }

        public long getBytesPerSecond() {
            return bytesPerSecond;
        }
    }

    void handleEvent(TrafficShapingEvent event);

}
