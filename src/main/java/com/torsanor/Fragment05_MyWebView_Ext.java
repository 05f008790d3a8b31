/*
 * Hosts a WebView that opens one of several online public-service sites. A static newInstance
 * stores the service id, the WebViewClient and optionally an HTML response in static fields.
 * onCreateView then configures the WebView, registers the client and the view with the application
 * object, and dispatches on the service id to one loader method. Loaders that offer several entry
 * pages pick one from the application's getTipoConsulta value. Some loaders clear cookies and
 * cache first, and one rewrites a received HTML form before rendering it, while a back-press
 * callback routes back navigation to the services menu for as long as the view exists.
 */
package com.torsanor;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

import app.util.MiscHelpers;

import com.google.android.material.navigation.NavigationView;

import es.gob.torlelor.dniedroid.net.tool.HTMLParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Fragment05_MyWebView_Ext extends Fragment {
    //region DECLARACIONES
    private Context myContext;
    /**
     * Progress dialog that is created and shown during onCreateView's setup and dismissed before
     * that method returns.
     */
    private Dialog      dialog;
    private WebView     _webView;
    /**
     * These fields are static, so every instance shares the values from the most recent
     * newInstance call. They are not kept in the arguments bundle, so a fragment rebuilt by the
     * system sees whatever the statics hold at that moment.
     */
    private static int _idService;
    private static WebViewClient _wbClient;
    /**
     * HTML handed over by the caller. The two-argument newInstance resets it to null, and only the
     * loaders for service ids 208 and 1520 read it.
     */
    private static String   _baClaveResponse;
    //endregion

    public static Fragment05_MyWebView_Ext newInstance(int iIdService, WebViewClient wbClient)
    {
        // The statics are set before the instance exists, so this call must come before the
        // fragment's onCreateView. A second newInstance before that point overwrites the first
        // call's values.
        _idService = iIdService;
        _wbClient = wbClient;
        _baClaveResponse = null;
        return new Fragment05_MyWebView_Ext();
    }

    /**
     * Works like the two-argument factory but also keeps the HTML response for the loaders that
     * render it.
     */
    public static Fragment05_MyWebView_Ext newInstance(int iIdService, WebViewClient wbClient, String baResponse)
    {
        _idService = iIdService;
        _wbClient = wbClient;
        _baClaveResponse = baResponse;
        return new Fragment05_MyWebView_Ext();
    }

    /**
     * This reads _baClaveResponse, not the baResponse parameter. If it is null for type codes
     * other than 1522, the rewrite below is given null, and any failure there is shown by the
     * caller's catch as a toast.
     */
    private void CargarServiciosCovid(Context myContext, String baResponse )
    {
        /*
        Servicios de resultados Covid y notificaciones de brotes.
        Tienen un doble login: como con clave + como hemos recibido el form de Clave no nos vale, hay que enviarlo como get
        Se hace el tratamiento de la respuesta de Clave y se carga dentro del webview

        Versiones:
        " Servicio de notificación de brotes       = https://cvd.sanidad.gob.es/cvdcovid/cvdcovid-formulario/peticion"
        "Servicio de devolución de resultados Covid= https://cvd-cc.sanidad.gob.es/cvdcovid/cvdcovid-formulario/loginCert"
        */

        _webView.setVisibility(View.VISIBLE);

        // The cast requires the application object to be a MyAppWidgetDNIe.
        MyAppWidgetDNIe myApp = (MyAppWidgetDNIe) myContext.getApplicationContext();
        int iTipoConsulta = myApp.getTipoConsulta();
        String sURL_Covid;
        // Type code 1521 and any unmatched code only choose the base URL for the rewritten HTML.
        // Code 1522 loads a login page directly and returns without touching the response.
        switch( iTipoConsulta)
        {
            case 1521:
                sURL_Covid = "https://cvd.sanidad.gob.es/cvdcovid/cvdcovid-formulario/peticion";
                break;

            case 1522:
                _webView.loadUrl("https://sede.mscbs.gob.es/notifica/logincert.do");
                return;
            default:
                sURL_Covid = "https://cvd-cc.sanidad.gob.es/cvdcovid/cvdcovid-formulario/loginCert";
                break;
        }

        // The jsoup pass below catches method attributes written in any case. Literally quoted
        // "POST" values left in its output are replaced afterwards.
        String baChanged = _baClaveResponse;

        // The parsed document is edited in place, and the html() call below serialises it with
        // those edits.
        HTMLParser jsoupParse = new HTMLParser(baChanged, this.myContext);
        Element _tempDoc = jsoupParse.getDocument();
        Elements formsResp = _tempDoc.getElementsByTag("form");

        for (Element formCap : formsResp )
        {
            String sMethod = formCap.attr("method");
            // For example, <form method="post" action="x"> becomes <form method="GET" action="x">
            // with <input name="ISPOSTMETHOD" type="hidden" value="true"> appended as its last
            // child, so the submitted query includes ISPOSTMETHOD=true. Forms with any other
            // method, or with no method attribute (attr gives ""), are left unchanged.
            if( sMethod.equalsIgnoreCase("POST"))
            {
                formCap.attr( "method", "GET");

                Element elementPostMethod = new Element("input");
                elementPostMethod = elementPostMethod.attr( "name", "ISPOSTMETHOD");
                elementPostMethod = elementPostMethod.attr( "type", "hidden");
                elementPostMethod = elementPostMethod.attr( "value", "true");
                formCap.appendChild(elementPostMethod);
            }
        }

        String _modScript = _tempDoc.html().replace("\"POST\"", "\"GET\"");
        // The base URL makes relative form actions and links resolve against the chosen service
        // address. The content is declared as ISO-8859-1, and the last argument is recorded as the
        // history URL.
        _webView.loadDataWithBaseURL(sURL_Covid, _modScript, "text/html", StandardCharsets.ISO_8859_1.toString(), "https://cvd.sanidad.gob.es");
    }

    private void CargarServiciosAEAT(Context myContext )
    {
        // One fixed entry address, with no type-code variants.
        _webView.loadUrl("https://www2.agenciatributaria.gob.es/wlpl/BUCV-JDIT/AutenticaDniNieContrasteh?ref=%2Fwlpl%2FOVCT%2DCXEW%2FSelectorAcceso%3Fref%3D%252Fwlpl%252FDFPA%2DD182%252FSvVisDF21Net%26aut%3DCPR");
    }

    private void CargarServiciosAytoFuenlabrada(Context myContext )
    {
        MyAppWidgetDNIe myApp = (MyAppWidgetDNIe) myContext.getApplicationContext();
        int iTipoConsulta = myApp.getTipoConsulta();

        String sFuenlabradaURL = "";
        // Unlisted type codes return before loading anything, so the WebView keeps whatever it
        // showed. The empty initial value is never loaded.
        switch( iTipoConsulta)
        {
            case 1265:
                sFuenlabradaURL = Fragment03_DNIeReaderOperations.URL_AYTO_FUENLABRADA_SEDE;
                break;
            case 1266:
                sFuenlabradaURL = Fragment03_DNIeReaderOperations.URL_AYTO_FUENLABRADA_CARPETA;
                break;
            case 1267:
                sFuenlabradaURL = Fragment03_DNIeReaderOperations.URL_AYTO_FUENLABRADA_PADRON;
                break;
            case 1268:
                sFuenlabradaURL = Fragment03_DNIeReaderOperations.URL_AYTO_FUENLABRADA_OVT;
                break;
            default:
                return;
        }

        _webView.loadUrl(sFuenlabradaURL);
    }

    private void CargarServiciosAytoMadrid(Context myContext )
    {
        _webView.loadUrl("https://sede.madrid.es/portal/site/tramites/menuitem.378c1b1111a70f38c134c1344680a5a0/?vgnextoid=273fec942a6d9210VgnVCM100000171f5a0aRCRD");
    }

    private void CargarServiciosAytoMurcia(Context myContext )
    {
        _webView.loadUrl( Fragment03_DNIeReaderOperations.URL_AYTO_MURCIA_HOME );
    }

    /**
     * The address is an OAuth 2 authorization-code request (response_type=code), and the page
     * reached after login is set by its redirect_uri parameter.
     */
    private void CargarServiciosAytoSabadell(Context myContext )
    {
        //Ayuntamiento de Sabadell
        _webView.loadUrl("https://identitats.aoc.cat/o/oauth2/auth?scope=autenticacio_usuari&state=aHR0cHM6Ly81LjQwLjY0LjYwL29wZW5zaWFjL2FjdGlvbi9tYWluP21ldGhvZD1lbnRlcg==&redirect_uri=https://seu.sabadell.cat/opensiac/action/valid&response_type=code&client_id=tramits.sabadell.cat&approval_prompt=auto&access_type=online");
    }

    private void CargarServiciosAytoTarragona(Context myContext )
    {
        _webView.loadUrl("https://tramits.tarragona.cat/MevaCarpeta.aspx");
    }

    private void CargarServiciosAytoZaragoza(Context myContext )
    {
        // When the static flag is set, a sign-on servlet is opened whose SSO_PeticionOriginal
        // parameter carries the portal address. Otherwise the portal page is opened directly.
        if( TorsaNor.bSwCertInUse )
        {
            _webView.loadUrl("https://firmasso2.zaragoza.es/identityServer/IndentityServlet?SSO_PeticionOriginal=https%3A%2F%2Fwww.zaragoza.es%2FseaV2Ciudadano%2Finicio.faces&SSO_PAGINA_ERROR=http://www.zaragoza.es/recursos_unicos/firma/paginaErrorLogin.jsp");
        }
        else
        {
            _webView.loadUrl("https://www.zaragoza.es/seaV2Ciudadano/inicio.faces");
        }
    }


    private void CargarServiciosCAMSalud(Context myContext )
    {
        // Visibility is set again here, although onCreateView has already made the WebView
        // visible.
        _webView.setVisibility(View.VISIBLE);
        _webView.loadUrl("https://www.carpetavirtual.sanidadmadrid.org/cavi/mvc/inicio/cert");
    }
    private void CargarServiciosDGT(Context myContext )
    {
        MyAppWidgetDNIe myApp = (MyAppWidgetDNIe) myContext.getApplicationContext();
        int iTipoConsulta = myApp.getTipoConsulta();
        // The type code is cleared right after it is read, so a later call falls back to the
        // default page unless the code is set again.
        myApp.setTipoConsulta(0);
        String sURL_DGT_NEW = "https://sede-org.dgt.gob.es/sede-electronica/es/mi_dgt/index.shtml";
        // Codes 97, 98, 99, 100, 102 and 103 have their own page. Any other code, including 101,
        // keeps the default page.
        switch( iTipoConsulta)
        {
            case 99:
                sURL_DGT_NEW = "https://sede-org.dgt.gob.es/es/mi_dgt/vehiculos/index.shtml";
                break;
            case 100:
                sURL_DGT_NEW = Fragment03_DNIeReaderOperations.URL_DGT_2019_GENERAL_MISEDE;
                break;
            case 102:
                sURL_DGT_NEW = "https://sede-org.dgt.gob.es/es/mi_dgt/permisos/index.shtml";
                break;
            case 103:
                sURL_DGT_NEW = "https://sedeclave.dgt.gob.es/WEB_INTV_INTER/xhtml/acciones/iniciarDatosVerificacion.jsf";
                break;
            case 97:
                sURL_DGT_NEW = "https://sedeclave.dgt.gob.es/WEB_COPACI3/certificado/irAntecedentes.faces";
                break;
            case 98:
                sURL_DGT_NEW = "https://sedeclave.dgt.gob.es/WEB_IWPS5_INET/jsp/concertificado/index.jspx";
                break;
        }

        _webView.loadUrl( sURL_DGT_NEW );
    }

    private void CargarServiciosINE(Context myContext )
    {
        String sURL_INE = "https://sede.ine.gob.es/ss/Satellite?c=SETramite_C&cid=1259951147199&lang=es_ES&p=1254734719739&pagename=SedeElectronica%2FSELayout";
        MyAppWidgetDNIe myApp = (MyAppWidgetDNIe) myContext.getApplicationContext();
        int iTipoConsulta = myApp.getTipoConsulta();

        // Only code 180 changes the page, and every other code opens the default procedure page.
        if( iTipoConsulta == 180 )
        {
            sURL_INE = "https://sede.ine.gob.es/censoElectoralTramitesVxCWeb?cierre=0000385&lang=es_ES";
        }

        _webView.loadUrl( sURL_INE );
    }
    private void CargarServiciosMEC(Context myContext, String baResponse )
    {
        MyAppWidgetDNIe myApp = (MyAppWidgetDNIe) myContext.getApplicationContext();
        int iTipoConsulta = myApp.getTipoConsulta();
        String sURL_MEC = "https://sede.educacion.gob.es/sede/login/plogin.jjsp";

        // A response passed to newInstance is rendered as UTF-8 HTML with the service root as base
        // URL, and the type code is then ignored.
        if( baResponse != null )
        {
            //Se muestra el resultado directamente
            _webView.loadDataWithBaseURL("https://sede.educacion.gob.es", baResponse, "text/html", "utf-8", "https://sede.educacion.gob.es");

        }
        else
        {
            // Codes 209 to 213 each pick a specific procedure page. Any other code keeps the login
            // page set above.
            switch( iTipoConsulta) {
                case 209:
                    sURL_MEC = "https://sede.educacion.gob.es/sede/login/seleccionarConvocatoria.jjsp?convocatoriaForm.id=617&convocatoriaForm.descripcion.descripcion.desc=Correspondencia+entre+Titulos+Universitarios+Oficiales+%28%27pre-Bolonia%27%29+y+niveles+MECES.&convocatoriaForm.idTema=&convocatoriaForm.nivelQaaClave=2&convocatoriaForm.codigoTramite=GTUOF&convocatoriaForm.urlExterna=https://sede.educacion.gob.es/registrotitulos/gestionTitulos/mostrarMensajeTitulosUniv.action?idSesion=&convocatoriaForm.webservice=http://wsdmz.educacion.gob.es/registrotitulosws/Servicioparaguas3?wsdl&convocatoriaForm.misConvocatorias=1&convocatoriaForm.presentacion=S&convocatoriaForm.nivelCert=&paginaVolver=../login/inicio.jjsp&avisescad=true&iA=no&listaConvocatoriaForm[0]=Acceso";
                    break;
                case 210:
                    sURL_MEC = "https://sede.educacion.gob.es/sede/login/seleccionarConvocatoria.jjsp?convocatoriaForm.id=104&convocatoriaForm.descripcion.descripcion.desc=Consulta+a+los+Registros+de+Titulos+No+Universitarios&convocatoriaForm.idTema=&convocatoriaForm.nivelQaaClave=2&convocatoriaForm.codigoTramite=TNUOF&convocatoriaForm.urlExterna=https://sede.educacion.gob.es/registrotitulos/gestionTitulos/mostrarMensajeTitulosNoUniv.action?idSesion=&convocatoriaForm.webservice=http://wsdmz.educacion.gob.es/registrotitulosws/Servicioparaguas3?wsdl&convocatoriaForm.misConvocatorias=1&convocatoriaForm.presentacion=S&convocatoriaForm.nivelCert=&paginaVolver=../login/inicio.jjsp&avisescad=true&iA=no&listaConvocatoriaForm[2]=Acceso";
                    break;
                case 211:
                    sURL_MEC = "https://sede.educacion.gob.es/sede/login/seleccionarConvocatoria.jjsp?convocatoriaForm.id=103&convocatoriaForm.descripcion.descripcion.desc=Consulta+de+Titulos+Universitarios+Oficiales&convocatoriaForm.idTema=&convocatoriaForm.nivelQaaClave=2&convocatoriaForm.codigoTramite=TUOF&convocatoriaForm.urlExterna=https://sede.educacion.gob.es/registrotitulos/gestionTitulos/mostrarMensajeTitulosUniv.action?idSesion=&convocatoriaForm.webservice=http://wsdmz.educacion.gob.es/registrotitulosws/Servicioparaguas3?wsdl&convocatoriaForm.misConvocatorias=1&convocatoriaForm.presentacion=S&convocatoriaForm.nivelCert=&paginaVolver=../login/inicio.jjsp&avisescad=true&iA=no&listaConvocatoriaForm[1]=Acceso";
                    break;


                case 212:
                    sURL_MEC = "https://sede.educacion.gob.es/enotificaciones/entradagest.do";
                    break;
                case 213:
                    sURL_MEC = "https://sede.educacion.gob.es/portada.html";
                    break;
            }

            _webView.loadUrl(sURL_MEC);
        }

    }
    private void CargarServiciosSEPE(Context myContext )
    {
        String sURL_SEPE = "https://sede.sepe.gob.es/portalSede/flows/inicio";
        _webView.loadUrl( sURL_SEPE );
    }
    private void CargarServiciosSegSocial(Context myContext )
    {
        HashMap<String, String> extraHeaders = new HashMap<String, String>();

        //Límpiamos las cookies
        CookieManager cookieManager = CookieManager.getInstance();
        // removeAllCookies runs asynchronously with no callback, and flush writes the cookie store
        // to persistent storage. Both act on the process-wide cookie store, so cookies of every
        // site in any WebView of the app are dropped too.
        cookieManager.removeAllCookies(null);
        cookieManager.flush();

        MyAppWidgetDNIe myApp = (MyAppWidgetDNIe) myContext.getApplicationContext();

        // With no stored entry for this service, the cache and history are wiped and the login
        // page is requested with loginFormSubmit=ACCESO sent as an extra HTTP request header.
        // Otherwise the personal area is opened directly.
        if( myApp.getGlobalWebView( WidgetDNIeMainActivity.SERVICIO_SEGSOCIAL ) == null )
        {
            _webView.clearCache(true);
            _webView.clearHistory();

            extraHeaders.clear();
            extraHeaders.put("loginFormSubmit", "ACCESO");

            _webView.loadUrl("https://portal.seg-social.gob.es/wps/portal/importass/!ut/p/z1/04_Sj9CPykssy0xPLMnMz0vMAfIjo8ziDVCAo4FTkJGTsYGBu7OJfjgWBchK9aMI6Y_Cq8TCAKsCFCuCU4v1C3IjDLJMHBUBqIlB8w!!/p0/IZ7_J0M2HA42PG6M80QLMJ7L3S3000=CZ6_00000000000000A0BR2B300GC4=LA0=/", extraHeaders);
        }
        else
        {
            _webView.loadUrl("https://portal.seg-social.gob.es/wps/myportal/importass/importass/personal/");
        }
    }
    private void CargarServiciosTUSS(Context myContext )
    {
        //Límpiamos las cookies
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
        // Here the cache and history are cleared on both paths, whereas CargarServiciosSegSocial
        // clears them only before the login page.
        _webView.clearCache(true);
        _webView.clearHistory();

        MyAppWidgetDNIe myApp = (MyAppWidgetDNIe) myContext.getApplicationContext();

        // This follows the same rule as CargarServiciosSegSocial: without a stored entry the login
        // page is requested with the extra header, and otherwise a second address is loaded
        // without headers.
        if( myApp.getGlobalWebView( WidgetDNIeMainActivity.SERVICIO_TUSS ) == null )
        {
            HashMap<String, String> extraHeaders = new HashMap<String, String>();
            extraHeaders.put("loginFormSubmit", "ACCESO");
            _webView.loadUrl("https://sede-tu.seg-social.gob.es/wps/portal/tussR/!ut/p/z1/04_Sj9CPykssy0xPLMnMz0vMAfIjo8zi_QwdXQ09gg0C3M19HA0CLd0D_ExDvIwNDAz0wwkpiAJKG-AAjjD9eBREEbI_Ck1JiJezQaCHl1mot7OnYbCZGVQBPiuwKHA0cAoycgJa4W5hoF-QGxphkOmpCACbTY8j/dz/d5/L2dBISEvZ0FBIS9nQSEh/p0/IZ7_J0M2HA42PG6M80QLMJ7L3SJ930=CZ6_N1AE1HS0PG7LA0Q9GPN5TJ3000=LA0=/", extraHeaders);
        }
        else
        {
            _webView.loadUrl("https://sede-tu.seg-social.gob.es/wps/portal/tussR/!ut/p/z1/04_Sj9CPykssy0xPLMnMz0vMAfIjo8zi_QwdXQ09gg0C3M19HA0CLd0D_ExDvIwNDAz0wwkpiAJKG-AAjiD9UWAlCBNCvJwNAj28zEK9nT0Ng83MoArwmFGQG2GQ6aioCADgGaSh/dz/d5/L2dBISEvZ0FBIS9nQSEh/");
        }

    }
    /**
     * The fragment framework needs this public no-argument constructor to recreate the fragment.
     */
    public Fragment05_MyWebView_Ext() {

    }
    //Messages
    private void toastIt(String msg) {
        Toast.makeText(myContext,  msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The loaders, the dialog and the toast all use this context, so they only work after the
        // fragment is attached.
        myContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_v4_webviewlayout_ext, container, false);

        MyAppWidgetDNIe myApp = (MyAppWidgetDNIe) myContext.getApplicationContext();
        int iTipoConsulta = myApp.getTipoConsulta();
        Log.e("Fragment05_MyWebView", "onCreate! iTipoConsulta = " + iTipoConsulta );

        try
        {
            // The dialog cannot be cancelled. It is shown only while the activity exists and is
            // not finishing, so no window is attached to an activity that is closing.
            dialog = new Dialog(myContext, R.style.Theme_TransparentBlack);
            // Contents of the dialog
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.progressdialog);
            if (getActivity() != null && !getActivity().isFinishing())
            {
                dialog.show();
            }

            _webView = (WebView) rootView.findViewById(R.id.mainwebview);
            _webView.setVisibility(View.VISIBLE);
            // An initial scale of 1 percent, together with a wide viewport and overview mode,
            // opens pages zoomed out to fit the screen width. The WebView raises the value to its
            // own minimum scale.
            _webView.setInitialScale(1);

            _webView.getSettings().setSupportZoom(true);
            _webView.getSettings().setBuiltInZoomControls(true);

            _webView.getSettings().setJavaScriptEnabled(true);
            _webView.getSettings().setUseWideViewPort(true);
            _webView.getSettings().setLoadWithOverviewMode(true);

            // Content and file URLs may be loaded, but script running in a file page may not read
            // other files or reach other origins.
            _webView.getSettings().setAllowContentAccess(true);
            _webView.getSettings().setAllowFileAccess(true);
            _webView.getSettings().setAllowFileAccessFromFileURLs(false);
            _webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

            // Back key goes back in the web history first; only non-back key presses are passed on
            _webView.setOnKeyListener((v, keyCode, event) -> {
                // The flag starts as true, so key-up events of every key are consumed as well.
                // Only key-down events of keys other than Back fall through to the default
                // handling.
                boolean bKeyConsumed = true;
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    if (keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        if (_webView.canGoBack())
                        {
                            _webView.goBack();
                        }
                        else
                        {
                            // With no web history left, the activity's back handling runs, and
                            // that reaches the callback registered below while this view exists.
                            getActivity().onBackPressed();
                        }
                    }
                    else
                    {
                        bKeyConsumed = false;
                    }
                }
                return bKeyConsumed;
            });

            // The client comes from newInstance. It is stored in the application object under the
            // service id, together with this WebView.
            _webView.setWebViewClient(_wbClient);
            myApp.setGlobalWebView(_wbClient, _idService);
            myApp.setFragmentWebView(_webView);

            // Each listed service id selects one loader, and any id not listed, including 0, goes
            // to CargarServiciosDGT. Only ids 208 and 1520 pass the stored response on.
            switch( _idService )
            {
                case 144:
                    CargarServiciosAEAT( myContext);
                    break;
                case 64:
                    CargarServiciosAytoMadrid(myContext);
                    break;
                case 240:
                    CargarServiciosAytoMurcia(myContext);
                    break;
                case 752:
                    CargarServiciosAytoSabadell( myContext);
                    break;
                case 1008:
                    CargarServiciosAytoZaragoza( myContext );
                    break;
                case 496:
                    CargarServiciosAytoTarragona( myContext );
                    break;
                case 80:
                    CargarServiciosCAMSalud(myContext);
                    break;
                case 176:
                    CargarServiciosINE(myContext);
                    break;
                case 208:
                    CargarServiciosMEC(myContext, _baClaveResponse);
                    break;
                case 32:
                    CargarServiciosSegSocial(myContext);
                    break;
                case 16:
                    CargarServiciosTUSS(myContext);
                    break;
                case 160:
                    CargarServiciosSEPE(myContext);
                    break;
                case 1264:
                    CargarServiciosAytoFuenlabrada(myContext);
                    break;
                case 1520:
                    CargarServiciosCovid(myContext, _baClaveResponse);
                    break;
                default:
                    CargarServiciosDGT(myContext);
                    break;
            }

        }

        catch( Exception e )
        {
            // Any failure during setup or inside a loader is printed and shown as a short toast
            // with the exception text appended. The view is still returned.
            e.printStackTrace();
            toastIt(MiscHelpers.appendExceptionText(e, new StringBuilder("No se ha podido completa la carga.")));
        }

        // While this fragment is at least started, the back button selects the services menu entry
        // instead of popping the fragment. The callback is removed when the fragment's view is destroyed.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                NavigationView navigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
                // Marks the third menu entry as checked, then runs the action bound to
                // nav_servicios_main, as if the user had picked it.
                navigationView.getMenu().getItem(2).setChecked(true);
                navigationView.getMenu().performIdentifierAction(R.id.nav_servicios_main, 0);
            }
        };

        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);
        // The dialog is dismissed before the view is returned, so it covers only this synchronous
        // setup and not the page loads started above.
        if( (dialog != null) && dialog.isShowing() )
        {
            dialog.dismiss();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
