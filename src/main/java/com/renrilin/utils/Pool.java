/*
 * Keeps a bounded stack of interchangeable objects copied from one prototype, handing them out to
 * threads and taking them back. The prototype itself is the first pooled item, and grow adds
 * copies while idle items plus the checkedOut counter stay within maxSize. checkout pops an item.
 * When the stack is empty it grows by one if under the cap, and otherwise blocks on the pool's
 * monitor until checkin pushes an item back and notifies. retire frees a slot for an item that
 * will not return, and main runs three threads against a one-item pool.
 */
package com.renrilin.utils;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Stack;

/**
 * Implements very simple resource pooling.
 */
public class Pool {
    public static interface Poolable {
        /**
         * grow casts the result to Poolable and drops a null result.
         */
        public Object getCopy() throws Exception;
    }

    private static final Logger log = LoggerFactory.getLogger( Pool.class );

    private final Stack<Poolable> pool = new Stack<Poolable>();
    private final Poolable item;
    private final int maxSize;

    /**
     * Items handed out and not yet checked in or retired; added to pool.size() this gives the
     * total that is compared against maxSize.
     */
    private int checkedOut;

    public Pool( Poolable item ) {
        this( item, 1 );
    }

    public Pool( Poolable item, int initSize ) {
        this( item, initSize, Integer.MAX_VALUE );
    }

    public Pool( Poolable item, int initSize, int maxSize ) {
        if( initSize < 1 )
            throw new RuntimeException( "Initial size must be AT LEAST 1!" );
        if( initSize > maxSize )
            throw new RuntimeException( "Initial size LARGER than maximum size!" );

        this.item = item;
        this.maxSize = maxSize;

        // The prototype is pushed before grow, so it counts toward the cap. Pool(item, 1, 1) gives
        // a total of 1, and 1 + 1 > 1 trims grow to zero copies, leaving only the prototype;
        // Pool(item) with no cap holds the prototype plus one copy.
        pool.push( item );

        grow( initSize );
    }

    public void grow( int number ) {
        synchronized( this ) {
            int total = pool.size() + checkedOut;
            // Trims number so that the total never passes maxSize.
            if( total + number > maxSize )
                number = maxSize - total;

            if( log.isTraceEnabled() )
                log.trace( "grow(): " + "number=" + number + ", total=" + total + ", maxSize=" + maxSize
                                + ", checkedOut=" + checkedOut );

            for( int i = 0; i < number; i++ ) {
                Poolable copy = null;
                try {
                    copy = (Poolable) item.getCopy();
                } catch( Exception e ) {
                    log.warn( "Pool: Exception making a copy...ignoring" + e, e );
                    // A failed copy is skipped without a retry, and a null copy is not pushed, so
                    // fewer than number items may be added.
                    continue;
                }
                if( copy != null ) {
                    pool.push( copy );
                    // Wakes one thread blocked in checkout for each item pushed.
                    notify();
                }
            }
        }
    }

    public synchronized void checkin( Poolable returnedItem ) {
        // A checkin while nothing is checked out is logged and the item is not pushed, so the
        // stack cannot gain extra items.
        if( checkedOut == 0 )
            log.error( "Checkin with pool size 0!! - returnedItem=" + returnedItem );
        else {
            checkedOut--;
            pool.push( returnedItem );
        }
        if( log.isTraceEnabled() )
            log.trace( "checkin(): checkedOut=" + checkedOut );
        synchronized( this ) {
            notify();
        }
    }

    public Object checkout() {
        return checkout( 0 );
    }

    public Object checkout( long waitPeriod ) {
        Object o = null;
        synchronized( this ) {
            if( pool.isEmpty() ) {
                // Below the cap a fresh copy is made instead of waiting; grow re-enters this same
                // monitor.
                if( pool.size() + checkedOut < maxSize )
                    grow( 1 );
                else {
                    while( pool.isEmpty() ) {
                        try {
                            log.warn( " ******* checkout(): empty...waiting!" );
                            // wait(0) blocks until notified. A positive waitPeriod gets a single
                            // wait of that many milliseconds, and if the stack is still empty
                            // afterward the TimeoutException propagates out, since only
                            // InterruptedException is caught.
                            wait( waitPeriod );
                            if( waitPeriod > 0 && pool.isEmpty() )
                                throw new TimeoutException();
                        } catch( InterruptedException ie ) {
                            // Clears the interrupt status, so the loop goes back to waiting.
                            Thread.interrupted();
                        }
                    }
                }
            }
            if( log.isTraceEnabled() ) {
                log.trace( "checkout(): total=" + ( pool.size() + checkedOut ) + ", pool size=" + pool.size()
                                + ", maxSize=" + maxSize + ", checkedOut=" + checkedOut );
            }
            checkedOut++;
            o = pool.pop();
        }
        return o;
    }

    /**
     * Releases the slot of an item that will not be checked in. With maxSize 1 and one item out,
     * retire drops checkedOut to 0, so the next checkout on the empty stack grows a replacement.
     */
    public void retire() {
        synchronized( this ) {
            if( checkedOut == 0 )
                log.error( "Retire with pool size 0!!" );
            else
                checkedOut--;
        }
    }

    /**
     * Lists only idle items; checked-out items are not included.
     */
    public Enumeration<Poolable> getAllPooled() {
        return pool.elements();
    }

    public class TimeoutException extends RuntimeException {
        private static final long serialVersionUID = 6538203984417738198L;

        public TimeoutException() {
            super( "Pool timed out waiting for available items" );
        }
    }

    private static class TestItem implements Poolable {
        public String data;

        @Override
        public Object getCopy() {
            TestItem copy = new TestItem();
            copy.data = this.data;
            return copy;
        }

        @Override
        public String toString() {
            return "" + hashCode();
        }
    }

    private static class TestThread implements Runnable {
        private final String name;
        private final Pool pool;

        public TestThread( String name, Pool pool ) {
            this.name = name;
            this.pool = pool;
        }

        @Override
        public void run() {
            try {
                TestItem item = (TestItem) pool.checkout( 5000 );

                System.out.println( "Thread[" + name + "]: got an item from the pool - item=" + item );
                System.out.println( "Thread[" + name + "]: Hit enter to check item in..." );

                BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );
                in.readLine();

                System.out.println( "Thread[" + name + "]: Checking item into pool" );
                pool.checkin( item );
            } catch( TimeoutException e ) {
                System.out.println( "Thread[" + name + "]: Timeout waiting for an item!!" );
            } catch( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    public static void main( String[] args ) {
        TestItem item = new TestItem();
        item.data = "data";

        // One item with a cap of one: the first thread to check out gets it, and the others each
        // wait up to 5 seconds. Pressing Enter before then hands the item to one waiter; otherwise
        // they time out.
        Pool pool = new Pool( item, 1, 1 );
        new Thread( new TestThread( "test1", pool ) ).start();
        new Thread( new TestThread( "test2", pool ) ).start();
        new Thread( new TestThread( "test3", pool ) ).start();
    }
}
