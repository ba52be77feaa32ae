/*
 * Turns two kinds of vehicle input into change-tracked values. The nested byte-packet decoder
 * reads fixed-layout 8-byte packets chosen by a Constant.FmsIDs value and pushes each changed
 * reading to MainActivity.da.extra under a string key. FmsData reassembles '$'-separated text
 * messages that may arrive split across calls, parses FMS1 and FMS3 fields into string values, and
 * keeps those set since the last send apart from the latest known ones. A caller is expected to
 * check shouldSendFMS, send getFMSString, then call setSended so the pending values and change
 * flags start over.
 */
package com.selnerix.statusandroid;

import java.util.Date;
import java.util.HashMap;

public class Fms {


    /**
     * Each field keeps the last decoded reading in a Tools value holder, which also reports
     * whether the reading changed.
     */
    public static class LiebherrData {
        public Tools.MyIntValue uptime_mix_h = new Tools.MyIntValue();
        public Tools.MyIntValue uptime_discharge_h = new Tools.MyIntValue();
        public Tools.MyIntValue uptime_cooling_h = new Tools.MyIntValue();
        public Tools.MyIntValue drumstate = new Tools.MyIntValue();
        public Tools.MyFloatValue drum_rotation_rpm = new Tools.MyFloatValue();
        public Tools.MyIntValue diesel_rotation_rpm = new Tools.MyIntValue();
        public Tools.MyIntValue moment_beside_Nm = new Tools.MyIntValue();
        public Tools.MyIntValue monent_level = new Tools.MyIntValue();
        public Tools.MyBooleanValue handbreak = new Tools.MyBooleanValue();
        public Tools.MyBooleanValue startinghelp = new Tools.MyBooleanValue();
        public Tools.MyBooleanValue spotlight = new Tools.MyBooleanValue();
        public Tools.MyBooleanValue pressurewasher = new Tools.MyBooleanValue();
        public Tools.MyIntValue currentVentil = new Tools.MyIntValue();
        public Tools.MyIntValue temp_cooling = new Tools.MyIntValue();
        public Tools.MyIntValue temp_air = new Tools.MyIntValue();
        /**
         * Once a Liebherr_Temp packet has been decoded, Ambient_Conditions packets stop writing
         * temp_air; nothing here sets the flag back to false.
         */
        private boolean onlyTakeLiebherrAirTemp = false;

        /**
         * Stores obj in the holder first, then forwards it under key s only when the holder
         * reports a change, so repeated identical readings are not forwarded again.
         */
        private void setValue(String s, Tools.ObjectValue o, Object obj) {
            o.setValue(obj);
            if (o.hasChanged(false)) {
                MainActivity.da.extra.setValueOnce(s, obj);
            }
        }

        /**
         * Uptime and ActState read up to byte 7, so a shorter packet throws; readings set before
         * the throw stay applied, and the exception goes to Tools.handleException.
         */
        public void decodePacket(byte[] packet, Constant.FmsIDs id) {
            try {
                switch (id) {
                    case Liebherr_Uptime: {
                        // An Uptime packet is used only when byte 7 equals 1; any other value
                        // drops the whole packet.
                        if (packet[7] != 1) return;
                        // Three little-endian unsigned 16-bit counters sit at bytes 0-1, 2-3 and
                        // 4-5, and the drum state is the single byte 6.
                        setValue("lb_uptime_mix", uptime_mix_h, Tools.getuIntFromBytesLE(packet, 0, 2));
                        setValue("lb_putime_dis", uptime_discharge_h, Tools.getuIntFromBytesLE(packet, 2, 2));
                        setValue("lb_cooling", uptime_cooling_h, Tools.getuIntFromBytesLE(packet, 4, 2));
                        setValue("lb_drumstate", drumstate, Tools.getuIntFromBytesLE(packet, 6, 1));
                    }
                    break;
                    case Liebherr_ActState: {
                        // Drum speed is a signed 16-bit value in tenths: bytes 0xF6,0xFF give -10,
                        // which becomes -1.0 rpm.
                        setValue("lb_drum_rotation", drum_rotation_rpm, Tools.getSignIntFromBytesLE(packet, 0, 2) * 0.1f);
                        setValue("lb_disel_rotation", diesel_rotation_rpm, Tools.getuIntFromBytesLE(packet, 2, 2));
                        setValue("lb_beside", moment_beside_Nm, Tools.getuIntFromBytesLE(packet, 4, 2));
                        setValue("lb_moment_level", monent_level, Tools.getuIntFromBytesLE(packet, 6, 1));
                        // Byte 7 carries four flags, read as bits 0 to 3 through getBitFromByte.
                        setValue("lb_handbreak", handbreak, Tools.getBitFromByte(packet[7], 0));
                        setValue("lb_startinghelp", startinghelp, Tools.getBitFromByte(packet[7], 1));
                        setValue("lb_sportlight", spotlight, Tools.getBitFromByte(packet[7], 2));
                        setValue("lb_pressurewasher", pressurewasher, Tools.getBitFromByte(packet[7], 3));
                    }
                    break;
                    case Liebherr_Temp: {
                        // Both temperatures are single unsigned bytes, so they range 0 to 255 with
                        // no offset applied.
                        setValue("lb_currentVentil", currentVentil, Tools.getuIntFromBytesLE(packet, 0, 2));
                        setValue("lb_temp_cooling", temp_cooling, Tools.getuIntFromBytesLE(packet, 2, 1));
                        setValue("lb_temp_air", temp_air, Tools.getuIntFromBytesLE(packet, 3, 1));
                        onlyTakeLiebherrAirTemp = true;
                    }
                    break;
                    case Ambient_Conditions:
                        if (!onlyTakeLiebherrAirTemp) {
                            // The raw 16-bit value at bytes 3-4 is scaled by 0.03125 and offset by
                            // -273: raw 9600 gives 300 - 273 = 27. The int cast truncates toward
                            // zero, so 27.9 is stored as 27.
                            double temp_val = 0.03125 * Tools.getuIntFromBytesLE(packet, 3, 2) - 273;
                            setValue("lb_temp_air", temp_air, (int) temp_val);
                        }
                        break;
                }
            } catch (Exception ex) {
                Tools.handleException(ex);
            }
        }
    }

