/*
 * Hosts the app's single navigation screen: a drawer, a bottom bar and a NavController whose
 * destinations show service menus, certificate selection, the card reader, results and web pages.
 * onCreate wires the navigation, loads fonts and preferences, seeds and fetches Firebase Remote
 * Config, asks for permissions, prepares a private folder and may jump to a start destination
 * named in the launching Intent. Service buttons call the ExecuteOption_* handlers, which turn a
 * view id into a numeric service code and hand it to LaunchReaderFragment, and that method routes
 * by login state. Static enable flags, the process-wide cookie manager and the preference keys are
 * shared with other classes.
 */
package com.torsanor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;
import androidx.viewpager.widget.ViewPager;

import app.util.MiscHelpers;
import app.listeners.LogoutClickListener;
import app.listeners.NavigationItemListener;
import app.listeners.RateAppClickListener;
import app.listeners.DialogDismissListener;
import app.listeners.HandlerMenuItemListener;
import app.listeners.DialogDismissClickListener;
import app.listeners.DismissClickListener;

import com.torsanor.Fragment03_DNIeReaderOperations.sitesID;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import de.tsenger.androsmex.data.CANSpecDO;

import es.gob.torlelor.dniedroid.net.http.CookiePolicyHandler;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * The activity also acts as a shared handle. Static helpers take an instance to reach its private
 * fonts, context and methods, and other classes use the public navController field directly. Each
 * public method that takes a single View dispatches on that view's id.
 */
public final class WidgetDNIeMainActivity extends AppCompatActivity
{

	/**
	 * Closed after every bottom-bar or floating-service navigation and after logout, and opened by
	 * Execute_OpenDrawer.
	 */
	private DrawerLayout myDrawerLayout;
	/**
	 * Drawer menu that drives most navigation: performIdentifierAction on an item id makes
	 * NavigationUI go to the destination with that id. The getItem calls use positions, so the
	 * item order in the menu resource must match the MENU_OPTION_* values.
	 */
	private NavigationView navigationView;
	/**
	 * Kept in step with the drawer through setSelectedItemId. Its own selections go to
	 * NavigationItemListener, which is built with this activity.
	 */
	private BottomNavigationView bottomNavigationView;
	/**
	 * Bound to nav_host_fragment in onCreate and null before that. Every Show* and
	 * floating-service method navigates through it.
	 */
	public NavController navController;
	/**
	 * nav_home and nav_servicios_main are the top-level destinations, so on those screens the
	 * toolbar shows the drawer icon rather than an Up arrow.
	 */
	private AppBarConfiguration mAppBarConfiguration;
	/**
	 * The same object as this, set in onCreate. Dialogs are built on it and getActivityContext
	 * hands it out.
	 */
	private Context myContext;


	/**
	 * Intent extra whose int picks the first destination in onCreate. The switch there mixes
	 * MENU_OPTION_* and HELP_CONTEXT_* values.
	 */
	public static   final   String IDX_INITIAL_FRAGMENT              =   "initialFragment";
	/**
	 * Pager page indices used by ExecuteOption_AdminNacional and ExecuteOption_AdminLocal.
	 */
	public static   final   int   IDX_ADMIN_NACIONAL                 =   0;
	public static   final   int   IDX_ADMIN_LOCAL                     =   1;

	public static   final   int   IDX_CERT_SELECTION                  =   0;
	public static   final   int   IDX_CERT_DNI_SELECTION              =   1;
	public static   final   int   IDX_CERT_DNI_PWD                    =   2;


	public static final int VOICE_CHATBOT_OP			  = 4369;
	public static final int VOICE_CHATBOT_CONFIG		  = 8738;

	public static final int ASSIST_MSG_QUESTION_INIT	  = 0;
	public static final int ASSIST_MSG_QUESTION_NFC		  = 1;
	public static final int ASSIST_MSG_QUESTION_ADVICES	  = 2;
	public static final int ASSIST_MSG_QUESTION_YESNO	  = 3;
	public static final int ASSIST_MSG_QUESTION_MOREAPPS  = 4;
	public static final int ASSIST_MSG_CLOSE_ASSISTANT    = 5;
	public static final int ASSIST_MSG_QUESTION_OPENGOOGLEMAPS   = 6;

	public static final int MSG_TYPE_BOT				  = 0;
	public static final int MSG_TYPE_BOT_REDUCED		  = 1;
	public static final int MSG_TYPE_USER				  = 2;
	public static final int MSG_TYPE_BOT_IMAGE			  = 3;
	public static final int MSG_TYPE_BOT_QUESTION		  = 4;
	public static final int MSG_TYPE_BOT_VIDEO			  = 5;
	public static final int MSG_TYPE_BOT_BUTTONS		  = 6;

	/**
	 * onCreate accepts HELP_CONTEXT_COMPLETE (1) and HELP_CONTEXT_FAVORITES (2) as start values.
	 * There 1 opens the user profile and 2 the services main screen, the same values as
	 * MENU_OPTION_MIPERFIL and MENU_OPTION_SERVICIOS_NACIONALES.
	 */
	public static final int HELP_CONTEXT_COMPLETE		  = 1;
	public static final int HELP_CONTEXT_FAVORITES		  = 2;
	public static final int HELP_CONTEXT_DOCUMENTS		  = 3;
	public static final int HELP_CONTEXT_ASISSTANT		  = 4;

	// Menu lateral: items ids
	public static final int MENU_OPTION_PRINCIPAL		  = 0;
	/**
	 * These values are positions in the drawer menu, passed to getItem and to
	 * MiscHelpers.setMenuItemChecked, and several are also accepted as start values in onCreate.
	 */
	public static final int MENU_OPTION_MIPERFIL   		  = 1;
	public static final int MENU_OPTION_SERVICIOS_NACIONALES = 2;
	public static final int MENU_OPTION_SERVICIOS_LOCALES 	 = 3;
	public static final int MENU_OPTION_STATUS_DNIE 		 = 4;
	public static final int MENU_OPTION_MIS_DOCUMENTOS       = 5;
	public static final int MENU_OPTION_CONFIGURACION 		 = 6;
	public static final int MENU_OPTION_ASISTENTE 			 = 7;
	public static final int MENU_OPTION_AYUDA 				 = 8;
	/**
	 * Holds the value 8, the same as MENU_OPTION_AYUDA. Every getItem(MENU_OPTION_CERRAR_SESION)
	 * call therefore reaches whichever item sits at index 8 of the drawer menu.
	 */
	public static final int MENU_OPTION_CERRAR_SESION		 = 8;
	public static final int MENU_OPTION_NOTIFICACIONES		 = 10;
	public static final int MENU_OPTION_MISDESCARGAS		 = 11;
	public static final int MENU_OPTION_SELECCIONAR_DNI		 = 12;
	public static final int MENU_OPTION_LANZAR_SERVICIO		 = 13;

	/**
	 * SharedPreferences keys for the per-service flags. LoadEnabledServices reads them, and
	 * Execute_autoLogin and Execute_UpdateLogin write them.
	 */
	public static final String ENABLE_LOGINUNICO               = "enable_loginunico";
	public static final String ENABLE_MICARPETA                = "enable_mica";
	public static final String ENABLE_SEGSOC                   = "enable_segs";
	public static final String ENABLE_TUSS                     = "enable_tuss";
	public static final String ENABLE_CATASTRO                 = "enable_cata";
	public static final String ENABLE_SEPE                     = "enable_sepe";
	public static final String ENABLE_MADRID                   = "enable_madr";
	public static final String ENABLE_BARNA                    = "enable_bar";
	public static final String ENABLE_INE                      = "enable_ine";
	public static final String ENABLE_AEAT                     = "enable_aeat";
	public static final String ENABLE_JUSTICIA                 = "enable_just";
	public static final String ENABLE_CAMSALUD                 = "enable_cams";
	public static final String ENABLE_SANIDAD_COVID		       = "enable_covid";
	public static final String ENABLE_DGT                      = "enable_dgt";
	public static final String ENABLE_MURCIA		           = "enable_murc";
	public static final String ENABLE_TARRAGONA		           = "enable_tarr";
	public static final String ENABLE_LECTURA_DNIE		       = "enable_lect";
	public static final String ENABLE_MEC			           = "enable_mec";
	public static final String ENABLE_VOICEONOFF			   = "enable_voiceonoff";
	public static final String ENABLE_REMEMBERPROFILE		   = "enable_rememberprofile";
	public static final String ENABLE_REMEMBERCAN			   = "enable_remembercan";
	public static final String ENABLE_REMEMBERFAQS			   = "enable_rememberfaqs";
	/**
	 * Key under which onResume looks for a saved CAN string to restore when no user is logged in.
	 */
	public static final String MYDNIECAN                       = "mydniecan";
	public static final String MYQUESTIONS                     = "myquestions";
	public static final String MYFAQs                          = "myfaqs";

    /**
     * Request code checked in onActivityResult. Any result with this code marks the app as rated,
     * whatever the result code.
     */
    public static final int RATING_INTENT					   =   21845;

    public static final int OPERATION_FAILED				   =    0;
    public static final int OPERATION_OK					   =    1;
	public static final int OPERATION_CONNECTION_ERROR		   =    2;

	// General Services IDs
	public static final int SERVICIO_NOSERVICE					   =   0;
	/**
	 * Codes from 65520 upwards are not services. Execute_autoLogin receives five of them as
	 * ToggleButton ids for settings switches, and RateFNMTApplication sets
	 * SERVICIO_NEVER_ASK_ME_AGAIN as the id of its toggle.
	 */
	public static final int SERVICIO_LOGIN_UNICO				   =   65520;
	public static final int SERVICIO_NEVER_ASK_ME_AGAIN			   =   65527;
	public static final int SERVICIO_LOGIN_UNICO_REMEMBER_PROFILE  =   65529;
	public static final int SERVICIO_LOGIN_UNICO_VOICEONOFF		   =   65528;
	public static final int SERVICIO_LOGIN_UNICO_REMEMBERCAN	   =   65525;
	public static final int SERVICIO_LOGIN_UNICO_REMEMBERFAQ	   =   65526;
	public static final int SERVICIO_LOGIN_UNICO_CONFIG			   =   65524;
	public static final int SERVICIO_LOGIN_UNICO_WG_BIG			   =   65521;
	public static final int SERVICIO_LOGIN_UNICO_WG_SM			   =   65522;
	// Seguridad Social subservices
	public static final int SERVICIO_SEGSOCIAL					   =   32;
	public static final int SERVICIO_SEGSOCIAL_VIDA				   =   33;
	public static final int SERVICIO_SEGSOCIAL_SITUACION		   =   34;
	public static final int SERVICIO_SEGSOCIAL_AFILIACION		   =   35;
	public static final int SERVICIO_SEGSOCIAL_PAGOS			   =   36;
	public static final int SERVICIO_SEGSOCIAL_DATOS			   =   37;
	public static final int SERVICIO_SEGSOCIAL_CONTACTO			   =   38;
	public static final int SERVICIO_SEGSOCIAL_ACCESO_GENERAL	   =   39;
	// TUSS subservices
	public static final int SERVICIO_TUSS						   =   16;
	public static final int SERVICIO_TUSS_DATOS					   =   17;
	public static final int SERVICIO_TUSS_COTIZACIONES			   =   18;
	public static final int SERVICIO_TUSS_HISTORICO				   =   19;
	public static final int SERVICIO_TUSS_TARJETA				   =   20;
	public static final int SERVICIO_TUSS_JUB_SIM				   =   21;
	public static final int SERVICIO_TUSS_JUB_PDF				   =   22;
	public static final int SERVICIO_TUSS_PENSIONISTA			   =   23;
	public static final int SERVICIO_TUSS_PUNTO_GENERAL            =   24;
	// AYTOMADRID subservices
	public static final int SERVICIO_AYTO						   =   64;
	public static final int SERVICIO_AYTO_DATOS					   =   65;
	public static final int SERVICIO_AYTO_TRIBUTOS				   =   66;
	public static final int SERVICIO_AYTO_MULTAS				   =   67;
	public static final int SERVICIO_AYTO_HISTORICO				   =   68;
	public static final int SERVICIO_AYTO_REGISTRO				   =   69;
	public static final int SERVICIO_AYTO_CERT_CENSAL			   =   70;
	// AYTOBARNA subservices
	public static final int SERVICIO_AYTO_BARNA					   =  192;
	public static final int SERVICIO_AYTO_BARNA_DATOS			   =  193;
	public static final int SERVICIO_AYTO_BARNA_INMUEBLES		   =  194;
	public static final int SERVICIO_AYTO_BARNA_MULTAS_PDTES	   =  195;
	public static final int SERVICIO_AYTO_BARNA_MULTAS_PAGADAS	   =  196;
	public static final int SERVICIO_AYTO_BARNA_VEHICULOS		   =  197;
	public static final int SERVICIO_AYTO_PUNTO_GENERAL			   =  198;
	// AYTOTARRAGONA subservices
	public static final int SERVICIO_AYTO_TARRAGONA                =  496;
	public static final int SERVICIO_AYTO_TARRAGONA_SEDE           =  497;
	// AYTOSABADELL subservices
	public static final int SERVICIO_AYTO_SABADELL                 =  752;
	public static final int SERVICIO_AYTO_SABADELL_SEDE            =  753;
	// AYTOZARAGOZA subservices
	public static final int SERVICIO_AYTO_ZARAGOZA				   =  1008;
	public static final int SERVICIO_AYTO_ZARAGOZA_SEDE			   =  1009;
	// AYTOFUENLABRADA subservices
	public static final int SERVICIO_AYTO_FUENLABRADA			   =  1264;
	public static final int SERVICIO_AYTO_FUENLA_SEDE			   =  1265;
	public static final int SERVICIO_AYTO_FUENLABRADA_CARPETA	   =  1266;
	public static final int SERVICIO_AYTO_FUENLABRADA_PADRON	   =  1267;
	public static final int SERVICIO_AYTO_FUENLABRADA_OVT		   =  1268;
	// CATASTRO subservices
	public static final int SERVICIO_CATASTRO					   =   48;
	public static final int SERVICIO_CATASTRO_DATOS				   =   50;
	public static final int SERVICIO_CATASTRO_LISTADO			   =   49;
	public static final int SERVICIO_CATASTRO_CERTIF			   =   51;
	public static final int SERVICIO_CATASTRO_CROQUIS			   =   52;
	public static final int SERVICIO_CATASTRO_DESCRIPC			   =   53;
	// CAMSALUD subservices
	public static final int SERVICIO_CAMSALUD					   =   80;
	public static final int SERVICIO_CAMSALUD_CARPETA			   =   81;
	public static final int SERVICIO_CAMSALUD_ALERGIAS			   =   83;
	public static final int SERVICIO_CAMSALUD_BAJAS				   =   84;
	public static final int SERVICIO_CAMSALUD_PROBLEMAS			   =   85;
	public static final int SERVICIO_CAMSALUD_VACUNAS			   =   86;
	public static final int SERVICIO_CAMSALUD_GENERAL			   =   87;
	// DGT subservices
	public static final int SERVICIO_DGT						   =   96;
	public static final int SERVICIO_DGT_PUNTOS					   =   97;
	public static final int SERVICIO_DGT_MULTAS					   =   98;
	public static final int SERVICIO_DGT_VEHICULOS				   =   99;
	public static final int SERVICIO_DGT_CONDUCTOR				   =  100;
	public static final int SERVICIO_DGT_ETIQUETAS				   =  101;
	public static final int SERVICIO_DGT_PERMISOS				   =  102;
	public static final int SERVICIO_DGT_INFORME				   =  103;
	// MiCarpeta subservices
	public static final int SERVICIO_MICARPETA					   =  112;
	public static final int SERVICIO_MICARPETA_DATOS			   =  113;
	public static final int SERVICIO_MICARPETA_PENALES			   =  114;
	public static final int SERVICIO_MICARPETA_DELITOS			   =  115;
	public static final int SERVICIO_MICARPETA_UNIV				   =  116;
	public static final int SERVICIO_MICARPETA_UNIV_NO			   =  117;
	// AEAT subservices
	public static final int SERVICIO_AEAT						   =  144;
	public static final int SERVICIO_AEAT_RENTAS_OLD			   =  147;
	public static final int SERVICIO_AEAT_DATOS_FISCALES		   =  145;
	public static final int SERVICIO_AEAT_DATOS_CENSALES		   =  146;
	public static final int SERVICIO_AEAT_2018_DATOS_FISCALES	   =  148;
	public static final int SERVICIO_AEAT_2018_DATOS_CENSALES	   =  149;
	public static final int SERVICIO_AEAT_2019_DATOS_FISCALES	   =  150;
	public static final int SERVICIO_AEAT_2019_DATOS_CENSALES	   =  151;
    public static final int SERVICIO_AEAT_2019_COMUNICACION_DATOS_2019    =  152;
    public static final int SERVICIO_AEAT_2019_JUSTIFICANTE_DATOS_2019    =  153;
    public static final int SERVICIO_AEAT_2020_DATOS_FISCALES	   =  154;
    public static final int SERVICIO_AEAT_2020_DATOS_CENSALES	   =  155;
    public static final int SERVICIO_AEAT_2021_DATOS_FISCALES	   =  156;
    public static final int SERVICIO_AEAT_2021_DATOS_CENSALES	   =  157;
	public static final int SERVICIO_AEAT_2021_AREA_PERSONAL	   =  158;
	// SEPE subservices
	public static final int SERVICIO_SEPE					       =  160;
	public static final int SERVICIO_SEPE_CERT_SITUACION	       =  161;
	public static final int SERVICIO_SEPE_CERT_PREST_ACTUAL		   =  162;
	public static final int SERVICIO_SEPE_CERT_PERIODOS 		   =  163;
	public static final int SERVICIO_SEPE_CERT_IMPORTESANUAL	   =  164;
	public static final int SERVICIO_SEPE_CERT_IRPF			       =  165;
	public static final int SERVICIO_SEPE_CERT_PENDIENTES          =  166;
	public static final int SERVICIO_SEPE_ACCESO_GENERAL           =  167;
	// INE subservices
	public static final int SERVICIO_INE						   =  176;
	public static final int SERVICIO_INE_DATOS_PADRON		       =  177;
	public static final int SERVICIO_INE_CENSO_ELECT		       =  178;
	public static final int SERVICIO_INE_PERE				       =  179;
	public static final int SERVICIO_INE_VOTO_CORREO	           =  180;
	public static final int SERVICIO_INE_PROPAGANDA                =  181;
	public static final int SERVICIO_INE_CERT_PERE			       =  182;
	public static final int SERVICIO_INE_CERT_CENSO_ELECT	       =  183;
	// JUSTICIA subservices
	public static final int SERVICIO_MINJUSTICIA				   =  128;
	public static final int SERVICIO_MINJUSTICIA_NACIM			   =  129;
	public static final int SERVICIO_MINJUSTICIA_MATRIM			   =  130;
	// LecturaDNIe
	public static final int SERVICIO_LECTURA_DNIE		           =  224;
    // MEC Ministerio Educacion y FP
    public static final int SERVICIO_MEC		           		   =  208;
    public static final int SERVICIO_MEC_MECES		           	   =  209;
    public static final int SERVICIO_MEC_FP		           		   =  210;
    public static final int SERVICIO_MEC_UNIV		           	   =  211;
    public static final int SERVICIO_MEC_NOTIFICACIONES		       =  212;
    public static final int SERVICIO_MEC_PRINCIPAL		           =  213;
    // Ayuntamiento murcia
    public static final int SERVICIO_AYTO_MURCIA        		   =  240;
    public static final int SERVICIO_AYTO_MURCIA_SEDE        	   =  241;
	// Sanidad Covid
	public static final int SERVICIO_SANIDAD_COVID        		   = 1520;
	public static final int SERVICIO_SANIDAD_COVID_MAIN        	   = 1521;
	public static final int SERVICIO_SANIDAD_COVID_NOTIFICATIONS   = 1522;


