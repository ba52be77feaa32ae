/*
 * Drives one IOIO board through the IOIO library's looper callbacks. setup opens digital inputs,
 * analog inputs, digital outputs and four UARTs from the pin map in MainActivity.da, then starts
 * the CustIOIO command state machine in Start. Each loop pass applies new settings from
 * MainActivity.da.newInData to inD, samples pins, moves serial and K-line bytes, and issues one
 * CustIOIO command for CAN setup, polling or tachograph download. Results go into outD, which is
 * copied into a UIUpdate, posted and replaced by a fresh instance. Shared state in MainActivity.da
 * is only touched while holding MainActivity.da.l.
 */
package com.selnerix.ioio;

import android.util.Base64;
import android.util.SparseIntArray;

import com.selnerix.dialog.DialogDebug;
import com.selnerix.statusandroid.Constant;
import com.selnerix.statusandroid.Fms;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;
import com.selnerix.threading.UIUpdate;

import ioio.lib.api.AnalogInput;
import ioio.lib.api.DigitalInput;
import ioio.lib.api.DigitalOutput;
import ioio.lib.api.IOIO;
import ioio.lib.api.Uart;
import ioio.lib.api.exception.ConnectionLostException;
import ioio.lib.util.BaseIOIOLooper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Extends BaseIOIOLooper, so the library calls setup once per connection, then loop repeatedly,
 * then disconnected when the link drops; ioio_ is the board handle supplied by the base class.
 */
public class IoioLooper2 extends BaseIOIOLooper {


    /**
     * Counts K-line send events. Once hasEverReached reports true, loop leaves the direct sending
     * path and switches to the throttled path with its 10 second and slowDown intervals.
     */
    private CustIOIO.ImpulseChecker klineMsgLimit = new CustIOIO.ImpulseChecker(1*60*1000L,40,false); //max 40 messages in 60sek
    /**
     * True while the next limit warning may go out. loop clears it after logging and mailing the
     * warning, and sets it again only when more than 24 hours have passed and the local hour is 13
     * to 17.
     */
    private boolean klineLimitFirstReached=true;
    /**
     * Wall-clock milliseconds when the last limit warning was sent; the 24 hour re-arm check in
     * loop measures from here.
     */
    private long lastKlineLimitWarningSent=0;

    /**
     * Replaced by a fresh instance in setup, so each new connection starts with its own command
     * state, versions and counters.
     */
    private CustIOIO cioio = new CustIOIO();


    /**
     * Two general serial ports, the UART carrying commands to and answers from CustIOIO, and the
     * K-line receiver; each baud rate comes from inD, apart from the CustIOIO link, which uses a
     * fixed constant.
     */
    private Uart uartcon1, uartcon2, cioioCon,kline;

    /**
     * Streams of the UARTs above. loop fetches them again whenever a UART is reopened, because the
     * streams of a closed UART no longer deliver data.
     */
    private InputStream rx1Stream,rx2Stream,rxkline;
    private OutputStream tx1Stream, tx2Stream;

    public boolean toSend = false;

    /**
     * Collects K-line bytes across loop passes until a packet is judged complete. kBufPoint is
     * both the fill level and the next write index, and it returns to 0 after each decode or when
     * the next chunk would reach the array end.
     */
    private byte[] kBuf = new byte[4096];
    private int kBufPoint = 0;
    /**
     * lastRecKLine marks the newest K-line bytes and firstRecKLine the moment bytes entered an
     * empty buffer; loop decodes after 250 ms of silence or 2000 ms after the first byte,
     * whichever comes first.
     */
    private Tools.MyDate lastRecKLine = new Tools.MyDate();
    private Tools.MyDate firstRecKLine = new Tools.MyDate();

    private Tools.MyDate lastLedChange = new Tools.MyDate();
    /**
     * Time of the last K-line message sent on the throttled path; gates the 10 second and slowDown
     * based intervals.
     */
    private long kLineLastSended = 0;
    /**
     * Time of the last logged K-line decode error, so such errors reach the log at most once a
     * minute.
     */
    private long kLineLastLogged = 0;

    int period = 1000;

    int oldImpCount = 0;

    float v1pure = 0.0f;

    public long actPulseDateTime = -1;
    /**
     * Time of the last K-line packet that decoded without error; outD.klineActive stays true for
     * 10 seconds after it.
     */
    public long lastOkKLine = 0;
    boolean outpin = false;



    /**
     * Pin numbers read from the pin map in setup. Each handle array below is sized from its pin
     * list and filled by index, so ok[i] belongs to okInputPins[i], adc[i] to adcInputPins[i] and
     * out[i] to outPins[i].
     */
    private int[] okInputPins;
    private int[] adcInputPins;
    private int[] outPins;
    private DigitalInput[] ok;
    private AnalogInput[] adc;
    private DigitalOutput[] out;

    /**
     * IOIO pin currently set up as the discharge input. It starts at -1, so the first detection in
     * loop does not schedule DisableOldDischarge, because that needs a pin number of 0 or more.
     */
    private int dischargePin = -1;
    /**
     * Previous state of each digital input, indexed like ok; the pulse discharge modes compare
     * against it to spot edges.
     */
    private boolean oldDisch[];
    /**
     * Edge value sent with SetPulsesConfEdge: loop sets it to 1 when the mapped discharge pin uses
     * PULL_UP mode and to 0 otherwise.
     */
    private int dischargeEdge=1; //small default => 1=pull up

    /**
     * Discharge pin that was in place before the latest change; the DisableOldDischarge state
     * switches its pulse state off before the new pin is configured.
     */
    private int oldDischargePin=-1;



    /**
     * inD holds the settings currently applied to the board. outD collects one loop pass's results
     * and is replaced after each post.
     */
    public IoInData inD = new IoInData();
    public IoOutData outD = new IoOutData();


    /**
     * Settings passed from the app to the looper. A null field means no change, so merge only
     * copies non-null values.
     */
    public static class IoInData{
        public Tools.MyByteBuffer ser1Data = new Tools.MyByteBuffer();
        public Tools.MyByteBuffer ser2Data = new Tools.MyByteBuffer();
        public Integer ser1Baud = null;
        public Integer ser2Baud = null;

        public PinMapping.PinOKArray oks = new PinMapping.PinOKArray();

        public Boolean canReceiveOnly=null;
        public Boolean doReset=null;
        public Constant.DisType dischargeType= null;
        public Boolean getEveryTimeLog = null;

        public Boolean testIOBox=null;

        public Constant.TachoType tachoType=null;

        /**
         * Overlays in onto this and returns this for chaining; a null argument leaves everything
         * unchanged. Scalar settings are replaced, pending serial bytes are added to the existing
         * buffer, and pin states go through PinOKArray.merge.
         */
        public IoInData merge(IoInData in){
            if(in==null) return this;



            // Pin states are merged only when both sides hold an array, so a null array on either
            // side is skipped rather than dereferenced.
            if(in.oks!=null && this.oks!=null){
                this.oks.merge(in.oks);
            }

            if(in.dischargeType  != null) this.dischargeType=in.dischargeType;

            if(in.canReceiveOnly !=null) this.canReceiveOnly= in.canReceiveOnly;
            if(in.doReset!=null) this.doReset= in.doReset;

            if(in.getEveryTimeLog!=null) this.getEveryTimeLog = in.getEveryTimeLog;

            if(in.testIOBox!=null) this.testIOBox = in.testIOBox;

            // Outgoing serial bytes are added to the pending buffer rather than replacing it, so
            // bytes queued by several updates before loop sends them stay together; empty buffers
            // are skipped.
            if(in.ser1Data != null && in.ser1Data.getData().length > 0){
               this.ser1Data.addData(in.ser1Data.getData());
            }
            if(in.ser2Data != null && in.ser2Data.getData().length > 0){
                this.ser2Data.addData(in.ser2Data.getData());
            }

            if(in.ser1Baud!=null) this.ser1Baud=in.ser1Baud;
            if(in.ser2Baud!=null) this.ser2Baud=in.ser2Baud;

           // The tacho type is resolved again from its id through getTypeValue, so this object
           // stores the value returned by that lookup rather than the reference held by in.
           if(in.tachoType!=null) this.tachoType=Constant.TachoType.getTypeValue(in.tachoType.id);

            return this;
        }
    }


    /**
     * State shared between this looper and the rest of the app as MainActivity.da.sharedIOInfo,
     * read and written only while MainActivity.da.l is held.
     */
    public static class IoShared{
        public String canBuffDebug = null;
        public String ioioErrorBytes = null;
        public String squarellRec =null;
        public Fms.FmsData fmsD = new Fms.FmsData();

