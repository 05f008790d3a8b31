package com.torsanor.host;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.torsanor.R;
import com.torsanor.WidgetDNIeMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): brings up the replacement servers, starts the app's main activity under
 * Robolectric as the launcher does and prints what the screen shows. Not part of the plain test
 * run: `mvn -q test -Dtest=StartApp` (-Dremoteconfig=stubs/host/remoteconfig.json serves that
 * Remote Config template).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        GovSites.start();
        WebViewSites.register();
        DialogflowServer.start(DialogflowServer.AGENT);
        if (System.getProperty("remoteconfig") != null) {
            RemoteConfigServer.serve(System.getProperty("remoteconfig"));
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(WidgetDNIeMainActivity.class, launcher).setup().get();
        shadowOf(getMainLooper()).idle();
        System.out.println(screen(activity));
    }

    /** The visible text of the activity's window, the drawer's and the bottom bar's items. */
    public static String screen(Activity activity) {
        StringBuilder sb = new StringBuilder("== ").append(activity.getTitle()).append('\n');
        texts(activity.findViewById(R.id.nav_host_fragment), sb);
        sb.append("-- menú lateral:");
        items(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu(), sb);
        sb.append("\n-- barra inferior:");
        items(((BottomNavigationView) activity.findViewById(R.id.bottomNav)).getMenu(), sb);
        return sb.append('\n').toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v == null || !v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append(v.isEnabled() && v.getAlpha() == 1f ? "" : " (desactivado)").append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View child = ((ViewGroup) v).getChildAt(i);
                // of a pager, only the page on screen
                if (!(v instanceof ViewPager) || child.getLeft() == v.getScrollX()) {
                    texts(child, sb);
                }
            }
        }
    }

    private static void items(Menu menu, StringBuilder sb) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                sb.append(" [").append(menu.getItem(i).getTitle()).append(']');
            }
        }
    }
}
