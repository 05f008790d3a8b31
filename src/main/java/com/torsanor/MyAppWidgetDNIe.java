/*
 * Holds state shared by the app's screens for the life of the process: a private key with its
 * X.509 chain, a keystore and alias, the user's name and NIF, OCSP results, catastro selections
 * and cached properties, contact data and one WebViewClient per online service. Some fields are
 * static and some belong to the Application instance, and since there is one Application per
 * process both kinds live as long as the process. Screens store values with the set methods and
 * read them back with the matching get methods; getUserData, getOCSPStatus and getGlobalWebView
 * substitute a fallback when nothing was stored. No access is synchronized.
 */
package com.torsanor;

import ai.api.android.AIService;

import android.app.Application;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.FirebaseApp;

import de.tsenger.androsmex.data.CANSpecDO;

import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

public class MyAppWidgetDNIe extends Application {

    /**
     * Selector codes for getDataInmueble: each even code returns a selection passed to
     * setDataInmueble and the next odd code returns its _id companion.
     */
    public static final int DATO_CCAA = 0;
    public static final int DATO_CCAA_VAL = 1;
    public static final int DATO_PROV = 2;
    public static final int DATO_PROV_VAL = 3;
    public static final int DATO_MUNI = 4;
    public static final int DATO_MUNI_VAL = 5;

    // Clave
    public static final int DATA_NOMBRE = 0;
    //

    // Numero de servicios disponibles. Ayuda a gestionar datos especificos por servicio en una sola variable
    public static final int NUM_SERVICES = 15;

    // NIF
    public final static int DATA_DNIE = 1;

    // Tipo certificado (Autenticacion o firma)
    public final static int DATA_CERT_SIGNATURE = 0;        // Firma
    /**
     * DATA_CERT_SIGNATURE and DATA_CERT_AUTH are the only iTipo values setOCSPStatus stores; any
     * other value is dropped there and reads back as unknown from getOCSPStatus.
     */
    public final static int DATA_CERT_AUTH = 1;             // Autenticacion

    /**
     * Static and unsynchronized, so it lives for the process; it is emptied only through
     * ClearHttpClients.
     */
    public static Map < Fragment03_DNIeReaderOperations.sitesID , Fragment03_DNIeReaderOperations.WebSite > m_httpClients = new HashMap<>();

    private static String   m_respuestaClave="";

    private CANSpecDO selectedCAN;
    private NavigationView navigationView;

    private MrtdCard    m_mrtdCardInfo=null;

    /**
     * Written only together with mCertChain by setData; both stay null until that call.
     */
    private PrivateKey      mPrivKey;
    private X509Certificate mCertChain[];

    public int m_anyoconsulta;
    public int m_tipoconsulta;

    /**
     * Written together by setPSWD and cleared together by ResetPswdCache, in step with
     * m_bPwdCached.
     */
    private       FileUtils.EnCryptor encryptor;
    private       FileUtils.DeCryptor decryptor;

    // Numero de afiliacion con Seguridad Social
    private String m_UserNumAfiliacion="";


    //
    // Datos Clave
    //
    private String  m_url;
    /**
     * Written only by setSwKeyStore.
     */
    private String  m_swAlias="";
    /**
     * One field behind both getKeyStore and getSwCertKeyStore; setKeyStore and setSwKeyStore each
     * overwrite what the other stored.
     */
    private KeyStore m_keyStore;
    // Certificados
    private String  m_certFirmaStatus=null;
    /**
     * Null means no result was stored for that certificate type; getOCSPStatus then shows the
     * result_nok_unknown_red string in its place.
     */
    private String  m_certFirmaDate=null;
    private String  m_certAuthStatus=null;
    private String  m_certAuthDate=null;
    /**
     * Null until setUserData runs; meanwhile getUserData falls back to TorsaNor's static name and
     * NIF.
     */
    private String[]  m_UserData;

    //
    // Consulta Catastro
    //
    private String  m_comunidad;
    /**
     * Each selection is kept beside its id: setDataInmueble writes all six at once and
     * getDataInmueble reads them by the DATO_* codes.
     */
    private String  m_comunidad_val;
    private String  m_provincia;
    private String  m_provincia_val;
    private String  m_municipio;
    private String  m_municipio_val;

    // DATOS DE LA DGT
    private String  m_MatriculaVehic=null;
    /**
     * Filled all three at once by setContactData; each stays null until then.
     */
    private String  m_ContactoSStlfMovil=null;  // Cache de los datos de contacto con la SS
    private String  m_ContactoSStlfFijo=null;
    private String  m_ContactoSSmail=null;

