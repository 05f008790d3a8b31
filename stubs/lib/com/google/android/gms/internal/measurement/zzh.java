// Stand-in for the obfuscated Play services measurement helper of this name that MiscHelpers.kt
// calls (no registry serves that library): checks that an index lies inside a list.
package com.google.android.gms.internal.measurement;

import java.util.List;

public final class zzh {
    public static void zzh(String kind, int index, List<?> list) {
        if (index < 0 || index >= list.size()) {
            throw new IllegalArgumentException(kind + ": index " + index + " outside " + list.size() + " items");
        }
    }
}
