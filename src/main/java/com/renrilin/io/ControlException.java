package com.renrilin.io;

import java.io.IOException;

/**
 * This class defines an IOException that can be thrown by implementors of the Control interface.
 */
public class ControlException extends IOException {

    private static final long serialVersionUID = 2719888507003237843L;

    /**
     * As an IOException, a stop request propagates through ordinary I/O throws clauses.
     */
    public ControlException() {
    }

    public ControlException(String s) {
        super(s);
    }

}
