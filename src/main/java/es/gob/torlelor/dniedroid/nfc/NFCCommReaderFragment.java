/*
 * Connects the activity's NFC adapter in reader mode to the DNIe provider: each NFC-A or NFC-B
 * card it detects starts an NfcReadTask, which loads a "DNIeKS" KeyStore through DnieProvider
 * using the CAN values and keystore type that onCreate reads from the fragment arguments. Progress
 * and failures go to NFCCommReaderFragmentListener.doNotify. After a good read, the task either
 * sends NFC_TASK_FINISHED or, when a FinalTaskListener is set, starts FinalTaskRunner to run
 * doFinalTask in the background and then finalTaskDone. The fragment holds the state the tasks
 * share, such as the loaded KeyStore, readerEnabled and taskSucceeded, and the tasks read and
 * change it through the static helpers. setActivity and setReaderListener win over the fallbacks
 * in onCreate only when called before it, and onResume relies on the adapter that onCreate looks
 * up.
 */
package es.gob.torlelor.dniedroid.nfc;

import app.lib.common.util.log.Logger;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import de.tsenger.androsmex.data.CANSpecDO;
import de.tsenger.androsmex.data.CANSpecDOStore;
import de.tsenger.androsmex.iso7816.command.exception.AuthenticationModeLockedException;

import es.dniedroidfnmt.R;
import es.gob.torlelor.dniedroid.gui.PasswordUI;
import es.gob.torlelor.dniedroid.gui.SignatureNotification;
import es.gob.ralmetro.card.CryptoCardException;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;
import es.gob.ralmetro.jse.provider.DnieLoadParameter;
import es.gob.ralmetro.jse.provider.DnieProvider;
import es.gob.ralmetro.jse.provider.exception.IOCardException;
import es.gob.ralmetro.jse.provider.exception.InvalidCanException;
import es.gob.ralmetro.ui.passwordcallback.CancelledOperationException;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Security;
import java.util.Arrays;

/**
 * <b>Descripci&oacute;n</b>
 * <br>Fragmento asociado con la actividad para facilitar la comunicaci&oacute;n NFC.
 * Se presentan dos posibilidades de funcionamiento:
 * <br>1. NFCCommReaderFragment.setReaderListener (<Activity>), asigna la actividad con
 * la que se quiere trabajar. Una vez asignada la actividad, se ejecuta el m&eacute;todo
 * public interface NFCCommReaderFragmentListener.doNotify (<interface enum>, <mensaje>)
 * de la actividad, dependiendo de la notificaci&oacute;n que se requiera.
 * <br>2. NFCCommReaderFragment.setFinalTask (<FinalTaskListener>), asigna la tarea final
 * con la que se quiere trabajar, y una vez se cierra la tarea de la lectura NFC, se
 * ejecuta el m&eacute;todo FinalTaskListener.doFinalTask.
 * <br>Ambos planteamientos son validos para asignar una u otra actividad acorde con los
 * requerimientos, el planeamiento es el mismo, solo que el primero, es adecuado para
 * independizar cada clase actividad, pero puede que se necesite invertir mas tiempo en
 * la programaci&oacute;n del m&eacute;todo doNotify, ya que son muchos casos los que
 * se pueden n solicitar. El segundo es optimo cuando:
 * <br> - la tarea a ejecutar es mu simple y se puede acabar de forma sincronizada.
 * <br> - la tarea a ejecutar es compleja y no se quiere trabajar de forma sincronizada
 * con el c&oacute;digo de detecci&oacute;n NFC.
 * El uso de estos procedimientos es optativo, se puede usar, u otro m&eacute;todo. */
@Deprecated
public class NFCCommReaderFragment extends Fragment implements NfcAdapter.ReaderCallback {

    /**
     * Sent as the ERROR message in place of localized text when the card reports
     * AuthenticationModeLockedException, so a listener can compare the message with this constant
     * to detect a locked PIN.
     */
    public static final String ERROR_PIN_LOCKED = "DNI_PASSWORD_ERROR_PIN_LOCKED";
    /**
     * Argument key whose value onCreate keeps only if DnieProvider.KEYSTORE_TYPE_AVAILABLE
     * contains it; otherwise keyStoreType stays null and NfcReadTask never calls setKeyStoreType.
     */
    public static final String KEYSTORETYPE_ARGUMENT_KEY_STRING = "KSTYPE";
    /**
     * Argument key for the CAN, accepted either as a single String or as a String array; see
     * onCreate.
     */
    public static final String CAN_ARGUMENT_KEY_STRING = "CAN";

