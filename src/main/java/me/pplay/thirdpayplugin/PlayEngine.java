/*
 * Singleton wrapper around the plugin framework. init starts the framework once and fills
 * `bundles` with a snapshot of every non-system bundle. A synchronous listener rebuilds that
 * snapshot on each bundle event. platEx finds a bundle by symbolic name, starts it, and forwards a
 * numbered command to the first service the bundle registered. install resolves a plugin file
 * through PluginFile and hands it to the framework's BundleControl service. init must succeed
 * before install, platEx or ListenerBundleEvent are called, because they use frame and mContext.
 */
package me.pplay.thirdpayplugin;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import me.pplay.thirdpayplugin.service.PluginCallBack;
import me.pplay.thirdpayplugin.service.PluginService;

import org.zenlavia.Bundle.BundleControl;
import org.zenlavia.Bundle.installCallback;
import org.zenlavia.app.FrameworkFactory;
import org.zenlavia.app.FrameworkInstance;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.SynchronousBundleListener;

public class PlayEngine {
	
	private static final String TAG = PlayEngine.class.getName();
	private FrameworkInstance frame;
	private Context mContext;
	private List<Bundle> bundles = new ArrayList<Bundle>();
	private boolean pluginInitResult = false;
	private HostActivator pluginActivator ;
	private static PlayEngine _instance = null;
	
