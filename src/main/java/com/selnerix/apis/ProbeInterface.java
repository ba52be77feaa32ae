package com.selnerix.apis;

import android.bluetooth.BluetoothDevice;

import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.Tools;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.locks.Lock;

/**
 * Holds the outgoing and incoming command queues shared by callers and the ProbeLooper thread.
 * Every access to either queue takes the lock ll.
 */
public class ProbeInterface{
    /**
     * Both queues and devname are guarded by this one lock, so every method touching them must
     * lock it.
     */
    public Lock ll=MainActivity.da.l;
    private ArrayList<ProbeCmd> outBuffer =new ArrayList<>();
    private ArrayList<ProbeCmd> inBuffer=new ArrayList<>();
    private String devname="";              //device name (Shown in the Bluetooth menu)
    /**
     * Starts as null, so the first call to setBluetoothName always goes through.
     */
    private String lastsetname=null;        //used to prevent repeating the same device selection

    public static class ProbeCmd{
        public String cmd="";
        public int timeout=0;
        public int id=0;
        public String reply="";
        public InternCMDs icmd= InternCMDs.NONE;
        public BluetoothDevice btdevice=null;
        public String desc="";
        public boolean servercmd=false;

        public Tools.MyDate sendTime=new Tools.MyDate(0);               //time the command was send the last time
        public Tools.MyDate rectime=new Tools.MyDate(0);                //time the command was received, 0 if not received yet


        public ProbeCmd(){}

        public ProbeCmd(String cmd,int timeout,int id){
            this.cmd=cmd;
            this.timeout=timeout;
            this.id=id;
        }

        /**
         * get the time in milliseconds since receive of the cmd
         * @return
         */
        public long isRecAgo(){
            return Tools.MyDate.now().getTime()-rectime.getTime();
        }
    }

    public static enum InternCMDs{NONE,RESET,RECONNECT};

 public ProbeInterface(){
 }

    /**
     * Add new OUT command to be send
     * @param outcmd
     */
 public void addOutCommand(ProbeCmd outcmd){
     ll.lock();
     try{
         outBuffer.add(outcmd);
     }finally{
         ll.unlock();
     }
 }

    public ArrayList<ProbeCmd> getInBuffer(){
        ll.lock();
        try{
            if(inBuffer.size()==0)return null;

            // The whole list is handed over and a fresh one swapped in, so the caller can walk it
            // without the lock while the looper keeps adding. An empty queue gives null, not an
            // empty list.
            ArrayList<ProbeCmd> retbuffer=inBuffer;
            inBuffer=new ArrayList<ProbeCmd>();//-reset for next content
            return retbuffer;
        }finally{
            ll.unlock();
        }

    }

    /*
     Returns the number of outcommands that are already waiting to be send
     */
    public int getOutBufferAvailabe(){
        ll.lock();
        try{
            return outBuffer.size();
        }finally{
            ll.unlock();
        }
    }

    /**
     * Add in command
     * @param incmd
     */
    public void addInCommand(ProbeCmd incmd){
        ll.lock();
        try{
            inBuffer.add(incmd);
        }finally{
            ll.unlock();
        }
    }

    /**
     * get length of in Buffer
     * @return
     */
    public int getInBufferLength(){
        ll.lock();
        try{
            return inBuffer.size();
        }finally{
            ll.unlock();
        }
    }

    /**
     * get next command from outBuffer
     * @return
     */
    public ProbeCmd getNextOutCmd(){
        ll.lock();
        try{
            // Oldest command first. Gives null when nothing is queued.
            if(outBuffer.size()==0)return null;
            ProbeCmd cmd= outBuffer.get(0);
            outBuffer.remove(0);
            return cmd;
        }finally{
            ll.unlock();
        }
    }

    /**
     * Get number of not read messages in inBuffer
     * @return
     */
    public int getInBufferAvailabe(){
        ll.lock();
        try{
            return inBuffer.size();
        }finally{
            ll.unlock();
        }
    }

    /**
     * Sets/Changes the bluetooth name to connect to, send a RECONNECT request to bluetooth reader
     * @param name shown in the paired devices
     */
    public void setBluetoothName(String name){
        try{
            //don't reconnect unless the name changes
            if(lastsetname!=null&&lastsetname.equals(name))return;

            Set<BluetoothDevice> pairedDevices = MainActivity.da.mBluetoothAdapter.getBondedDevices();
            // This RECONNECT is always queued, even when no paired device matches. In that case
            // btdevice stays null and devname empty.
            ProbeCmd cmd=new ProbeCmd();
            ll.lock();
            try{
                devname="";
                cmd.btdevice=null;
                cmd.icmd=InternCMDs.RECONNECT;
            }finally{
                ll.unlock();
            }

            // If there are paired devices
            if (pairedDevices.size() > 0){
                // Loop through paired devices
                for (BluetoothDevice device : pairedDevices){
                    if(device==null)continue;
                    // A paired device whose name is not known (yet) is passed over.
                    if(device.getName()==null)continue;
                    // Match ignores case. If several devices match, the last one in the set wins.
                    if (device.getName().equalsIgnoreCase(name)){
                        ll.lock();
                        try{
                            devname=name;
                            cmd.btdevice=device;
                            cmd.icmd=InternCMDs.RECONNECT;
                        }finally{
                            ll.unlock();
                        }
                    }
                }
            }
            // Recorded only once the search went through, so a retry after a failed search
            // searches again.
            lastsetname=name;
            this.addOutCommand(cmd);
        }catch(Exception ex){
            Tools.handleException(ex);
        }
    }

    /**
     * Get the availability of the Probe device
     * @return
     */
    public boolean isProbeAvailable(){
        ll.lock();
        try{
            // True only if the last name change found a matching paired device. It says nothing
            // about an open socket.
            if(devname.length()>0)return true;
        }finally{
            ll.unlock();
        }
        return false;
    }

}
