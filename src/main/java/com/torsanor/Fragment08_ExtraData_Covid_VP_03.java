/*
 * Final page of the view pager flow, with a single accept button. The accept handler reads the
 * values that earlier pages saved in "com.sp.main_preferences", including the place, contact data,
 * certificate type, wallet flag and language flags. It checks them in a fixed order and shows a
 * toast for the first failure. When all checks pass, it triggers a navigation drawer menu item:
 * the preview reader for a user who is not logged in and has no software certificate in use, and
 * the full reader otherwise.
 */
package com.torsanor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

public class Fragment08_ExtraData_Covid_VP_03 extends Fragment {

	private Context myContext;
	private ViewGroup rootView;
	private SharedPreferences sharedPreferences;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.myContext = context;
	}

	public Fragment08_ExtraData_Covid_VP_03() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_v4_extra_data_covid_03, container, false);

		try {

			sharedPreferences = myContext.getApplicationContext().getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE);

			final Typeface xtra = Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-ExtraBold.ttf");
			final Typeface Noto = Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-Regular.ttf");

			TextView txt1 = rootView.findViewById(R.id.covidText1);
			txt1.setTypeface(Noto);
			TextView txt2 = rootView.findViewById(R.id.covidText2);
			txt2.setTypeface(xtra);
			TextView txt3 = rootView.findViewById(R.id.covidText3);
			txt3.setTypeface(Noto);
			TextView txt4 = rootView.findViewById(R.id.covidText4);
			txt4.setTypeface(xtra);
			TextView txt5 = rootView.findViewById(R.id.covidText5);
			txt5.setTypeface(Noto);


		} catch (Exception e) {
			e.printStackTrace();
		}

		LinearLayout btnAceptarCondiciones = rootView.findViewById(R.id.llBtnAceptarCondiciones);
		btnAceptarCondiciones.setOnClickListener(view -> {

			// The defaults make missing data fail its check. comunidad defaults to -1 and is
			// caught first. send2wallet defaults to true, so an empty wallet phone is rejected.
			// Both language flags default to true, so unset languages fail espanol==ingles.
			int comunidad = sharedPreferences.getInt("setting_covid_comunidad_value", -1);
			String email = sharedPreferences.getString("setting_covid_email", "");
			String tlf = sharedPreferences.getString("setting_covid_telefono", "");
			String tlf_wallet = sharedPreferences.getString("setting_covid_telefono_wallet", "");
			boolean vacu = sharedPreferences.getBoolean("setting_covid_tipo_vacu", false);
			boolean recu = sharedPreferences.getBoolean("setting_covid_tipo_recu", false);
			sharedPreferences.getBoolean("setting_covid_pautacompleta", false);
			boolean send2wallet = sharedPreferences.getBoolean("setting_covid_send2wallet", true);
			boolean espanol = sharedPreferences.getBoolean("setting_covid_wallet_esp", true);
			boolean ingles = sharedPreferences.getBoolean("setting_covid_wallet_ing", true);

			// Only this branch returns early, but every other failure branch is also the last
			// statement the handler runs, so the outcome is the same.
			if(comunidad==-1){
				Toast.makeText(myContext, myContext.getString(R.string.nok_covid_lugar), Toast.LENGTH_SHORT).show();
				return;
			}else if(email!=null && email.length()<=1){
				Toast.makeText(myContext, myContext.getString(R.string.nok_covid_email), Toast.LENGTH_SHORT).show();
			}else if (tlf!= null && tlf.length()<=8){
				Toast.makeText(myContext, myContext.getString(R.string.nok_covid_tlf), Toast.LENGTH_SHORT).show();
			}else if (send2wallet && tlf_wallet!= null && tlf_wallet.length()<=8){
				Toast.makeText(myContext, myContext.getString(R.string.nok_covid_tlf_wallet), Toast.LENGTH_SHORT).show();
			}else if (vacu==recu){
				Toast.makeText(myContext, myContext.getString(R.string.nok_covid_tipo), Toast.LENGTH_SHORT).show();
			}else if (espanol==ingles){
					Toast.makeText(myContext, myContext.getString(R.string.nok_covid_idioma), Toast.LENGTH_SHORT).show();
			}else{
				// Continuamos
				NavigationView navigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
				// The preview reader opens only when neither a login nor a software certificate is
				// active.
				if ((!TorsaNor.IsUserLoggedIn())&&(!TorsaNor.bSwCertInUse)) {
					navigationView.getMenu().performIdentifierAction(R.id.nav_preview_readerfragment, 0);
				}else{
					navigationView.getMenu().performIdentifierAction(R.id.nav_readerfragment, 0);
				}
			}

		});

		return rootView;
	}

}
