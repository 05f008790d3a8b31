/*
 * Lists the CAN numbers kept in a CANSpecDOStore and lets the user pick, delete or add one. Store
 * records are loaded into listA, and a parallel list of MrtdItem rows mirrors them in the same
 * order for SampleAdapter, so a row's position also indexes listA. Choosing a CAN sets
 * selectedBac, the application object's CAN and "mydniecan" in the shared preferences. It then
 * broadcasts the CAN within the package and turns the pager to its third page. Deleting or adding
 * rebuilds both lists from the store. An empty list while the physical store is chosen triggers
 * the scan menu entry.
 */
package com.torsanor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.util.MiscHelpers;

import com.google.android.material.navigation.NavigationView;

import de.tsenger.androsmex.data.CANSpecDO;
import de.tsenger.androsmex.data.CANSpecDOStore;

import java.util.ArrayList;

public class Fragment00_02DNIeSelection extends Fragment implements OnClickListener {

    /**
     * The chosen CAN, which the row listeners reach through the static accessors. It is cleared
     * when an entry with the same CAN number is deleted.
     */
    private CANSpecDO selectedBac;
    
    private ListView listW;
    private SampleAdapter m_adapter;
    /**
     * Holds the store records in the order they were read, which is the same order as mrtdItems,
     * so one list position indexes both.
     */
    private ArrayAdapter<CANSpecDO> listA;
private ImageButton readNewW;
    private Context myContext;
    private SharedPreferences sharedPreferences;
    private CANSpecDOStore cans;
    private ViewGroup rootView;
    private Typeface fontType;
    /**
     * Always null. It is passed as the inflate root, so rows are built without a parent.
     */
    private final ViewGroup nullView = null;
    /**
     * Backing list of m_adapter. ArrayAdapter works on the list it is given, so clearing the
     * adapter empties this list and refreshAdapter can refill it directly.
     */
    private final ArrayList<MrtdItem> mrtdItems = new ArrayList<MrtdItem>();
    /**
     * Request code that onActivityResult requires before it reads an added CAN.
     */
    public final static int REQ_EDIT_NEW_CAN = 1;

    /**
     * Display-only copy of one record's CAN, holder name and NIF. The constructor takes the name
     * before the NIF.
     */
    public class MrtdItem{
        private final String strCan;
        private final String strNif;
        private final String strName;

        private MrtdItem(String strCan, String strName,String strNif) {
            this.strCan = strCan;
            this.strName = strName;
            this.strNif = strNif;

        }

        public String getNif() {
            return strNif;
        }

        public String getCan() {
            return strCan;
        }

        public String getName() {
            return strName;
        }
    }

    /**
     * Shows each MrtdItem as a row with three labels and attaches that row's selection and delete
     * handlers.
     */
    public class SampleAdapter extends ArrayAdapter<MrtdItem> {
        
        private final ArrayList<MrtdItem> items;
        private final LayoutInflater vi;