    // Inicio de la navegacion del usuario por TUSS
    private String  m_TussInicioUrl=null;

    // Asistente AI
    private static AIService mAIService =null;
    /**
     * Static like mAIService, so the conversation list outlives any one screen; null until
     * setMessagesList.
     */
    private static List<MessageListAdapter.BaseMessage> mMessageList = null;

    // Cache de inmuebles del Catastro
    private ArrayList<PropertyItem> sessionPropertyItems = null;

    // Globales para hacerlos persistentes entre servicios
    private static WebViewClient mGlobalWBClientMEC = null;
    /**
     * Static slots, one per service, read by getGlobalWebView and written by setGlobalWebView;
     * each stays set until overwritten or until setGlobalWebView is called with id 0.
     */
    private static WebViewClient mGlobalWBClientAytoFuenla =null;
    private static WebViewClient mGlobalWBClientAytoZaragoza =null;
    private static WebViewClient mGlobalWBClientAytoTarragona =null;
    private static WebViewClient mGlobalWBClientAytoSabadell =null;
    private static WebViewClient mGlobalWBClientAytoMurcia =null;
    private static WebViewClient mGlobalWBClientAytoMadrid =null;
    private static WebViewClient mGlobalWBClientBarna = null;
    private static WebViewClient mGlobalWBClientINE = null;
    private static WebViewClient mGlobalWBClientDGT = null;
    private static WebViewClient mGlobalWBClientAEAT = null;

    private static WebViewClient mGlobalWBClientSEPE = null;
    private static WebViewClient mGlobalWBClientCamSalud = null;
    private static WebViewClient mGlobalWBClientCovid = null;
    private static WebViewClient mGlobalWBTUSS = null;
    private static WebViewClient mGlobalWBSegSocial = null;

    /**
     * Static although only instance methods read and write it, so every caller shares one WebView
     * reference.
     */
    private static WebView _finalWebView=null;

    // *******************************
    // Optimizacion de la conexion INE
    // *******************************
    private static boolean m_bCookiesINE=false;
    /**
     * m_bCookiesINE and m_iLastQuery are written together, only by setCookiesINE.
     */
    private static int m_iLastQuery=0;
    private static SSLSocketFactory m_sslSocketFactoryAuxINE=null;
    /**
     * One flag per service, NUM_SERVICES (15) slots, all false at start; indexed through the id
     * arithmetic in isLogged and setLoggedService.
     */
    private static final boolean[] m_LoggedServices = new boolean[NUM_SERVICES];

    // In-MEMORY CACHE
    public static class PropertyItem {
        /**
         * Fields are final, so an item cannot change once built.
         */
        public final String strUrl;
        public final String strReference;
        public final String strAddress;
        public final String strLocation;
        public final String strDelegacion;
        public final String strMunicipio;
        public final int iIndex;

        /**
         * Parameters come location then address, the reverse of the field order, so callers must
         * pass them in this order.
         */
        public PropertyItem(int iIndex, String strUrl, String strReference, String strLocation, String strAddress,
                            String strDelegacion, String strMunicipio) {
            this.iIndex = iIndex;
            this.strUrl = strUrl;
            this.strReference = strReference;
            this.strAddress = strAddress;
            this.strLocation = strLocation;
            this.strDelegacion = strDelegacion;
            this.strMunicipio = strMunicipio;
        }
    }

    /**
     * Reads the number saved by setCookiesINE; 0 before any call.
     */
    static public int GetLastQuery() {
        return m_iLastQuery;
    }
    static public boolean IsSetCookiesINE() {
        return m_bCookiesINE;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase starts before any activity builds its FirebaseRemoteConfig
        FirebaseApp.initializeApp(this);
    }

    public static AIService getAIService() {
        return mAIService;
    }

    public static List<MessageListAdapter.BaseMessage> getMessageList() {
        return mMessageList;
    }

    public static String getRespuestaClave() {
        return m_respuestaClave;
    }

    static public SSLSocketFactory getSSLSocketFactoryAuxINE() {
        return m_sslSocketFactoryAuxINE;
    }

