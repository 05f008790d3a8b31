/*
 * Runnable that downloads through the fragment and signals the result with netConnDone, using
 * false for success and true for a caught exception.
 */
package app.listeners;

import com.torsanor.Fragment03_DNIeReaderOperations;

public final class NetConnRetryRunnable implements Runnable {
    public final Fragment03_DNIeReaderOperations fragment;

    public NetConnRetryRunnable(Fragment03_DNIeReaderOperations fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        try {
            fragment.netConnDownload();
            fragment.netConnDone(false);
        } catch (Exception e1) {
            e1.printStackTrace();
            // The error is printed and reported as true; no exception leaves run().
            fragment.netConnDone(true);
        }
    }
}
