package com.torsanor.servicios;

import android.content.Context;

import app.widget.menuactions.CamSaludOpenWebViewExt;
import app.widget.menuactions.CamSaludShowExceptionMenu;

import com.torsanor.R;

import es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;

/**
 * Carpeta de salud de la Comunidad de Madrid (81, 87) en el WebView compartido, cliente 80. A
 * "listpdf=" report is kept under the report's file name.
 */
public class ServsCamSalud_WV extends Servicio_WV {

	public ServsCamSalud_WV(final OkHTTPClient okHttpClient, final Context context, final MrtdCard mrtdCard) {
		super(okHttpClient, context, mrtdCard, "CamSalud_WV", 80, "COOKIES_CAMSALUD");
	}

	@Override
	protected boolean isDocumentUrl(String url) {
		return url.contains("listpdf=");
	}

	@Override
	protected boolean isServiceHost(String host) {
		return isHostIn(host, ".sanidadmadrid.org");
	}

	/**
	 * The same file names as ServsCamSalud; a list it does not name keeps its own name.
	 */
	@Override
	protected String getFileName(String url) {
		String sList = url.substring(url.indexOf("listpdf=") + "listpdf=".length()).split("&")[0];
		switch (sList) {
			case "AlergiaReacciones":		return m_context.getString(R.string.str_file_alergias);
			case "InfoclinicaIncapacidad":	return m_context.getString(R.string.str_file_bajas);
			case "InfoclinicaEpisodios":	return m_context.getString(R.string.str_file_problemas);
			case "Vacuna":					return m_context.getString(R.string.str_file_vacunas);
			default:						return "CamSalud_" + sList;
		}
	}

	@Override
	protected Runnable showException() {
		return new CamSaludShowExceptionMenu(this);
	}

	@Override
	protected Runnable openWebView(boolean bAlreadyLogged) {
		return new CamSaludOpenWebViewExt(this);
	}
}
