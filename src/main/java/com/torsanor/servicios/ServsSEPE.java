/*
 * Logs in to the SEPE electronic office, fetches one of five certificates as a PDF and leaves a
 * copy in temporalFile. serviceConection first loads the holder's name and document number, from
 * the chip's data group 1 or from the software certificate depending on TorsaNor.bSwCertInUse. It
 * then opens a start page, reads its sesion and ticket fields and follows the GET/POST chain for
 * the chosen option code. The last page's presentaInfo form supplies the PDF request, whose stream
 * FileUtils writes; MoveFileSource2Dest and DownloadAndOpenFile then relocate and copy it.
 * Progress goes out as broadcasts, and failures are rethrown with user-facing text also kept in
 * _htmlContent.
 */
package com.torsanor.servicios;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import com.torsanor.TorsaNor;
import com.torsanor.FileUtils;
import com.torsanor.MyAppWidgetDNIe;
import com.torsanor.R;
import com.torsanor.WidgetDNIeMainActivity;

import de.tsenger.androsmex.mrtd.DG1_Dnie;

import es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient;
import es.gob.torlelor.dniedroid.net.tool.HTMLParser;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.util.HashMap;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Each instance relies on fields inherited from Servicio_AGE (transport, context, card, extracted
 * holder data, _htmlContent, temporalFile), so one instance carries the state of a single request
 * at a time.
 */
public class ServsSEPE extends Servicio_AGE {

    /**
     * Uses an OkHTTPClient transport; sslSocketFactory is nulled so only one transport is set on
     * the inherited fields.
     */
    public ServsSEPE(OkHTTPClient okClient, Context context, MrtdCard mrtdCard){
    	okHttpClient = okClient;
    	sslSocketFactory = null;
        m_context = context;
        this.mrtdCard = mrtdCard;
    }

    /**
     * Socket-factory variant: the mirror of the other constructor, leaving okHttpClient null so
     * the inherited fetch methods use the factory instead.
     */
    public ServsSEPE(SSLSocketFactory cliSSLSocketFactory, Context context, MrtdCard mrtdCard){
        okHttpClient = null;
        sslSocketFactory = cliSSLSocketFactory;
        m_context = context;
        this.mrtdCard = mrtdCard;
    }
    	