    /**
     * Bits 4 to 7 of the id pick the slot: 0x23 masks to 0x23, shifts to 2 and gives slot 1; 0xF5
     * gives slot 14, the last. Bits above 7 are masked off, and ids whose bits 4 to 7 are zero
     * give -1 and throw ArrayIndexOutOfBoundsException.
     */
    public static boolean isLogged(int svcID) {
        int iSvc =  ((svcID & 0x00FF) >>> 4) - 1;               // Matriz empieza en 0.

        return m_LoggedServices[iSvc];
    }
    public static void setAIService(AIService aiService) {
        mAIService = aiService;
    }

    /**
     * Sets the flag and the query number in one call; IsSetCookiesINE and GetLastQuery read them
     * back.
     */
    static public void setCookiesINE(boolean bCookiesINE, int iNumQuery) {
        m_bCookiesINE = bCookiesINE;
        m_iLastQuery = iNumQuery;
    }

    /**
     * Same bit mapping as isLogged, so a flag written here for 0x21 is read back by isLogged for
     * 0x2F too, since both map to slot 1.
     */
    public static void setLoggedService(int svcID, boolean bVal){
        int iSvc =  ((svcID & 0x00FF) >>> 4) - 1;               // Matriz empieza en 0.

        m_LoggedServices[iSvc]=bVal;
    }

    public static void setMessagesList(List<MessageListAdapter.BaseMessage> messageList) {
        mMessageList = messageList;
    }

    public static void setRespuestaClave(String respuestaClave ) {
        m_respuestaClave = respuestaClave;
    }

    static public void setSSLSocketFactoryAuxINE(SSLSocketFactory socketFactory) {
        m_sslSocketFactoryAuxINE = socketFactory;
    }

    /**
     * Instance method, but it empties the static map shared by every caller.
     */
    public void ClearHttpClients() {
        m_httpClients.clear();
    }

    public int getAnyoConsulta() {
        return m_anyoconsulta;
    }
    public CANSpecDO getCAN() {
        return selectedCAN;
    }
    public X509Certificate[] getCertificateChain(){
        return mCertChain;
    }
    public String getContactMail(){
        return  m_ContactoSSmail;
    }

    public String getContactTlfFijo(){
        return  m_ContactoSStlfFijo;
    }
    public String getContactTlfMovil(){
        return  m_ContactoSStlfMovil;
    }
    /**
     * Codes outside DATO_CCAA to DATO_MUNI_VAL match no case and return null, as does any field
     * setDataInmueble has not set.
     */
    public String getDataInmueble(int iDato) {
        String strRet = null;

        switch(iDato) {
            case DATO_CCAA:
                strRet = m_comunidad;
                break;

            case DATO_CCAA_VAL:
                strRet = m_comunidad_val;
                break;

            case DATO_PROV:
                strRet = m_provincia;
                break;

            case DATO_PROV_VAL:
                strRet = m_provincia_val;
                break;

            case DATO_MUNI:
                strRet = m_municipio;
                break;

            case DATO_MUNI_VAL:
                strRet = m_municipio_val;
                break;
        }

        return strRet;
    }

    public FileUtils.DeCryptor getDeCryptor(){
        return decryptor;
    }

    public FileUtils.EnCryptor getEnCryptor(){
        return encryptor;
    }

    public WebView getFragmentWebView(){
        return _finalWebView;
    }