        /**
         * Wall-clock time of the latest loop pass that reached the shared block, written each pass
         * after the I/O work.
         */
        public Long lastIOLoop=null;

        /**
         * K-line decoder holding the last accepted packet; loop compares each new packet against
         * it through shouldSend and then refreshes it. setup replaces it on every connection.
         */
        public KlineDecoder kkline = new KlineDecoder();

        /**
         * Last absolute impulse counter per pin, as reported by the impulse manager;
         * setCounterState writes it, adding 1000 to the key for custom ids. The second map holds
         * the reverse counters.
         */
        public android.util.SparseIntArray lastImpulseState = new SparseIntArray();
        public android.util.SparseIntArray lastImpulseStateReverse = new SparseIntArray();

        public MainActivity.TachoMessage tachomsg;

        /**
         * Set by disconnected when a download had already produced infos; loop then tries to
         * restart with the next file once the board is back in Loop.
         */
        public boolean tachoDownloadBreak=false;
        public File tachofile=null;

        public PinMapping.IODiMap iomap = new PinMapping.IODiMap();

        public Tools.TimeDiff timediff = new Tools.TimeDiff();

        public Fms.LiebherrData liebdata = new Fms.LiebherrData();

        /**
         * Request for a tachograph test frame; loop clears it only after the frame has been sent
         * over an open download CAN.
         */
        public boolean sendTachoTestPacket = false;

        public boolean isAuthentificationMode=false;

        public int tachoRecCount = 0;

        public ArrayList<byte[]> tachodownloadInfos=new ArrayList<>();

        public ArrayList<File> tachoSendFilesToServer=new ArrayList<>();

        public int CanSniffMask=0;



    }

    /**
     * One loop pass's results. loop fills a fresh instance each pass and copies it into the
     * UIUpdate it posts through merge.
     */
    public static class IoOutData {


        public PinMapping.PinOKArray oks = new PinMapping.PinOKArray();

        /**
         * Byte counts received this pass on serial 1, serial 2 and the K-line, in indexes 0, 1 and
         * 2.
         */
        public int[] sRecPackets = new int[]{0,0,0};
        public Tools.MyByteBuffer ser1Data = new Tools.MyByteBuffer();
        public Tools.MyByteBuffer ser2Data = new Tools.MyByteBuffer();
        public int sRecCans=0;

        public IOIO.State ioioState=null;
        public int countIOIO=0;

        public boolean klineActive=false;
        public boolean canActive=false;
        public boolean isDischarging=false;
        public boolean sendDischarge=false;

        public boolean ioConnOk = false;

        public String ioioDebugInfo="";
        public byte ioioConnState=-1;

        public int totalTimeouts=0;

        public Tools.Version verIOHardware =null;
        public String verBootloader=null,verAppFirm=null,verHardware=null,verLib=null;
        public String ioioAppDate=null;
        public String ioioInfo=null;

        public long pLastIOIOLoop=0;


        /**
         * Copies out into this and returns this; a null argument changes nothing. Receive counters
         * and timeouts are added up, flags and connection state are overwritten, strings and
         * versions only when non-null, and serial bytes are appended.
         */
        public IoOutData merge(IoOutData out){
            if(out == null) return this;

            // The loop runs over this array's length and indexes out's array the same way, so
            // out.sRecPackets needs at least as many entries; both are created with three.
            if(out.sRecPackets!=null) {
                for(int i = 0; i< this.sRecPackets.length;i++){
                    this.sRecPackets[i]+=out.sRecPackets[i];
                }
            }

            if(out.oks != null){
                // Pin states are replaced by a clone of out's array rather than merged entry by
                // entry.
                this.oks = out.oks.clone();
            }

            this.countIOIO = out.countIOIO;
            // The enum value is carried over through its name with valueOf, giving the same
            // constant.
            if(out.ioioState!=null) this.ioioState =IOIO.State.valueOf(out.ioioState.toString());

            this.isDischarging=out.isDischarging;
            this.sendDischarge=out.sendDischarge;
            this.ioConnOk = out.ioConnOk;
            this.klineActive = out.klineActive;
            this.canActive=out.canActive;

            if(out.ioioDebugInfo!=null){
              this.ioioDebugInfo=out.ioioDebugInfo;
            }

            ioioConnState=out.ioioConnState;

            this.sRecCans = out.sRecCans;

            if(out.verBootloader!=null) this.verBootloader=out.verBootloader;
            if(out.verAppFirm!=null) this.verAppFirm=out.verAppFirm;
            if(out.verIOHardware !=null) this.verIOHardware = out.verIOHardware.clone();
            if(out.verHardware!=null) this.verHardware=out.verHardware;
            if(out.verLib!=null) this.verLib=out.verLib;
            if(out.ioioAppDate!=null) this.ioioAppDate=out.ioioAppDate;
            if(out.ioioInfo!=null) this.ioioInfo=out.ioioInfo;

            this.pLastIOIOLoop= out.pLastIOIOLoop;

            // Timeouts are summed, while most other counters are overwritten with out's value.
            this.totalTimeouts+=out.totalTimeouts;


            if(out.ser1Data != null && out.ser1Data.getData().length > 0){
                this.ser1Data.addData(out.ser1Data.getData());
            }
            if(out.ser2Data != null && out.ser2Data.getData().length > 0){
                this.ser2Data.addData(out.ser2Data.getData());
            }

            return this;
        }



    }



    /**
     * Set only at the end of setup; if anything threw before that, every loop pass just posts a
     * warning and sleeps for a minute.
     */
    boolean setupsuccessfull = false;

    /**
     * One smoothing filter per analog input, same index as adc; loop creates each on first use.
     */
    private PinMapping.AdcFilter adcFilters[]=null;


