/*
 * Shows the progress and result of an NFC chip read on screen. Status codes arrive through
 * updateInfo and signature events through doNotify. onCreateView inflates the layout, applies the
 * chosen colour and typeface, and builds an NfcUiHelper that owns a Handler; most view changes are
 * then posted as Runnables through that handler rather than applied directly. Progress goes either
 * to an inline ProgressBar or to an external ProgressDialogUI, chosen by progressBarEnabled.
 * Styling and dialog setters must run before onCreateView, because the text colour, the typeface
 * and the helper's progress bar lookup are fixed there.
 */
package es.gob.torlelor.dniedroid.gui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import es.dniedroidfnmt.R;
import es.gob.torlelor.dniedroid.gui.ProgressDialogUI;
import es.gob.torlelor.dniedroid.gui.SignatureNotification;
import es.gob.torlelor.dniedroid.nfc.NFCCommReaderFragment;

import app.lib.common.util.log.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * <b>Description:</b><p> Fragment used to show the progress of a communication process with the NFC DNIe chip.</p>
 */
@Deprecated
public final class NFCCommunicationFragment extends NFCCommReaderFragment implements SignatureNotification {

    /**
     * Created in onCreateView and null until then, so updateInfo and doNotify may only be called
     * after the view exists.
     */
    private NfcUiHelper uiHelper = null;
    private int  textColor    = Color.BLACK;
    private Typeface typeface = null;
    private TextView titleView;
    private TextView descriptionView;
    private ImageView resultImage;
    private ImageView dnieImage;
    private Animation dnieAnimation;
    private ProgressDialogUI progressDialog = null;

    /**
     * When true, updateInfo fills a null title or message with a string resource; when false they
     * stay null and the matching view is hidden or left as it is.
     */
    private boolean showDefaultMessages = false;
    /**
     * True sends progress to the inline bar; either setDialog overload clears it so the
     * ProgressDialogUI is used instead.
     */
    private boolean progressBarEnabled  = true;
    private boolean textMessagesEnabled = true;

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        new Logger("NFCCommunicationFragment");
        final View view = inflater.inflate(R.layout.lib_nfc_communication, container, false);

        this.uiHelper     = new NfcUiHelper( view );
        this.titleView    = view.findViewById( R.id.nfcCommTitle );
        this.descriptionView = view.findViewById( R.id.nfcCommDescription );

        // Falls back to sans-serif normal when setTextTypeFace was not called before the view was
        // built.
        Typeface tf = this.typeface;
        if (tf == null)
            tf = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

        this.titleView.setTypeface( tf );
        this.titleView.setTextColor( this.textColor );

        this.descriptionView.setTypeface( tf );
        this.descriptionView.setTextColor( this.textColor );

