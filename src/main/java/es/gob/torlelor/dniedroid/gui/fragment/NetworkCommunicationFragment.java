/*
 * Runs a network download when the fragment starts and shows its progress and outcome.
 * onCreateView resolves the listener, either set explicitly or taken from the activity, inflates
 * the layout and builds a NetUiHelper. onStart creates and executes a NetConnectTask. The task
 * shows the start state, calls netConnDownload on a background thread, then on the main thread
 * hides progress, shows an error or clears the result, and reports netConnDone. Progress goes to
 * the inline bar or to a ProgressDialogUI depending on progressBarEnabled, which must be settled
 * before onCreateView.
 */
package es.gob.torlelor.dniedroid.gui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import es.dniedroidfnmt.R;
import es.gob.torlelor.dniedroid.gui.ProgressDialogUI;
import es.gob.torlelor.dniedroid.gui.SignatureNotification;

import java.io.IOException;

import app.lib.common.util.log.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * <b>Description:</b><p> Fragment used to show the progress of a communication process with a server.</p>
 */
@Deprecated
public final class NetworkCommunicationFragment extends Fragment implements SignatureNotification {

    /**
     * Created in onCreateView; NetConnectTask logs download failures through it using getLogger.
     */
    private Logger logger = null;

    private NetUiHelper uiHelper = null;
    private int  textColor    = Color.BLACK;
    private Typeface typeface = null;
    private TextView titleView;
    private TextView descriptionView;
    private ImageView resultImage;
    private ProgressDialogUI progressDialog = null;

    private boolean showDefaultMessages   = false;
    private boolean progressBarEnabled = true;
    /**
     * When false, a failed download shows no error texts, but netConnDone still receives true.
     */
    private boolean errorStatusEnabled = true;
    private boolean dialogTextEnabled = true;

    /**
     * Set by setNetListener before onCreateView, or else taken from the activity; it can stay
     * null, and the task then skips both callbacks.
     */
    private NetCommFragmentListener netListener = null;
    private NetConnectTask connectTask = null;

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        this.logger = new Logger("NetworkCommunicationFragment");

        // A listener set explicitly takes precedence over the activity.
        if ( this.netListener == null ) {

            if ( getActivity() instanceof NetCommFragmentListener )
                this.netListener = (NetCommFragmentListener) getActivity();
            else
                this.logger.error("CALLBACK IS LOST! 'setNetListener()' is not used and parent activity does not implement 'NetCommFragmentListener' interface.");
        }

        final View view = inflater.inflate(R.layout.lib_sslconnection_manager, container, false);

        this.uiHelper     = new NetUiHelper( view );
        this.titleView    = view.findViewById( R.id.sslConnTitle );
        this.descriptionView = view.findViewById( R.id.sslConnDescription );

        Typeface tf = this.typeface;
        if (tf == null)
            tf = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

        this.titleView.setTypeface( tf );
        this.titleView.setTextColor( this.textColor );

        this.descriptionView.setTypeface( tf );
        this.descriptionView.setTextColor( this.textColor );

        this.resultImage = view.findViewById( R.id.sslConnResultImg );

