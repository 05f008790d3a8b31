// Stand-in for the api.ai Android SDK's configuration (not served by any registry): libai's
// configuration, made with the recognition engine the app names.
package ai.api.android;

public class AIConfiguration extends ai.api.AIConfiguration {

    public enum RecognitionEngine { Google, System, Speaktoit }

    public AIConfiguration(String clientAccessToken, SupportedLanguages language, RecognitionEngine recognitionEngine) {
        super(clientAccessToken, language);
    }
}