    /**
     * Set to true once onResume has enabled reader mode, so later resumes do not enable it again;
     * NfcReadTask can also set it after restarting reader mode.
     */
    private boolean readerEnabled = false;
    /**
     * Null when the CAN argument is missing or of another type; it is passed unchanged to
     * DnieLoadParameter.getBuilder.
     */
    private String[] canValues = null;
    private String keyStoreType = null;
    private NfcAdapter nfcAdapter = null;
    private KeyStore keyStore = null;
    private CANSpecDOStore canStore = null;
    /**
     * Cleared when each NfcReadTask starts, and set once the KeyStore has loaded and the CAN
     * handling has finished without an exception.
     */
    private boolean taskSucceeded = false;
    /**
     * One instance shared by every fragment, registered with java.security.Security by the static
     * block below.
     */
    private static final DnieProvider provider = new DnieProvider();

    public Activity activity = null;
    public NFCCommReaderFragmentListener readerListener = null;
    public FinalTaskListener finalTaskListener = null;
    public SignatureNotification signatureNotification = null;

    /**
     * Static and reassigned on every onCreate, so getLogger returns null until a fragment has been
     * created, and FinalTaskRunner logs through the instance made by the last created fragment.
     */
    private static Logger logger;

    static {
        // Se inserta el proveedor de tarjetas DNIe entre los servicios de JAVA_SECURITY
        // con prioridad 1 (maxima preferencia).
        Security.insertProviderAt(provider,1);
    }

    /**
     * Fills in the activity and listener only when the setters were not used first, then hands the
     * activity to PasswordUI, looks up the NFC adapter and reads the arguments.
     * NfcAdapter.getDefaultAdapter returns null on devices without NFC; onCreate keeps that null,
     * and onResume turns it into a RuntimeException.
     */
    @Override
    public void onCreate(final Bundle saveInstance) {

        super.onCreate(saveInstance);
        logger = new Logger("NFCCommReaderFragment");

        if (this.activity == null) {
            this.activity = this.getActivity();
        }

        if (this.readerListener == null && this.activity instanceof NFCCommReaderFragmentListener) {
            this.readerListener = (NFCCommReaderFragmentListener) this.activity;
        } else if (this.readerListener == null) {
            logger.error("CALLBACK IS LOST! 'setReaderListener()' is not used and parent activity does not implement 'NFCCommReaderFragmentListener' interface.");
        }

        PasswordUI.setAppContext(this.activity);
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(this.activity);

        // CANs o CAN a certificados
        final Bundle args = this.getArguments();
        if (args != null) {
            if (args.get(CAN_ARGUMENT_KEY_STRING) != null) {
                final Object canObject = args.get(CAN_ARGUMENT_KEY_STRING);
                // Example: a CAN argument of "123456" becomes the one-element array {"123456"}, a
                // String[] is used as it stands, and any other type leaves canValues null, which
                // is logged below.
                if (canObject instanceof String) {
                    this.canValues = new String[]{(String) canObject};
                } else if (canObject instanceof String[]) {
                    this.canValues = (String[]) canObject;
                }
            }
            if (this.canValues == null) {
                logger.error("--> CAN is null!");
            }
            // Tipo de almacenes
            if (args.get(KEYSTORETYPE_ARGUMENT_KEY_STRING) != null) {
                this.keyStoreType = (String) args.get(KEYSTORETYPE_ARGUMENT_KEY_STRING);
                // An unknown type is dropped to null instead of failing, so loading goes on
                // without setKeyStoreType.
                if (!DnieProvider.KEYSTORE_TYPE_AVAILABLE.contains(this.keyStoreType)) {
                    this.keyStoreType = null;
                }
            }
        }

        this.canStore = new CANSpecDOStore(this.activity);
    }

    /**
     * Turns reader mode off when the fragment detaches, but only if the activity is not yet
     * destroyed and NFC is enabled; it relies on the activity and nfcAdapter set in onCreate.
     */
    @Override
    public void onDetach() {

        super.onDetach();

        if (!this.activity.isDestroyed()) {
            if (this.nfcAdapter.isEnabled()) {
                logger.debug("NFC reader disabled.");
                this.nfcAdapter.disableReaderMode(this.activity);
            }
        }

    }

