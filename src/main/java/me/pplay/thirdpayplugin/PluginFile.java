package me.pplay.thirdpayplugin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps plugin APKs in a per-app directory, seeded from assets and replaced by any copy found in
 * the download directory.
 */
class PluginFile {
	
	private static final String ROM_PLUGIN_STORAGE_PATH = "PPLAY.plugins";
	private static final String SD_PLUGIN_STORAGE_PATH = "PPLAY/plugins/";
	
	private static final String ROM_PLUGIN_STORAGE_PATH_APP = "playApp.download";
	private static final String SD_PLUGIN_STORAGE_PATH_APP = "playApp/download/";
	
	private Context mContext;
	
	public PluginFile(Context mContext) {
		super();
		this.mContext = mContext;
	}

	/**
	 * Returns "file:" plus the absolute plugin path, or null when any step throws. The asset copy
	 * or version check runs first, then a download-directory copy overrides either result.
	 */
	public String getPluginPath( String apkName ) {
		String pluginPath = null;
		String f = getFilePath()+apkName;
		try {
			File file = new File( f );
			if( !file.exists() ) {
				InputStream is = mContext.getAssets().open( apkName );
				copy( is, file );
			}else{
				//比较asset和sd卡中的插件版本
				compareVersion(apkName);
			}
			
			// This copy wins without any version check, and it is deleted after copying so it
			// applies only once.
			String appPath = getAppFilePath()+apkName;
			File appFile = new File(appPath);
			if (appFile.exists()) {
				System.out.println("apppath exist");
				if (file.exists()) {
					file.delete();
				}
				copyFile(appFile, file);
				System.out.println("copyFile over");
				appFile.delete();
				System.out.println("delete tmpFile over");
			}
			// Reached only when nothing above threw.
			if( file.exists() ) {
				System.out.println("getPluginPath file.exists");
				pluginPath = "file:" + file.getAbsolutePath();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return pluginPath;
	}
	
	/**
	 * Always ends with "/" so callers can append a bare file name. The directory is created if
	 * absent.
	 */
	private String getFilePath() {
		String filePath = null;
		if( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
			// Plugin code is loaded from here, so it stays in app-private storage that no other
			// app can write.
			String root = mContext.getFilesDir().toString();
			filePath = root + "/" + SD_PLUGIN_STORAGE_PATH;
			
		}else {
			
			filePath = mContext.getDir( ROM_PLUGIN_STORAGE_PATH, Context.MODE_PRIVATE).getAbsolutePath() + "/";
			
		}
		
		File file = new File( filePath );
		if( !file.exists() ) {
			file.mkdirs();
		}
		return filePath;
	}

	
	/**
	 * Closes is and the output even on failure, so callers must not reuse is. On failure f may
	 * hold a partial copy.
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
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally{
			if( is != null ) {
				is.close();
			}
			
			if( os != null ) {
				os.close();
			}
		}
	}
	
	/**
	 * Overwrites to. Rethrowing makes getPluginPath skip deleting from when the copy fails.
	 */
	private void copyFile( File from, File to ) throws Exception{
		BufferedInputStream is = null;
		BufferedOutputStream os = null;
		try {
			is = new BufferedInputStream( new FileInputStream(from) );
			os = new BufferedOutputStream( new FileOutputStream(to) );
			byte[] buff = new byte[1024*5];
			int len = -1;
			while( (len = is.read( buff  )) != -1 ) {
				os.write(buff, 0, len);
			}
			os.flush();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally{
			if( is != null ) {
				is.close();
			}
			
			if( os != null ) {
				os.close();
			}
		}

	}
	
	/**
	 * Extracts the bundled asset to tmppay.apk so PackageManager can read its versionCode. An
	 * archive that cannot be parsed counts as version 0. The stored plugin is replaced only when
	 * the asset is strictly newer. Errors are only printed.
	 */
	private void compareVersion( String apkName ) {
		System.out.println("compareVersion start, apkName = " + apkName);
		String f = getFilePath()+"tmppay.apk";
		PackageManager pm = mContext.getPackageManager();
		try {
			File file = new File( f );
			if( file.exists() ) {
				file.delete();
			}
			
			InputStream is = mContext.getAssets().open( apkName );
			copy( is, file );
			int verAssets = 0;
			int verSd = 0;
			PackageInfo assetsInfo = pm.getPackageArchiveInfo(f, PackageManager.GET_ACTIVITIES);
			System.out.println("compareVersion filePath = " + f + ", info = " + assetsInfo);
			if( assetsInfo != null ) 
				verAssets = assetsInfo.versionCode;
			System.out.println("compareVersion verAssets = " + verAssets);
			
			String filePath = getFilePath()+apkName;
			PackageInfo sdInfo = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
			System.out.println("compareVersion filePath = " + filePath + ", info = " + sdInfo);
			if( sdInfo != null )
				verSd = sdInfo.versionCode;
			System.out.println("compareVersion verSd = " + verSd);
			
			if( verAssets > verSd ) {	
				System.out.println("compareVersion verAssets > verSd, delete & rename.");
				File sdfile = new File(filePath);
				if( sdfile.exists() ) 
					sdfile.delete();
				// Source and target share a directory, so the temp file becomes the plugin file
				// under its final name.
				file.renameTo( sdfile );
			}else{
				System.out.println("compareVersion delete tmpfile.");
				if( file.exists() ) 
					file.delete();
			}
			System.out.println("compareVersion over.");
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike getFilePath, this resolves to the shared external storage root when mounted.
	 */
	private String getAppFilePath() {
		String filePath = null;
		if( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
			String root = Environment.getExternalStorageDirectory().toString();
			filePath = root + "/" + SD_PLUGIN_STORAGE_PATH_APP;
			
		}else {
			
			filePath = mContext.getDir( ROM_PLUGIN_STORAGE_PATH_APP, Context.MODE_PRIVATE).getAbsolutePath() + "/";
			
		}
		
		File file = new File( filePath );
		if( !file.exists() ) {
			file.mkdirs();
		}
		return filePath;
	}

}
