/*
 * Callable that holds a remote config and a settings object. When called, it passes the settings
 * to the config's d method and returns null. An exception from d passes out of call, which
 * Callable allows.
 */
package firebase.remoteconfig;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.concurrent.Callable;

public final class SetConfigSettingsCallable implements Callable {
  public final FirebaseRemoteConfigSettings settings;
  public final FirebaseRemoteConfig remoteConfig;

  public SetConfigSettingsCallable(FirebaseRemoteConfig remoteConfig, FirebaseRemoteConfigSettings settings) {
    this.remoteConfig = remoteConfig;
    this.settings = settings;
  }

  @Override
  public final Object call() {
    this.remoteConfig.d(this.settings);
    return null;
  }
}