        this.resultImage = view.findViewById( R.id.nfcCommResultImg );
        this.dnieImage   = view.findViewById( R.id.dnieImg );
        // Loaded once here and started by HandleError on the chip image after a failure.
        this.dnieAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.dnie30_grey);

        // The reset is posted, so it runs on the handler's thread after this method has returned
        // the view.
        NfcUiHelper.clearProgress( this.uiHelper );

        return view;
    }

    /**
     * Leaves textMessagesEnabled at its current value, which defaults to true.
     */
    public void setDialog(ProgressDialogUI dialog, boolean showDefaultMessages) {

        this.progressDialog = dialog;
        this.showDefaultMessages = showDefaultMessages;
        this.setProgressBarEnabled(false);
    }

    public void setDialog(ProgressDialogUI dialog, boolean showDefaultMessages, boolean showTextMessages) {

        this.progressDialog      = dialog;
        this.showDefaultMessages = showDefaultMessages;

        this.setProgressBarEnabled(false);
        this.showTextMessages(showTextMessages);
    }

    public void setProgressBarEnabled(boolean enabled) {

        this.progressBarEnabled = enabled;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    /**
     * Color.parseColor throws IllegalArgumentException for strings it cannot parse; for example
     * "#FF0000" yields opaque red.
     */
    public void setTextColor(String color) {
        this.setTextColor(Color.parseColor(color));
    }

    public void setTextTypeFace(Typeface tf) {
        this.typeface = tf;
    }

    public void showTextMessages(boolean onoff) {

        this.textMessagesEnabled = onoff;
    }

    @Override
    public void onDetach() {

        super.onDetach();
    }

    //--- SIGNATURE NOTIFICATIONS CALLBACK.
    @Override
    public void doNotify(SignatureNotification.sign_callback_notify status ) {

        // Stays null for any constant not listed; the posted update then leaves the text alone but
        // still advances the progress by one step.
        String message = null;

        switch ( status ) {

            case SIGN_INIT:
                message = getString( R.string.lib_sign_process_init );
                break;
            case SIGN_UPDATE:
                message = getString( R.string.lib_sign_process_update );
                break;
            case SIGN_START:
                message = getString( R.string.lib_sign_process_start );
                break;
            case SIGN_DONE:
                message = getString( R.string.lib_sign_process_done );
                break;
        }

        // Goes through showMessages, which posts with a null title and complete false, so each
        // signature event adds 15 to the inline bar or one step to the dialog.
        NfcUiHelper.showMessage( this.uiHelper, message );
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    public void updateInfo(NFCCommReaderFragment.NFCCommReaderFragmentListener.NFC_callback_notify status) {

        updateInfo(status, null);
    }

    public void updateInfo(NFCCommReaderFragment.NFCCommReaderFragmentListener.NFC_callback_notify status, String message) {

        updateInfo(status, null, message);
    }

    /**
     * Maps each reader status to one helper action and fills defaults only for the states that use
     * them. The one- and two-argument overloads reach this method with a null title, and the
     * one-argument form also passes a null message.
     */
    public void updateInfo(NFCCommReaderFragment.NFCCommReaderFragmentListener.NFC_callback_notify status, String title, String message) {

        switch ( status ) {

            case WAITING_TAG:
                NfcUiHelper.startProgress(this.uiHelper);
                break;

            case FINSIHED:
                NfcUiHelper.clearProgress(this.uiHelper);
                break;

            case FINSIHED_FAIL:
                // Only this exact code, compared ignoring case, is replaced with localized text;
                // any other message is shown unchanged.
                if (message != null) {
                    if (message.equalsIgnoreCase("DNI_PASSWORD_ERROR_PIN_LOCKED"))
                        message = getString(R.string.lib_dni_password_error_pin_locked);
                }

                // For example, with showDefaultMessages false and no title given, title stays null
                // and HandleError hides the title view.
                if (title == null)
                    title = ((this.showDefaultMessages) ? getString( R.string.lib_result_fail_title ) : null);

                if (message == null)
                    message = ((this.showDefaultMessages) ? getString( R.string.lib_result_fail_description ) : null);

                HandleError(title, message);
                break;

            // Both posts go to the same handler, so the reset runs before the title and message
            // are shown.
            case STARTING_TASK:
                NfcUiHelper.prepareProgress(this.uiHelper);

                if (title == null)
                    title = ((this.showDefaultMessages) ? getString( R.string.lib_process_title ) : null);

                NfcUiHelper.showTitleAndMessage( this.uiHelper, title, message );
                break;

            // lastUpdate is false here, so the bar grows by 15 instead of being filled.
            case PROGRESS:
                if (title == null)
                    title = ((this.showDefaultMessages) ? getString( R.string.lib_final_process ) : null);

                NfcUiHelper.updateProgress(this.uiHelper, title, message, false);
                break;

            // No defaults apply here; a null title or message leaves that view unchanged.
            case SUCCESS:
                NfcUiHelper.showResult( this.uiHelper, title, message );
                break;

            case FINISHED_TASK:
                NfcUiHelper.finishProgress(this.uiHelper);
                break;

            // Both states act the same, and dismissProgress runs on the calling thread rather than
            // being posted.
            case DEVICE_NOT_CLOSED:
            case DEVICE_CLOSED:
                NfcUiHelper.dismissProgress( this.uiHelper );
                break;
        }
    }
    /**
     * Changes views directly instead of posting, so it must be called on the main thread. It
     * closes a showing dialog, sets or hides the title and description, shows the result image,
     * and swaps the chip image to its grey drawable with the animation started.
     */
    public void HandleError(String errorTitle, String errorMsg) {
        if(this.progressDialog != null && this.progressDialog.isShowing())
            this.progressDialog.getProgressDialog().dismiss();

        if(errorTitle != null) {
            this.titleView.setText(errorTitle);
            this.titleView.setVisibility(View.VISIBLE);
        }else
            this.titleView.setVisibility(View.GONE);

        // Made visible with whatever drawable the layout gives it; this method does not change the
        // image.
        this.resultImage.setVisibility(View.VISIBLE);
        if(errorMsg != null) {
            this.descriptionView.setText(errorMsg);
            this.descriptionView.setVisibility(View.VISIBLE);
        }else
            this.descriptionView.setVisibility(View.GONE);

        this.dnieImage.setImageResource(R.drawable.dni30_grey_peq);
        this.dnieImage.setVisibility(View.VISIBLE);
        this.dnieImage.startAnimation(this.dnieAnimation);
    }

    /**
     * An inner class bound to its fragment, holding the context, the handler and the optional
     * progress bar. Its static methods take the helper explicitly and post work so that view
     * changes run on the handler's thread.
     */
    public class NfcUiHelper {

        public final NFCCommunicationFragment fragment = NFCCommunicationFragment.this;

        /* Contexto de la aplicación */
        private final Context context;

        /* Handler para realizar los cambios en la UI */
        private final Handler handler;

        /* Componente para mostrar el progreso */
        private ProgressBar progressBar;

        /**
         * Constructor de clase para el manjenador para el componente de UI.
         * @param v Vista principal que contiene el progreso.
         */
        private NfcUiHelper ( View v ) {

            this.context = v.getContext();
            // The no-argument Handler binds to the looper of the constructing thread; onCreateView
            // runs on the main thread, so posted Runnables run there too.
            this.handler = new Handler();

            // The bar stays null when it is disabled at construction, and each use checks the same
            // flag first.
            if ( isProgressBarEnabled(getFragment()) )
                this.progressBar = v.findViewById( R.id.progressRead );
        }

        private NFCCommunicationFragment getFragment() {
            return NFCCommunicationFragment.this;
        }

        /**
         * Completa el proceso del progreso.
         */
        static public void finishProgress ( NfcUiHelper helper ) {

            helper.handler.post( new HideViewsRunnable(helper) );
        }

        static public void clearProgress ( NfcUiHelper helper ) {

            helper.handler.post( new DeviceClosedRunnable(helper) );
        }

        /**
         * Inicia el progreso.
         */
        static public void startProgress ( NfcUiHelper helper ) {

            helper.handler.post( new ReadingStateRunnable(helper) );
        }

        static public void prepareProgress ( NfcUiHelper helper ) {

            helper.handler.post( new UpdateStatusRunnable(helper, null, null) );
        }

        /**
         * Incrementa el progreso.
         */
        static public void updateProgress ( NfcUiHelper helper, String title, String message, boolean lastUpdate ) {

            //Se lanza el handler para mostrar el mensaje.
            helper.handler.post( new NfcUiUpdateRunnable(helper, title, message, lastUpdate) );
        }

        static public void dismissProgress ( NfcUiHelper helper ) {

            // Fills the bar to its maximum before hiding it; without a bar, any dialog is
            // dismissed instead.
            if (isProgressBarEnabled( helper.getFragment() )) {

                helper.progressBar.setProgress(helper.progressBar.getMax());
                helper.progressBar.setVisibility(View.GONE);

            } else if (getDialog( helper.getFragment() ) != null )
                getDialog( helper.getFragment() ).getProgressDialog().dismiss();
        }

        static public void showResult ( NfcUiHelper helper, String title, String message ) {

            //Se lanza el handler para mostrar el mensaje.
            helper.handler.post( new NfcUiUpdateRunnable(helper, title, message, false) );
        }

        static public void showMessage ( NfcUiHelper helper, String message ) {

            helper.showMessages(null, message, false);
        }

        static public void showTitleAndMessage ( NfcUiHelper helper, String title, String message ) {

            //Se lanza el handler para mostrar el mensaje.
            helper.handler.post( new UpdateStatusRunnable(helper, title, message) );
        }

        static public ProgressBar getProgressBar ( NfcUiHelper helper ) {
            return helper.progressBar;
        }

        static public Context getContext ( NfcUiHelper helper ) {
            return helper.context;
        }

        private void showMessages ( String title, String message, boolean complete ) {

            this.handler.post( new NfcUiUpdateRunnable(this, null, message, complete) );
        }

        /**
         * <b>Description:</b><p> Clase para la ejecución de cambios en la UI desde hilo distinto al principal.</p>
         */
        public static class NfcUiUpdateRunnable implements Runnable {

            /**
             * These values are fixed when the update is posted and read later when the handler
             * runs it.
             */
            final public String title;
            final public String message;
            final public boolean complete;
            final public NfcUiHelper helper;

            public NfcUiUpdateRunnable(NfcUiHelper helper, String title, String message, boolean complete) {
                this.helper = helper;
                this.title = title;
                this.message  = message;
                this.complete = complete;
            }

            @Override
            public void run() {

                synchronized (this) {

                    // Text is written only when text messages are enabled, and a null title or
                    // message keeps the current text.
                    if ( NFCCommunicationFragment.isTextMessagesEnabled( this.helper.getFragment() )) {

                        if (this.title != null) {
                            NFCCommunicationFragment.getTitleView( helper.getFragment() ).setText(this.title);
                            NFCCommunicationFragment.getTitleView( helper.getFragment() ).setVisibility(View.VISIBLE);
                        }

                        if (this.message != null) {
                            NFCCommunicationFragment.getDescriptionView( this.helper.getFragment() ).setText(this.message);
                            NFCCommunicationFragment.getDescriptionView( this.helper.getFragment() ).setVisibility(View.VISIBLE);
                        }
                    }

                    // complete fills the bar; otherwise it adds 15 per update. With a maximum of
                    // 100, seven updates reach 105, which the ProgressBar clamps to 100.
                    if ( NFCCommunicationFragment.isProgressBarEnabled( this.helper.getFragment() )) {

                        if ( !NfcUiHelper.getProgressBar(helper).isShown() )
                            NfcUiHelper.getProgressBar(helper).setVisibility(View.VISIBLE);

                        if (this.complete)
                            NfcUiHelper.getProgressBar(helper).setProgress(NfcUiHelper.getProgressBar(helper).getMax());
                        else
                            NfcUiHelper.getProgressBar(helper).incrementProgressBy(15);

                    } else if ( NFCCommunicationFragment.getDialog( helper.getFragment() ) != null ) {

                        // The dialog is reopened if needed, and then it is advanced one step on
                        // every update, with or without new text.
                        if ( !NFCCommunicationFragment.getDialog( helper.getFragment() ).isShowing() )
                            NFCCommunicationFragment.getDialog( helper.getFragment() ).show();

                        if (this.title != null)
                            NFCCommunicationFragment.getDialog( helper.getFragment() ).setTitle( this.title );

                        if (this.message != null)
                            NFCCommunicationFragment.getDialog( helper.getFragment() ).setMessage(this.message);

                        NFCCommunicationFragment.getDialog( helper.getFragment() ).incrementProgress();
                    }
                }
            }
        }
    }

    /**
     * These static accessors let the nested helper classes read the fragment's private state
     * through an explicit fragment reference.
     */
    public static ProgressDialogUI getDialog(NFCCommunicationFragment fragment) {
        return fragment.progressDialog;
    }

    public static boolean isProgressBarEnabled(NFCCommunicationFragment nfcCommunicationFragment) {
        return nfcCommunicationFragment.progressBarEnabled;
    }
    public static boolean isTextMessagesEnabled(NFCCommunicationFragment nfcCommunicationFragment) {
        return nfcCommunicationFragment.textMessagesEnabled;
    }
    public static TextView getTitleView(NFCCommunicationFragment fragment) {
        return fragment.titleView;
    }
    public static TextView getDescriptionView(NFCCommunicationFragment fragment) { return fragment.descriptionView; }
    public static ImageView getResultImage(NFCCommunicationFragment fragment) {
        return fragment.resultImage;
    }
    public static ImageView getDnieImage(NFCCommunicationFragment fragment) {
        return fragment.dnieImage;
    }
    public static Animation getDnieAnimation(NFCCommunicationFragment fragment) {
        return fragment.dnieAnimation;
    }
}
