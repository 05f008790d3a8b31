// Stand-in for the obfuscated Play services measurement service of this name that MiscHelpers.kt
// calls (no registry serves that library): zzay() gives its log, zzd() a level, zza() writes.
package com.google.android.gms.measurement.internal;

import android.util.Log;

public class zzfr {
    public Monitor zzay() {
        return new Monitor();
    }

    public static class Monitor {
        public Level zzd() {
            return new Level();
        }
    }

    public static class Level {
        public void zza(String message) {
            Log.i("Measurement", String.valueOf(message));
        }
    }
}
