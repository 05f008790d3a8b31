/*
 * Shows modal certificate dialogs for a caller on a worker thread. Each public method builds an
 * AlertDialog on the UI thread through runOnUiThread, then blocks the caller in wait() on this
 * object until a button or list listener calls notifyAll. The selection dialog lists the
 * certificates through CertificateAdapter, which shows each subject's common name above the full
 * subject, and it returns the tapped position or -1. The dialog field is written on the UI thread
 * and dismissed by the waiting thread once it wakes. The Activity comes from the static field in
 * BaseDialogUI, which the constructor overwrites.
 */
package es.gob.torlelor.dniedroid.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import es.dniedroidfnmt.R;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * A dialog to select a certificate from an array.
 */
public final class CertificateUI extends BaseDialogUI
{

	/**
	 * Set to -1, the value returned when the user cancels, each time the selection dialog is shown.
	 */
	private int selectedIndex;
	/**
	 * Holds the dialog last created by either method, so the waiting thread can dismiss it after
	 * it wakes.
	 */
	private AlertDialog dialog         = null;

	/**
	 * Crea el gestor visual para la selecci&oacute;n de certificados.
	 * @param appContext Contexto de la aplicaci&oacute;n.
	 */
	public CertificateUI(final Activity appContext) {
		super("CertificateUI");
		// Writes the static Activity shared by every BaseDialogUI subclass, so the handler
		// constructed last decides where all dialogs appear.
		CertificateUI.activity = appContext;
		this.selectedIndex = -1;
	}

