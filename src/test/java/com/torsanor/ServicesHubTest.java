/*
 * Builds the main activity and checks the hub's two-page pager. It opens on page 0 with the
 * svcAeat tile shown and the drawer's services item checked. Clicking the local-administration
 * caption moves it to page 1, where svcAytoMadrid is clickable, and the national caption moves it
 * back. The main looper is idled after setup and after each click, so posted work and page changes
 * finish before the asserts.
 */
package com.torsanor;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesHubTest {

    @Test
    public void startShowsNationalServicesAndSwitchesToLocalAndBack() {
        WidgetDNIeMainActivity activity = Robolectric.buildActivity(WidgetDNIeMainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.svcAeat).isShown());
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        assertTrue(drawer.getMenu().findItem(R.id.nav_servicios_main).isChecked());

        activity.findViewById(R.id.svcAdminLocal_txt).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        View madrid = activity.findViewById(R.id.svcAytoMadrid);
        assertTrue(madrid.isClickable());

        activity.findViewById(R.id.svcAdminNacional_txt).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
    }
}
