/*
 * Runnable that holds one deferred callback. It stores a consumer, a key and a config container,
 * and when run it hands the key and the container to the consumer, so the callback can be posted
 * to an executor.
 */
package firebase.remoteconfig.fetch;

import com.google.android.gms.common.util.BiConsumer;

public final class ConfigUpdateRunnable implements Runnable {
  public final BiConsumer consumer;
  public final String key;
  public final com.google.firebase.remoteconfig.internal.ConfigContainer configContainer;

  public ConfigUpdateRunnable(BiConsumer consumer, String key, com.google.firebase.remoteconfig.internal.ConfigContainer configContainer) {
    this.consumer = consumer;
    this.key = key;
    this.configContainer = configContainer;
  }

  @Override
  public final void run() {
    this.consumer.accept(this.key, this.configContainer);
  }
}