    /**
     * Builds the connection in a fixed order: merge default settings, read firmware versions, open
     * and check pins, open the UARTs, then start CustIOIO in Start. An exception in any step after
     * the first locked block lands in the outer catch and leaves setupsuccessfull false;
     * exceptions in the first block are only logged.
     */
    @Override
    public void setup() throws ConnectionLostException, InterruptedException {

        // loop posts through a new UIUpdate each time, so this only makes sure ui is not null
        // before first use.
        if(this.ui==null) ui= new UIUpdate();

        try {

            cioio = new CustIOIO();

            MainActivity.da.l.lock();
            try {
                if (MainActivity.da.defaultInData != null) {
                    inD.merge(MainActivity.da.defaultInData);
                    // Default pin states are also merged into oksTotal1, so that collection starts
                    // from the same defaults as inD.
                    MainActivity.da.oksTotal1.merge(MainActivity.da.defaultInData.oks);
                }
                // Time difference and shared K-line decoder are replaced, so a new connection
                // starts without decoder history from the previous one.
                MainActivity.da.sharedIOInfo.timediff = new Tools.TimeDiff();
                MainActivity.da.sharedIOInfo.kkline = new KlineDecoder();

            } catch (Exception e1) {
                e1.printStackTrace();
                UIUpdate ui = new UIUpdate();
                ui.logString = Tools.getExceptionString(e1);
                ui.post();
            } finally {
                MainActivity.da.l.unlock();
            }

            //HW-Version auslesen!!!!
            outD.verBootloader = ioio_.getImplVersion(IOIO.VersionType.BOOTLOADER_VER);
            // Everything after the first three characters of the firmware version string is parsed
            // as curVersion; a shorter or null string throws and aborts setup. loop later branches
            // on curVersion for impulse reading and tacho test frames.
            outD.verAppFirm = ioio_.getImplVersion(IOIO.VersionType.APP_FIRMWARE_VER);
            cioio.curVersion = new Tools.Version(outD.verAppFirm.substring(3));
            outD.verHardware = ioio_.getImplVersion(IOIO.VersionType.HARDWARE_VER);
            outD.verLib = ioio_.getImplVersion(IOIO.VersionType.IOIOLIB_VER);

            // Tells CustIOIO that the next impulse answer is the first on this connection.
            cioio.firstGetImpulse = true;


            MainActivity.da.l.lock();



            try {
                // Called with its result ignored here; the same call in loop triggers a hard reset
                // whenever it returns true.
                MainActivity.da.sharedIOInfo.iomap.hasChangedRes();


                okInputPins = MainActivity.da.sharedIOInfo.iomap.getDigitalInPins();
                adcInputPins = MainActivity.da.sharedIOInfo.iomap.getADCPins();
                outPins = MainActivity.da.sharedIOInfo.iomap.getDigitalOutPins();

                ok = new DigitalInput[okInputPins.length];
                // Sized like ok so oldDisch[i] tracks the same input as ok[i].
                oldDisch = new boolean[ok.length];

                adc = new AnalogInput[adcInputPins.length];
                adcFilters = new PinMapping.AdcFilter[adc.length];
                out =   new DigitalOutput[outPins.length];

                /**
                 * Doppelte Pins abfangen...
                 */
                SparseIntArray map = new SparseIntArray();
                ArrayList<int[]> pinLists = new ArrayList<>();
                pinLists.add(okInputPins);
                pinLists.add(adcInputPins);
                pinLists.add(outPins);

                // Each pin of all three lists is recorded in map, so a pin listed twice anywhere
                // throws before any pin is opened. For example, a pin present both as digital
                // input and as ADC input hits the check on its second appearance and setup fails
                // with the message below.
                for(int[] pins: pinLists){
                    for(int pin: pins){
                        if(map.get(pin,0)==1){
                            PinMapping.IODigitalInputs doublepin = PinMapping.IODigitalInputs.getValue(pin);
                            throw  new Exception("Pin "+doublepin.ioiopin+"/"+doublepin.toString()+" is double configured, please check your BLT IO-Box Settings!!!");
                        }
                        map.put(pin,1);
                    }
                }



                // One pass up to the longest list opens all three kinds of pin. With 4 digital
                // inputs, 2 ADC inputs and 1 output it runs 4 times, opening ADC pins at i=0 and 1
                // and the output at i=0 only.
                for(int i = 0; i < Math.max(Math.max(ok.length, adc.length), out.length);i++) {

                    if(i < ok.length){
                        // The input mode comes from the pin table entry for that pin, and the pin
                        // is also registered with the impulse manager so loop can later ask for
                        // its counters and state.
                        ok[i] = ioio_.openDigitalInput(okInputPins[i],PinMapping.IODigitalInputs.getValue(okInputPins[i]).mode);
                        cioio.impulsManager.addImp(okInputPins[i]);
                    }
                    if(i < adc.length) adc[i] = ioio_.openAnalogInput(adcInputPins[i]);

                    // Outputs start low; loop then writes each output's state from inD on every
                    // pass.
                    if(i < out.length)  out[i]= ioio_.openDigitalOutput(outPins[i],DigitalOutput.Spec.Mode.NORMAL,false);
                }

            } finally {
                    MainActivity.da.l.unlock();
            }




            // Baud rates are unboxed from inD, so they must have come in with the default
            // settings; a null value throws and setup fails.
            uartcon1 = ioio_.openUart(ConstantIOIO.Pins.s1Rx,ConstantIOIO.Pins.s1Tx,inD.ser1Baud,Uart.Parity.NONE,Uart.StopBits.ONE);
            uartcon2 = ioio_.openUart(ConstantIOIO.Pins.s2Rx,ConstantIOIO.Pins.s2Tx,inD.ser2Baud,Uart.Parity.NONE,Uart.StopBits.ONE);
            cioioCon = ioio_.openUart(ConstantIOIO.Pins.cIOIORx,ConstantIOIO.Pins.cIOIOTx,ConstantIOIO.cIOIOBaud,Uart.Parity.NONE,Uart.StopBits.ONE);
            rx1Stream = uartcon1.getInputStream();
            tx1Stream = uartcon1.getOutputStream();

            rx2Stream = uartcon2.getInputStream();
            tx2Stream = uartcon2.getOutputStream();

            // K-line UART, with the receive pin pulled up. Baud rate and stop bits come from
            // inD.tachoType, which therefore must be set by the defaults.
            kline = ioio_.openUart(new DigitalInput.Spec(ConstantIOIO.Pins.klineRx, DigitalInput.Spec.Mode.PULL_UP), new DigitalOutput.Spec(ConstantIOIO.Pins.klineTx, DigitalOutput.Spec.Mode.NORMAL),
                    inD.tachoType.baudrate, Uart.Parity.NONE, inD.tachoType.stopbits);
            rxkline = kline.getInputStream();

            lastRecKLine.setTime(System.currentTimeMillis());
            lastLedChange.setTime(System.currentTimeMillis());

            // After the command link opens, state is Start and newState Undef, so the first
            // command loop sends is the stats request in the Start case.
            cioio.openConn(cioioCon);
            cioio.newState = ConstantIOIO.CioioCMD.Undef;
            cioio.state = ConstantIOIO.CioioCMD.Start;

            cioio.vehicleWeightId=  Constant.FmsIDs.Vehicle_Weight.identifier;

            // Tells the UI that a board has just connected.
            ui= new UIUpdate();
            ui.ioioNewConnected=true;
            ui.post();
            lastUIUpdate=System.currentTimeMillis();

            setupsuccessfull=true;

        } catch(Exception e){
           Tools.handleException(e);
        }

    }

    UIUpdate ui=null;
    long lastUIUpdate=0;

    int countIOIO=0;

    int maxImps=30000;


