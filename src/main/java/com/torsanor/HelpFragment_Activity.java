/*
 * Runs the same mode-driven help pager as an activity: the mode comes from the launching intent's
 * "intIdHelp" extra, and the pages live in the activity's support fragment manager. The adapter
 * reads the mode through getIdHelp for page count and page choice, and it calls back through
 * refreshDots after each update. ShowDots then highlights the current dot and hides the dots
 * beyond the mode's page count. Unlike HelpFragment_00MainFragment, mode 1 here places
 * Info3_widgets second and Info4_pdfs last.
 */
package com.torsanor;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class HelpFragment_Activity extends FragmentActivity {

    private ViewPager mPager;
    /**
     * Help mode, set in onCreate before the adapter is created; getCount and getItem read it on
     * every call.
     */
    private int idHelp;

    /**
     * Indicator dots in page order: img1 marks position 0 and img5 marks position 4.
     */
    private ImageView img1;
    private ImageView img2;
    private ImageView img3;
    private ImageView img4;
    private ImageView img5;

    /**
     * Static accessor that the inner adapter uses to read this activity's current mode.
     */
    public static int getIdHelp(HelpFragment_Activity activity) { return activity.idHelp; }

    /**
     * Gives the adapter access to the private ShowDots.
     */
    public static void refreshDots(HelpFragment_Activity activity) {
        activity.ShowDots();
    }

    /**
     * Inner class, so the adapter reads the mode of the activity that created it.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {

        private MyPagerAdapter(FragmentManager fm) {
            super(fm); }

        // Refresh the page indicator dots after each page update.
        @Override
        public void finishUpdate(ViewGroup container) {
            // Runs on each finishUpdate, so the dots follow the page the user swipes to.
            refreshDots(HelpFragment_Activity.this);
            super.finishUpdate(container);
        }

        @Override
        public int getCount() {

            // Defaults to 5, so a mode outside 2 to 4 gets five pages; mode 3 or 4 gives 2.
            int pCount = 5;
            if (getIdHelp(HelpFragment_Activity.this) == 1) { pCount = 5; }
            else if (getIdHelp(HelpFragment_Activity.this) == 2) { pCount = 3; }
            else if (getIdHelp(HelpFragment_Activity.this) == 3 || getIdHelp(HelpFragment_Activity.this) == 4) { pCount = 2; }

            return pCount;
        }

        @Override
        public Fragment getItem(int position) {

            // Stays null for any mode and position pair not listed below.
            Fragment infoFragm = null;

            if (getIdHelp(HelpFragment_Activity.this) == 1) {

                // Mode 1 order: Info1_main, Info3_widgets, Info2_servs, Info5_logunico,
                // Info4_pdfs.
                if (position == 0) { infoFragm = HelpFragment_Info1_main.newInstance("FirstFragment, Instance 1"); }
                else if (position == 1) { infoFragm = HelpFragment_Info3_widgets.newInstance("SecondFragment, Instance 3"); }
                else if (position == 2) { infoFragm = HelpFragment_Info2_servs.newInstance("ThirdFragment, Instance 2"); }
                else if (position == 3) { infoFragm = HelpFragment_Info5_logunico.newInstance("FifthFragment, Instance 5"); }
                else if (position == 4) { infoFragm = HelpFragment_Info4_pdfs.newInstance("FourthFragment, Instance 4"); }
            }

            else if (getIdHelp(HelpFragment_Activity.this) == 2) {

                // Mode 2 order: Info5_logunico, Info2_servs, Info3_widgets.
                if (position == 0) { infoFragm = HelpFragment_Info5_logunico.newInstance("FifthFragment, Instance 5"); }
                else if (position == 1) { infoFragm = HelpFragment_Info2_servs.newInstance("ThirdFragment, Instance 2"); }
                else if (position == 2) { infoFragm = HelpFragment_Info3_widgets.newInstance("SecondFragment, Instance 3"); }
            }
            else if (getIdHelp(HelpFragment_Activity.this) == 3) {

                // Mode 3 order: Info4_pdfs, then Info3_widgets.
                if (position == 0) { infoFragm = HelpFragment_Info4_pdfs.newInstance("FourthFragment, Instance 4"); }
                else if (position == 1) { infoFragm = HelpFragment_Info3_widgets.newInstance("SecondFragment, Instance 3"); }
            }

            else if (getIdHelp(HelpFragment_Activity.this) == 4) {
                // Mode 4 order: Info6_asistente, then Info2_servs.
                if (position == 0) {infoFragm = HelpFragment_Info6_asistente.newInstance("FirstFragment, Instance 1"); }
                else if (position == 1) {infoFragm = HelpFragment_Info2_servs.newInstance("ThirdFragment, Instance 2"); }
            }

            return infoFragm;
        }
    }

    /**
     * Resets all dots to unselected, then a switch marks the dot for the current item; an item
     * above 4 leaves every dot unselected. Example: mode 3 on page 0 selects dot 1, keeps dot 2
     * unselected, and hides dots 3 to 5.
     */
    private void ShowDots() {

        int mGetCurrentItem = mPager.getCurrentItem();

        img1.setBackgroundResource (R.drawable.help_circle2_blue_unselected);
        img2.setBackgroundResource (R.drawable.help_circle2_blue_unselected);
        img3.setBackgroundResource (R.drawable.help_circle2_blue_unselected);
        img4.setBackgroundResource (R.drawable.help_circle2_blue_unselected);
        img5.setBackgroundResource (R.drawable.help_circle2_blue_unselected);

        switch (mGetCurrentItem) {

            case 0:
                img1.setBackgroundResource (R.drawable.help_circle2_blue); break;
            case 1:
                img2.setBackgroundResource (R.drawable.help_circle2_blue); break;
            case 2:
                img3.setBackgroundResource (R.drawable.help_circle2_blue); break;
            case 3:
                img4.setBackgroundResource (R.drawable.help_circle2_blue); break;
            case 4:
                img5.setBackgroundResource (R.drawable.help_circle2_blue);
        }

        // Any mode other than 2, 3 or 4, mode 1 included, shows all five dots.
        if (getIdHelp(HelpFragment_Activity.this) != 2 && getIdHelp(HelpFragment_Activity.this) != 3 && getIdHelp(HelpFragment_Activity.this) != 4) {

            img1.setVisibility(View.VISIBLE);
            img2.setVisibility(View.VISIBLE);
            img3.setVisibility(View.VISIBLE);
            img4.setVisibility(View.VISIBLE);
            img5.setVisibility(View.VISIBLE);

            return;
        }
        // Three pages, so dots 4 and 5 are removed from the layout.
        if (getIdHelp(HelpFragment_Activity.this) == 2) {

            img1.setVisibility(View.VISIBLE);
            img2.setVisibility(View.VISIBLE);
            img3.setVisibility(View.VISIBLE);
            img4.setVisibility(View.GONE);
            img5.setVisibility(View.GONE);

            return;
        }
        // Two pages, so only dots 1 and 2 remain.
        if ((getIdHelp(HelpFragment_Activity.this) == 3) || (getIdHelp(HelpFragment_Activity.this) == 4)) {

            img1.setVisibility(View.VISIBLE);
            img2.setVisibility(View.VISIBLE);
            img3.setVisibility(View.GONE);
            img4.setVisibility(View.GONE);
            img5.setVisibility(View.GONE);

            return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // 1 is kept when the intent has no extras or its extras lack "intIdHelp".
        idHelp = 1; // default.

        // requestWindowFeature has to be called before setContentView, which is why it comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_help_main);

        Bundle extras = getIntent().getExtras();
        if (extras != null) { idHelp = extras.getInt("intIdHelp", 1); }

        mPager = (ViewPager) findViewById(R.id.viewPager);
        // The adapter is built after the extra is read, so its first getCount already sees the
        // requested mode.
        mPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));

        // Looked up after the adapter is set; ShowDots needs all five once the pager updates.
        img1 = (ImageView) findViewById(R.id.helpCircle1);
        img2 = (ImageView) findViewById(R.id.helpCircle2);
        img3 = (ImageView) findViewById(R.id.helpCircle3);
        img4 = (ImageView) findViewById(R.id.helpCircle4);
        img5 = (ImageView) findViewById(R.id.helpCircle5);
    }
}
