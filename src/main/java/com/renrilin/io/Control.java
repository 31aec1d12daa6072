package com.renrilin.io;

/**
 * This interface defines a simple control structure that allows a process to cooperatively affect another process.
 * Implementations of the interface should throw a ControlException when the process using the control should stop.
 */
public interface Control {

    /**
     * Returning normally lets the process go on; throwing ControlException tells it to stop.
     */
    public void check() throws ControlException;
}
