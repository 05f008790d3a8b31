/*
 * Click handler that clears the shared physical-store flag and opens the system KeyChain picker,
 * handing the chosen alias back to the fragment to load.
 */
package app.listeners;

import android.security.KeyChain;
import android.view.View;

import com.torsanor.Fragment00_01CertTypeSel;
import com.torsanor.Paso01_CertTypeSel_VP;

public final class ChooseKeyAliasClickListener implements View.OnClickListener {
    public final Fragment00_01CertTypeSel fragment;

    public ChooseKeyAliasClickListener(Fragment00_01CertTypeSel fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View it) {
        // Static flag shared with PhysicalStoreClickListener, which sets it to true; this path
        // always sets it to false.
        Paso01_CertTypeSel_VP._bSelectedPhisicalStore = false;
        // The callback gets the picked alias, or null if the user cancels; the null arguments
        // leave key types, issuers, URI and preselected alias unrestricted.
        KeyChain.choosePrivateKeyAlias(fragment.getActivity(), alias -> fragment.loadCertificateFromAlias(alias), null, null, null, null);
    }
}
