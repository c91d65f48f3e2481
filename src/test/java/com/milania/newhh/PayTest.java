/*
 * Checks the pay path: the game's message 11 goes to the third-pay plugin, which logs each order
 * and answer under "thirdpay", and bad orders end in toasts. The plugin bundle is expected to be
 * active once the game has launched.
 */
package com.milania.newhh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.milania.newhh.mw.MWPack;

import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import me.pplay.thirdpayplugin.PlayPayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.zenlavia.app.FrameworkFactory;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
	private static List<String> plugin() {
		return ShadowLog.getLogsForTag("thirdpay").stream().map(i -> i.msg).collect(Collectors.toList());
	}

	@Test
	public void payMessageReachesPluginAndUnpaidAnswerReachesPlayer() {
		Activity a = Start.launch().get();
		Bundle pay = Arrays.stream(FrameworkFactory.getInstance().getFrame().getSystemBundleContext().getBundles())
				.filter(b -> "me.pplay.thirdpay".equals(b.getSymbolicName())).findFirst().get();
		assertEquals(Bundle.ACTIVE, pay.getState());
		// startUp returns 0, and the plugin then reports the device's mcc and the default locale's
		// currency.
		assertEquals(0, PlayPayServer.getInstance().startUp(a, ""));
		assertEquals(String.valueOf(a.getResources().getConfiguration().mcc), PlayPayServer.getInstance().getMcc());
		assertEquals(Currency.getInstance(Locale.getDefault()).getCurrencyCode(), PlayPayServer.getInstance().getCurrencyLocal());

		MWPack.getInstance().handler.obtainMessage(11, "{\"userId\":\"42\",\"serverid\":\"s3\"}").sendToTarget();
		// The plugin answers unpaid with error code 3, which reaches the player as the toast "pay
		// fail.3".
		assertTrue(Start.runUntil(() -> ShadowToast.showedToast("pay fail.3")));
		String order = plugin().stream().filter(m -> m.startsWith("platEx cmd 3 ")).findFirst().get();
		// The order carries the game's userId and serverid as userid and reserved, with currency
		// USD and the merchant id.
		assertTrue(order, order.contains("orderinfo=currency=USD&googleonly=0&userid=42&reserved=s3"));
		assertTrue(order, order.contains("merchantid=9990000"));
		assertTrue(plugin().contains("answer msg_code=100&pay_status=0&error_code=3&currency=USD&reserved=s3&userid=42"));
	}

	@Test
	public void badOrdersAreRefusedWithToast() {
		Activity a = Start.launch().get();
		PlayPayServer server = PlayPayServer.getInstance();
		Handler h = new Handler(Looper.getMainLooper());
		// Each refused order returns -1 and toasts its reason: no handler, an empty order, or a
		// parameter without a value; none of them reaches the plugin as command 2.
		assertEquals(-1, server.startActivityAndPay(a, null, "userid=1"));
		assertTrue(ShadowToast.showedToast("Error! startActivityAndPay hd is null."));
		assertEquals(-1, server.startActivityAndPay(a, h, ""));
		assertTrue(ShadowToast.showedToast("Error! startActivityAndPay orderInfo is null."));
		assertEquals(-1, server.startActivityAndPay(a, h, "userid=1&reserved"));
		assertTrue(ShadowToast.showedToast("Error! Please check the parameter:userid=1&reserved"));
		assertFalse(plugin().stream().anyMatch(m -> m.startsWith("platEx cmd 2")));

		// Text that is not JSON ends in the toast "Pay Error!".
		MWPack.getInstance().handler.obtainMessage(11, "not json").sendToTarget();
		assertTrue(Start.runUntil(() -> ShadowToast.showedToast("Pay Error!")));
	}
}
