/*
 * Runs a chat assistant screen that sends user phrases to a Dialogflow agent and turns each reply
 * into chat bubbles, speech, menu navigation or a service launch. Typed text, recognizer results,
 * FAQ taps and "chatbot_query" broadcasts all enter onSendCommand2AI. When online, that method
 * chains SendMessageQuery2AI and RequestJavaV2Task into callbackV2 and onResult, where the reply's
 * action name and keyword matches decide what happens. ChatBotEntity owns the message list, and
 * its broadcasts return through the fragment's receiver to drive follow-up questions. The
 * AIListener callbacks give ai.api responses the same handling, and onCreateView builds everything
 * the rest uses.
 */
package com.torsanor;

import ai.api.AIListener;
import ai.api.android.AIConfiguration;
import ai.api.model.AIError;
import ai.api.model.AIResponse;
import ai.api.model.ResponseMessage;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.listeners.FloatingServicesRetryRunnable;
import app.listeners.FloatingServicesRunnable;
import app.util.MiscHelpers;

import com.google.android.material.navigation.NavigationView;
import com.google.api.gax.core.FixedCredentialsProvider;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.dialogflow.v2.DetectIntentRequest;
import com.google.cloud.dialogflow.v2.DetectIntentResponse;
import com.google.cloud.dialogflow.v2.QueryInput;
import com.google.cloud.dialogflow.v2.SessionName;
import com.google.cloud.dialogflow.v2.SessionsClient;
import com.google.cloud.dialogflow.v2.SessionsSettings;
import com.google.cloud.dialogflow.v2.TextInput;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.protobuf.Struct;
import com.google.protobuf.Value;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link v4FragmentChatbot#newInstance} factory method to
 * create an instance of this fragment.
 */
public class v4FragmentChatbot extends Fragment implements AIListener {
    /**
     * Bundle keys shared by newInstance, which writes the two strings, and onCreate, which reads
     * them back into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Action string that ties both ends of the in-app broadcast loop together.
     * ChatBotEntity.showChatbotMessage sends intents with it, restricted to this package, and
     * onCreateView registers mReceiver for it as not exported. Changing it on one side alone stops
     * follow-up questions and broadcast queries from arriving.
     */
    public static final String BROADCAST_FILTER = "NfcOperations_broadcast_receiver_intent_filter";
    /**
     * Static, so it is shared by every instance of this fragment. onSendCommand2AI sets it false
     * because it has already echoed the user's phrase. The result handlers then skip their own
     * echo of the query text once and set it back to true. When it is still true on arrival, as
     * for an ai.api reply that did not start from onSendCommand2AI, the handlers echo the resolved
     * query themselves as a user bubble.
     */
    private static boolean bMustWriteAiRespone = true;
    /**
     * Cap on FAQ chips. onCreateView builds one fixed chip, then any saved ones, then five more
     * fixed ones. With three saved phrases the list holds nine, and removing index 7 twice keeps
     * the first seven, so the last fixed chips are the first to be dropped.
     */
    private final int MAX_FAQS_ITEMS = 7;


    private String mParam1;
    private String mParam2;
    /**
     * Horizontal FAQ chip list. onCreateView hides it, and the "faqs" action makes it visible
     * again together with its container.
     */
    private RecyclerView mRecyclerView;
    /**
     * Inflated layout root. onResult and the voice callbacks look up the visualizer panels and the
     * assistant icon through it, so it must be set before any of them runs.
     */
    private ViewGroup rootView;
    /**
     * Frame animation taken from the assistant icon's animated background. It is replaced each
     * time listening starts, and the result and stop paths call stop() on whichever drawable was
     * stored last.
     */
    private AnimationDrawable voiceAnimation;
    /**
     * True from a mic tap that starts recognition until the next tap, result or ai.api error
     * callback. The mic click listener reads it to decide whether the tap starts or stops
     * listening.
     */
    private boolean mbIsListening = false;
    /**
     * Regular-weight font loaded in onCreateView and applied to the message box, the action label
     * and each FAQ chip as it is bound.
     */
    private Typeface fontType;
    /**
     * Status label under the assistant icon that shows listening, processing, idle or error texts
     * set by the voice and result handlers.
     */
    private TextView tvVoiceAction;
    /**
     * Chat message list view. ChatBotEntity attaches the adapter and layout manager to it, and the
     * send and mic listeners make it visible if it was hidden.
     */
    private RecyclerView mMessageRecycler;
    /**
     * Sole owner of the chat transcript. It is created in onCreateView before the greeting is
     * shown, and every chat bubble in this class is added through it.
     */
    private ChatBotEntity cbEntity;
    /**
     * Send button. filterTextWatcher dims it to half opacity and makes it unclickable while the
     * message box is empty.
     */
    private ImageView ivBotonMensaje;
    private EditText etMsg;
    /**
     * Platform speech recognizer, created in onCreateView with a recogListener and destroyed in
     * onDestroyView.
     */
    private SpeechRecognizer sr;
    /**
     * Drawer menu of the host activity. The result handlers call performIdentifierAction on it to
     * switch screens, and LaunchReaderActivity re-reads it in two of its branches.
     */
    private NavigationView navigationView;
    /**
     * Visualizer view fed by updateVisualizer. Most UI reset paths call clearAnimation on it.
     */
    private PlayerVisualizerView pvView;
    private static final String TAG = "v4Fragment_Chatbot";
    /**
     * Receiver for BROADCAST_FILTER intents. bReceiverRegistered records whether registration
     * succeeded, so onDestroyView unregisters only a registered receiver; unregistering one that
     * was never registered would throw.
     */
    private BroadcastReceiver mReceiver;
    private boolean bReceiverRegistered = false;
    /**
     * Dialogflow client and session built by initV2Chatbot. If that setup fails they stay null,
     * RequestJavaV2Task then returns a null response, and callbackV2 reports it as a communication
     * issue.
     */
    private SessionsClient sessionsClient;
    private SessionName session;
    /**
     * Speech output engine, created in onCreateView and shut down in onDestroyView. Each speak
     * call is skipped when voiceEnabled is false.
     */
    private TextToSpeech mText2Speech;
    /**
     * Random session id made in initV2Chatbot. Each view creation opens a new Dialogflow session,
     * so earlier conversation context does not carry over.
     */
    private String uuid;
    /**
     * Context captured in onCreateView. It is used for preferences, assets, intents and receiver
     * registration, and the listeners pass it back in through getMyContext.
     */
    private Context myContext;
    /**
     * Voice output switch read from the "enable_voiceonoff" preference, with true as the default.
     * Every mText2Speech.speak call in this class checks it first.
     */
    public boolean voiceEnabled = true;


    public v4FragmentChatbot() {
        // Required empty public constructor
    }

