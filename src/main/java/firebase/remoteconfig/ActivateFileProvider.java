/*
 * Provider whose get returns null on every call, exposed through one shared instance.
 */
package firebase.remoteconfig;

import com.google.firebase.inject.Provider;

public final class ActivateFileProvider implements Provider {
  public static final ActivateFileProvider instance = new ActivateFileProvider();

  @Override
  public final Object get() {
    return null;
  }
}
