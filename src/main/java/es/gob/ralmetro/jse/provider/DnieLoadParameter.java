package es.gob.ralmetro.jse.provider;

import android.nfc.Tag;

import java.security.KeyStore;

import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;
import es.gob.torlelor.dniedroid.gui.SignatureNotification;

/**
 * How to load the "DNIeKS" KeyStore: the CANs to try and the NFC tag. After the load it holds
 * the CAN the card took, the card type and the card's travel-document data.
 */
public class DnieLoadParameter implements KeyStore.LoadStoreParameter {

	final String[] cans;
	final Tag tag;
	final SignatureNotification notification;
	final String requestedType;
	String selectedCan, keyStoreType;
	MrtdCard mrtdCard;

	private DnieLoadParameter(Builder b) {
		cans = b.cans;
		tag = b.tag;
		notification = b.notification;
		requestedType = b.keyStoreType;
	}

	public static Builder getBuilder(String[] cans, Tag tag) {
		return new Builder(cans, tag);
	}

	@Override
	public KeyStore.ProtectionParameter getProtectionParameter() {
		return null;
	}

	public String getSelectedCan() {
		return selectedCan;
	}

	public MrtdCard getMrtdCardInfo() {
		return mrtdCard;
	}

	public String getKeyStoreType() {
		return keyStoreType;
	}

	public static class Builder {

		private final String[] cans;
		private final Tag tag;
		private SignatureNotification notification;
		private String keyStoreType;

		private Builder(String[] cans, Tag tag) {
			this.cans = cans;
			this.tag = tag;
		}

		public Builder setSignatureNotification(SignatureNotification sn) {
			this.notification = sn;
			return this;
		}

		public Builder setKeyStoreType(String type) {
			this.keyStoreType = type;
			return this;
		}

		public DnieLoadParameter build() {
			return new DnieLoadParameter(this);
		}
	}
}
