package com.selnerix.utils;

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
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Downloads the apk file of an app, shows the download progress as toast and starts the installation afterwards.
 */
public class ApkDownloader {

	public boolean running = false;
	public volatile boolean abort = false;
	public String appname = "";

	public ApkDownloader(String appname){
		this.appname=appname;
	}


	/**
	 * Starts download of app, if app exists in server. After download completed, opens app installtion
	 * @param apkurl In which url app exists
	 */
	public void downloadAndInstallAPK(final String apkurl)
	{
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					running =true;
					abort = false;
					
					UIUpdate startlog = new UIUpdate();
					startlog.logString = "startUpdateDownload="+apkurl;
					startlog.logPrior = Logging.LogPrior.ALLWAYS;
					startlog.post();

					deleteFiles();

					if(apkurl.length()<=0) {
						UIUpdate cancellog = new UIUpdate();
						cancellog.logString = "updated canceled, no apkurl";
						cancellog.logPrior = Logging.LogPrior.ALLWAYS;
						cancellog.post();
						return;
					}

					if(Tools.getFreeMb()<30)
					{
						UIUpdate spacewarning = new UIUpdate();
						spacewarning.toastmsg = spacewarning.logString = "WARNING: LOW SPACE: "+Tools.getFreeMb()+"mb";
						spacewarning.logPrior = Logging.LogPrior.ALLWAYS;
						spacewarning.post();
					}

					try
					{
						int retrydelay = 60000;
						for (int retry = 0; retry < 7; retry++) {
							boolean success = true;
							try
							{
								if(abort)
									return;

								URL url = new URL(apkurl);
								HttpURLConnection c = (HttpURLConnection) url.openConnection();
								c.setRequestMethod("GET");
								c.setReadTimeout(60000); //60 s
								c.connect();
								
								final int FILE_SIZE = c.getContentLength();
								int totalread = 0;
								Tools.MyDate updaterefresh = new Tools.MyDate(0);
								
								String PATH = getApkFilename();
								File file = new File(PATH);
								file.getParentFile().mkdirs();
								FileOutputStream fos = new FileOutputStream(file);
								InputStream in = c.getInputStream();

								byte[] buffer = new byte[1024];
								int bytesRead = 0;

								while ((bytesRead = in.read(buffer)) != -1 && MainActivity.da.updateUrl==null) {

									if(abort)
										return;
									try
									{
										if(updaterefresh.addSeconds(1).beforeNow())
										{
											updaterefresh=Tools.MyDate.now();
											int percentage = (int) ((totalread * 100L)/FILE_SIZE);
											
											UIUpdate progress = new UIUpdate();
											progress.toastmsg = MainActivity.mainActivity.getString(R.string.updatereceived) + " "+appname+" " +MainActivity.mainActivity.getString(R.string.pleasewait)+" "+percentage+"%";
											progress.post();
										}
									}
									catch(Exception eee)
									{
										Tools.handleException(eee);
									}
									
									
																		
									fos.write(buffer, 0, bytesRead);

									totalread+=bytesRead;
								}

								fos.close();
								in.close();

								// A newer update that became pending is downloaded instead of this
								// one; a stream that ended before its length is retried.
								if (MainActivity.da.updateUrl != null) {
									deleteFiles();
									return;
								}
								if (FILE_SIZE > 0 && totalread < FILE_SIZE)
									success = false;
							}
							catch(SocketException | SocketTimeoutException se)
							{
								// connection problems are retried
								success = false;
							}
							catch (Exception ee)
							{
								// any other error ends the download
								Tools.handleException(ee);
								return;
							}

							if (success) {
								UIUpdate finishtoast = new UIUpdate();
								finishtoast.toastmsg = MainActivity.mainActivity.getString(R.string.updatereceived);
								finishtoast.post();
								UIUpdate finishlog = new UIUpdate();
								finishlog.logString = "downloadfinish="+apkurl;
								finishlog.logPrior = Logging.LogPrior.ALLWAYS;
								finishlog.post();
								
								updateFromFile(getApkFilename());
								break;
							}
							else
							{
								if(retry<6)
								{
									UIUpdate retrymsg = new UIUpdate();
									retrymsg.toastmsg = "Error while downloading file... try again in.." + (retrydelay/60000) + " mins";
									retrymsg.logString = retrymsg.toastmsg;
									retrymsg.logPrior = Logging.LogPrior.ALLWAYS;
									retrymsg.post();

									//sleep retry delay, but check abort every 1s.
									for(int t=0;t<retrydelay/1000;t++)
									{
										Thread.sleep(1000);
										if(abort)
											return;
									}

									// double the delay for next retry
									retrydelay=retrydelay*2;
								}
							}
						}
					}
					catch (Exception e2) {
						Tools.handleException(e2);
					}

				} catch (Exception e) {
					Tools.handleException(e);
				} finally {
					UIUpdate update = new UIUpdate();
					update.newupdate=true;
					update.post();
					running=false;
					abort=false;
				}
				
			}
		});
		th.setName("Thread_Updater");
		th.start();

	}


	/**
	 * Update apk from file, opens install activity for app
	 * @param file Path to file with extension
	 */
	public void updateFromFile(String file)
	{
		Updater.installAPK(file);
	}

	/**
	 * Delete dowloaded files
	 */
	public void deleteFiles()
	{
		try{
			File file = new File(getApkFilename());
			if(file.exists())
			{
				file.delete();
			}		
		}catch(Exception e){Tools.handleException(e);}

	}
	
	/**
	 * Check if apkfile exists
	 * @return true or false depends if files exists or not
	 */
	public boolean apkFileExists()
	{
		try{
			File file = new File(getApkFilename());
			return file.exists();
		}catch(Exception e){Tools.handleException(e);}
		return false;
	}

	/**
	 * Get name of apk file
	 * @return path to apk filename with extension
	 */
	public String getApkFilename()
	{
		try{
			return Tools.getStorageRoot() + "/download/"+appname+".apk";		
		}catch(Exception e){Tools.handleException(e);}
		return "";
	}

}
