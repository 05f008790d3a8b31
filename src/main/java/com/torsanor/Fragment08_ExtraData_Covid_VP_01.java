/*
 * First page of the covid pager, which collects the region, the complete-course toggle and a
 * vaccinated-or-recovered choice. onCreateView loads preferences and fonts, fills the region
 * spinner and wires the continue row. Continue writes these answers to "com.sp.main_preferences"
 * and moves the host's static ViewPager to page 1.
 */
package com.torsanor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

public class Fragment08_ExtraData_Covid_VP_01 extends Fragment implements
        android.widget.AdapterView.OnItemSelectedListener {

    private ViewGroup rootView;
    private Spinner spin1_ccaa;
    private Context myContext;
    private SharedPreferences sharedPreferences;
    private Typeface fontType;
    /**
     * myProvinciaPosition is the spinner index, and my_iCCAAValue is the matching entry of
     * comunidades_sanidad_covid_values.
     */
    private int my_iCCAAValue, myProvinciaPosition;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        myContext = context;
    }

    public  static Typeface getFontType(Fragment08_ExtraData_Covid_VP_01 frag) { return frag.fontType; }

    private void loadSpinnerCCAA(){

        // Same font-applying adapter as the single-page form. Its rows use fontType, which must be
        // loaded before the spinner draws.
        final ArrayAdapter<CharSequence> comunidades_adapter = new ArrayAdapter<CharSequence>(myContext, android.R.layout.simple_spinner_item, android.R.id.text1, getResources().getStringArray(R.array.comunidades_sanidad_covid)) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                ((TextView) v).setTypeface(fontType);
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTypeface(fontType);
                return v;
            }
        };
        comunidades_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin1_ccaa.setAdapter(comunidades_adapter);
        spin1_ccaa.setOnItemSelectedListener(this);
        // Restores the position saved under the covid keys, defaulting to 1. The host's onResume
        // has just cleared them.
        int savedPosition = sharedPreferences.getInt("setting_covid_comunidad", 1);
        // After the host's reset the stored position is -1, so this check leaves the spinner on
        // its default item. The fallback of 1 applies only when the key was never written.
        if (savedPosition >= 0) {
            spin1_ccaa.setSelection(savedPosition);
        }
        // Reads -1 after the host's reset. The continue handler recomputes the value from the
        // spinner.
        my_iCCAAValue = sharedPreferences.getInt("setting_covid_comunidad_value", 1);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_v4_extra_data_covid_01, container, false);
        spin1_ccaa = (Spinner) rootView.findViewById(R.id.ccaaSpinner);
        spin1_ccaa.setEnabled(true);

        try {
            sharedPreferences = myContext.getApplicationContext().getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE);

            Typeface fontTypeBold = Typeface.createFromAsset(myContext.getAssets(),  "fonts/Raleway-ExtraBold.ttf");
            fontType = Typeface.createFromAsset(myContext.getAssets(),  "fonts/Raleway-Regular.ttf");

            // Runs after sharedPreferences and fontType are assigned, because loadSpinnerCCAA uses
            // both.
            loadSpinnerCCAA();

            ((TextView) rootView.findViewById(R.id.covidText1)).setTypeface(fontType);
            ((TextView) rootView.findViewById(R.id.covidText2)).setTypeface(fontTypeBold);
            ((TextView) rootView.findViewById(R.id.covidText3)).setTypeface(fontType);
            ((TextView) rootView.findViewById(R.id.covidText4)).setTypeface(fontTypeBold);
            ((TextView) rootView.findViewById(R.id.covidText5)).setTypeface(fontTypeBold);
            ((TextView) rootView.findViewById(R.id.covidText6)).setTypeface(fontType);
            ((RadioButton) rootView.findViewById(R.id.covidRadio_vacu)).setTypeface(fontTypeBold);
            ((RadioButton) rootView.findViewById(R.id.covidRadio_recu)).setTypeface(fontTypeBold);
            ((TextView) rootView.findViewById(R.id.covidTextButton)).setTypeface(fontTypeBold);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        LinearLayout fooBar = (LinearLayout) rootView.findViewById(R.id.llBtnContinuar);
        fooBar.setOnClickListener(v -> {
            // The position is 0 if the user never changed the spinner and no saved position was
            // applied.
            myProvinciaPosition = spin1_ccaa.getSelectedItemPosition();
            // Relies on the names array and the values array listing the regions in the same
            // order.
            my_iCCAAValue = getResources().getIntArray(R.array.comunidades_sanidad_covid_values)[myProvinciaPosition];
            boolean bVacunadoCompleto = ((ToggleButton) rootView.findViewById(R.id.covid_pautacompleta)).isChecked();
            // Only the vaccinated radio button is read. The recovered key is saved as its
            // negation, so exactly one of the two type keys is true.
            boolean bTipoVacuna = ((RadioButton) rootView.findViewById(R.id.covidRadio_vacu)).isChecked();
            ((RadioButton) rootView.findViewById(R.id.covidRadio_recu)).isChecked();

            SharedPreferences.Editor editPreferences = sharedPreferences.edit();
            // Writes only these keys. The other covid keys keep the values from the host's reset.
            editPreferences.putInt("setting_covid_comunidad", myProvinciaPosition);
            editPreferences.putInt("setting_covid_comunidad_value", my_iCCAAValue);
            editPreferences.putBoolean("setting_covid_pautacompleta", bVacunadoCompleto);
            editPreferences.putBoolean("setting_covid_tipo_vacu", bTipoVacuna);
            editPreferences.putBoolean("setting_covid_tipo_recu", !bTipoVacuna);
            editPreferences.apply();

            // notifyDataSetChanged triggers the adapter's finishUpdate, which refreshes the dots.
            // setCurrentItem(1) then moves the pager to the second page.
            Fragment08_ExtraData_Covid_VP.viewPager.getAdapter().notifyDataSetChanged();
            Fragment08_ExtraData_Covid_VP.viewPager.setOffscreenPageLimit(3);
            Fragment08_ExtraData_Covid_VP.viewPager.setCurrentItem(1);
        });

        return rootView;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        TypedArray ccaaSpinAdaptadores;

        switch (parent.getId()) {
            case R.id.ccaaSpinner:
                ccaaSpinAdaptadores = getResources().obtainTypedArray(R.array.comunidades_sanidad_covid);
                ccaaSpinAdaptadores.recycle();
                break;
        }
    }
}