	/** Muestra al usuario un aviso de que no hay certificados. */
	public void noCertificateAvailableAlert() {
		// A theme of -1 means none was configured, so the default Builder constructor is used.
		AlertDialog.Builder dialogBuilder = theme == -1
				? new AlertDialog.Builder(activity)
				: new AlertDialog.Builder(activity, theme);
		final AlertDialog.Builder dialogBuilder2 = dialogBuilder;
		final CertificateUI lock = this;
		// The monitor is held while the task is posted. wait() below releases it, which lets the
		// OK listener on the UI thread enter synchronized(lock) and call notifyAll.
		synchronized(lock) {
			CertificateUI.activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						dialogBuilder2.setTitle(CertificateUI
								.activity
								.getString(R.string.lib_certificate_dialog_no_available_title))
							.setMessage(CertificateUI.activity.getString(R.string.lib_certificate_dialog_no_available_description))
							.setIcon(R.drawable.alert_dialog_icon)
							.setPositiveButton(R.string.lib_dialog_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									synchronized(lock) {
										lock.notifyAll();
									}
								}

							});
						CertificateUI.this.dialog = dialogBuilder2.create();
						CertificateUI.this.dialog.show();
					}
					catch (Error e) {
						// Only an Error raised while building is caught here, and its message is
						// inserted into the localized format string.
						logger.error(String.format(CertificateUI
								.activity
								.getString(R.string.lib_certificate_dialog_error_no_available_exception), e.getMessage())
								);
					}
				}
			});
			try {
				// Blocks until the user presses OK. An interrupt is rethrown as an unchecked
				// exception.
				lock.wait();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			this.dialog.dismiss();
		}
	}

	/**
	 * Muestra al usuario el di&aacute;logo para seleccionar un certificado
	 * entre los que se pasan como par&aacute;metro.
	 * @param certificates
	 *            Certificados candidatos.
	 * @return &Iacute;ndice del certificado seleccionado o -1 si se cancel&oacute; el di&aacute;logo
	 *         sin haber seleccionado antes ninguno.
	 */
	public int showCertificateSelectionDialog(final X509Certificate[] certificates) {

		final AlertDialog.Builder dialogBuilder = theme == -1
				? new AlertDialog.Builder(activity)
				: new AlertDialog.Builder(activity, theme);
		LayoutInflater inflater2 = CertificateUI.activity.getLayoutInflater();
		final LayoutInflater inflater = inflater2;
		final CertificateUI lock = this;
		synchronized(lock) {
			// Reset on every call so that pressing Cancel after an earlier selection still returns
			// -1.
			this.selectedIndex = -1;
			CertificateUI.activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						// The dialog is not cancelable, so the back key cannot close it. Only a
						// list tap or Cancel wakes the waiting thread.
						dialogBuilder.setTitle(CertificateUI
								.activity
								.getString(R.string.lib_certificate_dialog_select))
						   	.setIcon(R.drawable.key_icon)
						   	.setCancelable(false);
						View layout = inflater.inflate(R.layout.lib_certificate_selection, null);
						ListView certificateListView = (ListView)layout.findViewById(R.id.certificateList);
						CertificateAdapter certificateAdapter = new CertificateAdapter(CertificateUI.activity, certificates);
						certificateListView.setAdapter(certificateAdapter);
						certificateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								synchronized(lock) {
									// The list position equals the index into certificates,
									// because the adapter is backed by that same array.
									CertificateUI.this.selectedIndex = position;
									lock.notifyAll();
								}
							}
						});
						dialogBuilder.setNegativeButton(R.string.lib_dialog_cancel, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {
								synchronized(lock) {
									// Cancel leaves selectedIndex at the -1 set before the dialog
									// was shown.
									lock.notifyAll();
								}
							}

						});
						dialogBuilder.setView(layout);
						CertificateUI.this.dialog = dialogBuilder.create();
						CertificateUI.this.dialog.getWindow().setGravity(Gravity.CENTER);
						CertificateUI.this.dialog.show();

					}
					catch (Error e) {
						logger.error(CertificateUI
								.activity.getString(R.string.lib_certificate_dialog_error_select_exception) + e.getMessage()
						);
					}
				}
			});
			try {
				lock.wait();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			this.dialog.dismiss();
			// Read while still holding the monitor, after the listener that woke this thread has
			// written it.
			return this.selectedIndex;
		}
	}

	/** Adaptador para el listado de certificados v&aacute;lidos. */
	public class CertificateAdapter extends ArrayAdapter<X509Certificate> {
		private final Activity activity;
		private final X509Certificate[] certificates;

		/**
		 * Constructor.
		 * @param ctx Contexto.
		 * @param certificates Listado de certificados.
		 */
		public CertificateAdapter(final Context ctx, final X509Certificate[] certificates) {
			super(ctx, 0, certificates);
			this.activity = (Activity) ctx;
			this.certificates = certificates;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			LayoutInflater inflater = this.activity.getLayoutInflater();
			View view = inflater.inflate(R.layout.lib_certificate_item, null);
			// backgroundColor, textColor and typeface are fields of the enclosing CertificateUI,
			// so setters called before the dialog is shown style every row.
			view.setBackgroundColor(backgroundColor);
			TextView textView = (TextView) view.findViewById(R.id.certItem);
			TextView textView2 = (TextView) view.findViewById(R.id.certDescription);
			// A configured typeface is used if there is one; otherwise plain sans-serif is used
			// for both lines.
			Typeface tf = CertificateUI.this.typeface != null
				? CertificateUI.this.typeface
				: Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
			textView.setTypeface(tf);
			textView.setTextColor(textColor);
			textView2.setTypeface(tf);
			textView2.setTextColor(textColor);
			X509Certificate certificate = this.certificates[position];
			// Parses the subject DN text and takes the value of its first CN RDN. For CN=Sample
			// Holder, O=Org, C=ES the first line shows Sample Holder and the second line shows the
			// whole DN string. The subject must contain a CN for index [0] to exist.
			X500Name x500name = new X500Name(certificate.getSubjectDN().toString());
			RDN cn = x500name.getRDNs(BCStyle.CN)[0];
			textView.setText(IETFUtils.valueToString(cn.getFirst().getValue()));
			textView2.setText(this.certificates[position].getSubjectDN().toString());
			return view;
		}
	}

}
