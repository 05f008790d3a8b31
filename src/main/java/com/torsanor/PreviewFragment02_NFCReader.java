/*
 * Shows the NFC reader preview page: five labels get asset fonts, the toolbar title is blanked,
 * and the start button triggers the nav_readerfragment entry of the activity's navigation menu as
 * if the user had picked it. The context stored in onAttach supplies the assets during
 * onCreateView. The click handler looks up the activity's nav_view only at tap time, so it depends
 * on the fragment being hosted by an activity that has that view.
 */
package com.torsanor;

import android.content.Context;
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

import com.google.android.material.navigation.NavigationView;

public class PreviewFragment02_NFCReader extends Fragment {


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


    public PreviewFragment02_NFCReader () {}


    @Override
    public void onAttach (Context context) {
        super.onAttach (context);
        myContext = context;
    }


    @Override
    public View onCreateView (LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate (R.layout.preview_paso02_readeractivity, container, false);

        Typeface tfraleBold = Typeface.createFromAsset (myContext . getAssets (), "fonts/Raleway-ExtraBold.ttf");
        Typeface tfraleRegular = Typeface.createFromAsset (myContext . getAssets (), "fonts/Raleway-Regular.ttf");

        // A failure styling any label stops the rest of this block, including the toolbar change.
        // It is only printed, so the view is still built and the button still gets its listener.
        try {
            ((TextView)rootView.findViewById (R.id.NFCConnectionText1)).setTypeface (tfraleBold);
            ((TextView)rootView.findViewById (R.id.NFCConnectionText2)).setTypeface (tfraleRegular);
            ((TextView)rootView.findViewById (R.id.NFCConnectionText3)).setTypeface (tfraleBold);
            ((TextView)rootView.findViewById (R.id.descrtext0)).setTypeface (tfraleBold);
            ((TextView)rootView.findViewById (R.id.previewText04)).setTypeface (tfraleBold);

            Toolbar toolbar = getActivity().findViewById (R.id.toolbar);
            if (toolbar != null) toolbar.setTitle (" ");
        }
        catch (Exception e) { e.printStackTrace(); }

        ((LinearLayout)rootView.findViewById (R.id.llBtnComenzar)).setOnClickListener (
            new View.OnClickListener() {
                @Override
                public void onClick (View view) {
                    // Looked up on each tap rather than stored, so it reflects the activity
                    // hosting the fragment at that moment. This lookup is not wrapped in a try
                    // block.
                    NavigationView navigationView =
                        getActivity() . findViewById (R.id.nav_view);
                    Menu navMenu = navigationView.getMenu();
                    // Flag 0 passes no extra options to performIdentifierAction.
                    navMenu.performIdentifierAction(R.id.nav_readerfragment, 0);
                }
        } );


        return rootView;
    }


} // Final de la clase.
