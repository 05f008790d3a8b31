package com.torsanor.servicios;

import android.app.Activity;
import android.content.Context;

import app.widget.menuactions.AeatOpenWebViewExt;
import app.widget.menuactions.AeatShowExceptionMenu;

import es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;

/**
 * Área personal de la Agencia Tributaria (158) en el WebView compartido, cliente 144. Documents
 * are kept as AEAT_Documento_<NIF>.pdf.
 */
public class ServsAEAT_WV extends Servicio_WV {

	public ServsAEAT_WV(final OkHTTPClient okHttpClient, final Context context, final MrtdCard mrtdCard) {
		super(okHttpClient, context, mrtdCard, "ServsAEAT_WV", 144, "COOKIES_AEAT");
	}

	public static Activity getMyActivity(ServsAEAT_WV ip) { return ip.myActivity; }

	/**
	 * Documents are served by the CSV viewer or as PDF files.
	 */
	@Override
	protected boolean isDocumentUrl(String url) {
		return url.contains("VisualizaSc") || url.contains(".pdf");
	}

	@Override
	protected boolean isServiceHost(String host) {
		return isHostIn(host, ".agenciatributaria.gob.es");
	}

	@Override
	protected String getFileName(String url) {
		return "AEAT_Documento_###VAR_NIF###".replace("###VAR_NIF###", sData_NUMDOCUMENTO);
	}

	@Override
	protected Runnable showException() {
		return new AeatShowExceptionMenu(this);
	}

	@Override
	protected Runnable openWebView(boolean bAlreadyLogged) {
		return new AeatOpenWebViewExt(this);
	}
}
