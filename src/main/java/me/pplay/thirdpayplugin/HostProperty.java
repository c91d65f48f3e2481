/*
 * Supplies the plugin framework's startup settings. The auto-start list is built by copying each
 * named asset APK into a private app directory and returning "file:" paths to the copies.
 * Properties are plain strings kept in the default SharedPreferences. Each construction first
 * stores Start_Service_for_Init as "true".
 */
package me.pplay.thirdpayplugin;

import android.content.Context;
import android.content.SharedPreferences;

import android.preference.PreferenceManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.zenlavia.app.PropertyInstance;

public class HostProperty implements PropertyInstance{
	private static HostProperty _instance = null;
	private static final String  ROM_PLUGIN_STORAGE_PATH = "PPLAY.pluginApk";
	private static final String  SD_PLUGIN_STORAGE_PATH = "PPLAY/pluginApk/";
	private Context context;
	private String[] apks = null;
	
	public HostProperty(Context context,String []apks)
	{
		this.context=context;
		this.apks = apks;
		// Goes through setProperty, so it is committed to preferences before the constructor
		// returns.
		this.setProperty("Start_Service_for_Init", "true");
	}
	
	/**
	 * The first call creates the shared instance; later calls ignore their arguments and return
	 * that first instance.
	 */
	public synchronized static HostProperty getInstance(Context context,String apks[])
	{
    	if(_instance==null)
    	{
    		_instance=new HostProperty(context,apks);	
    	}
    	return _instance;
    }
	@Override
	public String[] AutoInstall() {
		
		return null;
	}
	@Override
	public String[] AutoStart() {
		// A null or empty list yields null, not an empty array.
		if(apks==null || apks.length == 0)
			return null;
	
		List<String> apklist = new ArrayList<String>();
		for(int i = 0;i<apks.length;i++){
			try{
				// An asset that can't be opened throws IOException, which skips only that entry.
				// With apks {a.apk, b.apk} and b.apk missing, the result holds just a.apk's path.
				InputStream is = context.getAssets().open(apks[i]);
				File file = new File(getFilePath(),apks[i]);
				// A copy already on disk is reused as it is, without comparing it to the asset.
				if(!file.exists()){
					//资源文件到文件目录
					copy(is,file);
				}else{
					is.close();
				}
				// The "file:" prefix turns the absolute path into a file URL string.
				apklist.add("file:"+file.getAbsolutePath());
			}
			catch(IOException e){
				e.printStackTrace();
			}
		}
		String []apkPaths = new String[apklist.size()];
		for(int i = 0;i<apklist.size();i++){
			apkPaths[i] = apklist.get(i);
		}
		return apkPaths;
	}
	/**
	 * Closes both streams whether the copy succeeds or fails, so the caller must not use the input
	 * stream afterwards.
	 */
	private void copy(InputStream is, File outputFile) throws IOException {

		OutputStream os = null;
		try {
			os = new BufferedOutputStream(new FileOutputStream(outputFile), 4096);

			byte[] b = new byte[4096];

			int len;

			while ((len = is.read(b)) != -1) {

				os.write(b, 0, len);

			}
			os.flush();

		} catch (IOException e) {
			// A partial copy is removed so the next start copies the asset again.
			outputFile.delete();
			throw e;
		} finally {

			if (is != null) {

				is.close();

			}

			if (os != null) {

				os.close();

			}

		}

	}
	private String getFilePath(){
		String filePath ;
		
		// getDir creates the directory under the app's private storage if needed, so mkdirs below
		// runs only if it is still absent.
		filePath = context.getDir(ROM_PLUGIN_STORAGE_PATH, Context.MODE_PRIVATE).getAbsolutePath() + "/";
		
		File dir = new File(filePath);
		if(!dir.exists()) {
			dir.mkdirs();
		}
		return filePath;
	}
	@Override
	public boolean Debug() {
		return false;
	}
	@Override
	public String getProperty(String key) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns null for a key that was never set.
		return settings.getString(key, null);
	}
	@Override
	public void setProperty(String key, String v) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, v);
		editor.commit();
	}

}
