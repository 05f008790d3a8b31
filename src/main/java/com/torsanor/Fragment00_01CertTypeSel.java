/*
 * Lets the user choose between a physical card and a software certificate held in the Android
 * KeyChain, and handles the software path. onCreateView wires the two option buttons and creates
 * the Handler. onResume dims and disables the card button when the device has no NFC adapter.
 * loadCertificateFromAlias reads the key and chain for a chosen alias and stores the leaf
 * certificate's details. It then hands the key and keystore to the application object and posts
 * one of two navigation runnables on that Handler, so onAttach and onCreateView must have run
 * before it is called.
 */
package com.torsanor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Bundle;
import android.os.Handler;
import android.security.KeyChain;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.listeners.ChooseKeyAliasClickListener;
import app.listeners.ExtraDataNavRunnable;
import app.listeners.PhysicalStoreClickListener;
import app.listeners.ReaderFragmentNavRunnable;

import com.torsanor.database.CertificateDO;
import com.torsanor.database.CertificatesDOStore;

import de.tsenger.androsmex.data.CANSpecDO;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Fragment00_01CertTypeSel extends Fragment {

    private ViewGroup rootView;

    private Context myContext;

    /**
     * Set in onCreateView from the remembered CAN. It is true only when remembering is enabled and
     * that CAN is exactly six characters long.
     */
    private boolean _bSelectedDNIe = false;

    private Handler myHandler;

	public static final int STATE_NONE		= 0;

    /**
     * Runnable que se publica cuando el tipo de consulta requiere datos extra que aún no se han
     * inicializado.
     */
    public final Runnable dnieStepRunnable = new ExtraDataNavRunnable(this);

    /**
     * Runnable que se publica en el resto de casos para pasar al siguiente paso.
     */
    public final Runnable nextStepRunnable = new ReaderFragmentNavRunnable(this);

    /**
     * Carga la clave privada y la cadena de certificados asociadas al alias, guarda el certificado
     * en la base de datos, registra el almacén software en la aplicación y pasa al siguiente paso.
     * @param alias : Nombre simbólico del certificado
     */
	public void  loadCertificateFromAlias(String alias) {
		   KeyStore ks= null;
			try {

				// KeyChain.getPrivateKey and getCertificateChain block and throw when called on
				// the main thread, so this method has to run on a worker thread, such as the one
				// the picker calls back on.
				final PrivateKey key = KeyChain.getPrivateKey(myContext, alias); // null if does not exist
				final X509Certificate[] certificates = KeyChain.getCertificateChain(myContext, alias); // null if does not exist

	            final KeyChainProxy proxyPk = new KeyChainProxy(alias, key, certificates);

	            ks = new KeyChainKeystore (proxyPk, null, "BKS");

	            	// The certificate is read back through the wrapping keystore under the same
	            	// alias. Everything after this, including navigation, happens only when it is
	            	// found.
	            	final X509Certificate cert = (X509Certificate) ks.getCertificate(alias);


	            	if (cert != null) {

	       				Calendar rightNow = Calendar.getInstance();

	                    // HH is the 24-hour field, so 14:05:09 is written as 140509 at the end of
	                    // the string.
	                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.UK);

	                    String strDate = sdf.format(rightNow.getTime());

	        			// Wall-clock milliseconds, stored as a string in the record's _when field
	        			// next to the fourteen-digit formatted date.
	        			long id = System.currentTimeMillis();

	        			// Fields are parsed from the leaf certificate at index 0 of the chain. For
	        			// the subject "CN=A - B C,SURNAME=X Y,GIVENNAME=Z", +10 skips the ten
	        			// characters of "GIVENNAME=". With no comma after it, the value runs to
	        			// the end of the string, giving "Z".
	        			String subject = certificates[0].getSubjectDN().toString();

	        			int idxStart = subject.indexOf("GIVENNAME=");
	                    int idxEnd = subject.indexOf(",", idxStart);
	                    String strName="";
	                    if (idxStart > 0) {
	                    	if (idxEnd < 0) {
	                    		idxEnd = subject.length();
	                    	}
	                    	strName += (subject.substring(idxStart+10, idxEnd));
	                    } else {
	                    	strName = getString(R.string.result_nok_unknown_red);
	                    }

	                    // Same scan for the surname, with +8 skipping "SURNAME=", so the example
	                    // above gives "X Y". A key that is not found stores the localized unknown
	                    // text instead.
	                    idxStart = subject.indexOf("SURNAME=");
	                    idxEnd = subject.indexOf(",", idxStart);
	                    String strSurname="";
	                    if (idxStart > 0) {
	                    	if (idxEnd < 0) {
	                    		idxEnd = subject.length();
	                    	}
	                    	strSurname+= (subject.substring(idxStart+8, idxEnd));
	                    } else {
	                    	strSurname = getString(R.string.result_nok_unknown_red);
	                    }

	                    // The NIF runs from the first " - " after "CN=" (+3 skips " - ") to
	                    // the next comma. For example, "CN=A - B C,O=D" gives "B C".
	                    idxStart = subject.indexOf("CN=");
	                    idxEnd = 0;
	                    String strNif="";
	                    if (idxStart >= 0 && subject.indexOf(" - ", idxStart) >= 0) {
	                    	idxEnd = subject.indexOf(" - ", idxStart);
	                    	idxStart = idxEnd;
	                    	idxEnd = subject.indexOf(",", idxStart);
	                    	strNif= (subject.substring(idxStart+3, idxEnd));
	                    } else {
	                    	strNif = getString(R.string.result_nok_unknown_red);
	                    }


	        			String _when = String.valueOf(id);
	        		    String strNotBefore = certificates[0].getNotBefore().toString();
	        		    String strNotAfter = certificates[0].getNotAfter().toString();
	        		    String strIssuer = certificates[0].getIssuerDN().toString();

	    	            try {
	    	        		// Any existing records are deleted first and num is reset, so the
	    	        		// record saved here is built with index 0. A failure in this block is
	    	        		// only printed: the keystore is still handed over and navigation still
	    	        		// happens.
	    	        		CertificatesDOStore _certificatesDOStore = new CertificatesDOStore(this.getActivity()) ;
	    	        		long num = _certificatesDOStore.getDBnumDocuments();

	    		            if(num>0) {
	    		                _certificatesDOStore.deleteAll();
	    		                num=0;
	    				    }
	    	        		CertificateDO certDO = new CertificateDO((int)num, strDate, _when, strNif, subject, strIssuer, certificates[0].getEncoded());
	    		            _certificatesDOStore.save(certDO);

	                    } catch (Exception e) {
	                    	e.printStackTrace();
	                    }

	            		((MyAppWidgetDNIe)myContext.getApplicationContext()).setSwKeyStore(alias,ks);
	            		// La clave y la cadena que las páginas web piden al certificado de cliente
	            		((MyAppWidgetDNIe)myContext.getApplicationContext()).setData(key, certificates);
	            		// Keeps bits 4 to 15 of the query type and drops the rest. For example,
	            		// 0x10073 & 0xFFF0 = 0x0070, which matches the first case below.
	            		int i = ((MyAppWidgetDNIe)myContext.getApplicationContext()).getTipoConsulta() & 0x00000FFF0 ;

	            		// These three masked values lead to the extra-data step until the shared
	            		// flag reports it initialized. Every other value, and these three once the
	            		// flag is set, go straight to the next step. Both runnables are posted on
	            		// myHandler, so the navigation runs on the thread that created it.
	            		if ((i==0x000070) || (i==0x000080) || (i==0x0005F0)) {
	            			if (!TorsaNor.bSwExtraDataInitialized) {
	            				this.myHandler.post(this.dnieStepRunnable);
	            			} else {
	            				this.myHandler.post(this.nextStepRunnable);
	            			}
	            		} else {
	            			this.myHandler.post(this.nextStepRunnable);
	            		}
	            	}

	            } catch(Exception e) {
	            	// Any failure while reading from the KeyChain (a cancelled picker gives a null
	            	// alias) is shown to the user as a toast with the exception message, on the UI
	            	// thread: the picker calls back on its own.
	            	e.printStackTrace();
	            	this.myHandler.post(() -> Toast.makeText(myContext, e.getMessage(), Toast.LENGTH_SHORT).show());
	            }

	}

	@Override
	public void onAttach(Context context) {
	        super.onAttach(context);
	        // Kept for the later calls that need a Context, including loadCertificateFromAlias,
	        // which reaches the application object through it.
	        this.myContext = context;

	  }

	    @Override
	    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
	                             Bundle savedInstanceState) {

		    //noinspection ConstantConditions,ConstantConditions
		    rootView = (ViewGroup)inflater.inflate(R.layout.vp_cert_selection_01_types, container, false);
		    
		    Activity activity = getActivity();
		    
		    // Without an activity, the already inflated view is discarded and null is returned,
		    // leaving myHandler unset and no button listeners attached.
		    if (activity == null) {
		    	return null;
		    }
			  
			// This is the same preferences file that Fragment00_02DNIeSelection writes "mydniecan"
			// to when a CAN is chosen or its list is emptied.
			SharedPreferences sp = myContext.getApplicationContext().getSharedPreferences("com.sp.main_preferences",Context.MODE_PRIVATE);
			
		    boolean enable_remembercan = sp.getBoolean("enable_remembercan", true);

		    String storedCAN =  (sp.getString("mydniecan", ""));

		    // An empty stored CAN falls back to the one held by the application object, and to an
		    // empty string if that is null.
		    if (storedCAN.equals("")){
				 CANSpecDO testbac  = ((MyAppWidgetDNIe)myContext.getApplicationContext()).getCAN();
				 if (testbac==null) {
					 storedCAN ="";
				 } else {
					 storedCAN =testbac.getCanNumber();
				 }
		    }
		   

		    // Remembering defaults to on when its key is absent. A CAN of "123456" from either
		    // source sets the flag, while "" or a five-character value clears it.
		    _bSelectedDNIe = (enable_remembercan && ((storedCAN!=null) && (storedCAN.length()==6)));

	        Typeface myBoldFont = Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-ExtraBold.ttf");
	        Typeface myFont = Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-Regular.ttf");

        	((TextView) rootView.findViewById(R.id.subact_description)).setTypeface(myBoldFont);
	        ((TextView) rootView.findViewById(R.id.subact_title)).setTypeface(myBoldFont);
	        ((TextView) rootView.findViewById(R.id.subact_title1)).setTypeface(myBoldFont);
	        ((TextView) rootView.findViewById(R.id.subact_title2)).setTypeface(myBoldFont);
	        
	        ((TextView) rootView.findViewById(R.id.subact_description)).setTypeface(myFont);
        	((TextView) rootView.findViewById(R.id.subact_description3)).setTypeface(myFont);
        	((TextView) rootView.findViewById(R.id.subact_description4)).setTypeface(myFont);


			Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
			
			if (toolbar != null) {
				toolbar.setTitle(" ");
			}

    		// Created while onCreateView runs on the main thread, so the runnables that
    		// loadCertificateFromAlias posts from the picker's thread run on the UI thread. A call
    		// made before this line would find myHandler null.
    		myHandler = new Handler();
    		
	        ((LinearLayout) rootView.findViewById(R.id.llbtn_cert_dnie)).setOnClickListener(PhysicalStoreClickListener.INSTANCE);
	        ((LinearLayout) rootView.findViewById(R.id.llbtn_cert_sw)).setOnClickListener(new ChooseKeyAliasClickListener(Fragment00_01CertTypeSel.this));

		    return rootView;
	    }

	    @SuppressWarnings("deprecation")
		@Override
	    public void onResume() {
	        super.onResume();
	    
            // Assumed present unless the adapter is null. If asking for it throws, the value stays
            // true. The check runs again on each resume.
            boolean bNfcAvailable = true;
            try {
            	NfcManager manager = (NfcManager) myContext.getSystemService(Context.NFC_SERVICE);
            	NfcAdapter adapter = manager.getDefaultAdapter();
	            // Sin adaptador NFC el botón del DNIe queda deshabilitado
	            if (adapter == null) {
	            	  bNfcAvailable = false;
	            }
            } catch (Exception e) {
 	            e.printStackTrace();
            }
            
            // With an adapter, the card option is fully opaque and enabled. Without one, its image
            // is dimmed to a quarter of full opacity and the button is neither clickable nor
            // enabled.
            if(bNfcAvailable){
	        	rootView.findViewById(R.id.boton_cert_dnie).setAlpha(1.00f);
	        	rootView.findViewById(R.id.btn_cert_dnie).setClickable(true);
	        	rootView.findViewById(R.id.btn_cert_dnie).setEnabled(true);
			
	        } else {
	        	rootView.findViewById(R.id.boton_cert_dnie).setAlpha(0.25f);
	        	rootView.findViewById(R.id.btn_cert_dnie).setClickable(false);
	        	rootView.findViewById(R.id.btn_cert_dnie).setEnabled(false);
	        }

	    }

	}
