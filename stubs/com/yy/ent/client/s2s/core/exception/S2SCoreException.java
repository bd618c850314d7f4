/*
 * Stand-in for the s2s core library: thrown when a session cannot be set up.
 */
package com.yy.ent.client.s2s.core.exception;

public class S2SCoreException extends Exception {

	private static final long serialVersionUID = 1L;

	public S2SCoreException(String message) {
		super(message);
	}
}