    public enum FmsKeys {
        vehicleCountAxes,
        vehicleWeight,
        fuelused,
        fuelusedhighres,
        fuellevel,
        engineoperation,
        vehdistance,
        servicedistance,
        tcodrivercard1,
        tcoworkingstate1,
        tcotimerelstate1,
        tcodriver1id,
        tcodrivercard2,
        tcoworkingstate2,
        tcotimerelstate2,
        tcodriver2id
    }

    /**
     * Holds FMS values as strings, parsed from the text stream or set directly through the
     * setters.
     */
    public static class FmsData {
        /**
         * Refreshed whenever a complete message's tag contains "FMS"; the epoch start means no
         * such message has been seen yet.
         */
        public Date lastSquarellMsg = new Date(0);
        /**
         * Epoch milliseconds of the last setSended call; starting at 0 lets the first change be
         * sent without waiting.
         */
        public long lastFMSsended = 0;
        public boolean smthingChanged = false;
        /**
         * Unfinished text after the last '$', kept until the next chunk completes it.
         */
        private String fmsRecBufferString = "";
        /**
         * values holds only what was set since the last setSended, oldvalues the latest value ever
         * set, and hasChanged a per-key flag for the current round.
         */
        private HashMap<FmsKeys, String> values = new HashMap<>();
        private HashMap<FmsKeys, String> oldvalues = new HashMap<>();
        private HashMap<FmsKeys, Boolean> hasChanged = new HashMap<>();

        /**
         * The value is turned into text with "%s" under the invariant locale; an empty result is
         * ignored and cannot overwrite a stored value. A key seen for the first time, or one whose
         * text differs from oldvalues, marks a change. The value is put into values even when
         * unchanged, so getFMSString still includes it; for example, setting fuel level "50" twice
         * after a send leaves "50" pending with no change flagged.
         */
        private void setValue(FmsKeys key, Object objvalue) {
            if (objvalue == null) return;
            String value = String.format(Constant.LOCALE_INVARIANT, "%s", objvalue);
            if (key == null || value == null || value.length() <= 0) return;
            if (oldvalues.containsKey(key)) {
                if (oldvalues.get(key) != null && !oldvalues.get(key).equals(value)) {
                    hasChanged.put(key, true);
                    smthingChanged = true;
                } else {
                    hasChanged.put(key, false);
                }
            } else {
                hasChanged.put(key, true);
                smthingChanged = true;
            }
            values.put(key, value);
            oldvalues.put(key, value);
        }

        public String getValue(FmsKeys key) {
            return getValue(key, false);
        }

        /**
         * onlyNew reads the since-last-send map instead of the latest-known one; a missing or null
         * entry yields "".
         */
        public String getValue(FmsKeys key, boolean onlyNew) {
            HashMap<FmsKeys, String> data = oldvalues;
            if (onlyNew) data = values;
            if (!data.containsKey(key)) return "";
            String s = data.get(key);
            if (s == null) return "";
            else return s;
        }

        /**
         * Clears only the pending values and flags; oldvalues is kept so a value equal to the last
         * known one is not flagged as changed again.
         */
        public void setSended() {
            smthingChanged = false;
            hasChanged.clear();
            values.clear();
            lastFMSsended = System.currentTimeMillis();
        }