	private PlayEngine(){
	}
	public synchronized static PlayEngine getInstance()
	{
    	if(_instance==null)
    	{
    		_instance=new PlayEngine();
    	}
    	return _instance;
    }
	/**
	 * After one success, later calls return true at once and ignore new arguments. An exception
	 * leaves the flag false, so the next call retries the whole start.
	 */
	public boolean init(Context context, String apks[])
	{
		Log.i(TAG, "init pluginInitResult=" + pluginInitResult);
		if(pluginInitResult == false){
			try {
				mContext = context;
				pluginActivator = new HostActivator();
				List<BundleActivator> activators = new ArrayList<BundleActivator>();
				activators.add(pluginActivator);
				frame = FrameworkFactory.getInstance().start(activators, mContext,
							new HostProperty(mContext.getApplicationContext(),apks));
		
				initBundleList();
				listenerBundleEvent() ;				
				pluginInitResult = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return pluginInitResult;
	}
	
	/**
	 * Bundle id 0 is the OSGi system bundle, so the list holds only installed plugins.
	 */
	public void initBundleList() {
		bundles.clear();
		BundleContext systemContext = frame.getSystemBundleContext();
		
		Bundle b;
		for(int i=0; i<systemContext.getBundles().length; i++) {
			b=systemContext.getBundles()[i];
			showBundle(b);
			if(b.getBundleId()!=0)
			{
				bundles.add(systemContext.getBundles()[i]);	
			}
		}
	}
	private void listenerBundleEvent()
	{
		// A synchronous listener runs while the event is delivered, so the list is already rebuilt
		// when the install or uninstall call returns.
		frame.getSystemBundleContext().addBundleListener(new SynchronousBundleListener() {
			@Override
			public void bundleChanged(BundleEvent event) {
				
				bundles.clear();
				Bundle b;
				BundleContext systemContext = frame.getSystemBundleContext();
				for (int i = 0; i < systemContext.getBundles().length; i++) {
					b = systemContext.getBundles()[i];
					showBundle(b);
					
					if (b.getBundleId() != 0) {
						bundles.add(systemContext.getBundles()[i]);
					}
				}
			}
		});
	}
	
	/**
	 * Returns the plugin service's result, or null otherwise. Without a service result, the
	 * outcome goes to callBack: 0 with null when no bundle matches, -1 "no service", or -1 with
	 * the exception text. When the service is called, this method does not invoke callBack itself.
	 */
	public Object platEx(String pkg,Context iContext,int cmd,Object object,PluginCallBack callBack)
	{
		try
		{
			Bundle bundle = null;
			for(Bundle b:bundles)
			{
				// A bundle without a symbolic name throws here, and the outer catch reports that
				// as -1.
				if(b.getSymbolicName().equals(pkg)){
					bundle = b;

					break;
				}
			}
			if(bundle==null) {
				
				System.out.println("bundle is null");
				callBack.result(0, null);
				
			}  else {
			
				// Starting a bundle that is already active has no effect in OSGi.
				bundle.start();
				ServiceReference[] ref = bundle.getRegisteredServices();
				// null when the bundle has registered no services
				if(ref == null) {
					ref = new ServiceReference[0];
				}
				
				System.out.println("ref length="+ref.length);
				
				if(ref.length > 0) {

					System.out.println("ref[0] = "+ref[0]);
					
					// If the first service is not a PluginService, the cast throws and the outer
					// catch reports -1.
					PluginService pluginService = (PluginService) frame.getSystemBundleContext().getService(ref[0]);
					Log.v(TAG, "plugin myinstallCallback service =" + pluginService );
					if (pluginService != null) {
						try {
							return pluginService.platEx(bundle, cmd, iContext, object, callBack);
						} finally {
							// Releases the use count whether the call returns or throws.
							frame.getSystemBundleContext().ungetService(ref[0]);
						}
					}
				}
				// A bundle with no plugin service reports -1 through the callback.
				callBack.result(-1, "no service");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			callBack.result(-1, e.toString());
		}
		return null;
	}
	/**
	 * callBack gets -1 when no file path is found. It is never called at all when the framework
	 * has no BundleControl service.
	 */
	public void install(String pkg,PluginCallBack callBack) throws Exception {
		
		PluginFile pluginFile = new PluginFile(mContext);
		String filePath = pluginFile.getPluginPath(pkg);
		
		System.out.println("install filePath = "+filePath);
		
		if(filePath == null) {
			callBack.result(-1, "file not exist");
		} else {
			
			BundleContext systemContext = frame.getSystemBundleContext();
			
			ServiceReference sr = systemContext.getServiceReference(BundleControl.class.getName());
			if (sr != null) {
				BundleControl bundleControl = (BundleControl) systemContext.getService(sr);
				if (bundleControl != null) {
					
					bundleControl.install(systemContext, filePath, new myinstallCallback(callBack));
				}
				// Released even when getService returned null.
				systemContext.ungetService(sr);
			}
		}
		
	}
	/**
	 * Unlike the listener that init installs, this one also keeps the system bundle (id 0) and
	 * logs nothing.
	 */
	public void ListenerBundleEvent()
	{
		frame.getSystemBundleContext().addBundleListener(new SynchronousBundleListener() {
			
			@Override
			public void bundleChanged(BundleEvent event) {
				bundles.clear();
				BundleContext systemContext = frame.getSystemBundleContext();
				for(int i=0; i<systemContext.getBundles().length; i++) {
					bundles.add(systemContext.getBundles()[i]);
				}
			}
		});
	}
	/**
	 * Turns install statuses 5 and 7 into code 0 and every other status into -1, passing the
	 * status text along in each case.
	 */
	class myinstallCallback implements installCallback {
		PluginCallBack mCallback;
		public myinstallCallback(PluginCallBack callback) {
			mCallback = callback;
		}
		
		@Override
		public void callback(int status, Bundle b) {
			
			// 5: updated, 7: installed
			if(status == 5 || status == 7 )
				{
					mCallback.result(0, statusToStr(status));
				}
			else
			mCallback.result(-1, statusToStr(status));
		}
		
		/**
		 * Statuses 0 to 7 each map to a fixed message; any other value maps to a catch-all
		 * message.
		 */
		private String statusToStr(int status){
			return status == 0?"缺少SymbolicName":
				status == 1?"已是最新版本":
				status == 2?"版本号不正确":
				status == 3?" 版本相等":
				status == 4?"无法获取正确的证书":
				status == 5?"更新成功":
				status == 6?"证书不一致":
				status == 7?"安装成功":"状态信息不正确";
		}
		
	}
	private void showBundle(Bundle b) {
		// A null bundle is ignored, so callers need no check.
		if(b==null) return;
		StringBuffer sb=new StringBuffer();
		sb.append("\n插件名称:"+b.getName());
		sb.append("\n插件应用名称:"+b.getSymbolicName());
		sb.append("\n插件版本:"+b.getVersion());
		sb.append("\n插件ID:"+b.getBundleId());
		sb.append("\n插件当前状态:"+b.getState());
		sb.append("\n插件启动Activity:"+b.getBundleActivity());
		Log.i(TAG, "showBundle==" + sb.toString());
	}
	
	/**
	 * Leaves the framework running. Clearing _instance makes the next getInstance build a fresh,
	 * uninitialised engine.
	 */
	public void destroy(){
		Log.i(TAG, "plugin destroy");
		 
		try{
			if(bundles!=null)
			{	
				// A copy: the bundle listener rebuilds the list on each uninstall.
				for (Bundle bundle : new ArrayList<Bundle>(bundles)){
					try {
						bundle.uninstall();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			_instance = null;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
}
