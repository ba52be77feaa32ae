/*
 * Runs a background thread that takes commands from ProbeInterface's out-buffer, sends each one
 * over a Bluetooth RFCOMM socket and hands it back, with its reply, through the in-buffer. One
 * state variable drives the loop: 0 picks the next command, 10 opens the socket, 20 writes, 21
 * collects the reply until it ends in CR LF or the timeout passes, and 100 closes everything and
 * returns to 0. Commands whose icmd is not NONE carry no text; they only switch the target device
 * and force a reconnect. The socket stays open between commands and is reused while it reports
 * connected.
 */
package com.selnerix.apis;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.Tools;

import ioio.lib.spi.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.UUID;

//this class handles the communication to the Probe device
public class ProbeLooper{
    /**
     * Cap on collected reply characters; the builder is emptied only after the reply string is
     * taken, so the current check still sees the full text.
     */
    private static int MAX_BUFFER_SIZE=10000;
private static String TAG="ProbeLooper";

/**
 * Starts the reader loop on a named thread; the loop below never breaks, so the thread keeps
 * running.
 */
public void startTread(){
    Thread t=new Thread(reader);
    t.setName("Thread_ProbeLooper");
    t.start();
}

/**
 * Returns the shared ProbeInterface held by MainActivity.da, the same instance the reader loop
 * uses.
 */
public ProbeInterface getProbeInt(){
    return MainActivity.da.probeInter;
}

    private Runnable reader=new Runnable(){
        @Override
        public void run(){
            try{
                Log.i(TAG,"Starting probe bluetooth thread...");
                ProbeInterface probeInter=MainActivity.da.probeInter;
                BluetoothDevice device=null;
                BluetoothSocket socket=null;
                OutputStreamWriter oStream=null;
                InputStream iStream=null;
                StringBuilder sb=new StringBuilder();
                // Read chunk size; a reply longer than 1024 bytes arrives over several reads and
                // is joined in sb.
                byte[] buffer=new byte[1024];
                int bytes       = 0;                //amount of read bytes
                long timeOutTime=0;

                // Only state 0 takes new work, so commands are handled one at a time, and each
                // ends up in the in-buffer before the next is taken.
                int mstate=0;                       //0=Start,, 10=Pre-Wait connect, 20=send, 21=Check reply, 100=Closing stuff
                ProbeInterface.ProbeCmd cmd=null;
                while(true){
                    try{
                        // The 100 ms pause paces every state, so a reply is polled about ten times
                        // a second and a timeout can overrun by up to that step.
                        Thread.sleep(100);

                        // Closes and nulls the socket and both streams, so state 0 sees no socket
                        // and the next command goes through state 10 to connect again.
                        if(mstate==100){
                            //Closing stuff
                            if(socket!=null){
                                socket.close();
                                socket=null;
                            }
                            if(oStream!=null){
                                oStream.close();
                                oStream=null;
                            }

                            if(iStream!=null){
                                iStream.close();
                                iStream=null;
                            }

                            mstate=0;
                            continue;
                        }

                        if(mstate==0){

                            //check if a command has to be send back to the main thread
                            if(cmd!=null){
                                // A command still held here was cut off by a reset in states 10 to
                                // 21; it is returned without a reply and with rectime still 0.
                                MainActivity.da.probeInter.addInCommand(cmd);
                                cmd=null;
                            }

                            ProbeInterface.ProbeCmd nextcmd=probeInter.getNextOutCmd();
                            if(nextcmd==null)continue;      //no command

                            // RESET and RECONNECT carry only the target device, which replaces
                            // device and may be null when no paired name matched; the reset forces
                            // the next text command to connect anew.
                            if (nextcmd.icmd!=ProbeInterface.InternCMDs.NONE){
                                device=nextcmd.btdevice;        //set bluetooth device
                                mstate=100;                     //reset/new connection
                                continue;
                            }

                            cmd=nextcmd;                    //cmd=next command to send from outbuffer
                            // With an open socket, state 10 is skipped; a socket that reports not
                            // connected is closed first, after which this cmd is handed back at
                            // state 0 without being sent.
                            if(socket!=null){
                                //reuse the open connection, reconnect if it was lost
                                if(socket.isConnected()){
                                    mstate=20;
                                }else{
                                    mstate=100;
                                }
                                continue;
                            }
                            mstate=10;
                            continue;
                        }

                        //connect to device
                        if(mstate==10){
                            // Without a device the command fails at once with desc set, and a new
                            // search for the configured probe name is requested; setBluetoothName
                            // returns early when that name equals the last one it took.
                            if(device==null){
                                cmd.desc="ERROR, no device";
                                probeInter.addInCommand(cmd);
                                cmd=null;
                                //try to connect again to bluetooth, just in case
                                MainActivity.da.probeInter.setBluetoothName(MainActivity.da.mainSettings.gprof.probe.bltname);
                                mstate=0;
                                continue;
                            }
                            // connect blocks this thread, and an IOException from it sends the
                            // loop to state 100, which hands the command back unsent.
                            socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                            socket.connect();
                            oStream=new OutputStreamWriter(socket.getOutputStream(),"US-ASCII");
                            iStream=socket.getInputStream();
                            mstate=20;
                            continue;
                        }

                        //Send command
                        if(mstate==20){
                            // Clears text collected for the previous reply so the completion check
                            // starts fresh for this command.
                            sb.setLength(0);    //reset stringbuilder
                            oStream.write(cmd.cmd);
                            oStream.flush();
                            cmd.sendTime=Tools.MyDate.now();
                            // Start of the timeout window in wall-clock milliseconds, compared
                            // against cmd.timeout in state 21.
                            timeOutTime=System.currentTimeMillis();
                            mstate=21;
                            continue;
                        }

                        if(mstate==21){
                            //wait for reply or timeout
                            while(iStream.available()>0){
                                // Reads only what available() reports as already buffered, so this
                                // state does not wait on the device.
                                bytes = iStream.read(buffer);
                                sb.append(new String(buffer, 0, bytes));
                            }
                            String reply=sb.toString();
                            // A reply counts as complete only when it ends in CR LF; a partial
                            // line keeps the command waiting.
                            boolean success=((reply!=null)&&(reply.length()>0)&&(reply.endsWith("\r\n")));
                            if(sb.toString().length()>MAX_BUFFER_SIZE){
                                //reset way too big buffer
                                sb.setLength(0);
                            }
                            // Keeps waiting while incomplete and not past send time plus
                            // cmd.timeout; e.g. timeout 10000 sent at t ends at the first poll
                            // after t+10000 with whatever text arrived, possibly none.
                            if(!success&&(cmd.timeout+timeOutTime)>=System.currentTimeMillis()){
                                //keep waiting until timeout
                                continue;
                            }
                            // No flag marks a timeout; a timed-out reply is delivered the same way
                            // and shows it only by lacking the trailing CR LF.
                            cmd.reply=reply;
                            cmd.rectime=Tools.MyDate.now();
                            MainActivity.da.probeInter.addInCommand(cmd);
                            mstate=0;       //command ended
                            cmd=null;       //end current command
                            continue;
                        }

                        //unknown state, reset connection
                        mstate=100;
                    }catch(IOException ex){
                        //connection problem, reset connection
                        mstate=100;
                    }catch(Exception ex){
                        // Any other failure is reported and treated like a lost connection.
                        Tools.handleException(ex);
                        mstate=100;
                    }

                }//InputLoop

            }catch(Exception ex){
                // Reached only if the setup before the loop throws, since every Exception inside
                // the loop is caught there.
                Tools.handleException(ex);
            }
        }
    };


}
