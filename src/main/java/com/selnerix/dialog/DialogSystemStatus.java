/*
 * Builds a table of live device and app diagnostics and shows it in a dialog that refreshes itself
 * every two seconds. openSystemStatus schedules a task on a timer kept by name in MainActivity.da.
 * Each tick moves to the UI thread, calls getSystemStatus for a fresh list of label and value
 * rows, and fills the dialog's table; dismissing the dialog removes that named timer.
 * getSystemStatus reads most values from the shared MainActivity.da state and platform APIs, and
 * catches its own failures so a partial list is still returned. getBatteryCurrent tries the
 * platform battery property, then a fixed series of sysfs files read through getStringFromFile.
 */
package com.selnerix.dialog;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.TableLayout;

import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;
import com.selnerix.utils.Updater;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.TimerTask;

public class DialogSystemStatus {

	private static final String	TAG	= "DialogSystemStatus";
	
    public static void openSystemStatus(View startView)
    {
    	try {
    		
    		final Dialog dialog = Tools.getDefaultDialog();     	  	
    	    dialog.setContentView(R.layout.fragment_systemstatus);
		  
    	    MainActivity.da.countDebug=0;
    	    
    	    // Views may only be touched on the UI thread, so each tick posts the table rebuild
    	    // there. An exception inside it is reported and caught, so the timer keeps running and
    	    // the next tick tries again.
    	    TimerTask tt = new TimerTask() {
				@Override
				public void run() {
					Runnable r = new Runnable() {
						@Override
						public void run() {
			    	    	try {
								
			    	    		Tools.StatusElementList l = getSystemStatus();
				    	    	Tools.fillTable( l,  (TableLayout) dialog.findViewById(R.id.tlSystemStatus));
			    	    	} catch (Exception e) {
			    	    		Tools.handleException(e);
			    	    	}
						}						
					};
					MainActivity.mainActivity.runOnUiThread(r);
				}
			} ;
    	    
			// The first run is immediate (delay 0), then every 2000 ms, so the table is filled as
			// the dialog appears. This name must match the one given to remTimer on dismiss.
			MainActivity.da.getTimer("DialogSystemStatus").scheduleAtFixedRate( tt, 0,2000);
    	    dialog.show();    	    	
    	    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {    	        
				@Override
				public void onDismiss(DialogInterface dialog) {	
					
					try {  
						
						MainActivity.da.remTimer("DialogSystemStatus");
						
					} catch (Exception e) {
						Tools.handleException( e);
					}
				}
			});	   	    
    	    
        } 
    	catch (Exception e) 
    	{
			Tools.handleException(e);
		} 	   	    	    
    }

	@SuppressWarnings("deprecation")
	public static Tools.StatusElementList getSystemStatus()  
	{
		// Rows are added in display order. If any later step throws, the rows added so far are
		// still returned.
		Tools.StatusElementList l = new Tools.StatusElementList();
		
		
		try {
			String b = "";
			// a failure while building the version string still shows the remaining status
			try {
				b = ""+Updater.getCurStrVersion();
				b+=" / ";
				b+=Updater.getCurIntVersion();
				b+=" / ";
				b+=Updater.getCompileDate();
				b+=" / ";
				b+=Tools.getFlavorName();
			} catch (Exception e) {
				Tools.handleException(e);
			}
			l.add("App Version", b);		
			
			if (MainActivity.da.thisUID!=-1)
			{
				// actB is the bytes this uid sent and received since the stored baseline, and allB
				// adds the baseline back to give the counter total. With a baseline of 1,000,000
				// and counters now at 1,500,000, actB is 500,000 and allB is 1,500,000. A uid of
				// -1 skips the row.
				long actB = TrafficStats.getUidRxBytes(MainActivity.da.thisUID) + TrafficStats.getUidTxBytes(MainActivity.da.thisUID)-MainActivity.da.startSATraffic;
				long allB = actB+MainActivity.da.startSATraffic;
				b=Tools.convertByte(actB,3);
				b+=" / ";
				b+=Tools.convertByte(allB,3);
				l.add("Data",b);
			}
			
			//Traffic für MAPS
			
			if (MainActivity.da.mapsUID!=-1)
			{
				// Same split for the uid in mapsUID, measured against its own baseline.
				long actB = TrafficStats.getUidRxBytes(MainActivity.da.mapsUID) + TrafficStats.getUidTxBytes(MainActivity.da.mapsUID)-MainActivity.da.startGMapsTraffic;
				long allB = actB+MainActivity.da.startGMapsTraffic;
				b=Tools.convertByte(actB,3);
				b+=" / ";
				b+=Tools.convertByte(allB,3);
				l.add("Google Maps",b);
			}
			
			// The same settings version number is shown once as it is and once read as a date by
			// MyDate.
			b=MainActivity.da.mainSettings.gprof.version+" / "+new Tools.MyDate( MainActivity.da.mainSettings.gprof.version);
			l.add("Settings Version", b);
			
			MainActivity.da.refreshBatteryIntent();
			
			if (MainActivity.da.batteryStatus!=null)
			{
						
				int chargeplug=MainActivity.da.batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
				int status=MainActivity.da.batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
				int level=MainActivity.da.batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale=MainActivity.da.batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				int batteryTemp = MainActivity.da.batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
				int batteryVoltage = MainActivity.da.batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE,-1);
				int batteryHealth = MainActivity.da.batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
				
				// The charge percent uses integer division: level 45 of scale 100 gives 45, and
				// level 150 of 200 gives 75.
				l.add("Akku Status", ""+(level*100/scale)+"% / "+Tools.getAkkuState(status,chargeplug));
				// BatteryManager gives millivolts and tenths of a degree, and getBatteryCurrent gives
				// microamperes. So 3850 shows 3.85V, 312 shows 31.2°C and -450000 shows -450.0mA.
				l.add("Akku Health", Tools.getAkkuHealth(batteryHealth)+" / "+((double)batteryVoltage)/1000+"V / "+((double)batteryTemp)/10+"°C / "+Tools.formatDoubleDec(((double)getBatteryCurrent())/1000,1)+"mA");
			}
			l.add("GPS / GSM Strength",(int)MainActivity.da.gpsStrength+"% / "+MainActivity.da.signalStrengthPercent+"%");
			
			String[] signames 		= new String[] {"GPS","Mobile"};
			Location[] locs 	= new Location[] {MainActivity.da.actLocation,MainActivity.da.actNETLocation};
			Tools.LocationAccLogger[] logs		= new Tools.LocationAccLogger[] {MainActivity.da.locAccGps,null};
		
			
			// Two location sources are listed in turn. Only GPS has an accuracy logger, so the
			// Accuracy row appears for GPS alone, and a null location adds a single row reading
			// null.
			for(int i=0;i<2;i++)
			{
				
				String signam = signames[i];			
				Location loc = locs[i];
				if(loc!=null)
				{							
					String timeloc=""+new Tools.MyDate(loc.getTime());
					// diff is the age of the fix in milliseconds, shown as a time span followed by
					// "ago".
					long diff =  System.currentTimeMillis()-loc.getTime();								 
					// getSpeed is in meters per second, and multiplying by 3.6 gives km/h, so 10
					// m/s shows 36.0km/h.
					l.add(signam+"",""+"v="+Tools.formatDoubleDec(loc.getSpeed()*3.6,1)+"km/h h="+(int)loc.getAltitude()+"m acc="+(int)loc.getAccuracy()+"m");
					l.add(signam+" Fix Time", "t="+timeloc+ " => "+Tools.getTimespanString( (int)  diff )
																														+ " ago");
					l.add(signam+" Fix Location",loc.getLatitude()+" / "+loc.getLongitude());
					if (logs[i]!=null)  l.add(signam+" Accuracy",logs[i].getLongString());
				}
				else
				{
					l.add(signam+"","null");
				}
			}
			
			b=""+("azimuth="+Tools.formatDoubleDec(MainActivity.da.orientation[0],0)+" / pitch="+Tools.formatDoubleDec(MainActivity.da.orientation[1],0)+" / roll="+Tools.formatDoubleDec(MainActivity.da.orientation[2],0));
			l.add("Orientation",b);
			
			b=MainActivity.da.motionSensor.isMotion()+" "+(new Tools.MyTimeSpan(MainActivity.da.motionSensor.getTimeSinceLastMoto_ms()));
			l.add("Motion",b);
			
			l.add("Timer",MainActivity.da.timerdiff.toString());
			
			// The energy saver row is left out when checkLock("setting") returns true.
			if(!MainActivity.da.es.checkLock("setting"))
					
				l.add("Energy Saver",""+MainActivity.da.es.toString());															
								
			l.add("Br/Dev/Mod/Prod" ,Build.BRAND +" / "+Build.DEVICE +" / "+Build.MODEL+" / "+Build.PRODUCT+" / "+Build.MANUFACTURER );
			
			l.add("Display dpi" ,MainActivity.mainActivity.getResources().getDisplayMetrics().density+" / "+MainActivity.mainActivity.getResources().getDisplayMetrics().densityDpi+" / "+MainActivity.da.myscreenSize );
			
			l.add("Release / SDK" ,Build.VERSION.RELEASE+" / "+Build.VERSION.SDK_INT);				
			
			l.add("System Status" ,MainActivity.da.systemState+" secure="+MainActivity.da.mainSettings.prof.issecure+"; Protocol="+MainActivity.da.comUpdateThread.getTls());
						
			String messagecount= MainActivity.da.sMessages.out.toString();
			
			l.add("Message Que" ,messagecount);
			
			
			if(Tools.getMobileNumber().length()>0) l.add("Mobile Number" ,""+Tools.getMobileNumber());
			
			l.add("Last Exception" ,MainActivity.da.uiException);
			
			String deviceid = MainActivity.da.imei+" / "+MainActivity.da.android_id;			
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) MainActivity.mainActivity.getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);			
			l.add("AndroID" ,deviceid);
			l.add("Free Space" ,Tools.getFreeMb()+"mb");			
			// The unknown-sources setting is shown as true only when it reads 1. getInt without a
			// default throws if the setting is missing, and then the rows after it are not added.
			l.add("FromUnknownSources" ,""+(Settings.Secure.getInt(MainActivity.mainActivity.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS)==1));
			
			l.add("LastCmsPing" ,MainActivity.da.lastPingDuraction.getTotalMs()+"ms / "+MainActivity.da.lastPingReceived+" / "+MainActivity.da.lastPingReceived.getTimeSpan()+" ago");
			// The first probe uses a host name, so it also needs name resolution. The second uses
			// a literal address on port 53.
			l.add("Ping (DNS/IP)" ,""+Tools.pingIPResult("google.com",80)+" ms / "+Tools.pingIPResult("8.8.8.8",53)+"ms");
			
			l.add("SlowDown" ,MainActivity.da.slowDown);
			
			// Scanner result counts appear only while the scanner is enabled, and each kind only
			// when its own scan is on.
			if (MainActivity.da.wirelessScanner.isEnabled())
			{
				ArrayList wlan_results = MainActivity.da.wirelessScanner.scanresults_wlan.getResults();
				if (MainActivity.da.wirelessScanner.scanWlanEnabled()) l.add("wlan scanner" ,wlan_results.size()+" results");
				
				ArrayList bluetooth_results = MainActivity.da.wirelessScanner.scanresults_bluetooth.getResults();
				if (MainActivity.da.wirelessScanner.scanBluetoothEnabled()) l.add("blt scanner" ,bluetooth_results.size()+" results");
			}			
		} catch (Exception e) {
			Tools.handleException(e);
		}      		        
	
		return l;
	}

	/**
	 * Returns the battery current, or 0 when no source gives a value or reading fails. On API 21
	 * and up the platform property is asked first, and a reading of 0 there counts as unavailable
	 * and moves the search on to the files.
	 */
	public static long getBatteryCurrent() {
        
        try {
			if (Build.VERSION.SDK_INT>=21)
			{
				BatteryManager mBatteryManager = (BatteryManager)MainActivity.mainActivity.getSystemService(Context.BATTERY_SERVICE);
				long now =  mBatteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
				if (now!=0) return now;
			}

	        // fall back to device specific sysfs files
	        File tmpFile = new File("/sys/class/power_supply/battery/batt_current_ua_now");
	        if (tmpFile.exists()){
	            String content = getStringFromFile(tmpFile);
	            return Tools.tryLongParse(content,0);
	        }

	        // For the three matched model names, batt_current is read before the ds2784 and i2c
	        // paths. Other models reach the same file only further down the list.
	        if (Build.MODEL.toLowerCase().contains("desire hd") || Build.MODEL.toLowerCase().contains("desire z") || Build.MODEL.toLowerCase().contains("inspire")) {
	            tmpFile = new File("/sys/class/power_supply/battery/batt_current");
	            if (tmpFile.exists()){
	                String content = getStringFromFile(tmpFile);
	                return Tools.tryLongParse(content,0);
	            }
	        }

	        tmpFile = new File("/sys/devices/platform/ds2784-battery/getcurrent");
	        if (tmpFile.exists()){
	            String content = getStringFromFile(tmpFile);
	            return Tools.tryLongParse(content,0);
	        }

	        tmpFile = new File("/sys/devices/platform/i2c-adapter/i2c-0/0-0036/power_supply/ds2746-battery/current_now");
	        if (tmpFile.exists()){
	            String content = getStringFromFile(tmpFile);
	            return Tools.tryLongParse(content,0);
	        }
	        
	        tmpFile = new File("/sys/devices/platform/i2c-adapter/i2c-0/0-0036/power_supply/battery/current_now");
	        if (tmpFile.exists()){
	            String content = getStringFromFile(tmpFile);
	            return Tools.tryLongParse(content,0);
	        }
	        
	        tmpFile = new File("/sys/class/power_supply/battery/batt_current");
	        if (tmpFile.exists()){
	            String content = getStringFromFile(tmpFile);
	            return Tools.tryLongParse(content,0);
	        }
	        
	        tmpFile = new File("/sys/class/power_supply/battery/current_now");
	        if (tmpFile.exists()){
	            String content = getStringFromFile(tmpFile);
	            return Tools.tryLongParse(content,0);
	        }
	        
	        tmpFile = new File("/sys/class/power_supply/battery/batt_chg_current");
	        if (tmpFile.exists()){
	            String content = getStringFromFile(tmpFile);
	            return Tools.tryLongParse(content,0);
	        }
	        
	        tmpFile = new File("/sys/class/power_supply/battery/charger_current");
	        if (tmpFile.exists()){
	            String content = getStringFromFile(tmpFile);
	            return Tools.tryLongParse(content,0);
	        }
	        
	        tmpFile = new File("/sys/class/power_supply/max17042-0/current_now");
	        if (tmpFile.exists()){
	            String content = getStringFromFile(tmpFile);
	            return Tools.tryLongParse(content,0);
	        }
		} catch (Exception e) {			
			Tools.handleException(e);
		}
        
        return 0;
    }
	
	/**
	 * Reads the whole file into one string. Any failure to open or read returns an empty string
	 * instead of throwing.
	 */
	public static String getStringFromFile(File fl) {
        String ret = "";
        try {
            FileInputStream fin = new FileInputStream(fl);
            ret = Tools.convertStreamToString(fin);
            fin.close();        
        } catch (Exception e) {   
            return "";
        }
        return ret;
    }
}
