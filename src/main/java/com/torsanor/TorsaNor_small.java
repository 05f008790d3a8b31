/*
 * Drives the small home-screen widget as a broadcast receiver. onUpdate wires six buttons to
 * broadcasts sent back to this class, each with its own action, and sets the login-unico button
 * image. onReceive dispatches on the action. Some actions open WidgetDNIeMainActivity at a screen
 * chosen by the "initialFragment" extra. Login and logout redraw text and images on every instance
 * of this widget. LOGINUNICO__ACTION flips the "enable_loginunico" flag in
 * "com.sp.main_preferences". State is shared with the TorsaNor superclass through its static
 * widgetIntent, bUserLoggedIn, finalUser and finalNif.
 */
package com.torsanor;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Implementation of App Widget functionality.
 */
public class TorsaNor_small extends TorsaNor {

    private static final String LOG_TAG = "TorsaNor_small";

    @Override
    public void onUpdate(
            Context context,
            AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {

        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            // Logged once for each widget instance being updated.
            Log.d(LOG_TAG, "updateAppWidget");

            // Every intent targets this same class, so a click comes back to onReceive with the
            // action set below.
            Intent openActivityIntent = new Intent(context, TorsaNor_small.class);
            openActivityIntent.setAction(CLICK__ACTION);

            Intent openLogoutIntent = new Intent(context, TorsaNor_small.class);
            openLogoutIntent.setAction(LOGOUT__ACTION);

            Intent openServicesIntent = new Intent(context, TorsaNor_small.class);
            openServicesIntent.setAction(SELECTDNIE__ACTION);

            Intent openDocsIntent = new Intent(context, TorsaNor_small.class);
            openDocsIntent.setAction(DOCUMENTS__ACTION);

            Intent openConfigIntent = new Intent(context, TorsaNor_small.class);
            openConfigIntent.setAction(CONFIG__ACTION);

            Intent openLoginUnicoIntent = new Intent(context, TorsaNor_small.class);
            openLoginUnicoIntent.setAction(LOGINUNICO__ACTION);



            // All six use request code 0 and flags 0. They still stay separate PendingIntents
            // because Intent matching compares the action, and each action differs.
            PendingIntent openActivityPendingIntent =
                    PendingIntent.getBroadcast(context, 0, openActivityIntent, 0);

            PendingIntent openLogoutPendingIntent =
                    PendingIntent.getBroadcast(context, 0, openLogoutIntent, 0);

            PendingIntent openServicesPendingIntent =
                    PendingIntent.getBroadcast(context, 0, openServicesIntent, 0);

            PendingIntent openDocsPendingIntent =
                    PendingIntent.getBroadcast(context, 0, openDocsIntent, 0);

            PendingIntent openConfigPendingIntent =
                    PendingIntent.getBroadcast(context, 0, openConfigIntent, 0);

            PendingIntent openLoginUnicoPendingIntent =
                    PendingIntent.getBroadcast(context, 0, openLoginUnicoIntent, 0);



            // Construct the RemoteViews object
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_dnie_main_small);

            //Default values
            views.setTextColor(R.id.appwidget_text,Color.WHITE);
            // Each button maps to one action. For example, the logout button sends LOGOUT__ACTION,
            // and the login-unico button sends LOGINUNICO__ACTION, which toggles the preference.
            views.setOnClickPendingIntent(R.id.appwidget_dnieimage, openActivityPendingIntent);
            views.setOnClickPendingIntent(R.id.appwidget_logoutbutton, openLogoutPendingIntent);
            views.setOnClickPendingIntent(R.id.appwidget_servicesbutton, openServicesPendingIntent);
            views.setOnClickPendingIntent(R.id.appwidget_docsbutton, openDocsPendingIntent);
            views.setOnClickPendingIntent(R.id.appwidget_configbutton, openConfigPendingIntent);
            views.setOnClickPendingIntent(R.id.main_loginunico_btn, openLoginUnicoPendingIntent);
            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        // The field widgetIntent is the static one shared with TorsaNor. It is created only when
        // absent, so flags and extras from earlier actions carry over, and putExtra overwrites
        // "initialFragment".
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_dnie_main_small);
        // A second, separate RemoteViews carries only the login-unico image. It is merged into all
        // instances after the full updates above, so the click handlers stay in place.
        try {
            SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE);
            boolean enable_loginunico = preferences.getBoolean("enable_loginunico", false);
            // An enabled flag selects screen 12, otherwise 13. A later CLICK__ACTION opens
            // whichever screen was stored last.
            if (enable_loginunico) {
                views.setImageViewResource(R.id.main_loginunico_btn, R.drawable.xmlboton_dniewidget_mkt_on);
                if (widgetIntent == null) {
                    widgetIntent = new Intent(context, WidgetDNIeMainActivity.class);
                }
                widgetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                widgetIntent.putExtra("initialFragment", 12);
            } else {
                views.setImageViewResource(R.id.main_loginunico_btn, R.drawable.xmlboton_dniewidget_mkt);
                if (widgetIntent == null) {
                    widgetIntent = new Intent(context, WidgetDNIeMainActivity.class);
                }
                widgetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                widgetIntent.putExtra("initialFragment", 13);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass handler runs first for every broadcast, before this class dispatches on
        // the action.
        super.onReceive(context, intent);
        // Every branch below compares the action string, so an intent without an action is
        // ignored.
        if (intent.getAction() == null) {
            return;
        }

        if (intent.getAction().equals(CLICK__ACTION)) {
            Log.d(LOG_TAG, "CLICK__ACTION. Widget clicked!!");
            try {
                // Requires the application object to be a MyAppWidgetDNIe. A ClassCastException is
                // caught below and the activity is not started.
                final MyAppWidgetDNIe myApp = ((MyAppWidgetDNIe) context.getApplicationContext());
                myApp.setTipoConsulta(WidgetDNIeMainActivity.SERVICIO_LOGIN_UNICO_WG_SM);

                // Reuses the shared intent without resetting its extras. The opened screen is
                // therefore the last one chosen, for example 12 after enabling login-unico.
                if (TorsaNor.widgetIntent == null) {
                    TorsaNor.widgetIntent = new Intent(context, WidgetDNIeMainActivity.class);
                }
                TorsaNor.widgetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(TorsaNor.widgetIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (intent.getAction().equals(SELECTDNIE__ACTION)) {
            Log.d(LOG_TAG, "SELECTDNIE__ACTION. services buttonclicked!! User logged="+bUserLoggedIn);
            // A fresh intent drops extras left over from earlier actions, so screen 12 always
            // opens here.
            TorsaNor.widgetIntent = new Intent(context, WidgetDNIeMainActivity.class);
            TorsaNor.widgetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            TorsaNor.widgetIntent.putExtra("initialFragment", 12);
            context.startActivity(TorsaNor.widgetIntent);
        }

        // Sets the shared logged-in flag, shows the user and NIF from TorsaNor's static fields,
        // and makes the logout button visible.
        if (intent.getAction().equals(LOGEDIN__ACTION)) {
            Log.d(LOG_TAG, "LOGEDIN__ACTION!!");
            bUserLoggedIn = true;
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_dnie_main_small);
            ComponentName appWidget = new ComponentName(context, TorsaNor_small.class);
            try {
                views.setTextViewText(R.id.appwidget_text, TorsaNor.finalUser + " (" + TorsaNor.finalNif + ")");
                views.setTextColor(R.id.appwidget_text,Color.WHITE);
                views.setImageViewResource(R.id.appwidget_dnieimage,R.drawable.xmlboton_dniewidget_mkt_on);
                views.setImageViewResource(R.id.appwidget_logoutbutton,R.drawable.xmlmain_mkt_logout);
                views.setViewVisibility(R.id.appwidget_logoutbutton,View.VISIBLE);
                // Merges into the RemoteViews of every instance, so click handlers and anything
                // not set on this object are kept.
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(appWidget), views);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Restores the title text and the default images on every instance, then calls LogoutUser.
        // The logout button's visibility is left as it is.
        if (intent.getAction().equals(LOGOUT__ACTION)) {
            Log.d(LOG_TAG, "LOGOUT__ACTION. Logout buttonclicked!!");
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_dnie_main_small);
            ComponentName appWidget = new ComponentName(context, TorsaNor_small.class);
            views.setTextViewText(R.id.appwidget_text, context.getString(R.string.appwidget_title));
            views.setImageViewResource(R.id.appwidget_dnieimage,R.drawable.xmlboton_dniewidget_mkt);
            views.setImageViewResource(R.id.appwidget_logoutbutton,R.drawable.btn_op3_cerrar_tpte);
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(appWidget), views);
            LogoutUser(context);
        }

        if (intent.getAction().equals(DOCUMENTS__ACTION)) {
            Log.d(LOG_TAG,"DOCUMENTS__ACTION. opendocs buttonclicked!!");
            // Screen 5 opens from a fresh intent.
            TorsaNor.widgetIntent = new Intent(context, WidgetDNIeMainActivity.class);
            TorsaNor.widgetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            TorsaNor.widgetIntent.putExtra("initialFragment", 5);
            context.startActivity(TorsaNor.widgetIntent);
        }

        if (intent.getAction().equals(CONFIG__ACTION)) {
            Log.d(LOG_TAG,"CONFIG__ACTION. configuration buttonclicked!!");
            try {
                // Screen 6 opens from a fresh intent. Unlike the documents branch, a launch
                // failure is caught and printed.
                TorsaNor.widgetIntent = new Intent(context, WidgetDNIeMainActivity.class);
                TorsaNor.widgetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                TorsaNor.widgetIntent.putExtra("initialFragment", 6);
                context.startActivity(TorsaNor.widgetIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Both actions refresh the button image and launch the activity, but only
        // LOGINUNICO__ACTION flips the stored flag. The REQUEST action only re-reads it.
        if (intent.getAction().equals(LOGINUNICO__ACTION) || intent.getAction().equals(LOGINUNICO__REQUEST)) {
            try {
                SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE);
                boolean enable_loginunico = preferences.getBoolean("enable_loginunico", false);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_dnie_main_small);
                ComponentName appWidget = new ComponentName(context, TorsaNor_small.class);

                if (intent.getAction().equals(LOGINUNICO__ACTION)) {
                    // Example: a stored false becomes true. The image switches to the "on"
                    // drawable and the extra becomes 12. apply saves asynchronously, but the local
                    // variable already holds the new value.
                    enable_loginunico = !enable_loginunico;
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("enable_loginunico", enable_loginunico);
                    editor.apply();
                }

                if (enable_loginunico) {
                    views.setImageViewResource(R.id.main_loginunico_btn, R.drawable.xmlboton_dniewidget_mkt_on);
                    if (TorsaNor.widgetIntent == null) {
                        TorsaNor.widgetIntent = new Intent(context, WidgetDNIeMainActivity.class);
                    }
                    TorsaNor.widgetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    TorsaNor.widgetIntent.putExtra("initialFragment", 12);
                } else {
                    views.setImageViewResource(R.id.main_loginunico_btn, R.drawable.xmlboton_dniewidget_mkt);
                    if (TorsaNor.widgetIntent == null) {
                        TorsaNor.widgetIntent = new Intent(context, WidgetDNIeMainActivity.class);
                    }
                    TorsaNor.widgetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    TorsaNor.widgetIntent.putExtra("initialFragment", 13);
                }
                // The activity starts on every path, whether the flag is now on or off, before the
                // image update is applied.
                context.startActivity(TorsaNor.widgetIntent);
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(appWidget), views);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

}
