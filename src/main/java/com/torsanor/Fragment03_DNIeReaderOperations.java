/*
 * Runs the service the app has selected and shows its outcome. There are three ways to
 * authenticate: an open session kept for the service's site, the software certificate key store,
 * or a new NFC read of the DNIe. onCreateView places either a NetworkCommunicationFragment or an
 * NFCCommunicationFragment in the container. Both lead to netConnDownload and then netConnDone;
 * the NFC path goes through doFinalTask and finalTaskDone. netConnDownload builds the TLS socket
 * factory and HTTP client once, then calls runService. netConnDone records the login, keeps the
 * session for the site in m_httpClients, and opens the PDF, the web content or a message.
 */
package com.torsanor;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.torsanor.database.CitizenDO;
import com.torsanor.database.CitizenDOStore;
import com.torsanor.servicios.*;

import app.listeners.NfcSettingsClickListener;

import de.tsenger.androsmex.data.CANSpecDO;
import de.tsenger.androsmex.iso7816.command.exception.AuthenticationModeLockedException;
import de.tsenger.androsmex.mrtd.DG1_Dnie;

import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;
import es.gob.ralmetro.jse.provider.DniePrivateKey;
import es.gob.ralmetro.ui.passwordcallback.CancelledOperationException;
import es.gob.torlelor.dniedroid.gui.PasswordUI;
import es.gob.torlelor.dniedroid.gui.fragment.NFCCommunicationFragment;
import es.gob.torlelor.dniedroid.gui.fragment.NetworkCommunicationFragment;
import es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient;
import es.gob.torlelor.dniedroid.net.ssl.DNIeSSLSocketFactory;
import es.gob.torlelor.dniedroid.net.tool.ToolBox;
import es.gob.torlelor.dniedroid.nfc.NFCCommReaderFragment;
import es.gob.torlelor.dniedroid.policy.KeyManagerPolicy;

import java.io.File;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import javax.net.ssl.SSLSocketFactory;

import static com.torsanor.WidgetDNIeMainActivity.*;

/**
 * Pantalla del lector: ejecuta el servicio elegido con el DNIe o con el certificado software.
 * Con el DNIe se lee primero la tarjeta (NFCCommunicationFragment) y, con la tarjeta aún en el
 * lector, se conecta con el servicio; con el certificado software, o con un sitio con sesión
 * abierta, sólo la parte de red (NetworkCommunicationFragment).
 */
