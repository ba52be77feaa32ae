/*
 * Holds one batch of sensor readings (drum turns, water litres, discharge, pump, ignition and air
 * temperature) and builds such batches from two sources. convertIOData turns an input snapshot
 * into a batch using the discharge, pump and water settings in MainActivity.da.mainSettings. It
 * keeps edge and debounce state in static fields between calls, and also writes consistency values
 * to MainActivity.da.extra and pressureMix. convertLiebherrData derives drum turns from a wrapping
 * counter in an FMS record. merge combines batches by summing counters and replacing state values,
 * and reset clears a batch.
 */
package com.selnerix.utils;

import com.selnerix.ioio.IoioLooper2;
import com.selnerix.ioio.PinMapping;
import com.selnerix.statusandroid.Constant;
import com.selnerix.statusandroid.Fms;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.SettingsManager;
import com.selnerix.statusandroid.Tools;

public class MasterData {
        public int drumDisch = 0;//Trommel drehungen rückwärts
        public int drumMix = 0;//Trommel drehungen vorwärts
        public double waterIn = 0;
        public double waterOut = 0;
        public boolean waterInStart = false;
        public boolean waterOutStart = false;
        public int waterImps = 0;
        /**
         * null means the batch carries no discharge information, so merge keeps the previous
         * value; reset sets it to false rather than null.
         */
        public Boolean isDischarging = null;
        public Boolean isPumping = null;
        public Boolean ignition = null;
        public boolean sendDischarge = false;
        public boolean sendPumping = false;
        public int pumpImpulse = 0;
        /**
         * -3000 marks "no reading"; merge accepts only values above -274 and airTempOk only values
         * above -275, both far above this marker.
         */
        public double airTemp = -3000;

        /**
         * Counters and quantities are added, the start and send flags always come from newData,
         * and discharge, pump, ignition and air temperature are replaced only when newData carries
         * a value.
         */
        public void merge(MasterData newData) {
            drumDisch += newData.drumDisch;
            drumMix += newData.drumMix;
            waterIn += newData.waterIn;
            waterOut += newData.waterOut;
            waterImps += newData.waterImps;
            waterInStart = newData.waterInStart;
            waterOutStart = newData.waterOutStart;
            if (newData.isDischarging != null) isDischarging = newData.isDischarging;
            if (newData.isPumping != null) isPumping = newData.isPumping;
            sendDischarge = newData.sendDischarge;
            sendPumping = newData.sendPumping;
            pumpImpulse += newData.pumpImpulse;
            if (newData.airTemp > -274) airTemp = newData.airTemp;
            if(newData.ignition!=null) ignition=newData.ignition;
        }

        public void reset() {
            drumDisch = 0;
            drumMix = 0;
            waterIn = 0;
            waterOut = 0;
            waterInStart = false;
            waterOutStart = false;
            waterImps = 0;
            isDischarging = false;
            isPumping = false;
            sendDischarge = false;
            sendPumping = false;
            pumpImpulse = 0;
            airTemp = -3000;
            ignition=null;
        }

        public double getTotalWater() {
            return waterIn + waterOut;
        }

        public boolean airTempOk() {
            return airTemp > -275;
        }

        private static SettingsManager.WaterSettings getSettings() {
            return MainActivity.da.mainSettings.gprof.wat;
        }

        /**
         * Returns 0 when the impulses-per-litre setting is zero or below, which also avoids
         * dividing by zero; e.g. 900 impulses at 450 per litre give 2.0.
         */
        public static double toLiter(int imps) {
            if (getSettings().impuseperliter < 0.0000001) return 0;
            return 1.0 * 1.0 * imps / getSettings().impuseperliter;
        }