    /**
     * One pass: sleep, apply setting changes under the lock, sample inputs and write outputs, move
     * serial and K-line bytes, update shared data under the lock, let CustIOIO process events,
     * issue at most one command, then post the pass's outD. Exceptions are handled inside so the
     * library keeps calling loop.
     */
    @Override
    public void loop() throws ConnectionLostException, InterruptedException {

        try{
            try{
                // The pause shortens to 50 ms while real-time data is enabled, so pins and buses
                // are polled more often; exceptions from sleep are handled and the pass continues.
                int sleepTime = ConstantIOIO.LOOP_SLEEP_MS;

                if(MainActivity.da.realTimeData!=null && MainActivity.da.realTimeData.isEnalbed()){
                    sleepTime=50;
                }

                Thread.sleep(sleepTime);
            }catch(Exception e){
                Tools.handleException(e);
            }

            // Without a successful setup no handles exist, so the pass only warns and waits a
            // minute before returning.
            if(!setupsuccessfull){
                ui = new UIUpdate();
                ui.logString="BLT IO-Box not successfully setup.. check! and restard app";
                ui.post();

                Thread.sleep(1*60*1000);
                return;
            }

            if (cioio.doDisconnect){
                cioio.doDisconnect=false;
            }




            // Counts completed passes for this connection; copied to outD.countIOIO at the end.
            countIOIO++;


            MainActivity.da.l.lock();

            try{
                // A changed pin map cannot be applied to pins already opened, so the board is hard
                // reset; the next connection's setup opens the new pins.
                if( MainActivity.da.sharedIOInfo.iomap.hasChangedRes() ){
                    ioio_.hardReset();
                }


                // A new discharge pin must be configured on the board. If CustIOIO is already past
                // SetPulsesConfState, the state machine is moved back: to DisableOldDischarge when
                // an old pin exists, else straight to SetPulsesConfState. Example: pin 5 changes
                // to pin 7 in Loop, so pin 5 is switched off, then pin 7 is enabled and its edge
                // set. Otherwise the normal sequence reaches SetPulsesConfState later using the
                // new pin.
                if( MainActivity.da.sharedIOInfo.iomap.getIOValue(PinMapping.IODiFun.Discharge) != null && dischargePin != MainActivity.da.sharedIOInfo.iomap.getIOValue(PinMapping.IODiFun.Discharge).ioiopin){
                    if(cioio.state.v > ConstantIOIO.CioioCMD.SetPulsesConfState.v){
                        cioio.state = cioio.newState = ConstantIOIO.CioioCMD.SetPulsesConfState;


                        if(dischargePin>=0){
                            cioio.state = cioio.newState = ConstantIOIO.CioioCMD.DisableOldDischarge;
                            oldDischargePin = dischargePin;
                        }
                    }
                    dischargePin = MainActivity.da.sharedIOInfo.iomap.getIOValue(PinMapping.IODiFun.Discharge).ioiopin;

                    // The edge follows the pin mode: 1 for PULL_UP, 0 for any other mode.
                    if(MainActivity.da.sharedIOInfo.iomap.getIOValue(PinMapping.IODiFun.Discharge).mode != DigitalInput.Spec.Mode.PULL_UP)
                        dischargeEdge=0;
                    else{
                        dischargeEdge=1;
                    }
                }


                // New settings are compared with the current inD before merging, because the merge
                // overwrites the values the comparisons need; the settings are then cleared so
                // each delivery is applied once.
                if (MainActivity.da.newInData != null) {

                    // A change of receive-only mode after CAN was enabled restarts CAN setup from
                    // InitCAN1. The current value is unboxed, so inD.canReceiveOnly must already
                    // be set.
                    if (cioio.state.v >= ConstantIOIO.CioioCMD.EnableCAN1.v &&
                            MainActivity.da.newInData.canReceiveOnly != null &&
                            MainActivity.da.newInData.canReceiveOnly.booleanValue()
                                    != this.inD.canReceiveOnly.booleanValue()
                            ) {
                        cioio.newState = ConstantIOIO.CioioCMD.InitCAN1;
                        cioio.state = cioio.newState;
                    }


                    //Serial1 Data...
                    if (MainActivity.da.newInData.ser1Baud!=null &&  MainActivity.da.newInData.ser1Baud.intValue()!= this.inD.ser1Baud.intValue()) {
                        uartcon1.close();
                        uartcon1 = ioio_.openUart(ConstantIOIO.Pins.s1Rx,ConstantIOIO.Pins.s1Tx,MainActivity.da.newInData.ser1Baud.intValue(),Uart.Parity.NONE,Uart.StopBits.ONE);
                        rx1Stream = uartcon1.getInputStream();
                        tx1Stream = uartcon1.getOutputStream();
                    }
                    if (MainActivity.da.newInData.ser2Baud!=null &&  MainActivity.da.newInData.ser2Baud.intValue() != this.inD.ser2Baud.intValue()) {
                        uartcon2.close();
                        uartcon2 = ioio_.openUart(ConstantIOIO.Pins.s2Rx,ConstantIOIO.Pins.s2Tx,MainActivity.da.newInData.ser2Baud.intValue(),Uart.Parity.NONE,Uart.StopBits.ONE);
                        rx2Stream = uartcon2.getInputStream();
                        tx2Stream = uartcon2.getOutputStream();
                    }

                    // A new tacho type brings its own baud rate and stop bits, so the K-line UART
                    // is reopened with them.
                    if (MainActivity.da.newInData.tachoType != null && MainActivity.da.newInData.tachoType.id != this.inD.tachoType.id) {
                        kline.close();
                        kline = ioio_.openUart(new DigitalInput.Spec(ConstantIOIO.Pins.klineRx, DigitalInput.Spec.Mode.PULL_UP),
                                new DigitalOutput.Spec(ConstantIOIO.Pins.klineTx, DigitalOutput.Spec.Mode.NORMAL),
                                MainActivity.da.newInData.tachoType.baudrate, Uart.Parity.NONE, MainActivity.da.newInData.tachoType.stopbits);
                        rxkline = kline.getInputStream();
                    }


                    this.inD.merge(MainActivity.da.newInData);



                    MainActivity.da.newInData = null;
                }
            }



            finally {
                MainActivity.da.l.unlock();
            }


            // Recorded each pass so the UI sees the library's connection state.
            outD.ioioState= ioio_.getState();

            // For each digital input: work out its state, apply discharge logic if it is the
            // discharge pin, add net impulses, and remember the state for edge detection on the
            // next pass.
            for (int i = 0; i < ok.length; i++) {

                Boolean pinstate =  null;

                // From firmware 1.2.0 on, the state comes from the impulse manager and only while
                // it reports valid data; otherwise pinstate stays null. Older firmware reads the
                // pin directly.
                if(cioio.curVersion.isHigherOrEqual(1,2,0)){
                    if(cioio.impulsManager.getValid()==true) {
                        pinstate = cioio.impulsManager.getState(okInputPins[i]);
                    }
                }else {
                    pinstate = ok[i].read();
                }

                //these pins report inverted levels
                if((
                       okInputPins[i] == ConstantIOIO.Pins.ok1Input
                       ||
                       okInputPins[i] == ConstantIOIO.Pins.ok2Input
                       ||
                       okInputPins[i] == ConstantIOIO.Pins.ok3Input
                  ) && pinstate != null
                )
                    pinstate=  !pinstate ;

                    // A null state leaves the entry as it already is in this pass's outD.
                    if(pinstate!=null) outD.oks.get(okInputPins[i]).state = pinstate;


                // Discharge logic runs only for the discharge pin, and only when the configured
                // discharge type reports isStatic.
                if (okInputPins[i] == dischargePin && inD.dischargeType.isStatic()) {

                    // Compares with the previous pass's state for this input, stored in oldDisch
                    // at the end of the iteration.
                    boolean changed = outD.oks.get(okInputPins[i]).state != oldDisch[i];

                    switch(inD.dischargeType){
                        case none:
                            outD.isDischarging=  false;
                            break;
                        // Falling edge: going from true to false sets sendDischarge, and
                        // isDischarging stays true while the input reads false.
                        case pulseNeg:

                            if(changed && (outD.oks.get(okInputPins[i]).state==false )) {
                                outD.sendDischarge = true;
                            }
                            outD.isDischarging = !(outD.oks.get(okInputPins[i]).state);


                            break;
                        // Rising edge: going from false to true sets sendDischarge, and
                        // isDischarging follows the input state.
                        case pulsePos:
                            if(changed && (outD.oks.get(okInputPins[i]).state==true) ) {
                                outD.sendDischarge = true;
                            }
                            outD.isDischarging = outD.oks.get(okInputPins[i]).state;
                            break;
                        case deactivate:
                            outD.isDischarging=  false;
                            break;
                        case dsim:
                            outD.isDischarging=  false;
                            break;
                            default:
                                outD.isDischarging=false;
                                break;

                    }

                }


                //Normal Imp..
                int newPuls=0;

                // Impulses counted since the last report; a delta of 0 or less or above maxImps
                // (30000) counts as 0. The absolute counter goes into the shared map either way.
                if(cioio.impulsManager.checkIfImpChanged(okInputPins[i], ImpulseManager.ImpulseTyp.NORMAL)){
                    newPuls = cioio.impulsManager.getImpulsCounterDeltaValue(okInputPins[i], ImpulseManager.ImpulseTyp.NORMAL);

                    if(newPuls<=0 || newPuls > maxImps){
                        newPuls=0;
                    }
                    setCounterState(okInputPins[i],cioio.impulsManager.getImpulsCounterValue(okInputPins[i], ImpulseManager.ImpulseTyp.NORMAL),false,false);
                }





                //umgedreht
                if(cioio.impulsManager.checkIfImpChanged(okInputPins[i], ImpulseManager.ImpulseTyp.REVERSE)){
                        // Reverse impulses reduce the net count and add to countRev. Example: 10
                        // normal and 3 reverse add 7 to count and 3 to countRev; 2 normal and 5
                        // reverse give -3, so count is unchanged but countRev still grows by 5.
                        int revPulse = cioio.impulsManager.getImpulsCounterDeltaValue(okInputPins[i], ImpulseManager.ImpulseTyp.REVERSE);
                        if(revPulse>0 && revPulse <= maxImps){
                            newPuls -=revPulse;
                            outD.oks.get(okInputPins[i]).countRev +=revPulse;
                        }
                    setCounterState(okInputPins[i],cioio.impulsManager.getImpulsCounterValue(okInputPins[i], ImpulseManager.ImpulseTyp.REVERSE),false,true);
                }


                if(newPuls > 0) {
                    outD.oks.get(okInputPins[i]).count += newPuls;

                }
                //Save the state...
                oldDisch[i] = outD.oks.get(okInputPins[i]).state;

            }

            // Each raw ADC voltage is multiplied by one of two fixed factors, chosen by whether
            // the hardware version is at least 4.0, then smoothed. The smoothed value, the raw
            // value and the reference voltage are all reported.
            for(int i = 0;i<adc.length;i++) {
                float adcval = adc[i].getVoltage();
                double volt = adcval*(cioio.hardVersion.isHigherOrEqual(4,0) ? 2.954545497894287 : 5.545454502105713);


                if(adcFilters[i]==null) adcFilters[i] = new PinMapping.AdcFilter();
                adcFilters[i].addValue(volt);

                outD.oks.get(adcInputPins[i]).voltate = adcFilters[i].getValue();
                outD.oks.get(adcInputPins[i]).adc_voltage = adcval;
                outD.oks.get(adcInputPins[i]).adc_refVoltage = adc[i].getReference();
            }

            // Outputs follow the states requested in inD; a pin with no entry there keeps its last
            // written level.
            for(int i = 0;i<out.length;i++) {
                if(inD.oks.get(outPins[i])!=null)
                    out[i].write(inD.oks.get(outPins[i]).state);


            }



            // Pending bytes for serial 1 are taken from inD and written to the UART.
            if(inD.ser1Data!=null && inD.ser1Data.getData().length>0) {
                tx1Stream.write(inD.ser1Data.getData(true,2500));
            }
            String serialStr = null;
            if(rx1Stream!=null  && rx1Stream.available()>0) {

                int avl = rx1Stream.available();
                outD.sRecPackets[0] += avl;

                byte[] bytebuf = new byte[avl];
                rx1Stream.read(bytebuf,0, avl);



                if(outD.ser1Data!=null){
                    outD.ser1Data.addData(bytebuf);
                }



                StringBuilder sb = new StringBuilder(avl);
                for(int i = 0; i < avl;i++){
                       sb.append((char)bytebuf[i]);
                }
                serialStr = sb.toString();
            }

            // Same send and receive as serial 1, counted in sRecPackets[1]; serial 2 data is not
            // converted to text.
            if(inD.ser2Data!=null && inD.ser2Data.getData().length>0) {
                tx2Stream.write(inD.ser2Data.getData(true,2500));
            }
            if(rx2Stream!=null && rx2Stream.available()>0) {
                int avl = rx2Stream.available();
                outD.sRecPackets[1] += avl;

                byte[] bytebuf = new byte[avl];
                rx2Stream.read(bytebuf,0, avl);


                if(outD.ser2Data!=null){
                    outD.ser2Data.addData(bytebuf);
                }
            }

            // K-line bytes are appended to kBuf. If the new chunk would reach the end, writing
            // restarts at 0 and earlier bytes are dropped: with kBufPoint 4090 and 10 new bytes,
            // 4100 is at least 4096, so the chunk lands at index 0. Writing into an empty buffer
            // stamps firstRecKLine.
            if(rxkline!=null  && rxkline.available()>0) {

                int avl = rxkline.available();
                outD.sRecPackets[2] += avl;

                byte[] bytebuf = new byte[avl];
                rxkline.read(bytebuf,0, avl);

                if(kBufPoint + avl >= kBuf.length){
                    kBufPoint = 0;
                }
                if(kBufPoint == 0){
                    firstRecKLine=Tools.MyDate.now();
                }
                System.arraycopy(bytebuf,0,kBuf,kBufPoint,avl);

                kBufPoint+=avl;
                lastRecKLine.setTime(System.currentTimeMillis());

            }


            // A fresh decoder each pass. If the buffer is not decoded below, it stays as
            // constructed, and the later checks on decodeState see that initial value.
            KlineDecoder ktmp = new KlineDecoder();

            // Example: bytes arriving every 100 ms never leave 250 ms of silence, so the 2000 ms
            // rule forces a decode of what has been collected; a single burst followed by silence
            // is decoded 250 ms after its last byte.
            boolean chk=kBufPoint > 0 && ( lastRecKLine.addMilliseconds(250).beforeNow() || firstRecKLine.addMilliseconds(2000).beforeNow());

            if(chk){

                ktmp.decodePacket(kBuf, 0, kBufPoint, inD.tachoType);

                //reset after read
                kBufPoint=0;
            }



            MainActivity.da.l.lock();
            try {
                MainActivity.da.sharedIOInfo.lastIOLoop = System.currentTimeMillis();

                // Received serial 1 text is handed to the FMS data for conversion.
                if (serialStr != null && serialStr != "") {
                    MainActivity.da.sharedIOInfo.fmsD.convertSquarellPacket(serialStr);
                }

                // Snapshot of the CAN ids found so far, for debug display.
                MainActivity.da.sharedIOInfo.canBuffDebug = cioio.cbm.getAllCanFoundedCANs();

                // An FMS message is queued only while the outgoing message queue is empty.
                if(MainActivity.da.sharedIOInfo.fmsD.shouldSendFMS()==true && MainActivity.da.sMessages.out.size()==0){
                    MainActivity.da.sMessages.sendFMSMessage();
                }

                // A good packet refreshes lastOkKLine and records ignition-off time. shouldSend
                // compares it with the shared decoder's last packet and, when true, counts a send
                // event and flags the data. The shared decoder then takes over the new packet.
                if (ktmp.decodeState == KlineDecoder.Kline_DcodeError.noerror) {
                    lastOkKLine = System.currentTimeMillis();

                    if (!ktmp.isIgnOn()) {
                        cioio.lastIgnOff = Tools.MyDate.now();
                    }

                    if (ktmp.shouldSend(MainActivity.da.sharedIOInfo.kkline) == true) {
                        klineMsgLimit.addImpulse();
                        MainActivity.da.sharedIOInfo.kkline.shouldSendData = true;
                    }
                    MainActivity.da.sharedIOInfo.kkline.decodePacket(ktmp.orgBytes, inD.tachoType);
                    MainActivity.da.sharedIOInfo.kkline.newData = true;


                } else {
                    // undef, toshort and checksum results are not logged. Other errors are logged at
                    // most once a minute.
                    if (ktmp.decodeState != KlineDecoder.Kline_DcodeError.undef && ktmp.decodeState != KlineDecoder.Kline_DcodeError.toshort && ktmp.decodeState != KlineDecoder.Kline_DcodeError.checksum) {
                        //only send every Minute...
                        if (kLineLastLogged + 1000 * 60 < System.currentTimeMillis()) {
                            kLineLastLogged = System.currentTimeMillis();

                            sendToLogFile("KLINEDECERROR:" + ktmp.decodeState.toString() + ";PACKET:" + Base64.encodeToString(ktmp.orgBytes, Base64.NO_WRAP));

                        }
                    }
                }

                // Below the limit, every flagged packet is sent right away and both flags are
                // cleared; above it, the throttled rules below apply.
                if(!klineMsgLimit.hasEverReached()){
                    if(MainActivity.da.sharedIOInfo.kkline.shouldSendData){
                        MainActivity.da.sMessages.sendKLineMessage(ktmp);
                        MainActivity.da.sharedIOInfo.kkline.shouldSendData=false;
                        MainActivity.da.sharedIOInfo.kkline.newData=false;
                    }
                }else{
                    // The first pass above the limit logs and mails a warning once. After that,
                    // the warning is re-armed only in the branch below.
                    if (klineLimitFirstReached){
                        sendToLogFile("KLINE_LIMIT_WARNING: Set Klinesendingstate to old function... pleasecheckdat!");
                        // maillimit nur 1x am tag senden
                        sendMailMessage(MainActivity.mainActivity.getString(R.string.klinelimitreached));
                        lastKlineLimitWarningSent=System.currentTimeMillis();
                        klineLimitFirstReached=false;
                    }else{
                        //resend the warning once a day has passed, in the afternoon
                        if(lastKlineLimitWarningSent + 1000*60*60*24 < System.currentTimeMillis()){
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(new Date());
                            int hour = cal.get(Calendar.HOUR_OF_DAY);

                            if(hour > 12 && hour < 18)
                                klineLimitFirstReached=true;
                        }
                    }


                    //Send Kline Message...
                    boolean sendKLine=false;

                    // Throttled sending: flagged data goes out at most once per 10 seconds.
                    // Without flagged data, a message still goes out after slowDown times 600000
                    // ms (10 minutes for slowDown 1) when a decode was attempted; if that decode
                    // failed, the shared decoder is refilled from ktmp.dataBytes first.
                    if(MainActivity.da.sharedIOInfo.kkline.shouldSendData == true && kLineLastSended+10*1000 < System.currentTimeMillis()){
                        sendKLine=true;
                    } else if(kLineLastSended+MainActivity.da.slowDown*600000.0 < System.currentTimeMillis() && ktmp.decodeState!=KlineDecoder.Kline_DcodeError.undef){

                        if(ktmp.decodeState!=KlineDecoder.Kline_DcodeError.noerror){
                            MainActivity.da.sharedIOInfo.kkline.decodePacket(ktmp.dataBytes, inD.tachoType);
                        }
                        sendKLine=true;
                    }


                    // Sending also needs data bytes in both ktmp and the shared decoder; a send
                    // records its time and clears both flags.
                    if(sendKLine && ktmp.dataBytes != null && MainActivity.da.sharedIOInfo.kkline!=null && MainActivity.da.sharedIOInfo.kkline.dataBytes!=null && MainActivity.da.sharedIOInfo.kkline.dataBytes.length>0){
                        MainActivity.da.sMessages.sendKLineMessage(ktmp);
                        kLineLastSended=System.currentTimeMillis();
                        MainActivity.da.sharedIOInfo.kkline.shouldSendData=false;
                        MainActivity.da.sharedIOInfo.kkline.newData=false;
                    }
                }





            } catch (Exception e) {
                Tools.handleException(e);
            } finally {
                MainActivity.da.l.unlock();
            }



            // Reset before doEvent; a value of 1 after the call routes its text to the tacho log,
            // and any other value routes it to the general CustIOIO log.
            cioio.debugtype=0;

            //Wenn was gefunden wurde zeichne auf...
                    String cioiodbg = cioio.doEvent();

                    if(cioiodbg.length() > 0) {
                        if (cioio.debugtype == 1) {
                            logTacho(cioiodbg);
                        } else {
                            debugLog(cioiodbg);
                        }
                    }


            // Connection details gathered by CustIOIO are copied into this pass's results.
            outD.ioConnOk = cioio.ioioConnectionOK;
            outD.ioioDebugInfo = cioio.debugInfo;
            outD.ioioConnState =cioio.ioioConnState;

            outD.sRecCans = cioio.canRec;

        // The state machine moves on only when the board has acknowledged the last command:
        // newState, set when the command was sent, becomes state. Without an acknowledgement the
        // same state stays in place while cioio.waiting holds.
        if(cioio.receivedcioioOK){
                cioio.receivedcioioOK=false;
                cioio.state = cioio.newState;
            }

            // A requested reset is cleared before the hard reset is issued, so it runs once.
            if(inD!=null && inD.doReset!=null && inD.doReset==true){
                UIUpdate ui = new UIUpdate();
                ui.logString="ioioHardwareReset";
                ui.post();

                inD.doReset=false;
                ioio_.hardReset();

            }

            if (!cioio.waiting) {

                // A reported CAN status change decides where setup resumes, by comparing canState
                // with three thresholds: for example a value from 0x10 up to 0x3F restarts at
                // FilterID1, and a value of 0x40 or above goes straight to the discharge pulse
                // setup.
                if(cioio.canStateChanged){
                    if(cioio.canState < Tools.unsignedToBytes((byte)0x0F)){
                        cioio.state=ConstantIOIO.CioioCMD.InitSPI;
                    }else if(cioio.canState < Tools.unsignedToBytes((byte)0x10)){
                        cioio.state=ConstantIOIO.CioioCMD.InitCAN1;
                    }else if(cioio.canState < Tools.unsignedToBytes((byte)0x40)){
                        cioio.state=ConstantIOIO.CioioCMD.FilterID1;
                    }else{
                        cioio.state=ConstantIOIO.CioioCMD.SetPulsesConfState;
                    }
                    cioio.canStateChanged=false;
                }


                // Tacho work runs only once CustIOIO has reached Loop or a later state, and the
                // else-if chain below does at most one tacho action per pass.
                if(cioio.state.v >= ConstantIOIO.CioioCMD.Loop.v) {

                    MainActivity.da.l.lock();
                    try {

                        // Test frames need firmware 3.0.0 and hardware 2.0 or newer. While the
                        // download CAN is closed, the download setup runs first and the request
                        // flag stays set, so the frame is sent on a later pass.
                        if ((MainActivity.da.sharedIOInfo.sendTachoTestPacket == true) && cioio.curVersion.isHigherOrEqual(3, 0, 0) && (cioio.hardVersion.isHigherOrEqual(2, 0))) {
                            if (cioio.downloadCanOpen == false) {

                                cioio.state = ConstantIOIO.CioioCMD.InitTachoDownload;
                            } else {

                                byte[] tmpFmsSend = new byte[]{0x10, 0x7E};

                                // The state after the acknowledgement becomes GetTacho, so the
                                // board's answer to the test frame is fetched next.
                                cioio.waitForTestPacket = true;

                                logTacho("SendStartTachoTransferForTesting: " + cioio.sendStartTachoTransfer(Constant.FmsIDs.Tachograph_Download_SendID));
                                logTacho("SendTestTachoData: " + cioio.sendTachoData(tmpFmsSend));
                                cioio.newState = ConstantIOIO.CioioCMD.GetTacho;

                                MainActivity.da.sharedIOInfo.sendTachoTestPacket = false;
                            }
                        } else if (cioio.doSendTachoData) {
                            logTacho("SendTachoData: " + cioio.sendTachoData(cioio.tachobuffsend, cioio.tachobuffsendindex, cioio.tachobuffsendlen));

                            cioio.doSendTachoData = false;
                        } else if (cioio.sendTachoBlocks) {
                            logTacho("SendTachoDataBlock: " + cioio.sendTachoDataBlock());
                            cioio.sendTachoBlocks = false;
                        } else {
                            //set when the restart below already took this round
                            boolean nextFileHandled = false;

                            // Restart after a broken download, or after ignition comes on when a
                            // restart was requested. A closed download CAN is set up first;
                            // otherwise the next file is started if StartTachoDownloadNextFile
                            // reports one.
                            if (MainActivity.da.sharedIOInfo.tachoDownloadBreak || (cioio.restartDownloadOnIgn && cioio.isIgnOn() != null && cioio.isIgnOn() == true)) {
                                cioio.restartDownloadOnIgn = false;
                                if (cioio.downloadCanOpen == false) {
                                    cioio.state = ConstantIOIO.CioioCMD.InitTachoDownload;
                                    nextFileHandled = true;
                                } else {

                                    boolean startNextFile = cioio.StartTachoDownloadNextFile(false);

                                    if (startNextFile) {
                                        cioio.doSendTachoDownloadData = true;
                                        logTacho("SendStartTachoTransferNextFile: " + cioio.sendStartTachoTransfer(Constant.FmsIDs.Tachograph_Download_SendID));
                                        nextFileHandled = true;
                                    }

                                }
                            }

                            // Skipped when the restart above already used this pass.
                            if (!nextFileHandled) {
                                if (cioio.doSendTachoDownloadData) {
                                    logTacho("SendTachoDownloadData: " + cioio.sendTachoDownloadData());

                                    cioio.doSendTachoDownloadData = false;
                                } else {
                                    if (cioio.downloadDisabled == false) {
                                        //Check ob fertig...
                                        if (cioio.TachodownloadOK) {
                                            // A finished download collects the .ok files from
                                            // TachoFilesTemp as the list to upload and starts
                                            // sending the next one.
                                            MainActivity.da.sharedIOInfo.tachoSendFilesToServer = Tools.getSimmaFiles("TachoFilesTemp", ".ok");
                                            cioio.TachodownloadOK = false;
                                            MainActivity.da.sMessages.SendNextTachoFile();
                                        }


                                        ConstantIOIO.TachoInterfaceState nextState = MainActivity.da.sharedIOInfo.tachomsg.getIState();


                                        // A stop request while the download CAN is closed needs no
                                        // action. Any other pending request with the CAN closed
                                        // only starts the CAN setup, and getAndReset is not
                                        // called, so the request stays queued for a later pass.
                                        if (nextState == ConstantIOIO.TachoInterfaceState.stopDownload && cioio.downloadCanOpen == false) {
                                            //stop requested while the download can is not open: nothing to do
                                        } else if (nextState != ConstantIOIO.TachoInterfaceState.none && cioio.downloadCanOpen == false) {
                                            cioio.state = ConstantIOIO.CioioCMD.InitTachoDownload;
                                        } else {
                                            byte[] msgbuff = MainActivity.da.sharedIOInfo.tachomsg.getAndReset(nextState);
                                            if (msgbuff != null) {

                                                switch (nextState) {
                                                    case initDownload:
                                                        // A new init while a download is running and tacho
                                                        // messages are being fetched first ends the transfer
                                                        // and buffers a stop. Otherwise the download state
                                                        // is reset, authentication mode begins and a new
                                                        // transfer is started.
                                                        if (cioio.Tachodownloading && cioio.getTachomsg == true) {
                                                            logTacho("SendEndTachoTransfer: " + cioio.sendEndTachoTransfer());
                                                            cioio.actTachomsg = ConstantIOIO.TachoInterfaceState.stopDownload;
                                                            cioio.stopDownloadBuffered = true;

                                                        } else {
                                                            cioio.Tachodownloading = false;
                                                            cioio.InitTachoDownload();

                                                            cioio.actTachomsg = ConstantIOIO.TachoInterfaceState.initDownload;

                                                            cioio.remoteSessionIsOpen = false;
                                                            MainActivity.da.sharedIOInfo.isAuthentificationMode = true;
                                                            logTacho("SendStartTachoTransferInit: " + cioio.sendStartTachoTransfer(Constant.FmsIDs.Tachograph_Download_SendID));
                                                        }

                                                        break;

                                                    case transfer:

                                                        logTacho("SendTachoData: " + cioio.sendTachoData(msgbuff));
                                                        break;

                                                    case transferDone:
                                                        logTacho("SendEndTachoTransfer: " + cioio.sendEndTachoTransfer());
                                                        break;

                                                    // Data part requests leave authentication mode; only
                                                    // the last part marks the session to be closed.
                                                    case downloadPart:
                                                    case downloadLastPart:
                                                        MainActivity.da.sharedIOInfo.isAuthentificationMode = false;
                                                        cioio.remoteSessionIsOpen = false;

                                                        if (nextState == ConstantIOIO.TachoInterfaceState.downloadLastPart)
                                                            cioio.doCloseSession = true;
                                                        else
                                                            cioio.doCloseSession = false;

                                                        cioio.actTachomsg = nextState;

                                                        logTacho("SendStartTachoTransfer: " + cioio.sendStartTachoTransfer(Constant.FmsIDs.Tachograph_Download_SendID));
                                                        break;

                                                    case stopDownload:
                                                        logTacho("SendEndTachoTransfer: " + cioio.sendEndTachoTransfer());
                                                        cioio.actTachomsg = ConstantIOIO.TachoInterfaceState.stopDownload;
                                                        break;

                                                    case none:
                                                        //nix tun
                                                        break;
                                                }
                                            }
                                        }

                                    } else {
                                        // With downloads disabled, a pending message is still
                                        // consumed; any data-carrying request is answered through
                                        // cannotOpenDownloadCan.
                                        ConstantIOIO.TachoInterfaceState nextState = MainActivity.da.sharedIOInfo.tachomsg.getIState();

                                        byte[] msgbuff = MainActivity.da.sharedIOInfo.tachomsg.getAndReset(nextState);
                                        if (msgbuff != null && (nextState == ConstantIOIO.TachoInterfaceState.initDownload || nextState == ConstantIOIO.TachoInterfaceState.transfer || nextState == ConstantIOIO.TachoInterfaceState.transferDone || nextState == ConstantIOIO.TachoInterfaceState.downloadPart || nextState == ConstantIOIO.TachoInterfaceState.downloadLastPart)) {
                                            cioio.cannotOpenDownloadCan();
                                        }

                                    }
                                }
                            }
                        }
                    } catch (Exception e1) {
                        Tools.handleException(e1);
                    } finally {
                        MainActivity.da.l.unlock();
                    }

                }

                // Checked again because the tacho block may have changed state. Each case sends
                // the command for the current state and names the following one in newState, which
                // takes effect only on acknowledgement. Main setup chain: Start, RequestInfo,
                // RequestCanStatus, InitSPI, InitCAN1, FilterID2 to FilterID5, FilterID7,
                // FilterID8, further filters, EnableCAN1, pulse setup, the two reset settings,
                // Loop.
                if (!cioio.waiting) {
                    try {

                        switch (cioio.state) {
                            case Start:
                                case RequestStats:
                                    debugLog("GetState:  "+cioio.requestStats());
                                    cioio.newState = ConstantIOIO.CioioCMD.RequestInfo;
                                    break;



                                case RequestInfo:
                                    debugLog("GetInfo:   "+cioio.requestInfo());
                                    cioio.newState = ConstantIOIO.CioioCMD.RequestCanStatus;

                                    break;
                                case RequestCanStatus:
                                    debugLog("GetStatus: "+cioio.requestCANStatus());
                                    cioio.newState = ConstantIOIO.CioioCMD.InitSPI;
                                    break;
                                case InitSPI:
                                    debugLog("InitSPI:   "+cioio.initSPI());
                                    cioio.newState = ConstantIOIO.CioioCMD.InitCAN1;
                                    break;
                                case InitCAN1:
                                    // CAN channel 1 runs at 250k. In debug mode, with a positive
                                    // Fuel_Consumption mask, the regular filters are skipped and
                                    // only the sniff filter is set before enabling CAN.
                                    debugLog("InitCAN 1:   "+cioio.initCAN(ConstantIOIO.canBaudRate.CAN250k, 1, ConstantIOIO.canType.CAN_Type_VehicleBus));

                                    //Mask des Sniff Packets Setzen...
                                    if (MainActivity.da.debugMode && Constant.FmsIDs.Fuel_Consumption.mask>0 ) {
                                        cioio.newState = ConstantIOIO.CioioCMD.FilterCanSniff;
                                    }else {
                                        cioio.newState = ConstantIOIO.CioioCMD.FilterID2;

                                    }
                                        break;
                                case FilterID1:
                                    debugLog("FilterId1: "+ cioio.setFilterID(Constant.FmsIDs.Vehicle_Weight, true, true,1,ConstantIOIO.canType.CAN_Type_VehicleBus));
                                    cioio.newState = ConstantIOIO.CioioCMD.FilterID2;
                                    break;
                                case FilterID2:
                                    debugLog("FilterId2: "+ cioio.setFilterID(Constant.FmsIDs.High_resolution_Vehicle_Distance, true, true,1,ConstantIOIO.canType.CAN_Type_VehicleBus));
                                    cioio.newState = ConstantIOIO.CioioCMD.FilterID3;
                                    break;
                                case FilterID3:
                                    debugLog("FilterId3: "+ cioio.setFilterID(Constant.FmsIDs.Ambient_Conditions, true, true,1,ConstantIOIO.canType.CAN_Type_VehicleBus));
                                    cioio.newState = ConstantIOIO.CioioCMD.FilterID4;
                                    break;
                                case FilterID4:
                                    debugLog("FilterId4: "+ cioio.setFilterID(Constant.FmsIDs.Service_Information, true, true,1,ConstantIOIO.canType.CAN_Type_VehicleBus));
                                    cioio.newState = ConstantIOIO.CioioCMD.FilterID5;
                                    break;
                                case FilterID5:
                                    debugLog("FilterId5: "+ cioio.setFilterID(Constant.FmsIDs.Fuel_Consumption, true, true,1,ConstantIOIO.canType.CAN_Type_VehicleBus));
                                    cioio.newState = ConstantIOIO.CioioCMD.FilterID7;
                                    break;

                                case FilterID6:
                                    debugLog("FilterId6: "+ cioio.setFilterID(Constant.FmsIDs.High_Resolution_Fuel_Consumption, true, true,1,ConstantIOIO.canType.CAN_Type_VehicleBus));
                                    cioio.newState = ConstantIOIO.CioioCMD.FilterID7;
                                    break;
                                case FilterID7:
                                    debugLog("FilterId7: "+ cioio.setFilterID(Constant.FmsIDs.Dash_Display, true, true,1,ConstantIOIO.canType.CAN_Type_VehicleBus));
                                    cioio.newState = ConstantIOIO.CioioCMD.FilterID8;
                                    break;
                            case FilterID8:
                                        debugLog("FilterId8: "+ cioio.setFilterID(Constant.FmsIDs.Eninge_Hours, true, true,1,ConstantIOIO.canType.CAN_Type_VehicleBus));
                                        cioio.newState = ConstantIOIO.CioioCMD.FilterLieb1;
                                        break;



                            case FilterCanSniff:
                                // The sniff filter's id and mask are logged in hex before the
                                // filter is sent.
                                MainActivity.da.log.logDebug("cansniff","enable cansniff: id="+DialogDebug.convertIdToHex(Constant.FmsIDs.CanSniff_ID.canid)+ " / mask="+ DialogDebug.convertIdToHex(Constant.FmsIDs.CanSniff_ID.mask));
                                debugLog("CanSniff: "+ cioio.setFilterID(Constant.FmsIDs.CanSniff_ID, true, false,1,ConstantIOIO.canType.CAN_Type_VehicleBus));
                                cioio.newState = ConstantIOIO.CioioCMD.EnableCAN1;
                                break;



                                case FilterLieb1:
                                    debugLog("FilterLieb1: "+ cioio.setFilterID(Constant.FmsIDs.Liebherr_Uptime, false, true,1,ConstantIOIO.canType.CAN_Type_VehicleBus));
                                    cioio.newState = ConstantIOIO.CioioCMD.FilterLieb3;
                                    break;
                                case FilterLieb2:
                                    debugLog("FilterLieb2: "+ cioio.setFilterID(Constant.FmsIDs.Liebherr_ActState, false, true,1,ConstantIOIO.canType.CAN_Type_VehicleBus));
                                    cioio.newState = ConstantIOIO.CioioCMD.FilterLieb3;
                                    break;
                                case FilterLieb3:
                                    debugLog("FilterLieb3: "+ cioio.setFilterID(Constant.FmsIDs.Liebherr_Temp, false, true,1,ConstantIOIO.canType.CAN_Type_VehicleBus));
                                    cioio.newState = ConstantIOIO.CioioCMD.EnableCAN1;
                                    break;

                                case EnableCAN1:
                                    // Enables CAN channel 1 with the current receive-only setting
                                    // from inD.
                                    debugLog("EnableCAN 1: "+cioio.enableCAN(inD.canReceiveOnly, (byte) 5, true,1, ConstantIOIO.canType.CAN_Type_VehicleBus));
                                    cioio.newState = ConstantIOIO.CioioCMD.SetPulsesConfState;
                                    break;
                            case DisableOldDischarge:
                                // Switches pulse state off (0) for the previous discharge pin; the
                                // next state switches it on (1) for the current one.
                                debugLog("SetPulsesConfState: " + cioio.setPulsesSettingsConfiguration(oldDischargePin, ConstantIOIO.Settings_Pulses_State, (byte) 0));
                                cioio.newState = ConstantIOIO.CioioCMD.SetPulsesConfState;
                                break;
                            case SetPulsesConfState:
                                    debugLog("SetPulsesConfState: " + cioio.setPulsesSettingsConfiguration(dischargePin, ConstantIOIO.Settings_Pulses_State, (byte) 1));
                                    cioio.newState = ConstantIOIO.CioioCMD.SetPulsesConfEdge;
                                    break;
                                case SetPulsesConfEdge:
                                    // Sends the edge chosen from the discharge pin's mode in loop.
                                    debugLog("SetPulsesConfEdge:  "+cioio.setPulsesSettingsConfiguration(dischargePin, ConstantIOIO.Settings_Pulses_Edge, (byte) dischargeEdge));
                                    cioio.newState = ConstantIOIO.CioioCMD.SetHardWD;
                                    break;
                            case SetHardWD:
                                        // Reset settings are sent for HardReset and then USBReset,
                                        // each with a fixed value, before the machine settles in
                                        // Loop.
                                        debugLog("SetHardWD: "+ cioio.setResetSettings(ConstantIOIO.ioioResetSettings.HardReset,(short)600));
                                        cioio.newState = ConstantIOIO.CioioCMD.SetBlueWD;
                                        break;
                            case SetBlueWD:
                                        debugLog("SetBlueWD: "+ cioio.setResetSettings(ConstantIOIO.ioioResetSettings.USBReset,(short)1200));
                                        cioio.newState = ConstantIOIO.CioioCMD.Loop;
                                        break;

                            case InitCANTacho:
                            case InitTachoDownload:
                                // Both names start the download CAN on channel 2 at 250k; listen
                                // filter and enable follow, then Loop.
                                debugLog("InitCAN 2:   "+cioio.initCAN(ConstantIOIO.canBaudRate.CAN250k, 2, ConstantIOIO.canType.CAN_Type_TachoDownload));
                                cioio.newState = ConstantIOIO.CioioCMD.TachoFilterID;
                                break;
                            case TachoFilterID:
                                debugLog("TachoFilterID: "+cioio.setFilterID(Constant.FmsIDs.Tachograph_Download_ListenID, true, false,2, ConstantIOIO.canType.CAN_Type_TachoDownload));


                            cioio.newState = ConstantIOIO.CioioCMD.EnableCANTacho;
                                break;
                            case EnableCANTacho:
                                    debugLog("EnableCAN 2: "+cioio.enableCAN(false, (byte) 5, false,2,ConstantIOIO.canType.CAN_Type_TachoDownload));

                                    cioio.newState = ConstantIOIO.CioioCMD.Loop;


                                    break;
                            case GetCAN1:
                                    debugLog("getCAn1:   "+cioio.requestCANBufs((byte) 5));
                                    // The polling cycle reads buffer 5, then the log when
                                    // dorequestLog returns true for the every-time flag, then
                                    // impulses.
                                    cioio.newState = cioio.dorequestLog(inD.getEveryTimeLog!=null && inD.getEveryTimeLog ==true) ? ConstantIOIO.CioioCMD.GetLog : ConstantIOIO.CioioCMD.GetImp;

                                    break;
                            case GetLog:
                                    debugLog("getLog :   "+cioio.requestLog(false));
                                    cioio.newState = ConstantIOIO.CioioCMD.GetImp;
                                    break;
                            case GetImp:
                                    debugLog("getImp:    "+cioio.requestImpulses());
                                    // After impulses the cycle fetches tacho data while
                                    // getTachomsg is set, else returns to Loop.
                                    cioio.newState = cioio.getTachomsg  ? ConstantIOIO.CioioCMD.GetTacho :  ConstantIOIO.CioioCMD.Loop;

                                break;
                                case GetTacho:
                                    logTacho("GetTachoData: "+cioio.getTachoData());
                                    cioio.newState = ConstantIOIO.CioioCMD.Loop;
                                    break;
                            // Loop and any state without its own case start the polling cycle by
                            // requesting CAN buffer 0.
                            default:
                                    debugLog("getCAn0:   "+cioio.requestCANBufs((byte) 0));
                                    cioio.newState = ConstantIOIO.CioioCMD.GetCAN1;


                                    break;
                        }


                    } catch (Exception e) {
                        Tools.handleException(e);
                    }
                }
            }

        } catch(Exception e){
            Tools.handleException(e);
        }

            // Runs after the outer try even when an exception was handled, so a pass still posts
            // its results; only the early return without setup skips this.
            outD.canActive = cioio.canActive;

            // K-line counts as active for 10 seconds after the last good packet.
            if(lastOkKLine+(10*1000) < System.currentTimeMillis()){
                outD.klineActive = false;
            }else {
                outD.klineActive = true;
            }

            outD.pLastIOIOLoop = System.currentTimeMillis();

            outD.ioioAppDate = cioio.ioioAppDate;

            outD.countIOIO = countIOIO;

            // CustIOIO's timeout count is added here and reset below, so each timeout is counted
            // once.
            outD.totalTimeouts +=cioio.totalTimouts;
            outD.verIOHardware =cioio.hardVersion.clone();

            outD.ioioInfo=cioio.ioioinfo;

            cioio.totalTimouts=0;

                // The UI receives a merged copy of outD, CustIOIO gets outD itself, and a fresh
                // outD then starts the next pass. Counters such as sRecPackets therefore cover a
                // single pass.
                ui= new UIUpdate();
                ui.ioData = new IoOutData().merge(outD);

                cioio.setData(outD);

                ui.post();
                lastUIUpdate=System.currentTimeMillis();

                outD = new IoOutData();

    }

