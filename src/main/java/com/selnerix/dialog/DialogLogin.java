/*
 * Shows the login dialog, where a driver enters vehicle, driver number and password, may pick a
 * profile, and sends a logon message. A reduced driver-change form hides everything but the driver
 * fields. openLoginDialog builds the dialog into dd and wires its buttons. doLogin reads the
 * fields and either closes the dialog at once or sends the logon and shows a wait dialog. close
 * and the dismiss listener both cancel that wait dialog. All methods share state with the global
 * da object, mainly loggedOut, demoMode and mainSettings.prof, which is read and changed here.
 */
package com.selnerix.dialog;

import static com.selnerix.statusandroid.MainActivity.da;
import static com.selnerix.statusandroid.MainActivity.mViewPager;
import static com.selnerix.statusandroid.MainActivity.mainActivity;
import static com.selnerix.statusandroid.Tools.getDefaultDialog;
import static com.selnerix.statusandroid.Tools.getFlavorName;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selnerix.fragments.Status;
import com.selnerix.statusandroid.MyPreferencesActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.SettingsManager;
import com.selnerix.statusandroid.Tools;
import com.selnerix.statusandroid.Tools.MyDate;
import com.selnerix.utils.DropDown;
import com.selnerix.utils.QRCode;
import com.selnerix.utils.StatusBar;

import java.util.TimerTask;

public class DialogLogin {
	/**
	 * Status widgets inside the dialog, bound once per dialog and then refreshed by a repeating
	 * timer.
	 */
	private StatusBar sBar = new StatusBar();
	/**
	 * The dialog built by the latest openLoginDialog call; each new open replaces it, and every
	 * other method does nothing or returns early while it is null.
	 */
	public Dialog dd; 
	public boolean onlyDriverChange = false;
	public EditText edVehicle = null;
	public EditText edDriverNo = null;
	public EditText edDriverPw = null;
	/**
	 * Set the first time changeToDriverchange hides the widgets, so they are hidden only once per
	 * dialog; reset whenever a new dialog is built.
	 */
	public boolean changedToDriver = false;
	
	/**
	 * True only while dd exists and is on screen; an existing but dismissed dialog counts as not
	 * shown.
	 */
	public boolean isForceGround(){
		if(dd == null){
			return false;
		}
		if(dd.isShowing()){
			return true;
		}
		return false;
	}
	
