/*
 * Drives a serial text display on a truck: it queues text commands for labels and live values
 * (drum speed, pressure, water, quantity, consistency, water/cement ratio) and hands the byte
 * buffer to the shared IO configuration. checkEvent is the periodic entry point: it runs init
 * once, then picks test, sleep or normal mode, resends static labels through initDisplay, adds
 * values through addMessage and ends with sendData. sendData also pulls received bytes into
 * inData, and readData splits them into display return codes and '#' packets. Much state lives in
 * MainActivity.da, and isSending reads it under that object's lock.
 */
package com.selnerix.utils;

import com.selnerix.ioio.IoioLooper2;
import com.selnerix.ioio.PinMapping;
import com.selnerix.statusandroid.Constant;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class RemoteTruckDisplay {

    /**
     * Sent as the text of a field to blank it, for example when the task hides that field or no
     * task data exists.
     */
    final String EMPTY_STRING="";
    final String COLOR_BLUE = "20"; //blue
    final String COLOR_RED = "55296"; //red
    final String COLOR_GREEN = "512"; //dark green
    final String COLOR_ORANGE="41600";//orange
    /**
     * Upper rpm bound for showing the "+" marker: the marker needs 1 < rpm < 13 and a state where
     * updating applies.
     */
    final Double MIN_MIX_SPEED =13d;
    /**
     * If more than this many received bytes hold nothing usable from their start, readData drops
     * them so inData cannot grow without bound.
     */
    final int MAX_RECEIVE_COMMAND_LENGTH =100;
    /**
     * Margin in liters added to the current water to pick the orange warning color, both for the
     * water/cement ratio and for the site water.
     */
    final int WARNING_WATER=15;

    /**
     * Encoding for outgoing commands; initDisplay switches it to UTF-8 once the display reports
     * version 1.1 or higher, and nothing here switches it back.
     */
    Charset charset = StandardCharsets.ISO_8859_1;
    String lastErrorMsg = "";
    /**
     * Epoch start, so toString shows no error until a display return code sets it.
     */
    Tools.MyDate lastErrorDate = new Tools.MyDate(0);
    Tools.MyByteBuffer outData = new Tools.MyByteBuffer(); //to sending
    Tools.MyByteBuffer inData = new Tools.MyByteBuffer(); //from receiving
    HashMap<String, String> lastValues = new HashMap<String, String>();//last value per display path
    /**
     * Running count of bytes read from the serial buffer, reported by toString.
     */
    int totalRec=0;
    String versionStr ="";
    /**
     * Starts at 1.0 and is replaced when a 'V' packet arrives; while below 1.1, escapeText
     * rewrites umlauts and the older label layout is used.
     */
    Tools.Version version = new Tools.Version(1,0);
    double refWater=0;

    /**
     * Until this time shouldSleep returns false; setEnabled moves it forward each time the display
     * is switched on.
     */
    Tools.MyDate dontsleepuntil = new Tools.MyDate(0);
    /**
     * Epoch start means no test is running, since remainTestingSeconds then gives 0.
     */
    Tools.MyDate testUntil = new Tools.MyDate(0);
    /**
     * Epoch start makes initDisplay send labels on its next call, because epoch plus 20 s is
     * already past.
     */
    Tools.MyDate lastInit = new Tools.MyDate(0);
    int testc=0;

    /**
     * Set again by resetInit when a version packet arrives, so checkEvent reruns init.
     */
    boolean doInit = true;

    public void setDontSleepTimeout() {
        // The no-sleep window is 1 minute in debug mode and 10 minutes otherwise.
        if (MainActivity.da.debugMode)
        dontsleepuntil = Tools.MyDate.now().addMinutes(1);  //Debug
        else
        dontsleepuntil = Tools.MyDate.now().addMinutes(10);
    }

    public void startTesting() {
        // Switches the display pin on without saving the setting, so the saved enabled flag stays
        // as it was.
        setEnabled(true, false);
        testUntil =Tools.MyDate.now().addSeconds(30);
        testc=0;
    }
    public void stopTesting() {
        testUntil = new Tools.MyDate(0);
    }
    public double remainTestingSeconds() {
        // Span from now to testUntil; once testUntil is past it is negative and is clamped to 0,
        // so isTesting becomes false.
        Tools.MyTimeSpan ts =  new Tools.MyTimeSpan(Tools.MyDate.now(), testUntil);
        return Math.max(0, ts.getTotalSeconds());
    }
    private boolean isTesting() {
        return remainTestingSeconds()>0;
    }

    private boolean isSending() {
        MainActivity.da.l.lock();
        try {
            // No pending buffer means nothing is being sent, so checkEvent may queue new commands.
            if (MainActivity.da.newInData ==null || MainActivity.da.newInData.ser1Data ==null) return false;
            // A positive pointer in the buffer last handed over is treated as output still in
            // progress, and checkEvent skips the cycle.
            return MainActivity.da.newInData.ser1Data.getPointer() > 0;
        } catch (Exception ex) {
            Tools.handleException(ex);
            // On error it reports busy, so checkEvent waits instead of stacking more output.
            return true;
        } finally {
            MainActivity.da.l.unlock();
        }
    }

    public boolean shouldSleep() {
        // Test mode and the no-sleep window both keep the display awake, whatever the task state.
        if (isTesting()) return false;
        if (dontsleepuntil.afterNow()) return false;
        Tools.ServerTask actTask = MainActivity.da.getActTask();
        // Without a task or without its water/cement data the display sleeps.
        if (actTask==null || !actTask.hasWcJson())
            return true;// remain waiting
        // With task data the display sleeps only while the vehicle state is vsDrive.
        return (MainActivity.da.curStateEnum == Constant.CurState.vsDrive);
    }


    private void init() {
        setEnabled(MainActivity.da.mainSettings.gprof.remoteDisplayEnabled, false);
    }

    public void checkEvent() {
        try {
            // The first call only applies the saved enabled flag and returns; values start on the
            // next call.
            if (doInit) {
                doInit=false;
                init();
                return;

            }
            // The IO layer still holds bytes from the last sendData, so nothing new is queued this
            // cycle.
            if (isSending()) return; //idle here
            // Test mode runs even when the display is disabled; it wakes the display and fills
            // every value field with counter numbers.
            if (isTesting()) {
                setSleep(false);
                addTestPackets();
                sendData();
                return;
            }
            if (!isEnabled()) return; //idle here
            Tools.ServerTask actTask = MainActivity.da.getActTask();
            if (shouldSleep()) {
                // Sends "sleep=1" and blanks the value fields; that command also clears the
                // lastValues cache in addMessage.
                setSleep(true);
                sendData();
                return;
            }
            setSleep(false);
            // When labels were just queued it returns without sending; they stay in outData
            // together with "sleep=0" and go out with the next call's values.
            if (initDisplay())
                return;

            double pressure = MainActivity.da.getConsistency1Bar();
            // A negative reading blanks the field instead of showing a number.
            if (pressure>=0)
                addMessage("pres", Tools.formatDoubleDecCF(pressure,0));
            else
                addMessage("pres", EMPTY_STRING);

            double rpm = MainActivity.da.drumSpeed.getAvarage_min();

            // Remaining mixing fraction scaled to a whole percent, for example 0.456 gives 46.
            addMessage("drum.val="+Math.round(100d*MainActivity.da.water.getRemainMixingPercent()));
            addMessage("sleepvar.val=300");

            // The display shows the drum speed as a magnitude, without its sign.
            addMessage("speed", Tools.formatDoubleDecCF(Math.abs(rpm),0));
            addMessage("watc", Tools.formatDoubleDecCF(MainActivity.da.water.getWaterMeterLiter(),0));

            // Updating is offered only with a task, when it goes to the project and the state is
            // vsDriveEnd, or during vsload or vsloadend.
            boolean canUpdate = (actTask != null && (
                    (actTask.toProject() && MainActivity.da.curStateEnum == Constant.CurState.vsDriveEnd) ||
                            MainActivity.da.curLongstateEnum == Constant.VehLongState.vsload ||
                            MainActivity.da.curLongstateEnum == Constant.VehLongState.vsloadend
            ));

            if (canUpdate && rpm>1 && rpm<MIN_MIX_SPEED) {
                addMessage("upd", "+");
            } else addMessage("upd", EMPTY_STRING);

            if (actTask!=null && actTask.hasWcJson()) {

                double estWater = MainActivity.da.water.waterAi.getAllWaters().estimateInside();
                double prodqty = actTask.getProductQty();
                double prodSpec = actTask.getWaterSpec();
                double waterMax = actTask.getWaterMax();
                // Holds the same value as prodqty; prodRemain below is derived from it.
                double prodActual = actTask.getProductQty();
                double actwater = MainActivity.da.water.getCalcConcInclEstimated();
                double extraQty = Math.max(0,actTask.getExtraQty());
                double discQty = MainActivity.da.getDiscQty();
                double prodRemain=0;
                // Quantity already discharged beyond the extra quantity is taken off the product,
                // for example product 8, extra 1, discharged 3 gives 8 - (3 - 1) = 6; discharged
                // 0.5 uses nothing and leaves 8.
                if (prodActual>0) {
                    double extraUsed = Math.max(0,discQty-extraQty);
                    prodRemain = prodActual-extraUsed;
                }
                double wcMax = actTask.getWcMax();
                double wcValActual = actTask.getCurWC(estWater);
                // Ratio the task would reach with WARNING_WATER more liters, used for the orange
                // color.
                double wcValMaxIfAdd = actTask.getCurWC(estWater+WARNING_WATER);
                double wcSpec = actTask.getWcSet();
                Constant.ConsistenceType constype = actTask.getConsistenceType();
                // Consistency from the task for the estimated water, scaled by the type's display
                // factor; the matching unit goes into t38 below.
                double cons = constype.displayFactor*actTask.getCons(estWater);
                String cycleName = actTask.getConsText();
                // Red when the ratio is already over its maximum, orange when 15 more liters would
                // push it over, blue otherwise.
                if (wcValActual>wcMax) {
                    addMessage("wc.pco=" + COLOR_RED);
                } else if (wcValMaxIfAdd > wcMax) {
                    addMessage("wc.pco=" + COLOR_ORANGE);
                } else {
                    addMessage("wc.pco=" + COLOR_BLUE);
                }
                // Same rule for water: with max 100, 90 liters gives 105 > 100 and so orange,
                // while 101 liters is red.
                if (actwater > waterMax) {
                    addMessage("wat.pco=" + COLOR_RED);
                } else if ((actwater+WARNING_WATER) > waterMax) {
                    addMessage("wat.pco=" + COLOR_ORANGE);
                } else {
                    addMessage("wat.pco=" + COLOR_BLUE);
                }

                if (Tools.isEmpty(cycleName) || actTask.hideDisplayField(Constant.HideDisplayField.ConsistencyText)) {
                    addMessage("conscl", EMPTY_STRING);
                } else {
                    addMessage("conscl", cycleName);
                }

                if (actTask.hideDisplayField(Constant.HideDisplayField.Quantity)) {
                    addMessage("qty", EMPTY_STRING);
                    addMessage("qtydt", EMPTY_STRING);
                } else {
                    // Remaining quantity cannot drop below 0 on the display, even when more was
                    // discharged than the product quantity.
                    addMessage("qty", Tools.formatDoubleDecCF(Math.max(0,prodRemain),1));
                    addMessage("qtydt", Tools.formatDoubleDecCF(prodqty,1));
                }

                // A consistency of zero or less is shown as blank, not as a number.
                if (cons<=0 || actTask.hideDisplayField(Constant.HideDisplayField.ConsistencyValue)){
                    addMessage("cons", EMPTY_STRING);
                    addMessage("t38", EMPTY_STRING);
                } else {
                    addMessage("cons", Tools.formatDoubleDecCF(cons,0));
                    addMessage("t38", escapeText(constype.unit));
                }

                if (waterMax<0 || actTask.hideDisplayField(Constant.HideDisplayField.MaxSitewater)) {
                    addMessage("watm", EMPTY_STRING);
                } else {
                    addMessage("watm", Tools.formatDoubleDecCF(waterMax,0));
                }
                if (actTask.hideDisplayField(Constant.HideDisplayField.ActSitewater)) {
                    addMessage("wat", EMPTY_STRING);
                } else {
                    addMessage("wat", Tools.formatDoubleDecCF(actwater,0));
                }
                if (wcValActual<0 || actTask.hideDisplayField(Constant.HideDisplayField.ActWC)) {
                    addMessage("wc", EMPTY_STRING);
                } else {
                    addMessage("wc", Tools.formatDoubleDecCF(wcValActual, 2));
                }
                if (wcSpec<0 || actTask.hideDisplayField(Constant.HideDisplayField.SpecWC)) {
                    addMessage("wcsoll", EMPTY_STRING);
                } else {
                    addMessage("wcsoll", Tools.formatDoubleDecCF(wcSpec, 2));
                }
            } else {
                addMessage("qty", EMPTY_STRING);
                addMessage("qtydt", EMPTY_STRING);
                addMessage("cons", EMPTY_STRING);
                addMessage("watm", EMPTY_STRING);
                addMessage("wat", EMPTY_STRING);
                addMessage("wc", EMPTY_STRING);
                addMessage("wcsoll", EMPTY_STRING);
                addMessage("t38", EMPTY_STRING);
            }
            // Sends everything queued in this cycle and reads any display replies.
            sendData();
        } catch (Exception ex) {
            Tools.handleException(ex);
        }
    }
    /**
     * Sends blank text instead of the label when hide is set, so a hidden field also loses its
     * label.
     */
    private void addMessageCheckVisible(String path, String txt, boolean hide) {
        if (hide)
            addMessage(path, EMPTY_STRING);
        else
            addMessage(path, txt);
    }

    /**
     * Also resets lastInit, so the next initDisplay sends every label at once instead of waiting
     * out 20 seconds.
     */
    public void resetInit() {
        doInit=true;
        lastInit = new Tools.MyDate(0);
    }

    /**
     * Returns true when it has just queued labels, or when an exception stopped it, and false
     * inside the 20 s window, so checkEvent then goes on to the values; once 20 s have passed,
     * labels are sent again.
     */
    public boolean initDisplay() {
        try {
            Tools.MyDate actTime = Tools.MyDate.now();
            // Within 20 s of the last label send it returns lastInit.getTime() <= 0, which is
            // false for any real time.
            if (lastInit.addSeconds(20).afterNow()) return lastInit.getTime()<=0; //init at most every 20 seconds

            Tools.ServerTask actTask = MainActivity.da.getActTask();

            // Must run before the labels are escaped and encoded, since escapeText and addMessage
            // both depend on the version.
            if (version.isHigherOrEqual(1,1)) {
                charset = StandardCharsets.UTF_8; //from display version 1.1 on UTF-8 is used
            }

            // Every label is hidden when there is a task and that task hides the matching field;
            // without a task all labels are shown.
            addMessageCheckVisible("t30", escapeText(MainActivity.mainActivity.getString(R.string.qtytickettruck)), (actTask != null && actTask.hideDisplayField(Constant.HideDisplayField.Quantity)));

            if (version.isHigherOrEqual(1, 1)) {
               // Newer display versions are sent a page command before the labels.
               addMessage("page 1");
            }
            addMessageCheckVisible("t30", escapeText(MainActivity.mainActivity.getString(R.string.qtytickettruck)), (actTask != null && actTask.hideDisplayField(Constant.HideDisplayField.Quantity)));

            addMessageCheckVisible("t32", escapeText("m3"), (actTask != null && actTask.hideDisplayField(Constant.HideDisplayField.Quantity)));

            addMessageCheckVisible("t51", escapeText(MainActivity.mainActivity.getString(R.string.watermeter)), (actTask != null && actTask.hideDisplayField(Constant.HideDisplayField.Watermeter)));
            addMessageCheckVisible("t52", escapeText(MainActivity.mainActivity.getString(R.string.liter)), (actTask != null && actTask.hideDisplayField(Constant.HideDisplayField.Watermeter)));

            addMessageCheckVisible("t53", escapeText(MainActivity.mainActivity.getString(R.string.speed)), (actTask != null && actTask.hideDisplayField(Constant.HideDisplayField.Drumspeed)));
            addMessageCheckVisible("t54", escapeText(MainActivity.mainActivity.getString(R.string.rpm)), (actTask != null && actTask.hideDisplayField(Constant.HideDisplayField.Drumspeed)));

            addMessageCheckVisible("t55", escapeText(MainActivity.mainActivity.getString(R.string.pressure)), (actTask != null && actTask.hideDisplayField(Constant.HideDisplayField.OilPressure)));
            addMessageCheckVisible("t56", escapeText(MainActivity.mainActivity.getString(R.string.bar)), (actTask != null && actTask.hideDisplayField(Constant.HideDisplayField.OilPressure)));


            addMessageCheckVisible("t33", escapeText(MainActivity.mainActivity.getString(R.string.maxsitewater)), (actTask != null && actTask.hideDisplayField(Constant.HideDisplayField.MaxSitewater)));
            addMessageCheckVisible("t34", escapeText(MainActivity.mainActivity.getString(R.string.liter)), (actTask != null && actTask.hideDisplayField(Constant.HideDisplayField.MaxSitewater)));
            addMessageCheckVisible("t35", escapeText(MainActivity.mainActivity.getString(R.string.sitewater)), (actTask != null && actTask.hideDisplayField(Constant.HideDisplayField.ActSitewater)));
            addMessageCheckVisible("t36", escapeText(MainActivity.mainActivity.getString(R.string.liter)), (actTask != null && actTask.hideDisplayField(Constant.HideDisplayField.ActSitewater)));

            addMessageCheckVisible("t37", escapeText(MainActivity.mainActivity.getString(R.string.viscosity)), (actTask != null && actTask.hideDisplayField(Constant.HideDisplayField.Consistency)));
            addMessageCheckVisible("t38", escapeText("cm"), (actTask != null && actTask.hideDisplayField(Constant.HideDisplayField.Consistency)));

            if (version.isHigherOrEqual(1, 1)) {
                // From version 1.1 the ratio title and its spec/actual hint share t40; older
                // displays get them split over t39 and t40.
                addMessageCheckVisible("t40", escapeText(MainActivity.mainActivity.getString(R.string.watercementshort)) + " (" + escapeText(MainActivity.mainActivity.getString(R.string.specact)) +")", (actTask != null && actTask.hideDisplayField(Constant.HideDisplayField.WC)));
            } else {
                addMessageCheckVisible("t39", escapeText(MainActivity.mainActivity.getString(R.string.watercementshort)), (actTask != null && actTask.hideDisplayField(Constant.HideDisplayField.WC)));
                addMessageCheckVisible("t40", "(" + escapeText(MainActivity.mainActivity.getString(R.string.specact)) + ")", (actTask != null && actTask.hideDisplayField(Constant.HideDisplayField.WC)));
            }
            // Set only after all labels were queued; after an exception lastInit stays as it was,
            // so labels are tried again on the next call.
            lastInit = actTime;

        } catch (Exception ex) {
            Tools.handleException(ex);

        }
        return true;
    }

    private String escapeText(String txt) throws Exception {
        // Older displays get German umlauts as two-letter forms, for example "ä" becomes "ae"; a
        // null text would throw here.
        if (version.isHigherOrEqual(1, 1)) return txt; //UTF-8 capable display, no escaping
        // This whole word is swapped for a shorter one before the letter rules are applied.
        if (txt.equals("Wasserzähler")) return "Wasseruhr";
        txt = txt.replace("ä", "ae");
        txt = txt.replace("ö", "oe");
        txt = txt.replace("ü", "ue");
        txt = txt.replace("Ä", "Ae");
        txt = txt.replace("Ö", "Oe");
        txt = txt.replace("Ü", "Ue");
        return txt;

    }

    public boolean isAvailable() {
        // The display needs a pin mapping for RemoteDisplay and a water counter of type ai; either
        // missing means it is unavailable.
        PinMapping.PinOK pinok = MainActivity.da.oksTotal1.get(PinMapping.IODiFun.RemoteDisplay);
        if (pinok==null) return false;
        if (MainActivity.da.water.getSettings().type != Constant.WatercounterType.ai) return false;
        return  pinok.isAvailable();
    }

    public boolean isEnabled() {
        if (!isAvailable()) return false; //always false when not available
        // Reads the mapped pin state; setEnabled changes that state through setIoioPinState.
        return MainActivity.da.oksTotal1.get(PinMapping.IODiFun.RemoteDisplay).state;
    }

    private String[] getAllLabels() {
        // Value fields that are blanked when sleeping and filled with numbers in test mode; the
        // labels set by initDisplay are not part of it.
        return new String[] { "watc", "speed", "pres", "wcsoll", "wc", "qtydt", "qty", "watm", "wat", "cons" };

    }

    private void addTestPackets() {
        addMessage("page 1");
        String[] labels = getAllLabels();
        for (String path : labels) {
            // Each test frame writes ten increasing numbers, for example 0 to 9, then 10 to 19, so
            // changes show on the screen.
            addMessage(path, ""+(testc++));
        }
        // Checked after the frame, so the counter can pass 900 by up to ten before it restarts at
        // 0.
        if (testc>900) testc=0;
    }

    private void setEmpty() {
        String[] labels = getAllLabels();
        for (String path : labels) {
            addMessage(path, EMPTY_STRING);
        }
    }

    private void setSleep(boolean dosleep) {
        addMessage("sleep=" + (dosleep ? "1": "0"));
        if (dosleep)
            setEmpty();
    }


    public boolean setEnabled(boolean setEnabled, boolean alsoSave) {
        // Unavailable hardware leaves settings and pin untouched and returns false.
        if (!isAvailable()) return false; //always false when not available
        if (setEnabled) setDontSleepTimeout();
        // Saved only when asked and when the stored flag differs, so repeated calls do not rewrite
        // the settings.
        if (alsoSave && MainActivity.da.mainSettings.gprof.remoteDisplayEnabled != setEnabled) {
            MainActivity.da.mainSettings.gprof.remoteDisplayEnabled = setEnabled;
            MainActivity.da.mainSettings.saveSettings();
        }
        return MainActivity.da.setIoioPinState(PinMapping.IODiFun.RemoteDisplay, setEnabled);
    }

    private void addMessage(String txtPath, String msg) {
        // Builds a text assignment, for example path "qty" and "12.5" give qty.txt="12.5".
        addMessage(txtPath + ".txt" + "=\"" + msg + "\"");

    }


    private void addMessage(String txtfull) {
        // Commands without '=', such as "page 1", are sent but never enter lastValues.
        int equals = txtfull.indexOf("=");
        if (equals>0 && equals<=txtfull.length()) {
            String path = txtfull.substring(0, equals);
            String val = txtfull.substring(equals+1);
            // Sleeping clears the cache, so it holds only values sent since the display last woke.
            if (path.equals("sleep") && val.equals("1"))
                lastValues.clear();
            if (lastValues.containsKey(path)) {
                val.equals(lastValues.get(path));
            }
            // The value is stored with its quotes under the full path, for example "qty.txt" maps
            // to "\"12.5\"".
            lastValues.put(path, val);
        }
        // Encoded with the current charset, so the version must be known before text is queued.
        outData.addData(txtfull.getBytes(charset));
        // Three 0xff bytes end each command, so every addMessage call makes one complete command.
        outData.addData(new byte[] {(byte)0xff,(byte)0xff,(byte)0xff}); //Nextion command terminator
    }

    private void sendData() {
        Constant.MyBufferName buf = Constant.MyBufferName.getTypeValue("ioser1");
        // Turns on receiving for the "ioser1" buffer before reading, so replies from the display
        // are gathered.
        MainActivity.da.serbufs.get(buf).activateReceiver(Tools.SerialState.receiveLocal);//ReceivedAnytime from Device
        try {
            byte[] inRead = MainActivity.da.serbufs.get(buf).getInData(true, 1000);
            totalRec+=inRead.length;
            // New bytes go after any partial packet that readData put back last time.
            inData.addData(inRead);
            readData();
        } catch (Exception ex) {
            Tools.handleException(ex);
        }
        IoioLooper2.IoInData newdata = new IoioLooper2.IoInData();
        // The queued commands are handed over as serial output; isSending watches this buffer
        // until it drains.
        newdata.ser1Data =outData; //last outData
        // Baud is set before the new IO config is applied.
        MainActivity.da.serbufs.get(buf).setBaud(9600);//set the right baud
        MainActivity.mainActivity.setNewIOIOConfig(newdata, true);
        // A fresh buffer so later addMessage calls do not change the one just handed over.
        outData = new Tools.MyByteBuffer(); //new Empty Buffer
    }

    private void readData() {
        try {
            // All buffered input is taken out and any bytes left over are put back at the end.
            byte[] allBytes = inData.getData(true);
            int offset = 0;

            for (int i = 0; i < allBytes.length; i++) {
                // Three 0xff bytes end a display reply; its length counts from offset through the
                // last 0xff, for example 0x01 ff ff ff gives length 4.
                if ((i+2)<allBytes.length)
                    if (allBytes[i]==(byte)0xff && allBytes[i+1]==(byte)0xff && allBytes[i+2]==(byte)0xff) {
                        handleNextionReturnMsg(allBytes, offset, i+2-offset+1);
                        // Moves i to the last 0xff so offset points past the reply.
                        i += 2;
                        offset = i+1;
                    }
                if (allBytes[i]==(byte)0x23) { //#
                    // handlePacket starts after the '#' and returns how many bytes it used, so i
                    // jumps past the packet; a packet not yet complete is kept from its '#'.
                    int ret = handlePacket(allBytes, i+1);
                    if (ret==0) {
                        // A packet that is not complete is kept from its '#' so it can be parsed
                        // again once more bytes arrive.
                        offset = i;
                        break;
                    }
                    i += ret;
                    offset = i+1;
                }
            }
            // Nothing consumed and over 100 bytes held: all of it is dropped instead of kept.
            if (offset==0 && allBytes.length>MAX_RECEIVE_COMMAND_LENGTH) {
                allBytes = new byte[0]; //discard everything when nothing could be handled
            }
            // Puts back the unconsumed tail from offset; when every byte was used this adds
            // nothing.
            inData.addData(allBytes, offset, allBytes.length-offset);
        } catch (Exception ex) {
            Tools.handleException(ex);
        }
    }

    private void handleNextionReturnMsg(byte[] msg, int offset, int len) {
        // A four-byte reply is one code plus its end marker; codes that map to blank text leave
        // the last error unchanged.
        if (len==4) {
            String errorMsg = getNextionErrorMsg(msg[offset]);
            if (errorMsg.length()>0) {
                lastErrorMsg = errorMsg;
                lastErrorDate = Tools.MyDate.now();
            }
        }
        // A six-byte reply starting with three zero bytes clears the value cache.
        if (len==6 && msg[offset]==0 && msg[offset+1]==0 && msg[offset+2]==0)
            lastValues.clear();

    }

    private String getNextionErrorMsg(byte code) { //Nextion return codes
        // Codes mapped to blank text count as no error; codes not listed are reported as "Unknown:
        // " plus their hex value.
        switch (code) {
            case 0: return "Invalid Instruction";
            case 1: return EMPTY_STRING; // Instruction Successful
            case 2: return "Invalid Component ID";
            case 3: return "Invalid Page ID";
            case 4: return "Invalid Picture ID";
            case 5: return "Invalid Font ID";
            case 6: return "Invalid File Operation";
            case 9: return "Invalid CRC";

            case 0x11: return "Invalid Baud rate Setting";
            case 0x12: return "Invalid Waveform ID or Channel #";
            case 0x1A: return "Invalid Variable name or attribute";
            case 0x1B: return "Invalid Variable Operation";
            case 0x1C: return "Assignment failed to assign";
            case 0x1D: return "EEPROM Operation failed";
            case 0x1E: return "Invalid Quantity of Parameters";
            case 0x1F: return "IO Operation failed";
            case 0x20: return "Escape Character Invalid";
            case (byte)0x86: case (byte)0x87: case (byte)0x88: case (byte)0x89: return EMPTY_STRING;
            case (byte)0xFE: return EMPTY_STRING;
            case (byte)0xFD: return EMPTY_STRING;
            case (byte)0x23: return "Variable name too long";
        }
        return "Unknown: " + Tools.bytesToHex(new byte[]{code});
    }

    /**
     * A packet only matches when its bytes are all present; 0 is returned while they are not.
     * An unknown packet returns 1, so the '#' and the byte after it are skipped.
     */
    private int handlePacket(byte[] msg, int offset) { //returns the consumed length
        try {
            // 'R' needs one byte after it and 'V' needs four; fewer means wait, so 0 is returned.
            if (msg.length<=offset || (msg[offset]==(byte)0x52 && msg.length<=offset+1) || (msg[offset]==(byte)0x56 && msg.length<=offset+4))
                return 0; //not complete yet
            if (msg[offset] == (byte)0x52 && msg.length>offset+1) { //R -> Reset Wm
                // Only a zero byte after 'R' resets the water meter, but both bytes are consumed
                // either way.
                if (msg[offset+1]==0) {
                    MainActivity.da.water.resetWaterMeterLiter();
                }
                return 2; //Length
            }
            if (msg[offset] == (byte)0x56 && msg.length>offset+4) { //V -> Version
                // Takes the four bytes after 'V' as text in the platform default charset; the
                // first character is dropped before it is parsed as a version.
                versionStr = new String(msg, offset+1, 4); //4 bytes
                version = new Tools.Version(versionStr.substring(1));
                // A new version brings re-init, so labels and charset follow the new version.
                resetInit();
                return 5; //Length
            }
        } catch (Exception ex) {
            Tools.handleException(ex);
        }
        return 1; //nothing found
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // An error is shown only for 5 minutes after it was recorded.
        if (lastErrorDate.addMinutes(5).afterNow() && lastErrorMsg.length()>0)
            sb.append("LastErrorMsg=" + lastErrorMsg + "; LastErrorDate="+lastErrorDate.toString() + "; ");
        sb.append("version=" + version + "; ");
        sb.append("totalrec:"+ totalRec+"; ");
        // Lists every cached path and value, so the output shows what the display was last sent.
        for (Map.Entry<String,String> entry :lastValues.entrySet()) {
            sb.append(entry.getKey()+"="+entry.getValue() + "; ");
        }



        return sb.toString();
    }
}
