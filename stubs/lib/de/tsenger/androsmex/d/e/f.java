package de.tsenger.androsmex.d.e;

/** Stand-in for the androsmex secure-messaging error. */
public class f extends Exception {

	public f(String msg) {
		super(msg);
	}
}
