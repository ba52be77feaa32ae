/*
 * Shows a status dialog for the IO board and refreshes it every second: water counters, drum
 * rotations, pump, tacho, temperature, consistency, mix LED and remote display. openIOIOStatus
 * builds the dialog, schedules a timer whose task posts refreshUI to the UI thread, and routes the
 * buttons under layoutTasks to onClick. Reset buttons store the current raw counts as static
 * baselines (refDiscCount, refDiscCountRv, refPump, waterRefs), and refreshUI shows current minus
 * baseline. Shared device state is read from MainActivity.da, with sharedIOInfo, oksTotal1 and the
 * tacho data read under the lock da.l. Dismissing the dialog stops both tests and removes the
 * timer registered under TAG.
 */
package com.selnerix.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnerix.ioio.PinMapping;
import com.selnerix.statusandroid.Constant;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;
import com.selnerix.statusandroid.WaterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

public class DialogBLTBox implements View.OnClickListener {
    private static final String TAG = "DialogBLTBox";
    /**
     * These averagers are static, so they keep their samples across dialog openings; refreshUI
     * feeds each one the running total once per refresh.
     */
    static Tools.AvarageCalc avaWatOut = new Tools.AvarageCalc(3000);
    static Tools.AvarageCalc avaWatIn = new Tools.AvarageCalc(3000);
    static Tools.AvarageCalc avaPump = new Tools.AvarageCalc(30 * 1000);
    /**
     * Starts at time 0, so the first check in refreshUI treats the last test packet as long past
     * and a request can be raised at once.
     */
    public static Tools.MyDate lastTachoTestPacketSended = new Tools.MyDate(0);
    /**
     * Moves to now whenever the received tacho record count changes; the download row shows Ok
     * while this is less than 30 s old.
     */
    public static Tools.MyDate lastTachoMessage = new Tools.MyDate(0);
    public static int lastTachoMessageCount = 0;

    /**
     * Baselines for the counter displays: each row shows the raw total minus its baseline, and
     * onClick sets a baseline to the current total. Being static, a reset survives closing and
     * reopening the dialog.
     */
    public static int refDiscCount = 0;
    public static int refDiscCountRv = 0;
    public static int refPump = 0;
    /**
     * Baseline per water channel for getWaterValue; an entry is created lazily with 0.0 the first
     * time a channel is shown.
     */
    static HashMap<WaterManager.WaterC, Double> waterRefs = new HashMap<>();

    Button bMixTest = null;
    Button bRemoteDisplay = null;
    Dialog dialog = null;
    /**
     * Last waterAi total seen by setWaterText, so the meter remark is cleared once when the total
     * first rises above zero.
     */
    double lastAiTotal = 0;

