/*
 * Drives the plugin engine directly. init starts the framework and installs the pay plugin, and
 * install and platEx answer through a callback. destroy uninstalls the plugins and drops the
 * instance.
 */
package me.pplay.thirdpayplugin;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import me.pplay.thirdpayplugin.service.PluginCallBack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.zenlavia.app.FrameworkFactory;

@RunWith(RobolectricTestRunner.class)
public class PluginApiTest {
	@Test
	public void engineAutoStartsInstallsCallsAndUninstallsPlugins() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// no order is taken before startUp
		assertEquals(-1, PlayPayServer.getInstance().startActivityAndPay(null, new Handler(Looper.getMainLooper()), "userid=1"));

		PlayEngine engine = PlayEngine.getInstance();
		assertEquals(true, engine.init(app, new String[] { "me.pplay.thirdpay.apk" }));
		BundleContext system = FrameworkFactory.getInstance().getFrame().getSystemBundleContext();
		// After destroy only one bundle is left, so index 1 is the plugin that init installed.
		Bundle pay = system.getBundles()[1];
		assertEquals("me.pplay.thirdpay", pay.getSymbolicName());
		assertEquals(Bundle.ACTIVE, pay.getState());

		final List<String> results = new ArrayList<String>();
		PluginCallBack record = (code, obj) -> results.add(code + " " + obj);
		// A missing file and a second install of the installed plugin both answer -1.
		engine.install("missing.apk", record);
		engine.install("me.pplay.thirdpay.apk", record);
		// plugin code stays in app-private storage even when shared storage is mounted
		File plugins = new File(app.getFilesDir(), "PPLAY/plugins");
		assertTrue(new File(plugins, "me.pplay.thirdpay.apk").isFile());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "PPLAY/plugins").exists());
		assertNull(engine.platEx("no.such.plugin", app, 1, null, record));
		// a plugin that registers no service answers through the callback too
		File plain = new File(plugins, "plain.apk");
		// A manifest with only a symbolic name is enough to install.
		Files.write(plain.toPath(), "Manifest-Version: 1.0\nBundle-SymbolicName: plain\n".getBytes("UTF-8"));
		engine.install("plain.apk", record);
		assertNull(engine.platEx("plain", app, 1, null, record));
		// Results keep the callback's order, ending with the plain plugin's -1 for no service.
		assertEquals(asList("-1 file not exist", "-1  版本相等", "0 null", "0 安装成功", "-1 no service"), results);
		// Command 6 returns the default locale's currency code.
		assertEquals(Currency.getInstance(Locale.getDefault()).getCurrencyCode(), engine.platEx("me.pplay.thirdpay", app, 6, null, record));

		engine.destroy();
		// Destroy uninstalls the plugin and resets the singleton, so getInstance builds a new
		// engine.
		assertEquals(Bundle.UNINSTALLED, pay.getState());
		assertEquals(1, system.getBundles().length);
		assertNotSame(engine, PlayEngine.getInstance());
	}
}