    /**
     * Each known service id returns its own slot, which is null until setGlobalWebView stores one;
     * an id with no case returns the MEC client instead of null.
     */
    public WebViewClient getGlobalWebView(int iServiceID) {
        WebViewClient webClientRet;

        switch(iServiceID) {
            case WidgetDNIeMainActivity.SERVICIO_MEC:
                webClientRet = mGlobalWBClientMEC;
                break;

            case WidgetDNIeMainActivity.SERVICIO_AYTO_ZARAGOZA:
                webClientRet = mGlobalWBClientAytoZaragoza;
                break;

            case WidgetDNIeMainActivity.SERVICIO_AYTO_TARRAGONA:
                webClientRet = mGlobalWBClientAytoTarragona;
                break;

            case WidgetDNIeMainActivity.SERVICIO_AYTO_FUENLABRADA:
                webClientRet= mGlobalWBClientAytoFuenla;
                break;

            case WidgetDNIeMainActivity.SERVICIO_AYTO_SABADELL:
                webClientRet= mGlobalWBClientAytoSabadell;
                break;

            case WidgetDNIeMainActivity.SERVICIO_AYTO_MURCIA:
                webClientRet= mGlobalWBClientAytoMurcia;
                break;

            case WidgetDNIeMainActivity.SERVICIO_AYTO:            // Madrid
                webClientRet= mGlobalWBClientAytoMadrid;
                break;

            case WidgetDNIeMainActivity.SERVICIO_AYTO_BARNA:           // Barcelona
                webClientRet= mGlobalWBClientBarna;
                break;

            case WidgetDNIeMainActivity.SERVICIO_INE:
                webClientRet= mGlobalWBClientINE;
                break;

            case WidgetDNIeMainActivity.SERVICIO_DGT:
                webClientRet= mGlobalWBClientDGT;
                break;
            case WidgetDNIeMainActivity.SERVICIO_AEAT:
                webClientRet= mGlobalWBClientAEAT;
                break;

            case WidgetDNIeMainActivity.SERVICIO_SEPE:
                webClientRet= mGlobalWBClientSEPE;
                break;

            case WidgetDNIeMainActivity.SERVICIO_CAMSALUD:            // Camara Salud
                webClientRet= mGlobalWBClientCamSalud;
                break;

            case WidgetDNIeMainActivity.SERVICIO_SANIDAD_COVID:
                webClientRet= mGlobalWBClientCovid;
                break;

            case WidgetDNIeMainActivity.SERVICIO_TUSS:
                webClientRet= mGlobalWBTUSS;
                break;

            case WidgetDNIeMainActivity.SERVICIO_SEGSOCIAL:            // Seguridad Social
                webClientRet= mGlobalWBSegSocial;
                break;

            default:
                webClientRet= mGlobalWBClientMEC;
        }

        return webClientRet;
    }

    public String getInitialUrl(){
        return m_TussInicioUrl;
    }
    public KeyStore getKeyStore() {
        return m_keyStore;
    }
    public String getMatricula(){
        return  m_MatriculaVehic;
    }

    public MrtdCard getMrtdCardInfo() {
        return m_mrtdCardInfo;
    }

    public NavigationView getNavigationView(){
        return navigationView;
    }

    /**
     * For DATA_CERT_SIGNATURE with a stored status but no date, this returns the status and the
     * result_nok_unknown_red string; a type other than the two known ones gets
     * str_revok_status_unknown in both slots. A new two-element array is built on every call.
     */
    public String[] getOCSPStatus(int iTipo) {
        String[] RetStatus=null;

        if (iTipo ==  DATA_CERT_SIGNATURE) {
            RetStatus = new String[2];

            RetStatus[0] = m_certFirmaStatus==null?getString(R.string.result_nok_unknown_red):m_certFirmaStatus;
            RetStatus[1] = m_certFirmaDate==null?getString(R.string.result_nok_unknown_red):m_certFirmaDate;
        }

        if (iTipo ==  DATA_CERT_AUTH) {
            RetStatus = new String[2];

            RetStatus[0] = m_certAuthStatus==null?getString(R.string.result_nok_unknown_red):m_certAuthStatus;
            RetStatus[1] = m_certAuthDate==null?getString(R.string.result_nok_unknown_red):m_certAuthDate;
        }

        //No conocidos
        if (RetStatus==null) {
            RetStatus = new String[2];

            RetStatus[0] = getString(R.string.str_revok_status_unknown);
            RetStatus[1] = getString(R.string.str_revok_status_unknown);
        }

        return RetStatus;
    }

    public PrivateKey getPrivateKey(){
        return mPrivKey;
    }

    public String getSwCertAlias() {
        return m_swAlias;
    }
    public KeyStore getSwCertKeyStore() {
        return m_keyStore;
    }
    public boolean hasTicketSEPE() {
        return ticketSEPE;
    }
    public int getTipoConsulta() {
        return m_tipoconsulta;
    }
    public String getUrl() {
        return m_url;
    }
    /**
     * When m_UserData is set, the stored array itself is returned, so writing into it changes the
     * cached data; the fallback array is new on each call.
     */
    public String[] getUserData(){
        // A login that only reached the widgets (LOGGED) has the name and NIF of SetDataUser
        return m_UserData != null ? m_UserData : new String[]{TorsaNor.finalUser, TorsaNor.finalNif};
    }
    // Numero de afiliacion con la SS
    public String getUserNumAfiliacion (){
        return m_UserNumAfiliacion;
    }
    /**
     * Returns the cached list itself, not a copy; null until the first save with a non-null list.
     */
    public ArrayList<PropertyItem> restoreCatastroSessionProperties(){
        return sessionPropertyItems;
    }

