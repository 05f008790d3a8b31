/*
 * Shows a screen of three related apps, each with a download image that opens its store listing,
 * plus a back button and a help button. onCreate does all the work: it sets the layout, applies
 * two bundled fonts to the titles and descriptions, then attaches one click listener per control.
 * Each download listener first tries the store app's market URI and, if no activity can handle it,
 * opens the same listing as a web page.
 */
package com.torsanor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

/*
 * Descarga de otras aplicaciones de FNMT relacionadas
 *
 */
public class Paso09_OtherAppsFNMT extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, which the platform
        // requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.paso07_anotherapps);

        // Portrait is locked on every API level except exactly Android 8.0 (O); on that level the
        // orientation is left as the system decides.
        if (Build.VERSION.SDK_INT!=Build.VERSION_CODES.O) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //deshabilitar orientacion en pantalla
        // Any exception from loading a font asset or styling a view is printed and swallowed, so
        // the listeners below are still attached; views after the failing one keep their default
        // font.
        try {
            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Raleway-ExtraBold.ttf");
            Typeface typeface_normal = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf");

            TextView tv;
            tv = findViewById(R.id.descrtext0);
            tv.setTypeface(typeface); //Cambiamos el tipo de fuente
            tv = findViewById(R.id.subact_title);
            tv.setTypeface(typeface); //Cambiamos el tipo de fuente
            tv = findViewById(R.id.subact_title1);
            tv.setTypeface(typeface); //Cambiamos el tipo de fuente
            tv = findViewById(R.id.subact_title2);
            tv.setTypeface(typeface); //Cambiamos el tipo de fuente
            tv = findViewById(R.id.subact_title4);
            tv.setTypeface(typeface); //Cambiamos el tipo de fuente
            // Descriptions use the regular weight, while the titles above use the extra-bold face.
            tv=findViewById(R.id.subact_description); tv.setTypeface(typeface_normal);
            tv=findViewById(R.id.subact_description1); tv.setTypeface(typeface_normal);
            tv=findViewById(R.id.subact_description2); tv.setTypeface(typeface_normal);
            tv=findViewById(R.id.subact_description3); tv.setTypeface(typeface_normal);
            tv=findViewById(R.id.subact_description4); tv.setTypeface(typeface_normal);

        } catch (Exception e) {
            e.printStackTrace();
        }

        final ImageView imgDwnld3 = (ImageView) findViewById(R.id.subact_download4);
        // The scale is reset to 1 when the screen is created; a tap shrinks the image to 0.9 as
        // press feedback, and nothing here restores it until onCreate runs again.
        imgDwnld3.setScaleX(1); //resize a normal scale
        imgDwnld3.setScaleY(1);
        imgDwnld3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    imgDwnld3.setScaleX((float) 0.9);
                    imgDwnld3.setScaleY((float) 0.9);
                    // The market: scheme is handled only by an installed store app; without one,
                    // startActivity throws ActivityNotFoundException and the catch opens the https
                    // listing for the same package id in a browser.
                    Paso09_OtherAppsFNMT.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.appjuego&hl=es")));
                } catch (ActivityNotFoundException anfe) {
                    Paso09_OtherAppsFNMT.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.appjuego&hl=es")));
                }
            }
        });
        final ImageView imgDwnld2 = (ImageView) findViewById(R.id.subact_download2);
        imgDwnld2.setScaleX(1); //resize a normal scale
        imgDwnld2.setScaleY(1);
        imgDwnld2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    imgDwnld2.setScaleX((float) 0.9);
                    imgDwnld2.setScaleY((float) 0.9);
                    Paso09_OtherAppsFNMT.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.torsanor&hl=es")));
                } catch (ActivityNotFoundException anfe) {
                    Paso09_OtherAppsFNMT.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.torsanor&hl=es")));
                }
            }
        });
        final ImageView imgDwnld1 = (ImageView) findViewById(R.id.subact_download1);
        imgDwnld1.setScaleX(1); //resize a normal scale
        imgDwnld1.setScaleY(1);
        imgDwnld1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    imgDwnld1.setScaleX((float) 0.9);
                    imgDwnld1.setScaleY((float) 0.9);
                    Paso09_OtherAppsFNMT.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=es.gob.torlelor.dniesmartconnect&hl=es")));
                } catch (ActivityNotFoundException anfe) {
                    Paso09_OtherAppsFNMT.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=es.gob.torlelor.dniesmartconnect&hl=es")));
                }
            }
        });

        Button btnBack = (Button) findViewById(R.id.btn_Back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish closes this activity, returning to whichever screen started it.
                finish();
            }
        });

        ImageButton ibtnHelp = (ImageButton) findViewById(R.id.appwidget_helpbutton);
        ibtnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(Paso09_OtherAppsFNMT.this, HelpFragment_Activity.class);
                // The help screen receives intIdHelp set to 1; its meaning is decided by
                // HelpFragment_Activity.
                myIntent.putExtra("intIdHelp", 1);
                Paso09_OtherAppsFNMT.this.startActivity(myIntent);
            }
        });

    }
}
