/*
 * Runs the app's single main screen, which tracks vehicle states and talks to a server and to
 * external hardware. onCreate creates the static MainData `da` once per process. The full
 * initialisation (mainInit) is deferred until checkEvents finds the needed permissions. After
 * that, onTimer drives the work: on every odd tick it calls checkEvents, which turns location,
 * speed and bearing into at most one server event per call, and it runs system checks, the IOIO
 * helper restart and task-change detection at fixed tick counts. Most state lives in `da` and is
 * shared with fragments, dialogs and background threads, and several of those sections are wrapped
 * in da.l.lock()/unlock().
 */
package com.selnerix.statusandroid;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.selnerix.apis.ProbeInterface;
import com.selnerix.apis.SygicApi;
import com.selnerix.apis.SygicApplication;
import com.selnerix.apis.TomTomApi;
import com.selnerix.dialog.DialogDelTicket;
import com.selnerix.dialog.DialogPermissions;
import com.selnerix.dialog.MapActivity;
import com.selnerix.fragments.Message;
import com.selnerix.fragments.MyViewPager;
import com.selnerix.fragments.PumpTicket;
import com.selnerix.ioio.ConstantIOIO;
import com.selnerix.ioio.IoioLooper2;
import com.selnerix.threading.UpdateThread;
import com.selnerix.utils.DummyService;
import com.selnerix.utils.MasterData;
import com.selnerix.utils.Printer;
import com.selnerix.utils.QRCode;
import com.selnerix.utils.Updater;
import com.sygic.sdk.remoteapi.Api;
import com.sygic.sdk.remoteapi.ApiCallback;
import com.sygic.sdk.remoteapi.exception.GeneralException;

import ioio.lib.util.IOIOLooper;
import ioio.lib.util.IOIOLooperProvider;
import ioio.lib.util.android.IOIOAndroidApplicationHelper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves as the activity, a sensor listener, a SygicApplication resolver and a loader callback
 * holder. Several of the resolver and loader methods are empty or return null, and the real work
 * is reached through the lifecycle methods, onTimer and the dialog callbacks.
 */
