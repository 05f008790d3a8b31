/*
 * Shows a result screen whose second text line carries a message passed in the fragment arguments
 * under "ErrorReceived", or a string resource when none is given. onCreate reads the argument into
 * a static field. onCreateView applies two asset fonts, blanks the activity toolbar title, writes
 * the message and registers a back handler. That handler checks the third navigation menu item,
 * runs the services menu action and pops the back stack. onResume turns off NFC reader mode on the
 * host activity.
 */
package com.torsanor;

import android.content.Context;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

public class Fragment10_SuccessfulResult extends Fragment {

    private ViewGroup rootView;
    /**
     * Host context saved in onAttach; onCreateView and onResume use it for assets, strings and the
     * NFC adapter, so both rely on onAttach having run first.
     */
    private Context myContext;
    private static String sMsgReceived;

    public Fragment10_SuccessfulResult() { }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        myContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        sMsgReceived = null;
        if (getArguments() != null) {
            // sMsgReceived is static, so one value is shared by every instance of this class; it
            // is cleared above so an earlier message is not shown again.
            sMsgReceived = getArguments().getString("ErrorReceived"); }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        OnBackPressedCallback callback;

        rootView = (ViewGroup) inflater.inflate(R.layout.paso06_successfulresult, container, false);
        // ExtraBold goes to the first result text and Regular to the second.
        Typeface rfont  = Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-ExtraBold.ttf");
        Typeface rfont1 = Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-Regular.ttf");
        // Font and toolbar setup is best effort: any exception is printed and the view is still
        // built.
        try {
            ((TextView) rootView.findViewById(R.id.SuccessResultText1)).setTypeface(rfont);
            ((TextView) rootView.findViewById(R.id.SuccessResultText2)).setTypeface(rfont1);

            Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            if (toolbar != null) { toolbar.setTitle(" "); }
        }
        catch (Exception e) { e.printStackTrace(); }

        // Null means there were no arguments or no "ErrorReceived" string, so the default success
        // description is shown.
        if (sMsgReceived == null) { sMsgReceived = myContext.getString(R.string.result_ok_description); }
        ((TextView) rootView.findViewById(R.id.SuccessResultText2)).setText(sMsgReceived);

        // On back, select the services entry in the navigation menu and pop the back stack.
        callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

                NavigationView navigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
                // Index 2 is the third menu item, counted from zero.
                navigationView.getMenu().getItem(2).setChecked(true);
                navigationView.getMenu().performIdentifierAction(R.id.nav_servicios_main, 0);

                // The pop is immediate, so the back stack has changed before the handler returns.
                getActivity().getSupportFragmentManager().popBackStackImmediate();

            }
        };
        // Tied to this fragment's view, so the handler stops intercepting back once the view is
        // destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);

        return rootView;
    }

    @Override
    public void onResume() {

        super.onResume();

        try {
            // getDefaultAdapter gives null on devices without NFC; reader mode is turned off only
            // on an enabled adapter, and any failure is printed and ignored.
            NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(myContext);
            if (mNfcAdapter != null && mNfcAdapter.isEnabled()) { mNfcAdapter.disableReaderMode(getActivity()); }
        }
        catch (Exception e) { e.printStackTrace(); }
    }

}
