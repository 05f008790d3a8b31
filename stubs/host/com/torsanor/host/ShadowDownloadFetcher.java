package com.torsanor.host;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the system's download service, which Robolectric lacks (its ShadowDownloadManager
 * only records requests). Registered for every run in robolectric.properties: an enqueued request
 * is fetched, on the main looper 50 ms after enqueue returns, with its own headers (a download sends no
 * client certificate), following redirects, into its destination (or the cache folder); its status
 * becomes successful or failed, and ACTION_DOWNLOAD_COMPLETE goes to the app with its id.
 */
@Implements(DownloadManager.class)
public class ShadowDownloadFetcher extends ShadowDownloadManager {

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        // after the app's next steps (it may enqueue off the main thread, then register its receiver)
        new Handler(Looper.getMainLooper()).postDelayed(() -> download(id, request), 50);
        return id;
    }

    private static void download(long id, DownloadManager.Request request) {
        ShadowRequest r = Shadow.extract(request);
        Application app = RuntimeEnvironment.getApplication();
        File dest = r.getDestination() != null ? new File(r.getDestination().getPath()) : new File(app.getCacheDir(), "download-" + id);
        Map<String, String> headers = new HashMap<>();
        for (Pair<String, String> h : r.getRequestHeaders()) {
            if (h.second != null && !h.second.isEmpty() && !h.second.equals("null")) {
                headers.put(h.first, h.second);
            }
        }
        int status = DownloadManager.STATUS_FAILED;
        try {
            String url = r.getUri().toString();
            ShadowWebViewEngine.Page p = ShadowWebViewEngine.fetch("GET", url, headers, null, null, false);
            for (int hop = 0; p.code / 100 == 3 && p.location != null && hop < 20; hop++) {
                url = ShadowWebViewEngine.resolve(url, p.location);
                p = ShadowWebViewEngine.fetch("GET", url, headers, null, null, false);
            }
            if (p.code == 200) {
                dest.getParentFile().mkdirs();
                Files.write(dest.toPath(), p.body);
                r.setTotalSize(p.body.length);
                r.setBytesSoFar(p.body.length);
                status = DownloadManager.STATUS_SUCCESSFUL;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        r.setStatus(status);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .setPackage(app.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }
}
