// Stand-in for the obfuscated Play services measurement type of this name that MiscHelpers.kt
// imports (no registry serves that library): the kind of list check, read by its name.
package com.google.android.gms.internal.measurement;

public enum zzbl {
    LIST
}
