/*
 * Accounts for the water added to a drum and decides whether a ShouldMix output should be on.
 * Counter readings, button presses, drum pulses, vehicle state changes, a GUI drum value and a
 * periodic tick each become a WaterEventArgs that goes through the single waterEvent method.
 * waterEvent clears everything after five idle minutes, feeds the current WaterAiClass run and
 * moves amounts between the named WaterC buckets according to the configured counter type.
 * getState and showLiter later read those buckets and totals. All the shared context (settings,
 * active task, vehicle state, IO pins, message extras) comes from MainActivity.da, and checkOk
 * replaces any null field with a fresh instance.
 */
package com.selnerix.statusandroid;

import com.selnerix.ioio.IoioLooper2;
import com.selnerix.ioio.PinMapping;
import com.selnerix.utils.MasterData;

import ioio.lib.spi.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WaterManager implements Serializable {
    /**
     * Five minutes in milliseconds (5 * 1000 * 60 = 300000). After this long without a waterEvent,
     * the next event calls resetAll, and isReady reports false.
     */
    private static final int maxSaveTime = 5 * 1000 * 60;
    private static final long serialVersionUID = -4652432273789736812L;
    private static final String TAG = "WaterManager";
    private static final double MAX_FUNNEL_PROJECT = 30;
    /**
     * Minimum quiet time in milliseconds before doTimeEvent injects an empty event.
     */
    private static final int minEventTime = 500;

    /**
     * Set by every waterEvent and cleared only by resetInit. isReady needs it to be true.
     */
    private boolean inited = false;
    /**
     * Order id of the most recent active task, refreshed in waterEvent.
     */
    private String taskid = "";

    /**
     * The three *TotalTotal counters are never replaced by resetAll, so they keep growing across
     * sessions. The in, out and driven totals below are replaced each time resetAll runs.
     */
    public WaterCounter waterDrivenTotalTotal = new WaterCounter();
    public WaterCounter waterInTotalTotal = new WaterCounter();
    public WaterCounter waterOutTotalTotal = new WaterCounter();
    private WaterCounter waterDrivenTotal = new WaterCounter();
    private WaterCounter waterInTotal = new WaterCounter();
    private WaterCounter waterOutTotal = new WaterCounter();
    /**
     * Counters behind the "waterin", "waterout" and "waterai" extras. Each one restarts when its
     * key is missing from MainActivity.da.extra.
     */
    private WaterCounter waterInReset = new WaterCounter();
    private WaterCounter waterOutReset = new WaterCounter();
    private WaterCounter waterAiReset = new WaterCounter();
    private WaterCounter waterButtonInReset = new WaterCounter();
    private WaterCounter waterButtonOutReset = new WaterCounter();
    /**
     * Bucket map that waterEvent shifts water through. resetAll replaces it with an empty manager.
     */
    public WaterCounterManager waters = new WaterCounterManager();
    public WaterVariables watv = new WaterVariables();
    /**
     * Time of the last waterEvent, used for the idle reset, isReady and the doTimeEvent throttle.
     */
    private long lastEvent = 0;
    /**
     * Counts as mixing when the drum speed averaged over the last 60000 ms is above 5.0.
     */
    public boolean isMixing() {
        return MainActivity.da.drumSpeed.getAvarage(60000) > 5.0;
    }

    private long lastWater = 0;
    /**
     * A time of 0 means no LED test is running. startTestMixLed sets it 30 seconds ahead, and
     * waterEvent blinks the ShouldMix pin while it lies in the future.
     */
    public Tools.MyDate testMixLedUntil = new Tools.MyDate(0);

    public void startTestMixLed() {
        testMixLedUntil = Tools.MyDate.now().addSeconds(30);
    }

    public void stopTestMixLed() {
        testMixLedUntil = new Tools.MyDate(0);
    }

    public boolean isTestingMixLed() {
        return testMixLedUntil.afterNow();
    }

    /**
     * Fixed amount that eventButton books for each press of a water button.
     */
    private double getOffsetWater() {
        return MainActivity.da.mainSettings.gprof.wat.offsetwater;
    }

    private int dischareCount = 0;
    /**
     * Last non-default long state that waterEvent saw. It is compared with incoming states to
     * detect a transition.
     */
    private Constant.VehLongState oldLongState = Constant.VehLongState.getDefault();
    private int buttonLastState = 0;
    private long lastButton = 0;

    public WaterManager() {
    }

    private Constant.CurState getCurState() {
        return MainActivity.da.curStateEnum;
    }

    public SettingsManager.WaterSettings getSettings() {
        return MainActivity.da.mainSettings.gprof.wat;
    }

    private Constant.WatercounterType getIOType() {
        return getSettings().type;
    }

    /**
     * Returns the first entry of the task list, or null when the list is null or empty.
     */
    private Tools.ServerTask getActTask() {
        if (MainActivity.da.tasks == null || MainActivity.da.tasks.size() <= 0)
            return null;
        return MainActivity.da.tasks.get(0);
    }

    private boolean isEnabled() {
        if (getSettings().isEnabled())
            return true;
        else
            return false;
    }

    /**
     * Heartbeat event without water. It lets waterEvent re-evaluate mixing and the output pin. If
     * it is called regularly while the feature is enabled, it keeps refreshing lastEvent, so the
     * five-minute idle reset does not fire.
     */
    public void doTimeEvent() {
        if (!isEnabled())
            return;
        long now = System.currentTimeMillis();
        if (lastEvent + minEventTime < now)
            waterEvent(new WaterEventArgs(), Constant.WaterSender.Time);
    }

    /**
     * Builds a multi-line diagnostic text. The total is the session in plus out. The fill level is
     * shown as a rounded percent, so 0.456 becomes 46%.
     */
    public String getLongInfoString() {
        if (getIOType() == Constant.WatercounterType.nothing) {
            return "none";
        }
        String ret = "";
        ret += "isMixing=" + isMixing() + "\n";
        ret += "dischare=" + dischareCount + "\n";
        ret += (waters.getInfo() + "\n");
        ret += "state=" + getState().toInfoString() + "\n";
        ret += "total=" + (Tools.formatDoubleDec(waterInTotal.getValue() + waterOutTotal.getValue(), 2)) + "\n";
        ret += ("WaterSpeed=" + waterAi.toString()) + "\n";
        ret += ("ConcFillLevel=" + Math.round(getConcFillLevel() * 100) + "%");
        return ret;
    }

    /**
     * True only when an event arrived within the last five minutes and inited is still set.
     */
    public boolean isReady() {
        return lastEvent + maxSaveTime > System.currentTimeMillis() && inited == true;
    }

    public void resetInit() {
        inited = false;
    }

    /**
     * getCounter creates a missing bucket, so an unknown bucket reads as 0.
     */
    public double getCalcClean() {
        return waters.getCounter(WaterC.clean).getValue();
    }

    public double getCalcRemain() {
        return waters.getCounter(WaterC.drum).getValue();
    }

    /**
     * The checks are ordered: no counter type, a discharge task while driving, or a load, loadend
     * or logout long state hide the liters first. After that, a non-OK state, a manual type or
     * manual inputs enable them.
     */
    public boolean showLiter() {
        if (getSettings().type == Constant.WatercounterType.nothing)
            return false;
        Tools.ServerTask task = getActTask();
        if (task != null && task.tasktype == Constant.DitaskType.ttDisc.state && (MainActivity.da.curStateEnum == Constant.CurState.vsDrive || MainActivity.da.curStateEnum == Constant.CurState.vsDriveEnd))
            return false;
        switch (MainActivity.da.curLongstateEnum) {
            case vsload:
            case vsloadend:
            case vslogout: {
                return false;
            }
        }
        if (MainActivity.da.water.getState() != Constant.WaterState.wtOk)
            return true;
        if (MainActivity.da.mainSettings.gprof.wat.type == Constant.WatercounterType.manual)
            return true;
        if (MainActivity.da.mainSettings.gprof.wat.manualinputs)
            return true;
        return false;
    }

    public double getCalcConc() {
        return waters.getCounter(WaterC.conc).getValue();
    }

    /**
     * The current run's water is only split into buckets once the run finishes, so its estimated
     * inside share is added to the conc bucket here.
     */
    public double getCalcConcInclEstimated() {
        WaterAiClass.AllWater aw = MainActivity.da.water.waterAi.getAllWaters();
        return MainActivity.da.water.getCalcConc() + aw.estimateInside();
    }

    /**
     * Returns the first matching state in a fixed order. The AI over-max check comes before the
     * enabled check, so it can fail even while counting is disabled. For example, a drum bucket of
     * 20 against minDrumWater 50, with needwaterDrive and checkMinDrum set, gives wtFail_LowDrum.
     */
    public Constant.WaterState getState() {
        boolean load = true;
        boolean needwater = false;
        boolean needwaterDrive = false;

        Tools.ServerTask task = MainActivity.da.getActTask();
        if (task != null) {
            if (getSettings().type == Constant.WatercounterType.ai && task.isOverMaxWater(0)) {
                return Constant.WaterState.wtFail_MaxWcWater.setDesc("overwatering, maxwater=" + task.getWaterMax() + "L concWater=" + getCalcConc());
            }
            // "load" covers drive, drive end and work end. A task going to a plant needs water
            // only in those states.
            load = (getCurState() == Constant.CurState.vsDrive || getCurState() == Constant.CurState.vsDriveEnd || getCurState() == Constant.CurState.vsWorkEnd);
            if (task.toPlant() && load)
                needwater = true;
            else
                needwater = false;
            if (task.toPlant() && (getCurState() == Constant.CurState.vsDrive || getCurState() == Constant.CurState.vsDriveEnd))
                needwaterDrive = true;
            else
                needwaterDrive = false;
        }
        // The non-short-circuit | evaluates both sides. A vsfree long state requires water whether
        // or not a task is active.
        needwater = (needwater | (MainActivity.da.curLongstate == Constant.VehLongState.vsfree.state));
        needwaterDrive = (needwaterDrive | (MainActivity.da.curLongstate == Constant.VehLongState.vsfree.state));

        // Counts how many of the session in and out totals are non-zero (0 to 2). Any count above
        // 0 turns the final no-water warning into OK.
        int dischcount = 0;
        if (waterInTotal.getValue() > 0.0000001)
            dischcount++;
        if (waterOutTotal.getValue() > 0.0000001)
            dischcount++;

        if (!isEnabled())
            return Constant.WaterState.wtOk.setDesc("watercount not active");

        if (watv.warningProgSave)
            return Constant.WaterState.wtWarning_StateProblem;
        if (needwater == false) {
            return Constant.WaterState.wtOk.setDesc("no water needed");
        }
        if (getCalcRemain() < getSettings().minDrumWater && needwaterDrive && watv.checkMinDrum)
            return Constant.WaterState.wtFail_LowDrum.setDesc("mindrum");
        if (getCalcRemain() > getSettings().maxDrumWater)
            return Constant.WaterState.wtFail_HighDrum.setDesc("maxdrum");
        if (getSettings().type == Constant.WatercounterType.allseperate) {
            if (getCalcClean() < getSettings().minCleanWater)
                return Constant.WaterState.wtFail_LowClean.setDesc("minclean");
            if (getCalcClean() > getSettings().maxCleanWater)
                return Constant.WaterState.wtFail_HighClean.setDesc("maxclean");
        }
        // Manual input, or the manual type, suppresses the no-water warning even when no counter
        // water was seen.
        if (watv.hasmanualinput || getSettings().type == Constant.WatercounterType.manual)
            return Constant.WaterState.wtOk.setDesc("hasmanualinput");
        if (dischcount > 0)
            return Constant.WaterState.wtOk.setDesc("end");
        return Constant.WaterState.wtWarning_NoWater.setDesc("nowaterused");
    }

    /**
     * Starts a new session: fresh session totals, buckets and variables. The remaining-water
     * budget per m3 is taken from the active task, or set to 0 when there is none. In that case
     * the spec budget keeps its default of 10. The running waterAi and the lifetime totals are
     * kept.
     */
    private void resetAll() {
        waterDrivenTotal = new WaterCounter();
        waterInTotal = new WaterCounter();
        waterOutTotal = new WaterCounter();

        waters = new WaterCounterManager();

        watv = new WaterVariables();
        watv.remainWaterMaxM3 = 0;
        Tools.ServerTask task = MainActivity.da.getActTask();
        if (task != null) {
            watv.remainWaterMaxM3 = task.getRemainWaterMaxPerM3();
            watv.remainWaterSpecM3 = task.getRemainWaterSpecPerM3();

        }
        MainActivity.da.pressureSender.reset();
        resetWaterMeterLiter();
        dischareCount = 0;
    }

    /**
     * gw is the drum amount entered by hand. waterEvent forces the drum bucket to exactly this
     * value.
     */
    public void eventGuiRemainWater(double gw) {
        Constant.WaterSender ws = Constant.WaterSender.Gui;
        WaterEventArgs we = new WaterEventArgs();
        we.guiWater = gw;
        waterEvent(we, ws);
    }

    /**
     * Meter liters are always accumulated. While driving, counter water goes only to the driven
     * totals and does not reach waterEvent. Buttons and drum pulses are processed in every case,
     * so one sample can trigger up to three events.
     */
    public void handleIOData(MasterData md) {
        waterMeterLiter += md.getTotalWater();

        if (MainActivity.da.isDriving()) {
            waterDrivenTotal.addValue(md.getTotalWater(), Constant.WaterSender.WaterCounter);
            waterDrivenTotalTotal.addValue(md.getTotalWater(), Constant.WaterSender.WaterCounter);
        } else
            eventWater(md.waterIn, md.waterOut);
        eventButton(md.waterInStart, md.waterOutStart);
        eventDrum(md.drumDisch, md.drumMix);
    }

    /**
     * Skipped when neither pulse count is positive. Discharge pulses drive the bucket moves in
     * waterEvent.
     */
    public void eventDrum(int discIn, int mixIn) {
        Constant.WaterSender ws = Constant.WaterSender.DrumSignal;
        if (discIn <= 0 && mixIn <= 0)
            return;
        WaterEventArgs we = new WaterEventArgs();
        we.dischargeImps = discIn;
        we.mixImps = mixIn;
        waterEvent(we, ws);
    }

    /**
     * In AI mode in and out are reported together under "waterai", because the AI classification
     * decides their destination later. Other types report them separately.
     */
    public void eventWater(double inw, double outw) {
        Constant.WaterSender ws = Constant.WaterSender.WaterCounter;
        if (inw <= 0 && outw <= 0)
            return;
        waterInTotal.addValue(inw, ws);
        waterOutTotal.addValue(outw, ws);
        waterInTotalTotal.addValue(inw, ws);
        waterOutTotalTotal.addValue(outw, ws);
        if (getSettings().type == Constant.WatercounterType.ai) {
            addWaterToStateMessage(inw + outw, "waterai", waterAiReset);
        } else {
            addWaterToStateMessage(inw, "waterin", waterInReset);
            addWaterToStateMessage(outw, "waterout", waterOutReset);
        }
        WaterEventArgs we = new WaterEventArgs();
        we.inwater = inw;
        we.outwater = outw;
        waterEvent(we, ws);
    }

    /**
     * Accumulates water for a message key. A missing key restarts the counter first. For example,
     * a counter at 12.5 with the key absent, plus 3, gives 3 and not 15.5.
     */
    private void addWaterToStateMessage(double waterIn, String key, WaterCounter water) {
        if (waterIn <= 0)
            return;
        Constant.WaterSender ws = Constant.WaterSender.WaterCounter;
        if (!MainActivity.da.extra.contains(key))
            water.reset();
        water.addValue(waterIn, ws);
        MainActivity.da.extra.setValue(key, Tools.formatDoubleDec(water.getValue(), 2));
    }

    /**
     * Each pressed button books the offset amount into its session total, lifetime total and extra
     * counter. isButtonWater routes the event to the bin and bout buckets instead of the counter
     * path.
     */
    public void eventButton(boolean inw, boolean outw) {
        Constant.WaterSender ws = Constant.WaterSender.Button;
        if (!inw && !outw)
            return;
        WaterEventArgs we = new WaterEventArgs();
        double water = getOffsetWater();
        if (inw) {
            waterInTotal.addValue(water, ws);
            waterInTotalTotal.addValue(water, ws);

            if (!MainActivity.da.extra.contains("waterbuttonin"))
                waterButtonInReset = new WaterCounter();
            waterButtonInReset.addValue(water, ws);
            MainActivity.da.extra.setValue("waterbuttonin", Tools.formatDoubleDec(waterButtonInReset.getValue(), 2));

            we.inwater = water;
        }
        if (outw) {
            waterOutTotal.addValue(water, ws);
            waterOutTotalTotal.addValue(water, ws);

            if (!MainActivity.da.extra.contains("waterbuttonout"))
                waterButtonOutReset = new WaterCounter();
            waterButtonOutReset.addValue(water, ws);
            MainActivity.da.extra.setValue("waterbuttonout", Tools.formatDoubleDec(waterButtonOutReset.getValue(), 2));

            we.outwater = water;
        }
        we.isButtonWater = true;
        waterEvent(we, ws);
    }

    /**
     * waterEvent handles the state transition first. Only afterwards does reaching vsdriveend
     * clear the meter liters.
     */
    public void eventLongState(int longstate) {
        Constant.WaterSender ws = Constant.WaterSender.Status;
        WaterEventArgs we = new WaterEventArgs();
        we.curLongState = Constant.VehLongState.getTypeValue(longstate);
        waterEvent(we, ws);
        if (we.curLongState == Constant.VehLongState.vsdriveend) {
            resetWaterMeterLiter();
        }
    }

    /**
     * Fraction of the product not yet discharged: qty 8 with 2 discharged gives 1 - 2/8 = 0.75. It
     * is 0 without a task or with zero quantity, and it is not clamped, so discharging more than
     * qty gives a negative value.
     */
    public double getConcFillLevel() {
        Tools.ServerTask task = getActTask();
        if (task == null)
            return 0;
        double qty = task.getProductQty();
        if (qty <= 0.0000001)
            return 0;
        double disc = MainActivity.da.getDiscQty();
        return 1 - disc / qty;
    }

    /**
     * Counts down mixduraction_s from lastInWater and never goes below 0. Within the first second
     * it reports the full duration. For a 120 s duration with lastInWater 500 ms ago: remain
     * 119500, plus 1000 exceeds 120000, so 120000 is returned. A lastInWater of 0 yields 0.
     */
    @SuppressWarnings("boxing")
    public long getRemainMixingTime(long now) {
        long remain = Math.max(0, watv.lastInWater + getSettings().mixduraction_s * 1000L - now);
        if (remain + 1000 > getSettings().mixduraction_s * 1000L)
            return getSettings().mixduraction_s * 1000L;
        return remain;
    }

    /**
     * Remaining mixing time as a fraction of the full duration, from 0 to 1.
     */
    public double getRemainMixingPercent() {
        return getRemainMixingTime(Tools.MyDate.now().getTime()) / (MainActivity.da.water.getSettings().mixduraction_s * 1000.0);
    }

    /**
     * Time of the last ShouldMix toggle. It limits LED blinking to one switch per 500 ms.
     */
    Tools.MyDate lastLedSwitch = Tools.MyDate.now();
    public void checkOk() {
        if (watv == null)
            watv = new WaterVariables();
        if (waterDrivenTotalTotal == null)
            waterDrivenTotalTotal = new WaterCounter();
        if (waterInTotalTotal == null)
            waterInTotalTotal = new WaterCounter();
        if (waterOutTotalTotal == null)
            waterOutTotalTotal = new WaterCounter();
        if (waterDrivenTotal == null)
            waterDrivenTotal = new WaterCounter();
        if (waterInTotal == null)
            waterInTotal = new WaterCounter();
        if (waterOutTotal == null)
            waterOutTotal = new WaterCounter();
        if (waterInReset == null)
            waterInReset = new WaterCounter();
        if (waterOutReset == null)
            waterOutReset = new WaterCounter();
        if (waterAiReset == null)
            waterAiReset = new WaterCounter();
        if (waterButtonInReset == null)
            waterButtonInReset = new WaterCounter();
        if (waterButtonOutReset == null)
            waterButtonOutReset = new WaterCounter();
        if (waters == null)
            waters = new WaterCounterManager();
        if (watv == null)
            watv = new WaterVariables();
    }

    /**
     * Raw sum of all meter water from handleIOData. It is cleared at drive end and by resetAll.
     */
    private double waterMeterLiter = 0;

    public double getWaterMeterLiter() {
        return this.waterMeterLiter;
    }

    public void resetWaterMeterLiter() {
        this.waterMeterLiter = 0;
    }

    /**
     * Pumping run currently being collected. waterEvent swaps in a new one after five seconds
     * without water.
     */
    public WaterAiClass waterAi = new WaterAiClass();

    /**
     * Central state machine shared by all event sources. Any exception is passed to
     * Tools.handleException, which can leave the buckets partly moved.
     */
    private void waterEvent(WaterEventArgs we, Constant.WaterSender ws) {
        try {
            long now = System.currentTimeMillis();
            // Marks the manager ready and clears everything if the previous event is more than
            // five minutes old.
            inited = true;
            if (lastEvent + maxSaveTime < now)
                resetAll();
            lastEvent = System.currentTimeMillis();
            Constant.CurState curState = getCurState();
            boolean disomethingWork = false;
            boolean disomethingEnd = false;
            boolean disWork = false;
            boolean dischargeDriveEnd = false;
            boolean disomethingNotEnd = false;
            Tools.ServerTask at = getActTask();
            // Task flags stay false in the error, logout and undefined states. disomethingWork
            // means loading at work or discharging at work end, dischargeDriveEnd a discharge task
            // at drive end, and disomethingEnd a non-discharge task at work end, drive or drive
            // end.
            if (at != null) {
                if (curState == Constant.CurState.vsError || curState == Constant.CurState.vsLogout || curState == Constant.CurState.vsUndef || curState == Constant.CurState.vsUndefined) {
                } else {
                    disomethingWork = at.isLoadTask() && curState == Constant.CurState.vsWork;
                    disomethingWork |= at.isDischargeTask() && curState == Constant.CurState.vsWorkEnd;
                    disWork = at.isLoadTask() && curState == Constant.CurState.vsWork;

                    disomethingNotEnd = at.isDischargeTask() && curState != Constant.CurState.vsWorkEnd;
                    dischargeDriveEnd = at.isDischargeTask() && curState == Constant.CurState.vsDriveEnd;

                    disomethingEnd = (!at.isDischargeTask() && (curState == Constant.CurState.vsWorkEnd || curState == Constant.CurState.vsDrive || curState == Constant.CurState.vsDriveEnd));
                }
                String id = at.getOrderID();
                if (!taskid.equals(id))
                    taskid = id;
            }

            // productcheck becomes true when no product is left (fill level 0 or below) or when
            // water is needed. It steers water away from conc.
            boolean needwater = (disomethingEnd | (MainActivity.da.curLongstate == Constant.VehLongState.vsfree.state));
            boolean productcheck = getConcFillLevel() <= 0 || needwater;
            WaterAiClass finishedRun = null;
            // Every counter change during this event is tagged with its sender.
            waters.setSender(ws);
            if (we.isButtonWater) {
                waters.addButtonWater(we.inwater, we.outwater);
            } else {
                // a finished pumping run is handed over and a new one is started
                if (waterAi.Total > 0 && waterAi.finished(new Tools.MyDate(now))) {
                    finishedRun = waterAi;
                    waterAi = new WaterAiClass();
                }
                // Added after the possible swap, so this water opens the new run rather than
                // extending the finished one.
                waterAi.AddWater(now, we);
                // In AI mode counter water goes to the ai bucket and waits for a run split. Other
                // types put it straight into uin and uout.
                waters.addWater(we.inwater, we.outwater);
            }

            // Captures the estimated inside water at the moment of discharge. This happens even
            // when counting is disabled.
            if (we.dischargeImps > 0) {
                waterAi.AddDischarge();
                watv.warningProgSave = false;
            }
            // Everything above runs regardless of the setting. Bucket routing, the ShouldMix pin
            // and the messages below run only when enabled.
            if (!isEnabled())
                return;
            // On a real transition, leaving vsfree, entering vsload, or entering vsloadend without
            // having been in vsload starts a new session.
            if (we.curLongState != Constant.VehLongState.getDefault() && we.curLongState != oldLongState) {
                boolean reset = false;
                reset |= (oldLongState == Constant.VehLongState.vsfree);
                reset |= (we.curLongState == Constant.VehLongState.vsload || (oldLongState != Constant.VehLongState.vsload && we.curLongState == Constant.VehLongState.vsloadend));
                if (reset) {
                    resetAll();
                    Log.i(TAG, "Reset all");

                }
                if (dischargeDriveEnd)
                    watv.lastInWater = now;
                oldLongState = we.curLongState;
            }
            // A discharge while free marks water at a free plant. Any incoming water clears that
            // mark again.
            if (oldLongState == Constant.VehLongState.vsfree && we.dischargeImps > 0)
                watv.dischargeAtFreeplant = true;
            if (we.inwater > 0.0000001)
                watv.dischargeAtFreeplant = false;
            // Any GUI value of 0 or more counts as manual input and clears the save warning.
            if (we.guiWater > 0) {
                watv.hasmanualinput = true;
                watv.warningProgSave = false;
            }
            // Discharge pulses are counted unless a load task is at work.
            if (!disWork)
                watv.totalDischarges += we.dischargeImps;



            // Button water joins the unassigned counter water, so the type-specific routing below
            // handles both the same way.
            waters.swap(WaterC.bin, WaterC.uin);
            waters.swap(WaterC.bout, WaterC.uout);
            // Incoming water during a discharge that has not reached work end restarts the mixing
            // timer.
            if (waters.getCounter(WaterC.uin).getValue() > 0.0000001 && disomethingNotEnd)
                watv.lastInWater = now;

            if (we.containsWater())
                lastWater = now;
            // Mixing is requested only while the timer runs, not during load or discharge work,
            // and only while product remains without water being needed. Otherwise the timer is
            // cleared.
            boolean shouldmix = getRemainMixingTime(now) > 0;
            shouldmix &= !disomethingWork;
            shouldmix &= !productcheck;
            if (!shouldmix)
                watv.lastInWater = 0;
            // While the drum is not turning, the timer start keeps moving to now, so the countdown
            // only runs down once mixing is detected.
            if (!isMixing() && shouldmix)
                watv.lastInWater = now;
            MainActivity.da.extra.setValueOnce("shouldmix", shouldmix);
            PinMapping.PinOK outShouldMix = MainActivity.da.defaultInData.oks.get(PinMapping.IODiFun.ShouldMix);
            WaterAiClass.AllWater aw  = MainActivity.da.water.waterAi.getAllWaters();
            // When the task is over its maximum water, or during an LED test, the pin state is
            // inverted at most every 500 ms, which makes the LED blink.
            boolean moreThanMax = (at != null && at.isOverMaxWater(aw.estimateInside()) && lastLedSwitch.addMilliseconds(500).beforeNow());
            moreThanMax = moreThanMax | (isTestingMixLed() && lastLedSwitch.addMilliseconds(500).beforeNow());
            if (moreThanMax) {
                if (outShouldMix!=null) {
                    shouldmix = !outShouldMix.state;
                    lastLedSwitch = Tools.MyDate.now();
                }
            }

            // A new IO config is sent only when the wanted state differs from the current pin
            // state, or when that pin is unknown.
            if (outShouldMix == null || outShouldMix.state != shouldmix) {
                IoioLooper2.IoInData outdata = new IoioLooper2.IoInData();
                PinMapping.PinOK pok = outdata.oks.get(PinMapping.IODiFun.ShouldMix);
                if (pok != null) {
                    pok.state = shouldmix;
                    pok.count++;
                    MainActivity.mainActivity.setNewIOIOConfig(outdata, false);
                }
            }

            // Drum value before this event, compared later to re-enable the minimum-drum check.
            double oldDrum = waters.getCounter(WaterC.drum).getValue();
            // Forces the drum to the GUI value through the manual bucket. With drum 30 and GUI 50,
            // manual gets +20, then the forced move shifts 20 into the drum: drum 50, manual 0.
            // With GUI 10, manual gets -20 and the move shifts -20: drum 10, manual 0.
            if (we.guiWater >= 0) {
                double drumAdd = we.guiWater - oldDrum;
                waters.addValue(WaterC.manual, drumAdd);
                waters.swapUntilValueForced(WaterC.manual, WaterC.drum, we.guiWater);
            }

            double uinsaved = 0;
            double uoutsaved = 0;
            switch (getSettings().type) {
                case nothing:
                    break;
                // Manual type: a discharge pulse moves all drum water to clean.
                case manual: {
                    if (we.dischargeImps > 0)
                        waters.swap(WaterC.drum, WaterC.clean);
                    break;
                }
                // Before the first counted discharge, intake water counts as conc, afterwards as
                // drum. Out water is always clean. A discharge sends the drum water to clean when
                // water is needed, otherwise to conc.
                case noout:
                case allseperate: {
                    waters.swap(WaterC.uin, (watv.totalDischarges > 0 ? WaterC.drum : WaterC.conc));
                    waters.swap(WaterC.uout, WaterC.clean);

                    if (we.dischargeImps > 0)
                        waters.swap(WaterC.drum, (needwater ? WaterC.clean : WaterC.conc));

                    break;
                }
                // AI type: buckets move only when a run has just finished. The run's parts are
                // taken from the ai bucket, each limited to what the bucket holds.
                case ai: {
                    if (we.dischargeImps > 0)
                        waters.swap(WaterC.drum, WaterC.clean);
                    if (finishedRun != null) {
                        WaterAiClass.AllWater runWaters = finishedRun.getAllWaters();


                        // The added totals are saved first, so the messages below report only what
                        // this run put into uin and uout.
                        uinsaved = waters.getCounter(WaterC.uin).added;
                        uoutsaved = waters.getCounter(WaterC.uout).added;
                        waters.swapValue(WaterC.ai, WaterC.inside, runWaters.Inside, false);
                        waters.swapValue(WaterC.ai, WaterC.slide, runWaters.Slide, false);
                        waters.swapValue(WaterC.ai, WaterC.lamellar, runWaters.Lamellar, false);
                        waters.swapValue(WaterC.ai, WaterC.funnel, runWaters.Top, false);
                        if (dischargeDriveEnd && !productcheck) {
                            waters.swap(WaterC.funnel, WaterC.uin);
                        }
                        // During load or discharge work, the inside share is moved through uin
                        // into conc.
                        if (disomethingWork) {
                            double d = waters.getCounter(WaterC.inside).value;
                            waters.swap(WaterC.inside, WaterC.uin);
                            waters.swapValue(WaterC.uin, WaterC.conc, d, false);
                        }
                        waters.swap(WaterC.inside, WaterC.uin);
                        // The configured percentages decide how much lamellar and funnel water
                        // counts as in. The rest of them, and all slide water, go to out.
                        waters.swapPercent(WaterC.lamellar, WaterC.uin, MainActivity.da.mainSettings.gprof.watersplitlamellar / 100.0);
                        waters.swap(WaterC.lamellar, WaterC.uout);
                        waters.swapValue(WaterC.funnel, WaterC.uin, runWaters.Top * MainActivity.da.mainSettings.gprof.watersplitfunnel / 100.0, false);
                        waters.swap(WaterC.funnel, WaterC.uout);
                        waters.swap(WaterC.slide, WaterC.uout);


                        if (waters.getCounter(WaterC.uin).getValue() > 0.0000001)
                            watv.lastInWater = now;
                        // A discharge task at work with at least 10 pulses is marked finished once
                        // lamellar water appeared or enough funnel water was counted.
                        if (at != null && at.isDischargeTask() && curState == Constant.CurState.vsWork && watv.totalDischarges >= 10)
                            if (runWaters.Lamellar > 0 || watv.totalFunnelInAtProject > 10.0)
                                watv.dischargeFinished = true;

                        productcheck |= watv.dischargeFinished;
                        addWaterToStateMessage(waters.getCounter(WaterC.uin).added - uinsaved, "waterin", waterInReset);
                        addWaterToStateMessage(waters.getCounter(WaterC.uout).added - uoutsaved, "waterout", waterOutReset);

                        // At work, conc is topped up to 10 from uin and then uout, and the rest
                        // goes to clean. For example, conc 4 and uin 9 move 6 to conc and 3 to
                        // clean.
                        if (disomethingWork) {
                            waters.swapValue(WaterC.uin, WaterC.conc, 10.0 - waters.getCounter(WaterC.conc).value, false);
                            waters.swapValue(WaterC.uout, WaterC.conc, 10.0 - waters.getCounter(WaterC.conc).value, false);
                            waters.swap(WaterC.uin, WaterC.clean);
                            waters.swap(WaterC.uout, WaterC.clean);
                        } else if (productcheck) {
                            waters.swap(WaterC.uin, WaterC.drum);
                            waters.swapValue(WaterC.drum, WaterC.clean, finishedRun.AlreadyDischarged, false);
                            waters.swap(WaterC.uout, WaterC.clean);
                        } else {
                            waters.swap(WaterC.uin, WaterC.conc);
                            waters.swap(WaterC.uout, WaterC.clean);
                        }
                        if (we.dischargeImps > 0)
                            waters.swap(WaterC.drum, WaterC.clean);
                    }

                    break;
                }
            }

            // A discharge while water is needed suspends the minimum-drum check. Any rise of the
            // drum bucket turns it back on.
            if (we.dischargeImps > 0 && needwater) {
                watv.checkMinDrum = false;
            }
            if (waters.getCounter(WaterC.drum).getValue() > oldDrum) {
                watv.checkMinDrum = true;
            }
            // Lets the remaining-water budget account for new conc water.
            watv.setConcWater(waters.getCounter(WaterC.conc).getValue());
            if (finishedRun != null) {
                // Publishes the finished run's liters, seconds and peak speed (l/s times 60 gives
                // l/min) and sends a waterSpeed state message.
                MainActivity.da.extra.setValueOnce("waterliter", Math.round(finishedRun.Total));
                MainActivity.da.extra.setValueOnce("waterduraction", Math.round(finishedRun.getDuraction(now)));
                MainActivity.da.extra.setValueOnce("watermaxspeed", Math.round(finishedRun.MaxSpeed * 60));
                MainActivity.da.sMessages.sendStateMessage(Constant.EventId.waterSpeed);
            }
        } catch (Exception ex) {
            Tools.handleException(ex);
        }
    }

    /**
     * Bucket keys. bin and bout hold button water, uin and uout unassigned in and out water, and
     * ai, inside, slide, lamellar and funnel the stages of an AI run split.
     */
    public static enum WaterC {
        drum, clean, conc, mixed, uin, uout, manual, bin, bout, binConc, ai, slide, lamellar, funnel, inside
    }

    public static class WaterEventArgs {
        public int dischargeImps = 0;
        public int mixImps = 0;
        public double inwater = 0;
        public double outwater = 0;
        public boolean isButtonWater = false;
        /**
         * -1 means no GUI value. waterEvent forces the drum only for values of 0 or more.
         */
        public double guiWater = -1;
        public Constant.VehLongState curLongState = Constant.VehLongState.getDefault();

        public boolean containsWater() {
            return inwater > 0.0000001 || outwater > 0.0000001;
        }
    }

    /**
     * Maps each bucket to a counter that is created on first use. Moves add to the target before
     * subtracting from the source, both tagged with the sender set by setSender.
     */
    public static class WaterCounterManager implements Serializable {
        private static final long serialVersionUID = -2059829883737519765L;
        public HashMap<WaterC, WaterCounter> cs = new HashMap<WaterC, WaterCounter>();
        private Constant.WaterSender curWs = Constant.WaterSender.None;

        public WaterCounterManager() {
            cs = new HashMap<WaterC, WaterCounter>();
        }

        public void setSender(Constant.WaterSender ws) {
            curWs = ws;
        }

        public void swapUntilValueForced(WaterC from, WaterC to, double changeto) {
            swapUntilValue(from, to, changeto, true);
        }

        /**
         * Moves whatever difference brings the target to changeto. A missing target counts as 0.
         */
        private void swapUntilValue(WaterC from, WaterC to, double changeto, boolean allowzero) {
            double diff = 0;
            if (cs.containsKey(to))
                diff = changeto - cs.get(to).getValue();
            else
                diff = changeto;
            swapValue(from, to, diff, allowzero);
        }

        /**
         * Change source and dest counter by value
         */
        private void swapValue(WaterC from, WaterC to, double value, boolean allowzero) {
            // Without allowzero, non-positive amounts are ignored, the amount is limited to the
            // source's value, and a missing source blocks the move. With allowzero, any signed
            // amount moves and a missing source is created.
            if (!allowzero && value <= 0)
                return;
            if (cs.containsKey(from)) {
                if (!allowzero)
                    if (cs.get(from).getValue() < value)
                        value = cs.get(from).getValue();
            } else {
                if (!allowzero)
                    return;
                cs.put(from, new WaterCounter());
            }
            if (!cs.containsKey(to))
                cs.put(to, new WaterCounter());

            cs.get(to).addValue(value, curWs);
            cs.get(from).addValue(-value, curWs);
        }

        /**
         * Moves the source's whole positive value, because Double.MAX_VALUE is cut down to the
         * source's value.
         */
        public void swap(WaterC from, WaterC to) {
            swapValue(from, to, Double.MAX_VALUE, false);
        }

        /**
         * The fraction is clamped to 0..1. For example, 40 L at 0.25 moves 10 L.
         */
        public void swapPercent(WaterC from, WaterC to, double percentAmount) {
            double percent = percentAmount;
            if (!cs.containsKey(from))
                return;

            percent = Math.min(1, Math.max(0, percent));
            double value = cs.get(from).getValue() * percent;
            swapValue(from, to, value, false);
        }

        public void addWater(double inWateradd, double outWateradd) {
            if (MainActivity.da.water.getIOType() == Constant.WatercounterType.ai) {
                addValue(WaterC.ai, inWateradd);
                addValue(WaterC.ai, outWateradd);
            } else {
                addValue(WaterC.uin, inWateradd);
                addValue(WaterC.uout, outWateradd);
            }
        }

        public void addButtonWater(double inWateradd, double outWateradd) {
            addValue(WaterC.bin, inWateradd);
            addValue(WaterC.bout, outWateradd);
        }

        /**
         * Reading creates an empty counter. getInfo later skips such counters because their
         * lastChanger stays None.
         */
        public WaterCounter getCounter(WaterC wc) {
            if (!cs.containsKey(wc))
                cs.put(wc, new WaterCounter());
            return cs.get(wc);
        }

        private void addValue(WaterC wc, double add) {
            if (!cs.containsKey(wc))
                cs.put(wc, new WaterCounter());
            cs.get(wc).addValue(add, curWs);
        }

        /**
         * Lists every bucket that has been changed, followed by their summed value.
         */
        public String getInfo() {
            String info = "";
            double sum = 0;
            for (Map.Entry<WaterC, WaterCounter> entry : cs.entrySet()) {
                if (entry.getValue().lastChanger == Constant.WaterSender.None)
                    continue;
                if (info.length() > 0)
                    info += "\n";
                info += entry.getKey().toString() + "=" + entry.getValue().getInfo();
                sum += entry.getValue().getValue();
            }
            info += "\nmanagersum=" + Tools.formatDoubleDec(sum, 2);
            return info;
        }
    }

    public static class WaterVariables implements Serializable {
        private static final long serialVersionUID = 0L;
        public boolean dischargeAtFreeplant = false;
        public boolean hasmanualinput = false;
        public int totalDischarges = 0;
        /**
         * Start of the mixing countdown in milliseconds. 0 means no countdown.
         */
        public long lastInWater = 0;
        public boolean checkMinDrum = true;
        public double totalRemainWaterMaxM3 = 0;
        /**
         * Water budget per m3, defaulting to 10. resetAll overwrites the max budget from the task
         * and lowers both through setConcWater.
         */
        public double remainWaterMaxM3 = 10;

        public double totalRemainWaterSpecM3 = 0;
        public double remainWaterSpecM3 = 10;

        /**
         * Highest conc value seen so far. Only increases beyond it lower the budgets.
         */
        private double lastConcWater = 0;

        public double totalFunnelInAtProject = 0;
        public boolean dischargeFinished = false;
        public boolean warningProgSave = false;

        public double getRemainQty() {
            // Without an active task nothing remains.
            Tools.ServerTask task = MainActivity.da.getActTask();
            return task == null ? 0 : Math.max(0, task.getProductQty() - MainActivity.da.getDiscQty());
        }

        /**
         * Spreads each conc increase over the remaining product. Going from 20 to 50 with 6
         * remaining subtracts 30 / 6 = 5 from both budgets. Nothing is subtracted when no product
         * remains.
         */
        public void setConcWater(double currentWaterConc) {
            if (currentWaterConc <= lastConcWater)
                return;
            double add = currentWaterConc - lastConcWater;
            lastConcWater = currentWaterConc;
            double rem = getRemainQty();
            double percent = 0;
            if (rem > 0)
                percent = add / rem;
            remainWaterMaxM3 -= percent;
            remainWaterSpecM3 -= percent;
        }
    }

    /**
     * Holds a value together with its minimum and maximum, the separate totals of increases and
     * decreases, and every sender that changed it.
     */
    public static class WaterCounter implements Serializable {
        private static final long serialVersionUID = 3494746391637424269L;
        private double value;
        private double minv;
        private double maxv;
        private double added;
        private double subed;
        private ArrayList<Constant.WaterSender> hasChanged = new ArrayList<Constant.WaterSender>();
        public Constant.WaterSender lastChanger;

        public WaterCounter() {
            reset();
        }

        public void reset() {
            value = 0;
            minv = Double.MAX_VALUE;
            maxv = -Double.MAX_VALUE;
            added = 0;
            subed = 0;
            lastChanger = Constant.WaterSender.None;
            hasChanged.clear();
        }

        private void setChanger(Constant.WaterSender ws) {
            lastChanger = ws;
            if (!hasChanged.contains(ws))
                hasChanged.add(ws);
        }

        /**
         * The change is split by sign. Going from 5 to 3 adds 2 to subed, and an unchanged value
         * adds nothing.
         */
        public void setValue(double value, Constant.WaterSender ws) {
            double tadd = value - this.value;
            if (tadd > 0)
                added += tadd;
            else
                subed -= tadd;
            this.value = value;
            if (minv > value)
                minv = value;
            if (maxv < value)
                maxv = value;
            setChanger(ws);
        }

        /**
         * Amounts with an absolute value of 1e-7 or less are ignored entirely, so the sender is
         * not recorded either.
         */
        public void addValue(double value, Constant.WaterSender ws) {
            if (Math.abs(value) <= 0.0000001)
                return;
            setValue(this.value + value, ws);
        }

        public double getAdded() {
            return added;
        }

        public double getSubbed() {
            return subed;
        }

        public double getValue() {
            return value;
        }

        public double getMaxValue() {
            return maxv;
        }

        public double getMinValue() {
            return minv;
        }

        /**
         * Unlike reset, this keeps the history and books the drop to 0 as a subtraction.
         */
        public void resetValue(Constant.WaterSender ws) {
            setValue(0, ws);
        }

        public Constant.WaterSender getLastChanger() {
            return lastChanger;
        }

        public boolean haveChanged(Constant.WaterSender ws) {
            return hasChanged.contains(ws);
        }

        /**
         * Lists the short `cut` code of each sender in the order the senders first appeared.
         */
        public String getInfo() {
            String changers = "";
            for (Constant.WaterSender s : hasChanged)
                changers += s.cut;
            return Tools.formatDoubleDec(value, 2) + "l - " + lastChanger + " - " + changers + " tadd=" + Tools.formatDoubleDec(added, 2);
        }
    }

    /**
     * Collects one pumping run. It estimates slide and lamellar water from time spent above the
     * configured pressures at the configured flow rates. The unexplained rest counts as inside or
     * top, depending on the peak speed.
     */
    public static class WaterAiClass implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * A time of 0 means the run has received no water yet.
         */
        public Tools.MyDate LastAdded = new Tools.MyDate(0);
        public Tools.MyDate FirstAdded = new Tools.MyDate(0);
        public double Total = 0;
        /**
         * Peak speed in l/s. It stays -1 until the speed window has enough samples.
         */
        private double MaxSpeed = -1;
        private double WaterSlide = 0;
        private double WaterLamellar = 0;
        private double tmpWaterLemallarOverTime = 0;
        private double tmpWaterSlideOverTime = 0;
        private Tools.MyDate lastLemallarWater = new Tools.MyDate(0);
        private Tools.MyDate lastSlideWater = new Tools.MyDate(0);


        public double getMaxSpeed() {
            return MaxSpeed;
        }

        class WaterPoint implements Serializable {
            private static final long serialVersionUID = 1L;
            public double Amount = 0;
            public Tools.MyDate Time = Tools.MyDate.now();

            public WaterPoint(double amount, Tools.MyDate time) {
                Amount = amount;
                Time = time;
            }
        }

        /**
         * Inside estimate captured at the last discharge pulse. AI routing moves this amount from
         * drum to clean.
         */
        public double AlreadyDischarged = 0;

        public void AddDischarge() {
            AllWater aw = getAllWaters();
            AlreadyDischarged = aw.estimateInside();
        }

        /**
         * Example: Total 100, slide 30, lamellar 50 leaves a remainder of 20, which is not below
         * 0.2 * 80 = 16, so it becomes inside or top. With Total 90 the remainder of 10 is below
         * 16 and is shared out, giving slide 33.75 and lamellar 56.25. Estimates above Total are
         * scaled down to Total.
         */
        public AllWater getAllWaters() {
            AllWater ret = new AllWater();
            ret.Total = Total;

            if (tmpWaterSlideOverTime + tmpWaterLemallarOverTime > ret.Total) {
                ret.Slide = tmpWaterSlideOverTime * (Total / (tmpWaterSlideOverTime + tmpWaterLemallarOverTime));
                ret.Lamellar = tmpWaterLemallarOverTime * (Total / (tmpWaterSlideOverTime + tmpWaterLemallarOverTime));
            } else {
                ret.Slide = tmpWaterSlideOverTime;
                ret.Lamellar = tmpWaterLemallarOverTime;
                double remain = (Total - ret.Slide - ret.Lamellar);
                double sum = ret.Slide + ret.Lamellar;
                if (remain < 0.2 * sum) {
                    ret.Slide += remain * ret.Slide / sum;
                    ret.Lamellar += remain * ret.Lamellar / sum;
                } else {
                    if (isWaterIn())
                        ret.Inside = remain;
                    else
                        ret.Top = remain;
                }
            }
            // Logs when the parts exceed the total by more than 0.01.
            if (ret.Slide + ret.Lamellar + ret.Inside + ret.Top > Total + 0.01)
                MainActivity.mainActivity.logData(true, "Water not correct: " + ret.Slide + " + " + ret.Lamellar + " + " + ret.Inside + " + " + ret.Top + " > " + Total, Logging.LogPrior.IMPORTAND);
            return ret;
        }

        public static class AllWater implements Serializable {
            private static final long serialVersionUID = 1L;
            public double Total = 0;
            public double Inside = 0;
            public double Slide = 0;
            public double Lamellar = 0;
            public double Top = 0;

            /**
             * Inside water plus the configured percentage shares of lamellar and top water.
             */
            public double estimateInside() {
                return Inside + Lamellar * MainActivity.da.mainSettings.gprof.watersplitlamellar / 100.0
                        + Top * MainActivity.da.mainSettings.gprof.watersplitfunnel / 100.0;
            }

            public double estimateOutside() {
                return Total - estimateInside();
            }
        }

        /**
         * Recent (total, time) samples for the current speed. At least 5 samples spanning 3000 ms
         * are needed.
         */
        ArrayList<WaterPoint> LastSpeeds = new ArrayList<WaterPoint>();
        private final static int MIN_AVG_TIME = 3000;
        private final static int COUNT_AVG_MAX = 5;

        public void AddWater(long unixNow, WaterEventArgs we) {
            AddWater(unixNow, we.inwater + we.outwater);
        }

        /**
         * Only positive amounts count. The first call just records the start time. Later calls
         * credit slide and lamellar for the elapsed seconds while their pressure is above the
         * threshold: 60 l/min for 2 s gives 2 L.
         */
        public void AddWater(long unixNow, double add) {
            if (add <= 0)
                return;
            Total += add;
            Tools.MyDate now = new Tools.MyDate(unixNow);

            PinMapping.PinOK slidePin = MainActivity.da.ioOutData.oks.get(PinMapping.IODiFun.WaterPressureSlide);
            PinMapping.PinOK lamellarPin = MainActivity.da.ioOutData.oks.get(PinMapping.IODiFun.WaterPressureLamellar);

            boolean lamellar = lamellarPin != null && lamellarPin.available && MainActivity.da.getWaterPressureLamellarBar() > MainActivity.da.mainSettings.gprof.waterpressurelamellar;
            boolean slide = slidePin != null && slidePin.available && MainActivity.da.getWaterPressureSlideBar() > MainActivity.da.mainSettings.gprof.waterpressureslide;

            if (LastAdded.after(new Tools.MyDate(0))) {
                double durs = new Tools.MyTimeSpan(LastAdded, now).getTotalSeconds();
                if (durs > 0) {
                    if (lamellar) {
                        tmpWaterLemallarOverTime += MainActivity.da.mainSettings.gprof.waterspeedlamellar * durs / 60;
                        lastLemallarWater = Tools.MyDate.now();
                    }
                    if (slide) {
                        tmpWaterSlideOverTime += MainActivity.da.mainSettings.gprof.waterspeedslide * durs / 60;
                        lastSlideWater = Tools.MyDate.now();
                    }
                    LastSpeeds.add(new WaterPoint(Total, now));
                    // Drops the oldest sample while the second one is also more than 3 s old, so
                    // the window still reaches back at least 3 s.
                    while (LastSpeeds.size() >= 2 && LastSpeeds.get(1).Time.getTime() + MIN_AVG_TIME < now.getTime()) {
                        LastSpeeds.remove(0);
                    }
                    MaxSpeed = Math.max(getLastSpeed(false), MaxSpeed);
                }

            } else
                FirstAdded = Tools.MyDate.now();
            LastAdded = now;
        }

        public double getDuraction() {
            return getDuraction(LastAdded.getTime());
        }

        /**
         * Seconds from the first water to the given end, never negative.
         */
        public double getDuraction(long unixForEnd) {
            Tools.MyDate actTime = new Tools.MyDate(unixForEnd);
            double ret = new Tools.MyTimeSpan(FirstAdded, actTime).getTotalSeconds();
            if (ret < 0)
                return 0;
            return ret;
        }

        public double getAvarageSpeed() {
            return getAvarageSpeed(LastAdded.getTime());
        }

        /**
         * Total liters divided by the run duration in seconds, or 0 for a zero duration.
         */
        public double getAvarageSpeed(long unixForEnd) { // l/s
            double dur = getDuraction(unixForEnd);
            if (dur <= 0)
                return 0;
            return Total / dur;
        }

        public double getLastSpeed(boolean addExternal) {
            return getAvarageLastSpeed(addExternal);
        }

        /**
         * Returns -1 until the window is full. Going from 10 L to 25 L over 5 s gives 3 l/s.
         * Unless addExternal is set, it subtracts the slide and lamellar rates that were active
         * within the last 3 s.
         */
        public double getAvarageLastSpeed(boolean addExternal) {
            if (LastSpeeds.size() < COUNT_AVG_MAX)
                return -1;
            WaterPoint f = LastSpeeds.get(0);
            WaterPoint l = LastSpeeds.get(LastSpeeds.size() - 1);
            long dur = l.Time.getTime() - f.Time.getTime();
            if (dur < MIN_AVG_TIME)
                return -1;
            double ret = (l.Amount - f.Amount) / (dur / 1000.0);
            if (!addExternal) {
                if (lastSlideWater.addSeconds(3).afterNow())
                    ret -= MainActivity.da.mainSettings.gprof.waterspeedslide / 60f;
                if (lastLemallarWater.addSeconds(3).afterNow())
                    ret -= MainActivity.da.mainSettings.gprof.waterspeedlamellar / 60f;
            }
            return ret;
        }

        /**
         * A run ends after more than five seconds without added water.
         */
        public boolean finished(Tools.MyDate now) {
            return LastAdded.addSeconds(5).before(now);
        }

        /**
         * Compares the peak in l/min with waterSplitSpeed. A MaxSpeed of -1 gives -60, which is
         * false against any non-negative threshold.
         */
        public boolean isWaterIn() {
            return MaxSpeed * 60 > MainActivity.da.mainSettings.gprof.wat.waterSplitSpeed;
        }

        @Override
        public String toString() {
            return Tools.formatDoubleDec(Total, 2) + " L @ "
                    + Tools.formatDoubleDec(getLastSpeed(false) * 60, 2) + " l/min, max=" + Tools.formatDoubleDec(MaxSpeed * 60, 2)
                    + " l/min, avg=" + Tools.formatDoubleDec(getAvarageSpeed(Tools.MyDate.now().getTime()) * 60, 2) + " l/min";
        }

    }
}
