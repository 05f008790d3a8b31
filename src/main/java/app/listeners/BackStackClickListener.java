/*
 * Click handler that pops the top entry off the back stack of the support fragment manager owned
 * by the pager fragment's activity.
 */
package app.listeners;

import android.view.View;

import com.torsanor.Paso01_CertTypeSel_VP;

public final class BackStackClickListener implements View.OnClickListener {
    public final Paso01_CertTypeSel_VP pager;

    public BackStackClickListener(Paso01_CertTypeSel_VP pager) {
        this.pager = pager;
    }

    @Override
    public final void onClick(View it) {
        pager.getActivity().getSupportFragmentManager().popBackStack();
    }
}