        private SampleAdapter(Context context, ArrayList<MrtdItem> values) {
            super(context, 0, values);
            this.items = values;
            vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MrtdItem i = items.get(position);
            
            if ( i != null ) {
                // A new row view is inflated on every call in place of the passed convertView.
                // Labels missing from the layout are skipped.
                convertView = vi.inflate(R.layout.list_mrtd_row_azul, nullView);
                
                final TextView title = convertView.findViewById(R.id.row_title);
                final TextView name = convertView.findViewById(R.id.row_name);
                final TextView nif = convertView.findViewById(R.id.row_nif);

                if(title != null) {
                    title.setText(i.getCan());
                    title.setTypeface(fontType);
                }
                
                if(name != null) {
                    name.setText(i.getName());
                    name.setTypeface(fontType);
                }
                
                if(nif != null) {
                    nif.setText(i.getNif());
                    nif.setTypeface(fontType);
                }

                final LinearLayout datosOpcion = convertView.findViewById(R.id.datosOpcion);
                
                // For CAN 123456, the accessibility description begins "Opcion Menu: CAN 123456
                // NIF", followed by the NIF and name.
                datosOpcion.setContentDescription(MiscHelpers.newStringBuilderFrom("Opcion Menu: CAN ").append(i.getCan()).append(" NIF").append(i.getNif()).append(" NOMBRE: ").append(i.getName()).toString());
                
                datosOpcion.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The tapped view's parent is the row itself. The list maps that row back
                        // to a position, which indexes listA because its order matches the rows.
                        RelativeLayout rL = (RelativeLayout)v.getParent();

                        int position2 = Fragment00_02DNIeSelection.getListWidget(Fragment00_02DNIeSelection.this).getPositionForView(rL);

                        // The selection is published in this order: the field, the application
                        // object, the preferences, and then a broadcast that setPackage limits to
                        // this package.
                        Fragment00_02DNIeSelection.setSelectedBac(Fragment00_02DNIeSelection.this, (CANSpecDO) getListA(Fragment00_02DNIeSelection.this).getItem(position2));

                        datosOpcion.announceForAccessibility(MiscHelpers.newStringBuilderFrom("Seleccionado ").append(((CANSpecDO) getListA(Fragment00_02DNIeSelection.this).getItem(position2)).toString()).append(" ").toString());
                        

                        ((MyAppWidgetDNIe)getMyContext(Fragment00_02DNIeSelection.this).getApplicationContext()).setCAN(Fragment00_02DNIeSelection.getSelectedBac(Fragment00_02DNIeSelection.this));

                        SharedPreferences.Editor editor = Fragment00_02DNIeSelection.getSharedPreferences(Fragment00_02DNIeSelection.this).edit();

                        editor.putString("mydniecan", Fragment00_02DNIeSelection.getSelectedBac(Fragment00_02DNIeSelection.this).getCanNumber());
                        editor.apply();

                        Intent i = new Intent("CANnumber_broadcast_receiver_intent_filter");

                        i.putExtra("new_can_number", Fragment00_02DNIeSelection.getSelectedBac(Fragment00_02DNIeSelection.this).getCanNumber());
                        i.setPackage(Fragment00_02DNIeSelection.getMyContext(Fragment00_02DNIeSelection.this).getPackageName());
                        Fragment00_02DNIeSelection.getMyContext(Fragment00_02DNIeSelection.this).sendBroadcast(i);


                        // The pager is a static field of another class. After its pages are
                        // refreshed and three are kept off-screen, it moves to index 2, the third
                        // page.
                        ViewPager mPager = Paso01_CertTypeSel_VP.mPager ;
                        mPager.getAdapter().notifyDataSetChanged();
                        mPager.setOffscreenPageLimit(3);
                        mPager.setCurrentItem(2);
                    }

                });
                
                ((ImageButton) convertView.findViewById(R.id.Btn_DESTROYENTRY)).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        RelativeLayout rL = (RelativeLayout)v.getParent();

                        int position2 = Fragment00_02DNIeSelection.getListWidget(Fragment00_02DNIeSelection.this).getPositionForView(rL);

                        // When the deleted CAN is the selected one, selectedBac is cleared before
                        // the store changes. TextUtils.equals compares the numbers without failing
                        // on null.
                        CANSpecDO deletedBac = (CANSpecDO) getListA(Fragment00_02DNIeSelection.this).getItem(position2);
                        if (Fragment00_02DNIeSelection.getSelectedBac(Fragment00_02DNIeSelection.this) != null && TextUtils.equals(Fragment00_02DNIeSelection.getSelectedBac(Fragment00_02DNIeSelection.this).getCanNumber(), deletedBac.getCanNumber())) {
                            Fragment00_02DNIeSelection.setSelectedBac(Fragment00_02DNIeSelection.this, null);
                        }
                        deleteCan(Fragment00_02DNIeSelection.this, deletedBac);