    /**
     * Builds the dialog, wires it up and shows it. Failures at any step are passed to
     * Tools.handleException instead of propagating.
     */
    public void openIOIOStatus(View v) {
        try {
            dialog = Tools.getDefaultDialog();
            dialog.setContentView(R.layout.dialog_bltbox);
            //Timer für Speedanzeigen
            TimerTask timerTaskIOIOStatus = new TimerTask() {
                @Override
                public void run() {
                    MainActivity.mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                refreshUI();
                            } catch (Exception e) {
                                Tools.handleException(e);
                            }
                        }
                    });
                }
            };
            // First run at once, then every 1000 ms. The task hops to the UI thread because
            // refreshUI touches views. The timer is registered under TAG so the dismiss listener
            // can remove it with the same key.
            MainActivity.da.getTimer(TAG).scheduleAtFixedRate(timerTaskIOIOStatus, 0, 1000);
            LinearLayout layoutTasks = (LinearLayout) dialog.findViewById(R.id.layoutTasks);
            // Walks the whole layoutTasks tree, so Buttons in nested rows also reach onClick;
            // views of other kinds are skipped.
            for (View cv : getAllChildren(layoutTasks))
                if (cv instanceof Button)
                    cv.setOnClickListener(this);
            // A negative pulses-per-litre setting hides the litre-per-second texts; refreshUI
            // still writes into them, but they stay hidden.
            if (MainActivity.da.mainSettings.gprof.wat.impuseperliter < 0.0f) {
                dialog.findViewById(R.id.tvLiterInPerSec).setVisibility(View.GONE);
                dialog.findViewById(R.id.tvLiterOutPerSec).setVisibility(View.GONE);
            }
            // refreshUI dereferences bMixTest, so it must be set before a refresh runs; a refresh
            // reaching it while null throws and goes to the catch in refreshUI.
            bMixTest = (Button) dialog.findViewById(R.id.bTestMixLed);
            // Closing the dialog ends a running mix LED test and remote display test and stops the
            // periodic refresh, so nothing keeps updating a dismissed dialog.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    try {
                        MainActivity.da.water.stopTestMixLed();
                        MainActivity.da.remTimer(TAG);
                        MainActivity.da.remoteDisplay.stopTesting();
                    } catch (Exception e) {
                        Tools.handleException(e);
                    }
                }
            });
            dialog.show();
            ((Button)dialog.findViewById(R.id.bTachHowToGDPR)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Tools.openBitmapFromResource(R.drawable.tacho_dataprotection);
                    } catch (Exception e) {
                        Tools.handleException(e);
                    }
                }
            });
        } catch (Exception e) {
            Tools.handleException(e);
        }
    }

    /**
     * Returns only the leaf views, in depth-first order; ViewGroups themselves are never in the
     * list. A non-group root yields a list of just itself, and an empty group contributes nothing.
     */
    private static List<View> getAllChildren(View v) {
        if (!(v instanceof ViewGroup)) {
            ArrayList<View> viewArrayList = new ArrayList<>();
            viewArrayList.add(v);
            return viewArrayList;
        }
        ArrayList<View> result = new ArrayList<>();
        ViewGroup vg = (ViewGroup) v;
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            List<View> viewArrayList = new ArrayList<>();
            viewArrayList.addAll(getAllChildren(child));
            result.addAll(viewArrayList);
        }
        return result;
    }

    /**
     * Ids not found in the dialog layout are ignored, so refreshUI can write to rows that a layout
     * may lack.
     */
    public void setText(int id, String text) {
        TextView textView = (TextView) dialog.findViewById(id);
        if (textView == null)
            return;
        textView.setText(text);
    }

    public void setVisible(int id, boolean val) {
        setVisible(id, val, View.GONE);
    }

    /**
     * invisibleOption picks how a hidden view behaves: GONE frees its space, INVISIBLE keeps it
     * (used for the GDPR button).
     */
    public void setVisible(int id, boolean val, int invisibleOption) {
        View view = dialog.findViewById(id);
        if (view == null)
            return;
        view.setVisibility(val ? View.VISIBLE : invisibleOption);
    }

    /**
     * Recomputes every row from the current device state. Called by the timer each second and
     * right after each button press. Any exception ends this refresh early and is handled; the
     * next tick tries again.
     */
    public void refreshUI() {
        try {
            //Statusanzeige für IOIO Board
            long now = System.currentTimeMillis();
            MainActivity ma = MainActivity.mainActivity;
            final WaterManager water = MainActivity.da.water;
            //Durchschnittsanzeigen
            avaWatIn.addValueAbs(water.waterInTotalTotal.getAdded());
            avaWatOut.addValueAbs(water.waterOutTotalTotal.getAdded());
            avaPump.addValueAbs(MainActivity.da.mDatTotal.pumpImpulse);
            boolean isPumpPulse = MainActivity.da.mainSettings.gprof.pumpType == Constant.PumpType.pumpImpulse;
            // With a pulse discharge type, discharge is shown as yes/no, and the per-minute text
            // and its reset button are hidden.
            boolean drImp = MainActivity.da.mainSettings.gprof.dischargeType == Constant.DisType.pulseNeg || MainActivity.da.mainSettings.gprof.dischargeType == Constant.DisType.pulsePos;
            boolean isConsOK;
            PinMapping.PinOK ok;
            PinMapping.PinOK oktemp = MainActivity.da.ioOutData.oks.get(PinMapping.IODiFun.AirTemperatur);
            {//konsistenz?
                // ok stays in scope and is read again for the voltage text; when isConsOK is true
                // it is known to be non-null.
                ok = MainActivity.da.ioOutData.oks.get(PinMapping.IODiFun.Consistency1);
                isConsOK = (ok != null && ok.available);
            }
            //Mixer LED
            PinMapping.PinOK oks = MainActivity.da.oksTotal1.get(PinMapping.IODiFun.ShouldMix);
            boolean isMixLedOk = (oks != null && oks.isAvailable());
            // The later setVisible on trMixLed in this same refresh, based only on the pin entry
            // being present, overrides this one.
            setVisible(R.id.trMixLed, isMixLedOk);
            //Remote Display
            oks = MainActivity.da.oksTotal1.get(PinMapping.IODiFun.RemoteDisplay);
            boolean isRemoteDisplayOk = (oks != null && oks.isAvailable());
            setVisible(R.id.trRemoteDisplay, isRemoteDisplayOk);
            //Trommelbewegungen
            setVisible(R.id.trMixRow, MainActivity.da.mainSettings.gprof.dischargeType.supportsDrumRotations());
            // The discharge row also shows for static discharge types, which have no drum rotation
            // count.
            setVisible(R.id.trDischargeRow, MainActivity.da.mainSettings.gprof.dischargeType.supportsDrumRotations() || MainActivity.da.mainSettings.gprof.dischargeType.isStatic());
            setVisible(R.id.trPumpRow, MainActivity.da.mainSettings.gprof.pumpType != Constant.PumpType.none);
            // Non-short-circuit | on booleans gives the same result as || here; the In row shows
            // for three counter types, the Out row for two.
            setVisible(R.id.trWaterIn, (MainActivity.da.mainSettings.gprof.wat.type == Constant.WatercounterType.allseperate | MainActivity.da.mainSettings.gprof.wat.type == Constant.WatercounterType.noout | MainActivity.da.mainSettings.gprof.wat.type == Constant.WatercounterType.ai));
            setVisible(R.id.trWaterOut, (MainActivity.da.mainSettings.gprof.wat.type == Constant.WatercounterType.allseperate | MainActivity.da.mainSettings.gprof.wat.type == Constant.WatercounterType.ai));
            setVisible(R.id.tvDischargePerMinute, !drImp);
            setVisible(R.id.bResetDischarge, !drImp);
            setVisible(R.id.bResetPump, isPumpPulse);
            setVisible(R.id.trTempRow, MainActivity.da.mDat.airTempOk());
            setVisible(R.id.trWaterDrum, MainActivity.da.mainSettings.gprof.wat.type == Constant.WatercounterType.ai);
            setVisible(R.id.trWaterFunnel, MainActivity.da.mainSettings.gprof.wat.type == Constant.WatercounterType.ai);
            setVisible(R.id.trWaterLamella, MainActivity.da.mainSettings.gprof.wat.type == Constant.WatercounterType.ai);
            setVisible(R.id.trWaterSlide, MainActivity.da.mainSettings.gprof.wat.type == Constant.WatercounterType.ai);
            setVisible(R.id.trWaterMeter, MainActivity.da.mainSettings.gprof.wat.type == Constant.WatercounterType.ai);
            setVisible(R.id.trConsistency1, isConsOK);
            //
            setText(R.id.tvTachoName, ma.getString(R.string.tacho) + " (K-Line)");
            //Tacho-Download
            {
                // Tacho fields in sharedIOInfo are shared state, so they are read and written only
                // while holding da.l; the finally releases it even if a step throws.
                MainActivity.da.l.lock();
                try {
                    // Example: the count goes from 4 to 5, so lastTachoMessage becomes now and the
                    // download row shows Ok until 30 s pass without another change.
                    if (lastTachoMessageCount != MainActivity.da.sharedIOInfo.tachoRecCount) {
                        lastTachoMessage = Tools.MyDate.now();
                        lastTachoMessageCount = MainActivity.da.sharedIOInfo.tachoRecCount;
                    }
                    setText(R.id.tvTachoDownloadName, ma.getString(R.string.tacho) + " (" + ma.getString(R.string.download) + ")");
                    setText(R.id.tvTachoDownloadValue, getOkText(lastTachoMessage.addSeconds(30).afterNow()));
                    setText(R.id.tvTachoDownloadRemark, "" + MainActivity.da.sharedIOInfo.tachoRecCount);
                    // A test packet is requested only when none is pending, the last request is
                    // over 5 s old and no record arrived for 20 s. Example: silence since 25 s and
                    // last request 10 s ago sets the flag and restamps the request time.
                    if (!MainActivity.da.sharedIOInfo.sendTachoTestPacket) {
                        if (lastTachoTestPacketSended.addSeconds(5).beforeNow()) {
                            if (lastTachoMessage.addSeconds(20).beforeNow()) {
                                MainActivity.da.sharedIOInfo.sendTachoTestPacket = true;
                                lastTachoTestPacketSended = Tools.MyDate.now();
                            }
                        }
                    }
                } finally {
                    MainActivity.da.l.unlock();
                }
            }
            String test = MainActivity.mainActivity.getString(R.string.test);
            MainActivity.da.water.testMixLedUntil.afterNow();
            bMixTest.setText(test);
            //Konsistenz
            if (isConsOK) {
                setText(R.id.tvConsistency1, Tools.formatDoubleDecCF(MainActivity.da.getConsistency1Bar(), 0) + " bar");
                setText(R.id.tvConsistency1Remark, Tools.formatDoubleDecCF(ok.voltate, 2) + "V / " + ok.getAdcSteps() + " ADC");
            }
            setText(R.id.tvTotalInLiter, Tools.formatDoubleDec(water.waterInTotalTotal.getValue(), 2) + " L");
            setText(R.id.tvTotalOutLiter, Tools.formatDoubleDec(water.waterOutTotalTotal.getValue(), 2) + " L");
            if (drImp) {
                setText(R.id.tvdischarge, MainActivity.da.mDatTotal.isDischarging ? ma.getString(R.string.yes) : ma.getString(R.string.no));
            } else {
                // Shows the count since the last reset. Example: drumDisch 120 with refDiscCount
                // 100 gives "20 ".
                setText(R.id.tvdischarge, (MainActivity.da.mDatTotal.drumDisch - refDiscCount) + " ");
            }
            if (!isPumpPulse) {
                setText(R.id.tvPumpValue, MainActivity.da.mDatTotal.isPumping ? ma.getString(R.string.yes) : ma.getString(R.string.no));
            } else {
                setText(R.id.tvPumpValue, (MainActivity.da.mDatTotal.pumpImpulse - refPump) + " ");
            }
            //Remotedisplay
            setText(R.id.tvRemoteDisplayValue, (oks != null && oks.state) ? ma.getString(R.string.on) : ma.getString(R.string.off));
            //speed
            TextView tv = (TextView) dialog.findViewById(R.id.tvMix);
            tv.setText((MainActivity.da.mDatTotal.drumMix - refDiscCountRv) + " ");
            // The sign of the averaged speed gives the direction: negative is discharge, positive
            // is mixing. Example: -12.5 shows 12.5 U/min discharge and 0 mixing.
            double speed = MainActivity.da.drumSpeed.getAvarage(60000);
            setText(R.id.tvLiterInPerSec, Tools.formatDoubleDecCF(avaWatIn.getAvarage(1000), 2) + " L/s");
            setText(R.id.tvLiterOutPerSec, Tools.formatDoubleDecCF(avaWatOut.getAvarage(1000), 2) + " L/s");
            setText(R.id.tvDischargePerMinute, Tools.formatDoubleDecCF((speed < 0.0d) ? -speed : 0, 1) + " U/min");
            setText(R.id.tvMixingPerMinute, Tools.formatDoubleDecCF((speed > 0.0d) ? speed : 0.0d, 1) + " U/min");

            tv = (TextView) dialog.findViewById(R.id.tvPumpAvarage);
            tv.setVisibility(isPumpPulse ? View.VISIBLE : View.GONE);
            // The averaged pump pulses are divided by the pulses per cubic metre. Example: 500
            // with a setting of 100 gives 5.0 m3/h. Clamping the divisor to at least 1 avoids
            // dividing by zero or by a negative setting.
            setText(R.id.tvPumpAvarage, Tools.formatDoubleDecCF(avaPump.getAvarage(3600000) / Math.max(1.0f, MainActivity.da.mainSettings.gprof.pumpimpperm3), 1) + " m3/h");

            //Temperatur
            {
                setText(R.id.tvTempValue, Tools.formatDoubleDec(MainActivity.da.mDat.airTemp, 1) + "°C");
                if (oktemp != null && oktemp.available)
                    setText(R.id.tvTempRemark, Tools.formatDoubleDec(oktemp.voltate, 2) + " V");
                else
                    setText(R.id.tvTempRemark, "");
            }
            {
                // These remarks have no content of their own, so they are cleared on every
                // refresh.
                String nun = "";
                setText(R.id.tvCleanRemark, nun);
                setText(R.id.tvDrumRemark, nun);
                setText(R.id.tvDrumDiscRemark, nun);
                setText(R.id.tvDrumMixRemark, nun);
                setText(R.id.tvPumpRemark, nun);
            }
            //Rest
            long timeRemain = MainActivity.da.water.getRemainMixingTime(now);
            long mixtime = MainActivity.da.water.getSettings().mixduraction_s * 1000L;
            // During a mix LED test the remark counts down the seconds until testMixLedUntil.
            // Otherwise, while mixing time remains it shows, for example with 45000 ms left of 120
            // s, "45 s of 120 s"; with none left it shows just the total.
            if (MainActivity.da.water.isTestingMixLed()) {
                setText(R.id.tvMixLedRemark, "Test " + Tools.formatDoubleDec(new Tools.MyTimeSpan(Tools.MyDate.now(), MainActivity.da.water.testMixLedUntil).getTotalSeconds(), 0) + "s");
            } else {
                if (timeRemain > 0)
                    setText(R.id.tvMixLedRemark, timeRemain / 1000 + " s of " + (mixtime / 1000) + " s");
                else
                    setText(R.id.tvMixLedRemark, (mixtime / 1000) + " s");
            }
            // A positive value means a remote display test is running and shows its countdown;
            // otherwise the remark is cleared.
            double testingSec = MainActivity.da.remoteDisplay.remainTestingSeconds();
            if (testingSec > 0)
                setText(R.id.tvRemoteDisplayRemark, "Test " + Tools.formatDoubleDecCF(testingSec, 0) + " s");
            else
                setText(R.id.tvRemoteDisplayRemark, "");
            //Lamella
            final PinMapping.PinOK oklamella = MainActivity.da.ioOutData.oks.get(PinMapping.IODiFun.WaterPressureLamellar);
            // When the pin is not available the remark keeps whatever text it had.
            if (oklamella != null && oklamella.available)
                setText(R.id.tvWaterLamellarRemark, Tools.formatDoubleDecCF(MainActivity.da.getWaterPressureLamellarBar(), 1) + " bar (" + Tools.formatDoubleDecCF(oklamella.voltate, 2) + " V)");
            //Slide
            PinMapping.PinOK okslide = MainActivity.da.ioOutData.oks.get(PinMapping.IODiFun.WaterPressureSlide);
            if (okslide != null && okslide.available)
                setText(R.id.tvWaterSlideRemark, Tools.formatDoubleDecCF(MainActivity.da.getWaterPressureSlideBar(), 1) + " bar (" + Tools.formatDoubleDecCF(okslide.voltate, 2) + " V)");
            //Einsfüllen
            setWaterText(R.id.tvTotalDrumLiter, R.id.tvLiterDrumPerSec, WaterManager.WaterC.inside);
            setWaterText(R.id.tvTotalFunnelLiter, R.id.tvLiterFunnelPerSec, WaterManager.WaterC.funnel);
            setWaterText(R.id.tvTotalLamellaLiter, R.id.tvLiterLamellaPerSec, WaterManager.WaterC.lamellar);
            setWaterText(R.id.tvTotalSlideLiter, R.id.tvLiterSlidePerSec, WaterManager.WaterC.slide);
            setWaterText(R.id.tvTotalMeterLiter, R.id.tvLiterMeterPerSec, WaterManager.WaterC.ai);
            // In ai counter mode the In and Out totals written above are overwritten with the
            // channel values, and their rate texts are cleared.
            if (MainActivity.da.mainSettings.gprof.wat.type == Constant.WatercounterType.ai) {
                setWaterText(R.id.tvTotalInLiter, R.id.tvLiterInPerSec, WaterManager.WaterC.uin);
                setWaterText(R.id.tvTotalOutLiter, R.id.tvLiterOutPerSec, WaterManager.WaterC.uout);
            }
            boolean isMix = false;
            boolean isMixLedVisible = false;
            // oksTotal1 is read under da.l. A missing ShouldMix entry hides the row, and a present
            // one shows its state as on/off.
            MainActivity.da.l.lock();
            try {
                PinMapping.PinOK okmix = MainActivity.da.oksTotal1.get(PinMapping.IODiFun.ShouldMix);
                if (okmix != null) {
                    isMix = okmix.state;
                    isMixLedVisible = true;
                }
            } finally {
                MainActivity.da.l.unlock();
            }
            tv = (TextView) dialog.findViewById(R.id.tvDrumMixName);
            setVisible(R.id.trMixLed, isMixLedVisible);
            setText(R.id.tvMixLedValue, isMix ? MainActivity.mainActivity.getString(R.string.on) : MainActivity.mainActivity.getString(R.string.off));
            //TachoType
            MainActivity.da.l.lock();
            // The inner catch handles errors in the tacho block itself, and the outer finally
            // releases da.l whatever happens.
            try {
                try {
                    String tachoru = MainActivity.da.sharedIOInfo.kkline.vehicleIdentificationNumber;
                    boolean isGdpr = MainActivity.da.sharedIOInfo.kkline.missingDataProtectionRegulation();
                    String kfzvalue = getOkText(MainActivity.da.ioOutData.klineActive);
                    String tachoValue = isGdpr ? MainActivity.mainActivity.getString(R.string.gdpr) : kfzvalue;
                    // INVISIBLE rather than GONE keeps the row layout steady while the GDPR button
                    // comes and goes.
                    setVisible(R.id.bTachHowToGDPR, isGdpr, View.INVISIBLE);
                    setText(R.id.tvTachoValue, tachoValue);
                    setText(R.id.tvTachoRemark, tachoru);
                    setText(R.id.tvFmsValue, getOkText(MainActivity.da.ioOutData.canActive));
                } catch (Exception e) {
                    Tools.handleException(e);
                }
            } finally {
                MainActivity.da.l.unlock();
            }
        } catch (Exception e) {
            Tools.handleException(e);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bResetWaterIn:
                MainActivity.da.water.waterInTotalTotal.resetValue(Constant.WaterSender.Info);
                refreshUI();
                break;
            case R.id.bResetWaterOut:
                MainActivity.da.water.waterOutTotalTotal.resetValue(Constant.WaterSender.Info);
                refreshUI();
                break;
            // Resets everything: the in/out totals, the three counter baselines, the baselines of
            // six water channels, and the meter litres. The ai channel is not in waterRefs; it is
            // reset through resetWaterMeterLiter.
            case R.id.bResetAll:
                MainActivity.da.water.waterInTotalTotal.resetValue(Constant.WaterSender.Info);
                MainActivity.da.water.waterOutTotalTotal.resetValue(Constant.WaterSender.Info);
                refDiscCount = MainActivity.da.mDatTotal.drumDisch;
                refDiscCountRv = MainActivity.da.mDatTotal.drumMix;
                refPump = MainActivity.da.mDatTotal.pumpImpulse;
                setWaterRefs(WaterManager.WaterC.inside);
                setWaterRefs(WaterManager.WaterC.funnel);
                setWaterRefs(WaterManager.WaterC.lamellar);
                setWaterRefs(WaterManager.WaterC.slide);
                setWaterRefs(WaterManager.WaterC.uin);
                setWaterRefs(WaterManager.WaterC.uout);
                MainActivity.da.water.resetWaterMeterLiter();
                refreshUI();
                break;
            case R.id.bResetDischarge:
                refDiscCount = MainActivity.da.mDatTotal.drumDisch;
                refreshUI();
                break;
            case R.id.bResetMixing:
                refDiscCountRv = MainActivity.da.mDatTotal.drumMix;
                refreshUI();
                break;
            case R.id.bResetPump:
                refPump = MainActivity.da.mDatTotal.pumpImpulse;
                refreshUI();
                break;
            case R.id.bResetWaterDrum:
                setWaterRefs(WaterManager.WaterC.inside);
                refreshUI();
                break;
            case R.id.bResetWaterLamella:
                setWaterRefs(WaterManager.WaterC.lamellar);
                refreshUI();
                break;
            case R.id.bResetWaterSlide:
                setWaterRefs(WaterManager.WaterC.slide);
                refreshUI();
                break;
            case R.id.bResetWaterFunnel:
                setWaterRefs(WaterManager.WaterC.funnel);
                refreshUI();
                break;
            case R.id.bResetWaterMeter:
                MainActivity.da.water.resetWaterMeterLiter();
                refreshUI();
                break;
            case R.id.bTestMixLed:
                MainActivity.da.water.startTestMixLed();
                refreshUI();
                break;
            case R.id.bTestRemoteDisplay:
                MainActivity.da.remoteDisplay.startTesting();
                refreshUI();
                break;
            default:
                refreshUI();
                break;
        }
    }

    /**
     * Stores the channel's current added value as its baseline, so getWaterValue returns 0 right
     * after. A channel without a counter is left unchanged.
     */
    private void setWaterRefs(WaterManager.WaterC w) {
        WaterManager.WaterCounter ic = MainActivity.da.water.waters.getCounter(w);
        if (ic == null)
            return;
        waterRefs.put(w, new Double(ic.getAdded()));
    }

    /**
     * The total is the channel's amount since reset. While waterAi has a positive Total, the share
     * apportioned to this channel is added on top; uin and uout use the inside and outside
     * estimates. The ai channel instead shows the meter litres and gets the rate and max remark;
     * other channels get an empty rate text.
     */
    private void setWaterText(int textTotal, int textLast, WaterManager.WaterC w) {
        double valueOverride = getWaterValue(w);
        if (MainActivity.da.water.waterAi.Total>0 && w != WaterManager.WaterC.ai) {
            WaterManager.WaterAiClass.AllWater allWater = MainActivity.da.water.waterAi.getAllWaters();
            if (w == WaterManager.WaterC.slide)
                valueOverride += allWater.Slide;
            if (w == WaterManager.WaterC.funnel)
                valueOverride += allWater.Top;
            if (w == WaterManager.WaterC.inside)
                valueOverride += allWater.Inside;
            if (w == WaterManager.WaterC.lamellar)
                valueOverride += allWater.Lamellar;

            if (w == WaterManager.WaterC.uin)
                valueOverride += allWater.estimateInside();
            if (w == WaterManager.WaterC.uout)
                valueOverride += allWater.estimateOutside();
        }
        setText(textTotal, Tools.formatDoubleDec(w == WaterManager.WaterC.ai ? MainActivity.da.water.getWaterMeterLiter() : valueOverride, 2) + " L");
        if (w == WaterManager.WaterC.ai) {
            // The last speed is multiplied by 60 for L/min and clamped at zero. Example: 0.5 gives
            // 30.00 L/min. A zero speed after water has flowed shows "- L/min" instead of 0.
            double speed = Math.max(0, MainActivity.da.water.waterAi.getLastSpeed(true) * 60);
            double total = MainActivity.da.water.waterAi.Total;
            if (speed == 0.0 && total > 0)
                setText(textLast, "- L/min");
            else
                setText(textLast, Tools.formatDoubleDecCF(speed, 2) + " L/min");
            double mspeed = MainActivity.da.water.waterAi.getMaxSpeed();
            // The remark is cleared once, when the total first turns positive. A positive max
            // speed then overwrites it, so the clear only shows when no max is known.
            if (total > 0 && lastAiTotal == 0)
                setText(R.id.tvWaterMeterRemark, "");
            if (mspeed > 0)
                setText(R.id.tvWaterMeterRemark, "max: " + Tools.formatDoubleDecCF(mspeed * 60, 2) + " L/min");
            lastAiTotal = total;
        } else {
            setText(textLast, "");
        }
    }

    /**
     * Returns added minus baseline, and 0 when the channel has no counter. If the counter drops
     * below the baseline, the baseline moves down to it. Example: baseline 50 and counter 120
     * gives 70; after the counter falls to 10 the baseline becomes 10 and 0 is shown.
     */
    private double getWaterValue(WaterManager.WaterC w) {
        WaterManager.WaterCounter ic = MainActivity.da.water.waters.getCounter(w);
        if (ic == null)
            return 0;
        if (!waterRefs.containsKey(w))
            waterRefs.put(w, new Double(0.0));
        Double ref = waterRefs.get(w);
        if (ref == null)
            ref = 0.0;
        double value = ic.getAdded();
        if (value < ref) {
            //Überlauf->Reset
            waterRefs.put(w, value);
            ref = value;
        }
        return value - ref;
    }

    public String getOkText(boolean val) {
        return (val ? "Ok" : "Not Ok");
    }

}
