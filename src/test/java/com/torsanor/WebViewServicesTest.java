/*
 * Drives each hub service that opens its site in the app's WebView, against sites started by
 * GovSites and WebViewSites and a virtual card whose CAN is stored beforehand. ShadowWebViewEngine
 * lets the tests see the loaded page and follow links or submit forms. read goes from the hub to a
 * service's button and gets past certificate selection or the NFC reader. settle pumps the main
 * looper and answers PIN dialogs. open combines the two and waits for the first page. The tests
 * check start pages, that other entities' hosts get no client certificate, downloaded PDFs, and
 * the session-expired page after the card is removed.
 */
package com.torsanor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.torsanor.host.GovSites;
import com.torsanor.host.ShadowWebViewEngine;
import com.torsanor.host.VirtualDnie;
import com.torsanor.host.WebViewSites;

import de.tsenger.androsmex.data.CANSpecDO;
import de.tsenger.androsmex.data.CANSpecDOStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The services that open their site in the app's WebView: from the entity page to their start page, their PDFs and a failed signature. */
@RunWith(RobolectricTestRunner.class)
public class WebViewServicesTest {

    /**
     * A start page must contain this text when the site has identified the citizen from the
     * certificate.
     */
    private static final String WHO = "NIF 99999999R";
    private VirtualDnie dnie;
    private WidgetDNIeMainActivity a;

    /**
     * Reset comes first because the app keeps WebView clients and session flags per process across
     * tests.
     */
    @Before
    public void setUp() throws Exception {
        Screens.reset();
        GovSites.start();
        WebViewSites.register();
        dnie = new VirtualDnie(VirtualDnie.CITIZEN_FILE);
        // Storing the card's CAN beforehand puts an entry at position 0 of the CAN list, which
        // read picks.
        new CANSpecDOStore(Screens.app()).save(new CANSpecDO(dnie.citizen.getProperty("can"), "CARMEN ESPANOLA ESPANOLA", "99999999R"));
        a = Screens.start();
    }

    /** From the hub: the entity's tile, its button, the card (and the certificate choice before the first login; neither once its site is logged in to). */
    private ShadowWebViewEngine open(int tile, int button) throws InterruptedException {
        // The wait runs while the reader screen shows, so it covers the card work. After it the
        // WebView destination is required, and then the first page load must finish.
        read(tile, button);
        settle(() -> Screens.destination(a) == R.id.nav_readerfragment);
        assertEquals(R.id.nav_webview_ext, Screens.destination(a));
        settle(() -> ((ShadowWebViewEngine) Shadow.extract(web())).isLoading());
        return Shadow.extract(web());
    }

    private void read(int tile, int button) throws InterruptedException {
        // Popping back to the hub without removing it makes every call start from the services
        // screen, wherever the previous service ended.
        a.navController.popBackStack(R.id.nav_servicios_main, false);
        Screens.idle();
        a.findViewById(tile).performClick();
        Screens.idle();
        a.findViewById(button).performClick();
        Screens.idle();
        // Certificate selection only appears before the first login. It picks the DNIe, the first
        // stored CAN and the card's PIN, then continues and starts.
        if (Screens.destination(a) == R.id.nav_certselection) {
            a.findViewById(R.id.llbtn_cert_dnie).performClick();
            Screens.idle();
            ListView list = a.findViewById(R.id.canList);
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            Screens.idle();
            ((EditText) a.findViewById(R.id.password_edit)).setText(dnie.citizen.getProperty("pin"));
            a.findViewById(R.id.Btn_CacheCONTINUE).performClick();
            Screens.idle();
            a.findViewById(R.id.llBtnComenzar).performClick();
            Screens.idle();
        }
        if (Screens.destination(a) != R.id.nav_webview_ext) {   // a site already logged in to goes on without the card
            assertEquals(R.id.nav_readerfragment, Screens.destination(a));
            // A tag of the virtual card is dispatched to the NFC adapter, as a real card tap would
            // be.
            shadowOf(NfcAdapter.getDefaultAdapter(a)).dispatchTagDiscovered(VirtualDnie.present(dnie));
        }
    }

