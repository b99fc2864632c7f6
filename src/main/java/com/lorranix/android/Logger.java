package com.lorranix.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.lorranix.android.util.ProjectUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.Date;

/**
 * App log. Every message goes to logcat and to a short trail of recent messages. As the uncaught
 * exception handler it stores a crash report (device, network, trail, stack trace) in the
 * "CRASHREPORT" preference, which AppActivity.checkCrashReport offers by e-mail on the next start,
 * and then hands the exception on to the previous handler.
 */
public class Logger implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "Logger";
	/** The trail keeps the last 50 messages; older ones drop off the front. */
	private static final int TRAIL_SIZE = 50;
	private static final ArrayDeque<String> trail = new ArrayDeque<String>();

	private final Thread.UncaughtExceptionHandler previousHandler;
	private final ConnectivityManager connectivityManager;
	private final Context context;

	public Logger(Thread.UncaughtExceptionHandler previousHandler, ConnectivityManager connectivityManager, Context context) {
		this.previousHandler = previousHandler;
		this.connectivityManager = connectivityManager;
		this.context = context;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringBuilder report = new StringBuilder();
		report.append("Time: ").append(new Date()).append('\n');
		report.append("App: ").append(context.getPackageName()).append(' ').append(ProjectUtil.getAppVersion(context)).append('\n');
		report.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
				.append(", Android ").append(Build.VERSION.RELEASE).append('\n');
		NetworkInfo network = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
		report.append("Network: ").append(network != null ? network.getTypeName() + (network.isConnected() ? " connected" : " not connected") : "none").append('\n');
		report.append("Thread: ").append(thread.getName()).append("\n\nRecent log:\n");
		synchronized (trail) {
			for (String line : trail) {
				report.append(line).append('\n');
			}
		}
		report.append("\nStack trace:\n").append(getStackTrace(ex));
		ProjectUtil.putStringPref(context, "CRASHREPORT", report.toString());
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * Writes the message to logcat at the given priority and appends it to the trail.
	 */
	public static void log(int priority, String message) {
		Log.println(priority, TAG, message);
		synchronized (trail) {
			if (trail.size() == TRAIL_SIZE) {
				trail.removeFirst();
			}
			trail.addLast(message);
		}
	}

	public static void log(String message) {
		log(Log.DEBUG, message);
	}

	public static void breadcrumb(String message) {
		log(message);
	}

	public static void logMessage(String message) {
		log(message);
	}

	public static void logActivity(String message) {
		log(message);
	}

	public static void logAction(String message) {
		log(message);
	}

	public static void debug(String message) {
		log(message);
	}

	public static void logDebug(String message) {
		log(message);
	}

	public static void info(String message) {
		log(Log.INFO, message);
	}

	public static void logInfo(String message) {
		info(message);
	}

	public static void logError(String message) {
		log(Log.ERROR, message);
	}

	public static void logException(Throwable e) {
		logError(getStackTrace(e));
	}

	/**
	 * The full stack trace, with causes, as printed by printStackTrace.
	 */
	public static String getStackTrace(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	public static String getStackTraceString(Throwable e) {
		return getStackTrace(e);
	}

	public static String stackTrace(Throwable e) {
		return getStackTrace(e);
	}

	public static String stackTraceOf(Throwable e) {
		return getStackTrace(e);
	}

	public static String stackTraceToString(Throwable e) {
		return getStackTrace(e);
	}

	public static String formatException(Throwable e) {
		return getStackTrace(e);
	}

	public static String describe(Throwable e) {
		return getStackTrace(e);
	}
}
