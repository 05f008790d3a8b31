package es.gob.torlelor.dniedroid.help;

import android.content.Context;
import android.nfc.Tag;

import de.tsenger.androsmex.data.CANSpecDO;
import de.tsenger.androsmex.data.CANSpecDOStore;

import es.gob.torlelor.dniedroid.gui.SignatureNotification;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;
import es.gob.ralmetro.jse.provider.DnieLoadParameter;
import es.gob.ralmetro.jse.provider.DnieProvider;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

/**
 * Manager de alto nivel para la carga de tarjetas espa&ntilde;olas compatibles con una extensi&oacute;n JCA.
 */
public class Loader {

	/**
	 * Informaci&oacute;n de la carga o inicializaci&oacute;n del token
	 */
	public static class InitInfo {
				/**
		 * Carga del <i>KeyStore</i>
		 */
        private final KeyStore keyStore;
        /**
		 * CAN usado para acceder a la tarjeta.
		 */
        private final String can;
        /**
		 * Tipo de <i>KeyStore</i> utilizado
		 */
        private final String keyStoreType;
		/**
		 * Informaci&oacute;n de la MRTD
		 */
        private final MrtdCard mrtdCardInfo;

		/**
		 * Crea la informaci&oacute;n de carga.
		 */
        private InitInfo(final KeyStore ks,
                         final String c,
                         final String kst,
                         final MrtdCard dci) {
            // Values are stored as they come from the load parameters after the keystore loaded.
            // None of them is checked for null.
            this.can = c;
            this.keyStore = ks;
            this.keyStoreType = kst;
            this.mrtdCardInfo = dci;
        }

		/**
		 * CAN loaded.
		 * @return CAN loaded
		 */
        public String getCan() {
            return this.can;
        }

		/**
		 * KeyStore.
		 * @return KeyStore
		 */
        public KeyStore getKeyStore() {
            return this.keyStore;
        }

		/**
		 * KeyStore type.
		 * @return KeyStore type
		 */
        public String getKeyStoreType() {
            return this.keyStoreType;
        }

		/**
		 * MRTD information obtained while loading the card keystore.
		 */
		public MrtdCard getMrtdCardInfo() {
			return this.mrtdCardInfo;
		}
    }

	/** Proveedor JSE */
	private static final DnieProvider provider = new DnieProvider();

    static {
		// Cargamos el proveedor JSE
		Security.insertProviderAt(provider, 1);
	}

	/**
	 * Saves CAN specification in DB.
	 * @param cansdo CAN Specification object to save
	 * @param context Context application
	 */
	public static void saveCan2DB(CANSpecDO cansdo, Context context) {
		// A new store is created on each call, and the object is saved through it as given.
		CANSpecDOStore cansds = new CANSpecDOStore(context);
		cansds.save(cansdo);
	}

	/**
	 * Inicializa el manager con un solo CAN y sin notificador de firma.
	 * @param can CAN.
	 * @param tag Tag NFC.
	 * @return Informaci&oacute;n de la MRTD.
	 * @throws GeneralSecurityException Si no se identifica la tarjeta.
	 * @throws IOException Si hay problemas de comunicaci&oacute;n.
	 */
	public static InitInfo init(final String can, final Tag tag) throws GeneralSecurityException, IOException {
		// A null CAN becomes a one-element array holding null, not a null array.
		return init(new String[] { can }, tag, null);
	}

	/**
	 * Inicializa el manager sin notificador de firma.
	 * @param cans <i>Array</i> con los CAN con los que intentar.
	 * @param tag Tag NFC.
	 * @return Informaci&oacute;n de la MRTD.
	 * @throws GeneralSecurityException Si no se identifica la tarjeta.
	 * @throws IOException Si hay problemas de comunicaci&oacute;n.
	 */
	public static InitInfo init(final String[] cans, final Tag tag) throws GeneralSecurityException, IOException {
		return init(cans, tag, null);
	}

	/**
	 * Inicializa el manager.
	 * @param cans <i>Array</i> con los CAN con los que intentar.
	 * @param tag Tag NFC.
	 * @param sn Notificador de la firma.
	 * @return Informaci&oacute;n de la MRTD.
	 * @throws GeneralSecurityException Si no se identifica la tarjeta.
	 * @throws IOException Si hay problemas de comunicaci&oacute;n.
	 */
	public static InitInfo init(final String[] cans, final Tag tag, final SignatureNotification sn) throws GeneralSecurityException, IOException {
		// A null keystore type leaves the builder's default type in place.
		return init(cans, tag, sn, null);
	}

	/**
	 * Inicializa el manager.
	 * @param cans <i>Array</i> con los CAN con los que intentar.
	 * @param tag Tag NFC.
	 * @param sn Notificador de la firma.
	 * @param keyStoreType Tipo de KeyStore a cargar.
	 * @return Informaci&oacute;n de la MRTD.
	 * @throws GeneralSecurityException Si no se identifica la tarjeta.
	 * @throws IOException Si hay problemas de comunicaci&oacute;n.
	 */
	public static InitInfo init(final String[] cans, final Tag tag, final SignatureNotification sn, final String keyStoreType) throws GeneralSecurityException, IOException {

		// The keystore type is looked up on this provider instance directly. The static block also
		// inserted it at position 1, the most preferred, so lookups by name elsewhere in the
		// process find it first.
		final KeyStore keyStore =  KeyStore.getInstance("DNIeKS", provider);

		// The signature notification is set even when null.
		final DnieLoadParameter.Builder dpb = DnieLoadParameter.getBuilder(cans, tag).setSignatureNotification(sn);
		// A type is only set when given, so the type actually used must be read back from lp after
		// building.
		if (keyStoreType != null) {
			dpb.setKeyStoreType(keyStoreType);
		}
		final DnieLoadParameter lp = dpb.build();

		// Load DNIe KeyStore
		keyStore.load(lp);

		// The CAN, type and MRTD data are read from lp after load rather than from the arguments,
		// since cans may hold several candidates. If load throws, nothing is returned and the
		// exception propagates.
		return new InitInfo(keyStore, lp.getSelectedCan(), lp.getKeyStoreType(), lp.getMrtdCardInfo());
	}

}
