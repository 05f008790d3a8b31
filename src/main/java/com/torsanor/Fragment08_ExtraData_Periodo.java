/*
 * Lets the user pick a period as two dd/MM/yyyy date strings and stores them in shared
 * preferences. onCreateView inflates the layout, puts the two date fields into static fields and
 * fills them with a default period that runs from one year ago to today. Tapping a field goes
 * through onClick and showDatePickerDialog to a DatePickerFragment, whose onDateSet writes the
 * chosen date back into the field of the current view. The accept button saves both texts under
 * two keys and then opens a navigation menu item chosen by login state, while cancel goes back.
 * onDestroyView clears the static fields only when they still belong to its own view.
 */
package com.torsanor;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;

import java.util.Calendar;

/**
 * Fragment for choosing the start and end dates of a period.
 */
public class Fragment08_ExtraData_Periodo extends Fragment implements
        OnClickListener {
    /**
     * Set in onAttach, which runs before onCreateView reads it to get the preferences and the font
     * assets.
     */
    private Context myContext = null;
    /**
     * Static, so the static getters and the accept button read the fields of the most recently
     * created view while that view exists.
     */
    private static EditText etStartDate;
    private static EditText etEndDate;
    private SharedPreferences sharedPreferences;

    /**
     * Returns the given fragment's preferences, which stay null until that fragment's onCreateView
     * has assigned them.
     */
    public static SharedPreferences getSharedPreferencesOf(Fragment08_ExtraData_Periodo fragment08ExtraDataPeriodo) {
        return fragment08ExtraDataPeriodo.sharedPreferences;
    }

    public static EditText getEtStartDate() { return etStartDate; }

    public static EditText getEtEndDate() { return etEndDate; }

    /**
     * Exposes twoDigits to DatePickerFragment, so the picked date is formatted the same way as the
     * defaults.
     */
    public static String padTwoDigits(int i) { return twoDigits(i); }

    /**
     * Dialog fragment that shows a date picker and writes the chosen date as dd/MM/yyyy into one
     * of the period fields.
     */
    public static class DatePickerFragment extends DialogFragment implements
            DatePickerDialog.OnDateSetListener {
        /**
         * Static: each newInstance call replaces it. onDateSet writes to the field of the current
         * view named in the arguments, and to this one only when they name none.
         */
        private static EditText editText;
        private DatePickerDialog.OnDateSetListener listener;

        /**
         * Stores the EditText in the shared static field and its view id in the arguments.
         * onDateSet relies on the id first, because the arguments stay with this dialog fragment
         * while the static field is overwritten by the next call.
         */
        public static DatePickerFragment newInstance(EditText editText, DatePickerDialog.OnDateSetListener listener) {
            DatePickerFragment.editText = editText;
            DatePickerFragment instance = new DatePickerFragment();
            Bundle args = new Bundle();
            args.putInt("fieldId", editText.getId());
            instance.setArguments(args);
            instance.setListener(listener);
            return instance;
        }

        /**
         * Opens on today's date whatever the field already holds. It passes this fragment as the
         * listener, so its own onDateSet receives the choice.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * DatePicker months count from 0, hence month+1. For example, day 7 and month 0 in year Y
         * give "07/01/Y".
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            String date = Fragment08_ExtraData_Periodo.padTwoDigits(day) + '/' +
                    Fragment08_ExtraData_Periodo.padTwoDigits(month+1) + '/' +
                    year;
            Bundle args = getArguments();
            // Missing arguments or a missing key give View.NO_ID, which matches neither field, so
            // the code falls back to the static editText.
            int fieldId = (args != null) ? args.getInt("fieldId", View.NO_ID) : View.NO_ID;
            // Resolves the id to the field of the most recently created period view rather than to
            // a view captured earlier.
            EditText target = (fieldId == R.id.etStartDate) ? Fragment08_ExtraData_Periodo.getEtStartDate()
                    : (fieldId == R.id.etEndDate) ? Fragment08_ExtraData_Periodo.getEtEndDate()
                    : editText;
            target.setText(date);
        }

        public void setListener(DatePickerDialog.OnDateSetListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Creates a picker tied to the given field and shows it through the activity's fragment
     * manager, so the fragment must be attached to an activity when this runs.
     */
    private void showDatePickerDialog(EditText editText) {
        DatePickerFragment dateFragment = DatePickerFragment.newInstance(editText, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                String date = twoDigits(day) + '/' +
                        twoDigits(month+1) + '/' +
                        year;
                editText.setText(date);
            }
        });

        FragmentManager fragMan = getActivity().getSupportFragmentManager();
        dateFragment.show(fragMan, "datePicker");
    }

    /**
     * Pads with a leading zero for values up to 9, so 5 gives "05" and 12 gives "12".
     */
    private static String twoDigits(int i) {
        return (i <= 9) ? "0" + i : String.valueOf(i);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        myContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_v4_extra_data_periodo, container, false);

        // Both fields send taps to this fragment's onClick, which picks the dialog by view id.
        etStartDate = rootView.findViewById(R.id.etStartDate);
        etStartDate.setOnClickListener(this);
        etEndDate = rootView.findViewById(R.id.etEndDate);
        etEndDate.setOnClickListener(this);

        /* Default period: from one year ago until today */
        try {
            // Assigned first inside the try, so a later failure while loading fonts still leaves
            // the preferences set for the accept button.
            sharedPreferences = myContext.getApplicationContext().getSharedPreferences(
                    "com.sp.main_preferences", Context.MODE_PRIVATE);

            Typeface tfExtraBold = Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-ExtraBold.ttf");
            Typeface tf = Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-Regular.ttf");

            final Calendar c = Calendar.getInstance();
            int mYear = c.get(Calendar.YEAR);
            int mMonth = c.get(Calendar.MONTH);
            int mDay = c.get(Calendar.DAY_OF_MONTH);

            etStartDate.setTypeface(tf);
            // The start default is the same day and month one year before today, or 28/02 when
            // today is 29/02. For example, today 05/03 in year Y gives 05/03 in year Y-1.
            final Calendar start = (Calendar) c.clone();
            start.add(Calendar.YEAR, -1);
            String text = twoDigits(start.get(Calendar.DAY_OF_MONTH))
                    + '/' + twoDigits(start.get(Calendar.MONTH) + 1)
                    + '/' + start.get(Calendar.YEAR);
            etStartDate.setText(text);
            etEndDate.setTypeface(tf);
            // mMonth is 0-based like Calendar.MONTH, so it gets the same +1 as the start date.
            text = twoDigits(mDay)
                    + '/' + twoDigits(mMonth + 1)
                    + '/' + mYear;
            etEndDate.setText(text);

            TextView textInfo1 = rootView.findViewById(R.id.periodText1);
            textInfo1.setTypeface(tfExtraBold);
            TextView textInfo2 = rootView.findViewById(R.id.periodText2);
            textInfo2.setTypeface(tf);
            TextView textInfo3 = rootView.findViewById(R.id.periodText3);
            textInfo3.setTypeface(tfExtraBold);
            TextView textInfo4 = rootView.findViewById(R.id.periodText4);
            textInfo4.setTypeface(tfExtraBold);

        } catch (Exception e) {
            // Any exception is only printed and view creation goes on, so the fields and texts
            // after the failing step keep their layout defaults.
            e.printStackTrace();
        }

        /* Custom controls */
        ImageButton myButton = rootView.findViewById(R.id.btnAceptar);
        myButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Reads the fields through the static getters, so the saved texts are those of the
                // most recently created view. apply writes the preferences in the background
                // without blocking.
                Editor settings = getSharedPreferencesOf(Fragment08_ExtraData_Periodo.this).edit();

                // save the selected period
                settings.putString("setting_fecha_periodo_start", getEtStartDate().getText().toString());
                settings.putString("setting_fecha_periodo_end", getEtEndDate().getText().toString());
                settings.apply();

                NavigationView navigationView = getActivity().findViewById(R.id.nav_view);
                // A logged-in user goes on to the reader item and anyone else goes to certificate
                // selection. performIdentifierAction runs the action of that menu item.
                final boolean isLoggedIn = TorsaNor.IsUserLoggedIn();
                navigationView.getMenu()
                        .performIdentifierAction(isLoggedIn ? R.id.nav_readerfragment : R.id.nav_certselection, 0);
            }
        });

        // The variable is reused for the cancel button, which leaves through the activity's back
        // handling without saving anything.
        myButton = rootView.findViewById(R.id.btnCancelar);
        myButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Abandon
                getActivity().onBackPressed();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The static fields are dropped so they don't keep this view alive.
        if (getView() != null && etStartDate == getView().findViewById(R.id.etStartDate)) {
            // Reached only when the static start field belongs to this view, so a newer instance
            // that has already replaced the statics keeps its fields. The dialog's static field is
            // cleared along with them.
            etStartDate = null;
            etEndDate = null;
            DatePickerFragment.editText = null;
        }
        super.onDestroyView();
    }

    /**
     * Only the two date fields register this listener, and any other id is ignored.
     */
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.etStartDate :
                showDatePickerDialog(etStartDate);
                break;
            case R.id.etEndDate :
                showDatePickerDialog(etEndDate);
                break;
            default :
                break;
        }
    }
}
