/*
 * Describes how an IOIO board's pins are configured and read, and smooths the raw readings.
 * IODiMap maps each function key to a pin id. Its pin getters walk IODiFun, keep the functions
 * whose key prefix gives the wanted GPIOMode, resolve the pin through IODigitalInputs and drop
 * virtual pins. PinOKArray keeps one PinOK reading record per pin, and its IODiFun lookup reads
 * the shared mapping while holding MainActivity.da.l. Snapshots are copied with clone and folded
 * together with merge, which adds the counters and overwrites every other field.
 */
package com.selnerix.ioio;

import android.util.SparseArray;

import com.selnerix.statusandroid.Constant;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.SettingsManager;
import com.selnerix.statusandroid.Tools;

import ioio.lib.api.DigitalInput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PinMapping {

	/**
	 * Values are distinct bits (1, 2, 4), so they can be ORed into IODigitalInputs.pinmode and
	 * tested with a bitwise AND.
	 */
	public static enum GPIOMode {
		DigitalInput(1),
		AnalogInput(2),
		DigitalOutput(4);

		private final long v;
		GPIOMode(long v) {
			this.v = v;
		}
		public long getStatusFlagValue() {return v;}

	}

	public static class PinOKArray {
		SparseArray<PinOK> data = new SparseArray<PinOK>();

		/**
		 * A negative pin gets a fresh unavailable PinOK that is not stored. Any other pin gets an
		 * available entry on first access, so calling get also adds that pin to getItems.
		 */
		public PinOK get(int pin) {
			if (pin < 0) return new PinOK(false);
			if (data.get(pin, null) == null) {
				data.put(pin, new PinOK(true));
				IODigitalInputs pp = IODigitalInputs.getValue(pin);
				if (pp != null) data.get(pin).desc = pp.toString();
			}
			return data.get(pin);
		}

		/**
		 * An unmapped function gives -2 from getValue, so the result is a throwaway unavailable
		 * record. Otherwise the scan finds the first entry, possibly result itself, that shares
		 * its description or positive pin, and copies that entry's enum text and ioiopin into
		 * result.
		 */
		public PinOK get(IODiFun pin) {
			PinOK result;

			MainActivity.da.l.lock();
			try {
				result = get(MainActivity.da.sharedIOInfo.iomap.getValue(pin));

				for (int i = 0; i < data.size(); i++) {
					PinOK pp = data.valueAt(i);
					if ((pp.desc.length() > 0 && pp.desc.equals(result.desc)) ||
							(pp.pin > 0 && pp.pin == result.pin)) {
						IODigitalInputs pt = IODigitalInputs.getValue(data.keyAt(i));
						if (pt != null) {
							result.desc = pt.toString();
							result.pin = pt.ioiopin;
							return result;
						}
					}
				}
			} finally{
				MainActivity.da.l.unlock();
			}

			return result;
		}

		/**
		 * Each PinOK is copied through its own clone, so changing the copy leaves this array's
		 * records untouched.
		 */
		public PinOKArray clone() {
			PinOKArray result = new PinOKArray();
			result.data = new SparseArray<PinOK>();
			if (this.data == null) return result;
			for (int i = 0; i < data.size(); i++) {
				int k =  data.keyAt(i);
				result.data.put(k, data.get(k).clone());
			}
			return result;
		}

		/**
		 * Missing keys are created as available records before merging, so the counts from npin
		 * are added onto zero.
		 */
		public void merge(PinOKArray npin) {
			for (int i = 0; i < npin.data.size(); i++) {
				int k =  npin.data.keyAt(i);
				if (this.data.get(k) == null) this.data.put(k, new PinOK(true));
				this.data.get(k).merge(npin.data.get(k));
			}
		}


		/**
		 * Replaces the array instead of emptying it, so PinOK objects handed out earlier keep
		 * their values.
		 */
		public void clear() {
			data = new SparseArray<PinOK>();
		}

		/**
		 * Returns the stored objects, not copies, in ascending key order as SparseArray keeps
		 * them. The desc and pin written here change the entries in place.
		 */
		public PinOK[] getItems() {
			PinOK[] result = new PinOK[data.size()];

			for (int i = 0; i < result.length; i ++) {
				int k = data.keyAt(i);
				result[i] =  data.get(k) ;
				IODigitalInputs val = IODigitalInputs.getValue(k);
				if (val != null ) {
					result[i].desc = val.text;
					result[i].pin = val.ioiopin;
				}
			}
			return result;
		}
	}

	public static class PinOK {
		public boolean state = false;
		public int count = 0;
		public int countRev = 0;
		public double voltate = 0.0;
		public String desc = "";
		public boolean available = false;
		public int pin = 0;

		public float adc_voltage = 0;
		public float adc_refVoltage = 0;

		public PinOK() {
			available = false;
		}

		public PinOK(boolean av) {available = av;}

		/**
		 * A record whose pin was never set by getItems, get(IODiFun) or merge still has pin 0, so
		 * it counts as unavailable whatever its flag says.
		 */
		public boolean isAvailable() {
			if (pin == 0) return false;
			return available;
		}

		public PinOK clone() {
			PinOK result = new PinOK();

			result.state = state;
			result.count = count;
			result.countRev = countRev;
			result.voltate = voltate;
			result.desc = desc;
			result.available = available;
			result.pin = pin;

			result.adc_refVoltage = adc_refVoltage;
			result.adc_voltage = adc_voltage;

			return result;
		}

		/**
		 * Pulse counts add up across merges, while state, voltage, description, availability and
		 * pin take npin's values.
		 */
		public void merge(PinOK npin) {
			this.count += npin.count;
			this.countRev += npin.countRev;
			this.state = npin.state;
			this.voltate = npin.voltate;
			this.desc = npin.desc;
			this.available = npin.available;
			this.pin = npin.pin;

			this.adc_voltage = npin.adc_voltage;
			this.adc_refVoltage = npin.adc_refVoltage;
		}
		/**
		 * Scales the voltage ratio to 10 bits. For example, 1.65 V against 3.3 V gives 1024 * 0.5
		 * = 512. A reference of zero or below gives -1.
		 */
		public int getAdcSteps() {
			if (adc_refVoltage <= 0) return -1;
			return (int)(Math.pow(2, 10) * (adc_voltage/adc_refVoltage));
		}

		public int getTotalImp() {return count + countRev;}
		public IODigitalInputs getConf() {
			return IODigitalInputs.getValue(this.pin);
		}
	}

	/**
	 * Keeps the last 250 samples in a ring buffer and returns a trimmed mean of those from the
	 * last 10 seconds.
	 */
	public static class PressureFilter {
		final long MAX_DATETIME = 10 * 1000;
		final double SKIP_PERCENT = 0.05;
		final int MAX_POINTS = 250;

		static class PressureFilterPoint {
			public double Value = 0;
			public long DateTime = 0;
		}
		private PressureFilterPoint[] points = new PressureFilterPoint[MAX_POINTS];
		private int curPointer = 0;

		private final Lock l = new ReentrantLock();

		public PressureFilter() {
			for (int i = 0; i < points.length; i++) {
				points[i] = new PressureFilterPoint();
			}
		}

		/**
		 * Overwrites the oldest slot. The lock is shared with getValue, so a read never sees a
		 * half-written point.
		 */
		public void addPoint(double value, long dateTime) {
			l.lock();
			try
			{
				points[curPointer].DateTime = dateTime;
				points[curPointer].Value = value;
				curPointer = (curPointer + 1) % points.length;
			}
			finally
			{
				l.unlock();
			}
		}
		/// <summary>
		/// remove old values,
		/// </summary>
		public double getValue(long curDateTime) throws Exception {
			ArrayList<Double> values = new ArrayList<Double>();

			l.lock();
			try {
				// Walks from the newest point backwards. With curPointer 0 and i 0, nr is (0 - 0 +
				// 249) % 250 = 249, the last slot written. The walk stops at the first point older
				// than 10 s, and unwritten slots have DateTime 0.
				for (int i = 0; i < points.length; i++) {
					int nr = (curPointer - i + points.length - 1) % points.length;
					PressureFilterPoint p = points[nr];
					if (p.DateTime + MAX_DATETIME < curDateTime) break;
					values.add(p.Value);
				}
			} finally {
				l.unlock();
			}

			// No recent samples yields 0 rather than a division by zero.
			if (values.size() <= 0) return 0;

			// Trims 5% from each end: 40 values give numToRemove 2, so 36 values are averaged.
			// Fewer than 20 values trim nothing.
			int numToRemove = (int)(values.size() * SKIP_PERCENT);

			Collections.sort(values, new Comparator<Double>() {
				@Override
				public int compare(final Double lhs, Double rhs) {
					return Double.compare(lhs, rhs);}});

			if (numToRemove*2 >= values.size() )
				throw new Exception("want to remove more items than in list.. rem=" + numToRemove*2 + "; size=" + values.size());

			// After sorting, index 0 is the smallest remaining value and the last index the
			// largest, so each pass drops one of each.
			for (int i = 0; i < numToRemove; i++) {
				values.remove(0);
				values.remove(values.size() - 1);
			}

			double sum = 0;
			int cnt = 0;
			for (int i = 0; i < values.size(); i++) {
				sum += values.get(i);
				cnt++;
			}
			return sum / cnt;
		}



	}

	/**
	 * Averages the last five values after dropping one minimum and one maximum. For example, 1, 2,
	 * 3, 4, 5 gives (2 + 3 + 4) / 3 = 3.
	 */
	public static class AdcFilterAvarage {
		private double[] vals = new double[5];
		private int p = 0;
		public AdcFilterAvarage() {
			for (int i = 0; i < vals.length; i++) { vals[i] = -1;}
		}

		public void addValue(double val) {
			vals[p] = val;
			p = (p+1) % vals.length;
		}

		public double getValue() {
			// Slots start at -1, and the last slot is written only by the fifth value, so getValue
			// returns 0 until then.
			if (vals[vals.length-1] < 0) return 0;

			double sum = 0;
			int cnt = 0;
			int min = 0;
			int max = 0;

			// Only the first minimum and first maximum are excluded. If all values are equal, min
			// and max are both index 0, so four values are averaged.
			for (int i = 0; i < vals.length; i++) {
				if (vals[i] < vals[min]) min = i;
				if (vals[i] > vals[max]) max = i;
			}
			for (int i = 0; i < vals.length; i++) {
				if (i != min && i != max) {
					sum += vals[i];
					cnt++;
				}
			}

			return sum / cnt;
		}

	}

	/**
	 * Exponential smoothing that starts from 0. Adding 10 twice gives 7, then 7 + 3 * 0.7 = 9.1.
	 */
	public static class AdcFilter {
		final static double D = 0.7; // 0 = no value to y
		double curval = 0;

		public void addValue(double val) {
			curval = curval + (val-curval) * D ;
		}

		public double getValue() {
			return curval;
		}



	}

	/**
	 * Holds function key text to pin id, plus a dirty flag that setValue raises only on a real
	 * change.
	 */
	public static class IODiMap {
		private HashMap<String, Integer> map = new HashMap<String, Integer>();
		private boolean hasChanged = false;

		/**
		 * Reverse lookup. Keys that match no IODiFun text come back as null entries from
		 * getTypeValue.
		 */
		public IODiFun[] getFunction(int pin) {
			ArrayList<IODiFun> result = new ArrayList<IODiFun>();
			for (Map.Entry<String, Integer> i : map.entrySet()) {
				if (i.getValue() != pin) continue;
				result.add(IODiFun.getTypeValue(i.getKey()));
			}
			IODiFun[] res = new IODiFun[result.size()]; for (int i = 0; i < result.size(); i++) res[i] = result.get(i);
			return res;
		}
		/**
		 * Skips unmapped or negative entries, pins already used by a digital output, and
		 * duplicates.
		 */
		public int[]getADCPins() {
			ArrayList<Integer> result = new ArrayList<Integer>();

			int[] digitalOuts = getDigitalOutPins();
			for (IODiFun i : IODiFun.values()) {
				if (i.getMode() != GPIOMode.AnalogInput) continue;

				if (!map.containsKey(i.text) || map.get(i.text) < 0) continue;
				int val =  IODigitalInputs.getValue(map.get(i.text)).ioiopin;

				if (Tools.contains(digitalOuts, val)) continue;
				if (result.contains(val)) continue;
				result.add(val);
			}
			return filterRealPins(result);
		}
		public int[]getDigitalInPins() {
			ArrayList<Integer> result = new ArrayList<Integer>();
			for (IODiFun i : IODiFun.values()) {
				if (i.getMode() != GPIOMode.DigitalInput) continue;

				if (!map.containsKey(i.text) || map.get(i.text) < 0) continue;
				int val =  IODigitalInputs.getValue(map.get(i.text)).ioiopin;

				if (result.contains(val)) continue;
				result.add(val);
			}

			return filterRealPins(result);
		}
		public int[]getDigitalOutPins() {
			ArrayList<Integer> result = new ArrayList<Integer>();
			for (IODiFun i : IODiFun.values()) {
				if (i.getMode() != GPIOMode.DigitalOutput) continue;

				if (!map.containsKey(i.text) || map.get(i.text) < 0) continue;
				int val =  IODigitalInputs.getValue(map.get(i.text)).ioiopin;

				if (result.contains(val)) continue;
				result.add(val);
			}

			return filterRealPins(result);
		}
		/**
		 * Copies the list into an int array, keeping its order.
		 */
		private int[] filterRealPins(ArrayList<Integer> l) {
			ArrayList<Integer> result = new ArrayList<Integer>();
			for (int i: l) {
				//skip virtual pins
				if (i >=  ConstantIOIO.Pins.VIR_FMS) continue;
				result.add(i);
			}

			int[] res = new int[result.size()]; for (int i = 0; i < result.size(); i++) res[i] = result.get(i);
			return res;
		}

		public void setValue(IODiFun fun, int val) {setValue(fun.text, val);}
		/**
		 * Integer is unboxed, so the comparison is by value. Re-setting the same pin leaves
		 * hasChanged untouched.
		 */
		public void setValue(String fun, int val) {
			if (map.containsKey(fun) && map.get(fun) == val) return;
			hasChanged = true;
			map.put(fun, val);
		}

		/**
		 * Returns -2 when the function has no entry, and every pin getter skips negative values.
		 */
		public int getValue(IODiFun fun) {
			if (map.containsKey(fun.text)) return map.get(fun.text);
			return -2;
		}

		public IODigitalInputs getIOValue(IODiFun fun) {return IODigitalInputs.getValue(getValue(fun));}


		/**
		 * A shallow HashMap copy is enough because String keys and Integer values are immutable.
		 */
		public IODiMap clone() {
			IODiMap result = new IODiMap();
			result.map = (HashMap<String, Integer>)this.map.clone();
			result.hasChanged = this.hasChanged;
			return result;
		}

		/**
		 * Goes through setValue, so the dirty flag is raised only when npin actually differs. Keys
		 * absent from npin are kept.
		 */
		public void merge(IODiMap npin) {
			for (Map.Entry<String, Integer> m : npin.map.entrySet()) {
				this.setValue(m.getKey(), m.getValue());
			}
		}

		/**
		 * Read-and-reset: a second call returns false until another change is made.
		 */
		public boolean hasChangedRes() {
			if (!hasChanged) return false;
			hasChanged = false;
			return true;
		}

    }

	/**
	 * Each text is a settings key whose middle part (din, dout or adc) decides the GPIOMode, and
	 * def is a default pin.
	 */
	public static enum IODiFun {
		Discharge("pinmap_din_discharge", ConstantIOIO.Pins.ok2Input),
		Watermeter("pinmap_din_watermeter", ConstantIOIO.Pins.ok1Input),
		Ignition("pinmap_din_ignition", ConstantIOIO.Pins.ok3Input),
		WaterIN1("pinmap_din_waterin1", -1),
		WaterIN2("pinmap_din_waterin2", -1),
		AirTemperatur("pinmap_adc_airtemp", -1),
		Pump("pinmap_din_pump", -1),
		ShouldMix("pinmap_dout_mixtime", ConstantIOIO.Pins.outputPin1),
		Consistency1("pinmap_adc_consistency1", -1),
		Consistency2("pinmap_adc_consistency2", -1),
		WaterPressureSlide("pinmap_adc_waterpressureslide", -1),
		WaterPressureLamellar("pinmap_adc_waterpressurelamellar", -1),
		RemoteDisplay("pinmap_dout_remotedisplay", ConstantIOIO.Pins.outputPin2);

		public String text;
		public int def;

		IODiFun(String text, int def) {
			this.text = text;
			this.def = def;
		}

		/**
		 * Functions not listed in the switch, such as Ignition, AirTemperatur and both Consistency
		 * entries, are always active.
		 */
		public boolean CheckActive(SettingsManager.GlobalProfil prof) {
			switch(this) {
				case Discharge:
					return prof.dischargeType.needsInput;
				case Watermeter:
					return prof.wat.type.needsCounterInput();
				case WaterIN1:
					return prof.wat.type.needsInput1();
				case WaterIN2:
					return prof.wat.type.needsInput2();
				case Pump:
					return prof.pumpType.needsInput;
				case ShouldMix:
					return prof.wat.type.hasOutput();
				case WaterPressureLamellar:
					return prof.wat.type.needsInputWaterPressureLamellar();
				case WaterPressureSlide:
					return prof.wat.type.needsInputWaterPressureSlide();
				case RemoteDisplay:
					return prof.wat.type == Constant.WatercounterType.ai;
			}
			return true;
		}

		/**
		 * A key with no known prefix is treated as a digital input.
		 */
		public static GPIOMode getMode(String fun) {
			if (fun.startsWith("pinmap_din_"))
				return GPIOMode.DigitalInput;
			if (fun.startsWith("pinmap_dout_"))
				return GPIOMode.DigitalOutput;
			if (fun.startsWith("pinmap_adc_"))
				return GPIOMode.AnalogInput;
			return GPIOMode.DigitalInput;
		}
		public GPIOMode getMode() {return getMode(text);}

		/**
		 * "pinmap_din_discharge" splits into three parts and returns "discharge". A key with fewer
		 * than three parts is returned whole.
		 */
		public String getShortText() {
			String[] parts = text.split("\\_");
			if (parts.length < 3) return text;
			return parts[2];
		}

		/**
		 * An unknown key returns null through getDefault.
		 */
		public static IODiFun getTypeValue(String padid) {
			for(IODiFun v : values())
			{
				if(v.text.equals(padid))
				{
					return v;
				}
			}
			return getDefault();
		}

		public static IODiFun getDefault() {
			return null;
		}
	}

	public static enum IODigitalInputs {
		FMS ("FMS", ConstantIOIO.Pins.VIR_FMS, new String[]{"pinmap_din_discharge", "pinmap_adc_airtemp"}),
		IN1 ("IN 1", ConstantIOIO.Pins.ok1Input, DigitalInput.Spec.Mode.PULL_UP, (GPIOMode.DigitalInput.v)),
		IN2 ("IN 2", ConstantIOIO.Pins.ok2Input, DigitalInput.Spec.Mode.PULL_UP, (GPIOMode.DigitalInput.v)),
		IN3 ("IN 3", ConstantIOIO.Pins.ok3Input, DigitalInput.Spec.Mode.PULL_UP, (GPIOMode.DigitalInput.v)),
		AIN1 ("AIN 1", ConstantIOIO.Pins.adc1, DigitalInput.Spec.Mode.PULL_DOWN, (GPIOMode.DigitalInput.v | GPIOMode.AnalogInput.v)),
		AIN2 ("AIN 2", ConstantIOIO.Pins.adc2, DigitalInput.Spec.Mode.PULL_DOWN, (GPIOMode.DigitalInput.v | GPIOMode.AnalogInput.v)),
		AIN3 ("AIN 3", ConstantIOIO.Pins.adc3, DigitalInput.Spec.Mode.PULL_DOWN, (GPIOMode.DigitalInput.v | GPIOMode.AnalogInput.v)),
		AIN4 ("AIN 4", ConstantIOIO.Pins.adc4, DigitalInput.Spec.Mode.PULL_DOWN, (GPIOMode.DigitalInput.v | GPIOMode.AnalogInput.v)),
		OUT1("OUT 1", ConstantIOIO.Pins.outputPin1, DigitalInput.Spec.Mode.FLOATING, (GPIOMode.DigitalOutput.v)),
		OUT2("OUT 2", ConstantIOIO.Pins.outputPin2, DigitalInput.Spec.Mode.FLOATING, (GPIOMode.DigitalOutput.v));

		private String text;
		public int ioiopin;
		public DigitalInput.Spec.Mode mode;
		public long pinmode;
		public String[] fixed = null;

		IODigitalInputs(String text, int ioiopin, DigitalInput.Spec.Mode mode, long pinmode) {
			this.text = text;
			this.ioiopin = ioiopin;
			this.mode = mode;
			this.pinmode = pinmode;
			this.fixed = null;
		}

		/**
		 * Virtual entries get pinmode 0, so pinhasmode matches them only through the fixed
		 * function list.
		 */
		IODigitalInputs(String text, int ioiopin, String[] fixed) {
			this.text = text;
			this.ioiopin = ioiopin;
			this.mode = DigitalInput.Spec.Mode.FLOATING;
			this.pinmode = 0;
			this.fixed = fixed;
		}

		/**
		 * Built on first lookup, keyed by ioiopin. An unknown id returns null.
		 */
		static SparseArray<IODigitalInputs> pinMap = null;
		public static IODigitalInputs getValue(int padid) {
			if (pinMap == null) {
				pinMap = new SparseArray<IODigitalInputs>();
				for(IODigitalInputs v : values())
				{
					pinMap.put(v.ioiopin, v);
				}

			}
			return pinMap.get(padid);
		}

		public boolean isReal() {return (this.ioiopin >= 0 && this.ioiopin < ConstantIOIO.Pins.VIR_FMS);}
		@Override
		public String toString() {return this.text;}

		/**
		 * Fixed functions match any mode. Otherwise it is a bit test: AIN1 has pinmode 3, and 3 &
		 * 2 is non-zero, so it may be analog, while IN1's 1 & 2 is 0.
		 */
		public boolean pinhasmode(GPIOMode mod, String func) {
			if (fixed != null && Tools.contains(fixed, func)) return true;
			return (pinmode & mod.v) != 0;
		}
		public boolean pinhasmode(GPIOMode mod) {
			return (pinmode & mod.v) != 0;
		}
	}
    

}
