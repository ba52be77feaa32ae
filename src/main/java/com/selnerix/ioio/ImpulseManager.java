/*
 * Tracks pulse counters per input pin in two parallel lists, NORMAL and REVERSE, which addImp
 * always fills together so each pin has one counter in each. Callers push raw counter readings in
 * through setImpulsCounter or initImpulsCounter and read them back as absolute values or as
 * wrapped deltas. Each Impulse keeps a newState flag meaning "changed since last read"; getValue
 * and getDelta clear it, and checkIfImpChanged polls it.
 */
package com.selnerix.ioio;

import java.util.ArrayList;

public class ImpulseManager {
	public enum ImpulseTyp
	{
		NORMAL,
		REVERSE
	}
	/**
	 * Only setValid assigns this, and only to true, so once set it stays set for the life of the
	 * object.
	 */
	private boolean valid=false;
	public boolean virtActive=false;
	ArrayList<Impulse> imps;
	ArrayList<Impulse> reverseImps;
	
	public ImpulseManager()
	{
		imps = new ArrayList<Impulse>();
		reverseImps = new ArrayList<Impulse>();
	}
	public void setValid() {
		valid = true;
	}
	public boolean getValid()
	{
		return valid;
	}
	/**
	 * Sets the wrap modulus used by getDelta on every counter in both lists.
	 */
	public void setCounterOverflow(int v) {
		for (Impulse i : imps)
		{
			if (i!=null)
				i.setCounterOverflow(v);
		}
		for (Impulse i : reverseImps)
		{
			if (i!=null)
				i.setCounterOverflow(v);
		}
		
	}
	/**
	 * Returns the live list, not a copy, so changes made through it reach the stored counters.
	 */
	private ArrayList<Impulse> getImpulseArr(ImpulseTyp typ)
	{
		ArrayList<Impulse> ret = new ArrayList<Impulse>();
		switch (typ) 
		{
			case NORMAL: 
				ret = imps;
				break;
			case REVERSE: 
				ret = reverseImps;
				break;
		}
		return ret;
	}
	/**
	 * Moves each counter's baseline rather than its count, so the next getDelta shrinks by diff;
	 * e.g. count 10, lastcount 4, diff 2 gives lastcount 6 and a delta of 4.
	 */
	public void addValue(int diff,ImpulseTyp typ)
	{
		ArrayList<Impulse> imps = getImpulseArr(typ);
		for (Impulse c : imps)
		{//add artificial value to all impulsesources
			c.lastcount = c.lastcount +diff ;
		}
	}
	/**
	 * The duplicate check looks only at the NORMAL list; this is enough because both lists always
	 * get the same pins.
	 */
	public void addImp(int pinNumber) {
		if (getImpulsCounter(pinNumber,ImpulseTyp.NORMAL)!=null)
		{//exist already
			return;
		}
		imps.add(new Impulse(pinNumber));
		reverseImps.add(new Impulse(pinNumber));
		return;
	}
	
	private Impulse getImpulsCounter(int pinNumber,ImpulseTyp typ) {
		ArrayList<Impulse> imps = getImpulseArr(typ);

		for (Impulse c : imps)
		{
			if (c.pinNumber==pinNumber)
			{
				return c;
			}
		}
		return null;
	}
	
