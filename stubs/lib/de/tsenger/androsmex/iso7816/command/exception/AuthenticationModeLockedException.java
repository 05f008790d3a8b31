package de.tsenger.androsmex.iso7816.command.exception;

/** Stand-in for the androsmex blocked-PIN error (status 6983). */
public class AuthenticationModeLockedException extends RuntimeException {

	public AuthenticationModeLockedException(String msg) {
		super(msg);
	}
}
