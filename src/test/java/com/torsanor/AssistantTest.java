/*
 * Drives the chat assistant of WidgetDNIeMainActivity end to end. Each test types or speaks a
 * question, runs the main looper until the agent served by DialogflowServer answers, and then
 * checks the chat list, the spoken text, the chosen query type or the navigation destination.
 * openAssistant starts both servers, resets the screens and opens the chat fragment before every
 * test. logOut clears the static TorsaNor.bUserLoggedIn flag after every test so that it cannot
 * carry into the next one. ask and waitFor are the only way the tests talk to the chat.
 */
package com.torsanor;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.torsanor.host.DialogflowServer;
import com.torsanor.host.HostServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The assistant from the bottom bar, answered by the Dialogflow stand-in's agent (stubs/host/agent.json). */
@RunWith(RobolectricTestRunner.class)
public class AssistantTest {

    private WidgetDNIeMainActivity activity;
    private v4FragmentChatbot chat;

    @Before
    public void openAssistant() throws Exception {
        HostServer.start();
        DialogflowServer.start(DialogflowServer.AGENT);
        Screens.reset();
        activity = Screens.start();
        // The tap on the bottom bar's chatbot item navigates through the main looper, so idling it
        // lets the navigation finish before the fragment is looked up.
        activity.findViewById(R.id.fr_chatbot).performClick();
        shadowOf(getMainLooper()).idle();
        // The chat fragment is the primary navigation fragment of the nav host, not a fragment of
        // the activity's own manager, so it is taken from the host's child manager.
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        chat = (v4FragmentChatbot) host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @After
    public void logOut() {
        TorsaNor.bUserLoggedIn = false;
    }

    @Test
    public void serviceQuestionIsAnsweredSpokenAndLaunchesItsReader() throws Exception {
        TorsaNor.bUserLoggedIn = true; // logged in with the DNIe: the reader opens (else the certificate choice)
        ask("¿Puedo ver mis datos fiscales?");
        waitFor("De acuerdo, vamos a consultar: datos fiscales.");
        // Two utterances are expected in this order: the agent's reply, then the
        // R.string.op_aproximedni text.
        assertEquals(Arrays.asList("De acuerdo, vamos a consultar: datos fiscales.", activity.getString(R.string.op_aproximedni)),
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
        assertEquals(WidgetDNIeMainActivity.SERVICIO_AEAT_2021_DATOS_FISCALES, ((MyAppWidgetDNIe) activity.getApplication()).getTipoConsulta());
        assertEquals(R.id.nav_readerfragment, Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());
    }

    @Test
    public void organismQuestionOpensItsServices() throws Exception {
        ask("¿Qué puedo hacer con Hacienda?");
        waitFor(activity.getString(R.string.result_ok_organismo));
        // This extra idle lets the navigation triggered by the reply run before the destination is
        // read.
        shadowOf(getMainLooper()).idle();
        NavController nav = Navigation.findNavController(activity, R.id.nav_host_fragment);
        assertEquals(R.id.nav_servicefragment, nav.getCurrentDestination().getId());
        // The organism reaches the services page as the integer argument param1 of its back stack
        // entry.
        assertEquals(WidgetDNIeMainActivity.SERVICIO_AEAT, nav.getCurrentBackStackEntry().getArguments().getInt("param1"));
    }

    @Test
    public void pinQuestionShowsPinHelpThenOffersTheMap() throws Exception {
        ask("Tengo el PIN bloqueado");
        waitFor(activity.getString(R.string.result_ass_pinblocked));
        waitFor(activity.getString(R.string.result_ass_question_opengooglemaps));
    }

    @Test
    public void buttonReplyShowsItsButtonsAndATapSendsItsQuery() throws Exception {
        ask("Quiero acceder a un servicio");
        waitFor("¿A qué servicio quiere acceder?");
        waitFor(activity.getString(R.string.str_help_app_031));
        RecyclerView list = activity.findViewById(R.id.reyclerview_message_list);
        // Scrolls to the item before the last and idles so that its views get bound. find only
        // walks views that exist in the tree, so a row that was never bound could not be found.
        list.scrollToPosition(list.getAdapter().getItemCount() - 2);
        shadowOf(getMainLooper()).idle();
        // The match is the button's label TextView, and the tap is sent to its parent view.
        View button = find(list, "Mi vida laboral");
        ((View) button.getParent()).performClick();
        waitFor("De acuerdo, vamos a consultar: vida laboral.");
        assertEquals(WidgetDNIeMainActivity.SERVICIO_SEGSOCIAL_VIDA, ((MyAppWidgetDNIe) activity.getApplication()).getTipoConsulta());
    }

    @Test
    public void microphoneSendsWhatTheRecogniserHeard() throws Exception {
        // Registers a recognition service with the package manager so that the microphone tap can
        // create a SpeechRecognizer.
        ComponentName recogniser = new ComponentName("com.example.voz", "com.example.voz.Reconocedor");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(recogniser);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(recogniser, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        activity.findViewById(R.id.myAsistantIcon).performClick();
        SpeechRecognizer sr = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // A recogniser intent shows that the tap started listening before any results are fed in.
        assertNotNull(shadowOf(sr).getLastRecognizerIntent());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("quiero ver mis puntos del carnet")));
        // The phrase is delivered as the recogniser's result, the same path that spoken input
        // takes.
        shadowOf(sr).triggerOnResults(results);
        waitFor("De acuerdo, vamos a consultar: puntos del carnet.");
        assertEquals(WidgetDNIeMainActivity.SERVICIO_DGT_PUNTOS, ((MyAppWidgetDNIe) activity.getApplication()).getTipoConsulta());
    }

    @Test
    public void dialogflowDownShowsTheCommunicationIssue() throws Exception {
        // With DialogflowServer set down, the chat shows the app's fixed English error text in
        // place of an agent reply.
        DialogflowServer.setDown(true);
        ask("¿Puedo ver mis datos fiscales?");
        waitFor("There was some communication issue. Please Try again!");
    }

    /** Types text and taps send. */
    private void ask(String text) {
        v4FragmentChatbot.getEtMsg(chat).setText(text);
        activity.findViewById(R.id.mySendMessageIcon).performClick();
    }

    /** Waits (10 s at most) for a message of the chat's list that holds expected. */
    private void waitFor(String expected) throws Exception {
        // seen is rebuilt on every pass, so the failure message lists only the last snapshot of
        // the chat.
        StringBuilder seen = new StringBuilder();
        // 200 passes with a 50 ms sleep give the 10 s bound. Each pass idles the main looper first
        // so that posted replies reach the message list.
        for (int i = 0; i < 200; i++) {
            shadowOf(getMainLooper()).idle();
            seen.setLength(0);
            for (MessageListAdapter.BaseMessage m : MyAppWidgetDNIe.getMessageList()) {
                // The test uses contains rather than equals, so a message that wraps the expected
                // text in other words still matches.
                if (m.getMessage().contains(expected)) {
                    return;
                }
                seen.append(m.getMessage()).append('\n');
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no message \"" + expected + "\" in:\n" + seen);
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly. contentEquals
     * compares against any CharSequence, so styled text also matches. Returns null when no view
     * matches.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        // The loop condition checks for a ViewGroup first, so a view that is not a group is not
        // searched for children.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