    /** Lets the main thread run while busy, typing the PIN when the card asks for it. */
    private void settle(java.util.function.BooleanSupplier busy) throws InterruptedException {
        // The loop runs at most 1200 rounds of 25 ms, about thirty seconds, and stops as soon as
        // busy turns false.
        for (int i = 0; i < 1200 && busy.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // A PIN dialog is recognised by the password field from the dniedroidfnmt library's
            // resources; it is answered with the card's PIN and confirmed.
            if (d != null && d.isShowing() && d.findViewById(es.dniedroidfnmt.R.id.password_edit) != null) {
                ((EditText) d.findViewById(es.dniedroidfnmt.R.id.password_edit)).setText(dnie.citizen.getProperty("pin"));
                d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            Thread.sleep(25);
        }
        // One last idle runs what the final round posted.
        Screens.idle();
    }

    private WebView web() {
        return a.findViewById(R.id.mainwebview);
    }

    private void assertPage(String url, boolean citizen) {
        ShadowWebViewEngine engine = Shadow.extract(web());
        // The URL is matched by prefix so query strings are allowed. It also serves as the failure
        // message. When citizen is false, the page content is not checked.
        assertTrue(web().getUrl(), web().getUrl().startsWith(url));
        assertTrue(engine.getPage(), !citizen || engine.getPage().contains(WHO));
    }

    @Test
    public void eachServiceOpensItsStartPageWithTheClientCertificate() throws Exception {
        // Each row holds the tile, the button, the expected start URL prefix, and whether the page
        // must show the citizen.
        Object[][] services = {
            {R.id.svcTuss, R.id.myTussButton00, "https://sede-tu.seg-social.gob.es/wps/portal/tussR/", true},
            {R.id.svcSedeSS, R.id.mySegSocButton00, "https://portal.seg-social.gob.es/wps/myportal/importass/importass/personal/", true},
            {R.id.svcAeat, R.id.myAEATButton23, "https://www2.agenciatributaria.gob.es/wlpl/DFPA-D182/SvVisDF21Net", true},
            {R.id.svcINE, R.id.myIneButton04, "https://sede.ine.gob.es/censoElectoralTramitesVxCWeb", true},
            {R.id.svcMEC, R.id.myMECButton01, "https://sede.educacion.gob.es/sede/login/seleccionarConvocatoria.jjsp", true},
            {R.id.svcDGT, R.id.myDGTButton03, "https://sede-org.dgt.gob.es/es/mi_dgt/vehiculos/", true},
            {R.id.svcCAM, R.id.myCAMSALUDButton06, "https://www.carpetavirtual.sanidadmadrid.org/cavi/", false},
            {R.id.svcAytoMadrid, R.id.myAYTOMADRIDButton06, "https://sede.madrid.es/", false},
            {R.id.svcAytoMurcia, R.id.myAYTOMURCIAButton01, "https://sede.murcia.es/", false},
            {R.id.svcAytoFuenlabrada, R.id.myAYTOFUENLABRADAButton03, "https://sede.ayto-fuenlabrada.es/padron/", true},
            {R.id.svcAytoSabadell, R.id.myAYTOSABADELLButton01, "https://seu.sabadell.cat/opensiac/action/main", true},
            {R.id.svcAytoTarragona, R.id.myAYTOTARRAGONAButton01, "https://tramits.tarragona.cat/MevaCarpeta.aspx", true},
            {R.id.svcAytoZaragoza, R.id.myAYTOZARAGOZAButton01, "https://www.zaragoza.es/seaV2Ciudadano/inicio.faces", true},
            {R.id.svcSepe, R.id.mySepeButton07, "https://sede.sepe.gob.es/portalSede/flows/inicio", false},   // its intercept sends no certificate
            {R.id.svcSanidadCovid, R.id.mySANIDADCOVIDButton02, "https://sede.mscbs.gob.es/notifica/logincert.do", false},
        };
        // Failures are collected per service, so one broken service does not hide the rest; the
        // final compare with "" lists every failing URL.
        StringBuilder failed = new StringBuilder();
        for (Object[] s : services) {
            try {
                open((Integer) s[0], (Integer) s[1]);
                assertPage((String) s[2], (Boolean) s[3]);
            } catch (AssertionError | RuntimeException e) {
                failed.append(s[2]).append(": ").append(e.getMessage()).append('\n');
            }
        }
        assertEquals("", failed.toString());
    }

    /** Each WebView service, sent to a site of another entity that asks for a certificate, gives it none. */
    @Test
    public void aHostOfAnotherSiteGetsNoClientCertificate() throws Exception {
        // The same tile and button pairs as the test above.
        int[][] services = {
            {R.id.svcTuss, R.id.myTussButton00}, {R.id.svcSedeSS, R.id.mySegSocButton00}, {R.id.svcAeat, R.id.myAEATButton23},
            {R.id.svcINE, R.id.myIneButton04}, {R.id.svcMEC, R.id.myMECButton01}, {R.id.svcDGT, R.id.myDGTButton03},
            {R.id.svcCAM, R.id.myCAMSALUDButton06}, {R.id.svcAytoMadrid, R.id.myAYTOMADRIDButton06},
            {R.id.svcAytoMurcia, R.id.myAYTOMURCIAButton01}, {R.id.svcAytoFuenlabrada, R.id.myAYTOFUENLABRADAButton03},
            {R.id.svcAytoSabadell, R.id.myAYTOSABADELLButton01}, {R.id.svcAytoTarragona, R.id.myAYTOTARRAGONAButton01},
            {R.id.svcAytoZaragoza, R.id.myAYTOZARAGOZAButton01}, {R.id.svcSepe, R.id.mySepeButton07},
            {R.id.svcSanidadCovid, R.id.mySANIDADCOVIDButton02}};
        StringBuilder failed = new StringBuilder();
        for (int[] s : services) {
            ShadowWebViewEngine engine = open(s[0], s[1]);
            // A host of another entity, loaded in each service's WebView, must answer with its
            // no-certificate page, since the service gives it no client certificate.
            web().loadUrl("https://w30.bcn.cat/APPS/portaltramits/carpeta/default.html");
            Screens.idle();
            settle(engine::isLoading);
            if (!engine.getPage().contains("Acceso sin certificado electrónico")) {
                // A failing service is reported by the resource name of its tile.
                failed.append(a.getResources().getResourceEntryName(s[0])).append('\n');
            }
        }
        assertEquals("", failed.toString());
    }

    /**
     * Both follow and submit idle before waiting, so the navigation they start has begun before
     * settle checks isLoading.
     */
    private void follow(String link) throws InterruptedException {
        ShadowWebViewEngine engine = Shadow.extract(web());
        engine.follow(link);
        Screens.idle();
        settle(engine::isLoading);
    }

    private void submit(String form) throws InterruptedException {
        ShadowWebViewEngine engine = Shadow.extract(web());
        engine.submit(form);
        Screens.idle();
        settle(engine::isLoading);
    }

    /** The PDF a link of the page gives, saved in the documents folder under the service's name. */
    private void download(String link, String name) throws Exception {
        follow(link);
        File saved = new File(a.getDir("AdminE_PDF", 0), "Descargados/" + name);
        // The saved file is polled for up to 200 rounds of 25 ms. On failure the message lists
        // what the folder does hold.
        for (int i = 0; i < 200 && !saved.exists(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue(java.util.Arrays.toString(saved.getParentFile().list()), saved.exists());
        // ISO-8859-1 maps each byte to one char, so the check reads the raw %PDF header.
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "ISO-8859-1").startsWith("%PDF"));
    }

    @Test
    public void theDownloadsAreSavedUnderTheirNames() throws Exception {
        open(R.id.svcTuss, R.id.myTussButton00);
        download("tipoCertificado=TSE", "TarjetaTUSS_99999999R.pdf");
        open(R.id.svcINE, R.id.myIneButton04);
        download("solicitud.pdf", "INE_Solicitud_VOTO99999999R.pdf");
        open(R.id.svcINE, R.id.myIneButton05);   // the same WebView client, kept by the app, downloads again
        download("certificado.pdf", "INE_Solicitud_PERE99999999R.pdf");
        open(R.id.svcAytoMurcia, R.id.myAYTOMURCIAButton01);
        // Murcia's PDF link only appears after moving to its folder page.
        follow("/carpeta/");
        download("listpdf", "AytoMurcia99999999R.pdf");
        open(R.id.svcSedeSS, R.id.mySegSocButton00);
        download("VIDA_LABORAL", "VidaLaboral_99999999R.pdf");
        open(R.id.svcAeat, R.id.myAEATButton23);
        download("VisualizaSc", "AEAT_Documento_99999999R.pdf");
        open(R.id.svcCAM, R.id.myCAMSALUDButton06);
        download("listpdf=Vacuna", "CamSalud_Vacunas.pdf");
        open(R.id.svcAytoMadrid, R.id.myAYTOMADRIDButton06);
        download("javax.portlet.sync", "VolantePadron_99999999R.pdf");
        open(R.id.svcMEC, R.id.myMECButton01);
        // The MEC page must show the citizen's surname, and its form must be submitted before the
        // document link exists.
        assertTrue(((ShadowWebViewEngine) Shadow.extract(web())).getPage().contains("ESPAÑOLA"));
        submit("form");
        download("descargarDocumento.action", "Certificado_MECES99999999R.pdf");
        open(R.id.svcSepe, R.id.mySepeButton07);
        follow("/portalSede/flows/certificados");
        download("tipo=situacion", "SEPE_Docum_99999999R.pdf");
        // Fuenlabrada writes its PDF to the public Downloads folder only (ServsAytoFuenlabrada_WV.java:378)
        open(R.id.svcAytoFuenlabrada, R.id.myAYTOFUENLABRADAButton03);
        // Fuenlabrada needs the volante form submitted before its download link.
        submit("#volante");
        follow("/padron/descarga");
        assertTrue(new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "Solicitud_AytoFuenlabrada.pdf").exists());
    }

