/*
 * Tests whether a TCP endpoint accepts connections, optionally retrying until a time budget runs
 * out, and reports the outcome in a result object instead of throwing. Each pass of isReachable
 * resolves the host through getSocketAddress, bounded by the connect timeout, then connects a
 * fresh socket that the finally block always closes. The exception type decides whether to sleep,
 * retry at once or stop, and the elapsed time and last exception are written into the same result
 * before it is returned.
 */
package com.renrilin.net;

import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class ClientConnectivityTester {
    private static final Logger log = LoggerFactory.getLogger(ClientConnectivityTester.class);

    /**
     * Reachable is true only after a successful connect, and a host not resolved within
     * connectTimeout gives false with no exception. With connectTimeout 1000 and retryDuration
     * 5000, a refused connection (a SocketException) sleeps 1000 ms and retries until about 5000
     * ms have passed; with retryDuration 0 the first failure ends the test.
     */
    public static ConnectivityTestResult isReachable(String address, int port, int connectTimeout, long retryDuration) {
        log.info("Connectivity testing {}, port={}, connectionTimeout(ms)={}, retryDuration(ms)={}", address, port,
            connectTimeout, retryDuration);
        ConnectivityTestResult result = new ConnectivityTestResult();
        long start = System.currentTimeMillis();
        long duration = 0;
        try {
            while (true) {
                Socket s = new Socket();
                try {
                    result.socketAddress = getSocketAddress(address, port, connectTimeout);
                    if (result.socketAddress != null) {
                        s.connect(result.socketAddress, connectTimeout);
                        result.reachable = s.isConnected();
                    }
                    result.duration = System.currentTimeMillis() - start;
                    log.info("Connectivity test done. {}, {}", address, result);
                    return result;
                } catch (Exception e) {
                    result.exception = e;
                    // BindException is itself a SocketException, so its branch is tested first,
                    // and both sleep one connect timeout; a timed-out connect has already waited
                    // that long, so it loops at once. Any other exception is rethrown to the outer
                    // catch, which records it and ends the loop.
                    if (retryDuration > 0) {
                        if (e instanceof BindException) {
                            // wait one connect timeout before retrying
                            ThreadUtils.delay(connectTimeout);
                        } else if (e instanceof SocketTimeoutException) {
                            // continue
                        } else if (e instanceof SocketException) {
                            ThreadUtils.delay(connectTimeout);
                        } else {
                            // don't keep retrying
                            throw e;
                        }
                    } else {
                        // don't keep retrying
                        throw e;
                    }
                } finally {
                    s.close();
                }
                if (retryDuration > 0) {
                    // Time is counted from the first attempt, so a try started just before the
                    // budget ends can overrun it by one attempt plus one delay.
                    duration = System.currentTimeMillis() - start;
                    if (duration < retryDuration) {
                        continue;
                    }
                }
                break;
            }
        } catch (Exception e) {
            result.exception = e;
        }
        log.info("Failed to connect after duration={}, "
            + "retryDuration={}, address={}, connectTimeout={}, e={}", duration, retryDuration, address,
            connectTimeout, result.exception.getMessage());
        // duration is only updated inside the retry check, so it stays 0 when the first failure
        // ended the test.
        result.duration = duration;
        return result;
    }

    /**
     * Building the InetSocketAddress resolves the host name, which can block, so it runs on a
     * daemon thread and the caller waits at most timeout ms; a slower lookup returns null and the
     * thread finishes on its own. A timeout of 0 makes wait block until notified. The one-element
     * array carries the result out of the thread and is also the lock.
     */
    private static InetSocketAddress getSocketAddress(final String addr, final int port, int timeout) {
        final InetSocketAddress[] socketAddress = new InetSocketAddress[1];
        Thread resolver = new Thread() {
            @Override
            public void run() {
                super.run();
                socketAddress[0] = new InetSocketAddress(addr, port);
                synchronized (socketAddress) {
                    socketAddress.notify();
                }
            }
        };
        resolver.setDaemon(true);
        resolver.start();
        synchronized (socketAddress) {
            // Checking under the lock first avoids sitting out the full timeout when the resolver
            // has already finished and notified.
            if (socketAddress[0] == null) {
                try {
                    socketAddress.wait(timeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return socketAddress[0];
    }

    /**
     * isReachable fills these fields directly, and only socketAddress has a setter.
     */
    public static class ConnectivityTestResult {
        private InetSocketAddress socketAddress;
        private boolean reachable;
        private long duration;
        private Exception exception;

        public ConnectivityTestResult() {

        }

        public ConnectivityTestResult(boolean reachable) {
            this.reachable = reachable;
        }

        public InetSocketAddress getSocketAddress() {
            return socketAddress;
        }

        public void setSocketAddress(InetSocketAddress socketAddress) {
            this.socketAddress = socketAddress;
        }

        public boolean isReachable() {
            return reachable;
        }

        public long getDuration() {
            return duration;
        }

        public Exception getException() {
            return exception;
        }

        @Override
        public String toString() {
            return (socketAddress != null ? socketAddress : "") + " " + reachable + " in " + duration + " ms"
                + (exception != null ? ", ERROR: " + exception : "");
        }
    }
}
