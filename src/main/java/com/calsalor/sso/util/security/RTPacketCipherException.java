/*
 * A checked exception for cipher failures; the two-argument form keeps the underlying exception as
 * its cause.
 */
package com.calsalor.sso.util.security;

/**
 * Thrown when {@link RTPacketCipher} cannot encrypt or decrypt a packet.
 */
public class RTPacketCipherException extends Exception {

	private static final long serialVersionUID = 1L;

	public RTPacketCipherException(String message) {
		super(message);
	}

	public RTPacketCipherException(String message, Throwable cause) {
		super(message, cause);
	}
}
