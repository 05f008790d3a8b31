/*
 * Runs a session with the cadastre's online office and returns HTML or downloads PDFs about the
 * properties of the identified holder. serviceConection first loads the holder's name and NIF,
 * either from the card's data groups or from the software certificate. It then gets the holder's
 * property list, from the application's cached session or by fetching and parsing the holder
 * search page. Depending on the request type, it returns the list page, returns a detail page
 * whose map images point to local copies, or downloads a PDF. For a certificate it posts the
 * page's form back first. Each step broadcasts progress to the activity, and the choice of
 * property blocks the calling thread until the UI thread answers, so serviceConection must run off
 * the UI thread.
 */
package com.torsanor.servicios;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.torsanor.TorsaNor;
import com.torsanor.FileUtils;
import com.torsanor.MyAppWidgetDNIe;
import com.torsanor.R;
import com.torsanor.WidgetDNIeMainActivity;

import de.tsenger.androsmex.mrtd.DG11;
import de.tsenger.androsmex.mrtd.DG1_Dnie;

import es.gob.torlelor.dniedroid.net.http.java.HTTPClient;
import es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient;
import es.gob.torlelor.dniedroid.net.tool.HTMLParser;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;
import es.gob.ralmetro.ui.passwordcallback.CancelledOperationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocketFactory;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Extends Servicio_AGE. The transport fields okHttpClient and sslSocketFactory, the context, the
 * activity, the card and the result fields _htmlContent, temporalFile and the sData_ values are
 * inherited and shared by every method here.
 */
public class ServsCatastro extends Servicio_AGE {
    /**
     * Passed as the root to every inflate call, so dialogs and rows are inflated without a parent
     * and keep only their own layout parameters.
     */
    private final ViewGroup nullView = null;
    /**
     * Holder identity used to build every search URL and file title. These are static, so all
     * instances share the values last written by RecuperarDatosDG or RecuperarDatosSW.
     */
    private static String x509apellidos;
    private static String x509nombre;
    private static String x509nif;
    /**
     * Loaded once per instance from the app assets and applied to the dialog texts and to every
     * list row.
     */
    private final Typeface fontType;

    /**
     * Dialog, list and adapter are rebuilt on the UI thread on each doShowSelectionDialog call,
     * and the click handlers read whichever instances are current.
     */
    private Dialog alertDialogCerts;

    private ListView listW;
    private PropertiesAdapter m_adapter;

    /**
     * Results of doShowSelectionDialog that are not property indexes. They are negative so they
     * can never collide with a list position, which counts from 0.
     */
    private final static int MASSIVE_CERTIFICATION = -1;
    private final static int CERTIFICATION_CANCELLED = -2;
    private final static int NO_ITEMS_FOUND = -3;

    /**
     * Form fields copied from the property page into the certificate request for a single
     * property. The loop that reads them inserts the tbreloj field when it reaches index 2.
     */
    private final String[] ATRIBUTOS_CERTIFICADO_RED = {
            "ctl00$hdIdioma", "ctl00$hdFinalidadMaestra", "ctl00$hdVerModal",
            "ctl00$Contenido$hdLocali1", "ctl00$Contenido$hdLocali2",
            "ctl00$Contenido$hdUso", "ctl00$Contenido$hdRefCat", "ctl00$Contenido$hdDelegacion",
            "ctl00$Contenido$hdMunicipio", "ctl00$Contenido$hdFinalidad", "ctl00$Contenido$hdCodConsulta",
            "ctl00$Contenido$hdTipoBien", "ctl00$Contenido$hdUrlCalculadora", "ctl00$Contenido$hdExpediente",
            "ctl00$Contenido$hdCausa", "ctl00$Contenido$hdSubv", "ctl00$Contenido$parametros",
            "ctl00$Contenido$txtFecha", "ctl00$Contenido$txtFechaConsulta", "ctl00$Contenido$txtCorreo", "ctl00$Contenido$txtCorreo3"
    };

    /**
     * OkHttp transport. sslSocketFactory is left null, and every request below tests okHttpClient
     * != null first to choose this path. The context must be an Activity, because it is cast to
     * one for UI access.
     */
    public ServsCatastro(OkHTTPClient iokHTTPcliente, Context ctx, MrtdCard inmrtdCard) {
        okHttpClient = iokHTTPcliente;
        sslSocketFactory = null;
        m_context = ctx;
        myActivity = (Activity) ctx;
        mrtdCard = inmrtdCard;
        fontType = Typeface.createFromAsset(ctx.getAssets(), "fonts/" + "Raleway-Regular.ttf");
    }

    /**
     * Plain HTTP client transport, used when okHttpClient is null. Each request then builds a new
     * HTTPClient with this socket factory.
     */
    public ServsCatastro(SSLSocketFactory isslSocketFactory, Context ctx, MrtdCard inmrtdCard) {
        okHttpClient = null;
        sslSocketFactory = isslSocketFactory;
        m_context = ctx;
        myActivity = (Activity) ctx;
        mrtdCard = inmrtdCard;
        fontType = Typeface.createFromAsset(ctx.getAssets(), "fonts/" + "Raleway-Regular.ttf");
    }

    /**
     * Downloads a PDF and keeps two copies of it. One is a temp file in the app's external
     * downloads folder, which is returned to the caller. The other is moved into the private
     * "Descargados" folder under a name that does not clash with an existing file.
     */
    private File DescargarFichero(String fileTitle, String fileUrl) throws Exception {
        InputStream isPdf;
        final String PRINT_FILE_FORMAT = "pdf";

        // Both branches yield a raw stream, which FileUtils.writeDownloadFile writes to a file.
        if (okHttpClient != null) {
            okHttpClient.setRequest(new OkHTTPClient.RequestBuilder(fileUrl));
            isPdf = okHttpClient.getStreamResponse();
        } else {
            isPdf = new HTTPClient(fileUrl).setSSLSocketFactory(sslSocketFactory).getStreamResponse();
        }

        File fileTmp = FileUtils.writeDownloadFile(fileTitle, PRINT_FILE_FORMAT, isPdf, m_context, "Documentación_catastral");
        // Waits 1.5 s before fileTmp is read back and copied.
        Thread.sleep(1500);

        File appDir = m_context.getDir(WidgetDNIeMainActivity.WIDGETDNIE_MAIN_FOLDER, Context.MODE_PRIVATE);
        // Base path without an extension. MoveFileSource2Dest adds ".pdf" itself and may add a
        // "(n)" suffix before it.
        String movDownFilePath = new File(appDir + "/Descargados", fileTitle).getPath();

        // The temp name gets a random part from createTempFile, so repeated downloads never
        // overwrite each other's returned copy.
        File tempFile = File.createTempFile("temp", "." + PRINT_FILE_FORMAT, m_context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));

