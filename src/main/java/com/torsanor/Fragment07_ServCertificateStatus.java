/*
 * Fills a status screen from a stored software certificate and, when the application holds card
 * data and a static flag is set, from the card's data groups. onAttach keeps the context that
 * onCreateView later uses for assets, the certificate store, the application object and toasts.
 * onCreateView inflates the layout, sets the fonts, and fills the software-certificate table from
 * the first stored record. If card data is present, it then switches the visible tables to the
 * card view and fills them. The font block and each data-group block catch their own exceptions,
 * so a failure there still lets the rest of the screen be filled.
 */
package com.torsanor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.torsanor.database.CertificateDO;
import com.torsanor.database.CertificatesDOStore;
import com.torsanor.jj2000.J2kStreamDecoder;
import com.torsanor.servicios.Servicio_AGE;

import de.tsenger.androsmex.mrtd.DG11;
import de.tsenger.androsmex.mrtd.DG13;
import de.tsenger.androsmex.mrtd.DG1_Dnie;
import de.tsenger.androsmex.mrtd.DG2;

import es.gob.ralmetro.card.CryptoCardException;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Fragment07_ServCertificateStatus extends Fragment {
	/**
	 * Inflated layout that every later findViewById call searches; set once per onCreateView.
	 */
	private ViewGroup rootView;
	/**
	 * Set in onAttach, which the fragment lifecycle runs before onCreateView, so it is non-null
	 * when the view is built.
	 */
	private Context myContext;

	public  Fragment07_ServCertificateStatus() {

	}

	/**
	 * Walks the view tree depth first and applies the typeface to every TextView at any depth,
	 * including TextView subclasses such as buttons, because the check is instanceof.
	 */
	private void changeTypeFaceTextviews(ViewGroup vg, Typeface tFace) {
		for (int i = 0; i < vg.getChildCount(); i++) {
			View v = vg.getChildAt(i);
			if (v instanceof TextView) {
				((TextView) v).setTypeface(tFace);
			} else if (v instanceof ViewGroup) {
				// Recursion reaches nested layouts; non-text leaf views are skipped.
				changeTypeFaceTextviews((ViewGroup) v, tFace);
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		myContext = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment machinery adds the returned view to the
		// container itself.
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_v4_servs_lectura_dnie, container, false);

		Bundle args = getArguments();
		if (args != null) {
			// getString returns null when the key is absent, and the TextView then shows empty
			// text.
			String myNewString = args.getString("ErrorReceived");
			CharSequence myNewCharSequence = myNewString;
			TextView CriticalExceptionText2 = ((TextView) rootView.findViewById(R.id.CriticalExceptionText2));
			CriticalExceptionText2.setText(myNewCharSequence);
		}

		// family fonts
		Typeface typeFace = Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-ExtraBold.ttf");
		Typeface typeFace2 = Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-Regular.ttf");

		// A missing or differently typed view here throws, which skips the remaining font calls
		// but not the certificate and card sections below.
		try {
			// text block1
			((TextView) rootView.findViewById(R.id.periodText1)).setTypeface(typeFace);
			((TextView) rootView.findViewById(R.id.CITIZEN_data_tab_c01)).setTypeface(typeFace);
			((TextView) rootView.findViewById(R.id.CITIZEN_data_tab_c02)).setTypeface(typeFace);
			((TextView) rootView.findViewById(R.id.CITIZEN_data_tab_c03)).setTypeface(typeFace);
			((TextView) rootView.findViewById(R.id.subact_description)).setTypeface(typeFace2);
			((TextView) rootView.findViewById(R.id.periodText1)).setTypeface(typeFace);
			((TextView) rootView.findViewById(R.id.periodText2)).setTypeface(typeFace);
			((TextView) rootView.findViewById(R.id.periodText3)).setTypeface(typeFace);
			((TextView) rootView.findViewById(R.id.periodText4)).setTypeface(typeFace);
			((TextView) rootView.findViewById(R.id.descrtextfnmt)).setTypeface(typeFace);
			((LinearLayout) rootView.findViewById(R.id.CITIZEN_data_certificate_general)).setVisibility(View.GONE);

			// The three data tables are restyled recursively, so every label inside them gets the
			// bold face without listing ids.
			changeTypeFaceTextviews((ViewGroup) rootView.findViewById(R.id.data_table_dnie), typeFace);
			changeTypeFaceTextviews((ViewGroup) rootView.findViewById(R.id.data_table_swcert), typeFace);
			changeTypeFaceTextviews((ViewGroup) rootView.findViewById(R.id.data_table3), typeFace);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {

			// The card table starts hidden and is shown again only in the card branch further
			// down.
			rootView.findViewById(R.id.data_table_dnie).setVisibility(View.GONE);

			// Get the sw certificate
			CertificatesDOStore mCertificatesDOStore = new CertificatesDOStore(getActivity());
			// The adapter serves only as a list holder here; only the first record is read.
			ArrayAdapter adapter = new ArrayAdapter(myContext, android.R.layout.simple_list_item_1, mCertificatesDOStore.getAll());

			CertificateDO myCertificateDO = null;
			// With an empty store, every status field shows the unknown text and icon, and the
			// software name, date and issuer fields are left as the layout defines them.
			if (adapter.getCount() > 0) {
				myCertificateDO = (CertificateDO) adapter.getItem(0);

				// Stored bytes are parsed as X.509; malformed bytes raise CertificateException,
				// which skips the rest of this block and lands in the catch at the end.
				ByteArrayInputStream in = new ByteArrayInputStream(myCertificateDO.getCert());
				CertificateFactory f = CertificateFactory.getInstance("X.509");

				X509Certificate x = (X509Certificate) f.generateCertificate(in);

				Locale spanishLocale = Locale.forLanguageTag("es-ES");
				// HH gives a 0 to 23 hour and "a" appends the Spanish AM/PM marker, so both
				// validity bounds are shown as day/month/year with a time.
				SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy, HH:mm:ss a", spanishLocale);
				String dateAsText = df.format(x.getNotBefore());
				String dateAsText2 = df.format(x.getNotAfter());

				// true when the certificate is expired or not yet valid
				boolean isValidSign;
				// checkValidity compares the current clock with notBefore and notAfter; any
				// exception, expired or not yet valid, sets the flag.
				try {
					x.checkValidity();
					isValidSign = false;
				} catch (Exception e) {
					e.printStackTrace();
					isValidSign = true;
				}

				String issSelect = myCertificateDO.getCN();
				String indexName = null;
				// The value runs from just after the ten-character "GIVENNAME=" to the next comma
				// or the end. For example, in "SERIALNUMBER=1, GIVENNAME=AAA, SURNAME=BBB" the
				// match is at 16, so the value spans 26 up to the comma at 29, giving "AAA". Only
				// a match past index 0 counts.
				int srtName = issSelect.indexOf("GIVENNAME=");
				if (srtName > 0) {
					int endName = issSelect.indexOf(",", srtName);
					if (endName < 0) {
						endName = issSelect.length();
					}
					indexName = issSelect.substring(srtName + 10, endName);
				} else {
					indexName = getString(R.string.result_nok_unknown_red);
				}
				String indexSurName = null;
				// Same scheme with the eight-character "SURNAME=". In the example above it matches
				// at 31, finds no later comma and reads from 39 to the end, giving "BBB".
				int srtSurName = issSelect.indexOf("SURNAME=");
				if (srtSurName > 0) {
					int endSurName = issSelect.indexOf(",", srtSurName);
					if (endSurName < 0) {
						endSurName = issSelect.length();
					}
					indexSurName = issSelect.substring(srtSurName + 8, endSurName);

				} else {
					indexSurName = getString(R.string.result_nok_unknown_red);
				}

				// Shows the software table and hides the card-only sections; the card branch below
				// reverses these when it runs.
				rootView.findViewById(R.id.rlTablaCertSoftware).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.llCITIZEN_data_DG_BOX).setVisibility(View.GONE);
				rootView.findViewById(R.id.myBlueLine1).setVisibility(View.GONE);
				rootView.findViewById(R.id.llCITIZEN_data_DG_Title).setVisibility(View.GONE);
				rootView.findViewById(R.id.llCITIZEN_data_DG_files).setVisibility(View.GONE);
				rootView.findViewById(R.id.CITIZEN_data_certificate2).setVisibility(View.GONE);

				((TextView) rootView.findViewById(R.id.CITIZEN_data_tab_c01_title)).setText(getString(R.string.info_cert_firma));

				((TextView) rootView.findViewById(R.id.CITIZEN_SW_data_tab_01)).setText(indexName);
				((TextView) rootView.findViewById(R.id.CITIZEN_SW_data_tab_02)).setText(indexSurName);
				((TextView) rootView.findViewById(R.id.CITIZEN_SW_data_tab_03)).setText(myCertificateDO.getDocNumber());
				((TextView) rootView.findViewById(R.id.CITIZEN_SW_data_tab_03_caducity)).setText(dateAsText);
				((TextView) rootView.findViewById(R.id.CITIZEN_SW_data_tab_04_caducity)).setText(dateAsText2);
				((TextView) rootView.findViewById(R.id.CITIZEN_data_tab_c03)).setText(myCertificateDO.getIssuer());

				// The signing, authentication and general rows always share one outcome: all
				// expired, or all valid.
				if (isValidSign == true) {
					((TextView) rootView.findViewById(R.id.CITIZEN_data_tab_c01)).setText(getString(R.string.str_revok_status_expired));
					((ImageView) rootView.findViewById(R.id.CITIZEN_data_tab_firma_status)).setImageResource(R.drawable.ico_mk7_error_crop);
					((TextView) rootView.findViewById(R.id.CITIZEN_data_tab_c02)).setText(getString(R.string.str_revok_status_expired));
					((ImageView) rootView.findViewById(R.id.CITIZEN_data_tab_autentic_status)).setImageResource(R.drawable.ico_mk7_error_crop);
					((TextView) rootView.findViewById(R.id.CITIZEN_data_tab_general)).setText(getString(R.string.str_revok_status_expired));
					((ImageView) rootView.findViewById(R.id.CITIZEN_circle_icon)).setImageResource(R.drawable.ico_mk7_error_crop);
				} else {
					((TextView) rootView.findViewById(R.id.CITIZEN_data_tab_c01)).setText(getString(R.string.str_revok_status_valid));
					((ImageView) rootView.findViewById(R.id.CITIZEN_data_tab_firma_status)).setImageResource(R.drawable.ico_mk7_success);
					((TextView) rootView.findViewById(R.id.CITIZEN_data_tab_c02)).setText(getString(R.string.str_revok_status_valid));
					((ImageView) rootView.findViewById(R.id.CITIZEN_data_tab_autentic_status)).setImageResource(R.drawable.ico_mk7_success);
					((TextView) rootView.findViewById(R.id.CITIZEN_data_tab_general)).setText(getString(R.string.str_revok_status_valid));
					((ImageView) rootView.findViewById(R.id.CITIZEN_circle_icon)).setImageResource(R.drawable.ico_mk7_success);
				}
			}
			else
			{
				((TextView) rootView.findViewById(R.id.CITIZEN_data_tab_general)).setText(getString(R.string.str_revok_status_unknown));
				((ImageView) rootView.findViewById(R.id.CITIZEN_circle_icon)).setImageResource(R.drawable.ico_mk7_unknown);
				((ImageView) rootView.findViewById(R.id.CITIZEN_data_tab_firma_status)).setImageResource(R.drawable.ico_mk7_unknown);
				((ImageView) rootView.findViewById(R.id.CITIZEN_data_tab_autentic_status)).setImageResource(R.drawable.ico_mk7_unknown);
				((TextView) rootView.findViewById(R.id.CITIZEN_data_tab_c01)).setText(getString(R.string.str_revok_status_unknown));
				((TextView) rootView.findViewById(R.id.CITIZEN_data_tab_c02)).setText(getString(R.string.str_revok_status_unknown));
			}
		} catch (CertificateException e) {
			// Only certificate parsing failures are caught; other exceptions thrown in this block
			// leave onCreateView.
			e.printStackTrace();
		}	// End get sw certifiacte

		// --> Get the DNIe certificates data
		MyAppWidgetDNIe myapp = (MyAppWidgetDNIe) myContext.getApplicationContext();
		// The application context is cast to MyAppWidgetDNIe, so the app must run with that
		// application class; the card object is whatever it stored from an earlier read.
		MrtdCard iCard = myapp.getMrtdCardInfo();
		// Both a stored card and the static flag are required. When they hold, this branch
		// overrides the software-table visibility set above.
		if (iCard != null && WidgetDNIeMainActivity.bEnableREMEMBERPROFILE) {
			rootView.findViewById(R.id.rlTablaCertSoftware).setVisibility(View.GONE);
			rootView.findViewById(R.id.rlTablaCertDnie).setVisibility(View.VISIBLE);

			rootView.findViewById(R.id.data_table_swcert).setVisibility(View.GONE);
			rootView.findViewById(R.id.data_table_dnie).setVisibility(View.VISIBLE);
			((RelativeLayout) rootView.findViewById(R.id.llCITIZEN_data_DG_BOX)).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.myBlueLine1).setVisibility(View.VISIBLE);
			((LinearLayout) rootView.findViewById(R.id.llCITIZEN_data_DG_Title)).setVisibility(View.VISIBLE);
			((LinearLayout) rootView.findViewById(R.id.llCITIZEN_data_DG_files)).setVisibility(View.VISIBLE);
			((TableRow) rootView.findViewById(R.id.CITIZEN_data_certificate2)).setVisibility(View.VISIBLE);
			((TextView) rootView.findViewById(R.id.CITIZEN_data_tab_c01_title)).setText(getString(R.string.info_cert_firma));

			DG1_Dnie dg1 = null;
			DG2 dg2 = null;
			DG11 dg11 = null;
			DG13 dg13 = null;

			// The four reads share one try, so a failure stops at that group: if getDataGroup2
			// throws, dg2, dg11 and dg13 stay null and their blocks below treat them as missing.
			try {
				dg1 = iCard.getDataGroup1();
				dg2 = iCard.getDataGroup2();
				dg11 = iCard.getDataGroup11();
				dg13 = iCard.getDataGroup13();
			} catch (CryptoCardException exc) {
				Toast.makeText(myContext, "Error en la lectura de información MRTD", Toast.LENGTH_LONG).show();
			}

			// DG01
			try {
				// A missing DG1 leaves the name, date and nationality fields unfilled and marks
				// the first status icon with the error image.
				if (dg1 != null) {
					((TextView) rootView.findViewById(R.id.CITIZEN_data_tab_01)).setText(dg1.getName());
					((TextView) rootView.findViewById(R.id.CITIZEN_data_tab_02)).setText(dg1.getSurname());

					// The expiry is read as yyMMdd, and SimpleDateFormat places the two-digit year
					// within 80 years before to 20 years after the current date before it is
					// reformatted as dd/MM/yyyy.
					Date myExpiryDate = new SimpleDateFormat("yyMMdd", Locale.US).parse(dg1.getDateOfExpiry());
					String myStringExpiryDate = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(myExpiryDate);
					((TextView) rootView.findViewById(R.id.CITIZEN_data_tab_03_caducity)).setText(myStringExpiryDate);

					// Birth-date parsing uses the pattern supplied by Servicio_AGE; the output
					// uses the same dd/MM/yyyy form as the expiry.
					Date myBirthDate = Servicio_AGE.cardBirthDateFormat().parse(dg1.getDateOfBirth());
					SimpleDateFormat spanishDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
					String myStringBirthDate = spanishDateFormat.format(myBirthDate);
					((TextView) rootView.findViewById(R.id.CITIZEN_data_tab_07)).setText(myStringBirthDate);

					((TextView) rootView.findViewById(R.id.CITIZEN_data_tab_09)).setText(dg1.getNationality().toUpperCase());
				} else {
					rootView.findViewById(R.id.CITIZEN_data_tab_dg01_status).setBackgroundResource(R.drawable.ico_mk7_error_crop);
				}
			} catch (Exception exc) {
				Toast.makeText(myContext, "Error en la lectura de DG-1", Toast.LENGTH_LONG).show();
			}

			// DG02
			if (dg2 !=  null) {
				try {
					// The face image is tried as JPEG 2000 first.
					J2kStreamDecoder jJ2kReader = new J2kStreamDecoder();
					ImageView ivFacePicture = (ImageView) rootView.findViewById(R.id.CITIZEN_circle_face);
					Bitmap bitmapImage = jJ2kReader.decode(new ByteArrayInputStream(dg2.getImageBytes()));
					if (bitmapImage != null) {
						// Scales to 200 pixels wide and keeps the aspect ratio, using integer math
						// with the multiply first: 400x500 becomes 200x (500*200/400) = 200x250.
						bitmapImage = Bitmap.createScaledBitmap(bitmapImage, 200, (bitmapImage.getHeight()*200/bitmapImage.getWidth()), false);
					} else {
						// When the JPEG 2000 decoder returns null, the same bytes are retried with
						// Android's built-in bitmap decoders.
						bitmapImage = BitmapFactory.decodeStream(new ByteArrayInputStream(dg2.getImageBytes()));
					}
					if (bitmapImage != null) {
						ivFacePicture.setImageBitmap(bitmapImage);
					} else {
						// Placeholder shown when neither decoder produced a bitmap.
						ivFacePicture.setImageResource(R.drawable.noface);
					}
				} catch (Exception exc) {
					Toast.makeText(myContext, "Error en la lectura de DG-2", Toast.LENGTH_LONG).show();
				}
			}

			// DG11
			try {
				// Birthplace "<" separators become " (" and a ")" is appended, so "A<B" shows as
				// "A (B)". Address parts 1, 3 and 2 go to tabs 04, 05 and 06 in that order.
				if (dg11 != null) {
					((TextView) rootView.findViewById(R.id.CITIZEN_data_tab_08)).setText(dg11.getBirthPlace().replace("<", " (") + ")");
					((TextView) rootView.findViewById(R.id.CITIZEN_data_tab_03)).setText(dg11.getPersonalNumber());
					((TextView) rootView.findViewById(R.id.CITIZEN_data_tab_04)).setText(dg11.getAddress(1));
					((TextView) rootView.findViewById(R.id.CITIZEN_data_tab_05)).setText(dg11.getAddress(3));
					((TextView) rootView.findViewById(R.id.CITIZEN_data_tab_06)).setText(dg11.getAddress(2));
				} else {
					// A missing DG11 marks the second status icon with the error image.
					rootView.findViewById(R.id.CITIZEN_data_tab_dg02_status).setBackgroundResource(R.drawable.ico_mk7_error_crop);
				}
			} catch (Exception exc) {
				Toast.makeText(myContext, "Error en la lectura de DG-11", Toast.LENGTH_LONG).show();
			}

			// DG13
			try {
				// DG13 adds the parents' names joined by " y ". For documents whose DG1 type is
				// "ID", its given name and both surnames overwrite the names already written from
				// DG1.
				if (dg13 != null) {
					rootView.findViewById(R.id.CITIZEN_data_tab_10_title).setVisibility(View.VISIBLE);
					((TextView) rootView.findViewById(R.id.CITIZEN_data_tab_10)).setText(dg13.getFatherName() + " y " + dg13.getMotherName());

					//Solo se sustituyen los nombres si se trata de un DNI
					if (dg1 != null && dg1.getDocType().compareTo("ID") == 0) {
						((TextView) rootView.findViewById(R.id.CITIZEN_data_tab_01)).setText(dg13.getName());
						((TextView) rootView.findViewById(R.id.CITIZEN_data_tab_02)).setText(dg13.getSurName1() + " " + dg13.getSurName2());
					}
				} else {
					// A missing DG13 marks the third status icon with the error image.
					rootView.findViewById(R.id.CITIZEN_data_tab_dg03_status).setBackgroundResource(R.drawable.ico_mk7_error_crop);
				}
			} catch (Exception exc) {
				Toast.makeText(myContext, "Error en la lectura de DG-13", Toast.LENGTH_LONG).show();
			}
		}
		else{
			((ImageView)rootView.findViewById(R.id.CITIZEN_data_tab_dg01_status)).setImageResource(R.drawable.ico_mk7_unknown);
			((ImageView)rootView.findViewById(R.id.CITIZEN_data_tab_dg02_status)).setImageResource(R.drawable.ico_mk7_unknown);
			((ImageView)rootView.findViewById(R.id.CITIZEN_data_tab_dg03_status)).setImageResource(R.drawable.ico_mk7_unknown);

			// Without card data or with the flag off, the three group icons show unknown and the
			// card tables are hidden, leaving the software-certificate view from the earlier
			// section.
			rootView.findViewById(R.id.data_table_dnie).setVisibility(View.GONE);
			rootView.findViewById(R.id.rlTablaCertDnie).setVisibility(View.GONE);

		}
		// <--


		return rootView;
	}
}
