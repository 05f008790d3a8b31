/*
 * Shows a screen where the user enters a password that goes with a six-character CAN. The continue
 * button is enabled only when both look valid. The CAN comes from the application object or from
 * shared preferences in onResume. It can also arrive later through a broadcast, whose receiver
 * stores it in _newCAN and posts updateStatus through the handler to refresh the display. The
 * receiver is registered in onResume and unregistered in onPause or onDestroy, with
 * bReceiverRegistered keeping the two in step. On continue, the password is encrypted and handed
 * to the application, a CAN is chosen, and a navigation menu action opens the next screen.
 */
package com.torsanor;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import de.tsenger.androsmex.data.CANSpecDO;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Objects;

public class Fragment00_03InsertPwd extends Fragment {

    /**
     * Action the receiver filters on in onResume; senders put the CAN in the "new_can_number"
     * extra.
     */
    public static final String BROADCAST_FILTER_CAN = "CANnumber_broadcast_receiver_intent_filter";
    private Context myContext;
    /**
     * Current CAN candidate, shared by the receiver, updateStatus, the text watcher and the
     * continue handler; everywhere in this class exactly six characters counts as valid.
     */
    private String _newCAN = "";
    private ViewGroup rootView;
    private SharedPreferences sharedPreferences;

    private BroadcastReceiver mReceiver;
    /**
     * Makes onPause and onDestroy unregister only when registration succeeded, since unregistering
     * a receiver that is not registered throws IllegalArgumentException.
     */
    private boolean bReceiverRegistered;

    private EditText passwordText;