	public void openLoginDialog(View v, boolean _onlyDriverChange){
		// Opens without replacing an already showing dialog.
		openLoginDialog(v, _onlyDriverChange, false);
	}
	
	
	public void openLoginDialog(final View v, final boolean _onlyDriverChange, boolean forceOverwrite){
		try{
			if(da.demoMode){
				return; //Do not show in demo-Mode...
			}
			// The flag is set before the visibility checks, so it stays true even when the call
			// returns early because a dialog is already up.
			da.loggedOut = true;
			// A showing dialog is kept unless forceOverwrite is given; dismissing it runs its
			// dismiss listener, which also cancels any wait dialog.
			if(this.isForceGround()){
				if(!forceOverwrite){
					return;
				}else{
					dd.dismiss();
				}
			}
			// A showing profile-change dialog takes precedence, so no login dialog is stacked on
			// it.
			if(da.dgProfileChange.isForceGround()){
				return;
			}
			changedToDriver = false;
			onlyDriverChange = _onlyDriverChange;
			da.countDebug = 0;	
			dd = getDefaultDialog();			
			dd.setContentView(R.layout.dialog_login);
			// The full login cannot be closed with Back; only the driver-change form becomes
			// cancelable further down.
			dd.setCancelable(false);
			sBar.initStatusList(dd.getWindow().getDecorView());	
			
			
	        dd.setOnDismissListener(new DialogInterface.OnDismissListener(){
	            @Override
	            public void onDismiss(DialogInterface dialog){
	            	try{
	            		da.dialogWait.cancleWaitDialog();
	            		if(mViewPager != null ){	
	            			mViewPager.setCurrentItem(102);
	            		}
	            		dialog.dismiss();
		            } catch (Exception ex) {
		        		Tools.handleException(ex);
		        	}
	            }
	        });			
			
			
			
			
			edVehicle = dd.findViewById(R.id.teLoginVehicle);
			if(edVehicle != null){
				// The vehicle field is prefilled from the active profile and is editable only if
				// that profile allows a vehicle change.
				edVehicle.setText(da.mainSettings.prof.vehno);
				edVehicle.setEnabled(da.mainSettings.prof.allowVehicleChange);	
			}
			edDriverNo = dd.findViewById(R.id.teLoginDriverNo);
			if(edDriverNo != null){
				edDriverNo.setText(da.mainSettings.prof.driverNo);
			}
			edDriverPw = dd.findViewById(R.id.teLoginDriverPw);
			refreshProfileList();
			Button b = dd.findViewById(R.id.bLoginExit);
			if(da.kioskModeEnalbed()){
				b.setVisibility(View.GONE);
			}
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						Tools.closeWithQuestion();
					} catch (Exception ex) {
						Tools.handleException(ex);
					}
				}
			});
			// Runs after the fields are bound, because it looks the same views up in dd to hide
			// them.
			if(onlyDriverChange){
				changeToDriverchange();
				dd.setCancelable(true);
			}
			b = dd.findViewById(R.id.bLoginLogin);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						DialogLogin.this.doLogin();
					} catch (Exception ex) {
						Tools.handleException(ex);
					}
				}
			});
			//Generien settings
			Button bSet = dd.findViewById(R.id.bLoginSettings);
			bSet.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					try{
						DropDown dropDown = new DropDown();
						dropDown.addItem(mainActivity.getString(R.string.profile), 4);
						dropDown.addItem(mainActivity.getString(R.string.global), 5);

						dropDown.setOnItemSelectedListener(new DropDown.DropDownListener() {
							@Override
							public void onDropDownSelected(DropDown.ListItem li) {
								switch (li.id){
								case 4: DialogProfiles.openProfilesDialog(v); break;
								case 5:{
									SettingsManager.PasswordDialog pwd = new SettingsManager.PasswordDialog();
									pwd.setOnCorrectPasswordListener(new SettingsManager.PasswordDialog.OnCorrectPasswordListener() {
										@Override
										public void onHandle() {
											Intent intent = new Intent(mainActivity, MyPreferencesActivity.class);
											intent.putExtra(MyPreferencesActivity.KEY_TYPE, MyPreferencesActivity.VALUE_TYPE_TRUCK);
											mainActivity.startActivityWithoutLanucherCheck(intent);
										}
									});
									pwd.openDialog(false);
								}
								break;
								}
							}
						});
						dropDown.showDialog(v, -5, 0);
					} catch (Exception ex) {
						Tools.handleException(ex);
					}
				}
			});
			
			Button bQR = dd.findViewById(R.id.bQRCodeScan);
			bQR.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						QRCode.requestQr(5571, null);
					} catch (Exception ex) {
						Tools.handleException(ex);
					}
				}
			});


			// Starts after one second and repeats every second; the refresh is posted through
			// da.mHandler, not run on the timer thread.
			da.getTimer("DialogLogin_StatusBar").schedule(new TimerTask() {
				@Override
				public void run() {
					try {		
						da.mHandler.post(new Runnable() {
							@Override
							public void run() {
								try {
									sBar.refreshStatusList();
								} catch (Exception ex) {
									Tools.handleException(ex);
								}
							}							
						});
					} catch (Exception ex) {
						Tools.handleException(ex);
					}
				}
			}, 1000, 1000);
			TextView lVs = dd.findViewById(R.id.lVersion);
			lVs.setText(" V: " + da.curVerName + " " + getFlavorName() + "\r\n ");

			ImageButton bn1 = dd.findViewById(R.id.bMainNavi1);
			bn1.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					try {
						Status.StatusFragment.startNavi(null, null);
					} catch (Exception ex) {
						Tools.handleException(ex);
					}
				}
			});			
			dd.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);	
			
			dd.show();
		} catch (Exception ex) {
			Tools.handleException(ex);
		}
	}

	/**
	 * Leaves the dialog open while a logon is pending; only the early exits call close.
	 */
	public void doLogin() {
		try{
			// In view-only mode the credentials are ignored and the user is treated as logged in.
			if(da.mainSettings.prof.viewOnlyMode){
				da.loggedOut = false;
				close();
				return;
			}
			// Missing fields read as empty strings, so the checks below never see null text.
			EditText et = dd.findViewById(R.id.teLoginVehicle);
			String vehicle = "";				
			if(et != null){
				vehicle = et.getText().toString();
			}
			et = dd.findViewById(R.id.teLoginDriverPw);
			String driverPw = "";
			if(et != null){
				driverPw = et.getText().toString();
			}
			if(vehicle.equals("DemoVehicle") && driverPw.equals("DemoPassword")){
				da.demoMode = true;
				da.loggedOut = false;
				close();
				return;
			}
			da.lastActiveTime = MyDate.now();
			// For a full login, if da.loggedOut was cleared in the meantime, nothing is sent and
			// the dialog simply closes.
			if(!onlyDriverChange){
				if(!da.loggedOut){
					close();
					return;
				}
			}
			et = dd.findViewById(R.id.teLoginDriverNo);
			String driverNo = "";
			if(et != null){
				driverNo = et.getText().toString();
			}
			// A driver change to the same driver number that is already current closes without
			// sending anything.
			if(onlyDriverChange){
				if(da.curDriverno.equals(driverNo)){
					close();
					return;				
				}
			}

			// An empty driver number or "0" shows a toast and keeps the dialog open for another
			// try.
			if(driverNo.equals("") || driverNo.equals("0")){
				Tools.showToast(mainActivity.getString(R.string.drivernotfound), Toast.LENGTH_LONG);
				return;
			}
			// The driver number is only set in memory, while a changed vehicle number is saved and
			// the settings reloaded. An unchanged vehicle causes no save.
			da.mainSettings.prof.driverNo = driverNo;
			if(!da.mainSettings.prof.vehno.equals(vehicle)){
				da.mainSettings.prof.vehno = vehicle;
				da.mainSettings.saveSettings();
				da.mainSettings.loadSettings();
			}
			da.sMessages.sendLogonMessage(driverNo, driverPw);
			da.lastActiveTime = MyDate.now();
			// The wait dialog stays up until close or a dismissal of this dialog cancels it.
			da.dialogWait.showWaitDialog();
		} catch (Exception ex) {
			Tools.handleException(ex);
		}
	}
	
	/**
	 * Hides the vehicle, profile, settings, exit and version widgets and retitles the dialog,
	 * leaving only the driver fields and login.
	 */
	public void changeToDriverchange() {
		if(dd == null){
			return;
		}
		if(changedToDriver){
			return;
		}
		changedToDriver = true;
		int[] widgets = new int[]{
				R.id.bLoginExit,
				R.id.bLoginSettings,
				R.id.teLoginVehicle,
				R.id.sLoginProfile,
				R.id.lVersion,
				R.id.lVehicle
		};		
		for (int a = 0; a < widgets.length; a++){
			View w = dd.findViewById(widgets[a]);
			if(w != null){
				w.setVisibility(View.GONE);
			}
		}
		TextView tv = dd.findViewById(R.id.lProfilname);
		if(tv != null){
			tv.setText(mainActivity.getString(R.string.driverchange));
		}	
	}
	/**
	 * Acts only while the dialog is showing, and fills the driver field from the profile only when
	 * the field is empty, so typed input is never overwritten.
	 */
	public void replaceDriverNo(String newdr){
		if(dd == null){
			return;
		}
		if(!isForceGround()){
			return;
		}
		if( newdr != null && newdr.length() > 0){
			EditText et = dd.findViewById(R.id.teLoginDriverNo);
			if(et != null){
				if(et.getText() != null && et.getText().length() <= 0){
					if(da.mainSettings.prof.driverNo.length() > 0){
						et.setText(da.mainSettings.prof.driverNo);
					}
				}
			}			
		}
	}
	/**
	 * Captures dd in a local so the listeners below keep working on this dialog even if dd is
	 * later replaced.
	 */
	public void refreshProfileList() {
		final Dialog dialog = dd;
		if(dialog == null){
			return;
		}	
		try{
			Spinner spinner = dialog.findViewById(R.id.sLoginProfile);			 
			final SettingsManager.Profil[] profiles = da.mainSettings.getCurrentProfiles(true);					
			String[] adapterArr = new String[profiles.length];				
			// Ends as the index of the last active profile, or -1 when none is active.
			int start = -1;
			for(int a = 0; a < profiles.length; a++){
				adapterArr[a] = profiles[a].getText();
				if(profiles[a].active){
					start = a;
				}
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mainActivity,	
					android.R.layout.simple_spinner_item, adapterArr);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setSelection(start);		
			// Every touch is consumed by returning true, so the spinner's own popup never opens
			// and a DropDown is shown on ACTION_DOWN instead.
			spinner.setOnTouchListener(new View.OnTouchListener() {				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					try {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							DropDown dropDown = new DropDown();	
							for(int a = 0; a < profiles.length; a++){
								// Item ids are array indices into profiles, not profile ids; the
								// selection handler maps them back.
								dropDown.addItem(profiles[a].getText(), a);
							}
							dropDown.setOnItemSelectedListener(new DropDown.DropDownListener() {

								@Override
								public void onDropDownSelected(DropDown.ListItem li) {
									try {
										if(li.id >= profiles.length){
											return;
										}
										// Switching the profile replaces mainSettings.prof, so the
										// vehicle and driver fields are refilled from the new
										// profile.
										da.mainSettings.changeProfile(profiles[li.id].id);
										EditText et = dialog.findViewById(R.id.teLoginVehicle);
										if(et != null){
											et.setText("" + da.mainSettings.prof.vehno);
										}								
										et = dialog.findViewById(R.id.teLoginDriverNo);
										et.setText("");
										if(et != null){
											if(da.mainSettings.prof.driverNo.length() > 0){
												et.setText(da.mainSettings.prof.driverNo);
											}
										}
									} catch (Exception ex) {
										Tools.handleException(ex);
									}						
								}
							});
							dropDown.showDialog();
							return true;
						}
					} catch (Exception ex) {
						Tools.handleException(ex);
					}
					return true;
				}
			});	

		} catch (Exception ex) {
			Tools.handleException(ex);
		}
	}
	/**
	 * Clears da.loggedOut and cancels the wait dialog even when the login dialog is not showing;
	 * it dismisses only a dialog that is on screen.
	 */
	public void close() {
		try{
			da.loggedOut = false;
			da.dialogWait.cancleWaitDialog();
			if(this.isForceGround()){
				dd.dismiss();
			}
		} catch (Exception ex) {
			Tools.handleException(ex);
		}
	}	
}
