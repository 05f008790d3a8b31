/*
 * Holds one session's state for an online service: birth and parent data, the card and keystore,
 * the HTTP transport, and the resulting HTML page or file. Requests go through one of two
 * transports. okHttpClient is used whenever it is set; otherwise sslSocketFactory is used, and
 * each request builds a fresh HTTPClient that is kept in _httpClient so isLastResponseError can
 * read its status afterwards. With neither transport set, every fetch and open method returns
 * null. RecuperarDatosSW needs m_context to be set first, because it reads the certificate through
 * the application context.
 */
package com.torsanor.servicios;

import android.app.Activity;
import android.content.Context;

import com.torsanor.MyAppWidgetDNIe;

import es.gob.torlelor.dniedroid.net.http.java.HTTPClient;
import es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

public abstract class Servicio_AGE
{

	public String birthMunicipality;
	public String birthProvince;
	public String birthDate;
	public KeyStore keyStore;

	public MrtdCard mrtdCard;
	public String birthCountry;
	public String gender;

	/**
	 * Cliente HTTP con autenticación.
	 */
	private HTTPClient _httpClient;

	public SSLSocketFactory sslSocketFactory;
	public OkHTTPClient okHttpClient;

	public String motherName;
	public String fatherName;

	/**
	 * Actividad principal.
	 */
	public Activity myActivity;

	public Context m_context;
	/**
	 * Contenido HTML de la página.
	 */
	public String _htmlContent;

	/**
	 * The card's yyMMdd birth dates. A birth date lies in the past, so a two-digit year falls in
	 * the hundred years before now.
	 */
	public static SimpleDateFormat cardBirthDateFormat()
	{
		SimpleDateFormat format = new SimpleDateFormat("yyMMdd", Locale.UK);
		Calendar yearStart = Calendar.getInstance();
		// Moving the pivot back 100 years resolves a two-digit year like "99" to the most recent
		// year ending in 99 that is no more than a century ago, so it never lands in the future.
		yearStart.add(Calendar.YEAR, -100);
		format.set2DigitYearStart(yearStart.getTime());
		return format;
	}

	/**
	 * Whether host lies in one of the domains, each given with its leading dot (".dgt.gob.es").
	 * A request without a host lies in none.
	 */
	public static boolean isHostIn(String host, String... domains)
	{
		if (host != null)
			for (String domain : domains)
				if (host.endsWith(domain))
					return true;
		return false;
	}

	public String getHtmlResult()
	{
		return _htmlContent;
	}


	public String pendingUrl;
	public String sData_NOMBRECOMPLETO; //valor de apellidos y nombre
	public String sData_NUMDOCUMENTO; //valor número de documento

	public Servicio_AGE(){
		// Starts null: a service that answers false without a page of its own shows the session-expired page.
		_htmlContent= null;
		pendingUrl=null;

		_httpClient=null;

		temporalFile=null;
		errorMessage=null;
	}

