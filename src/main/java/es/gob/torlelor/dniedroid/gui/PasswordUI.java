package es.gob.torlelor.dniedroid.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;

import app.util.MiscHelpers;
import es.dniedroidfnmt.R;
import es.gob.ralmetro.ui.passwordcallback.CancelledOperationException;
import es.gob.ralmetro.ui.passwordcallback.DialogUIHandler;

/**
 * Clase que lanza dialogos de contrase&ntilde;a para la autenticaci&oacute;n.
 * Estos dialogos aparecen en el contexto de la actividad actual.
 */
public final class PasswordUI extends BaseDialogUI implements DialogUIHandler {

	private AlertDialog dialog         = null;
	private final boolean keepPassword;
	/**
	 * Holds a copy of the last non-empty password. It is only filled when keepPassword is true.
	 */
	private char[] cachedPassword      = null;
	/**
	 * Defaults to 1 (rejected). Only the OK button of the confirmation dialog sets it to 0.
	 */
	private int    result              = 1;

	/**
	 * Crea el manejador de di&aacute;logos de contrase&ntilde;a en el contexto dado.
	 * @param currentContext Contexto del di&aacute;logo.
	 * @param keepPasswordCache Si es <code>true</code> se configurar&aacute; el manejador para que se recuerde la contrase&ntilde;a introducida
	 * para m&aacute;s de una autenticaci&oacute;n. Si es <code>false</code> se pedir&aacute; al usuario la contrase&ntilde;a con cada solicitud.
	 */
	public PasswordUI(final Activity currentContext, final boolean keepPasswordCache) {
		super("PasswordUI");
		// Static field: setting it here changes the context for every dialog.
		activity = currentContext;
		this.keepPassword = keepPasswordCache;
	}

	/** Establece el resultado del di&aacute;logo de confirmaci&oacute;n. */
	public static int setResult(final PasswordUI ui, final int result) {
		ui.result = result;
		return result;
	}

	/** Establece la contrase&ntilde;a recordada, que se usa mientras no se conozcan los intentos restantes. */
	public static void setCachedPassword(final PasswordUI ui, final char[] password) {
		ui.cachedPassword = password;
	}

	/** Obtiene el di&aacute;logo mostrado actualmente. */
	public static AlertDialog getDialog(final PasswordUI ui) {
		return ui.dialog;
	}

	/** Establece el di&aacute;logo mostrado actualmente. */
	public static AlertDialog setDialog(final PasswordUI ui, final AlertDialog dialog) {
		ui.dialog = dialog;
		return dialog;
	}

	/**
	 * Establece la configuraci&oacute;n de la librer&iacute;a para que todos
	 * los di&aacute;logos se muestren con el la aplicación de este contexto (actividad).
	 * @param appContext Contexto de la aplicaci&oacute;n.
	 */
	public static void setAppContext(final Activity appContext) {
		BaseDialogUI.setAppContext(appContext);
	}

	/**
	 * Obtiene el contexto de la aplicación.
	 * @return Retorna el contexto.
	 */
	public static Activity getAppContext() {
		return BaseDialogUI.getAppContext();
	}

	/**
	 * Establece el <i>theme</i> que se usar&aacute; en los di&aacute;logos.
	 *
	 * @param theme
	 *            Nuevo theme.
	 */
	public static void setTheme(int theme) {
		BaseDialogUI.theme = theme;
	}

	/**
	 * Establece la clase que se usar&aacute; como di&aacute;logo por defecto.
	 * @param handler
	 *            Clase que gestiona los di&aacute;logos de contrase&ntilde;a.
	 */
	public static void setPasswordDialog(final DialogUIHandler handler) {
		es.gob.ralmetro.ui.passwordcallback.a_2.a(handler);
	}

