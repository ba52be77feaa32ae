/*
 * Drives a command protocol to an IO controller board over a IOIO Uart. getPacket frames each
 * outgoing command as a start byte, a command byte, a one-byte payload length and the payload;
 * sendPacket writes it, and readData collects and dispatches the answers. doEvent is the periodic
 * entry point: it reads pending input, resends the last packet when no answer came within the
 * message timeout, and escalates CAN recovery when CAN data stops. Decoded answers update public
 * status fields and, under MainActivity.da's lock, shared state: pulse counters, CAN values,
 * vehicle weight and a multi-step tachograph download that writes temp files per queued request.
 * openConn must run before any send or read.
 */
package com.selnerix.ioio;

import com.selnerix.ioio.CanBufferManager.CanBuffer;
import com.selnerix.ioio.CanBufferManager.CanDecoder;
import com.selnerix.ioio.ConstantIOIO.CioioCMD;
import com.selnerix.ioio.ConstantIOIO.TachoInterfaceState;
import com.selnerix.ioio.ConstantIOIO.canBaudRate;
import com.selnerix.ioio.ConstantIOIO.canBuffer;
import com.selnerix.ioio.ConstantIOIO.canType;
import com.selnerix.ioio.ConstantIOIO.ioioResetSettings;
import com.selnerix.ioio.IoioLooper2.IoOutData;
import com.selnerix.statusandroid.Constant;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.Tools;
import com.selnerix.statusandroid.Tools.MyDate;
import com.selnerix.statusandroid.Tools.Version;
import com.selnerix.threading.UIUpdate;

import ioio.lib.api.Uart;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import static com.selnerix.statusandroid.Tools.bytesToHex;
import static com.selnerix.statusandroid.Tools.getExceptionString;
import static com.selnerix.statusandroid.Tools.getIntfromUnsignedByte;
import static com.selnerix.statusandroid.Tools.getSimmaFile;
import static com.selnerix.statusandroid.Tools.getuIntFromBytesBE;
import static com.selnerix.statusandroid.Tools.handleException;

//Klasse zum verarbeiten von Ein-und Ausgängen über einen IO-Controller der darüber mittelst RS232 in Verbindung steht
public class CustIOIO {

    /**
     * Callback that ImpulseChecker invokes from addImpulse whenever its impulse rate condition is
     * met.
     */
    public interface TheListener {
        void pulsesReached();
    }

    /**
     * Output state that setData merges new values into; how values are combined is decided by
     * IoOutData.merge.
     */
    public IoioLooper2.IoOutData curdata = new IoioLooper2.IoOutData();
    private InputStream in;
    private OutputStream out;
    /**
     * Receive buffer for raw UART bytes, with bPoint counting the valid bytes at its start.
     * readData appends at bPoint and removes complete frames from the front by shifting the rest
     * down, so a frame is always expected at index 0.
     */
    private byte[] intbuffer = new byte[1024];
    private int bPoint = 0;
    /**
     * Sequence byte sent with each pulse request and incremented after each pulse answer; as a
     * byte it wraps from 127 to -128.
     */
    private byte impulsCountUp = 0;
    public Version curVersion = new Version();
    public Version hardVersion = new Version();
    /**
     * Result byte of the most recent Return answer; 0 means success.
     */
    public byte msgErrorByte;
    public String ioioinfo = "";

    public Uart sUart;
    /**
     * Time in milliseconds of the last send or received frame; doEvent measures the answer timeout
     * from it while waiting is set.
     */
    public long lastMsgRec = 0;

    public boolean waitForTestPacket = false;

    /**
     * Restarted by every sendTachoData call; the GetTachoData timeouts in readData are measured
     * from it.
     */
    public MyDate tachoTimeoutStart = new MyDate(0);


    /**
     * Flags for the caller: set when a download request or parked tacho data should be sent next.
     */
    public boolean doSendTachoDownloadData = false;
    public boolean doSendTachoData = false;
    /**
     * Set by sendPacket and cleared by readData on any complete frame; while set and not timed
     * out, doEvent returns before its CAN checks.
     */
    public boolean waiting = false;
    public int countTimeout = 0;
    public int totalTimouts = 0;
    public boolean ioioConnectionOK = false;
    /**
     * Connection state byte from a GetStates answer; -1 means none received since openConn.
     */
    public byte ioioConnState = -1;
    public String ioioAppDate = "";

    public boolean doDisconnect = false;

    /**
     * Cleared by doEvent when cbm has not been refreshed for six minutes, set again by each
     * received non-weight CAN entry.
     */
    public boolean canActive = false;
    /**
     * Last CAN state value, from a GetCAN_State answer or forced by doEvent's CAN timeout
     * handling; canStateChanged tells the caller a new value is present.
     */
    public int canState = 0;
    public boolean canStateChanged = false;

    //Empfangen der IOIO-Info (Inits senden!)
    public boolean receivedcioioOK = false;

    /**
     * tra sums the bytes written by sendPacket; canRec sums the length bytes of received CAN
     * entries.
     */
    public int tra = 0;
    public int rec = 0;
    public int canRec = 0;

    /**
     * Buffer slot registered by setFilterID for the vehicle weight CAN id; readData decodes CAN
     * entries from this slot as weight and axle data instead of storing them in cbm.
     */
    public byte vehicleWeightId;
    public boolean vehcileWeightSet = false;
    /**
     * -1 until a weight arrives; readData replaces it only when the reading moves by more than 0.1
     * kg or the axle bits differ.
     */
    public double vehicleWeightkg = -1;
    public byte vehicleAxesBit = -1;
    public int vehicleTotalAxes = -1;
    public boolean vehcileWeightChanged = false;

    /**
     * Escalation flags for CAN recovery in doEvent: each CAN timeout sets the next unset flag (CAN
     * state reinit, then SPI state reinit, then a hardware reset request), and any received
     * non-weight CAN entry clears all three.
     */
    public boolean alreadyNewCANInited = false;
    public boolean alreadyNewSPIInited = false;
    public boolean alreadyHardwareReset = false;
    public boolean requestHardwareReset = false;

    /**
     * Set by cannotOpenDownloadCan; downloadCanOpen is set by readData when an EnableCan of the
     * download CAN type is acknowledged.
     */
    public boolean downloadDisabled = false;
    public boolean downloadCanOpen = false;

    /**
     * Block counters echoed by the tachograph in each 0x76 answer; HandleTachoDownload compares
     * them to spot the expected block and advances them after each full block, and
     * StartTachoDownloadNextFile resets them to 1 and 0 per file.
     */
    public byte blockseqcounter = 1;        //seq number
    public byte wraparcounter = 0;          //wraparound number
    /**
     * tachobuffsend holds up to 1024 outgoing bytes, tachobuffsendlen their count and
     * tachobuffsendindex the next byte to send in 150-byte blocks; tachobuffreclen counts bytes
     * gathered in tachobuffrec from GetTachoData answers.
     */
    public int tachobuffsendlen = 0;
    public int tachobuffreclen = 0;
    public int tachobuffsendindex = 0;

    public byte[] tachobuffsend = new byte[1024];
    public byte[] tachobuffrec = new byte[1024];

    /**
     * Data type of the current download request, taken from byte 0 of a tachodownloadInfos entry
     * and sent as the fourth byte of each download request.
     */
    public byte datatype = 0;
    /**
     * Counts consecutive 0x76 answers with wrong counters or type; past 10, HandleTachoDownload
     * gives up on that block and reports an error.
     */
    private short wdtyperetry = 0;

    /**
     * Request payload of the current file, copied from a tachodownloadInfos entry without its type
     * byte; its hex also forms part of the temp file name.
     */
    public byte[] tachodownloaddata = new byte[0];
    public boolean Tachodownloading = false;
    public boolean TachodownloadOK = false;
    public boolean TachoEndSession = false;
    /**
     * Which tacho step awaits a Return answer from the box; readData's Return handling acts on it
     * and then sets it back to none.
     */
    public TachoInterfaceState actTachomsg = TachoInterfaceState.none;
    /**
     * When set, a successful initDownload or stopDownload Return restarts a fresh download instead
     * of reporting the step to the server.
     */
    public boolean stopDownloadBuffered = false;

    /**
     * Set only when the tachograph answers 0x50 0x7E to the session request; while false,
     * sendTachoData parks its payload and sends the session request instead.
     */
    public boolean remoteSessionIsOpen = false;
    public boolean doCloseSession = false;
    public boolean tachoRequestUpload = false;
    public boolean sendTachoBlocks = false;
    public boolean getTachomsg = false;

    /**
     * Stream to the current temp download file; HandleTachoDownload opens it, appends each block's
     * data and closes it on the last block, an end answer, an error or an abort.
     */
    private OutputStream tachof = null;

    public String debugInfo = "";
    public int debugtype = 0;

    /**
     * Set when a tacho transfer timed out close to an ignition off; cleared by every GetTachoData
     * answer.
     */
    public boolean restartDownloadOnIgn = false;

    public String[] infoStrings = new String[]{"", "", ""};

    /**
     * Time of the last received CAN entry; doEvent compares it with cioioCANTimeoutms to start CAN
     * recovery.
     */
    public long lastCANRec = 0;

    /**
     * State machine positions read by the caller; readData and cannotOpenDownloadCan overwrite
     * both to redirect the init sequence.
     */
    public CioioCMD newState = CioioCMD.Start;
    public CioioCMD state = CioioCMD.Start;


    /**
     * The exact array last given to sendPacket; resent on timeout and read by readData to learn
     * which command an answer belongs to. lastSendedPacketCount counts resends of the same array
     * and limits automatic error retries to one.
     */
    private byte[] lastSendedPacket = null;
    private int lastSendedPacketCount = 0;
    /**
     * Most recent failed packets first, each with its error byte appended, at most maxErrorBytes
     * entries.
     */
    private ArrayList<byte[]> errorBytes = new ArrayList<byte[]>();
    private int maxErrorBytes = 10;


    /**
     * Time the ignition was last seen off; a tacho timeout leads to a restart on ignition only
     * when the transfer started before 60 s after this time.
     */
    public MyDate lastIgnOff = MyDate.now();