    @Test
    public void aKeyThatCannotSignAnyMoreShowsTheSessionExpiredPage() throws Exception {
        open(R.id.svcTuss, R.id.myTussButton00);
        // After the card is removed, the next page that needs a signature fails, and the app must
        // show the session-expired text on its exception screen.
        dnie.remove();
        follow("accion=NEinforme");
        assertEquals(R.id.nav_exception, Screens.destination(a));
        assertEquals(a.getString(R.string.result_nok_sessionexpired),
                ((android.widget.TextView) a.findViewById(R.id.CriticalExceptionText2)).getText().toString());
    }

    /** Barcelona's dialog, while it shows. */
    private Dialog barcelona() {
        // Returns the dialog that shows myLLPortalAytoBarna while it is still showing, and null
        // when there is none.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(R.id.myLLPortalAytoBarna) != null)
                return d;
        return null;
    }

    /** Barcelona's dialog, once its WebView has loaded a page whose URL contains page. */
    private Dialog barcelona(String page) throws InterruptedException {
        settle(() -> {
            WebView w = barcelona() == null ? null : barcelona().findViewById(R.id.mainwebview);
            // The wait continues while there is no dialog, no WebView, no URL, a URL without page
            // in it, or a page still loading.
            return w == null || w.getUrl() == null || !w.getUrl().contains(page) || ((ShadowWebViewEngine) Shadow.extract(w)).isLoading();
        });
        return barcelona();
    }

