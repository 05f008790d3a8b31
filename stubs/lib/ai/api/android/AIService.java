// Stand-in for the api.ai Android SDK's voice service (not served by any registry): the type
// that MyAppWidgetDNIe holds; the app creates none.
package ai.api.android;

public abstract class AIService {
}
