/*
 * Shows an error result screen from up to four text values passed in the fragment arguments.
 * onCreate copies the values into fields, and onCreateView inflates the layout, applies two
 * typefaces, blanks the activity toolbar title and writes three of the values into the
 * even-numbered text views. onAttach must run first, because the context it keeps is used for the
 * assets and the string resources.
 */
package com.torsanor;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

public class Fragment04_ExceptionResultExtended extends Fragment {

    private Context         myContext;
    private String          sErrorReceived = null;
    private String          sRevocationReason = null;
    private String          sRevocationDescr = null;
    private String          sRevocationDate = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        myContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments all four fields stay null, and the resource fallbacks in onCreateView
        // are shown instead.
        if (getArguments() != null)
        {
            sErrorReceived = getArguments().getString("ErrorReceived");
            sRevocationDate = getArguments().getString("RevocationDate");
            // The value under the RevocationStatus key goes into sRevocationDescr.
            sRevocationDescr = getArguments().getString("RevocationStatus");
            sRevocationReason = getArguments().getString("RevocationReason");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.paso04_exceptionresult_extended, container, false);

        // Both typefaces are read from the app assets each time the view is created. Odd-numbered
        // text views get the bold face and even-numbered ones the regular face.
        final Typeface tfBold = Typeface.createFromAsset(myContext.getAssets(),"fonts/Raleway-ExtraBold.ttf");
        final Typeface tfLight = Typeface.createFromAsset(myContext.getAssets(),"fonts/Raleway-Regular.ttf");

        try
        {
            ((TextView) rootView.findViewById(R.id.CriticalExceptionText1)).setTypeface(tfBold);
            ((TextView) rootView.findViewById(R.id.CriticalExceptionText2)).setTypeface(tfLight);
            ((TextView) rootView.findViewById(R.id.CriticalExceptionText3)).setTypeface(tfBold);
            ((TextView) rootView.findViewById(R.id.CriticalExceptionText4)).setTypeface(tfLight);
            ((TextView) rootView.findViewById(R.id.CriticalExceptionText5)).setTypeface(tfBold);
            ((TextView) rootView.findViewById(R.id.CriticalExceptionText6)).setTypeface(tfLight);

            //Single toolbar
            Toolbar tb = getActivity().findViewById(R.id.toolbar);
            // The title is set to a single space. The null check covers activity layouts that have
            // no toolbar view.
            if (tb != null) {
                tb.setTitle(" ");
            }
        }
        catch( Exception e)
        {
            // A failure while styling the views or finding the toolbar is only printed, so the
            // texts are still filled and the view is still returned.
            e.printStackTrace();
        }

        // Each missing value is replaced by a string resource and written back into its field, so
        // a later recreation of the view reuses it. The reason and the description share the same
        // fallback text.
        if (sErrorReceived == null) sErrorReceived = myContext.getString(R.string.result_nok_description);
        if (sRevocationDate == null) sRevocationDate = myContext.getString(R.string.result_nok_unknown_red);
        if (sRevocationReason == null) sRevocationReason = myContext.getString(R.string.result_nok_cert_unchecked);
        if (sRevocationDescr == null) sRevocationDescr = myContext.getString(R.string.result_nok_cert_unchecked);

        ((TextView) rootView.findViewById(R.id.CriticalExceptionText2)).setText(sErrorReceived);
        ((TextView) rootView.findViewById(R.id.CriticalExceptionText4)).setText(sRevocationReason);
        ((TextView) rootView.findViewById(R.id.CriticalExceptionText6)).setText(sRevocationDate);

        return rootView;
    }

}
