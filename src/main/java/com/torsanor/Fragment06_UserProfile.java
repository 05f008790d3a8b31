/*
 * Builds a profile screen from card data held by the application object. It inflates a layout,
 * applies two bundled fonts, and fills the data table from four data groups of that card, but only
 * when a card instance exists and the activity's remember-profile flag is on. Each group is shown
 * inside its own try block, so a failing group shows a toast or an error icon while the others
 * still appear. A click on the delete row clears stored documents and the shared card instance, so
 * the next view creation hides the table.
 */
package com.torsanor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.torsanor.database.CitizenDOStore;
import com.torsanor.jj2000.J2kStreamDecoder;
import com.torsanor.servicios.Servicio_AGE;

import de.tsenger.androsmex.mrtd.DG11;
import de.tsenger.androsmex.mrtd.DG13;
import de.tsenger.androsmex.mrtd.DG1_Dnie;
import de.tsenger.androsmex.mrtd.DG2;

import es.gob.ralmetro.card.CryptoCardException;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Fragment06_UserProfile extends Fragment {
	
	/**
	 * Set in onAttach. onCreateView reads assets and the application object through it, so
	 * attachment must come first.
	 */
	private Context myContext;
	/**
	 * Kept as a field so the delete click listener can hide the table and reset the photo after
	 * onCreateView has returned.
	 */
	private ViewGroup rootView;
	
	/**
	 * Metodo que actualiza la tipografia de los TextViews anidados
	 * @param vg
	 * @param tf
	 */
	private void changeTypeFaceTextviews(ViewGroup vg, Typeface tf) {
	    // Walks the tree depth-first. TextViews, including subclasses, get the font, other
	    // ViewGroups are searched recursively, and plain views are skipped.
	    for (int i = 0; i < vg.getChildCount(); i++) {
	        View child = vg.getChildAt(i);
	        if (child instanceof TextView) {
	        	TextView mtv = ((TextView) child);
	        	mtv.setTypeface(tf);
	        }
	        else if (child instanceof ViewGroup) {
	            changeTypeFaceTextviews((ViewGroup) child, tf);
	        }
	    }
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		myContext = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
					
		// Inflated with attachToRoot false, and the root is returned at the end for the framework
		// to attach.
		this.rootView = (ViewGroup) inflater.inflate(R.layout.fragment_v4_lectura_dnie, container, false);
		Bundle bundleContainer = getArguments(); 
		// Arguments are optional. When they are present, the "ErrorReceived" string goes into the
		// critical-exception text view.
		if (bundleContainer != null){
			String ErrorOnCallLogin = bundleContainer.getString("ErrorReceived");
			TextView text = (TextView) rootView.findViewById(R.id.CriticalExceptionText2);
			text.setText(ErrorOnCallLogin);
		}
		Typeface myTypefaceBold  = Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-ExtraBold.ttf");
	    Typeface myTypefaceNormal = Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-Regular.ttf");
	    // Cambiamos la tipografia a los textview del layout
	    try {
		    ((TextView) rootView.findViewById(R.id.periodText1)).setTypeface(myTypefaceBold);
		    ((TextView) rootView.findViewById(R.id.subact_description)).setTypeface(myTypefaceNormal);
		    ((TextView) rootView.findViewById(R.id.CITIZEN_delete_document)).setTypeface(myTypefaceBold);
		    ((TextView) rootView.findViewById(R.id.descrtextfnmt)).setTypeface(myTypefaceBold);
		    // Only the data table's descendants get the bold font all at once, while the four
		    // named views above are set one by one with mixed weights. An exception here is
		    // printed and stops the font changes that remain.
		    changeTypeFaceTextviews(((ViewGroup) rootView.findViewById(R.id.data_table)), myTypefaceBold);
	    } catch(Exception ew){ew.printStackTrace();}
		
		//Comprobamos que tenemos 'instanceCardDNIe' & 'REMEMBERprofile'
		MrtdCard instanceCardDNIe = ((MyAppWidgetDNIe)myContext.getApplicationContext()).getMrtdCardInfo();		
		// Both conditions must hold to show the table. Otherwise the table is set to GONE and the
		// delete row gets no listener.
		if(instanceCardDNIe != null &&
			WidgetDNIeMainActivity.bEnableREMEMBERPROFILE){
				rootView.findViewById(R.id.data_table).setVisibility(View.VISIBLE);
				// Preparamos objetos...			
				DG1_Dnie tData = null;
				DG2 dg2 = null;
				DG11 dg4 = null;
				DG13 dg13 = null;
			    // The four reads share one try block. If one throws, that group and every later
			    // one stay null and take the null branches below. For example, a failure on group
			    // 2 also leaves groups 11 and 13 null.
			    try{
					tData 	= 	instanceCardDNIe.getDataGroup1(); 
					dg2 	= 	instanceCardDNIe.getDataGroup2();
					dg4 	= 	instanceCardDNIe.getDataGroup11();
					dg13 	= 	instanceCardDNIe.getDataGroup13();
				} catch (CryptoCardException ex) { Toast.makeText(myContext, "Error en la lectura de información MRTD", Toast.LENGTH_LONG).show(); }

		    	// REGISTRO DE DATOS DG-1
				try{
					if(tData != null){
						((TextView)rootView.findViewById(R.id.CITIZEN_data_tab_01)).setText(tData.getName());    
						((TextView)rootView.findViewById(R.id.CITIZEN_data_tab_02)).setText(tData.getSurname()); 
							
						Date myDate;
					    // Expiry arrives as yyMMdd and is rewritten as dd/MM/yyyy, while the birth
					    // date is parsed with the pattern from Servicio_AGE.cardBirthDateFormat. A
					    // parse failure leaves the later fields unset and shows the DG-1 toast.
					    SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd", Locale.US);
					    myDate = formatter.parse(tData.getDateOfExpiry());
					    SimpleDateFormat newFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
					    String fechaCaducidad = newFormat.format(myDate);
					    ((TextView)rootView.findViewById(R.id.CITIZEN_data_tab_03_caducity)).setText(fechaCaducidad);
					    
					    formatter = Servicio_AGE.cardBirthDateFormat();
					    myDate = formatter.parse(tData.getDateOfBirth());
					    newFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
					    String formattedDate = newFormat.format(myDate);
					    ((TextView)rootView.findViewById(R.id.CITIZEN_data_tab_07)).setText(formattedDate);   
					    ((TextView)rootView.findViewById(R.id.CITIZEN_data_tab_09)).setText(tData.getNationality().toUpperCase());
					    
					 } else {
						// Puts the error icon on the first status cell when no group-1 data was
						// read.
						rootView.findViewById(R.id.CITIZEN_data_tab_dg01_status).setBackgroundResource(R.drawable.ico_mk7_error_crop);
					}
					
				} catch (Exception ex4) { Toast.makeText(myContext, "Error en la lectura de DG-1", Toast.LENGTH_LONG).show(); }
				
				// A missing group 2 sets no status icon, so the photo view keeps what the layout
				// gives it.
				if(dg2 != null){
					// LOAD PHOTO PROFILE FROM CARD
					try{
						J2kStreamDecoder decoder = new J2kStreamDecoder();
				    	ImageView mImage = (ImageView) rootView.findViewById(R.id.CITIZEN_circle_face);
			            Bitmap bmp = decoder.decode(new ByteArrayInputStream(dg2.getImageBytes()));
						if(bmp != null){
							int IMAGE_MAX_SIZE = 200;
			                int width = bmp.getWidth();
			                int height = bmp.getHeight();
			                // Scales to a fixed width of 200 and keeps the aspect ratio with
			                // integer division. For example, a 400x500 image gives newHeight
			                // 500*200/400 = 250, so the result is 200x250.
			                int newHeight = (height * IMAGE_MAX_SIZE) / width;
							Bitmap bmpScale = Bitmap.createScaledBitmap(bmp, IMAGE_MAX_SIZE, newHeight, false);
			                bmp = bmpScale;
			                
						} else { 
							// Used when J2kStreamDecoder returns null. A fresh stream over the
							// same bytes goes to BitmapFactory, and that result is not rescaled.
							bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(dg2.getImageBytes()));
						}
						// When both decoders yield null, the noface placeholder is shown.
						if(bmp != null) mImage.setImageBitmap(bmp);
						else mImage.setImageResource(R.drawable.noface);
					} catch (Exception ew2) { Toast.makeText(myContext, "Error en la lectura de DG-2", Toast.LENGTH_LONG).show(); }
				}
				try{
					// In the birth place every "<" becomes " (" and a ")" is added, so "A<B"
					// becomes "A (B)". Address indexes 1, 3 and 2 fill tabs 04, 05 and 06 in that
					// order.
					if(dg4 != null){ // REGISTRO DATOS ADICIONALES DG-11
						((TextView)rootView.findViewById(R.id.CITIZEN_data_tab_08)).setText(dg4.getBirthPlace().replace("<", " (")+")");
						((TextView)rootView.findViewById(R.id.CITIZEN_data_tab_03)).setText(dg4.getPersonalNumber());
						((TextView)rootView.findViewById(R.id.CITIZEN_data_tab_04)).setText(dg4.getAddress(1));
						((TextView)rootView.findViewById(R.id.CITIZEN_data_tab_05)).setText(dg4.getAddress(3));
						((TextView)rootView.findViewById(R.id.CITIZEN_data_tab_06)).setText(dg4.getAddress(2));
					} else {
						rootView.findViewById(R.id.CITIZEN_data_tab_dg02_status).setBackgroundResource(R.drawable.ico_mk7_error_crop);
					}				
				} catch (Exception ex7) { Toast.makeText(myContext, "Error en la lectura de DG-11", Toast.LENGTH_LONG).show(); }
				
				try{// REGISTRO DATOS ADICIONALES DNIe FATHER/MOTHER NAME
					if(dg13 != null){
						rootView.findViewById(R.id.CITIZEN_data_tab_10_title).setVisibility(View.VISIBLE);
						((TextView)rootView.findViewById(R.id.CITIZEN_data_tab_10)).setText(dg13.getFatherName()+" y "+dg13.getMotherName());
						
						// Runs after the DG-1 block. For a document type of exactly "ID", the name
						// and surname from group 13 overwrite those from group 1, with the two
						// surnames joined by a space.
						if(tData != null && tData.getDocType().compareTo("ID")==0){ // FORCE DNIe NAME FROM DG-13
							((TextView)rootView.findViewById(R.id.CITIZEN_data_tab_01)).setText(dg13.getName());
							((TextView)rootView.findViewById(R.id.CITIZEN_data_tab_02)).setText(dg13.getSurName1()+" "+dg13.getSurName2());
						}
					} else {
						 rootView.findViewById(R.id.CITIZEN_data_tab_dg03_status).setBackgroundResource(R.drawable.ico_mk7_error_crop);
					}
				} catch (Exception ex8) { Toast.makeText(myContext, "Error en la lectura de DG-13", Toast.LENGTH_LONG).show(); }
				
		    	//-- Listener onClick();
		    	RelativeLayout mRLDeleteCitizenData = ((RelativeLayout)rootView.findViewById(R.id.rlCITIZEN_delete_document));
				mRLDeleteCitizenData.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {								
							try{								
								CitizenDOStore myDocObj = new CitizenDOStore(getActivity());						
								// deleteAll runs only when the store reports at least one
								// document.
								if(myDocObj.getDBnumDocuments() > 0)	myDocObj.deleteAll(); //	Only delete if we have documents
								
								// Clean 'MrtdInstance' and hide the citizen data
								((MyAppWidgetDNIe)myContext.getApplicationContext()).setMrtdCardInfo(null);
								// With the shared card cleared, a later onCreateView finds it null
								// and hides the table from the start. The current view is reset
								// right away by hiding the table and restoring the placeholder
								// photo.
								rootView.findViewById(R.id.data_table).setVisibility(View.GONE);	
								((ImageView)rootView.findViewById(R.id.CITIZEN_circle_face)).setImageResource(R.drawable.noface);
							} catch (Exception ew){ ew.printStackTrace();}
					}				
				});
		} else rootView.findViewById(R.id.data_table).setVisibility(View.GONE);	
		
		return rootView;
    }		
}