        /**
         * Adding 0.5 before the int cast rounds half up for non-negative weights: 12.5 becomes 13,
         * 12.4 becomes 12.
         */
        public void setvehicleWeight(double value) {
            if (value < 0) return;
            int weight = (int) (value + 0.5);
            setValue(FmsKeys.vehicleWeight, Tools.toString(weight));
        }

        public void setvehcileCountAxes(int count) {
            if (count < 0) return;
            setValue(FmsKeys.vehicleCountAxes, Tools.toString(count));
        }

        /**
         * Litres are formatted with 2 decimals here and 3 in the high-resolution variant below.
         */
        public void setfuelused(double fuelLiter) {
            if (fuelLiter < 0) return;
            setValue(FmsKeys.fuelused, Tools.formatDoubleDec(fuelLiter, 2));
        }

        public void setfuelusedhighres(double fuelLiter) {
            if (fuelLiter < 0) return;
            setValue(FmsKeys.fuelusedhighres, Tools.formatDoubleDec(fuelLiter, 3));
        }

        public void setfuellevel(int percent) {
            if (percent < 0) return;
            setValue(FmsKeys.fuellevel, Tools.toString(percent));
        }

        public void setengineoperation(double hours) {
            if (hours < 0) return;
            setValue(FmsKeys.engineoperation, Tools.formatDoubleDec(hours, 3));
        }

        public void setvehdistance(int meters) {
            if (meters < 0) return;
            setValue(FmsKeys.vehdistance, Tools.toString(meters));
        }

        /**
         * Accepts any int, including negative values.
         */
        public void setservicedistance(int meters) {
            setValue(FmsKeys.servicedistance, Tools.toString(meters));
        }

        public void settcodrivercard1(int state) {
            if (state < 0) return;
            setValue(FmsKeys.tcodrivercard1, Tools.toString(state));
        }

        public void settcoworkingstate1(int state) {
            if (state < 0) return;
            setValue(FmsKeys.tcoworkingstate1, Tools.toString(state));
        }

        public void settcotimerelstate1(int state) {
            if (state < 0) return;
            setValue(FmsKeys.tcotimerelstate1, Tools.toString(state));
        }

        public void settcodrivercard2(int state) {
            if (state < 0) return;
            setValue(FmsKeys.tcodrivercard2, Tools.toString(state));
        }

        public void settcoworkingstate2(int state) {
            if (state < 0) return;
            setValue(FmsKeys.tcoworkingstate2, Tools.toString(state));
        }

        public void settcotimerelstate2(int state) {
            if (state < 0) return;
            setValue(FmsKeys.tcotimerelstate2, Tools.toString(state));
        }

        /**
         * Driver IDs pass through unchanged; an empty ID is ignored by setValue.
         */
        public void settcodriver1id(String id) {
            setValue(FmsKeys.tcodriver1id, Tools.toString(id));
        }

        public void settcodriver2id(String id) {
            setValue(FmsKeys.tcodriver2id, Tools.toString(id));
        }

        /**
         * The vehicle number comes first, then each pending value in this fixed order, with "" for
         * keys not set since the last setSended, and the current time last; reordering the array
         * changes the message layout.
         */
        public String getFMSString() {
            return Tools.createMSG("FMS",
                    new String[]{
                            MainActivity.da.mainSettings.prof.vehno,
                            getValue(FmsKeys.fuelused, true),
                            getValue(FmsKeys.fuelusedhighres, true),
                            getValue(FmsKeys.fuellevel, true),
                            getValue(FmsKeys.engineoperation, true),
                            getValue(FmsKeys.vehdistance, true),
                            getValue(FmsKeys.servicedistance, true),
                            getValue(FmsKeys.tcodrivercard1, true),
                            getValue(FmsKeys.tcoworkingstate1, true),
                            getValue(FmsKeys.tcotimerelstate1, true),
                            getValue(FmsKeys.tcodrivercard2, true),
                            getValue(FmsKeys.tcoworkingstate2, true),
                            getValue(FmsKeys.tcotimerelstate2, true),
                            getValue(FmsKeys.tcodriver1id, true),
                            getValue(FmsKeys.tcodriver2id, true),
                            getValue(FmsKeys.vehicleWeight, true),
                            getValue(FmsKeys.vehicleCountAxes, true),
                            String.valueOf(Tools.MyDate.now().toString())
                    }
            );
        }

        /**
         * True only when something changed and more than 300000 ms (5 minutes) have passed since
         * the last setSended.
         */
        public boolean shouldSendFMS() {
            return smthingChanged && (lastFMSsended + 5 * 60 * 1000) < System.currentTimeMillis();
        }

