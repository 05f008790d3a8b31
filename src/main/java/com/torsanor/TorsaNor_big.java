/*
 * Drives the large home-screen widget. updateAppWidget wires each button to a broadcast aimed back
 * at this class, and onReceive turns those broadcasts into redraws or activity launches. Each
 * branch either starts WidgetDNIeMainActivity with an initialFragment extra (5 for
 * DOCUMENTS__ACTION, 6 for CONFIG__ACTION, 12 for SELECTDNIE__ACTION, 12 or 13 from the
 * login-unico flag) or partially updates every instance of the widget. The login-unico choice
 * lives in the preference enable_loginunico, mirrored in bEnableLOGINUNICO, and the launch intent
 * lives in the static widgetIntent, so state left by one broadcast carries into the next.
 */
package com.torsanor;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Implementation of App Widget functionality.
 */
public class TorsaNor_big extends TorsaNor {

    /**
     * Cached copy of the enable_loginunico preference; onUpdate and the login-unico branch of
     * onReceive reload it from SharedPreferences before they use it.
     */
    public static boolean bEnableLOGINUNICO=false;
    /**
     * Builds a fresh RemoteViews with all six click targets and pushes it as a full update, so the
     * text and images come back to the layout defaults; the user label drawn by LOGEDIN__ACTION is
     * not set again here.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        Log.d("TorsaNor_big","updateAppWidget");
        // Construct the RemoteViews object
        Intent intentClick = new Intent(context, TorsaNor_big.class);
        intentClick.setAction(CLICK__ACTION);

        Intent intentLogout = new Intent(context, TorsaNor_big.class);
        intentLogout.setAction(LOGOUT__ACTION);


        Intent intentDNISelect = new Intent(context, TorsaNor_big.class);
        intentDNISelect.setAction(SELECTDNIE__ACTION);

        Intent intentDOCS = new Intent(context, TorsaNor_big.class);
        intentDOCS.setAction(DOCUMENTS__ACTION);

        Intent intentCONFIG = new Intent(context, TorsaNor_big.class);
        intentCONFIG.setAction(CONFIG__ACTION);

        Intent intentLOGINUNICO = new Intent(context, TorsaNor_big.class);
        intentLOGINUNICO.setAction(LOGINUNICO__ACTION);

        // All six use request code 0 yet stay distinct, because PendingIntent matching compares
        // the action, so each button keeps its own broadcast.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                0, intentClick, 0);


        PendingIntent pendingIntentLogout = PendingIntent.getBroadcast(context,
                0, intentLogout, 0);

        PendingIntent pendingDNISelect = PendingIntent.getBroadcast(context,
                0, intentDNISelect, 0);

        PendingIntent pendingDOCS = PendingIntent.getBroadcast(context,
                0, intentDOCS, 0);

        PendingIntent pendingCONFIG = PendingIntent.getBroadcast(context,
                0, intentCONFIG, 0);

        PendingIntent pendingLOGINUNICO = PendingIntent.getBroadcast(context,
                0, intentLOGINUNICO, 0);

        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget_dnie_main);

        // 0xffffffff is opaque white in ARGB.
        views.setTextColor(R.id.appwidget_text, 0xffffffff);

        views.setOnClickPendingIntent(R.id.appwidget_dnieimage, pendingIntent);
        views.setOnClickPendingIntent(R.id.appwidget_logoutbutton, pendingIntentLogout);
        views.setOnClickPendingIntent(R.id.appwidget_servicesbutton, pendingDNISelect);
        views.setOnClickPendingIntent(R.id.appwidget_docsbutton, pendingDOCS);
        views.setOnClickPendingIntent(R.id.appwidget_configbutton, pendingCONFIG);
        views.setOnClickPendingIntent(R.id.main_loginunico_btn, pendingLOGINUNICO);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        Log.d("TorsaNor_big","onUpdate!!");

        // Each id first gets its own full update; the partial update further down then applies the
        // login-unico image to all of them at once.
        final int N = appWidgetIds.length;
        for (int i=0; i<N; i++) {
            updateAppWidget(context, appWidgetManager, appWidgetIds[i]);
        }

        // Configuraciones de Loginunico
        RemoteViews views  = new RemoteViews(context.getPackageName(), R.layout.widget_dnie_main);
        try {
            // Every update reads the saved flag and readies the shared intent with
            // initialFragment 12 when it is on, 13 when off; the app is not started here.
            SharedPreferences settings = context.getApplicationContext().getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE);
            // A missing key reads as false, so with no saved value the button shows the off image
            // and the intent gets initialFragment 13.
            bEnableLOGINUNICO  = settings.getBoolean("enable_loginunico", false);
            Log.d("TorsaNor_big","onUpdate bEnableLOGINUNICO = "+bEnableLOGINUNICO);
            if(bEnableLOGINUNICO) {
                views.setImageViewResource(R.id.main_loginunico_btn, R.drawable.xmlboton_dniewidget_mkt_on);
                // A new intent is made only when none exists, so extras left by an earlier
                // broadcast stay on it; putExtra replaces the same key, so initialFragment ends as
                // 12 here.
                if (widgetIntent == null)
                    widgetIntent = new Intent(context, WidgetDNIeMainActivity.class);
                widgetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_NO_ANIMATION);
                widgetIntent.putExtra("initialFragment", 12);
            } else {
                views.setImageViewResource(R.id.main_loginunico_btn, R.drawable.xmlboton_dniewidget_mkt);
                if (widgetIntent == null)
                    widgetIntent = new Intent(context, WidgetDNIeMainActivity.class);
                widgetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_NO_ANIMATION);
                widgetIntent.putExtra("initialFragment", 13);
            }
        }catch (Exception e){
            // A failure in the preference read is only logged, so onUpdate still
            // returns normally.
            e.printStackTrace();
        }
        // The partial update merges only the button image into each widget and keeps the click
        // intents that updateAppWidget set above.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
    }
    @Override
    public void onReceive(Context context, Intent intent) {

        // The superclass call lets AppWidgetProvider route system broadcasts such as the update
        // broadcast to onUpdate before the custom actions are checked.
        super.onReceive(context, intent);

        Log.d("TorsaNor_big","onReceive");
        // Broadcasts without an action stop here, because every later branch calls equals on the
        // action.
        if (intent.getAction() == null) {
            return;
        }

        // The branches are separate ifs rather than else-ifs, but the action strings as declared
        // are all different, so at most one branch matches.
        if (intent.getAction().equals(CLICK__ACTION))
        {
            Log.d("TorsaNor_big","CLICK__ACTION. Widget clicked!!");

            try {
                // The cast works only if the application object is a MyAppWidgetDNIe; a
                // ClassCastException goes to the catch below and is only printed.
                MyAppWidgetDNIe myApp = (MyAppWidgetDNIe) context.getApplicationContext();
                // Main (0xfff1).
                myApp.setTipoConsulta(WidgetDNIeMainActivity.SERVICIO_LOGIN_UNICO_WG_BIG);
                // Unlike the other launch branches, this one reuses the existing intent. The
                // activity therefore starts with whatever initialFragment the last update or
                // broadcast stored, for example 13 after onUpdate ran with the flag off, and with
                // no extra at all if no intent existed yet.
                if (widgetIntent == null){
                    widgetIntent = new Intent(context, WidgetDNIeMainActivity.class);
                }
                widgetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_NO_ANIMATION);

                context.startActivity(widgetIntent);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        if (intent.getAction().equals(SELECTDNIE__ACTION))
        {
            Log.d("TorsaNor_big","SELECTDNIE__ACTION. services buttonclicked!! User logged="+bUserLoggedIn);


            // A new intent drops extras left from earlier launches, so the activity receives only
            // initialFragment 12.
            widgetIntent = new Intent(context, WidgetDNIeMainActivity.class);
            widgetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_NO_ANIMATION);

            widgetIntent.putExtra("initialFragment", 12);
            context.startActivity(widgetIntent);
        }



        // This branch does not call SetDataUser, so finalUser and finalNif must already be set;
        // with "A" and "B" the label reads "A (B)", and with the empty defaults it reads " ()".
        if (intent.getAction().equals(LOGEDIN__ACTION))
        {
            Log.d("TorsaNor_big","LOGEDIN__ACTION!!");

            bUserLoggedIn = true;

            // poner el nombre y el nif del widget
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            RemoteViews views =
                    new RemoteViews(context.getPackageName(), R.layout.widget_dnie_main);
            // The ids looked up by ComponentName cover every instance of the big widget, not a single id.
            ComponentName thisWidget =
                    new ComponentName(context, TorsaNor_big.class);

            try {

                views.setTextViewText(R.id.appwidget_text, finalUser+" ("+finalNif+")");
                views.setTextColor(R.id.appwidget_text, 0xffffffff);

                views.setImageViewResource(R.id.appwidget_dnieimage,
                        R.drawable.xmlboton_dniewidget_mkt_on);
                views.setImageViewResource(R.id.appwidget_logoutbutton,
                        R.drawable.xmlmain_mkt_logout);

                // Shows the logout button; the LOGOUT__ACTION branch only changes its image and
                // leaves its visibility as set here.
                views.setViewVisibility(R.id.appwidget_logoutbutton, View.VISIBLE);

                // Instrcuct the widget manager to update the widget
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), views);

            }catch (Exception e){
                e.printStackTrace();
            }

        }

        if (intent.getAction().equals(LOGOUT__ACTION))
        {
            Log.d("TorsaNor_big","LOGOUT__ACTION. Logout buttonclicked!!");

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            RemoteViews views =
                    new RemoteViews(context.getPackageName(), R.layout.widget_dnie_main);
            ComponentName thisWidget =
                    new ComponentName(context, TorsaNor_big.class);

            // The title resource replaces the user label written by the LOGEDIN__ACTION branch.
            views.setTextViewText(R.id.appwidget_text, context.getString(R.string.appwidget_title));

            views.setImageViewResource(R.id.appwidget_dnieimage,
                    R.drawable.xmlboton_dniewidget_mkt);
            views.setImageViewResource(R.id.appwidget_logoutbutton,
                    R.drawable.btn_op3_cerrar_tpte);

            // Instrcuct the widget manager to update the widget
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), views);

            // The widgets are redrawn before LogoutUser runs. LogoutUser then broadcasts
            // LOGOUT__ACTION again, which repeats this redraw but returns early because
            // bUserLoggedIn is already false; if the user was never logged in, only the redraw
            // happens.
            LogoutUser(context);

        }

        if (intent.getAction().equals(DOCUMENTS__ACTION))
        {
            Log.d("TorsaNor_big","DOCUMENTS__ACTION. opendocs buttonclicked!!");


            // A new intent so that only initialFragment 5 reaches the activity, not extras from
            // earlier launches.
            widgetIntent = new Intent(context, WidgetDNIeMainActivity.class);
            widgetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_NO_ANIMATION);

            widgetIntent.putExtra("initialFragment", 5);
            context.startActivity(widgetIntent);
        }

        if (intent.getAction().equals(CONFIG__ACTION))
        {
            Log.d("TorsaNor_big","CONFIG__ACTION. configuration buttonclicked!!");
            try {

                // The same fresh-intent pattern as the documents branch, carrying initialFragment
                // 6.
                widgetIntent = new Intent(context, WidgetDNIeMainActivity.class);

                widgetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_NO_ANIMATION);

                widgetIntent.putExtra("initialFragment", 6);
                context.startActivity(widgetIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // LOGINUNICO__ACTION comes from the widget button and toggles the setting;
        // LOGINUNICO__REQUEST reads the setting and applies it without changing it. Both paths
        // redraw the button and start the activity.
        if (intent.getAction().equals(LOGINUNICO__ACTION) || intent.getAction().equals(LOGINUNICO__REQUEST)){
            try {
                SharedPreferences settings = context.getApplicationContext().getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE);
                bEnableLOGINUNICO  = settings.getBoolean("enable_loginunico", false);
                Log.d("TorsaNor_big","onReceive bEnableLOGINUNICO = "+bEnableLOGINUNICO);

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                RemoteViews views  = new RemoteViews(context.getPackageName(), R.layout.widget_dnie_main);
                ComponentName thisWidget = new ComponentName(context, TorsaNor_big.class);

                // Solo la acción del botón alterna y guarda la preferencia
                if (intent.getAction().equals(LOGINUNICO__ACTION)) {
                    // Example: a stored false becomes true and is saved, and the branch below then
                    // shows the on image and launches with initialFragment 12. apply() writes to
                    // disk asynchronously, but the in-memory flag already holds the new value.
                    bEnableLOGINUNICO = !bEnableLOGINUNICO;
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("enable_loginunico", bEnableLOGINUNICO);
                    editor.apply();
                }

                if(bEnableLOGINUNICO) {
                    views.setImageViewResource(R.id.main_loginunico_btn, R.drawable.xmlboton_dniewidget_mkt_on);
                    widgetIntent = new Intent(context, WidgetDNIeMainActivity.class);
                    widgetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_NO_ANIMATION);

                    widgetIntent.putExtra("initialFragment", 12);
                    context.startActivity(widgetIntent);
                } else {
                    views.setImageViewResource(R.id.main_loginunico_btn, R.drawable.xmlboton_dniewidget_mkt);
                    widgetIntent = new Intent(context, WidgetDNIeMainActivity.class);
                    widgetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_NO_ANIMATION);

                    widgetIntent.putExtra("initialFragment", 13);
                    context.startActivity(widgetIntent);
                }
                // This runs after startActivity inside the same try, so an exception from the
                // launch skips the button redraw on every big widget.
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), views);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }


};