    /**
     * Stores an absolute impulse counter in the shared maps under the lock; custom ids are moved
     * up by 1000, so id 5 is stored as 1005 and does not collide with pin 5.
     */
    private void setCounterState(int id, int counter,boolean isCustom,boolean isReverse){
        MainActivity.da.l.lock();
        if(isCustom) id = id+1000; //custom id...

        try {
            if (isReverse) {
                MainActivity.da.sharedIOInfo.lastImpulseStateReverse.put(id, counter);
            }else{
                MainActivity.da.sharedIOInfo.lastImpulseState.put(id, counter);
            }

        } finally {
            MainActivity.da.l.unlock();
        }

    }



    /**
     * Writes to the debug log under the tag cioio.
     */
    public void debugLog(final String msg){
        MainActivity.da.log.logDebug("cioio",msg);
    }

    /**
     * Writes to the debug log under the tag cioiotacho.
     */
    public void logTacho(final String msg){
        MainActivity.da.log.logDebug("cioiotacho",msg);
    }


    /**
     * Passes the message to the UI thread as a UIUpdate log string.
     */
    public void sendToLogFile(final String msg){
        UIUpdate ui = new UIUpdate();
        ui.logString=msg;
        ui.post();
    }

    /**
     * Queues the text as a mail message through the shared message sender.
     */
    public void sendMailMessage(String message){
        MainActivity.da.sMessages.sendMailMessage(message);
    }

