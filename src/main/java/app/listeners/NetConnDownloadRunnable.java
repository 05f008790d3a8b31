/*
 * Runnable that performs the fragment's network download and then reports completion, passing
 * false on success and true when any exception was thrown.
 */
package app.listeners;

import com.torsanor.Fragment03_DNIeReaderOperations;

public final class NetConnDownloadRunnable implements Runnable {
    public final Fragment03_DNIeReaderOperations fragment;

    public NetConnDownloadRunnable(Fragment03_DNIeReaderOperations fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        try {
            fragment.netConnDownload();
            // Reached only when the download returned normally, so false here marks success.
            fragment.netConnDone(false);
        } catch (Exception e1) {
            e1.printStackTrace();
            fragment.netConnDone(true);
        }
    }
}
