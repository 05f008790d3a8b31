/*
 * Runnable that fires the extra-data item of the host activity's navigation view menu; the
 * fragment must still be attached when it runs, since getActivity() is used unchecked.
 */
package app.listeners;

import com.torsanor.Fragment00_01CertTypeSel;
import com.torsanor.R;
import com.google.android.material.navigation.NavigationView;

public final class ExtraDataNavRunnable implements Runnable {
    public final Fragment00_01CertTypeSel fragment;

    public ExtraDataNavRunnable(Fragment00_01CertTypeSel fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        ((NavigationView) fragment.getActivity().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_sw_extradata, 0);
    }
}
