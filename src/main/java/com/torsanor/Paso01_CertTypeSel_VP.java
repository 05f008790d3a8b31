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

import app.listeners.BackStackClickListener;

import de.tsenger.androsmex.data.CANSpecDO;

/*
 * Vista de selección del tipo de certificado.
 * Actua como container del View Pager
 *
 */

public class Paso01_CertTypeSel_VP extends androidx.fragment.app.Fragment  {

    /**
     * Static and shared by every instance, so the value outlives this fragment.
     */
    public static boolean _bSelectedPhisicalStore = false; //Se ha seleccionado almacen físico
    private ViewGroup rootView; //Para adjuntar el arrowBackButton a la vista (localizarlo dinámicamente)
    private SharedPreferences sharedPreferences;
    private Context myContext;
    /**
     * Static, so it points to the pager of the most recently created view while that view exists.
     * onResume and ShowDots read it through this shared field.
     */
    public static ViewPager mPager; //Viewpager principal
    private CertTypePagerAdapter myPagerAdapter;
    private ImageView img1,img2,img3; //Imagenes para los puntitos de estado

    private Fragment fragmentCertTypeSel; //Listado con las opciones de certificado
    private Fragment fragmentDNIeSelection; //Elección de almacén físico o lector NFC
    private Fragment fragmentPIN; //Introducción de PIN

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for onCreateView, which needs it for preferences, assets and the application
        // object.
        this.myContext=context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(R.layout.vp_cert_selection_00, container, false);

        // New instances are built on every onCreateView. The adapter returns exactly these
        // objects, so fields set on them are visible here.
        fragmentCertTypeSel = new Fragment00_01CertTypeSel();
        fragmentDNIeSelection = new Fragment00_02DNIeSelection();
        fragmentPIN = new Fragment00_03InsertPwd();

        sharedPreferences = myContext.getApplicationContext().getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE);
        sharedPreferences.getBoolean("enable_remembercan", true);

        //Recuperamos una posible CANSpecDO
        if (sharedPreferences.getString("mydniecan","").isEmpty())
        {
            CANSpecDO cansd = ((MyAppWidgetDNIe) myContext.getApplicationContext()).getCAN(); //Solo se hace para ver si se ha leído un dnie y se ha memorizado la CAN en MyAppWidgetDNIe
            if (cansd!=null) {
                //Se ha encontrado una CANSpecDO
                cansd.getCanNumber();
            }
        }

        img1 = (ImageView) rootView.findViewById(R.id.dnieCircle1);
        img2 = (ImageView) rootView.findViewById(R.id.dnieCircle2);
        img3 = (ImageView) rootView.findViewById(R.id.dnieCircle3);

        Typeface typeface = Typeface.createFromAsset(myContext.getAssets(),"fonts/Raleway-ExtraBold.ttf");
        TextView tv;
        tv=rootView.findViewById(R.id.descrtext0);tv.setTypeface(typeface); //Cambiamos el tipo de fuente
        ImageView ivBackArrowButton = (ImageView) rootView.findViewById(R.id.arrowBackButton); //Asociamos la flecha hacia atrás
        ivBackArrowButton.setOnClickListener(new BackStackClickListener(this));

        myPagerAdapter = new CertTypePagerAdapter(getChildFragmentManager());
        mPager = rootView.findViewById(R.id.pager);
        mPager.setAdapter(myPagerAdapter);
        // With only 3 pages, a limit of 3 keeps every page alive whichever one is shown.
        mPager.setOffscreenPageLimit(3); //Número de páginas a ser retenidas en memoria para evitar reinicializar Fragementos

        return rootView;
    }

    /*Adaptador del pager*/
    public class CertTypePagerAdapter extends FragmentStatePagerAdapter {
        public CertTypePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions must stay in step with getCount() (3). Any other position returns null.
            if (position==0) return getFragmentCertTypeSel(Paso01_CertTypeSel_VP.this);
            else if (position==1) return getFragmentDNIeSelection(Paso01_CertTypeSel_VP.this);
            else if (position==2) return getFragmentPIN(Paso01_CertTypeSel_VP.this);
            else return null;
        }
        @Override public int getCount() {
            return 3;
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            // Runs after every page change or update, so the dots follow the current page. It
            // needs the img fields and mPager, which only exist after onCreateView.
            refreshDots(Paso01_CertTypeSel_VP.this);
            super.finishUpdate(container);
        }
    }

    /*Getters y refresco de puntitos*/
    public static Fragment getFragmentCertTypeSel(Paso01_CertTypeSel_VP fragment) {
        return fragment.fragmentCertTypeSel;
    }
    public static Fragment getFragmentDNIeSelection(Paso01_CertTypeSel_VP fragment) {
        return fragment.fragmentDNIeSelection;
    }
    public static Fragment getFragmentPIN(Paso01_CertTypeSel_VP fragment) {
        return fragment.fragmentPIN;
    }
    public static void refreshDots(Paso01_CertTypeSel_VP fragment) {
        fragment.ShowDots();
    }
    private void ShowDots() {
        // Every dot is reset first, then only the current one is highlighted. A page outside 0..2
        // would leave all dots unselected.
        int iPage=mPager.getCurrentItem();
        img1.setBackgroundResource(R.drawable.help_circle2_blue_unselected);
        img2.setBackgroundResource(R.drawable.help_circle2_blue_unselected);
        img3.setBackgroundResource(R.drawable.help_circle2_blue_unselected);
        if (iPage==0) img1.setBackgroundResource(R.drawable.help_circle2_blue);
        if (iPage==1) img2.setBackgroundResource(R.drawable.help_circle2_blue);
        if (iPage==2) img3.setBackgroundResource(R.drawable.help_circle2_blue);
    }

    @Override
    public void onResume() {
        super.onResume();
        // If no user is logged in, coming back to this screen restarts the flow at the certificate
        // type list.
        if (TorsaNor.IsUserLoggedIn()==false) this.mPager.setCurrentItem(0); //Reiniciamos el pager a la página 0
    }

    @Override
    public void onDestroyView() {
        // Solo se suelta el pager si sigue siendo el de esta vista
        if (mPager != null && mPager.getAdapter() == myPagerAdapter) mPager = null;
        super.onDestroyView();
    }
}
