package es.gob.torlelor.dniedroid.gui;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Clase que establece una configuraci&oacute;n para un di&aacute;logo de
 * pregreso.
 *
 */
@Deprecated
public class ProgressDialogUI {

	/**
	 * When null, the standard ProgressDialog views are used. The other ids are read only when this
	 * is set.
	 */
	private Integer contentLayoutId = null;

	private Integer progressBarId = null;

	private Integer titleId = null;

	private Integer descriptionId = null;

	private int maxSize = DEFAULT_MAX_PROGRESS_SIZE;

	/**
	 * With the default max of 100, six calls to incrementProgress reach 90 and the seventh reaches
	 * the limit of 100.
	 */
	private int jumpSize = DEFAULT_JUMP_PROGRESS_SIZE;

	private ProgressDialog dialog = null;

	private Typeface typeface = null;

	/**
	 * Tama&ntilde;o m&aacute;ximo por defecto para las barras de progreso.
	 */
	public static final int DEFAULT_MAX_PROGRESS_SIZE = 100;

	/**
	 * Tama&ntilde;o por defecto del salto para los incrementos del progreso.
	 */
	public static final int DEFAULT_JUMP_PROGRESS_SIZE = 15;

	/**
	 * Instances are made only through Builder.
	 */
	private ProgressDialogUI() {
		super();
	}

	/**
	 * Obtiene una instancia del generador.
	 * @param dialog Di&aacute;logo de progreso que se debe gestionar.
	 * @return Gestor del di&aacute;logo de progreso.
	 */
	public static Builder getBuilder(final ProgressDialog dialog) {
		return new Builder(dialog);
	}

	/**
	 * Obtiene el tama&ntilde;o del salto que deben los incrementos del progreso.
	 * @return Tama&ntilde;o de salto actual.
	 */
	public int getJumpSize() {
		return this.jumpSize;
	}

	/**
	 * Obtiene el valor m&aacute;ximo del progreso.
	 * @return M&aacute;ximo valor del progreso.
	 */
	public int getMax() {
		// With a custom layout, the bar is looked up in the layout set by show(), so call this
		// after show().
		return this.contentLayoutId != null && this.progressBarId != null
				? ((ProgressBar) this.dialog.findViewById(this.progressBarId)).getMax()
						: this.dialog.getMax();
	}

	/**
	 * Obtiene el valor m&aacute;ximo del progreso.
	 * @return M&aacute;ximo valor del progreso o 100 si ya se no establece ning&uacute;n tama&ntilde;o.
	 */
	public int getMaxSize() {
		return this.maxSize;
	}

	/**
	 * Obtiene el control de di&aacute;logo de progreso inferior.
	 * @return Di&aacute;logo de progreso.
	 */
	public ProgressDialog getProgressDialog() {
		return this.dialog;
	}

	/**
	 * Incrementa el progreso con el tama&ntilde;o de salto configurado o por defecto.
	 */
	public void incrementProgress() {
		this.incrementProgressBy(this.jumpSize);
	}

	/**
	 * Incrementa el progreso con el tama&ntilde;o de salto indicado.
	 * @param jump Salto con el que se debe incrementar.
	 */
	public void incrementProgressBy(final int jump) {
		// Both the layout id and the progress bar id are needed for the custom bar. Otherwise the
		// dialog's own bar is used.
		if (this.contentLayoutId != null && this.progressBarId != null) {
			ProgressBar progress = (ProgressBar) this.dialog.findViewById(this.progressBarId);
			progress.incrementProgressBy(jump);
		}
		else {
			this.dialog.incrementProgressBy(jump);
		}
	}

	/**
	 * Indica si el cuadro de di&aacute;logo est&aacute; siendo represntado
	 * o no.
	 * @return {@code true} si se est&aacute; representado el cuadro de di&aacute;logo.
	 */
	public boolean isShowing() {
		return this.dialog.isShowing();
	}

	/**
	 * Establece el m&aacute;ximo valor del progreso.
	 * @param newMax Nuevo m&aacute;ximo tama&ntilde;o.
	 */
	public void setMax(final int newMax) {
		if (this.contentLayoutId != null && this.progressBarId != null) {
			ProgressBar progress = (ProgressBar) this.dialog.findViewById(this.progressBarId);
			progress.setMax(newMax);
		}
		else {
			this.dialog.setMax(newMax);
		}
	}

