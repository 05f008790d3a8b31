/*
 * Help page that inflates its layout and styles six text views with two asset typefaces,
 * alternating ExtraBold and Regular. newInstance passes its text through the arguments bundle
 * under "msg", and onCreateView does the styling each time the view is created.
 */
package com.torsanor;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class HelpFragment_Info2_servs extends Fragment {

    public HelpFragment_Info2_servs() { }

    /**
     * Creates a new instance of the fragment with the given message stored in its arguments.
     */
    public static HelpFragment_Info2_servs newInstance(String text) {

        HelpFragment_Info2_servs f = new HelpFragment_Info2_servs();
        Bundle b = new Bundle();
        // Stored in the arguments bundle so the value survives the fragment being recreated by the
        // framework through the empty constructor.
        b.putString("msg", text);

        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_help_main2_servs, container, false);

        // Any exception while loading fonts or finding views is printed, and the inflated layout
        // is still returned.
        try {
            Context ctx = getContext(); Typeface rfont = Typeface.createFromAsset(ctx.getAssets(), "fonts/Raleway-ExtraBold.ttf");
                                        Typeface rfont1 = Typeface.createFromAsset(ctx.getAssets(), "fonts/Raleway-Regular.ttf");

            ((TextView) rootView.findViewById(R.id.help_TEXT)) .setTypeface(rfont);
            ((TextView) rootView.findViewById(R.id.help_TEXT2)).setTypeface(rfont1);
            ((TextView) rootView.findViewById(R.id.help_TEXT3)).setTypeface(rfont);
            ((TextView) rootView.findViewById(R.id.help_TEXT4)).setTypeface(rfont1);
            ((TextView) rootView.findViewById(R.id.help_TEXT5)).setTypeface(rfont);
            ((TextView) rootView.findViewById(R.id.help_TEXT6)).setTypeface(rfont1);
        }
        catch (Exception e) { e.printStackTrace(); }

        return rootView;
    }

}
