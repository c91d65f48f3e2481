/*
 * Stand-in for the pay plugin bundle me.pplay.thirdpay (billing). Its activator registers the
 * plugin's PluginService. There is no billing service here: every order is answered unpaid, with
 * error code BILLING_UNAVAILABLE.
 */
package me.pplay.thirdpay;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.pplay.thirdpayplugin.service.PluginCallBack;
import me.pplay.thirdpayplugin.service.PluginService;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
	private static final String TAG = "thirdpay";

	@Override
	public void start(BundleContext context) {
		context.registerService(PluginService.class.getName(), new PayService(), null);
	}

	@Override
	public void stop(BundleContext context) {
	}

	static class PayService implements PluginService {
		static final int BILLING_UNAVAILABLE = 3;

		private String startupInfo;
		private Handler appHandler;

		@Override
		public Object platEx(Bundle bundle, int cmd, Context act, Object obj, PluginCallBack callback) {
			Log.i(TAG, "platEx cmd " + cmd + " " + obj);
			switch (cmd) {
			case 1:
				startupInfo = (String) ((Map) obj).get("startupinfo");
				// 0: no newer plugin to install
				callback.result(0, 0);
				return null;
			case 2:
				appHandler = (Handler) obj;
				callback.result(0, null);
				return null;
			case 3:
				return pay((Map) obj, callback);
			case 5: {
				String mcc = String.valueOf(act.getResources().getConfiguration().mcc);
				callback.result(0, mcc);
				return mcc;
			}
			case 6: {
				String currency = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
				callback.result(0, currency);
				return currency;
			}
			default:
				callback.result(-1, "unknown command " + cmd);
				return null;
			}
		}

		private Object pay(Map payData, PluginCallBack callback) {
			if (appHandler == null) {
				callback.result(-1, "no handler");
				return null;
			}
			Map<String, String> order = new HashMap<String, String>();
			for (String part : ((String) payData.get("orderinfo")).split("&")) {
				String[] kv = part.split("=", 2);
				order.put(kv[0], kv.length > 1 ? kv[1] : "");
			}
			Log.i(TAG, "order of merchant " + payData.get("merchantid") + " for app " + startupInfo + ": no billing");
			String result = "msg_code=100&pay_status=0&error_code=" + BILLING_UNAVAILABLE
					+ "&currency=" + order.get("currency") + "&reserved=" + order.get("reserved")
					+ "&userid=" + order.get("userid");
			Log.i(TAG, "answer " + result);
			appHandler.obtainMessage(1000, result).sendToTarget();
			callback.result(0, null);
			return null;
		}
	}
}
