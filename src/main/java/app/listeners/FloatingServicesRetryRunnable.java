/*
 * Runnable that asks the fragment's host activity to run the floating-service option for the
 * stored id, logging and swallowing any exception.
 */
package app.listeners;

import com.torsanor.WidgetDNIeMainActivity;
import com.torsanor.v4FragmentChatbot;

public final class FloatingServicesRetryRunnable implements Runnable {
    public final v4FragmentChatbot fragment;
    public final int serviceId;

    public FloatingServicesRetryRunnable(v4FragmentChatbot fragment, int serviceId) {
        this.fragment = fragment;
        this.serviceId = serviceId;
    }

    @Override
    public final void run() {
        // The cast assumes the host is WidgetDNIeMainActivity; a ClassCastException, or a null
        // activity once the fragment is detached, ends up in the catch below.
        try {
            ((WidgetDNIeMainActivity) fragment.getActivity()).ExecuteOption_FloatingServices(serviceId);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
}