    @Override
    public void onResume() {

        super.onResume();

        // Without an adapter the fragment cannot read cards, so it fails here before any
        // reader-mode call.
        if (this.nfcAdapter == null) {
            throw new RuntimeException("NFC is not available!.");
        }

        try {
            if (!this.readerEnabled) {
                // Reader mode listens for NFC-A and NFC-B cards, skips the NDEF check and uses a
                // 1000 ms presence-check delay; any failure is sent as ERROR instead of being
                // thrown.
                final Bundle options = new Bundle();
                options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 1000);
                this.nfcAdapter.enableReaderMode(this.activity, this,
                        NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                        options);
                this.readerEnabled = true;
            }
        } catch (final Exception e) {
            if (this.readerListener != null) {
                this.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.ERROR, e.getMessage());
            }
        }

        // Checked after the reader-mode step, so the listener still receives ENABLE_NFC_READER
        // when NFC is switched off in the system settings.
        if (!this.nfcAdapter.isEnabled()) {
            if (this.readerListener != null) {
                this.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.ENABLE_NFC_READER, null);
            }
        }

    }

    /**
     * NfcAdapter calls this on a worker thread for each card it sees, and each call starts its own
     * NfcReadTask.
     */
    @Override
    public void onTagDiscovered(final Tag tag) {
        new NfcReadTask(tag, this).execute();
    }

    public KeyStore getKeyStore() {
        return this.keyStore;
    }

    public void setActivity(final Activity activity) {
        this.activity = activity;
    }

    public void setFinalTask(final FinalTaskListener task) {
        this.finalTaskListener = task;
    }

    public void setReaderListener(final NFCCommReaderFragmentListener listener) {
        this.readerListener = listener;
    }

    public void setSignatureNotification(final SignatureNotification sn) {
        this.signatureNotification = sn;
    }

    public static DnieProvider getProvider() {
        return provider;
    }

    /**
     * Returns the store it was given so the call can be used inline; NfcReadTask stores the new
     * DNIeKS instance here before loading it.
     */
    public static KeyStore setKeyStore(final NFCCommReaderFragment fragment, final KeyStore keyStore) {
        fragment.keyStore = keyStore;
        return keyStore;
    }

    /** Vuelve a activar el modo lector NFC con el retardo de comprobaci&oacute;n de presencia indicado. */
    public static void startReaderMode(final NFCCommReaderFragment fragment, final int presenceDelay) {
        // Uses the same flags as onResume and changes only the presence-check delay; NfcReadTask
        // passes 250 ms here.
        final Bundle options = new Bundle();
        options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, presenceDelay);
        fragment.nfcAdapter.enableReaderMode(fragment.activity, fragment,
                NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                options);
    }

    public static boolean isTaskSucceeded(final NFCCommReaderFragment fragment) {
        return fragment.taskSucceeded;
    }

    public static boolean setTaskSucceeded(final NFCCommReaderFragment fragment, final boolean succeeded) {
        fragment.taskSucceeded = succeeded;
        return succeeded;
    }

    public static Logger getLogger() {
        return logger;
    }

    public static boolean setReaderEnabled(final NFCCommReaderFragment fragment, final boolean enabled) {
        fragment.readerEnabled = enabled;
        return enabled;
    }

    public static String[] getCanValues(final NFCCommReaderFragment fragment) {
        return fragment.canValues;
    }

    public static KeyStore getFragmentKeyStore(final NFCCommReaderFragment fragment) {
        return fragment.keyStore;
    }

    public static String getKeyStoreType(final NFCCommReaderFragment fragment) {
        return fragment.keyStoreType;
    }

    public static CANSpecDOStore getCanStore(final NFCCommReaderFragment fragment) {
        return fragment.canStore;
    }

    /** Tarea final que se ejecuta una vez se ha cerrado la lectura. */
    public static class FinalTaskRunner extends AsyncTask<Void, Void, Void> {

        private final NFCCommReaderFragment fragment;
        private String errorMessage = null;

        /**
         * Private, so only code in this class creates it; NfcReadTask does so only when
         * finalTaskListener is non-null, which doInBackground and onPostExecute rely on.
         */
        private FinalTaskRunner(final NFCCommReaderFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onPreExecute() {
            if (this.fragment.readerListener != null) {
                this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.FINAL_TASK_INIT, null);
            }
        }

        /**
         * Runs doFinalTask off the UI thread. An exception is caught and kept as its message, or
         * as its toString when the message is null, so that onPostExecute can report it.
         */
        @Override
        public Void doInBackground(final Void... arg0) {
            try {
                this.fragment.finalTaskListener.doFinalTask();
            } catch (final Exception e) {
                logger.warn(e.getMessage());
                this.errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            return null;
        }

        @Override
        public void onPostExecute(final Void result) {
            // finalTaskDone runs on the UI thread after FINAL_TASK_DONE, and only when doFinalTask
            // did not throw; on failure only ERROR is sent.
            if (this.errorMessage != null) {
                if (this.fragment.readerListener != null) {
                    this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.ERROR, this.errorMessage);
                }
            } else {
                if (this.fragment.readerListener != null) {
                    this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.FINAL_TASK_DONE, null);
                }
                this.fragment.finalTaskListener.finalTaskDone();
            }
        }
    }

    /**
     * doFinalTask is called on a background thread, and finalTaskDone is called afterwards on the
     * UI thread.
     */
    public interface FinalTaskListener {
        void doFinalTask();
        void finalTaskDone();
    }

    /**
     * doNotify is mostly called on the UI thread, from onResume and the tasks' pre and post steps,
     * but NFC_TASK_UPDATE comes from NfcReadTask.doInBackground on a background thread, so an
     * implementation that updates views has to switch to the UI thread for that call.
     */
    public interface NFCCommReaderFragmentListener {

        @SuppressWarnings("javadoc")
        enum NFC_callback_notify {
            /**
             * This class sends ENABLE_NFC_READER, READER_CLOSE, ERROR, the four NFC_TASK values
             * and the two FINAL_TASK values; it does not send the remaining constants.
             */
            ENABLE_NFC_READER, READER_CLOSE, ERROR, NFC_TASK_INIT, NFC_TASK_UPDATE, NFC_TASK_DONE, NFC_TASK_FINISHED, FINAL_TASK_INIT, FINAL_TASK_DONE,
            WAITING_TAG, FINSIHED, FINSIHED_FAIL, STARTING_TASK, PROGRESS, SUCCESS, FINISHED_TASK, DEVICE_NOT_CLOSED, DEVICE_CLOSED
        }

        /**
         * <b>Description:</b>
         * <br>Notificador General de la actividad NFC. */
        void doNotify(NFC_callback_notify action, String message);

        /**
         * Called on the background thread after a good load, and only when a reader listener is
         * set. A null result stores nothing; a non-null one is saved after a delete built from the
         * selected CAN.
         */
        CANSpecDO getCanToStore(KeyStore ks, String selectedCan, MrtdCard mrtdCard, String kstype) throws KeyStoreException;
    }

    /**
     * Runs one card read: onPreExecute resets the success flags and sends NFC_TASK_INIT,
     * doInBackground loads the KeyStore and turns each failure into errorMessage, and
     * onPostExecute chooses the notification from readSucceeded.
     */
    public static class NfcReadTask extends AsyncTask<Void, Void, Void> {

        private final Logger logger;
        private final Tag tag;

        private boolean taskRunning;
        private boolean readSucceeded = false;
        private String errorMessage;
        private final NFCCommReaderFragment fragment;

        public NfcReadTask(final Tag tag, final NFCCommReaderFragment fragment) {
            this.fragment = fragment;
            this.logger = new Logger("TaskDNIe");
            this.tag = tag;
            if (tag != null) {
                this.tag.toString();
            }
        }

        @Override
        public void onPreExecute() {
            this.taskRunning = true;
            setTaskSucceeded(this.fragment, false);

            if (this.fragment.readerListener != null) {
                this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.NFC_TASK_INIT, null);
            }
        }

        /**
         * The KeyStore is placed in the fragment before load, so getKeyStore returns this DNIeKS
         * instance even when load later fails.
         */
        @Override
        public Void doInBackground(final Void... arg0) {

            try {
                if (this.fragment.readerListener != null) {
                    this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.NFC_TASK_UPDATE,
                            this.fragment.getString(R.string.lib_nfc_device_access));
                }

                if (getCanValues(this.fragment) != null && getCanValues(this.fragment).length != 0) {
                    Arrays.toString(getCanValues(this.fragment));
                }

                // Creamos un KeyStore de DnieKS
                setKeyStore(this.fragment, KeyStore.getInstance("DNIeKS", provider));

                // Creamos los parametros de carga con los CAN y la etiqueta NFC
                final DnieLoadParameter.Builder builder = DnieLoadParameter
                        .getBuilder(getCanValues(this.fragment), this.tag)
                        .setSignatureNotification(this.fragment.signatureNotification);

                if (getKeyStoreType(this.fragment) != null) {
                    builder.setKeyStoreType(getKeyStoreType(this.fragment));
                }

                final DnieLoadParameter parameter = builder.build();

                // Usamos load para indicar la configuracion
                getFragmentKeyStore(this.fragment).load(parameter);

                // After load, parameter exposes the selected CAN, the MRTD card info and the
                // keystore type used; the listener receives these to decide what to store.
                if (this.fragment.readerListener != null) {
                    // Preparamos para el uso de CANStore
                    final String selectedCan = parameter.getSelectedCan();
                    final CANSpecDO canSpecDO = this.fragment.readerListener.getCanToStore(getFragmentKeyStore(this.fragment), selectedCan,
                            parameter.getMrtdCardInfo(), parameter.getKeyStoreType());

                    if (canSpecDO != null) {
                        // Se almacena el CAN en el CANStore si se obtuvo uno
                        getCanStore(this.fragment).delete(new CANSpecDO(selectedCan, "", ""));
                        getCanStore(this.fragment).save(canSpecDO);
                    }
                }

                // Hemos terminado de configurar el acceso NFC a la identidad digital.
                setTaskSucceeded(this.fragment, true);
                // readSucceeded is this task's own result for onPostExecute, while taskSucceeded
                // is the fragment-wide flag set just above.
                this.readSucceeded = true;

            } catch (final AuthenticationModeLockedException e2) {
                this.errorMessage = ERROR_PIN_LOCKED;
                this.logger.warn("--> " + this.fragment.getString(R.string.lib_dni_password_error_pin_locked));
            } catch (final InvalidCanException e2) {
                this.errorMessage = this.fragment.getString(R.string.lib_nfc_device_error_pace);
            } catch (final IOCardException e2) {
                this.logger.warn("--> " + e2.getMessage());
                // Card I/O failures always get the generic error text followed, on a second line,
                // by the lib_nfc_device_error_lost text.
                this.errorMessage = this.fragment.getString(R.string.lib_nfc_device_error) +
                        System.lineSeparator() + this.fragment.getString(R.string.lib_nfc_device_error_lost);
            } catch (final Exception e) {
                this.logger.warn("--> " + e.getMessage());
                // The generic text is extended for CryptoCardException and
                // CancelledOperationException, but replaced whole when any other message contains
                // "lost"; for example, an exception reading "Tag was lost" yields only the
                // lib_nfc_device_error_lost text.
                this.errorMessage = this.fragment.getString(R.string.lib_nfc_device_error);
                if (e instanceof CryptoCardException) {
                    this.errorMessage += System.lineSeparator() + e.getMessage();
                } else if (e instanceof CancelledOperationException) {
                    // Excepcion de estrategia seguida por el proveedor que indica que se ha
                    // cancelado la lectura del DNIe.
                    this.errorMessage += System.lineSeparator()
                            + this.fragment.getString(R.string.lib_nfc_device_error_canceled);
                } else if (e.getMessage() != null && e.getMessage().contains("lost")) {
                    this.errorMessage = this.fragment.getString(R.string.lib_nfc_device_error_lost);
                }
            } finally {
                // Runs on every path, including failures, before onPostExecute reads the flag.
                this.taskRunning = false;
            }

            return null;
        }

        @Override
        public void onPostExecute(final Void result) {

            // NFC_TASK_DONE is sent first on every path, before the error or finish notification.
            if (this.fragment.readerListener != null) {
                this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.NFC_TASK_DONE, null);
            }

            if (this.taskRunning) {
                if (this.fragment.readerListener != null) {
                    this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.READER_CLOSE, null);
                }

                try {
                    // Reader mode is enabled again with a 250 ms presence-check delay, and
                    // readerEnabled is updated to match; a failure is sent as ERROR.
                    startReaderMode(this.fragment, 250);
                    setReaderEnabled(this.fragment, true);
                } catch (final Exception e) {
                    this.logger.warn("--> " + e.getMessage());
                    if (this.fragment.readerListener != null) {
                        this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.ERROR, e.getMessage());
                    }
                }

            } else if (!this.readSucceeded) {
                // Sends the message chosen in doInBackground, for example ERROR_PIN_LOCKED for a
                // locked PIN.
                if (this.fragment.readerListener != null) {
                    this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.ERROR, this.errorMessage);
                }
            } else {
                // Without a FinalTaskListener the read ends with NFC_TASK_FINISHED; with one,
                // FinalTaskRunner sends FINAL_TASK_INIT and then either FINAL_TASK_DONE or ERROR.
                if (this.fragment.finalTaskListener == null) {
                    if (this.fragment.readerListener != null) {
                        this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.NFC_TASK_FINISHED, null);
                    }
                } else {
                    new FinalTaskRunner(this.fragment).execute();
                }
            }
        }
    }

}
