package com.torsanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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

    private static final String NIF = "99999999R";
    private Reader r;
    private String down;

    @Before
    public void setUp() throws Exception {
        r = new Reader();
    }

    @After
    public void siteUp() {
        if (down != null)
            HostServer.setDown(down, false);
    }

    /** Runs an operation (reading the card the first time) and checks it reaches its result. */
    private void reaches(int tile, int button, String pdf) throws Exception {
        r.launch(tile, button);
        int to = TorsaNor.IsUserLoggedIn() ? r.result(null) : r.withCard();
        File dir = new File(r.a.getDir("AdminE_PDF", 0), "Descargados");
        String why = to == R.id.nav_exception ? Screens.shown(r.a).getArguments().getString("ErrorReceived") : Arrays.toString(dir.list());
        if (pdf == null) {
            assertEquals(why, R.id.nav_webview, to);
            String html = Screens.shown(r.a).getArguments().getString("htmlString");
            assertTrue(html, html.contains(NIF));
        } else {
            assertEquals(why, R.id.nav_success, to);
            assertTrue(why, new File(dir, pdf).exists());
            try (PDDocument d = PDDocument.load(new File(dir, pdf))) {
                assertTrue(new PDFTextStripper().getText(d).contains(NIF.substring(0, 8)));
            }
            Intent viewer = shadowOf(r.a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        }
        r.back();
    }

    /** With the site down (host) or as it answers, the operation ends on the error screen with the message. */
    private void fails(int tile, int button, String host, String message) throws Exception {
        if ((down = host) != null)
            HostServer.setDown(host, true);
        r.launch(tile, button);
        assertEquals(R.id.nav_exception, r.result(null));
        String shown = Screens.shown(r.a).getArguments().getString("ErrorReceived");
        assertTrue(shown, shown.startsWith(message));
    }

    private static final String NO_ANSWER = "Error en la conexión con el servidor";

    @Test
    public void aeat() throws Exception {
        reaches(R.id.svcAeat, R.id.myAEATButton22, null);
        reaches(R.id.svcAeat, R.id.myAEATButton09, "x");
        fails(R.id.svcAeat, R.id.myAEATButton21, "www1.agenciatributaria.gob.es", NO_ANSWER);
    }

    @Test
    public void segSocial() throws Exception {
        reaches(R.id.svcSedeSS, R.id.mySegSocButton01, "x");
        reaches(R.id.svcSedeSS, R.id.mySegSocButton06, null);
        fails(R.id.svcSedeSS, R.id.mySegSocButton03, "w2.seg-social.es", NO_ANSWER);
    }

    @Test
    public void tuss() throws Exception {
        reaches(R.id.svcTuss, R.id.myTussButton01, null);
        reaches(R.id.svcTuss, R.id.myTussButton04, "x");
        fails(R.id.svcTuss, R.id.myTussButton02, "sede-tu.seg-social.gob.es", NO_ANSWER);
    }

    @Test
    public void catastro() throws Exception {
        reaches(R.id.svcCatastro, R.id.myCatastroButton01, null);
        reaches(R.id.svcCatastro, R.id.myCatastroButton03, "x");
        fails(R.id.svcCatastro, R.id.myCatastroButton02, "www.sedecatastro.gob.es", NO_ANSWER);
    }

    @Test
    public void sepe() throws Exception {
        reaches(R.id.svcSepe, R.id.mySepeButton01, "SEPE_CertSituacion_" + NIF + ".pdf");
        reaches(R.id.svcSepe, R.id.mySepeButton02, "x");
        fails(R.id.svcSepe, R.id.mySepeButton06, "sede.sepe.gob.es", NO_ANSWER);
    }

    @Test
    public void ine() throws Exception {
        reaches(R.id.svcINE, R.id.myIneButton01, "x");
        reaches(R.id.svcINE, R.id.myIneButton03, null);
        fails(R.id.svcINE, R.id.myIneButton02, "sede.ine.gob.es", NO_ANSWER);
    }

    @Test
    public void miCarpeta() throws Exception {
        reaches(R.id.svcMiCarpeta, R.id.myMICARPETAButton01, null);
        reaches(R.id.svcMiCarpeta, R.id.myMICARPETAButton02, "x");
        fails(R.id.svcMiCarpeta, R.id.myMICARPETAButton04, "sede.administracion.gob.es", NO_ANSWER);
    }

    @Test
    public void justicia() throws Exception {
        reaches(R.id.svcJusticia, R.id.myJUSTICIAButton01, null);
        fails(R.id.svcJusticia, R.id.myJUSTICIAButton01, "sede.mjusticia.gob.es", NO_ANSWER);
    }

    @Test
    public void covid() throws Exception {
        reaches(R.id.svcSanidadCovid, R.id.mySANIDADCOVIDButton01, null);
        fails(R.id.svcSanidadCovid, R.id.mySANIDADCOVIDButton01, "cvd.sanidad.gob.es", NO_ANSWER);
    }

    @Test
    public void camSalud() throws Exception {
        reaches(R.id.svcCAM, R.id.myCAMSALUDButton02, "x");
        reaches(R.id.svcCAM, R.id.myCAMSALUDButton05, "x");
        fails(R.id.svcCAM, R.id.myCAMSALUDButton03, "www.carpetavirtual.sanidadmadrid.org", NO_ANSWER);
    }

    @Test
    public void aytoMadrid() throws Exception {
        r.click(R.id.svcAdminLocal_txt);
        reaches(R.id.svcAytoMadrid, R.id.myAYTOMADRIDButton01, null);
        reaches(R.id.svcAytoMadrid, R.id.myAYTOMADRIDButton02, null);
        fails(R.id.svcAytoMadrid, R.id.myAYTOMADRIDButton03, "sede.madrid.es", NO_ANSWER);
    }
}
