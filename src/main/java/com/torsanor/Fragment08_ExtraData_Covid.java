/*
 * Collects a covid region, an appointment date, contact details and wallet options, and saves them
 * to the shared "com.sp.main_preferences" store when the user accepts. onCreateView inflates the
 * layout, loads the fonts and preferences, fills the date field with today's date and fills the
 * region spinner from a string array, restoring its saved position. Tapping the date field opens
 * the nested DatePickerFragment, which writes the chosen date back through the static
 * etPlannedDate reference. Accept writes every field in one editor and then asks the activity's
 * NavigationView to open a reader screen, choosing it by login state, while Cancel goes back.
 */
package com.torsanor;

import android.app.DatePickerDialog;
import android.app.Dialog;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.util.MiscHelpers;

import com.google.android.material.navigation.NavigationView;

import java.util.Calendar;

/**
 * Registers itself as the listener for the region spinner and for clicks on the date field.
 */
public class Fragment08_ExtraData_Covid extends Fragment implements
        android.widget.AdapterView.OnItemSelectedListener,
        View.OnClickListener {

    /**
     * Kept so the button lambdas and onDestroyView can look up views after onCreateView returns.
     */
    private ViewGroup rootView;
    private Spinner spin1_ccaa;
    private Context myContext;
    private SharedPreferences sharedPreferences;
    private Typeface fontType;
    /**
     * Static so the nested DatePickerFragment, which holds no reference to this fragment, can
     * write the chosen date. It points at the field of the most recently created view while that
     * view exists.
     */
    private static EditText etPlannedDate;
    /**
     * myProvinciaPosition is the spinner index, and my_iCCAAValue is the integer found at that
     * index in comunidades_sanidad_covid_values.
     */
    private int my_iCCAAValue, myProvinciaPosition;

    public Fragment08_ExtraData_Covid() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateView, so the stored context is ready for the asset and
        // preference lookups there.
        myContext = context;
    }

    /**
     * Dialog that shows a date picker opened at today's date. It passes itself to the
     * DatePickerDialog as the date listener, so its own onDateSet formats the picked date and
     * writes it into the host's field.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        private DatePickerDialog.OnDateSetListener listener;

        /**
         * Builds the fragment with the no-argument constructor, which the framework also uses when
         * it recreates fragments, and passes the listener through the setter.
         */
        public static Fragment08_ExtraData_Covid.DatePickerFragment newInstance(DatePickerDialog.OnDateSetListener listener) {
            Fragment08_ExtraData_Covid.DatePickerFragment fragment = new Fragment08_ExtraData_Covid.DatePickerFragment();
            fragment.setListener(listener);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // current date
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            // Calendar months count from zero, and DatePickerDialog takes the same range, so the
            // value is passed unchanged.
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            // create instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Formats the date as day/month/year, adding 1 to the zero-based month. For example,
            // day 5 and month index 2 give twoDigits(5) + "/" + twoDigits(3) + "/" + year.
            String dateString = Fragment08_ExtraData_Covid.twoDigits(day) + "/" + Fragment08_ExtraData_Covid.twoDigits(month+1) + "/" + year;
            EditText plannedDate = Fragment08_ExtraData_Covid.getEtPlannedDate();
            // The field is null once the host's view is destroyed, so a callback that arrives late
            // writes nothing.
            if (plannedDate != null) {
                plannedDate.setText(dateString);
            }
        }

        public void setListener(DatePickerDialog.OnDateSetListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Static access point that lets the nested dialog reach the date field of the current view.
     */
    public static EditText getEtPlannedDate() { return etPlannedDate; }
    public  static Typeface getFontType(Fragment08_ExtraData_Covid frag) { return frag.fontType; }

    private void loadSpinnerCCAA(){

        // Both view methods are overridden so the closed spinner and its drop-down rows use
        // fontType. fontType must already be loaded, which onCreateView ensures by setting it
        // before this call. The casts rely on the rows being TextViews bound to
        // android.R.id.text1.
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
        // Restores the position saved under the covid keys on accept. It defaults to position 1
        // when unset.
        spin1_ccaa.setSelection(sharedPreferences.getInt("setting_covid_comunidad", 1));
        // The numeric value is read separately from the position. Accept overwrites both, taking
        // the value from the values array.
        my_iCCAAValue = sharedPreferences.getInt("setting_covid_comunidad_value", 1);
    }

    private void showDatePickerDialog(EditText editTextView) {
        DatePickerFragment newFragment = DatePickerFragment.newInstance(new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // +1 because january is zero
                final String selectedDate = Fragment08_ExtraData_Covid.twoDigits(day) + "/" + Fragment08_ExtraData_Covid.twoDigits(month + 1) + "/" + year;
                Fragment08_ExtraData_Covid.getEtPlannedDate().setText(selectedDate);
            }
        });

        // Shows the dialog through the activity's fragment manager under the tag "datePicker".
        final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        newFragment.show(fragmentManager, "datePicker");
    }

    /**
     * Numbers up to 9 get "0" joined in front of them by MiscHelpers.concatStringInt, and larger
     * numbers go through String.valueOf, so 12 gives "12".
     */
    public static String twoDigits(int n) {
        return (n<=9) ? MiscHelpers.concatStringInt("0",n) : String.valueOf(n);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_v4_extra_data_covid, container, false);
        spin1_ccaa = (Spinner) rootView.findViewById(R.id.ccaaSpinner);
        spin1_ccaa.setEnabled(true);
        // The static field is overwritten by every onCreateView, so it refers to the newest view's
        // date field.
        etPlannedDate = (EditText) rootView.findViewById(R.id.etPlannedDate); // input field
        etPlannedDate.setOnClickListener(this);

        // Any exception here, such as a missing font asset, is printed and skips the rest of the
        // block. The buttons below are wired either way.
        try {
            sharedPreferences = myContext.getApplicationContext().getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE);

            Typeface fontTypeBold = Typeface.createFromAsset(myContext.getAssets(),  "fonts/Raleway-ExtraBold.ttf");
            fontType = Typeface.createFromAsset(myContext.getAssets(),  "fonts/Raleway-Regular.ttf");

            // default date: today
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            // Today's date in the same day/month/year format that the picker writes.
            String datePlanned = Fragment08_ExtraData_Covid.twoDigits(day) + "/" + Fragment08_ExtraData_Covid.twoDigits(month+1) + "/" + year;
            etPlannedDate.setTypeface(fontType);
            etPlannedDate.setText(datePlanned);

            // Called only after sharedPreferences and fontType are set, because loadSpinnerCCAA
            // reads both.
            loadSpinnerCCAA();

            ((TextView) rootView.findViewById(R.id.covidText1)).setTypeface(fontTypeBold);
            ((TextView) rootView.findViewById(R.id.covidText2)).setTypeface(fontType);
            ((TextView) rootView.findViewById(R.id.covidText3)).setTypeface(fontTypeBold);
            ((TextView) rootView.findViewById(R.id.covidText4)).setTypeface(fontTypeBold);
            ((TextView) rootView.findViewById(R.id.covidText5)).setTypeface(fontTypeBold);
            ((TextView) rootView.findViewById(R.id.covidText6)).setTypeface(fontTypeBold);
            ((TextView) rootView.findViewById(R.id.covidText7)).setTypeface(fontTypeBold);
            ((TextView) rootView.findViewById(R.id.covidText8)).setTypeface(fontType);
            ((TextView) rootView.findViewById(R.id.covidText9)).setTypeface(fontType);
            ((TextView) rootView.findViewById(R.id.covidText10)).setTypeface(fontTypeBold);
            ((TextView) rootView.findViewById(R.id.covidText11)).setTypeface(fontType);
            ((TextView) rootView.findViewById(R.id.covidText12)).setTypeface(fontType);
            ((TextView) rootView.findViewById(R.id.covidRadio_esp)).setTypeface(fontType);
            ((TextView) rootView.findViewById(R.id.covidRadio_ing)).setTypeface(fontType);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        ImageButton btAccept = (ImageButton) rootView.findViewById(R.id.btnAceptar);
        btAccept.setOnClickListener(v -> {
            myProvinciaPosition = spin1_ccaa.getSelectedItemPosition();
            // Reads the values array at the spinner's position, so comunidades_sanidad_covid and
            // comunidades_sanidad_covid_values must list the regions in the same order.
            my_iCCAAValue = getResources().getIntArray(R.array.comunidades_sanidad_covid_values)[myProvinciaPosition];
            boolean bVacunadoCompleto = ((ToggleButton) rootView.findViewById(R.id.covid_pautacompleta)).isChecked();
            String emailVal = ((EditText) rootView.findViewById(R.id.et_covid_email)).getText().toString();
            String telefono = ((EditText) rootView.findViewById(R.id.et_covid_tlf)).getText().toString();
            boolean bEnviar2Wallet = ((ToggleButton) rootView.findViewById(R.id.covid_send2wallet)).isChecked();
            String tlf_wallet = ((EditText) rootView.findViewById(R.id.et_covid_tlf_wallet)).getText().toString();
            // Only the Spanish radio button is read. The English key is saved as its negation, so
            // exactly one of the two wallet language keys is true.
            boolean bEnviarWalletEsp = ((RadioButton) rootView.findViewById(R.id.covidRadio_esp)).isChecked();
            ((RadioButton) rootView.findViewById(R.id.covidRadio_ing)).isChecked();

            // Every key goes through one editor. apply() updates the in-memory preferences at once
            // and writes them to disk in the background.
            SharedPreferences.Editor editPreferences = sharedPreferences.edit();
            // The date field is stored under the key setting_fecha_matrimonio, which the host
            // pager also resets.
            editPreferences.putString("setting_fecha_matrimonio", etPlannedDate.getText().toString());
            editPreferences.putString("setting_covid_email", emailVal);
            editPreferences.putString("setting_covid_telefono", telefono);
            editPreferences.putInt("setting_covid_comunidad", myProvinciaPosition);
            editPreferences.putInt("setting_covid_comunidad_value", my_iCCAAValue);
            editPreferences.putBoolean("setting_covid_pautacompleta", bVacunadoCompleto);
            editPreferences.putBoolean("setting_covid_send2wallet", bEnviar2Wallet);
            editPreferences.putBoolean("setting_covid_wallet_esp", bEnviarWalletEsp);
            editPreferences.putBoolean("setting_covid_wallet_ing", !bEnviarWalletEsp);
            editPreferences.putString("setting_covid_telefono_wallet", tlf_wallet);
            editPreferences.apply();

            // Navegamos al fragmento del lector
            NavigationView navigationView = getActivity().findViewById(R.id.nav_view);
            // Logged-in users get nav_readerfragment and others get nav_preview_readerfragment.
            // performIdentifierAction runs the same handling as tapping that menu item.
            boolean logged = TorsaNor.IsUserLoggedIn();
            navigationView.getMenu().performIdentifierAction((logged) ? R.id.nav_readerfragment : R.id.nav_preview_readerfragment, 0);
        });

        ImageButton btCancel = (ImageButton) rootView.findViewById(R.id.btnCancelar);
        btCancel.setOnClickListener(v -> {
            // Volvemos al fragmento anterior
            getActivity().onBackPressed();
        });


        ((ToggleButton) rootView.findViewById(R.id.covid_send2wallet)).setOnCheckedChangeListener((buttonView, bMostarDatosWallet) -> {
            // Shows the wallet data block only while the send-to-wallet toggle is on.
            rootView.findViewById(R.id.covidDataWallet).setVisibility((bMostarDatosWallet) ? View.VISIBLE : View.GONE);
        });


        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Clears the static field only if it still points to this view's field, so destroying an
        // older instance leaves a newer view's reference in place.
        if (rootView != null && etPlannedDate == rootView.findViewById(R.id.etPlannedDate)) {
            etPlannedDate = null;
        }
        super.onDestroyView();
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

    @Override
    public void onClick(View v) {
        // Dispatches on view id. The date field's click listener is set in onCreateView.
        switch (v.getId()) {
            case R.id.etPlannedDate:
                showDatePickerDialog(etPlannedDate);
                break;
            case R.id.covid_send2wallet:
                rootView.findViewById(R.id.covidDataWallet).setVisibility(((ToggleButton) v).isChecked() ? View.VISIBLE : View.GONE);
                break;
        }
    }

}
