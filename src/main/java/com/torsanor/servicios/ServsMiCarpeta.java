/*
 * Fetches personal records from the government citizen-folder web portal for the holder of the
 * identity card or software certificate in use. serviceConection first fills the inherited
 * identity fields, either from card data groups through RecuperarDatosDG or from the certificate
 * and app preferences through RecuperarDatosSW. It then opens the portal pages to obtain a CSRF
 * token and runs the chosen query, scraping country, province and locality codes from the form
 * pages and posting them back. The result is cleaned HTML, or an empty string with a PDF left in
 * temporalFile by DescargarFichero and MoveFileSource2Dest. Progress goes to the activity by
 * broadcast, and textoProcessDlg, sCsrfToken and _htmlContent carry state between the steps.
 */
package com.torsanor.servicios;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.torsanor.TorsaNor;
import com.torsanor.FileUtils;
import com.torsanor.MyAppWidgetDNIe;
import com.torsanor.R;
import com.torsanor.WidgetDNIeMainActivity;

import de.tsenger.androsmex.mrtd.DG11;
import de.tsenger.androsmex.mrtd.DG13;
import de.tsenger.androsmex.mrtd.DG1_Dnie;

import es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient;
import es.gob.torlelor.dniedroid.net.tool.HTMLParser;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Subclass of Servicio_AGE; okHttpClient, m_context, mrtdCard, myActivity, the sData_ and birth
 * fields, _htmlContent and temporalFile are not declared here, so they come from the base class
 * and are what this class reads and writes.
 */
public class ServsMiCarpeta extends Servicio_AGE {

    /**
     * Parses the birth date in the form the card stores it; RecuperarDatosDG turns the parsed date
     * into dd/MM/yyyy text for the portal form.
     */
    private final SimpleDateFormat sdCardDateFormat = cardBirthDateFormat();

    /**
     * Set from the personal-data page in serviceConection and sent as the CSRFToken field of every
     * form; it keeps its old value, empty on first use, when that page has no csrfValor marker.
     */
    private String sCsrfToken = "";
    /**
     * Text of the current progress step sent with each broadcast; MoveFileSource2Dest overwrites
     * it with a filesystem error string when it cannot delete the source file.
     */
    private String textoProcessDlg;

    /**
     * The context must be an Activity, because it is cast to one and a plain Context throws
     * ClassCastException here; the HTTP client and card object are kept for serviceConection.
     */
    public ServsMiCarpeta( OkHTTPClient m_okHTTPClient, Context con, MrtdCard card )
    {
        okHttpClient		= m_okHTTPClient;
        sslSocketFactory 	= null;
        m_context 			= con;
        mrtdCard			= card;
        myActivity 			= (Activity)con;
    }