        /**
         * DRUM_OVERFLOW is the wrap-around modulus of the FMS drum counter and DRUM_RESULTION the
         * number of counter steps that make one counted turn in convertLiebherrData.
         */
        public static final int DRUM_RESULTION = 10;
        public static final int DRUM_OVERFLOW = 256;
        /**
         * lastDrumState, sumMix and sumDisch persist across calls; the sums keep only the
         * remainder below DRUM_RESULTION.
         */
        public static Integer lastDrumState;
        public static int sumMix = 0;
        public static int sumDisch = 0;
        /**
         * Previous pump input level; it is null until a reading has been seen, so the first
         * reading reports no pump start.
         */
        private static Boolean lastPumpInput = null;
        public static MasterData convertIOData(IoioLooper2.IoOutData ioData) {
            try {
                MasterData dat = new MasterData();
                if (ioData.oks.get(PinMapping.IODiFun.Discharge).count > 0) {
                    MainActivity.da.isDialogShowing();
                }
                // Drum turns come from the discharge input's forward and reverse counters only
                // when the discharge type supports drum rotations.
                if (MainActivity.da.mainSettings.gprof.dischargeType.supportsDrumRotations()) {
                    dat.drumDisch = ioData.oks.get(PinMapping.IODiFun.Discharge).count;
                    dat.drumMix = ioData.oks.get(PinMapping.IODiFun.Discharge).countRev;
                }
                switch (MainActivity.da.mainSettings.gprof.dischargeType) {
                    case impulse://gleiche behandlung wie bei pulsePos
                    case pulsePos:
                        dat.isDischarging = ioData.isDischarging;
                        dat.sendDischarge = ioData.sendDischarge;
                        break;
                    case pulseNeg:
                        dat.isDischarging = ioData.isDischarging;
                        dat.sendDischarge = ioData.sendDischarge;
                        break;
                    default:
                        break;
                }
                // With no pump, or no real input configured for it, the edge memory is cleared so
                // that re-enabling starts without a stale edge.
                if (MainActivity.da.mainSettings.gprof.pumpType == Constant.PumpType.none || MainActivity.da.oksTotal1.get(PinMapping.IODiFun.Pump).getConf()==null  ||!MainActivity.da.oksTotal1.get(PinMapping.IODiFun.Pump).getConf().isReal()) {
                    lastPumpInput = null;
                } else {
                    PinMapping.PinOK ok = ioData.oks.get(PinMapping.IODiFun.Pump);
                    if (MainActivity.da.mainSettings.gprof.pumpType == Constant.PumpType.pumpPulsesPos) {
                        if (lastPumpInput != null) {
                            // A pump start is signalled only on a rising edge: the previous level
                            // was low and the current one is high.
                            dat.sendPumping = !lastPumpInput && ok.state;
                            dat.isPumping = ok.state;
                        }
                    }
                    if (MainActivity.da.mainSettings.gprof.pumpType == Constant.PumpType.pumpImpulse) {
                        dat.pumpImpulse += ioData.oks.get(PinMapping.IODiFun.Pump).getTotalImp();
                    }
                    lastPumpInput = ok.state;
                }

                dat.waterImps = ioData.oks.get(PinMapping.IODiFun.Watermeter).getTotalImp();

                PinMapping.PinOK airOk = ioData.oks.get(PinMapping.IODiFun.AirTemperatur);
                // Air temperature is a linear mapping of the measured voltage, using the factor
                // and offset from the profile.
                if (airOk.available && airOk.getConf().isReal()) {
                    dat.airTemp = airOk.voltate * MainActivity.da.mainSettings.gprof.adc1KFactor + MainActivity.da.mainSettings.gprof.adc1DOffset;
                }
                long now = System.currentTimeMillis();
                PinMapping.PinOK con1 = ioData.oks.get(PinMapping.IODiFun.Consistency1);
                if (con1.available && con1.getConf().isReal()) {
                    // Both consistency inputs use the same percentage formula; stored values are
                    // rounded to three decimals via Math.round(x*1000)/1000.0.
                    double consistensPer =(con1.voltate / 5.545454545454546 / 3.3 * 100.0);
                    MainActivity.da.extra.setValue("consistency1_per", Math.round(consistensPer*1000)/1000.0);
                    MainActivity.da.extra.setValue("consistency1_volt", Math.round(con1.voltate*1000)/1000.0);
                    MainActivity.da.pressureMix.addPoint(MainActivity.da.getConsistency1BarRaw(), now);
                }
                PinMapping.PinOK con2 = ioData.oks.get(PinMapping.IODiFun.Consistency2);
                if (con2.available && con2.getConf().isReal()) {
                    double consistensPer =(con2.voltate / 5.545454545454546 / 3.3 * 100.0);
                    MainActivity.da.extra.setValue("consistency2_per", Math.round(consistensPer*1000)/1000.0);
                    MainActivity.da.extra.setValue("consistency2_volt", Math.round(con2.voltate*1000)/1000.0);
                }
                now = System.currentTimeMillis();
                PinMapping.PinOK watInOk1 = null, watInOk2 = null;
                PinMapping.PinOK watOutOk = null;
                int inSum = 0, outSum = 0;
                // Debounce window: a new water start is reported only when a selector input is
                // active and the last active reading is more than 500 ms old.
                long btpress = 500;//in milli seconds
                int midButState;
                boolean inSt = false;
                boolean outSt = false;
                watOutOk = ioData.oks.get(PinMapping.IODiFun.Watermeter);
                // In the ai and noout modes, all meter impulses count as water in.
                switch (MainActivity.da.mainSettings.gprof.wat.type) {
                    case ai:
                        inSum = watOutOk.getTotalImp();
                        break;
                    case allseperate:
                        watInOk1 = ioData.oks.get(PinMapping.IODiFun.WaterIN1);
                        watInOk2 = ioData.oks.get(PinMapping.IODiFun.WaterIN2);
                        // If any of the three inputs is unavailable, nothing is booked and the
                        // remembered selection stays unchanged.
                        if (watInOk1.available && watInOk2.available && watOutOk.available) {
                            // The two selector inputs encode the target as 1 for WaterIN1, 2 for
                            // WaterIN2 and 3 for both; e.g. WaterIN1 high and WaterIN2 low give 1.
                            midButState = (watInOk1.state ? 1 : 0) + (watInOk2.state ? 2 : 0);
                            if (lastButton + btpress < now && midButState != 0) {
                                inSt = true;
                            }
                            // With neither selector active, the last remembered selection keeps
                            // applying, so impulses after releasing the selector still go to it.
                            if (midButState == 0) {
                                midButState = buttonLastState;
                            } else {
                                lastButton = now;
                            }
                            int totimp;
                            totimp = watOutOk.getTotalImp();
                            // Selections 1 and 3 book impulses as water in; 2 books them as water
                            // out and moves the start flag to outSt; 0 (nothing selected yet)
                            // books nothing.
                            if (midButState == 0) {
                                //nix passiert
                            } else if (midButState == 1) {
                                //in 1
                                inSum = totimp;
                                outSum = 0;
                            } else if (midButState == 2) {
                                //in 2 counts as water out
                                inSum = 0;
                                outSum = totimp;
                                outSt = inSt;
                                inSt = false;
                            } else if (midButState == 3) {
                                inSum = totimp;
                                outSum = 0;
                            }
                            buttonLastState = midButState;
                        }
                        break;
                    case noout:
                        inSum = watOutOk.getTotalImp();
                        break;
                }

                dat.waterIn = toLiter(inSum);
                dat.waterOut = toLiter(outSum);
                dat.waterInStart = inSt;
                dat.waterOutStart = outSt;

                PinMapping.PinOK ignitionPin = ioData.oks.get(PinMapping.IODiFun.Ignition);
                // Ignition stays null when the pin is missing or unavailable, so merge keeps the
                // earlier value.
                if(ignitionPin!=null && ignitionPin.available) {
                    dat.ignition=ignitionPin.state;
                }

                // The raw snapshot is passed on only when conversion succeeded.
                MainActivity.da.realTimeData.handleIOData(ioData);
                return dat;
            } catch (Exception ex) {
                Tools.handleException(ex);
            }
            // On failure an empty batch is returned; merging it adds nothing to the counters but
            // sets the start and send flags to false.
            return new MasterData();
        }
        private static int buttonLastState = 0;

