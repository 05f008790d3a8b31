/*
 * Shows the national-services tiles and refreshes two kinds of per-tile state each time the
 * fragment resumes. onAttach keeps the context, and onCreateView inflates the tile layout, applies
 * the bold font to three labels and opens the shared preferences. Both update methods rely on
 * rootView and smain being set there. On resume, per-service flags read from preferences dim and
 * disable tiles. Then the first twenty site enum entries are checked against the static client
 * map, and tiles with a non-token session get the checked background. Alpha and clickability come
 * only from the flags, and the background only from the session check.
 */
package com.torsanor;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * Takes no arguments; everything it shows comes from the preferences file and the static client
 * map.
 */
public class Fragment01_Servicios_Nacionales  extends Fragment {

    /**
     * The framework recreates fragments through this no-argument constructor, so it must stay
     * public and empty.
     */
    public Fragment01_Servicios_Nacionales() { }

    /**
     * Set in onAttach and used for the package manager, the font assets and the preferences.
     */
    private Context myContext;

    /**
     * The inflated tile layout, which both update methods search with findViewById; it is null
     * until onCreateView has run.
     */
    private ViewGroup rootView;
    /**
     * Opened in onCreateView, so UpdateFireBaseEnabledServices must not run before the view
     * exists.
     */
    private SharedPreferences smain;
    private Typeface fontType,fontTypeBold;

    private final static boolean bAlreadyShown= false;

    /**
     * Per-service availability flags, public and starting at true; they are overwritten from
     * preferences on every resume.
     */
    public boolean segSocialEnabled=true;
    public boolean tussEnabled=true;
    public boolean catastroEnabled=true;
    public boolean sepeEnabled=true;
    public boolean ineEnabled=true;
    public boolean dgtEnabled=true;
    public boolean miCarpetaEnabled=true;
    public boolean aeatEnabled=true;
    public boolean justiciaEnabled=true;
    public boolean mecEnabled=true;
    public boolean sanidadCovidEnabled=true;

    private final ViewGroup nullView = null;

