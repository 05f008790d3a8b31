/*
 * Sends each message to android.util.Log under the tag given at construction, at debug, info, warn
 * or error level. String.valueOf turns a null message into the text "null". logFailure also logs
 * at error level, and d, w and e forward to debug, warn and error.
 */
package app.lib.common.util.log;

import android.util.Log;

/**
 * The app's one logger: a tag and the levels its callers use.
 */
public class Logger {

	private final String tag;

	public Logger(String tag) {
		this.tag = tag;
	}

	public void debug(String msg) { Log.d(tag, String.valueOf(msg)); }

	public void info(String msg) { Log.i(tag, String.valueOf(msg)); }

	public void warn(String msg) { Log.w(tag, String.valueOf(msg)); }

	public void error(String msg) { Log.e(tag, String.valueOf(msg)); }

	public void logFailure(String msg) { Log.e(tag, String.valueOf(msg)); }

	public void d(String msg) { debug(msg); }

	public void w(String msg) { warn(msg); }

	public void e(String msg) { error(msg); }
}