    /**
     * Cached text of getErrorInfo; bufErrorActive is true while the cache matches errorBytes and
     * is cleared by addErrorByte.
     */
    private String bufErrorInfo = "";
    private boolean bufErrorActive = false;

    /**
     * True until the first pulse answer, which seeds counters from the stored last impulse states
     * instead of updating them.
     */
    public boolean firstGetImpulse = true;
    /**
     * Time of the last requestLog call; dorequestLog allows a new request only 30 s later.
     */
    private long lastLogRequest = 0;

    /**
     * Receives every pulse counter value decoded by readData.
     */
    public ImpulseManager impulsManager = new ImpulseManager();

    /**
     * Holds the latest eight data bytes per CAN buffer slot; readData stores into it and reads its
     * change flag.
     */
    public CanBufferManager cbm;

    /**
     * Starting the CAN clock now keeps doEvent from treating the first cioioCANTimeoutms after
     * construction as a CAN loss.
     */
    public CustIOIO() {
        cbm = new CanBufferManager();
        lastCANRec = System.currentTimeMillis();
    }


    /**
     * Inserts at the front and drops the last entry beyond maxErrorBytes, so the eleventh insert
     * removes the oldest of eleven. Clearing bufErrorActive makes the next getErrorInfo rebuild
     * its text.
     */
    private void addErrorByte(byte[] bytes) {
        errorBytes.add(0, bytes);
        if (errorBytes.size() > maxErrorBytes) {
            errorBytes.remove(errorBytes.size() - 1);
        }
        this.bufErrorActive = false;
    }

    public void setData(IoOutData data) {
        curdata.merge(data);

    }

    /**
     * Returns the cached text when nothing new was added; otherwise joins each stored packet as
     * hex, newest first, one per line, and caches the result. An empty list gives "".
     */
    public String getErrorInfo() {
        String werror = "";
        if (bufErrorActive)
            werror = bufErrorInfo;
        else {
            for (byte[] b : this.errorBytes) {
                if (werror.length() > 0)
                    werror += "\n";
                werror += bytesToHex(b, b.length);
            }
        }
        bufErrorInfo = werror;
        bufErrorActive = true;
        return werror;

    }


    /**
     * Takes the streams that readData and sendPacket use, so it must run before them. Resets
     * ioioConnState to -1 and empties infoStrings so values from an earlier connection are not
     * reused.
     */
    public void openConn(Uart uart) {
        ioioConnState = -1;
        in = uart.getInputStream();
        out = uart.getOutputStream();
        this.sUart = uart;
        infoStrings = new String[]{"", "", ""};

    }

    /**
     * Returns null while no K-line data exists, so callers can tell unknown from off; otherwise
     * true only for an ignition value of 1. Reads under the lock that guards sharedIOInfo
     * throughout this class.
     */
    public Boolean isIgnOn() {
        MainActivity.da.l.lock();
        try {
            if (MainActivity.da.sharedIOInfo.kkline == null)
                return null;
            else
                return (MainActivity.da.sharedIOInfo.kkline.ignition == 1);
        } finally {
            MainActivity.da.l.unlock();
        }


    }


    /**
     * Reads and dispatches input first, then handles the answer timeout: while waiting and within
     * cioioMsgTimeoutms it returns early with " waiting", skipping the CAN checks; after the
     * timeout it resends the last packet, counts the timeout and goes on. A cleared waiting flag
     * resets countTimeout, so only consecutive timeouts count towards cioioMaxTimeouts.
     */
    public String doEvent() {
        //try reading
        String er = readData();

        if (waiting) {
            if (lastMsgRec + ConstantIOIO.cioioMsgTimeoutms < System.currentTimeMillis()) {
                ioioConnectionOK = false;
                countTimeout++;
                totalTimouts++;
                er += " send last packet... :/ timeouts: " + countTimeout;
                sendLastPacketAgain();
            }
            else {
                return er + " waiting";

            }
        } else
            countTimeout = 0;


        // Reaching the limit only flags the disconnect; the caller acts on doDisconnect.
        if (countTimeout >= ConstantIOIO.cioioMaxTimeouts) {
            ioioConnectionOK = false;
            doDisconnect = true;
        }
        //timeout für aktive Can-Bits feststellen
        if (cbm.getLastRefreshTime() + 3600 * 100 < System.currentTimeMillis()) {
            // Reached when cbm's last refresh is more than 3600 * 100 = 360000 ms, six minutes,
            // old.
            this.canActive = false;
        }
        //timeout für CAN allgemein festestellen und Reinitialisieren, reinitialisieren
        if (this.lastCANRec + ConstantIOIO.cioioCANTimeoutms < System.currentTimeMillis()) {
            // Restarting the clock makes each escalation step wait a full cioioCANTimeoutms.
            // Across timeouts the steps run in order: canState 0x0F, then 0x00, then a hardware
            // reset request; after that nothing more happens until a CAN entry in readData clears
            // the flags.
            this.lastCANRec = System.currentTimeMillis();
            if (!alreadyNewCANInited) {
                this.canState = getIntfromUnsignedByte((byte) 0x0F);
                canStateChanged = true;
                alreadyNewCANInited = true;
            } else if(!alreadyNewSPIInited){
                this.canState = getIntfromUnsignedByte((byte) 0x00);
                canStateChanged = true;
                alreadyNewSPIInited = true;
            }
            else
            {
                if(!alreadyHardwareReset) {
                    requestHardwareReset = true;
                    canStateChanged = true;
                    alreadyHardwareReset = true;
                }
            }
        }

        return er;
    }

    /**
     * Passes the stored array itself, so sendPacket sees the same reference and counts it as a
     * resend.
     */
    public boolean sendLastPacketAgain() {
        return sendPacket(lastSendedPacket);
    }

    /**
     * Array equals compares identity, so the count rises only when the very same array is sent
     * again, as sendLastPacketAgain does; a new array with equal bytes restarts it at 0. After the
     * write, waiting is set and lastMsgRec restarts the answer timeout. An IOException goes to
     * handleException and returns false without setting waiting.
     */
    public boolean sendPacket(byte[] buf) {
        try {

            if (lastSendedPacket != null && buf.equals(lastSendedPacket)) {
                lastSendedPacketCount++;
            } else {
                lastSendedPacket = buf;
                lastSendedPacketCount = 0;
            }
            tra += buf.length;
            out.write(buf);
            out.flush();
            waiting = true;
            lastMsgRec = System.currentTimeMillis();
            lastSendedPacket = buf;
            return true;
        } catch (IOException e) {
            handleException(e);
            return false;
        }
    }




    /**
     * Frame layout that readData decodes: start byte, command, payload length, payload. A
     * three-byte payload gives a six-byte frame with length byte 3. The length is a single byte,
     * so payloads are meant to stay within 255 bytes.
     */
    public byte[] getPacket(byte msgtype, byte[] data) {
        byte[] bytes = new byte[data.length + 3];
        bytes[0] = ConstantIOIO.Uart_Command_Start;
        bytes[1] = msgtype;
        bytes[2] = (byte) (data.length);
        System.arraycopy(data, 0, bytes, 3, data.length);
        return bytes;
    }

    /**
     * Like the other request builders, returns the frame in hex followed by the send result, for
     * logging.
     */
    public String initSPI() {
        byte[] bytes = getPacket(ConstantIOIO.Uart_Command_InitSpi, new byte[0]);
        String mst = bytesToHex(bytes, bytes.length);
        return mst + " " + sendPacket(bytes);
    }

    /**
     * Payload is baud rate, interface number and CAN type; the type sits at frame index 5, which
     * readData checks when an InitCan keeps failing.
     */
    public String initCAN(canBaudRate btr, int inter, canType type) {
        byte[] bytes = getPacket(ConstantIOIO.Uart_Command_InitCan, new byte[]{btr.value, (byte) inter, type.value});
        String mst = bytesToHex(bytes, bytes.length);
        return mst + " " + sendPacket(bytes);
    }


    /**
     * The id is masked before sending, and id and mask go out as four big-endian bytes each.
     * Registering the vehicle weight id stores the buffer slot msg, so readData can pick weight
     * entries out of CAN buffer answers.
     */
    public String setFilterID(int id, int mask, boolean longid, boolean onChange, byte msg, int inter, canType type) {
        if (id == Constant.FmsIDs.Vehicle_Weight.canid) {
            this.vehicleWeightId = msg;
            vehcileWeightSet = true;

        }
        byte[] idb = getByteArray(id & mask);
        byte[] maskb = getByteArray(mask);

        byte longb = getBooleanByte(longid);
        byte Changeb = getBooleanByte(onChange);
        byte[] b = getPacket(ConstantIOIO.Uart_Command_SetFilter, new byte[]{msg, idb[0], idb[1], idb[2], idb[3], maskb[0], maskb[1], maskb[2], maskb[3], longb, Changeb, (byte) inter, type.value});
        String mst = bytesToHex(b, b.length);
        return mst + " " + sendPacket(b);
    }


    /**
     * Takes id, mask and buffer slot from the FmsIDs entry.
     */
    public String setFilterID(Constant.FmsIDs id, boolean longid, boolean onChange, int inter, canType type) {
        return setFilterID(id.canid, id.mask, longid, onChange, id.identifier, inter, type);
    }


    public String setFilterMask(boolean extendedFrame, canBuffer buf) {
        byte[] b = getPacket(ConstantIOIO.Uart_Command_SetMask, new byte[]{getBooleanByte(extendedFrame), buf.value});
        String mst = bytesToHex(b, b.length);
        return mst + " " + sendPacket(b);
    }

    /**
     * time_s goes out big-endian in two bytes, so 300 becomes 0x01 0x2C.
     */
    public String setResetSettings(ioioResetSettings type, short time_s) {
        byte[] b = getPacket(ConstantIOIO.Uart_Command_SetSettings, new byte[]{type.value, (byte) (time_s >> 8), (byte) time_s});
        String mst = bytesToHex(b, b.length);
        return mst + " " + sendPacket(b);
    }

