package app.listeners;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.torsanor.WidgetDNIeMainActivity;

public final class RateAppClickListener implements View.OnClickListener {
    public final WidgetDNIeMainActivity activity;
    public final Dialog dialog;

    public RateAppClickListener(WidgetDNIeMainActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View it) {
        dialog.dismiss();
        // The store link is built from the running package name, so it always points at this app's
        // own listing.
        Uri uri = Uri.parse("market://details?id=" + activity.getApplicationContext().getPackageName());
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        try {
            // No store app can handle the market link: fall back to the web page
            if (activity.getPackageManager().queryIntentActivities(intent, 0).size() <= 0) {
                Uri webUri = Uri.parse("https://play.google.com/store/apps/details?id="
                        + activity.getApplicationContext().getPackageName());
                intent = new Intent("android.intent.action.VIEW", webUri);
            }
            // Request code RATING_INTENT identifies this launch in onActivityResult; any failure
            // to start is only logged.
            activity.startActivityForResult(intent, WidgetDNIeMainActivity.RATING_INTENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
