/*
 * Prepares and launches the game. onCreate loads the native library, picks a run directory under
 * external or internal storage, and starts a worker thread. That thread checks the server version
 * over HTTP, resets and re-copies resource files when the installed version changes, and then
 * posts message 0 to uiHandler. On the UI thread, that message either shows the update dialog or
 * starts the game. The worker writes m_NeedUpDate, m_bIsForceUpdate and m_strUpdateUrl, and the UI
 * side reads them only after message 0 arrives.
 */
package com.milania.newhh;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.TQFramework.C3AudioEngine;
import com.TQFramework.TQFrameworkActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class newhhActivity extends TQFrameworkActivity {

	/**
	 * Created in onCreate. Messages with what 0 run the update-or-start decision, and every other
	 * what goes to packHander.HandlerMsg. ShowToast sends nothing while this is null.
	 */
	private Handler uiHandler;
	
	// ---------------------------------------------
	// 检查更新URL 请到xml中修改
	// ---------------------------------------------
	private String m_CheckUpdateUrl = "#";
	/**
	 * Set from the lastversion element by GetServerVersion, and compared only when that call
	 * returns true.
	 */
	private int m_nServerVersion = -1;
	/**
	 * Parsed with Boolean.parseBoolean, so only the text "true" (any case) sets it. When it is
	 * set, the update dialog has no cancel button.
	 */
	private boolean m_bIsForceUpdate = false;
	private String m_strUpdateUrl = "";

	/**
	 * Set by the worker when the installed versionCode is below the server version. It also makes
	 * the worker skip first-run setup and essential-file checks.
	 */
	private boolean m_NeedUpDate = false;
	private boolean m_RunOnce = false;
	/**
	 * Holds the installed versionCode as decimal text, written after a successful first-run setup
	 * and compared by CheckFirstRun.
	 */
	private String m_versionFileName = "version.ini";
	/**
	 * Holds "1" for external storage or "0" for internal storage, so the choice made on the first
	 * launch is reused later.
	 */
	private String m_runpathFile = "runpath.ini";
	private String m_RunDirectory = "OceanEmpire";

	protected String m_strRunPath = "";
	/**
	 * A subclass can set this and override StartGameCallBack to take over the launch step.
	 */
	protected boolean m_bStartGameCallBack = false;

	@Override
	@SuppressLint("HandlerLeak")
	public void onCreate(Bundle savedInstanceState) {
		try {
			// Loaded before super.onCreate. A link error is caught and printed, so the rest of the
			// setup still runs.
			System.loadLibrary("newhh");
			super.onCreate(savedInstanceState);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (UnsatisfiedLinkError loadE) {
			loadE.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// This is an instance field, so it starts false for every new activity instance and guards
		// setup only within one instance.
		if (!m_RunOnce) {
			m_RunOnce = true;

			// 获取运行目录
			m_strRunPath = GetRunPath();

			// Passes channel and platform with code 101, sub-codes 1 and 2.
			SdkPack.PostSdkPackMsg(101, 1, SdkPack.getStrPackChannel());// 传入渠道号
			SdkPack.PostSdkPackMsg(101, 2, SdkPack.getStrPackPlatform());// 传入平台号

			CrashHandler.sharedInstance().init(this, m_strRunPath); // 崩溃处理初始化
			
			CrashHandler.InitCrashReport();

			try {
				uiHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// Only the worker's final message uses what 0, and it is sent after file
						// preparation.
						if (msg.what == 0) {
							if (m_NeedUpDate) {
								// 服务器上有新版本
								showUpdateDialog();																		
							} else {
								StartGame();
							}
						} else {
							
							packHander.HandlerMsg(msg);
						}
					}
				};
				
				// Gives packHander the handler so its messages can flow back through the non-zero
				// branch.
				packHander.init(this, uiHandler);
				
				// 启动线程,检查版本
				Thread nCheckVersionThread = new Thread(checkVersionRunnable);
				nCheckVersionThread.start();					
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPause() {
		// 暂停音效和背景音乐
		try {
			// Failures are swallowed so super.onPause is always reached.
			C3AudioEngine.pauseAllEffects();
			C3AudioEngine.pauseBackgroundMusic();
		} catch (Exception e) {
		}
		super.onPause();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// 恢复音效和背景音乐
		try {
			C3AudioEngine.resumeAllEffects();
			C3AudioEngine.resumeBackgroundMusic();
		} catch (Exception e) {
		}
		super.onResume();
	}

	private void StartGame() {
		System.out.println("==in StartGame()");
		if (m_bStartGameCallBack) {
			StartGameCallBack();
		} else {
			EnterGame(m_strRunPath);
		}
	}

	protected void StartGameCallBack()
	{
		EnterGame(m_strRunPath);
	}
	
	private boolean CreateResFile() {
		// 需要初始化的启动数据文件
		final int nCreateFileCount = 1;
		String[] filePath = new String[nCreateFileCount];
		// Single archive copied from a raw resource into the run directory.
		filePath[0] = m_strRunPath + "/_org.zip";

		int[] fileHandle = new int[nCreateFileCount];
		fileHandle[0] = R.raw.org_zip;

		try {
			int index = 0;
			while (index < nCreateFileCount) {

				// The parent directory is everything before the last slash, e.g. "/a/b/_org.zip"
				// gives "/a/b".
				File dir = new File(filePath[index].substring(0,filePath[index].lastIndexOf("/")));
				if (!dir.exists() && !dir.mkdirs()) {
					return false;
				}

				File file = new File(filePath[index]);
				// An existing file is kept as is; only a missing one is copied.
				if (!file.exists()) {
					InputStream ins = getResources().openRawResource(fileHandle[index]);
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(file);
						byte[] temp = new byte[100 * 1024];
						int amount = 0;

						while (true) {
							// Copies in 100 KB chunks until read returns 0 or -1.
							amount = ins.read(temp);
							if (amount <= 0) {
								break;
							}

							fos.write(temp, 0, amount);
						}
					} finally {
						if (fos != null) {
							fos.close();
						}
						ins.close();
					}
				}

				index++;
			}
		} catch (Exception e) {
			e.printStackTrace();

			return false;
		}

		return true;
	}

	// 获取游戏的运行目录
	public String GetRunPath() {
		// Stays true when runpath.ini parses to a non-zero number.
		boolean bIsResourceInSDCard = true;

		try {
			FileInputStream fin = openFileInput(m_runpathFile);
			int length = fin.available();
			byte[] buffer = new byte[length];

			fin.read(buffer);
			// The whole file is parsed as one integer, e.g. "0" selects internal storage. A parse
			// failure goes to the catch below, which rewrites the file.
			int flag = Integer.parseInt(EncodingUtils.getString(buffer, "UTF-8"));
			fin.close();

			if (flag == 0) {
				bIsResourceInSDCard = false;
			} else {
				bIsResourceInSDCard = true;
			}
		} catch (Exception e) {
			try {
				// Records "1" if the external directory exists or could be made, otherwise "0". If
				// this block throws before the flag changes, the external path is returned.
				FileOutputStream fout = openFileOutput(m_runpathFile, MODE_PRIVATE);

				String tmppath = Environment.getExternalStorageDirectory().getPath() + "/" + m_RunDirectory;
				File rundir = new File(tmppath);
				if (rundir.exists() || rundir.mkdirs()) {
					bIsResourceInSDCard = true;
					String writestr = "1";
					fout.write(writestr.getBytes());
				} else {
					bIsResourceInSDCard = false;
					String writestr = "0";
					fout.write(writestr.getBytes());
				}

				fout.close();
			} catch (Throwable e1) {
			}
		}

		if (bIsResourceInSDCard)
			return Environment.getExternalStorageDirectory().getPath() + "/" + m_RunDirectory;
		else {
			// 获取应用程序运行时的目录
			Context context = this.getApplicationContext();
			// Both branches end in the same directory name, under external storage or the app's
			// files directory.
			return context.getFilesDir().getPath() + "/" + m_RunDirectory;
		}
	}

	private boolean GetServerVersion() {
		// URL comes from a string resource on each call.
		m_CheckUpdateUrl = getString(R.string.app_check_update_url);
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpRequest = new HttpGet(m_CheckUpdateUrl);
		HttpParams params = httpclient.getParams();

		try {
			//客户端和服务器建立连接超时
			HttpConnectionParams.setConnectionTimeout(params, 3000);
			//客户端读取服务器数据响应超时
			HttpConnectionParams.setSoTimeout(params, 5000);
			
			HttpResponse httpResp = httpclient.execute(httpRequest);

			if (httpResp.getStatusLine().getStatusCode() == 200) {

				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// 禁止DOCTYPE声明,防止外部实体注入(解析器不支持时忽略)
				try {
					// Parsers that lack this feature throw, which is ignored; entity expansion is
					// disabled separately below.
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException pce) {
				}
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document dom = builder.parse(new InputSource(new StringReader(EntityUtils.toString(httpResp.getEntity()))));
				Element root = dom.getDocumentElement();

				// Expects lastversion, forceupdate and updateurl elements. A missing one makes
				// item(0) null, the NullPointerException is caught below, and the method returns
				// false.
				String strLastVersion = root.getElementsByTagName("lastversion").item(0).getTextContent();
				String strForceUpdate = root.getElementsByTagName("forceupdate").item(0).getTextContent();
				m_nServerVersion = Integer.parseInt(strLastVersion);
				m_bIsForceUpdate = Boolean.parseBoolean(strForceUpdate);

				Element updateUrlElement = (Element) root.getElementsByTagName("updateurl").item(0);
				// E.g. channel "5" reads the text of a t5 child inside updateurl.
				String updateUrlTag = "t" + SdkPack.getStrPackChannel();
				m_strUpdateUrl = updateUrlElement.getElementsByTagName(updateUrlTag).item(0).getTextContent();

				return true;
			} else {
				System.out.println(httpResp.getStatusLine().toString());
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every exit path, including the returns above.
			httpclient.getConnectionManager().shutdown();
		}

		return false;
	}

	public void CheckVersion() {
		try {
			if (GetServerVersion()) {
				
				int nClientVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				// Update only when strictly lower, e.g. client 12, server 13 sets the flag; 13
				// against 13 does not.
				if(nClientVersion < m_nServerVersion)
				{
					m_NeedUpDate = true;
				}
				
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("Check Version fails");
		}
	}

	public boolean CheckFirstRun() {
		boolean result = true;

		try {
			FileInputStream fin = openFileInput(m_versionFileName);
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);
			fin.close();
			// E.g. a file holding "12" with versionCode 12 gives false; after an upgrade to 13 it
			// gives true and triggers the reset.
			int localVer = Integer.parseInt(EncodingUtils.getString(buffer, "UTF-8"));
			int localVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

			// Any read or parse failure leaves result true, which forces first-run setup.
			if (localVer == localVersion) {
				result = false;
			}
		} catch (FileNotFoundException fe) {
		} catch (Exception e) {
		}

		return result;
	}

	public boolean WriteVersionFile() {
		boolean result = false;

		try {
			// Returns true only after both the write and the close succeed.
			String writestr = Integer.toString(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
			FileOutputStream fout = openFileOutput(m_versionFileName, MODE_PRIVATE);
			byte[] bytes = writestr.getBytes();
			fout.write(bytes);
			fout.close();
			result = true;
		} catch (Exception e) {			
		}

		return result;
	}

	private void CheckEssentialFiles() {
		// 需要初始化的启动数据文件
		final int nCreateFileCount = 7;
		String[] filePath = new String[nCreateFileCount];
		filePath[0] = m_strRunPath + "/ini/c3.wdb";
		filePath[1] = m_strRunPath
				+ "/ini/font.ini";
		filePath[2] = m_strRunPath
				+ "/ini/graphic.ini";
		filePath[3] = m_strRunPath
				+ "/fonts/font.ttf";
		filePath[4] = m_strRunPath
				+ "/firstload.jpg";
		filePath[5] = m_strRunPath
				+ "/ini/languagelst.ini";
		filePath[6] = m_strRunPath
				+ "/ini/language.ini";

		int[] fileHandle = new int[nCreateFileCount];
		fileHandle[0] = R.raw.c3_wdb;
		fileHandle[1] = R.raw.font_ini;
		fileHandle[2] = R.raw.graphic_ini;
		fileHandle[3] = R.raw.font_ttf;
		fileHandle[4] = R.raw.firstload_jpg;
		fileHandle[5] = R.raw.languagelst_ini;
		fileHandle[6] = R.raw.language_ini;

		try {
			int index = 0;
			while (index < nCreateFileCount) {

				File dir = new File(filePath[index].substring(0,filePath[index].lastIndexOf("/")));
				// A directory failure stops the loop, so later files are not created, yet the
				// worker still goes on to start the game.
				if (!dir.exists() && !dir.mkdirs()) {
					ShowToast("CreateDirError");
					return;
				}

				File file = new File(filePath[index]);
				if (!file.exists()) {
					InputStream ins = getResources().openRawResource(fileHandle[index]);
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(file);
						// Same copy loop as CreateResFile but with a 10 KB buffer.
						byte[] temp = new byte[10 * 1024];
						int amount = 0;

						while (true) {
							amount = ins.read(temp);
							if (amount <= 0) {
								break;
							}

							fos.write(temp, 0, amount);
						}
					} finally {
						if (fos != null) {
							fos.close();
						}
						ins.close();
					}
				}

				index++;
			}
		} catch (Exception e) {
			ShowToast("Create a Boot File Error");
			e.printStackTrace();
		}
	}

	/**
	 * Deletes depth-first, children before the directory, because a non-empty directory cannot be
	 * deleted. A path that is neither a file nor a directory is ignored.
	 */
	public void RecursionDeleteFile(File file) {
		if (file.isFile()) {
			file.delete();
			return;
		} else if (file.isDirectory()) {
			File[] childFile = file.listFiles();
			// A null listing is treated like an empty directory.
			if (childFile == null || childFile.length == 0) {
				file.delete();
				return;
			}

			for (File f : childFile) {
				RecursionDeleteFile(f);
			}

			file.delete();
		}
	}

	public void showUpdateDialog() {
		
		String mStrNewVersionTitle = getString(R.string.app_update_title);
		String mStrNewVersionInfo = getString(R.string.app_update_info);
		String mStrNewVersionOK = getString(R.string.app_update_ok);
		String mStrNewVersionCancel = getString(R.string.app_update_cancel);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(mStrNewVersionTitle);
		alert.setMessage(mStrNewVersionInfo);
		// Opens m_strUpdateUrl with a VIEW intent, then finishes and ends the process, so the game
		// is never started on this path.
		alert.setPositiveButton(mStrNewVersionOK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse(m_strUpdateUrl);
				intent.setData(content_url);
				startActivity(intent);
				finish();
				terminateProcess();
			}
		});
		// Combined with setCancelable(false), a forced update leaves OK as the only way out.
		if (!m_bIsForceUpdate) {
			alert.setNegativeButton(mStrNewVersionCancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					StartGame();
				}
			});
		}

		alert.setCancelable(false);
		alert.create().show();
	}

	private void ShowToast(String str) {
		Message msg = new Message();
		// what 103 falls to the non-zero branch of uiHandler and reaches packHander.HandlerMsg
		// with the text in obj.
		msg.what = 103;
		msg.obj = str;
		if (uiHandler != null) {
			uiHandler.sendMessage(msg);
		}
	}

	Runnable checkVersionRunnable = new Runnable() {		
		@Override
		public void run() {
			try {
				ShowToast("Checking Version...");
				System.out.println("==before CheckVersion");
				CheckVersion();				
				System.out.println("==after CheckVersion");
				// One-second pause between the version check and the file work.
				Thread.sleep(1000);				
				
				File lastLoginFile = new File(m_strRunPath + "/ini/lastlogin.ini");
				// Sits beside the run directory, e.g. "/x/Game" gives "/x/lastlogin.ini".
				File parentLastLoginFile = new File(m_strRunPath.substring(0, m_strRunPath.lastIndexOf("/")) + "/lastlogin.ini"); 
				
				// When an update is needed, the reset and file checks are skipped; if the user
				// then cancels, the game starts with the files as they are.
				if(!m_NeedUpDate){
					if (CheckFirstRun()) {
						
						CopyFile(lastLoginFile, parentLastLoginFile);	
						
						ShowToast("The first launch, clear version of the data...");
						File file = new File(m_strRunPath);
						RecursionDeleteFile(file);
	
						ShowToast("The first launch,Initialize the resource...");
						if (!CreateResFile()) {
							ShowToast("Copy resource fails,Please check the SD card privileges");
							// Returning here sends no message 0, so neither the dialog nor the
							// game follows.
							return;
						}
	
						if (!WriteVersionFile()) {
							ShowToast("Failed to write to the boot files");
							return;
						}
					}
					
					CheckEssentialFiles();
				}				
				
				// Does nothing when the parent copy is absent, e.g. when it was never moved out.
				CopyFile(parentLastLoginFile, lastLoginFile);	
				
				ShowToast("Game Starting...");
				Message msg = new Message();
				msg.what = 0;
				// Hands control to the UI thread, which picks the dialog or StartGame.
				uiHandler.sendMessage(msg);
				
			} catch (Exception e) {				
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Moves the file: it copies in 4 KB chunks and deletes the source only after the output closes
	 * without error. A missing source does nothing, and IO errors are printed and swallowed.
	 */
	public void CopyFile(File srcFile, File destFile) {
	
		try {
			if(srcFile.exists())
			{
				FileInputStream fis = new FileInputStream(srcFile);
				try {
					FileOutputStream fos = new FileOutputStream(destFile);
								
					try{
			    		byte[] buffer = new byte[1024 * 4];
			    		int n = 0;
			    		while (-1 != (n = fis.read(buffer))) {
			    			fos.write(buffer, 0, n);
			    		}
			        }finally {
			        	if (null != fos)
			        	{ 
			        		fos.close();
			        	} 
			        }
					
		        	srcFile.delete();	     
				} finally {
		        	fis.close();
				}
			}
	
	    } catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
}
