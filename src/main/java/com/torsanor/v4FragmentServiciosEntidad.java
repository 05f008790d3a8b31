/*
 * Shows the detail screen for one service entity and picks the layout to inflate from an integer
 * code passed in the arguments. onCreate reads the code and keeps it per instance. onCreateView
 * maps the code to a layout and falls back to the catastro layout for any code it does not list.
 * After inflating, it applies the regular font to every text view inside the services table, the
 * bold font to the title and the regular font to the description.
 */
package com.torsanor;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

public class v4FragmentServiciosEntidad extends Fragment {
    public static final String ARG_PARAM1 = "param1";
    /**
     * Static, so it holds the code from the last instance that was created with arguments. An
     * instance created without arguments inherits that value through mCode.
     */
    private static int mParam1;
    // Code this instance was created with, kept so a rebuilt view keeps its own layout.
    private int mCode;

    private ViewGroup rootView = null;
    private Context myContext = null;

    public v4FragmentServiciosEntidad() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the asset lookups in onCreateView.
        myContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getInt(ARG_PARAM1);
        }
        mCode = mParam1;
    }

    /**
     * Walks the view tree depth-first and sets the typeface on every TextView at any depth.
     * Subclasses of TextView, such as Button, match the first branch too.
     */
    private void changeTypeFaceTextviews(ViewGroup vg, Typeface typeface) {
        for ( int i = 0; i < vg.getChildCount(); i++ ) {
            View v = vg.getChildAt(i);
            if ( v instanceof TextView ) {
                ((TextView) v).setTypeface(typeface);
            }
            else if ( v instanceof ViewGroup ) {
                changeTypeFaceTextviews((ViewGroup)v, typeface);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Ajustamos el nombre de la barra de título
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        // The hosting activity must contain a toolbar with this id. The title is replaced with a
        // single space.
        toolbar.setTitle(" ");

        // This default also covers a code of 0, which is what mCode holds when no code was ever
        // passed.
        int iResource = R.layout.servs_catastro;
        switch (mCode) {
            case 144:
                iResource = R.layout.servs_aeat;
                break;
            case 16:
                iResource = R.layout.servs_tuss;
                break;
            case 32:
                iResource = R.layout.servs_segsocial;
                break;
            case 112:
                iResource = R.layout.servs_micarpeta;
                break;
            case 64:
                iResource = R.layout.servs_aytomadrid;
                break;
            case 80:
                iResource = R.layout.servs_camsalud;
                break;
            case 96:
                iResource = R.layout.servs_dgt;
                break;
            case 128:
                iResource = R.layout.servs_justicia;
                break;
            case 160:
                iResource = R.layout.servs_sepe;
                break;
            case 240:
                iResource = R.layout.servs_aytomurcia;
                break;
            case 176:
                iResource = R.layout.servs_ine;
                break;
            case 208:
                iResource = R.layout.servs_mec;
                break;
            case 192:
                iResource = R.layout.servs_aytobarna;
                break;
            case 496:
                iResource = R.layout.servs_aytotarragona;
                break;
            case 752:
                iResource = R.layout.servs_aytosabadell;
                break;
            case 1008:
                iResource = R.layout.servs_aytozaragoza;
                break;
            case 1264:
                iResource = R.layout.servs_aytofuenlabrada;
                break;
            case 1520:
                iResource = R.layout.servs_sanidad_covid;
                break;
        }

        // Inflate the layout for this fragment
        rootView = (ViewGroup) inflater.inflate(iResource, container, false);

        Typeface fontType =
                Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-ExtraBold.ttf");

        Typeface fontTypeDesc =
                Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-Regular.ttf");

        try {
            ViewGroup rlServsList = rootView.findViewById(R.id.tabla_servicios);
            // If the layout has no tabla_servicios view, the null group throws inside the walk,
            // and the catch then skips the title and description fonts as well.
            changeTypeFaceTextviews(rlServsList, fontTypeDesc );

            ((TextView) rootView.findViewById(R.id.subact_title)).setTypeface(fontType);
            ((TextView) rootView.findViewById(R.id.subact_description)).setTypeface(fontTypeDesc);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }
}