	/**
	 * Establece el recurso que se usar&aacute; como fondo de los di&aacute;logos.
	 * @param backgroundResource
	 *            Identificador del recurso de fondo.
	 */
	public static void setBackgroundResource(final int backgroundResource) {
		BaseDialogUI.backgroundResource = backgroundResource;
	}

	/**
	 * Muestra al usuario un di&aacute;logo en el que informar&aacute; de que debe introducir
	 * la contrase&ntilde;a de su DNIe.
	 * @param nTries
	 *            N&uacute;mero de reintentos que se quedan para poner la contrase&ntilde;a.
	 * @return La contrase&ntilde;a escrita por el usuario o nula si el usuario
	 *         cancel&oacute; la operaci&oacute;n.
	 */
	@Override
	public char[] showPasswordDialog(final int nTries) {
		char[] password;
		// The cache is used only when nTries is negative. A known count of remaining tries always
		// prompts again. A clone is returned so the caller can wipe it without clearing the cache.
		if (nTries < 0 && this.keepPassword && this.cachedPassword != null && this.cachedPassword.length > 0) {
			password = this.cachedPassword.clone();
		}
		else {
			AlertDialog.Builder dialogBuilder = theme == -1
					? new AlertDialog.Builder(activity)
					: new AlertDialog.Builder(activity, theme);
			final LayoutInflater inflater = activity.getLayoutInflater();
			final StringBuilder passwordBuffer = new StringBuilder();
			final PasswordUI lock = this;
			// Callers must not be on the UI thread. The lock is taken before posting so the
			// button's notify cannot come before the wait.
			synchronized (this) {
				activity.runOnUiThread(new PasswordEntryTask(this, inflater, dialogBuilder, nTries, lock, passwordBuffer));
			    try {
					lock.wait();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			    this.dialog.dismiss();
			}
			// Cancel empties the buffer, so a cancelled dialog gives an empty array here.
			password = passwordBuffer.toString().toCharArray();
		}

		// Empty input, whether from Cancel or OK with a blank field, becomes null in both modes.
		// Only non-empty input is cached.
		if (this.keepPassword && password != null && password.length > 0) {
			this.cachedPassword = password.clone();
		}
		else {
			password = password != null && password.length == 0 ? null : password;
		}
		return password;
	}

	/**
	 * Solicita al usuario la confirmaci&oacute;n de la operaci&oacute;n
	 * de firma.
	 *
	 * @param message Requerimiento de autorizaci&oacute;n.
	 * @return 0 si el usuario confirm&oacute; la firma o 1 si la rechaz&oacute;.
	 */
	@Override
	public int showConfirmDialog(final String message) {

		AlertDialog.Builder dialogBuilder = theme == -1
				? new AlertDialog.Builder(activity)
				: new AlertDialog.Builder(activity, theme);

		final StringBuilder sb2 = MiscHelpers.newStringBuilderFrom(message);
		final PasswordUI lock = this;
		synchronized(this) {
			activity.runOnUiThread(new SignatureDialogTask(this, dialogBuilder, sb2, lock));
		    try {
				lock.wait();
				// Any exception from dismiss is reported as CancelledOperationException.
				dialog.dismiss();
				return result;
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			} catch (Exception e) {
				throw new CancelledOperationException();
			}
		}
	}

	/** Obtiene el mensaje del di&aacute;logo de contrase&ntilde;a seg&uacute;n los intentos restantes. */
	public static String getPasswordMessage(final PasswordUI ui, final int nTries) {
		String message;
		// Negative means the count is unknown. 1 gets the singular text. Any other count,
		// including 0, replaces "#NUMBER": with 3 tries it reads "3".
		if (nTries < 0) {
			message = activity.getString(R.string.lib_dni_password_msg);
		}
		else if (nTries == 1) {
			message = activity.getString(R.string.lib_dni_password_msg_one_left);
		}
		else {
			message = activity.getString(R.string.lib_dni_password_msg_n_tries).replace("#NUMBER", Integer.toString(nTries));
		}
		return message;
	}
}