    /**
     * Before sending, lastCANRec is pushed ahead by a large constant so doEvent's CAN timeout
     * cannot fire while the bus comes up; the first received CAN entry sets it back to the current
     * time. The CAN type sits at frame index 7, which readData checks to set downloadCanOpen on
     * success.
     */
    public String enableCAN(boolean singlemode, byte reactTime_ms, boolean autoRetransmission, int interNo, canType tType) {
        //CAN-Timeout vorerst aussetzen
        lastCANRec = System.currentTimeMillis() + 889032704L;
        byte[] b = getPacket(ConstantIOIO.Uart_Command_EnableCan, new byte[]{getBooleanByte(singlemode), reactTime_ms, getBooleanByte(autoRetransmission), (byte) interNo, tType.value});
        String mst = bytesToHex(b, b.length);
        return mst + " " + sendPacket(b);
    }

    public String requestCANBufs(byte offset) {
        byte[] b = getPacket(ConstantIOIO.Uart_Command_GetCAN_Buffer, new byte[]{offset});
        String mst = bytesToHex(b, b.length);
        return mst + " " + sendPacket(b);
    }

    /**
     * Firmware 1.2.0 or newer gets the GetPulses2 request, whose answer also carries pin state and
     * reverse counts; older firmware gets GetPulses. Both carry impulsCountUp. An exception from
     * the version check returns its text.
     */
    public String requestImpulses() {
        try {
            if (this.curVersion.isHigherOrEqual(1, 2, 0))
                return privrequestImpulses2();
            else
                return privrequestImpulses();
        } catch (Exception e) {
            handleException(e);
            return getExceptionString(e);
        }

    }

    private String privrequestImpulses() {
        byte[] b = getPacket(ConstantIOIO.Uart_Command_GetPulses, new byte[]{impulsCountUp});
        String mst = bytesToHex(b, b.length);
        return mst + " " + sendPacket(b);
    }

    private String privrequestImpulses2() {
        byte[] b = getPacket(ConstantIOIO.Uart_Command_GetPulses2, new byte[]{impulsCountUp});
        String mst = bytesToHex(b, b.length);
        return mst + " " + sendPacket(b);
    }

    /**
     * Returns only the send result, without the hex frame.
     */
    public boolean deleteAllCounters() {
        byte[] b = getPacket(ConstantIOIO.Uart_Command_RemoveAllPulses, new byte[]{});
        return sendPacket(b);
    }

    /**
     * Shares the SetSettings command with setResetSettings; the first payload byte selects which
     * setting applies.
     */
    public String setPulsesSettingsConfiguration(int pulseno, byte type, byte state) {
        byte[] b = getPacket(ConstantIOIO.Uart_Command_SetSettings, new byte[]{type, (byte) pulseno, state});
        String mst = bytesToHex(b, b.length);
        return mst + " " + sendPacket(b);
    }

    /**
     * Only the low 16 bits of time are sent, big-endian.
     */
    public String setPulsesSettingsConfTime(int pulseno, long time) {
        byte[] b = getPacket(ConstantIOIO.Uart_Command_SetSettings, new byte[]{ConstantIOIO.Settings_Pulses_ConfTime, (byte) pulseno, (byte) (time >> 8), (byte) time});
        String mst = bytesToHex(b, b.length);
        return mst + " " + sendPacket(b);
    }

    /**
     * The first payload byte is always 0x01, followed by both pins and the mode flag.
     */
    public String enableArraySwitch(int mainpin, int subpin, boolean usenormalmode) {
        byte[] b = getPacket(ConstantIOIO.Uart_Command_ArraySwitch, new byte[]{0x01, (byte) mainpin, (byte) subpin, (byte) (usenormalmode ? 0x01 : 0x00)});
        String mst = bytesToHex(b, b.length);
        return mst + " " + sendPacket(b);
    }

    public String requestCANStatus() {
        byte[] b = getPacket(ConstantIOIO.Uart_Command_GetCAN_State, new byte[]{});
        String mst = bytesToHex(b, b.length);
        return mst + " " + sendPacket(b);
    }


    public String requestStats() {

        byte[] b = getPacket(ConstantIOIO.Uart_Command_GetStates, new byte[]{0x00});
        String mst = bytesToHex(b, b.length);
        return mst + " " + sendPacket(b);
    }

    public String requestInfo() {

        byte[] b = getPacket(ConstantIOIO.Uart_Command_GetInfo, new byte[]{});
        String mst = bytesToHex(b, b.length);
        return mst + " " + sendPacket(b);
    }

    /**
     * Clearing the timestamp lets the next dorequestLog pass the 30 s gap at once.
     */
    public void resetRequestLog() {
        lastLogRequest = 0;
    }

    /**
     * Firmware below 1.3.0 never gets log requests; newer firmware gets one when forced or once
     * 30000 ms passed since the last requestLog. An exception from the version check is logged and
     * yields false.
     */
    public boolean dorequestLog(boolean force) {
        try {
            if (this.curVersion.isHigherOrEqual(1, 3, 0)) {
                if (force)
                    return true;
                if (this.lastLogRequest + 30000 < System.currentTimeMillis()) {
                    return true;
                }

            }
        } catch (Exception e) {
            handleException(e);
        }
        return false;
    }

    /**
     * lastLogRequest is stamped before sending, so the 30 s limit in dorequestLog also holds after
     * a failed send.
     */
    public String requestLog(boolean getErrors) {
        this.lastLogRequest = System.currentTimeMillis();
        byte[] b = getPacket(ConstantIOIO.Uart_Command_GetLog, new byte[]{0, (byte) (getErrors ? 1 : 0)});
        String mst = bytesToHex(b, b.length);
        return mst + " " + sendPacket(b);
    }

    /**
     * The third argument goes to copyOfRange as the exclusive end index, so it is an end position
     * rather than a count.
     */
    public String sendTachoData(byte data[], int index, int len) {
        return sendTachoData(Arrays.copyOfRange(data, index, len));
    }

    /**
     * Each call restarts the tacho timeout clock. Without an open remote session the payload is
     * parked in tachobuffsend and only the two-byte session request goes out; once readData sees
     * the reply 0x50 0x7E it sets doSendTachoData so the parked data follows. The parked payload
     * is limited to the 1024-byte buffer.
     */
    public String sendTachoData(byte data[]) {
        this.tachoTimeoutStart = MyDate.now();

        if (!remoteSessionIsOpen) {    //erst Remote-Session öffnen, Daten werden danach gesendet
            System.arraycopy(data, 0, tachobuffsend, 0, data.length);
            this.tachobuffsendlen = data.length;
            tachobuffsendindex = 0;
            data = new byte[]{0x10, 0x7E};
        }


        // Over 150 bytes: sendTachoDataBlock sends the first block now and sendTachoBlocks tells
        // the caller more blocks follow; the return value is then "" without send status.
        if (data.length > 150) {
            System.arraycopy(data, 0, tachobuffsend, 0, data.length);
            this.tachobuffsendlen = data.length;
            tachobuffsendindex = 0;
            actTachomsg = TachoInterfaceState.transfer;
            this.sendTachoBlocks = true;
            this.sendTachoDataBlock();
            return "";
        } else
            this.sendTachoBlocks = false;


        // Status byte 0x00 marks a single-frame send; clearing tachobuffreclen readies
        // tachobuffrec for the answer and getTachomsg marks that one is expected.
        byte[] bytes = new byte[data.length + 1];
        System.arraycopy(data, 0, bytes, 1, data.length);
        bytes[0] = 0x00;
        bytes = getPacket(ConstantIOIO.Uart_Command_SendTachoData, bytes);
        actTachomsg = TachoInterfaceState.transfer;
        getTachomsg = true;
        this.tachobuffreclen = 0;
        String mst = bytesToHex(bytes, bytes.length);
        return mst + " " + sendPacket(bytes);
    }

    /**
     * Builds a download request of 0x36, block counter, wrap counter and data type followed by the
     * request payload, and passes it through sendTachoData so the session and block rules apply.
     */
    public String sendTachoDownloadData() {
        byte[] data = this.tachodownloaddata;
        byte[] ndata = new byte[data.length + 4];
        ndata[0] = 0x36;//Datadownload command only for send, not for receiving!!!
        ndata[1] = this.blockseqcounter;
        ndata[2] = this.wraparcounter;
        ndata[3] = this.datatype;
        System.arraycopy(data, 0, ndata, 4, data.length);
        return sendTachoData(ndata);
    }


    /**
     * Sends the next slice of up to 150 bytes from tachobuffsend with a status byte: 0x01 for the
     * first block, 0x02 while more than 150 bytes remain, 0x03 for the last. With 400 bytes: index
     * 0 sends 150 with 0x01, index 150 sends 150 with 0x02 (250 left), index 300 sends 100 with
     * 0x03. The last block clears tachobuffsendlen and prepares to receive the answer.
     */
    public String sendTachoDataBlock() {
        int clen = this.tachobuffsendlen - this.tachobuffsendindex;
        int startindex = this.tachobuffsendindex;
        this.tachobuffsendindex += 150;
        byte statuscode;
        if (startindex == 0)
            statuscode = 0x01;//Init Block
        else if (clen > 150)
            statuscode = 0x02;//Continue Block
        else {
            statuscode = 0x03;//Finish Block
            getTachomsg = true;
            this.tachobuffreclen = 0;
            this.tachobuffsendlen = 0;
        }


        actTachomsg = TachoInterfaceState.transfer;
        if (clen > 150)
            clen = 150;

        byte[] bytes = new byte[clen + 1];
        bytes[0] = statuscode;
        System.arraycopy(this.tachobuffsend, startindex, bytes, 1, clen);
        bytes = getPacket(ConstantIOIO.Uart_Command_SendTachoData, bytes);
        String mst = bytesToHex(bytes, bytes.length);
        return mst + " " + sendPacket(bytes);
    }


    /**
     * The FMS CAN id goes out as four big-endian bytes.
     */
    public String sendStartTachoTransfer(Constant.FmsIDs fmsid) {
        byte[] cid = getByteArray(fmsid.canid);
        byte[] bytes = getPacket(ConstantIOIO.Uart_Command_StartTachoTransfer, new byte[]{cid[0], cid[1], cid[2], cid[3]});

        String mst = bytesToHex(bytes, bytes.length);
        return mst + " " + sendPacket(bytes);
    }

    public String sendEndTachoTransfer() {
        byte[] bytes = getPacket(ConstantIOIO.Uart_Command_EndTachoTransfer, new byte[]{});
        String mst = bytesToHex(bytes, bytes.length);
        return mst + " " + sendPacket(bytes);
    }

