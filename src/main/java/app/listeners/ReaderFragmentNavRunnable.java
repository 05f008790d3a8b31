/*
 * Runnable that fires the reader-fragment item of the host activity's navigation view menu;
 * getActivity() is unchecked, so the fragment must be attached when it runs.
 */
package app.listeners;

import com.torsanor.Fragment00_01CertTypeSel;
import com.torsanor.R;
import com.google.android.material.navigation.NavigationView;

public final class ReaderFragmentNavRunnable implements Runnable {
    public final Fragment00_01CertTypeSel fragment;

    public ReaderFragmentNavRunnable(Fragment00_01CertTypeSel fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        ((NavigationView) fragment.getActivity().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_readerfragment, 0);
    }
}
