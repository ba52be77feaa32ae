/*
 * Downloads an APK over HTTP into app.apk in the storage root's download folder, with retries. It
 * then either records a target version in app.info or opens the system installer on the file. It
 * also checks the Play Store for updates and reports the running app's version and build time.
 * downloadAndInstallAPK does its work on a background thread, posting progress and log lines
 * through UIUpdate. It shares the static running and abort flags with installUpdate and with code
 * that stops the download. The Play Store checks write their results into da asynchronously, once
 * the update info request succeeds.
 */
package com.selnerix.utils;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.selnerix.statusandroid.BuildConfig;
import com.selnerix.statusandroid.Logging;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;
import com.selnerix.threading.UIUpdate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;

public class Updater {
	/**
	 * Set true when the download thread starts and false in its finally block; installUpdate
	 * returns silently while it is true.
	 */
	public static boolean running = false;

	/**
	 * Polled before each attempt, before writing each chunk and during each second of a retry
	 * wait; any return still runs the finally block, which clears it.
	 */
	public static boolean abort=false;

	/**
	 * Returns at once after starting the thread. A non-empty targetversion only stores that
	 * version in app.info; an empty one installs the downloaded file.
	 */
	public void downloadAndInstallAPK(final String apkurl, final String targetversion) {
		Thread t=new Thread(new Runnable() {
			public void run() {
				// Doubles after each waited failure, so the six waits last 1, 2, 4, 8, 16 and 32
				// minutes.
				int timeout = 60000;
				try {
					running=true;
					// Clears any abort set before the thread started.
					abort=false;
					UIUpdate u=new UIUpdate();
					u.logString="startUpdateDownload=" + apkurl + "; target=" + targetversion;
					u.logPrior= Logging.LogPrior.ALLWAYS;
					u.post();
					MainActivity.da.log.logDebug("update",u.logString);

					// Runs before the apkurl check, so an old apk and info file are removed even
					// when the update is canceled.
					deleteBothFiles();

					if (apkurl.length()<=0) {
						u=new UIUpdate();
						u.logString="updated canceled, no apkurl";
						u.logPrior= Logging.LogPrior.ALLWAYS;
						u.post();
						MainActivity.da.log.logDebug("update",u.logString);
						return;
					}

					// warn if free space is smaller than 30mb
					if (Tools.getFreeMb()<30){
						u=new UIUpdate();
						u.logString=u.toastmsg="WARNING: LOW SPACE: "+ Tools.getFreeMb()+ "mb";
						u.logPrior= Logging.LogPrior.ALLWAYS;
						u.post();
						MainActivity.da.log.logDebug("update",u.toastmsg);
					}

					int tries=0;
					boolean success=false;
					// At most seven attempts; only a SocketException leads to a retry, and any
					// other exception falls to the outer catch and ends the update.
					while (tries<7 && success==false){
						try {
							if (abort) return;

							URL url = new URL(apkurl);
							HttpURLConnection c = (HttpURLConnection) url.openConnection();
							c.setRequestMethod("GET");
							c.setReadTimeout(60000);
							c.connect();
							final int lenghtOfFile = c.getContentLength();
							// An epoch-zero timestamp makes the first chunk post progress at once.
							Tools.MyDate lastTsProgress=new Tools.MyDate(0L);

							String PATH = Tools.getStorageRoot() + "/download/";
							File file = new File(PATH);
							file.mkdirs();
							File outputFile = new File(file, "app.apk");
							// Opening the stream truncates app.apk, so every retry starts again
							// from zero bytes.
							FileOutputStream fos = new FileOutputStream(outputFile);
							InputStream is = c.getInputStream();
							byte[] buffer = new byte[1024];
							int bytesRead = 0;
							int total = 0;
							// Reading also stops once da.updateUrl becomes non-null; the attempt
							// then still counts as a success.
							while ((bytesRead = is.read(buffer)) != -1 && MainActivity.da.updateUrl == null) {
								if (abort) return;
								try {
									// Posts progress at most once per second, for example 512000
									// of 2048000 bytes shows 25%.
									if (lastTsProgress.addSeconds(1.0).beforeNow()) {
										lastTsProgress = Tools.MyDate.now();
										UIUpdate u2 = new UIUpdate();
										// Float arithmetic keeps total*100 from overflowing int,
										// which would happen past about 21 MB.
										u2.toastmsg = MainActivity.mainActivity.getString(R.string.updatereceived) + " " + MainActivity.mainActivity.getString(R.string.pleasewait) + " " + (int) (total * 100.0F / lenghtOfFile) + "%";
										u2.post();
										MainActivity.da.log.logDebug("update",u2.toastmsg);
									}
								} catch (Exception ex){
									Tools.handleException(ex);
								}

								fos.write(buffer, 0, bytesRead);
								total += bytesRead;
							}
							fos.close();
							is.close();
							success=true;
						} catch (SocketException s){
							// The seventh failure (tries 6) skips the wait, so the loop ends at
							// once.
							if (tries<6) {
								u = new UIUpdate();
								// Shows the current wait in minutes, e.g. 120000 ms gives 2.
								u.toastmsg = "Error while downloading file... try again in.." + (timeout / 60000) + " mins";
								u.logString=u.toastmsg;
								u.logPrior= Logging.LogPrior.ALLWAYS;
								u.post();
								MainActivity.da.log.logDebug("update",u.toastmsg);
								for (int i = 0; i < timeout / 1000; i++){
									Thread.sleep(1000);
									if (abort) return;
								}
								timeout *= 2;
							}
							Tools.handleException(s);
							tries++;
						}
					}
					// After seven failed attempts nothing is saved or installed; the finally block
					// still posts newupdate.
					if (success==false)
						return;

					UIUpdate u2 = new UIUpdate();
					u2.toastmsg=MainActivity.mainActivity.getString(R.string.updatereceived);
					u2.post();
					u=new UIUpdate();
					u.logString="downloadfinish=" + apkurl + "; target=" + targetversion;
					u.logPrior= Logging.LogPrior.ALLWAYS;
					u.post();
					MainActivity.da.log.logDebug("update",u.logString);

					// A new update URL appeared during the download, so the files of this download
					// are removed.
					if (MainActivity.da.updateUrl != null) {
						deleteBothFiles();
					}
					// target version given -> just save the version to the info file
					if (targetversion.length()>0){
						File info=new File(getInfoFilename());
						FileOutputStream fos = new FileOutputStream(info);
						fos.write(targetversion.getBytes());
					}
					// no target version -> install from file
					else{
						updateFromFile(getApkFilename());
					}
				} catch(Exception ex){
					Tools.handleException(ex);
				}
				finally{
					// Posted on every outcome, including cancel and abort, so the UI can refresh
					// its update state.
					UIUpdate u=new UIUpdate();
					u.newupdate=true;
					u.post();
					running=false;
					abort=false;
				}
			}
		});
		t.setName("Thread_Updater");
		t.start();
	}