        /**
         * Copies count bytes and returns false without copying when either range would run past
         * its array's end.
         */
        public boolean copyByteArray(byte[] src, int srcindex, byte[] dest, int destindex, int count) {
            if (dest.length < (destindex + count)) return false;
            if (src.length < (srcindex + count)) return false;
            for (int i = 0; i < count; i++) {
                dest[i + destindex] = src[i + srcindex];
            }
            return true;
        }

        /**
         * Appends the new chunk to the leftover text and processes every complete message. For
         * example, leftover "" plus "FMS1,1.5$FMS3,0" handles "FMS1,1.5" and keeps "FMS3,0" for
         * the next call.
         */
        public void convertSquarellPacket(String recbuffString) {
            String BufferString = fmsRecBufferString;
            BufferString += recbuffString;
            fmsRecBufferString = BufferString;

            //Todo:FMS5 und FMS6 ignorieren + weitere Pakette die nicht benötigt werden
            String[] messages = BufferString.split("\\$", -1);
            // Every '$'-separated piece except the last is treated as complete. Text before the
            // first '$' is processed too, but it only acts if it contains an FMS tag. The limit -1
            // keeps a trailing empty piece, so a text ending with '$' completes its last message.
            for (int i = 0; i < messages.length - 1; i++) {
                // At most one leading and one trailing CRLF are stripped from each message before
                // splitting into fields.
                if (messages[i].startsWith("\r\n")) messages[i] = messages[i].substring(2, messages[i].length());
                if (messages[i].endsWith("\r\n")) messages[i] = messages[i].substring(0, messages[i].length() - 2);
                String msg = messages[i];
                String[] parts = msg.split(",");
                // Any tag containing "FMS", including FMS2 and FMS4 which are otherwise ignored,
                // refreshes the last-message time.
                if (parts[0].contains("FMS")) {
                    lastSquarellMsg.setTime(System.currentTimeMillis());
                }
                // FMS1 fields: 1 is distance in km turned into metres (1.5 gives 1500), 2 fuel
                // used, 3 engine hours, 13 fuel level truncated to an int (47.9 gives 47), 20
                // service distance in km turned into metres.
                if (parts[0].contains("FMS1")) {
                    for (int field = 0; field < parts.length; field++) {
                        switch (field) {
                            case 1:
                                setvehdistance((int) (Tools.tryDoubleParse(parts[field]) * 1000));
                                break;
                            case 2:
                                setfuelused(Tools.tryDoubleParse(parts[field]));
                                break;
                            case 3:
                                setengineoperation(Tools.tryDoubleParse(parts[field]));
                                break;
                            case 13:
                                setfuellevel(Double.valueOf(Tools.tryDoubleParse(parts[field])).intValue());
                                break;
                            case 20:
                                setservicedistance((int) (Tools.tryDoubleParse(parts[field]) * 1000));
                                break;
                        }
                    }
                }
                if (parts[0].contains("FMS2")) {
                }

                // FMS3 fields 2 to 8 are parsed as integers and skipped when parsing yields null;
                // fields 14 and 15 are driver IDs taken as raw text.
                if (parts[0].contains("FMS3")) {
                    for (int field = 0; field < parts.length; field++) {
                        String value = parts[field];
                        switch (field) {
                            case 2:
                                Integer workingState1 = Tools.tryIntParse(parts[field]);
                                if (workingState1 != null) settcoworkingstate1(workingState1);
                                break;
                            case 3:
                                Integer workingState2 = Tools.tryIntParse(parts[field]);
                                if (workingState2 != null) settcoworkingstate2(workingState2);
                                break;
                            case 5:
                                Integer driverCard1 = Tools.tryIntParse(parts[field]);
                                if (driverCard1 != null) settcodrivercard1(driverCard1);
                                break;
                            case 6:
                                Integer driverCard2 = Tools.tryIntParse(parts[field]);
                                if (driverCard2 != null) settcodrivercard2(driverCard2);
                                break;
                            case 7:
                                Integer timeRelState1 = Tools.tryIntParse(parts[field]);
                                if (timeRelState1 != null) settcotimerelstate1(timeRelState1);
                                break;
                            case 8:
                                Integer timeRelState2 = Tools.tryIntParse(parts[field]);
                                if (timeRelState2 != null) settcotimerelstate2(timeRelState2);
                                break;
                            case 14:
                                settcodriver1id(value);
                                break;
                            case 15:
                                settcodriver2id(value);
                                break;
                        }
                    }
                }

                if (parts[0].contains("FMS4")) {
                }


            }
            // The last piece is the unfinished tail; it is "" when the text ended with '$'.
            fmsRecBufferString = messages[messages.length - 1];
        }
    }
}