	public static final String SETTING_CAT_PROVINCIA			   = "setting_catastro_provincia";
	public static final String SETTING_CAT_MUNICIPIO			   = "setting_catastro_municipio";
	public static final String SETTING_CAT_COMUNIDAD			   = "setting_catastro_comunidad";
	public static final String SETTING_CAT_COMUNIDAD_VALUE		   = "setting_catastro_comunidad_value";
	public static final String SETTING_CAT_PROVINCIA_VALUE		   = "setting_catastro_provincia_value";
	public static final String SETTING_CAT_MUNICIPIO_VALUE		   = "setting_catastro_municipio_value";
	public static final String SETTING_CAT_PROVINCIA_NAME		   = "setting_catastro_provincia_name";
	public static final String SETTING_CAT_MUNICIPIO_NAME		   = "setting_catastro_municipioname";
	//
	public static final String SETTING_COVID_COMUNIDAD			 	= "setting_covid_comunidad";
	public static final String SETTING_COVID_COMUNIDAD_VALUE      	= "setting_covid_comunidad_value";
	public static final String SETTING_COVID_TIPO_VACU				= "setting_covid_tipo_vacu";
	public static final String SETTING_COVID_TIPO_RECU				= "setting_covid_tipo_recu";
	public static final String SETTING_COVID_TELEFONO				= "setting_covid_telefono";
	public static final String SETTING_COVID_EMAIL					= "setting_covid_email";
	public static final String SETTING_COVID_SEND2WALLET			= "setting_covid_send2wallet";
	public static final String SETTING_COVID_LENG_ESP				= "setting_covid_wallet_esp";
	public static final String SETTING_COVID_LENG_ING				= "setting_covid_wallet_ing";
	public static final String SETTING_COVID_TELEFONO_WALLET      	= "setting_covid_telefono_wallet";
	public static final String SETTING_COVID_PAUTA_COMPLETA			= "setting_covid_pautacompleta";
	/**
	 * Holds the same string as SETTING_FECHA_MATRIMONIO, so both constants read and write one
	 * preference entry.
	 */
	public static final String SETTING_COVID_FECHA_NACIMIENTO		= "setting_fecha_matrimonio";
	//
	public static final String SETTING_FECHA_PERIODO_START		   = "setting_fecha_periodo_start";
	public static final String SETTING_FECHA_PERIODO_END		   = "setting_fecha_periodo_end";
	public static final String SETTING_GENDER					   = "setting_gender";
	public static final String SETTING_PAIS_NACIM				   = "setting_nombre_pais_nacim";
	public static final String SETTING_FECHA_NACIMIENTO            = "setting_fecha_nacimiento";
	public static final String SETTING_FECHA_MATRIMONIO            = "setting_fecha_matrimonio";
	public static final String SETTING_NOMBRE_PADRE                = "setting_nombre_padre";
	public static final String SETTING_NOMBRE_MADRE                = "setting_nombre_madre";
	//
	public static final String CHATBUTTON_RESPONSE_TAG    		   =  "BotonRespuesta.";
	public static final String CHATBUTTON_TAG    		           =  "BotonPulsado.";



	/**
	 * Handle to the "com.sp.main_preferences" file. It is assigned in onCreate and again in
	 * LoadEnabledServices, and the rating, remote-config and settings code all read and write
	 * through it.
	 */
	private SharedPreferences sharedPreferences;
	/**
	 * Both typefaces are loaded from assets in onCreate. The static getters return null for an
	 * instance that has not run onCreate.
	 */
	private Typeface fontTypeBold;
	private Typeface fontType;
	/**
	 * Shared by the AEAT and SEPE year dialogs. Their accept handlers read the field, not a local,
	 * so they see whichever spinner the most recently opened dialog stored here.
	 */
	private Spinner spinYear;
	/**
	 * Typed null passed as the inflate root in updateRemoteConfigParams, so the notice layout is
	 * inflated without a parent.
	 */
	private final ViewGroup nullView = null;
	// Lista de servicios principales
	public static   final   int [] services = {   SERVICIO_SEGSOCIAL,
			SERVICIO_TUSS,
			SERVICIO_CATASTRO,
			SERVICIO_AYTO,
			SERVICIO_AYTO_BARNA,
			SERVICIO_AYTO_MURCIA,
			SERVICIO_AYTO_TARRAGONA,
			SERVICIO_AYTO_SABADELL,
			SERVICIO_AYTO_ZARAGOZA,
			SERVICIO_AYTO_FUENLABRADA,
			SERVICIO_CAMSALUD,
			SERVICIO_DGT,
			SERVICIO_MICARPETA,
			SERVICIO_AEAT,
			SERVICIO_MINJUSTICIA,
			SERVICIO_SEPE,
			SERVICIO_INE,
	};



	/**
	 * Name passed to getDir in onCreate. The directory it names holds the "Descargados" subfolder.
	 */
	public static String WIDGETDNIE_MAIN_FOLDER 			= "AdminE_PDF";
	/**
	 * Checked at startup by hasPermissions and requested by requestPermissions with
	 * RC_HANDLE_PERMISSIONS.
	 */
	public static final String PERMISSIONS_REQUIRED[]   	= new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
	public static final int RC_HANDLE_PERMISSIONS 			= 1001;
	public  static final String MIME_TYPE_PDF 				= "application/pdf";
	public  static final String AUTHORITY                   = "com.torsanor.fileprovider";
	public 	static final String HELP_INTENT_DATA            = "intIdHelp";
	/**
	 * Rating state: ALREADY_RATED_APP stops the prompt altogether, and ATTEMPTS_2_RATE counts
	 * qualifying resumes, with -1 meaning never ask again.
	 */
	public  static final String ALREADY_RATED_APP 			= "bAlreadyRatedApp";
	public  static final String ATTEMPTS_2_RATE 			= "iAttempts2RateApp";
	public  static final String MIS_FAVORITOS				= "servicios_favoritos";
	public  static final String CAN_ARGUMENT_KEY_STRING 	= "setting_can_string";
	/**
	 * Static flags shared across instances and other classes. LoadEnabledServices overwrites them
	 * on every create and resume, and each ExecuteOption_* handler sets its family's flag to true
	 * just before launching a service.
	 */
	public static boolean 		bEnableREMEMBERPROFILE   	= false;
	public static boolean 		bEnableREMEMBERFAQS  	 	= false;
	public static boolean 		bEnableREMEMBERCAN   	 	= false;
	public static boolean 		bEnableLOGINUNICO   	 	= false;
	public static boolean 		bEnableVOICEONOFF   	 	= false;
	public static boolean 		bEnableSEGS   				= false;
	public static boolean 		bEnableMADR   				= false;
	public static boolean 		bEnableTUSS   				= false;
	public static boolean 		bEnableCATA   				= false;
	public static boolean 		bEnableCAMS                 = false;
	public static boolean 		bEnableCovid                = false;
	public static boolean 		bEnableDGT   				= false;
	public static boolean 		bEnableMICA   				= false;
	public static boolean 		bEnableAEAT   				= false;
	public static boolean 		bEnableJUST   				= false;
	public static boolean 		bEnableINE   				= false;
	public static boolean 		bEnableSEPE   				= false;
	public static boolean 		bEnableMURCIA   			= false;
	public static boolean 		bEnableTarragona   			= false;
	public static boolean 		bEnableSabadell   			= false;
	public static boolean 		bEnableZaragoza   			= false;
	public static boolean 		bEnableFuenla   			= false;
	public static boolean 		bEnableBARNA   				= false;
	public static boolean 		bEnableLECTURADNIE 			= false;
	public static boolean 		bEnableMEC 					= false;
	// Claves de configuración remota (Firebase)
	public static final String FB_ENABLE_SEGSOCIAL          = "fb_EnableServSegSocial";
	public static final String FB_ENABLE_TUSS               = "fb_EnableServTUSS";
	public static final String FB_ENABLE_CATASTRO           = "fb_EnableServCatastro";
	public static final String FB_ENABLE_SEPE               = "fb_EnableServSepe";
	public static final String FB_ENABLE_INE                = "fb_EnableServIne";
	public static final String FB_ENABLE_DGT                = "fb_EnableServDGT";
	public static final String FB_ENABLE_MICARPETA          = "fb_EnableServMicarpeta";
	public static final String FB_ENABLE_AEAT               = "fb_EnableServAeat";
	public static final String FB_ENABLE_MINJUSTICIA        = "fb_EnableServMinjusticia";
	public static final String FB_ENABLE_MINEDUCAC          = "fb_EnableServMineducac";
	public static final String FB_ENABLE_AYTO_MADRID    	= "fb_EnableServAytoMadrid";
	public static final String FB_ENABLE_AYTO_BARNA   		= "fb_EnableServAytoBarna";
	public static final String FB_ENABLE_AYTO_MURCIA        = "fb_EnableServAytoMurcia";
	public static final String FB_ENABLE_AYTO_TARRAGONA     = "fb_EnableServAytoTarragona";
	public static final String FB_ENABLE_AYTO_SABADELL      = "fb_EnableServAytoSabadell";
	public static final String FB_ENABLE_AYTO_ZARAGOZA      = "fb_EnableServAytoZaragoza";
	public static final String FB_ENABLE_AYTO_FUENLABRADA   = "fb_EnableServAytoFuenlabrada";
	public static final String FB_ENABLE_CAMSALUD           = "fb_EnableServCamSalud";
	public static final String FB_ENABLE_SANIDAD_COVID      = "fb_EnableServSanidadCovid";
	public static final String FB_FORCE_UPDATE              = "fb_ForceUpdate";
	/**
	 * One cookie store for the whole process; logout and onResume clear it through _cookiePolicy.
	 */
	public static CookieManager _cookieManager		  		= new CookieManager();
	public static  CookiePolicyHandler  _cookiePolicy ;

