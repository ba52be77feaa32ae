/*
 * Carries one batch of optional updates from a worker thread; post() hands it to the handler
 * da.ha, which runs it. Fields left at null, false or their default are skipped. Set fields are
 * applied in a fixed order to the shared MainActivity.da state and to the activity's log, status
 * and toast display. An exception in any step goes to Tools.handleException and ends the run, so
 * the later steps of that batch are lost.
 */
package com.selnerix.threading;

import android.widget.Toast;

import com.selnerix.ioio.IoioLooper2;
import com.selnerix.statusandroid.Constant;
import com.selnerix.statusandroid.Logging;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.Tools;
import com.selnerix.utils.MasterData;

import java.util.List;

public class UIUpdate implements Runnable {
    public String logString = null;
    public String message;
    /**
     * This priority is used only when logString is logged.
     */
    public Logging.LogPrior logPrior = Logging.LogPrior.INFO;
    public Constant.ConnectionState conS = null;
    public boolean ioioNewConnected = false;
    public IoioLooper2.IoOutData ioData = null;
    public List<String> recdata;
    public List<String> sendData;
    public Exception exce = null;
    public String toastmsg = null;
    public int toastLength = Toast.LENGTH_LONG;
    public boolean newupdate = false;
    
    @Override
    public void run() {
        try {
            
            final MainActivity mainActivity = MainActivity.mainActivity;
            // IO data is merged first, so the new-connection log entry below reads versions
            // already updated from this batch.
            if (ioData != null) {
                handleIoData(ioData);
            }
            
            if (ioioNewConnected) {
                mainActivity.logData(true, "ioioNewConnection, " + MainActivity.da.ioOutData.verAppFirm + ", " + MainActivity.da.ioOutData.verBootloader + ", " + MainActivity.da.ioOutData.verHardware, Logging.LogPrior.IMPORTAND);
                MainActivity.da.mainSettings.saveSettings();
                MainActivity.da.countNewIOIOCon++;
                MainActivity.da.lastIOIOCon = Tools.MyDate.now();
            }
            
            if (conS != null) {
                // A state other than connected is refined by network checks: no network gives
                // nonetwork, network without internet gives nointernet, and otherwise the state is
                // kept. connected is passed through unchecked.
                if (conS != Constant.ConnectionState.connected) {
                    if (!Tools.isNetworkAvailable()) {
                        conS = Constant.ConnectionState.nonetwork;
                    } else if (!Tools.isOnline()) {
                        conS = Constant.ConnectionState.nointernet;
                    }
                }
                mainActivity.setConnState(conS);
            }
            
            if (message != null) {
                MainActivity.da.systemState = message;
            }
            
            if (logString != null) {
                mainActivity.logData(true, logString, logPrior);
            }
            
            if (recdata != null) {
                // Received lines are passed together with the sent messages they relate to;
                // sendData may be null if only recdata was set.
                MainActivity.da.sMessages.handleUImessages(recdata, sendData);
            }
            
            if (exce != null) {
                Tools.handleException(exce);
            }
            if (toastmsg != null) {
                Tools.showToast(toastmsg, toastLength);
            }
            
            if (newupdate) {
                MainActivity.da.lastUpdateCheck = new Tools.MyDate(0).addDays(-1);
            }
        } catch (Exception e) {
            Tools.handleException(e);
        }
        
    }
    
    public void post() {
        MainActivity.da.ha.post(this);
    }
    
    private void handleIoData(IoioLooper2.IoOutData d) {
        
        // The firmware version is compared before the merge, which may replace the stored value; a
        // packet without a version never triggers the resend.
        boolean reloadSettings = false;
        if (d.verAppFirm != null) {
            if (!d.verAppFirm.equals(MainActivity.da.ioOutData.verAppFirm)) {
                reloadSettings = true;
            }
        }
        MainActivity.da.ioOutData.merge(d);
        MainActivity.da.oksAct1.merge(d.oks);
        MainActivity.da.oksTotal1.merge(d.oks);
        
        if (reloadSettings) {
            // A changed firmware version makes vehicle info be sent again.
            MainActivity.da.sMessages.sendVehicleInfo();
        }
        
        // Serial data for both IO ports is taken from the merged state and added to the named
        // buffers.
        MainActivity.da.serbufs.get(Constant.MyBufferName.ioser1).addInData(MainActivity.da.ioOutData.ser1Data.getData(true));
        MainActivity.da.serbufs.get(Constant.MyBufferName.ioser2).addInData(MainActivity.da.ioOutData.ser2Data.getData(true));
        MainActivity.da.handleMasterData(MasterData.convertIOData(d));
    }
    
}
