/*
 * Runs each entity's operations end to end through the Reader helper: launch from the hub, present
 * the virtual card over simulated NFC, and wait for the result screen. The reached helper accepts
 * either a web page containing the citizen's NIF or exactly one saved PDF whose name matches a
 * pattern and whose text holds the NIF. It then goes back to the hub. The fails helper can mark a
 * host down through HostServer and expects the error screen with a given message prefix. The field
 * down remembers that host so siteUp brings it back after the test. Once one operation has logged
 * the user in, later ones in the same test skip the card.
 */
package com.torsanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import com.torsanor.host.HostServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/**
 * Each replacement site from its entity page through the reader with the virtual card: two
 * operations reach their result with the citizen in it (the second without the card, on the
 * site's kept session), then one error path shows its message.
 */
@RunWith(RobolectricTestRunner.class)
public class GovSitesTest {

    /**
     * The identifier the results must contain; the PDF check uses only its first 8 characters.
     */
    private static final String NIF = "99999999R";
    /**
     * A new Reader is built for every test, so each test starts from fresh state.
     */
    private Reader r;
    /**
     * The host taken down by the current test, or null if none was.
     */
    private String down;
    private String html;    // the last result page

    @Before
    public void setUp() throws Exception {
        // Reader resets shared state, starts the sites, stores the card's CAN and opens the hub,
        // so each test starts logged out.
        r = new Reader();
    }

    @After
    public void siteUp() {
        // setDown is a static call, so without this step a host taken down here could stay down
        // for later tests, whether this test passed or failed.
        if (down != null)
            HostServer.setDown(down, false);
    }

    /** Runs an operation (reading the card the first time) and checks it reaches its result: a page, or the PDF named pdf (a pattern). */
    private void reaches(int tile, int button, String pdf) throws Exception {
        r.launch(tile, button);
        // If an earlier operation left the user logged in, this one only waits for its result;
        // otherwise it goes through the card choice and card read.
        reached(TorsaNor.IsUserLoggedIn() ? r.result(null) : r.withCard(), pdf);
    }

