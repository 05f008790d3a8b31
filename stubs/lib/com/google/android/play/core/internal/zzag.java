// Stand-in for the obfuscated Play core logger of this name that MiscHelpers.kt calls (no
// registry serves that library): zzd logs a formatted message.
package com.google.android.play.core.internal;

import android.util.Log;

public class zzag {
    private final String tag;

    public zzag(String tag) {
        this.tag = tag;
    }

    public void zzd(String message, Object... args) {
        Log.d(tag, String.format(String.valueOf(message), args));
    }
}
