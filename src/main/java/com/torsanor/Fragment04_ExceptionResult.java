package com.torsanor;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

/**
 * Screen that shows an error message after a failed operation and sends Back to the services page.
 */
public class Fragment04_ExceptionResult extends Fragment {
    private Context myContext;
    private ViewGroup rootView;
    /**
     * The message is kept in the fragment's arguments and copied into this static field whenever
     * the view is built, so each instance shows its own message.
     */
    private static String sErrorReceived= null;

    // Required empty public constructor
    public Fragment04_ExceptionResult() {}
    public static Fragment04_ExceptionResult newInstance(String sERROR) {
        sErrorReceived=sERROR;
        Fragment04_ExceptionResult fragment = new Fragment04_ExceptionResult();
        Bundle args = new Bundle();
        args.putString("ErrorReceived", sERROR);
        fragment.setArguments(args);
        return fragment;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);    myContext=context;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // newInstance stores the message under "ErrorReceived" in the arguments.
        if (getArguments() != null) {sErrorReceived = getArguments().getString("ErrorReceived");}
    }
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.paso04_exceptionresult, container, false);
        Typeface fontTypeBold = Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-ExtraBold.ttf");
        Typeface fontType = Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-Regular.ttf");
        try{
            ((TextView) rootView.findViewById(R.id.CriticalExceptionText1)).setTypeface(fontTypeBold);
            ((TextView) rootView.findViewById(R.id.CriticalExceptionText2)).setTypeface(fontType);
            Toolbar myToolbar = getActivity().findViewById(R.id.toolbar);
            if(myToolbar!=null){myToolbar.setTitle(" ");}
        }catch(Exception ex){ex.printStackTrace();}

        // The message is read again from this instance's arguments; the generic description is
        // used when none was given.
        if (getArguments() != null) {sErrorReceived = getArguments().getString("ErrorReceived");}
        if(sErrorReceived == null){
            sErrorReceived=myContext.getString(R.string.result_nok_description);
        }
        ((TextView)rootView.findViewById(R.id.CriticalExceptionText2)).setText(sErrorReceived);

        // Back first checks menu item 2 and opens the services entry, then pops this screen off
        // the stack. Passing the view as owner removes the callback when the view is destroyed.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                NavigationView navigationView = getActivity().findViewById(R.id.nav_view);
                navigationView.getMenu().getItem(2).setChecked(true);
                navigationView.getMenu().performIdentifierAction(R.id.nav_servicios_main, 0);
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);

        return rootView;
    }
    @Override
    public void onResume() {
        super.onResume();
        try {
            // Devices without NFC return null here. Reader mode is turned off so tag reads from
            // the previous screen stop while the error is shown.
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(myContext);
            if (nfcAdapter != null && nfcAdapter.isEnabled()) {
                nfcAdapter.disableReaderMode(getActivity());
            }
        }catch (Exception ex){ex.printStackTrace();}
    }
}
