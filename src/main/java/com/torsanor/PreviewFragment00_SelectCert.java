/*
 * Shows an introductory page: four text labels get fonts loaded from the app's assets, the
 * activity toolbar title is blanked, and a tap on the start button goes to a
 * CertSelectionNavClickListener built around this fragment. The context captured in onAttach is
 * what onCreateView uses to reach the assets, so attaching must come before view creation, which
 * the fragment lifecycle ensures.
 */
package com.torsanor;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.listeners.CertSelectionNavClickListener;

public class PreviewFragment00_SelectCert extends Fragment {


    // -------------------------------------------
    //
    //                  Campos
    //
    // -------------------------------------------


    private Context myContext;


    // -------------------------------------------
    //
    //           onAttach... onCreateView
    //
    // -------------------------------------------


    public PreviewFragment00_SelectCert () {}


    @Override
    public void onAttach (Context context) {
        super.onAttach (context);
        // Kept so that onCreateView can open the font assets.
        myContext = context;
    }


    @Override
    public View onCreateView (LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState) {

        // Inflated with attachToRoot false, so the container adds the view itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate (R.layout.preview_paso01_select_cert, container, false);

        // Both typefaces are built again from the asset files each time the view is created.
        Typeface tfraleBold = Typeface.createFromAsset (myContext . getAssets (), "fonts/Raleway-ExtraBold.ttf");
        Typeface tfraleRegular = Typeface.createFromAsset (myContext . getAssets (), "fonts/Raleway-Regular.ttf");

        // A failure while styling is printed and skipped, so the layout is still returned and the
        // button listener is still set. Such a failure could be a missing id that makes a cast or
        // call on null throw, or a fragment with no activity yet.
        try {
            ((TextView)rootView.findViewById (R.id.previewText00)).setTypeface (tfraleBold);
            ((TextView)rootView.findViewById (R.id.previewText01)).setTypeface (tfraleRegular);
            ((TextView)rootView.findViewById (R.id.previewText03)).setTypeface (tfraleBold);
            ((TextView)rootView.findViewById (R.id.previewText04)).setTypeface (tfraleBold);

            Toolbar toolbar = getActivity().findViewById (R.id.toolbar);
            if (toolbar != null) toolbar.setTitle (" ");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        ((LinearLayout)rootView.findViewById (R.id.llBtnComenzar)).setOnClickListener (
                new CertSelectionNavClickListener (PreviewFragment00_SelectCert.this));


        return rootView;
    }


} // Final de la clase.
