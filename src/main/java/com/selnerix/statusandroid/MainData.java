/*
 * Holds the shared runtime state of the vehicle terminal, together with the logic that feeds it:
 * location listeners, I/O master-data handling, settings loading and repeating timers. baseInit
 * must run before init. baseInit creates the lock l, loads encrypted or plain preferences into
 * mainSettings, builds sMessages and fm, and starts the one-second and 100 ms timers, which post
 * onTimer and onTimerFast to the handler ha. init then starts location updates, the accelerometer,
 * the server thread, broadcast receivers, the navigation remote API, probe polling and a partial
 * wake lock. Each MasterData update runs through handleMasterData, which merges counters, derives
 * discharge and pump volumes while the vehicle is not driving, and decides when a state message
 * goes to the server.
 */
package com.selnerix.statusandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.ArrayMap;
import androidx.security.crypto.EncryptedSharedPreferences;

import com.selnerix.apis.ProbeInterface;
import com.selnerix.apis.ProbeLooper;
import com.selnerix.apis.ProbeParser;
import com.selnerix.apis.SygicApi;
import com.selnerix.apis.SygicApplication;
import com.selnerix.apis.TomTomApi;
import com.selnerix.dialog.DialogDelTicket;
import com.selnerix.dialog.DialogDumpBin;
import com.selnerix.dialog.DialogLogin;
import com.selnerix.dialog.DialogPermissions;
import com.selnerix.dialog.DialogProfileChange;
import com.selnerix.dialog.DialogVisu;
import com.selnerix.dialog.DialogWait;
import com.selnerix.dialog.MapActivity;
import com.selnerix.fragments.DelTicket;
import com.selnerix.fragments.Message;
import com.selnerix.fragments.MyViewPager;
import com.selnerix.fragments.Status;
import com.selnerix.ioio.CustIOIO;
import com.selnerix.ioio.IoioLooper2;
import com.selnerix.ioio.PinMapping;
import com.selnerix.threading.UpdateThread;
import com.selnerix.utils.EnergySaver;
import com.selnerix.utils.Geofancing;
import com.selnerix.utils.MasterData;
import com.selnerix.utils.MotionChecker;
import com.selnerix.utils.RemoteTruckDisplay;
import com.selnerix.utils.ScanInfoHandler;
import com.selnerix.utils.StatusBar;
import com.selnerix.utils.Updater;
import com.sygic.sdk.remoteapi.Api;
import com.sygic.sdk.remoteapi.ApiCallback;

import ioio.lib.api.IOIO;
import ioio.lib.util.android.IOIOAndroidApplicationHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The methods here reach the single instance through MainActivity.da. Its fields are mostly
 * public, so the activity, dialogs and worker threads read and write them directly; the lock l
 * guards only the GPS fields and sharedIOInfo.
 */
public class MainData {

    public static String TAG = "MainData";
    /**
     * getGsmSignalStrength reports this value when the strength is unknown. Such readings are
     * skipped, so signalStrengthPercent keeps its last value.
     */
    public static final int UNKNOW_CODE = 99;
    public Formulars.Form barcodeSelectedForm = null;
    //strings from resource
    public String[] sMenu;
    //instances
    public Formulars.FormManager fm;
    public IntentFilter intentFilter;
    public BluetoothAdapter mBluetoothAdapter;
    public String lastTicketID;
    public Uri lastCameraPictureUri;
    public Message.MessageAdapter messagesAdapter;
    public DialogDelTicket lastDelticketDialog = null;
    public int lastButtonState;
    public int lastActState;
    public ScanInfoHandler wirelessScanner = new ScanInfoHandler();

    public Tools.DoubleClickAvoider doubcl = new Tools.DoubleClickAvoider();
    public Dialog currentDialog = null;
    public Tools.ConnDevices devices = new Tools.ConnDevices();
    public String lastTask = "";
    public String pumilastdisch = "";

    public ServerCom.ServerMessages sMessages;
    public IoioLooper2.IoInData ioioConfig = new IoioLooper2.IoInData();

    public Tools.LatLonTarget navTarget;

    public PowerManager powerManager;

    public SettingsManager.Settings mainSettings;
    public SettingsManager.ProgrammState pState;
    public Tools.PhoneBook phBook;
    public Tools.MyDate programmStart;
    public SensorManager sManager;
    public long startGMapsTraffic;
    public long startSATraffic;
    public Handler mHandler;
    public IntentFilter mFilter;
    public SygicApi.SygicApiCallback.ActivityReceiver mReceiver;
    public ApiCallback mApiCallback;
    public SygicApplication mysygicapp;

    public float[] orientation = new float[3];

    //Vars and instances
    public double serverVersion = -1.0;
    public double clientVersion = -1.0;
    public IoioLooper2.IoOutData ioOutData = new IoioLooper2.IoOutData();
    public ServerCom.ExtraData extra = new ServerCom.ExtraData();
    public Tools.Diff timerdiff = new Tools.Diff();
    public long lastTimer = 0;
    /**
     * Drum discharge impulses, added in handleMasterData only while not driving and only when the
     * discharge type supports drum rotations. getDiscQty divides them by impulseperm3.
     */
    public int impulsem3 = 0;
    public int impulseAtProject1 = 0;
    public int impulseCleanWater = 0;
    public int impulseRemainWater = 0;
    public float pumpm3 = 0;//Pump volume this project
    public Constant.PumpState pumpStat = Constant.PumpState.wtOk;
    public Constant.PumpState lastSentPumpStat = Constant.PumpState.wtUndef;
    public float lastSendpumpm3 = 0;
    public int backImpulses = 0;
    public double lastSentDiscQty = -1.0;


    /**
     * Replaced by a fresh WaterManager in vehicleChanged. handleMasterData hands every update to
     * it.
     */
    public WaterManager water = new WaterManager();
    /**
     * Set by MyPhoneStateListener from calculateSignalStrengthInPercent. It stays 0 until the
     * first known reading arrives.
     */
    public int signalStrengthPercent = 0;
    public Constant.ConnectionState conState = Constant.ConnectionState.undef;
    public int countDebug = 0;
    public boolean debugMode = false;
    public boolean demoMode = false;
    public DialogPermissions dialogPermissions = null;
    public Logging.LogClass log = new Logging.LogClass();
    public boolean initDone = false;
    public MotionChecker motionSensor = new MotionChecker();
    public EnergySaver es = new EnergySaver();
    ArrayList<BluetoothDevice> _devices = new ArrayList<>();
    public TelephonyManager telMgr;
    WifiManager wifi;
    Timer ti, tiFast;
    private PowerManager.WakeLock wakeLock;//Energy safer
    public NotificationManager mNotificationManager;
    public boolean airPlaneModeActive = false;
    public String android_id = "";
    public boolean hasBardeLicence = false;
    public boolean hasWaterLicence = false;
    public boolean backgroundPermissionRequested = false;
    public Tools.MyDate nextVisuCC = new Tools.MyDate(0L);
    public IoioLooper2.IoInData newInData = null;
    public IoioLooper2.IoInData defaultInData = new IoioLooper2.IoInData();
    public IoioLooper2.IoShared sharedIOInfo = new IoioLooper2.IoShared();
    public String uiException = "";
    public String printerState = "";
    public String printEx = "";
    public double gpsStrength = 0;
    public Tools.MyDate lastActiveTime = Tools.MyDate.now();
    /**
     * Server task list. Entry 0 is the active task for getActTask, getCurrentTask, allowLogout and
     * hasBatchForm.
     */
    public ArrayList<Tools.ServerTask> tasks = new ArrayList<>();
    public ArrayList<Tools.ServerTask> oldtasks = new ArrayList<>();
    public TextView tvErrorText = null;
    public boolean visuHasError = false;
    public String systemState = "";
    public String vehState = "";
    public UpdateThread.SocketInData sockInConf = null;
    public UpdateThread.SocketInData sockInConfCur = new UpdateThread.SocketInData();
    public boolean everyTimeGetLog = false;
    public DialogLogin dgLogin = new DialogLogin();
    public DialogProfileChange dgProfileChange = new DialogProfileChange();
    public boolean loggedOut = false;
    public boolean doPlayUpdate = false;
    public boolean checkStateWaterWarning = false;
    /**
     * Millisecond time of the last state message sent by handleMasterData. A non-forced send waits
     * until slowDown times 60 s has passed since this value.
     */
    public long lastStateSend = 0;
    public Constant.CurState curStateEnum = Constant.CurState.vsUndef;
    public int curState = -1;
    public int curLongstate = -1;
    public Constant.VehLongState curLongstateEnum = Constant.VehLongState.getDefault();
    public int curLongstateold = -110;
    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that creates this object. The timers post through it, which makes onTimer and onTimerFast
     * run on that thread instead of on the Timer threads.
     */
    public Handler ha = new Handler();
    public UpdateThread comUpdateThread = null;
    Thread comthread = null;
    boolean loadEnd = false;
    public String curDriverno = "";
    public Tools.MyDate lastUpdateCheck = new Tools.MyDate(0L);
    public ArrayList<MessageItem> messages = new ArrayList<>();
    public ArrayList<String> predefMessages = new ArrayList<>();
    public ArrayList<Tools.PredefinedSpecialStatus> PreDefSpecialStatusList = new ArrayList<>();

