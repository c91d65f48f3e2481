package com.milania.newhh;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.Toast;

import com.TQFramework.TQFrameworkActivity;
import com.milania.newhh.mw.mainActivity;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs com.milania.newhh.mw.mainActivity with Robolectric as its Android host, prints
 * the log and the toasts, and ends once the game is entered or an update is offered (mvn test
 * -Dtest=Start, see README).
 * The host's part only: it builds the activity, signs the package as Android's installer does and
 * runs the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() {
		// The app's log goes to standard output, so a run shows it.
		ShadowLog.stream = System.out;
		launch();
		// Either the game entering or an update offer counts as a start.
		boolean started = runUntil(() -> entered() || ShadowAlertDialog.getLatestAlertDialog() != null);
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			System.out.println("[toast] " + ReflectionHelpers.getField(shadowOf(toast), "text"));
		}
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		if (offer != null) {
			System.out.println("[dialog] " + shadowOf(offer).getTitle() + ": " + shadowOf(offer).getMessage());
		}
		if (!started) {
			throw new AssertionError("neither the game nor an update offer came up");
		}
	}

	/** Signs the package as Android's installer does, then creates, starts and resumes the activity. */
	public static ActivityController<mainActivity> launch() {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		// Set before the activity is built, since setup runs onCreate through onResume at once.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg).signatures =
				new Signature[] { new Signature("3082010a0282010100c3a1") };
		return Robolectric.buildActivity(mainActivity.class).setup();
	}

	/** Runs the main looper's tasks until done holds (false after 30 s). */
	public static boolean runUntil(BooleanSupplier done) {
		// The deadline is 30000 ms from now. done is checked before each task, so a condition that
		// already holds returns true without running anything.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// When the looper is idle, sleep 20 ms so background threads can post work. Otherwise
			// run one task and check done again.
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					// An interrupt ends the wait as a failure.
					return false;
				}
			} else {
				ShadowLooper.runMainLooperOneTask();
			}
		}
		return true;
	}

	/** Whether the game engine was asked to enter the game. */
	public static boolean entered() {
		// The engine logs "EnterGame <runPath>", so a prefix match is enough.
		return engine().stream().anyMatch(m -> m.startsWith("EnterGame "));
	}

	/** What the game engine stand-in was told, in order. */
	public static List<String> engine() {
		// Messages logged under the engine's tag, oldest first.
		return ShadowLog.getLogsForTag(TQFrameworkActivity.TAG).stream().map(item -> item.msg).collect(Collectors.toList());
	}
}
