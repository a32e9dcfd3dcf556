package com.ralretix.ivesda;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.ralretix.ivesda.app.AvantiDisplayApplication;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Common ground of the app's tests. Every test class runs in the same sandbox (one graphics mode),
 * since the native stand-in can be loaded by one class loader only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public abstract class AppTestBase {

	protected AvantiDisplayApplication app() {
		return (AvantiDisplayApplication) RuntimeEnvironment.getApplication();
	}

	/** Lets the main looper run for the given time. */
	protected static void idle(long millis) {
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/** Starts the activity that the given one started last, as the system would. */
	protected static Activity follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", next);
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			return Robolectric.buildActivity(cls, next).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Launcher to the connection screen, with the licence agreement accepted there. */
	protected Activity startToConnectionScreen() {
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		idle(SplashScreen.SPLASH_DISPLAY_LENGTH);
		Activity next = follow(splash);
		acceptAgreement();
		return next;
	}

	/** Accepts the licence agreement when it is showing; answers whether it was. */
	protected static boolean acceptAgreement() {
		Dialog eula = ShadowDialog.getLatestDialog();
		if (eula instanceof AlertDialog && eula.isShowing()) {
			((AlertDialog) eula).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle(0);
			return true;
		}
		return false;
	}

	/** The simulated network's address and password (stubs/xlib/network.txt). */
	protected static final String NET_IP = "127.0.0.1";
	protected static final String NET_PASSWORD = "1234";

	/**
	 * Launcher to the network screen: a connection to the simulated network is stored, then
	 * chosen from the connection list.
	 */
	protected Activity openNetworkScreen() {
		app().getXlib().storeConnection("Lab", "ETH_DIR", NET_IP, NET_PASSWORD);
		Activity setup = startToConnectionScreen();
		ListView list = (ListView) setup.findViewById(R.id.mListView);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		idle(0);
		return follow(setup);
	}

	/** Saves a PNG of the activity's window, with a dialog drawn over it when one is given. */
	protected static void saveScreen(Activity activity, Dialog dialog, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		root.draw(canvas);
		if (dialog != null) {
			View dv = dialog.getWindow().getDecorView();
			canvas.translate((bmp.getWidth() - dv.getWidth()) / 2f, (bmp.getHeight() - dv.getHeight()) / 2f);
			dv.draw(canvas);
		}
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
