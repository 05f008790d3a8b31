package de.tsenger.androsmex.mrtd;

/** Stand-in for the androsmex EF.SOD (document security object); callers only pass it around. */
public class EF_SOD {

	public EF_SOD(byte[] data) {
	}
}