	/**
	 * State is only read from the NORMAL counter; an unknown pin reports false.
	 */
	public boolean getState(int pinNumber)
	{
		Impulse i = getImpulsCounter(pinNumber, ImpulseTyp.NORMAL);
		if (i==null)
			return false;
		return i.getState();
	}
	/**
	 * Returns false when the pin was never registered with addImp.
	 */
	public boolean setImpulsCounter(int pinNumber,int value,Boolean state,ImpulseTyp typ) {
		ArrayList<Impulse> imps = getImpulseArr(typ);
		for (Impulse c : imps)
		{
			if (c.pinNumber==pinNumber)
			{
				c.setValue(value,state);
				return true;
			}
		}
		return false;
	}
	public boolean initImpulsCounter(int pinNumber,int oldval, int value,Boolean state,ImpulseTyp typ) {
		ArrayList<Impulse> imps = getImpulseArr(typ);
		for (Impulse c : imps)
		{
			if (c.pinNumber==pinNumber)
			{
				c.initValue(oldval, value,state);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns -1 for an unknown pin; a hit also clears that counter's newState flag.
	 */
	public int getImpulsCounterValue(int pinNumber,ImpulseTyp typ) {
		ArrayList<Impulse> imps = getImpulseArr(typ);
		for (Impulse c : imps)
		{
			if (c.pinNumber==pinNumber)
			{
				return c.getValue();
			}
		}
		return -1;
	}
	/**
	 * Returns -1 for an unknown pin; a hit consumes the delta by moving the baseline to the
	 * current count.
	 */
	public int getImpulsCounterDeltaValue(int pinNumber,ImpulseTyp typ) {
		ArrayList<Impulse> imps = getImpulseArr(typ);
		for (Impulse c : imps)
		{
			if (c.pinNumber==pinNumber)
			{
				return c.getDelta();
			}
		}
		return -1;
	}
	public boolean checkIfImpChanged(ImpulseTyp typ)
	{
		ArrayList<Impulse> imps = getImpulseArr(typ);
		for (Impulse c : imps)
		{
			if (c.newState==true)
				return true;
		}
		return false;	
	}
	public boolean checkIfImpChanged(int pin, ImpulseTyp typ) {
		ArrayList<Impulse> imps = getImpulseArr(typ);
		for (Impulse c : imps)
		{
			if (c.pinNumber==pin)
				return c.newState;
		}
		return false;		
		
	}
	/**
	 * Newest refresh time of any counter in the list, or 0 if the list is empty or no counter was
	 * ever updated.
	 */
	public long getLastRefreshTime(ImpulseTyp typ) {
		ArrayList<Impulse> imps = getImpulseArr(typ);
		long refresh=0;
		for (Impulse c : imps)
		{
			if (c.lastRefresh>refresh)
				refresh = c.lastRefresh;
		}
		return refresh;		
	}
	
	
	public class Impulse
	{
		/**
		 * Modulus for wrapping deltas when the hardware counter rolls over.
		 */
		int resetnum=ConstantIOIO.RESET_IMPULSE_COUNTER;
		boolean newState=false;
		/**
		 * True until the first value arrives, so the first reading can become the baseline instead
		 * of producing a huge delta.
		 */
		boolean firstSet=true;
		int pinNumber;
		int count;
		long lastRefresh;
		int lastcount;
		boolean state;
		
		public void setCounterOverflow(int v)
		{
			resetnum=v;
		}
		
		public Impulse(int pinNumber)
		{
			this.pinNumber=pinNumber;
			count=0;
			lastRefresh=0;
			lastcount=0;
			state=false;
		}
		private void setValue(int count)
		{
			setValue(count,null);
		}
		/**
		 * init value with absolut values
		 * @param oldcount
		 * @param count
		 */
		private void initValue(int oldcount,int count,Boolean state)
		{
			// Unlike setValue, this sets the baseline to oldcount, so the first getDelta is count
			// minus oldcount.
			if (oldcount!=count)
				newState=true;
			else
				newState=false;
			
			lastcount=oldcount;
			this.count=count;			
			firstSet=false;
			if (state!=null)
				this.state=state;
			lastRefresh=System.currentTimeMillis();
		}
		private void setValue(int count,Boolean state)
		{
			if (count!=this.count)
			{
				newState = true;
				this.count=count;
			}
			// On the first reading the baseline equals the count and the change flag is cleared,
			// so the first delta is 0.
			if (firstSet)
			{
				lastcount=count;
				newState=false;
				firstSet=false;
			}
			if (state!=null)
				this.state=state;
			lastRefresh=System.currentTimeMillis();
			
		}
		public int getValue(){
			newState=false;
			return count;
		}
		public boolean getState()
		{
			return state;
		}
		public int getDelta()
		{
			if (firstSet)
			{
				// Before any reading, setValue(count) makes the current count the baseline and
				// ends the first-set phase.
				setValue(count);
				return 0;
				
			}
			else
			{
				// Adding resetnum keeps the result non-negative across a rollover, e.g. resetnum
				// 1000, lastcount 995, count 3 gives (3-995+1000)%1000 = 8; this holds only while
				// the true change is less than resetnum.
				int res=((count-lastcount)+resetnum)%resetnum;
				lastcount=count;
				newState=false;
				return res;
			}
		}
	}

	
	
}