    /**
     * The old list is emptied first, unless it is the list passed in. Anyone holding another old
     * list from restoreCatastroSessionProperties sees it become empty.
     */
    public void saveCatastroSessionProperties(ArrayList<PropertyItem> arrayList){
        if (sessionPropertyItems!=null && sessionPropertyItems!=arrayList)
            sessionPropertyItems.clear();

        // Stores a copy, so later changes to the caller's list do not reach the cache. A null
        // argument keeps the old reference, which the step above has just emptied, so restore then
        // returns an empty list rather than null.
        if (arrayList!=null)
            sessionPropertyItems = new ArrayList<>(arrayList);
    }
    public void setAnyoConsulta(int anyo) {
        m_anyoconsulta = anyo;
    }

    public void setCAN(CANSpecDO can) {
        selectedCAN = can;
    }

    public void setContactData(String sTlfFijo, String sTlfMovil, String sMail) {
        m_ContactoSStlfFijo = sTlfFijo;
        m_ContactoSStlfMovil = sTlfMovil;
        m_ContactoSSmail = sMail;
    }
    /**
     * Stores both references as given; getPrivateKey and getCertificateChain return these same
     * objects.
     */
    public void setData (PrivateKey privk, X509Certificate cc[]){
        mPrivKey=privk;
        mCertChain=cc;
    }

    /**
     * Overwrites all six fields in one call, nulls included.
     */
    public void setDataInmueble(String strSelComunidad, String strSelComunidad_id,
                                String strSelProvincia, String strSelProvincia_id,
                                String strMuniBuscar, String strMuniBuscar_id) {
        m_comunidad=strSelComunidad;
        m_comunidad_val=strSelComunidad_id;
        m_provincia=strSelProvincia;
        m_provincia_val=strSelProvincia_id;
        m_municipio=strMuniBuscar;
        m_municipio_val=strMuniBuscar_id;
    }

    public void setFragmentWebView(WebView fWebView){
        _finalWebView = fWebView;
    }

    /**
     * Unknown ids reach default and change nothing, unlike getGlobalWebView, which falls back to
     * the MEC slot. No SERVICIO_* constant can equal 0 here, since duplicate case labels do not
     * compile.
     */
    public void setGlobalWebView(WebViewClient globalWebClient, int iServiceID){
        switch(iServiceID) {
            case WidgetDNIeMainActivity.SERVICIO_MEC:
                mGlobalWBClientMEC = globalWebClient;
                break;

            case WidgetDNIeMainActivity.SERVICIO_AYTO_ZARAGOZA:
                mGlobalWBClientAytoZaragoza=globalWebClient;
                break;

            case WidgetDNIeMainActivity.SERVICIO_AYTO_TARRAGONA:
                mGlobalWBClientAytoTarragona=globalWebClient;
                break;

            case WidgetDNIeMainActivity.SERVICIO_AYTO_FUENLABRADA:
                mGlobalWBClientAytoFuenla=globalWebClient;
                break;

            case WidgetDNIeMainActivity.SERVICIO_AYTO_SABADELL:
                mGlobalWBClientAytoSabadell=globalWebClient;
                break;

            case WidgetDNIeMainActivity.SERVICIO_AYTO_MURCIA:
                mGlobalWBClientAytoMurcia=globalWebClient;
                break;

            case WidgetDNIeMainActivity.SERVICIO_AYTO:            // Madrid
                mGlobalWBClientAytoMadrid=globalWebClient;
                break;

            case WidgetDNIeMainActivity.SERVICIO_AYTO_BARNA:           // Barcelona
                mGlobalWBClientBarna=globalWebClient;
                break;

            case WidgetDNIeMainActivity.SERVICIO_INE:
                mGlobalWBClientINE=globalWebClient;
                break;

            case WidgetDNIeMainActivity.SERVICIO_DGT:
                mGlobalWBClientDGT=globalWebClient;
                break;
            case WidgetDNIeMainActivity.SERVICIO_AEAT:
                mGlobalWBClientAEAT=globalWebClient;
                break;

            case WidgetDNIeMainActivity.SERVICIO_SEPE:
                mGlobalWBClientSEPE=globalWebClient;
                break;

            case WidgetDNIeMainActivity.SERVICIO_CAMSALUD:            // Camara Salud
                mGlobalWBClientCamSalud=globalWebClient;
                break;

            case WidgetDNIeMainActivity.SERVICIO_SANIDAD_COVID:
                mGlobalWBClientCovid=globalWebClient;
                break;

            case WidgetDNIeMainActivity.SERVICIO_TUSS:
                mGlobalWBTUSS= globalWebClient;
                break;

            case 0:             // Limpia todos los clientes
                // Nulling the parameter is what makes the fall-through below store null in the
                // SEGSOCIAL slot instead of the passed client.
                globalWebClient=null;

                mGlobalWBClientAytoFuenla=null;
                mGlobalWBClientAytoZaragoza=null;
                mGlobalWBClientAytoTarragona=null;
                mGlobalWBClientAytoSabadell=null;
                mGlobalWBClientAytoMurcia=null;
                mGlobalWBClientAytoMadrid=null;
                mGlobalWBClientBarna=null;
                mGlobalWBClientMEC=null;
                mGlobalWBClientINE=null;
                mGlobalWBClientDGT=null;
                mGlobalWBClientAEAT=null;
                mGlobalWBClientSEPE=null;
                mGlobalWBClientCamSalud=null;
                mGlobalWBClientCovid=null;
                mGlobalWBTUSS=null;
                // Sin break: tambien limpia el cliente de Seguridad Social
            case WidgetDNIeMainActivity.SERVICIO_SEGSOCIAL:            // Seguridad Social
                mGlobalWBSegSocial= globalWebClient;
                break;

            default:
                break;
        }
    }

