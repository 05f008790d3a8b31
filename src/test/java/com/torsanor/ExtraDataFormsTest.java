/*
 * Checks the forms that collect extra data before certain services run. Each test opens a form
 * from the hub, fills its fields and accepts it. It then reads SharedPreferences for the keys the
 * service reads, and checks that the service type was set and that navigation reached the reader.
 * The marriage and period forms are single pages. The software-certificate form stores trimmed,
 * upper-cased text, and the COVID form is a three-page ViewPager walked with each page's continue
 * button. The last test checks that the COVID region is restored from its own stored position.
 */
package com.torsanor;

import static com.torsanor.Screens.app;
import static com.torsanor.Screens.destination;
import static com.torsanor.Screens.idle;
import static com.torsanor.Screens.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The forms that ask for the data a service needs: they keep it where that service reads it. */
@RunWith(RobolectricTestRunner.class)
public class ExtraDataFormsTest {

    /**
     * Reopened before each test through openHub, so every test starts on a logged-in hub.
     */
    private WidgetDNIeMainActivity a;

    @Before
    public void openHub() {
        Screens.reset();
        a = Screens.start();
        Screens.logIn(a);
    }

    /**
     * Idles after the click so any navigation or save the click posted has run before the next
     * assertion.
     */
    private void click(int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * Sets text only, with no idle, because an EditText's text changes at once.
     */
    private void type(int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Idling lets selection listeners run before the next step, which matters where one spinner's
     * choice feeds another, such as province then municipality.
     */
    private void select(int spinner, int position) {
        ((Spinner) a.findViewById(spinner)).setSelection(position);
        idle();
    }

    @Test
    public void marriageFormKeepsDateAndPlaceForTheJusticeService() {
        click(R.id.svcJusticia);
        click(R.id.myJUSTICIAButton02);
        // This operation does not go straight to the reader: it first opens its own form
        // destination.
        assertEquals(R.id.nav_extradata_matrimonio, destination(a));
        // the word laid over the accept button
        assertEquals("Aceptar", ((TextView) ((ViewGroup) a.findViewById(R.id.btnAceptar).getParent()).getChildAt(1)).getText().toString());
        // Dates are typed as dd/MM/yyyy text and must come back from the preferences exactly as
        // typed.
        type(R.id.etPlannedDate, "14/02/2010");
        select(R.id.provSpinner, 5);
        select(R.id.municSpinner, 2);
        click(R.id.btnAceptar);
        SharedPreferences p = prefs();
        assertEquals("14/02/2010", p.getString("setting_fecha_matrimonio", null));
        // The province is kept three ways: its spinner position (5), the entry at that position in
        // the value array, and the entry in the name array.
        assertEquals(5, p.getInt("setting_catastro_provincia", -1));
        assertEquals(a.getResources().getIntArray(R.array.provincias_minjusticia_value)[5], p.getInt("setting_catastro_provincia_value", -1));
        assertEquals(2, p.getInt("setting_catastro_municipio", -1));
        assertEquals(a.getResources().getStringArray(R.array.provincias_minjusticia)[5], p.getString("setting_catastro_provincia_name", null));
        // Accepting the form is what sets the service type and moves to the reader, so both are
        // checked only after the click.
        assertEquals(WidgetDNIeMainActivity.SERVICIO_MINJUSTICIA_MATRIM, app().getTipoConsulta());
        assertEquals(R.id.nav_readerfragment, destination(a));
    }

    @Test
    public void periodFormKeepsTheDatesTheSepeServiceReads() {
        click(R.id.svcSepe);
        click(R.id.mySepeButton03);
        assertEquals(R.id.nav_extradata_periodo, destination(a));
        // The first label of the period form reads Desde, the label of the start date.
        assertEquals("Desde", ((TextView) a.findViewById(R.id.periodText3)).getText().toString());
        type(R.id.etStartDate, "01/03/2022");
        type(R.id.etEndDate, "31/12/2023");
        click(R.id.btnAceptar);
        // Start and end dates are stored under separate keys, each exactly as typed.
        assertEquals("01/03/2022", prefs().getString("setting_fecha_periodo_start", null));
        assertEquals("31/12/2023", prefs().getString("setting_fecha_periodo_end", null));
        assertEquals(WidgetDNIeMainActivity.SERVICIO_SEPE_CERT_PERIODOS, app().getTipoConsulta());
        assertEquals(R.id.nav_readerfragment, destination(a));
    }

    @Test
    public void softwareCertificateFormKeepsThePersonalDataMiCarpetaReads() {
        // With this static flag set, this operation opens the personal-data form instead of going
        // straight to the reader.
        TorsaNor.bSwCertInUse = true;
        click(R.id.svcMiCarpeta);
        click(R.id.myMICARPETAButton02);
        assertEquals(R.id.nav_sw_extradata, destination(a));
        // The trailing space and lower case check that the stored value is trimmed and
        // upper-cased.
        type(R.id.et_extradataText6, "juan ");
        type(R.id.et_extradataText7, "carmen");
        // The ñ must upper-case to Ñ, so the stored country keeps the letter.
        type(R.id.et_extradataText8, "españa");
        type(R.id.etPlannedDate, "01/01/1980");
        select(R.id.provSpinner, 3);
        // Gender position 0 is stored as the letter F.
        select(R.id.genderSpinner, 0);
        // Records every destination visited after the click, so the check below passes if the
        // reader was reached at any point, whatever screen is current afterwards.
        java.util.List<Integer> shown = new java.util.ArrayList<>();
        a.navController.addOnDestinationChangedListener((c, d, args) -> shown.add(d.getId()));
        click(R.id.btnAceptar);
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(a);
        assertEquals("JUAN", p.getString("setting_nombre_padre", null));
        assertEquals("CARMEN", p.getString("setting_nombre_madre", null));
        assertEquals("ESPAÑA", p.getString("setting_nombre_pais_nacim", null));
        assertEquals("01/01/1980", p.getString("setting_fecha_nacimiento", null));
        assertEquals("F", p.getString("setting_gender", null));
        // The province name is stored upper-cased, taken from the name array at the chosen
        // position 3.
        assertEquals(a.getResources().getStringArray(R.array.provincias_minjusticia)[3].toUpperCase(), p.getString("setting_catastro_provincia_name", null));
        // This static flag records that the software-certificate extra data has been filled in.
        assertTrue(TorsaNor.bSwExtraDataInitialized);
        assertEquals(WidgetDNIeMainActivity.SERVICIO_MICARPETA_PENALES, app().getTipoConsulta());
        assertTrue(shown.contains(R.id.nav_readerfragment));
    }

    @Test
    public void covidPagerWalksItsThreePagesAndKeepsWhatTheCovidServiceReads() {
        click(R.id.svcSanidadCovid);
        click(R.id.mySANIDADCOVIDButton01);
        // The pager opens on its first page.
        assertEquals(R.id.nav_extradata_covid_vp, destination(a));
        ViewPager pager = a.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        select(R.id.ccaaSpinner, 4);
        click(R.id.covid_pautacompleta);
        // Each continue button is looked up inside its own page, since every page uses the same id
        // and a lookup from the activity could find another page's button.
        View page1 = Fragment08_ExtraData_Covid_VP.viewPager.getChildAt(0);
        page1.findViewById(R.id.llBtnContinuar).performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        type(R.id.et_covid_email, "carmen@example.es");
        type(R.id.et_covid_tlf, "600000000");
        pager.getChildAt(1).findViewById(R.id.llBtnContinuar).performClick();
        idle();
        assertEquals(2, pager.getCurrentItem());
        // The third page's accept-conditions button is what stores the data and opens the reader.
        pager.getChildAt(2).findViewById(R.id.llBtnAceptarCondiciones).performClick();
        idle();
        SharedPreferences p = prefs();
        // The region is stored as the entry at spinner position 4 of the values array.
        assertEquals(a.getResources().getIntArray(R.array.comunidades_sanidad_covid_values)[4], p.getInt("setting_covid_comunidad_value", -1));
        assertTrue(p.getBoolean("setting_covid_pautacompleta", false));
        assertTrue(p.getBoolean("setting_covid_tipo_vacu", false));
        assertEquals("carmen@example.es", p.getString("setting_covid_email", null));
        assertEquals("600000000", p.getString("setting_covid_telefono", null));
        // The read defaults to true, so a false result proves the key was written as false.
        assertFalse(p.getBoolean("setting_covid_send2wallet", true));
        assertEquals(R.id.nav_readerfragment, destination(a));
    }

    @Test
    public void covidFormRestoresTheRegionItSavedNotTheCatastroProvince() {
        // Stores a different position under the catastro key, so a form that restored from it
        // would show 7 instead of the 3 saved below.
        prefs().edit().putInt("setting_catastro_provincia", 7).apply();
        // Opens the single-page COVID form directly, without going through the hub.
        a.navController.navigate(R.id.nav_extradata_covid);
        idle();
        select(R.id.ccaaSpinner, 3);
        type(R.id.et_covid_email, "carmen@example.es");
        click(R.id.btnAceptar);
        assertEquals(3, prefs().getInt("setting_covid_comunidad", -1));

        // Opening the form a second time must show the region position saved by the first visit.
        a.navController.navigate(R.id.nav_extradata_covid);
        idle();
        assertEquals(3, ((Spinner) a.findViewById(R.id.ccaaSpinner)).getSelectedItemPosition());
    }
}