    /**
     * Static accessors that take the fragment as an explicit argument. The anonymous listeners and
     * inner classes below read fragment state through them rather than through the fields.
     */
    public static PlayerVisualizerView getPvView(v4FragmentChatbot v4FragmentChatbot) {
        return v4FragmentChatbot.pvView;
    }
    /**
     * Stores iValue as the query type on the application object, then picks a drawer destination
     * for it. Values 130 and 163 go straight to their extra-data screens before any login check.
     * Otherwise a logged-out user goes to certificate selection. A logged-in user goes to the
     * reader screen, unless the value's high nibble is 0x70 or 0x80 while a software certificate
     * is in use without initialized extra data; then the software extra-data screen opens. Any
     * exception is caught and only printed.
     */
    private void LaunchReaderActivity(int iValue) {
        ((MyAppWidgetDNIe) this.myContext.getApplicationContext()).setTipoConsulta(iValue);

        try {
            // These two exact values are tested first and re-fetch navigationView, so they
            // navigate even when no user is logged in.
            if (iValue == 130) {
                this.navigationView = (NavigationView) this.getActivity().findViewById(R.id.nav_view);
                navigationView.getMenu().performIdentifierAction(R.id.nav_extradata_matrimonio, 0);
            } else if (iValue == 163) {
                this.navigationView = (NavigationView) this.getActivity().findViewById(R.id.nav_view);
                navigationView.getMenu().performIdentifierAction(R.id.nav_extradata_periodo, 0);
            } else if (!TorsaNor.bUserLoggedIn) {
                // Checks the third drawer entry before performing the action, so the highlighted
                // entry matches the opened screen.
                navigationView.getMenu().getItem(2).setChecked(true);
                navigationView.getMenu().performIdentifierAction(R.id.nav_certselection, 0);
            } else if (((iValue & 0xF0) != 112 &&
                    (iValue & 0xF0) != 0x80) ||
                    TorsaNor.bSwExtraDataInitialized ||
                    !TorsaNor.bSwCertInUse) {
                        navigationView.getMenu().getItem(2).setChecked(true);
                        navigationView.getMenu().performIdentifierAction(R.id.nav_readerfragment, 0);
                } else {
                        // No extradata inicializada con Cert software => launch extradata_swselection
                        navigationView.getMenu().getItem(2).setChecked(true);
                        navigationView.getMenu().performIdentifierAction(R.id.nav_sw_extradata, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static TextView getTvVoiceAction(v4FragmentChatbot v4FragmentChatbot) {
        return v4FragmentChatbot.tvVoiceAction;
    }

    /**
     * Opens a maps view for a fixed place query. The intent is pinned to one maps app package, and
     * resolveActivity is checked first. A device without that app gets false instead of an
     * ActivityNotFoundException, and callers then show the no-maps-app message.
     */
    public static boolean MostrarMapa(Context context) {
        Uri intentUri = Uri.parse("geo:0,0?q=Comisaría Policía Nacional");
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, intentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(mapIntent);
            return true;
        }
        return false;
    }

    /**
     * Paired getter and setter for voiceAnimation. The setter returns the stored value so a call
     * can be chained, as the mic listener does before starting it.
     */
    public static AnimationDrawable getVoiceAnimation(v4FragmentChatbot v4FragmentChatbot) {
        return v4FragmentChatbot.voiceAnimation;
    }

    public static AnimationDrawable setVoiceAnimation(v4FragmentChatbot v4FragmentChatbot, AnimationDrawable voiceAnimation) {
        v4FragmentChatbot.voiceAnimation = voiceAnimation;
        return voiceAnimation;
    }

    public static SpeechRecognizer getSpeechRecognizer(v4FragmentChatbot v4FragmentChatbot) {
        return v4FragmentChatbot.sr;
    }

    public static Typeface getFontType(v4FragmentChatbot v4FragmentChatbot) {
        return v4FragmentChatbot.fontType;
    }

    /**
     * Read by SendMessageQuery2AI together with getSessionsClient when it builds the
     * RequestJavaV2Task for a query.
     */
    public static SessionName getSession(v4FragmentChatbot v4FragmentChatbot) {
        return v4FragmentChatbot.session;
    }

    public static Context getMyContext(v4FragmentChatbot v4FragmentChatbot) {
        return v4FragmentChatbot.myContext;
    }

    public static SessionsClient getSessionsClient(v4FragmentChatbot v4FragmentChatbot) {
        return v4FragmentChatbot.sessionsClient;
    }

    public static ImageView getIvBotonMensaje(v4FragmentChatbot v4FragmentChatbot) {
        return v4FragmentChatbot.ivBotonMensaje;
    }


    /**
     * RecognitionListener attached to sr in onCreateView. Only onResults acts on the input; the
     * other callbacks just log, so the mic UI keeps its listening look until a reply handler or
     * another tap resets it.
     */
    public class recogListener implements RecognitionListener {
        private recogListener() {
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
            Log.d(TAG, "onReadyForSpeech");
        }
        @Override
        public void onBeginningOfSpeech() {
            Log.d(TAG, "onBeginningOfSpeech");
        }
        @Override
        public void onRmsChanged(float rmsdB) {
            Log.d(TAG, "onRmsChanged");
        }
        @Override
        public void onBufferReceived(byte[] buffer) {
            Log.d(TAG, "onBufferReceived");
        }
        @Override
        public void onEndOfSpeech() {
            Log.d(TAG, "onEndofSpeech");
        }
        @Override
        public void onError(int error) {
            // Only logs the recognizer error code. mbIsListening, the label and the icon are left
            // unchanged here.
            Log.d(TAG, "error " + error);
        }
        @Override
        public void onResults(Bundle results) {
            ArrayList<String> data;
            data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

            String str = "";

            // The last recognition result is the one sent to the bot
            for (int i = 0; i < data.size(); i++) {
                // The loop keeps overwriting str, so with two candidates str ends as the second
                // one. An empty list leaves str empty, and that empty string is still echoed and
                // sent.
                Log.d(TAG, "result " + data.get(i));
                str = data.get(i).toString();
            }

            // Hands the phrase to the same path as typed text, so it is echoed as a user bubble
            // and sent to the agent only when online.
            onSendCommand2AI(myContext, str);
        }
        @Override
        public void onPartialResults(Bundle partialResults) {
            Log.d(TAG, "onPartialResults");
        }
        @Override
        public void onEvent(int eventType, Bundle params) {
            Log.d(TAG, "onEvent " + eventType);
        }
    }

    public static ChatBotEntity getCbEntity(v4FragmentChatbot v4FragmentChatbot) {
        return v4FragmentChatbot.cbEntity;
    }

    public static NavigationView getNavigationView(v4FragmentChatbot v4FragmentChatbot) {
        return v4FragmentChatbot.navigationView;
    }

    public static RecyclerView getMessageRecycler(v4FragmentChatbot v4FragmentChatbot) {
        return v4FragmentChatbot.mMessageRecycler;
    }

    public static EditText getEtMsg(v4FragmentChatbot v4FragmentChatbot) {
        return v4FragmentChatbot.etMsg;
    }

    public static boolean isListening(v4FragmentChatbot v4FragmentChatbot) {
        return v4FragmentChatbot.mbIsListening;
    }

    public static boolean setListening(v4FragmentChatbot v4FragmentChatbot, boolean mbIsListening) {
        v4FragmentChatbot.mbIsListening = mbIsListening;
        return mbIsListening;
    }

    public static ViewGroup getRootView(v4FragmentChatbot v4FragmentChatbot) {
        return v4FragmentChatbot.rootView;
    }


    /**
     * Prepares the Dialogflow session. A new random id is made, service-account credentials are
     * read from a raw resource, and the project id is taken from them. A SessionsClient is then
     * built with those fixed credentials, and the session name joins the project id and the random
     * id. The cast assumes the resource holds service-account credentials. Any exception is
     * printed and leaves sessionsClient or session as they were, which is null on first creation.
     */
    private void initV2Chatbot() {
        try {
            uuid = UUID.randomUUID().toString();

            GoogleCredentials credentials = GoogleCredentials.fromStream(getResources().openRawResource(R.raw.widgetpanelunicogtxuqv6015d4ebce66));

            String projectId = ((ServiceAccountCredentials) credentials).getProjectId();

            SessionsSettings.Builder settingsBuilder = SessionsSettings.newBuilder();
            SessionsSettings sessionsSettings = settingsBuilder.setCredentialsProvider(FixedCredentialsProvider.create(credentials)).build();
            // Client creation is attempted a second time with the same settings if the first
            // attempt throws. A second failure reaches the outer catch.
            try {
                sessionsClient = SessionsClient.create(sessionsSettings);
            } catch (Exception e) {
                sessionsClient = SessionsClient.create(sessionsSettings);
            }
            // Built last, so a failure anywhere above leaves session unset while uuid already
            // holds the new id.
            session = SessionName.of(projectId, uuid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment v4FragmentChatbot.
         */
    public static v4FragmentChatbot newInstance(String param1, String param2) {
        v4FragmentChatbot fragment = new v4FragmentChatbot();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // Arguments stored in the Bundle are restored by the framework when the fragment is
        // recreated, unlike constructor arguments.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null when the fragment was made with the public constructor rather than
        // newInstance; both params then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Returns true only when the key exists and its JSON text is longer than 3 characters. The
     * empty string serializes as two quote marks and gives false, "ab" serializes as four
     * characters and gives true, and the number 5 gives false. An explicit JSON null is present
     * and prints as the four letters null, so it gives true. Exceptions are printed and give
     * false.
     */
    private boolean JsonHasValue(JsonObject jsonObj, String myString) {
        try {
            if (jsonObj.get(myString) != null) {
                if (jsonObj.get(myString).toString().length() > 3) return true; else return false;
            } else {
                return false;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Main dispatcher for Dialogflow replies, called from callbackV2 on the main thread. It resets
     * the voice UI, echoes the recognized query when bMustWriteAiRespone allows it, takes the
     * fulfillment text and speaks it, then branches on the action name. Most branches show their
     * own messages and return. Unhandled actions, and unmatched cases of crearbotones,
     * conexionerror and problema, end at the generic display of the fulfillment text, and a null
     * response shows and speaks the generic error text.
     */
    private void onResult(DetectIntentResponse response) {

        tvVoiceAction.setText(getString(R.string.op_voice_processing));

        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.UK);
        String time = dateFormat.format(Calendar.getInstance().getTime());

        // Stops whichever animation is stored in voiceAnimation and returns the panels to the
        // typing layout before any reply is shown.
        voiceAnimation.stop();
        mbIsListening = false;
        tvVoiceAction.setText(getString(R.string.op_voice_void));
        rootView.findViewById(R.id.llwriterVisualizer).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.llplayerVisualizer).setVisibility(View.GONE);
        rootView.findViewById(R.id.myAsistantIcon).setBackgroundResource(R.drawable.boton_asistente_circ2_azul);
        pvView.clearAnimation();

        // With no response, the generic error text stands in as the echoed query.
        String strResult2Compare = getString(R.string.result_nok_chatbot);
        if (response != null) {
            strResult2Compare = response.getQueryResult().getQueryText();
        }
        // After onSendCommand2AI the flag is false, so the echo is skipped once and the flag is
        // reset. Otherwise the query text is shown as a user bubble of type 2.
        if (v4FragmentChatbot.bMustWriteAiRespone) {
            cbEntity.MostrarMensajeChat(2, strResult2Compare);
        } else {
            v4FragmentChatbot.bMustWriteAiRespone = true;
        }

        String strResult = getString(R.string.result_nok_chatbot);

        if (response != null) {
            // Any "BotonRespuesta." marker is removed before display and speech, so
            // "BotonRespuesta.Hola" becomes "Hola".
            strResult = response.getQueryResult().getFulfillmentText();
            strResult = strResult.replace("BotonRespuesta.", "");

            // Spoken before the action branches, so each non-null reply's text is heard first when
            // voice is enabled. Later QUEUE_FLUSH calls cut it off and replace it, while QUEUE_ADD
            // calls play after it.
            if (voiceEnabled) mText2Speech.speak(strResult, TextToSpeech.QUEUE_FLUSH, null, null);

            // Parameter map of the matched intent. The keyword branches below read their values
            // from it.
            Map<String, Value> speechProperties = response.getQueryResult().getParameters().getFieldsMap();


            // The map action opens the maps app and answers with either the agent text or the
            // no-maps-app message. Both paths return, so it never reaches the generic fallback.
            if (response.getQueryResult().getAction().equals("mostrarmapa")) {
                    if (!MostrarMapa(myContext)) {
                            strResult = getString(R.string.result_nok_nomapsapp);
                            cbEntity.MostrarMensajeChat(0, strResult);
                    } else {
                            cbEntity.MostrarMensajeChat(0, strResult);
                    }
                    return;
            }

            // Builds a list of tappable buttons from custom payloads. It runs only when the intent
            // has at least one parameter. Each fulfillment message with a non-empty payload may
            // supply a description title and a ListaBotones list. If no buttons are collected,
            // control falls through to the generic fulfillment message at the end.
            if (response.getQueryResult().getAction().equals("crearbotones")) {
                   if (response.getQueryResult().getParameters() != null) {

                       ArrayList<MessageListAdapter.ButtonItem> lstButtonsPayload = new ArrayList<>();
                       String strResult1 = "";

                       int fb0MessagesCount = response.getQueryResult().getFulfillmentMessagesCount();
                       if (speechProperties.size() > 0) {

                           // Messages are read in order, so buttons from several payloads are
                           // appended in message order, and strResult1 ends with the last
                           // description read.
                           for (int idx32 = 0; idx32 < fb0MessagesCount; idx32++) {
                               try {
                                   com.google.cloud.dialogflow.v2.Intent.Message myMsg = response.getQueryResult().getFulfillmentMessages(idx32);
                                   Struct payload = myMsg.getPayload();
                                   // Plain text messages carry an empty payload that serializes to
                                   // zero bytes, so they are skipped.
                                   if (payload.getSerializedSize() > 0) {
                                       Map<String, Value> tmpProperties = payload.getFieldsMap();
                                       try {
                                           // A missing or malformed description only clears
                                           // strResult1; it does not abort the button list.
                                           if (tmpProperties.get("Descripcion") != null) {
                                               Struct payload1 = tmpProperties.get("Descripcion").getStructValue();
                                               strResult1 = payload1.getFieldsMap().get("title").getStringValue();
                                           }
                                       } catch (Exception e) {
                                            e.printStackTrace();
                                            strResult1 = "";
                                       }

                                       // Monta un array de botones por clicar
                                       int iTableListaBotones = tmpProperties.get("ListaBotones").getListValue().getValuesCount();
                                       for (int idx33 = 0; idx33 < iTableListaBotones; idx33++) {
                                           String strTitleBoton = "";
                                           String strQueryBoton = "";
                                           String strImageBoton = "";

                                           // Each list item is a struct whose "Boton" list holds a
                                           // title entry, a query entry and an optional image
                                           // entry. For an item whose Boton list is {title:"Ver"},
                                           // {query:"Ver vida laboral"}, {image:"x"}, the button
                                           // becomes ("Ver", "Ver vida laboral", "x"). With only
                                           // two entries the image is empty.
                                           Struct ItemMainBoton = tmpProperties.get("ListaBotones").getListValue().getValuesList().get(idx33).getStructValue();
                                           Struct payload2 = ItemMainBoton.getFieldsMap().get("Boton").getListValue().getValuesList().get(0).getStructValue();
                                           strTitleBoton = payload2.getFieldsMap().get("title").getStringValue();
                                           payload2 = ItemMainBoton.getFieldsMap().get("Boton").getListValue().getValuesList().get(1).getStructValue();
                                           strQueryBoton = payload2.getFieldsMap().get("query").getStringValue();

                                           int iListSize = ItemMainBoton.getFieldsMap().get("Boton").getListValue().getValuesList().size();
                                           if (iListSize > 2) {
                                               Value itemM2 = ItemMainBoton.getFieldsMap().get("Boton").getListValue().getValuesList().get(2);
                                               Struct itemM3 = itemM2.getStructValue();
                                               Value itemM4 = itemM3.getFieldsMap().get("image");
                                               strImageBoton = itemM4.getStringValue();
                                           } else {
                                               strImageBoton = "";
                                           }

                                           lstButtonsPayload.add(new MessageListAdapter.ButtonItem(strTitleBoton, strQueryBoton, strImageBoton));
                                       }
                                   } // Fin lectura de botones
                               } catch (Exception e) {
                                    // Any failure in any message discards all collected buttons,
                                    // shows the generic error text and ends handling.
                                    e.printStackTrace();
                                    strResult = getString(R.string.result_nok_chatbot);
                                    cbEntity.MostrarMensajeChat(0, strResult);
                                    return;
                               }
                            } // for idx32

                           // The buttons are shown under the fulfillment text. A description
                           // containing "servicio" adds one more help message after them.
                           if (lstButtonsPayload.size() > 0) {
                                   cbEntity.MostrarChatBotones(strResult, lstButtonsPayload);
                                   if (strResult1.toLowerCase().contains("servicio")) {
                                           strResult = getString(R.string.str_help_app_031);
                                           cbEntity.MostrarMensajeChat(0, strResult);
                                   }
                                   return;
                           }
                       }
                   }
            } else

            if (response.getQueryResult().getAction().equals("faqs")) {
                // Shows a confirmation, then reveals the FAQ chips that onCreateView hid.
                strResult = getString(R.string.result_ok_faqs);
                cbEntity.MostrarMensajeChat(0, strResult);

                mRecyclerView.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.rlFAQS).setVisibility(View.VISIBLE);
                return ;
            } else

            if (response.getQueryResult().getAction().equals("apps")) {
                strResult = getString(R.string.op_mas_apps);
                // Shows an image message, then broadcasts type 4 with origin 0. The receiver
                // passes it to MostrarMensajeChatbot, which asks the more-apps question once the
                // broadcast is delivered.
                cbEntity.MostrarMensajeChatImage(strResult, R.drawable.captura_lector_dnie);

                cbEntity.showChatbotMessage(4, 0);
                return ;
            } else

            if (response.getQueryResult().getAction().equals("conexionerror")) {

                // Decides from keywords whether the user reports a reader or connection problem.
                // The text searched is the Leerdni parameter when present, otherwise the
                // fulfillment text.
                String strResult1;

                if (speechProperties.containsKey("Leerdni")) {
                        // Value.toString gives the protobuf text form of the value, so the matches
                        // below search that form, quotes included.
                        strResult1 = speechProperties.get("Leerdni").toString();
                } else {
                        strResult1 = response.getQueryResult().getFulfillmentText();
                }

                // Any Leerdni parameter matches outright. Otherwise the text needs "no" plus a
                // verb stem, or "conexión". "no me lee el dni" contains "no" and "lee" and
                // matches, while "el dni va bien" matches nothing and falls through to the generic
                // reply.
                if (speechProperties.containsKey("Leerdni") ||
                        (strResult1.toLowerCase().contains("no") && strResult1.toLowerCase().contains("lee")) ||
                        (strResult1.toLowerCase().contains("no") && strResult1.toLowerCase().contains("hace")) ||
                        (strResult1.toLowerCase().contains("no") && strResult1.toLowerCase().contains("detecta")) ||
                        (strResult1.toLowerCase().contains("no") && strResult1.toLowerCase().contains("conecta")) ||
                        (strResult1.toLowerCase().contains("no") && strResult1.toLowerCase().contains("reconoce")) ||
                        strResult1.toLowerCase().contains("conexión")) {
                            // When a device name is known, the two-line text is replaced by the
                            // model line with that name. Broadcast type 1 then triggers the
                            // follow-up question with the device-specific animation.
                            strResult1 = getString(R.string.result_ass_deviceconectionerror) + "\n" +
                                                getString(R.string.result_nok_deviceunknown) + "\n";
                            String strModelName = FileUtils.getDeviceName();
                            if (strModelName != null && strModelName.length() > 0) {
                                    strResult1 = getString(R.string.result_ass_devicemodel) + " " + strModelName;
                            }
                            cbEntity.MostrarMensajeChat(0, strResult1);
                            cbEntity.showChatbotMessage(1, 0);
                            return ;
                }
            } else

                if (response.getQueryResult().getAction().equals("problema")) {
                        // Only a "conexion" parameter leads to the device message. Any other
                        // problem falls through to the generic reply.
                        if ((response.getQueryResult().getParameters() != null) && speechProperties.containsKey("conexion")) {
                                strResult = getString(R.string.result_ass_deviceconectionerror) + "\n" +
                                                   getString(R.string.result_nok_deviceunknown) + "\n";
                                String strModelName = FileUtils.getDeviceName();
                                if (strModelName != null && strModelName.length() > 0) {
                                        strResult = getString(R.string.result_ass_devicemodel) + " " + strModelName;
                                }
                                cbEntity.MostrarMensajeChat(0, strResult);
                                cbEntity.showChatbotMessage(1, 0);
                                return ;
                        }
                } else
                if (response.getQueryResult().getAction().equals("desbloqueo")) {

                        // Runs an ordered cascade in which the first matching test shows its
                        // messages and returns, so the order decides the outcome. strResult is the
                        // desbloqueo parameter text without quote marks, or empty. For
                        // "certificado caducado" the certificate test wins before the expiry test
                        // is reached. If nothing matches, the no-information message is shown, so
                        // this branch never reaches the generic fallback.
                        strResult = "";
                        if ((response.getQueryResult().getParameters() != null) && (speechProperties.containsKey("desbloqueo"))) {
                                strResult = speechProperties.get("desbloqueo").toString().replace("\"", "");
                        }

                        // Parameters count here only when present with non-empty string values.
                        // Desbloquear plus a Password or midnie value selects the blocked-PIN
                        // reply.
                        if (speechProperties.containsKey("Desbloquear") &&
                                (speechProperties.get("Desbloquear").getStringValue().length() > 0) &&
                                ((speechProperties.containsKey("Password") && speechProperties.get("Password").getStringValue().length() > 0) ||
                                 (speechProperties.containsKey("midnie") && speechProperties.get("midnie").getStringValue().length() > 0))) {
                                cbEntity.MostrarMensajeChat(0, getString(R.string.result_ass_pinblocked));
                                // Type 6 with origin 6 sets the follow-up state to 6, which asks
                                // the maps question.
                                cbEntity.showChatbotMessage(6, 6);
                                return ;
                        }

                        if ((speechProperties.containsKey("Saber")) &&
                                  (speechProperties.get("Saber").getStringValue().length() > 0) &&
                                  (speechProperties.containsKey("Password")) &&
                                  (speechProperties.get("Password").getStringValue().length() > 0)) {
                                // Saber with Password explains the PIN first, then adds the
                                // blocked-PIN text.
                                cbEntity.MostrarMensajeChat(0, getString(R.string.result_ass_pindescription));
                                cbEntity.MostrarMensajeChat(0, getString(R.string.result_ass_pinblocked));
                                cbEntity.showChatbotMessage(6, 6);
                                return ;
                        }

                        if ((strResult.toLowerCase().contains("cambiar") || strResult.toLowerCase().contains("actualizar")) &&
                                  (speechProperties.containsKey("Password")) &&
                                  (speechProperties.get("Password").getStringValue().length() > 0)) {
                                cbEntity.MostrarMensajeChat(0, getString(R.string.result_ass_cambiarpin));
                                cbEntity.showChatbotMessage(6, 6);
                                return ;
                        }

                        if ((speechProperties.containsKey("Modelo") && speechProperties.get("Modelo").getStringValue().length() > 0) ||
                                  strResult.toLowerCase().contains("modelo") ||
                                  strResult.toLowerCase().contains("versión")) {
                                // Model or version questions get the two card images followed by
                                // an extra text.
                                cbEntity.MostrarMensajeChatImage(getString(R.string.result_ass_dnieversion), R.drawable.dni30_peq);
                                cbEntity.MostrarMensajeChatImage(getString(R.string.result_ass_dnieversion_reverso), R.drawable.dni30_peq_reverso);
                                cbEntity.MostrarMensajeChat(0, getString(R.string.result_ass_dnieversion2));
                                cbEntity.showChatbotMessage(6, 6);
                                return ;
                        }

                        // Uses the same reader-problem keywords as the conexionerror branch,
                        // applied to the desbloqueo text.
                        if ((speechProperties.containsKey("Leerdni") && speechProperties.get("Leerdni").getStringValue().length() > 0) ||
                                  (strResult.toLowerCase().contains("no") && strResult.toLowerCase().contains("lee")) ||
                                  (strResult.toLowerCase().contains("no") && strResult.toLowerCase().contains("hace")) ||
                                  (strResult.toLowerCase().contains("no") && strResult.toLowerCase().contains("detecta")) ||
                                  (strResult.toLowerCase().contains("no") && strResult.toLowerCase().contains("conecta")) ||
                                  (strResult.toLowerCase().contains("no") && strResult.toLowerCase().contains("reconoce")) ||
                                  strResult.toLowerCase().contains("conexión")) {
                                strResult = getString(R.string.result_ass_deviceconectionerror) + "\n" +
                                        getString(R.string.result_nok_deviceunknown) + "\n";
                                String strModelName = FileUtils.getDeviceName();
                                if (strModelName != null && strModelName.length() > 0) {
                                        strResult = getString(R.string.result_ass_devicemodel) + " " + strModelName;
                                }
                                cbEntity.MostrarMensajeChat(0, strResult);
                                cbEntity.showChatbotMessage(1, 0);
                                return ;
                        }

                        if ((strResult.toLowerCase().contains("certificado")) ||
                                  ((speechProperties.containsKey("revocados")) &&
                                  (speechProperties.get("revocados").getStringValue().length() > 0))) {
                                cbEntity.MostrarMensajeChat(0, getString(R.string.result_ass_certificados));
                                cbEntity.showChatbotMessage(6, 6);
                                return ;
                        }

                        // Broad substring tests. "desbloquear" contains "desbloque", and any word
                        // with "pin" inside it matches.
                        if (strResult.toLowerCase().contains("pin") ||
                                  strResult.toLowerCase().contains("contraseña") ||
                                  strResult.toLowerCase().contains("password") ||
                                  strResult.toLowerCase().contains("bloqueado") ||
                                  strResult.toLowerCase().contains("desbloque") ||
                                  strResult.toLowerCase().contains("reintento")) {
                                cbEntity.MostrarMensajeChat(0, getString(R.string.result_ass_pinblocked));
                                cbEntity.showChatbotMessage(6, 6);
                                return ;
                        }

                        if (strResult.toLowerCase().contains("caducado")) {
                                cbEntity.MostrarMensajeChat(0, getString(R.string.result_ass_caducado));
                                cbEntity.showChatbotMessage(6, 6);
                                return ;
                        }

                        // A bare substring test: any text containing "can" matches here. No
                        // follow-up broadcast is sent for this case.
                        if (strResult.toLowerCase().contains("can")) {
                                cbEntity.MostrarMensajeChat(0, getString(R.string.result_ass_can));
                                return ;
                        }

                        cbEntity.MostrarMensajeChat(0, getString(R.string.result_ass_noinfo));
                return ;
            } else

            if (response.getQueryResult().getAction().equals("ayuda")) {
                    // Shows the agent's help text, checks drawer item 8 and opens the help screen.
                    cbEntity.MostrarMensajeChat(0,response.getQueryResult().getFulfillmentText());
                    MiscHelpers.setMenuItemChecked(this.navigationView, 8, true); // check ayuda
                    navigationView.getMenu().performIdentifierAction(R.id.nav_help, 0);
                    return ;
            } else

            if (response.getQueryResult().getAction().equals("menu")) {

                String strResult3 = "";
                // The menu parameter picks one of three screens by keyword. Any other value gets
                // the no-menu message and speech, which cuts off the fulfillment speech through
                // QUEUE_FLUSH.
                strResult3 = speechProperties.get("menu").toString().replace("\"", "");

                    if (strResult3.toLowerCase().contains("ayuda")) {
                            cbEntity.MostrarMensajeChat(0,response.getQueryResult().getFulfillmentText());
                            MiscHelpers.setMenuItemChecked(this.navigationView, 8, true); // check ayuda
                            navigationView.getMenu().performIdentifierAction(R.id.nav_help, 0);
                    } else
                    if (strResult3.toLowerCase().contains("documentos")) {
                            cbEntity.MostrarMensajeChat(0, response.getQueryResult().getFulfillmentText());
                            MiscHelpers.setMenuItemChecked(this.navigationView, 5, true); // check mis documentos
                            navigationView.getMenu().performIdentifierAction(R.id.nav_documents, 0);
                    } else
                    if (strResult3.toLowerCase().contains("configuración") ||
                            strResult3.toLowerCase().contains("configurar") ||
                            strResult3.toLowerCase().contains("login único")) {
                            cbEntity.MostrarMensajeChat(0, response.getQueryResult().getFulfillmentText());
                            MiscHelpers.setMenuItemChecked(this.navigationView, 6, true); // check configuración
                            navigationView.getMenu().performIdentifierAction(R.id.nav_configuration, 0);
                    } else {
                            strResult = getString(R.string.result_nok_nomenu);
                            cbEntity.MostrarMensajeChat(0, strResult);
                            if (voiceEnabled) mText2Speech.speak(getString(R.string.result_nok_nomenu), TextToSpeech.QUEUE_FLUSH, null, null);
                    } // Fin de if menu.contains

                return ;
            } else

            if (response.getQueryResult().getAction().equals("entidad")) {
                       // Maps an organism name to a service id. Every test runs, and a later match
                       // overwrites an earlier one, so order matters. "tu seguridad social" first
                       // sets the general id at the "seguridad social" test, then the later test
                       // replaces it with SERVICIO_TUSS. Zero means no match.
                       int iServiceID = 0;

                       // The organismo parameter wins over entidad; with neither, the whole
                       // fulfillment text is searched.
                       if (speechProperties.containsKey("organismo")) {
                           strResult = speechProperties.get("organismo").toString().replace("\"", "");
                       } else if (speechProperties.containsKey("entidad")) {
                           strResult = speechProperties.get("entidad").toString().replace("\"", "");
                       } else {
                           strResult = response.getQueryResult().getFulfillmentText();
                       }

                           if (strResult.toLowerCase().contains("sabadel") ||
                                   strResult.toLowerCase().contains("sabadell")) iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_SABADELL;
                           if (strResult.toLowerCase().contains("tarragona")) iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_TARRAGONA;
                           if (strResult.toLowerCase().contains("zaragoza")) iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_ZARAGOZA;
                           if (strResult.toLowerCase().contains("murcia")) iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_MURCIA;
                           if (strResult.toLowerCase().contains("barcelona")) iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_BARNA;
                           if (strResult.toLowerCase().contains("seguridad social")) iServiceID = WidgetDNIeMainActivity.SERVICIO_SEGSOCIAL;
                           if (strResult.toLowerCase().contains("tu seguridad social") ||
                                   strResult.toLowerCase().contains("tuss") ||
                                    strResult.toLowerCase().contains("tú seguridad social")) iServiceID = WidgetDNIeMainActivity.SERVICIO_TUSS;
                           if (strResult.toLowerCase().contains("catastro")) iServiceID = WidgetDNIeMainActivity.SERVICIO_CATASTRO;
                           if (strResult.toLowerCase().contains("madrid")) iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO;
                           if (strResult.toLowerCase().contains("salud")) iServiceID = WidgetDNIeMainActivity.SERVICIO_CAMSALUD;
                           if (strResult.toLowerCase().contains("dgt")) iServiceID = WidgetDNIeMainActivity.SERVICIO_DGT;
                           if (strResult.toLowerCase().contains("mi carpeta")) iServiceID = WidgetDNIeMainActivity.SERVICIO_MICARPETA;
                           if (strResult.toLowerCase().contains("agencia tributaria")
                                   || strResult.toLowerCase().contains("hacienda")
                                   || strResult.toLowerCase().contains("fisco")
                                   || strResult.toLowerCase().contains("aeat")) iServiceID = WidgetDNIeMainActivity.SERVICIO_AEAT;
                           if (strResult.toLowerCase().contains("justicia")) iServiceID = WidgetDNIeMainActivity.SERVICIO_MINJUSTICIA;
                           if (strResult.toLowerCase().contains("sepe")) iServiceID = WidgetDNIeMainActivity.SERVICIO_SEPE;
                           if (strResult.toLowerCase().contains("estadística")) iServiceID = WidgetDNIeMainActivity.SERVICIO_INE;
                           if (strResult.toLowerCase().contains("educación")) iServiceID = WidgetDNIeMainActivity.SERVICIO_MEC;
                           // On a match the bot confirms and speaks the name, then posts
                           // FloatingServicesRetryRunnable to the view's queue so it runs on the
                           // main thread later. The current thread then sleeps 500 ms.
                           if (iServiceID != 0) {
                               if (voiceEnabled) mText2Speech.speak(getString(R.string.result_ok_organismo) + strResult, TextToSpeech.QUEUE_FLUSH, null, null);
                               cbEntity.MostrarMensajeChat(0, getString(R.string.result_ok_organismo));

                               rootView.post(new FloatingServicesRetryRunnable (v4FragmentChatbot.this, iServiceID));

                               try {
                                       Thread.sleep(500);
                               } catch (InterruptedException e) {
                                       e.printStackTrace();
                               }

                           } else {
                               if (voiceEnabled) mText2Speech.speak(getString(R.string.result_nok_noorganismo), TextToSpeech.QUEUE_FLUSH, null, null);
                               cbEntity.MostrarMensajeChat(0, getString(R.string.result_nok_noorganismo));
                           }

                return ;
            } else

            if (response.getQueryResult().getAction().equals("sedeelectronica")) {
                   // Maps an organism name to an electronic-office service id, with -1 meaning no
                   // match. Only six keywords are known here, and later tests overwrite earlier
                   // ones. A match shows the agent text, speaks a hint unless that service is
                   // already logged in, and calls LaunchReaderActivity.
                   int iServiceID = -1;
                   String strParameterName = "organismo";
                   strResult = speechProperties.get(strParameterName).toString().replace("\"", "");
                   if (strResult.toLowerCase().contains("zaragoza")) iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_ZARAGOZA_SEDE;
                   if (strResult.toLowerCase().contains("sabadel")) iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_SABADELL_SEDE;
                   if (strResult.toLowerCase().contains("tarragona")) iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_TARRAGONA_SEDE;
                   if (strResult.toLowerCase().contains("murcia")) iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_MURCIA_SEDE;
                   if (strResult.toLowerCase().contains("catastro")) iServiceID = WidgetDNIeMainActivity.SERVICIO_CATASTRO_CERTIF;
                   if (strResult.toLowerCase().contains("madrid")) iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_DATOS;

                   // No keyword matched: the no-service message is shown and spoken and nothing is
                   // launched.
                   if (iServiceID == -1)  {
                       cbEntity.MostrarMensajeChat(0, getString(R.string.result_nok_noservice));

                    if (voiceEnabled)  mText2Speech.speak(getString(R.string.result_nok_noservice), TextToSpeech.QUEUE_FLUSH, null, null);
                    return ;
                }

                cbEntity.MostrarMensajeChat(0, response.getQueryResult().getFulfillmentText());
                // Picks one of four spoken hints by state: logged out; logged in without a
                // software certificate; software certificate with a 0x70 or 0x80 service lacking
                // extra data; or software certificate otherwise. Each hint is queued after the
                // fulfillment speech with QUEUE_ADD.
                if (!WidgetDNIeMainActivity.isServiceAlreadyLogged(iServiceID)) {

                    if (TorsaNor.bUserLoggedIn)  {
                        if (TorsaNor.bSwCertInUse) {
                                // Same nibble test as LaunchReaderActivity. An id such as 0x81
                                // gives 0x80 and asks for extra data while it is not yet
                                // initialized.
                                if (((iServiceID & 0xF0) == 0x70 || (iServiceID & 0xF0) == 0x80) &&
                                        !TorsaNor.bSwExtraDataInitialized) {
                                    if (voiceEnabled) mText2Speech.speak(getString(R.string.op_solicitaextradata), TextToSpeech.QUEUE_ADD, null, null);
                                } else {
                                    if (voiceEnabled) mText2Speech.speak(getString(R.string.op_cargando_viasw), TextToSpeech.QUEUE_ADD, null, null);
                                }
                        } else {
                                if (voiceEnabled) mText2Speech.speak(getString(R.string.op_aproximedni), TextToSpeech.QUEUE_ADD, null, null);
                        }
                    } else {
                            if (voiceEnabled) mText2Speech.speak(getString(R.string.op_aproximedni_certif), TextToSpeech.QUEUE_ADD, null, null);
                    }
                }

                LaunchReaderActivity(iServiceID);
                return ;
            } else

                if (response.getQueryResult().getAction().equals("servicio")) {
                    // Maps a service phrase to a specific service id. Every test runs in sequence
                    // and the last match wins, so specific phrases come after general ones.
                    // "historial de cotizaciones" first sets the contributions id, then the
                    // history id. "multas pendientes barcelona" passes the generic fines test,
                    // then the municipal pending-fines test, and ends at the city-specific one.
                    int iServiceID = -1;
                    String strParameterName = "servicio";
                    strResult = speechProperties.get(strParameterName).toString().replace("\"", "");
                    if (strResult.toLowerCase().contains("zaragoza")) iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_ZARAGOZA_SEDE;
                    if (strResult.toLowerCase().contains("sabadel")) iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_SABADELL_SEDE;
                    if (strResult.toLowerCase().contains("tarragona")) iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_TARRAGONA_SEDE;
                    if (strResult.toLowerCase().contains("murcia")) iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_MURCIA_SEDE;


                    // Seguridad Social
                    if (strResult.toLowerCase().contains("vida laboral")) iServiceID = WidgetDNIeMainActivity.SERVICIO_SEGSOCIAL_VIDA;
                    if (strResult.toLowerCase().contains("documento de afiliación") ||
                                                strResult.toLowerCase().contains("afiliación a la seguridad social") ||
                                                strResult.toLowerCase().contains("informe de afiliación"))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_SEGSOCIAL_AFILIACION;
                    if (strResult.toLowerCase().contains("situacion actual") ||
                                                strResult.toLowerCase().contains("situación actual") ||
                                                strResult.toLowerCase().contains("situacion laboral") ||
                                                strResult.toLowerCase().contains("situación laboral") ||
                                                strResult.toLowerCase().contains("laboral actual"))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_SEGSOCIAL_SITUACION;
                    if (strResult.toLowerCase().contains("pagos pendientes")) iServiceID = WidgetDNIeMainActivity.SERVICIO_SEGSOCIAL_PAGOS;
                    if (strResult.toLowerCase().contains("datos identificativos")) iServiceID = WidgetDNIeMainActivity.SERVICIO_SEGSOCIAL_DATOS;
                    if (strResult.toLowerCase().contains("cambiar teléfono") ||
                                                strResult.toLowerCase().contains("teléfono de contacto")) iServiceID = WidgetDNIeMainActivity.SERVICIO_SEGSOCIAL_CONTACTO;
                    if (strResult.toLowerCase().contains("datos personales") &&
                                                strResult.toLowerCase().contains("seguridad social")) iServiceID = WidgetDNIeMainActivity.SERVICIO_TUSS_DATOS;
                    if (strResult.toLowerCase().contains("cotizaciones")) iServiceID = WidgetDNIeMainActivity.SERVICIO_TUSS_COTIZACIONES;
                    if (strResult.toLowerCase().contains("historial de cotizaciones") ||
                                                strResult.toLowerCase().contains("histórico de cotizaciones") ||
                                                (strResult.toLowerCase().contains("historial") && strResult.toLowerCase().contains("cotización")) ||
                                                (strResult.toLowerCase().contains("histórico") && strResult.toLowerCase().contains("cotización")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_TUSS_HISTORICO;
                    if ((strResult.toLowerCase().contains("simulación") && strResult.toLowerCase().contains("jubilación")) ||
                                                (strResult.toLowerCase().contains("simular") && strResult.toLowerCase().contains("jubilación")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_TUSS_JUB_SIM;
                    if (strResult.toLowerCase().contains("informe de jubilación") ||
                                                (strResult.toLowerCase().contains("informe") && strResult.toLowerCase().contains("jubilación")) ||
                                                strResult.toLowerCase().contains("de jubilación"))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_TUSS_JUB_PDF;
                    if (strResult.toLowerCase().contains("tarjeta sanitaria")) iServiceID = WidgetDNIeMainActivity.SERVICIO_TUSS_TARJETA;
                    if (strResult.toLowerCase().contains("certificado pensionista") ||
                                                strResult.toLowerCase().contains("certificado de pensionista") ||
                                                strResult.toLowerCase().contains("certificado no pensionista") ||
                                                strResult.toLowerCase().contains("certificado de no pensionista") ||
                                                (strResult.toLowerCase().contains("certificado") && strResult.toLowerCase().contains("pensionista")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_TUSS_PENSIONISTA;

                    // Catastro
                    if (strResult.toLowerCase().contains("listado de inmuebles")) iServiceID = WidgetDNIeMainActivity.SERVICIO_CATASTRO_LISTADO;
                    if (strResult.toLowerCase().contains("certificado de inmuebles") ||
                                                strResult.toLowerCase().contains("certificado inmueble") ||
                                                strResult.toLowerCase().contains("certificar inmuebles") ||
                                                strResult.toLowerCase().contains("certificado de inmueble"))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_CATASTRO_CERTIF;
                    if (strResult.toLowerCase().contains("croquis catastral")) iServiceID = WidgetDNIeMainActivity.SERVICIO_CATASTRO_CROQUIS;
                    if (strResult.toLowerCase().contains("datos de inmueble") ||
                                                strResult.toLowerCase().contains("datos del inmueble"))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_CATASTRO_DATOS;
                    if (strResult.toLowerCase().contains("descripción de inmueble") ||
                                                strResult.toLowerCase().contains("descripción gráfica"))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_CATASTRO_DESCRIPC;

                    // SEPE
                    if (strResult.toLowerCase().contains("informe de situación")) iServiceID = WidgetDNIeMainActivity.SERVICIO_SEPE_CERT_SITUACION;
                    if (strResult.toLowerCase().contains("prestación actual")) iServiceID = WidgetDNIeMainActivity.SERVICIO_SEPE_CERT_PREST_ACTUAL;
                    if (strResult.toLowerCase().contains("importes por período") || strResult.toLowerCase().contains("importes por periodo"))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_SEPE_CERT_PERIODOS;
                    if (strResult.toLowerCase().contains("importes anuales") || strResult.toLowerCase().contains("importe anual"))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_SEPE_CERT_IMPORTESANUAL;
                    if (strResult.toLowerCase().contains("irpf")) iServiceID = WidgetDNIeMainActivity.SERVICIO_SEPE_CERT_IRPF;

                    // Salud
                    if (strResult.toLowerCase().contains("mis alergias")) iServiceID = WidgetDNIeMainActivity.SERVICIO_CAMSALUD_ALERGIAS;
                    if (strResult.toLowerCase().contains("incapacidades temporales") || strResult.toLowerCase().contains("bajas"))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_CAMSALUD_BAJAS;
                    if (strResult.toLowerCase().contains("problemas de salud")) iServiceID = WidgetDNIeMainActivity.SERVICIO_CAMSALUD_PROBLEMAS;
                    if (strResult.toLowerCase().contains("mis vacunas")) iServiceID = WidgetDNIeMainActivity.SERVICIO_CAMSALUD_VACUNAS;

                    // DGT
                    if (strResult.toLowerCase().contains("datos del conductor") ||
                                                strResult.toLowerCase().contains("datos de conductor") ||
                                                strResult.toLowerCase().contains("datos como conductor"))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_DGT_CONDUCTOR;
                    if (strResult.toLowerCase().contains("puntos del carnet") ||
                                                strResult.toLowerCase().contains("carnet por puntos"))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_DGT_PUNTOS;
                    if (strResult.toLowerCase().contains("vehículos")) iServiceID = WidgetDNIeMainActivity.SERVICIO_DGT_VEHICULOS;
                    if (strResult.toLowerCase().contains("permisos"))iServiceID = WidgetDNIeMainActivity.SERVICIO_DGT_PERMISOS;
                    if (strResult.toLowerCase().contains("multas") || strResult.toLowerCase().contains("dgt"))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_DGT_MULTAS;
                    if (strResult.toLowerCase().contains("etiquetas ambientales") || strResult.toLowerCase().contains("etiqueta ambiental"))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_DGT_ETIQUETAS;

                    // Mi carpeta
                    if (strResult.toLowerCase().contains("datos jurídicos") ||
                                                (strResult.toLowerCase().contains("datos") && strResult.toLowerCase().contains("jurídicos")) ||
                                                (strResult.toLowerCase().contains("situación") && strResult.toLowerCase().contains("jurídica")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_MICARPETA_DATOS;
                    if (strResult.toLowerCase().contains("delitos penales") ||
                                                (strResult.toLowerCase().contains("antecedentes") && strResult.toLowerCase().contains("penales")) ||
                                                strResult.toLowerCase().contains("certificado de penales") ||
                                                strResult.toLowerCase().contains("informe de penales"))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_MICARPETA_PENALES;
                    if (strResult.toLowerCase().contains("delitos sexuales") ||
                                                (strResult.toLowerCase().contains("delitos") && strResult.toLowerCase().contains("sexuales")) ||
                                                (strResult.toLowerCase().contains("antecedentes") && strResult.toLowerCase().contains("sexuales")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_MICARPETA_DELITOS;
                    if (strResult.toLowerCase().contains("estudios universitarios") ||
                                                strResult.toLowerCase().contains("titulaciones universitarias") ||
                                                (strResult.toLowerCase().contains("titulación") && strResult.toLowerCase().contains("universitaria")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_MICARPETA_UNIV;
                    if (strResult.toLowerCase().contains("estudios no universitarios") ||
                                                strResult.toLowerCase().contains("titulaciones no universitarias") ||
                                                (strResult.toLowerCase().contains("titulación") && strResult.toLowerCase().contains("no universitaria")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_MICARPETA_UNIV_NO;

                    // AEAT
                    if (strResult.toLowerCase().contains("datos identificativos") && strResult.toLowerCase().contains("hacienda"))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_AEAT_2021_DATOS_FISCALES;
                    if (strResult.toLowerCase().contains("datos fiscales")) iServiceID = WidgetDNIeMainActivity.SERVICIO_AEAT_2021_DATOS_FISCALES;
                    if (strResult.toLowerCase().contains("datos censales")) iServiceID = WidgetDNIeMainActivity.SERVICIO_AEAT_2021_DATOS_FISCALES;
                    if ((strResult.toLowerCase().contains("datos fiscales") && strResult.toLowerCase().contains("2019")) ||
                                                (strResult.toLowerCase().contains("datos") && strResult.toLowerCase().contains("fiscales") && strResult.toLowerCase().contains("2019")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_AEAT_2019_DATOS_FISCALES;
                    if ((strResult.toLowerCase().contains("datos censales") && strResult.toLowerCase().contains("2019")) ||
                                                (strResult.toLowerCase().contains("datos") && strResult.toLowerCase().contains("censales") && strResult.toLowerCase().contains("2019")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_AEAT_2019_DATOS_CENSALES;
                    if ((strResult.toLowerCase().contains("datos fiscales") && strResult.toLowerCase().contains("2018")) ||
                                                (strResult.toLowerCase().contains("datos") && strResult.toLowerCase().contains("fiscales") && strResult.toLowerCase().contains("2018")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_AEAT_2018_DATOS_FISCALES;
                    if ((strResult.toLowerCase().contains("datos censales") && strResult.toLowerCase().contains("2018")) ||
                                                (strResult.toLowerCase().contains("datos") && strResult.toLowerCase().contains("censales") && strResult.toLowerCase().contains("2018")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_AEAT_2018_DATOS_CENSALES;
                    if ((strResult.toLowerCase().contains("datos fiscales") && strResult.toLowerCase().contains("2017")) ||
                                                (strResult.toLowerCase().contains("datos") && strResult.toLowerCase().contains("fiscales") && strResult.toLowerCase().contains("2017")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_AEAT_DATOS_FISCALES;
                    if ((strResult.toLowerCase().contains("datos censales") && strResult.toLowerCase().contains("2017")) ||
                                                (strResult.toLowerCase().contains("datos") && strResult.toLowerCase().contains("censales") && strResult.toLowerCase().contains("2017")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_AEAT_DATOS_CENSALES;

                    // Justicia
                    if (strResult.toLowerCase().contains("certificado de matrimonio"))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_MINJUSTICIA_MATRIM;
                    if (strResult.toLowerCase().contains("certificado de nacimiento"))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_MINJUSTICIA_NACIM;

                    // Educación
                    if (strResult.toLowerCase().contains("certificado meces"))iServiceID = WidgetDNIeMainActivity.SERVICIO_MEC_MECES;

                    // MEC
                    if ((strResult.toLowerCase().contains("titulaciones universitarias") && strResult.toLowerCase().contains("educación")) ||
                        (strResult.toLowerCase().contains("títulos universitarios") && strResult.toLowerCase().contains("educación"))
                         ) iServiceID = WidgetDNIeMainActivity.SERVICIO_MEC_UNIV;

                    if ((strResult.toLowerCase().contains("titulaciones no universitarias") && strResult.toLowerCase().contains("educación")) ||
                        (strResult.toLowerCase().contains("títulos no universitarios") && strResult.toLowerCase().contains("educación"))
                         ) iServiceID = WidgetDNIeMainActivity.SERVICIO_MEC_FP;

                    // AYUNTAMIENTOS
                    // ... de Madrid
                    if ((strResult.toLowerCase().contains("datos censales") && strResult.toLowerCase().contains("madrid")) ||
                                                (strResult.toLowerCase().contains("censo municipal")) ||
                                                (strResult.toLowerCase().contains("censo ayuntamiento")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_DATOS;

                    if ((strResult.toLowerCase().contains("tributos municipales")) ||
                                                (strResult.toLowerCase().contains("tributos") && strResult.toLowerCase().contains("madrid")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_TRIBUTOS;

                    if ((strResult.toLowerCase().contains("multas pendientes")) ||
                                                (strResult.toLowerCase().contains("multas") && strResult.toLowerCase().contains("madrid")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_MULTAS;

                    if ((strResult.toLowerCase().contains("histórico de multas")) ||
                                                (strResult.toLowerCase().contains("historial de multas")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_HISTORICO;


                    // ... de Barcelona
                    if ((strResult.toLowerCase().contains("datos censales") && strResult.toLowerCase().contains("barcelona")) ||
                                                (strResult.toLowerCase().contains("censo") && strResult.toLowerCase().contains("barcelona")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_BARNA_DATOS;

                    if ((strResult.toLowerCase().contains("inmuebles") && strResult.toLowerCase().contains("barcelona"))
                            )
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_BARNA_INMUEBLES;

                    if ((strResult.toLowerCase().contains("vehículos") && strResult.toLowerCase().contains("barcelona"))
                            )
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_BARNA_VEHICULOS;

                    if ((strResult.toLowerCase().contains("multas pendientes") && strResult.toLowerCase().contains("barcelona")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_BARNA_MULTAS_PDTES;

                    if ((strResult.toLowerCase().contains("multas pagadas") && strResult.toLowerCase().contains("barcelona")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_BARNA_MULTAS_PAGADAS;

                    // INE
                    if ((strResult.toLowerCase().contains("datos censales") && strResult.toLowerCase().contains("ine")) ||
                                                (strResult.toLowerCase().contains("datos censales") && strResult.toLowerCase().contains("estadística")) ||
                                                (strResult.toLowerCase().contains("padrón") && strResult.toLowerCase().contains("ine")) ||
                                                (strResult.toLowerCase().contains("padrón") && strResult.toLowerCase().contains("estadística")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_INE_DATOS_PADRON;

                    if ((strResult.toLowerCase().contains("censo electoral") && strResult.toLowerCase().contains("ine")) ||
                                                ((strResult.toLowerCase().contains("censo electoral") && strResult.toLowerCase().contains("estadística"))))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_INE_CENSO_ELECT;

                    if ((strResult.toLowerCase().contains("certificado") && strResult.toLowerCase().contains("censo electoral") && strResult.toLowerCase().contains("ine")) ||
                                                ((strResult.toLowerCase().contains("certificado") && strResult.toLowerCase().contains("censo electoral") && strResult.toLowerCase().contains("estadística"))))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_INE_CERT_CENSO_ELECT;

                    if ((strResult.toLowerCase().contains("padrón") && strResult.toLowerCase().contains("extranjero") && strResult.toLowerCase().contains("ine")) ||
                                                ((strResult.toLowerCase().contains("padrón") && strResult.toLowerCase().contains("extranjero") && strResult.toLowerCase().contains("estadística"))))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_INE_CERT_PERE;

                    // -1 means no keyword matched; the no-service message is shown and spoken and
                    // nothing is launched.
                    if (iServiceID == -1)  {
                        cbEntity.MostrarMensajeChat(0, getString(R.string.result_nok_noservice));

                        if (voiceEnabled) mText2Speech.speak(getString(R.string.result_nok_noservice), TextToSpeech.QUEUE_FLUSH, null, null);
                        return ;
                    }

                    cbEntity.MostrarMensajeChat(0, response.getQueryResult().getFulfillmentText());
                    // Gives the same four-way spoken hint as the sedeelectronica branch, then
                    // starts the reader flow for the chosen id.
                    if (!WidgetDNIeMainActivity.isServiceAlreadyLogged(iServiceID)) {

                        if (TorsaNor.bUserLoggedIn) {
                                if (TorsaNor.bSwCertInUse) {
                                    if (((iServiceID & 0xF0) == 0x70 || (iServiceID & 0xF0) == 0x80) &&
                                            !TorsaNor.bSwExtraDataInitialized) {
                                        if (voiceEnabled) mText2Speech.speak(getString(R.string.op_solicitaextradata), TextToSpeech.QUEUE_ADD, null, null);
                                    } else {
                                        if (voiceEnabled) mText2Speech.speak(getString(R.string.op_cargando_viasw), TextToSpeech.QUEUE_ADD, null, null);
                                    }
                                } else {
                                    if (voiceEnabled) mText2Speech.speak(getString(R.string.op_aproximedni), TextToSpeech.QUEUE_ADD, null, null);
                                }
                        } else {
                            if (voiceEnabled) mText2Speech.speak(getString(R.string.op_aproximedni_certif), TextToSpeech.QUEUE_ADD, null, null);
                        }
                    }

                    LaunchReaderActivity(iServiceID);
                    return ;
                }

                // Reached by any action not handled above and by the unmatched cases of
                // crearbotones, conexionerror and problema. It shows the agent text as it is.
                cbEntity.MostrarMensajeChat(0, response.getQueryResult().getFulfillmentText());

        } else {
                // A null response gets the generic error text, both shown and spoken.
                strResult = getString(R.string.result_nok_chatbot);
                cbEntity.MostrarMensajeChat(0, strResult);
                if (voiceEnabled) mText2Speech.speak(strResult, TextToSpeech.QUEUE_FLUSH, null, null);
        }
    }
    /**
     * Entry point for RequestJavaV2Task results on the main thread. A non-null reply resets the
     * voice UI and goes to onResult. A null reply, from a failed setup or request, only adds a
     * fixed English notice and leaves the voice UI as it was.
     */
    public void callbackV2(DetectIntentResponse response) {
        if (response != null) {

            String botReply = response.getQueryResult().getFulfillmentText();

            tvVoiceAction.setText(getString(R.string.op_voice_processing));

            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.UK);
            String time = dateFormat.format(Calendar.getInstance().getTime());

            voiceAnimation.stop();
            mbIsListening = false;
            tvVoiceAction.setText(getString(R.string.op_voice_void));
            rootView.findViewById(R.id.llwriterVisualizer).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.llplayerVisualizer).setVisibility(View.GONE);
            rootView.findViewById(R.id.myAsistantIcon).setBackgroundResource(R.drawable.boton_asistente_circ2_azul);
            pvView.clearAnimation();

            onResult(response);

        } else {
            // Literal text, not a string resource, so it shows the same wording on every locale.
            cbEntity.MostrarMensajeChat(0, "There was some communication issue. Please Try again!");
        }

    }



    /**
     * Immutable FAQ chip: descr is the label shown and query is the phrase sent when the chip is
     * tapped. The private constructor is still reachable from the enclosing fragment.
     */
    public static class FaqsItem {
        private FaqsItem(String descr, String query) {
            this.descr = descr;
            this.query = query;
        }

        private final String descr;
        private final String query;



        public static String getDescr(FaqsItem FI) {
            return FI.descr;
        }

        public static String getQuery(FaqsItem FI) {
            return FI.query;
        }

    }

    /**
     * Keeps the send button in step with the message box. Any character enables it at full
     * opacity, and clearing the box dims and disables it. Only onTextChanged acts.
     */
    private final TextWatcher filterTextWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            if (s != null && s.length() > 0) {
                ivBotonMensaje.setAlpha(1.0f);
                ivBotonMensaje.setClickable(true);
            } else {
                ivBotonMensaje.setAlpha(0.5f);
                ivBotonMensaje.setClickable(false);
            }
        }

    };

    /**
     * First stage of a query. doInBackground wraps the phrase as a Dialogflow text input in
     * Spanish and starts a RequestJavaV2Task, which performs the network call. onPostExecute then
     * calls the empty onQueryFinished hook.
     */
    public class SendMessageQuery2AI extends AsyncTask<String, Void,Void> {

        @Override
        protected Void doInBackground(String... queries) {

            try {

                // Only the first argument is used. A call with no arguments throws, and the catch
                // only prints the error, so no reply arrives.
                QueryInput queryInput = QueryInput.newBuilder().setText(TextInput.newBuilder().setText(queries[0]).setLanguageCode("es")).build();

                // The second task's own onPostExecute, not this task's, delivers the reply to
                // callbackV2.
                new v4FragmentChatbot.RequestJavaV2Task(getActivity(), getSession(v4FragmentChatbot.this), getSessionsClient(v4FragmentChatbot.this), queryInput).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Empty hook run on the main thread after doInBackground; a subclass can override it.
         */
        public void onQueryFinished() {}

        @Override
        protected void onPostExecute(Void result) {
            onQueryFinished();
        }
    }

    /**
     * Holds the chat transcript and the follow-up state. Each add method appends one message,
     * publishes the list to MyAppWidgetDNIe, refreshes the adapter and scrolls toward the end, so
     * all of them must run on the main thread. iStatus records which follow-up was last shown and
     * is mirrored into the adapter.
     */
    public final class ChatBotEntity  {
        /**
         * -1 until the first follow-up. MostrarMensajeChatbot moves it among 1, 2, 3, 4 and 6.
         */
        private int iStatus = -1;
        private MessageListAdapter mMessageAdapter;
        private List<MessageListAdapter.BaseMessage> messageList;
        private RecyclerView mMessageRecycler;
        private Context ctx;

        public ChatBotEntity(Context context, RecyclerView mMessageRecycler) {
            this.ctx = context;
            this.mMessageRecycler = mMessageRecycler;
            // The field has no initializer, so every new entity starts with an empty list.
            if (messageList == null) {
                messageList = new ArrayList<>();
            }
            // The adapter and this entity share messageList, so appending to it and notifying is
            // enough to show a message.
            this.mMessageAdapter = new MessageListAdapter(this.ctx, messageList);
            this.mMessageAdapter.setRecycler(this.mMessageRecycler);
            this.mMessageRecycler.setAdapter(this.mMessageAdapter);
            this.mMessageRecycler.setLayoutManager(new LinearLayoutManager(this.ctx, RecyclerView.VERTICAL, false));
        }

        public void MostrarChatBotones(final String aux, final ArrayList<MessageListAdapter.ButtonItem> listaBotones) {
            final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.UK);
            MessageListAdapter.ButtonsMessage tmpMsg = new MessageListAdapter.ButtonsMessage(aux, dateFormat.format(Calendar.getInstance().getTime()), listaBotones);
            this.messageList.add(tmpMsg);
            // The application-wide holder receives the list again after every add.
            MyAppWidgetDNIe.setMessagesList(this.messageList);
            this.mMessageAdapter.notifyDataSetChanged();
            // Scrolls to the adapter's item count so the newest message comes into view.
            this.mMessageRecycler.smoothScrollToPosition(this.mMessageRecycler.getAdapter().getItemCount());
        }

        /**
         * Same as MostrarMensajeChatImage: the caption and image resource become an ImageMessage
         * with the current HH:mm time.
         */
        public void MostrarChatImagen(final int type, final String aux, final int resource) {
            final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.UK);
            MessageListAdapter.ImageMessage tmpMsg = new MessageListAdapter.ImageMessage(aux, dateFormat.format(Calendar.getInstance().getTime()), resource);
            this.messageList.add(tmpMsg);
            MyAppWidgetDNIe.setMessagesList(this.messageList);
            this.mMessageAdapter.notifyDataSetChanged();
            this.mMessageRecycler.smoothScrollToPosition(this.mMessageRecycler.getAdapter().getItemCount());
        }

        /**
         * Text bubble. Callers here pass 0 for bot replies, 1 for advice lines and 2 for echoed
         * user text, and MessageListAdapter decides how each type looks.
         */
        public void MostrarMensajeChat(final int type, final String aux) {
            final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.UK);
            MessageListAdapter.BaseMessage tmpMsg = new MessageListAdapter.BaseMessage(type, aux, dateFormat.format(Calendar.getInstance().getTime()));
            this.messageList.add(tmpMsg);
            MyAppWidgetDNIe.setMessagesList(this.messageList);
            this.mMessageAdapter.notifyDataSetChanged();
            this.mMessageRecycler.smoothScrollToPosition(this.mMessageRecycler.getAdapter().getItemCount());
        }

        /**
         * Used for captions with a drawable, such as the card images and the apps capture.
         */
        public void MostrarMensajeChatImage(final String aux, final int image) {
            final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.UK);
            MessageListAdapter.ImageMessage tmpMsg = new MessageListAdapter.ImageMessage(aux, dateFormat.format(Calendar.getInstance().getTime()), image);
            this.messageList.add(tmpMsg);
            MyAppWidgetDNIe.setMessagesList(this.messageList);
            this.mMessageAdapter.notifyDataSetChanged();
            this.mMessageRecycler.smoothScrollToPosition(this.mMessageRecycler.getAdapter().getItemCount());
        }

        /**
         * Follow-up state machine fed by the receiver with the chatbot_type extra. Types 1, 2, 4
         * and 6 set iStatus and the adapter status, then ask a question or list advice. Type 3
         * advances from status 1, 4 or 6 to 3 with a matching question, and from 2 to 3 silently.
         * Any other type does nothing.
         */
        public void MostrarMensajeChatbot(int subType, int iType) {
                switch (subType) {
                        case 1 :
                                {
                                        final String strModelName = FileUtils.getDeviceName();
                                        iStatus = 1;
                                        mMessageAdapter.setStatus(1);

                                        // Picks the animation shown with the question by device. A
                                        // manufacturer string without the first keyword switches
                                        // from the top variant to the up variant, and the second
                                        // manufacturer keyword or a model name with the listed
                                        // prefix overrides both with the bottom variant.
                                        int imageAnimation = R.drawable.animacion_dni_top;
                                        if (!Build.MANUFACTURER.toLowerCase().contains("huawei")) {
                                                imageAnimation = R.drawable.animacion_dni_up;
                                        }

                                        if (Build.MANUFACTURER.toLowerCase().contains("lge") ||
                                                strModelName.toLowerCase().contains("samsung sm")) imageAnimation = R.drawable.animacion_dni_bottom;
                                        // Shows the question with the chosen animation and leaves
                                        // status 1, from which a later type 3 asks the advice
                                        // question.
                                        MostrarPreguntaChat(4, ctx.getString(R.string.result_ass_question), imageAnimation);
                                        break;
                                }
                        case 2 :
                                {
                                         iStatus = 2;
                                         mMessageAdapter.setStatus(2);
                                        // Lists one heading and four advice lines and sets status
                                        // 2; a later type 3 moves it to 3 without a further
                                        // question.
                                        MostrarMensajeChat(0, ctx.getString(R.string.result_ass_rep_advices));

                                        MostrarMensajeChat(1, ctx.getString(R.string.result_ass_rep_advices_1));
                                        MostrarMensajeChat(1, ctx.getString(R.string.result_ass_rep_advices_2));
                                        MostrarMensajeChat(1, ctx.getString(R.string.result_ass_rep_advices_3));
                                        MostrarMensajeChat(1, ctx.getString(R.string.result_ass_rep_advices_4));
                                        break;
                                }
                        case 3 : // Resuelta
                                {
                                        // Statuses are tested one after another and each match
                                        // sets 3, so only the first matching test shows its
                                        // question.
                                        if (iStatus == 6) {
                                                iStatus = 3;
                                                mMessageAdapter.setStatus(3);
                                                MostrarPreguntaChat(4, ctx.getString(R.string.result_ass_question_opengooglemaps), 0);
                                        }

                                        if (iStatus == 4) {
                                                iStatus = 3;
                                                mMessageAdapter.setStatus(3);
                                                MostrarPreguntaChat(4, ctx.getString(R.string.result_ass_question_moreapps), 0);
                                        }
                                        if (iStatus == 1) {
                                                iStatus = 3;
                                                mMessageAdapter.setStatus(3);
                                                MostrarPreguntaChat(4, ctx.getString(R.string.result_ass_question_advices), 0);
                                        }

                                        if (iStatus == 2) {
                                                iStatus = 3;
                                                mMessageAdapter.setStatus(3);
                                        }

                                        break;
                                }
                        case 4: { // Más apps
                                     iStatus = 4;
                                     mMessageAdapter.setStatus(4);
                                     // Asks the more-apps question; a later type 3 from status 4
                                     // asks it once more and sets status 3.
                                     MostrarPreguntaChat(4, ctx.getString(R.string.result_ass_question_moreapps), 0);
                                    break;
                                }
                        case 6: {
                                        iStatus = 6;
                                        mMessageAdapter.setStatus(6);
                                        // Asks the maps question; a later type 3 from status 6
                                        // asks it again and sets status 3.
                                        MostrarPreguntaChat(4, ctx.getString(R.string.result_ass_question_opengooglemaps), 0);
                                        break;
                        }
                        default: {
                                return;
                        }
                }
        }

        /**
         * Question message with an optional drawable. Callers here pass 0 except for the one
         * question that carries the device animation.
         */
        public void MostrarPreguntaChat(final int type, final String aux, final int resource) {
            final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.UK);
            MessageListAdapter.QuestionMessage tmpMsg = new MessageListAdapter.QuestionMessage(aux, dateFormat.format(Calendar.getInstance().getTime()), resource);
            this.messageList.add(tmpMsg);
            MyAppWidgetDNIe.setMessagesList(this.messageList);
            this.mMessageAdapter.notifyDataSetChanged();
            this.mMessageRecycler.smoothScrollToPosition(this.mMessageRecycler.getAdapter().getItemCount());
        }

        public RecyclerView getChatBotRecycler() {
                return this.mMessageRecycler;
        }

        /**
         * Sends the follow-up request as a broadcast instead of calling MostrarMensajeChatbot
         * directly, so the question appears when the receiver runs after the current handler
         * finishes. iType travels as chatbot_type, and the receiver ignores -1.
         */
        public void showChatbotMessage(int iType,  int iOrigin) {
            final Intent mIntentToBeAdded;

                mIntentToBeAdded = new Intent(BROADCAST_FILTER);
                mIntentToBeAdded.setAction(BROADCAST_FILTER);
                // setPackage keeps the broadcast inside this app.
                mIntentToBeAdded.setPackage(ctx.getPackageName());
                mIntentToBeAdded.putExtra("chatbot_type", iType);
                mIntentToBeAdded.putExtra("chatbot_type_origin", iOrigin);
                ctx.sendBroadcast(mIntentToBeAdded);

        }

    }


    /**
     * FAQ chip adapter over a fixed list. Each chip shows the description and keeps the query in
     * its content description, which the click handler reads back and sends.
     */
    public class MyFaqsAdapter extends RecyclerView.Adapter<MyFaqsAdapter.MyViewHolder> {

        public class MyViewHolder extends RecyclerView.ViewHolder {
            private final TextView textView;
            private MyViewHolder(TextView v) {
                super(v);
                textView = v;
            }

            public static TextView getTextView(MyFaqsAdapter.MyViewHolder MVH) {
                return MVH.textView;
            }
        }

        private final ArrayList<FaqsItem> mDataset;

        private MyFaqsAdapter(ArrayList<FaqsItem> FaqsItems) {
            mDataset = FaqsItems;
        }

        @NonNull
        @Override
        public MyFaqsAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView v = (TextView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_message_item_faqs_blue, parent, false);

            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final MyFaqsAdapter.MyViewHolder holder, final int position) {
            MyViewHolder.getTextView(holder).setText(FaqsItem.getDescr(mDataset.get(position)));
            // The query is stored as the content description so the click handler can get it from
            // the clicked view; screen readers will announce it as well.
            MyViewHolder.getTextView(holder).setContentDescription(FaqsItem.getQuery(mDataset.get(position)));
            // set the font
            MyViewHolder.getTextView(holder).setTypeface(getFontType(v4FragmentChatbot.this));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the query back from the clicked view rather than from the dataset, so
                    // the bound position is not needed at click time.
                    String aux = view.getContentDescription().toString();
                    // Adds "Ver " through MiscHelpers.concat2 unless the query already contains
                    // "ver ", "descargar" or "consultar", checked in UK-locale lowercase. "Mis
                    // puntos del carnet" has none of them and gets the prefix, while "Descargar
                    // mis datos fiscales" is sent unchanged.
                    if (!(aux.toLowerCase(Locale.UK).contains("ver ") || aux.toLowerCase(Locale.UK).contains("descargar") || aux.toLowerCase(Locale.UK).contains("consultar"))) aux = MiscHelpers.concat2("Ver ", aux);
                    onSendCommand2AI(getMyContext(v4FragmentChatbot.this), aux);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDataset.size();
        }
    }

    /**
     * Single entry for user phrases. The phrase is echoed as a user bubble with any
     * "BotonPulsado." marker removed, but the unmodified text is what gets sent:
     * "BotonPulsado.Ayuda" shows "Ayuda" yet sends the full string. When online the echo flag is
     * cleared and SendMessageQuery2AI starts. Offline, the flag is set and a message says internet
     * is required.
     */
    public void onSendCommand2AI(Context myContext, String text) {
        cbEntity.MostrarMensajeChat(2, text.replace("BotonPulsado.", ""));

        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.UK);
        String time = dateFormat.format(Calendar.getInstance().getTime());

        try {
            if (FileUtils.isOnline(myContext)) {
                // Cleared before the task starts, so the reply handler skips its own echo of the
                // query text.
                v4FragmentChatbot.bMustWriteAiRespone = false;
                new v4FragmentChatbot.SendMessageQuery2AI().execute(text);
            } else {
                v4FragmentChatbot.bMustWriteAiRespone = true;
                cbEntity.MostrarMensajeChat(0, myContext.getString(R.string.result_nok_internetrequired));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Second stage of a query: detectIntent runs off the main thread in doInBackground, and
     * onPostExecute delivers the reply on the main thread.
     */
    public class RequestJavaV2Task extends AsyncTask<Void, Void, DetectIntentResponse> {

        private final SessionsClient sessionsClient;
        private final SessionName session;
        private final QueryInput queryInput;

        public RequestJavaV2Task(Activity activity, SessionName session, SessionsClient sessionsClient, QueryInput queryInput) {
            this.session = session;
            this.sessionsClient = sessionsClient;
            this.queryInput = queryInput;
        }

        /**
         * Returns the agent reply, or null when the client is missing or anything throws, for
         * example when session is null after a failed setup. The built request is only checked for
         * null; the call itself passes session and queryInput directly.
         */
        public DetectIntentResponse detectIntent() {
            SessionsClient sessionsMyClient = null;
            DetectIntentRequest request = null;
            DetectIntentResponse response = null;

            try {
                request = DetectIntentRequest.newBuilder().setSession(session.toString()).setQueryInput(queryInput).build();

                sessionsMyClient = sessionsClient;
                if (sessionsMyClient != null) {
                    if (request != null) {
                        response = sessionsMyClient.detectIntent(session, queryInput);
                        return response;
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected DetectIntentResponse doInBackground(Void... voids) {

                return v4FragmentChatbot.RequestJavaV2Task.this.detectIntent();

        }

        @Override
        protected void onPostExecute(DetectIntentResponse response) {

            // Drops the reply when the fragment is no longer attached, because callbackV2 touches
            // views and resources.
            if (v4FragmentChatbot.this.getContext() != null)
            {
                v4FragmentChatbot.this.callbackV2(response);
            }
        }
    }

    /**
     * Builds the screen and its collaborators in dependency order. First come the context, speech
     * output and Dialogflow session, then preferences, the drawer and the FAQ chips. Next are the
     * chat list and ChatBotEntity, the receiver object, fonts and views, and the greeting. Last
     * come the recognizer, the click listeners and receiver registration. cbEntity is created
     * before the greeting and the receiver, both of which use it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_v4_chatbot, container, false);

        AIConfiguration ai_config;
        final String API_KEY = "YOUR_API_AI_CLIENT_ACCESS_TOKEN";
        ai_config = new AIConfiguration(API_KEY, ai.api.AIConfiguration.SupportedLanguages.Spanish, AIConfiguration.RecognitionEngine.System);

        // Captured once here; the other handlers use this context rather than calling getContext
        // again.
        myContext = getContext();
        // Text To Speech
        mText2Speech = new TextToSpeech(myContext, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                Log.d(myContext.getClass().toString(), "TextToSpeech");
            }
        });

        // Session setup runs on the calling main thread, including reading the credentials
        // resource and creating the client.
        initV2Chatbot();

        // Voice output preference; the saved set "myfaqs" is read from the same preferences file
        // below.
        SharedPreferences prefs = myContext.getApplicationContext().getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE);
        voiceEnabled =  prefs.getBoolean("enable_voiceonoff", true);
        // Fetched from the host activity; the help button and the result handlers use it.
        this.navigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);

        // Fill the FAQs from local array
        ArrayList<FaqsItem> myDatasetItems = new ArrayList<>();
        // The first chip sits at index 0, so the trim below never removes it.
        myDatasetItems.add(new FaqsItem("Otras apps", "Otras aplicaciones FNMT"));

        // Saved phrases are added only when WidgetDNIeMainActivity.bEnableREMEMBERFAQS is set.
        // Each becomes a chip whose label and query are the same string, in the set's iteration
        // order.
        if (WidgetDNIeMainActivity.bEnableREMEMBERFAQS) {
                try {
                        Set<String> faq = prefs.getStringSet("myfaqs", null);

                        if (faq != null) {
                                // Add the elems to the array
                                if (faq.size() > 0) {
                                        for (String str : faq) {
                                                myDatasetItems.add(new FaqsItem(str, str));
                                        }
                                }
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                }
        }

        myDatasetItems.add(new FaqsItem(getString(R.string.op_chatbot_conection_error_faq), "Problemas con la conexión"));
        myDatasetItems.add(new FaqsItem(getString(R.string.service_segsoc_vidalaboral), "Ver vida laboral"));
        myDatasetItems.add(new FaqsItem(getString(R.string.service_dgt_puntos), "Mis puntos del carnet"));
        myDatasetItems.add(new FaqsItem(getString(R.string.service_aeat_fiscales2021), "Descargar mis datos fiscales"));
        myDatasetItems.add(new FaqsItem(getString(R.string.service_micarpeta_penales), "Descargar certificado de delitos penales"));

        // Preserve only a few elems
        if (myDatasetItems.size() > MAX_FAQS_ITEMS) {
                while(myDatasetItems.size() > MAX_FAQS_ITEMS) {
                    myDatasetItems.remove(MAX_FAQS_ITEMS);
                }
        }

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(myContext, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.faqsTexts);
        mRecyclerView.setLayoutManager(mLayoutManager);
        MyFaqsAdapter mAdapter = new MyFaqsAdapter(myDatasetItems);
        mRecyclerView.setAdapter(mAdapter);

        mMessageRecycler = (RecyclerView) rootView.findViewById(R.id.reyclerview_message_list);
        // The chip strip starts hidden; only the faqs action shows it.
        rootView.findViewById(R.id.rlFAQS).setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);

        cbEntity = new v4FragmentChatbot.ChatBotEntity (myContext, mMessageRecycler);

        // Handles both broadcast kinds. A non-empty chatbot_query is sent to the agent as if
        // typed. Otherwise a chatbot_type other than -1 drives the follow-up state machine with
        // its origin, so showChatbotMessage(6, 6) leads to MostrarMensajeChatbot(6, 6).
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, final Intent intent) {
                String text = intent.getStringExtra("chatbot_query");
                if (text != null && text.length() > 0) {
                    onSendCommand2AI(getMyContext(v4FragmentChatbot.this), text);
                } else {
                        int type = intent.getIntExtra("chatbot_type", -1);
                        int iOrigin = intent.getIntExtra("chatbot_type_origin", -1);
                        if (type != -1) {
                                v4FragmentChatbot.getCbEntity(v4FragmentChatbot.this).MostrarMensajeChatbot(type, iOrigin);
                        }
                }
            }

        };
        bReceiverRegistered = false;


        // Both fonts come from the app's assets. The bold one goes on the heading texts, and the
        // regular one on the action label, the input box and the chips.
        Typeface boldfont = Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-ExtraBold.ttf");

        fontType = Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-Regular.ttf");

        tvVoiceAction = (TextView) rootView.findViewById(R.id.asistantTextAction);

        final TextView descr = (TextView) rootView.findViewById(R.id.descrtext0);

        descr.setTypeface(boldfont);

        final TextView asistanttext1 = (TextView) rootView.findViewById(R.id.asistantText1);
        asistanttext1.setTypeface(boldfont);

        final TextView asistanttextaction = (TextView) rootView.findViewById(R.id.asistantTextAction);
        asistanttextaction.setTypeface(fontType);

        final TextView asistanttext2 = (TextView)rootView.findViewById(R.id.asistantText2);

        if (asistanttext2 != null) asistanttext2.setTypeface(boldfont);

        ivBotonMensaje = (ImageView)rootView.findViewById(R.id.mySendMessageIcon);

        etMsg = (EditText)rootView.findViewById(R.id.text_message_body);
        etMsg.setTypeface(fontType);
        // Attaching the watcher here ties the send button state to the text from the first
        // keystroke.
        etMsg.addTextChangedListener(filterTextWatcher);

        // Writer panel shown and player panel hidden is the idle layout that the reset paths
        // restore.
        rootView.findViewById(R.id.llwriterVisualizer).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.llplayerVisualizer).setVisibility(View.GONE);


        final ImageView myAsistantIcon = (ImageView) rootView.findViewById(R.id.myAsistantIcon);

        // The animated background is set only to capture its AnimationDrawable. The static blue
        // background replaces it two lines below, so the icon starts idle while voiceAnimation
        // still holds a stoppable reference.
        myAsistantIcon.setBackgroundResource(R.drawable.xmlitem_asistente_animacion);
        voiceAnimation = (AnimationDrawable)myAsistantIcon.getBackground();


        pvView = (PlayerVisualizerView) rootView.findViewById(R.id.playerVisualizer);
        myAsistantIcon.setBackgroundResource(R.drawable.boton_asistente_circ2_azul);
        // Offline start shows only a no-internet notice. Online start shows the greeting with five
        // buttons built with the two-argument ButtonItem constructor.
        if (!FileUtils.isOnline(myContext)) {
                cbEntity.MostrarMensajeChat(0, getString(R.string.result_nok_nointernet));
        } else {
                ArrayList<MessageListAdapter.ButtonItem> myDatasetButtons = new ArrayList<>();
                myDatasetButtons.clear();
                myDatasetButtons.add(new MessageListAdapter.ButtonItem(getString(R.string.op_chatbot_services_lc), getString(R.string.op_chatbot_services_lc_q)));
                myDatasetButtons.add(new MessageListAdapter.ButtonItem(getString(R.string.op_chatbot_dni_operations), "Tengo problemas con el DNI"));
                myDatasetButtons.add(new MessageListAdapter.ButtonItem(getString(R.string.op_chatbot_services_faqs), getString(R.string.op_chatbot_services_faqs_q)));
                myDatasetButtons.add(new MessageListAdapter.ButtonItem(getString(R.string.op_chatbot_conection_error_faq), getString(R.string.op_chatbot_conection_error_faq_q)));
                // This button uses the same string as its label and its query.
                myDatasetButtons.add(new MessageListAdapter.ButtonItem(getString(R.string.op_chatbot_ayuda), getString(R.string.op_chatbot_ayuda)));

                cbEntity.MostrarChatBotones(getString(R.string.op_chatbot_init), myDatasetButtons);
        }

        // Created after the views. The mic listener uses it only after checking that a recognition
        // service is available.
        sr = SpeechRecognizer.createSpeechRecognizer(myContext);
        sr.setRecognitionListener(new v4FragmentChatbot.recogListener());

        ImageButton ibHelp = (ImageButton) rootView.findViewById(R.id.appwidget_helpbutton);
        // Checks drawer item 8 and opens the help screen directly, without asking the agent.
        ibHelp.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    v4FragmentChatbot.getNavigationView(v4FragmentChatbot.this).getMenu().getItem(8).setChecked(true);
                    v4FragmentChatbot.getNavigationView(v4FragmentChatbot.this).getMenu().performIdentifierAction(R.id.nav_help, 0);
            }
        });

        // Send flow: show the chat list, take and clear the text, hide the keyboard through the
        // focused view's window token, then send. The watcher keeps this button unclickable while
        // the box is empty.
        ivBotonMensaje.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v4FragmentChatbot.getMessageRecycler(v4FragmentChatbot.this).getVisibility() != View.VISIBLE) {
                    v4FragmentChatbot.getMessageRecycler(v4FragmentChatbot.this).setVisibility(View.VISIBLE);
                }
                String text = v4FragmentChatbot.getEtMsg(v4FragmentChatbot.this).getText().toString();
                v4FragmentChatbot.getEtMsg(v4FragmentChatbot.this).setText("");
                // Uses whichever view has focus in the activity; with no focused view the keyboard
                // is left alone.
                View view = v4FragmentChatbot.this.getActivity().getCurrentFocus();
                if (view != null) {
                        InputMethodManager imm = (InputMethodManager) v4FragmentChatbot.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                onSendCommand2AI(getMyContext(v4FragmentChatbot.this), text);
            }

        });

        // Mic toggle. When idle it switches to the player panel, sets the listening flag, starts a
        // fresh icon animation and asks the recognizer for free-form results. When listening it
        // restores the idle layout, stops the animation and clears the flag.
        myAsistantIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Before voice recognition
                boolean bAvailable = android.speech.SpeechRecognizer.isRecognitionAvailable(getActivity());
                // Without a recognition service the tap only shows a toast, and the listening
                // state is untouched.
                if (!bAvailable) {
                        Toast.makeText(v.getContext(), getMyContext(v4FragmentChatbot.this).getString(R.string.op_voice_error_noservice), Toast.LENGTH_LONG).show();
                        return ;
                }

                if (v4FragmentChatbot.getMessageRecycler(v4FragmentChatbot.this).getVisibility() != View.VISIBLE) {
                    v4FragmentChatbot.getMessageRecycler(v4FragmentChatbot.this).setVisibility(View.VISIBLE);
                }
                if (!v4FragmentChatbot.isListening(v4FragmentChatbot.this)) {
                    v4FragmentChatbot.getRootView(v4FragmentChatbot.this).findViewById(R.id.llwriterVisualizer).setVisibility(View.GONE);
                    v4FragmentChatbot.getRootView(v4FragmentChatbot.this).findViewById(R.id.llplayerVisualizer).setVisibility(View.VISIBLE);
                    v4FragmentChatbot.setListening(v4FragmentChatbot.this, true);
                    v4FragmentChatbot.getPvView(v4FragmentChatbot.this).clearAnimation();
                    v4FragmentChatbot.getTvVoiceAction(v4FragmentChatbot.this).setTextColor(Color.BLACK);
                    v4FragmentChatbot.getTvVoiceAction(v4FragmentChatbot.this).setText(getString(R.string.op_voice_listening));

                    myAsistantIcon.setBackgroundResource(R.drawable.xmlitem_asistente_animacion);
                    // The new background's drawable replaces voiceAnimation, so the reset paths
                    // stop the animation that is actually running.
                    v4FragmentChatbot.setVoiceAnimation(v4FragmentChatbot.this, (AnimationDrawable)myAsistantIcon.getBackground());
                    v4FragmentChatbot.getVoiceAnimation(v4FragmentChatbot.this).start();

                    Intent intent = new Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL, "free_form");
                    intent.putExtra(android.speech.RecognizerIntent.EXTRA_CALLING_PACKAGE, "voice.recognition.test");
                    // Asks for up to five candidates; recogListener sends the last one it
                    // receives.
                    intent.putExtra(android.speech.RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                    v4FragmentChatbot.getSpeechRecognizer(v4FragmentChatbot.this).startListening(intent);
                } else {
                    v4FragmentChatbot.getRootView(v4FragmentChatbot.this).findViewById(R.id.llwriterVisualizer).setVisibility(View.VISIBLE);
                    v4FragmentChatbot.getRootView(v4FragmentChatbot.this).findViewById(R.id.llplayerVisualizer).setVisibility(View.GONE);
                    v4FragmentChatbot.getVoiceAnimation(v4FragmentChatbot.this).stop();
                    v4FragmentChatbot.setListening(v4FragmentChatbot.this, false);
                    v4FragmentChatbot.getTvVoiceAction(v4FragmentChatbot.this).setText(getString(R.string.op_voice_void));
                    myAsistantIcon.setBackgroundResource(R.drawable.boton_asistente_circ2_azul);
                    v4FragmentChatbot.getPvView(v4FragmentChatbot.this).clearAnimation();
                }
            }
        });

        // Registered last, after cbEntity and all views exist, and as not exported so broadcasts
        // from other apps do not reach it. A failure leaves the flag false, so onDestroyView skips
        // unregistering.
        try {
            ContextCompat.registerReceiver(myContext, mReceiver, new IntentFilter(BROADCAST_FILTER), ContextCompat.RECEIVER_NOT_EXPORTED);
                bReceiverRegistered = true;
            } catch (Exception e) {
                bReceiverRegistered = false;
            }

        return rootView;
    }

    /**
     * Releases in reverse order of setup before the view goes: the receiver only if registered,
     * then the recognizer and the speech engine. The next onCreateView creates all three again.
     */
    @Override
    public void onDestroyView() {
        if (bReceiverRegistered) {
            myContext.unregisterReceiver(mReceiver);
            bReceiverRegistered = false;
        }
        // sr and mText2Speech are created unconditionally in onCreateView, so both exist here
        // whenever the view was built.
        sr.destroy();
        mText2Speech.shutdown();
        super.onDestroyView();
    }

    /**
     * Packs the float's IEEE bit pattern into four bytes, low byte first, and feeds the visualizer
     * only when the level is beyond ±3. For example, 4.0f has bits 0x40800000 and gives {0x00,
     * 0x00, 0x80, 0x40}. A level of 1.5 clears the visualizer animation instead.
     */
    @Override
    public void onAudioLevel(float audioLevel) {
        int rms = Float.floatToIntBits(audioLevel);
        if (audioLevel > 3.0 || audioLevel < -3.0) {
            updateVisualizer(new byte[] {(byte) (rms & 0xff), (byte) ((rms >> 8) & 0xff), (byte) ((rms >> 16) & 0xff), (byte) ((rms >> 24) & 0xff)});
        } else {
                pvView.clearAnimation();
        }
    }

    /**
     * ai.api error callback. It clears the listening flag, shows an error text, and restores the
     * idle layout.
     */
    @Override
    public void onError(AIError error) {
        String requestError = error.getMessage();
        String strResult = "";
        Log.d("MainActivity", "onError! " + requestError);
        mbIsListening = false;

        strResult = getString(R.string.op_voice_error);
        // A plain substring test on the error message: "connect" selects the no-internet text, and
        // anything else keeps the generic voice error.
        if (requestError.contains("connect")) {
                strResult = getString(R.string.op_voice_error_nointernet);
        }
        tvVoiceAction.setText(strResult);

        rootView.findViewById(R.id.llwriterVisualizer).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.llplayerVisualizer).setVisibility(View.GONE);
        rootView.findViewById(R.id.myAsistantIcon).setBackgroundResource(R.drawable.boton_asistente_circ2_azul);
        pvView.clearAnimation();

    }

    /**
     * Cancel restores the idle label and layout and clears the listening flag.
     */
    @Override
    public void onListeningCanceled() {
        Log.d("MainActivity", "onListeningCanceled!");
        mbIsListening = false;
        tvVoiceAction.setText(getString(R.string.op_voice_void));
        rootView.findViewById(R.id.llwriterVisualizer).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.llplayerVisualizer).setVisibility(View.GONE);
        rootView.findViewById(R.id.myAsistantIcon).setBackgroundResource(R.drawable.boton_asistente_circ2_azul);
        pvView.clearAnimation();

    }

    /**
     * Listening has finished but the reply is still pending, so the label shows processing while
     * the idle layout returns. mbIsListening is left for the result callback to clear.
     */
    @Override
    public void onListeningFinished() {
        Log.d("MainActivity", "onListeningFinished!");
        tvVoiceAction.setText(getString(R.string.op_voice_processing));
        rootView.findViewById(R.id.llwriterVisualizer).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.llplayerVisualizer).setVisibility(View.GONE);
        rootView.findViewById(R.id.myAsistantIcon).setBackgroundResource(R.drawable.boton_asistente_circ2_azul);
        pvView.clearAnimation();

    }

    /**
     * Switches to the player panel with the listening label; the flag itself is set by the mic
     * listener.
     */
    @Override
    public void onListeningStarted() {
        Log.d("MainActivity", "onListeningStarted!");
        tvVoiceAction.setText(getString(R.string.op_voice_listening));
        rootView.findViewById(R.id.llwriterVisualizer).setVisibility(View.GONE);
        rootView.findViewById(R.id.llplayerVisualizer).setVisibility(View.VISIBLE);
        pvView.clearAnimation();
    }

    /**
     * ai.api counterpart of onResult(DetectIntentResponse), working on a Result with fulfillment
     * speech and a JsonElement parameter map. Most branches follow the Dialogflow version, and the
     * comments below note where the rules differ. Parameter checks here test presence only, not
     * non-empty strings. A null response or result shows and speaks the generic error.
     */
    @Override
    public void onResult(AIResponse response) {
        tvVoiceAction.setText(getString(R.string.op_voice_processing));

        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.UK);
        String time = dateFormat.format(Calendar.getInstance().getTime());

        voiceAnimation.stop();
        mbIsListening = false;
        tvVoiceAction.setText(getString(R.string.op_voice_void));
        rootView.findViewById(R.id.llwriterVisualizer).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.llplayerVisualizer).setVisibility(View.GONE);
        rootView.findViewById(R.id.myAsistantIcon).setBackgroundResource(R.drawable.boton_asistente_circ2_azul);
        pvView.clearAnimation();

        String strResult2Compare = getString(R.string.result_nok_chatbot);
        // The echo text becomes the resolved query only when a result exists.
        if ((response != null) && (response.getResult() != null)) {
                strResult2Compare = response.getResult().getResolvedQuery();
        }

        if (v4FragmentChatbot.bMustWriteAiRespone) {
            cbEntity.MostrarMensajeChat(2, strResult2Compare);
        } else {
            v4FragmentChatbot.bMustWriteAiRespone = true;
        }

        String strResult = getString(R.string.result_nok_chatbot);

        if (response != null && response.getResult() != null) {
            ai.api.model.Result result = response.getResult();
            strResult = result.getFulfillment().getSpeech();
            strResult = strResult.replace("BotonRespuesta.", "");

            if (voiceEnabled) mText2Speech.speak(strResult, TextToSpeech.QUEUE_FLUSH, null, null);

            if (result.getAction().equals("mostrarmapa")) {
                if (!MostrarMapa(myContext)) {
                        strResult = getString(R.string.result_nok_nomapsapp);
                        cbEntity.MostrarMensajeChat(0, strResult);
                } else {
                        cbEntity.MostrarMensajeChat(0, strResult);
                }
                return ;
            }

            if (result.getAction().equals("crearbotones")) {
                if (result.getParameters() != null) {

                    ArrayList<MessageListAdapter.ButtonItem> lstButtonsPayload = new ArrayList<>();
                    String strResult1 = "";

                    // Buttons are built only when there is more than one fulfillment message,
                    // rather than when parameters exist.
                    int fb0MessagesCount = result.getFulfillment().getMessages().size();
                    if (fb0MessagesCount > 1) {

                            for (int idx32 = 0; idx32 < fb0MessagesCount; idx32++) {
                                    try {
                                            ResponseMessage myMsg = result.getFulfillment().getMessages().get(idx32);
                                            // Only payload messages are read. The exact class
                                            // comparison means subclasses of ResponsePayload would
                                            // be skipped.
                                            if (myMsg.getClass() == ResponseMessage.ResponsePayload.class) {
                                                    ResponseMessage.ResponsePayload payload = (ResponseMessage.ResponsePayload) myMsg;
                                                    JsonObject tmpProperties = payload.getPayload();

                                                    JsonElement TmpElem = null;
                                                    if ((TmpElem = tmpProperties.get("Descripcion")) != null) {
                                                            if ((TmpElem = TmpElem.getAsJsonObject().get("title")) != null) {
                                                                    // toString keeps the surrounding quote marks in
                                                                    // strResult1; the later "servicio" substring test is
                                                                    // unaffected.
                                                                    strResult1 = TmpElem.toString();
                                                            }
                                                    }

                                                    // Monta un array de botones por clicar
                                                    JsonElement elemOptions;
                                                    // A payload without ListaBotones is skipped here
                                                    // instead of failing, and items without a Boton
                                                    // entry are passed over.
                                                    if ((elemOptions = tmpProperties.get("ListaBotones")) != null) {
                                                            for (JsonElement myArrayElem : elemOptions.getAsJsonArray()) {
                                                                    JsonElement elemBoton = myArrayElem.getAsJsonObject().getAsJsonObject().get("Boton");
                                                                    if (elemBoton == null) continue;

                                                                    // 0.- TITLE
                                                                    String strTitleBoton = elemBoton.getAsJsonArray().get(0).getAsJsonObject().get("title").toString().replace("\"", "");
                                                                    // 1.- QUERY
                                                                    String strQueryBoton = elemBoton.getAsJsonArray().get(1).getAsJsonObject().get("query").toString().replace("\"", "");
                                                                    // 2.- IMAGE (optional)
                                                                    String strImageBoton = elemBoton.getAsJsonArray().size() > 2
                                                                            ? elemBoton.getAsJsonArray().get(2).getAsJsonObject().get("image").toString().replace("\"", "")
                                                                            : "";
                                                                    // Quote marks are removed from title, query and
                                                                    // image; a two-entry Boton list yields an empty
                                                                    // image.
                                                                    lstButtonsPayload.add(new MessageListAdapter.ButtonItem(strTitleBoton, strQueryBoton, strImageBoton));
                                                            }
                                                    }
                                            }

                                    } catch (Exception e) {
                                            // As in the Dialogflow version, one failure discards
                                            // every collected button and ends handling.
                                            e.printStackTrace();
                                            strResult = getString(R.string.result_nok_chatbot);
                                            cbEntity.MostrarMensajeChat(0, strResult);
                                            return;
                                    }
                            } // for idx32

                            if (lstButtonsPayload.size() > 0) {
                                    cbEntity.MostrarChatBotones(strResult, lstButtonsPayload);
                                    if (strResult1.toLowerCase().contains("servicio")) {
                                            strResult = getString(R.string.str_help_app_031);
                                            cbEntity.MostrarMensajeChat(0, strResult);
                                    }
                                    return ;
                            }

                    }
                }
            } else

            if (result.getAction().equals("faqs")) {
                    strResult = getString(R.string.result_ok_faqs);
                    cbEntity.MostrarMensajeChat(0, strResult);

                    mRecyclerView.setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.rlFAQS).setVisibility(View.VISIBLE);
                    return ;
            } else

            if (result.getAction().equals("apps")) {
                strResult = getString(R.string.op_mas_apps);
                cbEntity.MostrarMensajeChatImage(strResult, R.drawable.captura_lector_dnie);

                cbEntity.showChatbotMessage(4, 0);
                return ;
            } else

            if (result.getAction().equals("conexionerror")) {

                String strResult1;

                JsonElement TmpElem = null;
                // Leerdni presence decides the searched text. Otherwise the resolved query is
                // searched, not the fulfillment text as in the Dialogflow branch.
                if ((TmpElem = result.getParameters().get("Leerdni")) != null) {
                    strResult1 = TmpElem.toString();
                } else {
                        strResult1 = result.getResolvedQuery();
                }

                if ((result.getParameters().get("Leerdni") != null) ||
                        (strResult1.toLowerCase().contains("no") && strResult1.toLowerCase().contains("lee")) ||
                        (strResult1.toLowerCase().contains("no") && strResult1.toLowerCase().contains("hace")) ||
                        (strResult1.toLowerCase().contains("no") && strResult1.toLowerCase().contains("detecta")) ||
                        (strResult1.toLowerCase().contains("no") && strResult1.toLowerCase().contains("conecta")) ||
                        (strResult1.toLowerCase().contains("no") && strResult1.toLowerCase().contains("reconoce")) ||
                        strResult1.toLowerCase().contains("conexión")) {
                    strResult1 = getString(R.string.result_ass_deviceconectionerror) + "\n" +
                                        getString(R.string.result_nok_deviceunknown) + "\n";
                    String strModelName = FileUtils.getDeviceName();
                    if (strModelName != null && strModelName.length() > 0) {
                            strResult1 = getString(R.string.result_ass_devicemodel) + " " + strModelName;
                    }
                    cbEntity.MostrarMensajeChat(0, strResult1);
                    cbEntity.showChatbotMessage(1, 0);
                    return ;
                }
            } else

            if (result.getAction().equals("problema")) {
                    if ((result.getParameters() != null) && (result.getParameters().get("conexion") != null)) {
                            strResult = getString(R.string.result_ass_deviceconectionerror) + "\n" +
                                               getString(R.string.result_nok_deviceunknown) + "\n";
                            String strModelName = FileUtils.getDeviceName();
                            if (strModelName != null && strModelName.length() > 0) {
                                    strResult = getString(R.string.result_ass_devicemodel) + " " + strModelName;
                            }
                            cbEntity.MostrarMensajeChat(0, strResult);
                            cbEntity.showChatbotMessage(1, 0);
                            return ;
                    }
            } else

            if (result.getAction().equals("desbloqueo")) {

                JsonElement TmpElem = null;
                strResult = "";
                if (result.getParameters() != null) {
                        if ((TmpElem = result.getParameters().get("desbloqueo")) != null) {
                                strResult = result.getParameters().get("desbloqueo").toString().replace("\"", "");
                        }
                }

                // Presence of Desbloquear with either Password or midnie is enough here; values
                // are not checked.
                if (result.getParameters().get("Desbloquear") != null) {
                        if ((result.getParameters().get("Password") != null) ||
                                (result.getParameters().get("midnie") != null)) {
                                    cbEntity.MostrarMensajeChat(0, getString(R.string.result_ass_pinblocked));
                                    cbEntity.showChatbotMessage(6, 6);
                                    return ;
                        }
                }

                if (result.getParameters().get("Saber") != null) {
                        if ((result.getParameters().get("Password") != null)) {
                                    cbEntity.MostrarMensajeChat(0, getString(R.string.result_ass_pindescription));
                                    cbEntity.MostrarMensajeChat(0, getString(R.string.result_ass_pinblocked));
                                    cbEntity.showChatbotMessage(6, 6);
                                    return ;
                        }
                }

                if ((strResult.toLowerCase().contains("cambiar") || strResult.toLowerCase().contains("actualizar")) &&
                        (result.getParameters().get("Password") != null)) {
                        cbEntity.MostrarMensajeChat(0, getString(R.string.result_ass_cambiarpin));
                        cbEntity.showChatbotMessage(6, 6);
                        return ;
                }

                if (result.getParameters().get("Modelo") != null ||
                                (strResult.toLowerCase().contains("modelo") ||
                                 strResult.toLowerCase().contains("versión"))) {
                        cbEntity.MostrarMensajeChatImage(getString(R.string.result_ass_dnieversion), R.drawable.dni30_peq);
                        cbEntity.MostrarMensajeChatImage(getString(R.string.result_ass_dnieversion_reverso), R.drawable.dni30_peq_reverso);
                        cbEntity.MostrarMensajeChat(0, getString(R.string.result_ass_dnieversion2));
                        cbEntity.showChatbotMessage(6, 6);
                        return ;
                }

                JsonElement tmpVal = result.getParameters().get("Leerdni");
                if ((tmpVal != null) ||
                        (strResult.toLowerCase().contains("no") && strResult.toLowerCase().contains("lee") ||
                        (strResult.toLowerCase().contains("no") && strResult.toLowerCase().contains("hace")) ||
                        (strResult.toLowerCase().contains("no") && strResult.toLowerCase().contains("detecta")) ||
                        (strResult.toLowerCase().contains("no") && strResult.toLowerCase().contains("conecta")) ||
                        (strResult.toLowerCase().contains("no") && strResult.toLowerCase().contains("reconoce")) ||
                        strResult.toLowerCase().contains("conexión"))) {
                        strResult = getString(R.string.result_ass_deviceconectionerror) + "\n" +
                                           getString(R.string.result_nok_deviceunknown) + "\n";
                        String strModelName = FileUtils.getDeviceName();
                        if (strModelName != null && strModelName.length() > 0) {
                                strResult = getString(R.string.result_ass_devicemodel) + " " + strModelName;
                        }
                        cbEntity.MostrarMensajeChat(0, strResult);
                        cbEntity.showChatbotMessage(1, 0);
                        return ;
                }

                tmpVal = result.getParameters().get("revocados");
                if ((strResult.toLowerCase().contains("certificado")) ||
                        (tmpVal != null)) {
                        cbEntity.MostrarMensajeChat(0, getString(R.string.result_ass_certificados));
                        cbEntity.showChatbotMessage(6, 6);
                        return ;
                }

                if (strResult.toLowerCase().contains("pin") ||
                        strResult.toLowerCase().contains("contraseña") ||
                        strResult.toLowerCase().contains("password") ||
                        strResult.toLowerCase().contains("bloqueado") ||
                        strResult.toLowerCase().contains("desbloque") ||
                        strResult.toLowerCase().contains("reintento")) {
                    cbEntity.MostrarMensajeChat(0, getString(R.string.result_ass_pinblocked));
                    cbEntity.showChatbotMessage(6, 6);
                    return ;
                }

                if (strResult.toLowerCase().contains("caducado")) {
                    cbEntity.MostrarMensajeChat(0, getString(R.string.result_ass_caducado));
                    cbEntity.showChatbotMessage(6, 6);
                    return ;
                }

                if (strResult.toLowerCase().contains("can")) {
                    cbEntity.MostrarMensajeChat(0, getString(R.string.result_ass_can));
                    return ;
                }


                cbEntity.MostrarMensajeChat(0, getString(R.string.result_ass_noinfo));
                return ;
            } else

            if (result.getAction().equals("ayuda")) {
                cbEntity.MostrarMensajeChat(0,result.getFulfillment().getSpeech());
                MiscHelpers.setMenuItemChecked(this.navigationView, 8, true); // check ayuda
                navigationView.getMenu().performIdentifierAction(R.id.nav_help, 0);
                return ;
            } else

            if (result.getAction().equals("menu")) {

                String strResult3 = "";
                // Each menu case returns on its own; an unknown value gets the no-menu message and
                // speech.
                strResult3 = result.getParameters().get("menu").toString().replace("\"", "");
                if (strResult3.toLowerCase().contains("ayuda")) {
                        cbEntity.MostrarMensajeChat(0,result.getFulfillment().getSpeech());
                        MiscHelpers.setMenuItemChecked(this.navigationView, 8, true); // check ayuda
                        navigationView.getMenu().performIdentifierAction(R.id.nav_help, 0);
                        return ;
                } else
                if (strResult3.toLowerCase().contains("documentos")) {
                        cbEntity.MostrarMensajeChat(0, result.getFulfillment().getSpeech());
                        MiscHelpers.setMenuItemChecked(this.navigationView, 5, true); // check mis documentos
                        navigationView.getMenu().performIdentifierAction(R.id.nav_documents, 0);
                        return ;
                } else
                if (strResult3.toLowerCase().contains("configuración") ||
                        strResult3.toLowerCase().contains("configurar") ||
                                strResult3.toLowerCase().contains("login único")) {
                        cbEntity.MostrarMensajeChat(0, result.getFulfillment().getSpeech());
                        MiscHelpers.setMenuItemChecked(this.navigationView, 6, true); // check configuración
                        navigationView.getMenu().performIdentifierAction(R.id.nav_configuration, 0);
                        return ;
                }

                        strResult = getString(R.string.result_nok_nomenu);
                        cbEntity.MostrarMensajeChat(0, strResult);
                        if (voiceEnabled) mText2Speech.speak(getString(R.string.result_nok_nomenu), TextToSpeech.QUEUE_FLUSH, null, null);
                        return ;
            } else

            if (result.getAction().equals("entidad")) {
                    // Same keyword table as the Dialogflow entidad branch, plus health and vaccine
                    // words tested last, so they override any earlier match with
                    // SERVICIO_SANIDAD_COVID.
                    int iServiceID = 0;
                    String strParameterName = "";

                    if (result.getParameters().get("organismo") != null) {
                            strParameterName = "organismo";
                            strResult = result.getParameters().get(strParameterName).toString().replace("\"", "");
                    } else {
                            if (result.getParameters().get("entidad") != null) {
                                    strParameterName = "entidad";
                                    strResult = result.getParameters().get(strParameterName).toString().replace("\"", "");
                            } else {
                                    // With neither parameter, the resolved query is searched.
                                    strResult = result.getResolvedQuery();
                            }
                    }

                        if (strResult.toLowerCase().contains("sabadel") ||
                                strResult.toLowerCase().contains("sabadell")) iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_SABADELL;
                        if (strResult.toLowerCase().contains("tarragona")) iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_TARRAGONA;
                        if (strResult.toLowerCase().contains("zaragoza")) iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_ZARAGOZA;
                        if (strResult.toLowerCase().contains("murcia")) iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_MURCIA;
                        if (strResult.toLowerCase().contains("barcelona")) iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_BARNA;
                        if (strResult.toLowerCase().contains("seguridad social")) iServiceID = WidgetDNIeMainActivity.SERVICIO_SEGSOCIAL;
                        if (strResult.toLowerCase().contains("tu seguridad social") ||
                                strResult.toLowerCase().contains("tuss") ||
                                 strResult.toLowerCase().contains("tú seguridad social")) iServiceID = WidgetDNIeMainActivity.SERVICIO_TUSS;
                        if (strResult.toLowerCase().contains("catastro")) iServiceID = WidgetDNIeMainActivity.SERVICIO_CATASTRO;
                        if (strResult.toLowerCase().contains("madrid")) iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO;
                        if (strResult.toLowerCase().contains("salud")) iServiceID = WidgetDNIeMainActivity.SERVICIO_CAMSALUD;
                        if (strResult.toLowerCase().contains("dgt")) iServiceID = WidgetDNIeMainActivity.SERVICIO_DGT;
                        if (strResult.toLowerCase().contains("mi carpeta")) iServiceID = WidgetDNIeMainActivity.SERVICIO_MICARPETA;
                        if (strResult.toLowerCase().contains("agencia tributaria")
                                || strResult.toLowerCase().contains("hacienda")
                                || strResult.toLowerCase().contains("fisco")
                                || strResult.toLowerCase().contains("aeat")) iServiceID = WidgetDNIeMainActivity.SERVICIO_AEAT;
                        if (strResult.toLowerCase().contains("justicia")) iServiceID = WidgetDNIeMainActivity.SERVICIO_MINJUSTICIA;
                        if (strResult.toLowerCase().contains("sepe")) iServiceID = WidgetDNIeMainActivity.SERVICIO_SEPE;
                        if (strResult.toLowerCase().contains("estadística")) iServiceID = WidgetDNIeMainActivity.SERVICIO_INE;
                        if (strResult.toLowerCase().contains("educación")) iServiceID = WidgetDNIeMainActivity.SERVICIO_MEC;
                        if (strResult.toLowerCase().contains("sanidad") ||
                            strResult.toLowerCase().contains("covid")||
                            strResult.toLowerCase().contains("vacunación") ||
                            strResult.toLowerCase().contains("vacuna")) iServiceID = WidgetDNIeMainActivity.SERVICIO_SANIDAD_COVID;

                        if (iServiceID != 0) {
                                if (voiceEnabled) mText2Speech.speak(getString(R.string.result_ok_organismo) + strResult, TextToSpeech.QUEUE_FLUSH, null, null);
                                cbEntity.MostrarMensajeChat(0, getString(R.string.result_ok_organismo));

                                // Unlike the Dialogflow branch, the runnable is started on a new
                                // thread rather than posted to the view.
                                Thread thread = new Thread(new FloatingServicesRunnable (v4FragmentChatbot.this, iServiceID));
                                thread.start();

                                try {
                                        Thread.sleep(500);
                                } catch (InterruptedException e) {
                                        e.printStackTrace();
                                }

                        } else {
                                if (voiceEnabled) mText2Speech.speak(getString(R.string.result_nok_noorganismo), TextToSpeech.QUEUE_FLUSH, null, null);
                                cbEntity.MostrarMensajeChat(0, getString(R.string.result_nok_noorganismo));
                        }

                    return ;
            } else

            if (result.getAction().equals("sedeelectronica")) {
                // Same six-keyword mapping, spoken hint and launch flow as the Dialogflow
                // sedeelectronica branch.
                int iServiceID = -1;
                String strParameterName = "organismo";
                strResult = result.getParameters().get(strParameterName).toString().replace("\"", "");
                if (strResult.toLowerCase().contains("zaragoza")) iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_ZARAGOZA_SEDE;
                if (strResult.toLowerCase().contains("sabadel")) iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_SABADELL_SEDE;
                if (strResult.toLowerCase().contains("tarragona")) iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_TARRAGONA_SEDE;
                if (strResult.toLowerCase().contains("murcia")) iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_MURCIA_SEDE;
                if (strResult.toLowerCase().contains("catastro")) iServiceID = WidgetDNIeMainActivity.SERVICIO_CATASTRO_CERTIF;
                if (strResult.toLowerCase().contains("madrid")) iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_DATOS;

                if (iServiceID == -1)  {
                    cbEntity.MostrarMensajeChat(0, getString(R.string.result_nok_noservice));

                    if (voiceEnabled)  mText2Speech.speak(getString(R.string.result_nok_noservice), TextToSpeech.QUEUE_FLUSH, null, null);
                    return ;
                }

                cbEntity.MostrarMensajeChat(0, result.getFulfillment().getSpeech());
                if (!WidgetDNIeMainActivity.isServiceAlreadyLogged(iServiceID)) {

                    if (TorsaNor.bUserLoggedIn) {
                            if (TorsaNor.bSwCertInUse) {
                            if (((iServiceID & 0xF0) == 0x70 || (iServiceID & 0xF0) == 0x80) &&
                                     !TorsaNor.bSwExtraDataInitialized) {
                                    if (voiceEnabled) mText2Speech.speak(getString(R.string.op_solicitaextradata), TextToSpeech.QUEUE_ADD, null, null);
                            } else {
                                    if (voiceEnabled) mText2Speech.speak(getString(R.string.op_cargando_viasw), TextToSpeech.QUEUE_ADD, null, null);
                            }
                        } else {
                                     if (voiceEnabled) mText2Speech.speak(getString(R.string.op_aproximedni), TextToSpeech.QUEUE_ADD, null, null);
                        }
                    } else {
                                     if (voiceEnabled) mText2Speech.speak(getString(R.string.op_aproximedni_certif), TextToSpeech.QUEUE_ADD, null, null);
                        }
                    }

                    LaunchReaderActivity(iServiceID);
                    return ;
            } else

                if (result.getAction().equals("servicio")) {
                    // Same last-match-wins keyword table as the Dialogflow servicio branch, with
                    // extra phrasings in the penales, matrimonio and nacimiento tests.
                    int iServiceID = -1;
                    String strParameterName = "servicio";
                    strResult = result.getParameters().get(strParameterName).toString().replace("\"", "");
                    if (strResult.toLowerCase().contains("zaragoza")) iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_ZARAGOZA_SEDE;
                    if (strResult.toLowerCase().contains("sabadel")) iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_SABADELL_SEDE;
                    if (strResult.toLowerCase().contains("tarragona")) iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_TARRAGONA_SEDE;
                    if (strResult.toLowerCase().contains("murcia")) iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_MURCIA_SEDE;


                    // Seguridad Social
                    if (strResult.toLowerCase().contains("vida laboral")) iServiceID = WidgetDNIeMainActivity.SERVICIO_SEGSOCIAL_VIDA;
                    if (strResult.toLowerCase().contains("documento de afiliación") ||
                                                strResult.toLowerCase().contains("afiliación a la seguridad social") ||
                                                strResult.toLowerCase().contains("informe de afiliación"))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_SEGSOCIAL_AFILIACION;
                    if (strResult.toLowerCase().contains("situacion actual") ||
                                                strResult.toLowerCase().contains("situación actual") ||
                                                strResult.toLowerCase().contains("situacion laboral") ||
                                                strResult.toLowerCase().contains("situación laboral") ||
                                                strResult.toLowerCase().contains("laboral actual"))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_SEGSOCIAL_SITUACION;
                    if (strResult.toLowerCase().contains("pagos pendientes")) iServiceID = WidgetDNIeMainActivity.SERVICIO_SEGSOCIAL_PAGOS;
                    if (strResult.toLowerCase().contains("datos identificativos")) iServiceID = WidgetDNIeMainActivity.SERVICIO_SEGSOCIAL_DATOS;
                    if (strResult.toLowerCase().contains("cambiar teléfono") ||
                                                strResult.toLowerCase().contains("teléfono de contacto")) iServiceID = WidgetDNIeMainActivity.SERVICIO_SEGSOCIAL_CONTACTO;
                    if (strResult.toLowerCase().contains("datos personales") &&
                                                strResult.toLowerCase().contains("seguridad social")) iServiceID = WidgetDNIeMainActivity.SERVICIO_TUSS_DATOS;
                    if (strResult.toLowerCase().contains("cotizaciones")) iServiceID = WidgetDNIeMainActivity.SERVICIO_TUSS_COTIZACIONES;
                    if (strResult.toLowerCase().contains("historial de cotizaciones") ||
                                                strResult.toLowerCase().contains("histórico de cotizaciones") ||
                                                (strResult.toLowerCase().contains("historial") && strResult.toLowerCase().contains("cotización")) ||
                                                (strResult.toLowerCase().contains("histórico") && strResult.toLowerCase().contains("cotización")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_TUSS_HISTORICO;
                    if ((strResult.toLowerCase().contains("simulación") && strResult.toLowerCase().contains("jubilación")) ||
                                                (strResult.toLowerCase().contains("simular") && strResult.toLowerCase().contains("jubilación")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_TUSS_JUB_SIM;
                    if (strResult.toLowerCase().contains("informe de jubilación") ||
                                                (strResult.toLowerCase().contains("informe") && strResult.toLowerCase().contains("jubilación")) ||
                                                strResult.toLowerCase().contains("de jubilación"))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_TUSS_JUB_PDF;
                    if (strResult.toLowerCase().contains("tarjeta sanitaria")) iServiceID = WidgetDNIeMainActivity.SERVICIO_TUSS_TARJETA;
                    if (strResult.toLowerCase().contains("certificado pensionista") ||
                                                strResult.toLowerCase().contains("certificado de pensionista") ||
                                                strResult.toLowerCase().contains("certificado no pensionista") ||
                                                strResult.toLowerCase().contains("certificado de no pensionista") ||
                                                (strResult.toLowerCase().contains("certificado") && strResult.toLowerCase().contains("pensionista")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_TUSS_PENSIONISTA;

                    // Catastro
                    if (strResult.toLowerCase().contains("listado de inmuebles")) iServiceID = WidgetDNIeMainActivity.SERVICIO_CATASTRO_LISTADO;
                    if (strResult.toLowerCase().contains("certificado de inmuebles") ||
                                                strResult.toLowerCase().contains("certificado inmueble") ||
                                                strResult.toLowerCase().contains("certificar inmuebles") ||
                                                strResult.toLowerCase().contains("certificado de inmueble"))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_CATASTRO_CERTIF;
                    if (strResult.toLowerCase().contains("croquis catastral")) iServiceID = WidgetDNIeMainActivity.SERVICIO_CATASTRO_CROQUIS;
                    if (strResult.toLowerCase().contains("datos de inmueble") ||
                                                strResult.toLowerCase().contains("datos del inmueble"))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_CATASTRO_DATOS;
                    if (strResult.toLowerCase().contains("descripción de inmueble") ||
                                                strResult.toLowerCase().contains("descripción gráfica"))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_CATASTRO_DESCRIPC;

                    // SEPE
                    if (strResult.toLowerCase().contains("informe de situación")) iServiceID = WidgetDNIeMainActivity.SERVICIO_SEPE_CERT_SITUACION;
                    if (strResult.toLowerCase().contains("prestación actual")) iServiceID = WidgetDNIeMainActivity.SERVICIO_SEPE_CERT_PREST_ACTUAL;
                    if (strResult.toLowerCase().contains("importes por período") || strResult.toLowerCase().contains("importes por periodo"))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_SEPE_CERT_PERIODOS;
                    if (strResult.toLowerCase().contains("importes anuales") || strResult.toLowerCase().contains("importe anual"))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_SEPE_CERT_IMPORTESANUAL;
                    if (strResult.toLowerCase().contains("irpf")) iServiceID = WidgetDNIeMainActivity.SERVICIO_SEPE_CERT_IRPF;

                    // Salud
                    if (strResult.toLowerCase().contains("mis alergias")) iServiceID = WidgetDNIeMainActivity.SERVICIO_CAMSALUD_ALERGIAS;
                    if (strResult.toLowerCase().contains("incapacidades temporales") || strResult.toLowerCase().contains("bajas"))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_CAMSALUD_BAJAS;
                    if (strResult.toLowerCase().contains("problemas de salud")) iServiceID = WidgetDNIeMainActivity.SERVICIO_CAMSALUD_PROBLEMAS;
                    if (strResult.toLowerCase().contains("mis vacunas")) iServiceID = WidgetDNIeMainActivity.SERVICIO_CAMSALUD_VACUNAS;

                    // DGT
                    if (strResult.toLowerCase().contains("datos del conductor") ||
                                                strResult.toLowerCase().contains("datos de conductor") ||
                                                strResult.toLowerCase().contains("datos como conductor"))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_DGT_CONDUCTOR;
                    if (strResult.toLowerCase().contains("puntos del carnet") ||
                                                strResult.toLowerCase().contains("carnet por puntos"))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_DGT_PUNTOS;
                    if (strResult.toLowerCase().contains("vehículos")) iServiceID = WidgetDNIeMainActivity.SERVICIO_DGT_VEHICULOS;
                    if (strResult.toLowerCase().contains("permisos"))iServiceID = WidgetDNIeMainActivity.SERVICIO_DGT_PERMISOS;
                    if (strResult.toLowerCase().contains("multas") || strResult.toLowerCase().contains("dgt"))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_DGT_MULTAS;
                    if (strResult.toLowerCase().contains("etiquetas ambientales") || strResult.toLowerCase().contains("etiqueta ambiental"))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_DGT_ETIQUETAS;

                    // Mi carpeta
                    if (strResult.toLowerCase().contains("datos jurídicos") ||
                                                (strResult.toLowerCase().contains("datos") && strResult.toLowerCase().contains("jurídicos")) ||
                                                (strResult.toLowerCase().contains("situación") && strResult.toLowerCase().contains("jurídica")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_MICARPETA_DATOS;
                    if (strResult.toLowerCase().contains("delitos penales") ||
                                                (strResult.toLowerCase().contains("antecedentes") && strResult.toLowerCase().contains("penales")) ||
                                                (strResult.toLowerCase().contains("certificado") && strResult.toLowerCase().contains("penales")) ||
                                                strResult.toLowerCase().contains("certificado de penales") ||
                                                strResult.toLowerCase().contains("certificados penales") ||
                                                strResult.toLowerCase().contains("informe de penales"))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_MICARPETA_PENALES;
                    if (strResult.toLowerCase().contains("delitos sexuales") ||
                                                (strResult.toLowerCase().contains("delitos") && strResult.toLowerCase().contains("sexuales")) ||
                                                (strResult.toLowerCase().contains("antecedentes") && strResult.toLowerCase().contains("sexuales")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_MICARPETA_DELITOS;
                    if (strResult.toLowerCase().contains("estudios universitarios") ||
                                                strResult.toLowerCase().contains("titulaciones universitarias") ||
                                                (strResult.toLowerCase().contains("titulación") && strResult.toLowerCase().contains("universitaria")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_MICARPETA_UNIV;
                    if (strResult.toLowerCase().contains("estudios no universitarios") ||
                                                strResult.toLowerCase().contains("titulaciones no universitarias") ||
                                                (strResult.toLowerCase().contains("titulación") && strResult.toLowerCase().contains("no universitaria")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_MICARPETA_UNIV_NO;

                    // AEAT
                    if (strResult.toLowerCase().contains("datos identificativos") && strResult.toLowerCase().contains("hacienda"))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_AEAT_2021_DATOS_FISCALES;
                    if (strResult.toLowerCase().contains("datos fiscales")) iServiceID = WidgetDNIeMainActivity.SERVICIO_AEAT_2021_DATOS_FISCALES;
                    if (strResult.toLowerCase().contains("datos censales")) iServiceID = WidgetDNIeMainActivity.SERVICIO_AEAT_2021_DATOS_CENSALES;
                    if ((strResult.toLowerCase().contains("datos fiscales") && strResult.toLowerCase().contains("2019")) ||
                                                (strResult.toLowerCase().contains("datos") && strResult.toLowerCase().contains("fiscales") && strResult.toLowerCase().contains("2019")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_AEAT_2019_DATOS_FISCALES;
                    if ((strResult.toLowerCase().contains("datos censales") && strResult.toLowerCase().contains("2019")) ||
                                                (strResult.toLowerCase().contains("datos") && strResult.toLowerCase().contains("censales") && strResult.toLowerCase().contains("2019")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_AEAT_2019_DATOS_CENSALES;
                    if ((strResult.toLowerCase().contains("datos fiscales") && strResult.toLowerCase().contains("2018")) ||
                                                (strResult.toLowerCase().contains("datos") && strResult.toLowerCase().contains("fiscales") && strResult.toLowerCase().contains("2018")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_AEAT_2018_DATOS_FISCALES;
                    if ((strResult.toLowerCase().contains("datos censales") && strResult.toLowerCase().contains("2018")) ||
                                                (strResult.toLowerCase().contains("datos") && strResult.toLowerCase().contains("censales") && strResult.toLowerCase().contains("2017")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_AEAT_2018_DATOS_CENSALES;
                    if ((strResult.toLowerCase().contains("datos fiscales") && strResult.toLowerCase().contains("2017")) ||
                                                (strResult.toLowerCase().contains("datos") && strResult.toLowerCase().contains("fiscales") && strResult.toLowerCase().contains("2017")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_AEAT_DATOS_FISCALES;
                    if ((strResult.toLowerCase().contains("datos censales") && strResult.toLowerCase().contains("2017")) ||
                                                (strResult.toLowerCase().contains("datos") && strResult.toLowerCase().contains("censales") && strResult.toLowerCase().contains("2017")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_AEAT_DATOS_CENSALES;

                    // Justicia
                    if (strResult.toLowerCase().contains("certificado de matrimonio") || (strResult.toLowerCase().contains("certificado") && strResult.toLowerCase().contains("matrimonio")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_MINJUSTICIA_MATRIM;
                    // Any text with "partida" plus "bautismo" or "nacimiento" also selects the
                    // birth-certificate service id here.
                    if (
                        strResult.toLowerCase().contains("certificado de nacimiento") ||
                        (strResult.toLowerCase().contains("certificado") && strResult.toLowerCase().contains("nacimiento")) ||
                        (strResult.toLowerCase().contains("partida") && strResult.toLowerCase().contains("bautismo")) ||
                        (strResult.toLowerCase().contains("partida") && strResult.toLowerCase().contains("nacimiento"))
                         )
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_MINJUSTICIA_NACIM;

                    // Educación
                    if (strResult.toLowerCase().contains("certificado meces"))iServiceID = WidgetDNIeMainActivity.SERVICIO_MEC_MECES;

                    // MEC
                    if ((strResult.toLowerCase().contains("titulaciones universitarias") && strResult.toLowerCase().contains("educación")) ||
                        (strResult.toLowerCase().contains("títulos universitarios") && strResult.toLowerCase().contains("educación"))
                         ) iServiceID = WidgetDNIeMainActivity.SERVICIO_MEC_UNIV;

                    if ((strResult.toLowerCase().contains("titulaciones no universitarias") && strResult.toLowerCase().contains("educación")) ||
                        (strResult.toLowerCase().contains("títulos no universitarios") && strResult.toLowerCase().contains("educación"))
                         ) iServiceID = WidgetDNIeMainActivity.SERVICIO_MEC_FP;

                    // AYUNTAMIENTOS
                    // ... de Madrid
                    if ((strResult.toLowerCase().contains("datos censales") && strResult.toLowerCase().contains("madrid")) ||
                                                (strResult.toLowerCase().contains("censo municipal")) ||
                                                (strResult.toLowerCase().contains("censo ayuntamiento")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_DATOS;

                    if ((strResult.toLowerCase().contains("tributos municipales")) ||
                                                (strResult.toLowerCase().contains("tributos") && strResult.toLowerCase().contains("madrid")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_TRIBUTOS;

                    if ((strResult.toLowerCase().contains("multas pendientes")) ||
                                                (strResult.toLowerCase().contains("multas") && strResult.toLowerCase().contains("madrid")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_MULTAS;

                    if ((strResult.toLowerCase().contains("histórico de multas")) ||
                                                (strResult.toLowerCase().contains("historial de multas")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_HISTORICO;


                    // ... de Barcelona
                    if ((strResult.toLowerCase().contains("datos censales") && strResult.toLowerCase().contains("barcelona")) ||
                                                (strResult.toLowerCase().contains("censo") && strResult.toLowerCase().contains("barcelona")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_BARNA_DATOS;

                    if ((strResult.toLowerCase().contains("inmuebles") && strResult.toLowerCase().contains("barcelona"))
                            )
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_BARNA_INMUEBLES;

                    if ((strResult.toLowerCase().contains("vehículos") && strResult.toLowerCase().contains("barcelona"))
                            )
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_BARNA_VEHICULOS;

                    if ((strResult.toLowerCase().contains("multas pendientes") && strResult.toLowerCase().contains("barcelona")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_BARNA_MULTAS_PDTES;

                    if ((strResult.toLowerCase().contains("multas pagadas") && strResult.toLowerCase().contains("barcelona")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_AYTO_BARNA_MULTAS_PAGADAS;

                    // INE
                    if ((strResult.toLowerCase().contains("datos censales") && strResult.toLowerCase().contains("ine")) ||
                                                (strResult.toLowerCase().contains("datos censales") && strResult.toLowerCase().contains("estadística")) ||
                                                (strResult.toLowerCase().contains("padrón") && strResult.toLowerCase().contains("ine")) ||
                                                (strResult.toLowerCase().contains("padrón") && strResult.toLowerCase().contains("estadística")))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_INE_DATOS_PADRON;

                    if ((strResult.toLowerCase().contains("censo electoral") && strResult.toLowerCase().contains("ine")) ||
                                                ((strResult.toLowerCase().contains("censo electoral") && strResult.toLowerCase().contains("estadística"))))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_INE_CENSO_ELECT;

                    if ((strResult.toLowerCase().contains("certificado") && strResult.toLowerCase().contains("censo electoral") && strResult.toLowerCase().contains("ine")) ||
                                                ((strResult.toLowerCase().contains("certificado") && strResult.toLowerCase().contains("censo electoral") && strResult.toLowerCase().contains("estadística"))))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_INE_CERT_CENSO_ELECT;

                    if ((strResult.toLowerCase().contains("padrón") && strResult.toLowerCase().contains("extranjero") && strResult.toLowerCase().contains("ine")) ||
                                                ((strResult.toLowerCase().contains("padrón") && strResult.toLowerCase().contains("extranjero") && strResult.toLowerCase().contains("estadística"))))
                            iServiceID = WidgetDNIeMainActivity.SERVICIO_INE_CERT_PERE;

                    if (iServiceID == -1)  {
                        cbEntity.MostrarMensajeChat(0, getString(R.string.result_nok_noservice));

                        if (voiceEnabled) mText2Speech.speak(getString(R.string.result_nok_noservice), TextToSpeech.QUEUE_FLUSH, null, null);
                        return ;
                    }

                    cbEntity.MostrarMensajeChat(0, result.getFulfillment().getSpeech());
                    if (!WidgetDNIeMainActivity.isServiceAlreadyLogged(iServiceID)) {

                        if (TorsaNor.bUserLoggedIn) {
                                if (TorsaNor.bSwCertInUse) {
                                    if (((iServiceID & 0xF0) == 0x70 || (iServiceID & 0xF0) == 0x80) &&
                                            !TorsaNor.bSwExtraDataInitialized) {
                                        if (voiceEnabled) mText2Speech.speak(getString(R.string.op_solicitaextradata), TextToSpeech.QUEUE_ADD, null, null);
                                    } else {
                                        if (voiceEnabled) mText2Speech.speak(getString(R.string.op_cargando_viasw), TextToSpeech.QUEUE_ADD, null, null);
                                    }
                                } else {
                                    if (voiceEnabled) mText2Speech.speak(getString(R.string.op_aproximedni), TextToSpeech.QUEUE_ADD, null, null);
                                }
                            } else {
                                if (voiceEnabled) mText2Speech.speak(getString(R.string.op_aproximedni_certif), TextToSpeech.QUEUE_ADD, null, null);
                            }
                        }

                    LaunchReaderActivity(iServiceID);
                    return ;
                }

            // Actions not handled above, and unmatched cases of crearbotones, conexionerror and
            // problema, show the speech text and return.
            cbEntity.MostrarMensajeChat(0, result.getFulfillment().getSpeech());
            return ;
        }

        // Reached only when the response or its result is null, since every path inside the block
        // returns.
        strResult = getString(R.string.result_nok_chatbot);
        cbEntity.MostrarMensajeChat(0, strResult);
        if (voiceEnabled) mText2Speech.speak(strResult, TextToSpeech.QUEUE_FLUSH, null, null);

    }

    /**
     * Passes raw bytes from onAudioLevel straight to the visualizer view.
     */
    public void updateVisualizer(byte[] bytes) {
        pvView.updateVisualizer(bytes);
    }

}
