/*
 * Lets the user edit either a profile or the truck settings on a preference screen built from the
 * XML resource passed in the intent, and writes the edits back to MainActivity.da.mainSettings.
 * Preference keys have the form name:type:param. onCreate clears the stored preferences and walks
 * the tree twice: the first pass records in orgKeyMap which full key belongs to each name plus
 * profile suffix, and the second fills each widget from the current settings. Every filled or
 * changed widget writes its string value into valMap under its full key, enables or disables the
 * preferences that depend on it, and flags pins used twice. saveSettings hands valMap, suffix and
 * orgKeyMap to loadFromMap; back navigation compares the same three with hasMapChanges and asks
 * before discarding.
 */
package com.selnerix.statusandroid;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.util.Log;
import android.view.WindowManager;

import com.selnerix.dialog.DialogProfiles;
import com.selnerix.ioio.PinMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Also listens to its own shared preferences, so each edit the user makes goes back through
 * updatePreference.
 */
public class MyPreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Layout resource ids, passed as KEY_TYPE and loaded directly by addPreferencesFromResource;
	 * cur_type is compared against VALUE_TYPE_TRUCK when saving.
	 */
	public static int VALUE_TYPE_PROFILE = R.xml.preferences_profil;
	public static int VALUE_TYPE_TRUCK = R.xml.preferences_truck;
	/**
	 * Intent extra keys: KEY_TYPE carries one of the resource ids above, and KEY_PROFIL_NUMBER
	 * carries a profile number that becomes the key suffix when it is greater than zero.
	 */
	public static String KEY_TYPE = "keytype";
	public static String KEY_PROFIL_NUMBER = "keyprofilnumber";
	/**
	 * Most recently created instance; the click listener and the dialog buttons finish the screen
	 * through it.
	 */
	static MyPreferencesActivity thisAct;
	
	public static String TAG = "MyPreferencesActivity";
	
	/**
	 * Maps a preference name plus suffix, e.g. leftborder2, to its full XML key such as
	 * leftborder:int:n; only the first full key seen for a name is kept.
	 */
	private HashMap<String, String> orgKeyMap = new HashMap<String, String>();
	private int cur_type  = -1;
	/**
	 * True while the tree is being filled, so onSharedPreferenceChanged ignores the writes that
	 * the fill itself causes.
	 */
	private boolean isInInit = false;

	/**
	 * Set after the load in onCreate.
	 */
	boolean alreadyLoadSettings = false;
	/**
	 * Static guard so that repeated back presses open only one unsaved-changes dialog at a time.
	 */
	static boolean isshowingmsg = false;
	
	/**
	 * Empty for profile numbers of zero or less, otherwise the number as text, appended to every
	 * name before it is looked up in the settings map.
	 */
	private String suffix = "";
	
	/**
	 * Full XML key to the current edited value as a string; this is what saveSettings stores and
	 * what onBackPressed compares.
	 */
	private HashMap<String, String> valMap = new HashMap<String,String>();
	
	/**
	 * Attached to every leaf preference; the fixed button keys run their actions, and edit-text
	 * preferences get their text preselected.
	 */
	Preference.OnPreferenceClickListener prefclicker = new Preference.OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			try
			{
				if (preference == null)
					return false;
				
				String key = preference.getKey();
				
				if (key.equals("saveandexit"))
				{
					saveSettings();
					thisAct.finish();
				}
				else if (key.equals("cancel"))
				{
					thisAct.finish();
				}
				else if (key.equals("reset"))
				{
					reset();
				}
				else if (key.equals("bluetoothsettings"))
				{
					Intent myIntent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);					
					MainActivity.mainActivity.startActivityForResult(myIntent, 10);
				}
				else if (key.equals("testprint"))
				{													
					// Builds a throwaway profile from the unsaved edits rather than the stored
					// settings, so a test print reflects what is on screen; the right border is
					// the left border plus the print width, e.g. 5 and 40 give 45.
					SettingsManager.GlobalProfil testprofil = new SettingsManager.GlobalProfil();
					testprofil.printerLeftBorder = Tools.tryIntParse(valMap.get(orgKeyMap.get("leftborder")));
					testprofil.printerRightBorder =Tools.tryIntParse(valMap.get(orgKeyMap.get("leftborder"))) + Tools.tryIntParse(valMap.get(orgKeyMap.get("printwidth")));
					testprofil.printerName =valMap.get(orgKeyMap.get("printer"));
					testprofil.printerType =Constant.PrinterType.getPrinterTyp(Tools.tryIntParse(valMap.get(orgKeyMap.get("printertyp")), 0));
					
					MainActivity.mainActivity.doTestPrint(testprofil);					
				}					
				else if (preference instanceof ListPreference)
				{
				}
								
				// Runs for any clicked key: for an edit-text preference the dialog's field is
				// focused with its whole text selected so typing replaces it, and true is returned
				// to mark the click as handled.
				if (preference instanceof EditTextPreference)
				{
					EditTextPreference etp = (EditTextPreference)preference;
					etp.getEditText().setSelectAllOnFocus(true);
					etp.getEditText().requestFocus();
					etp.getEditText().setSelection(0, etp.getText().length());
					return true;
				}
				
				return false;		
			}catch (Exception ex)
			{
				Tools.handleException(ex);
				return false;
			}	
		}
	};
	

	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		// The theme is set before super.onCreate so that it applies to the views created there.
		setTheme(R.style.AppBaseTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preference);
		
		Intent caller = getIntent();
        Bundle b = caller.getExtras();

		// A missing extra reads as -1, so only numbers above zero add a suffix; e.g. profile 3
		// turns leftborder into leftborder3.
		int prnr = b.getInt(KEY_PROFIL_NUMBER,-1);
		if (prnr > 0)
			suffix = prnr +"";
		
		// The type extra is itself the XML resource id that gets inflated.
		cur_type = b.getInt(KEY_TYPE);		
	
		addPreferencesFromResource(cur_type);
		
		// warten auf änderung			
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		
		// map belden
		if(alreadyLoadSettings == false)
		{
			Log.i(TAG, "OnCreate: Settings going to load..");

			// alles löschen
			getPreferenceScreen().getSharedPreferences().edit().clear().commit();
			Map<String, ?> curVals = MainActivity.da.mainSettings.getAllFields();				
			
			// The first pass only records orgKeyMap for the whole tree, and the second fills the
			// widgets. Filling one widget enables or disables others by name, which needs their
			// full keys already mapped even when they come later in the tree.
			GoThroughAllPreferencesRekursiv(getPreferenceScreen(), curVals, true);
			GoThroughAllPreferencesRekursiv(getPreferenceScreen(), curVals, false);	
		}
		else
			Log.i(TAG, "OnCreate: Settings are already loaded, do not again");
				
		alreadyLoadSettings = true;
		// thisAct is set before checkDoublePins; the static dialog guard is reset because it
		// outlives any single instance.
		thisAct = this;
		isshowingmsg = false;
		// Marks pins that the loaded settings already assign twice.
		checkDoublePins();
		
		// Keeps the display on while the screen is open.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}	
	
	@Override
	public void onResume()
	{
		try
		{
			super.onResume();		
		
			// Both lists are rebuilt from the currently paired Bluetooth devices, so a device
			// paired via the Bluetooth settings opened from this screen shows up on return.
			String[] preflist =	new String[]{					
					"printer",					
					"probebltname",						
			};
			for (int i =0; i < preflist.length; i++)
			{						
				// Names are resolved through orgKeyMap; a name with no matching preference is
				// skipped.
				Preference pref = findPreferenceCust(preflist[i]); 
				if (pref != null)
					updatePreference(pref);
			}	
		}catch(Exception ex)
		{
			Tools.handleException(ex);
		}
	}

	@Override
	public void onDestroy()
	{
		// The change listener registered in onCreate goes with the screen.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
		
	/**
	 * Walks a screen: children of a group are handled one level down, and nested screens are
	 * recursed into, each getting a blank icon if it had none. Every other preference goes to
	 * updatePreference and gets the shared click listener. With maponly true, updatePreference
	 * only records keys and icons.
	 */
	public void GoThroughAllPreferencesRekursiv(PreferenceScreen preferenceScreen, Map<String, ?> curVals, boolean maponly)
	{		
		boolean wasInInit = isInInit;
		try
		{
			// The previous value is restored in finally, so an exception cannot leave change
			// handling switched off, and a nested screen does not switch it back on mid-fill.
			isInInit = true;
			
			for (int i = 0; i < preferenceScreen.getPreferenceCount(); i++)
			{			
				// schauen ob es einkategorie ist
				Preference preference = preferenceScreen.getPreference(i);					
				if (preference instanceof PreferenceGroup)
				{					
					PreferenceGroup catrgory = (PreferenceGroup)preference;
					
					for (int j = 0; j < catrgory.getPreferenceCount(); j++)
					{
						// innerhalb einer kategorie schauen ob
						Preference childPref = catrgory.getPreference(j);
						if (childPref instanceof PreferenceScreen)
						{
							// wenn weitere unterseite, 
							PreferenceScreen subScreen = (PreferenceScreen)childPref;					
							setPreferenceIcon(subScreen, 0);										
							GoThroughAllPreferencesRekursiv(subScreen, curVals, maponly);			// rekursiv durchlaufen
						}
						else
						{
							// wenn keine untercategory oder vergleichbare, diese füllen
							updatePreference(childPref, curVals, maponly);	
							// The listener is set in both passes; setting it again just replaces
							// it.
							childPref.setOnPreferenceClickListener(prefclicker);
						}
					}
				}
				else if (preference instanceof PreferenceScreen)
				{
					PreferenceScreen subScreen = (PreferenceScreen)preference;					
					setPreferenceIcon(subScreen, 0);										
					GoThroughAllPreferencesRekursiv(subScreen, curVals, maponly);			// rekursiv durchlaufen
				}				
				else
				{
					updatePreference(preference, curVals, maponly);		
					preference.setOnPreferenceClickListener(prefclicker);
				}
			}			
		}catch(Exception ex)
		{
			Tools.handleException(ex);
		}finally
		{
			isInInit = wasInInit;
		}
	}		
	
	/**
	 * The key here is the full XML key, so findPreference is used directly. updatePreference then
	 * runs without curVals, taking the widget's new value into valMap and reapplying its
	 * dependencies.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		try
		{
			if (isInInit == true)
				return;			
			
			updatePreference(findPreference(key));
		}catch(Exception ex)
		{
			Tools.handleException(ex);
		}
	}
		
	
	@Override
	public void onBackPressed() {
		try
		{
			// hasMapChanges compares the edits against the stored settings using the same suffix
			// and key map as saving does.
			if (MainActivity.da.mainSettings.hasMapChanges(valMap, suffix, orgKeyMap))
				closeWithQuestion();
			else
				thisAct.finish();
			
		}catch(Exception ex)
		{
			Tools.handleException(ex);
		}
	}	

	
	public void saveSettings()
	{
		try
		{
			// Only truck settings get a fresh version stamp in milliseconds, stored like any
			// edited value under a name:type key.
			if (cur_type == VALUE_TYPE_TRUCK)
			{
				valMap.put("version:long", "" +System.currentTimeMillis());				
			}
			
			// Settings are stored first, then published and the profile list refreshed, so both
			// see the new values.
			MainActivity.da.mainSettings.loadFromMap(valMap, suffix, orgKeyMap);
			
			MainActivity.da.sMessages.sendPublicSettings();
			
			DialogProfiles.refreshProfileList();
		}catch(Exception ex)
		{
			Tools.handleException(ex);
		}			
	}
	
	/**
	 * Checks every pinmap_ list among the edited values for pins chosen twice. Disabled lists get
	 * a blank icon and are left out. For enabled lists, a pin from 0 to 999 already claimed by
	 * another name marks both lists with an orange icon and shows a warning. Values below 0, such
	 * as -1 for none, and values of 1000 and up are never reported.
	 */
	public void checkDoublePins()
	{
		try
		{
			HashMap<Integer, String> usedIO = new HashMap<Integer, String>();
			boolean doubeManual = false;
			
			Iterator<Map.Entry<String, String> >it = valMap.entrySet().iterator();
			while(it.hasNext())
			{
				
				String fullKey = it.next().getKey();
				if ( fullKey == null || fullKey.length() <=0)
					continue;
			
				// valMap keys are full keys, so the name is the part before the first colon; keys
				// without a type part are skipped.
				String[] fields = fullKey.split("\\:");			
				if (fields.length < 2)
					continue;
				
				String curkey = fields[0];
				
				if ( curkey.startsWith("pinmap_") == false)
					continue;
				
				Preference pref = findPreferenceCust(curkey);
				if (pref instanceof ListPreference == false)
					continue;
				
				ListPreference curlis = (ListPreference)pref;
				// An unparsable value counts as -1, the same as none.
				int curval = Tools.tryIntParse(curlis.getValue(),-1);		
				if (curlis.isEnabled() == false)
				{
					setPreferenceIcon(curkey, R.drawable.null_icon);
					continue;
				}
							
				// mehrfachnutzung wenn valid
				if (curval < 1000 && usedIO.containsKey(curval) && usedIO.get(curval).equals(curkey) == false && curval >= 0)
				{
					doubeManual = true;					
					setPreferenceIcon(curkey, R.drawable.ic_menu_play_clip_orange);
					setPreferenceIcon(usedIO.get(curval), R.drawable.ic_menu_play_clip_orange);
					Tools.showToast(MainActivity.mainActivity.getString(R.string.warningintputused), 1);
				}
				else
				{					
					// The first name to use a pin owns it and later users are compared against it,
					// so a third list on the same pin is flagged together with the first. Which
					// list comes first follows HashMap order.
					usedIO.put(curval, curkey);
					setPreferenceIcon(curkey, R.drawable.null_icon);
				}
			}
			
			// Without any duplicate, a warning toast from an earlier check is taken down.
			if (doubeManual == false)
				Tools.discardToast();
			
		}catch(Exception ex)
		{
			Tools.handleException(ex);
		}
	}
	
	

	/**
	 * Offers to save or discard the edits; both choices reapply the fullscreen setting from the
	 * settings and finish the screen.
	 */
	public void closeWithQuestion()
	{
		try
		{
			if (isshowingmsg == true)
				return;
			
			isshowingmsg = true;
			
			AlertDialog.Builder ad = new AlertDialog.Builder(this);			
			ad.setTitle(getString(R.string.cancelwithoutsave));
			ad.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Saving runs first, so the fullscreen flag is read after the edits are
					// stored.
					saveSettings();
					isshowingmsg = false;
					Tools.toggleFullscreen(MainActivity.da.mainSettings.gprof.fullscreen);
					thisAct.finish();
				}
			});
			
			ad.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					isshowingmsg = false;
					Tools.toggleFullscreen(MainActivity.da.mainSettings.gprof.fullscreen);
					thisAct.finish();
				}
			});
			
			AlertDialog mydialog = ad.create();
			// Dismissal by any means, including the back key, clears the guard so the dialog can
			// open again.
			mydialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					isshowingmsg = false;
					
				}
			});
			mydialog.show();
			Tools.setDefaultDialogStyle(mydialog);
		}catch(Exception ex)
		{
			Tools.handleException(ex);
		}
	}
	

	/**
	 * Refresh after a user edit: there are no stored values, so the widget keeps its own value,
	 * and only lists, summaries, valMap and dependent preferences are updated.
	 */
	private void updatePreference(Preference pref)
	{
		updatePreference(pref, null, false);
	}
		
	/**
	 * Works in three modes. maponly records the key and icon only. With curVals, the widget is
	 * also filled from the stored settings. With curVals null, it takes the widget's current
	 * value. In the last two modes the value ends in valMap under the full key.
	 */
	private void updatePreference(Preference pref,  Map<String, ?> curVals, boolean maponly)  
	{
		
		if (pref == null)
			return;	
		String key = pref.getKey();
		if (key == null)
			return;
		
		// Example: key leftborder:int:n with suffix 2 gives keyForPref leftborder2, type int and
		// param n; a key without colons has empty type and param.
		String[] fields = key.split("\\:");
		
		boolean config = maponly;	

		String keyForPref = "";
		String type = "";
		String param = "";
		
		if (fields.length >= 1)
			keyForPref = fields[0]+suffix;
		if (fields.length >= 2)
			type = fields[1];
		if (fields.length >= 3)
			param = fields[2];
				
		// Recorded only on load or reset; a name seen twice keeps its first full key.
		if (curVals != null && orgKeyMap.containsKey(keyForPref) == false)
			orgKeyMap.put(keyForPref, key);
		
		if (config == true)
		{
			// icon zurücksetzen, damit nicht mehrfach eingetragen wird
			setPreferenceIcon(pref, 0);
			return;
		}			

		if (pref instanceof ListPreference)
		{
			ListPreference lpc = ((ListPreference)pref);
			// Entries are rebuilt on every call, so list contents follow the current mode and the
			// paired devices.
			ListEntrys entrys = new ListEntrys();						
							
			if (keyForPref.startsWith("pinmap_"))
			{				
				// None is stored as -1, followed by each input that supports the direction this
				// key needs, as PinMapping decides from the key name.
				entrys.addEntry(MainActivity.mainActivity.getString(R.string.none), -1);
				
				PinMapping.GPIOMode curiodirection = PinMapping.IODiFun.getMode(keyForPref);																
							
				// check die IO Highlevel sache
				for (PinMapping.IODigitalInputs iodi : PinMapping.IODigitalInputs.values())
				{					
					if (iodi.pinhasmode(curiodirection, keyForPref) == false)
						continue;					
					
					if (iodi == PinMapping.IODigitalInputs.OUT1 && keyForPref.equals("pinmap_dout_remotedisplay"))
						continue;	// wenn remotedisplay, dann kann out nicht genutzt werden...
					
					entrys.addEntry(iodi.toString(), iodi.ioiopin);
				}
			}
			else if (keyForPref.equals("printertyp"))
			{
				// These lists store each type's numeric id as text and show its name.
				for (int i = 0; i < Constant.PrinterType.values().length; i++)
					entrys.addEntry(Constant.PrinterType.values()[i].toString(), Constant.PrinterType.values()[i].id);					
			}
			else if (keyForPref.equals("watertype"))
			{
				for (int i = 0; i < Constant.WatercounterType.values().length; i++)
					entrys.addEntry(Constant.WatercounterType.values()[i].toString(), Constant.WatercounterType.values()[i].id);					
			}
			else if (keyForPref.equals("watersensortypeslide") || 
						keyForPref.equals("watersensortypelamellar") || 
						keyForPref.equals("consistency1_sensortype") || 
						keyForPref.equals("consistency2_sensortype"))
			{
				for (int i = 0; i < Constant.SensorTyp.values().length; i++)
					entrys.addEntry(Constant.SensorTyp.values()[i].toString(), Constant.SensorTyp.values()[i].id);					
			}					
			else if (keyForPref.equals("distype"))
			{
				for (int i = 0; i < Constant.DisType.values().length; i++)
					entrys.addEntry(Constant.DisType.values()[i].toString(), Constant.DisType.values()[i].id);					
			}
			else if (keyForPref.equals("tachotype"))
			{
				for (int i = 0; i < Constant.TachoType.values().length; i++)
					entrys.addEntry(Constant.TachoType.values()[i].toString(), Constant.TachoType.values()[i].id);					
			}
			else if (keyForPref.equals("pumptype"))
			{
				for (int i = 0; i < Constant.PumpType.values().length; i++)
					entrys.addEntry(Constant.PumpType.values()[i].toString(), Constant.PumpType.values()[i].id);					
			}				
			else if (keyForPref.equals("printer") || keyForPref.equals("probebltname"))
			{
				boolean exceptioniobox = keyForPref.equals("printer");
				// Both lists hide paired devices whose name contains "ioio", and those whose name is
				// not known yet.
				exceptioniobox = keyForPref.equals("probebltname") ? true : exceptioniobox;
				
				BluetoothAdapter blta = BluetoothAdapter.getDefaultAdapter();				
				Set<BluetoothDevice> pairedDevices = blta.getBondedDevices();
				// The none entry stores an empty string as the device name.
				entrys.addEntry(MainActivity.mainActivity.getString(R.string.none), "");
				for(BluetoothDevice newDev : pairedDevices)
				{
					// Devices are listed and stored by name only.
					if (newDev.getName() == null || exceptioniobox == true && newDev.getName().toLowerCase(Constant.LOCALE_INVARIANT).contains("ioio"))
						continue;
					
	        		entrys.addEntry(newDev.getName(), newDev.getName());
	        	}
			}
			
			lpc.setEntries(entrys.getNames());
			lpc.setEntryValues(entrys.getValues());
			// The summary shows the label of the current value, and is cleared if the value is not
			// among the new entries.
			lpc.setSummary(lpc.getEntry());
			
			if(curVals != null)
			{
				// A stored value is applied only when nonempty, so an empty one keeps the widget's
				// current choice; the summary is then looked up among the entries and is empty
				// when none matches.
				String valstr = Tools.toString(curVals.get(keyForPref));
				
				if (valstr != null && valstr.length() > 0)
					lpc.setValue(valstr);
				
				lpc.setSummary(entrys.getNameByValue(Tools.toStringCultureVariant(curVals.get(keyForPref))));	
			}		
			
			valMap.put(lpc.getKey(), lpc.getValue());

			
			if (keyForPref.equals("distype"))
			{							
				// An unparsable value falls back to the default type's id.
				Constant.DisType selindex = Constant.DisType.getTypeValue( Tools.tryIntParse(lpc.getValue(), Constant.DisType.getDefault().id));
				
				activatePreference("impulseperm3", selindex.supportsDrumRotations());
				activatePreference("pinmap_din_discharge", selindex.needsInput);
			}
			else if (keyForPref.equals("watertype"))
			{
				Constant.WatercounterType selindex =  Constant.WatercounterType.getTypeValue(Tools.tryIntParse(lpc.getValue(), 0));															
				
						
				// Without the water licence the type list is locked and treated as nothing, which
				// disables every water option below, including the whole water screen.
				if (MainActivity.da.hasWaterLicence == false)
				{
					activatePreference("watertype", false);
					selindex = Constant.WatercounterType.nothing;
				}
				
				activatePreference("pinmap_din_watermeter", selindex.needsCounterInput());	
				activatePreference("pinmap_din_waterin1", selindex.needsInput1());	
				activatePreference("pinmap_din_waterin2", selindex.needsInput2());
				// The offset needs a counter input and is not used with the ai type, which has its
				// own pressure and split settings.
				activatePreference("wateroffset", selindex.needsCounterInput() && selindex != Constant.WatercounterType.ai);
				activatePreference("watersplitspeed", selindex == Constant.WatercounterType.ai);
				
				activatePreference("pinmap_adc_waterpressurebottom", selindex == Constant.WatercounterType.ai);
				activatePreference("waterpressurebottom",selindex == Constant.WatercounterType.ai);	
				activatePreference("pinmap_adc_waterpressurelamellar", selindex == Constant.WatercounterType.ai);
				activatePreference("waterpressurelamellar",selindex == Constant.WatercounterType.ai);
				activatePreference("watersplitlamellar",selindex == Constant.WatercounterType.ai);
				activatePreference("watersplitfunnel",selindex == Constant.WatercounterType.ai);
				activatePreference("waterspeedlamellar",selindex == Constant.WatercounterType.ai);
				activatePreference("aicons", selindex.supportsAiCons());
				
				// Clean-water limits apply to every type except ai, and the manual type disables
				// manual input, the mix pin and the mix duration.
				activatePreference("mincleanwater",selindex != Constant.WatercounterType.ai);
				activatePreference("maxcleanwater",selindex != Constant.WatercounterType.ai);
				
				
				activatePreference("impulseperliter",selindex.needsCounterInput());	
				
				activatePreference("manualwaterinput",selindex != Constant.WatercounterType.manual);
				activatePreference("pinmap_dout_mixtime",selindex != Constant.WatercounterType.manual);
				activatePreference("mixduraction",selindex != Constant.WatercounterType.manual);
				
				activatePreference("waterScreen",selindex != Constant.WatercounterType.nothing);	
				activatePreference("maxcleanwater",selindex != Constant.WatercounterType.ai);
				activatePreference("pinmap_dout_remotedisplay",selindex == Constant.WatercounterType.ai);	
			}	
						
			
			else if (keyForPref.equals("pinmap_adc_airtemp"))
			{
				// -100 is the fallback for an unparsable value; factor and offset are enabled only
				// when the value maps to an input that isReal.
				PinMapping.IODigitalInputs tinput = PinMapping.IODigitalInputs.getValue(Tools.tryIntParse(lpc.getValue(), -100));
				boolean enab = tinput != null && tinput.isReal();
				activatePreference("adc1kfactor", enab);	
				activatePreference("adc1doffset", enab);	
			}						
			else if (keyForPref.equals("pinmap_dout_mixtime"))
			{								
				int curval = Tools.tryIntParse(lpc.getValue(), -100);
				boolean enab = curval>= 0;
				// The mix duration needs both a chosen pin (0 or more; none is -1) and the mix pin
				// list itself enabled, which the water type may have turned off.
				enab = pref.isEnabled() & enab;
						
				activatePreference("mixduraction", enab);
			}			
			else if (keyForPref.equals("pumptype"))
			{								
				int curval = Tools.tryIntParse(lpc.getValue(), 0);
				Constant.PumpType ptype = Constant.PumpType.getTypeValue(curval);
								
				activatePreference("pinmap_din_pump", ptype.needsInput);										
				// Flags for offset, m3 per hour and impulses per m3. pumpImpulse enables offset
				// and impulses per m3, pumpPulsesPos enables offset and m3 per hour, and any other
				// type enables none.
				boolean[] enab = new boolean[]{false, false, false};
				if (ptype == Constant.PumpType.pumpImpulse)
					enab = new boolean[]{true, false, true};
				else if (ptype == Constant.PumpType.pumpPulsesPos)
					enab = new boolean[]{true, true, false};
				
				activatePreference("pumpoffset", enab[0]);	
				activatePreference("pumpm3perhour", enab[1]);	
				activatePreference("pumpimpperm3", enab[2]);	
			}						
										// wenn pinmap, dann prüfen ob doppelt benutzt
			if (keyForPref.startsWith("pinmap_") && config == false)
				checkDoublePins();
		}
		else if (pref instanceof EditTextPreference)
		{
			EditTextPreference etp = (EditTextPreference)pref;
		
			// The input type is built from the type and param parts; e.g. float gives a decimal
			// number field, s alone gives capital letters on a text field, and p gives a password
			// text field.
			int tmpType = 0x0; 	
		
			if (param.contains("n") || type.equals("int") || type.equals("long"))		// Zahlen				
				tmpType |= InputType.TYPE_CLASS_NUMBER;
			
			if (param.contains("d") || type.equals("float"))		// Kommazahlen
				tmpType |= InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER;
			
			if (param.contains("s"))
				tmpType |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
			
			if (param.contains("p"))								// Passwort
				tmpType |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
			
			// If no rule set a class, 0x1 is TYPE_CLASS_TEXT, plain text (with caps if 's' asked).
			if ((tmpType & InputType.TYPE_MASK_CLASS) == 0)
				tmpType |= 0x1;
				
			if (curVals != null)
			{
				// Input type and text are set only on load or reset; after a user edit the widget
				// already holds the text.
				etp.getEditText().setInputType(tmpType);
				
				if(curVals.containsKey(keyForPref))
					etp.setText(curVals.get(keyForPref).toString());
				else
					etp.setText(""); 
			}
						
			// The text is stored as typed, not parsed, whatever the field type.
			valMap.put(key, etp.getText() + ""); 
												
			if (param.contains("p"))
			{
				// Password values are shown as one star per character, e.g. abc as ***.
				String masked = "";
				while(masked.length() < etp.getText().length()) masked += "*";

				etp.setSummary(masked);
			}
			else if (keyForPref.equals("powersavingtime_s"))
			{				
				// The seconds value is shown with the short seconds unit appended.
				etp.setSummary(etp.getText() + MainActivity.mainActivity.getString(R.string.secondshort));					
			}
			else
				etp.setSummary(etp.getText());
			
			etp.getEditText().setSelectAllOnFocus(true);
		}
		else if (pref instanceof CheckBoxPreference)		
		{
			CheckBoxPreference cbp = (CheckBoxPreference)pref;
			
			// A name missing from the settings leaves the box as it was; stored text is parsed by
			// Tools.tryBooleanParse.
			if (curVals != null && curVals.containsKey(keyForPref))
				cbp.setChecked(Tools.tryBooleanParse(curVals.get(keyForPref).toString()));
			
			// Stored as the text true or false.
			valMap.put(key, cbp.isChecked() + "");    			

			if (keyForPref.equals("bltiobox"))
			{				
			}
			else if (keyForPref.equals("powersaveingactive"))
			{
				// The timeout field is usable only while power saving is on.
				activatePreference("powersavingtime_s", cbp.isChecked());				
			}
		}
	}		

	/**
	 * Resolves a name with suffix, such as printer2, to its full XML key through orgKeyMap.
	 * Unmapped strings are searched as given, so full keys also work. Null or empty yields null.
	 */
	private Preference findPreferenceCust(String key)
	{
		if (key == null || key.length() <= 0)
			return null;
		
		String newkey = orgKeyMap.get(key);
		if (newkey == null || newkey.length() <= 0)
			newkey = key;
		
		return getPreferenceScreen().findPreference(newkey);
	}
	
	
	private void setPreferenceIcon(String key, int iconid)
	{
		try
		{		
			Preference pf = findPreferenceCust(key);
			setPreferenceIcon(pf, iconid);
		}catch(Exception ex)
		{
			Tools.handleException(ex);
		}
	}	
	/**
	 * Icon id 0 means keep any icon the preference already has, or else give it the blank
	 * null_icon; any other id replaces the icon.
	 */
	private void setPreferenceIcon(Preference pf, int iconid)
	{
		if (pf != null)
		{
			try
			{
				Drawable oldicon = pf.getIcon();

				// wenn no change, dann machwa nix
				if (iconid == 0 && oldicon != null)
					return;
				else if (iconid == 0)
					iconid = R.drawable.null_icon;			
									
				pf.setIcon(getResources().getDrawable(iconid));
				Log.i(TAG, "SetIcon2: \"" + pf.getKey() + "\"=" + iconid);				
			}catch (Exception ex)
			{
				Tools.handleException(ex);
			}
		}	
	}
	
	/**
	 * Preferences named pinmap_ trigger a duplicate check, because disabled pin lists are left out
	 * of it and their warning icon is cleared.
	 */
	private void activatePreference(Preference pref, boolean activate)
	{
		if(pref != null)
		{
			try
			{
				pref.setEnabled(activate);
				Log.i(TAG, "Setted: \"" + pref.getKey() + "\"=" + activate);
				
				// gucken ob checkdouble relevant
				if (pref.getKey().startsWith("pinmap_"))
					checkDoublePins();
			}catch(Exception ex)
			{
				Tools.handleException(ex);
			}
		}
	}
	private void activatePreference(String key, boolean activate)
	{
		try
		{		
			Preference pref = findPreferenceCust(key);
			activatePreference(pref, activate);
			
		}catch (Exception ex)
		{
			Tools.handleException(ex);
		}				

	}
	
	/**
	 * Removes a preference by name from whichever group holds it; a parent map is built because a
	 * group removes only its direct children.
	 */
	private void removePreference(String key)
	{
		try
		{

		    Log.i(TAG, "Try to remove: \"" + key + "\"");
			
			Preference pref = findPreferenceCust(key); 										
			if (pref != null)
			{
				Map<Preference, PreferenceGroup> tree =buildPreferenceParentTree(this);				
				PreferenceGroup groupOfOldPref = tree.get(pref);
				groupOfOldPref.removePreference(pref);
			}
		}catch(Exception ex)
		{
			Tools.handleException(ex);
		}
	}	
	
	/**
	 * Maps every preference in the activity's tree to its direct parent group, walking groups with
	 * a stack instead of recursion; the top-level screen itself has no entry. Example: a screen
	 * holding category C, which holds preference P, gives C to screen and P to C.
	 */
	public static Map<Preference, PreferenceGroup> buildPreferenceParentTree(final PreferenceActivity activity) {
	    final Map<Preference, PreferenceGroup> tree = new HashMap<Preference, PreferenceGroup>();
	    final Stack<PreferenceGroup> groups = new Stack<PreferenceGroup>();
	    groups.add(activity.getPreferenceScreen()); // start with top-level

	    while (!groups.isEmpty()) {
	        final PreferenceGroup group = groups.pop();
	        final int size = group.getPreferenceCount();
	        for (int i = 0; i < size; i++) {
	            final Preference preference = group.getPreference(i);
	            tree.put(preference, group);
	            if (preference instanceof PreferenceGroup) {
	                groups.push((PreferenceGroup) preference); // add nested group
	            }
	        }
	    }

	    return tree;
	}
	
	/**
	 * Parallel lists of labels and stored values; index i of one belongs to index i of the other,
	 * as the ListPreference entries require.
	 */
	private class ListEntrys
	{
		private ArrayList<String> names = new ArrayList<String>();
		private ArrayList<String> values = new ArrayList<String>();
		
		public ListEntrys() { }
		
		public void addEntry(String name, Object value)
		{
			names.add(name);
			// Values are kept as text, so numeric ids such as 3 become "3" and match the list's
			// string values.
			values.add(value.toString());
		}		
		public void clear()
		{
			names.clear();
			values.clear();
		}
		public String[] getNames()
		{
			return names.toArray(new String[names.size()]);		 
		}		
		public String[] getValues()
		{
			return values.toArray(new String[values.size()]);
		}
		
		/**
		 * Linear search that returns the label of the first matching value, or an empty string
		 * when none matches, including for a null value.
		 */
		public String getNameByValue(String value)
		{
			for (int i =0; i < values.size(); i++)
			{
				if (values.get(i).equals(value))
					return names.get(i);
			}
			
			return "";
		}
	}
	/**
	 * Refills the tree with an empty map: edit-text fields are cleared to empty strings,
	 * checkboxes keep their state, and lists rebuild their entries. isInInit stays set during the
	 * walk, so no change callbacks run, and the stored settings are unchanged until saveSettings.
	 */
	private void reset()
	{
		HashMap<String, String> preset = new HashMap<String, String>()
		{ 
			
		};
		GoThroughAllPreferencesRekursiv(getPreferenceScreen(), preset, false);
	}
}
