/*
 * Shows a confirmation screen with two image buttons: accept asks the hosting
 * WidgetDNIeMainActivity to run its logout option, and cancel removes this fragment in a
 * transaction. onCreateView styles the texts with two asset typefaces and blanks the activity
 * toolbar title. onCreate reads an optional ErrorReceived argument into sErrorReceived.
 */
package com.torsanor;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class Fragment09_Confirmation extends Fragment {

	private String sErrorReceived=null;    
	private Context myContext;
	private ViewGroup rootView;
	
	/*
	 * onAttach
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Kept so onCreateView can load assets; onAttach runs first.
		myContext = context;
	}

	/*
	 * onCreate 
	 * Reads the ErrorReceived argument, if any
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are optional; without them sErrorReceived stays null.
		if (getArguments() != null) {
	        sErrorReceived = getArguments().getString("ErrorReceived");
	    }
	}

	/*
	 * onCreateView
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			                 Bundle savedInstanceState) {   
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_v4_confirm_dlg, container, false);
		// Unlike the view lookups below, these asset loads are not wrapped, so a failure here
		// propagates out of onCreateView.
		Typeface tf = Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-ExtraBold.ttf");
		Typeface fontType = Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-Regular.ttf"); 		
		
		// Load fontType and remove Title
		try {
			TextView tv;
			tv = (TextView)rootView.findViewById(R.id.maintext_1); tv.setTypeface(tf);
			tv = (TextView)rootView.findViewById(R.id.textview); tv.setTypeface(fontType);
			Toolbar toolbar = (Toolbar)getActivity().findViewById(R.id.toolbar);
    		// A missing toolbar is skipped; otherwise the title becomes a single space.
    		if (toolbar!=null) toolbar.setTitle(" ");
		} catch (Exception e) {
			e.printStackTrace();		        	
		}		
		
		// Set Confirm Exit   
		final ImageView btnAceptar = (ImageView)rootView.findViewById(R.id.butConfirmAceptar);
		btnAceptar.setOnClickListener(new View.OnClickListener() {
		    	@Override
				public void onClick(View view) {
		    		// The cast requires the host activity to be a WidgetDNIeMainActivity, and null
		    		// is passed as the option's argument.
		    		WidgetDNIeMainActivity mainActivity = (WidgetDNIeMainActivity)getActivity();
		    		mainActivity.ExecuteOption_LOGOUT(null);
		    	}
		});
		
		// Set Cancel Exit
		final ImageView btnCancelar = (ImageView)rootView.findViewById(R.id.butConfirmCancelar);
		btnCancelar.setOnClickListener(new View.OnClickListener() {
		    @Override
			public void onClick(View view) {
		    	FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
		    	FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
		    	// Removes only this fragment. commit schedules the transaction rather than running
		    	// it at once, and no back stack entry is added.
		    	mFragmentTransaction.remove(Fragment09_Confirmation.this);
		    	mFragmentTransaction.commit();
		    }
		});	
		return rootView;
	}
}
