/*
 * Hosts a swipeable help pager whose pages depend on a mode number read from the "intIdHelp"
 * argument, with five indicator dots below it. The inner adapter asks the enclosing fragment for
 * that mode to decide the page count and which help page sits at each position. After every pager
 * update it calls back into the fragment to repaint the dots. Mode 1 has five pages, mode 2 three,
 * and modes 3 and 4 two each. onCreate sets the mode before onCreateView builds the adapter, and
 * ShowDots reads the pager and all five dot views, so these must be assigned before the pager
 * first updates.
 */
package com.torsanor;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class HelpFragment_00MainFragment extends Fragment {

    private Context myContext;
    /**
     * Help mode that selects page count, page order and visible dots; it stays 1 unless the
     * arguments give another value.
     */
    private int idHelp = 1;

    private ViewPager mPager;
    private ViewGroup rootView;

    /**
     * Indicator dots in page order: img1 marks position 0 and img5 marks position 4.
     */
    private ImageView img1;
    private ImageView img2;
    private ImageView img3;
    private ImageView img4;
    private ImageView img5;

    public HelpFragment_00MainFragment() { }

    /**
     * Static accessor the inner adapter uses to read the mode of the fragment that owns it, at
     * call time rather than once.
     */
    public static int getIdHelp(HelpFragment_00MainFragment fragment) { return fragment.idHelp; }

    /**
     * Lets the adapter repaint the indicator through the private ShowDots.
     */
    public static void refreshDots(HelpFragment_00MainFragment fragment) {
        fragment.ShowDots();
    }

    /**
     * Inner, not static, so each adapter is bound to one fragment instance and follows that
     * instance's mode.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {
        private MyPagerAdapter(FragmentManager fm) {
            super(fm); }

        // Refresh the page indicator dots after each page update.
        @Override
        public void finishUpdate(ViewGroup container) {
            // Runs on each finishUpdate, so the highlighted dot follows the page the user swipes
            // to.
            refreshDots(HelpFragment_00MainFragment.this);
            super.finishUpdate(container);
        }

        @Override public int getCount() {

            // Starts at 5, so any mode not matched below also gets five pages; for example mode 2
            // yields 3 and mode 4 yields 2.
            int pCout = 5;
            if (getIdHelp(HelpFragment_00MainFragment.this) == 1) { pCout = 5; }
            else if (getIdHelp(HelpFragment_00MainFragment.this) == 2) { pCout = 3; }
            else if (getIdHelp(HelpFragment_00MainFragment.this) == 3 || getIdHelp(HelpFragment_00MainFragment.this) == 4) { pCout = 2; }

            return pCout;
        }

        @Override public Fragment getItem(int position) {

            // Stays null for any mode and position pair not listed below.
            Fragment infoFragm = null;

            if (getIdHelp(HelpFragment_00MainFragment.this) == 1) {

                // Mode 1 order: Info1_main, Info2_servs, Info5_logunico, Info4_pdfs,
                // Info3_widgets; each factory stores its text under "msg".
                if (position == 0) { infoFragm = HelpFragment_Info1_main.newInstance("FirstFragment, Instance 1"); }
                else if (position == 1) { infoFragm = HelpFragment_Info2_servs.newInstance("ThirdFragment, Instance 2"); }
                else if (position == 2) { infoFragm = HelpFragment_Info5_logunico.newInstance("FifthFragment, Instance 5"); }
                else if (position == 3) { infoFragm = HelpFragment_Info4_pdfs.newInstance("FourthFragment, Instance 4"); }
                else if (position == 4) { infoFragm = HelpFragment_Info3_widgets.newInstance("SecondFragment, Instance 3"); }
            }

            else if (getIdHelp(HelpFragment_00MainFragment.this) == 2) {

                // Mode 2 order: Info5_logunico, Info2_servs, Info3_widgets.
                if (position == 0) { infoFragm = HelpFragment_Info5_logunico.newInstance("FifthFragment, Instance 5"); }
                else if (position == 1) { infoFragm = HelpFragment_Info2_servs.newInstance("ThirdFragment, Instance 2"); }
                else if (position == 2) { infoFragm = HelpFragment_Info3_widgets.newInstance("SecondFragment, Instance 3"); }
            }

            else if (getIdHelp(HelpFragment_00MainFragment.this) == 3) {

                // Mode 3 order: Info4_pdfs, then Info3_widgets.
                if (position == 0) { infoFragm = HelpFragment_Info4_pdfs.newInstance("FourthFragment, Instance 4"); }
                else if (position == 1) { infoFragm = HelpFragment_Info3_widgets.newInstance("SecondFragment, Instance 3"); }
            }

            else if (getIdHelp(HelpFragment_00MainFragment.this) == 4) {

                // Mode 4 order: Info6_asistente, then Info2_servs.
                if (position == 0) { infoFragm = HelpFragment_Info6_asistente.newInstance("FirstFragment, Instance 1"); }
                else if (position == 1) { infoFragm = HelpFragment_Info2_servs.newInstance("ThirdFragment, Instance 2"); }
            }

            return infoFragm;
        }
    }

    /**
     * Resets every dot to the unselected drawable, marks the one at the pager's current item as
     * selected, then hides the dots beyond the mode's page count. Example: mode 2 on page 1 leaves
     * dot 2 selected, dots 1 and 3 unselected, and dots 4 and 5 gone.
     */
    private void ShowDots() {

        int mGetCurrentItem = mPager.getCurrentItem();

        // Reset first so that only one dot stays highlighted after a page change.
        img1.setBackgroundResource (R.drawable.help_circle2_blue_unselected);
        img2.setBackgroundResource (R.drawable.help_circle2_blue_unselected);
        img3.setBackgroundResource (R.drawable.help_circle2_blue_unselected);
        img4.setBackgroundResource (R.drawable.help_circle2_blue_unselected);
        img5.setBackgroundResource (R.drawable.help_circle2_blue_unselected);

        if(mGetCurrentItem == 0){
            img1.setBackgroundResource (R.drawable.help_circle2_blue);}

        if(mGetCurrentItem == 1){
            img2.setBackgroundResource (R.drawable.help_circle2_blue);}

        if(mGetCurrentItem == 2){
            img3.setBackgroundResource (R.drawable.help_circle2_blue);}

        if(mGetCurrentItem == 3){
            img4.setBackgroundResource (R.drawable.help_circle2_blue);}

        if(mGetCurrentItem == 4){
            img5.setBackgroundResource (R.drawable.help_circle2_blue);}

        // Any mode other than 2, 3 or 4, mode 1 included, shows all five dots, matching getCount's
        // default of five pages.
        if (getIdHelp(HelpFragment_00MainFragment.this) != 2 && getIdHelp(HelpFragment_00MainFragment.this) != 3 && getIdHelp(HelpFragment_00MainFragment.this) != 4) {

            img1.setVisibility(View.VISIBLE);
            img2.setVisibility(View.VISIBLE);
            img3.setVisibility(View.VISIBLE);
            img4.setVisibility(View.VISIBLE);
            img5.setVisibility(View.VISIBLE);

            return;
        }
        // Three pages, so only the first three dots are shown.
        if (getIdHelp(HelpFragment_00MainFragment.this) == 2) {

            img1.setVisibility(View.VISIBLE);
            img2.setVisibility(View.VISIBLE);
            img3.setVisibility(View.VISIBLE);

            img4.setVisibility(View.GONE);
            img5.setVisibility(View.GONE);

            return;
        }
        // Two pages, so only the first two dots are shown.
        if ((getIdHelp(HelpFragment_00MainFragment.this) == 3) || (getIdHelp(HelpFragment_00MainFragment.this) == 4)) {

            img1.setVisibility(View.VISIBLE);
            img2.setVisibility(View.VISIBLE);

            img3.setVisibility(View.GONE);
            img4.setVisibility(View.GONE);
            img5.setVisibility(View.GONE);

            return;
        }
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        // Kept for use by later callbacks; only its assignment appears in this class.
        myContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // A missing key keeps idHelp at 1, so the pager shows the mode 1 pages.
            idHelp = getArguments().getInt("intIdHelp", idHelp); }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_help_main, container, false);

        mPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        // The child fragment manager makes this fragment, not the activity, the owner of the help
        // pages.
        mPager.setAdapter(new MyPagerAdapter(getChildFragmentManager()));

        // The dots are looked up after the adapter is set; ShowDots needs them once the pager runs
        // its first update.
        img1 = (ImageView) rootView.findViewById(R.id.helpCircle1);
        img2 = (ImageView) rootView.findViewById(R.id.helpCircle2);
        img3 = (ImageView) rootView.findViewById(R.id.helpCircle3);
        img4 = (ImageView) rootView.findViewById(R.id.helpCircle4);
        img5 = (ImageView) rootView.findViewById(R.id.helpCircle5);

        return rootView;
    }
}
