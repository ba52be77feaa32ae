/*
 * Shows the list of settings profiles in a dialog and lets the user open or activate one behind a
 * password check. openProfilesDialog builds the dialog and keeps it in the static dd, then
 * refreshProfileList fills one table row per name from getProfList. refreshProfileList does
 * nothing unless that dialog is showing, so it must come after dd.show(). A tap on a row's button
 * opens the preferences screen for that profile index, a long press makes it the active profile
 * and redraws the list, and a tap on the row or its status icon shows the profile's info string.
 * The static enabledPass flag is shared by all rows and passed to every password dialog.
 */
package com.selnerix.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.MyPreferencesActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.SettingsManager;
import com.selnerix.statusandroid.Tools;

public class DialogProfiles {
	
	public static MainActivity ma;
	public static boolean isshowingmsg = false;
	private static Dialog dd;
	/**
	 * Cleared when the dialog opens and when it is dismissed, and set true after any correct
	 * password in between. Later PasswordDialog.openDialog calls in the same dialog session
	 * receive that value.
	 */
	private static boolean enabledPass = false;
	
	public DialogProfiles(MainActivity pMa)
	{
		ma = pMa;
	}		
	
	public static void openProfilesDialog(View startView)
	{
		try
		{
			enabledPass = false;
			isshowingmsg = false;
			MainActivity.da.countDebug=0;					
			
			dd = Tools.getDefaultDialog();	  	    	    
    	    dd.setContentView(R.layout.fragment_profiles);    	  
    	    dd.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					try {  
						enabledPass = false;
						// Redraws the main pager's pages once the dialog goes away, so a profile
						// change made here can show there.
						MainActivity.mSectionsPagerAdapter.notifyDataSetChanged();
						dialog.dismiss();
					} catch (Exception e) {
						Tools.handleException( e);
					}
				}
			});		
    	    dd.show();
    	    // Must run after show(), because refreshProfileList returns early while the dialog is
    	    // not showing.
    	    refreshProfileList();
        }
		catch (Exception ex)
		{
			Tools.handleException(ex);
		}
            		
	}
	
	public static void close()
	{
		try
		{
			if(dd!=null)dd.dismiss();
		} catch (Exception e) {
			Tools.handleException( e);
		}
	}

	
	public static void refreshProfileList()
	{
		try {
			if (dd==null || !dd.isShowing()) return;
	   		TableLayout tlp = (TableLayout) dd.findViewById(R.id.tlProfiles);       		
	   		tlp.removeAllViews();    
      	   
	   		// Old tickets are purged each time the list is rebuilt, before the profile names are
	   		// read.
	   		MainActivity.da.fm.deleteOldTickets();
	   		String[] profList = MainActivity.da.mainSettings.getProfList();
	   		int i = 0;
	   		for (String tp : profList)
        	{
	   			// The row index is copied to a final local because the listeners below capture it.
	   			// Each handler acts on the profile at this row's position.
	   			final int finali = i;
	   			
        		TableRow  currentrow = (TableRow) MainActivity.mainActivity.getLayoutInflater().inflate(R.layout.tablerowprofile, tlp, false);    
        		TextView currenttv = (TextView)currentrow.findViewById(R.id.tv_Caption);
        		currenttv.setTextAppearance(MainActivity.mainActivity, R.style.DelText);
                // Numbers are one-based for display, so index 0 named Main shows "1. Main".
                currenttv.setText((i+1) + ". " + tp);
                
                // getActProfile is compared with the zero-based index, so only the active
                // profile's row turns green and bold.
                if (i==MainActivity.da.mainSettings.getActProfile()) 
            	{
                	currenttv.setTextColor(Color.GREEN);            		
                	currenttv.setTypeface(null,Typeface.BOLD);
            	}
                
                ImageButton ibCtrl = (ImageButton) currentrow.findViewById(R.id.bPrintDelTicket);
                
                ibCtrl.setOnClickListener(new View.OnClickListener() {
                	
					@Override
					public void onClick(View v) {
						try {

							SettingsManager.PasswordDialog pwd = new SettingsManager.PasswordDialog();
							pwd.setOnCorrectPasswordListener(new SettingsManager.PasswordDialog.OnCorrectPasswordListener() {
								@Override
								public void onHandle() {
									try {
										// The profiles dialog is dismissed before the preferences
										// screen opens for the selected profile index.
										close();
										Intent i = new Intent(MainActivity.mainActivity,MyPreferencesActivity.class);
										i.putExtra(MyPreferencesActivity.KEY_TYPE, MyPreferencesActivity.VALUE_TYPE_PROFILE);
										i.putExtra(MyPreferencesActivity.KEY_PROFIL_NUMBER, finali);
							        	MainActivity.mainActivity.startActivityWithoutLanucherCheck(i);

										enabledPass = true;
									} catch (Exception e) {
										Tools.handleException( e);
									}
								}
							});
							pwd.openDialog(enabledPass);

						} catch (Exception e) {
							Tools.handleException( e);
						}

					}
        		});
				
				ibCtrl.setOnLongClickListener(new View.OnLongClickListener() {
											
					@Override
					public boolean onLongClick(View v) {
						try {
							
							SettingsManager.PasswordDialog pwd = new SettingsManager.PasswordDialog();
							pwd.setOnCorrectPasswordListener(new SettingsManager.PasswordDialog.OnCorrectPasswordListener() {
								@Override
								public void onHandle() {
									try {
										// After the switch the list is rebuilt, so the green, bold
										// highlight moves to the new active row.
										MainActivity.da.mainSettings.changeProfile(finali);
										refreshProfileList();
										
										enabledPass = true;
									} catch (Exception e) {
										Tools.handleException( e);
									}
								}
							});
							pwd.openDialog(enabledPass);
							
							
						} catch (Exception e) {
							Tools.handleException( e);
						}
						// Consumed, so the press does not also click the button.
						return true;
					}
				});
				
				ImageView ivStatus = (ImageView)currentrow.findViewById(R.id.ivEdited);
				ivStatus.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
				
									try {						
										 Tools.showToast(MainActivity.da.mainSettings.getInfoString(finali),
										 Toast.LENGTH_LONG);
				
									} catch (Exception e) {
										Tools.handleException( e);
									}
				
								}
							});
                currentrow.setClickable(enabledPass);
				currentrow.setOnClickListener(new View.OnClickListener() {
											
					@Override
					public void onClick(View v) {
						try {
							
	 						 Tools.showToast(MainActivity.da.mainSettings.getInfoString(finali), Toast.LENGTH_LONG);
							
						} catch (Exception e) {
							Tools.handleException( e);
						}
						
					}
				});
                
                tlp.addView(currentrow);   
          
                i++;
            }
		} catch (Exception e) {
			Tools.handleException( e);
		}
		
	}
	
}
