package com.renrilin.messaging;

/**
 * Checked exception for if the message session is closed while sending or receiving messages.
 * 
 */
public class MessagingClosedException extends MessageException {

	private static final long serialVersionUID = -5416240537772631250L;

	/**
	 * As a MessageException, this is caught by any handler for the MessageException that the
	 * session send methods declare.
	 */
	public MessagingClosedException() {
		super();
	}

	public MessagingClosedException(Throwable cause) {
		super(cause);
	}

	public MessagingClosedException(String message) {
		super(message);
	}

	public MessagingClosedException(String message, Throwable cause) {
		super(message, cause);
	}
}
