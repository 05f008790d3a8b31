package com.torsanor.servicios;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import app.util.MiscHelpers;
import app.widget.menuactions.MunicipalityLoader;

import com.torsanor.TorsaNor;
import com.torsanor.MyAppWidgetDNIe;
import com.torsanor.R;
import com.torsanor.WidgetDNIeMainActivity;

import de.tsenger.androsmex.mrtd.DG13;
import de.tsenger.androsmex.mrtd.DG1_Dnie;

import es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient;
import es.gob.torlelor.dniedroid.net.tool.HTMLParser;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;
import es.gob.ralmetro.ui.passwordcallback.CancelledOperationException;

import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

import org.jsoup.nodes.Element;

/**
 * Certificates of the civil registry (129 birth, 130 marriage) from sede.mjusticia.gob.es. The
 * request form is filled with the holder's data and the place of the registered fact: the
 * province code and the code of the municipality, looked up by name in the list that
 * MunicipalityLoader fetches for that province (a picker is shown when no name matches). The
 * answer is returned as HTML for Fragment05_MyWebView, which marks "data-errores" pages.
 */
public class ServsJusticia extends Servicio_AGE {

	private static final String URL_CERECI = "https://sede.mjusticia.gob.es/cereci/clave/";

	// Datos del titular
	private String sNombre, sApellido1, sApellido2, sFechaNacimiento, sNombrePadre, sNombreMadre;
	// Lugar y fecha del hecho inscrito (nacimiento o matrimonio)
	private int iProvinceCode;
	private String sMunicipioName, sFechaMatrimonio;

	private Dialog dialog;
	private final Map<String, String> municipalities = new LinkedHashMap<>();
	private CharSequence[] municipalityNames;
	private String[] municipalityCodes;
	private volatile boolean bMunicipalitiesLoaded;

	public ServsJusticia(OkHTTPClient okHttpClient, Context context, MrtdCard mrtdCard) {
		this.okHttpClient = okHttpClient;
		this.sslSocketFactory = null;
		m_context = context;
		myActivity = (Activity) context;
		this.mrtdCard = mrtdCard;
	}

	public ServsJusticia(SSLSocketFactory sslSocketFactory, Context context, MrtdCard mrtdCard) {
		this.okHttpClient = null;
		this.sslSocketFactory = sslSocketFactory;
		m_context = context;
		myActivity = (Activity) context;
		this.mrtdCard = mrtdCard;
	}