    @Test
    public void barcelonaShowsTheChosenPageInItsDialogUntilVolver() throws Exception {
        // read is used instead of open because this service shows its site in a dialog and stays
        // on the reader screen.
        read(R.id.svcAytoBarna, R.id.myAYTOBARNAButton01);
        Dialog[] dialog = {barcelona("dadesPadroAc")};
        ShadowWebViewEngine engine = Shadow.extract(dialog[0].findViewById(R.id.mainwebview));
        assertTrue(engine.getPage(), engine.getPage().contains("Dades de residència") && engine.getPage().contains(WHO));
        assertEquals(R.id.nav_readerfragment, Screens.destination(a));
        ((WebView) dialog[0].findViewById(R.id.mainwebview)).loadUrl("https://www.zaragoza.es/seaV2Ciudadano/inicio.faces");
        Screens.idle();
        settle(engine::isLoading);
        assertTrue(engine.getPage(), engine.getPage().contains("Acceso sin certificado electrónico"));   // another entity's site
        // Volver closes the dialog and must lead to the success screen once the reader screen is
        // left.
        dialog[0].findViewById(R.id.btnVolver).performClick();
        settle(() -> Screens.destination(a) == R.id.nav_readerfragment);
        assertTrue(!dialog[0].isShowing());
        assertEquals(R.id.nav_success, Screens.destination(a));
    }

    @Test
    public void barcelonaWhoseKeyCannotSignShowsTheSessionExpiredPage() throws Exception {
        read(R.id.svcAytoBarna, R.id.myAYTOBARNAButton01);
        // the main thread one task at a time, until the dialog shows with its first page still to load
        for (int i = 0; i < 2000 && barcelona() == null; i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle())
                Thread.sleep(10);
            else
                shadowOf(Looper.getMainLooper()).runOneTask();
        }
        dnie.remove();   // before the key signs the page's handshake
        // Without the card the first page fails and the dialog lands on incorrectlogin. Volver
        // there must lead to the exception screen, not to success.
        barcelona("incorrectlogin").findViewById(R.id.btnVolver).performClick();
        settle(() -> Screens.destination(a) == R.id.nav_readerfragment);
        assertEquals(R.id.nav_exception, Screens.destination(a));
        assertEquals(a.getString(R.string.result_nok_sessionexpired),
                ((android.widget.TextView) a.findViewById(R.id.CriticalExceptionText2)).getText().toString());
    }

    @Test
    public void aSecondFuenlabradaVolanteIsSavedBesideTheFirst() throws Exception {
        open(R.id.svcAytoFuenlabrada, R.id.myAYTOFUENLABRADAButton03);
        submit("#volante");
        // The second download must not overwrite the first; the second file gets the (1) suffix
        // before the extension.
        follow("/padron/descarga");
        follow("/padron/descarga");
        File downloads = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
        assertTrue(java.util.Arrays.toString(downloads.list()), new File(downloads, "Solicitud_AytoFuenlabrada.pdf").exists()
                && new File(downloads, "Solicitud_AytoFuenlabrada(1).pdf").exists());
    }
}