    private void reached(int to, String pdf) throws Exception {
        // Downloaded PDFs are looked for in this private application directory.
        File dir = new File(r.a.getDir("AdminE_PDF", 0), "Descargados");
        // The failure message for the assertions below: the error text if the operation ended on
        // the error screen, otherwise the directory listing, so a failure shows why.
        String why = to == R.id.nav_exception ? Screens.shown(r.a).getArguments().getString("ErrorReceived") : Arrays.toString(dir.list());
        if (pdf == null) {
            assertEquals(why, R.id.nav_webview, to);
            html = Screens.shown(r.a).getArguments().getString("htmlString");
            // The page is kept in html so registered() can inspect it afterwards.
            assertTrue(html, html.contains(NIF));
        } else {
            assertEquals(why, R.id.nav_success, to);
            // Exactly one file must match the pattern, so a second match from an earlier save also
            // fails the test.
            String[] saved = dir.list((d, name) -> name.matches(pdf));
            assertEquals(why, 1, saved.length);
            try (PDDocument d = PDDocument.load(new File(dir, saved[0]))) {
                // PDFBox extracts the document's text, and only the first eight characters of the
                // NIF are looked for in it.
                assertTrue(new PDFTextStripper().getText(d).contains(NIF.substring(0, 8)));
            }
            // A PDF result also starts a viewer activity with ACTION_VIEW, which Robolectric
            // records instead of launching.
            Intent viewer = shadowOf(r.a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        }
        // Returns to the hub so the next reaches call starts from there.
        r.back();
    }

    /** With the site down (host) or as it answers, the operation ends on the error screen with the message. */
    private void fails(int tile, int button, String host, String message) throws Exception {
        // The assignment records the host for siteUp; a null host leaves the site up, so the error
        // must come from how the site answers.
        if ((down = host) != null)
            HostServer.setDown(host, true);
        r.launch(tile, button);
        // No PIN is passed, so result fails if a PIN dialog appears.
        assertEquals(R.id.nav_exception, r.result(null));
        String shown = Screens.shown(r.a).getArguments().getString("ErrorReceived");
        // Only the prefix is compared, so any detail after the message does not matter.
        assertTrue(shown, shown.startsWith(message));
    }

    /**
     * The start of the error text expected when a site gives no answer.
     */
    private static final String NO_ANSWER = "Error en la conexión con el servidor";

    @Test
    public void aeat() throws Exception {
        // Each entity test follows the same pattern: two operations that succeed, the first
        // reading the card, then one that fails with its host down.
        reaches(R.id.svcAeat, R.id.myAEATButton22, null);
        reaches(R.id.svcAeat, R.id.myAEATButton09, null);
        fails(R.id.svcAeat, R.id.myAEATButton21, "www1.agenciatributaria.gob.es", NO_ANSWER);
    }

    @Test
    public void segSocial() throws Exception {
        reaches(R.id.svcSedeSS, R.id.mySegSocButton01, "VidaLaboral_\\d{8}_\\d{6}\\.pdf");
        reaches(R.id.svcSedeSS, R.id.mySegSocButton04, "CertCorrientePagos_\\d{8}_\\d{6}\\.pdf");
        fails(R.id.svcSedeSS, R.id.mySegSocButton03, "w2.seg-social.es", NO_ANSWER);
    }

    @Test
    public void tuss() throws Exception {
        reaches(R.id.svcTuss, R.id.myTussButton01, null);
        reaches(R.id.svcTuss, R.id.myTussButton04, "TarjetaSanitaria\\.pdf");
        fails(R.id.svcTuss, R.id.myTussButton02, "sede-tu.seg-social.gob.es", NO_ANSWER);
    }

    @Test
    public void catastro() throws Exception {
        reaches(R.id.svcCatastro, R.id.myCatastroButton01, null);
        reaches(R.id.svcCatastro, R.id.myCatastroButton03, "CertCat_" + NIF + "_CL_MAYOR_1.*\\.pdf");
        fails(R.id.svcCatastro, R.id.myCatastroButton02, "www.sedecatastro.gob.es", NO_ANSWER);
    }

    @Test
    public void sepe() throws Exception {
        reaches(R.id.svcSepe, R.id.mySepeButton01, "SEPE_CertSituacion_" + NIF + "\\.pdf");
        reaches(R.id.svcSepe, R.id.mySepeButton02, "SEPE_CertPrestActual_" + NIF + "\\.pdf");
        fails(R.id.svcSepe, R.id.mySepeButton06, "sede.sepe.gob.es", NO_ANSWER);
    }

    @Test
    public void ine() throws Exception {
        reaches(R.id.svcINE, R.id.myIneButton01, "INE_DatosCensales_" + NIF + "\\.pdf");
        reaches(R.id.svcINE, R.id.myIneButton03, "INE_PadronPERE_" + NIF + "\\.pdf");
        fails(R.id.svcINE, R.id.myIneButton02, "sede.ine.gob.es", NO_ANSWER);
    }

    @Test
    public void miCarpeta() throws Exception {
        reaches(R.id.svcMiCarpeta, R.id.myMICARPETAButton01, null);
        reaches(R.id.svcMiCarpeta, R.id.myMICARPETAButton02, "JustificantePenales_" + NIF + "\\.pdf");
        fails(R.id.svcMiCarpeta, R.id.myMICARPETAButton04, "sede.administracion.gob.es", NO_ANSWER);
    }

    @Test
    public void justicia() throws Exception {
        reaches(R.id.svcJusticia, R.id.myJUSTICIAButton01, null);
        registered("MADRID (MADRID)", "01/01/1980");             // the birth: the card's place and date
        r.launch(R.id.svcJusticia, R.id.myJUSTICIAButton02);    // the marriage: its date and place first
        ((EditText) r.a.findViewById(R.id.etPlannedDate)).setText("14/02/2010");
        ((Spinner) r.a.findViewById(R.id.provSpinner)).setSelection(51);
        // Idled after the province so the municipality spinner is refilled for province 51 before
        // its position 1 is chosen.
        Screens.idle();
        ((Spinner) r.a.findViewById(R.id.municSpinner)).setSelection(1);
        Screens.idle();
        r.click(R.id.btnAceptar);
        // Accepting the form goes to the reader; the user is already logged in, so result waits
        // without a card.
        reached(r.result(null), null);
        // The marriage registration must carry the typed date and the place chosen through the two
        // spinners.
        registered("CALATAYUD (ZARAGOZA)", "14/02/2010");
        // The failure runs last, after both successes, with the justice host down.
        fails(R.id.svcJusticia, R.id.myJUSTICIAButton01, "sede.mjusticia.gob.es", NO_ANSWER);
    }

    /** The COVID request's data: region, full schedule, e-mail and phone, the conditions accepted. */
    private void covidForm() {
        ((Spinner) r.a.findViewById(R.id.ccaaSpinner)).setSelection(4);
        // Lets the region spinner's selection listener run before the full-schedule box is
        // clicked.
        Screens.idle();
        r.click(R.id.covid_pautacompleta);
        ViewPager pager = r.a.findViewById(R.id.pager);
        // Each page's continue button is taken from that page's own view, because the buttons
        // share an id.
        pager.getChildAt(0).findViewById(R.id.llBtnContinuar).performClick();
        Screens.idle();
        ((EditText) r.a.findViewById(R.id.et_covid_email)).setText("carmen@example.es");
        ((EditText) r.a.findViewById(R.id.et_covid_tlf)).setText("600000000");
        pager.getChildAt(1).findViewById(R.id.llBtnContinuar).performClick();
        Screens.idle();
        pager.getChildAt(2).findViewById(R.id.llBtnAceptarCondiciones).performClick();
        Screens.idle();
    }

    /** The last result page holds the site's registration of the request, with its place and date. */
    private void registered(String place, String date) {
        // All three texts must appear in the last result page, so a reached() call must come first
        // to set html.
        assertTrue(html, html.contains("Su solicitud se ha registrado") && html.contains(place) && html.contains(date));
    }

    /** One operation (1522 is the web view's, left to it): the request registered, then no answer. */
    @Test
    public void covid() throws Exception {
        // This operation opens its form after the card choice and reads the card only afterwards,
        // so the two steps of withCard are split around covidForm.
        r.launch(R.id.svcSanidadCovid, R.id.mySANIDADCOVIDButton01);
        r.chooseCardAndPin();
        covidForm();
        // The card read leads straight to the success screen, with no web page to inspect.
        assertEquals(R.id.nav_success, r.readCard());
        r.back();
        // Assigned to down as well, so siteUp brings this host back up.
        HostServer.setDown(down = "cvd.sanidad.gob.es", true);
        r.launch(R.id.svcSanidadCovid, R.id.mySANIDADCOVIDButton01);
        // The user is now logged in, so the second attempt goes from the hub to the form without a
        // certificate choice.
        covidForm();
        assertEquals(R.id.nav_exception, r.result(null));
        assertTrue(Screens.shown(r.a).getArguments().getString("ErrorReceived").startsWith(NO_ANSWER));
    }

    @Test
    public void camSalud() throws Exception {
        reaches(R.id.svcCAM, R.id.myCAMSALUDButton02, "CamSalud_Alergias\\.pdf");
        reaches(R.id.svcCAM, R.id.myCAMSALUDButton05, "CamSalud_Vacunas\\.pdf");
        fails(R.id.svcCAM, R.id.myCAMSALUDButton03, "www.carpetavirtual.sanidadmadrid.org", NO_ANSWER);
    }

    @Test
    public void aytoMadrid() throws Exception {
        // This tile is used only after the local-administration header has been clicked.
        r.click(R.id.svcAdminLocal_txt);
        reaches(R.id.svcAytoMadrid, R.id.myAYTOMADRIDButton01, null);
        reaches(R.id.svcAytoMadrid, R.id.myAYTOMADRIDButton02, null);
        fails(R.id.svcAytoMadrid, R.id.myAYTOMADRIDButton03, "sede.madrid.es", NO_ANSWER);
    }

    /** A card holder born in 1940: the birth request carries that year (the card says "40"), not 2040. */
    @Test
    public void justiciaBirthOfACitizenBornIn1940() throws Exception {
        // Builds a second citizen in a temporary directory: a copy of the photo plus the same
        // properties with only the birth date changed.
        java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("citizen");
        java.nio.file.Files.copy(java.nio.file.Paths.get("stubs/host/photo.jp2"), dir.resolve("photo.jp2"));
        java.util.Properties c = new java.util.Properties();
        // Copies every property of the default citizen before overriding birthDate, so everything
        // else stays the same.
        c.putAll(r.dnie.citizen);
        c.setProperty("birthDate", "1940-05-20");
        try (java.io.Writer w = java.nio.file.Files.newBufferedWriter(dir.resolve("citizen.properties"))) {
            c.store(w, null);
        }
        // A separate virtual card built from the edited properties file.
        com.torsanor.host.VirtualDnie older = new com.torsanor.host.VirtualDnie(dir.resolve("citizen.properties").toString());
        r.launch(R.id.svcJusticia, R.id.myJUSTICIAButton01);
        r.chooseCardAndPin();
        // The card is presented by hand instead of through readCard, because readCard always
        // presents the Reader's own card.
        r.click(R.id.llBtnComenzar);
        shadowOf(android.nfc.NfcAdapter.getDefaultAdapter(r.a)).dispatchTagDiscovered(com.torsanor.host.VirtualDnie.present(older));
        reached(r.result(null), null);
        // Same birthplace as the default citizen, since only the birth date was changed.
        registered("MADRID (MADRID)", "20/05/1940");
    }
}
