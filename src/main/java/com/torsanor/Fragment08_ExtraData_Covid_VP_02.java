/*
 * Shows one page of a view pager and collects a contact email, a phone number and optional wallet
 * delivery settings. When the view is built it sets fonts and wires three listeners: one shows or
 * hides the conditions panel, one shows or hides the wallet fields, and one handles the continue
 * button. The continue handler checks the inputs in a fixed order and shows a toast for the first
 * failure. If every check passes, it stores the values in the shared "com.sp.main_preferences"
 * file, which Fragment08_ExtraData_Covid_VP_03 reads back, and moves the pager to index 2.
 */
package com.torsanor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

public class Fragment08_ExtraData_Covid_VP_02 extends Fragment {

	/**
	 * Set in onAttach, which the Fragment lifecycle runs before onCreateView, so it is ready for
	 * the preferences, assets and toasts used below.
	 */
	private Context myContext;
	private ViewGroup rootView;
	private SharedPreferences sharedPreferences;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.myContext = context;
	}

	public Fragment08_ExtraData_Covid_VP_02() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_v4_extra_data_covid_02, container, false);

		try {

			// This is the first statement in the try, so a font that fails to load below still
			// leaves the preferences ready for the continue handler.
			sharedPreferences = myContext.getApplicationContext().getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE);

			final Typeface xtra = Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-ExtraBold.ttf");
			final Typeface Noto = Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-Regular.ttf");

			TextView txt1 = rootView.findViewById(R.id.covidText1);
			txt1.setTypeface(Noto);
			TextView txt2 = rootView.findViewById(R.id.covidText2);
			txt2.setTypeface(xtra);
			TextView txt3 = rootView.findViewById(R.id.covidText3);
			txt3.setTypeface(xtra);
			TextView txt4 = rootView.findViewById(R.id.covidText4);
			txt4.setTypeface(Noto);
			TextView txt5 = rootView.findViewById(R.id.covidText5);
			txt5.setTypeface(Noto);
			TextView txt6 = rootView.findViewById(R.id.covidText6);
			txt6.setTypeface(xtra);
			TextView txt7 = rootView.findViewById(R.id.covidText7);
			txt7.setTypeface(Noto);
			TextView txt8 = rootView.findViewById(R.id.covidText8);
			txt8.setTypeface(Noto);
			TextView emailC = rootView.findViewById(R.id.et_covid_email);
			emailC.setTypeface(Noto);
			TextView tlfC = rootView.findViewById(R.id.et_covid_tlf);
			tlfC.setTypeface(Noto);
			TextView textButton = rootView.findViewById(R.id.covidTextButton);
			textButton.setTypeface(xtra);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// covidText8 is the same view styled above; each tap flips llCondiciones between GONE and
		// VISIBLE.
		TextView btnCondiciones = rootView.findViewById(R.id.covidText8);
		btnCondiciones.setOnClickListener(v -> {
			if (rootView.findViewById(R.id.llCondiciones).getVisibility() == View.GONE){
				rootView.findViewById(R.id.llCondiciones).setVisibility(View.VISIBLE);
			}else{
				rootView.findViewById(R.id.llCondiciones).setVisibility(View.GONE);

			}
		});

		LinearLayout btnContinuar = rootView.findViewById(R.id.llBtnContinuar);
		btnContinuar.setOnClickListener(view -> {

			// The handler reads the fields at click time, so it sees whatever the user has typed
			// by then.
			String email = ((EditText) rootView.findViewById(R.id.et_covid_email)).getText().toString();
			String tlf = ((EditText) rootView.findViewById(R.id.et_covid_tlf)).getText().toString();
			boolean send2wallet = ((ToggleButton) rootView.findViewById(R.id.covid_send2wallet)).isChecked();
			String tlf_wallet = ((EditText) rootView.findViewById(R.id.et_covid_tlf_wallet)).getText().toString();
			boolean isChecked_esp = ((RadioButton) this.rootView.findViewById(R.id.covidRadio_esp)).isChecked();
			((RadioButton) this.rootView.findViewById(R.id.covidRadio_ing)).isChecked();

			// The first failing check shows its toast and skips the save. The email must be longer
			// than one character, and the phone must be exactly 9 characters: "612345678" passes,
			// while "61234567" or "6123456789" fail. The wallet phone is checked only when the
			// wallet toggle is on.
			if(email!=null && email.length()<=1){
				Toast.makeText(myContext, myContext.getString(R.string.nok_covid_email), Toast.LENGTH_SHORT).show();
			}else if (tlf!= null && tlf.length()!=9){
				Toast.makeText(myContext, myContext.getString(R.string.nok_covid_tlf), Toast.LENGTH_SHORT).show();
			}else if (send2wallet && tlf_wallet!= null && tlf_wallet.length()!=9){
				Toast.makeText(myContext, myContext.getString(R.string.nok_covid_tlf_wallet), Toast.LENGTH_SHORT).show();
			}else{

				// The keys match the ones page 03 reads. The two language flags are stored as
				// complements, so exactly one is true, which page 03's espanol==ingles check
				// requires.
				SharedPreferences.Editor edit = sharedPreferences.edit();
				edit.putString("setting_covid_email", email);
				edit.putString("setting_covid_telefono", tlf);
				edit.putBoolean("setting_covid_send2wallet", send2wallet);
				edit.putBoolean("setting_covid_wallet_esp", isChecked_esp);
				edit.putBoolean("setting_covid_wallet_ing", !isChecked_esp);
				edit.putString("setting_covid_telefono_wallet", tlf_wallet);
				// apply updates the in-memory preferences at once and writes to disk later, so
				// another page reading the same preferences sees the new values right away.
				edit.apply();
				// The pager is a static field of Fragment08_ExtraData_Covid_VP. The offscreen
				// limit of 3 keeps nearby pages alive, and setCurrentItem(2) moves to the third
				// page.
				ViewPager viewPager = Fragment08_ExtraData_Covid_VP.viewPager;
				viewPager.getAdapter().notifyDataSetChanged();
				viewPager.setOffscreenPageLimit(3);
				viewPager.setCurrentItem(2);

			}

		});

		// This listener runs only when the checked state changes, so covidDataWallet starts with
		// the visibility set in the layout.
		ToggleButton swWallet = rootView.findViewById(R.id.covid_send2wallet);
		swWallet.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked){
				rootView.findViewById(R.id.covidDataWallet).setVisibility(View.VISIBLE);

			}else{
				rootView.findViewById(R.id.covidDataWallet).setVisibility(View.GONE);
			}
		});

		return rootView;
	}

}