public class Fragment03_DNIeReaderOperations extends Fragment implements
		NetworkCommunicationFragment.NetCommFragmentListener,
		NFCCommReaderFragment.NFCCommReaderFragmentListener,
		NFCCommReaderFragment.FinalTaskListener {

	/** Sitios con sesión propia; los ordinales los fijan las pantallas de servicios. */
	public enum sitesID {
		/**
		 * These values are the keys of MyAppWidgetDNIe.m_httpClients. siteOf maps each service
		 * family to one of them, and LECTURADNIE is the result for any id that matches no family.
		 */
		MICARPETA, CATASTRO, AEAT, AYTOMADRID, AYTOBARNA, JUSTICIA, TUSS, DGT, SEGSOCIAL, SEPE,
		INE, AYTOMURCIA, MEC, AYTOZARAGOZA, AYTOTARRAGONA, AYTOSABADELL, AYTOFUENLABRADA, CAMSALUD,
		SANIDADCOVID, LECTURADNIE
	}

	// Páginas de entrada de los servicios que abren su propia web
	public static final String URL_AYTO_FUENLABRADA_SEDE    = "https://sede.ayto-fuenlabrada.es/sede/";
	public static final String URL_AYTO_FUENLABRADA_CARPETA = "https://sede.ayto-fuenlabrada.es/carpeta/";
	public static final String URL_AYTO_FUENLABRADA_PADRON  = "https://sede.ayto-fuenlabrada.es/padron/";
	public static final String URL_AYTO_FUENLABRADA_OVT     = "https://sede.ayto-fuenlabrada.es/ovt/";
	public static final String URL_AYTO_MURCIA_HOME         = "https://sede.murcia.es/";
	public static final String URL_DGT_2019_GENERAL_MISEDE  = "https://sede-org.dgt.gob.es/es/mi_dgt/index.shtml";

	/** Sesión abierta con un sitio: el mismo sitio se vuelve a usar sin leer el DNIe. */
	public static class WebSite {

		/**
		 * onCreateView reuses a stored entry only when this is false. login always stores false.
		 */
		private final boolean bTokenAuth;
		/**
		 * This factory and client are handed to the next run for the same site, so later requests
		 * go over the same TLS key material.
		 */
		final SSLSocketFactory sslSocketFactory;
		final OkHTTPClient okHttpClient;

		public WebSite(boolean bTokenAuth, SSLSocketFactory sslSocketFactory, OkHTTPClient okHttpClient) {
			this.bTokenAuth = bTokenAuth;
			this.sslSocketFactory = sslSocketFactory;
			this.okHttpClient = okHttpClient;
		}

		/** true si el sitio autentica con un token y no con la sesión TLS del certificado */
		public boolean isTokenAuth() {
			return bTokenAuth;
		}
	}

	private MyAppWidgetDNIe app;
	/**
	 * The full service id. Its value with the lowest four bits cleared (id & 0xfff0) picks the
	 * family in siteOf and runService, while exact ids pick a specific operation within the
	 * family.
	 */
	private int idService;
	private sitesID site;
	/**
	 * Filled in three ways: by getCanToStore after an NFC read, from the app for a reused session,
	 * or from the software certificate store. login, signFailure and authAlias read the
	 * authentication alias from it.
	 */
	private KeyStore keyStore;
	/**
	 * Stays null on the software-certificate path. login then takes the name and NIF from the
	 * certificate CN.
	 */
	private MrtdCard mrtdCard;
	/**
	 * Null until netConnDownload builds it, unless onCreateView took it from a stored session.
	 * Being null is what triggers the PIN dialog setup and a new factory.
	 */
	private SSLSocketFactory sslSocketFactory;
	private OkHTTPClient okHttpClient;
	// Resultado del servicio
	private Servicio_AGE service;
	/**
	 * How netConnDone treats this value: a String is shown as web content; Boolean.FALSE falls
	 * back to the service's HTML or a session-expired message; anything else counts as success.
	 */
	private Object result;
	/**
	 * When true, netConnDone stops right after login, because the service opens its own web view.
	 */
	private boolean bWebView;
	/**
	 * Cleared before each service run and set on failure. A non-null value makes netConnDone show
	 * the error even when its isError argument is false.
	 */
	private String errorMessage;
	private TextView progressText;

	// Mensajes de progreso que envían los servicios
	private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver is registered in onCreate, before onCreateView sets progressText, so
			// the view may still be null when a message arrives. Broadcasts without a "some_msg"
			// extra are ignored.
			if (intent.getStringExtra("some_msg") != null && progressText != null)
				progressText.setText(intent.getStringExtra("some_msg"));
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_v4_reader, container, false);
		progressText = rootView.findViewById(R.id.reader_progress);
		app = (MyAppWidgetDNIe) getActivity().getApplicationContext();
		idService = app.getTipoConsulta();
		// Computed once here. onCreateView uses it to look up a stored session, and login uses it
		// to store one.
		site = siteOf(idService);
		Fragment part;
		WebSite webSite = MyAppWidgetDNIe.m_httpClients.get(site);
		// An open session is reused only when all three hold: one is stored for the site, it is
		// not token-based, and a user is logged in. Otherwise the software certificate is used if
		// it is active, and a DNIe read if not.
		if (webSite != null && !webSite.isTokenAuth() && TorsaNor.IsUserLoggedIn()) {
			// Sitio con sesión abierta: se reutiliza sin leer el DNIe
			sslSocketFactory = webSite.sslSocketFactory;
			okHttpClient = webSite.okHttpClient;
			// The key store and card from the last login are restored so that login can refresh
			// the user data without reading the card again.
			keyStore = app.getKeyStore();
			mrtdCard = app.getMrtdCardInfo();
			part = networkPart();
		} else if (TorsaNor.bSwCertInUse) {
			// No card is read on this path, so mrtdCard stays null.
			keyStore = app.getSwCertKeyStore();
			part = networkPart();
		} else {
			NFCCommunicationFragment nfc = new NFCCommunicationFragment();
			Bundle args = new Bundle();
			// The CAN argument is null when the app has no CAN stored.
			args.putString(NFCCommReaderFragment.CAN_ARGUMENT_KEY_STRING, app.getCAN() == null ? null : app.getCAN().getCanNumber());
			nfc.setArguments(args);
			// This fragment receives the reader callbacks (getCanToStore, doNotify) and the final
			// task that runs while the card is still present.
			nfc.setReaderListener(this);
			nfc.setFinalTask(this);
			part = nfc;
		}
		// From here on, the part placed in reader_container drives the listener callbacks below.
		getChildFragmentManager().beginTransaction().replace(R.id.reader_container, part).commit();
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered as not exported, so broadcasts from other apps are not delivered. onDestroy
		// unregisters it to match this call.
		ContextCompat.registerReceiver(requireContext(), progressReceiver,
				new IntentFilter("NfcOperations_broadcast_receiver_intent_filter"), ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		requireContext().unregisterReceiver(progressReceiver);
	}

	private Fragment networkPart() {
		NetworkCommunicationFragment net = new NetworkCommunicationFragment();
		net.setNetListener(this);
		return net;
	}

	/** Sitio de la familia de servicios del identificador */
	static sitesID siteOf(int id) {
		// Masking clears the lowest four bits, so every id of a family lands on the same case. For
		// example, if a family constant were 0x0120, the ids 0x0120 to 0x012F would all map to its
		// site. SERVICIO_AYTO maps to AYTOMADRID.
		switch (id & 0xfff0) {
			case SERVICIO_SEGSOCIAL:		return sitesID.SEGSOCIAL;
			case SERVICIO_TUSS:				return sitesID.TUSS;
			case SERVICIO_CATASTRO:			return sitesID.CATASTRO;
			case SERVICIO_AYTO:				return sitesID.AYTOMADRID;
			case SERVICIO_CAMSALUD:			return sitesID.CAMSALUD;
			case SERVICIO_DGT:				return sitesID.DGT;
			case SERVICIO_MICARPETA:		return sitesID.MICARPETA;
			case SERVICIO_MINJUSTICIA:		return sitesID.JUSTICIA;
			case SERVICIO_AEAT:				return sitesID.AEAT;
			case SERVICIO_SEPE:				return sitesID.SEPE;
			case SERVICIO_INE:				return sitesID.INE;
			case SERVICIO_AYTO_BARNA:		return sitesID.AYTOBARNA;
			case SERVICIO_MEC:				return sitesID.MEC;
			case SERVICIO_AYTO_MURCIA:		return sitesID.AYTOMURCIA;
			case SERVICIO_AYTO_TARRAGONA:	return sitesID.AYTOTARRAGONA;
			case SERVICIO_AYTO_SABADELL:	return sitesID.AYTOSABADELL;
			case SERVICIO_AYTO_ZARAGOZA:	return sitesID.AYTOZARAGOZA;
			case SERVICIO_AYTO_FUENLABRADA:	return sitesID.AYTOFUENLABRADA;
			case SERVICIO_SANIDAD_COVID:	return sitesID.SANIDADCOVID;
			default:						return sitesID.LECTURADNIE;
		}
	}

	// ---- Lectura del DNIe (NFCCommReaderFragmentListener / FinalTaskListener) ----

	@Override
	public void doNotify(NFC_callback_notify action, String message) {
		// The fragment may already be detached when the reader calls back. In that case the notice
		// is dropped.
		final Activity activity = getActivity();
		if (activity == null)
			return;
		// UI work is posted to the activity's main thread. Actions other than ERROR and
		// ENABLE_NFC_READER are ignored.
		if (action == NFC_callback_notify.ERROR) {
			activity.runOnUiThread(() -> ((WidgetDNIeMainActivity) activity).ShowExceptionFragment(message));
		} else if (action == NFC_callback_notify.ENABLE_NFC_READER) {
			activity.runOnUiThread(this::showNfcDisabledDialog);
		}
	}

	private void showNfcDisabledDialog() {
		View layout = LayoutInflater.from(getActivity()).inflate(R.layout.nfc_confirm_dlg, null);
		((TextView) layout.findViewById(R.id.maintext_1)).setText(R.string.lib_nfc_configuration);
		((TextView) layout.findViewById(R.id.textview)).setText(R.string.lib_nfc_disabled_warn);
		final Dialog dialog = new Dialog(getActivity(), R.style.Theme_TransparentBlack);
		dialog.setContentView(layout);
		((Button) layout.findViewById(R.id.butAceptar)).setOnClickListener(new NfcSettingsClickListener(this, dialog));
		layout.findViewById(R.id.butCancelar).setOnClickListener(v -> dialog.dismiss());
		dialog.show();
	}

	@Override
	public CANSpecDO getCanToStore(KeyStore ks, String selectedCan, MrtdCard card, String kstype) throws KeyStoreException {
		// Keeping the key store and card opened by the reader is a side effect the rest of the
		// flow needs: netConnDownload, login and signFailure all read them.
		keyStore = ks;
		mrtdCard = card;
		try {
			DG1_Dnie dg1 = card.getDataGroup1();
			// The CAN entry is labelled with the name and surname from DG1. It carries DG1's
			// optional data, which login later uses as the NIF.
			return new CANSpecDO(selectedCan, dg1.getName() + " " + dg1.getSurname(), dg1.getOptData());
		} catch (Exception e) {
			// Any failure while reading DG1 is rethrown as a KeyStoreException with the same
			// message, since that is the checked type this method declares.
			throw new KeyStoreException(e.getMessage());
		}
	}

	/** Con la tarjeta en el lector, se conecta con el servicio (hilo de fondo). */
	@Override
	public void doFinalTask() {
		try {
			netConnDownload();
		} catch (Exception e) {
			// Wrapped in a RuntimeException because doFinalTask declares no checked exceptions.
			// The cause keeps the IOException that carries the message meant for the user.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	@Override
	public void finalTaskDone() {
		// Passes false because netConnDownload has already recorded any failure in errorMessage,
		// which netConnDone checks.
		netConnDone(false);
	}

	// ---- Conexión con el servicio (NetCommFragmentListener) ----

	/** Ejecuta el servicio elegido; corre en un hilo de fondo. */
	@Override
	public void netConnDownload() throws java.io.IOException {
		try {
			// Built only on the first run of the DNIe or software-certificate path. A reused
			// session arrives with the factory set, so no PIN dialog is prepared.
			if (sslSocketFactory == null) {
				// El PIN se pide una vez por inicio de sesión: el de la página del PIN, si se escribió
				PasswordUI pinDialog = new PasswordUI(getActivity(), true);
				// When a PIN is cached, it is decrypted with alias "MYALIAS" using the stored
				// ciphertext and IV, then preset on the dialog.
				if (app.IsPswdCached())
					PasswordUI.setCachedPassword(pinDialog, app.getDeCryptor().decryptData("MYALIAS", app.getEnCryptor().getEncryption(), app.getEnCryptor().getIv()).toCharArray());
				PasswordUI.setPasswordDialog(pinDialog);
				// The trust store is loaded from the raw resource poolcertsadmine. Both the socket
				// factory and the HTTP client use it.
				KeyStore trust = ToolBox.getKeyStoreFromResource(R.raw.poolcertsadmine, getActivity());
				sslSocketFactory = DNIeSSLSocketFactory.getInstance(keyStore, trust, new KeyManagerPolicy(null, true), getActivity());
				okHttpClient = OkHTTPClient.getBuilder(sslSocketFactory).setTrustCertStore(trust).build();
			}
			// Cleared before the run, so an error from an earlier attempt does not show after a
			// success.
			errorMessage = null;
			result = runService(getActivity());
		} catch (Exception e) {
			// Uses the generic connection error text when the exception has no message of its own.
			errorMessage = e.getMessage() != null ? e.getMessage() : getString(R.string.result_nok_connectionerror);
			// La conexión TLS no dice por qué no firmó la tarjeta: PIN bloqueado o cancelado
			RuntimeException why = signFailure();
			// A PIN-locked or cancelled signature on the DNIe key overrides the message;
			// signFailure returns null in every other case.
			if (why instanceof AuthenticationModeLockedException)
				errorMessage = getString(R.string.lib_dni_password_error_pin_locked);
			else if (why instanceof CancelledOperationException)
				errorMessage = getString(R.string.lib_nfc_device_error_canceled);
			// Rethrown with the chosen message, and the original exception is kept as the cause.
			throw new java.io.IOException(errorMessage, e);
		}
	}

	/** Muestra el resultado del servicio; corre en el hilo principal. */
	@Override
	public void netConnDone(boolean isError) {
		// If the fragment is detached, nothing is shown and the login is not recorded.
		WidgetDNIeMainActivity activity = (WidgetDNIeMainActivity) getActivity();
		if (activity == null)
			return;
		if (isError || errorMessage != null) {
			TorsaNor.bLastActionSuccessfull = false;
			activity.ShowExceptionFragment(errorMessage);
			return;
		}
		// login runs before any result is shown, web-view services included. This way the session
		// is stored for the site in every successful case.
		login();
		TorsaNor.bLastActionSuccessfull = true;
		if (bWebView)
			return;		// el servicio abre su propia web
		// A result file takes priority over the returned value.
		File pdf = service.GetResultFile();
		if (pdf != null) {
			Intent view = new Intent(Intent.ACTION_VIEW);
			// The file is shared through the FileProvider authority with read permission granted,
			// because a plain file path cannot be handed to another app.
			Uri uri = FileProvider.getUriForFile(activity, AUTHORITY, pdf);
			view.setDataAndType(uri, MIME_TYPE_PDF);
			view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				// If no app can open the PDF, the error is only printed and the success message is
				// still shown.
				startActivity(view);
			} catch (Exception e) {
				e.printStackTrace();
			}
			activity.ShowSuccessFragment(getString(R.string.result_ok_download));
		} else if (result instanceof String) {
			activity.ShowWebContent((String) result);
		} else if (Boolean.FALSE.equals(result)) {
			// On Boolean.FALSE, the service's HTML is shown if it kept some; otherwise a
			// session-expired message appears.
			if (service.getHtmlResult() != null)
				activity.ShowWebContent(service.getHtmlResult());
			else
				activity.ShowExceptionFragment(getString(R.string.result_nok_sessionexpired));
		} else {
			// Any other result counts as success, including the Boolean.TRUE returned for a plain
			// card read.
			activity.ShowSuccessFragment(getString(R.string.result_ok_description));
		}
	}

	/** Crea el servicio del identificador y lo ejecuta. */
	private Object runService(Activity a) throws Exception {
		final int id = idService;
		final SSLSocketFactory ssl = sslSocketFactory;
		final OkHTTPClient ok = okHttpClient;
		final MrtdCard card = mrtdCard;
		// Reset on every run; only webView sets it back to true.
		bWebView = false;
		// Uses the same family mask as siteOf. Within a family, some exact ids open a web-view
		// service through webView, and the rest run the document service with the full id.
		switch (id & 0xfff0) {
			case SERVICIO_AEAT:
				if (id == SERVICIO_AEAT_2021_AREA_PERSONAL)
					return webView(new ServsAEAT_WV(ok, a, card)).serviceConection(true);
				// The assignment inside the cast stores the service for netConnDone and login
				// before the call runs.
				return ((ServsAEAT) (service = new ServsAEAT(ok, a, card))).serviceConection(id);
			case SERVICIO_AYTO:
				if (id == SERVICIO_AYTO_CERT_CENSAL)
					return webView(new ServsAytoMadrid_WV(ok, a, card)).serviceConection(true);
				return ((ServsAytoMadrid) (service = new ServsAytoMadrid(ok, a, card))).serviceConection(id);
			case SERVICIO_AYTO_BARNA:
				// Some services are built with the raw SSLSocketFactory and others with the
				// OkHTTPClient; each constructor's signature decides which.
				return ((ServsAytoBarna) (service = new ServsAytoBarna(ssl, a, card))).serviceConection(false);
			case SERVICIO_AYTO_FUENLABRADA:
				// Fuenlabrada, like MEC below, also receives the key store.
				return webView(new ServsAytoFuenlabrada_WV(ssl, a, keyStore, card)).serviceConection(true);
			case SERVICIO_AYTO_MURCIA:
				return webView(new ServsAytoMurcia_WV(ssl, a, card)).serviceConection(true);
			case SERVICIO_AYTO_SABADELL:
				return webView(new ServsAytoSabadell_WV(ssl, a, card)).serviceConection(true);
			case SERVICIO_AYTO_ZARAGOZA:
				return webView(new ServsAytoZaragoza_WV(ssl, a, card)).serviceConection(true);
			case SERVICIO_AYTO_TARRAGONA:
				return webView(new ServsAytoTarragona_WV(ssl, a, card)).serviceConection(true);
			case SERVICIO_CAMSALUD:
				if (id == SERVICIO_CAMSALUD_CARPETA || id == SERVICIO_CAMSALUD_GENERAL)
					return webView(new ServsCamSalud_WV(ok, a, card)).serviceConection(true);
				return ((ServsCamSalud) (service = new ServsCamSalud(ssl, a, card))).serviceConection(id, true);
			case SERVICIO_CATASTRO:
				return ((ServsCatastro) (service = new ServsCatastro(ok, a, card))).serviceConection(id);
			case SERVICIO_INE:
				if (id == SERVICIO_INE_VOTO_CORREO || id == SERVICIO_INE_CERT_PERE)
					return webView(new ServsINE_WV(ok, a, card)).serviceConection(true);
				return ((ServsINE) (service = new ServsINE(ok, ssl, a, card))).serviceConection(id);
			case SERVICIO_MEC:
				return webView(new ServsMECD(ssl, a, keyStore, card)).serviceConection(true);
			case SERVICIO_MICARPETA:
				return ((ServsMiCarpeta) (service = new ServsMiCarpeta(ok, a, card))).serviceConection(id);
			case SERVICIO_SEPE:
				if (id == SERVICIO_SEPE_ACCESO_GENERAL)
					return webView(new ServsSEPE_WV(ok, a, card)).serviceConection(true);
				return ((ServsSEPE) (service = new ServsSEPE(ok, a, card))).serviceConection(id);
			case SERVICIO_SANIDAD_COVID:
				if (id == SERVICIO_SANIDAD_COVID_MAIN)
					return ((ServsSanidadCovid) (service = new ServsSanidadCovid(ok, a, card))).serviceConection(0);
				if (id == SERVICIO_SANIDAD_COVID_NOTIFICATIONS)
					return webView(new ServsSanidadCovid_WV(ok, a, card, null)).serviceConection(true);
				// Any COVID id other than MAIN and NOTIFICATIONS goes to the backup-certificate
				// web view.
				return webView(new ServsSanidadCovid_WV_backup_cert(ok, a, card, null)).serviceConection(true);
			case SERVICIO_DGT:
				return webView(new ServsSedeDGT_2020(ok, a, card)).serviceConection(true);
			case SERVICIO_SEGSOCIAL:
				if (id == SERVICIO_SEGSOCIAL_ACCESO_GENERAL)
					return webView(new ServsSegSocial_2022_WV(ok, a, card)).serviceConection(true);
				// No card is passed here. TUSS below sets mrtdCard on the service after
				// construction instead.
				return ((ServsSegSocial_2022) (service = new ServsSegSocial_2022(ssl, a))).serviceConection(id);
			case SERVICIO_TUSS:
				if (id == SERVICIO_TUSS_PUNTO_GENERAL)
					return webView(new ServsTUSS_WV(ssl, a, card)).serviceConection(true);
				service = new ServsTUSS(ssl, a);
				service.mrtdCard = card;
				return ((ServsTUSS) service).serviceConection(id);
			case SERVICIO_MINJUSTICIA:
				return ((ServsJusticia) (service = new ServsJusticia(ok, a, card))).serviceConection(id);
			default:
				// Lectura del DNIe: sólo se inicia la sesión
				service = new Servicio_AGE() { };
				return Boolean.TRUE;
		}
	}

	/**
	 * Stores the service and marks the run as a web view, then returns the same object so the call
	 * can chain.
	 */
	private <T extends Servicio_AGE> T webView(T svc) {
		service = svc;
		bWebView = true;
		return svc;
	}

	/** Inicio de sesión: los datos del usuario para la aplicación y los widgets. */
	private void login() {
		try {
			// Starts from the name and document number the service collected. Card or certificate
			// data replace them below.
			String name = service.sData_NOMBRECOMPLETO;
			String nif = service.sData_NUMDOCUMENTO;
			if (mrtdCard != null) {
				DG1_Dnie dg1 = mrtdCard.getDataGroup1();
				name = dg1.getName() + " " + dg1.getSurname();
				nif = dg1.getOptData();
				app.setMrtdCardInfo(mrtdCard);
				// Saving the profile is on unless the ENABLE_REMEMBERPROFILE preference is false.
				if (getActivity().getSharedPreferences("com.sp.main_preferences", 0).getBoolean(ENABLE_REMEMBERPROFILE, true))
					rememberProfile(nif);
			} else if (name == null && keyStore != null) {
				// Certificado software: "CN=APELLIDOS NOMBRE - NIF"
				String cn = firstCertificate().getSubjectX500Principal().getName().replaceAll("^.*CN=([^,]*).*$", "$1");
				name = cn.contains(" - ") ? cn.substring(0, cn.lastIndexOf(" - ")) : cn;
				nif = cn.contains(" - ") ? cn.substring(cn.lastIndexOf(" - ") + 3) : "";
			}
			app.setUserData(name, nif);
			app.setKeyStore(keyStore);
			if (keyStore != null) {
				String alias = authAlias();
				Certificate[] chain = keyStore.getCertificateChain(alias);
				// With no chain, the array holds only the alias's own certificate.
				X509Certificate[] x509 = new X509Certificate[chain == null ? 1 : chain.length];
				for (int i = 0; i < x509.length; i++)
					x509[i] = (X509Certificate) (chain == null ? keyStore.getCertificate(alias) : chain[i]);
				// The key is read with a null password.
				app.setData((PrivateKey) keyStore.getKey(alias, null), x509);
			}
			TorsaNor.SetDataUser(name, nif);
			((NavigationView) getActivity().findViewById(R.id.nav_view)).getMenu().getItem(MENU_OPTION_CERRAR_SESION).setEnabled(true);
			// Each widget class gets its own explicit broadcast of LOGEDIN__ACTION.
			for (Class<?> widget : new Class<?>[] {TorsaNor_big.class, TorsaNor_small.class}) {
				Intent logged = new Intent(TorsaNor.LOGEDIN__ACTION);
				logged.setComponent(new ComponentName(getActivity(), widget));
				getActivity().sendBroadcast(logged);
			}
			MyAppWidgetDNIe.setLoggedService(idService, true);
			// Stored with token auth off, so the next onCreateView for this site reuses this
			// factory and client without reading the card.
			MyAppWidgetDNIe.m_httpClients.put(site, new WebSite(false, sslSocketFactory, okHttpClient));
		} catch (Exception e) {
			// Failures are only printed; netConnDone still marks the action as successful.
			e.printStackTrace();
		}
	}

	/**
	 * Returns the DNIe key's recorded sign failure. It returns null when the key is not a
	 * DniePrivateKey, or when the key store is null or unreadable, because the exception is
	 * caught.
	 */
	private RuntimeException signFailure() {
		try {
			Key key = keyStore.getKey(authAlias(), null);
			return key instanceof DniePrivateKey ? ((DniePrivateKey) key).getSignFailure() : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** Alias del certificado de autenticación del almacén */
	private String authAlias() throws KeyStoreException {
		// Returns the first alias that KeyManagerPolicy accepts, or else the first alias of all.
		// An empty store gives null.
		Enumeration<String> aliases = keyStore.aliases();
		String first = null;
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			if (first == null)
				first = alias;
			if (new KeyManagerPolicy(alias, false).accepts(alias, (X509Certificate) keyStore.getCertificate(alias)))
				return alias;
		}
		return first;
	}

	private X509Certificate firstCertificate() throws KeyStoreException {
		return (X509Certificate) keyStore.getCertificate(authAlias());
	}

	/** Guarda los datos del DNIe leído para el perfil */
	private void rememberProfile(String nif) throws Exception {
		CitizenDOStore store = new CitizenDOStore(getActivity());
		Date now = new Date();
		String date = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(now);
		// The record id is the current document count, so ids run 0, 1, 2 as records are added.
		// The time is stored both formatted and as epoch milliseconds. Only called when mrtdCard
		// is non-null.
		store.save(new CitizenDO((int) store.getDBnumDocuments(), date, String.valueOf(now.getTime()), nif, "DNIe",
				mrtdCard.getDataGroup1().getBytes(), mrtdCard.getDataGroup2().getBytes(),
				mrtdCard.getDataGroup11().getBytes(), mrtdCard.getDataGroup13().getBytes()));
	}
}
