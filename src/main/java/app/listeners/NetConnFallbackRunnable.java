/*
 * Runnable that runs the fragment's network download and reports the outcome through netConnDone:
 * false after a normal return, true after any exception.
 */
package app.listeners;

import com.torsanor.Fragment03_DNIeReaderOperations;

public final class NetConnFallbackRunnable implements Runnable {
    public final Fragment03_DNIeReaderOperations fragment;

    public NetConnFallbackRunnable(Fragment03_DNIeReaderOperations fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        try {
            fragment.netConnDownload();
            // Only hit if netConnDownload completed without throwing.
            fragment.netConnDone(false);
        } catch (Exception e1) {
            e1.printStackTrace();
            fragment.netConnDone(true);
        }
    }
}
