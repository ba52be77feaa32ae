/*
 * Shows a mixer status dialog whose table is rebuilt every three seconds from the Liebherr data in
 * sharedIOInfo. openStatus sets the header from getCaption, registers a timer task under TAG that
 * runs getStatus on the UI thread and fills the table, and removes the timer on dismiss. getStatus
 * reads all seven fields under da.l and formats each one through format.
 */
package com.selnerix.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.selnerix.statusandroid.Fms;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;

import java.util.Timer;
import java.util.TimerTask;

public class DialogLiebherr {
	private static final String TAG = "DialogLiebherr_FillTable";
	/**
	 * Holds the timer most recently obtained for TAG. The dismiss listener calls remTimer with TAG
	 * instead of using this field.
	 */
	static Timer timer;
	
	public static String getCaption(){
		return MainActivity.mainActivity.getString(R.string.mixerstate);
	}
	
	public static void openStatus(View view) {
		try
		{
			final Dialog dialog = Tools.getDefaultDialog();
			dialog.setContentView(R.layout.dialog_status);

			TextView tv  = (TextView) dialog.findViewById(R.id.tvHeader);
			// The header text is set only if the layout contains tvHeader.
			if (tv != null)
				tv.setText(getCaption());
			
			MainActivity.da.countDebug = 0;
			TimerTask tt = new TimerTask() {
				@Override
				public void run() {
					MainActivity.mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								TableLayout table = (TableLayout)dialog.findViewById(R.id.tlStatus);
								Tools.StatusElementList sl = getStatus(); 
								Tools.fillTable(sl, table);
							} catch (Exception ex) {
								Tools.handleException(ex);
							}
						}
					});					
				}
			};
			timer = MainActivity.da.getTimer(TAG);
			timer.scheduleAtFixedRate(tt, 0, 3000);
			dialog.show();
			
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {							
				@Override
				public void onDismiss(DialogInterface dialog) {
					try
					{
						MainActivity.da.remTimer(TAG);
					}
					catch (Exception ex) 
					{
						Tools.handleException(ex);
					}
				}
			});
		}
		catch (Exception ex) 
		{
			Tools.handleException(ex);
		}
	}
 
	public static Tools.StatusElementList getStatus() {
		Tools.StatusElementList sl = new Tools.StatusElementList();
			// There is no catch here. On an exception, finally unlocks and the exception then
			// propagates to the caller, where the timer tick's catch handles it.
			MainActivity.da.l.lock();
			try
			{
				Fms.LiebherrData ld = MainActivity.da.sharedIOInfo.liebdata;
				
				sl.add("Betriebszeit Mischen (h)",format(ld.uptime_mix_h));
				
				sl.add("Betriebszeit Leeren (h)",format(ld.uptime_discharge_h));
				
				sl.add("Betriebszeit Ölkühler (h)",format(ld.uptime_cooling_h));
				
				sl.add("Trommelstatus", format(ld.drumstate));
				
				sl.add("Strom Ventil", format(ld.currentVentil));
				
				sl.add("Temperatur Ölkühler (°C)",format(ld.temp_cooling));
				
				sl.add("Temperatur Luft (°C)",format(ld.temp_air));

			}
			finally
			{ 
				MainActivity.da.l.unlock();
			}			
		return sl;
	}

	/**
	 * Null gives an empty cell, a Boolean gives "Ein" or "Aus", a Float gets one decimal via
	 * formatDoubleDec, and anything else goes through toStringCultureVariant. If formatting
	 * throws, "ERROR" is returned.
	 */
	private static String format(Object obj)
    {
        try
        {
            if (obj == null)
                return "";
            if (obj instanceof Boolean)
            {
                return ((boolean)obj) ? "Ein" : "Aus";
            }
            else if (obj instanceof Float)
            {
                return Tools.formatDoubleDec((float)obj, 1);
            }
            else
            {
                return Tools.toStringCultureVariant(obj);
            }
        }
        catch (Exception e)
        {
            Tools.handleException(e);
        }

        return "ERROR";
    }
}