	// Gestor de cookies por defecto para toda la aplicación
	static {
		// Runs once, when the class is loaded, before any instance exists. Making this manager the
		// JVM-wide default CookieHandler means HttpURLConnection requests in the process share its
		// store and policy.
		_cookiePolicy = new CookiePolicyHandler();
		_cookieManager.setCookiePolicy(_cookiePolicy);
		CookieHandler.setDefault(_cookieManager);
	}
	//
	private final FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

	/**
	 * Static accessors give other classes and inner classes the instance's private fonts and
	 * context. They hold whatever onCreate assigned, null before it runs.
	 */
	public static Typeface getFontTypeBold(WidgetDNIeMainActivity w_instance) {
		return w_instance.fontTypeBold;
	}

	public static Typeface getFontType(WidgetDNIeMainActivity w_instance) {
		return w_instance.fontType;
	}

	public static Context getActivityContext(WidgetDNIeMainActivity w_instance) {
		return w_instance.myContext;
	}

	/**
	 * Entry point used by the fetch completion listener to copy freshly activated values into
	 * preferences.
	 */
	public static void refreshRemoteConfig(WidgetDNIeMainActivity w_instance) {
		w_instance.updateRemoteConfigParams();
	}

	/**
	 * Answers whether a family already has an HTTP client that does not use token auth. idSel may
	 * be a family code or any sub-service code.
	 */
	public static boolean isServiceAlreadyLogged(int idSel) {
		sitesID sSel = null;
		// Masking clears the sub-service bits: SERVICIO_DGT_MULTAS, 98 (0x62), becomes 96 (0x60)
		// and picks sitesID.DGT. Codes outside every block, such as 65520, match no case and leave
		// sSel null.
		switch (idSel & 0xfff0) {
			case SERVICIO_SEGSOCIAL:
				sSel = sitesID.SEGSOCIAL;
				break;
			case SERVICIO_TUSS:
				sSel = sitesID.TUSS;
				break;
			case SERVICIO_CATASTRO:
				sSel = sitesID.CATASTRO;
				break;
			case SERVICIO_AYTO:
				sSel = sitesID.AYTOMADRID;
				break;
			case SERVICIO_AYTO_BARNA:
				sSel = sitesID.AYTOBARNA;
				break;
			case SERVICIO_AYTO_MURCIA:
				sSel = sitesID.AYTOMURCIA;
				break;
			case SERVICIO_AYTO_TARRAGONA:
				sSel = sitesID.AYTOTARRAGONA;
				break;
			case SERVICIO_AYTO_SABADELL:
				sSel = sitesID.AYTOSABADELL;
				break;
			case SERVICIO_AYTO_ZARAGOZA:
				sSel = sitesID.AYTOZARAGOZA;
				break;
			case SERVICIO_AYTO_FUENLABRADA:
				sSel = sitesID.AYTOFUENLABRADA;
				break;
			case SERVICIO_CAMSALUD:
				sSel = sitesID.CAMSALUD;
				break;
			case SERVICIO_DGT:
				sSel = sitesID.DGT;
				break;
			case SERVICIO_MICARPETA:
				sSel = sitesID.MICARPETA;
				break;
			case SERVICIO_AEAT:
				sSel = sitesID.AEAT;
				break;
			case SERVICIO_MINJUSTICIA:
				sSel = sitesID.JUSTICIA;
				break;
			case SERVICIO_SEPE:
				sSel = sitesID.SEPE;
				break;
			case SERVICIO_INE:
				sSel = sitesID.INE;
				break;
			case SERVICIO_MEC:
				sSel = sitesID.MEC;
				break;
			case SERVICIO_LECTURA_DNIE:
				sSel = sitesID.LECTURADNIE;
				break;
			case SERVICIO_SANIDAD_COVID:
				sSel = sitesID.SANIDADCOVID;
				break;
		}
		// Returns false when m_httpClients has no entry for the site. Otherwise it returns the
		// negation of the client's isTokenAuth(), so true only for a stored client that is not
		// token-authenticated.
		return !MyAppWidgetDNIe.m_httpClients.containsKey(sSel) ? false : !MyAppWidgetDNIe.m_httpClients.get(sSel).isTokenAuth();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// setContentView must come after requestWindowFeature, because Android refuses window
		// features once content has been added.
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_DGPReader_DNIe4_NoActionBar);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.menu_lateral);
		File wdniedirFiles;

		myContext         = this;
		// -1 means "no start destination requested", which leaves the navigation graph on its
		// start destination.
		int mIdx = -1;
		Handler handler = new Handler();
		// unbundle the input params
		Bundle b = getIntent().getExtras();
		if (b != null)
		{
			// getInt gives 0 when the bundle lacks the key, and 0 is MENU_OPTION_PRINCIPAL. An
			// Intent with unrelated extras therefore lands on the services main screen, not on the
			// graph's start.
			mIdx = b.getInt(IDX_INITIAL_FRAGMENT);
		}
		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		myDrawerLayout = findViewById(R.id.drawer_layout);
		// Lists the destinations treated as top level, with the drawer attached so the toolbar
		// icon opens it.
		mAppBarConfiguration = new AppBarConfiguration.Builder(R.id.nav_home,
				R.id.nav_servicios_main)
				.setDrawerLayout(myDrawerLayout)
				.build();
		navigationView = findViewById(R.id.nav_view);
		navController = Navigation.findNavController(this, R.id.nav_host_fragment);
		// These two calls let the toolbar follow the current destination and make a drawer item
		// navigate to the destination with the same id. Every later performIdentifierAction call
		// depends on that binding.
		NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);
		NavigationUI.setupWithNavController(navigationView, navController);

		this.bottomNavigationView = findViewById(R.id.bottomNav);
		// Bottom-bar taps are handed to NavigationItemListener, which is built with this activity.
		bottomNavigationView.setOnItemSelectedListener(new NavigationItemListener(this));

		// Se guarda el Intent de la actividad si aún no hay ninguno
		if (TorsaNor.widgetIntent == null) {
			// Stores the launching Intent only when none is stored yet, so later launches do not
			// replace it.
			Intent intentLogin   = (Intent)((WidgetDNIeMainActivity)myContext).getIntent();
			TorsaNor.widgetIntent = intentLogin;
		}
		//
		sharedPreferences = getApplicationContext().getSharedPreferences("com.sp.main_preferences", 0);
		fontTypeBold = Typeface.createFromAsset(getAssets(), "fonts/Raleway-ExtraBold.ttf");
		fontType = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf");
		((TextView)navigationView.getHeaderView(0).findViewById(R.id.textViewTitle)).setTypeface(fontTypeBold);
		((TextView)navigationView.getHeaderView(0).findViewById(R.id.textViewDescription)).setTypeface(fontType);
		((TextView)navigationView.getHeaderView(0).findViewById(R.id.textViewDescription)).setTypeface(fontTypeBold);
		try
		{
			String versCode = getString(R.string.nav_header_version);		// Get Version APP
			PackageInfo verInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Builds the header text as the localized version label, a space and the package
			// versionName. Any failure, such as a missing package, only prints the stack trace.
			String versionAPP = versCode + " " + verInfo.versionName;
			((TextView)navigationView.getHeaderView(0).findViewById(R.id.textViewDescription)).setText(versionAPP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Special processing for Menu item:
		HandlerMenuItemListener menuItemHandler = new HandlerMenuItemListener(this, handler);
		// The item at index 8 gets a listener that closes the drawer and posts confirmDialogTask
		// through the handler, not navigating directly.
		navigationView.getMenu().getItem(MENU_OPTION_CERRAR_SESION).setOnMenuItemClickListener(menuItemHandler);

		try {
			// generate default values:
			final HashMap<String, Object> _refValues = new HashMap<String, Object>();
			_refValues.put(FB_ENABLE_SEGSOCIAL, true);
			_refValues.put(FB_ENABLE_TUSS, true);
			_refValues.put(FB_ENABLE_CATASTRO, true);
			_refValues.put(FB_ENABLE_SEPE, true);
			_refValues.put(FB_ENABLE_INE,true);
			_refValues.put(FB_ENABLE_DGT,true);
			_refValues.put(FB_ENABLE_MICARPETA, true);
			_refValues.put(FB_ENABLE_AEAT,true);
			_refValues.put(FB_ENABLE_MINJUSTICIA,true);
			_refValues.put(FB_ENABLE_MINEDUCAC,true);
			_refValues.put(FB_ENABLE_AYTO_MADRID,true);
			_refValues.put(FB_ENABLE_AYTO_BARNA, true);
			_refValues.put(FB_ENABLE_AYTO_TARRAGONA, true);
			_refValues.put(FB_ENABLE_AYTO_SABADELL, true);
			_refValues.put(FB_ENABLE_AYTO_MURCIA, true);
			_refValues.put(FB_ENABLE_AYTO_FUENLABRADA, true);
			_refValues.put(FB_ENABLE_AYTO_ZARAGOZA, true);
			_refValues.put(FB_ENABLE_CAMSALUD, true);
			_refValues.put(FB_ENABLE_SANIDAD_COVID, true);

			_refValues.put(FB_FORCE_UPDATE, false);
			// Now try to process if necessary:
			FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
					.setFetchTimeoutInSeconds(20)
					.setMinimumFetchIntervalInSeconds(25)
					.build();
			// Both setters return tasks that are not awaited, and fetchConfigParams runs straight
			// after.
			mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
			mFirebaseRemoteConfig.setDefaultsAsync(_refValues);
			fetchConfigParams();
		} catch(Exception e) {
			e.printStackTrace();
		}
		//
		if (!hasPermissions(myContext, PERMISSIONS_REQUIRED))
		{
			requestPermissions();
		}

		((MyAppWidgetDNIe) getApplicationContext()).setTipoConsulta(SERVICIO_NOSERVICE);
		// Se valida si es necesario crear el dir, si no existe.
		try {
			// getDir creates the directory when it is missing, so exists() normally holds and the
			// mkdir branch is a second attempt.
			wdniedirFiles = this.getDir(WIDGETDNIE_MAIN_FOLDER, MODE_PRIVATE);
			if (!wdniedirFiles.exists())
			{
				boolean statusDir = wdniedirFiles.mkdir();
				if (statusDir == false)
				{
					Toast.makeText(getApplicationContext(), "No se ha podido crear la carpeta:\n" + wdniedirFiles, Toast.LENGTH_LONG).show();
					// Returning here skips LoadEnabledServices and the start-destination switch
					// below.
					return;
				}
			}
			// Downloads directory
			File wdniedirDownloads = new File(wdniedirFiles, "Descargados");
			if (!wdniedirDownloads.exists())
			{
				boolean statusDir = wdniedirDownloads.mkdir();
				if (statusDir == false)
				{
					Toast.makeText(getApplicationContext(), "No se ha podido crear la carpeta:\n" + wdniedirDownloads.getAbsolutePath(), Toast.LENGTH_LONG).show();
				}
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "No se han podido verificar las rutas.\n" + e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}

		// Fragment to load, depending on Intent
		LoadEnabledServices();
		// Each case checks the matching drawer entry, triggers its destination and, for most
		// cases, selects the matching bottom-bar item. Unknown values fall to the default branch,
		// the services main screen.
		if (mIdx != -1) {
			switch (mIdx) {
				case MENU_OPTION_ASISTENTE:
					MiscHelpers.setMenuItemChecked(navigationView, MENU_OPTION_ASISTENTE, true);
					navigationView.getMenu().performIdentifierAction(R.id.nav_chatbot, 0);
					this.bottomNavigationView.setSelectedItemId(R.id.fr_chatbot);
					break;
				// Value 1 opens the user profile and leaves the bottom bar selection unchanged.
				case HELP_CONTEXT_COMPLETE:
					MiscHelpers.setMenuItemChecked(navigationView, MENU_OPTION_MIPERFIL, true);
					navigationView.getMenu().performIdentifierAction(R.id.nav_user_profile, 0);
					break;
				case HELP_CONTEXT_FAVORITES:
					MiscHelpers.setMenuItemChecked(navigationView, MENU_OPTION_SERVICIOS_NACIONALES, true);
					navigationView.getMenu().performIdentifierAction(R.id.nav_servicios_main, 0);
					this.bottomNavigationView.setSelectedItemId(R.id.fr_servicios);
					break;
				case MENU_OPTION_MIS_DOCUMENTOS:
					MiscHelpers.setMenuItemChecked(navigationView, MENU_OPTION_MIS_DOCUMENTOS, true);
					navigationView.getMenu().performIdentifierAction(R.id.nav_documents, 0);
					this.bottomNavigationView.setSelectedItemId(R.id.fr_documents);
					break;
				case MENU_OPTION_CONFIGURACION:
					MiscHelpers.setMenuItemChecked(navigationView, MENU_OPTION_CONFIGURACION, true);
					navigationView.getMenu().performIdentifierAction(R.id.nav_configuration, 0);
					this.bottomNavigationView.setSelectedItemId(R.id.fr_userprofile);
					break;
				// Value 12 checks the services entry but opens certificate selection.
				case MENU_OPTION_SELECCIONAR_DNI: // Seleccionar DNI
					MiscHelpers.setMenuItemChecked(navigationView, MENU_OPTION_SERVICIOS_NACIONALES, true);
					navigationView.getMenu().performIdentifierAction(R.id.nav_certselection, 0);
					this.bottomNavigationView.setSelectedItemId(R.id.fr_servicios);
					break;
				case MENU_OPTION_LANZAR_SERVICIO: // Lanzar servicio
					MiscHelpers.setMenuItemChecked(navigationView, MENU_OPTION_SERVICIOS_NACIONALES, true);
					navigationView.getMenu().performIdentifierAction(R.id.nav_readerfragment, 0);
					this.bottomNavigationView.setSelectedItemId(R.id.fr_servicios);
					break;
				case MENU_OPTION_PRINCIPAL:// Lanza por defecto el Menu Principal
				default:
					MiscHelpers.setMenuItemChecked(navigationView, MENU_OPTION_SERVICIOS_NACIONALES, true);
					navigationView.getMenu().performIdentifierAction(R.id.nav_servicios_main, 0);
					this.bottomNavigationView.setSelectedItemId(R.id.fr_servicios);
					break;
			}
		}
	}

	/**
	 * Controla el item seleccionado en la barra inferior
	 */
	public boolean onDrawerItemSelected(MenuItem item) {
		// Mirrors a bottom-bar tap into the drawer by checking the matching entry and triggering
		// its destination. The four checks are independent, and the method closes the drawers and
		// returns true whatever the item.
		if (item.getItemId() == R.id.fr_servicios) {
			MiscHelpers.setMenuItemChecked(navigationView, MENU_OPTION_SERVICIOS_NACIONALES, true);
			navigationView.getMenu().performIdentifierAction(R.id.nav_servicios_main, 0);
		}
		if (item.getItemId() == R.id.fr_documents) {
			MiscHelpers.setMenuItemChecked(navigationView, MENU_OPTION_MIS_DOCUMENTOS, true);
			navigationView.getMenu().performIdentifierAction(R.id.nav_documents, 0);
		}
		if (item.getItemId() == R.id.fr_chatbot) {
			MiscHelpers.setMenuItemChecked(navigationView, MENU_OPTION_ASISTENTE, true);
			navigationView.getMenu().performIdentifierAction(R.id.nav_chatbot, 0);
		}
		if (item.getItemId() == R.id.fr_userprofile) {
			MiscHelpers.setMenuItemChecked(navigationView, MENU_OPTION_CONFIGURACION, true);
			navigationView.getMenu().performIdentifierAction(R.id.nav_configuration, 0);
		}
		myDrawerLayout.closeDrawers();
		return true;
	}

	// Cierra el drawer y publica el diálogo de confirmación en el handler.
	public boolean onMenuItemDelayed(Handler handler, MenuItem item) {
		myDrawerLayout.closeDrawers();
		// Posting queues the dialog on the handler's looper, so it is built after the current
		// click handling and the drawer close call have returned.
		handler.post(confirmDialogTask);
		// false tells the caller the click was not consumed.
		return false;
	}
	/**
	 * Builds the logout confirmation. Accept hands the dialog to LogoutClickListener and cancel
	 * only dismisses it, so nothing changes unless the user accepts.
	 */
	public final Runnable confirmDialogTask = new Runnable()
	{
		@Override
		public void run()
		{
			LayoutInflater inflater = getLayoutInflater();
			View alertLayout = inflater.inflate(R.layout.fragment_v4_confirm_dlg, null);
			ImageButton configConfirm = alertLayout.findViewById(R.id.butConfirmAceptar);
			ImageButton configCancel = alertLayout.findViewById(R.id.butConfirmCancelar);
			TextView textConfirm= alertLayout.findViewById(R.id.maintext_1);
			textConfirm.setTypeface(getFontTypeBold(WidgetDNIeMainActivity.this));
			// The variable is reused for the second text view, which gets the regular face while
			// the title keeps the bold one.
			textConfirm= alertLayout.findViewById(R.id.textview);
			textConfirm.setTypeface(getFontType(WidgetDNIeMainActivity.this));
			AlertDialog.Builder alert = new AlertDialog.Builder(WidgetDNIeMainActivity.getActivityContext(WidgetDNIeMainActivity.this));
			alert.setView(alertLayout);
			final AlertDialog dialog = alert.create();
			configConfirm.setOnClickListener(new LogoutClickListener(WidgetDNIeMainActivity.this, dialog));
			configCancel.setOnClickListener(new DismissClickListener(dialog));
			dialog.show();
		}
	};

	/**
	 * Entry point for launching any sub-service. The code goes into the application object first,
	 * so every destination reached below can read it. Two services always go to extra-data
	 * screens; otherwise a logged-in user goes to the reader or a data screen, and anyone else
	 * goes to certificate selection.
	 */
	private void LaunchReaderFragment (int Servicio) {
		// Este metodo debe ser llamado cuando ya se han rellenado los parametros
		((MyAppWidgetDNIe) getApplicationContext()).setTipoConsulta(Servicio);
		// Salvo los servicios que piden datos adicionales, se comprueba si el usuario tiene login
		if (Servicio == SERVICIO_MINJUSTICIA_MATRIM) {
			// The marriage query always collects extra data first, even without login, and it is
			// tested before the login check.
			navigationView.getMenu().performIdentifierAction(R.id.nav_extradata_matrimonio, 0);
		}
		else if (Servicio == SERVICIO_SEPE_CERT_PERIODOS) {
			// SEPE periods (163) needs a date range, so it goes to the period screen whatever the
			// login state.
			navigationView.getMenu().performIdentifierAction(R.id.nav_extradata_periodo, 0);
		}
		else if (TorsaNor.bUserLoggedIn) {
			// Enables the close-session entry (index 8) since a user is logged in.
			navigationView.getMenu().getItem(MENU_OPTION_CERRAR_SESION).setEnabled(true);
			// Certificado software sin datos adicionales: se solicitan antes del servicio
			if (TorsaNor.bSwCertInUse && !TorsaNor.bSwExtraDataInitialized && ( ((Servicio & 0xfff0) == SERVICIO_MICARPETA) || (((Servicio & 0xfff0) == SERVICIO_MINJUSTICIA)) || ((Servicio & 0xfff0) == SERVICIO_SANIDAD_COVID))) {
				navigationView = findViewById(R.id.nav_view);
				navigationView.getMenu().performIdentifierAction(R.id.nav_sw_extradata, 0);
			}
			else if (Servicio == SERVICIO_SANIDAD_COVID_MAIN) {
				// Covid main, once any software-certificate data exists, goes to its own
				// extra-data screen before the reader.
				navigationView.getMenu().performIdentifierAction(R.id.nav_extradata_covid_vp, 0);
			}
			else
				navigationView.getMenu().performIdentifierAction(R.id.nav_readerfragment, 0);
		}
		else {
			// Sin login: se muestra la selección de certificado
			navigationView.getMenu().performIdentifierAction(R.id.nav_certselection, 0);
		}
		return;
	}

	// Load UI Enabled Services
	private void LoadEnabledServices() {
		// Reloads every static flag from preferences. The three remember flags and voice default
		// to true and the service flags to false, so on a fresh install only those four are on.
		sharedPreferences = getApplicationContext().getSharedPreferences("com.sp.main_preferences", 0);
		bEnableREMEMBERPROFILE	= sharedPreferences.getBoolean(ENABLE_REMEMBERPROFILE, true);	// true por defecto
		bEnableREMEMBERFAQS     = sharedPreferences.getBoolean(ENABLE_REMEMBERFAQS, true);	    // habilitado por defecto
		bEnableREMEMBERCAN      = sharedPreferences.getBoolean(ENABLE_REMEMBERCAN, true);	    // habilitado por defecto
		bEnableLOGINUNICO		= sharedPreferences.getBoolean(ENABLE_LOGINUNICO, false);
		bEnableVOICEONOFF		= sharedPreferences.getBoolean(ENABLE_VOICEONOFF, true);
		bEnableSEGS   			= sharedPreferences.getBoolean(ENABLE_SEGSOC, false);
		bEnableTUSS   			= sharedPreferences.getBoolean(ENABLE_TUSS, false);
		bEnableCATA   			= sharedPreferences.getBoolean(ENABLE_CATASTRO, false);
		bEnableSEPE   			= sharedPreferences.getBoolean(ENABLE_SEPE, false);
		bEnableCAMS             = sharedPreferences.getBoolean(ENABLE_CAMSALUD, false);
		bEnableCovid            = sharedPreferences.getBoolean(ENABLE_SANIDAD_COVID, false);
		bEnableDGT              = sharedPreferences.getBoolean(ENABLE_DGT, false);
		bEnableMICA             = sharedPreferences.getBoolean(ENABLE_MICARPETA, false);
		bEnableAEAT             = sharedPreferences.getBoolean(ENABLE_AEAT, false);
		bEnableJUST             = sharedPreferences.getBoolean(ENABLE_JUSTICIA, false);
		bEnableMADR             = sharedPreferences.getBoolean(ENABLE_MADRID, false);
		bEnableMURCIA           = sharedPreferences.getBoolean(ENABLE_MURCIA, false);
		bEnableINE              = sharedPreferences.getBoolean(ENABLE_INE, false);
		// These flags are forced off on every load. Values Execute_autoLogin stored under their
		// keys, such as ENABLE_BARNA and ENABLE_MEC, are ignored here.
		bEnableTarragona        = false;
		bEnableSabadell   		= false;
		bEnableZaragoza   		= false;
		bEnableFuenla   		= false;
		bEnableBARNA   			= false;
		// LECTURA_DNIE, unlike its neighbours, is read from the stored preference.
		bEnableLECTURADNIE		= sharedPreferences.getBoolean(ENABLE_LECTURA_DNIE, false);
		bEnableMEC				= false;
	}


	// Validador básico del formato de matrícula para el servicio de DGT
	private boolean MatriculaValida(String matricula){
		// A plate is accepted when it has 6 to 8 characters of which exactly 4 are digits; other
		// characters are not checked. "1234BCD" has 7 characters and 4 digits and passes, while
		// "12345BC" has 5 digits and fails.
		boolean resultado = false;
		if(matricula.length() == 6 || matricula.length() == 7 || matricula.length() == 8){
			int contador =0;
			for (int i = 0; i < matricula.length(); i++){
				if(Character.isDigit(matricula.charAt(i))){
					contador++;
				}
			}
			if (contador == 4 ){
				resultado = true;
			}
		}
		return resultado;
	}

	// Valida la matrícula indicada
	public static boolean validateMatricula(WidgetDNIeMainActivity w_instance, String a) {
		// Static wrapper so the anonymous click listener in ShowDGTDlg can call the private
		// validator.
		return w_instance.MatriculaValida(a);
	}

	// Lanzamos fragmento de acuerdo a opción
	public static void launchReaderFragment(WidgetDNIeMainActivity w_instance, int idPRG) {
		// Static wrapper that lets other classes start a service through the private launcher.
		w_instance.LaunchReaderFragment(idPRG);
	}

	// Solicita al usuario que valore la aplicación
	private void RateFNMTApplication() {
		// Counts qualifying resumes, starting from 0 when nothing is stored. Calls reading 0, 1
		// and 2 only increment; the call reading 3 resets to 0 and shows the dialog, so the prompt
		// appears on every fourth qualifying resume.
		int iAttempts  = sharedPreferences.getInt(ATTEMPTS_2_RATE, 0);
		// -1 is stored once the user has chosen never to be asked again.
		if (iAttempts == -1) return;
		if (iAttempts < 3) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt(ATTEMPTS_2_RATE, iAttempts + 1);
			editor.apply();
			return;
		}
		// Resetting before the dialog shows means the count restarts even if the app leaves while
		// the dialog is open.
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(ATTEMPTS_2_RATE, 0);
		editor.apply();
		final Dialog dialog = new Dialog(myContext, R.style.Theme_TransparentBlack);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.rate_app);
		dialog.setCancelable(false);
		if (dialog.getWindow() != null) {
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		dialog.show();
		final View[] buttons = new View[2];
		final ToggleButton check_neveragain_btn = dialog.findViewById(R.id.check_neveragain_btn);
		// Giving the toggle a new id means it can no longer be found by its layout id.
		check_neveragain_btn.setId(SERVICIO_NEVER_ASK_ME_AGAIN);
		check_neveragain_btn.setChecked(false);
		// Each tap writes the checked state to ALREADY_RATED_APP at once. A checked toggle stops
		// future prompts whichever button closes the dialog, because onResume tests that flag.
		check_neveragain_btn.setOnClickListener(view -> {
			SharedPreferences.Editor editor1 = sharedPreferences.edit();
			editor1.putBoolean(ALREADY_RATED_APP, check_neveragain_btn.isChecked());
			editor1.apply();
		});
		// set Fonts
		((TextView) dialog.findViewById(R.id.descrtext0)).setTypeface(fontTypeBold);
		((TextView) dialog.findViewById(R.id.subact_title)).setTypeface(fontTypeBold);
		((TextView) dialog.findViewById(R.id.subact_description)).setTypeface(fontType);
		((TextView) dialog.findViewById(R.id.subact_description2)).setTypeface(fontType);
		((TextView) dialog.findViewById(R.id.check_neveragain_txt)).setTypeface(fontType);
		// "Later" closes the dialog and sets the counter to 0 again, so the next prompt needs four
		// more qualifying resumes.
		buttons[0] = dialog.findViewById(R.id.btnMasTarde);
		buttons[0].setOnClickListener(view -> {
			dialog.dismiss();
			SharedPreferences.Editor editor1 = sharedPreferences.edit();
			editor1.putInt(ATTEMPTS_2_RATE, 0);
			editor1.apply();
		});
		// "Back" closes the dialog, and with the toggle checked it also stores -1 so
		// RateFNMTApplication returns at once from then on.
		buttons[1] = dialog.findViewById(R.id.btnVolver);
		buttons[1].setOnClickListener(view -> {
			dialog.dismiss();
			if (check_neveragain_btn.isChecked()) {
				SharedPreferences.Editor editor1 = sharedPreferences.edit();
				editor1.putBoolean(ALREADY_RATED_APP, true);
				editor1.putInt(ATTEMPTS_2_RATE, -1);
				editor1.apply();
			}
		});
		// set Handlers to process events...
		buttons[0] = dialog.findViewById(R.id.btnAceptar);
		buttons[0].setOnClickListener(new RateAppClickListener(this, dialog));
	}

	// Diálogo AEAT para selección del ejercicio
	private void ShowAEATDlg() {
		// Asks for an earlier tax year, stores it in the application object and then launches
		// SERVICIO_AEAT_RENTAS_OLD. The dialog is not cancelable, so only its two buttons close
		// it.
		final Dialog dialog = new Dialog(myContext, R.style.Theme_TransparentBlack);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.servs_aeat_ejercicio);
		if (dialog.getWindow() != null)
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.show();
		// set text Fonts
		((TextView) dialog.findViewById(R.id.descrtext0)).setTypeface(fontTypeBold);
		((TextView) dialog.findViewById(R.id.periodText1)).setTypeface(fontTypeBold);
		((TextView) dialog.findViewById(R.id.periodText2)).setTypeface(fontType);
		final List<String> practData = new ArrayList<>();
		// Años desde el anterior al actual hasta 2010
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		// Lists years from last year down to 2010, newest first, so list position and year are
		// tied by year = current - position - 1.
		for (int i = year - 1; i >= 2010; i--) {
			practData.add(Integer.toString(i));
		}
		// Both overrides give the closed spinner and its dropdown rows the same font and colour.
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.mycustomspinner, practData) {
			// Affects opened state of the spinner
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View view = super.getDropDownView(position, convertView, parent);
				TextView myText = (TextView) view;
				myText.setTypeface(getFontType(WidgetDNIeMainActivity.this));
				myText.setTextColor(Color.argb(255, 119, 145, 177));
				return view;
			}

			// Affects default (closed) state of the spinner
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView myText = (TextView) view;
				myText.setTypeface(getFontType(WidgetDNIeMainActivity.this));
				myText.setTextColor(Color.argb(255, 119, 145, 177));
				return view;
			}

		};

		spinYear = dialog.findViewById(R.id.yearsSpinner);
		spinYear.setAdapter(dataAdapter);
		ImageButton buttonAccept = dialog.findViewById(R.id.btnAceptar);
		buttonAccept.setOnClickListener(view -> {
			dialog.dismiss();
			int idYearSelected = spinYear.getSelectedItemPosition();
			// Rebuilds the year from the position rather than parsing the text. In year Y,
			// position 0 gives Y-1 and position 2 gives Y-3, and the result stays right only while
			// the list above keeps its order and step.
			int currentYear  = Calendar.getInstance().get(Calendar.YEAR) - idYearSelected - 1;
			((MyAppWidgetDNIe) getApplicationContext()).setAnyoConsulta(currentYear);
			LaunchReaderFragment(SERVICIO_AEAT_RENTAS_OLD);
		});
		ImageButton buttonCancel = dialog.findViewById(R.id.btnCancelar);
		buttonCancel.setOnClickListener(new DialogDismissListener(dialog));
	}

	// Diálogo de DGT para introducir la matrícula
	private void ShowDGTDlg(int Servicio) {
		// Only the labels service uses its own layout; every other code gets the vehicle-entry
		// layout. Both layouts must contain every view id looked up below.
		int ID_DLGRESOURCE = (Servicio == SERVICIO_DGT_ETIQUETAS) ? R.layout.servs_dgt_etiquetas : R.layout.servs_dgt_datavehicle_entry;
		final Dialog dialog = new Dialog(myContext, R.style.Theme_TransparentBlack);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(ID_DLGRESOURCE);
		dialog.setCancelable(false);
		if (dialog.getWindow() != null) {
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		dialog.show();
		((TextView) dialog.findViewById(R.id.descrtext0)).setTypeface(fontTypeBold);
		((TextView) dialog.findViewById(R.id.text_vehic01)).setTypeface(fontTypeBold);
		((TextView) dialog.findViewById(R.id.text_vehic02)).setTypeface(fontType);
		((TextView) dialog.findViewById(R.id.text_vehic03)).setTypeface(fontType);
		((TextView) dialog.findViewById(R.id.text_vehic04)).setTypeface(fontType);
		((TextView) dialog.findViewById(R.id.text_vehic05)).setTypeface(fontType);
		((EditText) dialog.findViewById(R.id.vehicle_edit)).setTypeface(fontTypeBold);
		// Rejects a whole insertion if any of its characters is not a letter or digit; pasting
		// "12-4" inserts nothing.
		InputFilter filterAlphaNumeric = new InputFilter()
		{
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
			{
				for (int i = start; i < end; i++)
				{
					if (!Character.isLetterOrDigit(source.charAt(i)))
					{
						return "";
					}
					// Also rejects an insertion whose replaced range ends at position 8. Typing a
					// ninth character after eight is dropped, which caps plain typing at 8.
					if (dend == 8) return "";
				}
				// null keeps the insertion as typed.
				return null;
			}
		};
		((EditText) dialog.findViewById(R.id.vehicle_edit)).setFilters(new InputFilter[]{filterAlphaNumeric});			// Solo caracteres alfanumericos
		Button btn_next = dialog.findViewById(R.id.btnAceptar);
		btn_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String matricula = ((EditText) dialog.findViewById(R.id.vehicle_edit)).getText().toString();
				// An invalid plate keeps the dialog open with a toast, so the user can correct it.
				if (!validateMatricula(WidgetDNIeMainActivity.this, matricula)) {
					Toast.makeText(getApplicationContext(), WidgetDNIeMainActivity.getActivityContext(WidgetDNIeMainActivity.this).getString(R.string.result_nok_matriculainvalida), Toast.LENGTH_LONG).show();
					return;
				}
				dialog.dismiss();
				((MyAppWidgetDNIe) getApplicationContext()).setMatricula(matricula);
				launchReaderFragment(WidgetDNIeMainActivity.this, Servicio);
			}
		});
		Button btn_cancel = dialog.findViewById(R.id.btnCancelar);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	// Diálogo SEPE para selección de años...
	private void ShowSEPEDlg(int Servicio) {
		// Defaults cover the current year down to 2010; the switch narrows this for two
		// certificates.
		int iFirst = 2010;
		int ID_DLGRESOURCE = R.layout.servs_sepe_ejercicio;
		Calendar calendar = Calendar.getInstance();
		int currentYear = calendar.get(Calendar.YEAR);					// Get current Year
		final Dialog dialog = new Dialog(myContext, R.style.Theme_TransparentBlack);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(ID_DLGRESOURCE);
		if (dialog.getWindow() != null) {
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		dialog.show();
		((TextView) dialog.findViewById(R.id.descrtext0)).setTypeface(fontTypeBold);
		((TextView) dialog.findViewById(R.id.periodText1)).setTypeface(fontTypeBold);
		((TextView) dialog.findViewById(R.id.periodText2)).setTypeface(fontType);
		// Annual amounts only offer years from 2014, and the IRPF certificate starts at last year.
		// Any other code keeps the default range and text.
		switch (Servicio) {
			case SERVICIO_SEPE_CERT_IMPORTESANUAL:
				((TextView) dialog.findViewById(R.id.periodText1)).setText(R.string.service_sepe_period);
				((TextView) dialog.findViewById(R.id.periodText2)).setText(R.string.service_sepe_period_ex);
				iFirst = 2014;
				break;
			case SERVICIO_SEPE_CERT_IRPF:
				((TextView) dialog.findViewById(R.id.periodText1)).setText(R.string.service_sepe_certirpf);
				((TextView) dialog.findViewById(R.id.periodText2)).setText(R.string.service_sepe_certirpf_ex);
				currentYear = currentYear - 1;
				break;
		}
		final List<String> practData = new ArrayList<>();
		// For annual amounts in year Y the list runs from Y down to 2014, newest first.
		for (int i = currentYear; i >= iFirst; i--) {
			practData.add(Integer.toString(i));
		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.mycustomspinner, practData) {
			// Affects opened state of the spinner
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View view = super.getDropDownView(position, convertView, parent);
				TextView myText = (TextView) view;
				myText.setTypeface(getFontType(WidgetDNIeMainActivity.this));
				myText.setTextColor(Color.argb(255, 119, 145, 177));
				return view;
			}

			// Affects default (closed) state of the spinner
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView myText = (TextView) view;
				myText.setTypeface(getFontType(WidgetDNIeMainActivity.this));
				myText.setTextColor(Color.argb(255, 119, 145, 177));
				return view;
			}

		};
		spinYear = dialog.findViewById(R.id.yearsSpinner);
		spinYear.setAdapter(dataAdapter);
		ImageButton buttonAccept = dialog.findViewById(R.id.btnAceptar);
		buttonAccept.setOnClickListener(view -> {
			dialog.dismiss();
			// Reads the year from the selected item's text, so the list can start at any year
			// without changing this handler.
			int actualYear = Integer.valueOf(spinYear.getSelectedItem().toString());
			((MyAppWidgetDNIe) getApplicationContext()).setAnyoConsulta(actualYear);
			LaunchReaderFragment(Servicio);
		});
		ImageButton buttonCancel = dialog.findViewById(R.id.btnCancelar);
		buttonCancel.setOnClickListener(new DialogDismissClickListener(dialog));
	}

	/**
	 * Clears every check in group 0. Exclusive checking is switched off meanwhile, because in an
	 * exclusive group setting an item's check state selects that item; it is switched back on
	 * afterwards.
	 */
	private void UncheckAllItems(Menu menu) {
		menu.setGroupCheckable(0, true, false);
		for (int i = 0; i < menu.size(); i++) {
			menu.getItem(i).setChecked(false);
		}
		menu.setGroupCheckable(0, true, true);
	}

	// Configuración remota de Firebase
	private void fetchConfigParams() {
		// fetch(0) asks for fresh values ignoring the minimum interval but does not activate them.
		// The next call fetches and activates without a listener, so its outcome is not observed.
		mFirebaseRemoteConfig.fetch(0);				// Minimum fetch interval in seconds
		mFirebaseRemoteConfig.fetchAndActivate();
		// The listener is tied to this activity, so it is dropped when the activity stops and no
		// refresh runs against a stopped screen.
		mFirebaseRemoteConfig.fetchAndActivate()
				.addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
					@Override
					public void onComplete(@NonNull Task<Boolean> task) {
						// On success the result is true when newly fetched values were activated.
						// Either way refreshRemoteConfig copies the current values into
						// preferences.
						if (task.isSuccessful()) {
							boolean updated = task.getResult();
							Log.d("MainActivity", "Config params updated: " + updated);
							refreshRemoteConfig(WidgetDNIeMainActivity.this);
						} else {
							Log.d("MainActivity", "Fetch failed!");
						}
					}
				});
	}


	/**
	 * Checks if the app has all the given permissions granted
	 *
	 * @param context : Activity
	 * @param aPermissions : vector de permisos.
	 */
	public static boolean hasPermissions(Context context, String... aPermissions) {
		// A null context or array counts as granted.
		if (context == null || aPermissions == null) {
			return true;
		}

		for (String permission : aPermissions) {
			// Stops at the first permission not granted.
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Handles the requesting of the required permissions.
	 */
	private void requestPermissions() {
		// Requests both permissions unless the system asks for a rationale on both. When both
		// rationales are due the method does nothing.
		if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
				!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
			final String[] permissions = PERMISSIONS_REQUIRED;
			ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_PERMISSIONS);
			return;
		}
	}

	// Recorre los servicios logados
	private void updateLoggedSvc() {
		for (sitesID sSel : sitesID.values()) {
		}
	}

	// Actualizamos parámetros de la configuración remota
	private void updateRemoteConfigParams() {
		try {
			String versCode     = "4.08";
			PackageInfo verInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			int iCurr           = verInfo.versionName.compareToIgnoreCase(versCode);
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Each getBoolean returns the activated remote value, or the default set in onCreate when
		// the key has no remote value.
		final boolean bIsSegSocialEnabled   = mFirebaseRemoteConfig.getBoolean(FB_ENABLE_SEGSOCIAL);
		final boolean bIsTUSSEnabled        = mFirebaseRemoteConfig.getBoolean(FB_ENABLE_TUSS);
		final boolean bIsCatastroEnabled    = mFirebaseRemoteConfig.getBoolean(FB_ENABLE_CATASTRO);
		final boolean bIsSepeEnabled        = mFirebaseRemoteConfig.getBoolean(FB_ENABLE_SEPE);
		final boolean bISNEnabled           = mFirebaseRemoteConfig.getBoolean(FB_ENABLE_INE);
		final boolean bIsDGTEnabled         = mFirebaseRemoteConfig.getBoolean(FB_ENABLE_DGT);
		final boolean bIsMiCarpetaEnabled   = mFirebaseRemoteConfig.getBoolean(FB_ENABLE_MICARPETA);
		final boolean bIsAEATEnabled        = mFirebaseRemoteConfig.getBoolean(FB_ENABLE_AEAT);
		final boolean bIsJusticiaEnabled   = mFirebaseRemoteConfig.getBoolean(FB_ENABLE_MINJUSTICIA);
		final boolean bIsMIneducEnabled     = mFirebaseRemoteConfig.getBoolean(FB_ENABLE_MINEDUCAC);
		final boolean bIsAYTOMADRIDEnabled  = mFirebaseRemoteConfig.getBoolean(FB_ENABLE_AYTO_MADRID);
		final boolean bIsAYTOBARNAEnabled   = mFirebaseRemoteConfig.getBoolean(FB_ENABLE_AYTO_BARNA);
		final boolean bIsAYTOMURCIAEnabled  = mFirebaseRemoteConfig.getBoolean(FB_ENABLE_AYTO_MURCIA);
		final boolean bIsAYTOZARAGOZAEnabled    = mFirebaseRemoteConfig.getBoolean(FB_ENABLE_AYTO_ZARAGOZA);
		final boolean bIsAYTOTarragonaEnabled   = mFirebaseRemoteConfig.getBoolean(FB_ENABLE_AYTO_TARRAGONA);
		final boolean bIsAYTOSabadellEnabled    = mFirebaseRemoteConfig.getBoolean(FB_ENABLE_AYTO_SABADELL);
		final boolean bIsAYTOFuenlaEnabled  = mFirebaseRemoteConfig.getBoolean(FB_ENABLE_AYTO_FUENLABRADA);
		final boolean bIsCAMSaludEnabled    = mFirebaseRemoteConfig.getBoolean(FB_ENABLE_CAMSALUD);
		final boolean bIsSANIDADCovidEnabled= mFirebaseRemoteConfig.getBoolean(FB_ENABLE_SANIDAD_COVID);
		final boolean bForceUpdate          = mFirebaseRemoteConfig.getBoolean(FB_FORCE_UPDATE);
		// Save:
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(FB_ENABLE_SEGSOCIAL, bIsSegSocialEnabled).apply();
		editor.putBoolean(FB_ENABLE_TUSS, bIsTUSSEnabled).apply();
		editor.putBoolean(FB_ENABLE_CATASTRO, bIsCatastroEnabled).apply();
		editor.putBoolean(FB_ENABLE_SEPE, bIsSepeEnabled).apply();
		editor.putBoolean(FB_ENABLE_INE, bISNEnabled).apply();
		editor.putBoolean(FB_ENABLE_DGT,bIsDGTEnabled).apply();
		editor.putBoolean(FB_ENABLE_MICARPETA, bIsMiCarpetaEnabled).apply();
		editor.putBoolean(FB_ENABLE_AEAT,bIsAEATEnabled).apply();
		editor.putBoolean(FB_ENABLE_MINJUSTICIA,bIsJusticiaEnabled).apply();
		editor.putBoolean(FB_ENABLE_MINEDUCAC,bIsMIneducEnabled).apply();
		editor.putBoolean(FB_ENABLE_AYTO_MADRID,bIsAYTOMADRIDEnabled).apply();
		editor.putBoolean(FB_ENABLE_AYTO_BARNA, bIsAYTOBARNAEnabled).apply();
		editor.putBoolean(FB_ENABLE_AYTO_MURCIA, bIsAYTOMURCIAEnabled).apply();
		editor.putBoolean(FB_ENABLE_AYTO_ZARAGOZA, bIsAYTOZARAGOZAEnabled).apply();
		editor.putBoolean(FB_ENABLE_AYTO_TARRAGONA, bIsAYTOTarragonaEnabled).apply();
		editor.putBoolean(FB_ENABLE_AYTO_SABADELL, bIsAYTOSabadellEnabled).apply();
		editor.putBoolean(FB_ENABLE_AYTO_FUENLABRADA, bIsAYTOFuenlaEnabled).apply();
		editor.putBoolean(FB_ENABLE_CAMSALUD, bIsCAMSaludEnabled).apply();
		editor.putBoolean(FB_ENABLE_SANIDAD_COVID, bIsSANIDADCovidEnabled).apply();
		editor.putBoolean(FB_FORCE_UPDATE, bForceUpdate).apply();
		// If any national service is disabled, show the "service unavailable" notice
		final boolean bDisableAll = bIsSegSocialEnabled && bIsTUSSEnabled && bIsCatastroEnabled && bIsSepeEnabled &&
				   bISNEnabled     && bIsDGTEnabled    && bIsMiCarpetaEnabled && bIsAEATEnabled && bIsJusticiaEnabled && bIsMIneducEnabled ? false : true;
		if (bDisableAll) {
			LayoutInflater inflater = LayoutInflater.from(myContext);
			View alertLayout = inflater.inflate(R.layout.nfc_confirm_dlg, nullView);
			Button configAccept = alertLayout.findViewById(R.id.butAceptar);
			alertLayout.findViewById(R.id.butCancelar).setVisibility(View.GONE);
			TextView textView = alertLayout.findViewById(R.id.maintext_1);
			textView.setText(getString(R.string.appwidget_title));
			textView.setTypeface(fontTypeBold);
			textView = alertLayout.findViewById(R.id.textview);
			textView.setText(getString(R.string.result_nok_service_unavailable));
			textView.setTypeface(fontType);
			// The notice can be closed by its accept button or by back, since the dialog is
			// cancelable. Its cancel button is hidden above.
			final Dialog dialog = new Dialog(myContext,R.style.Theme_TransparentBlack);
			dialog.setCancelable(true);
			dialog.setContentView(alertLayout);
			configAccept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Fills the toolbar with the same menu resource as the drawer, so action items and drawer
	 * items share ids.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main_drawer, menu);
		return true;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Marks the app as rated once the rating screen returns, so onResume stops prompting.
		if (requestCode == RATING_INTENT) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean(ALREADY_RATED_APP, true);
			editor.apply();
		}
	}

	// Opciones de la barra superior
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar items
		int id = item.getItemId();
		Menu menu = navigationView.getMenu();
		NavigationBarView bottomNavigationView = this.bottomNavigationView;
		Menu bottomMenu = bottomNavigationView.getMenu();
		// Clears the bottom bar first, so after a case that does not select a bottom item
		// (profile, reader, help, logout) nothing there stays checked.
		UncheckAllItems(bottomMenu);
		switch (id) {
			case R.id.nav_closeSession:
				// Logout runs only for a logged-in user, and the item counts as handled either
				// way.
				if (TorsaNor.bUserLoggedIn)
					ExecuteOption_LOGOUT(null);
				return true;
			case R.id.nav_chatbot:
				this.bottomNavigationView.setSelectedItemId(R.id.fr_chatbot);
				menu.performIdentifierAction(R.id.nav_chatbot, 0);
				return true;
			case R.id.nav_user_profile:
				menu.performIdentifierAction(R.id.nav_user_profile, 0);
				return true;
			case R.id.nav_configuration:
				this.bottomNavigationView.setSelectedItemId(R.id.fr_userprofile);
				menu.performIdentifierAction(R.id.nav_configuration, 0);
				return true;
			// Up and the services entry share this path. They go back, pop the fragment stack at
			// once, then reselect the services tab and navigate to the main screen.
			case android.R.id.home:
			case R.id.nav_servicios_main:
				super.onBackPressed();
				getSupportFragmentManager().popBackStackImmediate();
				this.bottomNavigationView.setSelectedItemId(R.id.fr_servicios);
				MiscHelpers.setMenuItemChecked(navigationView, MENU_OPTION_SERVICIOS_NACIONALES, true);
				menu.performIdentifierAction(R.id.nav_servicios_main, 0);
				return true;
			case R.id.nav_serv_lectura:
				menu.performIdentifierAction(R.id.nav_serv_lectura, 0);
				return true;
			case R.id.nav_documents:
				this.bottomNavigationView.setSelectedItemId(R.id.fr_documents);
				menu.performIdentifierAction(R.id.nav_documents, 0);
				return true;
			case R.id.nav_help:
				menu.performIdentifierAction(R.id.nav_help, 0);
				return true;
			default:
				break;
		}
		// Unhandled ids go to the default handling, which includes NavigationUI's Up support.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Flags are reloaded on every resume, so changes saved on other screens show here.
		LoadEnabledServices();
		// With a user logged in, the close-session entry is enabled.
		if (TorsaNor.IsUserLoggedIn()) {  // Activar opcion Menu cuando el usuario inicia sesión...
			navigationView.getMenu().getItem(MENU_OPTION_CERRAR_SESION).setEnabled(true);
			String[] userData = ((MyAppWidgetDNIe) getApplicationContext()).getUserData();
			String username = userData[0];
			String nif = userData[1];
			updateLoggedSvc();

			// A prompt is only considered while not rated and after a successful last action. Even
			// then RateFNMTApplication shows it on every fourth such resume only.
			if (!sharedPreferences.getBoolean(ALREADY_RATED_APP, false) && TorsaNor.bLastActionSuccessfull) {
				RateFNMTApplication();
		  	}
		}
		else {
			navigationView.getMenu().getItem(MENU_OPTION_CERRAR_SESION).setEnabled(false);
			// Sin sesión: se limpian las cookies y los servicios logados
			for (int svcSel : services) {
				this._cookiePolicy.deleteCookies(_cookieManager.getCookieStore());
				MyAppWidgetDNIe.setLoggedService(svcSel, false);
			}
			updateLoggedSvc();
			// Recuerda el CAN guardado
			 if (sharedPreferences.getBoolean(ENABLE_REMEMBERCAN, true)) {
				String userCan = sharedPreferences.getString(MYDNIECAN, "");
				if (!userCan.equals("")) {
					CANSpecDO userData = new CANSpecDO(userCan, "", "");
					((MyAppWidgetDNIe) myContext.getApplicationContext()).setCAN(userData);
				}
			}
		}
	}

	/**
	 * Each ExecuteOption_* handler has the same shape. It maps the clicked button's id to a
	 * sub-service code, and for a known button sets its family's flag to true and calls
	 * LaunchReaderFragment. Other ids leave servicio at -1 and nothing happens.
	 */
	public void ExecuteOption_JUSTICIA(View v)
	{
		int servicio = -1;
		if (v.getId() == R.id.myJUSTICIAButton01)
			servicio = SERVICIO_MINJUSTICIA_NACIM;
		if (v.getId() == R.id.myJUSTICIAButton02)
			servicio = SERVICIO_MINJUSTICIA_MATRIM;
		if (servicio > -1) {
			bEnableJUST = true;
			LaunchReaderFragment(servicio);
		}
		return;
	}

	/**
	 * Cadastre buttons 01 to 05 map to listing, data, certificate, sketch and description.
	 */
	public void ExecuteOption_CATASTRO(View v)
	{
		int servicio = -1;
		if (v.getId() == R.id.myCatastroButton01)
			servicio = SERVICIO_CATASTRO_LISTADO;
		if (v.getId() == R.id.myCatastroButton02)
			servicio = SERVICIO_CATASTRO_DATOS;
		if (v.getId() == R.id.myCatastroButton03)
			servicio = SERVICIO_CATASTRO_CERTIF;
		if (v.getId() == R.id.myCatastroButton04)
			servicio = SERVICIO_CATASTRO_CROQUIS;
		if (v.getId() == R.id.myCatastroButton05)
			servicio = SERVICIO_CATASTRO_DESCRIPC;
		if (servicio > -1) {
			bEnableCATA = true;
			LaunchReaderFragment(servicio);
		}
		return;
	}

	/**
	 * Button 05 opens the plate dialog, which launches the labels service itself once a valid
	 * plate is entered. servicio stays -1 here, so the bottom check does not launch twice.
	 */
	public void ExecuteOption_DGT(View v)
	{
		int servicio = -1;
		if (v.getId() == R.id.myDGTButton01)
			servicio = SERVICIO_DGT_PUNTOS;
		if (v.getId() == R.id.myDGTButton02)
			servicio = SERVICIO_DGT_MULTAS;
		if (v.getId() == R.id.myDGTButton03)
			servicio = SERVICIO_DGT_VEHICULOS;
		if (v.getId() == R.id.myDGTButton04)
			servicio = SERVICIO_DGT_CONDUCTOR;
		if (v.getId() == R.id.myDGTButton05)
			ShowDGTDlg(SERVICIO_DGT_ETIQUETAS);
		if (v.getId() == R.id.myDGTButton06)
			servicio = SERVICIO_DGT_PERMISOS;

		if (servicio > -1) {
			bEnableDGT = true;
			LaunchReaderFragment(servicio);
		}
		return;
	}

	/**
	 * bEnableMEC is set here, but LoadEnabledServices resets it to false on the next resume.
	 */
	public void ExecuteOption_MEC(View v)
	{
		int servicio = -1;
		if (v.getId() == R.id.myMECButton01)
			servicio = SERVICIO_MEC_MECES;
		if (v.getId() == R.id.myMECButton02)
			servicio = SERVICIO_MEC_UNIV;
		if (v.getId() == R.id.myMECButton03)
			servicio = SERVICIO_MEC_FP;
		if (v.getId() == R.id.myMECButton04)
			servicio = SERVICIO_MEC_NOTIFICACIONES;
		if (v.getId() == R.id.myMECButton05)
			servicio = SERVICIO_MEC_PRINCIPAL;
		if (servicio > -1) {
			bEnableMEC = true;
			LaunchReaderFragment(servicio);
		}
		return;
	}

	/**
	 * Under a software certificate without extra data, these codes go through
	 * LaunchReaderFragment's extra-data screen first.
	 */
	public void ExecuteOption_MICARPETA(View v)
	{
		int servicio = -1;
		if (v.getId() == R.id.myMICARPETAButton01)
			servicio = SERVICIO_MICARPETA_DATOS;
		if (v.getId() == R.id.myMICARPETAButton02)
			servicio = SERVICIO_MICARPETA_PENALES;
		if (v.getId() == R.id.myMICARPETAButton03)
			servicio = SERVICIO_MICARPETA_DELITOS;
		if (v.getId() == R.id.myMICARPETAButton04)
			servicio = SERVICIO_MICARPETA_UNIV;
		if (v.getId() == R.id.myMICARPETAButton05)
			servicio = SERVICIO_MICARPETA_UNIV_NO;
		if (servicio > -1) {
			bEnableMICA = true;
			LaunchReaderFragment(servicio);
		}
		return;
	}

	/**
	 * Buttons are tested in any order since their ids differ; for any id only the last matching
	 * test would count.
	 */
	public void ExecuteOption_AEAT(View v)
	{
		int servicio = -1;
		if (v.getId() == R.id.myAEATButton06)
			servicio = SERVICIO_AEAT_2019_DATOS_FISCALES;
		if (v.getId() == R.id.myAEATButton07)
			servicio = SERVICIO_AEAT_2019_JUSTIFICANTE_DATOS_2019;
		if (v.getId() == R.id.myAEATButton08)
			servicio = SERVICIO_AEAT_2019_DATOS_CENSALES;
		if (v.getId() == R.id.myAEATButton09)
			servicio = SERVICIO_AEAT_2019_COMUNICACION_DATOS_2019;
		if (v.getId() == R.id.myAEATButton04)
			servicio = SERVICIO_AEAT_2018_DATOS_FISCALES;
		if (v.getId() == R.id.myAEATButton05)
			servicio = SERVICIO_AEAT_2018_DATOS_CENSALES;
		if (v.getId() == R.id.myAEATButton01)
			servicio = SERVICIO_AEAT_DATOS_FISCALES;
		if (v.getId() == R.id.myAEATButton02)
			servicio = SERVICIO_AEAT_DATOS_CENSALES;
		if (v.getId() == R.id.myAEATButton10)
			servicio = SERVICIO_AEAT_2020_DATOS_FISCALES;
		if (v.getId() == R.id.myAEATButton11)
			servicio = SERVICIO_AEAT_2020_DATOS_CENSALES;
		if (v.getId() == R.id.myAEATButton21)
			servicio = SERVICIO_AEAT_2021_DATOS_FISCALES;
		if (v.getId() == R.id.myAEATButton22)
			servicio = SERVICIO_AEAT_2021_DATOS_CENSALES;
		if (v.getId() == R.id.myAEATButton23)
			servicio = SERVICIO_AEAT_2021_AREA_PERSONAL;
		// Ejercicios anteriores: se pide el año antes de lanzar el servicio
		if (v.getId() == R.id.myAEATButton03) {
			ShowAEATDlg();
			return;
		}
		if (servicio > -1) {
			bEnableAEAT = true;
			LaunchReaderFragment(servicio);
		}
		return;
	}

	/**
	 * Switches the pager to page 1, the local administrations.
	 */
	public void ExecuteOption_AdminLocal(View v)
	{
		((ViewPager) findViewById(R.id.pager)).setCurrentItem(IDX_ADMIN_LOCAL);
	}

	public void ExecuteOption_AdminNacional(View v)
	{
		((ViewPager) findViewById(R.id.pager)).setCurrentItem(IDX_ADMIN_NACIONAL);
	}

	/**
	 * Opens the service menu for a family code. Codes outside the listed families navigate with an
	 * empty bundle, so the destination gets no "param1".
	 */
	public void ExecuteOption_FloatingServices(int servicio)
	{
		Bundle bundle = new Bundle();
		switch (servicio) {
			case SERVICIO_TUSS:
			case SERVICIO_SEGSOCIAL:
			case SERVICIO_CATASTRO:
			case SERVICIO_AYTO:
			case SERVICIO_CAMSALUD:
			case SERVICIO_DGT:
			case SERVICIO_MICARPETA:
			case SERVICIO_MINJUSTICIA:
			case SERVICIO_AEAT:
			case SERVICIO_SEPE:
			case SERVICIO_INE:
			case SERVICIO_AYTO_BARNA:
			case SERVICIO_MEC:
			case SERVICIO_AYTO_MURCIA:
			case SERVICIO_AYTO_TARRAGONA:
			case SERVICIO_AYTO_SABADELL:
			case SERVICIO_AYTO_ZARAGOZA:
			case SERVICIO_AYTO_FUENLABRADA:
			case SERVICIO_SANIDAD_COVID:
				bundle.putInt("param1", servicio);
				break;
			default:
				break;
		}
		navController.navigate(R.id.nav_servicefragment, bundle);
		myDrawerLayout.closeDrawers();
	}

	/**
	 * Same as the int overload but keyed by the tapped view's id. An unknown view navigates with
	 * an empty bundle.
	 */
	public void ExecuteOption_FloatingServices(View v)
	{
		Bundle bundle = new Bundle();
		if (v.getId() == R.id.svcSedeSS)
			bundle.putInt("param1", SERVICIO_SEGSOCIAL);
		if (v.getId() == R.id.svcTuss)
			bundle.putInt("param1", SERVICIO_TUSS);
		if (v.getId() == R.id.svcDGT)
			bundle.putInt("param1", SERVICIO_DGT);
		if (v.getId() == R.id.svcSepe)
			bundle.putInt("param1", SERVICIO_SEPE);
		if (v.getId() == R.id.svcINE)
			bundle.putInt("param1", SERVICIO_INE);
		if (v.getId() == R.id.svcAytoFuenlabrada)
			bundle.putInt("param1", SERVICIO_AYTO_FUENLABRADA);
		if (v.getId() == R.id.svcAytoZaragoza)
			bundle.putInt("param1", SERVICIO_AYTO_ZARAGOZA);
		if (v.getId() == R.id.svcAytoSabadell)
			bundle.putInt("param1", SERVICIO_AYTO_SABADELL);
		if (v.getId() == R.id.svcAytoTarragona)
			bundle.putInt("param1", SERVICIO_AYTO_TARRAGONA);
		if (v.getId() == R.id.svcAytoMurcia)
			bundle.putInt("param1", SERVICIO_AYTO_MURCIA);
		if (v.getId() == R.id.svcAytoBarna)
			bundle.putInt("param1", SERVICIO_AYTO_BARNA);
		if (v.getId() == R.id.svcCatastro)
			bundle.putInt("param1", SERVICIO_CATASTRO);
		if (v.getId() == R.id.svcAytoMadrid)
			bundle.putInt("param1", SERVICIO_AYTO);
		if (v.getId() == R.id.svcCAM)
			bundle.putInt("param1", SERVICIO_CAMSALUD);
		if (v.getId() == R.id.svcSanidadCovid)
			bundle.putInt("param1", SERVICIO_SANIDAD_COVID);
		if (v.getId() == R.id.svcMiCarpeta)
			bundle.putInt("param1", SERVICIO_MICARPETA);
		if (v.getId() == R.id.svcAeat)
			bundle.putInt("param1", SERVICIO_AEAT);
		if (v.getId() == R.id.svcJusticia)
			bundle.putInt("param1", SERVICIO_MINJUSTICIA);
		if (v.getId() == R.id.svcMEC)
			bundle.putInt("param1", SERVICIO_MEC);
		navController.navigate(R.id.nav_servicefragment, bundle);
		myDrawerLayout.closeDrawers();
	}

	/**
	 * Passes the error text and three revocation details to the extended error screen under fixed
	 * keys, which that destination must read with the same names.
	 */
	public void ShowExtendedExceptionFragment(String ErrorReceives, String param1, String param2, String param3) {
		Bundle bundle = new Bundle();
		bundle.putString("ErrorReceived", ErrorReceives);
		bundle.putString("RevocationDate", param1);
		bundle.putString("RevocationStatus", param2);
		bundle.putString("RevocationReason", param3);
		navController.navigate(R.id.nav_exception_extended, bundle);

	}

	/**
	 * Same effect as ShowExceptionFragment: both navigate to nav_exception with the text under
	 * "ErrorReceived".
	 */
	public void ShowExceptionError(String ErrorReceives) {
		Bundle bundle = new Bundle();
		bundle.putString("ErrorReceived", ErrorReceives);
		navController.navigate(R.id.nav_exception, bundle);
	}

	public void ShowExceptionFragment(String ErrorReceives) {
		Bundle bundle = new Bundle();
		bundle.putString("ErrorReceived", ErrorReceives);
		navController.navigate(R.id.nav_exception, bundle);
	}

	// Navega al visor web desde el hilo de UI
	public void ShowExceptionFragmentWeb(String ErrorReceives) {
		// Unlike the other Show* methods, this one moves the navigation to the UI thread, so it
		// can be called from a worker thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Bundle bundle = new Bundle();
				bundle.putString("ErrorReceived", ErrorReceives);
				navController.navigate(R.id.nav_webview, bundle);
			}
		});
	}

	/**
	 * Success reuses the "ErrorReceived" key for its message text.
	 */
	public void ShowSuccessFragment(String ErrorReceives) {
		Bundle bundle = new Bundle();
		bundle.putString("ErrorReceived", ErrorReceives);
		navController.navigate(R.id.nav_success, bundle);
	}

	/**
	 * Puts the HTML as a String under "htmlString"; the extended overloads below put an int
	 * resource id under the same key.
	 */
	public void ShowWebContent(String htmlString) {
		Bundle bundle = new Bundle();
		bundle.putString("htmlString", htmlString);
		navController.navigate(R.id.nav_webview, bundle);
	}

	public void ShowWebContentExtended() {
		navController.navigate(R.id.nav_webview_ext);
	}

	/**
	 * Only htmlId reaches the destination; it is stored as an int under "htmlString".
	 */
	public void ShowWebContentExtended(int htmlId, WebViewClient client) {
		Bundle bundle = new Bundle();
		bundle.putInt("htmlString", htmlId);
		navController.navigate(R.id.nav_webview_ext, bundle);
	}

	public void ShowWebContentExtended(int htmlId, WebViewClient client, Fragment05_MyWebView_Ext webViewExt) {
		Bundle bundle = new Bundle();
		bundle.putInt("htmlString", htmlId);
		navController.navigate(R.id.nav_webview_ext, bundle);
	}

	// Cierre de sesión del usuario
	public void ExecuteOption_LOGOUT(View v) {
		TorsaNor.bUserLoggedIn = true;
		TorsaNor.LogoutUser(myContext);
		((MyAppWidgetDNIe) getApplicationContext()).ClearHttpClients();	// Cierre de todos los clientes.
		NavigationView navigationView = findViewById(R.id.nav_view);
		navigationView.getMenu().getItem(MENU_OPTION_CERRAR_SESION).setEnabled(false);
		navigationView.getMenu().getItem(MENU_OPTION_CERRAR_SESION).setChecked(false);
		// Clears the login mark of each family in services, the same list onResume walks.
		for (int svcSel : services) {
			MyAppWidgetDNIe.setLoggedService(svcSel, false);
		}

		((MyAppWidgetDNIe) getApplicationContext()).setGlobalWebView(null, 0);
		// The cookie policy is always set by the static block, so this clears the shared store
		// whenever the activity class is loaded.
		if (_cookiePolicy != null)
			_cookiePolicy.deleteCookies(_cookieManager.getCookieStore());
		// appwidget_text may be missing from the current view tree. Any exception here is printed
		// and logout still finishes.
		try {
			((TextView) findViewById(R.id.appwidget_text)).setText(getString(R.string.appwidget_user_notlogged));
			((TextView) findViewById(R.id.appwidget_text)).setTypeface(fontTypeBold);
			((TextView) findViewById(R.id.appwidget_text)).setTextColor(0xffcccccc);
			updateLoggedSvc();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Logout always ends on the services main screen, with the services tab and drawer entry
		// selected.
		bottomNavigationView.setSelectedItemId(R.id.fr_servicios);
		navigationView.getMenu().getItem(MENU_OPTION_SERVICIOS_NACIONALES).setChecked(true);
		getSupportFragmentManager().popBackStackImmediate();
		navigationView.getMenu().performIdentifierAction(R.id.nav_servicios_main, 0);
	}

	public void ExecuteOption_ACCESOUSUARIO(View v) {
		List<ServiceItem> serviceList = new ArrayList<>();
		serviceList.add(new ServiceItem(SERVICIO_SEGSOCIAL,getResources().getString(R.string.service_segsocial)));
		serviceList.add(new ServiceItem(SERVICIO_TUSS, getResources().getString(R.string.service_tuss)));
		serviceList.add(new ServiceItem(SERVICIO_CATASTRO, getResources().getString(R.string.service_catastro)));
		serviceList.add(new ServiceItem(SERVICIO_SEPE, getResources().getString(R.string.service_sepe)));
		serviceList.add(new ServiceItem(SERVICIO_CAMSALUD, getResources().getString(R.string.service_sanidad)));
		serviceList.add(new ServiceItem(SERVICIO_SANIDAD_COVID, getResources().getString(R.string.service_sanidad_covid_title)));
		serviceList.add(new ServiceItem(SERVICIO_DGT, getResources().getString(R.string.service_dgt)));
		serviceList.add(new ServiceItem(SERVICIO_MICARPETA, getResources().getString(R.string.service_micarpeta)));
		serviceList.add(new ServiceItem(SERVICIO_AEAT, getResources().getString(R.string.service_aeat)));
		serviceList.add(new ServiceItem(SERVICIO_MINJUSTICIA, getResources().getString(R.string.service_justicia_ext)));
		serviceList.add(new ServiceItem(SERVICIO_AYTO, getResources().getString(R.string.service_ayuntamiento)));
		serviceList.add(new ServiceItem(SERVICIO_INE, getResources().getString(R.string.service_ine)));
	}

	/**
	 * Button 03 (periods) goes to a date-range screen through LaunchReaderFragment. Buttons 04 and
	 * 05 open the year dialog, which launches the service itself.
	 */
	public void ExecuteOption_SEPE(View v) {
		int servicio = -1;
		if (v.getId() == R.id.mySepeButton01)
			servicio = SERVICIO_SEPE_CERT_SITUACION;
		if (v.getId() == R.id.mySepeButton02)
			servicio = SERVICIO_SEPE_CERT_PREST_ACTUAL;
		if (v.getId() == R.id.mySepeButton03)
			servicio = SERVICIO_SEPE_CERT_PERIODOS;
		if (v.getId() == R.id.mySepeButton04)
			ShowSEPEDlg(SERVICIO_SEPE_CERT_IMPORTESANUAL);
		if (v.getId() == R.id.mySepeButton05)
			ShowSEPEDlg(SERVICIO_SEPE_CERT_IRPF);
		if (v.getId() == R.id.mySepeButton06)
			servicio = SERVICIO_SEPE_CERT_PENDIENTES;
		if (v.getId() == R.id.mySepeButton07)
			servicio = SERVICIO_SEPE_ACCESO_GENERAL;
		if (servicio > -1) {
			bEnableSEPE = true;
			LaunchReaderFragment(servicio);
		}
		return;
	}

	// Guarda el estado del conmutador pulsado en la configuración
	public void Execute_autoLogin(View v) {
		// The clicked view must be a ToggleButton whose id is one of the SERVICIO_* codes. Its
		// checked state updates the matching static flag and is written under the matching
		// ENABLE_* key.
		SharedPreferences.Editor editor = sharedPreferences.edit();
		String servicio = null;
		boolean bStatusValue = ((ToggleButton)v).isChecked();
		switch (v.getId()) {
			case SERVICIO_SEGSOCIAL:
				servicio = ENABLE_SEGSOC;
				bEnableSEGS = (bStatusValue);
				break;
			case SERVICIO_TUSS:
				servicio = ENABLE_TUSS;
				bEnableTUSS = (bStatusValue);
				break;
			case SERVICIO_CATASTRO:
				servicio = ENABLE_CATASTRO;
				bEnableCATA = (bStatusValue);
				break;
			case SERVICIO_AYTO:
				servicio = ENABLE_MADRID;
				bEnableMADR = (bStatusValue);
				break;
			case SERVICIO_CAMSALUD:
				servicio = ENABLE_CAMSALUD;
				bEnableCAMS = (bStatusValue);
				break;
			case SERVICIO_SANIDAD_COVID:
				servicio = ENABLE_SANIDAD_COVID;
				bEnableCovid = (bStatusValue);
				break;
			case SERVICIO_DGT:
				servicio = ENABLE_DGT;
				bEnableDGT = (bStatusValue!=false);
				break;
			case SERVICIO_MICARPETA:
				servicio = ENABLE_MICARPETA;
				bEnableMICA = (bStatusValue!=false);
				break;
			case SERVICIO_AEAT:
				servicio = ENABLE_AEAT;
				bEnableAEAT = (bStatusValue!=false);
				break;
			case SERVICIO_MINJUSTICIA:
				servicio = ENABLE_JUSTICIA;
				bEnableJUST = (bStatusValue!=false);
				break;
			case SERVICIO_SEPE:
				servicio = ENABLE_SEPE;
				bEnableSEPE = (bStatusValue!=false);
				break;
			case SERVICIO_INE:
				servicio = ENABLE_INE;
				bEnableINE = (bStatusValue!=false);
				break;
			case SERVICIO_AYTO_BARNA:
				servicio = ENABLE_BARNA;
				bEnableBARNA = (bStatusValue!=false);
				break;
			case SERVICIO_MEC:
				servicio = ENABLE_MEC;
				bEnableMEC = (bStatusValue!=false);
				break;
			case SERVICIO_LECTURA_DNIE:
				servicio = ENABLE_LECTURA_DNIE;
				bEnableLECTURADNIE = (bStatusValue!=false);
				break;
			case SERVICIO_LOGIN_UNICO_REMEMBERCAN:
				servicio = ENABLE_REMEMBERCAN;
				bEnableREMEMBERCAN = (bStatusValue!=false);
				break;
			case SERVICIO_LOGIN_UNICO_REMEMBERFAQ:
				servicio = ENABLE_REMEMBERFAQS;
				bEnableREMEMBERFAQS = (bStatusValue!=false);
				break;
			case SERVICIO_LOGIN_UNICO_REMEMBER_PROFILE:
				servicio = ENABLE_REMEMBERPROFILE;
				bEnableREMEMBERPROFILE = (bStatusValue!=false);
				break;
			case SERVICIO_LOGIN_UNICO:
				servicio = ENABLE_LOGINUNICO;
				bEnableLOGINUNICO = (bStatusValue!=false);
				break;
			case SERVICIO_LOGIN_UNICO_VOICEONOFF:
				servicio = ENABLE_VOICEONOFF;
				bEnableVOICEONOFF = (bStatusValue!=false);
				break;
		}
		// An id matching no case leaves servicio null, and the put is still made with that key.
		editor.putBoolean(servicio,bStatusValue);
		editor.apply();
	}

    // Muestra el asistente
	public void ShowAsistantDialog(View v) {
		// Selects the assistant tab, checks drawer index 7 and opens the chatbot destination.
		this.bottomNavigationView.setSelectedItemId(R.id.fr_chatbot);
		MiscHelpers.setMenuItemChecked(navigationView, MENU_OPTION_ASISTENTE, true);
		navigationView.getMenu().performIdentifierAction(R.id.nav_chatbot, 0);
	}

	public void Execute_OpenDrawer(View v)
	{
		myDrawerLayout.openDrawer(Gravity.START);
	}

	public void Execute_ShowMeUserProfile(View v)
	{
		// Index 1 is MENU_OPTION_MIPERFIL.
		MiscHelpers.setMenuItemChecked(navigationView, 1, true);
		navigationView.getMenu().performIdentifierAction(R.id.nav_user_profile, 0);
	}

	public void ExecuteOption_Add2Favorites(View v)
	{
	}

	// Estado del DNIe
	public void Execute_ShowDNIeStatus(View v) {
		// Index 4 is MENU_OPTION_STATUS_DNIE, checked while the reader-service destination opens.
		MiscHelpers.setMenuItemChecked(navigationView, 4, true);
		navigationView.getMenu().performIdentifierAction(R.id.nav_serv_lectura, 0);
	}


	public void Execute_ShowUserProfile(View v)
	{
		MiscHelpers.setMenuItemChecked(navigationView, 1, true);
		navigationView.getMenu().performIdentifierAction(R.id.nav_user_profile, 0);
	}

	// Guarda la configuración de servicios habilitados
	public void Execute_UpdateLogin() {
		// Writes seventeen of the static flags back to preferences in one apply. BARNA, MEC,
		// MURCIA, LECTURA_DNIE and the Tarragona, Sabadell, Zaragoza and Fuenlabrada flags are not
		// written.
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(ENABLE_REMEMBERPROFILE, bEnableREMEMBERPROFILE);
		editor.putBoolean(ENABLE_REMEMBERFAQS, bEnableREMEMBERFAQS);
		editor.putBoolean(ENABLE_REMEMBERCAN, bEnableREMEMBERCAN);
		editor.putBoolean(ENABLE_VOICEONOFF, bEnableVOICEONOFF);
		editor.putBoolean(ENABLE_LOGINUNICO, bEnableLOGINUNICO);
		editor.putBoolean(ENABLE_SEGSOC, bEnableSEGS);
		editor.putBoolean(ENABLE_TUSS, bEnableTUSS);
		editor.putBoolean(ENABLE_CATASTRO, bEnableCATA);
		editor.putBoolean(ENABLE_MADRID, bEnableMADR);
		editor.putBoolean(ENABLE_CAMSALUD, bEnableCAMS);
		editor.putBoolean(ENABLE_SANIDAD_COVID, bEnableCovid);
		editor.putBoolean(ENABLE_DGT, bEnableDGT);
		editor.putBoolean(ENABLE_MICARPETA, bEnableMICA);
		editor.putBoolean(ENABLE_AEAT, bEnableAEAT);
		editor.putBoolean(ENABLE_JUSTICIA, bEnableJUST);
		editor.putBoolean(ENABLE_SEPE, bEnableSEPE);
		editor.putBoolean(ENABLE_INE, bEnableINE);
		editor.apply();
	}

	/**
	 * Button 00 is general access, and 01 to 06 are the specific Social Security queries.
	 */
	public void ExecuteOption_SEGSOCIAL(View v)
	{
		int servicio = -1;
		if (v.getId() == R.id.mySegSocButton00)
			servicio = SERVICIO_SEGSOCIAL_ACCESO_GENERAL;
		if (v.getId() == R.id.mySegSocButton01)
			servicio = SERVICIO_SEGSOCIAL_VIDA;
		if (v.getId() == R.id.mySegSocButton02)
			servicio = SERVICIO_SEGSOCIAL_SITUACION;
		if (v.getId() == R.id.mySegSocButton03)
			servicio = SERVICIO_SEGSOCIAL_AFILIACION;
		if (v.getId() == R.id.mySegSocButton04)
			servicio = SERVICIO_SEGSOCIAL_PAGOS;
		if (v.getId() == R.id.mySegSocButton05)
			servicio = SERVICIO_SEGSOCIAL_DATOS;
		if (v.getId() == R.id.mySegSocButton06)
			servicio = SERVICIO_SEGSOCIAL_CONTACTO;
		if (servicio > -1) {
			bEnableSEGS = true;
			LaunchReaderFragment(servicio);
		}
		return;
	}

	/**
	 * Button 00 opens the general TUSS point, which as code 24 still masks to the TUSS family.
	 */
	public void ExecuteOption_TUSS(View v)
	{
		int servicio = -1;
		if (v.getId() == R.id.myTussButton00)
			servicio = SERVICIO_TUSS_PUNTO_GENERAL;
		if (v.getId() == R.id.myTussButton01)
			servicio = SERVICIO_TUSS_DATOS;
		if (v.getId() == R.id.myTussButton02)
			servicio = SERVICIO_TUSS_COTIZACIONES;
		if (v.getId() == R.id.myTussButton03)
			servicio = SERVICIO_TUSS_HISTORICO;
		if (v.getId() == R.id.myTussButton04)
			servicio = SERVICIO_TUSS_TARJETA;
		if (v.getId() == R.id.myTussButton05)
			servicio = SERVICIO_TUSS_JUB_SIM;
		if (v.getId() == R.id.myTussButton06)
			servicio = SERVICIO_TUSS_JUB_PDF;
		if (v.getId() == R.id.myTussButton07)
			servicio = SERVICIO_TUSS_PENSIONISTA;
		if (servicio > -1) {
			bEnableTUSS = true;
			LaunchReaderFragment(servicio);
		}
		return;
	}

	/**
	 * Madrid buttons 01 to 04 and 06 are mapped; no button maps to SERVICIO_AYTO_REGISTRO.
	 */
	public void ExecuteOption_AYTOMADRID(View v)
	{
		int servicio = -1;
		if (v.getId() == R.id.myAYTOMADRIDButton01)
			servicio = SERVICIO_AYTO_DATOS;
		if (v.getId() == R.id.myAYTOMADRIDButton02)
			servicio = SERVICIO_AYTO_TRIBUTOS;
		if (v.getId() == R.id.myAYTOMADRIDButton03)
			servicio = SERVICIO_AYTO_MULTAS;
		if (v.getId() == R.id.myAYTOMADRIDButton04)
			servicio = SERVICIO_AYTO_HISTORICO;
		if (v.getId() == R.id.myAYTOMADRIDButton06)
			servicio = SERVICIO_AYTO_CERT_CENSAL;
		if (servicio > -1) {
			bEnableMADR = true;
			LaunchReaderFragment(servicio);
		}
		return;
	}

	/**
	 * Both Murcia buttons launch the same site service.
	 */
	public void ExecuteOption_AYTOMURCIA(View v)
	{
		int servicio = -1;
		if (v.getId() == R.id.myAYTOMURCIAButton01)
			servicio = SERVICIO_AYTO_MURCIA_SEDE;
		if (v.getId() == R.id.myAYTOMURCIAButton02)
			servicio = SERVICIO_AYTO_MURCIA_SEDE;
		if (servicio > -1) {
			bEnableMURCIA = true;
			LaunchReaderFragment(servicio);
		}
		return;
	}

	/**
	 * bEnableBARNA is set here, but LoadEnabledServices resets it to false on the next resume.
	 */
	public void ExecuteOption_AYTOBARNA(View v)
	{
		int servicio = -1;
		if (v.getId() == R.id.myAYTOBARNAButton01)
			servicio = SERVICIO_AYTO_BARNA_DATOS;
		if (v.getId() == R.id.myAYTOBARNAButton02)
			servicio = SERVICIO_AYTO_BARNA_INMUEBLES;
		if (v.getId() == R.id.myAYTOBARNAButton03)
			servicio = SERVICIO_AYTO_BARNA_VEHICULOS;
		if (v.getId() == R.id.myAYTOBARNAButton04)
			servicio = SERVICIO_AYTO_BARNA_MULTAS_PDTES;
		if (v.getId() == R.id.myAYTOBARNAButton05)
			servicio = SERVICIO_AYTO_BARNA_MULTAS_PAGADAS;
		if (v.getId() == R.id.myAYTOBARNAButton06)
			servicio = SERVICIO_AYTO_PUNTO_GENERAL;
		if (servicio > -1) {
			bEnableBARNA = true;
			LaunchReaderFragment(servicio);
		}
		return;
	}

	/**
	 * Both Tarragona buttons launch the same site service; the flag set here is reset on the next
	 * resume.
	 */
	public void ExecuteOption_AYTOTARRAGONA(View v)
	{
		int servicio = -1;
		if (v.getId() == R.id.myAYTOTARRAGONAButton01)
			servicio = SERVICIO_AYTO_TARRAGONA_SEDE;
		if (v.getId() == R.id.myAYTOTARRAGONAButton02)
			servicio = SERVICIO_AYTO_TARRAGONA_SEDE;
		if (servicio > -1) {
			bEnableTarragona = true;
			LaunchReaderFragment(servicio);
		}
		return;
	}

	/**
	 * Both Sabadell buttons launch the same site service; the flag set here is reset on the next
	 * resume.
	 */
	public void ExecuteOption_AYTOSABADELL(View v)
	{
		int servicio = -1;
		if (v.getId() == R.id.myAYTOSABADELLButton01)
			servicio = SERVICIO_AYTO_SABADELL_SEDE;
		if (v.getId() == R.id.myAYTOSABADELLButton02)
			servicio = SERVICIO_AYTO_SABADELL_SEDE;
		if (servicio > -1) {
			bEnableSabadell = true;
			LaunchReaderFragment(servicio);
		}
		return;
	}

	/**
	 * Both Zaragoza buttons launch the same site service; the flag set here is reset on the next
	 * resume.
	 */
	public void ExecuteOption_AYTOZARAGOZA(View v)
	{
		int servicio = -1;
		if (v.getId() == R.id.myAYTOZARAGOZAButton01)
			servicio = SERVICIO_AYTO_ZARAGOZA_SEDE;
		if (v.getId() == R.id.myAYTOZARAGOZAButton02)
			servicio = SERVICIO_AYTO_ZARAGOZA_SEDE;
		if (servicio > -1) {
			bEnableZaragoza = true;
			LaunchReaderFragment(servicio);
		}
		return;
	}

	// Gestion de Aytos:
	public void ExecuteOption_AYTOFUENLABRADA(View v)
	{
		// Four Fuenlabrada buttons map to site, folder, register and online office, all masking to
		// 1264.
		int servicio = -1;
		if (v.getId() == R.id.myAYTOFUENLABRADAButton01)
			servicio = SERVICIO_AYTO_FUENLA_SEDE;
		if (v.getId() == R.id.myAYTOFUENLABRADAButton02)
			servicio = SERVICIO_AYTO_FUENLABRADA_CARPETA;
		if (v.getId() == R.id.myAYTOFUENLABRADAButton03)
			servicio = SERVICIO_AYTO_FUENLABRADA_PADRON;
		if (v.getId() == R.id.myAYTOFUENLABRADAButton04)
			servicio = SERVICIO_AYTO_FUENLABRADA_OVT;
		if (servicio > -1) {
			bEnableFuenla = true;
			LaunchReaderFragment(servicio);
		}
		return;
	}

	/**
	 * Covid main passes through LaunchReaderFragment's Covid data screen once logged in, while
	 * notifications go to the reader.
	 */
	public void ExecuteOption_SANIDADCOVID(View v)
	{
		int servicio = -1;
		if (v.getId() == R.id.mySANIDADCOVIDButton01)
			servicio = SERVICIO_SANIDAD_COVID_MAIN;
		if (v.getId() == R.id.mySANIDADCOVIDButton02)
			servicio = SERVICIO_SANIDAD_COVID_NOTIFICATIONS;
		if (servicio > -1) {
			bEnableCovid = true;
			LaunchReaderFragment(servicio);
		}
		return;
	}

	/**
	 * Health buttons 02 to 06 map to codes 83 to 87; no button maps to SERVICIO_CAMSALUD_CARPETA.
	 */
	public void ExecuteOption_CAMSALUD(View v)
	{
		int servicio = -1;
		if (v.getId() == R.id.myCAMSALUDButton02)
			servicio = SERVICIO_CAMSALUD_ALERGIAS;
		if (v.getId() == R.id.myCAMSALUDButton03)
			servicio = SERVICIO_CAMSALUD_BAJAS;
		if (v.getId() == R.id.myCAMSALUDButton04)
			servicio = SERVICIO_CAMSALUD_PROBLEMAS;
		if (v.getId() == R.id.myCAMSALUDButton05)
			servicio = SERVICIO_CAMSALUD_VACUNAS;
		if (v.getId() == R.id.myCAMSALUDButton06)
			servicio = SERVICIO_CAMSALUD_GENERAL;

		if (servicio > -1) {
			bEnableCAMS = true;
			LaunchReaderFragment(servicio);
		}
		return;
	}


	/**
	 * INE buttons 01 to 05 and 07 are mapped; 07 gives the census certificate, 183.
	 */
	public void ExecuteOption_INE(View v)
	{
		int servicio = -1;
		if (v.getId() == R.id.myIneButton01)
			servicio = SERVICIO_INE_DATOS_PADRON;
		if (v.getId() == R.id.myIneButton02)
			servicio = SERVICIO_INE_CENSO_ELECT;
		if (v.getId() == R.id.myIneButton03)
			servicio = SERVICIO_INE_PERE;
		if (v.getId() == R.id.myIneButton04)
			servicio = SERVICIO_INE_VOTO_CORREO;
		if (v.getId() == R.id.myIneButton05)
			servicio = SERVICIO_INE_CERT_PERE;
		if (v.getId() == R.id.myIneButton07)
			servicio = SERVICIO_INE_CERT_CENSO_ELECT;
		if (servicio > -1) {
			bEnableINE = true;
			LaunchReaderFragment(servicio);
		}
		return;
	}

	/**
	 * Plain pair of a service code and its display text.
	 */
	public static class ServiceItem {
		public int id;
		public String descr;

		public ServiceItem(int iid, String gdescr) {
			this.id = iid;
			this.descr = gdescr;
		}
	}

	/**
	 * Callback for handing over a CAN number together with a PIN.
	 */
	public interface MyCommInterface {
		void sendData(String canNumber, String securePIN);
	}
}