	/***
	 * Tries to install downloaded apk file from standard folder
	 *
	 */
	public static void installUpdate()
	{
		// An empty message means the finally block logs nothing, as in the silent return while a
		// download is running.
		String errorMsg="";
		try{
			if (apkFileExists() == false) {
				errorMsg="installupdate failed, apkFile not found";
				return;
			}
			else if (running==true){
				errorMsg="";
				return;
			}
			else
			{
				String apkfn=getApkFilename();
				MainActivity.da.log.logDebug("update","installUpdate: " + apkfn);
				errorMsg="";
				updateFromFile(apkfn);
			}
		}catch (Exception ex) {
			Tools.handleException(ex);
			errorMsg="Exception at installUpdate";
		}
		finally {
			if ("".equals(errorMsg)==false ){
				UIUpdate u=new UIUpdate();
				u.logString=errorMsg;
				u.logPrior= Logging.LogPrior.ALLWAYS;
				u.post();
			}
		}
	}

	/***
	 * Tries to install given apkfile
	 * @param apkfn path of the apk file
	 */
	public static void updateFromFile(String apkfn)
	{
		UIUpdate u=new UIUpdate();
		u.logString="OpenUpdateDialog=" + apkfn;
		u.logPrior= Logging.LogPrior.ALLWAYS;
		u.post();

		installAPK(apkfn);
	}

