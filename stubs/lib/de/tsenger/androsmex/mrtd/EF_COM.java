package de.tsenger.androsmex.mrtd;

/** Stand-in for the androsmex EF.COM (LDS version and list of data groups); callers only pass it around. */
public class EF_COM {

	public EF_COM(byte[] data) {
	}
}
