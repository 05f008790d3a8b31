/*
 * Shows a settings screen whose switches are stored as booleans in the "com.sp.main_preferences"
 * file and copied into public static flags. onAttach keeps the Context. onCreateView then calls
 * LoadEnabledServices to read the flags and rebuild the service list, sets fonts on the labels,
 * fills the ListView through LoginUnicoAdapter and wires the toggles. Each toggle gets a numeric
 * view id, and Execute_autoLogin uses that id to choose the preference key and static flag to
 * update, so the ids set here and in the adapter must match its cases. Switching the main login
 * toggle also greys or shows the service list and broadcasts a request to TorsaNor_big and
 * TorsaNor_small.
 */
package com.torsanor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Must be attached before onCreateView runs, because building the view reads preferences, fonts
 * and the inflater through the Context saved in onAttach.
 */
public class v4FragmentConfiguration extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Always null; used as the inflate root in getView, so each row is inflated with no parent and
     * the row root's layout parameters are not resolved against one.
     */
    private final ViewGroup nullView = null;
    /**
     * Rows shown by the adapter, in display order. LoadEnabledServices empties and refills it, so
     * a second onCreateView does not add duplicate rows.
     */
    private final List<WidgetDNIeMainActivity.ServiceItem> serviceList = new ArrayList<>();
    private String mParam1;
    private String mParam2;
    /**
     * Set in onAttach and used for every preference, font asset and inflater lookup in this class.
     */
    private Context myContext;
    private ViewGroup rootView;
    /**
     * Assigned in LoadEnabledServices and later used by Execute_autoLogin, so saving a toggle
     * works only after the view has been created.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Both typefaces are loaded in onCreateView; fontType is also read by the adapter when it
     * builds rows.
     */
    private Typeface fontTypeBold;
    private Typeface fontType;

    /**
     * Static, so every instance shares the flags and other classes in the process can read them.
     * LoadEnabledServices loads them from preferences, and Execute_autoLogin updates a flag
     * together with its stored value.
     */
    public static boolean bEnableBARNA, bEnableMADR, bEnableZaragoza, bEnableTarragona, bEnableFuenla, bEnableSabadell, bEnableINE, bEnableMEC, bEnableMURCIA, bEnableTUSS, bEnableDGT, bEnableAEAT, bEnableJUST, bEnableLOGINUNICO, bEnableREMEMBERPROFILE, bEnableREMEMBERFAQS, bEnableREMEMBERCAN, bEnableSEGS, bEnableCATA,bEnableCAMS, bEnableCovid, bEnableMICA, bEnableSEPE, bEnableVOICEONOFF, bEnableLECTURADNIE;

    /**
     * Reads each flag, using the default in each call when the key was never written, then
     * rebuilds serviceList. For example, on a first run nothing is stored, so the three remember
     * flags and voice come up true and every service flag false.
     */
    private void LoadEnabledServices()
    {
        sharedPreferences=myContext.getApplicationContext().getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE);

        bEnableREMEMBERPROFILE =sharedPreferences.getBoolean("enable_rememberprofile",true);
        bEnableREMEMBERFAQS =sharedPreferences.getBoolean("enable_rememberfaqs",true);
        bEnableREMEMBERCAN =sharedPreferences.getBoolean("enable_remembercan",true);

        // The login toggle defaults to off, so on a first run onCreateView starts with the service
        // list disabled and covered by the shadow view.
        bEnableLOGINUNICO=sharedPreferences.getBoolean("enable_loginunico",false);
        bEnableVOICEONOFF=sharedPreferences.getBoolean("enable_voiceonoff",true);

        bEnableSEGS =sharedPreferences.getBoolean("enable_segs",false);
        bEnableTUSS =sharedPreferences.getBoolean("enable_tuss",false);
        bEnableCATA =sharedPreferences.getBoolean("enable_cata",false);
        bEnableSEPE =sharedPreferences.getBoolean("enable_sepe",false);
        bEnableCAMS =sharedPreferences.getBoolean("enable_cams",false);
        bEnableCovid =sharedPreferences.getBoolean("enable_covid",false);
        bEnableDGT =sharedPreferences.getBoolean("enable_dgt",false);
        bEnableMICA =sharedPreferences.getBoolean("enable_mica",false);
        bEnableAEAT =sharedPreferences.getBoolean("enable_aeat",false);
        bEnableJUST =sharedPreferences.getBoolean("enable_just",false);
        bEnableMADR =sharedPreferences.getBoolean("enable_madr",false);
        bEnableMURCIA =sharedPreferences.getBoolean("enable_murc",false);
        bEnableINE =sharedPreferences.getBoolean("enable_ine",false);
        // These six flags are not read from storage: each load sets them to false, whatever
        // Execute_autoLogin saved under their keys.
        bEnableMEC=false;
        bEnableBARNA=false;
        bEnableTarragona=false;
        bEnableSabadell=false;
        bEnableZaragoza=false;
        bEnableFuenla=false;

        bEnableLECTURADNIE=sharedPreferences.getBoolean("enable_lect",false);

        // Each ServiceItem pairs a numeric id with a label. getView switches on the id to choose
        // the icon and flag, and it gives the same id to the row toggle so Execute_autoLogin can
        // find the key. Twelve items are added here, in the order they appear.
        serviceList.clear();
        serviceList.add(new WidgetDNIeMainActivity.ServiceItem(32, getString(R.string.service_segsocial)));
        serviceList.add(new WidgetDNIeMainActivity.ServiceItem(16, getString(R.string.service_tuss)));
        serviceList.add(new WidgetDNIeMainActivity.ServiceItem(48, getString(R.string.service_catastro)));
        serviceList.add(new WidgetDNIeMainActivity.ServiceItem(160, getString(R.string.service_sepe)));
        serviceList.add(new WidgetDNIeMainActivity.ServiceItem(80, getString(R.string.service_sanidad)));
        serviceList.add(new WidgetDNIeMainActivity.ServiceItem(1520, getString(R.string.service_sanidad_covid_min)));
        serviceList.add(new WidgetDNIeMainActivity.ServiceItem(96, getString(R.string.service_dgt)));
        serviceList.add(new WidgetDNIeMainActivity.ServiceItem(112, getString(R.string.service_micarpeta)));
        serviceList.add(new WidgetDNIeMainActivity.ServiceItem(144, getString(R.string.service_aeat)));
        serviceList.add(new WidgetDNIeMainActivity.ServiceItem(128, getString(R.string.service_justicia_ext)));
        serviceList.add(new WidgetDNIeMainActivity.ServiceItem(64, getString(R.string.service_ayuntamiento)));
        serviceList.add(new WidgetDNIeMainActivity.ServiceItem(176, getString(R.string.service_ine)));
    }

    /**
     * The framework recreates fragments through this no-argument constructor, so state has to come
     * from the arguments bundle, not from constructor parameters.
     */
    public v4FragmentConfiguration() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment v4FragmentConfiguration.
     */
    public static v4FragmentConfiguration newInstance(String param1, String param2) {
        v4FragmentConfiguration fragment = new v4FragmentConfiguration();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // Arguments survive when the framework recreates the fragment, and onCreate reads them
        // back into mParam1 and mParam2.
        fragment.setArguments(args);
        return fragment;
    }

    // The toggle's view id selects which setting is stored
    public void Execute_autoLogin(View v)
    {
        // Precondition: v is a ToggleButton whose id was set in onCreateView or getView, and
        // sharedPreferences has been assigned by LoadEnabledServices. The checked state after the
        // click is the new value. For example, unchecking the row toggle with id 32 sets
        // bEnableSEGS to false and stores false under "enable_segs".
        SharedPreferences.Editor editor=sharedPreferences.edit();
        boolean newval=((ToggleButton)v).isChecked();
        String desc=null;
        // Each case sets the static flag at once, so readers in the same process see the change
        // before the background save finishes.
        switch (v.getId())
        {
            case 16:
            {
                desc="enable_tuss";
                bEnableTUSS=newval;
            }break;
            case 48:
            {
                desc="enable_cata";
                bEnableCATA=newval;
            }break;
            case 64:
            {
                desc="enable_madr";
                bEnableMADR=newval;
            }break;
            case 176:
            {
                desc="enable_ine";
                bEnableINE=newval;
            }break;
            case 192:
            {
                desc="enable_bar";
                bEnableBARNA=newval;
            }break;
            case 80:
            {
                desc="enable_cams";
                bEnableCAMS=newval;
            }break;
            case 1520:
            {
                desc="enable_covid";
                bEnableCovid=newval;
            }break;
            case 96:
            {
                desc="enable_dgt";
                bEnableDGT=newval;
            }break;
            case 144:
            {
                desc="enable_aeat";
                bEnableAEAT=newval;
            }break;
            case 112:
            {
                desc="enable_mica";
                bEnableMICA=newval;
            }break;
            case 128:
            {
                desc="enable_just";
                bEnableJUST=newval;
            }break;
            case 160:
            {
                desc="enable_sepe";
                bEnableSEPE=newval;
            }break;
            case 32:
            {
                desc="enable_segs";
                bEnableSEGS=newval;
            }break;
            // The ids from 65520 upward belong to the general toggles wired in onCreateView, not
            // to rows of the service list.
            case 65520:
            {
                desc="enable_loginunico";
                bEnableLOGINUNICO=newval;
            }break;
            case 224:
            {
                desc="enable_lect";
                bEnableLECTURADNIE=newval;
            }break;
            case 208:
            {
                desc="enable_mec";
                bEnableMEC=newval;
            }break;
            case 65528:
            {
                desc="enable_voiceonoff";
                bEnableVOICEONOFF=newval;
            }break;
            case 65525:
            {
                desc="enable_remembercan";  bEnableREMEMBERCAN=newval;
            }break;
            case 65529:
            {
                desc="enable_rememberprofile";  bEnableREMEMBERPROFILE=newval;
            }break;
            case 65526:
            {
                desc="enable_rememberfaqs"; bEnableREMEMBERFAQS=newval;
            }break;
            default:
                break;
        }
        // apply() updates the in-memory preferences immediately and writes to disk in the
        // background, so the click handler does not wait on storage.
        editor.putBoolean(desc, newval);
        editor.apply();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for LoadEnabledServices, font loading and the adapter; onCreateView depends on this
        // having run first.
        myContext=context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only when the fragment was built through newInstance. With the bare
        // constructor, both parameters stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_v4_config, container, false);

        // Must run before the adapter is built and the toggles are checked, because both read
        // serviceList and the static flags this call fills.
        LoadEnabledServices();

        // The font assets are loaded again on each onCreateView. Titles get the bold face, and
        // descriptions and button labels get the regular one.
        this.fontTypeBold = Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-ExtraBold.ttf");
        this.fontType = Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-Regular.ttf");

        // Every id looked up here must exist in fragment_v4_config. Otherwise findViewById returns
        // null and the setTypeface call throws.
        TextView txt=(TextView)rootView.findViewById(R.id.descrtext0);
        txt.setTypeface(fontTypeBold);
        txt=(TextView)rootView.findViewById(R.id.main_mantenerperfil_txt);
        txt.setTypeface(fontTypeBold);
        txt=(TextView)rootView.findViewById(R.id.main_mantenerperfil_btn);
        txt.setTypeface(fontType);
        txt = (TextView) rootView.findViewById(R.id.main_mantenerperfil_desc);
        txt.setTypeface(fontType);

        txt=(TextView)rootView.findViewById(R.id.main_darkmode_txt);
        txt.setTypeface(fontTypeBold);
        txt=(TextView)rootView.findViewById(R.id.main_darkmode_descr);
        txt.setTypeface(fontType);
        txt=(TextView)rootView.findViewById(R.id.main_darkmode_btn);
        txt.setTypeface(fontType);

        txt=(TextView)rootView.findViewById(R.id.main_mantenerfaqs_txt);
        txt.setTypeface(fontTypeBold);
        txt=(TextView)rootView.findViewById(R.id.main_mantenerfaqs_btn);
        txt.setTypeface(fontType);
        txt=(TextView)rootView.findViewById(R.id.main_mantenerfaqs_descr);
        txt.setTypeface(fontType);

        txt=(TextView)rootView.findViewById(R.id.main_mantenercan_txt);
        txt.setTypeface(fontTypeBold);
        txt=(TextView)rootView.findViewById(R.id.main_mantenercan_btn);
        txt.setTypeface(fontType);
        txt=(TextView)rootView.findViewById(R.id.main_mantenercan_descr);
        txt.setTypeface(fontType);

        txt=(TextView)rootView.findViewById(R.id.main_voiceonoff_btn);
        txt.setTypeface(fontType);
        txt=(TextView)rootView.findViewById(R.id.main_voiceonoff_descr);
        txt.setTypeface(fontType);
        txt=(TextView)rootView.findViewById(R.id.main_voiceonoff_txt);
        txt.setTypeface(fontTypeBold);

        txt=(TextView)rootView.findViewById(R.id.main_loginunico_txt);
        txt.setTypeface(fontTypeBold);
        txt = (TextView) rootView.findViewById(R.id.main_loginunico_descr);
        txt.setTypeface(fontType);

        TextView txtA = (TextView) rootView.findViewById(R.id.subact_title);
        txtA.setTypeface(fontTypeBold);
        txtA = (TextView) rootView.findViewById(R.id.subact_description);
        txtA.setTypeface(fontType);

        txtA = (TextView) rootView.findViewById(R.id.subact_title1);
        txtA.setTypeface(fontTypeBold);
        txtA = (TextView) rootView.findViewById(R.id.subact_description1);
        txtA.setTypeface(fontType);


        txtA = (TextView) rootView.findViewById(R.id.descrtextfnmt);
        txtA.setTypeface(fontTypeBold);

        txtA = (TextView) rootView.findViewById(R.id.subact_title2);
        txtA.setTypeface(fontTypeBold);
        txtA = (TextView) rootView.findViewById(R.id.subact_title3);
        txtA.setTypeface(fontTypeBold);
        txtA = (TextView) rootView.findViewById(R.id.subact_title4);
        txtA.setTypeface(fontTypeBold);


        // Bind to resource and instantiate
        LoginUnicoAdapter myItemAdapter = new LoginUnicoAdapter(myContext, serviceList);
        // Bind to our new adapter.

        ListView listV = (ListView) rootView.findViewById(R.id.loginUnicoList2);
        listV.setAdapter(myItemAdapter);
        // Clicks on the list as a whole are turned off; settings change only through the toggles
        // inside each row.
        listV.setClickable(false);

        // The ids set below are the keys Execute_autoLogin switches on
        ToggleButton toggle = rootView.findViewById(R.id.main_mantenerperfil_btn);
        // Setting this id replaces the layout id, so after this line the button can no longer be
        // found by R.id.main_mantenerperfil_btn. Execute_autoLogin maps 65529 to
        // "enable_rememberprofile".
        toggle.setId(65529);
        toggle.setChecked(bEnableREMEMBERPROFILE);
        // These four toggles only save their value; clicking them changes no other view.
        toggle.setOnClickListener(this::Execute_autoLogin);

        toggle=rootView.findViewById(R.id.main_mantenerfaqs_btn);
        toggle.setId(65526);
        toggle.setChecked(bEnableREMEMBERFAQS);
        toggle.setOnClickListener(this::Execute_autoLogin);

        toggle=rootView.findViewById(R.id.main_mantenercan_btn);
        toggle.setId(65525);
        toggle.setChecked(bEnableREMEMBERCAN);
        toggle.setOnClickListener(this::Execute_autoLogin);

        toggle=rootView.findViewById(R.id.main_voiceonoff_btn);
        toggle.setId(65528);
        toggle.setChecked(bEnableVOICEONOFF);
        toggle.setOnClickListener(this::Execute_autoLogin);

        // On first display only the enabled state and the shadow overlay are set. The click
        // handler below also changes the list's visibility.
        if (bEnableLOGINUNICO) {
            rootView.findViewById(R.id.main_loginunico_services).setEnabled(true);
            rootView.findViewById(R.id.main_loginunico_shadow).setVisibility(View.GONE);
        } else {//grisar los servicios
            rootView.findViewById(R.id.main_loginunico_services).setEnabled(false);
            rootView.findViewById(R.id.main_loginunico_shadow).setVisibility(View.VISIBLE);
        }

        //Add toggle behaviour
        final ToggleButton loginUnicoButton = rootView.findViewById(R.id.main_loginunico_btn);
        // 65520 is the case in Execute_autoLogin that stores "enable_loginunico"; the listener
        // reaches it by passing this button through.
        loginUnicoButton.setId(65520);
        loginUnicoButton.setChecked(bEnableLOGINUNICO);
        loginUnicoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button has already flipped its checked state when onClick runs, so isChecked
                // returns the new value.
                if (loginUnicoButton.isChecked()) {
                    rootView.findViewById(R.id.main_loginunico_services).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.main_loginunico_services).setEnabled(true);
                    rootView.findViewById(R.id.main_loginunico_shadow).setVisibility(View.GONE);
                } else {
                    rootView.findViewById(R.id.main_loginunico_services).setVisibility(View.INVISIBLE);
                    rootView.findViewById(R.id.main_loginunico_services).setEnabled(false);
                    rootView.findViewById(R.id.main_loginunico_shadow).setVisibility(View.VISIBLE);
                }
                // view is loginUnicoButton, so this saves the new value under id 65520 before the
                // broadcasts go out.
                Execute_autoLogin(view);
                // Explicit intents with the same action go to both receiver classes, so each one
                // is told about the change.
                Intent updateIntentBig = new Intent(myContext, TorsaNor_big.class);
                updateIntentBig.setAction(TorsaNor.LOGINUNICO__REQUEST);
                myContext.sendBroadcast(updateIntentBig);

                Intent updateIntentSmall = new Intent(myContext, TorsaNor_small.class);
                updateIntentSmall.setAction(TorsaNor.LOGINUNICO__REQUEST);
                myContext.sendBroadcast(updateIntentSmall);
            }
        });
        return rootView;
    }

    /**
     * Builds one row per ServiceItem with an icon, a label and a toggle. The toggle's id and
     * checked state come from the item's id and the matching static flag.
     */
    public class LoginUnicoAdapter extends ArrayAdapter<WidgetDNIeMainActivity.ServiceItem> {

        private final LayoutInflater vi;
        private final List<WidgetDNIeMainActivity.ServiceItem> myItems;

        private LoginUnicoAdapter(Context myContext, List<WidgetDNIeMainActivity.ServiceItem> items) {
            // Resource 0 is passed because getView inflates its own layout and never uses the
            // ArrayAdapter's default row view.
            super(myContext, 0, items);
            myItems = items;
            // The inflater is taken from the Context given here and used for every row.
            this.vi=(LayoutInflater)myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A null item skips all row building, and the method returns convertView exactly as it
            // was passed in.
            WidgetDNIeMainActivity.ServiceItem ServiceItem = myItems.get(position);
            if (ServiceItem != null) {
                // always inflates a fresh row instead of reusing convertView
                convertView = vi.inflate(R.layout.list_loginunico_service, nullView);

                ImageView image = convertView.findViewById(R.id.list_service_image);
                TextView tt1 = convertView.findViewById(R.id.list_service_text);
                ToggleButton toggleB = convertView.findViewById(R.id.list_service_btn);


                // For example, an item with id 144 gets the aeat icon, toggle id 144 and the
                // checked state of bEnableAEAT. An id with no case keeps the image and toggle id
                // from the row layout.
                switch (ServiceItem.id) {

                        case 32: {
                            image.setImageResource(R.drawable.servicio_3d_segsocial_color);
                            toggleB.setId(32);
                            toggleB.setChecked(bEnableSEGS);
                        }
                        break;
                        case 80: {
                            image.setImageResource(R.drawable.servicio_3d_camsalud_color);
                            toggleB.setId(80);
                            toggleB.setChecked(bEnableCAMS);
                        }
                        break;
                        case 1520: {
                            image.setImageResource(R.drawable.servicio_3d_sanidadcovid);
                            toggleB.setId(1520);
                            toggleB.setChecked(bEnableCovid);
                        }
                        break;
                        case 16:
                        {
                            image.setImageResource(R.drawable.servicio_3d_tuss_color);
                            toggleB.setId(16);
                            toggleB.setChecked(bEnableTUSS);
                        }
                            break;
                        case 192:
                        {
                            image.setImageResource(R.drawable.servicio_3d_aytobarna);
                            toggleB.setId(192);
                            toggleB.setChecked(bEnableBARNA);
                        }
                         break;
                    case 208:
                    {
                        image.setImageResource(R.drawable.servicio_3d_mec);
                        toggleB.setId(208);
                        toggleB.setChecked(bEnableMEC);
                    }
                    break;
                        case 48:
                        {
                            image.setImageResource(R.drawable.servicio_3d_catastro_color);
                            toggleB.setId(48);
                            toggleB.setChecked(bEnableCATA);
                        }
                          break;
                    case 96:
                    {
                        image.setImageResource(R.drawable.servicio_3d_dgt_color);
                        toggleB.setId(96);
                        toggleB.setChecked(bEnableDGT);
                    }
                    break;
                    case 240:
                    {
                        image.setImageResource(R.drawable.servicio_3d_murcia);
                        toggleB.setId(240);
                        toggleB.setChecked(bEnableMURCIA);
                    }break;
                        case 64:
                        {
                            image.setImageResource(R.drawable.servicio_3d_madrid_color);
                            toggleB.setId(64);
                            toggleB.setChecked(bEnableMADR);
                        }break;
                    case 496:
                    {
                        image.setImageResource(R.drawable.servicio_3d_tarragona);
                        toggleB.setId(496);
                        toggleB.setChecked(bEnableTarragona);
                    }break;
                    case 752:
                    {
                        image.setImageResource(R.drawable.servicio_3d_sabadell);
                        toggleB.setId(752);
                        toggleB.setChecked(bEnableSabadell);
                    }break;
                    case 1008:
                    {
                        image.setImageResource(R.drawable.servicio_3d_zaragoza);
                        toggleB.setId(1008);
                        toggleB.setChecked(bEnableZaragoza);
                    }break;
                    case 1264:
                    {
                        image.setImageResource(R.drawable.servicio_3d_fuenlabrada);
                        toggleB.setId(1264);
                        toggleB.setChecked(bEnableFuenla);
                    }break;
                        case 176:
                        {
                            image.setImageResource(R.drawable.servicio_3d_ine);
                            toggleB.setId(176);
                            toggleB.setChecked(bEnableINE);
                        }break;
                        case 144:
                        {
                            image.setImageResource(R.drawable.servicio_3d_aeat_color);
                            toggleB.setId(144);
                            toggleB.setChecked(bEnableAEAT);
                        }
                          break;
                        case 128:
                        {
                            image.setImageResource(R.drawable.servicio_3d_justicia_color);
                            toggleB.setId(128);
                            toggleB.setChecked(bEnableJUST);
                        }
                          break;
                        case 160:
                        {
                            image.setImageResource(R.drawable.servicio_3d_sepe_color);
                            toggleB.setId(160);
                            toggleB.setChecked(bEnableSEPE);
                        }
                         break;
                        case 112:
                        {
                            image.setImageResource(R.drawable.servicio_3d_micarpeta_color);
                            toggleB.setId(112);
                            toggleB.setChecked(bEnableMICA);
                        }
                          break;

                }
                // tt1 is null-checked here, but image and toggleB are used without a check above,
                // so the row layout must contain both views.
                if (tt1!= null)
                    {
                        tt1.setText(ServiceItem.descr);
                        tt1.setTypeface(fontType);
                    }

            }
            // The returned row is always the view inflated above for a non-null item, so the list
            // never reuses an old row.
            return convertView;
        }
    }


}
