/*
 * Stateless click handler, shared as a single instance, that sets the static physical-store flag
 * and moves the static pager to its second page.
 */
package app.listeners;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.torsanor.Paso01_CertTypeSel_VP;

public final class PhysicalStoreClickListener implements View.OnClickListener {
    public static final PhysicalStoreClickListener INSTANCE = new PhysicalStoreClickListener();

    @Override
    public final void onClick(View it) {
        Paso01_CertTypeSel_VP._bSelectedPhisicalStore = true;
        ViewPager viewPager = Paso01_CertTypeSel_VP.mPager;
        // The adapter is notified after the flag is set, so the pager re-queries it with the new
        // value.
        viewPager.getAdapter().notifyDataSetChanged();
        // Keeps up to three pages on each side of the current one alive; index 1 below is the
        // second page.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setCurrentItem(1);
    }
}