    /**
     * The payload byte names the next 150-byte chunk: after two full chunks tachobuffreclen is
     * 300, so chunk 2 is requested.
     */
    public String getTachoData() {

        byte[] bytes = getPacket(ConstantIOIO.Uart_Command_GetTachoData, new byte[]{(byte) (this.tachobuffreclen / 150)});
        String mst = bytesToHex(bytes, bytes.length);
        return mst + " " + sendPacket(bytes);
    }


    /**
     * Closes the temp stream and deletes the temp file under the shared lock; returns false when
     * closing or deleting throws.
     */
    private boolean AbortActTachoDownload() {
        MainActivity.da.l.lock();
        try {
            if (tachof != null) {
                tachof.close();
                tachof = null;
            }
            Tachodownloading = false;
            if (MainActivity.da.sharedIOInfo.tachofile != null)
                MainActivity.da.sharedIOInfo.tachofile.delete();
            MainActivity.da.sharedIOInfo.tachofile = null;
            return true;
        } catch (Exception e1) {
            handleException(e1);
            return false;
        } finally {
            MainActivity.da.l.unlock();
        }
    }

    /**
     * Handles one complete tachograph answer during a download. A 0x76 answer must echo the
     * expected counters and type; its data after four bytes is appended to the temp file, and a
     * 255-byte answer means more blocks follow, so counters advance and another request is
     * flagged. A shorter answer ends the file. A 0x7F answer to 0x36 asks for a resend or ends the
     * file. Returns false on errors, which makes readData stop the download; a zero length does
     * nothing and returns true.
     */
    private boolean HandleTachoDownload(byte[] data, int reclen) {
        boolean error = true;
        boolean errproc = false;
        //Tacho-Nachricht am Ende zurücksetzen
        boolean doContinue = false;


        if (reclen == 0) {
            return true;
        }


        try {

            switch (data[0]) {
                case 0x76:
                    if (reclen < 4) {
                        errproc = true;
                        break;
                    }


                    // The echoed type carries extra high bits depending on the tachograph: for
                    // 0x30..0x35 the expected type gains 0x30, for 0x21..0x25 it gains 0x20. So
                    // datatype 2 with data[3] 0x32 expects 0x32 and matches. Only 0x31, 0x21 and
                    // 0x01 also set a tachoVersion.
                    byte cmpdatatype = datatype;
                    int tachoVersion = 0;
                    if (data[3] >= 0x30 && data[3] <= 0x35) {
                        cmpdatatype = (byte) (cmpdatatype | 48);
                        if (data[3] == 0x31)//V22
                        {
                            tachoVersion = ConstantIOIO.SmartTachoVersion.V22.value;
                        }


                    } else if (data[3] >= 0x21 && data[3] <= 0x25) {
                        cmpdatatype = (byte) (cmpdatatype | 32);
                        if (data[3] == 0x21)//V21
                        {
                            tachoVersion = ConstantIOIO.SmartTachoVersion.V21.value;
                        }
                    } else if (data[3] >= 0x01 && data[3] <= 0x05) {
                        if (data[3] == 0x1) {
                            //V10
                            tachoVersion = ConstantIOIO.SmartTachoVersion.V10.value;
                        }
                    }

                    // The detected version is saved only when it differs from the stored one, so
                    // the settings are not written on every block.
                    if (tachoVersion > 0 && tachoVersion != MainActivity.da.mainSettings.gprof.tachodownloadversion) {
                        MainActivity.da.mainSettings.gprof.tachodownloadversion = tachoVersion;
                        MainActivity.da.mainSettings.saveSettingsAndMakeVersion();
                    }

                    // A mismatch means the answer belongs to another block; the same request is
                    // sent again up to 10 times, then the retry count resets and an error is
                    // reported. That break leaves error true, so readData ends the download.
                    if (data[1] != this.blockseqcounter || data[2] != this.wraparcounter || data[3] != cmpdatatype) {
                        this.wdtyperetry++;
                        if (this.wdtyperetry <= 10) {
                            this.doSendTachoDownloadData = true;
                            return true;
                        } else {
                            this.wdtyperetry = 0;
                            this.SendTachoDownloadErrorToServer("To many retries of same part", bytesToHex(data, 0, reclen));
                            break;
                        }
                    }
                    this.wdtyperetry = 0;

                    MainActivity.da.l.lock();
                    try {
                        // The temp file name joins the echoed type in decimal and the request
                        // payload in hex, so each file request gets its own file. A stream is
                        // opened only when none is open or the target file changes; a non-empty
                        // file of that name is deleted and recreated first, so a restarted file
                        // starts empty.
                        byte idbyte = data[3];
                        byte[] cardidbyte = this.tachodownloaddata;
                        String fname = "TachoData_" + idbyte + "_" + bytesToHex(cardidbyte, 0, cardidbyte.length, false) + ".temp";
                        File fi = getSimmaFile(fname, "TachoFilesTemp");

                        if (tachof == null || MainActivity.da.sharedIOInfo.tachofile == null || !MainActivity.da.sharedIOInfo.tachofile.getAbsolutePath().equals(fi.getAbsolutePath())) {
                            MainActivity.da.sharedIOInfo.tachofile = fi;
                            if (fi.length() > 0) {
                                fi.delete();
                                fi.createNewFile();
                            }
                            tachof = new FileOutputStream(fi);
                        }

                    } catch (Exception e) {

                        handleException(e);
                        this.SendTachoDownloadErrorToServer("Create Temp Downloadfile failed", e.getMessage());
                        return false;
                    } finally {
                        MainActivity.da.l.unlock();
                    }

                    // Skips the four header bytes (0x76, both counters, type) and writes only the
                    // data.
                    tachof.write(data, 4, reclen - 4);
                    tachof.flush();
                    //packetsize =255 += 4 bytes = 251 Bytes.
                    if (reclen >= 255) {

                        // A 255-byte answer is a full block with more to follow. The counters are
                        // bytes, so -1 is 0xFF: the block counter rolls from 0xFF to 0 and bumps
                        // the wrap counter, which goes from 0xFF to 1 rather than 0. Block 0xFF
                        // with wrap 0 becomes block 0 with wrap 1.
                        if (this.blockseqcounter == -1) {
                            if (this.wraparcounter == -1)
                                this.wraparcounter = 1;
                            else
                                this.wraparcounter += 1;
                            this.blockseqcounter = 0;
                        } else
                            this.blockseqcounter += 1;

                        this.doSendTachoDownloadData = true;
                        error = false;
                        break;
                    }

                    //end
                    tachof.close();
                    // A shorter answer is the file's last block: the stream is closed,
                    // StartTachoDownloadNextFile(true) finishes the file, and another request is
                    // flagged only when a further entry was loaded.
                    tachof = null;
                    doContinue = true;
                    if (this.StartTachoDownloadNextFile(true))
                        this.doSendTachoDownloadData = true;
                    error = false;
                    break;

                case 0x7F:
                    // Only negative answers to the 0x36 request are handled; any other counts as
                    // unhandled.
                    if (data[1] != 0x36) {
                        errproc = true;
                        break;
                    }
                    if (data[2] == 0x21) {
                        //send same Data Again
                        this.doSendTachoDownloadData = true;
                        // Code 0x21 asks for the same block again, so the counters stay unchanged.
                        logTacho("Send same data again");
                        error = false;
                        break;
                    }

                    // Two negative codes end the current file instead of failing: 0x31 for type 2
                    // and 0x22 for type 6. For an aborted card the partial temp file is emptied,
                    // and a log line is posted only if a block had arrived, that is the counters
                    // left their start values 1 and 0.
                    boolean cardAborted = datatype == 6 && data[2] == 0x22;
                    if (!((datatype == 2 && data[2] == 0x31) || cardAborted)) {
                        errproc = true;
                        break;
                    }

                    if (tachof != null)
                        tachof.close();
                    tachof = null;
                    doContinue = true;

                    MainActivity.da.l.lock();
                    try {
                        if (cardAborted) {
                            if (MainActivity.da.sharedIOInfo.tachofile != null && MainActivity.da.sharedIOInfo.tachofile.length() > 0) {
                                if (this.blockseqcounter != 1 || this.wraparcounter != 0) {
                                    UIUpdate u = new UIUpdate();
                                    u.logString = "Card Download was aborted during download process (could be that card was removed), cardno: " + bytesToHex(tachodownloaddata, 0, tachodownloaddata.length, false);
                                    u.post();
                                }
                                MainActivity.da.sharedIOInfo.tachofile.delete();
                                MainActivity.da.sharedIOInfo.tachofile.createNewFile();
                            }
                        }
                    } finally {
                        MainActivity.da.l.unlock();
                    }
                    // The emptied or finished file is then handed on like a completed one, and the
                    // next queued request starts.
                    if (this.StartTachoDownloadNextFile(true))
                        this.doSendTachoDownloadData = true;
                    error = false;
                    break;
                default:
                    //Unhandled response meldung
                    errproc = true;
                    break;
            }


            // errproc covers too-short answers, unknown answer codes and unhandled negative codes;
            // each is reported with the raw bytes.
            if (errproc) {
                this.SendTachoDownloadErrorToServer("Unhandeld Error command from Tachograph", bytesToHex(data, 0, reclen));
            }
        } catch (Exception e) {
            handleException(e);
            error = true;
            this.SendTachoDownloadErrorToServer("Exception till Tachograph download", e.getMessage());
        } finally {
            // After a file ended, the expected-answer markers are cleared even when a later step
            // threw.
            if (doContinue) {
                this.getTachomsg = false;
                actTachomsg = TachoInterfaceState.none;
            }
        }
        // Every failure path closes the temp stream so the next attempt reopens it.
        if (error) {

            if (tachof != null) {
                try {
                    tachof.close();
                    tachof = null;
                } catch (Exception e) {
                    handleException(e);
                }
            }
        }
        return !error;
    }


    /**
     * Sends type and detail joined by a comma as a downloaderror tacho message.
     */
    private void SendTachoDownloadErrorToServer(String failuretype, String failure) {
        MainActivity.da.sMessages.SendTachoMessage(failuretype + "," + failure, TachoInterfaceState.downloaderror);
    }


