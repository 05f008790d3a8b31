/*
 * Collects a marriage date and a province and municipality, then stores them in
 * "com.sp.main_preferences" under the fecha and catastro keys. The date field starts at today in
 * dd/MM/yyyy and opens a date picker dialog when tapped. The province spinner is filled from
 * resources and restored from preferences. Each province selection fills the municipality spinner
 * with that province's list from a typed array. The accept button saves the selected positions and
 * codes and opens the reader if the user is logged in, or certificate selection otherwise; the
 * cancel button goes back. The date field is static so that the nested static dialog can write
 * into it.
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
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * This codes runs the fragment to extra data in Matrimonio certificate
 */

public class Fragment08_ExtraData_Matrimonio extends Fragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {

	/**
	 * The dialog passes itself to DatePickerDialog as the date listener, so a chosen date reaches
	 * the form through its own onDateSet, which writes to the static etPlannedDate.
	 */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

		private DatePickerDialog.OnDateSetListener listener;

		public static DatePickerFragment newInstance(DatePickerDialog.OnDateSetListener listener) {
			final DatePickerFragment dialog = new DatePickerFragment();
			dialog.setListener(listener);
			return dialog;
		}

		public void setListener(DatePickerDialog.OnDateSetListener listener) {
			this.listener = listener;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			final Calendar c = Calendar.getInstance();
			final int year = c.get(Calendar.YEAR);
			final int month = c.get(Calendar.MONTH);
			final int day = c.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);

		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// The month argument is zero-based, hence +1. For example, day 5 and month 0 become
			// "05/01/" followed by the year.
			String

