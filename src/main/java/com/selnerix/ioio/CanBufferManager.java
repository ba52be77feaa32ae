/*
 * Stores the latest payload of each CAN message by id, with a change flag and receive time per
 * message, and turns raw payloads into scaled values. setValue creates or updates a buffer;
 * consumers read with getValue or drain changed buffers with getChangedCAN, and each of these
 * clears the change flag. A text listing of all buffers is cached and rebuilt only after setValue
 * reported new data.
 */
package com.selnerix.ioio;

import com.selnerix.statusandroid.Constant;
import com.selnerix.statusandroid.Tools;

import java.util.ArrayList;

public class CanBufferManager {

	ArrayList<CanBuffer> cBufs=new ArrayList<>(); 
	private String tmpCans="";
	/**
	 * True while tmpCans still matches the buffers; setValue clears it when a buffer is created or
	 * changed.
	 */
	private boolean buffAct=true;

	

	/**
	 * Every decoder except getFuelLevel passes the payload through Tools.reverseBytes before the
	 * big-endian read, then multiplies the raw count by a fixed factor.
	 */
	public static class CanDecoder
	{
		public static double getFuelConsumption(byte[] bv)
		{
			return Tools.getuIntFromBytesBE(Tools.reverseBytes(bv),0, 4)*0.5;
		}
		public static double getFuelConsHighResolution(byte[] bv)
		{
			//kg/h

			return Tools.getuIntFromBytesBE(Tools.reverseBytes(bv),0, 4)*0.001;
		}

		public static int getHighResolutionDistance(byte[] bv)
		{
			return Tools.getuIntFromBytesBE(Tools.reverseBytes(bv),4, 4)*5;
		}

		public static int getServiceInformation(byte[] bv)
		{
			return Tools.getuIntFromBytesBE(Tools.reverseBytes(bv),5, 2)*5000-160635000;
		}

		public static double getEngineHours(byte[] bv)
		{
			return Tools.getuIntFromBytesBE(Tools.reverseBytes(bv),4, 4)*0.05;
		}

		public static double getFuelLevel(byte[] bv)
		{
			//Byte 1 0 400 0.4 %/Bit
			return Tools.getuIntFromBytesBE(bv,1, 1)*0.4;
		}
	}


	/**
	 * Builds one line per buffer, payload hex then CAN id hex, each preceded by CR LF; when
	 * nothing changed since the last call the cached text is returned.
	 */
	public String getAllCanFoundedCANs() {

		String retcans="";

		if(buffAct)
			retcans=tmpCans;
		else
		{
			for(CanBuffer cb:cBufs)
				retcans+="\r\n"+Tools.bytesToHex(cb.value)+" "+Tools.bytesToHex(getByteArray(cb.fmsid.canid));
		}
		tmpCans=retcans;
		buffAct=true;
		
		return retcans;
	}


	public void addBuffer(byte buffid) {

		if(!buffExist(buffid))
			cBufs.add(new CanBuffer(buffid));
	}

	public boolean buffExist(int buffid) {
		for(CanBuffer cb:cBufs)
			if(cb.id==buffid)
				return true;
		return false;
	}



	public CanBuffer getCanBuff(byte buffid) {
		for(CanBuffer cb:cBufs)
			if(cb.id==buffid)
				return cb;
		return null;
	}


	/**
	 * Returns true when a buffer with that id existed and false when one had to be created; a new
	 * buffer always marks the cache stale, an existing one only when its flag ends up set.
	 */
	public boolean setValue(byte bid, byte[] bv, int position, int length) {

		for(CanBuffer cb:cBufs)
			if(cb.id==bid)
			{
				if(cb.setValue(bv,position, length))
					buffAct=false;
				return true;
			}
		// The CanBuffer constructor throws for ids not in Constant.FmsIDs, so an unknown id raises
		// a RuntimeException here and in addBuffer.
		CanBuffer cb=new CanBuffer(bid);
		cb.setValue(bv, position, length);
		cBufs.add(cb);
		buffAct=false;
		return false;
	}





	public byte[] getValue(int bid) {

		for(CanBuffer cb:cBufs)
			if(cb.id==bid)
				return cb.getValue();

		return new byte[]{};
	}

	public boolean someChanges()
	{
		for(CanBuffer cb:cBufs)
		{
			if(cb.hasChanged)
				return true;

		}

		return false;
	}



	/**
	 * Returns the first flagged buffer and clears its flag, so repeated calls walk through all
	 * changed buffers until null comes back.
	 */
	public CanBuffer getChangedCAN()
	{
		for(int i=0;i<cBufs.size();i++)
		{
			if(cBufs.get(i).hasChanged)
			{
				cBufs.get(i).hasChanged=false;
				return cBufs.get(i);
			}

		}

		return null;
	}

	/**
	 * Newest receive time over all buffers, or 0 when there are none.
	 */
	public long getLastRefreshTime()
	{
		long retval=0;

		for(CanBuffer cb:cBufs)
		{
			if(cb.lastRefresh>retval)
				retval=cb.lastRefresh;
		}
		return retval;
	}

	public class CanBuffer
	{
		public Constant.FmsIDs fmsid;

		public byte[] value=new byte[8];
		public byte id=0;
		public long lastRefresh=0; //last receive time from this pgn
		public boolean hasChanged=false;



		public CanBuffer(byte id) {
			this.id=id;
			boolean found=false;
			for(Constant.FmsIDs ds:Constant.FmsIDs.values())
			{
				if(ds.identifier==id)
				{
					found=true;
					fmsid=ds;
					break;
				}
			}
			if(!found)
				throw new RuntimeException("CAN ID not found: "+Tools.bytesToHex(new byte[]{id}));



		}

		public boolean setValue(byte[] bv, int position, int length) {

			// A new length replaces the array with zeros, so every non-zero byte of the first
			// payload counts as a change.
			if(value.length!=length)
				value=new byte[length];

			for(int i=0;i<length;i++)
			{
				if(bv[i+position]!=value[i])
					hasChanged=true;
				lastRefresh=System.currentTimeMillis();
				value[i]=bv[i+position];
			}
			// hasChanged stays set across calls until getValue or getChangedCAN clears it.
			return hasChanged;
		}


		public byte[] getValue() {
			hasChanged=false;
			return value;
		}


	}


	/**
	 * Example: 0x01020304 gives the bytes 01 02 03 04, highest first.
	 */
	private byte[] getByteArray(int va)
	{
		return new byte[]{
				(byte)(va >> 24)
				, (byte)(va >> 16)
				, (byte)(va >> 8)
				, (byte)va // big endian
		};
	}

}