    /**
     * Prepares a new download under the shared lock: clears the queued requests and the break
     * flag, deletes every temp file, deletes .old files and renames .send files by appending .old,
     * so x.send becomes x.send.old. A failure is reported and returns false; success clears
     * TachodownloadOK.
     */
    public boolean InitTachoDownload() {
        MainActivity.da.l.lock();
        try {
            MainActivity.da.sharedIOInfo.tachodownloadInfos.clear();
            MainActivity.da.sharedIOInfo.tachoDownloadBreak = false;
            //Allte temp files aus temp verzeichnis löschen
            for (File fi : Tools.getSimmaFiles("TachoFilesTemp")) {
                fi.delete();
            }
            //Alte "old" files löschen, "send" files in "old" umbenennen
            for (File fi : Tools.getSimmaFiles("TachoFiles")) {
                if (fi.getName().endsWith(".old")) {
                    fi.delete();
                }
                if (fi.getName().endsWith(".send")) {
                    fi.renameTo(new File(fi.getParent() + "/" + fi.getName() + ".old"));
                }
            }
        } catch (Exception e) {
            handleException(e);
            SendTachoDownloadErrorToServer("Delete old tacho files failed", e.getMessage());
            return false;
        } finally {
            MainActivity.da.l.unlock();
        }


        TachodownloadOK = false;
        return true;
    }