	// Accessors used by MunicipalityLoader
	public static String padLeft(String s, int width) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < width) sb.insert(0, '0');
		return sb.toString();
	}
	public static int getProvinceCode(ServsJusticia ip) { return ip.iProvinceCode; }
	public static Dialog getDialog(ServsJusticia ip) { return ip.dialog; }
	public static Map<String, String> getMunicipalities(ServsJusticia ip) { return ip.municipalities; }
	public static CharSequence[] getMunicipalityNames(ServsJusticia ip) { return ip.municipalityNames; }
	public static CharSequence[] setMunicipalityNames(ServsJusticia ip, CharSequence[] names) { ip.municipalityNames = names; return names; }
	public static String[] getMunicipalityCodes(ServsJusticia ip) { return ip.municipalityCodes; }
	public static String[] setMunicipalityCodes(ServsJusticia ip, String[] codes) { ip.municipalityCodes = codes; return codes; }
	public static boolean setMunicipalitiesLoaded(ServsJusticia ip, boolean bLoaded) { ip.bMunicipalitiesLoaded = bLoaded; return bLoaded; }

	/**
	 * Upper case without accents, so "Ávila" and "AVILA" compare equal.
	 */
	private static String plain(String s) {
		return Normalizer.normalize(s.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toUpperCase(Locale.ROOT);
	}

	/**
	 * Code of a province named as in provincias_minjusticia, or 0 when the name is unknown.
	 */
	private int getProvinceCodeByName(String sProvincia) {
		String[] names = m_context.getResources().getStringArray(R.array.provincias_minjusticia);
		int[] values = m_context.getResources().getIntArray(R.array.provincias_minjusticia_value);
		for (int i = 0; i < names.length; i++)
			if (plain(names[i]).equals(plain(sProvincia)))
				return values[i];
		return 0;
	}

	private boolean RecuperarDatosDG() {
		try {
			DG1_Dnie dg1 = mrtdCard.getDataGroup1();
			DG13 dg13 = mrtdCard.getDataGroup13();
			sNombre = dg13.getName();
			sApellido1 = dg13.getSurName1();
			sApellido2 = dg13.getSurName2();
			sData_NOMBRECOMPLETO = dg1.getSurname() + " " + dg1.getName();
			sData_NUMDOCUMENTO = dg13.getPersonalNumber();
			// yyMMdd on the card, dd/MM/yyyy in the form
			sFechaNacimiento = new SimpleDateFormat("dd/MM/yyyy", Locale.UK).format(cardBirthDateFormat().parse(dg1.getDateOfBirth()));
			sNombrePadre = dg13.getFatherName();
			sNombreMadre = dg13.getMotherName();
			sMunicipioName = dg13.getBirthPopulation();
			iProvinceCode = getProvinceCodeByName(dg13.getBirthProvince());
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Name and number from the certificate; names from its SURNAME= and GIVENNAME= attributes.
	 * The remaining data come from the preferences the extra-data screen saved.
	 */
	@Override
	public boolean RecuperarDatosSW() {
		if (!super.RecuperarDatosSW())
			return false;
		try {
			MyAppWidgetDNIe myapp = (MyAppWidgetDNIe) m_context.getApplicationContext();
			String subject = ((X509Certificate) myapp.getKeyStore().getCertificate(myapp.getSwCertAlias())).getSubjectDN().toString() + ",";	// the last field ends at this comma too
			String sApellidos = sData_NOMBRECOMPLETO;
			sNombre = "";
			if (subject.contains("SURNAME="))
				sApellidos = subject.substring(subject.indexOf("SURNAME=") + "SURNAME=".length(), subject.indexOf(",", subject.indexOf("SURNAME=")));
			if (subject.contains("GIVENNAME="))
				sNombre = subject.substring(subject.indexOf("GIVENNAME=") + "GIVENNAME=".length(), subject.indexOf(",", subject.indexOf("GIVENNAME=")));
			String[] apellidos = sApellidos.replace("-", " ").split(" ", 2);
			sApellido1 = apellidos[0];
			sApellido2 = apellidos.length > 1 ? apellidos[1] : "";

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_context);
			sFechaNacimiento = prefs.getString("setting_fecha_nacimiento", "01/01/2000");
			sNombrePadre = prefs.getString("setting_nombre_padre", "---");
			sNombreMadre = prefs.getString("setting_nombre_madre", "---");
			sMunicipioName = prefs.getString("setting_catastro_municipioname", "---");
			iProvinceCode = prefs.getInt("setting_catastro_provincia_value", 0);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * The place and date of the marriage, saved by Fragment08_ExtraData_Matrimonio.
	 */
	private void RecuperarDatosMatrimonio() {
		SharedPreferences prefs = m_context.getApplicationContext().getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE);
		sFechaMatrimonio = prefs.getString("setting_fecha_matrimonio", "");
		iProvinceCode = prefs.getInt("setting_catastro_provincia_value", 0);
		sMunicipioName = prefs.getString("setting_catastro_municipioname", "");
	}

	/**
	 * Fetches the municipality list of iProvinceCode on a worker thread while a progress dialog
	 * shows, and waits until the loader has finished. Returns false when the loader reported that
	 * the answer held no municipalities.
	 */
	private boolean CargarMunicipios() throws InterruptedException {
		final int[] status = new int[1];
		bMunicipalitiesLoaded = false;
		synchronized (this) {
			myActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog = new Dialog(m_context, R.style.Theme_TransparentBlack);
					dialog.setCancelable(false);
					dialog.setContentView(R.layout.progressdialog);
					((TextView) dialog.findViewById(R.id.textView1)).setText("Cargando municipios...");
					dialog.show();
					new Thread(new MunicipalityLoader(ServsJusticia.this, ServsJusticia.this, status)).start();
				}
			});
			// The loader notifies only on failure; success is seen through the flag.
			while (!bMunicipalitiesLoaded && status[0] != 2)
				wait(100);
		}
		if (dialog != null) dialog.dismiss();
		return status[0] != 2;
	}

	/**
	 * Shows the loaded municipalities and blocks until one is picked. Returns its index, or -1
	 * when the dialog is cancelled. Must run off the UI thread.
	 */
	private int doShowMunicipalityDialog() {
		final int[] iRet = { -1 };
		synchronized (this) {
			myActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog = new AlertDialog.Builder(m_context)
							.setTitle("Seleccione el municipio")
							.setItems(municipalityNames, (d, which) -> {
								synchronized (ServsJusticia.this) {
									iRet[0] = which;
									ServsJusticia.this.notifyAll();
								}
							})
							.setOnCancelListener(d -> {
								synchronized (ServsJusticia.this) {
									ServsJusticia.this.notifyAll();
								}
							})
							.create();
					dialog.show();
				}
			});
			try {
				wait();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		return iRet[0];
	}

	/**
	 * Code of sMunicipioName in the loaded list; the user picks one when no name matches.
	 */
	private String BuscarMunicipio() throws Exception {
		if (!CargarMunicipios() || municipalityCodes == null || municipalityCodes.length == 0)
			throw new Exception("No se ha podido obtener la lista de municipios de la provincia.");
		for (int i = 0; i < municipalityCodes.length; i++)
			if (plain(municipalityNames[i].toString()).equals(plain(sMunicipioName)))
				return municipalityCodes[i];
		int iSel = doShowMunicipalityDialog();
		if (iSel < 0)
			throw new CancelledOperationException(m_context.getString(R.string.result_nok_canceled));
		return municipalityCodes[iSel];
	}

	/**
	 * 129 requests the birth certificate, 130 the marriage certificate. Returns the answer page;
	 * failures are rethrown with a user message that is also kept in _htmlContent. Blocks on the
	 * network and on the dialogs, so call it off the UI thread.
	 */
	public String serviceConection(final int iTipoConsulta) throws Exception {
		_htmlContent = "";
		try {
			if (!TorsaNor.bSwCertInUse) {
				if (!RecuperarDatosDG())
					throw new Exception(m_context.getString(R.string.result_nok_readerror));
			} else if (!RecuperarDatosSW())
				throw new Exception(m_context.getString(R.string.result_nok_readerror));
			if (iTipoConsulta == 130)
				RecuperarDatosMatrimonio();

			WidgetDNIeMainActivity._cookiePolicy.setSiteHandling("COOKIES_JUSTICIA");

			String sUrlForm = URL_CERECI + (iTipoConsulta == 130 ? "certificadoMatrimonio.action" : "certificadoNacimiento.action");
			String sPage = fetchString(sUrlForm);
			Element form = (sPage == null) ? null : new HTMLParser(sPage, m_context).getDocument().selectFirst("form[action]");
			if (form == null)
				throw new Exception(m_context.getString(R.string.result_nok_loading));

			String sCodMunicipio = BuscarMunicipio();

			// The form's own fields first, then the holder's data
			Map<String, String> params = new HashMap<>();
			for (Element input : form.select("input[name]"))
				params.put(input.attr("name"), input.val());
			params.put("nif", sData_NUMDOCUMENTO);
			params.put("nombre", sNombre);
			params.put("apellido1", sApellido1);
			params.put("apellido2", sApellido2);
			params.put("fechaNacimiento", sFechaNacimiento);
			params.put("nombrePadre", sNombrePadre);
			params.put("nombreMadre", sNombreMadre);
			params.put("codProvincia2", padLeft(String.valueOf(iProvinceCode), 2));
			params.put("codMunicipio2", sCodMunicipio);
			if (iTipoConsulta == 130)
				params.put("fechaMatrimonio", sFechaMatrimonio);

			_htmlContent = fetchStringWithParams(new URL(new URL(sUrlForm), form.attr("action")).toString(), params, null);
			if (_htmlContent == null || isLastResponseError())
				throw new Exception(m_context.getString(R.string.result_nok_loading));
			return _htmlContent;

		} catch (final CancelledOperationException coe) {
			_htmlContent = coe.getMessage();
			throw coe;
		} catch (final CertificateExpiredException cee) {
			_htmlContent = m_context.getString(R.string.result_nok_cert_expired);
			throw new CertificateExpiredException(_htmlContent);
		} catch (SSLHandshakeException | SignatureException e) {
			_htmlContent = m_context.getString(R.string.result_nok_servicesessionexpired);
			throw new SSLHandshakeException(_htmlContent);
		} catch (final UnknownHostException uhe) {
			_htmlContent = "No se ha podido conectar con el servidor. Asegúrese de que está conectado a Internet.";
			throw new UnknownHostException(_htmlContent);
		} catch (final SSLPeerUnverifiedException spue) {
			_htmlContent = "Error en la conexión SSL.\nEl certificado del servidor no es válido. ";
			throw new SSLPeerUnverifiedException(_htmlContent);
		} catch (final SocketTimeoutException ste) {
			_htmlContent = "Error en la conexión con el servidor.\nSe ha superado el tiempo de respuesta.";
			throw new SocketTimeoutException(_htmlContent);
		} catch (final Exception exe) {
			_htmlContent = MiscHelpers.newStringBuilderFrom("Error en la conexión con el servidor.")
					.append((exe.getMessage() != null) ? MiscHelpers.appendExceptionText(exe, MiscHelpers.newStringBuilderFrom("\n")) : "No se ha podido realizar la conexión SSL.").toString();
			throw new Exception(_htmlContent);
		}
	}
}
