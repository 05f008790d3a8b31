package de.tsenger.androsmex.mrtd;

/** Stand-in for the androsmex DG7 (displayed signature, tag 67); callers only pass it around. */
public class DG7 {

	public DG7(byte[] data) {
	}
}