public class MainActivity extends FragmentActivity implements SensorEventListener,
        SygicApplication.SygicActivityResolver, LoaderManager.LoaderCallbacks<Object> {
    /**
     * Set by startActivityWithoutLanucherCheck and cleared at the end of an initialised onResume.
     * While it is true, onPause does not reset the preferred launcher, so starting one of the
     * app's own activities does not count as leaving the app.
     */
    private boolean mIsStarting;
    public static MyViewPager.SectionsPagerAdapter mSectionsPagerAdapter;
    public static MyViewPager mViewPager;
    /**
     * Static handle to the current instance, assigned in onCreate. Static code such as
     * startPrinting, TopExceptionHandler and the anonymous callbacks reach the activity through
     * it, so it always points at the most recently created instance.
     */
    public static MainActivity mainActivity = null;
    /**
     * Created only when still null in onCreate, so the same MainData survives a recreation of the
     * activity inside one process. baseInit runs once with it here, and the later da.init runs
     * from mainInit.
     */
    public static MainData da = null;
    public static String TAG = "MainActivity";
    /**
     * Holds every receiver passed to addReceiver, each only once, so that removeAllReceivers can
     * unregister all of them in onDestroy.
     */
    public ArrayList<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
    /**
     * Replaced with a fresh IoioLooper2 each time the IOIO helper asks `prov` for a looper.
     */
    public com.selnerix.ioio.IoioLooper2 ioioLooper = null;
    /**
     * Reset to false in each onCreate and set to true by checkEvents once the recommended
     * permissions are granted. Until then logData writes nothing, onTimer stops after its first
     * block, and onResume does not open the login dialog.
     */
    public static boolean hasPermissions = false;

    /**
     * Merges requested IOIO input settings into the shared configuration while holding da.l. A
     * null argument becomes an empty IoInData, so only startup values (if any) get merged. Order
     * matters: indata goes into da.newInData first, its `oks` go into da.oksTotal1, and then the
     * combined newInData goes into da.defaultInData. Afterwards the defaults are stripped of
     * doReset and of serial payloads, so the stored defaults never carry a reset request or
     * pending serial data.
     */
    public void setNewIOIOConfig(IoioLooper2.IoInData indata, boolean isStartup) {
        try {
            da.l.lock();
            SettingsManager.Profil prof = null;
            SettingsManager.GlobalProfil gprof = null;
            if (da.newInData == null)
                da.newInData = new IoioLooper2.IoInData();
            if (indata == null)
                indata = new IoioLooper2.IoInData();
            if (da.mainSettings != null) {
                prof = da.mainSettings.prof;
                gprof = da.mainSettings.gprof;
            }
            // Startup values are copied only when both profiles exist, taking discharge type,
            // receive-only mode, the every-time log flag and the tacho type from the global
            // profile.
            if (isStartup && da != null && prof != null && gprof != null) {
                indata.dischargeType = gprof.dischargeType;
                indata.canReceiveOnly = gprof.canRecOnlyMode;
                indata.getEveryTimeLog = da.everyTimeGetLog;
                indata.tachoType = gprof.tachotype;
                // Baud rates are copied only for serial buffers registered in da.serbufs, and a
                // missing buffer leaves indata's own baud value in place.
                if (da.serbufs.get(Constant.MyBufferName.ioser1) != null) {
                    indata.ser1Baud= da.serbufs.get(Constant.MyBufferName.ioser1).getBaud();
                }
                if (da.serbufs.get(Constant.MyBufferName.ioser2) != null) {
                    indata.ser2Baud= da.serbufs.get(Constant.MyBufferName.ioser2).getBaud();
                }
            }
            da.newInData.merge(indata);
            da.oksTotal1.merge(indata.oks);
            da.defaultInData.merge(da.newInData);
            da.defaultInData.doReset = false;
            da.defaultInData.ser1Data.clean();
            da.defaultInData.ser2Data.clean();

        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            da.l.unlock();
        }
    }

    /**
     * Merges socket connection settings into both da.sockInConfCur and da.sockInConf while holding
     * da.l. On startup the vehicle number, server address, credentials, port, settings version (as
     * a string), active profile and secure flag are filled in from the settings first. Callers
     * such as onResume pass an object with only a flag set and isStartup true, so the profile
     * values are refreshed along with it.
     */
    public void setSocketConfig(UpdateThread.SocketInData indata, boolean isStartup) {
        da.l.lock();
        try {
            SettingsManager.Profil prof = null;
            SettingsManager.GlobalProfil gprof = null;
            if (da.sockInConf == null)
                da.sockInConf = new UpdateThread.SocketInData();
            if (da.mainSettings != null) {
                prof = da.mainSettings.prof;
                gprof = da.mainSettings.gprof;
            }
            if (isStartup && da.mainSettings != null && prof != null && gprof != null) {
                indata.vehno = prof.vehno;
                indata.ip = prof.ip;
                indata.password = prof.password;
                indata.user = prof.user;
                indata.port = prof.port;
                indata.settingsversion = ""+ gprof.version;
                indata.curProfil = da.mainSettings.getActProfile();
                indata.isSecure = prof.issecure;
            }
            // A separate try, so that a failure in the vehicle-change check is logged and the two
            // merges below still run.
            try {
                if (da.sockInConfCur != null && da.sockInConfCur.vehno != null && da.sockInConfCur.vehno.length() > 0) {
                    // A vehicle change is detected only when the current config already has a
                    // non-empty vehno and the new one differs. For example, current "A" and new
                    // "B" set the sent version to "1", store version 1 in the global profile and
                    // reset the profile through vehicleChanged.
                    if (indata!=null && indata.vehno!=null && !indata.vehno.equals(da.sockInConfCur.vehno)) {
                        indata.settingsversion = "1";
                        da.mainSettings.gprof.version = 1L;
                        vehicleChanged();
                    }
                }
            } catch (Exception ex) {
                Tools.handleException(ex);
            }
            da.sockInConfCur.merge(indata);
            da.sockInConf.merge(indata);
        } catch (Exception e1) {
            Tools.handleException(e1);
        }
        finally {
            da.l.unlock();
        }
    }

    /**
     * Reached only from setSocketConfig when the vehicle number changes, so the active profile is
     * reset before the new connection settings are merged.
     */
    private void vehicleChanged() {
        da.mainSettings.resetProfil();
    }

    @Override
    public void onResume() {
        try {
            if (da != null) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Intent intent = new Intent();
                        String packageName = getPackageName();
                        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                            intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            intent.setData(Uri.parse("package:" + packageName));
                            startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    Tools.handleException(e);
                }
                if (da.dialogPermissions != null) {
                    da.dialogPermissions.refresh();
                    if (da.dialogPermissions.requestPermissionAgainOnResume)
                        da.dialogPermissions.requestPermissions();
                }
                // isForceGround is cleared again in onPause, and checkSystemServices shows its
                // alerts only while it is true. Both navigation flags are cleared because
                // returning here ends any navigation started before the pause.
                da.motionSensor.forceMotion();
                da.isForceGround = true;
                da.isInNavigation = false;
                da.startNavigation = false;
                // On the first resume after onCreate, hasPermissions is still false, so this
                // branch is skipped and checkEvents opens the login dialog itself after the
                // permission check.
                if (hasPermissions) {
                    if (da.loggedOut || da.mainSettings.prof.isUseable() == false || da.curStateEnum == Constant.CurState.vsLogout) {
                        da.dgLogin.openLoginDialog(getWindow().getDecorView(), false);
                    }
                }

                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                // Everything in this block needs the state that mainInit builds, so it is skipped
                // until initialisation has completed.
                if (da.initDone) {
                    // pState is saved in onPause and onStop and its stored data is deleted here on
                    // each resume once initialised.
                    if (da.pState != null)
                        da.pState.deleteData();
                    da.log.logDebug("lifecycle", "onResume_start");
                    // Kiosk mode pins the pager to page 102, the same page that mainInit selects
                    // and onBackPressed returns to.
                    if (da.kioskModeEnalbed()) {
                        if (mainActivity.mViewPager.getCurrentFragment() != 102) {
                            mainActivity.mViewPager.setCurrentItem(102);
                        }
                    }
                    logData(true,"onResume", Logging.LogPrior.IMPORTAND);

                    // A one-shot request: a SocketInData with only doReconnect set is merged
                    // through setSocketConfig, and the flag is cleared so the next resume does not
                    // reconnect again.
                    if (da.doReconnectAtResume) {
                        UpdateThread.SocketInData inData=new UpdateThread.SocketInData();
                        inData.doReconnect=true;
                        setSocketConfig(inData,true);
                        da.doReconnectAtResume=false;
                    }

                    // onTimer restarts the IOIO helper when helperstartdelay equals 10. Putting a
                    // counter above 14 back to 0 while the box is disconnected schedules another
                    // restart ten ticks later; for example, 30 becomes 0 and the restart runs on
                    // the tenth following tick.
                    if ( da.devices.iobox.IsConnected() == false) {
                        if (da.helperstartdelay > 14)
                               da.helperstartdelay = 0;
                    }
                    mIsStarting = false;
                    da.log.logDebug("lifecycle", "onResume_stop");
                }
            }
            try {
                if (mySensors.size() > 0) {
                    // Only the first orientation sensor is used, and onPause unregisters it.
                    mySensorManager.registerListener(mySensorEventListener, mySensors.get(0), SensorManager.SENSOR_DELAY_NORMAL);
                }
            } catch (Exception e) {
            }
            super.onResume();
        } catch (Exception e1) {
            Tools.handleException(e1);
        }
    }



    @Override
    public void onStart() {
		try {
			da.log.logDebug("lifecycle", "onStart_start");
			super.onStart();

			da.log.logDebug("lifecycle", "onStart_end");
		} catch (Exception e) {
			e.printStackTrace();
		}

		
	}

    @Override
    public void onDestroy() {
        try {
            da.log.logDebug("lifecycle", "onDestroy_start");
            logData(true, "onDestroy", Logging.LogPrior.IMPORTAND);
            da.remoteDisplay.setEnabled(false, false);
            da.log.logDebug("lifecycle", "onDestroy_end");
            removeAllReceivers();
            da.mNotificationManager.cancelAll();
            DummyService.stopService();
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
	@Override
	public boolean isFinishing() {
		return super.isFinishing();
	}

    @Override
    public void onStop() {
        try {
            da.log.logDebug("lifecycle", "onStop_start;");
            if (da.pState != null)
                da.pState.saveData();
            da.log.logDebug("lifecycle", "onStop_isFinishing=" + this.isFinishing());
            logData(true, "onStop_isFinishing=" + this.isFinishing(), Logging.LogPrior.IMPORTAND);
            if (da.dgLogin != null) {
                if (da.dgLogin.isForceGround()) {
                    da.dgLogin.close();
                    da.loggedOut = true;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            da.log.logDebug("lifecycle", "onStop_end");
            super.onStop();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }



    @Override
	public void onRestart() {
		try {
			da.log.logDebug("lifecycle", "onRestart_start");
		super.onRestart();
		logData(true, "onRestart", Logging.LogPrior.ALLWAYS);
		da.log.logDebug("lifecycle", "onRestart_stop");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

    /**
     * Raises mIsStarting before launching, so the onPause that follows skips the launcher reset;
     * onResume clears the flag again.
     */
    public void startActivityWithoutLanucherCheck(Intent intent) {
        mIsStarting = true;
        super.startActivity(intent);
    }
	
	@Override
	protected void onPause() {
		try {
            da.isForceGround = false;
            if (da.pState != null)
                da.pState.saveData();
            da.log.logDebug("lifecycle", "onPause_start");
            logData(true, "onPause_isFinishing=" + this.isFinishing(), Logging.LogPrior.IMPORTAND);
			super.onPause();

            if (!mIsStarting && !da.kioskModeEnalbed() && Tools.isMyLauncherDefault())
                Tools.resetPreferedLauncher(mainActivity);

            if (da.startNavigation) {
                da.startNavigation=false;
                da.isInNavigation=true;
            }

            try {
                    mySensorManager.unregisterListener(mySensorEventListener);
            }
            catch (Exception e) {
            }
			da.log.logDebug("lifecycle", "onPause_end");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

    /**
     * Builds the pager adapter and pager and stores them in the static fields used everywhere
     * else. Only onPageSelected has logic; the other two callbacks are empty.
     */
    private void loadPageViewer() {
        try {
            mSectionsPagerAdapter = new MyViewPager.SectionsPagerAdapter(getSupportFragmentManager());
            mViewPager = (MyViewPager) findViewById(R.id.pager);
            mViewPager.setAdapter(mSectionsPagerAdapter);
            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int arg0) {

                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {

                }

                @Override
                public void onPageSelected(int pos) {
                    // Selections are ignored while checkPointerMid reports false or
                    // disableOnPageChange is set, so none of the side effects below run in those
                    // cases.
                    try {
                        if (!mViewPager.checkPointerMid())
                            return;
                        if (mViewPager.disableOnPageChange)
                            return;
                        int frag = mViewPager.getCurrentFragment();
                        try {
                            // Every accepted page change drops the pending camera picture URI.
                            da.lastCameraPictureUri = null;
                        } catch (Exception e) {
                            Tools.handleException(e);
                        }

                        // Opening page 101 requests the form list from the server each time it is
                        // shown.
                        if (frag == 101) {
                            da.sMessages.sendRequestForms();
                        }


                        // Moving from page 101 to 102 saves the form data on a new thread, off the
                        // UI thread. oldFragment still holds the previous page at this point
                        // because it is updated further down.
                        if (frag == 102 && mainActivity.oldFragment == 101) {
                            try {
                                Runnable r = new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                             da.fm.saveData();
                                        } catch (Exception e) {
                                            Tools.handleException(e);
                                        }
                                    }
                                };
                                Thread thread = new Thread(r);
                                thread.start();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        // With curState 0, page 101 is not allowed and the pager is sent to 102.
                        // That call fires onPageSelected again, this time with page 102.
                        if (da.curState==0 && frag==101) {
                            mViewPager.setCurrentItem(102);
                        }

                        da.countDebug = 0;
                        mainActivity.oldFragment = frag;
                        // Page 104 needs a default pump form. Its id is handed to
                        // PumpTicketFragment, and without a form the pager falls back to 102.
                        if (frag==104) {
                            Formulars.Form f = da.fm.getDefaultPumpForm();
                            if (f!=null) {
                                PumpTicket.PumpTicketFragment.setID(f.id);
                            }
                            else
                                mViewPager.setCurrentItem(102);
                        }

                        // The adapter is notified on every accepted selection, so the fragment
                        // list can change after a page switch.
                        mSectionsPagerAdapter.notifyDataSetChanged();
                    } catch (Exception ex) {
                        Tools.handleException(ex);
                    }

                }

            });
        } catch (Exception ve) {
            Tools.handleException(ve);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        hasPermissions=false;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main);
		mainActivity = this;
        if (da == null) {
            da = new MainData();
            da.baseInit();
        }
        // KeyboardUtil is attached to the window only when Tools.isTomTomPlay() is true.
        if (Tools.isTomTomPlay()) {
            new Tools.KeyboardUtil(getWindow(), getWindow().getDecorView());
        }
        try {

            // The orientation sensor list is kept for onResume. If the lookup fails, both fields
            // stay null, and onResume's registration sits in a try whose exceptions are swallowed.
            mySensorManager = ((SensorManager)getSystemService(Context.SENSOR_SERVICE));
            mySensors = mySensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
        }
        catch (Exception e) {

        }
        da.initDone=false;
    }

    /**
     * The first time (initDone false) it starts DummyService, as a foreground service on O and
     * later, and calls da.init. The remaining steps run on every call: they rebuild the pager on
     * page 102, create a new TomTomApi, apply fullscreen, battery, buttons and language, reset the
     * activity time and clear the external cache.
     */
    public void mainInit() {
        if (!da.initDone) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, DummyService.class));
            } else {
                startService(new Intent(this, DummyService.class));
            }
            da.init();
        }
        loadPageViewer();
        mViewPager.setCurrentItem(102);
        da.tomtom = new TomTomApi();
        da.tomtom.init();

        Tools.toggleFullscreen(da.mainSettings.gprof.fullscreen);
        da.refreshBatteryIntent();
        updateButtonState();
        setLanguage();
        // lastActiveTime restarts here, so checkLogoutState measures the auto-logoff period from
        // initialisation.
        da.lastActiveTime = Tools.MyDate.now();
        Tools.DeleteExternalCache();
        // When the profile is not usable and Tools.isTomTom() is true, kiosk mode is switched on,
        // saved and read back, so the loaded settings contain the change.
        if (!da.mainSettings.prof.isUseable() && Tools.isTomTom()) {//bei tomtom Automatisch auf Kioskmode umstellen
            da.mainSettings.gprof.kioskmode = true;
            da.mainSettings.saveSettings();
            da.mainSettings.loadSettings();
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                final Method disableDeathOnFileUriExposureMethod;
                try {
                    disableDeathOnFileUriExposureMethod = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    disableDeathOnFileUriExposureMethod.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        } catch (Exception e) {
        }
        mainActivity.logData(true, "mainInitDone", Logging.LogPrior.ALLWAYS);
    }

    /**
     * When the profile language is not the device setting, forces a Locale built from its short
     * name onto the app resources. It then recomputes the vehicle state text and sets the adapter
     * on the pager again, keeping the current page, so the pages rebuild with the new strings. The
     * remote display init is reset in every case.
     */
    public void setLanguage() {
        try {
            if (da.mainSettings != null && da.mainSettings.gprof != null) {
                if (da.mainSettings.prof.language != Constant.Language.device) {
                    Locale locale = new Locale(da.mainSettings.prof.language.shortname);
                    Resources resources = mainActivity.getResources();
                    Configuration configuration = resources.getConfiguration();
                    configuration.locale = locale;
                    resources.updateConfiguration(configuration, null);
                    da.vehState = Tools.getVehStateLongString(da.curLongstate);
                    if (mViewPager != null) {
                        int frag = mViewPager.getCurrentFragment();
                        mViewPager.setAdapter(mSectionsPagerAdapter);
                        mViewPager.checkPointerMid();
                        mViewPager.setCurrentItem(frag);
                    }
                }
            }
            da.remoteDisplay.resetInit();
        } catch (Exception ex) {
            Tools.handleException(ex);
        }

    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            if (newConfig == null)
                newConfig = mainActivity.getResources().getConfiguration();
            super.onConfigurationChanged(newConfig);
            getBaseContext().getResources().updateConfiguration(newConfig,
                    getBaseContext().getResources().getDisplayMetrics());
            setLanguage();
            ArrayList<Button> buttons = new ArrayList<Button>();
            Button b0 = (Button) findViewById(R.id.btDrive);
            Button b1 = (Button) findViewById(R.id.btDriveEnd);
            Button b2 = (Button) findViewById(R.id.bacceptorder);
            Button b3 = (Button) findViewById(R.id.btWork);
            Button b4 = (Button) findViewById(R.id.btWorkEnd);
            buttons.add(b0);
            buttons.add(b1);
            buttons.add(b2);
            buttons.add(b3);
            buttons.add(b4);
            for (Button b : buttons) {
                if (b == null) continue;
                b.setTextAppearance(this, R.style.button_status);
            }
            updateButtonState();
            com.selnerix.fragments.Status.StatusFragment.updateTaskList();
        } catch (Exception x) {
            Tools.handleException(x);
        }
    }

    /**
     * Records the receiver once in `receivers` and registers it with flags on O and later. Older
     * versions go through the two-argument overload, whose contains check prevents a second list
     * entry. Returns registerReceiver's result (the current sticky broadcast, if any), or null
     * when registration throws.
     */
    public Intent addReceiver(BroadcastReceiver br, IntentFilter intfilt, int flags) {
        try {
            if (br != null) {
                if (!receivers.contains(br))
                    receivers.add(br);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return registerReceiver(br, intfilt, flags);
            } else {
                return addReceiver(br, intfilt);
            }
        } catch (Exception ex) {
            Tools.handleException(ex);
        }
        return null;
    }
    /**
     * Same bookkeeping as the flagged overload, without flags. Null receivers are still passed to
     * registerReceiver, which can then return a sticky broadcast without registering anything.
     */
    public Intent addReceiver(BroadcastReceiver br, IntentFilter intfilt) {
        try {
            if (br != null) {
                if (!receivers.contains(br))
                    receivers.add(br);
            }
            return registerReceiver(br, intfilt);
        } catch (Exception ex) {
            Tools.handleException(ex);
        }

        return null;
    }
    /**
     * A non-null receiver that was never tracked is skipped without unregistering. A tracked one
     * is unregistered through mainActivity and removed from the list.
     */
    private void removeReceiver(BroadcastReceiver br) {
        try {
            if (br != null) {
                if (!receivers.contains(br))
                    return;
            }
            mainActivity.unregisterReceiver(br);
            receivers.remove(br);
        } catch (Exception ex) {
            Tools.handleException(ex);
        }

    }

    /**
     * Unregisters and removes entries from the front until the list is empty; onDestroy calls it.
     */
    private void removeAllReceivers() {
        while (receivers.size() >= 1) {
            unregisterReceiver(receivers.get(0));
            receivers.remove(0);
        }
    }



    /**
     * Required by the Sygic resolver interface and left empty here.
     */
    @Override
    public void setTabsState(boolean enabled) {

    }



    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            String message = "";
            switch (requestCode) {
                case 5566:
                    // When the camera result carries no "data" thumbnail, an empty mail message is
                    // sent; otherwise the thumbnail bitmap is sent as a photo.
                    if (resultCode == Activity.RESULT_OK)  {
                        if (data==null || data.getExtras()==null || data.getExtras().get("data") == null) {
                            da.sMessages.sendMailMessage("");
                        }
                        else {
                            Bitmap mybitmap = (Bitmap) data.getExtras().get("data");
                            da.sMessages.sendPhoto(mybitmap);
                        }

                    }
                    // A remembered picture URI whose file does not exist is dropped after each
                    // camera result, whether or not it succeeded.
                    if (da.lastCameraPictureUri!=null && da.lastCameraPictureUri.getPath().length()>0)
                        if (new File(da.lastCameraPictureUri.getPath()).exists()==false)
                            da.lastCameraPictureUri=null;
                    break;
                case DialogDelTicket.REQUEST_TICKET_PHOTO:
                    if (resultCode == Activity.RESULT_OK) {

                        // Without an open delivery ticket dialog the case breaks at once, which
                        // also skips the URI check and keeps lastTicketID.
                        if (DialogDelTicket.delDialog == null) {
                            break;
                        }
                        String notice = "";
                        // The ticket id prefixes the mail text; for example, "T7" gives the notice
                        // "T7 ". When no photo came back, the ticket id and a millisecond
                        // timestamp travel as extra data with the message.
                        if (da.lastTicketID.length() > 0)
                            notice += da.lastTicketID + " ";
                        if (data==null || data.getExtras()==null || data.getExtras().get("data") == null) {
                            ServerCom.ExtraData extra=new ServerCom.ExtraData();
                            extra.setValue("ticket", da.lastTicketID);
                            extra.setValue("timestamp", System.currentTimeMillis());
                            da.sMessages.sendMailMessage(notice, extra);
                        }

                        else {
                            Bitmap mybitmap = (Bitmap) data.getExtras().get("data");
                            da.sMessages.sendPhoto(mybitmap);
                        }

                    }
                    if (da.lastCameraPictureUri!=null && da.lastCameraPictureUri.getPath().length()>0)
                        if (new File(da.lastCameraPictureUri.getPath()).exists()==false)
                            da.lastCameraPictureUri=null;
                    // lastTicketID is cleared after every ticket photo result, so the next photo
                    // is not tied to an old ticket.
                    da.lastTicketID = "";
                    break;
                // Only logs how the package (un)install screen ended; RESULT_FIRST_USER is treated
                // as a failed install.
                case 5568:
                    if (resultCode == Activity.RESULT_OK)
                        message = "onActivityResult: user accepted the (un)install";
                    else if (resultCode == Activity.RESULT_CANCELED)
                        message = "onActivityResult: user canceled the (un)install";
                    else if (resultCode == Activity.RESULT_FIRST_USER)
                        message = "onActivityResult: failed to (un)install";
                    if (message.length() > 0)
                        mainActivity.logData(true, message, Logging.LogPrior.ALLWAYS);
                    break;
                // All five scanner codes pass the SCAN_RESULT string, together with the code, to
                // handleQrCode only on RESULT_OK.
                case 5569:
                case 5570:
                case 5571:
                case 5573:
                case 5575:
                    if (resultCode == RESULT_OK) {
                        String contents = data.getStringExtra("SCAN_RESULT");
                        handleQrCode(contents,requestCode);
                    }
                   break;

                default:
                    break;
            }

        } catch (Exception e) {
            Tools.handleException(e);
        }
    }


    /**
     * Dispatches a scanned string by request code. 5569 and 5570 check it against
     * da.barcodeSelectedForm and show a result dialog, 5571 reads settings from it, and 5573 and
     * 5575 forward it to the open dump-bin or delivery-ticket dialog when one exists. Other codes
     * do nothing.
     */
    public void handleQrCode(String contents, int requestCode) {

        switch (requestCode) {
            case 5569:
            case 5570:
                boolean concMode= (5570==requestCode);
                mainActivity.logData(true, "Barcodescan:" + contents, Logging.LogPrior.ALLWAYS);
                // Without a selected form the scan is only logged: no dialog is shown and no event
                // is sent.
                if (da.barcodeSelectedForm == null)
                    return;
                boolean hasError = false;
                String msg = "";
                if (concMode) {
                    boolean success = false;
                    if (da.barcodeSelectedForm != null && da.barcodeSelectedForm.concs != null) {
                        // The scan is split on '§' and its first field is compared with each
                        // ConcTicket's DtBarcode. Each match sets PumpQty to MaxPumpQty, sends the
                        // change, refreshes the list and adds a found line, so several tickets
                        // with the same barcode are all updated.
                        String visuBarcode[] = contents.split("\u00a7");
                        for (PumpTicket.ConcTicket ti : da.barcodeSelectedForm.concs.getConcTicketValues()) {
                            if (ti.DtBarcode.equals(visuBarcode[0])) {
                                success = true;
                                ti.PumpQty = ti.MaxPumpQty;
                                da.sMessages.sendTicketChange(da.barcodeSelectedForm, ti);
                                PumpTicket.PumpTicketFragment.refreshConcTicketList(da.barcodeSelectedForm.id);
                                msg += mainActivity.getString(R.string.foundconcticket, Tools.formatDoubleDec(ti.PumpQty, 2) + "m\u00b3\n" + ti.Caption);
                            }
                        }
                        // With no match and at least five fields, for example "X§a§b§c§d", a
                        // ticket is created from the fields and the same matching loop runs again.
                        // It then adds a "new ticket" line instead.
                        if (!success && visuBarcode.length >= 5) {
                            da.barcodeSelectedForm.concs.addConcTicketFromBarcode(visuBarcode);
                            for (PumpTicket.ConcTicket ti : da.barcodeSelectedForm.concs.getConcTicketValues()) {
                                if (ti.DtBarcode.equals(visuBarcode[0])) {
                                    success = true;
                                    ti.PumpQty = ti.MaxPumpQty;
                                    da.sMessages.sendTicketChange(da.barcodeSelectedForm, ti);
                                    PumpTicket.PumpTicketFragment.refreshConcTicketList(da.barcodeSelectedForm.id);
                                    msg += mainActivity.getString(R.string.newconcticket, Tools.formatDoubleDec(ti.PumpQty, 2) + "m\u00b3\n" + ti.Caption);
                                }
                            }
                        }
                    }
                    if (!success) {
                        msg += mainActivity.getString(R.string.qrcodenotmatch);
                        hasError = true;
                    }
                } else {
                    // Outside concMode the scan must equal the form's order barcode. A mismatching
                    // "geo:lat,lon,maxDist" scan still passes when the current position is closer
                    // than maxDist. For example, "geo:48.1,11.5,200" at 150 m passes and shows
                    // "150 m", while at 1500 m it fails and shows "1.5 km". With fewer than three
                    // parts the mismatch error stays.
                    if (!Tools.isEmpty(da.barcodeSelectedForm.orderBarcode)) {
                        hasError = !Tools.isQRStringEquals(contents, da.barcodeSelectedForm.orderBarcode);
                        boolean checkGPS = hasError;
                        if (checkGPS && contents.startsWith("geo:") && da.actLocation != null) {
                            String geo = contents.substring(4);
                            String split[] = geo.split(",");
                            double maxDist = 0;
                            if (split.length >= 3) {
                                double lat = Tools.tryDoubleParse(split[0]);
                                double lon = Tools.tryDoubleParse(split[1]);
                                maxDist = Tools.tryDoubleParse(split[2]);
                                double dist = Tools.distFrom(lat, lon, da.actLocation.getLatitude(), da.actLocation.getLongitude());
                                hasError = !(dist < maxDist);
                                msg += mainActivity.getString(R.string.distance, (dist > 1000 ? Tools.formatDoubleDec(dist / 1000, 1) + " km" : Tools.formatDoubleDec(dist, 0) + " m")) + "\r\n";
                            }
                        }
                        msg += mainActivity.getString(!hasError ? R.string.qrcodematch : R.string.qrcodenotmatch);
                        if (da.debugMode) {
                            msg += "\r\nExpect: " + da.barcodeSelectedForm.orderBarcode;
                            msg += "\r\nScanned: "+contents;
                        }
                        // orderBarcodeStatus becomes 1 only on a match; a failed scan leaves the
                        // earlier status in place.
                        if (hasError == false) {
                            da.barcodeSelectedForm.orderBarcodeStatus = 1;
                        }
                    } else {
                        hasError = true;
                    }
                }
                // A non-cancelable result dialog shows the message with a green or red icon, and
                // its OK button only closes it.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                LayoutInflater inflater = getLayoutInflater();
                final View dialogView = inflater.inflate(R.layout.dialog_qrresult, null);
                alertDialog.setView(dialogView);
                ((TextView) dialogView.findViewById(R.id.tvMessage)).setText(msg);
                ((ImageView) dialogView.findViewById(R.id.ivIcon)).setImageResource((hasError ? R.drawable.ic_clear_red_24dp : R.drawable.ic_done_green_24dp));
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                // Only a successful scan stores the form id under "scannedticket" in da.extra.
                if (!hasError) {
                    da.extra.setValue("scannedticket", da.barcodeSelectedForm.id);
                }
                // On failure a Retry button starts the same scan type again for the same form.
                if (hasError) {
                    alertDialog.setNegativeButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                QRCode.requestQr(requestCode, da.barcodeSelectedForm);
                            } catch (Exception ex) {
                                Tools.handleException(ex);
                            }
                        }
                    });
                }
                // Every scan in these two modes, matching or not, is stored under "qrcode" and
                // reported with the qrcode state event before the dialog appears.
                da.extra.setValue("qrcode",contents);
                da.sMessages.sendStateMessage(Constant.EventId.qrcode);

                AlertDialog dialog = alertDialog.create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });

                dialog.show();
                Tools.setDefaultDialogStyle(dialog);
                break;
            case 5571:
                // Request code 5571 treats the scanned text as settings and passes it to
                // readQRCodeSettings.
                da.mainSettings.readQRCodeSettings(contents);
                break;
            case 5573:
                if (da.dialogDumpBin != null)
                    da.dialogDumpBin.handleQRCode(contents);
                break;
            case 5575:
                if (da.lastDelticketDialog != null)
                    da.lastDelticketDialog.handleQRCode(contents);
                break;


        }
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        try {
            super.onWindowFocusChanged(hasFocus);
            if (hasFocus  || da.kioskModeEnalbed()==false) {
                return;
            }
            windowCloseHandler.post(windowCloserRunnable);
        } catch (Exception ex) {
            Tools.handleException(ex);
        }
    }

	/**
	 * Created during construction, so it posts to the thread that creates the activity, normally
	 * the main thread.
	 */
	private Handler windowCloseHandler = new Handler();

	/**
	 * Looks at the first running app process and toggles the recents screen when that process's
	 * importance reason is the system UI RecentsActivity, so recents does not stay open over the
	 * kiosk.
	 */
	private Runnable windowCloserRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
				ActivityManager.RunningAppProcessInfo foregroundApp = am.getRunningAppProcesses().get(0);
				ComponentName cn = foregroundApp.importanceReasonComponent;
				if (cn != null && cn.getClassName().equals("com.android.systemui.recent.RecentsActivity")) {
					Tools.toggleRecents();
				}

			} catch (Exception e) {
				Tools.handleException(e);
			}

		}
	};


    /**
     * The last state ButPress handled. While it is vsUndef, the first call adopts the pressed
     * state and then returns as a repeat. For example, a first press of vsDrive stores vsDrive and
     * changes nothing else.
     */
    Constant.CurState lastBtState = Constant.CurState.vsUndef;
    /**
     * Convenience overload that stamps the press with the current time.
     */
    public void ButPress(Constant.CurState act, Button b, boolean selectMan) {
        ButPress(act, b, selectMan, Tools.MyDate.now());
    }
    /**
     * Applies a status button press. It stamps the state's switch date, writes the default time
     * resources of the active task and, while offline, moves the local state itself. Pressing the
     * same state as last time does nothing.
     */
    public void ButPress(Constant.CurState act, Button b, boolean selectMan, Tools.MyDate now) {
        boolean isServerButton = false;
        // vsUndef means the current state, which is rebuilt from da.curState.
        if (act == Constant.CurState.vsUndef)
            act = Constant.CurState.getTypeValue(da.curState);
        if (lastBtState == Constant.CurState.vsUndef)
            lastBtState = act;
        boolean sameStateAgain = lastBtState == act;
        if (sameStateAgain)
           return;
        if (da.stateSwitchDates[act.state].getYear() > 2000)
            return;
        Tools.ServerTask tt = da.getActTask();
        // Only discharge or other tasks with a positive task number get their default time
        // resources written; both flags are computed once before the switch.
        boolean isRealTask = (tt != null &&  ( tt.tasktype == Constant.DitaskType.ttDisc.state || tt.tasktype == Constant.DitaskType.ttOther.state) && tt.taskno > 0);
        boolean isRealOTask = isRealTask && act==Constant.CurState.vsWork;
        // Work end while the work state's date still reports a year below 100 counts as a server
        // button, and then its own switch date is not overwritten.
        if (act == Constant.CurState.vsWorkEnd && da.stateSwitchDates[Constant.CurState.vsWork.state].getYear() < 100)
            isServerButton = true;
        if (!isServerButton)
            da.stateSwitchDates[act.state] = now;
        // The button shows the stored time only when there is a non-empty active task.
        if (b != null && tt != null && !tt.isEmptyTask()) {
            Tools.setButtonTime(b, da.stateSwitchDates[act.state], 15624960);
        }
        switch (act) {
            case vsDrive:
                if (isRealTask)
                    da.fm.setDefaultTimeRes("deviceDrive", false, tt.orderno, tt.taskno);
                break;
            case vsDriveEnd:
                if (isRealTask)
                    da.fm.setDefaultTimeRes("deviceSitearrival", false, tt.orderno, tt.taskno);
                break;
            case vsWork:
                // Starting work fills a missing drive-end date with now, so the arrival time is
                // not left blank when drive end was skipped.
                if (da.stateSwitchDates[Constant.CurState.vsDriveEnd.state].getYear() < 100) {
                    da.stateSwitchDates[Constant.CurState.vsDriveEnd.state]=new Tools.MyDate(System.currentTimeMillis());
                }
                if (isRealTask) {
                    da.fm.setDefaultTimeRes("deviceSitearrival", false, tt.orderno, tt.taskno);
                    da.fm.setDefaultTimeRes("deviceDischstart", false, tt.orderno, tt.taskno);
                    // With a pump quantity, the pump start is set and any pump end is cleared, so
                    // an earlier pump end does not survive a new work start.
                    if (tt.pumpQ > 0) {
                        da.fm.setDefaultTimeRes("devicePumpstart", false, tt.orderno, tt.taskno);
                        da.fm.resetDefaultRes("devicePumpend", tt.orderno, tt.taskno);
                    }
                }
                // Starting work on a real task also records a valid air temperature, with one
                // decimal, both as a form resource and as "airtempdisc" extra data.
                if (isRealOTask && da.mDat.airTempOk()) {
                    Formulars.Resource res = new Formulars.Resource("deviceairTemperatureDischarge", Tools.formatDoubleDec(da.mDat.airTemp,1));
                    da.fm.setDefaultRes(res);
                    da.extra.setValue("airtempdisc", da.mDat.airTemp);
                }

                break;
            case vsWorkEnd:
                if (isRealTask) {
                    // The discharge end is written only when a discharge start resource already
                    // exists for this order and task.
                    if (da.fm.getDefaultRes("deviceDischstart", tt.orderno, tt.taskno) != null) {
                        da.fm.setDefaultTimeRes("deviceDischend", false, tt.orderno, tt.taskno);
                    }
                    if (tt.pumpQ > 0) {
                        da.fm.setDefaultTimeRes("devicePumpend", false, tt.orderno, tt.taskno);
                    }
                }
                break;
            default:
                break;
        }

        // While not connected the state is applied locally instead of waiting for the server.
        // Drive end on a first task that is not at the plant records the current location as its
        // target position, and the buttons are redrawn.
        if (da.conState != Constant.ConnectionState.connected) {
            da.curStateEnum = act;
            da.curState = act.state;
            if (act==Constant.CurState.vsDriveEnd && da.tasks!=null && da.tasks.size()>0 && da.tasks.get(0) != null) {
                if (da.tasks.get(0).postype!=Constant.DitaskPostype.ptPlant.v)
                    da.tasks.get(0).tgps=new Tools.LatLonTarget(da.actLocation);
            }
            updateButtonState();

        }
        lastBtState = act;
    }

    /**
     * Returns the stored impulse count only when the first task is a discharge task away from the
     * plant. In any other case the counter is set to 0 and 0 is returned, so counting starts from
     * zero on the next project.
     */
    public int getImpulseAtProject() {
        boolean startDisc = false;
        if (da.tasks.size() >= 1 && da.tasks.get(0) != null) {
            if (da.tasks.get(0).postype!=Constant.DitaskPostype.ptPlant.v && da.tasks.get(0).tasktype== Constant.DitaskType.ttDisc.state)
                startDisc=true;
        }

        if (startDisc)
            return da.impulseAtProject1;
        da.impulseAtProject1=0;
        return 0;
    }

    int maxsize = 66600;
    String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUFVXYZ0123456789";
    public int PERMISSION_ALL = 1;



    /**
     * Prints the logo as a test page. The logo is decoded unscaled and its width is stretched to
     * the printable width while its height is kept. For example, borders 10 and 570 with a 400 px
     * logo give a ratio of 1.4 and a width of 560. The result is converted to black and white and
     * passed to startPrinting.
     */
    public void doTestPrint(SettingsManager.GlobalProfil gp) {
        Bitmap mybitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        mybitmap = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.simmalogo, options);
        double ratio = 1.0D * (gp.printerRightBorder - gp.printerLeftBorder) / mybitmap.getWidth();
        int newWidth = (int) (ratio * mybitmap.getWidth());
        int newHeight = mybitmap.getHeight();
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(mybitmap, newWidth, newHeight, true);
        resizedBitmap = Tools.createBlackAndWhite(resizedBitmap);
        startPrinting(resizedBitmap,gp);
    }

    /**
     * Redraws the buttons on the window's decor view.
     */
    public void updateButtonState() {
        updateButtonState(mainActivity.getWindow().getDecorView());
    }

    /**
     * Updates the logout and exit buttons, the task layout and the four status buttons from da,
     * and may open the login dialog. Returns early when any of the four status buttons is missing
     * from the view.
     */
    public void updateButtonState(View view) {
        if (view == null)
            return;
        try {
            Button logoutexit = (Button) view.findViewById(R.id.bLoginExit);
            if (logoutexit != null) {
                // The exit button is shown only outside kiosk mode while the state is logout.
                if (da.kioskModeEnalbed() == false && da.curStateEnum == Constant.CurState.vsLogout)
                    logoutexit.setVisibility(View.VISIBLE);
                else
                    logoutexit.setVisibility(View.GONE);
            }

            // From server version 2.1 the task list is hidden in state 0, and state 0 opens the
            // login dialog unless it is already in the foreground. A dialog open only for a driver
            // change is closed and opened again as a normal login.
            if (da.serverVersion>=2.1) {
                if (view.findViewById(R.id.layoutTasks) != null) {
                    view.findViewById(R.id.layoutTasks).setVisibility(da.curState == 0 ? View.INVISIBLE : View.VISIBLE);
                }
                if (da.dgLogin.isForceGround()==false || da.dgLogin.onlyDriverChange) {
                    if (da.curState == 0) {
                        if (da.dgLogin.onlyDriverChange)
                            da.dgLogin.close();
                        da.dgLogin.openLoginDialog(view,false);
                    }
                }
            }
            if (view.findViewById(R.id.btLogout)!=null) {
                Button btnb = ((Button) view.findViewById(R.id.btLogout));
                int pic=R.drawable.ic_highlight_off_white_24dp;
                int back=0;
                int text=R.string.logout;
                // changeDriver sets its own icon and text and then falls through, so it gets the
                // same blue background as logout and driverLogout. States not listed get text and
                // icon 0 and no background.
                switch (da.getLogoutState()) {
                    case changeDriver:
                        pic=R.drawable.ic_people_white_24dp;
                        text=R.string.changedriver;
                    case logout:
                    case driverLogout:
                        back=R.drawable.button_blue;
                        break;
                    case locked:
                        back=R.drawable.button_red;
                        break;
                    default:
                        text=0;
                        pic=0;
                        break;
                }
                btnb.setText(text);
                btnb.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(mainActivity, pic), null, null);
                btnb.setBackgroundResource(back);
            }
            Button bstat0 = (Button) view.findViewById(R.id.btWork);
            Button bstat1 = (Button) view.findViewById(R.id.btWorkEnd);
            Button bstat2 = (Button) view.findViewById(R.id.btDrive);
            Button bstat3 = (Button) view.findViewById(R.id.btDriveEnd);
            if (bstat0 == null || bstat1 == null || bstat2 == null || bstat3 == null)
                return;
             ArrayList<Button> stateButtons = new ArrayList<Button>();
                da.l.lock();
                try {

                    // Under da.l, btWork is left enabled and linked to the status bar only when a
                    // batch form exists and the visu has no error. Otherwise it joins the list of
                    // buttons below and the link is cleared.
                    if (da.hasBatchForm() && da.visuHasError == false) {//Buttons freigeben
                        da.sBar.bLink = bstat0;
                        bstat0.setEnabled(true);
                    } else {
                        stateButtons.add(bstat0);
                        da.sBar.bLink = null;
                    }
                }
                finally {
                    da.l.unlock();
                }

                stateButtons.add(bstat1);
                stateButtons.add(bstat2);
                stateButtons.add(bstat3);
                int iButton = 0;
                // Without btWork, the list starts at the work-end state (2).
                int firstState = stateButtons.contains(bstat0) ? 1 : 2;
                boolean allButtonNotNull = true;
                for (final Button b : stateButtons) {
                    if (b == null) {
                        allButtonNotNull = false;
                    } else {
                        b.setEnabled(true); // all buttons always enabled
                        b.setBackgroundResource(R.drawable.button_blue);
                        Tools.ServerTask tt = da.getCurrentTask();
                        if (tt != null && !tt.isEmptyTask()) {
                            // Button times come from stateSwitchDates at list position + the
                            // first state. With no current task, a Date(0) is shown instead.
                            Tools.setButtonTime(stateButtons.get(iButton), da.stateSwitchDates[iButton + firstState], -1);
                        } else
                            Tools.setButtonTime(stateButtons.get(iButton), new Date(0), -1);
                    }
                    iButton++;
                }
                Button b;
                // the button of the current state is shown green
                if (allButtonNotNull) {
                    switch (da.curState) {
                        case 1:
                            b = bstat0;
                            break;
                        case 2:
                            b = bstat1;
                            break;
                        case 3:
                            b = bstat2;
                            break;
                        case 4:
                            b = bstat3;
                            break;
                        default:
                            b = null;
                            break;

                    }
                    if (b!=null) {

                        // The current state's button turns green, except for work end, which turns
                        // green only when lastButtonState plus one equals curLongstate. The green
                        // button is disabled unless the state is drive end or a batch form exists.
                        if (da.curState != Constant.CurState.vsWorkEnd.state || da.lastButtonState + 1 == da.curLongstate) {
                            b.setBackgroundResource(R.drawable.button_green);
                            boolean succEnabled = da.curState == Constant.CurState.vsDriveEnd.state || da.hasBatchForm();
                            if (!succEnabled)
                                b.setEnabled(false);
                        }
                    }
                }

        // A batch form with a visu error paints btWork red last, over the blue or green set above.
        if (da.hasBatchForm() && da.visuHasError)
            bstat0.setBackgroundResource(R.drawable.button_red);

    }
        catch (Exception ex) {
            Tools.handleException(ex);
    }
}


    /**
     * Ignores a repeated state. Any change to a non-connected state switches off delivery ticket
     * mode and runs serverDisconnected before the new state is stored, so that cleanup still sees
     * the old state.
     */
    public void setConnState(final Constant.ConnectionState c) {
        try {
            if (c==da.conState)
                return;
            if (c != Constant.ConnectionState.connected) {
                da.mainSettings.prof.delTicketMode = false;
                serverDisconnected();

            }
            da.conState = c;
        } catch (Exception e) {
            Tools.handleException(e);
        }

    }

    /**
     * Load-ready is allowed only while the long vehicle state is vsfree.
     */
    public boolean isLoadReadyAllowed() {
        return da.curLongstate== Constant.VehLongState.vsfree.state;
    }



    /**
     * Shows a non-cancelable alert whose OK opens the location settings; debug mode adds a Cancel
     * button and makes it cancelable. The dialog and its type are stored in da so that
     * checkSystemServices can close it when GPS returns, and dismissing it resets both. The
     * airplane, no-GPRS and no-charging alerts below follow the same pattern.
     */
    private void showAlertMessageNoGps() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.nogps))
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {
                                    try {
                                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    } catch (Exception e) {
                                        Tools.handleException(e);
                                    }

                                }
                            });
            if (da.debugMode) {
                builder.setCancelable(true).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                    }
                });
            }

            AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    try {
                        da.curAlertMessageType = Constant.AlertMessageType.none;
                        da.curAlertMessage = null;
                    } catch (Exception e) {
                        Tools.handleException(e);
                    }

                }
            });
            dialog.show();
            Tools.setDefaultDialogStyle(dialog);
            da.curAlertMessageType = Constant.AlertMessageType.nogps;
            da.curAlertMessage = dialog;
        } catch (Exception e) {
            Tools.handleException(e);
        }

    }
    /**
     * Same stored-alert pattern, with OK opening the airplane mode settings.
     */
    private void showAirPlaneMessage() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.alertairplane))
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {
                                    try {
                                        startActivity(new Intent(android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS));
                                    } catch (Exception e) {
                                        Tools.handleException(e);
                                    }

                                }
                            });

            AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    try {
                        da.curAlertMessageType = Constant.AlertMessageType.none;
                        da.curAlertMessage = null;
                    } catch (Exception e) {
                        Tools.handleException(e);
                    }

                }
            });
            dialog.show();
            Tools.setDefaultDialogStyle(dialog);
            da.curAlertMessageType = Constant.AlertMessageType.airplane;
            da.curAlertMessage = dialog;
        } catch (Exception e) {
            Tools.handleException(e);
        }

    }

    /**
     * Same stored-alert pattern; OK only closes it, and checkSystemServices closes it once
     * connected.
     */
    private void showAlertMessageNoGprs() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.nogprs))
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {
                                }
                            });

            AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    try {
                        da.curAlertMessageType = Constant.AlertMessageType.none;
                        da.curAlertMessage = null;
                    } catch (Exception e) {
                        Tools.handleException(e);
                    }

                }
            });
            dialog.show();
            Tools.setDefaultDialogStyle(dialog);
            da.curAlertMessageType = Constant.AlertMessageType.nogprs;
            da.curAlertMessage = dialog;
        } catch (Exception e) {
            Tools.handleException(e);
        }

    }

    /**
     * Stored under the lowakku type, which checkSystemServices closes when the battery charges
     * again.
     */
    private void showAlertMessageNoCharging() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.nocharging))
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {

                                }
                            });

            AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    try {
                        da.curAlertMessageType = Constant.AlertMessageType.none;
                        da.curAlertMessage = null;
                    } catch (Exception e) {
                        Tools.handleException(e);
                    }

                }
            });
            dialog.show();
            Tools.setDefaultDialogStyle(dialog);
            da.curAlertMessageType = Constant.AlertMessageType.lowakku;
            da.curAlertMessage = dialog;
        } catch (Exception e) {
            Tools.handleException(e);
        }

    }

    /**
     * For a current task with positive order and task numbers, compares the current position with
     * the task target. It warns once per task id when the distance exceeds the task's arrival
     * radius; both positions must be valid.
     */
    public void checkShowWrongPlaceWarning() {
        Tools.ServerTask tt = da.getCurrentTask();
        if (da.actLocation!=null && tt!=null && tt.taskno>0 && tt.orderno>0) {

            Tools.LatLon curPos = new Tools.LatLon(da.actLocation);
            Tools.LatLon target = new Tools.LatLon(tt.tgps);
            if (!da.lastArriveWarnTaskId.equals(tt.getUniqueID()) && curPos.isValid() && target.isValid()) {
                double dist =curPos.distanceTo(target);
                if (dist > tt.getArrivalRadius()) {
                    da.lastArriveWarnTaskId = tt.getUniqueID();
                    String info = mainActivity.getString(R.string.checktarget, tt.getTargetDesc());
                    mainActivity.showMessage(info);
                }
            }
        }
    }
    /**
     * A plain OK dialog that is not stored in da.curAlertMessage, so it does not block or replace
     * the tracked system alerts.
     */
    public void showMessage(String message) {


        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("").setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {
                                }
                            });

            AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });
            dialog.show();
            Tools.setDefaultDialogStyle(dialog);
        } catch (Exception e) {
            Tools.handleException(e);

        }

    }



    /**
     * Texts of the incoming-message dialogs that are open, keyed by message id.
     */
    SparseArray<String> openmsgs = new SparseArray<String>();

    /**
     * Shows an incoming message with the current HH:mm time. The same id with the same text is not
     * shown twice while open, but a new text for the id opens another dialog and replaces the
     * stored text. OK cancels notification 100 and confirms the message to the server; Reply does
     * the same, switches to page 103 and opens a new message dialog. Dismissing removes the id.
     */
    public void showInMessage(final String message, final int msgID) {
        try {
            if (openmsgs.indexOfKey(msgID)>=0) {
                if (openmsgs.get(msgID).equals(message))
                    return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.inmsg) + ":\n\n" + new Tools.MyDate().toString("HH:mm") + ":  " + message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                da.mNotificationManager.cancel(100);
                                da.sMessages.sendSetMessage(msgID);

                            } catch (Exception e) {
                                Tools.handleException(e);
                            }
                        }
                    }).setNeutralButton(R.string.reply, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                mainActivity.mViewPager.setCurrentItem(103);
                                da.mNotificationManager.cancel(100);
                               da.sMessages.sendSetMessage(msgID);
                               Message.MessageFragment.openNewMessageDialog("");
                            } catch (Exception ex) {
                               Tools.handleException(ex);
                            }
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                   try {
                       if (openmsgs.get(msgID)!=null)
                            openmsgs.remove(msgID);
                   } catch (Exception x) {
                       Tools.handleException(x);
                   }

                }
            });
            openmsgs.put(msgID,message);
            dialog.show();
            Tools.setDefaultDialogStyle(dialog);
        } catch (Exception ex) {
            Tools.handleException(ex);
        }

    }

    /**
     * Dismissing the stored dialog also runs its dismiss listener, which clears the stored
     * reference. The type is reset here too, in case there was no dialog to dismiss.
     */
    public void closeAlertDialog() {
        try {
            if (da.curAlertMessage != null) {
                da.curAlertMessage.dismiss();

            }
            da.curAlertMessageType = Constant.AlertMessageType.none;
        } catch (Exception e) {
            Tools.handleException(e);
        }

    }

    /**
     * Called every 300 ticks from onTimer. In the foreground it opens or closes the tracked alerts
     * for connection, GPS and battery and refreshes the Bluetooth state. In every case it logs,
     * saves a changed IOIO box setting and sends pending log messages.
     */
    private void checkSystemServices()
    {
        try {
            if (da.isForceGround) {
                if (da.conState != Constant.ConnectionState.connected && da.curAlertMessageType == Constant.AlertMessageType.none) {
                    // Connection alerts appear only when no other alert is open. The no-GPRS alert
                    // is suppressed while mobile data is connected or WiFi is enabled, and the
                    // airplane alert depends only on airplane mode.
                    boolean disableMsg = (da.telMgr.getDataState() == TelephonyManager.DATA_CONNECTED) | da.wifi.isWifiEnabled();
                    if (da.airPlaneModeActive)
                        showAirPlaneMessage();
                    if (!disableMsg)
                        showAlertMessageNoGprs();
                }
                if (da.conState == Constant.ConnectionState.connected) {
                    // Once connected, an airplane or no-GPRS alert is closed; the fall-through
                    // into default only breaks.
                    switch (da.curAlertMessageType) {
                        case airplane:
                        case nogprs:
                            closeAlertDialog();
                        default:
                            break;
                    }
                }

                boolean gpsoff = !da.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (gpsoff && da.curAlertMessageType == Constant.AlertMessageType.none) {
                    showAlertMessageNoGps();
                }
                if (!gpsoff && da.curAlertMessageType == Constant.AlertMessageType.nogps) {
                    closeAlertDialog();
                }

                da.refreshBatteryIntent();
                if (da.batteryStatus != null) {
                            // Charging or full sets the "charge" lock. Discharging below half the
                            // scale opens the no-charging alert: level 40 of 100 gives 0.4, which
                            // is below 0.5.
                            int status = da.batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                                    status == BatteryManager.BATTERY_STATUS_FULL;
                            da.es.setLock("charge", isCharging);

                            boolean isDischarging = (status == BatteryManager.BATTERY_STATUS_DISCHARGING);
                            int level = da.batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                            int scale = da.batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                            float batteryPct = level / (float) scale;
                            boolean lowakku = batteryPct < 0.5;
                            if (isDischarging && lowakku && da.curAlertMessageType == Constant.AlertMessageType.none) {
                                showAlertMessageNoCharging();
                            }
                            if (isCharging && da.curAlertMessageType == Constant.AlertMessageType.lowakku) {
                                closeAlertDialog();
                            }

                }
                checkBluetoothState();
            }

            logData(false, "checkSystemEvent", Logging.LogPrior.IMPORTAND);
            // Settings are saved only when the box flag differs from the remembered value, which
            // is then synchronised.
            if (da.mainSettings.gprof.bltioBox != da.mainSettings.bltioBoxOld) {
                da.mainSettings.bltioBoxOld = da.mainSettings.gprof.bltioBox;
                da.mainSettings.saveSettings();
            }
            da.mainSettings.bltioBoxOld = da.mainSettings.gprof.bltioBox;
            da.sMessages.sendLogMessageIfExist();
        } catch (Exception e) {
            Tools.handleException(e);
        }

    }

    /**
     * Stores 1 when Bluetooth is enabled, 0 when disabled and -98 when there is no adapter. With
     * the IOIO box configured and helperstartdelay above 20, a disabled adapter stores -99 and
     * resets the counter outside debug mode, or stores -97 in debug mode.
     */
    public void checkBluetoothState() {
        try {
            da.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (da.mBluetoothAdapter != null) {
                if (da.mBluetoothAdapter.isEnabled())
                    da.bluetoothEnabled = 1;
                else {
                    da.bluetoothEnabled = 0;
                    if (da.mainSettings.gprof.bltioBox && da.helperstartdelay > 20) {
                        if ((da.debugMode)==false) {
                            da.helperstartdelay = 0;
                            da.bluetoothEnabled = -99;
                        } else
                            da.bluetoothEnabled = -97;
                    }
                }
            } else {
                da.bluetoothEnabled = -98;
            }

        } catch (Exception xx) {
            Tools.handleException(xx);
        }
    }

    /**
     * Writes nothing before permissions are granted. The gps flag is passed on to the log along
     * with the current states.
     */
    public void logData(boolean gps, String logString, Logging.LogPrior prio) {
        try {
            if (!hasPermissions)
                return;
			da.log.appenWithStates(logString, prio, gps);
		} catch (Exception e) {
			Tools.handleException(e);
		}
    }

    /**
     * Time of the previous checkEvents, used to detect gaps longer than five minutes and day
     * changes.
     */
    Tools.MyDate lastCheckEvent = Tools.MyDate.now();

    /**
     * Runs on odd onTimer ticks. Nothing beyond the permission dialog runs until permissions are
     * granted. It then keeps login, pages, visu and the event subsystems up to date and derives
     * movement events. Later checks overwrite sendSwitch, so only the last matching event is sent:
     * interval, GPS fix, bearing, distance, then start or stop. None is sent within 5 seconds of
     * the last message.
     */
    protected void checkEvents() {
        try {
            Tools.MyDate now = Tools.MyDate.now();

            da.countCheckService++;
            // On the second call only, default settings are read from a file, with a toast on
            // success.
            if (da.countCheckService == 2) {
                if (da.mainSettings.readSettingsDefaultFromFile()) {
                    Tools.showToast("Successfully loaded Settings from file");
                }
            }

            // Until the recommended permissions exist, every call reopens the permission dialog
            // and returns.
            if (!hasPermissions &&  !DialogPermissions.hasRecommendedPermissions()) {

                if (da.dialogPermissions == null) {
                    da.dialogPermissions = new DialogPermissions();

                }
                da.dialogPermissions.openDialogPermissions(getWindow().getDecorView());
                da.dialogPermissions.refresh();
                return;
            }
            hasPermissions=true;
            if (!da.initDone)
                mainInit();
            // While logged out, the permission dialog is closed and the login dialog is opened on
            // every call.
            if (da.loggedOut || da.mainSettings.prof.isUseable() == false || da.curStateEnum == Constant.CurState.vsLogout) {
                if (da.dialogPermissions != null)  {
                     da.dialogPermissions.close();
                       da.dialogPermissions=null;
                }
                da.dgLogin.openLoginDialog(getWindow().getDecorView(), false);
            }
            if (lastCheckEvent.addMinutes(5).beforeNow()) {
                logData(true, "LastCheckEventLongTime.(User changed Time?)..last=" + lastCheckEvent.toStringCF(), Logging.LogPrior.ALLWAYS);
            }
            // A locked delivery ticket forces page 101 without animation and requests the forms
            // again.
            if ( mainActivity.mViewPager.isDelticketLocked() && mainActivity.mViewPager.getCurrentFragment() != 101) {
                mainActivity.mViewPager.setCurrentItem(101,false);
                da.sMessages.sendRequestForms();
            }
            if (da.dialogDumpBin!=null)
                da.dialogDumpBin.checkSendDumpbinMessage();
            if (Tools.isBaumaVersion()) {
                Tools.setMockLocation();
            }
            Tools.ServerTask tt= da.getActTask();

            boolean clearButtons=true;
            // In drive end or work end, with a known batch form and a connection, the visu request
            // is sent every 30 seconds and the error text is kept; otherwise it is cleared.
            if ((da.curStateEnum==Constant.CurState.vsDriveEnd || da.curStateEnum==Constant.CurState.vsWorkEnd) && tt!=null) {
                if (tt.batchform.length()>0) {
                    if (da.fm.getForm(tt.batchform)!=null) {
                        if (da.conState== Constant.ConnectionState.connected) {
                            clearButtons = false;
                            if (da.nextVisuCC.beforeNow()) {
                                da.sMessages.sendVisuCC(da.fm.getForm(tt.batchform),tt.getTaskID());
                                da.nextVisuCC=Tools.MyDate.now().addSeconds(30);
                            }

                        }
                    }
                }
            }
            if (clearButtons)
                da.setTvErrorText("");
            if (!now.isSameDay(lastCheckEvent))
                da.messagesAdapter.notifyDataSetChanged();

            lastCheckEvent = now;

            da.geofance.checkEvent();
            MapActivity.event();
            da.realTimeData.checkEvent();

            da.es.checkEvent();

            da.pressureSender.checkEvent();
            da.remoteDisplay.checkEvent();
            handleLiebherrData();
            checkLogoutState();
            da.water.doTimeEvent();
            da.wirelessScanner.checkEvent();
            da.dgProfileChange.checkEvent();
            Constant.EventId sendSwitch = Constant.EventId.none;

            Tools.ServerTask act = null;
            if (da.tasks.size()>0 )
                act = da.tasks.get(0);
            // The millisecond difference is divided as a long before conversion, so 12,345 ms
            // gives 12.0 s.
            float sinceLastMsg = (now.getTime() - da.lastMsgSend.getTime())/1000;
            // Once the first task's state is not 1, a pump counter that differs from the
            // configured offset is reset to it and flagged as "pumpqtyreset".
            if (act!=null && act.state!= 1 && Math.abs(da.pumpm3-da.mainSettings.gprof.pumpoffset)>0.0000001) {
                da.extra.setValue("pumpqtyreset", true);
                da.pumpm3=da.mainSettings.gprof.pumpoffset;
            }
            String msg = "";
            // Longer than 600 s without a message raises the interval event.
            if (sinceLastMsg > 600) { // idle timeout in seconds
                sendSwitch = Constant.EventId.time_elapsed;
                msg = "EVENT INTERVAL (" + sinceLastMsg + ")";
            }
            // A GPS fix event is raised when the last server location of the current quality (good
            // or bad) is older than 20 minutes.
            if ((Tools.isGoodLocation(da.actLocation) && da.lastServerGoodLocation.addMinutes(20).beforeNow()) ||
                    (!Tools.isGoodLocation(da.actLocation) && da.lastServerBadLocation.addMinutes(20).beforeNow())) {
                sendSwitch = Constant.EventId.getgpxfix;
                msg = "EVENT GPSFIX";
            }
            float actSpeed = -1;
            // Speed, distance and bearing are used only when both the current and the previous fix
            // have an accuracy of 25 m or better.
            boolean validDataPoints = da.actLocation!=null && da.lastCheckLocation!=null && da.actLocation.getAccuracy()<=25 &&
                    da.lastCheckLocation.getAccuracy()<=25;
            if (validDataPoints) { // we have valid points
                //----------------------convert speed to kph -------------------------
                actSpeed = da.actLocation.getSpeed() * 3.6F;
                // Above 20 km/h the distance is accumulated and the bearing smoothed by a fifth of
                // the turn, taking the short way across north. For example, a stored 350 and a new
                // 10 give a turn of 20, and the stored bearing becomes 354; a new 355 against 5
                // gives -10, and it becomes 3.
                if (actSpeed > 20) {
                    da.driveDist += (int) Tools.distFrom(
                            da.lastCheckLocation.getLatitude(), da.lastCheckLocation.getLongitude(),
                            da.actLocation.getLatitude(), da.actLocation.getLongitude()); // accumulate distance driven in meters
                             // cheap way to smooth min lateral jumps
                    float  angle = da.actLocation.getBearing() > 270 && da.actBearing < 90 ?
                            da.actLocation.getBearing() - da.actBearing - 360 :
                            da.actLocation.getBearing() < 90 && da.actBearing > 270 ?
                                    (360 - da.actBearing) + da.actLocation.getBearing() :
                                    da.actLocation.getBearing() - da.actBearing;
                    da.actBearing += angle * 0.2F;
                    if (da.actBearing < 0) da.actBearing += 360;
                    if (da.actBearing > 360) da.actBearing -= 360;
                }
                // The smoothed bearing is compared with the last sent one using the same
                // wrap-around rule. For example, with slowDown 1 a difference of 35 degrees is
                // above 30 and raises a direction event.
                float progressAngle = da.lastSentBearing > 270 && da.actBearing < 90 ?
                                                da.lastSentBearing - da.actBearing - 360 : da.lastSentBearing < 90 && da.actBearing > 270 ?
                                                (360 - da.actBearing) + da.lastSentBearing : da.lastSentBearing - da.actBearing;
                if (Math.abs(progressAngle) > 30* da.slowDown ) {
                    sendSwitch = Constant.EventId.direction_changed;
                    msg = "EVENT BEARING (" + da.actBearing + ")";
                }

                if ( da.driveDist > 500*da.slowDown) {
                    sendSwitch = Constant.EventId.distance_traveled;
                    msg = "EVENT DISTANCE (" + da.driveDist + ")";
                }
            }

            boolean bltioConnected = da.devices.iobox.IsConnected();

            // With the IOIO box configured but disconnected, Bluetooth is checked again 20 s after
            // the last connected time. After 120 ticks that date is refreshed every 10 minutes,
            // and the counter goes back to 0 above 600 so that onTimer tries a helper restart
            // again.
            if (da.mainSettings.gprof.bltioBox && bltioConnected==false) {

                  if (da.mBluetoothAdapter != null) {
                      if (da.bluetoothDisabledDate.addSeconds(20).beforeNow())
                          checkBluetoothState();
                      if (da.helperstartdelay > 120 && da.bluetoothDisabledDate.addMinutes(10).beforeNow() ) {
                          da.bluetoothDisabledDate = Tools.MyDate.now();
                      }
                  }
                  if (da.helperstartdelay > 600)
                      da.helperstartdelay = 0;

            }
            msg+=",IOIO_";

            if (bltioConnected) {
                msg += "OK";
                da.bluetoothDisabledDate = Tools.MyDate.now();
            }
            else
                msg+="NC";

            // ioioLooperStateChanged runs only when the connection differs from the stored looper
            // state.
            if (bltioConnected!=da.ioioLooperRunning) {
                 ioioLooperStateChanged(bltioConnected);
            }
            msg+=da.ioOutData.verAppFirm;
            // Moving average with a weight of 1/20: from 0, one tick with a fix gives 5, and the
            // next gives 9.75.
            da.gpsStrength = (da.gpsStrength * 19 + (da.hasGpsFix() ? 100.0 : 0.0)) / 20.0;
            da.lastCheckLocation = da.actLocation; // update last location for next round

            if (now.getTime() - da.lastMsgSend.getTime() < 5000)
                sendSwitch = Constant.EventId.none; // throw the event away if minimum time since last message write is too short

            if (validDataPoints) {
                // A first sample above 10 km/h only records driveStart. Staying fast for more than
                // 30 s times slowDown raises the start event once. Below 4 km/h the same applies
                // to the stop, and speeds between 4 and 10 change neither timer. Moving more than
                // 100 m from the last stop marks the vehicle started without an event.
                if (actSpeed > 10) { // for driving we need higher speed than for stopping
                    da.stopStart = null;
                    if (da.driveStart != null && (da.isStarted == false)) {
                        float sinceMove = (now.getTime() - da.driveStart.getTime()) / 1000;
                        if (sinceMove > 30 * da.slowDown) {
                            sendSwitch = Constant.EventId.drive_start;
                            msg = "EVENT START (" + sinceMove + ")";
                            da.isStarted = true;
                            da.isStopped = false;
                        }
                    } else
                        da.driveStart = new Date();
                } else {
                    if (actSpeed < 4) {
                        da.driveStart = null;
                        if (da.lastStoppedLoc != null && da.actLocation != null && da.lastStoppedLoc.distanceTo(da.actLocation) > 100) {
                            da.isStarted = true;
                            da.isStopped = false;
                        }
                        if (da.stopStart != null && (da.isStopped == false)) { // set stop start if not already moving
                            float sinceMove = (now.getTime() - da.stopStart.getTime()) / 1000;
                            if (sinceMove > 30*da.slowDown) {

                                sendSwitch = Constant.EventId.drive_stop;
                                msg = "EVENT STOP (" + sinceMove + ")";

                                da.isStopped = true;
                                da.isStarted = false;
                            }
                        } else
                            da.stopStart = new Date();
                    }
                }
            }

            if (sendSwitch != Constant.EventId.none) {
                da.sMessages.sendStateMessage(0, false, sendSwitch);
                if (da.conState == Constant.ConnectionState.connected) {
                    da.sMessages.sendDebug(msg);
                }
            }

            View v = getWindow().getDecorView();
            v = v.findViewById(android.R.id.content);
            // The time since the last OK response is measured, or since app start when there has
            // been none. Within 10 minutes the background is BACKGROUND_OK; otherwise it is -1,
            // which as an ARGB color is opaque white.
            long sinceLastResponse = 0;
            if (da.lastOKResponse > 0)
                sinceLastResponse = System.currentTimeMillis() - da.lastOKResponse;
            else
                sinceLastResponse = System.currentTimeMillis() - da.datetimeappStarted;

            int col = -1;
            if (sinceLastResponse <= 600000)
                col = Constant.BACKGROUND_OK;
            if (da.curBackground != col)
                v.setBackgroundColor(col);
            ImageView iol = (ImageView) this.findViewById(R.id.ivioiostatus);

            // The IOIO status icon is hidden when no devices are configured, and its visibility is
            // only set when it changes.
            if (iol != null) {
                int viewstat = View.VISIBLE;
                if (da.devices.noConfigured())
                    viewstat = View.GONE;
                if (viewstat != iol.getVisibility())
                    iol.setVisibility(viewstat);
            }
            if (da.conState == Constant.ConnectionState.connected) {
                // While connected, a ping is sent once 60 times slowDown seconds have passed since
                // the last one.
                if (da.lastPingSended.addSeconds(60 * da.slowDown).beforeNow()) {
                    da.sMessages.sendPingMessage();
                }
            }
            boolean isInteractive = da.powerManager.isScreenOn();

            // The "screenon" lock follows the screen outside debug mode, and the "msgque" lock is
            // held while outgoing messages are queued.
            da.es.setLock("screenon", isInteractive && (!da.debugMode));

            da.es.setLock("msgque", da.sMessages.out.totalSizeByte() > 0);
            // Buffered probe commands are parsed; those marked as server commands first send their
            // reply as UTF-8 serial data on the ibb buffer.
            if (da.probeInter != null && da.probeInter.getInBufferLength()>0) {
               for(ProbeInterface.ProbeCmd cmd : da.probeInter.getInBuffer()) {
                   if (cmd.servercmd==true)
                       da.sMessages.sendSerialData(Constant.MyBufferName.ibb,0,cmd.id,cmd.reply.getBytes("UTF-8"));
                   da.pdata.parseCommand(cmd);

               }
           }
           // Each serial buffer that reports input sends it to the server through getInData.
           for (Map.Entry<Constant.MyBufferName, Tools.SerialManager> ser : da.serbufs.entrySet()) {
                Constant.MyBufferName key = ser.getKey();
                Tools.SerialManager s = ser.getValue();
                if (s.sendInData()) {
                    da.sMessages.sendSerialData(key,0, 0, s.getInData(true,50000));
                }
            }
            if (da.probeInter != null && da.serbufs.get(Constant.MyBufferName.ibb).isActive()==false) {
                da.probeInter.getOutBufferAvailabe();
            }
            // Page 104 is added when a pump list exists and removed when none does, so
            // onPageSelected only reaches it with a list.
            boolean hasOneList = da.fm.hasOnePumpList();
            if (hasOneList && da.frags.getById(104) == null) {
                da.frags.add(new MyViewPager.MyFragment(104,R.string.pump,new PumpTicket.PumpTicketFragment()));
            }
            if (!hasOneList &&  da.frags.getById(104) != null)
                da.frags.delete(104);
            // While connected, mixing takes precedence over discharge and the default is steady;
            // the drum state is sent only when it changes.
            if (da.conState==Constant.ConnectionState.connected) {
                Constant.DrumState nState = Constant.DrumState.steady;
                if (da.impDrumMixing.hasReached())
                    nState = Constant.DrumState.mixing;
                else if (da.impDrumDischarge.hasReached())
                    nState = Constant.DrumState.discharge;
                if (nState!=da.lastDrumState) {
                    da.sMessages.sendDrumState(nState);
                    da.lastDrumState=nState;
                }
              }

        } catch (Exception e) {
            Tools.handleException(e);
        }

    }

    /**
     * Disabled when autologoff_min is 0 or less. An active task keeps refreshing lastActiveTime;
     * with 30 minutes set, logout happens 30 minutes after the last active task or after mainInit.
     */
    private void checkLogoutState() {
        try {
            if (da.mainSettings.gprof.autologoff_min<=0)
                return;
            Tools.ServerTask tt = da.getActTask();
            if (tt!=null && tt.state== Constant.DiTaskState.lsActive.v)
                da.lastActiveTime = Tools.MyDate.now();
            if (da.lastActiveTime.addMinutes(da.mainSettings.gprof.autologoff_min).beforeNow()) {
                da.loggedOut = true;
                da.dgLogin.openLoginDialog(getWindow().getDecorView(),false);//Logout ausführen
            }


        } catch (Exception ex) {
            Tools.handleException(ex);
        }
    }

    /**
     * A disconnect puts a counter above 14 back to 0, so onTimer retries the helper ten ticks
     * later. A connect turns the box setting on if it was off, then saves and publishes the
     * settings, and resets the remote display init.
     */
    private void ioioLooperStateChanged(boolean value) {
        try {
            if (value==false) {
                if (da.helperstartdelay > 14) {
                    da.helperstartdelay = 0;
                }
            }
            else {
                if (da.mainSettings.gprof.bltioBox == false) {
                    da.mainSettings.gprof.bltioBox = true;
                    da.mainSettings.saveSettings();
                    da.sMessages.sendPublicSettings();
                }
                da.remoteDisplay.resetInit();
            }
            Log.i(TAG, "IOIOLooperStateChanged to " + value);
            da.ioioLooperRunning = value;
        } catch (Exception ex) {
            Tools.handleException(ex);
        }
    }

    /**
     * Play builds check at most hourly, and only while doPlayUpdate is set. Other builds skip
     * while the Updater is running. A URL or target received from the server is cleared before
     * downloading, so it is tried once. Otherwise, at most hourly, the version from the info file
     * is compared with the installed one: equal versions mean the update succeeded and its files
     * are deleted, and different ones open the update dialog when no other alert is showing.
     */
    public void checkUpdate() {
        try {
            if (Tools.isPlayVersion()) {
                if (!da.doPlayUpdate)
                    return;
                if (da.lastUpdateCheck.addHours(1).afterNow())
                    return;
                da.lastUpdateCheck = Tools.MyDate.now();
                Updater.checkPlayStoreUpdate();
            } else {
                if (Updater.running)
                    return;
                if (da.updateUrl != null || da.updateTarget != null) {
                    Updater updater = new Updater();
                    if (da.updateUrl != null && da.updateUrl.length() > 0)
                        Tools.showToast(mainActivity.getString(R.string.updatereceived) + " " + mainActivity.getString(R.string.pleasewait), Toast.LENGTH_LONG);

                    String url=da.updateUrl;
                    String target=da.updateTarget;
                    da.updateUrl=null;
                    da.updateTarget=null;
                    updater.downloadAndInstallAPK(url,target);
                    return;
                }

                if (da.lastUpdateCheck.addHours(1).afterNow())
                    return;
                da.lastUpdateCheck = Tools.MyDate.now();
                String newVersion = Updater.getVersionFromInfo();
                String oldVersion = Updater.getCurStrVersion();
                // An empty new or installed version string stops the check without showing
                // anything.
                if (newVersion.length() <= 0)
                    return;
                if (oldVersion.length() <= 0)
                    return;
                if (oldVersion.equals(newVersion)) {
                    Tools.showToast(getString(R.string.updatesuccessfull), Toast.LENGTH_LONG);
                    Updater.deleteBothFiles();//update war erfolgreich, File löschen
                    return;
                }
                if (da.curAlertMessageType != Constant.AlertMessageType.none)
                    return;
                showUpdateMessage(String.format(getString(R.string.updateavailable), oldVersion, newVersion));
            }
        } catch (Exception e) {
            Tools.handleException(e);
        }

    }

    /**
     * Install runs the Play check or installs when the info file holds a version. Later only
     * closes the dialog. In debug mode, Never turns off Play updates or deletes the update files.
     * The dialog is stored as the tracked update alert, and if building it fails the update files
     * are deleted.
     */
    private void showUpdateMessage(String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setTitle(message);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.install,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {

                            try {
                                if (Tools.isPlayVersion()) {
                                    Updater.checkPlayStoreUpdate();
                                } else {
                                    int newVersionLength = Updater.getVersionFromInfo().length();
                                    if (newVersionLength > 0)
                                        Updater.installUpdate();
                                }
                            } catch (Exception e) {
                                Tools.handleException(e);
                            }
                        }
                    });
            builder.setNegativeButton(R.string.later,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {

                        }
                    });
            if (da.debugMode) {
                builder.setNeutralButton("Never",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {

                                try {
                                    if (Tools.isPlayVersion()) {
                                        da.doPlayUpdate = false;
                                    } else
                                        Updater.deleteBothFiles();
                                } catch (Exception x) {
                                    Tools.handleException(x);
                                }
                            }
                        });
            }
            AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    try {
                        da.curAlertMessageType = Constant.AlertMessageType.none;
                        da.updateDialog = null;
                    } catch (Exception e) {
                        Tools.handleException(e);
                    }

                }
            });
            dialog.show();
            da.updateDialog = dialog;
            da.curAlertMessageType = Constant.AlertMessageType.update;
            Tools.setDefaultDialogStyle(dialog);
        } catch (Exception e) {
            Tools.handleException(e);
            Updater.deleteBothFiles();
        }

    }


    /**
     * Under da.l, a tacho session in authentication mode with no downloads pending is told to stop
     * downloading, and an open visu shows an empty error.
     */
    private void serverDisconnected() {
        da.l.lock();
        try {
            if (da.sharedIOInfo.tachodownloadInfos.size()==0 && da.sharedIOInfo.isAuthentificationMode) {
                da.l.lock();
                try {
                    da.sharedIOInfo.tachomsg.setValues(ConstantIOIO.TachoInterfaceState.stopDownload);
                } finally {
                    da.l.unlock();
                }
            }

            if (da.curOpenVisu != null) {
                da.curOpenVisu.showError("");
            }


        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            da.l.unlock();
        }
    }

    /**
     * Count of onTimer runs; its parity and multiples schedule the periodic work.
     */
    int tiTicks = 0;

    /**
     * Converts the shared IO data into MasterData under da.l and hands it to handleMasterData;
     * checkEvents calls it on every run.
     */
    private void handleLiebherrData() {
        MainActivity.da.l.lock();
        try {
            MasterData m = MasterData.convertLiebherrData(da.sharedIOInfo.liebdata);
            da.handleMasterData(m);
        } catch (Exception ee) {
            Tools.handleException(ee);
        } finally {
            MainActivity.da.l.unlock();
        }
    }

    /**
     * The inTimer flag makes an overlapping call return at once, and the finally clears it. Odd
     * ticks run checkEvents and checkUpdate, and redraw the buttons while offline. Without
     * permissions the rest is skipped. Multiples of 300 and 3600 run the system checks and the
     * predefined message refresh.
     */
    public void onTimer() {
        if (MainActivity.da.inTimer)
            return;
        MainActivity.da.inTimer = true;
        try {
            tiTicks++;
            // Tick 1 runs the full block, tick 2 does not, and so on alternately.
            boolean full = tiTicks % 2 == 1;
            if (full) {
                checkEvents();
                checkUpdate();
                if (da.conState != Constant.ConnectionState.connected)
                    updateButtonState();
            }

            if (hasPermissions==false)
                return;

            if (tiTicks % 300 == 0) {
                checkSystemServices();
            }
            if (tiTicks % 3600 == 0) {
                da.sMessages.refreshPredefMessages();
            }

            da.sBar.refreshStatusList();

            if (da.tasks.size() > 0 && da.tasks.get(0) != null) {
                // The task key joins the task id and the orgdata length with ';', so a changed
                // payload length also counts as a new task. A new key zeroes all five state switch
                // dates and redraws the buttons.
                String nTask = da.tasks.get(0).getTaskID() +";"+ da.tasks.get(0).orgdata.length;
                if (nTask.equals(da.lastTask) == false) {
                    da.stateSwitchDates = new Tools.MyDate[]{new Tools.MyDate(0L), new Tools.MyDate(0L),
                            new Tools.MyDate(0L), new Tools.MyDate(0L),
                            new Tools.MyDate(0L)};
                    updateButtonState();
                }
                da.lastTask = nTask;
            } else {
                da.lastTask = "";
            }

            // At counter 10 a connected box jumps the counter to 14; otherwise any old helper is
            // stopped and destroyed and a new one is created from `prov` and started. A failure
            // clears the helper reference.
            if (da.helperstartdelay == 10) {
                if ( da.devices.iobox.IsConnected()) {
                    da.helperstartdelay=14;
                }
                else {
                    try {
                            if ( da.helper_ != null) {
                                da.helper_.stop();
                                da.helper_.destroy();
                            }

                            da.helper_ = new IOIOAndroidApplicationHelper(this.getApplication(), prov);
                            da.helper_.destroy();
                            da.helper_.create();
                            da.helper_.start();

                    }
                    catch (Exception ex) {
                        Tools.handleException(ex);
                        da.helper_ = null;
                    }
                }
            }
            da.helperstartdelay++;

            long nowMs = Tools.MyDate.now().getTime();
            // The timerdiff counter collects the milliseconds between ticks, starting from the
            // second run.
            if (da.lastTimer != 0) {
                long diff = nowMs - da.lastTimer;
                da.timerdiff.addCounter(diff);
            }
            da.lastTimer = nowMs;
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            MainActivity.da.inTimer = false;
        }

    }


    /**
     * Guarded like onTimer, with its own flag, and only advances the water time event.
     */
    public void onTimerFast() {
        if (MainActivity.da.inTimerFast)
            return;
        MainActivity.da.inTimerFast = true;
        try {
           da.water.doTimeEvent();
        } catch (Exception ex) {
            Tools.handleException(ex);
        }
        finally {
            MainActivity.da.inTimerFast = false;
        }

    }


    @Override
    public void onBackPressed() {
        try {
            da.motionSensor.forceMotion();
            if (da.mainSettings.prof.delTicketMode)
                return;
            if (mainActivity.mViewPager.getCurrentFragment() != 102) {
                mainActivity.mViewPager.setCurrentItem(102);
            }
            else {
                if (da.kioskModeEnalbed()==false ||  da.mainSettings.prof.viewOnlyMode)
                    Tools.closeWithQuestion();
            }

        } catch (Exception e) {
            Tools.handleException(e);
        }

    }

    @Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		try {
            da.motionSensor.forceMotion();
            return super.dispatchTouchEvent(event);


		} catch (Exception e) {
			Tools.handleException(e);
			return false;
		}


	}


	/**
	 * Ignores a request while a print is running and prints on a new thread, where isPrinting is
	 * checked again. The result is reported with a toast on the UI thread, and the printer state
	 * and exception are stored in da. The finally clears isPrinting even when printing throws.
	 */
	public static void startPrinting(final Bitmap bitmap, final SettingsManager.GlobalProfil pprof) {
        try {
            if (da.isPrinting)
                return;
            final BluetoothAdapter adapter = da.mBluetoothAdapter;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!da.isPrinting) {
                            da.isPrinting = true;

                            final Printer printer = new Printer();
                            printer.print(pprof, bitmap, adapter);
                            da.isPrinting = false;
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String message;
                                    // printError and Unset share the generic message, and any
                                    // other state shows no toast.
                                    switch (printer.state) {
                                        case noprinterconn:
                                            message = mainActivity.getString(R.string.unabletoconnectprinter);
                                            break;
                                        case printerNotFound:
                                            message = mainActivity.getString(R.string.printernotfound);
                                            break;
                                        case printError:
                                        case Unset:
                                            message = mainActivity.getString(R.string.printer) + " " + mainActivity.getString(R.string.error);
                                            break;
                                        case printsuccessfull:
                                            message = mainActivity.getString(R.string.printfinished);
                                            break;
                                        default:
                                            message = "";
                                    }
                                    if (message.length()>0)
                                        Tools.showToast(message,Toast.LENGTH_LONG);
                                    da.printerState=printer.printState;
                                    da.printEx = printer.ex;

                                }
                            });


                        }
                    } catch (Exception ex) {
                        Tools.handleException(ex);
                    } finally {
                        da.isPrinting = false;
                    }
                }
            };
            Thread thr = new Thread(r);
            thr.start();
        }catch (Exception x) {
            Tools.handleException(x);
        }
    }

	  /**
	   * The IOIO helper asks this provider for a looper. Each request builds a new IoioLooper2 and
	   * merges startup settings through setNewIOIOConfig with an empty IoInData.
	   */
	  IOIOLooperProvider prov = new IOIOLooperProvider() {
            @Override
            public IOIOLooper createIOIOLooper(String connectionType, Object extra) {
                ioioLooper = new IoioLooper2();
               IoioLooper2.IoInData inData= new IoioLooper2.IoInData();
               setNewIOIOConfig(inData,true);
               return ioioLooper;
            }
        };


    /**
     * The page selected before the current one; onPageSelected uses it to detect the move from 101
     * to 102.
     */
    private int oldFragment = -1;

    /**
     * Holds one tacho interface state with its bytes. getAndReset hands the bytes over only to a
     * caller asking for the matching state.
     */
    public static class TachoMessage {
        private ConstantIOIO.TachoInterfaceState istate = ConstantIOIO.TachoInterfaceState.none;
        private byte[] data = null;

        TachoMessage() {
        }

        public void setValues(ConstantIOIO.TachoInterfaceState is) {
            // Stores an empty array, so getAndReset for this state returns an empty copy.
            setValues(is, new byte[0]);
        }

        public void setValues(ConstantIOIO.TachoInterfaceState is, byte[] d) {
            istate = is;
            data = d;
        }

        public ConstantIOIO.TachoInterfaceState getIState() {
            return istate;
        }

        // returns a copy of the data for the given state and clears it
        public byte[] getAndReset(ConstantIOIO.TachoInterfaceState is) {
            if (is != istate)
                return null;
            byte[] d = this.data;
            // Null data returns an empty array and, unlike the normal path, leaves the state
            // unchanged.
            if (d == null)
                return new byte[0];
            byte[] copy = new byte[d.length];
            System.arraycopy(d, 0, copy, 0, d.length);
            this.data = null;
            istate = ConstantIOIO.TachoInterfaceState.none;
            return copy;
        }
    }

    /**
     * Turns an uncaught exception into a one-line report, logs it, and then passes it to the
     * handler that was the default when this object was created.
     */
    public static class TopExceptionHandler implements Thread.UncaughtExceptionHandler {
        private Thread.UncaughtExceptionHandler defaultUEH;
        public TopExceptionHandler(Activity app) {
            this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        }
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            String versionName="";
            StackTraceElement[] arr = e.getStackTrace();
            // The report holds the exception, its stack, the cause and its stack, then the build
            // and app version fields.
            String report = e.toString()+"\n\n";
            report += "Stack trace:";
            for (int i=0; i<arr.length; i++) {
                report += "    "+arr[i].toString()+"\n";
            }
            report += "###";
            report += "Cause:";
            // If the exception was thrown in a background thread inside
            // AsyncTask, then the actual exception can be found with getCause
            Throwable cause = e.getCause();
            if(cause != null) {
                report += cause.toString() + "\n\n";
                arr = cause.getStackTrace();
                for (int i=0; i<arr.length; i++) {
                    report += "    "+arr[i].toString()+"\n";
                }
            }
            String version="";
            try {
                // A failed version lookup leaves both versions empty and stores the lookup
                // exception in da.uiException.
                PackageInfo pInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
                 version = String.valueOf(pInfo.versionCode);
                 versionName = String.valueOf(pInfo.versionName);
            } catch (PackageManager.NameNotFoundException x) {
                x.printStackTrace();
                da.uiException=Tools.getExceptionString(x);
            }
            report +="Brand="+ Build.BRAND +"\n";
            report +="Device="+ Build.DEVICE +"\n";
            report +="Model="+ Build.MODEL +"\n";
            report +="Id="+ Build.ID +"\n";
            report +="Product:="+ Build.PRODUCT +"\n";
            report +="Release="+ Build.VERSION.RELEASE +"\n";
            report +="Incremental="+ Build.VERSION.INCREMENTAL +"\n";
            report +="VerCode="+ version +"\n";
            report +="VerName="+ versionName +"\n";

            // Newlines become '#' so the whole report is written as a single log entry.
            report=report.replace("\n","#");

            // logData writes nothing before permissions are granted, but the exception is still
            // passed on below.
            mainActivity.logData(true, report, Logging.LogPrior.ALLWAYS);
            defaultUEH.uncaughtException(t, e);
        }
    }



    static class myAsyncTask extends AsyncTask<Bitmap, Void, Void> {
        Context context;
        myAsyncTask(Context c) {
            context = c;
        }
        @Override
        protected Void doInBackground(Bitmap... p) {
            return null;
        }
        @Override
        protected void onPostExecute(Void u) {
            super.onPostExecute(u);

        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Inflates the activity_signature menu and shows it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_signature, menu);
        return true;
    }

    /**
     * Asks the Sygic API only while its service is connected. A GeneralException is printed and
     * false is returned.
     */
    @Override
    public boolean isAppStarted(int flags) {
        boolean value = false;
        try {
            if (SygicApplication.isService()) {
                try {
                    value = Api.isApplicationRunning(flags);
                } catch (GeneralException e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e) {
            Tools.handleException(e);
        }
        return value;
    }


    @Override
    public boolean isServiceConnected() {
        return SygicApplication.isService();
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void addInvisibleViapoint(int lon, int lat) {


    }

    @Override
    public void addItin(int stepto, int lon, int lat, int arg3) {


    }

    @Override
    public void addVisibleViapoint(int lon, int lat) {

    }
    @Override
    public ApiCallback getApiCallback() {
        return null;
    }
    /**
     * Schedules an RTC_WAKEUP alarm `delay` milliseconds from now that broadcasts the am_wakeup
     * action to SygicStateChangeReceiver. Request code 0 and an equal intent give the same
     * PendingIntent, so a later call replaces an earlier alarm.
     */
    @Override
    public void bringToBackg(long delay) {
        try {
            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(this, SygicApi.SygicStateChangeReceiver.class);
            intent.setAction("com.sygic.intent.action.am_wakeup");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
            mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent);
        } catch (Exception e) {
            Tools.handleException(e);
        }

    }
    /**
     * The loader callbacks create no loader and ignore results.
     */
    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {

    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }
    /**
     * Passes accelerometer values to the motion sensor buffer and ignores every other sensor type.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            if(event.sensor.getType()==Sensor.TYPE_ACCELEROMETER) {
            da.motionSensor.addValuesBufferd(event.values);

            }
        } catch (Exception e) {
            Tools.handleException(e);
        }
    }

    /**
     * Listener registered in onResume for the first orientation sensor; it copies the first three
     * event values into da.orientation.
     */
    private SensorEventListener mySensorEventListener = new SensorEventListener() {


        @Override
        public void onSensorChanged(SensorEvent event) {
            for (int i = 0; i < 3; i++) {
                da.orientation[i] = event.values[i];
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

    };

    /**
     * Filled in onCreate and left null when the sensor lookup fails.
     */
    SensorManager mySensorManager=null;
    List<Sensor> mySensors=null;

    private void sendTestPackets() {

    }
}