        InputStream fileToCopy = new FileInputStream(fileTmp);
        try {
            OutputStream fileCopied = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = fileToCopy.read(buffer)) > 0) {
                    fileCopied.write(buffer, 0, read);
                }
            } finally {
                fileCopied.close();
            }
        } finally {
            fileToCopy.close();
        }

        // Runs after the temp copy is made, because with bDelete true the move deletes fileTmp.
        MoveFileSource2Dest(fileTmp.getAbsolutePath(), movDownFilePath, PRINT_FILE_FORMAT, true);

        return tempFile;
    }
    /**
     * Copies sourcePath to destName.extension and, if bDelete is set, deletes the source
     * afterwards. If the source does not exist, nothing happens and no error is raised. A taken
     * name is never overwritten.
     */
    private void MoveFileSource2Dest(String sourcePath, String destName, String extension, boolean bDelete) throws Exception {
        File source = new File(sourcePath);
        if (source.exists()) {
            File dest = new File(destName + "." + extension);
            boolean bTryMore = true;
            // Example: with "X.pdf" present the loop tries "X(1).pdf", then "X(2).pdf", and so on.
            // Each try first cuts destName at its first "(", so a name such as "Casa(A)" is tried
            // as "Casa(1)".
            if (dest.exists()) {
                int idx = 0;
                // Look for a free "name(n)" variant
                while (bTryMore) {
                    idx++;
                    if (destName.contains("("))
                        destName = destName.substring(0, destName.indexOf("("));
                    destName = destName + "(" + idx + ")";
                    dest = new File(destName + "." + extension);
                    if (!dest.exists()) bTryMore = false;
                }
            }
            InputStream isFile = new FileInputStream(source);
            try {
                OutputStream osDest = new FileOutputStream(dest);
                try {
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = isFile.read(buffer)) > 0) {
                        osDest.write(buffer, 0, read);
                    }
                } finally {
                    osDest.close();
                }
            } finally {
                isFile.close();
            }
            // Deletion happens only after both streams are closed, so the copy is complete before
            // the source goes away.
            if (bDelete)
                source.delete();
        }
    }

    /**
     * Scrapes the property links from the holder list page into PropertyItems, numbered from 0 in
     * page order. A page without any property link gives an empty list. Any exception, for example
     * a missing "<br>" or a "&mun=" value with no following "&", gives null instead of a partial
     * list.
     */
    private ArrayList<MyAppWidgetDNIe.PropertyItem> ParsearPropiedades(String in_htmlContent) {
        ArrayList<MyAppWidgetDNIe.PropertyItem> propertiesList = new ArrayList<>();
        try {
            if (in_htmlContent.contains("CYCBienInmueble/OVCConCiud.aspx")) {
                int iPos, iEndPos, iPosStart;
                int idx = 0;
                boolean bStop = false;
                String dgc;
                String location = "";
                String address = "";

                // If the marker is absent, indexOf returns -1, and the search below then starts
                // from the beginning of the page.
                iPosStart = in_htmlContent.indexOf("ctl00_Contenido_divModoUnico");
                while (!bStop) {
                    iPos = in_htmlContent.indexOf("CYCBienInmueble/OVCConCiud.aspx", iPosStart);
                    if (iPos < 0)
                        bStop = true;
                    else {
                        iEndPos = in_htmlContent.indexOf(">", iPos);
                        // iEndPos points at the ">" closing the anchor tag, so "iEndPos - 1" also
                        // drops the quote that ends the href.
                        dgc = in_htmlContent.substring(iPos, iEndPos - 1);
                        // The href is HTML-encoded; decoding "&amp;" lets the del and mun
                        // parameters below be split on "&".
                        String inmuebleURL = ("https://www.sedecatastro.gob.es/" + dgc)
                                .replace("&amp;", "&");
                        // indexOf(">", iEndPos) finds that same ">" again, so +1 lands on the link
                        // text, which is read as the reference up to the next "<".
                        iPos = in_htmlContent.indexOf(">", iEndPos) + 1;
                        iEndPos = in_htmlContent.indexOf("<", iPos);
                        String reference = in_htmlContent.substring(iPos, iEndPos);
                        // The address is the text between the next two "<br>" tags.
                        iPos = in_htmlContent.indexOf("<br>", iEndPos) + 4;
                        iEndPos = in_htmlContent.indexOf("<br>", iPos);
                        address = in_htmlContent.substring(iPos, iEndPos);
                        // The next search starts right after this "<br>"
                        iPosStart = in_htmlContent.indexOf("<br>", iEndPos) + 4;
                        // The location starts one character after that "<br>" and ends at the next
                        // tag. The skipped character is the one right after the break.
                        location = in_htmlContent.substring(iPosStart + 1, in_htmlContent.indexOf("<", iPosStart));

                        String delegacion;
                        // Example: a decoded URL containing "&del=28&mun=79&" yields delegacion
                        // "28" and municipio "79". Both values need a "&" after them, otherwise
                        // substring throws.
                        iPos = inmuebleURL.indexOf("&del=") + "&del=".length();
                        iEndPos = inmuebleURL.indexOf("&", iPos);
                        delegacion = inmuebleURL.substring(iPos, iEndPos);

                        String municipio;
                        iPos = inmuebleURL.indexOf("&mun=") + "&mun=".length();
                        iEndPos = inmuebleURL.indexOf("&", iPos);
                        municipio = inmuebleURL.substring(iPos, iEndPos);

                        // idx follows page order, so each item's iIndex equals its position in the
                        // returned list. serviceConection relies on this when it indexes
                        // propertiesList with the dialog's result.
                        propertiesList.add(new MyAppWidgetDNIe.PropertyItem(idx++, inmuebleURL, reference, location, address, delegacion, municipio));
                    }
                }
            }
            return propertiesList;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Loads the holder identity from data groups 1 and 11 of the card. All values are upper-cased,
     * and dashes are removed from the personal number. It returns false on any failure, and any
     * values written before the failure remain in the static fields.
     */
    private boolean RecuperarDatosDG() {
        try {
            DG1_Dnie dg1_dnie = mrtdCard.getDataGroup1();
            DG11 dg11_dnie = mrtdCard.getDataGroup11();
            x509nombre = dg1_dnie.getName().toUpperCase();
            x509apellidos = dg1_dnie.getSurname().toUpperCase();
            x509nif = dg11_dnie.getPersonalNumber().toUpperCase().replace("-", "");
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Progress goes out as a broadcast with the action
     * "NfcOperations_broadcast_receiver_intent_filter", so only receivers registered for that
     * action see it. The percentage travels in "some_pctg" and the text in "some_msg".
     */
    private void SendMessage2Activity(String some_msg, int some_pctg) {
        Intent intent = new Intent("NfcOperations_broadcast_receiver_intent_filter").putExtra("some_msg", some_msg);
        intent.putExtra("some_pctg", some_pctg);
        m_context.sendBroadcast(intent);
    }

    /**
     * Lets the user pick a property on the UI thread and blocks the caller until an answer
     * arrives. It returns the chosen item's iIndex, MASSIVE_CERTIFICATION, CERTIFICATION_CANCELLED
     * or NO_ITEMS_FOUND. If both filter strings are non-null, only items of that delegation and
     * municipality count. If exactly one item counts, it is returned without the dialog being
     * shown.
     */
    private int doShowSelectionDialog(final ArrayList<MyAppWidgetDNIe.PropertyItem> propertyItems, final String strDeleCatastro, final String strNomMunicipio, final boolean bMassiveCert) {
        final LayoutInflater inflater = myActivity.getLayoutInflater();
        final StringBuilder urlRet = new StringBuilder();
        final int[] iRet = new int[1];

        // The caller holds this monitor until wait() releases it. Every synchronized block posted
        // to the UI thread therefore runs only after the caller is waiting, so its notifyAll
        // cannot arrive before the wait.
        synchronized (this) {
            myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The layout is inflated without a parent, and the dialog uses a
                        // transparent theme with no title bar.
                        final View dialogView = inflater.inflate(R.layout.servs_catastro_properties_list, nullView);
                        TextView tv_description = dialogView.findViewById(R.id.text_description);
                        TextView tv_description2 = dialogView.findViewById(R.id.text_description2);
                        ImageButton btnCancelar = dialogView.findViewById(R.id.btnCancelar);
                        int iNumValid = 0;
                        if (bMassiveCert) {
                            dialogView.findViewById(R.id.BtnCertMasiva).setVisibility(View.VISIBLE);
                        }
                        tv_description.setTypeface(fontType);
                        tv_description2.setTypeface(fontType);
                        alertDialogCerts = new Dialog(m_context, R.style.Theme_TransparentBlack);
                        alertDialogCerts.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        listW = (ListView) dialogView.findViewById(R.id.propertiesList);

                        // Cancel, item click and the mass-certification button each set iRet under
                        // the same monitor, then wake the caller and close the dialog.
                        btnCancelar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                synchronized (ServsCatastro.this) {
                                    iRet[0] = CERTIFICATION_CANCELLED;
                                    ServsCatastro.this.notifyAll();
                                    alertDialogCerts.dismiss();
                                }
                            }
                        });

                        // With filters, the dialog counts matching items first. If there are none,
                        // it answers NO_ITEMS_FOUND at once and no new adapter is built.
                        if (strDeleCatastro != null && strNomMunicipio != null) {
                            for (MyAppWidgetDNIe.PropertyItem pi : propertyItems) {
                                if ((pi.strMunicipio.compareTo(strNomMunicipio) == 0) &&
                                    (pi.strDelegacion.compareTo(strDeleCatastro) == 0)) {
                                    iNumValid++;
                                }
                            }
                            if (iNumValid == 0) {
                                synchronized (ServsCatastro.this) {
                                    iRet[0] = NO_ITEMS_FOUND;
                                    ServsCatastro.this.notifyAll();
                                }
                            }
                            else
                                m_adapter = new PropertiesAdapter(m_context, propertyItems, strDeleCatastro, strNomMunicipio);
                        }
                        else {
                            // Without filters, every item counts, so a one-item list is chosen
                            // automatically below.
                            iNumValid = propertyItems.size();
                            m_adapter = new PropertiesAdapter(m_context, propertyItems);
                        }

                        listW.setAdapter(m_adapter);
                        // A click returns the clicked item's iIndex, so the caller gets a list
                        // position and not the row number inside a filtered view.
                        listW.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                                synchronized (ServsCatastro.this) {
                                    urlRet.delete(0, urlRet.length());
                                    urlRet.append(((MyAppWidgetDNIe.PropertyItem) m_adapter.getItem(i)).strUrl);
                                    iRet[0] = ((MyAppWidgetDNIe.PropertyItem) m_adapter.getItem(i)).iIndex;
                                    ServsCatastro.this.notifyAll();
                                    alertDialogCerts.dismiss();
                                }
                            }
                        });
                        alertDialogCerts.setCancelable(false);
                        alertDialogCerts.setContentView(dialogView);
                        // Example: iNumValid 1 returns item 0's index and never shows the dialog.
                        // iNumValid 0 returns NO_ITEMS_FOUND. From 2 items on, the dialog is shown
                        // and the caller keeps waiting for a click.
                        if (iNumValid == 1) {
                            synchronized (ServsCatastro.this) {
                                iRet[0] = m_adapter.myItems.get(0).iIndex;
                                ServsCatastro.this.notifyAll();
                            }
                        } else {
                            if (iNumValid == 0) {
                                synchronized (ServsCatastro.this) {
                                    iRet[0] = NO_ITEMS_FOUND;
                                    ServsCatastro.this.notifyAll();
                                }
                            }
                            else
                                alertDialogCerts.show();
                        }

                        ImageButton btnCertMasiva = (ImageButton) dialogView.findViewById(R.id.BtnCertMasiva);
                        // The listener is attached after show(), but it runs in the same UI task,
                        // so it is in place before any click can be handled.
                        btnCertMasiva.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                synchronized (ServsCatastro.this) {
                                    iRet[0] = MASSIVE_CERTIFICATION;
                                    ServsCatastro.this.notifyAll();
                                    alertDialogCerts.dismiss();
                                }
                            }
                        });

                    } catch (Exception ex) {
                        // A failure while building the dialog is reported to the waiting caller as
                        // a cancellation.
                        ex.printStackTrace();
                        synchronized (ServsCatastro.this) {
                            iRet[0] = CERTIFICATION_CANCELLED;
                            ServsCatastro.this.notifyAll();
                        }
                    } catch (Error err) {
                        err.printStackTrace();
                    }
                }
            });
            try {
                // Returns whatever the UI thread stored before notifyAll. An interrupt while
                // waiting is rethrown unchecked.
                wait();
                return iRet[0];
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Downloads an image, decodes it and saves it as a full-quality PNG in the private
     * "Descargados" folder, creating the folder if needed. It returns the saved path, "" when the
     * image cannot be decoded or the public downloads folder is unavailable, and null on any other
     * exception.
     */
    private String getBitmapFromURL(String imageUrl) {
        String imgPath;
        try {
            Bitmap bitmap;
            InputStream inputStream;
            // The same transport choice as every request in the file: OkHttp if present, otherwise
            // a new HTTPClient.
            if (okHttpClient != null) {
                okHttpClient.setRequest(new OkHTTPClient.RequestBuilder(imageUrl));
                inputStream = okHttpClient.getStreamResponse();
            } else {
                HTTPClient httpClient = new HTTPClient(imageUrl).setSSLSocketFactory(sslSocketFactory);
                inputStream = httpClient.getStreamResponse();
            }
            try {
                // The stream is closed whether decoding succeeds or throws.
                bitmap = BitmapFactory.decodeStream(inputStream);
            } finally {
                if (inputStream != null)
                    inputStream.close();
            }
            if (bitmap != null) {
                OutputStream fileOutStream;
                // This public folder is only checked for null; the file itself is always written
                // to imagesDir.
                File myDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                File imagesDir = m_context.getDir(WidgetDNIeMainActivity.WIDGETDNIE_MAIN_FOLDER, Context.MODE_PRIVATE);
                imagesDir = new File(imagesDir, "Descargados");
                if (!imagesDir.exists())
                    imagesDir.mkdir();
                if (myDir != null) {
                    // Example: "...?refcat=ABC&x=1" gives iPos after "refcat=", and the file is
                    // "ABC.png". Without "refcat=", indexOf gives -1, so iPos is 6, which is not
                    // greater than 7, and "test.png" is used instead.
                    int iPos = imageUrl.indexOf("refcat=") + "refcat=".length();
                    if (iPos <= "refcat=".length())
                        imgPath = imagesDir.getAbsolutePath() + "/" + "test.png";
                    else
                    {
                        int iPos2 = imageUrl.indexOf("&", iPos);
                        if (iPos2 < 0)
                            iPos2 = imageUrl.length();
                        // With no "&" after refcat, the name runs to the end of the URL.
                        imgPath = imagesDir.getAbsolutePath() + "/" + imageUrl.substring(iPos, iPos2) + ".png";
                    }
                    File FullFileName = new File(imgPath);
                    try {
                        fileOutStream = new FileOutputStream(FullFileName);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutStream);
                        fileOutStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // When the public downloads folder is unavailable, nothing is saved and "" is
                    // returned.
                    Log.e("png save", "sdcard not inserted or not ready");
                    imgPath = "";
                }
            } else
                imgPath = "";
            // The bitmap's pixel memory is released once the PNG is written, or once saving is
            // skipped.
            if (bitmap != null)
                bitmap.recycle();
            return imgPath;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

    }


    /**
     * List adapter for the selection dialog. Rows are drawn from myItems, its own copy of the
     * items, which may be a filtered copy.
     */
    public class PropertiesAdapter extends ArrayAdapter<MyAppWidgetDNIe.PropertyItem> {
        private final ArrayList<MyAppWidgetDNIe.PropertyItem> myItems;
        private final LayoutInflater inflater;

        /**
         * Unfiltered: myItems copies every item in order.
         */
        PropertiesAdapter(Context context, ArrayList<MyAppWidgetDNIe.PropertyItem> items) {
            super(context, 0, items);
            myItems = new ArrayList<>();
            myItems.addAll(items);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Filtered: keeps only items whose strMunicipio equals strNomSugerido and whose
         * strDelegacion equals strDeleCatastro. Both comparisons are exact and case-sensitive.
         */
        PropertiesAdapter(Context context, ArrayList<MyAppWidgetDNIe.PropertyItem> items, String strDeleCatastro, String strNomSugerido) {
            super(context, 0, items);
            ArrayList<MyAppWidgetDNIe.PropertyItem> subItems;
            subItems = new ArrayList<>();
            subItems.addAll(items);
            // Keep only the items of the given delegation and municipality
            Iterator<MyAppWidgetDNIe.PropertyItem> iterator = subItems.iterator();
            while (iterator.hasNext()) {
                MyAppWidgetDNIe.PropertyItem to_remove = iterator.next();

                // compareTo returns 0 only for equal strings, so a match skips the remove() call.
                if ((to_remove.strMunicipio.compareTo(strNomSugerido) == 0) &&
                        (to_remove.strDelegacion.compareTo(strDeleCatastro) == 0))
                        continue;

                iterator.remove();
            }
            myItems = new ArrayList<>();
            myItems.addAll(subItems);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row and never reuses convertView. If the item is null,
            // convertView is returned unchanged.
            View view = convertView;
            MyAppWidgetDNIe.PropertyItem item = myItems.get(position);

            if (item != null) {
                // Views missing from the row layout are skipped, because each one is checked for
                // null before its text and font are set.
                view = inflater.inflate(R.layout.list_property_row, nullView);

                TextView citem_reference = view.findViewById(R.id.row_reference);
                TextView citem_location = view.findViewById(R.id.row_location);
                TextView citem_address = view.findViewById(R.id.row_address);

                if (citem_reference != null) {
                    citem_reference.setText(item.strReference);
                    citem_reference.setTypeface(fontType);
                }
                if (citem_location != null) {
                    citem_location.setText(item.strLocation);
                    citem_location.setTypeface(fontType);
                }
                if (citem_address != null) {
                    citem_address.setText(item.strAddress);
                    citem_address.setTypeface(fontType);
                }
            }
            return view;
        }
    }

    /**
     * Loads the holder identity from the software certificate that the application stores under
     * its alias. It fills the name and document fields of the base class and the static x509
     * fields. It returns false if any step throws, for example when an attribute is the last one
     * in the subject and no "," follows it.
     */
    @Override
    public boolean RecuperarDatosSW() {
        try {
            // The application object must be MyAppWidgetDNIe; it supplies the alias and the
            // keystore.
            String certAlias = ((MyAppWidgetDNIe) this.m_context.getApplicationContext()).getSwCertAlias();
            X509Certificate caButitulocert = (X509Certificate) ((MyAppWidgetDNIe) this.m_context.getApplicationContext())
                    .getKeyStore().getCertificate(certAlias);
            String CertSubjectDN = caButitulocert.getSubjectDN().toString();
            sData_NOMBRECOMPLETO = CertSubjectDN;
            sData_NUMDOCUMENTO = "12345678A";
            // Example: "SURNAME=AAA-BBB, ..." gives x509apellidos "AAA BBB", because dashes become
            // spaces.
            if (CertSubjectDN.contains("SURNAME=")) {
                int inicio = CertSubjectDN.indexOf("SURNAME=");
                int fin = CertSubjectDN.indexOf(",", inicio);
                x509apellidos = CertSubjectDN.substring(inicio + "SURNAME=".length(), fin);
                x509apellidos = x509apellidos.replace("-", " ");
            }

            if (CertSubjectDN.contains("GIVENNAME=")) {
                int inicio = CertSubjectDN.indexOf("GIVENNAME=");
                int fin = CertSubjectDN.indexOf(",", inicio);
                x509nombre = CertSubjectDN.substring(inicio + "GIVENNAME=".length(), fin);
            }

            // Example: "CN=AAA BBB CCC - 00000000X, ..." gives the full name "AAA BBB CCC" before
            // " - " and the NIF "00000000X" after it, up to the next comma.
            if (CertSubjectDN.contains("CN=")) {
                int inicio = CertSubjectDN.indexOf("CN=");
                int fin = CertSubjectDN.indexOf(" - ", inicio);
                sData_NOMBRECOMPLETO = CertSubjectDN.substring(inicio + "CN=".length(), fin);

                // This second search starts at the beginning of the subject, so it uses the first
                // " - " anywhere in it.
                inicio = CertSubjectDN.indexOf(" - ");
                fin = CertSubjectDN.indexOf(",", inicio);
                x509nif = CertSubjectDN.substring(inicio + " - ".length(), fin);
                sData_NUMDOCUMENTO = x509nif;
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Runs one cadastre request and returns the resulting HTML. Types 49 to 53 are handled (list,
     * detail, certificate, and the two PDF types). Any other type returns the search page, or the
     * list page after a fresh fetch. PDF types leave the file in temporalFile. Failures are
     * rethrown as localized exceptions, and a cancellation is rethrown unchanged.
     */
    public String serviceConection(final int iTypePetition) throws Exception {
        HashMap<String, String> hmSolicitudCaT = new HashMap<>();

        int iNextProgress = 0;

        _htmlContent = "";
        try {
            // The software certificate flag picks the identity source. If the source fails to
            // load, the request stops before any network call.
            if (!TorsaNor.bSwCertInUse) {
                if (!RecuperarDatosDG())
                    throw new Exception(m_context.getString(R.string.result_nok_readerror));

            }
            if (TorsaNor.bSwCertInUse) {
                if (!RecuperarDatosSW())
                    throw new Exception(m_context.getString(R.string.result_nok_readerror));
            }

            WidgetDNIeMainActivity._cookiePolicy.setSiteHandling("COOKIES_CATASTRO");
            HTMLParser parser = new HTMLParser(m_context);

            iNextProgress = 10;
            SendMessage2Activity("Conectando con CATASTRO...", iNextProgress);

            String urlOpcion1 = "https://www.sedecatastro.gob.es/CYCBienInmueble/OVCBusquedaTitular.aspx";

            // In every request pair, only the OkHttp branch also copies the raw response into
            // _htmlContent. The HTTPClient branch relies on the parser step that follows.
            String strResponse;
            if (okHttpClient != null) {
                okHttpClient.setRequest(new OkHTTPClient.RequestBuilder(urlOpcion1));
                strResponse = okHttpClient.getStringResponse();
                _htmlContent = strResponse;
            } else {
                strResponse = new HTTPClient(urlOpcion1).setSSLSocketFactory(sslSocketFactory).getStringResponse();
            }

            // Every response goes through HTMLParser, and its getContent output is what later
            // steps scan.
            parser.setContent(strResponse);
            // Working copy of the last page; _htmlContent is what gets returned
            String strPage = parser.getContent();

            boolean bMassiveConsulta = false;

            ArrayList<MyAppWidgetDNIe.PropertyItem> propertiesList = null;
            // A non-empty cached list from an earlier call skips the list request, and
            // bMassiveConsulta then stays false.
            propertiesList = ((MyAppWidgetDNIe) this.m_context.getApplicationContext()).restoreCatastroSessionProperties();

            iNextProgress = 35;
            SendMessage2Activity("Cargando descripción...", iNextProgress);
            if ((propertiesList == null) || (propertiesList.size() == 0)) {

                urlOpcion1 = "https://www.sedecatastro.gob.es/CYCBienInmueble/OVCListaBienesTit.aspx?fin=ConsultaFNMT&ccaa=-1&prov=-1&esnac=1&cs=20&nif=###VAR_NIF###&nomccaa=Seleccione%20una%20CCAA&nomprov=Seleccione%20una%20provincia&muni=-1&nommuni=Seleccione%20un%20municipio&dele=-1&tipo=0&cadnom=###VAR_NOMBRE###&llamante=SECBusquedaTitular";
                // Example: surnames "AAA BBB" and name "CCC" give cadnom "AAA+BBB+CCC". Spaces
                // left anywhere in the URL afterwards become "%20".
                urlOpcion1 = urlOpcion1.replace("###VAR_NOMBRE###", x509apellidos.replace(" ", "+") + "+" + x509nombre.replace(" ", "+"));
                urlOpcion1 = urlOpcion1.replace("###VAR_NIF###", x509nif);
                urlOpcion1 = urlOpcion1.replace(" ", "%20");
                if (okHttpClient != null) {
                    okHttpClient.setRequest(new OkHTTPClient.RequestBuilder(urlOpcion1));
                    strResponse = okHttpClient.getStringResponse();
                    _htmlContent = strResponse;
                } else {
                    strResponse = new HTTPClient(urlOpcion1).setSSLSocketFactory(sslSocketFactory).getStringResponse();
                }
                parser.setContent(strResponse);
                strPage = parser.getContent();
                _htmlContent = strPage;

                propertiesList = ParsearPropiedades(strPage);
                ((MyAppWidgetDNIe) this.m_context.getApplicationContext()).saveCatastroSessionProperties(propertiesList);
                // True only when the list was just fetched for type 49, so that case can return
                // this same page without fetching it again.
                bMassiveConsulta = (iTypePetition == 49);
            }

            // With no properties, or a failed parse, the last page fetched is returned.
            if ((propertiesList == null) || (propertiesList.size() == 0))
                return _htmlContent;

            boolean bNegativeCert = false;
            boolean bMassiveCert = false;
            String strProvinciaSugerida = "TODOS";
            String strMunicipioSugerido = "";

            // Cases 49, 50 and 52/53 return from inside the switch. Only case 51 breaks out to the
            // certificate request below.
            switch (iTypePetition) {
                case 49: {
                    // List of properties
                    if (bMassiveConsulta)
                        SendMessage2Activity("Cargando descripción...", 100);
                    else {
                        // Type 49 with a cached list fetches the holder list page again, since no
                        // page of it is in hand yet.
                        String urlOpcion2 = "https://www.sedecatastro.gob.es/CYCBienInmueble/OVCListaBienesTit.aspx?fin=ConsultaFNMT&ccaa=-1&prov=-1&esnac=1&cs=20&nif=###VAR_NIF###&nomccaa=Seleccione%20una%20CCAA&nomprov=Seleccione%20una%20provincia&muni=-1&nommuni=Seleccione%20un%20municipio&dele=-1&tipo=0&cadnom=###VAR_NOMBRE###&llamante=SECBusquedaTitular";
                        urlOpcion2 = urlOpcion2.replace("###VAR_NOMBRE###", x509apellidos.replace(" ", "+") + "+" + x509nombre.replace(" ", "+"));
                        urlOpcion2 = urlOpcion2.replace("###VAR_NIF###", x509nif);
                        urlOpcion2 = urlOpcion2.replace(" ", "%20");
                        if (okHttpClient != null) {
                            okHttpClient.setRequest(new OkHTTPClient.RequestBuilder(urlOpcion2));
                            strResponse = okHttpClient.getStringResponse();
                            _htmlContent = strResponse;
                        } else {
                            strResponse = new HTTPClient(urlOpcion2).setSSLSocketFactory(sslSocketFactory).getStringResponse();
                        }
                        parser.setContent(strResponse);
                        strPage = parser.getContent();
                        // Cuts from the navbar div to the end of the first "</div>" after it, so
                        // the navigation bar is left out of the returned HTML.
                        if (strPage.contains("<div id=\"navbar\"")) {
                            int initPos = strPage.indexOf("<div id=\"navbar\"");
                            int endPos = strPage.indexOf("</div>", initPos) + "</div>".length();
                            strPage = strPage.substring(0, initPos) + strPage.substring(endPos);
                        }
                        _htmlContent = strPage;
                        SendMessage2Activity("Cargando descripción...", 100);
                    }
                    return _htmlContent;
                }

                case 50: {
                    // Property detail with its images
                    int iPropertySelected = doShowSelectionDialog(propertiesList, null, null, iTypePetition == 51);
                    if (iPropertySelected == CERTIFICATION_CANCELLED)
                        throw new CancelledOperationException(m_context.getString(R.string.result_nok_canceled));

                    // Fallback search: it loads the search page, then requests the list filtered
                    // by the location values that the application holds in getDataInmueble slots 0
                    // to 5.
                    if (iPropertySelected == NO_ITEMS_FOUND) {
                        iNextProgress = 60;
                        SendMessage2Activity("Cargando descripción...", iNextProgress);
                        urlOpcion1 = "https://www.sedecatastro.gob.es/CYCBienInmueble/OVCBusquedaTitular.aspx";
                        if (okHttpClient != null) {
                            okHttpClient.setRequest(new OkHTTPClient.RequestBuilder(urlOpcion1));
                            strResponse = okHttpClient.getStringResponse();
                            _htmlContent = strResponse;
                        } else {
                            strResponse = new HTTPClient(urlOpcion1).setSSLSocketFactory(sslSocketFactory).getStringResponse();
                        }
                        parser.setContent(strResponse);
                        _htmlContent = parser.getContent();

                        iNextProgress = 85;
                        SendMessage2Activity("Comprobando datos...", iNextProgress);

                        String urlOpcion2 = "https://www.sedecatastro.gob.es/CYCBienInmueble/OVCListaBienesTit.aspx?fin=###VAR_FINALIDAD###&ccaa=###VAR_CCAA###&prov=###VAR_PROV###&esnac=1&cs=###VAR_CS###&nif=###VAR_NIF###&nomccaa=###VAR_NOM_CCAA###&nomprov=###VAR_NOM_PROV###&muni=###VAR_NUM_MUNI###&nommuni=###VAR_NOM_MUNI###&dele=###VAR_DELE###&tipo=0&cadnom=###VAR_NOMBRE###&llamante=SECBusquedaTitular";
                        String firstitem;
                        firstitem = "ConsultaFNMT";

                        urlOpcion2 = urlOpcion2.replace("###VAR_FINALIDAD###", firstitem);
                        urlOpcion2 = urlOpcion2.replace("###VAR_CS###", "20");
                        urlOpcion2 = urlOpcion2.replace("###VAR_NOM_CCAA###", ((MyAppWidgetDNIe) m_context.getApplicationContext()).getDataInmueble(0));
                        urlOpcion2 = urlOpcion2.replace("###VAR_CCAA###", ((MyAppWidgetDNIe) m_context.getApplicationContext()).getDataInmueble(1));
                        urlOpcion2 = urlOpcion2.replace("###VAR_NOM_PROV###", ((MyAppWidgetDNIe) m_context.getApplicationContext()).getDataInmueble(2));
                        urlOpcion2 = urlOpcion2.replace("###VAR_PROV###", ((MyAppWidgetDNIe) m_context.getApplicationContext()).getDataInmueble(3));
                        urlOpcion2 = urlOpcion2.replace("###VAR_NOM_MUNI###", ((MyAppWidgetDNIe) m_context.getApplicationContext()).getDataInmueble(4));
                        urlOpcion2 = urlOpcion2.replace("###VAR_NUM_MUNI###", ((MyAppWidgetDNIe) m_context.getApplicationContext()).getDataInmueble(5));
                        // Slot 3 fills both the province and the delegation parameters.
                        urlOpcion2 = urlOpcion2.replace("###VAR_DELE###", ((MyAppWidgetDNIe) m_context.getApplicationContext()).getDataInmueble(3));
                        urlOpcion2 = urlOpcion2.replace("###VAR_NOMBRE###", x509apellidos.replace(" ", "+") + "+" + x509nombre.replace(" ", "+"));
                        urlOpcion2 = urlOpcion2.replace("###VAR_NIF###", x509nif);
                        urlOpcion2 = urlOpcion2.replace(" ", "%20");
                        if (okHttpClient != null) {
                            okHttpClient.setRequest(new OkHTTPClient.RequestBuilder(urlOpcion2));
                            strResponse = okHttpClient.getStringResponse();
                            _htmlContent = strResponse;
                        } else {
                            strResponse = new HTTPClient(urlOpcion2).setSSLSocketFactory(sslSocketFactory).getStringResponse();
                        }
                        parser.setContent(strResponse);
                        _htmlContent = parser.getContent();
                        SendMessage2Activity("Operación completada", 100);
                        return _htmlContent;
                    }

                    SendMessage2Activity("Conectando al servicio...", 55);
                    // The returned iIndex is used directly as a list position, which is valid
                    // because ParsearPropiedades numbers items by position.
                    urlOpcion1 = propertiesList.get(iPropertySelected).strUrl;
                    if (okHttpClient != null) {
                        okHttpClient.setRequest(new OkHTTPClient.RequestBuilder(urlOpcion1));
                        strResponse = okHttpClient.getStringResponse();
                        _htmlContent = strResponse;
                    } else {
                        strResponse = new HTTPClient(urlOpcion1).setSSLSocketFactory(sslSocketFactory).getStringResponse();
                    }
                    parser.setContent(strResponse);
                    strPage = parser.getContent();
                    _htmlContent = strPage;
                    // Each cut runs from the opening tag up to, but not including, its closing
                    // tag.
                    if (strPage.contains("<button onclick=\"bloquea()")) {
                        int initPos = strPage.indexOf("<button onclick=\"bloquea()");
                        int endPos = strPage.indexOf("</button>", initPos);
                        strPage = strPage.substring(0, initPos) + strPage.substring(endPos);
                    }
                    if (strPage.contains("<a onclick=\"javascript:history.back()")) {
                        int initPos = strPage.indexOf("<a onclick=\"javascript:history.back()");
                        int endPos = strPage.indexOf("</a>", initPos);
                        strPage = strPage.substring(0, initPos) + strPage.substring(endPos);
                    }
                    if (strPage.contains("<a onclick=\"javascript:cerrarCertificaciones()")) {
                        int initPos = strPage.indexOf("<a onclick=\"javascript:cerrarCertificaciones()");
                        int endPos = strPage.indexOf("</a>", initPos);
                        strPage = strPage.substring(0, initPos) + strPage.substring(endPos);
                    }
                    if (strPage.contains("<div id=\"navbar\"")) {
                        int initPos = strPage.indexOf("<div id=\"navbar\"");
                        int endPos = strPage.indexOf("</div>", initPos) + "</div>".length();
                        strPage = strPage.substring(0, initPos) + strPage.substring(endPos);
                    }
                    // Frame-wrapped relative links become absolute cartography URLs, which the
                    // image loop below then finds by this prefix.
                    strPage = strPage.replace("../OVCFrames.aspx?TIPO=MBUSQ&amp;url=", "").replace("../Cartografia", "https://www.sedecatastro.gob.es/Cartografia");

                    SendMessage2Activity("Descargando imágenes...", 75);

                    // Replace every remote map image by a locally downloaded copy
                    int iImgPos = 0;
                    boolean bPorcessImg = true;
                    while (bPorcessImg) {
                        iImgPos = strPage.indexOf("src=\"https://www.sedecatastro.gob.es/Cartografia/", iImgPos);
                        if (iImgPos > 0) {
                            iImgPos = iImgPos + "src=\"".length();
                            String imgOrigin = strPage.substring(iImgPos, strPage.indexOf("\"", iImgPos));
                            // replace swaps every occurrence of the same URL at once, so a
                            // repeated image is downloaded once. The "&amp;" form is decoded only
                            // for the download itself.
                            strPage = strPage.replace(imgOrigin, "file://" + getBitmapFromURL(imgOrigin.replace("&amp;", "&")));
                        } else {
                            bPorcessImg = false;
                        }
                    }
                    SendMessage2Activity("Operación completada", 100);
                    _htmlContent = strPage;
                    return _htmlContent;
                }

                case 51: {
                    // Certification
                    int iPropertySelected = doShowSelectionDialog(propertiesList, null, null, iTypePetition == 51);
                    if (iPropertySelected == CERTIFICATION_CANCELLED)
                        throw new CancelledOperationException(m_context.getString(R.string.result_nok_canceled));

                    // Negative-certificate path: it posts the location filter to the list page.
                    // The response becomes strPage, the page whose form fields the certificate
                    // request reads.
                    if (iPropertySelected == NO_ITEMS_FOUND) {
                        SendMessage2Activity("Cargando descripción...", 60);
                        if (okHttpClient != null) {
                            okHttpClient.setRequest(new OkHTTPClient.RequestBuilder("https://www.sedecatastro.gob.es/CYCBienInmueble/OVCBusquedaTitular.aspx"));
                            _htmlContent = okHttpClient.getStringResponse();
                            parser.setContent(_htmlContent);
                        } else {
                            parser.setContent(new HTTPClient("https://www.sedecatastro.gob.es/CYCBienInmueble/OVCBusquedaTitular.aspx").setSSLSocketFactory(sslSocketFactory).getStringResponse());
                            _htmlContent = parser.getContent();
                        }
                        strProvinciaSugerida = ((MyAppWidgetDNIe) m_context.getApplicationContext()).getDataInmueble(4);
                        iNextProgress = 70;
                        SendMessage2Activity("Comprobando datos...", iNextProgress);

                        hmSolicitudCaT.clear();
                        hmSolicitudCaT.put("fin", "ConsultaFNMT");
                        hmSolicitudCaT.put("ccaa", ((MyAppWidgetDNIe) m_context.getApplicationContext()).getDataInmueble(1));
                        hmSolicitudCaT.put("prov", ((MyAppWidgetDNIe) m_context.getApplicationContext()).getDataInmueble(3));
                        hmSolicitudCaT.put("esnac", "1");
                        hmSolicitudCaT.put("cs", "20");
                        hmSolicitudCaT.put("nif", x509nif);
                        hmSolicitudCaT.put("nomccaa", ((MyAppWidgetDNIe) m_context.getApplicationContext()).getDataInmueble(0));
                        hmSolicitudCaT.put("nomprov", ((MyAppWidgetDNIe) m_context.getApplicationContext()).getDataInmueble(2));
                        hmSolicitudCaT.put("muni", ((MyAppWidgetDNIe) m_context.getApplicationContext()).getDataInmueble(5));
                        hmSolicitudCaT.put("nommuni", ((MyAppWidgetDNIe) m_context.getApplicationContext()).getDataInmueble(4));
                        hmSolicitudCaT.put("dele", ((MyAppWidgetDNIe) m_context.getApplicationContext()).getDataInmueble(3));
                        hmSolicitudCaT.put("tipo", "0");
                        hmSolicitudCaT.put("cadnom", x509apellidos.replace(" ", "+") + "+" + x509nombre.replace(" ", "+"));
                        hmSolicitudCaT.put("llamante", "SECBusquedaTitular");

                        urlOpcion1 = "https://www.sedecatastro.gob.es/CYCBienInmueble/OVCListaBienesTit.aspx";
                        if (okHttpClient != null) {
                            okHttpClient.setRequest(new OkHTTPClient.RequestBuilder(urlOpcion1).setParams(hmSolicitudCaT));
                            _htmlContent = okHttpClient.getStringResponse();
                            strPage = _htmlContent;
                            parser.setContent(_htmlContent);
                            if (okHttpClient.getLastResponse() != HttpsURLConnection.HTTP_OK) {
                                throw new ConnectException(m_context.getString(R.string.result_nok_connectionerror));
                            }
                        } else {
                            HTTPClient httpClient = new HTTPClient(urlOpcion1, hmSolicitudCaT);
                            strPage = httpClient.setSSLSocketFactory(sslSocketFactory).getStringResponse();
                            parser.setContent(strPage);
                            _htmlContent = parser.getContent();
                            if (httpClient.getLastResponse() != HttpsURLConnection.HTTP_OK) {
                                throw new ConnectException(m_context.getString(R.string.result_nok_connectionerror));
                            }
                        }
                        // This flag decides the posted button and event target, and makes the code
                        // skip reading the certification code from the page.
                        bNegativeCert = true;
                    } else {
                        // Mass certificate: the holder list page becomes the form source. The post
                        // later goes to the list URL with the "all properties" button.
                        if (iPropertySelected == MASSIVE_CERTIFICATION) {
                            iNextProgress = 45;
                            SendMessage2Activity("Cargando inmuebles...", iNextProgress);

                            urlOpcion1 = "https://www.sedecatastro.gob.es/CYCBienInmueble/OVCListaBienesTit.aspx?fin=ConsultaFNMT&ccaa=-1&prov=-1&esnac=1&cs=20&nif=###VAR_NIF###&nomccaa=Seleccione%20una%20CCAA&nomprov=Seleccione%20una%20provincia&muni=-1&nommuni=Seleccione%20un%20municipio&dele=-1&tipo=0&cadnom=###VAR_NOMBRE###&llamante=SECBusquedaTitular";
                            urlOpcion1 = urlOpcion1.replace("###VAR_NOMBRE###", x509apellidos.replace(" ", "+") + "+" + x509nombre.replace(" ", "+"));
                            urlOpcion1 = urlOpcion1.replace("###VAR_NIF###", x509nif);
                            urlOpcion1 = urlOpcion1.replace(" ", "%20");
                            if (okHttpClient != null) {
                                okHttpClient.setRequest(new OkHTTPClient.RequestBuilder(urlOpcion1));
                                strResponse = okHttpClient.getStringResponse();
                                _htmlContent = strResponse;
                            } else {
                                strResponse = new HTTPClient(urlOpcion1).setSSLSocketFactory(sslSocketFactory).getStringResponse();
                            }
                            parser.setContent(strResponse);
                            strPage = parser.getContent();
                            _htmlContent = strPage;
                            bMassiveCert = true;
                        } else {
                            iNextProgress = 35;
                        }

                        // Single property: its page is loaded and its URL becomes the post target.
                        // Location and address go into the PDF file title.
                        if (iPropertySelected != MASSIVE_CERTIFICATION) {
                            urlOpcion1 = propertiesList.get(iPropertySelected).strUrl;
                            strProvinciaSugerida = propertiesList.get(iPropertySelected).strLocation;
                            strMunicipioSugerido = propertiesList.get(iPropertySelected).strAddress;
                            urlOpcion1 = urlOpcion1.replace("&amp;", "&");
                            // Progress example for one property: 35 plus 10 gives 45 here, then 55
                            // when the request is sent, with 10 more for each later step.
                            iNextProgress = iNextProgress + 10;
                            SendMessage2Activity("Cargando inmueble...", iNextProgress);

                            if (okHttpClient != null) {
                                okHttpClient.setRequest(new OkHTTPClient.RequestBuilder(urlOpcion1));
                                strResponse = okHttpClient.getStringResponse();
                                _htmlContent = strResponse;
                            } else {
                                strResponse = new HTTPClient(urlOpcion1).setSSLSocketFactory(sslSocketFactory).getStringResponse();
                            }
                            parser.setContent(strResponse);
                            strPage = parser.getContent();
                            _htmlContent = strPage;
                        }
                    }
                    break;
                }

                case 52:
                case 53: {
                    // Cadastral file (52) or graphic description (53) as PDF
                    int iPropertySelected = doShowSelectionDialog(propertiesList, null, null, iTypePetition == 51);
                    if (iPropertySelected == CERTIFICATION_CANCELLED)
                        throw new CancelledOperationException(m_context.getString(R.string.result_nok_canceled));

                    if (iPropertySelected == NO_ITEMS_FOUND) {
                        iNextProgress = 60;
                        SendMessage2Activity("Cargando descripción...", iNextProgress);
                        urlOpcion1 = "https://www.sedecatastro.gob.es/CYCBienInmueble/OVCBusquedaTitular.aspx";
                        if (okHttpClient != null) {
                            okHttpClient.setRequest(new OkHTTPClient.RequestBuilder(urlOpcion1));
                            strResponse = okHttpClient.getStringResponse();
                            _htmlContent = strResponse;
                        } else {
                            strResponse = new HTTPClient(urlOpcion1).setSSLSocketFactory(sslSocketFactory).getStringResponse();
                        }
                        parser.setContent(strResponse);
                        _htmlContent = parser.getContent();

                        iNextProgress = 85;
                        SendMessage2Activity("Comprobando datos...", iNextProgress);

                        String urlOpcion2 = "https://www.sedecatastro.gob.es/CYCBienInmueble/OVCListaBienesTit.aspx?fin=###VAR_FINALIDAD###&ccaa=###VAR_CCAA###&prov=###VAR_PROV###&esnac=1&cs=###VAR_CS###&nif=###VAR_NIF###&nomccaa=###VAR_NOM_CCAA###&nomprov=###VAR_NOM_PROV###&muni=###VAR_NUM_MUNI###&nommuni=###VAR_NOM_MUNI###&dele=###VAR_DELE###&tipo=0&cadnom=###VAR_NOMBRE###&llamante=SECBusquedaTitular";
                        String firstitem = "ConsultaFNMT";

                        urlOpcion2 = urlOpcion2.replace("###VAR_FINALIDAD###", firstitem);
                        urlOpcion2 = urlOpcion2.replace("###VAR_CS###", "20");
                        urlOpcion2 = urlOpcion2.replace("###VAR_NOM_CCAA###", ((MyAppWidgetDNIe) m_context.getApplicationContext()).getDataInmueble(0));
                        urlOpcion2 = urlOpcion2.replace("###VAR_CCAA###", ((MyAppWidgetDNIe) m_context.getApplicationContext()).getDataInmueble(1));
                        urlOpcion2 = urlOpcion2.replace("###VAR_NOM_PROV###", ((MyAppWidgetDNIe) m_context.getApplicationContext()).getDataInmueble(2));
                        urlOpcion2 = urlOpcion2.replace("###VAR_PROV###", ((MyAppWidgetDNIe) m_context.getApplicationContext()).getDataInmueble(3));
                        urlOpcion2 = urlOpcion2.replace("###VAR_NOM_MUNI###", ((MyAppWidgetDNIe) m_context.getApplicationContext()).getDataInmueble(4));
                        urlOpcion2 = urlOpcion2.replace("###VAR_NUM_MUNI###", ((MyAppWidgetDNIe) m_context.getApplicationContext()).getDataInmueble(5));
                        urlOpcion2 = urlOpcion2.replace("###VAR_DELE###", ((MyAppWidgetDNIe) m_context.getApplicationContext()).getDataInmueble(3));
                        urlOpcion2 = urlOpcion2.replace("###VAR_NOMBRE###", x509apellidos.replace(" ", "+") + "+" + x509nombre.replace(" ", "+"));
                        urlOpcion2 = urlOpcion2.replace("###VAR_NIF###", x509nif);
                        urlOpcion2 = urlOpcion2.replace(" ", "%20");

                        if (okHttpClient != null) {
                            okHttpClient.setRequest(new OkHTTPClient.RequestBuilder(urlOpcion2));
                            strResponse = okHttpClient.getStringResponse();
                            _htmlContent = strResponse;
                        } else {
                            strResponse = new HTTPClient(urlOpcion2).setSSLSocketFactory(sslSocketFactory).getStringResponse();
                        }
                        parser.setContent(strResponse);
                        _htmlContent = parser.getContent();
                        SendMessage2Activity("Operación completada", 100);
                        return _htmlContent;
                    }

                    // 52 uses the FXCC print URL and 53 the parcel sketch URL. Both are filled
                    // with the chosen item's reference, delegation and municipality.
                    String urlImprimirPdf;
                    if (iTypePetition == 52)
                        urlImprimirPdf = "https://www.sedecatastro.gob.es/Cartografia/FXCC/ImprimirPDFFXCC.aspx?refcat=###VAR_REFCAT###&del=###VAR_DELE###&mun=###VAR_NUM_MUNI###&captcha=";
                    else
                        urlImprimirPdf = "https://www.sedecatastro.gob.es/Cartografia/ImprimirPDFCroquisParcela.aspx?del=###VAR_DELE###&mun=###VAR_NUM_MUNI###&refcat=###VAR_REFCAT###";
                    urlImprimirPdf = urlImprimirPdf.replace("###VAR_REFCAT###", propertiesList.get(iPropertySelected).strReference);
                    urlImprimirPdf = urlImprimirPdf.replace("###VAR_DELE###", propertiesList.get(iPropertySelected).strDelegacion);
                    urlImprimirPdf = urlImprimirPdf.replace("###VAR_NUM_MUNI###", propertiesList.get(iPropertySelected).strMunicipio);
                    urlImprimirPdf = urlImprimirPdf.replace("&amp;", "&").replace(" ", "+");
                    // Example: type 52, NIF "X", address "C 1" and municipality "79" give
                    // "FXCCX_C_1-79". Every space becomes "_".
                    String fileTitle = ((iTypePetition == 52 ? "FXCC" : "DescrGraf") + x509nif + "_" +
                            propertiesList.get(iPropertySelected).strAddress + "-" +
                            propertiesList.get(iPropertySelected).strMunicipio).replace(" ", "_");
                    temporalFile = DescargarFichero(fileTitle, urlImprimirPdf);
                    SendMessage2Activity("Operación completada", 100);
                    return _htmlContent;
                }

                default:
                    return _htmlContent;
            }

            // Only the certification request reaches this point
            int iPos = strPage.indexOf("id=\"__VIEWSTATE\"") + "id=\"__VIEWSTATE\"".length();
            int iEndpos = strPage.indexOf("value=\"", iPos) + "value=\"".length();
            iPos = strPage.indexOf("\"", iEndpos);
            String __VIEWSTATE_CODE = strPage.substring(iEndpos, iPos);

            iPos = strPage.indexOf("id=\"__VIEWSTATEGENERATOR\"") + "id=\"__VIEWSTATEGENERATOR\"".length();
            iEndpos = strPage.indexOf("value=\"", iPos) + "value=\"".length();
            iPos = strPage.indexOf("\"", iEndpos);
            String __VIEWSTATEGENERATOR_CODE = strPage.substring(iEndpos, iPos);

            iPos = strPage.indexOf("id=\"__EVENTVALIDATION\"") + "id=\"__EVENTVALIDATION\"".length();
            iEndpos = strPage.indexOf("value=\"", iPos) + "value=\"".length();
            iPos = strPage.indexOf("\"", iEndpos);
            String __EVENTVALIDATION_CODE = strPage.substring(iEndpos, iPos);

            String[] sTempDate;
            hmSolicitudCaT.clear();
            // Only the single-property post names CertDYG as the event target. The negative and
            // mass posts send an empty target and name a button instead.
            if (!bNegativeCert && !bMassiveCert) {
                hmSolicitudCaT.put("__EVENTTARGET", "ctl00$Contenido$CertDYG");
            } else {
                hmSolicitudCaT.put("__EVENTTARGET", "");
            }
            hmSolicitudCaT.put("__EVENTARGUMENT", "");
            hmSolicitudCaT.put("__VIEWSTATE", __VIEWSTATE_CODE);
            hmSolicitudCaT.put("__VIEWSTATEGENERATOR", __VIEWSTATEGENERATOR_CODE);
            hmSolicitudCaT.put("__EVENTVALIDATION", __EVENTVALIDATION_CODE);
            hmSolicitudCaT.put("__VIEWSTATEENCRYPTED", "");

            // The page script's "new Date(...)" arguments are split on commas, and one-digit parts
            // get a leading zero, so "5" becomes "05".
            iPos = strPage.indexOf("new Date(");
            iPos = iPos + "new Date(".length();
            iEndpos = strPage.indexOf(")", iPos);
            sTempDate = strPage.substring(iPos, iEndpos).split(",");
            int iAuxDate = Integer.parseInt(sTempDate[1]) + 1;
            int iAux = String.valueOf(iAuxDate).length();
            for (int i = 0; i < sTempDate.length; i++) {
                if (sTempDate[i].length() < 2)
                    sTempDate[i] = "0" + sTempDate[i];
            }

            int idx = 0;
            if (!bNegativeCert && !bMassiveCert) {
                // Copies each listed form field found in the page. A field whose tag has no value
                // attribute is sent empty, and a field not found is left out.
                while (idx < ATRIBUTOS_CERTIFICADO_RED.length) {
                    // tbreloj is added once, as the loop passes index 2, with the current time in
                    // "dd/MM/yyyy++HH:mm:ss" form.
                    if (idx == 2) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy++HH:mm:ss", Locale.UK);
                        hmSolicitudCaT.put("tbreloj", dateFormat.format(Calendar.getInstance().getTime()));
                    }
                    iPos = strPage.indexOf(ATRIBUTOS_CERTIFICADO_RED[idx]);
                    if (iPos > 0) {
                        String sAux = strPage.substring(iPos, strPage.indexOf(">", iPos)).toLowerCase();
                        if (sAux.contains("value")) {
                            iEndpos = strPage.indexOf("value=\"", iPos) + "value=\"".length();
                            iPos = strPage.indexOf("\"", iEndpos);
                            hmSolicitudCaT.put(ATRIBUTOS_CERTIFICADO_RED[idx], strPage.substring(iEndpos, iPos));
                        }
                        else
                            hmSolicitudCaT.put(ATRIBUTOS_CERTIFICADO_RED[idx], "");
                    }
                    idx++;
                }
                // Both date fields are sent empty, whatever the page held for them.
                hmSolicitudCaT.put("ctl00$Contenido$txtFecha", "");
                hmSolicitudCaT.put("ctl00$Contenido$txtFechaConsulta", "");
            }

            // Negative and mass posts set the language, master purpose, time field and the button
            // they trigger.
            if (bNegativeCert) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy++HH:mm:ss", Locale.UK);
                hmSolicitudCaT.put("ctl00$hdIdioma", "es");
                hmSolicitudCaT.put("ctl00$hdFinalidadMaestra", "");
                hmSolicitudCaT.put("tbreloj", dateFormat.format(Calendar.getInstance().getTime()));
                hmSolicitudCaT.put("ctl00$Contenido$btnCertTodos1","Solicitar+certificación+negativa");
            }

            if (bMassiveCert) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy++HH:mm:ss", Locale.UK);
                hmSolicitudCaT.put("ctl00$hdIdioma", "es");
                hmSolicitudCaT.put("ctl00$hdFinalidadMaestra", "");
                hmSolicitudCaT.put("tbreloj", dateFormat.format(Calendar.getInstance().getTime()));
                hmSolicitudCaT.put("ctl00$Contenido$btnCertTodos1","Certificación+de+todos+los+inmuebles");
            }


            iNextProgress = iNextProgress + 10;
            SendMessage2Activity("Solicitando certificado...", iNextProgress);
            String _certificationCode;
            // The certificate post goes to urlOpcion1: the property page for a single property, or
            // the list URL for negative and mass requests. A status other than 200 raises
            // ConnectException.
            try {
                if (okHttpClient != null) {
                    okHttpClient.setRequest(new OkHTTPClient.RequestBuilder(urlOpcion1).setParams(hmSolicitudCaT));
                    _htmlContent = okHttpClient.getStringResponse();
                    strPage = _htmlContent;
                    parser.setContent(_htmlContent);
                    if (okHttpClient.getLastResponse() != HttpsURLConnection.HTTP_OK) {
                        throw new ConnectException(m_context.getString(R.string.result_nok_connectionerror));
                    }

                } else {
                    HTTPClient httpClient = new HTTPClient(urlOpcion1, hmSolicitudCaT);
                    strPage = httpClient.setSSLSocketFactory(sslSocketFactory).getStringResponse();
                    parser.setContent(strPage);
                    _htmlContent = parser.getContent();
                    if (httpClient.getLastResponse() != HttpsURLConnection.HTTP_OK) {
                        throw new ConnectException(m_context.getString(R.string.result_nok_connectionerror));
                    }
                }
                _certificationCode = "";
            } catch (Exception delayedERror) {
                // A redirect carrying "?codigo=" still yields the certificate
                if (delayedERror.getCause() == null || delayedERror.getCause().getMessage() == null)
                    throw delayedERror;
                // The cause's message is expected to carry the redirect target. Without "?codigo="
                // in it, the original error is rethrown.
                strPage = delayedERror.getCause().getMessage();
                if (!strPage.contains("?codigo="))
                    throw delayedERror;
                iNextProgress = iNextProgress + 10;
                SendMessage2Activity("Generando certificado...", iNextProgress);
                // The code starts one character after "?codigo=" and ends at the next "&".
                // Example: "?codigo=_ABC&" gives "ABC".
                int Inicio = strPage.indexOf("?codigo=") + "?codigo=".length();
                _certificationCode = strPage.substring(Inicio + 1, strPage.indexOf("&", Inicio));
                // Example: "/cycBienInmueble/P.aspx?codigo=_ABC&x=1" splits on "=" into
                // "cycBienInmueble/P.aspx?codigo", "_ABC&x" and "1". The first two become the
                // single parameter sent to the site root.
                String[] splitString = strPage.substring(strPage.indexOf("/cycBienInmueble/") + 1).split("=");
                hmSolicitudCaT.clear();
                hmSolicitudCaT.put(splitString[0], splitString[1]);

                if (okHttpClient != null) {
                    okHttpClient.setRequest(new OkHTTPClient.RequestBuilder("https://www.sedecatastro.gob.es/").setParams(hmSolicitudCaT));
                    _htmlContent = okHttpClient.getStringResponse();
                    parser.setContent(_htmlContent);
                    if (okHttpClient.getLastResponse() != HttpsURLConnection.HTTP_OK) {
                        throw new ConnectException(m_context.getString(R.string.result_nok_connectionerror));
                    }

                } else {
                    HTTPClient httpClient = new HTTPClient("https://www.sedecatastro.gob.es/", hmSolicitudCaT);
                    strPage = httpClient.setSSLSocketFactory(sslSocketFactory).getStringResponse();
                    parser.setContent(strPage);
                    _htmlContent = parser.getContent();
                    if (httpClient.getLastResponse() != HttpsURLConnection.HTTP_OK) {
                        throw new ConnectException(m_context.getString(R.string.result_nok_connectionerror));
                    }
                }
            }

            // For single and mass requests, a codCertificacion element on the page replaces the
            // code, if that element exists.
            if (!bNegativeCert) {
                Document doc = (Document) parser.getDocument();
                Element elem = doc.getElementById("ctl00_Contenido_codCertificacion");
                if (elem != null)
                    _certificationCode = elem.val();
                // Only a single-property request follows the form action to a further page.
                if (!bMassiveCert) {
                    // The form action is relative ("./..."). Cutting after "action=\"." keeps its
                    // leading "/", so "./P.aspx?x=1&amp;y=2" becomes the cycBienInmueble base
                    // followed by "/P.aspx?x=1&y=2".
                    iPos = strPage.indexOf("action=\".") + "action=\".".length();
                    String urlOpcion2 = strPage.substring(iPos, strPage.indexOf("\"", iPos)).replace("&amp;", "&");
                    iNextProgress = iNextProgress + 10;
                    SendMessage2Activity("Generando certificado...", iNextProgress);
                    urlOpcion2 = "https://www.sedecatastro.gob.es/cycBienInmueble" + urlOpcion2;
                    if (okHttpClient != null) {
                        okHttpClient.setRequest(new OkHTTPClient.RequestBuilder(urlOpcion2));
                        strResponse = okHttpClient.getStringResponse();
                        _htmlContent = strResponse;
                    } else {
                        strResponse = new HTTPClient(urlOpcion2).setSSLSocketFactory(sslSocketFactory).getStringResponse();
                    }
                    parser.setContent(strResponse);
                    _htmlContent = parser.getContent();
                }
            }
            iNextProgress = iNextProgress + 10;
            SendMessage2Activity("Descargando documento...", iNextProgress);
            // The PDF URL gets whichever certification code was found. It stays empty if neither
            // the redirect nor the page gave one.
            String urlPdf = "https://www.sedecatastro.gob.es/cycBienInmueble/SECPDF.aspx?PG=false&codCertificado=###VAR_CODIGO_CSV###&strTipo=20";
            urlPdf = urlPdf.replace("###VAR_CODIGO_CSV###", _certificationCode);
            String fileTitle = ("CertCat_" + x509nif + "_" + strMunicipioSugerido + "-" + strProvinciaSugerida).replace(" ", "_");
            temporalFile = DescargarFichero(fileTitle, urlPdf);
            SendMessage2Activity("Operación completada", 100);
        } catch (CertificateExpiredException expiredErr) {
            _htmlContent = m_context.getString(R.string.result_nok_cert_expired);
            throw new CertificateExpiredException(_htmlContent);
        } catch (SignatureException generateErr) {
            // A SignatureException whose message has "Error tratando de transmitir" is reported as
            // a card read error, and any other as an expired session. Both are rethrown as
            // SSLHandshakeException.
            if (generateErr.getMessage().contains("Error tratando de transmitir"))
                _htmlContent = m_context.getString(R.string.result_nok_readingcard);
            else
                _htmlContent = m_context.getString(R.string.result_nok_servicesessionexpired);
            throw new SSLHandshakeException(_htmlContent);
        } catch (SSLHandshakeException | SSLProtocolException sSLErr) {
            _htmlContent = m_context.getString(R.string.result_nok_servicesessionexpired);
            throw new SSLHandshakeException(_htmlContent);
        } catch (UnknownHostException noHostName) {
            _htmlContent = "No se ha podido conectar con el servidor. Asegúrese de que está conectado a Internet.";
            throw new UnknownHostException(_htmlContent);
        } catch (SSLPeerUnverifiedException unknowUrl) {
            _htmlContent = "Error en la conexión SSL.\nEl certificado del servidor no es válido. ";
            throw new SSLPeerUnverifiedException(_htmlContent);
        } catch (SocketTimeoutException timeout) {
            _htmlContent = "Error en la conexión con el servidor.\nSe ha superado el tiempo de respuesta.";
            throw new SocketTimeoutException(_htmlContent);
        } catch (CancelledOperationException cancelledErr) {
            // Cancellation passes through unchanged, so callers can tell it from a connection
            // error.
            throw cancelledErr;
        } catch (Exception delayedERror) {
            delayedERror.printStackTrace();
            // Any other error becomes a generic connection message. The original message is added
            // on a new line, or the SSL text is appended when the message is null.
            _htmlContent = "Error en la conexión con el servidor." +
                    (delayedERror.getMessage() != null ? "\n" + delayedERror.getMessage() : "No se ha podido realizar la conexión SSL.");
            throw new Exception(_htmlContent);
        }
        return _htmlContent;
    }
}
