/*
 * Offers a page whose start button opens OcrCaptureActivity for a result, then takes the CAN
 * number it returns and spreads it through the app. onCreateView prepares the fonts, the private
 * preferences file and a CANSpecDOStore. onActivityResult relies on those fields, so a result can
 * only be handled after the view has been created. A returned CAN is saved to the store, set on
 * the application object and written under the "mydniecan" key. It is then sent as a
 * package-scoped broadcast, and the app navigates to the certificate-selection menu item and to
 * page index 2 of a shared pager.
 */
package com.torsanor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import de.tsenger.androsmex.data.CANSpecDO;
import de.tsenger.androsmex.data.CANSpecDOStore;

public class PreviewFragment01_ScanDNIe extends Fragment {


    // -------------------------------------------
    //
    //                Métodos estáticos
    //
    // -------------------------------------------


    public static Context getFragmentContext (PreviewFragment01_ScanDNIe fragment)
    { return fragment.myContext; }


    // -------------------------------------------
    //
    //                  Campos
    //
    // -------------------------------------------


    private Context myContext;
    /**
     * Opened in onCreateView; onActivityResult writes the scanned CAN through it.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Built in onCreateView from the attached context; each accepted scan is passed to its save
     * method.
     */
    private CANSpecDOStore cans;
    /**
     * Holds a new CANSpecDO made from the latest scanned number, with the other two constructor
     * arguments empty.
     */
    private CANSpecDO selectedBac;


    // -------------------------------------------
    //
    //           onAttach... onCreateView
    //
    // -------------------------------------------


    public PreviewFragment01_ScanDNIe () {}


    @Override
    public void onAttach (Context context) {
        super.onAttach (context);
        myContext = context;
    }


	@Override
	public View onCreateView (LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate (R.layout.preview_paso00_scan_dnie, container, false);

        Typeface tfraleBold = Typeface.createFromAsset (myContext . getAssets (), "fonts/Raleway-ExtraBold.ttf");
        Typeface tfraleRegular = Typeface.createFromAsset (myContext . getAssets (), "fonts/Raleway-Regular.ttf");

        // Opened through the application context in private mode, so the file belongs to this app
        // alone.
        Context applicationContext = myContext . getApplicationContext ();
        sharedPreferences =
                applicationContext .
                        getSharedPreferences ("com.sp.main_preferences",
                                Context.MODE_PRIVATE);

        cans = new CANSpecDOStore (myContext);

        try {
            ((TextView)rootView.findViewById (R.id.previewText00)).setTypeface (tfraleBold);
            ((TextView)rootView.findViewById (R.id.previewText01)).setTypeface (tfraleRegular);
            ((TextView)rootView.findViewById (R.id.previewText02)).setTypeface (tfraleRegular);
            ((TextView)rootView.findViewById (R.id.previewText03)).setTypeface (tfraleBold);

            Toolbar toolbar = getActivity().findViewById (R.id.toolbar);
            if (toolbar != null) toolbar.setTitle (" ");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        ((LinearLayout)rootView.findViewById (R.id.llBtnComenzar)).setOnClickListener (
                new View .OnClickListener () {
                    @Override
                    public void onClick (View view) {
                        // Request code 1 is what onActivityResult checks to recognise this reply.
                        // Calling startActivityForResult on the fragment routes the reply back to
                        // the fragment.
                        Intent intent = new Intent (getFragmentContext(PreviewFragment01_ScanDNIe.this),
                                OcrCaptureActivity.class);
                        startActivityForResult (intent,1);
                    }
                });


		return rootView;
	}


    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult (requestCode, resultCode, data);

        // Each guard falls through silently, so missing data, another request code, a cancelled
        // result or absent extras all leave the state unchanged.
        if (data != null) {

            if (requestCode == 1) {
                if (resultCode == Activity.RESULT_OK) {
                    if (data.getExtras() != null) {

                        CANSpecDO cansdo = null;

                        try {
                            // The first attempt reads EXTRA_CAN as a parcelable and casts it to
                            // String. If this gives null or throws, cansdo stays null and the
                            // plain getString read below is tried.
                            String canFromCameraString = (String) (Object) data.getExtras().getParcelable("EXTRA_CAN");
                            if (canFromCameraString != null) cansdo = new CANSpecDO (canFromCameraString,"","");
                        } catch (Exception e) { e.printStackTrace(); }

                        // If both reads of EXTRA_CAN give null, nothing is saved and no later step
                        // runs.
                        if (cansdo == null) {
                            String canFromCameraString = data.getExtras().getString("EXTRA_CAN");
                            if (canFromCameraString != null) cansdo = new CANSpecDO (canFromCameraString,"","");
                        }

                        if (cansdo != null) {

                            // This happens before the try block, so the store keeps the CAN even
                            // if the app-wide updates below fail.
                            cans.save (cansdo);

                            try {

                                // Every scan sets selectedBac, so the app CAN, the "mydniecan"
                                // preference and the broadcast carry the latest number.
                                selectedBac =
                                    new CANSpecDO (cansdo.getCanNumber(),"","");

                                ((MyAppWidgetDNIe)myContext.getApplicationContext())
                                        .setCAN (selectedBac);

                                SharedPreferences .Editor myPreferencesEditor =
                                        sharedPreferences.edit();
                                myPreferencesEditor.putString("mydniecan", selectedBac.getCanNumber());
                                // apply() writes to disk asynchronously, but the in-memory
                                // preference value changes at once.
                                myPreferencesEditor.apply();

                                NavigationView navigationView =
                                        getActivity() . findViewById (R.id.nav_view);
                                Menu navMenu = navigationView.getMenu();
                                // Acts as if the certificate-selection item were chosen. A missing
                                // activity or nav_view throws here, and the catch then skips the
                                // broadcast and the pager steps that follow.
                                navMenu.performIdentifierAction(R.id.nav_certselection, 0);

                                Intent myIntentBroadcast =
                                        new Intent ("CANnumber_broadcast_receiver_intent_filter");
                                // Limiting the intent to this package keeps the broadcast inside
                                // the app; the number travels in the new_can_number extra.
                                myIntentBroadcast.setPackage (myContext.getPackageName());
                                myIntentBroadcast.putExtra("new_can_number",
                                        selectedBac.getCanNumber());
                                myContext.sendBroadcast (myIntentBroadcast);

                                // Reads a static pager held by Paso01_CertTypeSel_VP.
                                // notifyDataSetChanged makes the pager re-query its adapter. The
                                // pager then keeps up to three pages alive on either side of the
                                // current one and jumps to index 2, the third page.
                                ViewPager mPager = Paso01_CertTypeSel_VP.mPager;
                                PagerAdapter pagerAdapter = mPager.getAdapter();
                                pagerAdapter.notifyDataSetChanged();
                                mPager.setOffscreenPageLimit(3);
                                mPager.setCurrentItem(2);
                            }
                            catch (Exception e) { e.printStackTrace(); }
                        }
                    }
                }
            }
	    }
	}


} // Final de la clase.
