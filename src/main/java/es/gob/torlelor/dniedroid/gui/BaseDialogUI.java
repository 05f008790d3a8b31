package es.gob.torlelor.dniedroid.gui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;

import app.lib.common.util.log.Logger;

/**
 * Configuraci&oacute;n com&uacute;n de los di&aacute;logos de la librer&iacute;a.
 */
public class BaseDialogUI {

	/** Identificador del recurso usado de fondo. */
	public static int backgroundResource = -1;

	/** Identificador del <i>theme</i> o {@code -1} se no se indica otro. */
	public static int theme = -1;

	// internal logger object
	public Logger logger = null;

	// internal application context
	public static Activity activity;

	/**
	 * Per-instance defaults. A null typeface means the rows and the password dialog use the normal
	 * sans-serif font.
	 */
	public int backgroundColor = Color.WHITE;
	public int textColor = Color.BLACK;
	public Typeface typeface = null;

	public BaseDialogUI(String name) {
		this.logger = new Logger(name);
	}

	// Obtiene el contexto de la aplicación
	static public Activity getAppContext() {
		return activity;
	}

	// Configura el contexto de la aplicación
	static public void setAppContext(Activity activity) {
		// The activity, theme and backgroundResource are static: every subclass and instance
		// shares them, and the last value set wins.
		BaseDialogUI.activity = activity;
	}

	/**
	 * Establece el color del fondo del di&aacute;logo.
	 * @param color Color.
	 */
	public void setBackgroundColor(int color) {
		this.backgroundColor = color;
	}

	/**
	 * Establece el color del fondo del di&aacute;logo.
	 * @param colorStr C&oacute;digo o nombre del color, en el formato aceptado por
	 * 			{@link Color#parseColor(String)}.
	 */
	public void setBackgroundColor(String colorStr) {
		// Color.parseColor accepts forms such as "#FF0000" or "red" and throws
		// IllegalArgumentException for anything it cannot parse.
		this.setBackgroundColor(Color.parseColor(colorStr));
	}

	/**
	 * Establece el color del texto del di&aacute;logo.
	 * @param color Color.
	 */
	public void setTextColor(int color) {
		this.textColor = color;
	}

	/**
	 * Establece el color del texto del di&aacute;logo.
	 * @param colorStr C&oacute;digo o nombre del color, en el formato aceptado por
	 * 			{@link Color#parseColor(String)}.
	 */
	public void setTextColor(String colorStr) {
		this.setTextColor(Color.parseColor(colorStr));
	}

	/**
	 * Establece la tipograf&iacute;a del texto del di&aacute;logo.
	 * @param type Tipograf&iacute;a.
	 */
	public void setTextTypeFace(Typeface type) {
		this.typeface = type;
	}

}