                        // Once the last entry is gone, the stored CAN is blanked, so
                        // Fragment00_01CertTypeSel falls back to the application's CAN.
                        if ((getListA(Fragment00_02DNIeSelection.this)!=null) && (getListA(Fragment00_02DNIeSelection.this).getCount()==0)) {
                            SharedPreferences.Editor editor = Fragment00_02DNIeSelection.getSharedPreferences(Fragment00_02DNIeSelection.this).edit();
                            editor.putString("mydniecan", "");
                            editor.apply();
                        }

                    }

                });
                
            }
            
            return convertView;
        }
    }

    @SuppressWarnings("deprecation")
    private void prepareWidgets () {



        readNewW = ((ImageButton) rootView.findViewById(R.id.BtnCAN_NEW));

        readNewW.setOnClickListener(this);





        listW = ((ListView) rootView.findViewById(R.id.canList));
        // Relies on cans already being created in onCreateView, since the list is loaded from it
        // here.
        listA = new ArrayAdapter<CANSpecDO>(myContext, android.R.layout.simple_list_item_1, cans.getAll());
        MrtdItem mrtdItem;
        // Rows are built in store order, and the loop stops at the first null record, so any
        // records after it get no row.
        for(int i=0;i<listA.getCount();i++){
        	CANSpecDO dnieDO  = listA.getItem(i);
        	if (dnieDO!=null) {
        		mrtdItem = new MrtdItem(dnieDO.getCanNumber(),dnieDO.getUserName(),dnieDO.getUserNif());
        		mrtdItems.add(mrtdItem);
        	} else {
        		break;
        	}
        }
        
        m_adapter = new SampleAdapter(myContext, mrtdItems);
        

        listW.setAdapter(m_adapter);
        // A tap on the list item itself publishes the selection in the same steps as the row's
        // datosOpcion listener.
        listW.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Fragment00_02DNIeSelection.setSelectedBac(Fragment00_02DNIeSelection.this, (CANSpecDO) getListA(Fragment00_02DNIeSelection.this).getItem(position));

                ((MyAppWidgetDNIe)getMyContext(Fragment00_02DNIeSelection.this).getApplicationContext()).setCAN(Fragment00_02DNIeSelection.getSelectedBac(Fragment00_02DNIeSelection.this));

                SharedPreferences.Editor editor = Fragment00_02DNIeSelection.getSharedPreferences(Fragment00_02DNIeSelection.this).edit();

                editor.putString("mydniecan", Fragment00_02DNIeSelection.getSelectedBac(Fragment00_02DNIeSelection.this).getCanNumber());
                editor.apply();

                Intent i = new Intent("CANnumber_broadcast_receiver_intent_filter");

                i.putExtra("new_can_number", Fragment00_02DNIeSelection.getSelectedBac(Fragment00_02DNIeSelection.this).getCanNumber());
                i.setPackage(Fragment00_02DNIeSelection.getMyContext(Fragment00_02DNIeSelection.this).getPackageName());
                Fragment00_02DNIeSelection.getMyContext(Fragment00_02DNIeSelection.this).sendBroadcast(i);


                ViewPager mPager = Paso01_CertTypeSel_VP.mPager ;
                mPager.getAdapter().notifyDataSetChanged();
                mPager.setOffscreenPageLimit(3);
                mPager.setCurrentItem(2);
            }
        });




    }
	    
	public static ListView getListWidget(Fragment00_02DNIeSelection frag00_2DNIeSelection) {
		return frag00_2DNIeSelection.listW;
	}

	public static void deleteCan (Fragment00_02DNIeSelection frag00_2DNIeSelection, CANSpecDO selectedBac) {
    	frag00_2DNIeSelection.delete(selectedBac);
		
	}

	/**
	 * Removes the record from the store and rebuilds both lists. Clearing a matching selectedBac
	 * is left to the caller, which does it first.
	 */
	private void delete (CANSpecDO selectedBac) {
        cans.delete(selectedBac);
        this.refreshAdapter();
    }

	/**
	 * Only the new-CAN button is handled. It triggers the drawer menu item nav_preview_scandnie.
	 */
	public void onClick(View v) {

		if(v == this.readNewW){

            ((NavigationView) getActivity().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_preview_scandnie, 0);

		}

	}

    @Override
    public void onAttach(Context context) {
            super.onAttach(context);
            this.myContext = context;

  }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedState) {

        //noinspection ConstantConditions
        rootView = (ViewGroup)inflater.inflate(R.layout.vp_cert_selection_02_dnie, container, false);

	    // para poder usar el getActivity, habrá que reaccionar ante un nulo
	    Activity activity = getActivity();

	    if (activity == null) {
		    return null;
	    }
	
	    Typeface myBoldFont = Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-ExtraBold.ttf");
	    fontType = Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-Regular.ttf");
	
	    ((TextView) rootView.findViewById(R.id.subact_title)).setTypeface(myBoldFont);       
	
	    ((TextView) rootView.findViewById(R.id.subact_description)).setTypeface(fontType);
	    ((TextView) rootView.findViewById(R.id.subact_description2)).setTypeface(fontType);
	    ((TextView) rootView.findViewById(R.id.previousPageText)).setTypeface(fontType);
       
        // The same preferences file that Fragment00_01CertTypeSel reads "mydniecan" from.
        sharedPreferences = myContext.getApplicationContext().getSharedPreferences("com.sp.main_preferences",Context.MODE_PRIVATE);
        
        cans = new CANSpecDOStore(myContext);

        // prepareWidgets needs rootView and cans, and its rows use fontType, so it runs after all
        // three are set.
        prepareWidgets();

	    // With no saved CAN and the physical store chosen, the scan menu item is triggered at
	    // once. onResume repeats this check each time the fragment returns.
	    if ((listA.isEmpty()) && (Paso01_CertTypeSel_VP._bSelectedPhisicalStore)) {
            ((NavigationView) getActivity().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_preview_scandnie, 0);
        }
        
        return rootView;
    }

    @Override
    public void onResume() {

        super.onResume();

        if (listA.isEmpty() && Paso01_CertTypeSel_VP._bSelectedPhisicalStore) {

            ((NavigationView) getActivity().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_preview_scandnie, 0);

        }
    }

    private void refreshAdapter(){

        // Clearing m_adapter also empties mrtdItems, its backing list, so the loop below does not
        // duplicate rows.
        m_adapter.clear();


        // listA is reloaded from the store so its positions keep matching the rebuilt rows.
        listA.clear();

        for(CANSpecDO cdo:cans.getAll()){
            listA.add(cdo);
        }



        MrtdItem mrtdItem;

        if ((listA!=null) && (listA.getCount()!=0)) {
            for(int i=0;i<listA.getCount();i++){
                CANSpecDO dnieDO  = listA.getItem(i);
		        if (dnieDO!=null) {
			        mrtdItem = new MrtdItem(dnieDO.getCanNumber(),dnieDO.getUserName(),dnieDO.getUserNif());
			        mrtdItems.add(mrtdItem);
		        } else {
			        break;
		        }
            }
            m_adapter.notifyDataSetChanged();
        } else {



            // With nothing left, receivers get a single space as the new CAN number.
            Intent i = new Intent("CANnumber_broadcast_receiver_intent_filter");


            i.putExtra("new_can_number", " ");
            i.setPackage(myContext.getPackageName());
            myContext.sendBroadcast(i);

        }  
        
    }

    @SuppressWarnings("unused")
	@Override
    public void onActivityResult(int requestCode, int resultCode,Intent _intent)
      {
          super.onActivityResult(requestCode, resultCode, _intent);
          // A missing intent or a different request code is ignored, and so are cancelled or other
          // results.
          if(_intent == null)
              return;
         if(requestCode != REQ_EDIT_NEW_CAN) return; 
         switch(resultCode)
         {
               case Activity.RESULT_OK: 
            	   if(_intent.getExtras() == null) return; 
            	   
            	   CANSpecDO bInfo = null;
                  	 
            	   try {
            	       // The CAN is first read as a parcelable and cast. If that gives nothing or
            	       // throws, it is read again as a plain string. Either way it becomes a
            	       // record with an empty name and NIF.
            	       String  result = (String) (Object) _intent.getExtras().getParcelable("EXTRA_CAN");
                       if (result != null) {
                    	   bInfo= new CANSpecDO(result,"","");
                       }
                  	 

            	   } catch(Exception e) {
                 		e.printStackTrace();
                 } 
            	   if (bInfo==null) {
            		   String result = _intent.getExtras().getString("EXTRA_CAN");
                       if (result != null) {
                    	   bInfo= new CANSpecDO(result,"","");
                       }
            	   }
            	   
            	   if (bInfo!=null) {
            		   CANSpecDO bacDO = bInfo ;
                       
            		   // The new CAN is saved and the lists are rebuilt before the selection step,
            		   // so its row already exists when the pager moves on.
            		   cans.save(bacDO);
                       
            		   refreshAdapter();   
                           
                       try {
                    	   
                    	   // An existing selection is kept and published again. Only when none
                    	   // exists does the new CAN become selectedBac. A failure while
                    	   // publishing is only printed.
                    	   if (selectedBac==null) {
    	                           selectedBac =  new CANSpecDO(bacDO.getCanNumber(),"","");
                           }

                           ((MyAppWidgetDNIe)myContext.getApplicationContext()).setCAN(selectedBac);

                           SharedPreferences.Editor editor = sharedPreferences.edit();

                           editor.putString("mydniecan", selectedBac.getCanNumber());
                           editor.apply();

                           Intent i = new Intent("CANnumber_broadcast_receiver_intent_filter");

                           i.putExtra("new_can_number", selectedBac.getCanNumber());
                           i.setPackage(myContext.getPackageName());
                           myContext.sendBroadcast(i);


                           ViewPager mPager = Paso01_CertTypeSel_VP.mPager ;
                           mPager.getAdapter().notifyDataSetChanged();
                           mPager.setOffscreenPageLimit(3);
                           mPager.setCurrentItem(2);
						
                       }catch(Exception e) {
                    	   e.printStackTrace();
                       } 
            	   }
            	   
            break;	
            
            case Activity.RESULT_CANCELED:break;
            default:break;
               
         }
    }

    /**
     * These static accessors let the anonymous listeners reach the fragment's state through an
     * explicit instance.
     */
    public static Context getMyContext(Fragment00_02DNIeSelection frag00_2DNIeSelection) {
		return frag00_2DNIeSelection.myContext;
	}

    public static CANSpecDO getSelectedBac(Fragment00_02DNIeSelection frag00_2DNIeSelection) {
    	return frag00_2DNIeSelection.selectedBac;
	}

    public static ArrayAdapter getListA(Fragment00_02DNIeSelection frag00_2DNIeSelection) {
		return frag00_2DNIeSelection.listA;
	}

    public static SharedPreferences getSharedPreferences(Fragment00_02DNIeSelection frag00_2DNIeSelection) {
		return frag00_2DNIeSelection.sharedPreferences;
	}

    public static ViewGroup getNullView(Fragment00_02DNIeSelection frag00_2DNIeSelection) {
		return frag00_2DNIeSelection.nullView;
	}

    public static Typeface getFontType(Fragment00_02DNIeSelection frag00_2DNIeSelection) {
		return frag00_2DNIeSelection.fontType;
	}

    /**
     * Returns the value it stored, which may be null.
     */
    public static CANSpecDO setSelectedBac(Fragment00_02DNIeSelection frag00_2DNIeSelection, CANSpecDO selectedBac) {
    	frag00_2DNIeSelection.selectedBac = selectedBac;
    	return selectedBac;
    }
    
}