    /**
     * A no-argument Handler binds to the looper of the thread that builds the fragment, so
     * updateStatus runs there.
     */
    public final Handler handler = new Handler();
    public final Runnable updateStatus = new Runnable() {
        @Override
        public void run() {
            try {
                // Shows whatever CAN was received and hides the error icon only at length six; for
                // example "12345" leaves the icon visible.
                TextView textview = (TextView) rootView.findViewById(R.id.readerDNIe_CANtext);
                textview.setText(_newCAN);
                if ((_newCAN != null) && ((_newCAN.length() == 6))) {
                    rootView.findViewById(R.id.readerDNIe_CANerrorIcon).setVisibility(View.GONE);
                } else {
                    rootView.findViewById(R.id.readerDNIe_CANerrorIcon).setVisibility(View.VISIBLE);
                }
            } catch (Exception exc) {
                // Covers failures such as a broadcast arriving while rootView is still null; they
                // are logged and the display is left unchanged.
                Log.e("Fragment00_03Pwd", "updateStatus: " + exc.getMessage());
            }
        }
    };
    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }      //empty
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            ImageButton btn = (ImageButton) rootView.findViewById(R.id.Btn_CacheCONTINUE);
            boolean bEnableBtn;
            // Password length must be 4 to 16 and the CAN exactly six characters; "abc" disables,
            // while "abcd" with CAN "123456" enables. This check runs only on password edits, so a
            // CAN arriving by broadcast takes effect on the next keystroke.
            if ((s.length() >= 4) && (s.length() <= 16) &&
                    !(_newCAN == null || _newCAN.length() != 6)) {
                btn.setAlpha(1.0f); bEnableBtn = true;
            } else {
                btn.setAlpha(0.5f); bEnableBtn = false;
            }
            // Clickable and enabled are set together; alpha only dims the button visually.
            btn.setClickable(bEnableBtn);
            btn.setEnabled(bEnableBtn);
        }
        @Override
        public void afterTextChanged(Editable s) { }
    };
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for assets, preferences, strings and the application object; onAttach runs before
        // onCreateView, so it is set by the time the view is built.
        myContext = context;
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(R.layout.vp_cert_selection_03_pwd, container, false);

        FragmentActivity faActivity = getActivity();
        // Without an activity no view is returned, and none of the listeners below are attached.
        if (faActivity == null) return null;

        Typeface tf_activity = Typeface.createFromAsset(myContext.getAssets(),"fonts/Raleway-ExtraBold.ttf");
        Typeface tf_boton    = Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-Regular.ttf");

        TextView textview = rootView.findViewById(R.id.password_view);   textview.setTypeface(tf_boton);
        textview          = rootView.findViewById(R.id.subact_title);    textview.setTypeface(tf_activity);
        textview          = rootView.findViewById(R.id.readerDNIe_CANdescription);    textview.setTypeface(tf_boton);
        textview          = rootView.findViewById(R.id.readerDNIe_CANlabel);    textview.setTypeface(tf_boton);
        textview          = rootView.findViewById(R.id.readerDNIe_CANtext);    textview.setTypeface(tf_activity);
        textview          = rootView.findViewById(R.id.password_edit);   textview.setTypeface(tf_boton);
        textview          = rootView.findViewById(R.id.checkBoxShow);    textview.setTypeface(tf_boton);
        textview          = rootView.findViewById(R.id.previousPageText);   textview.setTypeface(tf_boton);

        // Holds the saved CAN under "mydniecan" and the "enable_remembercan" flag.
        sharedPreferences = myContext.getApplicationContext().getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE);
        // Captured by both button listeners: filled on continue, emptied on cancel.
        StringBuilder passwordBuffer = new StringBuilder();

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Mostramos información recibida en el Intent
                _newCAN = intent.getStringExtra("new_can_number");
                // A null or empty extra still overwrites _newCAN but posts no refresh.
                if (_newCAN != null && !_newCAN.equals("")) {
                    handler.post(updateStatus);
                }
            }
        };
        bReceiverRegistered = false;

        try {
            passwordText = (EditText) rootView.findViewById(R.id.password_edit);
            CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.checkBoxShow);
            ImageButton btn = (ImageButton) rootView.findViewById(R.id.Btn_CacheCONTINUE);
            ImageButton btnCerrar = (ImageButton) rootView.findViewById(R.id.Btn_CacheCANCEL);


            // Checked shows the text in plain form, unchecked masks it; the checkbox label is
            // switched to match.
            checkBox.setOnCheckedChangeListener((btnChk, checked) -> {
                if (checked) {
                    passwordText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    checkBox.setText(myContext.getString(R.string.psswd_dialog_show));
                }
                else {
                    passwordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    checkBox.setText(myContext.getString(R.string.psswd_dialog_hide));
                }
            });
            passwordText.addTextChangedListener(mTextEditorWatcher);

            btn.setOnClickListener(v -> {

                String canNumber;

                try {
                    // Clears the buffer first so a second press does not append to the earlier
                    // password.
                    passwordBuffer.delete(0, passwordBuffer.length());
                    passwordBuffer.append(passwordText.getText().toString());

                    FileUtils.EnCryptor encryptor = new FileUtils.EnCryptor();
                    FileUtils.DeCryptor decryptor = new FileUtils.DeCryptor();
                    // The encryptor and decryptor are filled from the password and stored in the
                    // application; if a listed exception occurs it is logged and the CAN check
                    // below still runs.
                    FileUtils.encryptText(encryptor, decryptor, passwordText.getText().toString().toCharArray());
                    ((MyAppWidgetDNIe) myContext.getApplicationContext()).setPSWD(encryptor, decryptor);

                } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
                    e.printStackTrace();
                    Log.e("ContentValues", "onClick() called with: " + e.getMessage(), e);
                }

                boolean bKeepValue = sharedPreferences.getBoolean("enable_remembercan", true);
                canNumber = sharedPreferences.getString("mydniecan", "");
                // The CAN is resolved here. If the saved value is not six characters but the
                // received one is, the received one is used (saved "" and received "123456" gives
                // "123456"). A saved six-character value always wins. If neither is valid, the
                // pager returns to page 1 with a toast.
                if ( (canNumber != null) && (canNumber.length() != 6) &&(_newCAN.length() == 6)){  // canNumber value not saved --> set canNumber == _newCAN
                    canNumber = _newCAN;
                } else {
                    if ((canNumber != null) &&(canNumber.length() != 6)) {
                        _newCAN = "";
                        // Static pager owned elsewhere; the adapter is notified before switching
                        // pages.
                        ViewPager mPager = Paso01_CertTypeSel_VP.mPager;
                        PagerAdapter pAdapter = mPager.getAdapter();
                        pAdapter.notifyDataSetChanged();

                        mPager.setOffscreenPageLimit(3);
                        mPager.setCurrentItem(1);
                        Toast.makeText(myContext, getString(R.string.result_nok_caninvalid), Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // Keeps the field equal to the CAN actually used for the next step.
                _newCAN = canNumber;
                // Throws if the fragment is no longer attached to an activity.
                View view2 = Objects.requireNonNull(getActivity()).getCurrentFocus();
                if (view2 != null) {
                    // get an instance of InputMethodManager via getSystemService(int) and call hideSoftInputFromWindow(IBinder,int)
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the soft keyboard from whichever view holds focus before leaving the
                    // screen.
                    imm.hideSoftInputFromWindow(view2.getWindowToken(), 0);
                }
                NavigationView navigationView = getActivity().findViewById(R.id.nav_view);
                // Query type 1521 with TorsaNor.bSwCertInUse false opens nav_extradata_covid_vp;
                // any other case opens nav_preview_readerfragment.
                if ((((MyAppWidgetDNIe) myContext.getApplicationContext()).getTipoConsulta() == 1521) &&
                        !TorsaNor.bSwCertInUse) {
                    navigationView.getMenu().performIdentifierAction(R.id.nav_extradata_covid_vp, 0);
                } else {
                    navigationView.getMenu().performIdentifierAction(R.id.nav_preview_readerfragment, 0);
                }
            });

            btnCerrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the captured password before going back.
                    passwordBuffer.delete(0, passwordBuffer.length());
                    getActivity().onBackPressed();
                }
            });

        } catch (Exception exc) {
            // A failure while wiring views is logged and the view is still returned, possibly with
            // only some listeners attached.
            Log.e("MyPasswordFragment","Excepción en diálogo de contraseña" + exc.getMessage());
        } catch (Error error) {
            Log.e("MyPasswordFragment","Error en diálogo de contraseña" + error.getMessage());
        }

        return rootView;
    }

    @Override
    public void onPause() {
        try {
            // Exceptions from unregistering are printed and swallowed so the pause always reaches
            // super.onPause.
            if (bReceiverRegistered) myContext.unregisterReceiver(mReceiver);
        } catch (Exception e) { e.printStackTrace(); }
        // Reset so a later onDestroy does not unregister a second time.
        bReceiverRegistered = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        try {
            if (bReceiverRegistered) myContext.unregisterReceiver(mReceiver);
        } catch (Exception e) { e.printStackTrace(); }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The application's CAN object takes precedence. Without it, _newCAN is cleared and the
        // saved preference is only displayed, so the shown text and _newCAN can differ.
        CANSpecDO _canDO = ((MyAppWidgetDNIe) myContext.getApplicationContext()).getCAN();

        TextView textview = rootView.findViewById(R.id.readerDNIe_CANlabel);
        textview.setText(getString(R.string.can_expected));


        if (_canDO != null) {
            _newCAN = _canDO.getCanNumber();
            textview = rootView.findViewById(R.id.readerDNIe_CANtext);
            textview.setText(_canDO.getCanNumber());
        } else {
            _newCAN = "";
            textview = rootView.findViewById(R.id.readerDNIe_CANtext);
            textview.setText(sharedPreferences.getString("mydniecan",""));
        }

        // Emptying the field fires the watcher and leaves length 0, so the button starts disabled
        // until the user types.
        passwordText.setText("");
        ImageButton btn = rootView.findViewById(R.id.Btn_CacheCONTINUE);

        if ((_newCAN == null || _newCAN.length() != 6) || (passwordText != null && passwordText.getText().toString().length() < 4)) {
            rootView.findViewById(R.id.readerDNIe_CANerrorIcon).setVisibility(View.VISIBLE);
            btn.setAlpha(0.5f);
            btn.setClickable(false);
            btn.setEnabled(false);
        } else {
            rootView.findViewById(R.id.readerDNIe_CANerrorIcon).setVisibility(View.GONE);
            btn.setAlpha(1.0f);
            btn.setClickable(true);
            btn.setEnabled(true);
        }

        try {
            // Registered on every resume and not exported, so only broadcasts from this app are
            // delivered; the flag is set only if registration succeeds.
            ContextCompat.registerReceiver(myContext, (mReceiver), new IntentFilter(BROADCAST_FILTER_CAN),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            bReceiverRegistered = true;
        } catch (Exception e) {
            bReceiverRegistered = false;
            Log.e("CAN received", "Error registering receiver = " + e.getMessage());
        }
    }
}
