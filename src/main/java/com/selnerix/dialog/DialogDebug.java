/*
 * Builds a debug dialog whose controls act on shared app state reached through MainActivity.da and
 * MainActivity.mainActivity: GPS aiding data, a static mock-location flag, IO-box test and reset
 * requests, a log tag filter, the debug log and the drum state. While the dialog is open, a timer
 * registered under TAG copies the debug log into a text view every two seconds on the UI thread,
 * optionally scrolling to the bottom, and dismissing the dialog removes that timer. openDialog
 * runs buildDialog before show, so every listener is in place when the dialog appears. Two static
 * helpers convert between 8-digit hex strings and int IDs.
 */
package com.selnerix.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnerix.ioio.IoioLooper2;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;

import java.util.Timer;
import java.util.TimerTask;

public class DialogDebug {
	private final String TAG = "DialogDebug";
	/**
	 * Static, so the toggled value is shared by every DialogDebug instance; the mock-location
	 * button only flips it and reports the new value in a toast.
	 */
	static boolean mocklocation = false;
	/**
	 * Set by the auto-scroll button and cleared by any touch on the scroll view; the refresh task
	 * reads it on the UI thread to decide whether to jump to the bottom.
	 */
	private boolean autoscroll=false;
	private EditText etListenId, etSendId, etListenMask;