    /**
     * Reloads each service flag from preferences and then applies it to its tile, so a flag
     * changed while the screen was away takes effect on the next resume.
     */
    public void UpdateFireBaseEnabledServices() {
        try {
            // Any exception from the package lookup is printed, and the preference reads below
            // still run.
            PackageInfo pInfo = myContext.getPackageManager().getPackageInfo(myContext.getPackageName(), 0);
            final String LAST_VER_WITH_NEW_VERSION_PROMPT_FUNCTION="4.08";
            pInfo.versionName.compareToIgnoreCase(LAST_VER_WITH_NEW_VERSION_PROMPT_FUNCTION);
        }catch (Exception ex){ex.printStackTrace();}

        // Each key defaults to true, so a key that was never written leaves its service enabled.
        segSocialEnabled=smain.getBoolean("fb_EnableServSegSocial",true);
        tussEnabled=smain.getBoolean("fb_EnableServTUSS",true);
        catastroEnabled=smain.getBoolean("fb_EnableServCatastro",true);
        sepeEnabled=smain.getBoolean("fb_EnableServSepe",true);
        ineEnabled=smain.getBoolean("fb_EnableServIne",true);
        dgtEnabled=smain.getBoolean("fb_EnableServDGT",true);
        miCarpetaEnabled=smain.getBoolean("fb_EnableServMicarpeta",true);
        aeatEnabled=smain.getBoolean("fb_EnableServAeat",true);
        justiciaEnabled=smain.getBoolean("fb_EnableServMinjusticia",true);
        mecEnabled=smain.getBoolean("fb_EnableServMineducac",true);
        sanidadCovidEnabled=smain.getBoolean("fb_EnableServSanidadCovid",true);

        smain.getBoolean("fb_ForceUpdate",false);

        // A disabled tile gets alpha 0.25 and is not clickable; an enabled tile gets full alpha
        // and is clickable again. Any failure here is printed and the
        // remaining tiles are skipped.
        try{
            // Example: with fb_EnableServSegSocial stored as false, segSocialEnabled is false and
            // svcSedeSS is drawn at a quarter opacity and ignores taps.
            if(segSocialEnabled==false) {
                rootView.findViewById(R.id.svcSedeSS).setAlpha(0.25f);
                rootView.findViewById(R.id.svcSedeSS).setClickable(false);
            } else {
                // The enabled branch is needed because a flag can turn back to true between
                // resumes; without it a tile disabled once would stay dimmed.
                rootView.findViewById(R.id.svcSedeSS).setAlpha(1f);
                rootView.findViewById(R.id.svcSedeSS).setClickable(true);
            }
            if(tussEnabled==false) {
                rootView.findViewById(R.id.svcTuss).setAlpha(0.25f);
                rootView.findViewById(R.id.svcTuss).setClickable(false);
            } else {
                rootView.findViewById(R.id.svcTuss).setAlpha(1f);
                rootView.findViewById(R.id.svcTuss).setClickable(true);
            }
            if(catastroEnabled==false)  {
                rootView.findViewById(R.id.svcCatastro).setAlpha(0.25f);
                rootView.findViewById(R.id.svcCatastro).setClickable(false);
            } else {
                rootView.findViewById(R.id.svcCatastro).setAlpha(1f);
                rootView.findViewById(R.id.svcCatastro).setClickable(true);
            }
            if(sepeEnabled==false)  {
                rootView.findViewById(R.id.svcSepe).setAlpha(0.25f);
                rootView.findViewById(R.id.svcSepe).setClickable(false);
            } else {
                rootView.findViewById(R.id.svcSepe).setAlpha(1f);
                rootView.findViewById(R.id.svcSepe).setClickable(true);
            }
            if(ineEnabled==false)  {
                rootView.findViewById(R.id.svcINE).setAlpha(0.25f);
                rootView.findViewById(R.id.svcINE).setClickable(false);
            } else {
                rootView.findViewById(R.id.svcINE).setAlpha(1f);
                rootView.findViewById(R.id.svcINE).setClickable(true);
            }
            if(dgtEnabled==false)  {
                rootView.findViewById(R.id.svcDGT).setAlpha(0.25f);
                rootView.findViewById(R.id.svcDGT).setClickable(false);
            } else {
                rootView.findViewById(R.id.svcDGT).setAlpha(1f);
                rootView.findViewById(R.id.svcDGT).setClickable(true);
            }
            if(miCarpetaEnabled==false)  {
                rootView.findViewById(R.id.svcMiCarpeta).setAlpha(0.25f);
                rootView.findViewById(R.id.svcMiCarpeta).setClickable(false);
            } else {
                rootView.findViewById(R.id.svcMiCarpeta).setAlpha(1f);
                rootView.findViewById(R.id.svcMiCarpeta).setClickable(true);
            }
            if(aeatEnabled==false)  {
                rootView.findViewById(R.id.svcAeat).setAlpha(0.25f);
                rootView.findViewById(R.id.svcAeat).setClickable(false);
            } else {
                rootView.findViewById(R.id.svcAeat).setAlpha(1f);
                rootView.findViewById(R.id.svcAeat).setClickable(true);
            }
            if(justiciaEnabled==false)  {
                rootView.findViewById(R.id.svcJusticia).setAlpha(0.25f);
                rootView.findViewById(R.id.svcJusticia).setClickable(false);
            } else {
                rootView.findViewById(R.id.svcJusticia).setAlpha(1f);
                rootView.findViewById(R.id.svcJusticia).setClickable(true);
            }
            if(mecEnabled==false)  {
                rootView.findViewById(R.id.svcMEC).setAlpha(0.25f);
                rootView.findViewById(R.id.svcMEC).setClickable(false);
            } else {
                rootView.findViewById(R.id.svcMEC).setAlpha(1f);
                rootView.findViewById(R.id.svcMEC).setClickable(true);
            }
            if(sanidadCovidEnabled==false)  {
                rootView.findViewById(R.id.svcSanidadCovid).setAlpha(0.25f);
                rootView.findViewById(R.id.svcSanidadCovid).setClickable(false);
            } else {
                rootView.findViewById(R.id.svcSanidadCovid).setAlpha(1f);
                rootView.findViewById(R.id.svcSanidadCovid).setClickable(true);
            }
        }catch (Exception ignored){ignored.printStackTrace();}
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(@NonNull Context context) {
        // Keeps the context before any view work, since onCreateView reads assets and preferences
        // through it.
        super.onAttach(context);    myContext=context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false so the fragment manager adds the view itself; the container only
        // supplies layout parameters.
        rootView = (ViewGroup) inflater.inflate(R.layout.paso00_v5_vp_item01_general, container, false);
        // With no host activity no fonts or preferences are set up, and null is returned so no
        // view is shown.
        if(getActivity()==null){return null;}
        // Fonts are loaded from the assets folder each time the view is created.
        fontTypeBold = Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-ExtraBold.ttf");
        fontType = Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-Regular.ttf");
        ((TextView) rootView.findViewById(R.id.subact_description)).setTypeface(fontTypeBold);
        ((TextView) rootView.findViewById(R.id.svcAdminLocal_txt)).setTypeface(fontTypeBold);
        ((TextView) rootView.findViewById(R.id.descrtext1)).setTypeface(fontTypeBold);
        // Mode 0 is the private mode; the application context is used so the preferences object
        // does not hold on to the activity.
        smain = myContext.getApplicationContext().getSharedPreferences("com.sp.main_preferences", 0);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Availability runs before the session check. The two touch different view properties, so
        // neither overwrites the other.
        UpdateFireBaseEnabledServices();
        updateLoggedSvc();

    }

    /**
     * Marks the tile of each service with a live session by swapping its background between the
     * normal and the checked drawable.
     */
    public void updateLoggedSvc(){
        // values() lists the enum constants in declaration order, so index i is the ordinal and
        // the switch below is tied to that order.
        Fragment03_DNIeReaderOperations.sitesID[] svcs = Fragment03_DNIeReaderOperations.sitesID.values();
        // Only the first twenty constants are visited, so the enum must have at least twenty
        // entries or svcs[i] throws.
        for(int i=0;i<20;i++){
            // containsKey is checked first so get never returns null here. A client counts as
            // logged only when it exists and isTokenAuth() is false.
            boolean bIsLogged= MyAppWidgetDNIe.m_httpClients.containsKey(svcs[i]) && MyAppWidgetDNIe.m_httpClients.get(svcs[i]).isTokenAuth()==false;
            // i is the ordinal of the sitesID entry
            switch (i){
                // The ordinal-to-tile mapping is fixed by these case labels. Ordinals 3, 4, 11, 13
                // to 17 and 19 have no tile and pass through the switch untouched.
                case 0:
                    if(bIsLogged)
                        rootView.findViewById(R.id.svcMiCarpeta).setBackgroundResource(R.drawable.xmlitem_mk7_ch);
                    else
                        rootView.findViewById(R.id.svcMiCarpeta).setBackgroundResource(R.drawable.xmlitem_mk7);
                    break;
                case 1:
                    if(bIsLogged)
                        rootView.findViewById(R.id.svcCatastro).setBackgroundResource(R.drawable.xmlitem_mk7_ch);
                    else
                        rootView.findViewById(R.id.svcCatastro).setBackgroundResource(R.drawable.xmlitem_mk7);
                    break;
                case 2:
                    // Example: if the map holds a client for ordinal 2 whose isTokenAuth() returns
                    // false, svcAeat gets xmlitem_mk7_ch; if the key is absent it gets
                    // xmlitem_mk7.
                    if(bIsLogged)
                        rootView.findViewById(R.id.svcAeat).setBackgroundResource(R.drawable.xmlitem_mk7_ch);
                    else
                        rootView.findViewById(R.id.svcAeat).setBackgroundResource(R.drawable.xmlitem_mk7);
                    break;
                case 5:
                    if(bIsLogged)
                        rootView.findViewById(R.id.svcJusticia).setBackgroundResource(R.drawable.xmlitem_mk7_ch);
                    else
                        rootView.findViewById(R.id.svcJusticia).setBackgroundResource(R.drawable.xmlitem_mk7);
                    break;
                case 6:
                    if(bIsLogged)
                        rootView.findViewById(R.id.svcTuss).setBackgroundResource(R.drawable.xmlitem_mk7_ch);
                    else
                        rootView.findViewById(R.id.svcTuss).setBackgroundResource(R.drawable.xmlitem_mk7);
                    break;
                case 7:
                    if(bIsLogged)
                        rootView.findViewById(R.id.svcDGT).setBackgroundResource(R.drawable.xmlitem_mk7_ch);
                    else
                        rootView.findViewById(R.id.svcDGT).setBackgroundResource(R.drawable.xmlitem_mk7);
                    break;
                case 8:
                    if(bIsLogged)
                        rootView.findViewById(R.id.svcSedeSS).setBackgroundResource(R.drawable.xmlitem_mk7_ch);
                    else
                        rootView.findViewById(R.id.svcSedeSS).setBackgroundResource(R.drawable.xmlitem_mk7);
                    break;
                case 9:
                    if(bIsLogged)
                        rootView.findViewById(R.id.svcSepe).setBackgroundResource(R.drawable.xmlitem_mk7_ch);
                    else
                        rootView.findViewById(R.id.svcSepe).setBackgroundResource(R.drawable.xmlitem_mk7);
                    break;
                case 10:
                    if(bIsLogged)
                        rootView.findViewById(R.id.svcINE).setBackgroundResource(R.drawable.xmlitem_mk7_ch);
                    else
                        rootView.findViewById(R.id.svcINE).setBackgroundResource(R.drawable.xmlitem_mk7);
                    break;
                case 12:
                    if(bIsLogged)
                        rootView.findViewById(R.id.svcMEC).setBackgroundResource(R.drawable.xmlitem_mk7_ch);
                    else
                        rootView.findViewById(R.id.svcMEC).setBackgroundResource(R.drawable.xmlitem_mk7);
                    break;
                // Ordinal 18 is the highest one with a tile, so the bound of twenty covers every
                // case here.
                case 18:
                    if(bIsLogged)
                        rootView.findViewById(R.id.svcSanidadCovid).setBackgroundResource(R.drawable.xmlitem_mk7_ch);
                    else
                        rootView.findViewById(R.id.svcSanidadCovid).setBackgroundResource(R.drawable.xmlitem_mk7);
                    break;
            }
        }
    }

}
