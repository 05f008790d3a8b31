/*
 * Shows a settings screen for single login, where each toggle switches a per-service or general
 * option on or off. Each option is stored twice: in the "com.sp.main_preferences"
 * SharedPreferences and in static boolean fields of WidgetDNIeMainActivity. onCreate first copies
 * the stored values into those statics through LoadEnabledServices, then builds the service list
 * and toggles from them. Every toggle is given a numeric view id that Execute_autoLogin maps back
 * to a preference key, which it writes together with the static flag. The continue button records
 * the query type and opens WidgetDNIeMainActivity, and logout clears the HTTP clients and logged
 * flags before updateLoggedSvc repaints the service icons.
 */
package com.torsanor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class Paso00_MainActivity_LogUn extends FragmentActivity {

	public static String WIDGETDNIE_MAIN_FOLDER = "AdminE_PDF";

	/**
	 * Always null because it is final; it is passed as the root when list rows are inflated, so
	 * rows get no parent during inflation.
	 */
	private final ViewGroup nullView = null;
	/**
	 * Set to this here and again in onCreate; it is used as the Context for preferences, intents
	 * and the adapter.
	 */
	private Context myContext = this;
	/**
	 * Both are created from assets in onCreate, so getFontType returns null if it is called before
	 * onCreate has run.
	 */
	private Typeface fontTypeBold, fontType;

	/**
	 * Assigned in onCreate before LoadEnabledServices reads from it, so that method would fail if
	 * it were called earlier.
	 */
	private SharedPreferences sharedPreferences;

	/**
	 * Walks every sitesID value and sets the matching icon to its "_pr" drawable when that site
	 * counts as logged in, or to the plain drawable otherwise.
	 */
	private void updateLoggedSvc() {
		Fragment03_DNIeReaderOperations.sitesID[] sitesIDArr = Fragment03_DNIeReaderOperations.sitesID.values();

		for (int i = 0; i < sitesIDArr.length; i++) {
			boolean bLoggedIn = false;
			Fragment03_DNIeReaderOperations.sitesID itemID = sitesIDArr[i];

			// A site counts as logged in only when a client is stored for it and that client's
			// isTokenAuth() returns false; no client means not logged in.
			if (MyAppWidgetDNIe.m_httpClients.containsKey(itemID)) {
				if (!MyAppWidgetDNIe.m_httpClients.get(itemID).isTokenAuth()) {
					bLoggedIn = true;
				}
			}

			ImageView imgView;

			// Each enum value maps to one fixed ImageView id; any value without a case falls into
			// default and its view is not touched.
			switch (itemID) {
				case MICARPETA:
					imgView = findViewById(R.id.svcMiCarpeta);
					imgView.setImageResource(bLoggedIn? R.drawable.xmlitem_micarpeta_pr : R.drawable.xmlitem_micarpeta);
					break;

				case CATASTRO:
					imgView = findViewById(R.id.svcCatastro);
					imgView.setImageResource(bLoggedIn? R.drawable.xmlitem_catastro_pr : R.drawable.xmlitem_catastro);
					break;

				case AYTOMADRID:
					imgView = findViewById(R.id.svcAytoMadrid);
					imgView.setImageResource(bLoggedIn? R.drawable.xmlitem_madrid_pr : R.drawable.xmlitem_madrid);
					break;

				case SEGSOCIAL:
					imgView = findViewById(R.id.svcSedeSS);
					imgView.setImageResource(bLoggedIn? R.drawable.xmlitem_ss_pr : R.drawable.xmlitem_ss);
					break;

				case SEPE:
					imgView = findViewById(R.id.svcSepe);
					imgView.setImageResource(bLoggedIn? R.drawable.xmlitem_sepe_pr : R.drawable.xmlitem_sepe);
					break;

				case TUSS:
					imgView = findViewById(R.id.svcTuss);
					imgView.setImageResource(bLoggedIn? R.drawable.xmlitem_tuss_pr : R.drawable.xmlitem_tuss);
					break;

				case JUSTICIA:
					imgView = findViewById(R.id.svcJusticia);
					imgView.setImageResource(bLoggedIn? R.drawable.xmlitem_justicia_pr : R.drawable.xmlitem_justicia);
					break;

				case DGT:
					imgView = findViewById(R.id.svcDGT);
					imgView.setImageResource(bLoggedIn? R.drawable.xmlitem_dgt_pr : R.drawable.xmlitem_dgt);
					break;

				case CAMSALUD:
					imgView = findViewById(R.id.svcCAM);
					imgView.setImageResource(bLoggedIn? R.drawable.xmlitem_camsalud_pr : R.drawable.xmlitem_camsalud);
					break;

				case AEAT:
					imgView = findViewById(R.id.svcAeat);
					imgView.setImageResource(bLoggedIn? R.drawable.xmlitem_aeat_pr : R.drawable.xmlitem_aeat);
					break;

				case INE:
					imgView = findViewById(R.id.svcINE);
					imgView.setImageResource(bLoggedIn? R.drawable.xmlitem_ine_pr : R.drawable.xmlitem_ine);
					break;

				case AYTOBARNA:
					imgView = findViewById(R.id.svcAytoBarna);
					imgView.setImageResource(bLoggedIn? R.drawable.xmlitem_barna_pr : R.drawable.xmlitem_barna);
					break;

				case MEC:
					imgView = findViewById(R.id.svcMEC);
					imgView.setImageResource(bLoggedIn? R.drawable.xmlitem_mec_pr : R.drawable.xmlitem_mec);
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Pairs a numeric service code (0x10, 0x20, …) with its display text; the code also becomes
	 * the row toggle's view id.
	 */
	public class ServiceItem {

		private final int id;
		private final String descr; // Service

		private ServiceItem(int serviceId, String text) {
			id = serviceId;
			descr = text;
		}

		/**
		 * Static accessors that take the item explicitly; getView uses them to read the code and
		 * the text.
		 */
		public static int getId(ServiceItem item) {
			return item.id;
		}

		public static String getDescr(ServiceItem item) {
	        return item.descr;
	    }
	}

	/**
	 * Renders each ServiceItem as a row with a colour image, its text in the regular font, and a
	 * toggle set from the matching WidgetDNIeMainActivity flag.
	 */
	public class LoginUnicoAdapter extends ArrayAdapter<ServiceItem> {

		private final LayoutInflater inflater;
		private final List<ServiceItem> myItems;

		private LoginUnicoAdapter(Context context, List<ServiceItem> items) {
			// Passes 0 as the layout resource because getView inflates its own layout and never
			// uses the default one.
			super(context, 0, items);

			myItems = items;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ServiceItem currentItem = myItems.get(position);
			ToggleButton checkBtn;
			boolean bEnabled;
			ImageView imgService;

			if (currentItem != null) {

				// A new row is inflated on every call, so the convertView passed in is replaced
				// rather than reused.
				convertView = inflater.inflate(R.layout.list_loginunico_service, getNullView(Paso00_MainActivity_LogUn.this));
	        	TextView descr = convertView.findViewById(R.id.list_service_text);
	        	imgService = convertView.findViewById(R.id.list_service_image);

				// Picks the image and the static flag from the item code. For example, code 0x30
				// shows the catastro image, gives the toggle id 0x30 and sets it checked when
				// bEnableCATA is true.
				switch(ServiceItem.getId(currentItem)) {
					case 0x10: // Tuss
						imgService.setImageResource(R.drawable.servicio_3d_tuss_color);
						checkBtn = convertView.findViewById(R.id.list_service_btn);
						// The toggle's id becomes the service code, and Execute_autoLogin
						// recognizes the same codes; 0x10 maps to "enable_tuss".
						checkBtn.setId(0x10);
						bEnabled = WidgetDNIeMainActivity.bEnableTUSS;
						checkBtn.setChecked(bEnabled);
						break;
					case 0x20: // Seguridad Social
						imgService.setImageResource(R.drawable.servicio_3d_segsocial_color);
						checkBtn = convertView.findViewById(R.id.list_service_btn);
						checkBtn.setId(0x20);
						bEnabled = WidgetDNIeMainActivity.bEnableSEGS;
						checkBtn.setChecked(bEnabled);
						break;
					case 0x30: // Catastro
						imgService.setImageResource(R.drawable.servicio_3d_catastro_color);
						checkBtn = convertView.findViewById(R.id.list_service_btn);
						checkBtn.setId(0x30);
						bEnabled = WidgetDNIeMainActivity.bEnableCATA;
						checkBtn.setChecked(bEnabled);
						break;
					case 0x40: // Ayto. Madrid
						imgService.setImageResource(R.drawable.servicio_3d_madrid_color);
						checkBtn = convertView.findViewById(R.id.list_service_btn);
						checkBtn.setId(0x40);
						bEnabled = WidgetDNIeMainActivity.bEnableMADR;
						checkBtn.setChecked(bEnabled);
						break;
					case 0x50: // Cam. de Salud
						imgService.setImageResource(R.drawable.servicio_3d_camsalud_color);
						checkBtn = convertView.findViewById(R.id.list_service_btn);
						checkBtn.setId(0x50);
						bEnabled = WidgetDNIeMainActivity.bEnableCAMS;
						checkBtn.setChecked(bEnabled);
						break;
					case 0x60: // DGT
						imgService.setImageResource(R.drawable.servicio_3d_dgt_color);
						checkBtn = convertView.findViewById(R.id.list_service_btn);
						checkBtn.setId(0x60);
						bEnabled = WidgetDNIeMainActivity.bEnableDGT;
						checkBtn.setChecked(bEnabled);
						break;
					case 0x70: // Mi Carpeta
						imgService.setImageResource(R.drawable.servicio_3d_micarpeta_color);
						checkBtn = convertView.findViewById(R.id.list_service_btn);
						checkBtn.setId(0x70);
						bEnabled = WidgetDNIeMainActivity.bEnableMICA;
						checkBtn.setChecked(bEnabled);
						break;
					case 0x80: // Justicia
						imgService.setImageResource(R.drawable.servicio_3d_justicia_color);
						checkBtn = convertView.findViewById(R.id.list_service_btn);
						checkBtn.setId(0x80);
						bEnabled = WidgetDNIeMainActivity.bEnableJUST;
						checkBtn.setChecked(bEnabled);
						break;
					case 0x90: // AEAT
						imgService.setImageResource(R.drawable.servicio_3d_aeat_color);
						checkBtn = convertView.findViewById(R.id.list_service_btn);
						checkBtn.setId(0x90);
						bEnabled = WidgetDNIeMainActivity.bEnableAEAT;
						checkBtn.setChecked(bEnabled);
						break;
					case 0xa0: // SEPE
						imgService.setImageResource(R.drawable.servicio_3d_sepe_color);
						checkBtn = convertView.findViewById(R.id.list_service_btn);
						checkBtn.setId(0xa0);
						checkBtn.setChecked(WidgetDNIeMainActivity.bEnableSEPE);
						break;
					case 0xb0: // INE
						imgService.setImageResource(R.drawable.servicio_3d_ine);
						checkBtn = convertView.findViewById(R.id.list_service_btn);
						checkBtn.setId(0xb0);
						bEnabled = WidgetDNIeMainActivity.bEnableINE;
						checkBtn.setChecked(bEnabled);
						break;
					case 0xc0: // Ayto. Barcelona
						imgService.setImageResource(R.drawable.servicio_3d_aytobarna);
						checkBtn = convertView.findViewById(R.id.list_service_btn);
						checkBtn.setId(0xc0);
						bEnabled = WidgetDNIeMainActivity.bEnableBARNA;
						checkBtn.setChecked(bEnabled);
						break;
					case 0xd0: // MEC
						imgService.setImageResource(R.drawable.servicio_3d_mec);
						checkBtn = convertView.findViewById(R.id.list_service_btn);
						checkBtn.setId(0xd0);
						bEnabled = WidgetDNIeMainActivity.bEnableMEC;
						checkBtn.setChecked(bEnabled);
						break;
					// An unknown code leaves the image and toggle as inflated, but the text is
					// still filled in below.
					default:
						break;
				}
				// Guards against a layout without list_service_text; when it is present, the item
				// text is shown in the regular font.
				if (descr != null) {
					descr.setText(ServiceItem.getDescr(currentItem));
					descr.setTypeface(getFontType(Paso00_MainActivity_LogUn.this));
				}
			}
			return convertView;
		}
	}

    /**
     * Static helpers that let the inner adapter reach the activity's private fields.
     */
    public static ViewGroup getNullView(Paso00_MainActivity_LogUn activity) { return activity.nullView; }
    public static Typeface getFontType(Paso00_MainActivity_LogUn activity) { return activity.fontType; }

	/**
	 * Copies stored options into WidgetDNIeMainActivity statics. Login único defaults to off, and
	 * remembering FAQs, remembering the CAN and voice default to on.
	 */
	private void LoadEnabledServices() {
		// Cargamos las opciones activas desde las preferencias
		WidgetDNIeMainActivity.bEnableREMEMBERFAQS = sharedPreferences.getBoolean("enable_rememberfaqs", true);
		WidgetDNIeMainActivity.bEnableREMEMBERCAN = sharedPreferences.getBoolean("enable_remembercan", true);
		WidgetDNIeMainActivity.bEnableLOGINUNICO = sharedPreferences.getBoolean("enable_loginunico", false);
		WidgetDNIeMainActivity.bEnableVOICEONOFF = sharedPreferences.getBoolean("enable_voiceonoff", true);

		WidgetDNIeMainActivity.bEnableSEGS = sharedPreferences.getBoolean("enable_segs", false);
		WidgetDNIeMainActivity.bEnableTUSS = sharedPreferences.getBoolean("enable_tuss", false);
		WidgetDNIeMainActivity.bEnableCATA = sharedPreferences.getBoolean("enable_cata", false);
		WidgetDNIeMainActivity.bEnableSEPE = sharedPreferences.getBoolean("enable_sepe", false);
		WidgetDNIeMainActivity.bEnableCAMS = sharedPreferences.getBoolean("enable_cams", false);
		WidgetDNIeMainActivity.bEnableDGT = sharedPreferences.getBoolean("enable_dgt", false);
		WidgetDNIeMainActivity.bEnableMICA = sharedPreferences.getBoolean("enable_mica", false);
		WidgetDNIeMainActivity.bEnableAEAT = sharedPreferences.getBoolean("enable_aeat", false);
		WidgetDNIeMainActivity.bEnableJUST = sharedPreferences.getBoolean("enable_just", false);
		WidgetDNIeMainActivity.bEnableMADR = sharedPreferences.getBoolean("enable_madr", false);
		// These three flags are set to false on every load, whatever any stored value says.
		WidgetDNIeMainActivity.bEnableMURCIA = false;
		WidgetDNIeMainActivity.bEnableMEC = false;
		WidgetDNIeMainActivity.bEnableBARNA = false;
		WidgetDNIeMainActivity.bEnableINE = sharedPreferences.getBoolean("enable_ine", false);

		WidgetDNIeMainActivity.bEnableLECTURADNIE = sharedPreferences.getBoolean("enable_lect", false);
	}

    /************************************************************
     * startLoginUnico
     ************************************************************/
    public static void startLoginUnico(Paso00_MainActivity_LogUn c) {
    	// Static entry point used by the continue button, because the launch method is private.
    	c.LaunchLoginUnicoActivity();
    }

    /************************************************************
     * LaunchLoginUnicoActivity
     ************************************************************/
	private void LaunchLoginUnicoActivity() {
		((MyAppWidgetDNIe)getApplicationContext()).setTipoConsulta(WidgetDNIeMainActivity.SERVICIO_LOGIN_UNICO_CONFIG);
		// The query type is set on the application object before this block starts the activity.
		// Any exception is printed, and this screen stays open.
		try {
			SharedPreferences sp = myContext.getApplicationContext().getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE);
			String cachedCAN = sp.getString("mydniecan", "");
			boolean bRememberCan = sp.getBoolean("enable_remembercan", true);
			Intent intent = new Intent(myContext, WidgetDNIeMainActivity.class);
			// Starts WidgetDNIeMainActivity without a transition animation.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/************************************************************
	 * ExecuteOption_MISDOCUMENTOS
	 ************************************************************/
	public void ExecuteOption_MISDOCUMENTOS(View v) {

	}

	/************************************************************
	 * ExecuteOption_LOGOUT
	 ************************************************************/
	public void ExecuteOption_LOGOUT(View v) {
		TorsaNor.bUserLoggedIn = true;
		TorsaNor.LogoutUser(myContext);

		((MyAppWidgetDNIe)getApplicationContext()).ClearHttpClients();
		
		((ImageView)findViewById(R.id.btnCerrarSesion)).setImageResource(R.drawable.big_btn_op3_cerrar_tpte);
		((TextView)findViewById(R.id.appwidget_text)).announceForAccessibility(getString(R.string.txt_accessib_closesession));
		((TextView)findViewById(R.id.appwidget_text)).setText(getString(R.string.appwidget_user_notlogged));
		((TextView)findViewById(R.id.appwidget_text)).setTypeface(fontTypeBold);
		((TextView)findViewById(R.id.appwidget_text)).setTextColor(0xFFCCCCCC);
		((ImageView)findViewById(R.id.loggedUserIcon)).setImageResource(R.drawable.icono_persona_gris);
		
		// Limpiamos todos los servicio a "No Logged"				

		int[] services = WidgetDNIeMainActivity.services;
		// Marks every code in WidgetDNIeMainActivity.services as not logged in.
		for (int service : services) {
			MyAppWidgetDNIe.setLoggedService(service, false);
		}
		
		// Runs last, so the icons reflect the client map as it stands after ClearHttpClients.
		updateLoggedSvc();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.servs_myloginunico);
    	myContext = this;

		// Locks the screen to portrait on every API level except Android O (API 26).
		if (android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.O) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
    	// Uses the same preferences file that Execute_autoLogin and LaunchLoginUnicoActivity open.
    	sharedPreferences = getApplicationContext().getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE);

		// Guardamos el Intent que lanzó esta actividad si aún no hay ninguno
		if (TorsaNor.widgetIntent == null) {
			// Keeps the first launching intent; later launches do not overwrite it while it is
			// non-null.
			TorsaNor.widgetIntent = ((Paso00_MainActivity_LogUn)myContext).getIntent();
		}
    	
    	// Both fonts must exist before the adapter is built, because getView reads fontType.
    	fontTypeBold = Typeface.createFromAsset(getAssets(), "fonts/Raleway-ExtraBold.ttf");
        fontType = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf");
        (((TextView) findViewById(R.id.descrtext0))).setTypeface(fontTypeBold);
        (((TextView) findViewById(R.id.main_mantenerfaqs_txt))).setTypeface(fontTypeBold);
        (((TextView) findViewById(R.id.main_mantenerfaqs_btn))).setTypeface(fontType);
        (((TextView) findViewById(R.id.main_mantenerfaqs_descr))).setTypeface(fontType);
        (((TextView) findViewById(R.id.main_mantenercan_txt))).setTypeface(fontTypeBold);
        (((TextView) findViewById(R.id.main_mantenercan_btn))).setTypeface(fontType);
        (((TextView) findViewById(R.id.main_mantenercan_descr))).setTypeface(fontType);
        (((TextView) findViewById(R.id.main_voiceonoff_btn))).setTypeface(fontType);
        (((TextView) findViewById(R.id.main_voiceonoff_descr))).setTypeface(fontType);
        (((TextView) findViewById(R.id.main_voiceonoff_txt))).setTypeface(fontTypeBold);
        (((TextView) findViewById(R.id.main_loginunico_txt))).setTypeface(fontTypeBold);
        (((TextView) findViewById(R.id.main_loginunico_descr))).setTypeface(fontType);

		(((TextView) findViewById(R.id.subact_title))).setTypeface(fontTypeBold);
		(((TextView) findViewById(R.id.subact_description))).setTypeface(fontType);
    	
    	// Must run before the list and toggles are created, because they read the statics it
    	// fills.
    	LoadEnabledServices();

		// Items are shown in insertion order, eleven rows starting with Seguridad Social. Each
		// code must match a case in getView and in Execute_autoLogin.
		List<ServiceItem> myItems = new ArrayList<>();
		
		myItems.add(new ServiceItem(0x20, getString(R.string.service_segsocial)));
		myItems.add(new ServiceItem(0x10, getString(R.string.service_tuss)));
		myItems.add(new ServiceItem(0x30, getString(R.string.service_catastro)));
		myItems.add(new ServiceItem(0xa0, getString(R.string.service_sepe)));
		myItems.add(new ServiceItem(0x50, getString(R.string.service_sanidad)));
		myItems.add(new ServiceItem(0x60, getString(R.string.service_dgt)));
		myItems.add(new ServiceItem(0x70, getString(R.string.service_micarpeta)));
		myItems.add(new ServiceItem(0x90, getString(R.string.service_aeat)));
		myItems.add(new ServiceItem(0x80, getString(R.string.service_justicia_ext)));
		myItems.add(new ServiceItem(0x40, getString(R.string.service_ayuntamiento)));
		myItems.add(new ServiceItem(0xb0, getString(R.string.service_ine)));
		
		LoginUnicoAdapter aa = new LoginUnicoAdapter(myContext, myItems);
		ListView lv = findViewById(R.id.loginUnicoList);
		lv.setAdapter(aa);
		
		// Rows are not clickable as list items; state changes come only through their toggles.
		lv.setClickable(false);
		
		// Checkbox para activar manterner sesion en Buscador de FAQs
        ToggleButton rememberBtnFAQs = findViewById(R.id.main_mantenerfaqs_btn);
        // Fixed ids 0xfff0, 0xfff5, 0xfff6 and 0xfff8 replace the layout ids, so Execute_autoLogin
        // can tell these toggles apart from the service codes.
        rememberBtnFAQs.setId(0xfff6);
        rememberBtnFAQs.setChecked(WidgetDNIeMainActivity.bEnableREMEMBERFAQS);
        // The FAQs, CAN and voice toggles only persist their new state through Execute_autoLogin.
        rememberBtnFAQs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Execute_autoLogin(v);
			}
		});

        // Checkbox para activar Login Único
        final ToggleButton rememberBtnLoginUnico = findViewById(R.id.main_loginunico_btn);
        rememberBtnLoginUnico.setId(0xfff0);
        rememberBtnLoginUnico.setChecked(WidgetDNIeMainActivity.bEnableLOGINUNICO);
        // When this toggle is switched off, the service list is disabled and covered by the shadow
        // view; switching it on reverses both.
        rememberBtnLoginUnico.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!rememberBtnLoginUnico.isChecked()) {
					findViewById(R.id.main_loginunico_services).setEnabled(false);
					findViewById(R.id.main_loginunico_shadow).setVisibility(View.VISIBLE);
				}
				else {
					findViewById(R.id.main_loginunico_services).setEnabled(true);
					findViewById(R.id.main_loginunico_shadow).setVisibility(View.GONE);
				}
				Execute_autoLogin(v);
				// After saving the state, the LOGINUNICO__REQUEST action is sent to TorsaNor_big
				// and TorsaNor_small through two explicit intents, one per class.
				Intent iM = new Intent(Paso00_MainActivity_LogUn.this, TorsaNor_big.class);
				iM.setAction(TorsaNor.LOGINUNICO__REQUEST);
				sendBroadcast(iM);
				Intent iS = new Intent(Paso00_MainActivity_LogUn.this, TorsaNor_small.class);
				iS.setAction(TorsaNor.LOGINUNICO__REQUEST);
				sendBroadcast(iS);
			}
		});

        // Checkbox para activar mantener CAN
        ToggleButton rememberBtnCAN = findViewById(R.id.main_mantenercan_btn);
        rememberBtnCAN.setId(0xfff5);
        rememberBtnCAN.setChecked(WidgetDNIeMainActivity.bEnableREMEMBERCAN);
        rememberBtnCAN.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Execute_autoLogin(v);
			}
		});

		// Checkbox para activar mantener voz ON o OFF
		ToggleButton voiceOnOffBtn = findViewById(R.id.main_voiceonoff_btn);
		voiceOnOffBtn.setId(0xfff8);
		voiceOnOffBtn.setChecked(WidgetDNIeMainActivity.bEnableVOICEONOFF);
		voiceOnOffBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Execute_autoLogin(v);
			}
		});

		// Applies the same disabled/shadow state at startup as the login único listener does,
		// based on the flag just loaded.
		if (!WidgetDNIeMainActivity.bEnableLOGINUNICO) {
			findViewById(R.id.main_loginunico_services).setEnabled(false);
			findViewById(R.id.main_loginunico_shadow).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.main_loginunico_services).setEnabled(true);
			findViewById(R.id.main_loginunico_shadow).setVisibility(View.GONE);
		}
		
		((ImageButton)findViewById(R.id.appwidget_helpbutton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Paso00_MainActivity_LogUn.this, HelpFragment_Activity.class);
				startActivity(intent);
			}
		});

		((Button)findViewById(R.id.btnVolver)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button behaves like the system back action.
				onBackPressed();
			}
		});

		((Button)findViewById(R.id.btnContinuar)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Continues to the single-login flow through the static wrapper.
				startLoginUnico(Paso00_MainActivity_LogUn.this);
			}
		});

	}
    
    @Override
    public void onDestroy() {
    	// Only logs; this method does not log the user out.
    	Log.e("MainActivity", "Main activity DESTROYED!!!. LOGOUT???");
    	super.onDestroy();
    }

	/************************************************************
	 * Execute_autoLogin
	 ***********************************************************/
	public void Execute_autoLogin(View v) {
		// Saves the state of the toggle that was tapped. The value is written both to the static
		// flag and to the preference picked by the toggle's id.
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// A ToggleButton has already changed its checked state when the click reaches this code,
		// so bValue is the new state.
		boolean bValue = ((ToggleButton)v).isChecked();
		String newPref = null;
		
		// For example, id 0xfff5 turned off gives key "enable_remembercan", and bEnableREMEMBERCAN
		// becomes false. Ids 0x10–0xb0 are the service codes set in getView.
		switch (v.getId()) {
			case 0xfff0: {
				newPref = "enable_loginunico";
				WidgetDNIeMainActivity.bEnableLOGINUNICO = bValue;
			}
			break;

			case 0x10: {
				newPref = "enable_tuss";
				WidgetDNIeMainActivity.bEnableTUSS = bValue;
			}
			break;

			case 0x20: {
				newPref = "enable_segs";
				WidgetDNIeMainActivity.bEnableSEGS = bValue;
			}
			break;

			case 0x30: {
				newPref = "enable_cata";
				WidgetDNIeMainActivity.bEnableCATA = bValue;
			}
			break;

			case 0x50: {
				newPref = "enable_cams";
				WidgetDNIeMainActivity.bEnableCAMS = bValue;
			}
			break;

			case 0x60: {
				newPref = "enable_dgt";
				WidgetDNIeMainActivity.bEnableDGT = bValue;
			}
			break;

			case 0x70: {
				newPref = "enable_mica";
				WidgetDNIeMainActivity.bEnableMICA = bValue;
			}
			break;

			case 0x80: {
				newPref = "enable_just";
				WidgetDNIeMainActivity.bEnableJUST = bValue;
			}
			break;

			case 0x90: {
				newPref = "enable_aeat";
				WidgetDNIeMainActivity.bEnableAEAT = bValue;
			}
			break;

			case 0x40: {
				newPref = "enable_madr";
				WidgetDNIeMainActivity.bEnableMADR = bValue;
			}
			break;

			case 0xa0: {
				newPref = "enable_sepe";
				WidgetDNIeMainActivity.bEnableSEPE = bValue;
			}
			break;

			case 0xb0: {
				newPref = "enable_ine";
				WidgetDNIeMainActivity.bEnableINE = bValue;
			}
			break;

			case 0xfff5: {
				newPref = "enable_remembercan";
				WidgetDNIeMainActivity.bEnableREMEMBERCAN = bValue;
			}
			break;

			case 0xfff6: {
				newPref = "enable_rememberfaqs";
				WidgetDNIeMainActivity.bEnableREMEMBERFAQS = bValue;
			}
			break;

			case 0xfff8: {
				newPref = "enable_voiceonoff";
				WidgetDNIeMainActivity.bEnableVOICEONOFF = bValue;
			}
			break;
			
		}
		// apply() updates the in-memory preferences at once and writes them to disk in the
		// background.
		editor.putBoolean(newPref, bValue);
	    editor.apply();
	}

}
