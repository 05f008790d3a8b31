// Stand-in for the obfuscated Play core task of this name that MiscHelpers.kt creates (no
// registry serves that library).
package com.google.android.play.core.tasks;

public class zzi<T> {
}