	public boolean RecuperarDatosSW(  )
	{
		try
		{

			Context context = m_context;
			// A wrong application type, a missing alias (null certificate) or a non-X.509
			// certificate all throw inside the try, and the method then returns false.
			String sAlias = ((MyAppWidgetDNIe)context.getApplicationContext()).getSwCertAlias();
			KeyStore ks = ((MyAppWidgetDNIe)context.getApplicationContext()).getKeyStore();
			java.security.cert.Certificate cert = ks.getCertificate(sAlias);
			java.security.cert.X509Certificate x509Cert = (java.security.cert.X509Certificate) cert;
			String sCertFulldata= x509Cert.getSubjectDN().toString();

			// These defaults stand when the subject has no CN: the whole subject as the name and a
			// fixed document number.
			sData_NOMBRECOMPLETO=sCertFulldata;
			sData_NUMDOCUMENTO="12345678A";
			// El CN tiene la forma "NOMBRE - DOCUMENTO"
			if(sCertFulldata.contains("CN="))
			{
				int nInd1 = sCertFulldata.indexOf("CN=");
				// If the CN has no " - ", nInd2 is -1, substring throws, and the method returns
				// false.
				int nInd2 = sCertFulldata.indexOf(" - ",nInd1);
				sData_NOMBRECOMPLETO = sCertFulldata.substring(nInd1+3,nInd2);

				// The number is taken from the first " - " in the whole subject up to the next
				// comma. For example, "CN=NOMBRE APELLIDO - 00000000X, C=ES" gives "NOMBRE
				// APELLIDO" and "00000000X".
				int nInd3 = sCertFulldata.indexOf(" - ");
				int nInd4 = sCertFulldata.indexOf(",",nInd3);
				sData_NUMDOCUMENTO = sCertFulldata.substring(nInd3+3,nInd4);
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
			return false;
		}
		return true;
	}


	public boolean isLastResponseError() {
		try {
			// The check follows the same priority as the request methods, so it reads the status
			// of whichever client sent the last request. A failure to read the status counts as an
			// error, and having no client counts as no error.
			if (okHttpClient != null)
				return (okHttpClient.getLastResponse() != HttpURLConnection.HTTP_OK);
			else if (sslSocketFactory != null && _httpClient != null)
				return (_httpClient.getLastResponse() != HttpURLConnection.HTTP_OK);
		} catch (IOException e) {
			e.printStackTrace();
			return true;
		}

		return false;
	}

	public InputStream openStream(final String url, final String method) throws IOException {

		if (okHttpClient != null) {
			// The chained builder sets the HTTP method; the response stream is handed to the
			// caller.
			final OkHTTPClient.RequestBuilder requestBuilder = (new OkHTTPClient.RequestBuilder(url)).setMethod(method);
			return okHttpClient.setRequest(requestBuilder).getStreamResponse();
		} else if (sslSocketFactory != null) {
			// Replacing _httpClient on every request keeps isLastResponseError tied to this
			// request and not an earlier one.
			_httpClient = new HTTPClient(url, method);
			return _httpClient.setSSLSocketFactory(sslSocketFactory).getStreamResponse();
		}
		return null;
	}

	public InputStream openStreamWithParams(final String url, final Map<String, String> params, final Map<String, String> requestProperties) throws IOException {
		if (okHttpClient != null) {
			final OkHTTPClient.RequestBuilder requestBuilder = new OkHTTPClient.RequestBuilder(url);
			// Null maps are simply not applied, so callers may pass null for either one.
			if (params != null)
				requestBuilder.setParams(params);
			if (requestProperties != null)
				requestBuilder.setRequestProperties(requestProperties);
			return okHttpClient.setRequest(requestBuilder).getStreamResponse();
		} else if (sslSocketFactory != null) {
			// Without params the url-only constructor is used; the (url, params) constructor is
			// used only when params are given.
			if (params == null)
				_httpClient = new HTTPClient(url);
			else
				_httpClient = new HTTPClient(url, params);
			if (requestProperties != null)
				_httpClient.setRequestProperties(requestProperties);
			return _httpClient.setSSLSocketFactory(sslSocketFactory).getStreamResponse();
		}
		return null;
	}

	public String fetchString(final String url) throws IOException {

		if (okHttpClient != null) {
			final OkHTTPClient.RequestBuilder requestBuilder = new OkHTTPClient.RequestBuilder(url);
			// No method is set here, so the builder's default method applies.
			return okHttpClient.setRequest(requestBuilder).getStringResponse();
		} else if (sslSocketFactory != null) {
			_httpClient = new HTTPClient(url);
			return _httpClient.setSSLSocketFactory(sslSocketFactory).getStringResponse();
		}
		return null;
	}

	public String fetchStringWithMethod(final String url, final String method) throws IOException {

		if (okHttpClient != null) {
			final OkHTTPClient.RequestBuilder requestBuilder = (new OkHTTPClient.RequestBuilder(url)).setMethod(method);
			return okHttpClient.setRequest(requestBuilder).getStringResponse();
		} else if (sslSocketFactory != null) {
			_httpClient = new HTTPClient(url, method);
			return _httpClient.setSSLSocketFactory(sslSocketFactory).getStringResponse();
		}
		return null;
	}

	public String fetchStringWithParams(final String url, final Map<String, String> params, final Map<String, String> requestProperties) throws IOException {
		if (okHttpClient != null) {
			final OkHTTPClient.RequestBuilder requestBuilder = new OkHTTPClient.RequestBuilder(url);
			if (params != null)
				requestBuilder.setParams(params);
			if (requestProperties != null)
				requestBuilder.setRequestProperties(requestProperties);
			return okHttpClient.setRequest(requestBuilder).getStringResponse();
		} else if (sslSocketFactory != null) {
			// Same branching as openStreamWithParams, but the body is read as a string.
			if (params == null)
				_httpClient = new HTTPClient(url);
			else
				_httpClient = new HTTPClient(url, params);
			if (requestProperties != null)
				_httpClient.setRequestProperties(requestProperties);
			return _httpClient.setSSLSocketFactory(sslSocketFactory).getStringResponse();
		}
		return null;
	}

	/**
	 * Both start null in the constructor; GetResultFile returns temporalFile unchanged, so callers
	 * must handle null when no file was produced.
	 */
	public File temporalFile;
	public String errorMessage;

	/**
	 * Retorna el fichero temporal generado.
	 *
	 * @return temporalFile generado.
	 */
	public File GetResultFile() {

		return temporalFile;
	}

}
