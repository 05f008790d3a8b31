/*
 * On click, looks up the host activity's navigation view and fires its certificate-selection menu
 * item, just as if the user had picked that entry from the menu.
 */
package app.listeners;

import android.view.View;

import com.torsanor.PreviewFragment00_SelectCert;
import com.torsanor.R;
import com.google.android.material.navigation.NavigationView;

public final class CertSelectionNavClickListener implements View.OnClickListener {
    public final PreviewFragment00_SelectCert fragment;

    public CertSelectionNavClickListener(PreviewFragment00_SelectCert fragment) {
        this.fragment = fragment;
    }

    /**
     * getActivity() is used unchecked, so the fragment must still be attached to its activity when
     * the click arrives.
     */
    @Override
    public final void onClick(View it) {
        ((NavigationView) fragment.getActivity().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_certselection, 0);
    }
}
