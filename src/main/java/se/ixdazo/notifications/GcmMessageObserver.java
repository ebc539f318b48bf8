package se.ixdazo.notifications;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes the GCM events of GcmBaseIntentService on to the registered Handlers, as messages whose
 * what is 0 registered, 1 unregistered, 2 message (obj: the intent), 3 deleted messages (obj: the
 * Integer total), 4 recoverable error and 5 error (obj: the error id).
 */
public class GcmMessageObserver {

	static final int REGISTERED = 0;
	static final int UNREGISTERED = 1;
	static final int MESSAGE = 2;
	static final int DELETED_MESSAGES = 3;
	static final int RECOVERABLE_ERROR = 4;
	static final int ERROR = 5;

	// A copy on every change, so a handler that unregisters while the list is walked stops no other
	private static final List<Handler> listeners = new CopyOnWriteArrayList<Handler>();

	public static void registerListener(Handler handler) {
		if (!listeners.contains(handler)) {
			listeners.add(handler);
		}
	}

	public static void unregisterListener(Handler handler) {
		listeners.remove(handler);
	}

	static void onRegistered(String registrationId) {
		notifyListeners(REGISTERED, registrationId);
	}

	static void onUnregistered(String registrationId) {
		notifyListeners(UNREGISTERED, registrationId);
	}

	static void onMessage(Intent intent) {
		notifyListeners(MESSAGE, intent);
	}

	static void onDeletedMessages(int total) {
		notifyListeners(DELETED_MESSAGES, Integer.valueOf(total));
	}

	static void onRecoverableError(String errorId) {
		notifyListeners(RECOVERABLE_ERROR, errorId);
	}

	static void onError(String errorId) {
		notifyListeners(ERROR, errorId);
	}

	/**
	 * True unless the app's process has an activity in the foreground.
	 */
	public static boolean isTipsaAppInactive(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
		if (processes != null) {
			for (RunningAppProcessInfo process : processes) {
				if (context.getPackageName().equals(process.processName)
						&& process.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					return false;
				}
			}
		}
		return true;
	}

	private static void notifyListeners(int what, Object obj) {
		for (Handler handler : listeners) {
			handler.obtainMessage(what, obj).sendToTarget();
		}
	}
}
