/*
 * Tests whether a TCP connection can be opened to a host and port, retrying for a bounded time if
 * asked, and splits URL strings into protocol, host and port text. isReachable resolves the
 * address on a helper thread through getSocketAddress, waiting no longer than the connection
 * timeout. It connects a new socket on each attempt and records the address, reachability, elapsed
 * time and last exception in a ConnectivityTestResult. Failures come back inside that result and
 * are not thrown to the caller.
 */
package com.renrilin.net;

import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.base.MoreObjects;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;

public class ConnectivityTester {
    private static final Logger log = LoggerFactory.getLogger(ConnectivityTester.class);

    /**
     * 
     * @param urlString
     * @return {protocol, host, port}
     * @throws URISyntaxException
     */
    public static String[] parseProtocolHostAndPort(String urlString) throws URISyntaxException {
        String url = urlString;
        int index = urlString.indexOf("://");
        String protocol;
        if (index > -1) {
            protocol = urlString.substring(0, index);
        }
        else {
            protocol = null;
            url = "http://" + urlString;
        }
        URI uri = new URI(url);
        // Host becomes an empty string when URI finds none, and port becomes null when URI reports
        // -1 for "no port".
        String host = MoreObjects.firstNonNull(uri.getHost(), "");
        String port = uri.getPort() >= 0 ? String.valueOf(uri.getPort()) : null;
        return new String[] { protocol, host, port };
    }

    /**
     * 
     * @param address
     * @param port
     * @param connectionTimeout
     * @param retryDuration
     * @return the test result; not reachable if DNS fails to resolve until timeout
     */
    public static ConnectivityTestResult isReachable(String address, int port, int connectionTimeout, long retryDuration) {
        log.info("Connectivity testing {}, port={}, connectionTimeout(ms)={}, retryDuration(ms)={}",
                address,
                port,
                connectionTimeout,
                retryDuration);
        // One result object is shared by all attempts, so the address and exception from the last
        // attempt reach the failure path.
        ConnectivityTestResult result = new ConnectivityTestResult();
        long start = System.currentTimeMillis();
        long duration = 0;
        try {
            // Attempts repeat while the time since start is below retryDuration. For example, with
            // retryDuration 5000 and connect timeouts of 2000 ms, the attempts end at about 2000,
            // 4000 and 6000 ms, so three attempts run.
            do {
                Socket s = new Socket();
                try {
                    result.socketAddress = getSocketAddress(address, port, connectionTimeout);
                    // A null address means the lookup did not finish within connectionTimeout; the
                    // result is returned at once with reachable false and no retry.
                    if (result.socketAddress != null) {
                        s.connect(result.socketAddress, connectionTimeout);
                        result.reachable = s.isConnected();
                    }
                    // Both success and an unresolved address return from inside the loop, so only
                    // thrown exceptions reach the retry logic.
                    result.duration = (System.currentTimeMillis() - start);
                    log.info("Connectivity test done. {}, {}", address, result);
                    return result;
                } catch (Exception e) {

                    result.exception = e;
                    // When retryDuration is zero or negative, the exception is rethrown to the
                    // outer catch, which stores it, so exactly one attempt is made.
                    if (retryDuration <= 0) {

                        //no point in retrying? don't bother adding any more info to this exception. 
                        throw e;
                    }
                    else {

                        //immediately determine if the caller should continue retrying. 
                        if (e instanceof BindException) {
                            // BindException and other SocketExceptions wait connectionTimeout ms
                            // before the next attempt. SocketTimeoutException retries at once
                            // because the connect already used that much time.
                            // UnknownHostException, thrown for an unresolved address, is an
                            // IOException but not a SocketException, so it ends the retries.
                            ThreadUtils.delay(connectionTimeout);
                            //wait for the port to free up
                        }
                        else if (e instanceof SocketTimeoutException) {
                            //retry, no delay
                        }
                        else if (e instanceof SocketException) {
                            ThreadUtils.delay(connectionTimeout);
                        }
                        else {

                            //no point in retrying? don't bother adding any more info to this exception. 
                            throw e;
                        }

                    }

                } finally {
                    // The socket is closed on every path, including the early return, before the
                    // loop condition measures elapsed time.
                    s.close();
                }
            } while (retryDuration > 0 && ((duration = System.currentTimeMillis() - start) < retryDuration));

        } catch (Exception e) {
            //catch any exceptions not considered by the while loop
            result.exception = e;
        }
        // Only reached after the retries run out or an exception ends them; both paths have set
        // result.exception first.
        log.info("Failed to connect after duration={}, retryDuration={}, address={}, connectTimeout={}, e={}",
                duration,
                retryDuration,
                address,
                connectionTimeout,
                result.exception.getMessage());
        // duration is measured only in the loop condition, so it stays 0 when retryDuration is
        // zero or negative.
        result.duration = duration;
        return result;

    }

    /**
     * Resolves the name on a daemon thread and waits at most timeout ms, returning null if the
     * lookup has not finished. A slow DNS lookup therefore delays the caller by no more than that,
     * and the daemon flag stops a stuck lookup thread from keeping the JVM alive. The one-element
     * array is both the slot the thread writes into and the monitor the two threads share.
     */
    private static InetSocketAddress getSocketAddress(final String addr, final int port, final int timeout) {
        final InetSocketAddress[] socketAddress = new InetSocketAddress[1];
        Thread thread = new Thread() {

            @Override
            public void run() {
                super.run();
                // The InetSocketAddress constructor tries to resolve the name; an unresolvable
                // name gives an unresolved address, not null.
                socketAddress[0] = new InetSocketAddress(addr, port);
                synchronized (socketAddress) {
                    socketAddress.notify();
                }

            }
        };
        thread.setDaemon(true);
        thread.start();
        synchronized (socketAddress) {
            // The slot is checked while holding the lock, so the wait is skipped if the address
            // was already stored and a notify sent before waiting began is not missed.
            if (socketAddress[0] == null) {
                //wait for timeout milliseconds only
                try {
                    // wait(0) waits with no limit, so a timeout of 0 blocks until the lookup
                    // finishes.
                    socketAddress.wait(timeout);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early, and the method then returns whatever the
                    // lookup has stored so far, possibly null.
                    e.printStackTrace();
                }
            }
        }
        return socketAddress[0];
    }

    /**
     * Mutable outcome of one isReachable call.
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

        public ConnectivityTestResult(Exception e) {
            exception = e;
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
            return (socketAddress != null ? socketAddress : "") + " " + reachable + " in " + duration + " ms" + (exception != null ? ", ERROR: " + exception : "");
        }

    }
}
