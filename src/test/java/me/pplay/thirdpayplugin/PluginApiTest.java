package me.pplay.thirdpayplugin;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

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
import org.zenlavia.app.FrameworkFactory;

@RunWith(RobolectricTestRunner.class)
public class PluginApiTest {
	@Test
	public void engineAutoStartsInstallsCallsAndUninstallsPlugins() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// no order is taken before startUp
		assertEquals(-1, PlayPayServer.getInstance().startActivityAndPay(null, new Handler(Looper.getMainLooper()), "userid=1"));

		PlayEngine engine = PlayEngine.getInstance();
		assertEquals(true, engine.init(app, new String[] { "me.pplay.thirdpay.apk" }));
		BundleContext system = FrameworkFactory.getInstance().getFrame().getSystemBundleContext();
		Bundle pay = system.getBundles()[1];
		assertEquals("me.pplay.thirdpay", pay.getSymbolicName());
		assertEquals(Bundle.ACTIVE, pay.getState());

		final List<String> results = new ArrayList<String>();
		PluginCallBack record = (code, obj) -> results.add(code + " " + obj);
		engine.install("missing.apk", record);
		engine.install("me.pplay.thirdpay.apk", record);
		assertNull(engine.platEx("no.such.plugin", app, 1, null, record));
		assertEquals(asList("-1 file not exist", "-1  版本相等", "0 null"), results);
		assertEquals(Currency.getInstance(Locale.getDefault()).getCurrencyCode(), engine.platEx("me.pplay.thirdpay", app, 6, null, record));

		engine.destroy();
		assertEquals(Bundle.UNINSTALLED, pay.getState());
		assertEquals(1, system.getBundles().length);
		assertNotSame(engine, PlayEngine.getInstance());
	}
}