	/**
	 * Establece la leyenda del di&aacute;logo.
	 * @param text Nueva leyenda.
	 */
	public void setMessage(final String text) {
		// The title and description fall back to the dialog on their own ids, separately from the
		// progress bar.
		if (this.contentLayoutId != null && this.descriptionId != null) {
			TextView textView = (TextView) this.dialog.findViewById(this.descriptionId);
			textView.setText(text);
			if (this.typeface != null) {
				textView.setTypeface(this.typeface);
			}
		}
		else {
			this.dialog.setMessage(text);
		}
	}

	/**
	 * Establece el progreso del di&aacute;logo.
	 * @param jump Nuevo valor del progreso.
	 */
	public void setProgress(final int jump) {
		if (this.contentLayoutId != null && this.progressBarId != null) {
			final ProgressBar progress = (ProgressBar) this.dialog.findViewById(this.progressBarId);
			progress.setProgress(jump);
		}
		else {
			this.dialog.setProgress(jump);
		}
	}

	/**
	 * Establece el t&iacute;tulo del di&aacute;logo.
	 * @param text Nuevo t&iacute;tulo.
	 */
	public void setTitle(final String text) {
		if (this.contentLayoutId != null && titleId != null) {
			TextView textView = (TextView) this.dialog.findViewById(this.titleId);
			textView.setText(text);
			if (this.typeface != null) {
				textView.setTypeface(this.typeface);
			}
		}
		else {
			this.dialog.setTitle(text);
		}
	}

	/**
	 * Muestra el <code>ProgressDialog</code>.
	 */
	public void show() {
		this.dialog.show();
		// The custom layout is set only after show(), so the id-based setters only find their
		// views once the dialog is showing.
		if (this.contentLayoutId != null) {
			this.dialog.setContentView(this.contentLayoutId);
		}
	}

	/**
	 * Patr&oacute;n constructor para la creaci&oacute;n de instancias
	 * de {@link ProgressDialogUI}.
	 */
	public final static class Builder {
		/**
		 * build() returns this same instance rather than a copy, so builder calls made after
		 * build() still change it.
		 */
		private ProgressDialogUI ui = new ProgressDialogUI();
		private Builder(final ProgressDialog progressDialog) {
			this.ui.contentLayoutId = null;
			this.ui.progressBarId = null;
			this.ui.titleId = null;
			this.ui.descriptionId = null;
			this.ui.dialog = progressDialog;
			this.ui.typeface = null;
		}

		/**
		 * Genera el gestor del di&aacute;logo de progreso.
		 * @return Gestor del di&aacute;logo de progreso.
		 */
		public ProgressDialogUI build() {
			return this.ui;
		}

		/**
		 * Establece el identificador del layout como un di&aacute;logo de progreso personalizado.
		 * @param id Identificador del layout.
		 * @return Generador con el identificador del layout.
		 */
		public Builder contentLayout(final int id) {
			this.ui.contentLayoutId = id;
			return this;
		}

		/**
		 * Establece el identificador del control de la leyenda del di&aacute;logo.
		 * @param id Identificador del control de la leyenda del di&aacute;logo.
		 * @return Generador con el identificador establecido.
		 */
		public Builder description(final int id) {
			this.ui.descriptionId = id;
			return this;
		}

		/**
		 * Establece el tama&ntilde;o del salto.
		 * @param size Tama&ntilde;o del salto.
		 * @return Generador con el nuevo tama&ntilde;o.
		 */
		public Builder jump(final int size) {
			this.ui.jumpSize = size;
			return this;
		}

		/**
		 * Establece el m&aacute;ximo valor para el progreso.
		 * @param size Nuevo valor m&aacute;ximo.
		 * @return Generador con el nuevo valor m&aacute;ximo.
		 */
		public Builder max(final int size) {
			this.ui.maxSize = size;
			return this;
		}

		/**
		 * Establece el identificador del control de la barra de progreso.
		 * @param id Identificador del control de la barra de progreso.
		 * @return Generador con el identificador establecido.
		 */
		public Builder progressBar(final int id) {
			this.ui.progressBarId = id;
			return this;
		}

		/**
		 * Establece el identificador del t&iacute;tulo.
		 * @param id Identificador del t&iacute;tulo.
		 * @return Generador con el identificador establecido.
		 */
		public Builder title(final int id) {
			this.ui.titleId = id;
			return this;
		}

		/**
		 * Establece la tipograf&iacute;a de los controles de texto.
		 * @param newType Nueva tipograf&iacute;a.
		 * @return Generador con la nueva tipograf&iacute;a
		 */
		public Builder typeface(final Typeface newType) {
			this.ui.typeface = newType;
			return this;
		}

	}

}
