package com.torsanor.servicios;

import android.app.Activity;
import android.content.Context;

import app.widget.menuactions.AytoMadridShowExceptionMenu;
import app.widget.menuactions.AytoMadridShowExceptionMenuTask;
import app.widget.menuactions.AytoMadridShowWebContent;
import app.widget.menuactions.AytoMadridShowWebContentSecond;

import es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Sede del Ayuntamiento de Madrid en el WebView compartido, cliente 64 (certificado de
 * empadronamiento, 70). A link to the padrón portlet (javax.portlet.sync) is replayed as the
 * portlet POST that issues the volante, kept as VolantePadron_<NIF>.pdf.
 */
public class ServsAytoMadrid_WV extends Servicio_WV {

	public ServsAytoMadrid_WV(final OkHTTPClient okHttpClient, final Context context, final MrtdCard mrtdCard) {
		super(okHttpClient, context, mrtdCard, "ServsAytoMadrid_WV", 64, "COOKIES_AYTOMADRID");
	}

	public static Activity getMyActivity(ServsAytoMadrid_WV ip) { return ip.myActivity; }

	/**
	 * The padrón portlet is called with its sync token, followed by "&".
	 */
	@Override
	protected boolean isDocumentUrl(String url) {
		return url.contains("javax.portlet.sync=") && url.indexOf("&", url.indexOf("javax.portlet.sync=")) > 0;
	}

	@Override
	protected boolean isServiceHost(String host) {
		return isHostIn(host, ".madrid.es");
	}

	@Override
	protected String getFileName(String url) {
		return "VolantePadron_###VAR_NIF###".replace("###VAR_NIF###", sData_NUMDOCUMENTO);
	}

	/**
	 * Replays the padrón portlet link as the POST that issues the volante (tipoVolante=I), with
	 * the sync token of the link.
	 */
	@Override
	protected InputStream fetchDocument(String sUrl, Map<String, String> headers) throws Exception {
		int iIdx = sUrl.indexOf("javax.portlet.sync=") + "javax.portlet.sync=".length();
		String sSync = sUrl.substring(iIdx, sUrl.indexOf("&", iIdx));
		String sPostUrl = sUrl.substring(0, sUrl.indexOf("?"));

		Map<String, String> params = new HashMap<>();
		params.put("javax.portlet.sync", sSync);
		params.put("javax.portlet.tpst", "f0994f1357130f4bcbb60027c8a409a0");
		params.put("javax.portlet.prp_f0994f1357130f4bcbb60027c8a409a0", "opMenu=padronConfirmacion");
		params.put("javax.portlet.rcl_f0994f1357130f4bcbb60027c8a409a0", "cacheLevelPage");
		params.put("javax.portlet.begCacheTok", "com.vignette.cachetoken");
		params.put("javax.portlet.endCacheTok", "com.vignette.cachetoken");
		params.put("tipoVolante", "I");
		params.put("autorizado", "N");

		return okHttpClient.setRequest(new OkHTTPClient.RequestBuilder(sPostUrl).setParams(params).setRequestProperties(headers)).getStreamResponse();
	}

	@Override
	protected Runnable showException() {
		return new AytoMadridShowExceptionMenu(this);
	}

	@Override
	protected Runnable showDownloadException() {
		return new AytoMadridShowExceptionMenuTask(this);
	}

	/**
	 * A stored client keeps its session, so the page is shown again as it was.
	 */
	@Override
	protected Runnable openWebView(boolean bAlreadyLogged) {
		if (bAlreadyLogged)
			return new AytoMadridShowWebContentSecond(this);
		return new AytoMadridShowWebContent(this);
	}
}
