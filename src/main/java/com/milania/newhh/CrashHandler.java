package com.milania.newhh;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Writes the stack trace of an uncaught exception to a file under the game's run path, then hands
 * the exception on to the handler that was the default before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Created eagerly, so InitCrashReport can compare the current default handler against this one
	 * instance.
	 */
	private static CrashHandler instance = new CrashHandler();

	private Context mContext;
	private String mRunPath;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	public static CrashHandler sharedInstance() {
		return instance;
	}

	public void init(Context context, String runPath) {
		mContext = context;
		mRunPath = runPath;
	}

	public static void InitCrashReport() {
		// Each onCreate calls this; the handler is put in place once, so it never hands on to
		// itself.
		if (Thread.getDefaultUncaughtExceptionHandler() != instance) {
			instance.mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(instance);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Any failure while writing is caught, and the exception is still handed on below. An
		// example is a null mContext when init has not run.
		try {
			File dir = new File(mRunPath, "crash");
			dir.mkdirs();
			// One file per crash, named by the time in milliseconds.
			PrintWriter pw = new PrintWriter(new FileWriter(new File(dir, "crash_" + System.currentTimeMillis() + ".log")));
			pw.println(mContext.getPackageName() + " thread " + thread.getName());
			ex.printStackTrace(pw);
			pw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null when there was no default handler before InitCrashReport, or when InitCrashReport
		// never ran; the exception then stops here.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