    /**
     * Renames the file FileUtils wrote into the private Descargados folder, trimming anything
     * between the base name and the extension, then copies it to a fresh temp PDF in the external
     * Downloads folder and returns that copy. The computed path must contain fileNameAux followed
     * later by strextFile.
     */
    private File DownloadAndOpenFile(File originFile, String fileNameAux,String strextFile) throws Exception {

        // getDir with MODE_PRIVATE returns the app-private main folder, creating it if it is
        // absent.
        File wdDir = m_context.getDir(WidgetDNIeMainActivity.WIDGETDNIE_MAIN_FOLDER, Context.MODE_PRIVATE);
        String absoluteTempPath = wdDir.getAbsolutePath() + "/Descargados";
        // Only the origin file's name is kept; its folder is replaced by the private Descargados
        // folder.
        File tempFile = new File(absoluteTempPath, originFile.getName());
        absoluteTempPath = tempFile.getPath();

        // idx1 points just past the base name; idx2 finds the extension after it. Example:
        // ".../Descargados/SEPE_CertSituacion_123_x.pdf" with base "SEPE_CertSituacion_123" gives
        // a target ending "SEPE_CertSituacion_123.pdf", because substring(idx2-1) keeps the dot.
        int idx1 = absoluteTempPath.indexOf(fileNameAux) + fileNameAux.length();
        int idx2 = absoluteTempPath.indexOf(strextFile,idx1 );
        //se quita lo que haya entre el nombre del fichero y su extension
        String strto=absoluteTempPath.substring(0, idx1) + absoluteTempPath.substring(idx2-1);
        String strfrom = originFile.getAbsolutePath();
        // The move may pick a "(n)" name if the target already exists, so the returned path, not
        // strto, is the one read below.
        String destintionPath = MoveFileSource2Dest(strfrom,strto );

        //ahora copiamos el pdf a un fichero temporal en la carpeta de descargas de la app
        File outFile = File.createTempFile("temp", ".pdf", m_context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
        // Streams are opened in try-with-resources so both are closed even if a read or write
        // fails partway.
        try (InputStream in = new FileInputStream(new File(destintionPath));
             OutputStream out = new FileOutputStream(outFile)) {
            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of stream, which ends the loop; only the bytes actually read
            // are written.
            while((read = in.read(buffer)) > 0){
                out.write(buffer, 0, read);
            }
        }
        // The caller stores this temp copy; the moved file stays in the private folder.
        return outFile;
    }

    /**
     * Moves a file by copy-then-delete and returns the absolute path actually written. Returns ""
     * when the source does not exist, without touching the destination. Any failure is printed and
     * rethrown unchanged.
     */
    private String MoveFileSource2Dest(String source, String destination) throws Exception {

        try {
            //copiamos el file origen a la carpeta destino
            File sourceFile = new File(source);
            if(!sourceFile.exists()) return  "";
            // An existing destination is never overwritten; a free "(n)" suffix is searched for
            // instead.
            File destinationFile = new File(destination);
            if(destinationFile.exists()){
                //si ya existe se busca un nombre libre añadiendo (n)
                String extFile=destination.substring(destination.lastIndexOf("."));
                // The extension is split off first so the counter goes before it: "a/b.pdf" taken
                // becomes "a/b(1).pdf", then "a/b(2).pdf", and so on.
                boolean bNewname=true;
                destination=destination.substring(0,destination.lastIndexOf("."));
                int idx=0;
                while (bNewname) {
                    idx++;
                    // Cuts the previous "(n)" before appending the next one, so suffixes do not
                    // pile up as "(1)(2)".
                    if(destination.contains("(")){
                        destination=destination.substring(0,destination.indexOf("("));
                    }
                    destination+="(" + idx + ")";
                    destinationFile = new File(destination+extFile);
                    // The loop ends at the first candidate that does not exist yet.
                    if(!destinationFile.exists()) bNewname=false;
                }
            }
            String destinationPath = destinationFile.getAbsolutePath();

            // Output is created before the input is opened; both are closed by try-with-resources
            // before the source is deleted below.
            try (OutputStream out = new FileOutputStream(destinationFile);
                 InputStream in = new FileInputStream(sourceFile)) {

                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }

            //borramos el file origen
            boolean deleted = sourceFile.delete();
            // A source that cannot be deleted turns the move into a failure even though the copy
            // already exists at the destination.
            if (!deleted) {
                throw new Exception(m_context.getString(R.string.result_nok_description));
            }
            return destinationPath;
        } catch (Exception e){
            // Printed here and rethrown as the same exception, so the caller sees the original
            // type and message.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Fills sData_NOMBRECOMPLETO as surname, a space, then given name, and sData_NUMDOCUMENTO from
     * the DG1 optional data field. Any read failure is swallowed and reported as false so the
     * caller can raise its own read-error message.
     */
    private boolean RecuperarDatosDG() {
        try{
            DG1_Dnie mrtdDG1Info=mrtdCard.getDataGroup1();
            sData_NOMBRECOMPLETO=mrtdDG1Info.getSurname()+" "+mrtdDG1Info.getName();
            // This value is later substituted into every output file name.
            sData_NUMDOCUMENTO=mrtdDG1Info.getOptData();
            return true;
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Progress reaches the UI only as a broadcast with action
     * "NfcOperations_broadcast_receiver_intent_filter" and extras some_msg and some_pctg. The
     * percentages used here are 25, 45, 65 and 100.
     */
    private void SendMessage2Activity(String msg, int pctg){
        Intent intent = new Intent("NfcOperations_broadcast_receiver_intent_filter").putExtra("some_msg", msg);
        intent.putExtra("some_pctg",pctg);
        m_context.sendBroadcast(intent);
    }

    /**
     * Runs the request for option 161 to 165 and returns the last HTML fetched; the PDF itself is
     * left in temporalFile. An unknown option skips the switch, still reports 100 and returns the
     * start page's HTML.
     */
    public String serviceConection(int iOpcionElegida) throws Exception {
        // Holds the output base name; placeholders are replaced with the document number and, for
        // the period and annual options, a year.
        String sFileToOpen="";
        File f=null;

        try{

            // The flag picks the data source: the chip via RecuperarDatosDG or the inherited
            // RecuperarDatosSW. Either failing aborts before any network call.
            if (!TorsaNor.bSwCertInUse && !RecuperarDatosDG()){
                throw new Exception(m_context.getString(R.string.result_nok_readerror));
            }else if (TorsaNor.bSwCertInUse && !RecuperarDatosSW()){
                throw new Exception(m_context.getString(R.string.result_nok_readerror));
            }

            // Cookie handling is switched to the SEPE profile before the first request so the
            // session cookies persist across the whole chain below.
            WidgetDNIeMainActivity._cookiePolicy.setSiteHandling("COOKIES_SEPE");

            String url1 = "https://sede.sepe.gob.es/DServiciosPrestanetWEB/TipoAutenticadoAction.do";

            SendMessage2Activity("Conectando con SEPE...", 25);
            HTMLParser httpParser = new HTMLParser(m_context);
            // No extra parameters on the first fetch; its HTML must carry a field named sesion,
            // which every later URL needs.
            _htmlContent = fetchStringWithParams(url1, null, null);

            httpParser.setContent(_htmlContent);
            org.jsoup.nodes.Document mDocumento1 = (org.jsoup.nodes.Document)httpParser.getDocument();
            // Fields are matched by their name attribute; .val() later reads the first match's
            // value.
            Elements sesion=mDocumento1.getElementsByAttributeValue("name", "sesion");
            Elements ticket=mDocumento1.getElementsByAttributeValue("name", "ticket");
            // A page with no sesion field means the login did not produce a session, so nothing
            // further can be requested.
            if(sesion.isEmpty()) throw new Exception("No se han podido descargar los datos solicitados");
            ((MyAppWidgetDNIe) m_context.getApplicationContext()).setTicketSEPE(!ticket.isEmpty());
            // Each case runs the same pattern: select the certificate type, confirm the request,
            // read the presentaInfo form and download its PDF.
            switch (iOpcionElegida) {
                case 161: //certificado de situacion
                    // Base name template; ###VAR_NIF### becomes the document number read above.
                    sFileToOpen="SEPE_CertSituacion_###VAR_NIF###";
                    String url2="https://sede.sepe.gob.es/DServiciosPrestanetWEB/tipoCertAction.do?sesion=###VAR_SESSION###&reass=0&type=DAutenticado&tipo=De+situaci%F3n";
                    sFileToOpen=sFileToOpen.replace("###VAR_NIF###", sData_NUMDOCUMENTO);
                    // The session value read from the start page is placed in the URL before the
                    // request.
                    url2=url2.replace("###VAR_SESSION###", sesion.val());
                    httpParser.setContent(_htmlContent = fetchStringWithParams(url2, null, null));

                    org.jsoup.nodes.Document mDocumento2 = (org.jsoup.nodes.Document)httpParser.getDocument();
                    Elements title=mDocumento2.getElementsByTag("title");
                    // A page whose title contains "error" in any case aborts, with the whole HTML
                    // as the exception message.
                    if(title!=null) {
                        //CHEQUEAMOS SI ESTAMOS EN UNA PAGINA DE ERROR
                        if(!title.isEmpty() && title.text().toLowerCase().contains("error"))
                            throw new Exception(_htmlContent);
                    }

                    SendMessage2Activity("Descargando certificado...", 45);
                    String url3="https://sede.sepe.gob.es/DServiciosPrestanetWEB/TipoSolicitudAction.do?check=2&opcion=Aceptar&type=1";
                    // Confirms the request by POST; the type value in the URL matches the option
                    // (1 here, 2 to 4 in the next cases).
                    httpParser.setContent(_htmlContent = fetchStringWithMethod(url3, "POST"));
                    org.jsoup.nodes.Document mDocumento3 = (org.jsoup.nodes.Document)httpParser.getDocument();
                    Elements title3=mDocumento3.getElementsByTag("title");
                    if(title3!=null){
                        //CHEQUEAMOS SI ESTAMOS EN UNA PAGINA DE ERROR
                        if(!title3.isEmpty() && title3.text().toLowerCase().contains("error"))
                            throw new Exception(_htmlContent);
                    }
                    // presentaInfo holds the hidden fields needed for the download; if it is
                    // absent, the avisoError block's second child supplies the server's message.
                    Elements formtoDownload3=mDocumento3.getElementsByAttributeValue("class", "presentaInfo");
                    if(formtoDownload3.isEmpty()){
                        Elements avisoError=mDocumento3.getElementsByAttributeValue("class", "avisoError");
                        if(avisoError.isEmpty()) throw new Exception("No se han podido descargar los datos solicitados");
                        throw new Exception(avisoError.first().child(1).text());
                    }
                    String urlDescarga3;
                    // Any missing field gives a null Element and the resulting exception is
                    // replaced by one generic message.
                    try {
                        Element type=formtoDownload3.first().getElementsByAttributeValue("name", "type").first();
                        Element xml=formtoDownload3.first().getElementsByAttributeValue("name", "xml").first();
                        Element xsl=formtoDownload3.first().getElementsByAttributeValue("name", "xsl").first();
                        Element huella=formtoDownload3.first().getElementsByAttributeValue("name", "huella").first();
                        urlDescarga3="https://sede.sepe.gob.es/DServiciosPrestanetWEB/DescargaCertificadoAction.do?type=###VAR_TYPE###&xml=###VAR_XML###&xsl=###VAR_XSL###&huella=###VAR_HUELLA###";
                        urlDescarga3=urlDescarga3.replace("###VAR_TYPE###", type.val());
                        // Only xml is URL-encoded before substitution; type, xsl and huella are
                        // inserted as read.
                        urlDescarga3=urlDescarga3.replace("###VAR_XML###", URLEncoder.encode(xml.val(), "utf-8"));
                        urlDescarga3=urlDescarga3.replace("###VAR_XSL###", xsl.val());
                        urlDescarga3=urlDescarga3.replace("###VAR_HUELLA###", huella.val());
                    } catch (Exception ex) {
                        throw new Exception("No se han podido descargar los datos solicitados");
                    }
                    // The PDF request is a POST and its stream goes straight to FileUtils, which
                    // returns the file that is then moved and copied.
                    f=FileUtils.writeDownloadFile(sFileToOpen, "pdf", openStream(urlDescarga3, "POST"), m_context, "Certificado de SITUACION Sepe");
                    ((MyAppWidgetDNIe)m_context.getApplicationContext()).setTipoConsulta(0);
                    SendMessage2Activity("Abriendo documento...", 65);
                    // The base name is passed so the moved copy is named exactly sFileToOpen plus
                    // ".pdf".
                    temporalFile=DownloadAndOpenFile(f, sFileToOpen,"pdf");
                    break;
                case 162: //certificado de prestacion actual
                    sFileToOpen="SEPE_CertPrestActual_###VAR_NIF###";
                    sFileToOpen=sFileToOpen.replace("###VAR_NIF###", sData_NUMDOCUMENTO);
                    MyAppWidgetDNIe mycontext=((MyAppWidgetDNIe)m_context.getApplicationContext());
                    // Uses the ticket flag stored on the application object after the start page;
                    // without a ticket this certificate is refused with the servicioinvalidado
                    // message.
                    if (mycontext.hasTicketSEPE()){
                        String url4="https://sede.sepe.gob.es/DServiciosPrestanetWEB/tipoCertAction.do?sesion=###VAR_SESSION###&reass=1&type=DAutenticado&tipo=De+prestaci%F3n+actual&ticket=###VAR_TICKET###";
                        url4=url4.replace("###VAR_SESSION###", sesion.val());
                        url4=url4.replace("###VAR_TICKET###", ticket.val());
                        httpParser.setContent(_htmlContent = fetchStringWithParams(url4, null, null));

                    }else{
                        throw new Exception(m_context.getString(R.string.result_nok_servicioinvalidado));
                    }
                    SendMessage2Activity("Descargando certificado...", 45);
                    // Unlike option 161, this case does not check the response title for an error
                    // page; only the presentaInfo/avisoError test below applies.
                    String url5="https://sede.sepe.gob.es/DServiciosPrestanetWEB/TipoSolicitudAction.do?check=2&opcion=Aceptar&type=2";
                    httpParser.setContent(_htmlContent = fetchStringWithMethod(url5, "POST"));
                    org.jsoup.nodes.Document mDocumento5 = (org.jsoup.nodes.Document)httpParser.getDocument();
                    Elements formtoDownload5=mDocumento5.getElementsByAttributeValue("class", "presentaInfo");
                    if(formtoDownload5.isEmpty()){
                        Elements avisoError=mDocumento5.getElementsByAttributeValue("class", "avisoError");
                        if(avisoError.isEmpty()) throw new Exception("No se han podido descargar los datos solicitados");
                        throw new Exception(avisoError.first().child(1).text());
                    }
                    String urlDescarga5;
                    try {
                        Element type=formtoDownload5.first().getElementsByAttributeValue("name", "type").first();
                        Element xml=formtoDownload5.first().getElementsByAttributeValue("name", "xml").first();
                        Element xsl=formtoDownload5.first().getElementsByAttributeValue("name", "xsl").first();
                        Element huella=formtoDownload5.first().getElementsByAttributeValue("name", "huella").first();
                        urlDescarga5="https://sede.sepe.gob.es/DServiciosPrestanetWEB/DescargaCertificadoAction.do?type=###VAR_TYPE###&xml=###VAR_XML###&xsl=###VAR_XSL###&huella=###VAR_HUELLA###";
                        urlDescarga5=urlDescarga5.replace("###VAR_TYPE###", type.val());
                        urlDescarga5=urlDescarga5.replace("###VAR_XML###", URLEncoder.encode(xml.val(), "utf-8"));
                        urlDescarga5=urlDescarga5.replace("###VAR_XSL###", xsl.val());
                        urlDescarga5=urlDescarga5.replace("###VAR_HUELLA###", huella.val());
                    } catch (Exception ex) {
                        throw new Exception("No se han podido descargar los datos solicitados");
                    }
                    f=FileUtils.writeDownloadFile(sFileToOpen, "pdf", openStream(urlDescarga5, "POST"), m_context, "Certificado de Prestación actual Sepe");
                    ((MyAppWidgetDNIe)m_context.getApplicationContext()).setTipoConsulta(0);
                    SendMessage2Activity("Abriendo documento...", 65);
                    temporalFile=DownloadAndOpenFile(f, sFileToOpen,"pdf");
                    break;
                // The period certificate takes its range from the saved preferences rather than
                // from the application object.
                case 163: //certificado de importes por periodo
                    sFileToOpen="SEPE_CertPeriodos_###VAR_NIF###_###VAR_ANYO###";
                    sFileToOpen=sFileToOpen.replace("###VAR_NIF###", sData_NUMDOCUMENTO);
                    // The ticket is substituted here without the hasTicketSEPE check used in
                    // options 162 and 165.
                    String url6="https://sede.sepe.gob.es/DServiciosPrestanetWEB/tipoCertAction.do?sesion=###VAR_SESSION###&reass=1&type=DAutenticado&tipo=De+importes+por+periodo&ticket=###VAR_TICKET###";
                    url6=url6.replace("###VAR_SESSION###", sesion.val());
                    url6=url6.replace("###VAR_TICKET###", ticket.val());
                    httpParser.setContent(_htmlContent = fetchStringWithParams(url6, null, null));

                    SendMessage2Activity("Descargando certificado...", 45);
                    SharedPreferences sp =null;
                    sp = m_context.getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE);
                    // Dates are expected as day/month/year: "01/03/2023" splits into month "03"
                    // and year "2023" at indices 1 and 2.
                    String sDesde = sp.getString("setting_fecha_periodo_start", "");
                    // An empty or shorter setting leaves fewer than three parts, so index 2 throws
                    // and the general catch reports it.
                    String[] sdfeDesdeFec=sDesde.split("/");
                    String sHasta = sp.getString("setting_fecha_periodo_end", "");
                    String[] sdeHastaFec=sHasta.split("/");
                    // The file name carries the start year only, not the end year.
                    sFileToOpen=sFileToOpen.replace("###VAR_ANYO###", sdfeDesdeFec[2]);


                    String url7_post="https://sede.sepe.gob.es/DServiciosPrestanetWEB/SelecTipoAction.do?type=3&desdeMes=###VAR_DESDE_MES###&desdeAge=###VAR_DESDE_ANYO###&hastaMes=###VAR_HASTA_MES###&hastaAge=###VAR_HASTA_ANYO###&boton=Aceptar";
                    url7_post=url7_post.replace("###VAR_DESDE_MES###", sdfeDesdeFec[1]);
                    url7_post=url7_post.replace("###VAR_DESDE_ANYO###", sdfeDesdeFec[2]);
                    url7_post=url7_post.replace("###VAR_HASTA_MES###", sdeHastaFec[1]);
                    url7_post=url7_post.replace("###VAR_HASTA_ANYO###", sdeHastaFec[2]);
                    // Submits the chosen month/year range before the confirmation step; the order
                    // matters because the next POST confirms that selection.
                    httpParser.setContent(_htmlContent = fetchStringWithMethod(url7_post, "POST"));

                    String url8= "https://sede.sepe.gob.es/DServiciosPrestanetWEB/TipoSolicitudAction.do?check=2&opcion=Aceptar&type=3";
                    httpParser.setContent(_htmlContent = fetchStringWithMethod(url8, "POST"));
                    org.jsoup.nodes.Document mDocumento8 = (org.jsoup.nodes.Document)httpParser.getDocument();
                    Elements formtoDownload8=mDocumento8.getElementsByAttributeValue("class", "presentaInfo");
                    if(formtoDownload8.isEmpty()){
                        Elements avisoError8=mDocumento8.getElementsByAttributeValue("class", "avisoError");
                        if(avisoError8.isEmpty()) throw new Exception("No se han podido descargar los datos solicitados");
                        // This case passes the avisoError child's inner HTML rather than its text,
                        // so markup can appear in the message.
                        throw new Exception(avisoError8.first().child(1).html());
                    }
                    InputStream streamDescarga8;
                    try {
                        Element type=formtoDownload8.first().getElementsByAttributeValue("name", "type").first();
                        Element xml=formtoDownload8.first().getElementsByAttributeValue("name", "xml").first();
                        Element xsl=formtoDownload8.first().getElementsByAttributeValue("name", "xsl").first();
                        Element huella=formtoDownload8.first().getElementsByAttributeValue("name", "huella").first();
                        String urlDescarga8="https://sede.sepe.gob.es/DServiciosPrestanetWEB/DescargaCertificadoAction.do?type=###VAR_TYPE###&xml=###VAR_XML###&xsl=###VAR_XSL###&huella=###VAR_HUELLA###";
                        urlDescarga8=urlDescarga8.replace("###VAR_TYPE###", type.val());
                        urlDescarga8=urlDescarga8.replace("###VAR_XML###", URLEncoder.encode(xml.val(), "utf-8"));
                        urlDescarga8=urlDescarga8.replace("###VAR_XSL###", xsl.val());
                        urlDescarga8=urlDescarga8.replace("###VAR_HUELLA###", huella.val());
                        // The download stream is opened inside the try, so a failed connection
                        // here is also turned into the generic message.
                        streamDescarga8=openStream(urlDescarga8, "POST");
                    } catch (Exception ex) {
                        throw new Exception("No se han podido descargar los datos solicitados");
                    }
                    f=FileUtils.writeDownloadFile(sFileToOpen, "pdf", streamDescarga8, m_context, "Certificado de importes por periodo SEPE");
                    ((MyAppWidgetDNIe)m_context.getApplicationContext()).setTipoConsulta(0);
                    SendMessage2Activity("Abriendo documento...", 65);
                    temporalFile=DownloadAndOpenFile(f, sFileToOpen,"pdf");
                    break;
                case 164: //certificado de importes anuales
                    sFileToOpen="SEPE_CertImportes_###VAR_NIF###_###VAR_ANYO###";
                    sFileToOpen=sFileToOpen.replace("###VAR_NIF###", sData_NUMDOCUMENTO);
                    String url9="https://sede.sepe.gob.es/DServiciosPrestanetWEB/tipoCertAction.do?sesion=###VAR_SESSION###&reass=0&type=DAutenticado&tipo=De+importes+anuales";
                    url9=url9.replace("###VAR_SESSION###", sesion.val());
                    httpParser.setContent(_htmlContent = fetchStringWithParams(url9, null, null));

                    SendMessage2Activity("Descargando certificado...", 45);
                    mycontext=((MyAppWidgetDNIe)m_context.getApplicationContext());
                    // The year comes from the application object, set elsewhere, and is used in
                    // both the file name and the selection POST.
                    int anyo_a_consultar =mycontext.getAnyoConsulta();
                    sFileToOpen=sFileToOpen.replace("###VAR_ANYO###", String.valueOf(anyo_a_consultar));

                    // Selects the year before the confirmation POST below.
                    String url10_post="https://sede.sepe.gob.es/DServiciosPrestanetWEB/SelecTipoAction.do?type=4&age=###VAR_ANYO###&boton=Aceptar";
                    url10_post=url10_post.replace("###VAR_ANYO###", String.valueOf(anyo_a_consultar));
                    httpParser.setContent(_htmlContent = fetchStringWithMethod(url10_post, "POST"));

                    String url11= "https://sede.sepe.gob.es/DServiciosPrestanetWEB/TipoSolicitudAction.do?check=2&opcion=Aceptar&type=4";
                    httpParser.setContent(_htmlContent = fetchStringWithMethod(url11, "POST"));
                    org.jsoup.nodes.Document mDocumento11 = (org.jsoup.nodes.Document)httpParser.getDocument();
                    Elements formtoDownload11=mDocumento11.getElementsByAttributeValue("class", "presentaInfo");
                    if(formtoDownload11.isEmpty()){
                        Elements avisoErrorA=mDocumento11.getElementsByAttributeValue("class", "avisoError");
                        if(avisoErrorA.isEmpty()) throw new Exception("No se han podido descargar los datos solicitados");
                        // The avisoError block's second child supplies the text of the server's
                        // message.
                        throw new Exception(avisoErrorA.first().child(1).text());
                    }
                    InputStream streamDescarga11;
                    try {
                        Element type=formtoDownload11.first().getElementsByAttributeValue("name", "type").first();
                        Element xml=formtoDownload11.first().getElementsByAttributeValue("name", "xml").first();
                        Element xsl=formtoDownload11.first().getElementsByAttributeValue("name", "xsl").first();
                        Element huella=formtoDownload11.first().getElementsByAttributeValue("name", "huella").first();
                        String urlDescarga11="https://sede.sepe.gob.es/DServiciosPrestanetWEB/DescargaCertificadoAction.do?type=###VAR_TYPE###&xml=###VAR_XML###&xsl=###VAR_XSL###&huella=###VAR_HUELLA###";
                        urlDescarga11=urlDescarga11.replace("###VAR_TYPE###", type.val());
                        urlDescarga11=urlDescarga11.replace("###VAR_XML###", URLEncoder.encode(xml.val(), "utf-8"));
                        urlDescarga11=urlDescarga11.replace("###VAR_XSL###", xsl.val());
                        urlDescarga11=urlDescarga11.replace("###VAR_HUELLA###", huella.val());
                        streamDescarga11=openStream(urlDescarga11, "POST");
                    } catch (Exception ex) {
                        throw new Exception("No se han podido descargar los datos solicitados");
                    }
                    f=FileUtils.writeDownloadFile(sFileToOpen, "pdf", streamDescarga11, m_context, "Certificado de importes percibidos SEPE");
                    ((MyAppWidgetDNIe)m_context.getApplicationContext()).setTipoConsulta(0);
                    SendMessage2Activity("Abriendo documento...", 65);
                    temporalFile=DownloadAndOpenFile(f, sFileToOpen,"pdf");
                    break;
                case 165: //certificado de IRPF
                    sFileToOpen="SEPE_CertIRPF_###VAR_NIF###";
                    sFileToOpen=sFileToOpen.replace("###VAR_NIF###", sData_NUMDOCUMENTO);
                    MyAppWidgetDNIe mycontext1=((MyAppWidgetDNIe)m_context.getApplicationContext());
                    // The tax certificate uses its own web application, entered with the ticket
                    // alone and no sesion value.
                    if (mycontext1.hasTicketSEPE()){
                        String url12="https://sede.sepe.gob.es/CertificadoIRPFWeb/ActionIntro.do?ticket=###VAR_TICKET###";
                        url12=url12.replace("###VAR_TICKET###", ticket.val());
                        httpParser.setContent(_htmlContent = fetchStringWithParams(url12, null, null));
                    }else{
                        throw new Exception(m_context.getString(R.string.result_nok_servicioinvalidado));
                    }

                    SendMessage2Activity("Solicitando certificado...", 45);
                    mycontext1=((MyAppWidgetDNIe)m_context.getApplicationContext());
                    int anyo_a_consultar1 =mycontext1.getAnyoConsulta();
                    // The template has no year placeholder, so this replace leaves the name
                    // unchanged.
                    sFileToOpen=sFileToOpen.replace("###VAR_ANYO###", String.valueOf(anyo_a_consultar1));

                    String url13_post="https://sede.sepe.gob.es/CertificadoIRPFWeb/ActionIRPF.do";
                    // anyo and ticket are sent as parameters to ActionIRPF.do instead of being
                    // embedded in the URL.
                    HashMap<String, String> myparams=new HashMap<>();
                    myparams.put("anyo",String.valueOf(anyo_a_consultar1));
                    myparams.put("ticket",ticket.val());
                    httpParser.setContent(_htmlContent = fetchStringWithParams(url13_post,myparams,null));
                    org.jsoup.nodes.Document mDocumento13 = (org.jsoup.nodes.Document)httpParser.getDocument();
                    Elements formtoDownload13=mDocumento13.getElementsByAttributeValue("class", "presentaInfo");
                    if(formtoDownload13.isEmpty()){
                        Elements avisoErrorB=mDocumento13.getElementsByAttributeValue("class", "avisoError");
                        if(avisoErrorB.isEmpty()) throw new Exception("No se han podido descargar los datos solicitados");
                        // Here the server message is taken from the third child of the avisoError
                        // block.
                        throw new Exception(avisoErrorB.first().child(2).text());
                    }
                    // The same map is reused for the download request to the same URL, now holding
                    // ticket, codigoDocumento and anyo.
                    myparams.clear();myparams.put("ticket",ticket.val());myparams.put("codigoDocumento","");myparams.put("anyo",String.valueOf(anyo_a_consultar1));
                    f=FileUtils.writeDownloadFile(sFileToOpen, "pdf", openStreamWithParams(url13_post,myparams,null), m_context,"Certificado de IRPF Sepe");
                    ((MyAppWidgetDNIe)m_context.getApplicationContext()).setTipoConsulta(0);
                    SendMessage2Activity("Abriendo documento...", 65);
                    temporalFile=DownloadAndOpenFile(f, sFileToOpen,"pdf");
                    // Every case ends with temporalFile set and the last HTML in _htmlContent.
                    break;
            }

            // Reached only when no exception was thrown.
            SendMessage2Activity("Operación completada",100);

        }catch (CertificateExpiredException e1) {

            // Each network or security failure is rethrown as the same type with a user-facing
            // message, which is also stored in _htmlContent.
            _htmlContent = m_context.getString(R.string.result_nok_cert_expired);
            throw new CertificateExpiredException(_htmlContent);

        }catch (SignatureException | SSLHandshakeException e2) {

            // SignatureException is grouped with handshake failures and both reach the caller as
            // SSLHandshakeException with the session-expired text.
            _htmlContent = m_context.getString(R.string.result_nok_servicesessionexpired);
            throw new SSLHandshakeException(_htmlContent);

        }catch (UnknownHostException e3) {
            // Thrown when the server's host name cannot be resolved.
            _htmlContent = "No se ha podido conectar con el servidor. Asegúrese de que está conectado a Internet.";
            throw new UnknownHostException(_htmlContent);

        }catch (SSLPeerUnverifiedException e4) {
            // Peer verification failures get their own message about the server certificate.
            _htmlContent = "Error en la conexión SSL.\nEl certificado del servidor no es válido. ";
            throw new SSLPeerUnverifiedException(_htmlContent);

        }catch (SocketTimeoutException e5) {
            // Timeouts get a message about the server's response time.
            _htmlContent = "Error en la conexión con el servidor.\nSe ha superado el tiempo de respuesta.";
            throw new SocketTimeoutException(_htmlContent);

        }catch (Exception e6) {
            // Every other failure, including the internal "No se han podido..." and avisoError
            // messages, ends here and is wrapped as a plain Exception.
            e6.printStackTrace();
            // Prefixes the original message after a newline; when getMessage is null the fixed SSL
            // text is appended with no separator.
            _htmlContent="Error en la conexión con el servidor." + (e6.getMessage()!=null ? "\n" + e6.getMessage() : "No se ha podido realizar la conexión SSL.");
            throw new Exception(_htmlContent);
        }

        // Returns the last page's HTML; the caller reads the PDF from temporalFile.
        return _htmlContent;
    }
}