    public LocationManager locationManager;
    public IOIOAndroidApplicationHelper helper_ = null;
    public int helperstartdelay = 0;//To delay loading of ioio lib
    //Data
    public ArrayList<Tools.LatLonTarget> routePositions = new ArrayList<>();
    ArrayList<Tools.LatLonTarget> viaPositions = new ArrayList<>();
    public SimpleDateFormat sf = new SimpleDateFormat("dd.MM.yyyy/HH:mm:ss", Constant.LOCALE_INVARIANT);
    /**
     * Metres summed from accepted GPS steps in locationListener. Each addition is cast back to
     * int.
     */
    public int totalDrivenM = 0;
    public int totalDrivenMSendended = 0;
    public Toast mainToast = null;
    public long lastOKResponse = 0;
    public int photocounter = 0;
    public long datasend = 0;
    Constant.AlertMessageType curAlertMessageType = Constant.AlertMessageType.none;
    AlertDialog curAlertMessage = null;
    boolean lockscreenenable = true;
    public Tools.LocationAccLogger locAccNet = new Tools.LocationAccLogger();
    public Tools.LocationAccLogger locAccGps = new Tools.LocationAccLogger();
    /**
     * Latest network fix. It is written without taking l, and its time is replaced by the arrival
     * time.
     */
    public Location actNETLocation = null;
    /**
     * Best GPS location, written under l by locationListener. Its time is replaced by the arrival
     * time and its speed by the smoothed calcSpeed; isHalting, isDriving and getLastGpsAgo_ms read
     * both values.
     */
    public Location actLocation = null;
    public Location lastCheckLocation = null;
    public String lastArriveWarnTaskId = "";
    /**
     * Incremented for every GPS callback, including null ones.
     */
    public int countLoc = 0;
    public int mapsUID = -1;
    public int thisUID = -1;
    public int curBackground = -1;
    public int appRestartState = 0;
    public PinMapping.PressureFilter pressureMix = new PinMapping.PressureFilter();
    public PinMapping.PressureFilter pressureDisch = new PinMapping.PressureFilter();
    public Date lastMsgSend = new Date();
    int driveDist = 0;
    public float actBearing = 0.0f;
    float lastSentBearing = 0.0f;
    long datetimeappStarted = -1;
    public int countExceptions = 0;
    public String clientVerCode = "";
    public String clientVerName = "";
    public AlertDialog updateDialog = null;

    public String newSubState = "None";
    public String curSubState = "";
    public String updateUrl = null;
    public String updateTarget = null;
    public PinMapping.PinOKArray oksTotal1 = new PinMapping.PinOKArray();
    public PinMapping.PinOKArray oksAct1 = new PinMapping.PinOKArray();
    public StatusBar sBar = new StatusBar();
    public long lastWaterButton = 0;
    public int countCheckService = 0;
    public RealTimeData realTimeData = new RealTimeData();
    public int countNewIOIOCon = 0;
    public Tools.MyDate lastIOIOCon = new Tools.MyDate(0L);
    public boolean ioioLooperRunning = false;
    public Tools.MyDate lastServerGoodLocation = new Tools.MyDate(0L);
    public Tools.MyDate lastServerBadLocation = new Tools.MyDate(0L);
    public MasterData mDat = new MasterData();
    public MasterData mDatTotal = new MasterData();
    public Tools.PressureSender pressureSender = new Tools.PressureSender();
    public RemoteTruckDisplay remoteDisplay = new RemoteTruckDisplay();
    public Tools.MyDate bluetoothDisabledDate = Tools.MyDate.now();
    public Intent batteryStatus = null;//Its the batterie intent
    public int bluetoothEnabled = -1;//unknow
    boolean inTimer = false;//Helper flag to prevend parallel exec within timer
    boolean inTimerFast = false;//Helper flag to prevend parallel exec within time
    public boolean isForceGround = false;//when the app is in forceground mode
    public MyViewPager.MyFragmentList frags = new MyViewPager.MyFragmentList();
    public boolean isInNavigation = false;
    public boolean startNavigation = false;
    public boolean allowViapoint = false;
    public boolean doReconnectAtResume = false;
    boolean switchDetail = false;
    public Tools.MyDate[] stateSwitchDates = new Tools.MyDate[]{new Tools.MyDate(0L), new Tools.MyDate(0L),
            new Tools.MyDate(0L), new Tools.MyDate(0L), new Tools.MyDate(0L)};
    public SharedPreferences prefsNew = null;//The settings
    public Date stopStart = null;//null - no stop, or stop since
    public Date driveStart = null;
    boolean isStarted = false, isStopped = true;
    public Location lastStoppedLoc = null;
    public DialogWait truckInfoWaiting = new DialogWait();
    public DialogWait dialogWait = new DialogWait();
    public boolean isPrinting = false;
    public boolean isRendering = false;
    public boolean checkDefaultApp = false;
    public boolean cameraAvailable = false;
    public Tools.ExceptionBuffer excBuff = null;
    public Uri lastPhotoUri = null;
    public int myscreenSize = 0;//1 - large, 2 - xlarge
    public String curVerName = "";
    public int curVerCode = -1;
    public String curVerDate = "";
    /**
     * Arrival time of the last non-null GPS callback, whether or not the fix was taken. hasGpsFix
     * compares the current time against it.
     */
    long mLastLocationMillis = 0;
    Location mLastLocation;
    /**
     * Created in baseInit. It guards the GPS update in locationListener and the sharedIOInfo
     * access in init and getShortKlineStats, so baseInit has to run before either of them.
     */
    public Lock l;
    public DialogVisu curOpenVisu = null;
    public SparseArray<String> mEvents = new SparseArray<>();
    public boolean mReconnect = false;//If the data channel must be reconnected to server
    public TomTomApi tomtom = new TomTomApi();
    public ProbeLooper probeLoop = new ProbeLooper();
    public ProbeInterface probeInter = null;
    public ProbeParser pdata = new ProbeParser();
    /**
     * Receives every drumMix count from handleMasterData.
     */
    public CustIOIO.ImpulseChecker mixState = new CustIOIO.ImpulseChecker(60000L, 3, false);
    public Tools.MyDate lastPingSended = new Tools.MyDate(0L), lastPingReceived = new Tools.MyDate(0L);
    public Tools.MyTimeSpan lastPingDuraction = new Tools.MyTimeSpan();
    public String imei = "";
    /**
     * Smoothed speed in metres per second, updated only by accepted GPS steps.
     */
    public double calcSpeed = 0.0;
    /**
     * Scales the 60 s minimum gap between non-forced state messages: 1.0 gives 60 s and 0.5 gives
     * 30 s.
     */
    public double slowDown = 1.0;
    public long lastTXData = -1;
    public long lastRXData = -1;
    public Tools.MyDate lastDischarge = Constant.NULLDATE;
    public Geofancing geofance = new Geofancing();

