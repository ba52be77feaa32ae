/*
 * Runs a loop that keeps one TCP or TLS connection to the server and exchanges line-based text
 * over it, driven by stepsocket: 0 connects, 1 queues the login sequence, 10 reads and sends.
 * Settings arrive in MainActivity.da.sockInConf and are merged under da.l at the start of every
 * pass. Sending goes one message at a time: the head of locoutMsg is written, okWaitTime marks it
 * outstanding, and an OK or ERROR line acknowledges it and removes it from locoutMsg and the
 * shared outgoing queue. Received lines and status reach the UI as posted UIUpdate objects, and
 * any exception sends the loop back to step 0 after a pause.
 */
package com.selnerix.threading;

import android.os.Build;
import android.util.Log;

import com.selnerix.dialog.DialogNoConnection;
import com.selnerix.statusandroid.Constant;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;
import com.selnerix.utils.Updater;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class UpdateThread implements java.lang.Runnable {
    private Socket socket;
    OutputStream writer = null;
    /**
     * Only index 0 is ever sent or acknowledged, and it stays until an OK or ERROR line for it
     * arrives.
     */
    private ArrayList<String> locoutMsg = new ArrayList<String>();
    /**
     * This is the time the head message was written, and null while nothing awaits an
     * acknowledgement, which is what allows the next send.
     */
    private Tools.MyDate okWaitTime = null;
    /**
     * Counts acknowledgements since the last connect, shown in the status text.
     */
    private int okCount;
    /**
     * The receive buffer is 1 MiB. inOffset counts the valid bytes at its start, and an incomplete
     * last line stays there until its line break arrives.
     */
    private byte[] inBuffer = new byte[1024 * 1024];
    private int inOffset = 0;
    /**
     * Outgoing bytes are written and flushed in chunks of this size.
     */
    private static final int SENDSIZE = 1024;
    /**
     * Holds partial connection settings, where a null field means no change, so merge applies only
     * what a producer set.
     */
    public static class SocketInData {
        public String ip = null;
        public Integer port = null;
        public String vehno = null;
        public Boolean doReconnect = null;
        public String user = null;
        public String password = null;
        public Boolean runThread = null;
        public String encoding = null;
        public String settingsversion = null;
        public Integer curProfil = null;
        public Boolean isSecure = null;
        /**
         * Copies each non-null field of n over this one and returns this; a null n changes
         * nothing.
         */
        public SocketInData merge(SocketInData n) {
            if (n == null) {
                return this;
            }
            if (n.ip != null) {
                this.ip = n.ip;
            }
            if (n.port != null) {
                this.port = n.port;
            }
            if (n.vehno != null) {
                this.vehno = n.vehno;
            }
            if (n.doReconnect != null) {
                this.doReconnect = n.doReconnect;
            }
            if (n.user != null) {
                this.user = n.user;
            }
            if (n.password != null) {
                this.password = n.password;
            }
            if (n.runThread != null) {
                this.runThread = n.runThread;
            }
            if (n.encoding != null ) {
                this.encoding = n.encoding;
            }
            if (n.settingsversion != null) {
                this.settingsversion = n.settingsversion;
            }
            if (n.curProfil != null) {
                this.curProfil = n.curProfil;
            }
            if (n.isSecure != null) {
                this.isSecure = n.isSecure;
            }
            return this;
        }
        
        /**
         * run calls this before any merge, and merge never writes null, so the unboxing of port,
         * doReconnect, runThread and isSecure in run cannot meet null.
         */
        public void setDefault() {
            ip = "";
            port = -1;
            vehno = "";
            doReconnect = false;
            user = "";
            password = "";
            runThread = true;
            encoding = "Windows-1252";
            settingsversion = "";
            curProfil = -1;
            isSecure = false;
            
        }
    }
    
    private SocketInData sockConf = new SocketInData();
    /**
     * Holds the time of the last acknowledged message, 0 until the first; while 0, the retry text
     * counts from thread start instead.
     */
    private long lastOKResponse = 0;
    /**
     * Holds the time of the last line that was neither OK nor ERROR, also reset at login; the
     * timeout check uses it.
     */
    private long lastRespone = 0;
    private long datetimeappStarted = 0;
    
    public void run() {
        sockConf.setDefault();
        int stepsocket = 0;
        datetimeappStarted = System.currentTimeMillis();
        
        // The loop ends only when merged settings set runThread to false.
        while (sockConf.runThread) {
            try {
                checkConfig();
                // A reconnect request restarts from step 0, even in the middle of a session.
                if (sockConf.doReconnect) {
                    sockConf.doReconnect = false;
                    stepsocket = 0;
                }
                
                if (stepsocket == 0) { // Connection to Server
                    UIUpdate ui = new UIUpdate();
                    ui.conS = Constant.ConnectionState.error;
                    
                    // Settings need an ip of at least four characters, a positive port and a
                    // non-empty vehicle number. Otherwise invalidSettings is posted and the pass
                    // ends, so with the 100 ms pause in finally the check repeats about ten times
                    // a second until valid settings arrive.
                    if (sockConf.ip != null && sockConf.ip.length() >= 4
                        && sockConf.port > 0 && sockConf.vehno.length() > 0) {
                        ui.conS = Constant.ConnectionState.tryToConnect;
                        ui.message = getResourceString(R.string.connecting);
                        ui.post();
                        okWaitTime = null;
                    } else {
                        ui.message = getResourceString(R.string.checksettings);
                        ui.conS = Constant.ConnectionState.invalidSettings;
                        ui.post();
                        continue;
                    }
                    
                    try {
                        // An old socket is closed and the thread waits 3 s before reconnecting;
                        // errors while closing are ignored.
                        if (socket != null) {
                            socket.close();
                            Thread.sleep(3000);
                        }
                    } catch (Exception e) {
                    }
                    socket = null;
                    
                    InetSocketAddress socketAddress = new InetSocketAddress(sockConf.ip, sockConf.port);
                    
                    // A TLS socket gets a 10 s connect timeout and a 10 s read timeout for the
                    // handshake, which must finish before the socket is kept. A null from
                    // SecureSocketHelper leaves socket null, so a plain socket is opened below.
                    if (sockConf.isSecure) {
                        SSLSocket sslsocket = SecureSocketHelper.getSocket();
                        if (sslsocket != null) {
                            sslsocket.connect(socketAddress, 10000);
                            sslsocket.setSoTimeout(10000);
                            sslsocket.startHandshake();
                            socket = sslsocket;
                            socket.setTcpNoDelay(true);
                        }
                    }
                    
                    if (socket == null) {
                        socket = new Socket();
                        socket.connect(socketAddress, 10000);
                    }
                    
                    socket.setSendBufferSize(2048);
                    // A 1 ms read timeout makes each read in step 10 give up almost at once with
                    // SocketTimeoutException, so one thread can both poll for input and send.
                    socket.setSoTimeout(1);
                    writer = socket.getOutputStream();
                    
                    ui = new UIUpdate();
                    ui.message = getResourceString(R.string.connected);
                    ui.post();
                    stepsocket = 1; // Ok
                    okCount = 0;
                    
                }
                
                else if (stepsocket == 1) { // LOGIN
                    // The shared outgoing queue is told of the new connection, and local pending
                    // messages are dropped before the fixed login sequence is queued.
                    MainActivity.da.sMessages.out.clearNewConnection();
                    locoutMsg.clear();
                    
                    // These five messages go out in order, each only after the previous one is
                    // acknowledged, with LOGIN first.
                    locoutMsg.add(0, Tools.createMSG("LOGIN", sockConf.user, sockConf.password, sockConf.vehno, sockConf.ip, sockConf.port, sockConf.curProfil, sockConf.isSecure));
                    locoutMsg.add(1, Tools.createMSG("HELLO", Updater.getCurStrVersion(), Build.VERSION.RELEASE, "", "UTF-8")); // UTF-8 wird mal noch einmal Probiert, ob das klappt
                    locoutMsg.add(2, Tools.createMSG("GETVERSION", sockConf.vehno, sockConf.settingsversion, "V" + Updater.getVersionFromInfo(), sockConf.curProfil));
                    locoutMsg.add(3, Tools.createMSG("GETSTATE", sockConf.vehno));
                    locoutMsg.add(4, Tools.createMSG("GETTASKS", sockConf.vehno, 1));
                    
                    // The response clock starts now, and any received bytes left from the old
                    // connection are discarded.
                    lastRespone = System.currentTimeMillis();
                    inOffset = 0;
                    stepsocket = 10; // Nachrichten lesen und senden
                    
                }
                
                else if (stepsocket == 10) { // Handle Messages
                    Tools.MyDate curTime = Tools.MyDate.now();
                    
                    if (okWaitTime != null) {
                        // This times out only when the outstanding message has waited over 120 s
                        // and no other line arrived for 30 s. If a message was sent at 0 s and a
                        // data line came at 100 s, the throw comes after 130 s, not at 121 s.
                        if (curTime.getTime() > okWaitTime.getTime() + 120000 && curTime.getTime() > lastRespone + 30000) {
                            String line = "";
                            if (locoutMsg.size() > 0) {
                                line = locoutMsg.get(0);
                                // A line over 100 characters is cut to its first 50 for the error
                                // text.
                                if (line.length() > 100) {
                                    line = line.substring(0, 50);
                                }
                            }
                            
                            throw new TimeoutException(getResourceString(R.string.noresponse) + "(" + line + ")");
                        }
                    }
                    
                    UIUpdate ui = new UIUpdate();
                    ui.recdata = new ArrayList<String>();
                    ui.sendData = new ArrayList<String>();
                    
                    // A full buffer without a line break could never be emptied, so one free byte
                    // or less ends the connection.
                    if (inBuffer.length - inOffset <= 1) {
                        throw new Exception("Spam no EOL");
                    }
                    
                    try {
                        // Reads until the buffer is full or the 1 ms timeout fires; a read of -1
                        // means the server closed the stream.
                        while (inOffset < inBuffer.length) {
                            int rc = socket.getInputStream().read(inBuffer, inOffset, inBuffer.length - inOffset);
                            if (rc > 0) {
                                
                                inOffset += rc;
                            } else { //EOF
                                throw new Exception("EOF");
                            }
                        }
                    } catch (java.net.SocketTimeoutException e) {
                    }
                    
                    int rPos = 0;
                    StartloopPos:
                    while (true) {
                        String line = null;
                        // skip leading line breaks
                        if (rPos < inOffset && (inBuffer[rPos] == '\n' || inBuffer[rPos] == '\r')) {
                            // Leading CR or LF bytes are skipped, so CRLF pairs and blank lines
                            // yield no empty lines.
                            rPos++;
                            continue StartloopPos;
                        }
                        int i = rPos;
                        for (i = rPos; i < inOffset; i++) {
                            if (inBuffer[i] == '\n' || inBuffer[i] == '\r') {
                                break;
                            }
                        }
                        
                        // A complete line is decoded with the current encoding, and the bytes
                        // after its terminator are moved to the buffer start. For example,
                        // 'OK\r\nAB' with inOffset 6 gives the line OK, keeps '\nAB' and sets
                        // inOffset to 3. The next pass skips the LF, finds no terminator and
                        // leaves the bytes for a later read.
                        if (i < inOffset) {
                            line = new String(inBuffer, rPos, i - rPos, sockConf.encoding);
                            System.arraycopy(inBuffer, i + 1, inBuffer, 0, inOffset - i - 1);
                            inOffset -= (i + 1);
                            rPos = 0;
                        }
                        
                        if (line == null) {
                            break;
                        }
                        
                        logData("recLine(" + curTime + "): " + line);
                        // An OK counts only while a message is outstanding, and for a HELLO it may
                        // also switch the encoding through handleOkMsg. The acknowledged message
                        // moves to sendData for the UI and leaves both queues.
                        if (line.startsWith("OK")) {
                            if (okWaitTime != null) {
                                lastOKResponse = System.currentTimeMillis();
                                okCount++;
                                ui.message = getResourceString(R.string.connected) + " (" + okCount + ")";
                                if (!locoutMsg.isEmpty()) {
                                    handleOkMsg(line, locoutMsg.get(0));
                                    ui.sendData.add(locoutMsg.get(0));
                                    MainActivity.da.sMessages.out.remove(locoutMsg.get(0));
                                    locoutMsg.remove(0);
                                }
                                ui.recdata.add(line);
                            }
                            
                            // An OK with nothing outstanding is dropped, apart from clearing
                            // okWaitTime.
                            okWaitTime = null;
                        } else if (line.startsWith("ERROR")) {
                            // An ERROR is fatal when nothing is pending locally or the pending
                            // message starts with one of Constant.COMMANDS_OLDCOMMANDS. The error
                            // is then shown, local messages are dropped and the next pass logs in
                            // again through step 1, while the remaining buffered lines are still
                            // parsed.
                            boolean sendNewError = false;
                            if (locoutMsg.size() <= 0) {
                                sendNewError = true;
                            }
                            if (!sendNewError) {
                                for (String s : Constant.COMMANDS_OLDCOMMANDS) {
                                    if (locoutMsg.get(0).startsWith(s)) {
                                        sendNewError = true;
                                        break;
                                    }
                                }
                            }
                            
                            if (sendNewError) {
                                ui.message = line;
                                ui.conS = Constant.ConnectionState.error;
                                ui.recdata.add(line);
                                locoutMsg.clear();
                                stepsocket = 1;
                                continue StartloopPos;
                            }
                            
                            // Any other ERROR acknowledges the pending message like an OK, but
                            // without handleOkMsg.
                            if (okWaitTime != null) {
                                lastOKResponse = System.currentTimeMillis();
                                okCount++;
                                ui.message = getResourceString(R.string.connected) + " (" + okCount + ")";
                                if (!locoutMsg.isEmpty()) {
                                    ui.sendData.add(locoutMsg.get(0));
                                    MainActivity.da.sMessages.out.remove(locoutMsg.get(0));
                                    locoutMsg.remove(0);
                                }
                                ui.recdata.add(line);
                            }
                            okWaitTime = null;
                        } else {
                            // Any other line is data from the server, and only such lines refresh
                            // lastRespone. The pending message goes along as context but is not
                            // acknowledged.
                            lastRespone = System.currentTimeMillis();
                            
                            if (!locoutMsg.isEmpty()) {
                                ui.sendData.add(locoutMsg.get(0));
                            }
                            ui.recdata.add(line);
                        }
                    }
                    
                    if (ui.recdata.size() > 0 || ui.message != null) {
                        ui.post();
                    }
                    
                    // When nothing is pending locally, the head of the shared queue is copied into
                    // locoutMsg; remove takes it out of the shared queue on acknowledgement.
                    if (locoutMsg.isEmpty()) {
                        String nextMsg = MainActivity.da.sMessages.out.getFirst();
                        int anzOut = MainActivity.da.sMessages.out.size();
                        if (nextMsg != null) {
                            locoutMsg.add(nextMsg);
                            logData("getfirst(" + curTime + "): size=" + anzOut + "; " + nextMsg);
                        }
                    }
                    
                    // A message is sent only when no earlier one awaits acknowledgement. It is
                    // encoded with CRLF appended and written in flushed 1024-byte chunks, so 2500
                    // bytes go as 1024, 1024 and 452.
                    if (okWaitTime == null && !locoutMsg.isEmpty()) {
                        String tra = locoutMsg.get(0) + "\r\n";
                        
                        byte[] send = tra.getBytes(sockConf.encoding);
                        for (int offset = 0; offset < send.length; offset += SENDSIZE) {
                            int bytesToSend = Math.min(SENDSIZE, send.length - offset);
                            
                            socket.getOutputStream().write(send, offset, bytesToSend);
                            socket.getOutputStream().flush();
                        }
                        curTime = new Tools.MyDate();
                        logData("traLine(" + curTime + "): flushend, " + send.length + " bytes");
                        // Marks the message outstanding, and the timeout check above counts from
                        // this time.
                        okWaitTime = curTime;
                    }
                }
            } catch (Exception e) {
                
                UIUpdate ui = new UIUpdate();
                
                EnumSet<Tools.ExFlag> flags = null;
                // The dialog gets the original exception, before a timeout message is rewritten.
                DialogNoConnection.setSocketException(e);
                if (e instanceof java.net.ConnectException) {
                    // Refused connections are logged without a stack trace.
                    flags = EnumSet.of(Tools.ExFlag.WITHOUTSTACK);
                }
                
                if (e instanceof java.net.SocketTimeoutException) {
                    String msg = e.getMessage();
                    try {
                        while (true) {
                            // Every '(port ...)' part is replaced by '(X)', so 'timed out (port
                            // 5000)' becomes 'timed out (X)'. A match at index 0 or one without
                            // ')' stops the loop, and a null message throws inside the try and is
                            // only printed.
                            int startpos = msg.indexOf("(port", 0);
                            if (startpos > 0) {
                                int endpos = msg.indexOf(')', startpos + 1);
                                if (endpos > 0) {
                                    msg = msg.substring(0, startpos + 1) + "X" + msg.substring(endpos);
                                } else {
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    e = new java.net.SocketTimeoutException(msg);
                }
                
                
                
                // The retry text shows whole minutes since the last acknowledgement, or since
                // thread start if there was none; 185000 ms shows as 3 min.
                long ms = 0;
                if (lastOKResponse > 0) {
                    ms = System.currentTimeMillis() - lastOKResponse;
                } else {
                    ms = System.currentTimeMillis() - datetimeappStarted;
                }
                int min = (int) (ms / 1000 / 60);
                ui.message = getResourceString(R.string.tryToConnect) + " " + min + "min";
                Tools.handleException(e, flags);
                ui.post();
                
                // Every error restarts at step 0 after 5 s, plus the 100 ms pause in finally.
                stepsocket = 0;
                Tools.threadSleep(5000);
            } finally {
                Tools.threadSleep(100);
            }
            
        }
        
        Log.e("Ex", "Thread aborted");
        try {
            // If no socket was ever created, close throws and the exception is only reported.
            socket.close();
        } catch (Exception e) {
            Tools.handleException(e);
        }
        
    }
    
    /**
     * Gives the negotiated TLS protocol name, or an empty string for a plain or missing socket or
     * on error.
     */
    public String getTls() {
        try {
            if (!(socket instanceof SSLSocket)) {
                return "";
            }
            SSLSocket sslSock = ((SSLSocket) this.socket);
            SSLSession session = sslSock.getSession();
            return session.getProtocol();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }
    
    public String getResourceString(int rc) {
        return MainActivity.mainActivity.getResources().getString(rc);
    }
    
    /**
     * Takes pending settings from da.sockInConf under the lock da.l and clears the slot, so each
     * batch is applied once; the return value is always false.
     */
    public boolean checkConfig() {
        MainActivity.da.l.lock();
        try {
            if (MainActivity.da.sockInConf != null) {
                sockConf.merge(MainActivity.da.sockInConf);
                MainActivity.da.sockInConf = null;
            }
        } finally {
            MainActivity.da.l.unlock();
        }
        
        return false;
    }
    
    /**
     * For a HELLO other than HELLO DEBUG, the text after the first space of the OK reply is split
     * at commas and its first field becomes the new encoding, so 'OK UTF-8,1' selects UTF-8. It is
     * kept only if getBytes accepts it, and later reads and sends then use it.
     */
    public void handleOkMsg(String rec, String sended) {
        if (sended.startsWith("HELLO") && !sended.startsWith("HELLO DEBUG")) {
            String[] all = rec.split("\\ ");
            if (all.length > 1 && all[0].startsWith("OK")) {
                String[] info = all[1].split("\\,");
                if (info.length <= 0) {
                    return;
                }
                String enc = info[0];
                Log.v("Socket", "Rec=" + rec + "; send=" + sended + "; enc=" + enc);
                try {
                    "test".getBytes(enc);
                    sockConf.encoding = enc;
                } catch (Exception e) {
                    Tools.handleException(e);
                }
                
            }
        }
        
    }
    
    public void logData(String text) {
        
    }
}