    /**
     * Fixed payload of the upload request that readData queues after a downloadPart or
     * downloadLastPart acknowledgement; the answer must start 0x75 0x10 0xFF.
     */
    public byte[] GetTachoRequestUploadData() {
        byte[] upload = new byte[]{0x35, (byte) 0x00, (byte) 0x44, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        return upload;
    }

    /**
     * Two-byte end-session payload queued by StartTachoDownloadNextFile once all files are done
     * and doCloseSession is set.
     */
    public byte[] GetTachoEndSessionData() {
        byte[] data = new byte[2];
        data[0] = 0x37;
        data[1] = 0x0;
        return data;
    }


    /**
     * Advances the download queue. With oldisok, the current temp file's extension is replaced by
     * .ok (TachoData_2_AB.temp becomes TachoData_2_AB.ok) and its queue entry removed. Returns
     * true only when a further entry was loaded and Tachodownloading set; returns false when
     * TachodownloadOK was already set, when the queue is empty (marking success, queuing the end
     * session if requested and writing the info file) or on an exception.
     */
    public boolean StartTachoDownloadNextFile(boolean oldisok) {
        MainActivity.da.l.lock();
        try {
            MainActivity.da.sharedIOInfo.tachoDownloadBreak = false;
            if (oldisok) {
                this.Tachodownloading = false;
                File fi = MainActivity.da.sharedIOInfo.tachofile;

                if (fi != null && fi.exists()) {
                    String fname = fi.getAbsolutePath();
                    // Cuts at the last dot in the full path, so only the extension is replaced.
                    fname = fname.substring(0, fi.getAbsolutePath().lastIndexOf("."));
                    fi.renameTo(new File(fname + ".ok"));
                }

                if (MainActivity.da.sharedIOInfo.tachodownloadInfos.size() > 0)
                    MainActivity.da.sharedIOInfo.tachodownloadInfos.remove(0);
            }
            if (this.TachodownloadOK) {
                return false;
            }


            if (MainActivity.da.sharedIOInfo.tachodownloadInfos.size() > 0) {

                // Queue entries hold the data type in byte 0 and the request payload after it;
                // each file restarts at block 1, wrap 0.
                byte[] dinfo = MainActivity.da.sharedIOInfo.tachodownloadInfos.get(0);
                this.datatype = dinfo[0];
                this.tachodownloaddata = new byte[dinfo.length - 1];
                System.arraycopy(dinfo, 1, this.tachodownloaddata, 0, dinfo.length - 1);
                this.blockseqcounter = 1;
                this.wraparcounter = 0;
            } else {
                TachodownloadOK = true;
                if (doCloseSession) {
                    this.doCloseSession = false;
                    // The end-session payload is parked in tachobuffsend and doSendTachoData tells
                    // the caller to send it; TachoEndSession makes readData end the transfer when
                    // its answer comes.
                    this.tachobuffsendlen = 2;
                    System.arraycopy(GetTachoEndSessionData(), 0, this.tachobuffsend, 0, this.tachobuffsendlen);
                    this.tachobuffsendindex = 0;
                    this.TachoEndSession = true;
                    this.doSendTachoData = true;
                }

                File infofile = getSimmaFile("TachodownloadIs.info", "TachoFilesTemp");
                if (!infofile.exists()) {
                    infofile.createNewFile();
                }
                // FileOutputStream replaces any earlier content, so the info file holds only
                // "DownloadSuccessful".
                FileOutputStream fo = new FileOutputStream(infofile);
                fo.write("DownloadSuccessful".getBytes());
                fo.close();
                return false;
            }
        } catch (Exception e) {
            handleException(e);
            return false;
        } finally {
            MainActivity.da.l.unlock();
        }
        this.Tachodownloading = true;
        return true;
    }

    public void log(final String s) {
        MainActivity.da.log.logDebug("cioio", s);
    }





    public void logTacho(final String s) {
        MainActivity.da.log.logDebug("cioiotacho", s);
    }


    /**
     * Used when the download CAN cannot be initialised: clears every tacho flag under the shared
     * lock, notifies the server, sets downloadDisabled and moves both state fields to Loop so the
     * init sequence stops.
     */
    public void cannotOpenDownloadCan() {
        MainActivity.da.l.lock();
        try {
            TachoInterfaceState letzt = MainActivity.da.sharedIOInfo.tachomsg.getIState();
            MainActivity.da.sharedIOInfo.tachomsg.getAndReset(letzt);
            MainActivity.da.sharedIOInfo.tachoDownloadBreak = false;
            this.Tachodownloading = false;
            this.TachodownloadOK = false;
            this.TachoEndSession = false;
            this.tachoRequestUpload = false;
            this.doCloseSession = false;
            this.doSendTachoData = false;
            this.doSendTachoDownloadData = false;
            this.downloadCanOpen = false;
        } finally {
            MainActivity.da.l.unlock();
        }
        MainActivity.da.sMessages.SendTachoMessage("Cannot Init download can, please check BLT IO-Box Hardware version!", TachoInterfaceState.errorCanInit);
        this.downloadDisabled = true;
        this.state = CioioCMD.Loop;
        this.newState = CioioCMD.Loop;
    }


    /**
     * Reads available bytes into intbuffer, then handles each complete frame at its front: byte 2
     * gives the payload length, so a frame is complete once bPoint is at least that length plus 3.
     * Each frame clears waiting, refreshes lastMsgRec, is dispatched by its command byte and
     * removed. Returns the hex of the buffer at the last handled frame plus decoded details, or
     * "nothting" when none was complete. Any exception drops all buffered bytes.
     */
    public String readData() {
        String status = "nothting";
        try {

            if (in.available() > 0) {

                // Reads at most the free space after bPoint; filling the buffer completely, or a
                // read of zero or less, resets bPoint and drops the buffered bytes.
                int len = in.read(intbuffer, bPoint, intbuffer.length - bPoint);

                if (len <= 0) {
                    bPoint = 0;
                } else {
                    bPoint += len;
                    if (bPoint >= intbuffer.length) {
                        bPoint = 0;
                    }

                }
            }
            // Bytes start, cmd, 2, x, y give bPoint 5 and 2 <= 5 - 3, so the frame is handled;
            // with only start, cmd, 2, x the loop waits for more input.
            while (bPoint >= 3 && getIntfromUnsignedByte(intbuffer[2]) <= bPoint - 3) {


                // Without a start byte at the front there is no frame boundary to find, so all
                // buffered bytes are dropped.
                if (intbuffer[0] != ConstantIOIO.Uart_Command_Start) {
                    bPoint = 0;
                    return status;
                }
                int datalen = getIntfromUnsignedByte(intbuffer[2]);
                int bytelen = datalen + 3;

                lastMsgRec = System.currentTimeMillis();


                status = bytesToHex(intbuffer, bPoint);

                waiting = false;

                // Command byte of the last sent frame, used to interpret Return answers; null when
                // nothing longer than two bytes was sent.
                Byte lastCommand = null;
                if (lastSendedPacket != null && lastSendedPacket.length > 2)
                    lastCommand = Byte.valueOf(lastSendedPacket[1]);

                switch (intbuffer[1]) {
                    case ConstantIOIO.Uart_Command_GetStates:
                        // GetStates: byte 3 is the connection state and byte 4 switches the
                        // virtual pulse mode; absent bytes leave both unchanged.
                        if (bytelen > 3) {
                            this.ioioConnState = intbuffer[3];
                        }
                        if (bytelen > 4) {
                            if (getIntfromUnsignedByte(intbuffer[4]) == 0)
                                impulsManager.virtActive = false;
                            else
                                impulsManager.virtActive = true;
                        }
                        receivedcioioOK = true;
                        break;


                    case ConstantIOIO.Uart_Command_GetInfo: {
                        // The info text runs from byte 3 up to a zero byte or the frame end and is
                        // split on "|": field 1 is the app date, field 2 the hardware version.
                        // Firmware below 1.1.0 gets one NORMAL impulse value added, and the
                        // counter overflow is set on every info answer.
                        int len = 3;
                        while (intbuffer[len] != 0 && len < bytelen) {
                            len++;
                        }
                        len -= 3;
                        String ioioinfo = new String(intbuffer, 3, len);
                        this.ioioinfo = ioioinfo;
                        this.infoStrings = ioioinfo.split("\\|");
                        if (this.infoStrings.length > 1) {
                            this.ioioAppDate = this.infoStrings[1];
                        }
                        if (this.infoStrings.length > 2) {
                            this.hardVersion.fromHardwareIOBox(this.infoStrings[2]);
                        }
                        if (!this.curVersion.isHigherOrEqual(1, 1, 0)) {
                            this.impulsManager.addValue(1, ImpulseManager.ImpulseTyp.NORMAL);
                        }
                        this.impulsManager.setCounterOverflow(ConstantIOIO.RESET_IMPULSE_COUNTER);
                        status += "\r\n  Info: " + ioioinfo;

                        receivedcioioOK = true;
                        break;
                    }

                    case ConstantIOIO.Uart_Command_GetCAN_State:

                        // Needs at least one payload byte to carry the state.
                        if (bytelen >= 4) {
                            this.canState = getIntfromUnsignedByte(intbuffer[3]);
                            receivedcioioOK = true;
                            canStateChanged = true;
                        }
                        break;
                    case ConstantIOIO.Uart_Command_GetCAN_Buffer://can buf received
                    {
                        receivedcioioOK = true;
                        // Entries are slot id, length byte and data, and pos jumps to dataPos +
                        // msglen after each. Weight entries are decoded here; every other entry
                        // refreshes the CAN clock, clears the recovery flags and stores eight data
                        // bytes in cbm.
                        int pos = 3;
                        while (pos < bytelen) {

                            byte id = intbuffer[pos];
                            int msglen = getIntfromUnsignedByte(intbuffer[pos + 1]);
                            int dataPos = pos + 2;
                            if (id == this.vehicleWeightId) {
                                // Weight is four big-endian bytes in half-kilogram units and the
                                // next byte has one bit per axle: raw 30000 gives 15000.0 kg and
                                // bits 0x0F give 4 axles. A zero weight is skipped. Shared FMS
                                // data is updated only when the axle bits change or the weight
                                // moves by more than 0.1 kg.
                                int rawWeight = getuIntFromBytesBE(intbuffer, dataPos, 4);
                                byte axesBits = intbuffer[dataPos + 4];
                                int axes = 0;
                                for (int bit = 0; bit < 8; bit++) {
                                    if ((axesBits >> bit & 1) == 1) {
                                        axes++;
                                    }
                                }
                                double weight = rawWeight * 1.0 / 2.0;
                                if (weight > 0.0) {
                                    if (this.vehicleAxesBit != axesBits || this.vehicleWeightkg - 0.1 > weight || this.vehicleWeightkg + 0.1 < weight) {
                                        this.vehicleAxesBit = axesBits;
                                        this.vehicleWeightkg = weight;
                                        this.vehcileWeightChanged = true;
                                        this.vehicleTotalAxes = axes;
                                        MainActivity.da.l.lock();
                                        try {
                                            MainActivity.da.sharedIOInfo.fmsD.setvehicleWeight(this.vehicleWeightkg);
                                            MainActivity.da.sharedIOInfo.fmsD.setvehcileCountAxes(this.vehicleTotalAxes);
                                        } finally {
                                            MainActivity.da.l.unlock();
                                        }
                                    }
                                    status += "\r\n  Vehicle Weight = " + (int) weight + "kg Axes=" + axes;
                                }
                            } else {
                                this.alreadyNewCANInited = false;
                                this.alreadyNewSPIInited = false;
                                this.alreadyHardwareReset = false;
                                this.canActive = true;
                                this.lastCANRec = System.currentTimeMillis();
                                this.cbm.setValue(id, intbuffer, dataPos, 8);
                                CanBuffer cb = this.cbm.getCanBuff(id);

                                status += "\r\n  canRec: id=" + id + " d=" + bytesToHex(intbuffer, dataPos, 8);
                                // Decoders run only for changed buffer values, under the shared
                                // lock.
                                if (cb.hasChanged) {
                                    MainActivity.da.l.lock();
                                    try {
                                        //Auswertung nach Position der FMS-ID in Constant.FmsIDs
                                        switch (cb.fmsid.ordinal()) {
                                            // Because the cases are enum positions, reordering
                                            // Constant.FmsIDs would send values to the wrong
                                            // decoder.
                                            case 9:
                                            case 21:
                                            case 22:
                                            case 23:
                                                MainActivity.da.sharedIOInfo.liebdata.decodePacket(cb.value, cb.fmsid);
                                                break;
                                            case 16:
                                                // Adding 0.5 before the int cast rounds a
                                                // non-negative level, so 42.6 gives 43.
                                                MainActivity.da.sharedIOInfo.fmsD.setfuellevel((int) (CanDecoder.getFuelLevel(cb.value) + 0.5));
                                                break;
                                            case 3:
                                                MainActivity.da.sharedIOInfo.fmsD.setengineoperation(CanDecoder.getEngineHours(cb.value));
                                                break;
                                            case 0:
                                                MainActivity.da.sharedIOInfo.fmsD.setfuelused(CanDecoder.getFuelConsumption(cb.value));
                                                break;
                                            case 12:
                                                MainActivity.da.sharedIOInfo.fmsD.setfuelusedhighres(CanDecoder.getFuelConsHighResolution(cb.value));
                                                break;
                                            case 5:
                                                MainActivity.da.sharedIOInfo.fmsD.setvehdistance(CanDecoder.getHighResolutionDistance(cb.value));
                                                break;
                                            case 6:
                                                MainActivity.da.sharedIOInfo.fmsD.setservicedistance(CanDecoder.getServiceInformation(cb.value));
                                                break;
                                            case 26:
                                                MainActivity.da.log.logDebug("cansniff", "canSniff: id=" + bytesToHex(new byte[]{id}) + " d=" + bytesToHex(intbuffer, dataPos, 8));
                                                break;
                                            default:
                                                break;
                                        }
                                    } finally {
                                        MainActivity.da.l.unlock();
                                    }
                                }
                            }
                            pos = dataPos + msglen;
                            this.canRec += msglen;
                        }
                    }

                    break;

                    case ConstantIOIO.Uart_Command_GetPulses: {
                        // Old format: pin, length byte, then a four-byte big-endian count. pos
                        // moves to the next entry before the value is read, and an entry reaching
                        // past the frame stops parsing. The first answer seeds each counter from
                        // its stored last state (key pin, -1 meaning none, then the raw value is
                        // used); later answers update it.
                        int pos = 3;
                        while (pos + 1 < bytelen) {
                            byte pin = intbuffer[pos];
                            int dataPos = pos + 2;
                            pos = getIntfromUnsignedByte(intbuffer[pos + 1]) + dataPos;
                            if (pos > bytelen)
                                break;
                            int rawval = getuIntFromBytesBE(intbuffer, dataPos, 4);
                            MainActivity.da.l.lock();
                            try {
                                if (this.firstGetImpulse) {
                                    int lastlastVal = MainActivity.da.sharedIOInfo.lastImpulseState.get(pin, -1);
                                    int startval = lastlastVal >= 0 ? lastlastVal : rawval;
                                    impulsManager.initImpulsCounter(pin, startval, rawval, null, ImpulseManager.ImpulseTyp.NORMAL);
                                } else {
                                    impulsManager.setImpulsCounter(pin, rawval, null, ImpulseManager.ImpulseTyp.NORMAL);
                                }
                            } finally {
                                MainActivity.da.l.unlock();
                            }
                            status += " i" + pin + "=" + rawval;
                        }
                        // After each pulse answer the request sequence byte advances, seeding is
                        // over, the connection counts as OK and the impulse values are marked
                        // valid.
                        impulsCountUp++;
                        this.firstGetImpulse = false;
                        ioioConnectionOK = true;
                        receivedcioioOK = true;
                        impulsManager.setValid();

                        break;
                    }

                    case ConstantIOIO.Uart_Command_GetPulses2: {
                        // New format: pin, length byte, then a state byte, a two-byte forward and
                        // a two-byte reverse count. erased records the pins already seen in this
                        // frame.
                        ArrayList<Integer> erased = new ArrayList<>();
                        int pos = 3;
                        while (pos + 1 < bytelen) {
                            byte pin = intbuffer[pos];
                            int msglen = getIntfromUnsignedByte(intbuffer[pos + 1]);
                            pos += 2;
                            int nextPos = pos + msglen;
                            if (nextPos > bytelen)
                                break;

                            //Zeitzähler statt Pin
                            if (pin == (byte) 0xFF) {
                                // Pin 0xFF carries a two-byte millisecond time counter instead of
                                // a pin; pos then moves 5 bytes past the entry data start and the
                                // loop resumes there.
                                MainActivity.da.l.lock();
                                try {
                                    int ms = getuIntFromBytesBE(intbuffer, pos, 2);
                                    pos += 5;
                                    MainActivity.da.sharedIOInfo.timediff.addCounter(ms);

                                } finally {
                                    MainActivity.da.l.unlock();
                                }
                                continue;
                            }

                            int pinstate = getuIntFromBytesBE(intbuffer, pos, 1);
                            pos += 1;
                            int rawval = getuIntFromBytesBE(intbuffer, pos, 2);
                            int revrawval = getuIntFromBytesBE(intbuffer, pos + 2, 2);
                            boolean stateOff = pinstate <= 0;

                            boolean newmsgtype = false;
                            // A pin repeated in this frame with msglen + nextPos + 1 at least
                            // bytelen counts as the new message type: on seeding its stored state
                            // is looked up under key pin + 1000, and no init or update runs for
                            // it.
                            if (erased.contains((int) pin) && msglen + nextPos + 1 >= bytelen)
                                newmsgtype = true;

                            boolean hasvalue = true;
                            // The first answer seeds forward and reverse counters from stored
                            // states (-1 means none and falls back to the raw value) and clears
                            // hasvalue so the same entry is not applied again as an update. A
                            // state byte of 0 makes stateOff true.
                            if (this.firstGetImpulse) {
                                MainActivity.da.l.lock();
                                try {
                                    int key = newmsgtype ? pin + 1000 : pin;
                                    int lastlastVal = MainActivity.da.sharedIOInfo.lastImpulseState.get(key, -1);
                                    int revlastVal = MainActivity.da.sharedIOInfo.lastImpulseStateReverse.get(key, -1);
                                    int startval = lastlastVal >= 0 ? lastlastVal : rawval;
                                    if (revlastVal < 0) {
                                        revlastVal = revrawval;
                                    }
                                    if (!newmsgtype) {
                                        impulsManager.initImpulsCounter(pin, startval, rawval, stateOff, ImpulseManager.ImpulseTyp.NORMAL);
                                        impulsManager.initImpulsCounter(pin, revlastVal, revrawval, stateOff, ImpulseManager.ImpulseTyp.REVERSE);
                                    }
                                    hasvalue = false;
                                } catch (Exception e) {
                                    handleException(e);
                                } finally {
                                    MainActivity.da.l.unlock();
                                }
                            }
                            if (!this.firstGetImpulse && hasvalue && !newmsgtype) {
                                impulsManager.setImpulsCounter(pin, rawval, stateOff, ImpulseManager.ImpulseTyp.NORMAL);
                                impulsManager.setImpulsCounter(pin, revrawval, stateOff, ImpulseManager.ImpulseTyp.REVERSE);
                            }
                            status += " i" + pin + "=" + rawval + "/" + revrawval;
                            erased.add((int) pin);
                            pos = nextPos;
                        }
                        this.firstGetImpulse = false;
                        impulsCountUp++;
                        ioioConnectionOK = true;
                        receivedcioioOK = true;
                        impulsManager.setValid();

                        break;
                    }

                    case ConstantIOIO.Uart_Command_GetTachoData:
                        // Each GetTachoData answer appends its payload to tachobuffrec. An answer
                        // that would reach 1024 bytes clears the collection and throws, so the
                        // catch reports it and drops the input buffer.
                        this.restartDownloadOnIgn = false;
                        this.debugtype = 1;

                        if (this.tachobuffreclen + datalen >= this.tachobuffrec.length) {
                            this.tachobuffreclen = 0;
                            this.getTachomsg = false;
                            actTachomsg = TachoInterfaceState.none;
                            throw new Exception("Tacho Buffer Overrun");

                        }
                        System.arraycopy(intbuffer, 3, this.tachobuffrec, this.tachobuffreclen, bytelen - 3);
                        this.tachobuffreclen += bytelen - 3;
                        MainActivity.da.l.lock();
                        try {
                            MainActivity.da.sharedIOInfo.tachoRecCount+=bytelen - 3;
                        }finally {
                            MainActivity.da.l.unlock();
                        }


                        // A 150-byte payload (frame length 153) means the tachograph answer
                        // continues and the next chunk is requested; a shorter payload ends it.
                        if (bytelen >= 153)//=150Bytes
                        {
                            actTachomsg = TachoInterfaceState.transfer;
                        } else {
                            // Nothing collected at all means no answer yet: the state returns to
                            // Loop and two timeouts are checked.
                            if (this.tachobuffreclen == 0) {
                                this.newState = CioioCMD.Loop;
                                //Abbruch, neuer Versuch nach Zündungswechsel
                                if (tachoTimeoutStart.addMilliseconds(60000).beforeNow() && this.tachoTimeoutStart.before(this.lastIgnOff.addMilliseconds(60000))) {
                                    // Taken when 60 s passed since the last tacho send and that
                                    // send started before lastIgnOff plus 60 s: the transfer is
                                    // ended and restartDownloadOnIgn set. With a download queued,
                                    // the temp file is deleted and tachoDownloadBreak set;
                                    // otherwise the server gets a session error.
                                    this.Tachodownloading = false;
                                    this.getTachomsg = false;
                                    this.restartDownloadOnIgn = true;
                                    this.remoteSessionIsOpen = false;
                                    this.sendEndTachoTransfer();
                                    if (actTachomsg != TachoInterfaceState.none) {
                                        MainActivity.da.l.lock();
                                        try {
                                            if (MainActivity.da.sharedIOInfo.tachodownloadInfos.size() == 0) {
                                                MainActivity.da.sMessages.SendTachoMessage("Remote-Session open failed, ioio disconneced", TachoInterfaceState.downloaderror);
                                            } else {
                                                if (MainActivity.da.sharedIOInfo.tachofile != null)
                                                    MainActivity.da.sharedIOInfo.tachofile.delete();
                                                MainActivity.da.sharedIOInfo.tachofile = null;
                                                MainActivity.da.sharedIOInfo.tachoDownloadBreak = true;
                                            }
                                        } catch (Exception e) {
                                            handleException(e);
                                        } finally {
                                            MainActivity.da.l.unlock();
                                        }
                                    }
                                    actTachomsg = TachoInterfaceState.none;
                                }
                                if (tachoTimeoutStart.addMilliseconds(ConstantIOIO.cioioTachoTimeoutms).beforeNow()) {

                                    // After cioioTachoTimeoutms without any answer, the transfer
                                    // is started and at once ended, then either the session
                                    // failure is reported or the running download is aborted and
                                    // reported.
                                    this.sendStartTachoTransfer(Constant.FmsIDs.Tachograph_Download_SendID);
                                    this.Tachodownloading = false;
                                    this.getTachomsg = false;
                                    this.actTachomsg = TachoInterfaceState.none;
                                    this.sendEndTachoTransfer();
                                    MainActivity.da.l.lock();
                                    try {
                                        if (MainActivity.da.sharedIOInfo.tachodownloadInfos.size() == 0) {
                                            this.SendTachoDownloadErrorToServer("Remote-Session open failed, (Tacho-Timeout)", bytesToHex(tachobuffrec, 0, tachobuffreclen));
                                        } else {
                                            this.AbortActTachoDownload();
                                            MainActivity.da.sharedIOInfo.tachoDownloadBreak = true;
                                            SendTachoDownloadErrorToServer("Timeout during TachoDownload (no failure source match -> Aborted)", "");
                                        }
                                    } finally {
                                        MainActivity.da.l.unlock();
                                    }
                                }
                            } else {
                                // With a complete answer collected, it is routed by what was
                                // pending: session open, end session, upload request, download
                                // block, or a plain reply forwarded to the server. tachobuffreclen
                                // is reset afterwards for the next answer.
                                if (!this.remoteSessionIsOpen) {
                                    // The session counts as open only on 0x50 0x7E; parked data is
                                    // then flagged for sending.
                                    if (this.tachobuffreclen >= 2 && this.tachobuffrec[0] == 0x50 && this.tachobuffrec[1] == 0x7E) {
                                        this.remoteSessionIsOpen = true;
                                        if (this.tachobuffsendlen > 0) {
                                            //send reply
                                            this.doSendTachoData = true;
                                        }
                                    } else {
                                        this.Tachodownloading = false;
                                        this.getTachomsg = false;
                                        this.actTachomsg = TachoInterfaceState.none;
                                        this.sendEndTachoTransfer();
                                        String s = bytesToHex(tachobuffrec, 0, tachobuffreclen);
                                        this.SendTachoDownloadErrorToServer("Remote-Session open failed", s);
                                    }

                                } else if (this.TachoEndSession) {
                                    this.TachoEndSession = false;
                                    this.getTachomsg = false;
                                    this.actTachomsg = TachoInterfaceState.none;
                                    this.sendEndTachoTransfer();
                                } else if (this.tachoRequestUpload) {
                                    this.tachoRequestUpload = false;
                                    //send Tacho Request Block Upload
                                    if (this.tachobuffreclen >= 3 && this.tachobuffrec[0] == 0x75 && this.tachobuffrec[1] == 0x10 && this.tachobuffrec[2] == (byte) 0xFF) {
                                        // An upload request is accepted on 0x75 0x10 0xFF; the
                                        // first queued file request is then loaded without
                                        // finishing any previous file.
                                        if (this.StartTachoDownloadNextFile(false)) {
                                            this.doSendTachoDownloadData = true;
                                        }
                                    } else {
                                        this.Tachodownloading = false;
                                        this.getTachomsg = false;
                                        this.actTachomsg = TachoInterfaceState.none;
                                        this.sendEndTachoTransfer();
                                        String s = bytesToHex(tachobuffrec, 0, tachobuffreclen);
                                        this.SendTachoDownloadErrorToServer("Tacho RequestUpload failed", s);
                                    }
                                } else if (this.Tachodownloading) {
                                    // A false result ends the download and clears the pending
                                    // markers.
                                    if (!this.HandleTachoDownload(this.tachobuffrec, this.tachobuffreclen)) {
                                        this.Tachodownloading = false;
                                        this.getTachomsg = false;
                                        this.actTachomsg = TachoInterfaceState.none;
                                    }

                                } else {
                                    this.getTachomsg = false;
                                    this.actTachomsg = TachoInterfaceState.none;
                                    this.waitForTestPacket = false;
                                    // A bare session confirmation is not forwarded;
                                    // waitForTestPacket is cleared in either case.
                                    if (!(this.tachobuffreclen == 2 && this.tachobuffrec[0] == 0x50 && this.tachobuffrec[1] == 0x7E)) {
                                        MainActivity.da.sMessages.SendTachoMessage(this.tachobuffrec, 0, this.tachobuffreclen, ConstantIOIO.TachoInterfaceState.transfer);
                                    }
                                }
                                this.tachobuffreclen = 0;
                            }
                        }
                        receivedcioioOK = true;

                        break;
                    case ConstantIOIO.Uart_Command_TachoError:
                        // Thrown so the catch below reports it when a tacho step is pending and
                        // drops the buffered input.
                        throw new Exception("Tacho Communication error: " + bytesToHex(intbuffer, bytelen));
                    case ConstantIOIO.Uart_Command_GetLog:
                        // The log payload is kept as hex for the caller.
                        debugInfo = bytesToHex(intbuffer, 3, datalen);
                        receivedcioioOK = true;
                        break;
                    case ConstantIOIO.Uart_Command_Return:
                        receivedcioioOK = true;
                        // Return answers carry a result byte; one without it is only acknowledged.
                        if (datalen < 1)
                            break;
                        this.msgErrorByte = intbuffer[3];
                        // While a tacho step waits and CAN works, a non-zero result reports an
                        // error and ends the step; a zero result finishes initDownload or
                        // stopDownload (restarting instead when stopDownloadBuffered) or, after a
                        // download part, queues the upload request.
                        if (this.msgErrorByte != ConstantIOIO.Uart_Result_CANNotWorking && actTachomsg != TachoInterfaceState.none) {
                            this.debugtype = 1;
                            if (this.msgErrorByte != 0) {
                                String s = "Send Tacho data to io box error: " + bytesToHex(new byte[]{this.msgErrorByte});
                                this.getTachomsg = false;
                                this.SendTachoDownloadErrorToServer("Tacho Error", s);
                                actTachomsg = TachoInterfaceState.none;
                                break;
                            }
                            switch (actTachomsg) {
                                case initDownload:
                                case stopDownload:
                                    if (this.stopDownloadBuffered) {
                                        this.Tachodownloading = false;
                                        this.getTachomsg = false;
                                        InitTachoDownload();
                                        actTachomsg = TachoInterfaceState.initDownload;
                                        this.remoteSessionIsOpen = false;
                                        sendStartTachoTransfer(Constant.FmsIDs.Tachograph_Download_SendID);
                                        this.stopDownloadBuffered = false;
                                        break;
                                    }
                                    MainActivity.da.sMessages.SendTachoMessage("", actTachomsg);
                                    MainActivity.da.l.lock();
                                    try {
                                        MainActivity.da.sharedIOInfo.isAuthentificationMode = false;
                                    } finally {
                                        MainActivity.da.l.unlock();
                                    }
                                    break;
                                case downloadPart:
                                case downloadLastPart:
                                    this.tachoRequestUpload = true;
                                    this.tachobuffsendlen = GetTachoRequestUploadData().length;
                                    System.arraycopy(GetTachoRequestUploadData(), 0, this.tachobuffsend, 0, this.tachobuffsendlen);
                                    this.tachobuffsendindex = 0;
                                    this.doSendTachoData = true;
                                    break;
                                default:
                                    break;
                            }
                            actTachomsg = TachoInterfaceState.none;
                        }

                        // A zero result acknowledges and, after an EnableCan of the download CAN
                        // type (frame index 7), marks downloadCanOpen. CANNotWorking jumps the
                        // state machine to SetPulsesConfState; unknown-command results are just
                        // acknowledged.
                        if (this.msgErrorByte == 0) {
                            if (lastCommand != null && lastCommand.byteValue() == ConstantIOIO.Uart_Command_EnableCan) {
                                if (lastSendedPacket != null && lastSendedPacket.length >= 8 && lastSendedPacket[7] == canType.CAN_Type_TachoDownload.value) {
                                    this.downloadCanOpen = true;
                                }
                            }
                            receivedcioioOK = true;
                        } else if (this.msgErrorByte == ConstantIOIO.Uart_Result_CANNotWorking) {
                            this.state = this.newState = CioioCMD.SetPulsesConfState;
                        } else if (this.msgErrorByte == ConstantIOIO.Uart_Result_UnkownCommand) {
                            receivedcioioOK = true;
                        } else if (this.msgErrorByte != ConstantIOIO.Uart_Result_Error_Length && (this.msgErrorByte != ConstantIOIO.Uart_Result_Error || lastCommand == null || lastCommand.byteValue() != ConstantIOIO.Uart_Command_InitCan)) {
                            if (lastCommand != null && (lastCommand.byteValue() == ConstantIOIO.Uart_Command_InitSpi || lastCommand.byteValue() == ConstantIOIO.Uart_Command_InitCan)) {
                                this.state = this.newState = CioioCMD.SetPulsesConfState;
                            } else if ((this.msgErrorByte != ConstantIOIO.Uart_Result_Error_NotPossible && this.msgErrorByte != ConstantIOIO.Uart_Result_Error_ID) || lastCommand == null || lastCommand.byteValue() != ConstantIOIO.Uart_Command_SetFilter) {
                                status += "\r\n  Error: " + bytesToHex(intbuffer, bytelen);
                            } else {
                                CioioCMD cmd = CioioCMD.EnableCAN1;
                                if (this.msgErrorByte == ConstantIOIO.Uart_Result_Error_NotPossible) {
                                    cmd = CioioCMD.SetPulsesConfState;
                                }
                                this.newState = cmd;
                                this.state = cmd;
                            }
                        } else if (lastCommand != null && lastCommand.byteValue() != ConstantIOIO.Uart_Command_GetCAN_Buffer && lastCommand.byteValue() != ConstantIOIO.Uart_Command_GetPulses && lastCommand.byteValue() != ConstantIOIO.Uart_Command_GetPulses2) {
                            if (lastSendedPacketCount < 1) {
                                sendLastPacketAgain();
                                receivedcioioOK = false;
                            } else if (lastCommand.byteValue() == ConstantIOIO.Uart_Command_InitCan) {
                                if (lastSendedPacket != null && lastSendedPacket.length >= 6 && lastSendedPacket[5] == canType.CAN_Type_TachoDownload.value) {
                                    cannotOpenDownloadCan();
                                }
                            }
                        } else {
                            receivedcioioOK = true;
                        }

                        // Each non-zero result stores the sent frame with the result byte
                        // appended, for getErrorInfo.
                        if (lastSendedPacket != null && lastSendedPacket.length > 0) {
                            byte[] errbytes = new byte[lastSendedPacket.length + 1];
                            System.arraycopy(lastSendedPacket, 0, errbytes, 0, lastSendedPacket.length);
                            errbytes[lastSendedPacket.length] = this.msgErrorByte;
                            if (this.msgErrorByte != 0) {
                                addErrorByte(errbytes);
                            }
                        }
                        break;
                    default:
                        // Answers with other command bytes are only acknowledged.
                        receivedcioioOK = true;
                        break;
                }


                // Removes the handled frame; any bytes after it move to the front for the next
                // pass.
                System.arraycopy(intbuffer, bytelen, intbuffer, 0, bPoint - bytelen);
                bPoint -= bytelen;
            }
        } catch (Exception e) {
            // Errors during a pending tacho step go to the server; bPoint = 0 drops all buffered
            // bytes so a broken frame cannot block later ones.
            if (actTachomsg != TachoInterfaceState.none)
                this.SendTachoDownloadErrorToServer("StatusAndroid Tacho Exception", e.getMessage());
            bPoint = 0;
            handleException(e);

        }
        return status;
    }



    private byte getBooleanByte(boolean b) {
        return b ? (byte) 1 : (byte) 0;
    }

    /**
     * Big-endian split: 0x18FEF100 gives 18 FE F1 00.
     */
    private byte[] getByteArray(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * Detects whether count impulses arrived within maxtime milliseconds. Timestamps go into a
     * ring of count slots, and the slot at point holds the oldest kept impulse. hasReached
     * compares its age with maxtime using a band of maxtime / count on each side, so the state
     * does not flicker near the limit. count must be at least 1 before addImpulse or hasReached,
     * since both index modulo the ring length.
     */
    public static class ImpulseChecker implements Serializable {

        private static final long serialVersionUID = -6849088213885321684L;


        private boolean hasEverReached = false;
        private long maxtime;
        private int countResets;

        /**
         * point counts every impulse and is never reset, so point % length is always the next slot
         * to overwrite.
         */
        private long[] dates;
        private int point;
        private TheListener myLis;
        private long lastEdge = 0;


        public ImpulseChecker(long time, int count) {
            activate(time, count);
        }

        /**
         * doReset is true from its field initializer; this constructor overrides it after
         * activate.
         */
        public ImpulseChecker(long time, int count, boolean doReset) {
            activate(time, count);
            this.doReset = doReset;
        }


        /**
         * Half-width of the hysteresis band: 10000 ms over 5 impulses gives 2000 ms.
         */
        private int getSmithTime() {
            return (int) (this.maxtime / dates.length);
        }


        public int getMinCount() {
            return dates.length;
        }

        public double getMaxLength() {
            return this.maxtime / 1000.0;
        }

        /**
         * A negative count becomes 0. The ring is replaced only when count changes; with the same
         * count the stored timestamps and point stay, so earlier impulses still count in the new
         * window. hasEverReached is cleared in both cases.
         */
        public void activate(long time, int count) {
            if (count < 0) count = 0;
            if (dates == null || dates.length != count) {
                dates = new long[count];
                this.point = 0;
            }
            maxtime = time;
            this.hasEverReached = false;
        }

        /**
         * Stores now in the oldest slot and advances point; a true hasReached then calls
         * pulsReached, which can happen on every impulse while the state stays on.
         */
        public void addImpulse() {
            long time = System.currentTimeMillis();

            dates[this.point % dates.length] = time;

            point++;
            if (hasReached()) {
                hasEverReached = true;
                pulsReached();
            }
        }
        /**
         * When true, each reached event clears the ring, so the next one needs count fresh
         * impulses.
         */
        public boolean doReset = true;

        //Zustand des Schmitt-Triggers
        public boolean smithstate = false;

        public boolean hasReached() {
            Boolean state = null;
            long timenow = System.currentTimeMillis();

            //ältester gespeicherter Impuls
            long lasttime = dates[this.point % dates.length];

            // Turns on when the oldest kept impulse is younger than maxtime minus the band, off
            // when it is older than maxtime plus the band; in between the state holds. With
            // maxtime 10000 and count 5 (band 2000), five impulses within 8000 ms turn it on and
            // it stays on until the oldest is over 12000 ms old. Empty slots hold 0, so a ring not
            // yet filled never turns on.
            if (smithstate) {
                //from ON to OFF Only if Timeout reached
                if ((timenow - lasttime) > (maxtime + getSmithTime()))
                {
                    state = false;
                }
            } else {
                if ((timenow - lasttime) < (maxtime - getSmithTime())) {
                    state = true;
                }
            }

            // lastEdge records the time of each on/off change.
            if (state != null) {
                //edge detect
                if (smithstate != state)
                    lastEdge = timenow;

                smithstate = state;
            }
            return smithstate;
        }

        public long getLastEdge() {
            return lastEdge;
        }

        public boolean hasEverReached() {
            return hasEverReached;
        }

        /**
         * Runs addImpulse c times, so the listener may fire more than once; c of 0 or less adds
         * nothing.
         */
        public void addImpulse(int c) {
            for (int i = 0; i < c; i++) addImpulse();
        }


        public void setListener(TheListener lis) {
            myLis = lis;
        }

        /**
         * The ring is cleared before the listener runs; countResets counts these clears for
         * toString.
         */
        private void pulsReached() {

            if (doReset) {
                countResets++;
                clear();
            }
            if (myLis != null)
                myLis.pulsesReached();
        }

        /**
         * Zeroed slots read as very old, so hasReached cannot turn on again until count new
         * impulses refill the ring; point and smithstate are kept.
         */
        public void clear() {
            for (int i = 0; i < dates.length; i++) {
                dates[i] = 0;
            }
            hasEverReached = false;
        }

        /**
         * Whole seconds of the window, ring size, total impulses and clear count, separated by
         * ";".
         */
        public String toString() {
            return maxtime / 1000 + "s / " + dates.length + ";" + point + ";" + countResets + ";";
        }

    }


}