    /**
     * Filled in init with one SerialManager for each MyBufferName value that has no entry yet.
     */
    public ArrayMap<Constant.MyBufferName, Tools.SerialManager> serbufs = new ArrayMap<>();
    /**
     * Keyed by "Timer_" plus the caller's name. A second getTimer call with the same name
     * therefore cancels and replaces the earlier timer.
     */
    private ArrayMap<String, Timer> timers = new ArrayMap<>();
    /**
     * While this is above zero and returnqtyOpen is false, every discharge that handleMasterData
     * sees outside driving asks the user for the return quantity again.
     */
    public double returnqty = 0.0;
    public boolean returnqtyOpen = false;
    public DialogDumpBin dialogDumpBin = null;
    /**
     * The mixing checker and the discharge checker clear each other in handleMasterData. Only the
     * direction the drum last turned keeps collecting impulses.
     */
    public CustIOIO.ImpulseChecker impDrumMixing = new CustIOIO.ImpulseChecker(20000L, 2, false);
    public CustIOIO.ImpulseChecker impDrumDischarge = new CustIOIO.ImpulseChecker(20000L, 2, false);
    public Constant.DrumState lastDrumState = Constant.DrumState.undef;
    /**
     * Gets mixing impulses as positive values and discharge impulses as negative values, so the
     * sign of the average shows the drum direction.
     */
    public Tools.AvarageCalc drumSpeed = new Tools.AvarageCalc(30000);
    /**
     * -Double.MAX_VALUE is the sentinel for "no simulated value". Any larger value overrides the
     * filtered pressure in getConsistency1Bar.
     */
    public double simultedMixBar = -Double.MAX_VALUE;
    /**
     * Null until the first handleMasterData call, which sets it to now so the first pump span is
     * zero.
     */
    Tools.MyDate lastMasterRefresh = null;

    /**
     * Network fixes are kept apart from GPS in actNETLocation. isBetterLocation only refuses a
     * null fix, so every non-null network fix replaces the previous one.
     */
    LocationListener locationListenerNET = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            long now = System.currentTimeMillis();
            if (location != null) {
                try {
                    if (isBetterLocation(location, actNETLocation)) {
                        actNETLocation = location;
                        // Overwriting the time with the arrival time makes later age checks count
                        // from reception instead of from the provider's fix time.
                        actNETLocation.setTime(now);
                        locAccNet.addAcc(actNETLocation.getAccuracy());
                    }
                } catch (Exception ex) {
                    Tools.handleException(ex);
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d("Contele", "Provedor foi mudado");
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.i(TAG, "PROVEDOR " + provider + " HABILITADO!");
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.i(TAG, "PROVEDOR " + provider + " DESABILITADO!");
        }
    };

    /**
     * GPS callback that keeps actLocation, derives speed from distance over time between accepted
     * fixes, and adds up driven metres. All updates happen while holding l, and the map is
     * informed afterwards, outside the lock.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            long now = System.currentTimeMillis();
            countLoc++;
            l.lock();
            try {
                if (location != null) {
                    try {
                        // Recorded for every non-null fix before the acceptance test, so hasGpsFix
                        // reflects provider activity even when the fix is not taken.
                        mLastLocationMillis = System.currentTimeMillis();
                        mLastLocation = location;
                        locAccGps.addAcc(mLastLocation.getAccuracy());
                        if (isBetterLocation(location, actLocation)) {
                            if (actLocation != null) {
                                double dist = Tools.distFrom(actLocation.getLatitude(), actLocation.getLongitude(),
                                        location.getLatitude(), location.getLongitude());
                                // actLocation holds the arrival time of the previous accepted fix,
                                // so deltaMs is the gap between two arrivals.
                                double deltaMs = now - actLocation.getTime();
                                // Skips the step when the gap is zero or negative, which avoids
                                // dividing by zero.
                                if (deltaMs > 0.0000001) {
                                    // Example: 50 m in 2000 ms gives 25 m/s, which is 90 km/h, so
                                    // the step is counted. 100 m in 2000 ms gives 180 km/h and is
                                    // skipped, but the new location still replaces actLocation
                                    // below and carries the previous calcSpeed.
                                    double speed = 1.0 * dist / (deltaMs / 1000.0);
                                    //Ignore jumps above 150 km/h and gaps longer than one hour
                                    if (3.6 * speed < 150.0 && deltaMs < 3600000.0) {
                                        totalDrivenM = (int) (totalDrivenM + dist);
                                        // The new step is weighted 0.7 and the old estimate 0.3.
                                        // Starting from 10 m/s, a step of 20 m/s gives 3 + 14 = 17
                                        // m/s.
                                        calcSpeed = calcSpeed * 0.3 + speed * 0.7;
                                    }
                                }
                            }
                            //Below 1 km/h counts as standing
                            double speed = calcSpeed < 0.2777777777777778 ? 0.0 : calcSpeed;
                            actLocation = location;
                            // isHalting and isDriving read this stored speed, not the speed
                            // reported by the provider.
                            actLocation.setSpeed((float) speed);
                            actLocation.setTime(now);
                        }
                    } catch (Exception ex) {
                        Tools.handleException(ex);
                    }
                }
            } finally {
                l.unlock();
            }
            // Called after the lock is released, with actLocation, even when this fix was refused
            // or was null.
            MapActivity.locationUpdate(actLocation);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * The reading that counts as 100 percent. A reading of 15 gives 15 / 31 * 100 = 48.38, which
     * is truncated to 48.
     */
    int MAX_SIGNAL_DBM_VALUE = 31;