        return view;
    }

    @Override
    public void onStart() {

        super.onStart();

        // An AsyncTask instance can execute only once, so each onStart builds a new task and the
        // download runs again each time the fragment starts.
        this.connectTask = new NetConnectTask(this.uiHelper, this.netListener);
        this.connectTask.execute();
    }

    /**
     * cancel(true) may interrupt the background thread and returns false if the task already
     * finished. When no task was started it reports true. A cancelled task runs onCancelled
     * instead of onPostExecute, so netConnDone is not called.
     */
    public boolean cancelNetworkTask() {

        if ( this.connectTask != null )
            return this.connectTask.cancel(true);

        return true;
    }

    //Usado para lanzar un AlertDialog de progreso (solo si setProgressBarEnabled = false).
    public void setDialog(ProgressDialogUI dialog, boolean showDefaultMessages) {

        this.progressDialog = dialog;
        this.showDefaultMessages = showDefaultMessages;
        this.setProgressBarEnabled(false);
    }

    public void setProgressBarEnabled(boolean enabled) {

        this.progressBarEnabled = enabled;
    }

    /**
     * Activa la visualización de estados de error.
     * @param enabled {@code true} to enable Error status. Default, {@code true}. {@code false} otherwise.
     */
    public void setErrorStatusEnabled(boolean enabled) {
        this.errorStatusEnabled = enabled;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setTextColor(String color) {
        this.setTextColor(Color.parseColor(color));
    }

    public void setTextTypeFace(Typeface tf) {
        this.typeface = tf;
    }

    public void setNetListener(NetCommFragmentListener listener) {
        this.netListener = listener;
    }

    //--- SIGNATURE NOTIFICATIONS CALLBACK.
    @Override
    public void doNotify(SignatureNotification.sign_callback_notify status ) {

        // Title stays null for SIGN_UPDATE and SIGN_START, so only those events' messages are
        // passed on.
        String title=null, message = null;

        switch ( status ) {

            case SIGN_INIT:
                title   = getString( R.string.lib_netcomm_secure );
                message = getString( R.string.lib_sign_process_init );
                break;
            case SIGN_UPDATE:
                message = getString( R.string.lib_sign_process_update );
                break;
            case SIGN_START:
                message = getString( R.string.lib_sign_process_start );
                break;
            case SIGN_DONE:
                title   = getString( R.string.lib_netcomm_downloading );
                message = getString( R.string.lib_sign_process_done );
                break;
        }

        NetUiHelper.showTitleAndMessage( this.uiHelper, title, message );
    }

     // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    public static Logger getLogger(NetworkCommunicationFragment fragment) {
        return fragment.logger;
    }
    public static ProgressDialogUI getDialog(NetworkCommunicationFragment fragment) {
        return fragment.progressDialog;
    }
    public static boolean isProgressBarEnabled(NetworkCommunicationFragment netWorkCommunicationFragment) {
        return netWorkCommunicationFragment.progressBarEnabled;
    }
    public static boolean isErrorStatusEnabled(NetworkCommunicationFragment fragment) {
        return fragment.errorStatusEnabled;
    }
    public static boolean isDialogTextEnabled(NetworkCommunicationFragment fragment) {
        return fragment.dialogTextEnabled;
    }
    public static boolean isShowDefaultMessages(NetworkCommunicationFragment networkCommunicationFragment) {
        return networkCommunicationFragment.showDefaultMessages;
    }
    public static TextView getDescriptionView(NetworkCommunicationFragment fragment) {
        return fragment.descriptionView;
    }
    public static TextView getTitleView(NetworkCommunicationFragment fragment) {
        return fragment.titleView;
    }
    public static ImageView getResultImage(NetworkCommunicationFragment fragment) {
        return fragment.resultImage;
    }

    /**
     * netConnDownload is called on the task's background thread and may throw; netConnDone is
     * called on the main thread, with true when the download threw.
     */
    public interface NetCommFragmentListener {

        /* Notificación de la descarga de datos necesarios para ejecutar la tarea de conexión segura. */
        void netConnDownload() throws IOException;

        /* Notificación del resultado de la tarea de conexión segura. */
        void netConnDone(boolean isError); //onPostExecute()
    }

    /**
     * <b>Description:</b><p> Task that runs the listener's download and shows its result.</p>
     */
    public static class NetConnectTask extends AsyncTask<Void, Void, Void> {

        final private NetUiHelper uiHelper;
        final private NetCommFragmentListener listener;
        /**
         * A non-null value marks a failed download; it is written in doInBackground and read in
         * onPostExecute.
         */
        private String errorMessage = null;

        private NetConnectTask(NetUiHelper uiHelper, NetCommFragmentListener listener) {

            this.uiHelper = uiHelper;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... aVoid) {

            try {

                // Posting through the helper's handler makes this background-thread call update
                // the views on the main thread.
                NetUiHelper.showTitleAndMessage(this.uiHelper, this.uiHelper.getContext().getString(R.string.lib_netcomm_downloading), null);

                if (this.listener != null)
                    this.listener.netConnDownload();

            } catch (Exception e) {

                // Builds a generic error line, a line separator, then detail. For example, a
                // message containing "Attempt" gives the error text plus lib_netcomm_errorTry; a
                // null message leaves only the first line with its separator. Any Exception
                // counts, including runtime ones from the listener.
                this.errorMessage = this.uiHelper.getContext().getString(R.string.lib_netcomm_error) + System.lineSeparator();

                if (e.getMessage() != null) {

                    if (e.getMessage().contains("Illegal character"))
                        this.errorMessage += this.uiHelper.getContext().getString(R.string.lib_netcomm_errorResult);
                    else if ( e.getMessage().contains("Attempt") )
                        this.errorMessage += this.uiHelper.getContext().getString(R.string.lib_netcomm_errorTry);
                    else
                        this.errorMessage += e.getMessage();
                }

                //LOGGER.
                getLogger( this.uiHelper.getFragment() ).logFailure(this.errorMessage);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // onPostExecute runs on the main thread, so dismissProgress can touch views directly
            // here.
            this.uiHelper.dismissProgress();

            //Si se ha producido un fallo se muestra en caso necesario.
            if ( this.errorMessage != null ) {

                // The error texts and warning icon are set only when error status is enabled.
                if ( isErrorStatusEnabled(this.uiHelper.getFragment()) ) {

                    getTitleView(this.uiHelper.getFragment()).setText(R.string.lib_result_fail_title);
                    getTitleView(this.uiHelper.getFragment()).setVisibility(View.VISIBLE);

                    getDescriptionView(this.uiHelper.getFragment()).setText(this.errorMessage);
                    getDescriptionView(this.uiHelper.getFragment()).setVisibility(View.VISIBLE);

                    getResultImage(this.uiHelper.getFragment()).setImageResource(R.drawable.warning_ico);
                    getResultImage(this.uiHelper.getFragment()).setVisibility(View.VISIBLE);
                }

            } else
                this.uiHelper.hideResult();

            // The listener hears about the outcome after the views are updated, whether or not
            // error status is shown.
            if ( this.listener != null )
                this.listener.netConnDone( (this.errorMessage != null) );
        }

        /**
         * AsyncTask calls this on the main thread after cancel, in place of onPostExecute.
         */
        @Override
        protected void onCancelled(Void aVoid) {

            this.uiHelper.dismissProgress();
        }

        /**
         * Runs on the main thread before doInBackground; the start state is still posted, so it
         * runs on a later pass of the handler.
         */
        @Override
        protected void onPreExecute() {

            this.uiHelper.showStartState();
        }
    }

    /**
     * <b>Description:</b><p> Clase para la ejecución de cambios en la UI desde hilo distinto al principal.</p>
     */
    public class NetUiHelper {

        /**
         * The handler is bound to the main looper because the helper is built in onCreateView.
         */
        public final NetworkCommunicationFragment fragment = NetworkCommunicationFragment.this;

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
        public NetUiHelper ( View v ) {

            this.context = v.getContext();
            this.handler = new Handler();

            // The bar is null when it is disabled at construction, and every use checks the flag
            // first.
            if ( isProgressBarEnabled(getFragment()) )
                this.progressBar = v.findViewById( R.id.progressRead );
        }

        private NetworkCommunicationFragment getFragment() {
            return NetworkCommunicationFragment.this;
        }

        /**
         * Completa el proceso del progreso.
         */
        public void dismissProgress () {

            // Hides the bar without filling it; without a bar, any dialog is dismissed.
            if (isProgressBarEnabled( getFragment() )) {

                this.progressBar.setVisibility(View.GONE);

            } else if (getDialog( getFragment() ) != null )
                getDialog( getFragment() ).getProgressDialog().dismiss();
        }

        public Context getContext() {
            return this.context;
        }

        public void showStartState() {

            // Inline mode shows the bar and the downloading title. Dialog mode opens the dialog,
            // and only with default messages enabled does it set that title and reset the progress
            // to 0.
            this.handler.post(new Runnable() {
                @Override
                public void run() {

                    if ( isProgressBarEnabled(getFragment()) ) {

                        progressBar.setVisibility(View.VISIBLE);
                        getTitleView(getFragment()).setText(getString(R.string.lib_netcomm_downloading));
                        getTitleView(getFragment()).setVisibility(View.VISIBLE);

                    } else if ( getDialog(getFragment()) != null )  {

                        getDialog(getFragment()).show();

                        if ( isShowDefaultMessages(getFragment()) ) {

                            getDialog(getFragment()).setTitle( getString( R.string.lib_netcomm_downloading ));
                            getDialog(getFragment()).setProgress( 0 );
                        }
                    }
                }
            });
        }

        public static ProgressBar getProgressBar(NetUiHelper helper) {
            return helper.progressBar;
        }
        public static void showTitleAndMessage(NetUiHelper helper, String title, String message) {

            //Se lanza el handler para mostrar el mensaje.
            helper.handler.post(new UpdateNetworkStatusRunnable(helper, title, message));
        }

        public void hideResult() {

            // After a successful download it hides the title, description and result image,
            // resetting the image to checked_false before hiding it.
            this.handler.post(new Runnable() {
                @Override
                public void run() {

                    getTitleView(getFragment()).setVisibility(View.GONE);
                    getDescriptionView(getFragment()).setVisibility(View.GONE);
                    getResultImage(getFragment()).setImageResource(R.drawable.checked_false);

                    getResultImage(getFragment()).setVisibility(View.GONE);
                }
            });
        }
    }
}
