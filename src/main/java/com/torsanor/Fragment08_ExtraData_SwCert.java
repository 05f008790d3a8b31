/*
 * Collects extra personal data (parents' names, birth country, a dd/MM/yyyy date, gender and a
 * province/municipality pair), fills it in from the default SharedPreferences and writes it back
 * there when the accept button is pressed. onCreateView inflates the layout, sets typefaces,
 * restores the stored values and calls loadSpinnerProvincias. After that, each province selection
 * goes through onItemSelected, which fills spin2_municipios from resource arrays indexed by the
 * province position. Tapping the date field opens DatePickerFragment, which writes its result
 * through the static etPlannedDate. After saving, the accept handler picks the next navigation
 * menu action from the query type held by the application object.
 */
package com.torsanor;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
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
import java.util.Locale;

/*
 * Fragment08_ExtraData_SwCert uses fragment_v4_swcert_extra_data layout
 */

public class Fragment08_ExtraData_SwCert extends Fragment   
								implements AdapterView.OnItemSelectedListener,View.OnClickListener{
	/**
	 * Static so the static DatePickerFragment can write into it through getEtPlannedDate(). It
	 * points at the date field of the most recently created view of this fragment while that
	 * view exists.
	 */
	private static EditText etPlannedDate;
	/**
	 * Municipality names for the currently selected province, replaced on every province selection
	 * and used as the source of the municipality adapter.
	 */
	private CharSequence[] localidades;
	/**
	 * Integer read from array_provincias_minjusticia_a_ccaa at the province position and kept as a
	 * string; the accept handler parses it back into an int. It is only set once the province
	 * spinner has reported a selection.
	 */
	private String myCCAAValue;
	/**
	 * Either the stored setting_catastro_municipio_value, loaded as a string, or, after a
	 * municipality selection, that spinner's position as a string.
	 */
	private String myMunicipioValue;
	/**
	 * Regular typeface loaded in onCreateView; the adapter overrides read it through getFontType
	 * each time they build an item view.
	 */
	private Typeface fontType;
	/**
	 * Integer from provincias_minjusticia_value at the selected province position, recomputed on
	 * every province or municipality selection and again on accept.
	 */
	private int  myProvinciaValue;
	private Spinner spin1_provincias;
	private Spinner spin2_municipios;
	private Spinner spin3_gender;
	private EditText etNombreMadre;
	private EditText etNombrePadre;
	private EditText etPaisNacim;
	private Context 		  myContext;
	private ViewGroup rootView;
	private int myProvinciaPosition;
	/**
	 * False until the first province selection has restored the stored municipality position, so
	 * that restore happens once per fragment instance.
	 */
	private boolean bPrecargaInicial=false;
	
	/**
	 * Empty public constructor, required so the framework can recreate the fragment.
	 */
	public Fragment08_ExtraData_SwCert() {
	}
	
	/*
	 * Show Java DatePickerDialog
	 * The chosen date is written as dd/MM/yyyy into the planned date field
	 */
	public static class DatePickerFragment extends DialogFragment 
		implements DatePickerDialog.OnDateSetListener {

		private DatePickerDialog.OnDateSetListener listener;
        /**
         * The dialog passes itself, not the given listener, as the DatePickerDialog callback, so
         * dates arrive in this class's onDateSet.
         */
        public static DatePickerFragment newInstance(DatePickerDialog.OnDateSetListener listener) {
        	DatePickerFragment fragment = new DatePickerFragment();
			fragment.setListener(listener);
			return fragment;
	    }
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Use the current date as the default date in the picker
	        final Calendar c = Calendar.getInstance();
	        int year = c.get(Calendar.YEAR);
	        // Calendar.MONTH is zero-based and is passed unchanged, as DatePickerDialog expects.
	        int month = c.get(Calendar.MONTH);
	        int day = c.get(Calendar.DAY_OF_MONTH);

	        // Create a new instance of DatePickerDialog and return it
	        return new DatePickerDialog(getActivity(), this, year, month, day);
	    }
	    
		@Override
		public void onDateSet( DatePicker view, int year, int month, int day) {
            // The month arrives zero-based, so 1 is added: day 5 with month index 2 gives 05/03/
            // followed by the year.
            String valueDate = formatTwoDigits(day) +"/"+formatTwoDigits(month+1)+"/"+year;
	    	// The static field is cleared when its view is destroyed, so the text is only written
	    	// while a view of this fragment exists.
	    	if (getEtPlannedDate() != null)
	    		getEtPlannedDate().setText(valueDate);
		}
		public void setListener(DatePickerDialog.OnDateSetListener listener) {
			this.listener = listener;
		}
	}
		
	/*
	 * loadSpinnerProvincias
	 */
	private void loadSpinnerProvincias() {   
		// Load Adapter
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>
                (myContext, 
                 android.R.layout.simple_spinner_item, 
                 android.R.id.text1,  // The TextView (id) within the layout resource to be populated
                 getResources().getStringArray(R.array.provincias_minjusticia)) {
                     // Both overrides keep the stock ArrayAdapter views and only swap the
                     // typeface; the casts hold because the framework spinner item layouts are
                     // TextViews.
                     @Override
                     public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        View v = super.getDropDownView(position, convertView, parent);
                        ((TextView) v).setTypeface(getFontType());
                        return v;
                     }
                     @Override
                     public View getView(int position, View convertView, ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);
                        ((TextView) v).setTypeface(getFontType());
                        return v;
                     }
        }; 
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin1_provincias.setAdapter(adapter);
        // Registering this fragment on both spinners routes their selections to onItemSelected,
        // which tells them apart by view id.
        spin1_provincias.setOnItemSelectedListener(this); 
        spin2_municipios.setOnItemSelectedListener(this); 

        // Set initial Position according setting
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(myContext);
        // Stored positions default to 1 when missing. The municipality position is restored again
        // in onItemSelected once the province's list is loaded, guarded by bPrecargaInicial.
        spin1_provincias.setSelection(settings.getInt("setting_catastro_provincia",1));
        spin2_municipios.setSelection(settings.getInt("setting_catastro_municipio",1));
        // These stored codes stay in effect until a selection callback or the accept handler
        // recomputes them.
        this.myProvinciaValue = settings.getInt("setting_catastro_provincia_value",1);
        this.myMunicipioValue = String.valueOf(settings.getInt("setting_catastro_municipio_value",1));
	}
		
	/*
	 * showDatePickerDialog
	 */
	private void showDatePickerDialog(EditText mEditText) {
	    DatePickerFragment newFragment = DatePickerFragment.newInstance(new DatePickerDialog.OnDateSetListener() {
	        @Override
	        public void onDateSet(DatePicker view, int year, int month, int day) {
	            String valueDate = formatTwoDigits(day) +"/"+formatTwoDigits(month+1) +"/"+year;
	            getEtPlannedDate().setText(valueDate);
	        }
	    });
	    // Shown through the activity's support fragment manager under the tag datePicker, so
	    // getActivity must be non-null; a click only comes while the view is attached.
	    newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");	    
	}
	
	/*
	 * twoDigits - static - Return a number as string using two digits.
	 */
	private static String twoDigits(int n) {
		// Pads with a single leading zero: 7 becomes 07, while 12 stays 12.
		if (n <= 9) {
			return "0"+n;
		}
		return String.valueOf(n);
	}
	
	/*
	 * onAttach
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Kept for preferences, assets and adapters; onAttach runs before onCreateView, which uses
		// it.
		myContext = context;
	}	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears the shared static field only if it still points at this view's date field.
		// Without this check, destroying an older view would drop the field of a newer instance.
		if (rootView != null && etPlannedDate != null && rootView.findViewById(R.id.etPlannedDate) == etPlannedDate)
			etPlannedDate = null;
	}

	/*
	 * OnClickListener for the planned date field
	 */
	@Override 
	public void onClick(View v) {
		// Only the date field is registered with this click listener.
		if (v.getId()==R.id.etPlannedDate) {
		    showDatePickerDialog(etPlannedDate);
		}
	}

	/*
	 * onCreateView
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_v4_swcert_extra_data,container, false);      
		spin1_provincias = (Spinner)rootView.findViewById(R.id.provSpinner);
        spin2_municipios = (Spinner)rootView.findViewById(R.id.municSpinner);    
        spin3_gender = (Spinner)rootView.findViewById(R.id.genderSpinner);
        
        spin1_provincias.setEnabled(true);
        // The municipality spinner stays disabled until a province selection gives it a list.
        spin2_municipios.setEnabled(false);
        spin3_gender.setEnabled(true);
        // Assigning the static field here makes the date picker write into the newest view.
        etPlannedDate = (EditText)rootView.findViewById(R.id.etPlannedDate);
		etPlannedDate.setOnClickListener(this);
		etNombrePadre = (EditText)rootView.findViewById(R.id.et_extradataText6);
		etNombreMadre = (EditText)rootView.findViewById(R.id.et_extradataText7);
		etPaisNacim = (EditText)rootView.findViewById(R.id.et_extradataText8);
		
        // Set Titles Fonts and Programatically obtaining date Of birth
		try {
			SharedPreferences mpreferences = PreferenceManager.getDefaultSharedPreferences(myContext);

			// Both asset loads sit inside the outer try. If either throws, all later setup is
			// skipped, including spinner loading and value restoring, but the buttons below are
			// still wired.
			Typeface tf = Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-ExtraBold.ttf");
			fontType = Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-Regular.ttf"); 			
			// Label styling has its own catch, so a missing label does not skip the data restore
			// that follows.
			try {
				TextView tv;
				tv = (TextView)rootView.findViewById(R.id.extradataText2); tv.setTypeface(fontType);
				tv = (TextView)rootView.findViewById(R.id.extradataText3); tv.setTypeface(tf);
				tv = (TextView)rootView.findViewById(R.id.extradataText4); tv.setTypeface(tf);
				tv = (TextView)rootView.findViewById(R.id.extradataText5); tv.setTypeface(tf);
				tv = (TextView)rootView.findViewById(R.id.extradataText6); tv.setTypeface(tf);
				tv = (TextView)rootView.findViewById(R.id.extradataText7); tv.setTypeface(tf);
				tv = (TextView)rootView.findViewById(R.id.extradataText8); tv.setTypeface(tf);
				tv = (TextView)rootView.findViewById(R.id.extradataText9); tv.setTypeface(tf);
							
				tv = (TextView)rootView.findViewById(R.id.et_extradataText6); tv.setTypeface(fontType);
				tv = (TextView)rootView.findViewById(R.id.et_extradataText7); tv.setTypeface(fontType);
				tv = (TextView)rootView.findViewById(R.id.et_extradataText8); tv.setTypeface(fontType);
			} catch (Exception e) {
			    e.printStackTrace();
			}
			
			int year;
			int month;
			int day;
			final Calendar c = Calendar.getInstance(); // Use the current date as the default date
			year = c.get(Calendar.YEAR);
			// Calendar months are zero-based, so 1 is added to match the day/month/year text used
			// in storage.
			month = c.get(Calendar.MONTH) + 1;
			day = c.get(Calendar.DAY_OF_MONTH);
			try {
				// The stored value is split on slashes as day/month/year; 07/11 followed by a
				// four-digit year gives day 7, month 11 and that year.
				String cachedDate = mpreferences.getString("setting_fecha_nacimiento", null);
				if (cachedDate!=null) {
					String[] cachedDateValues = cachedDate.split("/");
					year = Integer.parseInt(cachedDateValues[2]);
					month = Integer.parseInt( cachedDateValues[1]);;
					day = Integer.parseInt(cachedDateValues[0]);
				}
			} catch (Exception e) {
				e.printStackTrace();
				year = c.get(Calendar.YEAR);
				month = c.get(Calendar.MONTH) + 1;
				day = c.get(Calendar.DAY_OF_MONTH);
			}						
			// Day 7 with month 3 gives 07/03/ followed by the year, the same form the accept
			// handler saves.
			String strDate = twoDigits(day) +"/"+twoDigits(month) +"/"+year;
        	etPlannedDate.setTypeface(fontType);
        	etPlannedDate.setText(strDate);    

        	/* Show Provincias from "provincias_minjusticia" into TextView adapter */
        	loadSpinnerProvincias();
        	
        	/* Show local adapter array of Strings */  
            ArrayList<String> items = new ArrayList<>();
            // F is index 0 and M is index 1; the gender restore below relies on this order.
            items.add("F");
            items.add("M");
            // Each item view is cast to TextView, so the root of mycustomspinner has to be one.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(myContext, R.layout.mycustomspinner,items) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View v = super.getDropDownView(position, convertView, parent);
                    TextView tv = (TextView) v;
                    tv.setTypeface(getFontType());
                    // Items use an opaque blue-grey text color on top of the typeface.
                    tv.setTextColor(Color.argb(255, 119, 145, 177));
                    return v;
                }
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    TextView tv = (TextView) v;
                    tv.setTypeface(getFontType());
                    tv.setTextColor(Color.argb(255, 119, 145, 177));
                    return v;
                }
            };
            spin3_gender.setAdapter(adapter);            
            
            // Restore stored extra data
            TextView tv;
			// Missing keys leave the fields empty.
			tv = (TextView)rootView.findViewById(R.id.et_extradataText6); 	tv.setText(mpreferences.getString("setting_nombre_padre", ""));
			tv = (TextView)rootView.findViewById(R.id.et_extradataText7); 	tv.setText(mpreferences.getString("setting_nombre_madre", ""));
			tv = (TextView)rootView.findViewById(R.id.et_extradataText8); 	tv.setText(mpreferences.getString("setting_nombre_pais_nacim", ""));

			// Restore user Provincia and Municipio
			spin1_provincias.setSelection(mpreferences.getInt("setting_catastro_provincia",1));
	        // Repeats the positions already set in loadSpinnerProvincias.
	        spin2_municipios.setSelection(mpreferences.getInt("setting_catastro_municipio",1));
	        
	        // Restore user gender
	        String s = mpreferences.getString("setting_gender","");
	        // Any stored value other than F, including the empty default, selects index 1 (M).
	        if (s.compareToIgnoreCase("F")==0) {
	        	spin3_gender.setSelection(0);
	        } else {
	        	spin3_gender.setSelection(1);
	        }
	        
		} catch (Exception e) {
			// Any failure in the setup above is only logged, and the view is still returned.
			e.printStackTrace();
		}
		
		// Set Ok Exit 
		final ImageButton btnAcept = (ImageButton)rootView.findViewById(R.id.btnAceptar);
		btnAcept.setOnClickListener(new View.OnClickListener() {
		    	@Override
				public void onClick(View view) {
		    		// Province position and value are recomputed at accept time, so the saved code
		    		// matches the current selection even if no callback has run since.
		    		myProvinciaPosition=getSpin1Provincias().getSelectedItemPosition();
		    		int[] valProvs = getResources().getIntArray(R.array.provincias_minjusticia_value); 
		    		myProvinciaValue = valProvs[myProvinciaPosition];	    		
		    		TorsaNor.bSwExtraDataInitialized = true;
    		
		            // Store Data for extras info: "Nombre Padre", "Nombre Madre", "Pais Nacimiento"
		    		// (one trailing blank is dropped from each name)
		    		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(getMyContext());
		    		SharedPreferences.Editor mEditor = mPreferences.edit();
		    		// Upper-casing uses Locale.UK so the result does not depend on the device
		    		// locale. Only one trailing space is removed: a name ending in two spaces
		    		// keeps one.
		    		String nombrePadre = getEtNombrePadre().getText().toString().toUpperCase(Locale.UK);
		    		mEditor.putString("setting_nombre_padre", nombrePadre.endsWith(" ") ? nombrePadre.substring(0, nombrePadre.length() - 1) : nombrePadre);
		    		String nombreMadre = getEtNombreMadre().getText().toString().toUpperCase(Locale.UK);
		    		mEditor.putString("setting_nombre_madre", nombreMadre.endsWith(" ") ? nombreMadre.substring(0, nombreMadre.length() - 1) : nombreMadre);
		    		String paisNacim = getEtPaisNacim().getText().toString().toUpperCase(Locale.UK);
		    		mEditor.putString("setting_nombre_pais_nacim", paisNacim.endsWith(" ") ? paisNacim.substring(0, paisNacim.length() - 1) : paisNacim);
		    		// The date is stored exactly as displayed, which is the form onCreateView
		    		// splits back into parts.
		    		mEditor.putString("setting_fecha_nacimiento", getEtPlannedDate().getText().toString());
		    		mEditor.putString("setting_gender", getSpin3Gender().getSelectedItem().toString().toUpperCase(Locale.UK));
		    		// setting_catastro_comunidad receives the province spinner position.
		    		mEditor.putInt("setting_catastro_comunidad",getMyProvinciaPosition()); // local
		    		mEditor.putInt("setting_catastro_comunidad_value",Integer.parseInt(getMyCCAAValue()));
		    		mEditor.putInt("setting_catastro_provincia",getSpin1Provincias().getSelectedItemPosition()); // local
		    		mEditor.putInt("setting_catastro_provincia_value",getMyProvinciaValue());
		    		mEditor.putInt("setting_catastro_municipio",getSpin2Municipios().getSelectedItemPosition()); // local
		    		// Stores a spinner position if a municipality selection has run; otherwise it
		    		// stores the value that was loaded from preferences.
		    		mEditor.putInt("setting_catastro_municipio_value",Integer.parseInt(getMyMunicipioValue()));
		    		mEditor.putString("setting_catastro_provincia_name",getSpin1Provincias().getSelectedItem().toString().toUpperCase(Locale.UK));
		    		mEditor.putString("setting_catastro_municipioname",getSpin2Municipios().getSelectedItem().toString().toUpperCase(Locale.UK));
		    		// commit writes synchronously, so the values are persisted before the
		    		// navigation below runs.
		    		mEditor.commit();
		    		
		    		// The next screen is chosen by firing a navigation drawer menu action based on
		    		// the application's query type. Values other than the three checked go to
		    		// nav_readerfragment.
		    		NavigationView nv = (NavigationView) getActivity().findViewById(R.id.nav_view);
		    		// The cast requires the application object to be a MyAppWidgetDNIe.
		    		MyAppWidgetDNIe appWidget = (MyAppWidgetDNIe)getMyContext().getApplicationContext();
		    		int consultaSeleccionada = appWidget.getTipoConsulta();
					Menu menu;
					if (consultaSeleccionada==130) {
						menu = nv.getMenu();
						menu.performIdentifierAction(R.id.nav_extradata_matrimonio, 0);
			    	} else if (consultaSeleccionada==163) {
						menu = nv.getMenu();
						menu.performIdentifierAction(R.id.nav_extradata_periodo, 0);
			    	} else if (consultaSeleccionada==1521) {
						menu = nv.getMenu();
						menu.performIdentifierAction(R.id.nav_extradata_covid_vp, 0);
			    	} else {
			    		// Default
						menu = nv.getMenu();
						menu.performIdentifierAction(R.id.nav_readerfragment, 0);
			    	}
		    	}
		});
		
		// Set Cancel Exit
		final ImageButton btnCancel = (ImageButton)rootView.findViewById(R.id.btnCancelar);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			    @Override 
				public void onClick(View view) {
					// Cancel saves nothing and hands over to the activity's back handling.
					getActivity().onBackPressed();
			    }
		 }); 	
		return rootView;
	}

	/*
	 * Method implementing interface OnItemSelectedListener
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view,  int pos, long id) {
		// Both spinners share this callback and are told apart by view id.
		int parentID = parent.getId();
		if (parentID==R.id.municSpinner) {
			// Requires Provinces ... 
			this.myProvinciaPosition=spin1_provincias.getSelectedItemPosition();
			int[] valProvs = getResources().getIntArray(R.array.provincias_minjusticia_value); 
			// The province position indexes provincias_minjusticia_value, so that array must be at
			// least as long as the province list.
			this.myProvinciaValue = valProvs[myProvinciaPosition];
			ArrayList<String> spinnerArray = new ArrayList<String>(spin2_municipios.getCount());
			for (CharSequence localidad : localidades) {
				spinnerArray.add(localidad.toString());
			}
			// Stores the municipality position itself: the third entry gives "2".
			this.myMunicipioValue=String.valueOf(pos);
			
		} else if (parentID==R.id.provSpinner) {
			// Show array of municipios
			TypedArray aProvsCCAA = getResources().obtainTypedArray(R.array.array_provincias_minjusticia_a_ccaa);
			// getInt falls back to 1 when the entry at pos is missing, and the typed array is
			// recycled right after reading.
			myCCAAValue = String.valueOf(aProvsCCAA.getInt(pos,1)); aProvsCCAA.recycle(); 
			// ... and for this province load localidades
	    	TypedArray aLocalidades =  getResources().obtainTypedArray(R.array.array_provincias_minjusticia_a_localidades);
	    	// Each entry of this typed array refers to an array resource; getTextArray resolves
	    	// the one at the province position into the list of names.
	    	localidades = aLocalidades.getTextArray(pos);
			aLocalidades.recycle();

			int[] valProvs = getResources().getIntArray(R.array.provincias_minjusticia_value); 
			this.myProvinciaValue = valProvs[pos];
			
			ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>
					(myContext, 
					 android.R.layout.simple_spinner_item, 
					 android.R.id.text1,  // The TextView (id) within the layout resource to be populated
					 localidades) {
						 @Override
						 public View getDropDownView(int position, View convertView, ViewGroup parent) {
							View v = super.getDropDownView(position, convertView, parent);
							((TextView) v).setTypeface(getFontType());
							return v;
						 }
						 @Override
						 public View getView(int position, View convertView, ViewGroup parent) {
							View v = super.getView(position, convertView, parent);
							((TextView) v).setTypeface(getFontType());
							return v;
						 }
			}; 
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// The new adapter gives the municipality spinner this province's list, and the spinner
			// is enabled now that it has entries.
			spin2_municipios.setAdapter(adapter);
			spin2_municipios.setEnabled(true);
			// Only the first province callback restores the stored municipality position; later
			// province changes do not restore it.
			if (this.bPrecargaInicial==false) {
				// RESTORE LAST SPINNER VALUES
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(myContext);
				spin2_municipios.setSelection(settings.getInt("setting_catastro_municipio",1));
				bPrecargaInicial=true;    		
			}
		}	
	}
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
	/**
	 * Stays null until onCreateView loads the asset; the adapter overrides call it at view time.
	 */
	public Typeface getFontType() {
		return fontType;
	}
	public int getMyProvinciaPosition() {
		return myProvinciaPosition;
	}
	/**
	 * Each setter returns the value it stored.
	 */
	public int setMyProvinciaPosition(int myProvinciaPosition) {
		this.myProvinciaPosition = myProvinciaPosition;
		return myProvinciaPosition;
	}
	public String getMyCCAAValue() {
		return myCCAAValue;
	}
	public Spinner getSpin2Municipios() {
		return spin2_municipios;
	}
	public String getMyMunicipioValue() {
		return myMunicipioValue;
	}
	/**
	 * Delegates to twoDigits; DatePickerFragment and the anonymous listener format through it.
	 */
	private static String formatTwoDigits(int value) {
        return twoDigits(value);
    }
	public Spinner getSpin1Provincias() {
		return spin1_provincias;
	}
	public int getMyProvinciaValue() {
		return myProvinciaValue;
	}
	public int setMyProvinciaValue(int myProvinciaValue) {
		this.myProvinciaValue = myProvinciaValue;
		return myProvinciaValue;
	}
	public Context getMyContext() {
		return myContext;
	}   
    public EditText getEtNombrePadre() {
		return etNombrePadre;
	}
	public EditText getEtNombreMadre() {
		return etNombreMadre;
	}
	public EditText getEtPaisNacim() {
		return etPaisNacim;
	}
    /**
     * Returns null after onDestroyView has cleared the field.
     */
    public static EditText getEtPlannedDate() {
		return etPlannedDate;
	}
	public Spinner getSpin3Gender() {
		return spin3_gender;
	}
}