	private void buildDialog(final Dialog dialog) {
		dialog.setContentView(R.layout.dialog_debug);

		final Button bDebugResetGps = (Button) dialog.findViewById(R.id.bDebugResetGps);
		bDebugResetGps.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					LocationManager lm = MainActivity.da.locationManager;
					// Deletes the GPS provider's aiding data first, then asks it to re-inject XTRA
					// and time data, so the next fix starts from fresh assistance data; any
					// failure goes to Tools.handleException instead of crashing the click.
					lm.sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", null);
					Bundle immediate = new Bundle();
					lm.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", immediate);
					lm.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_time_injection", immediate);
					Tools.showToast("GPS reseted.....", Toast.LENGTH_LONG);
				} catch (Exception e) {
					Tools.handleException(e);
				}
			}
		});

		final Button bDebugMockLocation = (Button) dialog.findViewById(R.id.bDebugMockLocation);
		bDebugMockLocation.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					mocklocation = !mocklocation;
					Tools.showToast("Mocklocation="+mocklocation, Toast.LENGTH_LONG);
				} catch (Exception e) {
					Tools.handleException(e);
				}
			}
		});
		// Runs on the timer thread, so it posts its work to the UI thread, where views may be
		// touched; the text view is looked up on each tick and skipped when null.
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				MainActivity.mainActivity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							TextView tvDebug = (TextView) dialog.findViewById(R.id.tvDebug);
							if (tvDebug != null) {
								tvDebug.setText(MainActivity.da.log.getLog());
								final ScrollView sv = (ScrollView) dialog.findViewById(R.id.scrollView);
								if (autoscroll && sv != null)
									sv.post(new Runnable() {
										@Override
										public void run() {
											sv.fullScroll(View.FOCUS_DOWN);
										}
									});
							}
						}catch(Exception e){
							Tools.handleException(e);
						}
					}
				});
			}
		};
		Timer t = MainActivity.da.getTimer(TAG);
		// First run immediately, then every 2 * 1000 = 2000 ms at a fixed rate; the timer is
		// fetched under TAG so the dismiss listener can remove it with the same key.
		t.scheduleAtFixedRate(tt, 0, 2 * 1000);

		final CheckBox cbTestIoBox = (CheckBox) dialog.findViewById(R.id.cbTestIoBox);
		if (cbTestIoBox!=null) {
			// A null Boolean is set to false first, because setChecked takes a primitive and
			// unboxing null would throw a NullPointerException.
			if (MainActivity.da.ioioConfig.testIOBox==null)
				MainActivity.da.ioioConfig.testIOBox=false;
			cbTestIoBox.setChecked(MainActivity.da.ioioConfig.testIOBox);
			cbTestIoBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					try {
						// Sends a fresh IoInData carrying only the new testIOBox value to
						// setNewIOIOConfig; the reset button below uses the same path with doReset
						// set instead.
						IoioLooper2.IoInData newioin=new IoioLooper2.IoInData();
						newioin.testIOBox=isChecked;
						MainActivity.mainActivity.setNewIOIOConfig(newioin, false);
					}catch (Exception e) {
						Tools.handleException(e);
					}
				}
			});
		}
		final CheckBox cbDebugViewOnlyTacho = (CheckBox)dialog.findViewById(R.id.cbDebugViewOnlyTacho);
		if (cbDebugViewOnlyTacho!=null){
			// The checkbox mirrors whether this log tag is in enabledLogTags; checking adds the
			// tag and unchecking removes it.
			cbDebugViewOnlyTacho.setChecked(MainActivity.da.log.enabledLogTags.contains("cioiotacho"));
			cbDebugViewOnlyTacho.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					try {
						if (isChecked)
							MainActivity.da.log.enabledLogTags.add("cioiotacho");
						else
							MainActivity.da.log.enabledLogTags.remove("cioiotacho");
					}catch (Exception e) {
						Tools.handleException(e);
					}
				}
			});
		}

		final Button bDebugAutoScroll = (Button) dialog.findViewById(R.id.bDebugAutoScroll);
		bDebugAutoScroll.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					 autoscroll=true;

				} catch (Exception e) {
					Tools.handleException(e);
				}
			}
		});

		final Button bDebugClearLog = (Button) dialog.findViewById(R.id.bDebugClearLog);
		bDebugClearLog.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					MainActivity.da.log.clearDebugLog();
				} catch (Exception e) {
					Tools.handleException(e);
				}
			}
		});

		final Button bDebugResetIOBox = (Button) dialog.findViewById(R.id.bDebugResetIOBox);
		bDebugResetIOBox.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					IoioLooper2.IoInData newioin=new IoioLooper2.IoInData();
					newioin.doReset=true;
					MainActivity.mainActivity.setNewIOIOConfig(newioin, false);
					Tools.showToast("BLT IO-Box will be restarted...", Toast.LENGTH_LONG);
				} catch (Exception e) {
					Tools.handleException(e);
				}
			}
		});

		final Button bDebugTest = (Button) dialog.findViewById(R.id.bDebugTest);
		bDebugTest.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Takes the shared lock da.l before changing the drum state and releases it in
				// finally, so an exception cannot leave the lock held.
				MainActivity.da.l.lock();
				try {
					//lower the drum state by 10
					if (!MainActivity.da.sharedIOInfo.liebdata.drumstate.hasValue())
						MainActivity.da.sharedIOInfo.liebdata.drumstate.setValue(0);
					// Wraps into 0..255, so starting from 0 the stored value becomes 246.
					int curdrumstate=MainActivity.da.sharedIOInfo.liebdata.drumstate.getValue()-10;
					curdrumstate=(curdrumstate%256+256)%256;
					MainActivity.da.sharedIOInfo.liebdata.drumstate.setValue(curdrumstate);
				} catch (Exception e) {
					Tools.handleException(e);
				} finally {
					MainActivity.da.l.unlock();
				}
			}
		});
		final ScrollView sv = (ScrollView) dialog.findViewById(R.id.scrollView);
		sv.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					// Any touch turns auto-scroll off so the refresh task stops jumping to the
					// bottom while the user reads; returning false leaves the touch to the scroll
					// view, so it still scrolls.
					autoscroll = false;
					v.performClick();
				}catch (Exception e) {
					Tools.handleException(e);
				}
				return false;
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog){
				try {
					// Removes the refresh timer that buildDialog registered under the same TAG.
					MainActivity.da.remTimer(TAG);
				} catch (Exception e) {
					Tools.handleException(e);
				}
			}
		});
	}

	/**
	 * Accepts exactly eight hex digits with an optional 0x prefix in any case; parsing as long
	 * lets values above 7FFFFFFF pass, and the cast keeps the low 32 bits, so "0x80000001" gives
	 * -2147483647. Other lengths throw with the found length, and non-hex characters make
	 * Long.parseLong throw NumberFormatException.
	 */
	public static int convertID(String val)throws Exception{
		val=val.toUpperCase();
		if (val.startsWith("0X"))
			val=val.substring(2);
		if (val.length()!=8)
			throw new Exception("Cannot convert \""+val+"\".. need 8 digits, we have: "+val.length());
		long longhex = Long.parseLong(val, 16);
		return (int) longhex;
	}

	/**
	 * Returns uppercase hex with no prefix or zero padding, and negative IDs in two's complement:
	 * 255 gives "FF" and -1 gives "FFFFFFFF".
	 */
	public static String convertIdToHex(int canid){
		String val=Integer.toHexString(canid);
		val=val.toUpperCase();
		return val;
	}

	/**
	 * Exceptions from building or showing the dialog are passed to Tools.handleException.
	 */
	public void openDialog(final View view){
		try {
			final Dialog dialog = Tools.getDefaultDialog();
			buildDialog(dialog);
			dialog.show();
		}catch (Exception e) {
			Tools.handleException(e);
		}
	}

}