    public void setInitialUrl(String strUrl) {
        m_TussInicioUrl = strUrl;
    }

    public void setKeyStore(KeyStore ks) {
        m_keyStore = ks;
    }
    public void setMatricula(String matricula){
        m_MatriculaVehic = matricula;
    }

    public void setMrtdCardInfo(MrtdCard mrtdInfo) {
        m_mrtdCardInfo = mrtdInfo;
    }

    public void setNavigationView(NavigationView navView){
        navigationView=navView;
    }

    /**
     * Only the two known types are stored; for any other iTipo the call changes nothing.
     */
    public void setOCSPStatus(int iTipo, String strStatus, String strDate) {
        if (iTipo ==  DATA_CERT_SIGNATURE) {

            m_certFirmaStatus = strStatus;
            m_certFirmaDate = strDate;
        }

        if (iTipo == DATA_CERT_AUTH)
        {
            m_certAuthStatus = strStatus;
            m_certAuthDate = strDate;
        }
    }

    /**
     * Marks the cache filled even when both arguments are null, so IsPswdCached then reports true.
     */
    public void setPSWD(FileUtils.EnCryptor enC, FileUtils.DeCryptor deC){
        encryptor = enC;
        decryptor = deC;
        m_bPwdCached = true;
    }

    /**
     * Also raises the static TorsaNor.bSwCertInUse flag, which nothing in this class lowers; the
     * keystore replaces whatever setKeyStore stored, since both write m_keyStore.
     */
    public void setSwKeyStore(String strAlias, KeyStore ks) {
        TorsaNor.bSwCertInUse = true;
        m_swAlias = strAlias;   // Clave usa el alias para identificar certificado
        m_keyStore = ks;
    }

    public void setTicketSEPE(boolean bTicketSEPE) {
        ticketSEPE = bTicketSEPE;
    }

    public void setTipoConsulta(int tipo) {
        m_tipoconsulta = tipo;
    }

    public void setUrl(String strUrl) {
        m_url = strUrl;
    }

    public void setUserData(String strNombre, String strNif){
        // Always replaces the array. Slot 0 (DATA_NOMBRE) holds the name and slot 1 (DATA_DNIE)
        // the NIF.
        m_UserData=new String[2];
        m_UserData[DATA_NOMBRE]=strNombre;
        m_UserData[DATA_DNIE]=strNif;
    }

    public void setUserNumAfiliacion (String strNumAfiliacion) {
        m_UserNumAfiliacion=strNumAfiliacion;
    }

    // Cache de password, numeros de seguridad, etc.. para las diferentes aplicaciones
    private boolean m_bPwdCached = false;
    public boolean IsPswdCached() {return m_bPwdCached;}
    /**
     * Drops both cipher objects and the flag together, so IsPswdCached turns false and the getters
     * return null.
     */
    public void ResetPswdCache() {
        encryptor = null;
        decryptor = null;
        m_bPwdCached = false;
    }
    /**
     * Public, so it can be changed directly as well as through setTicketSEPE; false until set.
     */
    public boolean ticketSEPE = false;
}
