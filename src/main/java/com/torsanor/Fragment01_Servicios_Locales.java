/*
 * Shows a page of local-administration service tiles, dims and locks the tiles of services
 * switched off in shared preferences, marks tiles whose site has an active session, and warns with
 * a dialog when any service is off. onAttach keeps the context, onCreateView inflates the layout,
 * sets fonts and opens the preferences store, and onResume loads the eight enable flags into
 * fields before refreshing tiles and login markers. setMenuVisibility reads those same fields, so
 * its dialog reflects the last onResume load, or the all-true defaults before one. A static flag
 * shared by every instance limits the warning to one dialog for the life of the class.
 */
package com.torsanor;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class Fragment01_Servicios_Locales extends Fragment {
	private ViewGroup rootView;
	private Typeface fontTypeBold, fontType;
	private Context myContext;
	/**
	 * Static, so it outlives each fragment instance; nothing here resets it, so once true no
	 * instance shows the dialog again.
	 */
	private static boolean bAlreadyShown = false;
	
	/**
	 * Fields start true, so before preferences are read the availability check treats every
	 * service as available.
	 */
	private boolean bFBEn_AytoMadrid = true;
	private boolean bFBEn_AytoBarna = true;
	private boolean bFBEn_AytoMurcia = true;
	private boolean bFBEn_AytoZaragoza = true;
	private boolean bFBEn_AytoTarragona = true;
	private boolean bFBEn_AytoSabadell = true;
	private boolean bFBEn_AytoFuenlabrada = true;
	private boolean bFBEn_CamSalud = true;
	
	/**
	 * A typed null passed as the inflate root, so the dialog layout is inflated with no parent.
	 */
	private final ViewGroup nullView = null;
	private SharedPreferences sharedPreferences; 

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		myContext = context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		rootView = (ViewGroup) inflater.inflate(R.layout.paso00_v5_vp_item02_adminlocal, container, false);
		// When not attached to an activity this returns null before fonts or sharedPreferences are
		// set, so later reads of those fields would find null.
		if( getActivity() == null) return null;
		fontTypeBold = Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-ExtraBold.ttf");
		fontType = Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-Regular.ttf");
		((TextView)rootView.findViewById(R.id.subact_description)).setTypeface(fontTypeBold);
		((TextView)rootView.findViewById(R.id.svcAdminNacional_txt)).setTypeface(fontTypeBold);
		((TextView)rootView.findViewById(R.id.descrtext1)).setTypeface(fontTypeBold);				
		// Uses the application context, so the store is not tied to the hosting activity; the file
		// name must match wherever the flags are written.
		sharedPreferences = myContext.getApplicationContext().getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE);
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Flags load first, then login markers; the two touch different view properties, alpha and
		// clickability versus background, so neither overwrites the other.
		UpdateFireBaseEnabledServices();
		updateLoggedSvc();
	}


	//Se avisa con un dialogo cuando se accede a la lista de servicios si alguno de los servicios de la lista esta en mantenimiento o no disponible
	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// Acts only when menuVisible becomes true and no dialog has been shown yet.
		if (menuVisible && !bAlreadyShown) {
			try {
				// True when any flag is false; for example, only Sabadell disabled makes the AND
				// false, so this becomes true and the dialog is built.
				boolean bNAvailableService = (bFBEn_AytoMadrid && bFBEn_AytoBarna && bFBEn_AytoMurcia && bFBEn_AytoZaragoza && bFBEn_AytoTarragona && bFBEn_AytoSabadell && bFBEn_AytoFuenlabrada && bFBEn_CamSalud) ? false : true;
				if(bNAvailableService){
					// Reuses a confirm layout with its cancel button hidden, leaving a single
					// accept button that dismisses.
					View nfc_dlg_layout = LayoutInflater.from(myContext).inflate(R.layout.nfc_confirm_dlg, nullView);
					final Button btnGenericButton = (Button) nfc_dlg_layout.findViewById(R.id.butAceptar);
					(nfc_dlg_layout.findViewById(R.id.butCancelar)).setVisibility(View.GONE);
					((TextView)nfc_dlg_layout.findViewById(R.id.maintext_1)).setText(getString(R.string.appwidget_title));
					((TextView)nfc_dlg_layout.findViewById(R.id.maintext_1)).setTypeface(fontTypeBold);
					((TextView)nfc_dlg_layout.findViewById(R.id.textview)).setText(getString(R.string.result_nok_service_unavailable));
					((TextView)nfc_dlg_layout.findViewById(R.id.textview)).setTypeface(fontType);
					// Cancelable, so the back key also closes the dialog, not just the accept
					// button.
					final Dialog dialog = new Dialog(myContext, R.style.Theme_TransparentBlack);
					dialog.setCancelable(true);
					dialog.setContentView(nfc_dlg_layout);
					dialog.show();
					btnGenericButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					// Set only after show succeeds; if inflation or show throws, the flag stays
					// false and the next visible call tries again.
					bAlreadyShown = true;
				}
			}catch(Exception e){
      	e.printStackTrace();
			}
		}
	}

	//Se actualizan los servicios logueados
	public void updateLoggedSvc(){
		boolean bValToSet;
		int errorType;
		Fragment03_DNIeReaderOperations.sitesID siteId;
		// Walks the first 20 sitesID constants by ordinal, so the enum must have at least 20
		// values or values()[i] throws.
		for(int i = 0; i < 20; ++i){
			bValToSet = false;
			siteId = Fragment03_DNIeReaderOperations.sitesID.values()[i];
			// bValToSet ends true only if the map holds a non-null client for the site and that
			// client reports isTokenAuth false; the nested checks avoid calling on a null client.
			if(MyAppWidgetDNIe.m_httpClients.containsKey(siteId))
				if(MyAppWidgetDNIe.m_httpClients.get(siteId) != null)
					if(!MyAppWidgetDNIe.m_httpClients.get(siteId).isTokenAuth())
						bValToSet = true;
			//Se actualiza el indicador de login
			switch(siteId){
			case AYTOMADRID:
				// errorType holds the tile's view id, looked up once per case.
				errorType = R.id.svcAytoMadrid;
				// The _ch drawable marks a logged-in tile; otherwise the plain drawable restores
				// the default look.
				if(bValToSet)
					(rootView.findViewById(errorType)).setBackgroundResource(R.drawable.xmlitem_mk7_ch);
				else
					(rootView.findViewById(errorType)).setBackgroundResource(R.drawable.xmlitem_mk7);
				break;
			case AYTOBARNA:
				errorType = R.id.svcAytoBarna;
				if(bValToSet)
					(rootView.findViewById(errorType)).setBackgroundResource(R.drawable.xmlitem_mk7_ch);
				else
					(rootView.findViewById(errorType)).setBackgroundResource(R.drawable.xmlitem_mk7);
				break;
			case AYTOMURCIA:
				errorType = R.id.svcAytoMurcia;
				if(bValToSet)
					(rootView.findViewById(errorType)).setBackgroundResource(R.drawable.xmlitem_mk7_ch);
				else
					(rootView.findViewById(errorType)).setBackgroundResource(R.drawable.xmlitem_mk7);
				break;
			case AYTOZARAGOZA:
				errorType = R.id.svcAytoZaragoza;
				if(bValToSet)
					(rootView.findViewById(errorType)).setBackgroundResource(R.drawable.xmlitem_mk7_ch);
				else
					(rootView.findViewById(errorType)).setBackgroundResource(R.drawable.xmlitem_mk7);
				break;
			case AYTOTARRAGONA:
				errorType = R.id.svcAytoTarragona;
				if(bValToSet)
					(rootView.findViewById(errorType)).setBackgroundResource(R.drawable.xmlitem_mk7_ch);
				else
					(rootView.findViewById(errorType)).setBackgroundResource(R.drawable.xmlitem_mk7);
				break;
			case AYTOSABADELL:
				errorType = R.id.svcAytoSabadell;
				if(bValToSet)
					(rootView.findViewById(errorType)).setBackgroundResource(R.drawable.xmlitem_mk7_ch);
				else
					(rootView.findViewById(errorType)).setBackgroundResource(R.drawable.xmlitem_mk7);
				break;
			case AYTOFUENLABRADA:
				errorType = R.id.svcAytoFuenlabrada;
				if(bValToSet)
					(rootView.findViewById(errorType)).setBackgroundResource(R.drawable.xmlitem_mk7_ch);
				else
					(rootView.findViewById(errorType)).setBackgroundResource(R.drawable.xmlitem_mk7);
				break;
			case CAMSALUD:
				errorType = R.id.svcCAM;
				if(bValToSet)
					(rootView.findViewById(errorType)).setBackgroundResource(R.drawable.xmlitem_mk7_ch);
				else
					(rootView.findViewById(errorType)).setBackgroundResource(R.drawable.xmlitem_mk7);
				break;
			// Sites without a tile on this page are skipped.
			default:
				break;
			}
		}
	}
	
	//Lee cada uno de los servicios en el sharedpreference
	public void UpdateFireBaseEnabledServices(){
		// A missing key reads as true, so a service never written to the store counts as enabled.
		bFBEn_AytoMadrid = sharedPreferences.getBoolean("fb_EnableServAytoMadrid", true);
		bFBEn_AytoBarna = sharedPreferences.getBoolean("fb_EnableServAytoBarna", true);
		bFBEn_AytoMurcia = sharedPreferences.getBoolean("fb_EnableServAytoMurcia", true);
		bFBEn_AytoZaragoza = sharedPreferences.getBoolean("fb_EnableServAytoZaragoza", true);
		bFBEn_AytoTarragona = sharedPreferences.getBoolean("fb_EnableServAytoTarragona", true);
		bFBEn_AytoSabadell = sharedPreferences.getBoolean("fb_EnableServAytoSabadell", true);
		bFBEn_AytoFuenlabrada = sharedPreferences.getBoolean("fb_EnableServAytoFuenlabrada", true);
		bFBEn_CamSalud = sharedPreferences.getBoolean("fb_EnableServCamSalud", true);		
		sharedPreferences.getBoolean("fb_ForceUpdate", false);
		// A tile whose service is disabled is dimmed to 0.25 alpha and made unclickable. Tiles
		// for enabled services get full alpha and clickability back.
		try{
			// A missing tile id makes findViewById return null; the resulting exception jumps to
			// the catch and leaves the remaining tiles unchanged.
			if(!bFBEn_AytoMadrid){
				(rootView.findViewById(R.id.svcAytoMadrid)).setAlpha((float)0.25);
				(rootView.findViewById(R.id.svcAytoMadrid)).setClickable(false);
			} else {
				(rootView.findViewById(R.id.svcAytoMadrid)).setAlpha(1f);
				(rootView.findViewById(R.id.svcAytoMadrid)).setClickable(true);
			}
			if(!bFBEn_AytoBarna){
				(rootView.findViewById(R.id.svcAytoBarna)).setAlpha((float)0.25);
				(rootView.findViewById(R.id.svcAytoBarna)).setClickable(false);
			} else {
				(rootView.findViewById(R.id.svcAytoBarna)).setAlpha(1f);
				(rootView.findViewById(R.id.svcAytoBarna)).setClickable(true);
			}
			if(!bFBEn_AytoMurcia){
				(rootView.findViewById(R.id.svcAytoMurcia)).setAlpha((float)0.25);
				(rootView.findViewById(R.id.svcAytoMurcia)).setClickable(false);
			} else {
				(rootView.findViewById(R.id.svcAytoMurcia)).setAlpha(1f);
				(rootView.findViewById(R.id.svcAytoMurcia)).setClickable(true);
			}
			if(!bFBEn_AytoZaragoza){
				(rootView.findViewById(R.id.svcAytoZaragoza)).setAlpha((float)0.25);
				(rootView.findViewById(R.id.svcAytoZaragoza)).setClickable(false);
			} else {
				(rootView.findViewById(R.id.svcAytoZaragoza)).setAlpha(1f);
				(rootView.findViewById(R.id.svcAytoZaragoza)).setClickable(true);
			}
			if(!bFBEn_AytoTarragona){
				(rootView.findViewById(R.id.svcAytoTarragona)).setAlpha((float)0.25);
				(rootView.findViewById(R.id.svcAytoTarragona)).setClickable(false);
			} else {
				(rootView.findViewById(R.id.svcAytoTarragona)).setAlpha(1f);
				(rootView.findViewById(R.id.svcAytoTarragona)).setClickable(true);
			}
			if(!bFBEn_AytoSabadell){
				(rootView.findViewById(R.id.svcAytoSabadell)).setAlpha((float)0.25);
				(rootView.findViewById(R.id.svcAytoSabadell)).setClickable(false);
			} else {
				(rootView.findViewById(R.id.svcAytoSabadell)).setAlpha(1f);
				(rootView.findViewById(R.id.svcAytoSabadell)).setClickable(true);
			}
			if(!bFBEn_AytoFuenlabrada){
				(rootView.findViewById(R.id.svcAytoFuenlabrada)).setAlpha((float)0.25);
				(rootView.findViewById(R.id.svcAytoFuenlabrada)).setClickable(false);
			} else {
				(rootView.findViewById(R.id.svcAytoFuenlabrada)).setAlpha(1f);
				(rootView.findViewById(R.id.svcAytoFuenlabrada)).setClickable(true);
			}
			if(!bFBEn_CamSalud){
				(rootView.findViewById(R.id.svcCAM)).setAlpha((float)0.25);
				(rootView.findViewById(R.id.svcCAM)).setClickable(false);
			} else {
				(rootView.findViewById(R.id.svcCAM)).setAlpha(1f);
				(rootView.findViewById(R.id.svcCAM)).setClickable(true);
			}
		} catch(Exception e){
			// Errors are only logged, so a failure partway leaves earlier tiles updated and later
			// ones as they were.
			e.printStackTrace();
		}
	}
}