        private static long lastButton = 0;
        public static MasterData convertLiebherrData(Fms.LiebherrData lDat) {
            MasterData dat = new MasterData();
            // A null record yields an empty batch.
            if(lDat==null) return dat;
            try {
                // Air temperature from the record is used only when the air temperature input is
                // configured as FMS and hasChanged(true) reports a change; the value is truncated
                // to a whole number.
                if (lDat.temp_air.hasChanged(true) && MainActivity.da.oksTotal1.get(PinMapping.IODiFun.AirTemperatur).getConf() == PinMapping.IODigitalInputs.FMS) {
                    dat.airTemp=lDat.temp_air.getValue().intValue();
                }
                if (lDat.drumstate.hasChanged(true)) {
                    if (MainActivity.da.mainSettings.gprof.dischargeType == Constant.DisType.fmsimpulsev1 ||
                            (MainActivity.da.mainSettings.gprof.dischargeType == Constant.DisType.impulse&&
                                    MainActivity.da.oksTotal1.get(PinMapping.IODiFun.Discharge).getConf() == PinMapping.IODigitalInputs.FMS)) {
                        // The first value only seeds lastDrumState, and differences are counted
                        // from the second value on. A value of 0 is not counted, but it still
                        // becomes lastDrumState below, so the next difference is taken from 0.
                        if (lastDrumState != null  && !lastDrumState.equals(lDat.drumstate.getValue())) {
                            //gibt einen drum error, also geh nicht weiter
                            if (lDat.drumstate.getValue() == 0) {
                            } else {
                                // The difference wraps into -128 to 127: from 250 to 4 gives
                                // (4-250+256)%256 = 10 forward steps; from 4 to 250 gives 246,
                                // which is 128 or more and becomes -10, counted as reverse.
                                int dif = (lDat.drumstate.getValue() - lastDrumState + DRUM_OVERFLOW) % DRUM_OVERFLOW;
                                if (dif >= DRUM_OVERFLOW / 2) dif -= DRUM_OVERFLOW;
                                // A step in one direction clears the other direction's partial
                                // sum, so steps accumulate only while the direction stays the
                                // same.
                                if (dif > 0) {
                                    sumMix += dif;
                                    sumDisch = 0;
                                }
                                else {
                                    sumMix = 0;
                                    sumDisch += Math.abs(dif);

                                }
                                // Whole turns go into the batch and the remainder is kept: a
                                // sumMix of 23 gives drumMix 2 and leaves 3.
                                dat.drumMix = sumMix / DRUM_RESULTION;
                                sumMix = sumMix % DRUM_RESULTION;
                                dat.drumDisch = sumDisch / DRUM_RESULTION;
                                sumDisch = sumDisch % DRUM_RESULTION;
                            }
                        }
                        lastDrumState = lDat.drumstate.getValue();

                    } else {
                        // For other discharge types the counter memory is dropped, so switching
                        // back later starts without a stale difference.
                        lastDrumState = null;
                    }
                }
            } catch (Exception ex) {
                Tools.handleException(ex);
                // Partial results are discarded on failure.
                return new MasterData();
            }
            return dat;
        }

}
