// Stand-in for the listener of the api.ai Android SDK (not served by any registry): the
// callbacks an AIService sends to v4FragmentChatbot.
package ai.api;

import ai.api.model.AIError;
import ai.api.model.AIResponse;

public interface AIListener {
    void onResult(AIResponse result);

    void onError(AIError error);

    void onAudioLevel(float level);

    void onListeningStarted();

    void onListeningCanceled();

    void onListeningFinished();
}
