package de.tsenger.androsmex.iso7816.command.exception;

import java.io.IOException;

/** Stand-in for the androsmex wrong-PIN error (status 63Cx). */
public class AuthenticationFailedException extends IOException {

	private final int attemptsLeft;

	public AuthenticationFailedException(int attemptsLeft) {
		super("PIN incorrecto, quedan " + attemptsLeft + " intentos");
		this.attemptsLeft = attemptsLeft;
	}

	public int getAttemptsLeft() {
		return attemptsLeft;
	}
}
