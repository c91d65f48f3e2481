package org.zenlavia.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import dalvik.system.DexClassLoader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Process-wide singleton. The framework is loaded from a dex jar and started once, and later start
 * calls return the same instance.
 */
@SuppressLint("NewApi")
public class FrameworkFactory 
{
	public static native String FromJNI(int i);
	public static native String appFromJNI(int i);
	static {
		// Runs on first use of the class. If the library cannot load, the class fails to
		// initialise.
		System.loadLibrary("ndkfoo");
	}
	private native FrameworkInstance startFramework();
	static private FrameworkFactory _instance = null;
	private FrameworkFactory(){

	}
	public static synchronized FrameworkFactory getInstance()
	{
           if (_instance == null)
           {
                  _instance = new FrameworkFactory();
           }
           return _instance;
	}
	private FrameworkInstance frame=null;

	/**
	 * Measures the default display and delegates. init.init runs on every call, even once the
	 * framework has started.
	 */
	public FrameworkInstance start (List activatorlist,Context appActivity,PropertyInstance tf) throws Exception
	{
		System.out.println(FromJNI(0));
		init.init(appActivity, tf);
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) appActivity.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();  
		display.getMetrics(dm);
		return start(activatorlist,appActivity,tf,dm);
	}
	/**
	 * A null dm falls back to default display metrics. After the first successful start, the
	 * arguments are ignored.
	 */
	public FrameworkInstance start (List activatorlist,Context appActivity,PropertyInstance tf,DisplayMetrics dm) throws Exception
	{
		if (dm==null)
		{
			dm= new DisplayMetrics();
			WindowManager wm = (WindowManager) appActivity.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();  
			display.getMetrics(dm);	
		}
		String entryClassName = "org.zenlavia.aH";
		if(frame==null)
		{
			FrameworkInstance frameinstance=null;
			Class frameworkClass= null;
			// Extracted once and never refreshed, so a changed asset needs a new file name here.
			File fdex= new File(appActivity.getFilesDir(), "bundle1.6.6.35.jar");
			
			if(!fdex.exists()){
				InputStream is = this.getClass().getResourceAsStream("/assets/Bundle1.6.6.hhm01.jar");
				if (is == null) {
					throw new Exception("no found dex");
				}
				copy(is, fdex);
				// The files directory also receives the optimized dex. This class's loader is the
				// parent, so the loaded class shares the FrameworkInstance type used in the cast
				// below.
				DexClassLoader cl = new DexClassLoader(fdex.getAbsolutePath(),
						appActivity.getFilesDir().getAbsolutePath(), null,
						this.getClass().getClassLoader());

				frameworkClass = cl.loadClass(entryClassName);
			}else{
				
				DexClassLoader cl = new DexClassLoader(fdex.getAbsolutePath(),
						appActivity.getFilesDir().getAbsolutePath(), null, 
						this.getClass().getClassLoader());

				frameworkClass = cl.loadClass(entryClassName);
			}
			if (frameworkClass == null) {
				throw new Exception("no found class");
			}
			// Needs a public no-arg constructor. A class not implementing FrameworkInstance fails
			// with ClassCastException.
			frameinstance = (FrameworkInstance) frameworkClass.newInstance();
			if(frameinstance!=null)
			{
				frameinstance.start(activatorlist, appActivity,tf,dm);
				
			}
			// Kept only once started, so a start that throws is tried again on the next call.
			frame=frameinstance;
			
		}
	 
		return frame;
	}
   
	public FrameworkInstance getFrame() {
		return frame;
	}
	/**
	 * Always closes both streams. Exceptions pass through unlogged.
	 */
	private void copy( InputStream is, File f) throws IOException {
	    OutputStream os = null;
	    try {
	        os = new BufferedOutputStream( new FileOutputStream(f), 1024*4 );
	        byte[] buff = new byte[1024*4];
	        int len = -1;
	        while( (len = is.read( buff  )) != -1 ) {
	            os.write(buff, 0, len);
	        }
	    }finally{
	        if( is != null )
	            is.close();

	        if( os != null ) 
	            os.close();
	    }
	}
	
	
}
