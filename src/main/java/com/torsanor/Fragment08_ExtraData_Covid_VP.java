/*
 * Hosts a three-page ViewPager for step-by-step covid data entry, with three dot images marking
 * the current page. Each onResume resets the covid keys in "com.sp.main_preferences" to empty,
 * false or -1, creates three new page fragments and installs a new adapter. The pager sits in a
 * public static field so the pages can advance it. The adapter calls ShowDots on every
 * finishUpdate so the dots follow the page. onCreateView must have run first, because onResume
 * finds the pager in rootView and ShowDots uses the dot images.
 */
package com.torsanor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class Fragment08_ExtraData_Covid_VP extends Fragment {

    private Context myContext;
    private Fragment fragmentCovid01, fragmentCovid02, fragmentCovid03;
    private ViewGroup rootView;
    /**
     * Static so the page fragments can move the pager. It points at the pager set up by the latest
     * onResume.
     */
    public static ViewPager viewPager;
    private ImageView img1, img2, img3;

    /**
     * Static accessors that the inner adapter uses to fetch the page instances created in
     * onResume.
     */
    public static Fragment getFragmentCovid01(Fragment08_ExtraData_Covid_VP frag) { return frag.fragmentCovid01; }
    public static Fragment getFragmentCovid02(Fragment08_ExtraData_Covid_VP frag) { return frag.fragmentCovid02; }
    public static Fragment getFragmentCovid03(Fragment08_ExtraData_Covid_VP frag) { return frag.fragmentCovid03; }
    public static void refreshDots(Fragment08_ExtraData_Covid_VP frag) {frag.ShowDots(); }

    public Fragment08_ExtraData_Covid_VP() {
    }


    /**
     * Empties all three dots and then fills the one at the current index. For example, with item 1
     * only img2 shows step_full.
     */
    private void ShowDots() {
        int cidx = viewPager.getCurrentItem();
        img1.setBackgroundResource(R.drawable.step_empty);
        img2.setBackgroundResource(R.drawable.step_empty);
        img3.setBackgroundResource(R.drawable.step_empty);

        if (cidx == 0) img1.setBackgroundResource(R.drawable.step_full);
        if (cidx == 1) img2.setBackgroundResource(R.drawable.step_full);
        if (cidx == 2) img3.setBackgroundResource(R.drawable.step_full);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        myContext = context;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Borramos los datos covid guardados en preferencias, para dejar los campos vacios
        SharedPreferences sharedPreferences = myContext.getApplicationContext().getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("setting_fecha_matrimonio", "");
        editor.putString("setting_covid_email", "");
        editor.putString("setting_covid_telefono", "");
        // -1 marks "no region". The first page skips setSelection for negative positions.
        editor.putInt("setting_covid_comunidad", -1);
        editor.putInt("setting_covid_comunidad_value", -1);
        editor.putBoolean("setting_covid_pautacompleta", false);
        editor.putBoolean("setting_covid_send2wallet", false);
        editor.putBoolean("setting_covid_wallet_esp", false);
        editor.putBoolean("setting_covid_wallet_ing", false);
        editor.putString("setting_covid_telefono_wallet", "");
        editor.apply();

        // New instances on every resume, built after the reset above, so the pages read the
        // cleared values.
        fragmentCovid01 = new Fragment08_ExtraData_Covid_VP_01();
        fragmentCovid02 = new Fragment08_ExtraData_Covid_VP_02();
        fragmentCovid03 = new Fragment08_ExtraData_Covid_VP_03();
        try {
            Fragment08_ExtraData_Covid_VP.MyCovidVPAdapter adapter = new Fragment08_ExtraData_Covid_VP.MyCovidVPAdapter(getChildFragmentManager());
            viewPager = (ViewPager) rootView.findViewById(R.id.pager);
            viewPager.setAdapter(adapter);
            // A limit of 3 covers both neighbours of any page, so all three pages stay created
            // while the user swipes.
            viewPager.setOffscreenPageLimit(3);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_v4_extra_data_covid_vp, container, false);

        try {

            Typeface fontTypeBold = Typeface.createFromAsset(myContext.getAssets(),  "fonts/Raleway-ExtraBold.ttf");
            Typeface.createFromAsset(myContext.getAssets(),  "fonts/Raleway-Regular.ttf");

            ((TextView) rootView.findViewById(R.id.covidText1)).setTypeface(fontTypeBold);

            img1 = (ImageView)rootView.findViewById(R.id.dnieCircle1);
            img2 = (ImageView)rootView.findViewById(R.id.dnieCircle2);
            img3 = (ImageView)rootView.findViewById(R.id.dnieCircle3);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }

    public class MyCovidVPAdapter extends FragmentStatePagerAdapter {
        public MyCovidVPAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Runs after the pager finishes adding or removing pages, so the dots are refreshed on
         * each such pass, including after notifyDataSetChanged.
         */
        @Override
        public void finishUpdate(ViewGroup container) {
            refreshDots(Fragment08_ExtraData_Covid_VP.this);
            super.finishUpdate(container);

        }

        @Override
        public Fragment getItem(int index) {
            Fragment item = null;
            switch (index) {
                case 0: item = getFragmentCovid01(Fragment08_ExtraData_Covid_VP.this); break;
                case 1: item = getFragmentCovid02(Fragment08_ExtraData_Covid_VP.this); break;
                case 2: item = getFragmentCovid03(Fragment08_ExtraData_Covid_VP.this); break;
            }
            return item;
        }

        @Override
        public int getCount() { return 3; }
    }

}