    /**
     * When the adapter reports STATE_ON and probeInter reports that no probe is available, the
     * probe Bluetooth name from the global profile is set on probeInter again.
     */
    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only adapter state changes are handled; the filter registered in init lets only that
            // action through.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON && !probeInter.isProbeAvailable()) {
                    probeInter.setBluetoothName(MainActivity.da.mainSettings.gprof.probe.bltname);
                }
            }
        }
    };


    /**
     * Keeps signalStrengthPercent current from GSM signal readings, ignoring null and unknown
     * ones.
     */
    private class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            if (signalStrength != null && signalStrength.getGsmSignalStrength() != UNKNOW_CODE) {
                signalStrengthPercent = calculateSignalStrengthInPercent(signalStrength.getGsmSignalStrength());
            }
        }
    }

    /**
     * The first entry is the active task. It returns null when the list is null or empty.
     */
    public Tools.ServerTask getActTask() {
        if (tasks == null)
            return null;
        if (tasks.size() <= 0) {
            return null;
        }
        return tasks.get(0);
    }

    /**
     * Result of getLogoutState, which decides which logout behaviour the UI offers.
     */
    public enum LogOutState {
        locked, logout, changeDriver, driverLogout
    }


    /**
     * A server version of 3.8 or above, or one still at its unknown start value of -1.0 or 0,
     * always gives driverLogout. Otherwise: version 3.5 with curState vsDriveEnd and no discharge
     * task first gives logout; version 3.5 in any other state gives changeDriver; version 3.0
     * without logout permission gives locked.
     */
    public LogOutState getLogoutState() {
        if (MainActivity.da.serverVersion >= 3.8 || MainActivity.da.serverVersion <= 0.0)
            return LogOutState.driverLogout;
        if (allowDriverChange() && !allowLogout())
            return LogOutState.changeDriver;
        if (allowLogout())
            return LogOutState.logout;
        return LogOutState.locked;
    }

    /**
     * Same result as getActTask, but reads the list through MainActivity.da.
     */
    public Tools.ServerTask getCurrentTask() {
        if (MainActivity.da.tasks != null && MainActivity.da.tasks.size() > 0)
            return MainActivity.da.tasks.get(0);
        return null;
    }


    /**
     * An active first task of discharge type always blocks logout. Otherwise logout is allowed
     * only in the vsDriveEnd or vsWorkEnd state.
     */
    private boolean allowLogout() {
        boolean ok = false;
        if (MainActivity.da.tasks != null && MainActivity.da.tasks.size() > 0) {
            if (MainActivity.da.tasks.get(0) != null
                    && MainActivity.da.tasks.get(0).tasktype == Constant.DitaskType.ttDisc.state) {
                return false;
            }
        }
        if (MainActivity.da.curState == Constant.CurState.vsDriveEnd.state)
            ok = true;
        if (MainActivity.da.curState == Constant.CurState.vsWorkEnd.state)
            ok = true;

        return ok;
    }

    /**
     * View-only mode turns kiosk mode off whatever the global profile says.
     */
    public boolean kioskModeEnalbed() {
        if (mainSettings.prof.viewOnlyMode)
            return false;//no kiosk mode in viewonly
        return mainSettings.gprof.kioskmode;
    }

    /**
     * Driver change needs a server version of at least 3.1. getLogoutState checks the 3.8 case
     * before this.
     */
    private boolean allowDriverChange() {
        return MainActivity.da.serverVersion >= 3.1;
    }

    /**
     * Returns the simulated value when one is set. Otherwise it returns the filtered mix pressure
     * at the current time, and 0.0 if reading it throws.
     */
    public double getConsistency1Bar() {
        try {
            if (simultedMixBar > -Double.MAX_VALUE)
                return simultedMixBar;

            return MainActivity.da.pressureMix.getValue(System.currentTimeMillis());
        } catch (Exception ex) {
            Tools.handleException(ex);
        }
        return 0.0;
    }

    /**
     * Returns -1.0 when the Consistency1 pin is missing or not available. Otherwise it scales the
     * pin value with the configured sensor type and pressure range through getSensorBar.
     */
    public double getConsistency1BarRaw() {
        PinMapping.PinOK pk = MainActivity.da.ioOutData.oks.get(PinMapping.IODiFun.Consistency1);
        boolean isvalue = (pk != null && pk.available);
        if (!isvalue)
            return -1.0;
        return getSensorBar(MainActivity.da.mainSettings.gprof.consistency1_sensortype,
                pk.voltate, MainActivity.da.mainSettings.gprof.consistency1_frompressure,
                MainActivity.da.mainSettings.gprof.consistency1_topressure);
    }


    /**
     * Same pattern as getConsistency1BarRaw, for the slide water pressure pin and its settings.
     */
    public double getWaterPressureSlideBar() {
        PinMapping.PinOK pk = MainActivity.da.ioOutData.oks.get(PinMapping.IODiFun.WaterPressureSlide);
        boolean isvalue = (pk != null && pk.available);
        if (!isvalue)
            return -1.0;
        return getSensorBar(MainActivity.da.mainSettings.gprof.watersensortypeslide,
                pk.voltate, MainActivity.da.mainSettings.gprof.waterfrompressureslide,
                MainActivity.da.mainSettings.gprof.watertopressureslide);
    }


    /**
     * Same pattern, for the lamellar water pressure pin and its settings.
     */
    public double getWaterPressureLamellarBar() {
        PinMapping.PinOK pk = MainActivity.da.ioOutData.oks.get(PinMapping.IODiFun.WaterPressureLamellar);
        boolean isvalue = (pk != null && pk.available);
        if (!isvalue)
            return -1.0;
        return getSensorBar(MainActivity.da.mainSettings.gprof.watersensortypelamellar,
                pk.voltate, MainActivity.da.mainSettings.gprof.waterfrompressurelamellar,
                MainActivity.da.mainSettings.gprof.watertopressurelamellar);
    }

    /**
     * Returns -1 with no GPS location. Because the listener stamps arrival time, the result is the
     * time since the last accepted fix arrived.
     */
    public long getLastGpsAgo_ms() {
        if (MainActivity.da.actLocation == null)
            return -1;
        return System.currentTimeMillis() - MainActivity.da.actLocation.getTime();
    }

    /**
     * Registering a null receiver for ACTION_BATTERY_CHANGED returns the current sticky battery
     * intent without subscribing to updates. On any failure batteryStatus becomes null.
     */
    public void refreshBatteryIntent() {
        try {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            batteryStatus = MainActivity.mainActivity.registerReceiver(null, intentFilter);
        } catch (Exception ex) {
            batteryStatus = null;
            Tools.handleException(ex);
        }
    }


    /**
     * Maps a raw pin value linearly onto the range from valueFrom to valueTo, and returns -1.0 for
     * unsupported sensor types. For voltage_0_10, 0 to 10 covers the range: 4.0 with a 0 to 25 bar
     * range gives 10 bar. For current_4_20, 2 to 10 covers it: 6.0 with a 0 to 40 bar range gives
     * 4 / 8 * 40 = 20 bar.
     */
    private double getSensorBar(Constant.SensorTyp st, double rawValue, double valueFrom, double valueTo) {
        switch (st) {
            case voltage_0_10:
                rawValue = rawValue / 10.0 * (valueTo - valueFrom);
                break;
            case current_4_20:
                rawValue = (rawValue - 2.0) / 8.0 * (valueTo - valueFrom);
                break;
            default:
                return -1.0;
        }
        rawValue = valueFrom + rawValue;
        return rawValue;
    }

    /**
     * True with no fix, with a fix older than 20 s, or at 4 km/h or below. A speed of 2 m/s is 7.2
     * km/h, so it gives false here and false in isDriving as well; between 4 and 10 km/h neither
     * state holds.
     */
    public boolean isHalting() {
        if (actLocation == null || actLocation.getTime() + 20 * 1000 < System.currentTimeMillis() ||
                !(actLocation.getSpeed() * 3.6 > 4.0))
            return true;
        return false;
    }

    /**
     * Needs a fix no older than 20 s and a speed above 10 km/h, which is about 2.78 m/s.
     */
    public boolean isDriving() {
        if (actLocation != null && actLocation.getTime() + 20 * 1000 >= System.currentTimeMillis() &&
                actLocation.getSpeed() * 3.6 > 10.0)
            return true;
        return false;
    }

    /**
     * Returns early when the text is unchanged, so the view is not updated again on every timer
     * tick. An empty text hides the view.
     */
    public void setTvErrorText(String text) {
        if (MainActivity.da.tvErrorText == null)
            return;
        if (MainActivity.da.tvErrorText.getText().toString().equals(text))
            return;
        if (text.length() <= 0) {
            MainActivity.da.tvErrorText.setVisibility(View.GONE);
            MainActivity.da.tvErrorText.setText("");
        } else {
            MainActivity.da.tvErrorText.setVisibility(View.VISIBLE);
            MainActivity.da.tvErrorText.setText(text);
        }
    }

    /**
     * Pair of drum impulse counters. merge adds the other instance's counts onto this one.
     */
    public static class VehicleState {
        public int drumDisch = 0;
        public int drumMix = 0;

        public void merge(VehicleState lvs) {
            drumDisch += lvs.drumDisch;
            drumMix += lvs.drumMix;
        }
    }


    /**
     * Resets the per-vehicle counters, water, forms, driver number, messages, phone book, server
     * location dates and return quantity when the vehicle changes.
     */
    public void vehicleChanged() {
        //Abgabe
        impulseAtProject1 = 0;
        impulseCleanWater = 0;
        impulseRemainWater = 0;
        pumpm3 = 0.0f;
        pumpStat = Constant.PumpState.wtOk;
        lastSendpumpm3 = 0.0f;
        water = new WaterManager();//close water
        if (fm != null)
            fm.clear();
        curDriverno = "";
        predefMessages = new ArrayList<>();
        phBook = new Tools.PhoneBook();
        lastServerGoodLocation = new Tools.MyDate(0L);
        lastServerBadLocation = new Tools.MyDate(0L);
        returnqty = 0;
        returnqtyOpen = false;
    }

    /**
     * Starts from a fresh default IoInData, sets one pin function and pushes it with
     * setNewIOIOConfig. It returns false without pushing anything when the default data has no
     * entry for that function.
     */
    public boolean setIoioPinState(PinMapping.IODiFun pinfun, boolean state) {
        IoioLooper2.IoInData ioInData = new IoioLooper2.IoInData();
        PinMapping.PinOK ok = ioInData.oks.get(pinfun);
        if (ok != null) {
            ok.state = state;
            ok.count++;//increase count to tell is to the old config is critical
            MainActivity.mainActivity.setNewIOIOConfig(ioInData, false);
            return true;
        }
        return false;
    }

    public void handleMasterData(MasterData dat) {
        // Compared against mDatTotal before the merges below, so it tells whether this update
        // carries an ignition state different from the one stored so far.
        boolean mdIgnitionChange = (dat.ignition != null && dat.ignition != MainActivity.da.mDatTotal.ignition);
        MainActivity.da.mDat.merge(dat);
        MainActivity.da.mDatTotal.merge(dat);
        MainActivity.da.realTimeData.handleMasterData(dat);
        MainActivity.da.pressureSender.handleMasterData(dat);
        Tools.MyDate actDate = Tools.MyDate.now();
        if (lastMasterRefresh == null)
            lastMasterRefresh = actDate;
        // Span since the previous update. It is zero on the first call because lastMasterRefresh
        // was just set to now.
        Tools.MyTimeSpan span = new Tools.MyTimeSpan(lastMasterRefresh, actDate);

        // Discharge volume, pump volume and the return-quantity request are only updated while
        // isDriving is false.
        if (!MainActivity.da.isDriving()) {

            if (MainActivity.da.mainSettings.gprof.dischargeType.supportsDrumRotations()) {
                MainActivity.da.impulsem3 += dat.drumDisch;
            }

            switch (MainActivity.da.mainSettings.gprof.pumpType) {
                case pumpImpulse:
                    // A zero or near-zero impulses-per-m3 setting skips the pump volume instead of
                    // dividing by it.
                    if (MainActivity.da.mainSettings.gprof.pumpimpperm3 < 0.0000001)
                        break;
                    // Example: 50 impulses at 100 impulses per m3 add 0.5 m3.
                    MainActivity.da.pumpm3 += dat.pumpImpulse / MainActivity.da.mainSettings.gprof.pumpimpperm3;
                    break;
                case pumpPulsesPos:
                    if (dat.isPumping != null && dat.isPumping)
                        MainActivity.da.pumpm3 += span.getTotalHours() * MainActivity.da.mainSettings.gprof.pumpm3perhour;
                    break;
                default:
                    break;
            }

            boolean discharging = false;
            if (dat.isDischarging != null)
                discharging |= dat.isDischarging;
            // Drum discharge impulses count as discharging even when isDischarging is null or
            // false.
            discharging |= (dat.drumDisch > 0);

            if (discharging) {
                // The request repeats on every discharging update until returnqtyOpen becomes true
                // or returnqty is cleared.
                if (MainActivity.da.returnqty > 0.0 && !MainActivity.da.returnqtyOpen) {
                    MainActivity.da.sMessages.requestUserReturnQty(MainActivity.da.returnqty);
                }
            }
        }

        //Water handling
        MainActivity.da.water.handleIOData(dat);
        //Handle mix state
        MainActivity.da.mixState.addImpulse(dat.drumMix);
        // Only this update object is changed, after it was already merged into mDat and mDatTotal
        // above.
        if (MainActivity.da.curStateEnum == Constant.CurState.vsWork) {
            dat.sendDischarge = false;
        }
        //send message to server, if sending interval set and reached
        long actTimeMS = System.currentTimeMillis();
        // The send decision reads the merged mDat, not the single update.
        MasterData md = MainActivity.da.mDat;
        boolean doSend = false;
        // A forced send ignores the time gap. Pumping or discharge flags, or an ignition change,
        // trigger it.
        boolean doSendForce = false;
        boolean forceEv = mdIgnitionChange;
        doSendForce |= md.sendPumping;
        doSendForce |= md.sendDischarge;
        doSendForce |= mdIgnitionChange;
        // A non-forced send needs activity in mDat and a passed gap. Example: with slowDown 1.0,
        // water present and the last send 61 s ago, a message goes out; 30 s ago it does not.
        if ((md.getTotalWater() > 0.0
                || (md.drumDisch > 0) || (md.drumMix > 0) || (md.pumpImpulse > 0)) &&
                MainActivity.da.lastStateSend + (long) (MainActivity.da.slowDown * 60000.0) < actTimeMS)
            doSend = true;

        if (doSend || doSendForce) {
            //On ignition change
            Constant.EventId evid = Constant.EventId.none;
            // The event is picked in this priority order: ignition, discharge, water, load, then
            // pump. It stays none when no condition holds.
            if (forceEv)
                evid = Constant.EventId.ignition;
            else if (md.isDischarging != null && md.isDischarging)
                evid = Constant.EventId.discharge;
            else if (md.getTotalWater() > 0.0)
                evid = Constant.EventId.water;
            else if (md.drumMix > 0)
                evid = Constant.EventId.load;
            else if (md.pumpImpulse > 0 || md.sendPumping)
                evid = Constant.EventId.pump; //Impulse of pumpstate
            //Send mesage immediatly
            boolean discState = md.isDischarging != null && md.isDischarging;
            // Always 0 from this path.
            int mask = 0;
            MainActivity.da.sMessages.sendStateMessage(mask, discState, evid);
            //reset counter
            MainActivity.da.lastStateSend = actTimeMS;
        }
        //Drum handling
        if (dat.drumDisch > 0) {
            // Discharge rotation resets the mixing checker and counts toward the discharge checker
            // and the negative drum speed.
            impDrumMixing.clear();
            impDrumDischarge.addImpulse(dat.drumDisch);
            drumSpeed.addValue(-dat.drumDisch);
        }
        if (dat.drumMix > 0) {
            // Mixing rotation resets the discharge checker and counts as positive drum speed.
            impDrumDischarge.clear();
            impDrumMixing.addImpulse(dat.drumMix);
            drumSpeed.addValue(dat.drumMix);
        }

        Tools.ServerTask ct = MainActivity.da.getCurrentTask();
        // A discharge signal while the current task is a discharge task still in the planned state
        // is treated as a discharge at the wrong place.
        boolean wrongplace = md.sendDischarge && ct != null && ct.tasktype == Constant.DitaskType.ttDisc.state
                && ct.state == Constant.DiTaskState.lsPlaned.v;
        if (wrongplace) {
            //show warning, we are at wrong place
            MainActivity.mainActivity.checkShowWrongPlaceWarning();
        }

        // Marks the end of this span so the next pump time calculation starts here.
        lastMasterRefresh = actDate;

    }

    /**
     * Adds the form, home and messages tabs with ids 101 to 103, only when the list is still
     * empty, so repeated baseInit calls do not duplicate them.
     */
    private void initFrags() {
        if (frags != null && frags.size() > 0)
            return;
        frags.add(new MyViewPager.MyFragment(101, R.string.form, new DelTicket.DelTicketFragment()));
        frags.add(new MyViewPager.MyFragment(102, R.string.home, new Status.StatusFragment()));
        frags.add(new MyViewPager.MyFragment(103, R.string.messages, new Message.MessageFragment()));
    }

    /**
     * First setup step. It must run before init, which relies on mainSettings, l, fm, sMessages
     * and the timers created here.
     */
    public void baseInit() {
        initFrags();
        mDat.reset();
        mDatTotal.reset();
        programmStart = Tools.MyDate.now();
        datetimeappStarted = System.currentTimeMillis();
        //Set's an own TopExceptionHandler, so the program can recover from crashed
        Thread.setDefaultUncaughtExceptionHandler(new MainActivity.TopExceptionHandler(MainActivity.mainActivity));
        // Created before any listener or timer can run, since locationListener and
        // getShortKlineStats lock it.
        l = new ReentrantLock();
        intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Mobile traffic baselines, so later readings can be taken as differences from this point.
        lastTXData = TrafficStats.getMobileTxBytes();
        lastRXData = TrafficStats.getMobileRxBytes();
        int screenLayout = MainActivity.mainActivity.getResources().getConfiguration().screenLayout;
        // Example: a large screen gives myscreenSize 1. XLARGE is numerically above LARGE, so an
        // xlarge screen passes both tests and ends at 2.
        screenLayout = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK; // extract the size value
        myscreenSize = 0;
        if (screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE)
            myscreenSize = 1;//large screens
        if (screenLayout >= Configuration.SCREENLAYOUT_SIZE_XLARGE)
            myscreenSize = 2;//xlarge screens
        // Cancels timers from an earlier baseInit call. getTimer also cancels the same names again
        // below.
        if (ti != null) {
            try {
                ti.cancel();
            } catch (Exception ex) {
            }
        }
        if (tiFast != null) {
            try {
                tiFast.cancel();
            } catch (Exception ex) {
            }
        }

        prefsNew = null;
        String oldFileName = "settings.xml";
        String newFileName = "secret_shared_prefs";
        // Passed as the master key alias to EncryptedSharedPreferences.create.
        String masterKeyAlias = "awqd47CCngEckifIUsQfaDft5tmEL0ABHMy2fTONoZAA";
        try {
            // Opens the encrypted preferences file with AES256_SIV for keys and AES256_GCM for
            // values. If creation throws, prefsNew stays null and the plain file is used below.
            prefsNew = EncryptedSharedPreferences.create(
                    newFileName,
                    masterKeyAlias,
                    MainActivity.mainActivity,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            //Move the old plain settings into the encrypted file once
            if (!prefsNew.contains("curProfile")) {
                // Migration runs only while the encrypted file lacks curProfile. The plain file is
                // copied when it has curProfile and is cleared in either case.
                SharedPreferences sharedPref = MainActivity.mainActivity.getSharedPreferences(oldFileName, Context.MODE_PRIVATE);
                if (sharedPref.contains("curProfile")) {
                    SettingsManager.CopySharedPreferences(sharedPref, prefsNew);
                }
                sharedPref.edit().clear().apply();
            }
        } catch (Exception ex) {
            Tools.handleException(ex);
        }

        // Fallback keeps the app working with the plain settings file when the encrypted store
        // could not be opened.
        if (prefsNew == null)
            prefsNew = MainActivity.mainActivity.getSharedPreferences(oldFileName, Context.MODE_PRIVATE);

        // Settings are loaded from whichever store was chosen above.
        mainSettings = new SettingsManager.Settings(prefsNew, 10);
        mainSettings.loadSettings();

        mNotificationManager = (NotificationManager) MainActivity.mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            PackageInfo pInfo = MainActivity.mainActivity.getPackageManager().getPackageInfo(MainActivity.mainActivity.getPackageName(), 0);
            clientVerName = pInfo.versionName;
            clientVerCode = "" + pInfo.versionCode;

        } catch (PackageManager.NameNotFoundException ex) {
            Tools.handleException(ex);
        }
        if (clientVerName.length() > 0) {
            // The version name is parsed as a number so it can be compared the way serverVersion
            // is compared elsewhere.
            clientVersion = Tools.tryDoubleParse(clientVerName);
        }
        //Version infos
        try {
            PackageInfo pInfo = MainActivity.mainActivity.getPackageManager().getPackageInfo(MainActivity.mainActivity.getPackageName(), 0);
            curVerName = pInfo.versionName;
            curVerCode = pInfo.versionCode;
            // Build date formatted with the sf pattern.
            curVerDate = sf.format(Updater.getCompileDate());
        } catch (Exception ex) {
            Tools.handleException(ex);
        }
        sMessages = new ServerCom.ServerMessages();

        // Device identifier read from Settings.Secure.
        android_id = Settings.Secure.getString(MainActivity.mainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        phBook = new Tools.PhoneBook();
        excBuff = new Tools.ExceptionBuffer();
        //Init parameters
        ioOutData.ioioAppDate = "";
        ioOutData.ioioDebugInfo = "";
        // Starts the reported IOIO state as DEAD with empty version strings until the I/O board
        // reports itself.
        ioOutData.ioioState = IOIO.State.DEAD;
        ioOutData.verAppFirm = "";
        ioOutData.verBootloader = "";
        ioOutData.verHardware = "";
        ioOutData.verLib = "";

        lastUpdateCheck = new Tools.MyDate(0L);

        mHandler = new Handler();

        // Runs onTimer every 1000 ms after a 1000 ms delay, posted through ha. Exceptions are
        // passed to Tools.handleException so the repeating task keeps going.
        ti = getTimer("MainTimer");
        ti.schedule(new TimerTask() {
            @Override
            public void run() {
                ha.post(new Runnable() {
                    public void run() {
                        try {
                            MainActivity.mainActivity.onTimer();
                        } catch (Exception ex) {
                            Tools.handleException(ex);
                        }
                    }
                });
            }
        }, 1000, 1000);

        // Runs onTimerFast every 100 ms after a 10 ms delay, also posted through ha.
        tiFast = getTimer("MainTimerFast");
        tiFast.schedule(new TimerTask() {
            @Override
            public void run() {
                ha.post(new Runnable() {
                    public void run() {
                        try {
                            MainActivity.mainActivity.onTimerFast();
                        } catch (Exception ex) {
                            Tools.handleException(ex);
                        }
                    }
                });
            }
        }, 10, 100);//10 per second

        // Created last, after settings are loaded; init calls fm.loadData on it.
        fm = new Formulars.FormManager();
    }


    /**
     * Second setup step, after baseInit. It marks initDone, then starts location, sensors, the
     * server thread, receivers, the remote navigation API, the probe and the wake lock, applies
     * settings version changes and may open the login dialog.
     */
    public void init() {
        initDone = true;
        MainActivity.da.log.logDebug("lifecycle", "onCreate_start");
        // The pump volume starts from the configured offset, and handleMasterData adds to it.
        pumpm3 = mainSettings.gprof.pumpoffset;
        //Start GPS
        if (locationManager == null)
            locationManager = (LocationManager) MainActivity.mainActivity.getSystemService(Context.LOCATION_SERVICE);
        // The last known network location is taken first and then replaced by the last known GPS
        // location. isBetterLocation accepts any non-null GPS location here, so GPS wins whenever
        // it has one.
        actLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (isBetterLocation(loc, actLocation))
            actLocation = loc;
        // Registers both location listeners. The energy saver callback below turns them off and on
        // again.
        enableLocationLis();
        telMgr = (TelephonyManager) MainActivity.mainActivity.getSystemService(Context.TELEPHONY_SERVICE);

        wifi = (WifiManager) MainActivity.mainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        cameraAvailable = MainActivity.mainActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);

        // Load Accelerometer
        sManager = (SensorManager) MainActivity.mainActivity.getSystemService(Context.SENSOR_SERVICE);
        // This class does not handle accelerometer events; the activity is registered as the
        // listener for them.
        sManager.registerListener(MainActivity.mainActivity, sManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

        Calendar c = Calendar.getInstance();
        // A lenient Calendar rolls day 0 back to the last day of the previous month, so
        // lastMsgSend starts far in the past.
        c.set(1900, 0, 0);
        lastMsgSend = c.getTime();//init with 1900
        Tools.toggleFullscreen(mainSettings.gprof.fullscreen);
        //Initialize uid stuff
        try {
            // Baselines of received plus sent bytes for this app and for the UID from
            // Tools.getGoogleMapsUid, taken only when each UID is known.
            mapsUID = Tools.getGoogleMapsUid();
            thisUID = MainActivity.mainActivity.getApplicationInfo().uid;
            if (thisUID != -1) {
                long bytesRX = TrafficStats.getUidRxBytes(thisUID);
                long byteTX = TrafficStats.getUidTxBytes(thisUID);
                startSATraffic = bytesRX + byteTX;
            }
            if (mapsUID != -1) {
                long bytesRX = TrafficStats.getUidRxBytes(mapsUID);
                long byteTX = TrafficStats.getUidTxBytes(mapsUID);
                startGMapsTraffic = bytesRX + byteTX;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Bluetooth state is checked before the server thread starts and checked again after it.
        MainActivity.mainActivity.checkBluetoothState();

        fm.loadData();
        pState = new SettingsManager.ProgrammState();
        pState.loadData();
        // Saved program states are loaded and then deleted straight away.
        pState.deleteData();//Delete all mode of ProgStates

        MainActivity.mainActivity.setSocketConfig(new UpdateThread.SocketInData(), true);

        // The server thread is created only once. It is a daemon, so it does not keep the process
        // alive on its own.
        if (comthread == null) {
            comUpdateThread = new UpdateThread();
            comthread = new Thread(comUpdateThread);
            comthread.setName("StatusServer");
            comthread.setDaemon(true);
            comthread.start();
        }
        MainActivity.mainActivity.checkBluetoothState();

        mFilter = new IntentFilter();
        mFilter.addAction("com.sygic.intent.action.closedGps");
        mFilter.addAction("com.sygic.intent.action.onDestroy");
        mFilter.addAction("com.sygic.intent.action.noDrive");
        mFilter.addAction("com.sygic.intent.action.noSdcard");
        mFilter.addAction("com.sygic.intent.action.app_started");
        mFilter.addAction("com.sygic.intent.action.am_wakeup");

        mReceiver = new SygicApi.SygicApiCallback.ActivityReceiver();
        // Registers the receiver for the navigation app's broadcast actions listed above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            MainActivity.mainActivity.addReceiver(mReceiver, mFilter, Context.RECEIVER_EXPORTED);
        } else {
            MainActivity.mainActivity.registerReceiver(mReceiver, mFilter);
            MainActivity.mainActivity.addReceiver(mReceiver, mFilter, Context.RECEIVER_EXPORTED);
        }

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        MainActivity.mainActivity.addReceiver(mBluetoothReceiver, filter);
        // Each configured event id gets an empty text entry in mEvents.
        int eventIDs[] = MainActivity.mainActivity.getResources().getIntArray(R.array.event_ids);
        for (int i = 0; i < eventIDs.length; i++) {
            mEvents.put(eventIDs[i], "");
        }

        mApiCallback = new SygicApi.SygicApiCallback();
        mysygicapp = new SygicApplication();
        // Connects the remote navigation API with the given package and service names;
        // mApiCallback receives its callbacks.
        Api.init(MainActivity.mainActivity.getApplicationContext(), "com.sygic.truck", "com.sygic.truck.SygicService", mApiCallback);
        Api.getInstance().connect();
        tomtom.init();

        // The tacho message and the list of pending tacho files are set under l, because
        // sharedIOInfo is shared with other threads. If any file is pending, sending the next one
        // starts at once.
        l.lock();
        try {
            sharedIOInfo.tachomsg = new MainActivity.TachoMessage();
            sharedIOInfo.tachoSendFilesToServer = Tools.getSimmaFiles("TachoFilesTemp", ".ok");
            if (sharedIOInfo.tachoSendFilesToServer.size() > 0)
                MainActivity.da.sMessages.SendNextTachoFile();
        } finally {
            l.unlock();
        }

        // The probe interface gets the configured Bluetooth name before its polling thread starts.
        probeInter = new ProbeInterface();
        probeInter.setBluetoothName(MainActivity.da.mainSettings.gprof.probe.bltname);
        probeLoop.startTread();
        //WakeLock
        powerManager = (PowerManager) MainActivity.mainActivity.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off. It is acquired here and
        // held until the energy saver releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag2");
        wakeLock.acquire();


        // Entering energy save stops location updates and releases the wake lock. Leaving it
        // restores both, and the isHeld checks prevent a double acquire or release.
        this.es.setOnEsaveStateListener(new EnergySaver.OnEsaveStateListener() {
            @Override
            public void onChange(boolean isEnergySave) {
                try {
                    if (isEnergySave) {
                        disableLocationLis();
                        if (wakeLock.isHeld())
                            wakeLock.release();
                    } else {
                        enableLocationLis();
                        if (!wakeLock.isHeld())
                            wakeLock.acquire();
                    }
                } catch (Exception ex) {
                    Tools.handleException(ex);
                }
            }
        });

        // Ensures every buffer name has a serial manager, without replacing existing ones.
        for (Constant.MyBufferName tn : Constant.MyBufferName.values()) {
            if (!serbufs.containsKey(tn))
                serbufs.put(tn, new Tools.SerialManager());
        }

        // On the first run after an app version change, the settings version is bumped (or set to
        // 10001 when no earlier version is stored), saved, and sent to the server.
        if (mainSettings.gprof.lastAppVersion != Updater.getCurIntVersion()) {
            if (mainSettings.gprof.lastAppVersion == 0)
                mainSettings.gprof.version = 10001L;
            else
                mainSettings.gprof.setSettVersion();
            mainSettings.gprof.lastAppVersion = Updater.getCurIntVersion();
            mainSettings.saveSettings();
            sMessages.sendPublicSettings();
        }
        // Set one hour in the past, so time-based checks against this date do not wait a full
        // interval after start.
        MainActivity.da.bluetoothDisabledDate = Tools.MyDate.now().addHours(-1.0);
        // With automatic logoff configured, the app starts logged out and shows the login dialog.
        if (mainSettings.gprof.autologoff_min > 0) {
            loggedOut = true;

            MainActivity.da.dgLogin.openLoginDialog(MainActivity.mainActivity.getWindow().getDecorView(), false);
        }


        MainActivity.da.remoteDisplay.initDisplay();

        MainActivity.mainActivity.logData(true, "Init Finished", Logging.LogPrior.IMPORTAND);
    }

    /**
     * Example: 250 impulses at 100 impulses per m3 give 2.5 m3. A near-zero setting returns 0.0
     * instead of dividing by it.
     */
    public double getDiscQty() {
        if (MainActivity.da.mainSettings.gprof.impulseperm3 < 0.0000001)
            return 0.0;
        return MainActivity.da.impulsem3 / MainActivity.da.mainSettings.gprof.impulseperm3;
    }



    private void enableLocationLis() {
        try {
            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 300, 0, locationListener);
            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 300, 0, locationListenerNET);
        } catch (Exception ex) {
            Tools.handleException(ex);
        }
    }

    /**
     * Uses the same "Timer_" prefix as getTimer, so callers pass the short name. Unknown names are
     * ignored.
     */
    public void remTimer(String tn) {
        try {
            tn = "Timer_" + tn;
            if (timers.containsKey(tn)) {
                Timer timer = timers.get(tn);
                timer.cancel();
                timer.purge();
                timers.remove(tn);
            }
        } catch (Exception ex) {
            Tools.handleException(ex);
        }
    }

    /**
     * Cancels and purges any timer already stored under the name, then stores and returns a new
     * one. On an exception it may return null or the cancelled timer.
     */
    public Timer getTimer(String name) {
        Timer ti = null;
        name = "Timer_" + name;
        try {
            if (timers.containsKey(name)) {
                ti = timers.get(name);
                ti.cancel();
                ti.purge();
            }
            ti = new Timer(name);
            timers.put(name, ti);
        } catch (Exception ex) {
            Tools.handleException(ex);
        }
        return ti;
    }

    /**
     * Removes the GPS and network listeners for the providers that exist and logs it. Failures go
     * to Tools.handleException.
     */
    public void disableLocationLis() {
        try {
            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
                MainActivity.da.locationManager.removeUpdates(MainActivity.da.locationListener);
            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
                MainActivity.da.locationManager.removeUpdates(MainActivity.da.locationListenerNET);
            MainActivity.mainActivity.logData(true, "Disabled GPS", Logging.LogPrior.IMPORTAND);
            Log.i(TAG, "Disabled GPS");
        } catch (Exception ex) {
            Tools.handleException(ex);
        }
    }

    /**
     * True only when the active task names a batch form, fm knows that form, and the server
     * connection is connected.
     */
    public boolean hasBatchForm() {
        Tools.ServerTask task = MainActivity.da.getActTask();
        if (task != null && task.batchform.length() > 0)
            if (fm.getForm(task.batchform) != null) {
                if (conState != Constant.ConnectionState.connected) return false;
                return true;
            }
        return false;
    }


    /**
     * One chat entry. The date is set to the creation time, and in marks incoming messages.
     */
    public static class MessageItem {
        private String text = "";
        private boolean isPicture = false;
        private Tools.MyDate date = new Tools.MyDate();
        private boolean in = false;
        private String extra = "";
        public String publicUrl = "";

        public MessageItem(String text, boolean isPicture, boolean in, String extra) {
            this.text = text;
            this.isPicture = isPicture;
            date = Tools.MyDate.now();
            this.in = in;
            this.extra = extra;
        }

        public boolean isPicture() {
            return isPicture;
        }

        public String getExtra(){ return extra; }
        public void setExtra(String ex){ extra = ex; }

        /**
         * Pictures get a localized picture label appended in parentheses, after the text and a
         * space when there is text.
         */
        public String getText() {
            if (isPicture)
                return (text.length() > 0 ? text + " " : "") + "(" + MainActivity.mainActivity.getString(R.string.picture) + ")";
            else
                return text;
        }

        public void setText(String val) {
            this.text = val;
        }

        /**
         * Incoming messages start with ">" and outgoing ones with "<". The time shows as HH:mm,
         * and dd.MM is added on other days, for example "> 14:05 text" today.
         */
        @Override
        public String toString() {
            String hd = "";
            hd += in ? ">" : "<";
            hd += " ";
            //Today or another day
            String pat = "HH:mm";
            if (!Tools.MyDate.now().isSameDay(date))
                pat = pat + " " + "dd.MM";
            SimpleDateFormat sf = new SimpleDateFormat(pat, Tools.getCurrentLocale());
            String date = sf.format(this.date);
            return hd + date + " " + getText();
        }
    }

    /**
     * Float division keeps the fraction until the final cast truncates it.
     */
    private int calculateSignalStrengthInPercent(int signalDBM) {
        return (int) ((float) signalDBM / MAX_SIGNAL_DBM_VALUE * 100);

    }

    /**
     * Builds "_" followed by one 0 or 1 for each of IN1, IN2, IN3, AIN1 and AIN2 from oksTotal1,
     * then OUT1 from defaultInData, for example "_101000". A missing pin is replaced by a new
     * PinOK and reports that object's state.
     */
    public String getShortInputStates()
    {
        String out = "_";
        ArrayList<PinMapping.PinOK> arrP = new ArrayList<>();
        arrP.add(oksTotal1.get(PinMapping.IODigitalInputs.IN1.ioiopin));
        arrP.add(oksTotal1.get(PinMapping.IODigitalInputs.IN2.ioiopin));
        arrP.add(oksTotal1.get(PinMapping.IODigitalInputs.IN3.ioiopin));

        arrP.add(oksTotal1.get(PinMapping.IODigitalInputs.AIN1.ioiopin));
        arrP.add(oksTotal1.get(PinMapping.IODigitalInputs.AIN2.ioiopin));
        arrP.add(defaultInData.oks.get(PinMapping.IODigitalInputs.OUT1.ioiopin));

        for (PinMapping.PinOK pk : arrP) {
            if (pk == null)
                pk = new PinMapping.PinOK();
            out += pk.state ? "1" : "0";
        }
        return out;
    }

    /**
     * Reads the tachograph driver 1 working state, card presence and id under l, and joins them as
     * "_state-card-id-" with a trailing dash.
     */
    public String getShortKlineStats()
    {
        String out = "_";
        MainActivity.da.l.lock();
        try {
            out += MainActivity.da.sharedIOInfo.kkline.driver1WorkingState + "-";
            out += MainActivity.da.sharedIOInfo.kkline.driver1CardPresent + "-";
            out += MainActivity.da.sharedIOInfo.kkline.driver1Id + "-";
            return out;
        }
        finally {
            MainActivity.da.l.unlock();
        }

    }


    /**
     * False when no dialog is stored; otherwise the stored dialog's own showing state.
     */
    public boolean isDialogShowing() {
        if (currentDialog == null)
            return false;
        return currentDialog.isShowing();
    }

    /**
     * True when a non-null GPS callback arrived within the last 3 s, whether or not that fix
     * replaced actLocation.
     */
    public boolean hasGpsFix() {
        long now = System.currentTimeMillis();
        return (now - mLastLocationMillis) < 3000L;
    }

    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        // With no current location any reading is taken. Otherwise any non-null reading is taken,
        // so a null reading never replaces an existing one, and a null reading against a null
        // current location leaves it null.
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }
        return location != null;

    }

}