    /**
     * Reads the whole response body, Base64-decodes it into PDF bytes, writes them through
     * FileUtils, moves the written file into the app's Descargados folder under a free name, and
     * returns a fresh temp copy of the moved file. The caller's stream is closed here once read.
     * Any failure in decoding, writing, moving or copying propagates to the caller.
     */
    private File DescargarFichero( InputStream lastInputStream, String sFileName)
            throws Exception
    {
        File lastFilePDF;
        File tempFilePDF;

        // PDF
        ByteArrayOutputStream baOutStr = new ByteArrayOutputStream();

        FileUtils.write(baOutStr, lastInputStream);
        // The body is decoded before saving, so the bytes written to disk are the decoded PDF and
        // not the text received.
        byte[] convertedBytePDF = Base64.decode(baOutStr.toByteArray(), Base64.DEFAULT);

        // FileUtils.writeDownloadFile receives the name, the pdf extension, the decoded bytes and
        // a folder name; the File it returns is the source of the move below.
        lastFilePDF = FileUtils.writeDownloadFile(sFileName, "pdf", new ByteArrayInputStream(convertedBytePDF), m_context, "Documentación_micarpeta");

        // Cerrar Stream
        lastInputStream.close();

        // Blocks the calling thread for 1500 ms before the move; with the network calls in
        // serviceConection this means the whole service has to run off the main thread.
        Thread.sleep( 1500 );

        // Mover el fichero de Download al directorio local para que se pueda consultar
        String sOutputPathDir = new StringBuilder(100).append(m_context.getDir(WidgetDNIeMainActivity.WIDGETDNIE_MAIN_FOLDER,0)).append("/Descargados").toString();
        // sNuevoNombre carries no extension: MoveFileSource2Dest appends ".pdf" and, when that
        // name is taken, a numbered suffix, and returns the path it really used.
        String sNuevoNombre = new File(sOutputPathDir, sFileName).getPath();
        String sFileCopiado = MoveFileSource2Dest(lastFilePDF.getAbsolutePath(), sNuevoNombre, "pdf");

        // Copiar a un fichero temporal desde el destino donde se mueve el fichero el PDF
        // Este fichero es el que se envía a imprimir/compartir.
        tempFilePDF = File.createTempFile( "temp", ".pdf", m_context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) );
        // Copies the moved file into the temp file in 1024-byte chunks; try-with-resources closes
        // both streams even when the copy throws. Each call creates a new temp file, while the
        // Descargados copy stays as the kept document.
        try (InputStream in = new FileInputStream( new File(sFileCopiado) );
             OutputStream out = new FileOutputStream( tempFilePDF )) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }

        // Callers receive the temp copy, and serviceConection stores it in temporalFile.
        return tempFilePDF;
    }

    /**
     * Moves sourceFile to destFile + "." + sExtension by copying and then deleting the source,
     * choosing a numbered name when the target exists. Returns the absolute destination path. On
     * any exception it prints the trace, closes whichever streams are open and rethrows the same
     * exception.
     */
    private String MoveFileSource2Dest( String sourceFile, String destFile, String sExtension )
            throws Exception{
        InputStream in = null;
        OutputStream out = null;

        String sFileDestPath = "";

        try
        {
            File fSrc = new File(sourceFile);

            if (fSrc.exists()){

                // destFile arrives without an extension; the extension is added only when building
                // the File, so the renaming loop below edits the bare name.
                File fDest = new File(destFile + "." + sExtension);

                //Existe el fichero destino previamente? --> Asignar nombre diferente
                if( fDest.exists() ){

                    boolean bFind;
                    int iNumero = 0;

                    // Tries name(1), name(2), and so on until a free name is found. Before each
                    // new suffix the name is cut back at its first "(" so suffixes do not pile up:
                    // if JustificanteX.pdf and JustificanteX(1).pdf both exist, the second pass
                    // cuts JustificanteX(1) to JustificanteX and tries JustificanteX(2).
                    do{

                        iNumero++;

                        if( destFile.contains("(")){

                            destFile = destFile.substring(0,destFile.indexOf("("));
                        }

                        destFile += "(" + Integer.toString(iNumero) + ")";

                        fDest = new File(destFile + "." + sExtension);

                        // bFind stays true while the candidate exists, so the loop stops at the
                        // first name that is free.
                        if(!fDest.exists())
                            bFind = false;
                        else
                            bFind = true;
                    }

                    while( bFind );

                }

                in = new FileInputStream(fSrc);
                out = new FileOutputStream(fDest);
                // The path is recorded before copying; if the copy throws, the catch rethrows, so
                // a caller never receives the path of a partial file.
                sFileDestPath = fDest.getAbsolutePath();

                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                // Both streams are closed before the delete, so the source is no longer held open
                // when it is removed. A failed delete does not throw: it only swaps the progress
                // text for an error string, and the copy still counts as the result.
                in.close();
                out.close();

                // Borrar fichero origen
                if(fSrc.delete() == false)
                    textoProcessDlg = m_context.getString(R.string.result_nok_filesystemerror);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Errors while closing are swallowed, so the exception that is rethrown is the
            // original one.
            if( in != null ) try { in.close(); } catch( Exception eIn ) { }
            if( out != null ) try { out.close(); } catch( Exception eOut ) { }
            throw e;
        }

        // Stays an empty string when the source file does not exist, and that case raises no
        // exception.
        return sFileDestPath;
    }

    /**
     * Removes selected="selected" markers and replaces the entities for ñ and the lowercase
     * accented vowels with the plain characters, so the ">" + name searches in serviceConection
     * can match option text. Only these seven patterns change; uppercase accented entities stay
     * encoded.
     */
    private String QuitarCaracteresRaros( String sHTML )
    {
        return sHTML.replace("selected=\"selected\"","").replace("&ntilde;","ñ").replace("&aacute;","á")
                .replace("&eacute;","é").replace("&iacute;","í").replace("&oacute;","ó").replace("&uacute;","ú");
    }

    /**
     * Fills the identity fields from card data groups 1, 11 and 13 and reformats the birth date.
     * Any exception, such as a failed read or an unparseable date, is printed and yields false,
     * and serviceConection then aborts with a read error. Fields set before the failure keep their
     * new values.
     */
    private boolean RecuperarDatosDG( ) {
        try
        {
            DG1_Dnie dg1 = mrtdCard.getDataGroup1();
            DG11 dg11 = mrtdCard.getDataGroup11();
            DG13 dg13 = mrtdCard.getDataGroup13();

            // Nombre y 1º y 2º Apellido
            sData_NOMBRECOMPLETO = new StringBuilder(100).append(dg1.getSurname()).append(", ").append(dg1.getName()).toString();

            // DNI
            sData_NUMDOCUMENTO = dg13.getPersonalNumber();

            // Fecha de nacimiento
            birthDate = dg1.getDateOfBirth();

            // Pais de nacimiento
            birthCountry = dg1.getNationality();

            // Sexo
            gender = dg1.getSex();

            // Lugar de nacimiento
            dg11.getBirthPlace();

            // Nombre del Municipio de nacimiento
            birthMunicipality = dg13.getBirthPopulation();

            // Provincia de nacimiento
            birthProvince = dg13.getBirthProvince();

            // Nombre del padre
            fatherName = dg13.getFatherName();

            // Nombre de la madre
            motherName = dg13.getMotherName();

            // Ajustar Fecha de nacimiento
            Date formatedDate = sdCardDateFormat.parse(birthDate);
            // Re-formats the parsed date as dd/MM/yyyy, the text sent as fecNacimiento; a date of
            // 5 March 1990 becomes "05/03/1990". Locale.UK keeps this output the same whatever the
            // device locale is.
            birthDate = new SimpleDateFormat("dd/MM/yyyy", Locale.UK).format(formatedDate);

            return true;
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Broadcasts progress under the action NfcOperations_broadcast_receiver_intent_filter, with
     * the text in some_msg and the percentage in some_pctg. In serviceConection the percentages
     * rise within one run, from 20 up to 100 when it completes.
     */
    private void SendMessage2Activity( String msg, int pctg )
    {
        // send message to activity
        Intent intent = new Intent( "NfcOperations_broadcast_receiver_intent_filter" ).putExtra( "some_msg", msg );
        intent.putExtra( "some_pctg", pctg );
        m_context.sendBroadcast( intent );
    }

    // Borrar un elemento/objeto HTML de un documento
    private Document removeElement( Document docHTML, String sAttrib, String sElement){

        try
        {
            // Matches the whole attribute value, so a multi-class value is found only when given
            // as the full class string; every matching element is detached. When nothing matches,
            // the document is left unchanged.
            docHTML.getElementsByAttributeValue(sAttrib, sElement).remove();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

        // Returns the same Document it received, modified in place; the callers in this class
        // ignore the return value.
        return docHTML;
    }

    @Override
    public boolean RecuperarDatosSW() {

        try
        {
            // The application object must be a MyAppWidgetDNIe; its key store and stored alias
            // select the certificate that is read.
            String sAlias =  ((MyAppWidgetDNIe) m_context.getApplicationContext()).getSwCertAlias();
            X509Certificate x509Cert = (X509Certificate) (((MyAppWidgetDNIe) m_context.getApplicationContext()).getKeyStore()).getCertificate( sAlias );

            // Obtener DN del certificado
            String sCertDN = x509Cert.getSubjectDN().toString();

            // The whole DN stays as the name when it contains no "CN=".
            sData_NOMBRECOMPLETO = sCertDN;

            sData_NUMDOCUMENTO = "12345678A";

            // Expects the form CN=<name> - <number>,...: for "CN=NAME SURNAME - 00000000X, C=ES"
            // the name is "NAME SURNAME" and the number is "00000000X". If no " - " follows the
            // CN, or no comma follows the number, substring throws and the method returns false.
            if( sCertDN.contains("CN=") )
            {
                int iIndex_Ini = sCertDN.indexOf("CN=");

                sData_NOMBRECOMPLETO = sCertDN.substring( iIndex_Ini + 3, sCertDN.indexOf( " - ", iIndex_Ini ) );

                int iIndex_Fin = sCertDN.indexOf( " - " );

                sData_NUMDOCUMENTO = sCertDN.substring( iIndex_Fin + 3, sCertDN.indexOf( ",", iIndex_Fin ) );
            }

            // The birth-date default 01/01/2000 is already in the dd/MM/yyyy form sent to the
            // portal; "---" is the default for the text settings.
            SharedPreferences sharedPref= PreferenceManager.getDefaultSharedPreferences( m_context );

            // Fecha de nacimiento
            birthDate = sharedPref.getString("setting_fecha_nacimiento", "01/01/2000");

            // Recuperar nombre de la madre
            motherName = sharedPref.getString("setting_nombre_madre", "---");

            // Recuperar nombre del padre
            fatherName = sharedPref.getString("setting_nombre_padre", "---");

            // Pais de nacimiento
            sharedPref.getString("setting_nombre_pais_nacim", "---");
            // This name is later searched as option text on the portal's country list, so it has
            // to match the portal's wording, apart from letter case.
            birthCountry = sharedPref.getString("setting_nombre_pais_nacim", "---");

            // Nombre del Municipio de nacimiento
            birthMunicipality = sharedPref.getString("setting_catastro_municipioname", "---");

            // Provincia de nacimiento
            birthProvince = sharedPref.getString("setting_catastro_provincia_name", "---");

            // Sexo
            gender = sharedPref.getString("setting_gender", "---");

            return true;
        }
        catch( Exception e )
        {
            // A failed cast, a missing certificate or a DN that does not parse is printed and ends
            // in false, which makes serviceConection throw a read error.
            e.printStackTrace();
        }

        return  false;
    }

    @Override
    public String getHtmlResult() {

        // Holds whatever serviceConection left: the result HTML, an empty string after a PDF
        // download, the cleaned page when a birth value was not found, or the error text set in
        // one of its catch blocks.
        return _htmlContent;
    }

    // Ejecuta la consulta indicada de Mi Carpeta y devuelve el HTML resultante
    public String serviceConection( int iOption )
            throws Exception
    {
        HTMLParser contentParser = new HTMLParser(m_context);
        // Both are reset at the start, so a failed run or an option without a PDF never returns
        // the file or HTML left by an earlier call.
        _htmlContent = "";
        temporalFile = null;

        // Every step runs inside this try, so any exception reaches the catch blocks at the end
        // and is rethrown carrying a user-facing message.
        try
        {
            // - Leer los datos del DNIe.- Solo en modo NFC DNIe
            if( !TorsaNor.bSwCertInUse )
            {
                // Sobre todo hay que recuperar la Provincia de nacimiento
                if(!RecuperarDatosDG()) {

                    // This Exception is caught by the final generic catch, so the caller sees the
                    // connection-error prefix followed by the read-error text.
                    throw new Exception(m_context.getString(R.string.result_nok_readerror));
                }
            }
            else
            {
                // Recuperar los datos del certificado SW y preferencias de la app
                if(!RecuperarDatosSW()) {

                    throw new Exception(m_context.getString(R.string.result_nok_readerror));
                }

            }

            // Limpiar Cookie
            WidgetDNIeMainActivity._cookiePolicy.setSiteHandling( "COOKIES_MICARPETA" );

            // mParams holds the form fields and mRequestProperties holds extra headers; both are
            // cleared and refilled between steps.
            HashMap<String,String> mParams = new HashMap<String,String>();

            HashMap<String,String> mRequestProperties = new HashMap<String,String>();

            String sURL;

            textoProcessDlg = "Conectando con Cl@ve...";
            SendMessage2Activity( textoProcessDlg, 20 );

            // STEP_1.- Conexión con el servicio y obtener sesión
            // Peticion con protocolo HTTPS
            sURL = "https://sede.administracion.gob.es/carpeta/home.htm";

            // This Referer is not attached to the two requests below, which pass no properties;
            // later requests that do pass mRequestProperties send it until it is replaced.
            mRequestProperties.clear();
            mRequestProperties.put("Referer", "https://sede.administracion.gob.es/carpeta/clave.htm");

            // The home page content is parsed but not read afterwards; the token comes from the
            // personal-data page requested next.
            okHttpClient.setRequest( new OkHTTPClient.RequestBuilder( sURL ) );
            _htmlContent = okHttpClient.getStringResponse();

            contentParser.setContent( _htmlContent );

            SendMessage2Activity( textoProcessDlg, 40 );

            sURL = "https://sede.administracion.gob.es/carpeta_Home/misDatos/misDatosPersonales.html";

            okHttpClient.setRequest( new OkHTTPClient.RequestBuilder( sURL ) );
            _htmlContent = okHttpClient.getStringResponse();

            contentParser.setContent( _htmlContent );

            String sContenidoTemp = contentParser.getContent();

            // Extraer el valor del CSRF Token
            int iInd_HeadPos = sContenidoTemp.indexOf("csrfValor");

            // The token is the text between the first two single quotes after "csrfValor": for
            // csrfValor = 'abc123' it is abc123. A match at position 0 also counts as not found.
            if( iInd_HeadPos > 0)
            {
                iInd_HeadPos = sContenidoTemp.indexOf("'", iInd_HeadPos) + 1;

                sCsrfToken = sContenidoTemp.substring(iInd_HeadPos, sContenidoTemp.indexOf("'", iInd_HeadPos));

            }

            // iOption selects the query: 113 criminal record as HTML, 114 criminal-record
            // certificate as PDF, 115 sexual-offence certificate as PDF, 116 and 117 university
            // and non-university qualifications as HTML. Any other value skips the switch and
            // returns the personal-data page content with 100% progress.
            switch( iOption )
            {
                case 113: // Antecedentes penales

                    // STEP_2.- Acceder al servicio
                    textoProcessDlg = "Accediendo al servicio...";
                    SendMessage2Activity( textoProcessDlg, 55 );

                    sURL = "https://sede.administracion.gob.es/carpeta/datos/penales/consulta.htm";

                    okHttpClient.setRequest( new OkHTTPClient.RequestBuilder( sURL ) );
                    _htmlContent = okHttpClient.getStringResponse();

                    contentParser.setContent( _htmlContent );

                    Document docHTML;

                    sContenidoTemp = QuitarCaracteresRaros( contentParser.getContent() );

                    // Finds the option text that begins with the country name, ignoring case,
                    // searching from the "País de nacimiento" label. If the label is missing,
                    // indexOf returns -1, and a negative start index searches from the beginning.
                    int iIndex = sContenidoTemp.toLowerCase().indexOf( ">" + birthCountry.toLowerCase(), sContenidoTemp.indexOf("País de nacimiento") );

                    // A birth value that is not in the list ends the run early: the page is
                    // returned as the result and no 100% broadcast is sent.
                    if( iIndex < 0)
                    {
                        _htmlContent = sContenidoTemp;
                        return sContenidoTemp; // Country of Birth not found!
                    }

                    // El código del pais ocupa 20 posciones anteriores
                    iIndex -=  20;

                    // After stepping back 20 characters, the first value=" found is taken as this
                    // option's value, and +7 skips those seven characters. If ">pais" starts at
                    // 1000, the search starts at 980; with value="X1" at 985, the code is read
                    // from 992 up to the next quote, giving X1.
                    int iIndex_EndPais = sContenidoTemp.indexOf("value=\"", iIndex) + 7;

                    String sCodePais = sContenidoTemp.substring( iIndex_EndPais,
                            sContenidoTemp.indexOf("\"", iIndex_EndPais) );

                    // Province code is taken the same way from the same page, starting at the
                    // "Provincia de nacimiento" label.
                    iIndex = sContenidoTemp.toLowerCase().indexOf( ">" + birthProvince.toLowerCase(), sContenidoTemp.indexOf("Provincia de nacimiento") );

                    if( iIndex < 0)
                    {
                        _htmlContent = sContenidoTemp;
                        return sContenidoTemp; // Province of Birth not found!
                    }

                    // El código de provicia ocupa 20 posciones anteriores
                    iIndex -=  20;

                    iIndex_EndPais = sContenidoTemp.indexOf("value=\"", iIndex) + 7;

                    String sCodeProv = sContenidoTemp.substring( iIndex_EndPais,
                            sContenidoTemp.indexOf("\"", iIndex_EndPais) );

                    // Localities depend on the province, so they are loaded from a separate
                    // endpoint with the province code in place of VAR_PROV; the penalesSexuales
                    // path is also used for the criminal-record options.
                    String sLocalidadURL = "https://sede.administracion.gob.es/carpeta/datos/penalesSexuales/cargarLocal.htm?provNacimiento=VAR_PROV";

                    sLocalidadURL = sLocalidadURL.replace( "VAR_PROV", sCodeProv );

                    okHttpClient.setRequest( new OkHTTPClient.RequestBuilder( sLocalidadURL ) );
                    _htmlContent = okHttpClient.getStringResponse();

                    contentParser.setContent( _htmlContent );

                    sContenidoTemp = contentParser.getContent();

                    // This response does not pass through QuitarCaracteresRaros, so a locality
                    // name is matched against the page text as it arrives.
                    iIndex = sContenidoTemp.toLowerCase().indexOf( ">" + birthMunicipality.toLowerCase(), sContenidoTemp.indexOf("Localidad de nacimiento") );

                    if( iIndex < 0)
                    {
                        _htmlContent = sContenidoTemp;
                        return sContenidoTemp; // Location of Birth not found!
                    }

                    // El código del pais ocupa 20 posciones anteriores
                    iIndex -=  20;

                    iIndex_EndPais = sContenidoTemp.indexOf("value=\"", iIndex) + 7;

                    String sCodeLocal = sContenidoTemp.substring( iIndex_EndPais,
                            sContenidoTemp.indexOf("\"", iIndex_EndPais) );

                    // STEP_3.- Descargar y Mostrar resultado
                    textoProcessDlg = "Descargando datos...";
                    SendMessage2Activity( textoProcessDlg, 70 );


                    // The record form reuses the token, sends the country code as both nationality
                    // and country of birth, and adds the parents' names, sex, the dd/MM/yyyy birth
                    // date and the three place codes.
                    mParams.clear();

                    mParams.put("CSRFToken", sCsrfToken);

                    mParams.put("nacionalidad", sCodePais);

                    mParams.put("nombrePadre", fatherName);
                    mParams.put("nombreMadre", motherName);

                    // Only F or M is sent: any gender text containing an uppercase F gives F, and
                    // everything else, including the "---" default, gives M.
                    String sSexo = gender.contains("F")? "F" : "M";

                    mParams.put("sexo", sSexo);

                    mParams.put("fecNacimiento", birthDate);

                    mParams.put("paisNacimiento", sCodePais);
                    mParams.put("provNacimiento", sCodeProv);
                    mParams.put("locNacimientoInternac", "");
                    mParams.put("locNacimiento", sCodeLocal);
                    mParams.put("submitForm", "enviar");
                    mParams.put("limpiar", "");
                    mParams.put("vieneDeDatosPersonales", "true");


                    // Peticion con protocolo HTTPS
                    sURL = "https://sede.administracion.gob.es/carpeta/datos/penales/consulta.htm";

                    // The form goes out with the Referer still set to the clave.htm page from the
                    // first step.
                    okHttpClient.setRequest( new OkHTTPClient.RequestBuilder( sURL )
                            .setParams( mParams )
                            .setRequestProperties( mRequestProperties ) );
                    _htmlContent = okHttpClient.getStringResponse();

                    // Only this last response has its status checked; a status other than 200
                    // throws ConnectException, which the generic catch turns into the
                    // connection-error message.
                    if( okHttpClient.getLastResponse()!= HttpURLConnection.HTTP_OK )
                        throw new java.net.ConnectException(m_context.getString(R.string.result_nok_connectionerror));

                    contentParser.setContent( _htmlContent );

                    // Re-parses the content with Jsoup so page sections can be removed by
                    // attribute value before the HTML is returned for display.
                    docHTML  = Jsoup.parse(contentParser.getContent());

                    // Extraer elementos/objetos de la respuesta HTML
                    removeElement( docHTML, "class", "icoAyudaMasInfo" );
                    // Each call drops the elements whose class, or title for the download link,
                    // equals the string exactly; a string the page no longer contains removes
                    // nothing, so the list has to follow the portal's markup.
                    removeElement( docHTML, "class", "header_top wrapper" );
                    removeElement( docHTML, "class", "header_bottom" );
                    removeElement( docHTML, "class", "mod_buscador mod_standard marginTop1em" );
                    removeElement( docHTML, "class", "tabstrip_wrapper" );
                    removeElement( docHTML, "class", "lnk_volver grey responsive" );
                    removeElement( docHTML, "class", "lnk_siguiente responsive" );
                    removeElement( docHTML, "class", "footer_main" );
                    removeElement( docHTML, "class", "footer_bottom" );
                    removeElement( docHTML, "class", "lista_datos_row descargaAntecedentes" );
                    removeElement( docHTML, "class", "tooltip ayuda mod_fav marginEnd=3pc" );
                    removeElement( docHTML, "class", "ftl descFamNum w100Responsive VMpadTop1em" );
                    removeElement( docHTML, "title", "Descargar justificante" );
                    removeElement( docHTML, "class", "contenidoAvisoDatosPersonales" );

                    sContenidoTemp = docHTML.html();

                    break;
                case 115: // A.- Delitos Sexuales

                    // STEP_2.- Acceder al servicio
                    textoProcessDlg = "Accediendo al servicio...";
                    SendMessage2Activity( textoProcessDlg, 52 );

                    // Unlike case 113, this request passes mRequestProperties, so the clave.htm
                    // Referer goes with it.
                    sURL = "https://sede.administracion.gob.es/carpeta/datos/penalesSexuales/consulta.htm";

                    okHttpClient.setRequest( new OkHTTPClient.RequestBuilder( sURL )
                            .setRequestProperties( mRequestProperties ) );
                    _htmlContent = okHttpClient.getStringResponse();

                    contentParser.setContent( _htmlContent );

                    sContenidoTemp = QuitarCaracteresRaros( contentParser.getContent() );

                    // Country, province and locality codes are found exactly as in case 113; the
                    // variables declared there are reused, which Java allows because all cases of
                    // the switch share one scope.
                    iIndex = sContenidoTemp.toLowerCase().indexOf( ">" + birthCountry.toLowerCase(), sContenidoTemp.indexOf("País de nacimiento") );

                    if( iIndex < 0)
                    {
                        _htmlContent = sContenidoTemp;
                        return sContenidoTemp; // Country of Birth not found!
                    }

                    // El código del pais ocupa 20 posciones anteriores
                    iIndex -=  20;

                    iIndex_EndPais = sContenidoTemp.indexOf("value=\"", iIndex) + 7;

                    sCodePais = sContenidoTemp.substring( iIndex_EndPais,
                            sContenidoTemp.indexOf("\"", iIndex_EndPais) );

                    iIndex = sContenidoTemp.toLowerCase().indexOf( ">" + birthProvince.toLowerCase(), sContenidoTemp.indexOf("Provincia de nacimiento") );

                    if( iIndex < 0)
                    {
                        _htmlContent = sContenidoTemp;
                        return sContenidoTemp; // Province of Birth not found!
                    }

                    // El código de provicia ocupa 20 posciones anteriores
                    iIndex -=  20;

                    iIndex_EndPais = sContenidoTemp.indexOf("value=\"", iIndex) + 7;

                    sCodeProv = sContenidoTemp.substring( iIndex_EndPais,
                            sContenidoTemp.indexOf("\"", iIndex_EndPais) );

                    textoProcessDlg = "Descargando datos...";
                    SendMessage2Activity( textoProcessDlg, 64 );

                    sLocalidadURL = "https://sede.administracion.gob.es/carpeta/datos/penalesSexuales/cargarLocal.htm?provNacimiento=VAR_PROV";

                    sLocalidadURL = sLocalidadURL.replace( "VAR_PROV", sCodeProv );

                    okHttpClient.setRequest( new OkHTTPClient.RequestBuilder( sLocalidadURL )
                            .setRequestProperties( mRequestProperties ) );
                    _htmlContent = okHttpClient.getStringResponse();

                    contentParser.setContent( _htmlContent );

                    sContenidoTemp = contentParser.getContent();

                    iIndex = sContenidoTemp.toLowerCase().indexOf( ">" + birthMunicipality.toLowerCase(), sContenidoTemp.indexOf("Localidad de nacimiento") );

                    if( iIndex < 0)
                    {
                        _htmlContent = sContenidoTemp;
                        return sContenidoTemp; // Location of Birth not found!
                    }

                    // El código del pais ocupa 20 posciones anteriores
                    iIndex -=  20;

                    iIndex_EndPais = sContenidoTemp.indexOf("value=\"", iIndex) + 7;

                    sCodeLocal = sContenidoTemp.substring( iIndex_EndPais,
                            sContenidoTemp.indexOf("\"", iIndex_EndPais) );

                    // STEP_3.- Generar el justificante y crear el PDF
                    textoProcessDlg = "Generando certificado...";
                    SendMessage2Activity( textoProcessDlg, 76 );

                    mRequestProperties.clear();
                    // Referer changes to the sexual-offence query page before the form is sent,
                    // and it is reused for the download request.
                    mRequestProperties.put("Referer", "https://sede.administracion.gob.es/carpeta/datos/penalesSexuales/consulta.htm");

                    mParams.clear();

                    mParams.put("CSRFToken", sCsrfToken);

                    mParams.put("nacionalidad", sCodePais);

                    // Sexo
                    sSexo = gender.contains("F")? "F" : "M";

                    mParams.put("sexo", sSexo);

                    mParams.put("nombrePadre", fatherName);
                    mParams.put("nombreMadre", motherName);

                    mParams.put("fecNacimiento", birthDate);

                    mParams.put("paisNacimiento", sCodePais);
                    mParams.put("provNacimiento", sCodeProv);
                    mParams.put("locNacimientoInternac", "");
                    mParams.put("locNacimiento", sCodeLocal);
                    mParams.put("limpiar", "");
                    mParams.put("submitForm", "enviar");
                    mParams.put("vieneDeDatosPersonales", "true");

                    sURL = "https://sede.administracion.gob.es/carpeta/datos/penalesSexuales/consulta.htm";

                    okHttpClient.setRequest( new OkHTTPClient.RequestBuilder( sURL )
                            .setParams( mParams )
                            .setRequestProperties( mRequestProperties ) );
                    // This response is kept in _htmlContent but not displayed; only its status is
                    // checked before the download.
                    _htmlContent = okHttpClient.getStringResponse();

                    contentParser.setContent( _htmlContent );

                    if( okHttpClient.getLastResponse()!= HttpURLConnection.HTTP_OK )
                        throw new java.net.ConnectException(m_context.getString(R.string.result_nok_connectionerror));

                    // STEP_4.- Descargar el justificante en fichero PDF
                    mParams.clear();

                    // The download form repeats the token, codes, birth date and sex, but not the
                    // parents' names or the submit flags.
                    mParams.put("CSRFToken", sCsrfToken);

                    mParams.put("nacionalidad", sCodePais);

                    mParams.put("fecNacimiento", birthDate);

                    mParams.put("paisNacimiento", sCodePais);
                    mParams.put("provNacimiento", sCodeProv);

                    mParams.put("locNacimiento", sCodeLocal);

                    mParams.put("locNacimientoInternac", "");

                    // Sexo
                    mParams.put("sexo", sSexo);

                    sURL = "https://sede.administracion.gob.es/carpeta/datos/penalesSexuales/descargarJustificante.htm";
                    okHttpClient.setRequest( new OkHTTPClient.RequestBuilder( sURL )
                            .setParams( mParams )
                            .setRequestProperties( mRequestProperties ) );

                    // The body is read as a stream; on a status other than 200 it is closed here
                    // before throwing, otherwise DescargarFichero reads it and closes it.
                    InputStream lastIStream = okHttpClient.getStreamResponse();
                    if( okHttpClient.getLastResponse()!= HttpURLConnection.HTTP_OK ) {
                        if( lastIStream != null ) lastIStream.close();
                        throw new java.net.ConnectException(m_context.getString(R.string.result_nok_connectionerror));
                    }

                    // The stored name is the prefix plus the document number: for 00000000X it
                    // becomes JustificanteDelitos_00000000X.pdf, or a numbered variant when that
                    // file exists.
                    File PDFResultado = DescargarFichero( lastIStream,"JustificanteDelitos_" + sData_NUMDOCUMENTO);
                    temporalFile = PDFResultado;

                    // Returns an empty string; the PDF is reached through temporalFile.
                    sContenidoTemp = "";

                    break;

                case 114: // Justificante de antecedentes penales

                    // STEP_2.- Acceder al servicio
                    textoProcessDlg = "Accediendo al servicio...";
                    SendMessage2Activity( textoProcessDlg, 52 );

                    sURL = "https://sede.administracion.gob.es/carpeta/datos/penales/consulta.htm";

                    okHttpClient.setRequest( new OkHTTPClient.RequestBuilder( sURL )
                            .setRequestProperties( mRequestProperties ) );
                    _htmlContent = okHttpClient.getStringResponse();

                    contentParser.setContent( _htmlContent );

                    sContenidoTemp = QuitarCaracteresRaros( contentParser.getContent() );

                    iIndex = sContenidoTemp.toLowerCase().indexOf( ">" + birthCountry.toLowerCase(), sContenidoTemp.indexOf("País de nacimiento") );

                    if( iIndex < 0)
                    {
                        // When the country is not found and the stored name ends with a space, the
                        // search is repeated without that last character: "españa " is tried again
                        // as ">españa". Only one trailing space is removed.
                        if( birthCountry.toLowerCase().endsWith(" ") )
                            iIndex = sContenidoTemp.toLowerCase().indexOf( ">" + birthCountry.toLowerCase().substring(0,birthCountry.length()-1), sContenidoTemp.indexOf("País de nacimiento") );

                        if( iIndex < 0)
                        {
                            _htmlContent = sContenidoTemp;
                            return sContenidoTemp; // Country of Birth not found!
                        }
                    }

                    // El código del pais ocupa 20 posciones anteriores
                    iIndex -=  20;

                    iIndex_EndPais = sContenidoTemp.indexOf("value=\"", iIndex) + 7;

                    sCodePais = sContenidoTemp.substring( iIndex_EndPais,
                            sContenidoTemp.indexOf("\"", iIndex_EndPais) );

                    iIndex = sContenidoTemp.toLowerCase().indexOf( ">" + birthProvince.toLowerCase(), sContenidoTemp.indexOf("Provincia de nacimiento") );

                    if( iIndex < 0)
                    {
                        _htmlContent = sContenidoTemp;
                        return sContenidoTemp; // Province of Birth not found!
                    }

                    // STEP_3.- Descargar y Mostrar resultado
                    textoProcessDlg = "Descargando datos...";
                    SendMessage2Activity( textoProcessDlg, 64 );

                    // El código de provicia ocupa 20 posciones anteriores
                    iIndex -=  20;

                    iIndex_EndPais = sContenidoTemp.indexOf("value=\"", iIndex) + 7;

                    sCodeProv = sContenidoTemp.substring( iIndex_EndPais,
                            sContenidoTemp.indexOf("\"", iIndex_EndPais) );

                    sLocalidadURL = "https://sede.administracion.gob.es/carpeta/datos/penalesSexuales/cargarLocal.htm?provNacimiento=VAR_PROV";

                    sLocalidadURL = sLocalidadURL.replace( "VAR_PROV", sCodeProv );

                    okHttpClient.setRequest( new OkHTTPClient.RequestBuilder( sLocalidadURL )
                            .setRequestProperties( mRequestProperties ) );
                    _htmlContent = okHttpClient.getStringResponse();

                    contentParser.setContent( _htmlContent );

                    sContenidoTemp = contentParser.getContent();

                    iIndex = sContenidoTemp.toLowerCase().indexOf( ">" + birthMunicipality.toLowerCase(), sContenidoTemp.indexOf("Localidad de nacimiento") );

                    if( iIndex < 0)
                    {
                        _htmlContent = sContenidoTemp;
                        return sContenidoTemp; // Location of Birth not found!
                    }

                    // El código del pais ocupa 20 posciones anteriores
                    iIndex -=  20;

                    iIndex_EndPais = sContenidoTemp.indexOf("value=\"", iIndex) + 7;

                    sCodeLocal = sContenidoTemp.substring( iIndex_EndPais,
                            sContenidoTemp.indexOf("\"", iIndex_EndPais) );

                    textoProcessDlg = "Generando certificado...";
                    SendMessage2Activity( textoProcessDlg, 76 );

                    // STEP_3.- Genera el PDF con el justificante
                    sURL = "https://sede.administracion.gob.es/carpeta/datos/penales/consulta.htm";

                    // Reloads the criminal-record query page; the form submission and PDF download
                    // below run only when this page has at least one element named CSRFToken,
                    // otherwise the reloaded page content is returned as HTML.
                    okHttpClient.setRequest( new OkHTTPClient.RequestBuilder( sURL )
                            .setRequestProperties( mRequestProperties ) );
                    _htmlContent = okHttpClient.getStringResponse();
                    contentParser.setContent( _htmlContent  );

                    sContenidoTemp = contentParser.getContent();

                    // The parser's document is cast to a Jsoup Document, so getDocument has to
                    // return one or the cast throws.
                    Elements lstCSRFToken = ((Document) contentParser.getDocument()).getElementsByAttributeValue( "name", "CSRFToken" );

                    if( !lstCSRFToken.isEmpty() )
                    {

                        mRequestProperties.clear();
                        // Referer is now the personal-data query page and stays so for both the
                        // form submission and the download.
                        mRequestProperties.put("Referer", "https://sede.administracion.gob.es/carpeta/datos/datosPersonales/consulta.htm");

                        mParams.clear();

                        mParams.put("CSRFToken", sCsrfToken);

                        mParams.put("nacionalidad", sCodePais);

                        // Sexo
                        sSexo = gender.contains("F")? "F" : "M";

                        mParams.put("sexo", sSexo);

                        mParams.put("fecNacimiento", birthDate);

                        mParams.put("paisNacimiento", sCodePais);
                        mParams.put("provNacimiento", sCodeProv);

                        mParams.put("locNacimientoInternac", "");
                        mParams.put("locNacimiento", sCodeLocal);

                        mParams.put("limpiar", "");

                        mParams.put("nombrePadre", fatherName);
                        mParams.put("nombreMadre", motherName);

                        mParams.put("submitForm", "enviar");

                        mParams.put("vieneDeDatosPersonales", "true");

                        sURL = "https://sede.administracion.gob.es/carpeta/datos/penales/consulta.htm";

                        okHttpClient.setRequest( new OkHTTPClient.RequestBuilder( sURL )
                                .setParams( mParams )
                                .setRequestProperties( mRequestProperties ) );
                        // This submission's status is not checked; only the download response
                        // below is compared with HTTP 200.
                        _htmlContent = okHttpClient.getStringResponse();

                        contentParser.setContent( _htmlContent );

                        // STEP_4.- Descargar el archivo PDF
                        mParams.clear();

                        mParams.put("CSRFToken", sCsrfToken);

                        mParams.put("nacionalidad", sCodePais);

                        mParams.put("fecNacimiento", birthDate);

                        mParams.put("paisNacimiento", sCodePais);
                        mParams.put("provNacimiento", sCodeProv);
                        mParams.put("locNacimiento", sCodeLocal);
                        mParams.put("locNacimientoInternac", "");

                        // Sexo
                        mParams.put("sexo", sSexo);

                        sURL = "https://sede.administracion.gob.es/carpeta/datos/penales/descargarJustificante.htm";
                        okHttpClient.setRequest( new OkHTTPClient.RequestBuilder( sURL )
                                .setParams( mParams )
                                .setRequestProperties( mRequestProperties ) );

                        // lastIStream and PDFResultado are the variables declared in case 115,
                        // reused in the shared switch scope.
                        lastIStream = okHttpClient.getStreamResponse();
                        if( okHttpClient.getLastResponse()!= HttpURLConnection.HTTP_OK ) {
                            if( lastIStream != null ) lastIStream.close();
                            throw new java.net.ConnectException(m_context.getString(R.string.result_nok_connectionerror));
                        }

                        PDFResultado = DescargarFichero( lastIStream,"JustificantePenales_" + sData_NUMDOCUMENTO);
                        temporalFile = PDFResultado;

                        sContenidoTemp = "";
                    }

                    break;

                case 116: // Titulaciones universitarias
                case 117: // Titulaciones no universitarias

                    // STEP_2.- Descargar y Mostrar resultado
                    textoProcessDlg = "Descargando datos...";
                    SendMessage2Activity( textoProcessDlg, 70 );

                    // Both options use one flow and differ only in the URL and in one removed
                    // block; as the last case this one needs no break.
                    sURL = "https://sede.administracion.gob.es/carpeta/datos/titulaciones/consultaUniversitaria.htm";

                    if( iOption == 117 )
                        sURL = "https://sede.administracion.gob.es/carpeta/datos/titulaciones/consultaNoUniversitaria.htm";

                    okHttpClient.setRequest( new OkHTTPClient.RequestBuilder( sURL ) );
                    _htmlContent = okHttpClient.getStringResponse();

                    contentParser.setContent( _htmlContent );

                    docHTML  = Jsoup.parse(contentParser.getContent());

                    // Extraer elementos/objetos de la respuesta HTML
                    removeElement( docHTML, "class", "icoAyudaMasInfo" );
                    removeElement( docHTML, "class", "header_top wrapper" );
                    removeElement( docHTML, "class", "header_bottom" );
                    removeElement( docHTML, "class", "tabstrip_wrapper" );
                    removeElement( docHTML, "class", "lnk_volver grey responsive" );
                    removeElement( docHTML, "class", "footer_main" );
                    removeElement( docHTML, "class", "footer_bottom" );
                    // Only for 116 is the personal-data list block also removed; 117 keeps it.
                    if( iOption == 116 )
                        removeElement( docHTML, "class", "mod_lista_datos_personales_consulta" );
                    removeElement( docHTML, "class", "ftr" );
                    removeElement( docHTML, "class", "tooltip ayuda mod_fav marginEnd=3pc" );
                    removeElement( docHTML, "class", "contenidoAvisoDatosPersonales" );

                    sContenidoTemp = docHTML.html();

            }

            textoProcessDlg = "Operación completada";
            // 100% is broadcast only on this path; the early returns for birth values that are not
            // found stop short of it.
            SendMessage2Activity( textoProcessDlg, 100 );

            Thread.sleep( 50 );
            // _htmlContent ends up equal to the returned value, so getHtmlResult gives the same
            // text.
            _htmlContent = sContenidoTemp;

            return _htmlContent;
        }
        catch( CertificateExpiredException e )
        {
            // Each specific catch puts a user-facing message in _htmlContent and rethrows the same
            // exception type carrying that text, so callers can branch on the type and show the
            // message.
            _htmlContent = m_context.getString(R.string.result_nok_cert_expired);
            throw new CertificateExpiredException(_htmlContent);
        }
        catch( SSLHandshakeException | SignatureException e )
        {
            // A SignatureException is reported as an SSLHandshakeException with the
            // session-expired text.
            _htmlContent = m_context.getString(R.string.result_nok_servicesessionexpired);
            throw new SSLHandshakeException(_htmlContent);
        }
        catch( UnknownHostException e )
        {
            // (No address associated with hostname)
            _htmlContent = "No se ha podido conectar con el servidor. Asegúrese de que está conectado a Internet.";
            throw new UnknownHostException(_htmlContent);
        }
        catch( SSLPeerUnverifiedException e )
        {
            _htmlContent = "Error en la conexión SSL.\nEl certificado del servidor no es válido. ";
            throw new SSLPeerUnverifiedException(_htmlContent);
        }
        catch( SocketTimeoutException e )
        {
            // Only the timeout case prints its trace before the message is replaced.
            e.printStackTrace();
            _htmlContent = "Error en la conexión con el servidor.\nSe ha superado el tiempo de respuesta.";
            throw new SocketTimeoutException(_htmlContent);
        }
        catch( Exception e )
        {
            // Any other failure becomes a plain Exception with the connection prefix followed by
            // the original message on a new line, or by the SSL text when that message is null; a
            // non-200 ConnectException, for example, gives the prefix, a newline and the
            // connection-error string.
            _htmlContent = new StringBuilder(100).append("Error en la conexión con el servidor.")
                    .append(e.getMessage()!=null?new StringBuilder("\n").append(e.getMessage()).toString():"No se ha podido realizar la conexión SSL.").toString();

            throw new Exception(_htmlContent);
        }
    }
}