    /**
     * Records the final board state and handles a tachograph exchange cut off by the disconnect
     * before the base class cleanup runs.
     */
    @Override
    public void disconnected(){

        try{
        outD.ioioState = ioio_.getState();

            // Only needed while a tacho exchange is active. With no download info yet, the remote
            // session failed and an error message is sent; otherwise the file is dropped and
            // tachoDownloadBreak lets loop restart with the next file after reconnecting.
            if(cioio.actTachomsg!=ConstantIOIO.TachoInterfaceState.none){
                MainActivity.da.l.lock();
                try{
                    if(MainActivity.da.sharedIOInfo.tachodownloadInfos.size() == 0){
                        MainActivity.da.sMessages.SendTachoMessage("Remote-Session open failed, ioio disconneced", ConstantIOIO.TachoInterfaceState.downloaderror);
                    }else {
                        MainActivity.da.sharedIOInfo.tachofile = null;
                        MainActivity.da.sharedIOInfo.tachoDownloadBreak = true;
                    }
                }catch(Exception e){
                    Tools.handleException(e);
                }finally{
                    MainActivity.da.l.unlock();
                }
            }




        } catch(Exception e){
            // Errors here are only printed, so super.disconnected below still runs.
            Tools.printStackTrace(e);
        }
        super.disconnected();
    }

    }
