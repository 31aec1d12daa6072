/*
 * Checked exception that carries only a message and no cause.
 */
package com.renrilin.xml;

public class TransformerException extends Exception {

    private static final long serialVersionUID = 3806966070150499234L;

    public TransformerException(String message) {
        super(message);
    }
}