	public static void installAPK(String filename)
	{
		MainActivity.da.log.logDebug("update","installAPK: "+ filename);

		// Play Store builds never install a downloaded APK.
		if (Tools.isPlayVersion()) {
			MainActivity.da.log.logDebug("update","play version, do not install apk: "+ filename);
			return;
		}

		// From Android N a file URI handed to another app throws, so a FileProvider content URI
		// with a read grant is used; its authority must match the provider the app declares.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			Intent install = new Intent(Intent.ACTION_VIEW);
			install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			install.setDataAndType( FileProvider.getUriForFile(MainActivity.mainActivity, "com.selnerix.statusandroid.fileprovider", new File(filename)), "application/vnd.android.package-archive");
			install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			MainActivity.mainActivity.startActivity(install);
		}
		else
		{
			// Older versions accept a plain file URI.
			Intent install = new Intent(Intent.ACTION_VIEW);
			install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			install.setDataAndType( Uri.fromFile( new File(filename) ), "application/vnd.android.package-archive");
			MainActivity.mainActivity.startActivity(install);
		}

	}

	/***
	 * deletes info file and apk file if they exist
	 */
	public static void deleteBothFiles()
	{
		// Results of delete are ignored; a file that cannot be deleted stays in place silently.
		try{
			File info=new File(getInfoFilename());
			if (info.exists())
				info.delete();
			File apkFile = new File(getApkFilename());
			if (apkFile.exists()) {
				apkFile.delete();
			}
		}
		catch (Exception ex){
			Tools.handleException(ex);
		}
	}

	/***
	 * tries to get the latest version string from the info file
	 * @return latest version string from the info file
	 */
	public static String getVersionFromInfo()
	{
		try{
			// Play Store builds never report a downloaded version.
			if (Tools.isPlayVersion()) return "";
			File infofile=new File(getInfoFilename());
			if (infofile.exists()==false) return "";
			byte[] version=Tools.getBytesFromFile(infofile);
			// A null read is treated like a missing file.
			if (version==null) return "";
			return new String(version);
		}
		catch(Exception ex){
			Tools.handleException(ex);
		}
		return "";
	}

	/***
	 * returns the filename of the file which stores latest version info
	 * @return filename of the file which stores latest version info
	 */
	public static String getInfoFilename()
	{
		try{
			// Lies in the same folder as the APK, so deleteBothFiles removes both together.
			return Tools.getStorageRoot()+ "/download/app.info";
		}
		catch (Exception ex){
			Tools.handleException(ex);
		}
		return "";
	}

	/***
	 * returns true if file with latest app is available
	 */
	public static boolean apkFileExists()
	{
		try{
			File install=new File(getApkFilename());
			return install.exists();
		}
		catch (Exception ex){
			Tools.handleException(ex);
		}
		return false;
	}


	/***
	 * check for a play store update and start the update flow if in foreground
	 */
	public static void checkPlayStoreUpdate()
	{
		try {
			MainActivity.da.log.logDebug("update","checkPlayStoreUpdate");
			// Creates instance of the manager.
			AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(MainActivity.mainActivity);
			Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
			appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
				@Override
				public void onSuccess(AppUpdateInfo appUpdateInfo) {
					try {
						if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE)
						{
							MainActivity.da.log.logDebug("update","update available");
							// Set whether or not the app is in the foreground; the update flow
							// only starts when da.isForceGround is true.
							MainActivity.da.doPlayUpdate = true;
							if (MainActivity.da.isForceGround) {
								MainActivity.da.log.logDebug("update","startUpdateFlow");
								// IMMEDIATE requests the full-screen update that blocks the app
								// until it finishes.
								appUpdateManager.startUpdateFlow(appUpdateInfo, MainActivity.mainActivity, AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE));
							}
						}
						else
						{
							// Any state other than UPDATE_AVAILABLE counts as being on the latest
							// version.
							MainActivity.da.doPlayUpdate = false;
							MainActivity.da.extra.setValue("onlatestplaystore", true);
						}
					}
					catch (Exception ex) {
						Tools.handleException(ex);
					}
				}
			});
		}
		catch (Exception ex){
			Tools.handleException(ex);
		}
	}

	/***
	 * just check if for play version the app is up to date and store the result onlatestplaystore
	 */
	public static void checkLatestPlaystore()
	{
		try{
			AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(MainActivity.mainActivity);
			Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
			appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
				@Override
				public void onSuccess(AppUpdateInfo appUpdateInfo) {
					try {
						// Only UPDATE_AVAILABLE counts as outdated, so an update already in
						// progress is stored as latest.
						boolean onLatest=true;
						if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE)
						{
							onLatest=false;
						}
						MainActivity.da.extra.setValue("onlatestplaystore", onLatest);
						MainActivity.da.log.logDebug("update","onlatestplaystore: " + onLatest);
					}
					catch (Exception ex) {
						Tools.handleException(ex);
					}
				}
			});
		}
		catch (Exception ex){
			Tools.handleException(ex);
		}
	}

	public static String getApkFilename()
	{
		try {
			// The download builds this same path on its own, so both must change together.
			return Tools.getStorageRoot() + "/download/app.apk";
		}
		catch (Exception ex){
			Tools.handleException(ex);
		}
		return "";
	}

	/***
	 * only return the "visual" version
     */
	public static String getCurStrVersion()
	{
		try {
			PackageInfo pInfo = MainActivity.mainActivity.getPackageManager().getPackageInfo(MainActivity.mainActivity.getPackageName(), 0);
			return pInfo.versionName;
		}
		catch (Exception ex){
			Tools.handleException(ex);
		}
		return "";
	}

	public static int getCurIntVersion()
	{
		try {
			PackageInfo pInfo = MainActivity.mainActivity.getPackageManager().getPackageInfo(MainActivity.mainActivity.getPackageName(), 0);
			// -1 below marks a failed lookup and never a real version code.
			return pInfo.versionCode;
		}
		catch (Exception ex){
			Tools.handleException(ex);
		}
		return -1;
	}

	public static Tools.MyDate getCompileDate()
	{
		// On failure the date keeps whatever the no-argument constructor set.
		Tools.MyDate ret=new Tools.MyDate();
		try {
			ret.setTime(BuildConfig.BUILD_TIME.getTime());
		}
		catch (Exception ex){
			Tools.handleException(ex);
		}
		return ret;
	}
}
