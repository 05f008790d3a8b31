/*
 * Builds the view of one help page and sets two fonts from the app assets on its text views:
 * ExtraBold on help_TEXT, help_TEXT3, help_TEXT5 and the ids ending in b, and Regular on the rest.
 * Any exception while loading a font or finding a view is caught and printed. The inflated view is
 * still returned, so views after the failing step keep the layout's default typeface.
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

public class HelpFragment_Info6_asistente extends Fragment {

    /**
     * Puts the text into the arguments Bundle under the key "msg"; arguments set this way stay
     * with the fragment when the system recreates it.
     */
    public static HelpFragment_Info6_asistente newInstance(String text) {
        HelpFragment_Info6_asistente f = new HelpFragment_Info6_asistente ();
        Bundle b = new Bundle();
        b.putString("msg", text);
        f.setArguments(b);
        return f;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself; attaching here too would give the view a parent before that add.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_help_main6_asistente, container, false);
        try {
            // getContext() is null when the fragment is not attached, and the NullPointerException
            // from getAssets() then lands in the catch below.
            Context ctx = this.getContext();

            // createFromAsset throws a RuntimeException if the font file is missing, which also
            // skips every setTypeface call below.
            Typeface boldFont = Typeface.createFromAsset(ctx.getAssets(), "fonts/Raleway-ExtraBold.ttf");
            Typeface normalFont = Typeface.createFromAsset(ctx.getAssets(), "fonts/Raleway-Regular.ttf");

            TextView tv = view.findViewById(R.id.help_TEXT);
            tv.setTypeface(boldFont);
            tv = view.findViewById(R.id.help_TEXT2);
            tv.setTypeface(normalFont);
            tv = view.findViewById(R.id.help_TEXT3);
            tv.setTypeface(boldFont);
            tv = view.findViewById(R.id.help_TEXT4);
            tv.setTypeface(normalFont);
            tv = view.findViewById(R.id.help_TEXT5);
            tv.setTypeface(boldFont);
            tv = view.findViewById(R.id.help_TEXT6);
            tv.setTypeface(normalFont);

            // findViewById returns null for an id absent from this layout, and the
            // NullPointerException at setTypeface ends the remaining assignments there.
            tv = view.findViewById(R.id.asistantText3b);
            tv.setTypeface(boldFont);
            tv = view.findViewById(R.id.asistantText3);
            tv.setTypeface(normalFont);
            tv = view.findViewById(R.id.asistantText4b);
            tv.setTypeface(boldFont);
            tv = view.findViewById(R.id.asistantText4);
            tv.setTypeface(normalFont);
            tv = view.findViewById(R.id.asistantText5b);
            tv.setTypeface(boldFont);
            tv = view.findViewById(R.id.asistantText5);
            tv.setTypeface(normalFont);
            tv = view.findViewById(R.id.asistantText6b);
            tv.setTypeface(boldFont);
            tv = view.findViewById(R.id.asistantText6);
            tv.setTypeface(normalFont);
        }catch(Exception ex) {
            ex.printStackTrace();
        }

        // Returned even after a caught failure, so the page still shows, with default fonts
        // wherever an assignment did not run.
        return view;
    }
}
