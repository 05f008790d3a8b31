/*
 * Hosts the services home screen: a two-page pager of national and local service fragments, the
 * stored citizen face photo, a login line and an occasional prompt to rate the app. Preferences
 * from one named store set static service flags that other classes can read. The same store also
 * counts how many times the rating prompt has been deferred. Each onResume rebuilds the pager
 * fragments, loads every stored document into the application-wide card holder, and then reads
 * that holder back to draw the face. onStop and onDestroyView undo what onResume set up: the
 * hidden action bar and any open rating dialog.
 */
package com.torsanor;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torsanor.database.CitizenDO;
import com.torsanor.database.CitizenDOStore;
import com.torsanor.jj2000.J2kStreamDecoder;
import com.google.android.material.navigation.NavigationView;

import de.tsenger.androsmex.mrtd.DG11;
import de.tsenger.androsmex.mrtd.DG13;
import de.tsenger.androsmex.mrtd.DG1_Dnie;
import de.tsenger.androsmex.mrtd.DG2;
import de.tsenger.androsmex.mrtd.DG7;
import de.tsenger.androsmex.mrtd.EF_COM;
import de.tsenger.androsmex.mrtd.EF_SOD;

import es.gob.ralmetro.card.CryptoCardException;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class v4FragmentServices extends Fragment {
    private Context myContext = null;
    private ViewGroup rootView = null;

    private Fragment fragmentServsNacional = null;
    private Fragment fragmentServsLocales = null;

    private Typeface fontType = null;
    private Typeface fontTypeBold = null;

    /**
     * Rebuilt on each CargarDocumentos call from every stored document. It is only iterated here;
     * no view in this class is bound to it.
     */
    private ArrayAdapter<CitizenDO> listA = null; // Prepare the DNIe data
    private SharedPreferences sharedPreferences = null;

    /**
     * Filled by CargarDocumentos. The card object it publishes reads these fields at call time, so
     * it sees whatever the last loaded document left in them.
     */
    public DG13 dataGroup13 = null;
    public DG11 dataGroup11 = null;
    public byte[] dataGroup2Bytes = null;
    public DG1_Dnie dataGroup1 = null;

    // Constants: DEFINES
    final public static boolean WIDGET_VERSION_2 = true;

    // Servicios habilitados
    static public boolean bEnableREMEMBERFAQS = false;
    /**
     * These flags are static, so the values from the latest LoadEnabledServices run are shared by
     * all instances and readable without a reference to this fragment.
     */
    static public boolean bEnableREMEMBERCAN = false;
    static public boolean bEnableVOICEONOFF = false;
    static public boolean bEnableLOGINUNICO = false;

    /**
     * Every switch starts false and keeps that value until onCreateView runs LoadEnabledServices.
     */
    static public boolean bEnableSEGS = false;
    static public boolean bEnableTUSS= false;
    static public boolean bEnableCATA = false;
    static public boolean bEnableSEPE = false;
    static public boolean bEnableCAMS = false;
    static public boolean bEnableDGT = false;
    static public boolean bEnableMICA = false;
    static public boolean bEnableAEAT = false;
    static public boolean bEnableJUST = false;
    static public boolean bEnableMADR = false;
    static public boolean bEnableMEC = false;
    static public boolean bEnableBARNA = false;
    static public boolean bEnableMURCIA = false;
    static public boolean bEnableINE = false;
    static public boolean bEnableTarragona = false;
    static public boolean bEnableSabadell = false;
    static public boolean bEnableZaragoza = false;
    static public boolean bEnableFuenla = false;
    static public boolean bEnableLECTURADNIE = false;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    /**
     * Returns a new instance of this fragment with the given arguments.
     */
    public static v4FragmentServices newInstance(String param1, String param2) {
        v4FragmentServices fragment = new v4FragmentServices();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public v4FragmentServices() {
        // Required empty public constructor
    }

    /**
     * Copies switches from the preferences into the static flags, so sharedPreferences must
     * already be open; onCreateView opens it just before calling this. Three of the four
     * app-feature keys default to true when absent, login defaults to false, and the service keys
     * default to false. Seven services are forced false whatever the store holds.
     */
    private void LoadEnabledServices () {
        bEnableREMEMBERFAQS = sharedPreferences.getBoolean("enable_rememberfaqs", true);
        bEnableREMEMBERCAN = sharedPreferences.getBoolean("enable_remembercan", true);
        bEnableLOGINUNICO = sharedPreferences.getBoolean("enable_loginunico", false);
        bEnableVOICEONOFF = sharedPreferences.getBoolean("enable_voiceonoff", true);

        bEnableSEGS = sharedPreferences.getBoolean("enable_segs", false);
        bEnableTUSS = sharedPreferences.getBoolean("enable_tuss", false);
        bEnableCATA = sharedPreferences.getBoolean("enable_cata", false);
        bEnableSEPE = sharedPreferences.getBoolean("enable_sepe", false);
        bEnableCAMS = sharedPreferences.getBoolean("enable_cams", false);
        bEnableDGT = sharedPreferences.getBoolean("enable_dgt", false);
        bEnableMICA = sharedPreferences.getBoolean("enable_mica", false);
        bEnableAEAT = sharedPreferences.getBoolean("enable_aeat", false);
        bEnableJUST = sharedPreferences.getBoolean("enable_just", false);
        bEnableMADR = sharedPreferences.getBoolean("enable_madr", false);
        bEnableMURCIA = sharedPreferences.getBoolean("enable_murc", false);
        bEnableMEC = false;
        bEnableBARNA = false;
        bEnableINE = false;
        bEnableTarragona = false;
        bEnableSabadell = false;
        bEnableZaragoza = false;
        bEnableFuenla = false;
        bEnableLECTURADNIE = sharedPreferences.getBoolean("enable_lect", false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_v4_services, container, false);

        //------------------------------------------------------------------------------------
        myContext = getContext();
        // Mode 0 is MODE_PRIVATE, so this is the same named store that RateFNMTApplication
        // reopens; both handles reach the same preferences.
        sharedPreferences = myContext.getApplicationContext().getSharedPreferences("com.sp.main_preferences", 0);
        //------------------------------------------------------------------------------------
        // Loading Font Face
        fontTypeBold = Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-ExtraBold.ttf");
        fontType = Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-Regular.ttf");

        // Applying font
        ((TextView) rootView.findViewById(R.id.subact_description)).setTypeface(fontTypeBold);
        ((TextView) rootView.findViewById(R.id.descrtext1)).setTypeface(fontType);

        // A failure reading the package version or reaching the activity's toolbar lands in the
        // catch, which hides the version text rather than leaving it blank.
        try{
            String sVersion = "";

            if (rootView.findViewById(R.id.txtVersion) != null) {
                ((TextView) rootView.findViewById(R.id.txtVersion)).setTypeface(fontType);
            }
            PackageInfo pInfo = myContext.getPackageManager().getPackageInfo(myContext.getPackageName(), 0);
            // The version name is appended with no separator, so any spacing has to come from the
            // string resource.
            sVersion = getString(R.string.appwidget_version) + pInfo.versionName;
            ((TextView) rootView.findViewById(R.id.txtVersion)).setText(sVersion);

            // Adjust action bar
            Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
            if (toolbar != null)
                toolbar.setTitle(" ");

        } catch (Exception e) {
            e.printStackTrace();
            if (rootView.findViewById(R.id.txtVersion) != null)
                rootView.findViewById(R.id.txtVersion).setVisibility(View.GONE);
        }

        // Runs last so the flags are filled before onResume builds the pager.
        LoadEnabledServices();
        return rootView;
    }

    /**
     * Static accessors used by the pager adapter. They return whatever onResume created last, or
     * null before the first onResume.
     */
    static public Fragment getNationalFragment(v4FragmentServices v4servs) {
        return v4servs.fragmentServsNacional;
    }
    static public Fragment getLocalFragment(v4FragmentServices v4servs) {
        return v4servs.fragmentServsLocales;
    }

    @Override
    public void onResume () {
        super.onResume();

        // New child fragments are made on every resume, before the adapter that hands them out is
        // built. getItem returns these fields, so they must already be set when the pager asks for
        // pages.
        fragmentServsNacional = new Fragment01_Servicios_Nacionales();
        fragmentServsLocales = new Fragment01_Servicios_Locales();

        ImageView  imgCulture = rootView.findViewById(R.id.CITIZEN_circle_face);

        try {
            MyServicesPagerAdapter adapter = new MyServicesPagerAdapter(getChildFragmentManager());
            ViewPager pager = (ViewPager) rootView.findViewById(R.id.pager);
            pager.setAdapter(adapter);
            // With only two pages, a limit of 2 keeps both pages alive once created.
            pager.setOffscreenPageLimit(2);
            pager.setCurrentItem(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(myContext, R.color.transparent)));

        MrtdCard m_mrtdCardInfo = null;

        // This must run before the holder is read back, because it is what publishes the stored
        // document as the card info.
        CargarDocumentos(); // Prepare current DNIe data

        // Recuperamos los datos de cualquier documento disponible
        m_mrtdCardInfo = ((MyAppWidgetDNIe)myContext.getApplicationContext()).getMrtdCardInfo();

        // With nothing stored and nothing published elsewhere, the holder can be null and the face
        // view keeps its layout default.
        if (m_mrtdCardInfo != null) {
            DG2 dg2 = null;

            try {
                // Mostramos la cara del usuario
                dg2 = m_mrtdCardInfo.getDataGroup2();
                // The photo is drawn only while the main activity's profile-remember flag is on.
                if (dg2 != null && WidgetDNIeMainActivity.bEnableREMEMBERPROFILE) {
                    J2kStreamDecoder decoder = new J2kStreamDecoder();
                    loadedImage = decoder.decode(new ByteArrayInputStream(dg2.getImageBytes()));
                    if (loadedImage != null) {
                        // Scales to 200 pixels wide and keeps the aspect ratio, with integer
                        // division truncating. For example, a 400 by 500 image gives 500 * 200 /
                        // 400 = 250, so the result is 200 by 250.
                        int imgHeight = (int)((loadedImage.getHeight() * 200) / loadedImage.getWidth());
                        loadedImage = Bitmap.createScaledBitmap(loadedImage, 200, imgHeight, false);
                    }
                    else {
                        // When the J2k decoder returns null, the platform decoder tries the same
                        // bytes. If the J2k decoder throws instead, this fallback is skipped and
                        // the exception goes straight to the catch.
                        InputStream inputStream = new ByteArrayInputStream(dg2.getImageBytes());
                        loadedImage = BitmapFactory.decodeStream(inputStream);
                    }

                    if (loadedImage != null) {
                        imgCulture.setImageBitmap(loadedImage);
                        // Cleared once the view holds the bitmap, so the fragment keeps no
                        // reference of its own.
                        loadedImage = null;
                    }
                    else {
                        // Both decoders failed, so a placeholder face is shown.
                        imgCulture.setImageResource(R.drawable.noface);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (TorsaNor.IsUserLoggedIn()) {
            // The drawer item at index 8 is enabled only for a logged-in user. This expects the
            // drawer menu to have at least nine items.
            MenuItem nav_userdni = ((NavigationView) getActivity().findViewById(R.id.nav_view)).getMenu().getItem(8);
            nav_userdni.setEnabled(true);

            String sSubTitle = "";
            String[] appData = ((MyAppWidgetDNIe)myContext.getApplicationContext()).getUserData();

            // Expects at least two entries; for example, {"A", "B"} is shown as A (B).
            sSubTitle = appData[0] + " (" + appData[1] + ")";

            ((TextView) rootView.findViewById(R.id.appwidget_text)).setText(sSubTitle);
            ((TextView) rootView.findViewById(R.id.appwidget_text)).setTypeface(fontTypeBold);
            ((TextView) rootView.findViewById(R.id.appwidget_text)).setTextColor(Color.DKGRAY);
        }
        else {
            MenuItem nav_userdni = ((NavigationView) getActivity().findViewById(R.id.nav_view)).getMenu().getItem(8);
            nav_userdni.setEnabled(false);

            ((TextView) rootView.findViewById(R.id.appwidget_text)).setText(getString(R.string.appwidget_user_notlogged));
            ((TextView) rootView.findViewById(R.id.appwidget_text)).setTypeface(fontTypeBold);
            ((TextView) rootView.findViewById(R.id.appwidget_text)).setTextColor(Color.LTGRAY);
        }

        // The prompt is considered only when the user has not opted out and the last action
        // succeeded. RateFNMTApplication then applies its own deferral counter.
        if (!sharedPreferences.getBoolean("bAlreadyRatedApp", false) && TorsaNor.bLastActionSuccessfull)
            RateFNMTApplication();
    }

    @Override
    public void onStop() {
        // Restores the action bar that onResume hid, so other screens of the activity have it
        // again.
        super.onStop();
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
    }

    @Override
    public void onDestroyView() {
        // A dialog still open when the view goes away would outlive its fragment. Dismissing it
        // and clearing the field releases it.
        if (rateDialog != null && rateDialog.isShowing())
            rateDialog.dismiss();
        rateDialog = null;
        super.onDestroyView();
    }

    /**
     * Has two fixed pages: 0 is national and 1 is local. getItem does not create fragments; it
     * returns the outer fragment's fields, so the same instances come back until the next
     * onResume.
     */
    public class MyServicesPagerAdapter extends FragmentStatePagerAdapter {

        public MyServicesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return getNationalFragment(v4FragmentServices.this);
                case 1:
                    return getLocalFragment(v4FragmentServices.this);
                default:
                    // The pager never asks for other positions because getCount is 2.
                    return null;
            }
        }
    }

    /**
     * Holds the decoded face only while onResume is running.
     */
    private Bitmap loadedImage = null;
    /**
     * Kept so onDestroyView can dismiss the dialog if the view is torn down while it is open.
     */
    private Dialog rateDialog = null;

    private void CargarDocumentos()
    {
        // Walks every stored document in order and, for each one, decodes its data groups into the
        // fields and publishes a card object to the application. Each pass replaces the published
        // card, so the last document wins. A data group missing from a later document leaves the
        // earlier document's value in the field. An empty store leaves both the fields and the
        // published card untouched.
        CitizenDOStore store = new CitizenDOStore(getActivity());
        listA = new ArrayAdapter<CitizenDO>(myContext, android.R.layout.simple_list_item_1, store.getAll());

        // Prepare the DNIe data
        if (listA.getCount() > 0) {
            for (int iCount = 0; iCount < listA.getCount(); iCount++)
            {
                CitizenDO cd = listA.getItem(iCount);
                try {
                    // Obtener los DG de cada documento registrado
                    if (cd != null) {
                        byte[] b1 = cd.getDG1();
                        if (b1 != null) {
                            dataGroup1 = new DG1_Dnie(b1);
                        }
                        byte[] b2 = cd.getDG2();
                        if (b2 != null) {
                            dataGroup2Bytes = b2;
                        }
                        byte[] b11 = cd.getDG11();
                        if (b11 != null) {
                            dataGroup11 = new DG11(b11);
                        }
                        byte[] b13 = cd.getDG13();
                        if (b13 != null) {
                            dataGroup13 = new DG13(b13);
                        }

                        // Built over the fields rather than over copies, so the getters read the
                        // fields at call time. DG2 is parsed from the raw bytes on each call and
                        // comes back null if parsing throws IOException. DG7, SOD and COM always
                        // return null.
                        MrtdCard testMrtd = new MrtdCard() {
                            @Override
                            public DG1_Dnie getDataGroup1() throws CryptoCardException {
                                return dataGroup1;
                            }

                            @Override
                            public DG2 getDataGroup2() throws CryptoCardException {
                                try {
                                    return new DG2(dataGroup2Bytes);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }

                            @Override
                            public DG7 getDataGroup7() throws CryptoCardException {
                                return null;
                            }

                            @Override
                            public DG11 getDataGroup11 () throws CryptoCardException {
                                return dataGroup11;
                            }

                            @Override
                            public DG13 getDataGroup13 () throws CryptoCardException {
                                return dataGroup13;
                            }

                            @Override
                            public EF_SOD getEFSOD() throws CryptoCardException {
                                return null;
                            }

                            @Override
                            public EF_COM getEFCOM() throws CryptoCardException {
                                return null;
                            }
                        };

                        ((MyAppWidgetDNIe)myContext.getApplicationContext()).setMrtdCardInfo(testMrtd);
                    }
                }
                catch (Exception e2) {
                    // A failure on one document is printed and the loop moves on to the next one.
                    e2.printStackTrace();
                }
            }
        }
    }

    private void updateLoggedSvc() {
        // Scans the first 20 site ids for LECTURADNIE and sets the verification icon. It uses the
        // _pr drawable when at least one HTTP client is held and no software certificate is in
        // use, and the plain drawable otherwise. sitesID must have at least 20 values.
        Fragment03_DNIeReaderOperations.sitesID [] poll = Fragment03_DNIeReaderOperations.sitesID.values();
        for (int iCount = 0; iCount < 20; iCount++) {

            if (poll[iCount].ordinal() == Fragment03_DNIeReaderOperations.sitesID.LECTURADNIE.ordinal()) {
                if ((!MyAppWidgetDNIe.m_httpClients.isEmpty()) && (!TorsaNor.bSwCertInUse)) {
                    ((ImageView) rootView.findViewById(R.id.svcDNIEVERIFICATION)).setImageResource(R.drawable.xmlitem_lecturadnie_pr);            }
                else
                    ((ImageView) rootView.findViewById(R.id.svcDNIEVERIFICATION)).setImageResource(R.drawable.xmlitem_lecturadnie);
            }
        }
    }

    /**
     * Button handler that moves the pager to the local page (position 1), matching the adapter's
     * order; the next handler moves it to the national page (0).
     */
    public void ExecuteOption_AdminLocal(View v) {
        ViewPager mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
        mViewPager.setCurrentItem(1);
    }
    public void ExecuteOption_AdminNacional(View v) {
        ViewPager mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
        mViewPager.setCurrentItem(0);
    }

    private void RateFNMTApplication()
    {
        // The counter stored under iAttempts2RateApp is either -1 (never ask again) or the number
        // of deferred calls. Calls that find a value below 5 only increment it. The call that
        // finds 5 resets it to 0 and shows the dialog. Starting from 0, the first five calls store
        // 1 through 5 and the sixth call shows the prompt.
        int iAttempts2RateApp = sharedPreferences.getInt("iAttempts2RateApp", 0);

        if (iAttempts2RateApp == -1) // Already rated
            return;

        // This is the same store as sharedPreferences, since the name and the private mode match.
        SharedPreferences appPrefs = myContext.getApplicationContext().getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appPrefs.edit();

        if (iAttempts2RateApp < 5) {
            editor.putInt("iAttempts2RateApp", iAttempts2RateApp + 1);
            editor.apply();
            return;
        }
        else {
            editor.putInt("iAttempts2RateApp", 0);
            editor.apply();
        }

        Dialog dlg = new Dialog(myContext, R.style.Theme_TransparentBlack);
        // Stored so onDestroyView can close the dialog.
        rateDialog = dlg;

        ImageButton btnMiGPAceptar = null, btnMiGPSiguiente = null;

        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setCancelable(false);
        dlg.setContentView(R.layout.rate_app);
        dlg.setCancelable(false);

        if (dlg.getWindow() != null) {
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        dlg.show();

        ToggleButton btnNeverAgain = dlg.findViewById(R.id.check_neveragain_btn);
        // Gives the toggle a fixed id in place of the one from its layout.
        btnNeverAgain.setId(0xFFF7);
        btnNeverAgain.setChecked(false);
        // Writes the toggle state to bAlreadyRatedApp on every click, so unchecking undoes an
        // earlier check. While the value is true, onResume stops calling this method.
        btnNeverAgain.setOnClickListener(v -> {
            SharedPreferences appPrefs1 = sharedPreferences;
            SharedPreferences.Editor editor1 = appPrefs1.edit();

            editor1.putBoolean("bAlreadyRatedApp", btnNeverAgain.isChecked());

            editor1.apply();
        });

        // Applying font
        ((TextView) (dlg.findViewById(R.id.descrtext0))).setTypeface(fontTypeBold);
        ((TextView) (dlg.findViewById(R.id.subact_title))).setTypeface(fontTypeBold);
        ((TextView) (dlg.findViewById(R.id.subact_description))).setTypeface(fontType);
        ((TextView) (dlg.findViewById(R.id.subact_description2))).setTypeface(fontType);
        ((TextView) (dlg.findViewById(R.id.check_neveragain_txt))).setTypeface(fontType);

        btnMiGPSiguiente = dlg.findViewById(R.id.btnMasTarde);
        // btnMasTarde closes the dialog and keeps the counter at 0, so the prompt comes back on
        // the sixth qualifying resume after this.
        btnMiGPSiguiente.setOnClickListener(v -> {
            dlg.dismiss();
            SharedPreferences appPrefs12 = sharedPreferences;
            SharedPreferences.Editor editor12 = appPrefs12.edit();

            editor12.putInt("iAttempts2RateApp", 0);
            editor12.apply();

        });

        btnMiGPAceptar = dlg.findViewById(R.id.btnVolver);
        // btnVolver closes the dialog. Only when the toggle is checked does it also mark the app
        // rated and set the counter to -1, which makes later calls return at once.
        btnMiGPAceptar.setOnClickListener(v -> {
            dlg.dismiss();

            if (btnNeverAgain.isChecked()) {
                // Nunca más
                SharedPreferences appPrefs13 = sharedPreferences;
                SharedPreferences.Editor editor13 = appPrefs13.edit();

                editor13.putBoolean("bAlreadyRatedApp", true);
                editor13.putInt("iAttempts2RateApp", -1);
                editor13.apply();
            }
        });

        // The local variable is reused for a third button. This one opens the app's store listing
        // through the market scheme.
        btnMiGPAceptar = dlg.findViewById(R.id.btnAceptar);
        btnMiGPAceptar.setOnClickListener(v -> {
            dlg.dismiss();

            Uri uri = Uri.parse("market://details?id=" + myContext.getApplicationContext().getPackageName());
            Intent marketIntent = new Intent(Intent.ACTION_VIEW,uri);
            try {
                PackageManager pm = myContext.getPackageManager();
                // if GP is not installed use default browser...
                final List activities = pm.queryIntentActivities(marketIntent, 0);
                // An empty result means no installed activity handles the market URI, so the
                // store's https web page is used instead.
                boolean isIntentSafe = activities.size() > 0;
                if (!isIntentSafe) {
                    uri = Uri.parse("https://play.google.com/store/apps/details?id=" + myContext.getApplicationContext().getPackageName());
                    marketIntent = new Intent(Intent.ACTION_VIEW,uri);
                }
                // Started for a result, so the answer comes back to this fragment tagged with the
                // RATING_INTENT request code.
                startActivityForResult(marketIntent,WidgetDNIeMainActivity.RATING_INTENT);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        });
    }
}
