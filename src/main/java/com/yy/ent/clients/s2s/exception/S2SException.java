/*
 * Unchecked exception for this client; S2SDecoder throws it when bytes cannot be read as BSON, so
 * callers need no throws clause.
 */
package com.yy.ent.clients.s2s.exception;

public class S2SException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public S2SException(String message) {
		super(message);
	}

	public S2SException(Throwable ex) {
		super(ex);
	}

	public S2SException(String message, Throwable ex) {
		super(message, ex);
	}
}
