/*
 * Holds the login state that the widget providers share as static fields, so every subclass and
 * every broadcast sees the same values. SetDataUser stores the name and NIF and marks the user as
 * logged in. LogoutUser clears those fields and the certificate flags, resets the MyAppWidgetDNIe
 * socket factory and cookies, and then broadcasts LOGOUT__ACTION to TorsaNor_small and to
 * TorsaNor_big so each can redraw itself.
 */
package com.torsanor;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;

import app.util.MiscHelpers;

/**
 * Implementation of App Widget functionality.
 */
public class TorsaNor extends AppWidgetProvider {
    public static String LOGOUT__ACTION = "LOGGEDOUT";
    public static String CLICK__ACTION = "CLICKED";
    public static String LOGEDIN__ACTION = "LOGGED";
    public static String SELECTDNIE__ACTION = "SERVICES";
    public static String DOCUMENTS__ACTION = "DOCUMENTS";
    public static String CONFIG__ACTION = "CONFIG";
    public static String LOGINUNICO__ACTION = "LOGINUNICO";
    public static String LOGINUNICO__REQUEST = "LOGINUNICOREQUEST";

    /**
     * Shared launch intent for WidgetDNIeMainActivity; TorsaNor_big sometimes reuses it and
     * sometimes replaces it, so extras stored by one broadcast can still be on it at the next
     * launch.
     */
    public static Intent widgetIntent;

    // Indicamos si ya lanzó la conexión con el software de cert.
    public static boolean bSwCertInUse = false;
    // Indicamos que el certificado software es válido.
    public static boolean bSwCertInitialized = false;
    public static boolean bSwExtraDataInitialized = false;
    public static boolean bUserLoggedIn = false;
    public static boolean bLastActionSuccessfull;

    public static String finalUser="";
    public static String finalNif = "";



    public static boolean IsUserLoggedIn()
    {
        return bUserLoggedIn;
    }

    public static void LogoutUser(Context context)
    {
        // The early return turns a repeat call into a no-op. TorsaNor_big calls this from its
        // LOGOUT__ACTION branch, and this method broadcasts that same action back, so the second
        // pass stops here.
        if (!bUserLoggedIn) {
            Log.e("TorsaNor", "LogoutUser. User already logged out!! ");
            return;
        }

        Log.e("TorsaNor", "LogoutUser. User logged out!! ");

        bUserLoggedIn = false;
        bSwCertInUse = false;
        bSwExtraDataInitialized = false;
        bSwCertInitialized = false;

        finalUser = "";
        finalNif = "";

        MyAppWidgetDNIe.setSSLSocketFactoryAuxINE(null);
        MyAppWidgetDNIe.setCookiesINE(false, 0);

        // Actualizamos la info del widget.
        Intent intent = new Intent(context, TorsaNor_small.class);
        intent.setAction(LOGOUT__ACTION);
        context.sendBroadcast(intent);
        Intent intent2 = new Intent(context, TorsaNor_big.class);
        intent2.setAction(LOGOUT__ACTION);
        context.sendBroadcast(intent2);
    }

    public static void SetDataUser(String strName, String strNif)
    {
        MiscHelpers.logConcat("SetDataUser: ", strName, "TorsaNor");

        // Only the logged-in flag changes here; this call does not redraw any widget.
        bUserLoggedIn = true;

        finalUser = strName;
        finalNif = strNif;
    }

    @Override
    public void onEnabled(Context context) {
        Log.e("TorsaNor", "onEnabled ");
        // set custom fonts
        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-ExtraBold.ttf");
        Typeface helveticaLightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-Regular.ttf");

    }

    @Override
    public void onDisabled(Context context) {
        Log.e("TorsaNor", "onDisabled ");
    }
}