				currentFechaString = twoDigits(day) + "/" + twoDigits(month+1) + "/" + year;
			// The check is needed because the dialog can outlive the form view, and etPlannedDate
			// is set to null when that view is destroyed.
			if (etPlannedDate != null)
				etPlannedDate.setText(currentFechaString);
		}
	}

	private Context						myContext;
	private ViewGroup					rootView;
	private Spinner						spin1_provincias, spin2_municipios;
	private SharedPreferences			sharedPreferences;
	/**
	 * The field belongs to the most recently created form view. onDestroyView clears it only if it
	 * still points at this instance's view.
	 */
	private static EditText 			etPlannedDate;
    private Typeface					fontType;
	/**
	 * Set by the province branch of onItemSelected from the CCAA typed array and parsed with
	 * Integer.parseInt on accept. It stays null until a province selection callback has run.
	 */
	private String 						myCCAAValue;
	private String 						myMunicipioValue;
	private int 						myProvinciaPosition;
	private int 						myProvinciaValue;
	private CharSequence[]				localidades;
	/**
	 * Becomes true after the first province selection restores the saved municipality. Later
	 * province changes keep the new list's default selection.
	 */
	private boolean						bPrecargaInicial = false;



	/**
	 * Pads 0 to 9 with a leading zero, so 7 becomes "07" and 12 stays "12".
	 */
	public static String twoDigits (int n) {
		return (n <= 9) ? ("0" + n) : String.valueOf(n);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.myContext = context;
	}

	public Fragment08_ExtraData_Matrimonio() {
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The field is static, so another instance may have assigned its own view since; comparing
		// with this view's field avoids clearing that one.
		if (rootView != null && etPlannedDate != null && rootView.findViewById(R.id.etPlannedDate) == etPlannedDate)
			etPlannedDate = null;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.etPlannedDate)
			showDatePickerDialog(etPlannedDate);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_v4_extra_data_matrimonio, container, false);

		spin1_provincias = rootView.findViewById(R.id.provSpinner);
		spin2_municipios = rootView.findViewById(R.id.municSpinner);
		// The municipality spinner stays disabled until a province selection has given it an
		// adapter.
		spin1_provincias.setEnabled(true);
		spin2_municipios.setEnabled(false);

		etPlannedDate = rootView.findViewById(R.id.etPlannedDate);
		etPlannedDate.setOnClickListener(this);

		try {

			sharedPreferences = myContext.getApplicationContext().getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE);

      		// sharedPreferences and fontType must be set before loadSpinnerProvincias runs,
      		// because it reads saved positions and its adapters apply fontType.
      		final Typeface xtra = Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-ExtraBold.ttf");
			fontType = Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-Regular.ttf");
			
			final Calendar c = Calendar.getInstance();
			final int year = c.get(Calendar.YEAR);
			final int month = c.get(Calendar.MONTH);
			final int day = c.get(Calendar.DAY_OF_MONTH);
			String
                currentFechaString = twoDigits(day) + "/" + twoDigits(month+1) + "/" + year;
			etPlannedDate.setTypeface(fontType);
			etPlannedDate.setText(currentFechaString);
			
			//Load spinners: provincias y municipios
			loadSpinnerProvincias();
			
			TextView txt1 = rootView.findViewById(R.id.matrimText1);
			txt1.setTypeface(xtra);
			TextView txt2 = rootView.findViewById(R.id.matrimText2);
			txt2.setTypeface(fontType);
			TextView txt3 = rootView.findViewById(R.id.matrimText3);
			txt3.setTypeface(xtra);
			TextView txt4 = rootView.findViewById(R.id.matrimText4);
			txt4.setTypeface(xtra);
			TextView txt5 = rootView.findViewById(R.id.matrimText5);
			txt5.setTypeface(xtra);

		} catch (Exception e) {
			e.printStackTrace();
		}

		ImageButton btn_aceptar = rootView.findViewById(R.id.btnAceptar);
		btn_aceptar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {

				// Guardamos las preferencias
		    	SharedPreferences.Editor edit2 = sharedPreferences.edit();
				// The province position is read again at click time, and its code comes from the
				// provincias_minjusticia_value int array at the same index.
				myProvinciaPosition = spin1_provincias.getSelectedItemPosition();
				myProvinciaValue = getResources().getIntArray(R.array.provincias_minjusticia_value)[myProvinciaPosition];

                // Put data to Shared Preferences
		    	edit2.putString("setting_fecha_matrimonio", etPlannedDate.getText().toString());
		    	edit2.putInt("setting_catastro_comunidad", myProvinciaPosition);
		    	// Both strings come from String.valueOf, so they parse as numbers. The
		    	// municipality value is just the list position, so choosing the third municipality
		    	// stores 2.
		    	edit2.putInt("setting_catastro_comunidad_value", Integer.parseInt(myCCAAValue));
				edit2.putInt("setting_catastro_provincia", spin1_provincias.getSelectedItemPosition());
				edit2.putInt("setting_catastro_provincia_value", myProvinciaValue);
				edit2.putInt("setting_catastro_municipio", spin2_municipios.getSelectedItemPosition());
                edit2.putInt("setting_catastro_municipio_value", Integer.parseInt(myMunicipioValue));
				edit2.putString("setting_catastro_provincia_name", spin1_provincias.getSelectedItem().toString());
                edit2.putString("setting_catastro_municipioname", spin2_municipios.getSelectedItem().toString());

                // Apply edits to SharedPreferences
		    	edit2.apply();

				// The drawer menu item performs the navigation, so the next screen depends only on
				// the login state.
				NavigationView navigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
				if (TorsaNor.IsUserLoggedIn()) {
					navigationView.getMenu().performIdentifierAction(R.id.nav_readerfragment, 0);
				}else{
					navigationView.getMenu().performIdentifierAction(R.id.nav_certselection, 0);
				}
			}
		});
		ImageButton btn_cancelar = rootView.findViewById(R.id.btnCancelar);
		btn_cancelar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
		    	// Cancel saves nothing and only performs the activity's back action.
		    	getActivity().onBackPressed();
			}
		});
		return rootView;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

		// Both spinners share this listener, so the parent's id decides which case runs.
		switch (parent.getId()) {
			case R.id.provSpinner:
				// The province index selects a CCAA code, defaulting to 1 if that entry has no
				// value. Each entry of the localidades array is itself an array resource, so
				// getTextArray(position) returns that province's municipality names. Each
				// TypedArray is recycled once read.
				final TypedArray ccaTypedArray = getResources().obtainTypedArray(R.array.array_provincias_minjusticia_a_ccaa);
				myCCAAValue = String.valueOf(ccaTypedArray.getInt(position, 1));
				ccaTypedArray.recycle();
				final TypedArray localidadesTypedArray = getResources().obtainTypedArray(R.array.array_provincias_minjusticia_a_localidades);
				localidades = localidadesTypedArray.getTextArray(position);
				localidadesTypedArray.recycle();
				myProvinciaValue = getResources().getIntArray(R.array.provincias_minjusticia_value)[position];

				// Both the closed view and the dropdown rows get fontType, matching the province
				// spinner.
				ArrayAdapter<CharSequence> municipiosAdapter = new ArrayAdapter<CharSequence>(myContext,
						android.R.layout.simple_spinner_item, android.R.id.text1, localidades) {

					@Override
					public View getDropDownView(int position, View convertView, ViewGroup parent) {
						View view = super.getDropDownView(position, convertView, parent);
						((TextView) view).setTypeface(fontType);
						return view;
					}

					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View view = super.getView(position, convertView, parent);
						((TextView) view).setTypeface(fontType);
						return view;
					}
				};
				municipiosAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spin2_municipios.setAdapter(municipiosAdapter);
				spin2_municipios.setEnabled(true);

				// The saved municipality position is restored here only once, after the adapter
				// has been filled, and defaults to 1.
				if (!bPrecargaInicial) {
					spin2_municipios.setSelection(sharedPreferences.getInt("setting_catastro_municipio", 1));
					bPrecargaInicial = true;
				}

				break;
			case R.id.municSpinner:
				// The province position and code are recomputed so they stay consistent with the
				// current province when only the municipality changes.
				myProvinciaPosition = spin1_provincias.getSelectedItemPosition();
				myProvinciaValue = getResources().getIntArray(R.array.provincias_minjusticia_value)[myProvinciaPosition];

				final List<String> list = new ArrayList<String>(spin2_municipios.getCount());
				for (CharSequence localidad : localidades) {
					list.add(localidad.toString());
				}
				myMunicipioValue = String.valueOf(position);

				break;
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Fills the province spinner from the provincias_minjusticia strings and registers this
	 * fragment as the listener for both spinners. It restores the saved province position,
	 * defaulting to 1, which then triggers the province callback. It also seeds myProvinciaValue
	 * and myMunicipioValue from preferences so that accept has values even before a municipality
	 * callback runs.
	 */
	private void loadSpinnerProvincias() {

		ArrayAdapter<CharSequence> provinciasAdapter = new ArrayAdapter<CharSequence>(myContext,
				android.R.layout.simple_spinner_item, android.R.id.text1,
				getResources().getStringArray(R.array.provincias_minjusticia)) {

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View view = super.getDropDownView(position, convertView, parent);
				((TextView) view).setTypeface(fontType);
				return view;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				((TextView) view).setTypeface(fontType);
				return view;
			}
		};
		provinciasAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin1_provincias.setAdapter(provinciasAdapter);
		spin1_provincias.setOnItemSelectedListener(this);
		spin2_municipios.setOnItemSelectedListener(this);

		spin1_provincias.setSelection(sharedPreferences.getInt("setting_catastro_provincia", 1));

		spin2_municipios.setSelection(sharedPreferences.getInt("setting_catastro_municipio", 1));
		myProvinciaValue = sharedPreferences.getInt("setting_catastro_provincia_value", 1);

		myMunicipioValue = String.valueOf(sharedPreferences.getInt("setting_catastro_municipio_value", 1));

	}
	
	/**
	 * The callback writes into the static etPlannedDate in the same dd/MM/yyyy format. The dialog
	 * is shown through the activity's support fragment manager with the tag "datePicker".
	 */
	private void showDatePickerDialog(EditText e) {
		
		DatePickerDialog.OnDateSetListener callback = new DatePickerDialog.OnDateSetListener() {

			   @Override
			   public void onDateSet(DatePicker view, int year,
					   int monthOfYear, int dayOfMonth) {
                   String

						currentFechaString = twoDigits(dayOfMonth) + "/" + twoDigits(monthOfYear+1) + "/" + year;
				   etPlannedDate.setText(currentFechaString);
		        }
		    };
		DatePickerFragment newFragment = DatePickerFragment.newInstance(callback);
	    newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
	}
}
