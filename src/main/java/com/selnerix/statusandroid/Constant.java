package com.selnerix.statusandroid;

import java.util.Locale;

import ioio.lib.api.Uart;

/**
 * App-wide constants and the enums that the activity, the server link, the IO box and the
 * settings share. Most enums carry a number (state code, preference value or wire value) in a
 * public field and map a number back with getTypeValue, which falls back to a default for unknown
 * input. Numbers marked "fixed" are relied on by code elsewhere and must not change.
 */
public final class Constant {

	/**
	 * Locale for machine-readable text (dates and numbers in protocol lines and file names), so
	 * that the device language does not change the format.
	 */
	public static final Locale LOCALE_INVARIANT = Locale.US;

	/**
	 * Background of the main content while the server answered within the last 10 minutes. The
	 * other case is -1 (white), see MainActivity.onTimer.
	 */
	public static final int BACKGROUND_OK = 0xFF000000;

	/**
	 * Commands of the connection handshake (UpdateThread step 1). An ERROR reply to a pending
	 * message that starts with one of these words drops the queue and redoes the handshake; an
	 * ERROR to any other command only counts as its answer.
	 */
	public static final String[] COMMANDS_OLDCOMMANDS = {
		"LOGIN"
		,"HELLO"
		,"GETVERSION"
		,"GETSTATE"
		,"GETTASKS"
	};

	/**
	 * "No date" value (the epoch). Shared instance: never modify it.
	 */
	public static final Tools.MyDate NULLDATE = new Tools.MyDate(0L);

	/**
	 * The alert dialog that is currently open, if any.
	 */
	public enum AlertMessageType {
		none
		,nogps
		,airplane
		,nogprs
		,lowakku
		,update
	}

	/**
	 * State of the server connection. The id is written to the log.
	 */
	public enum ConnectionState {
		undef(0)
		,tryToConnect(1)
		,connected(2)
		,error(3)
		,invalidSettings(4)
		,nonetwork(5)
		,nointernet(6)
		;
		public final int id;
		ConnectionState(final int id) {
			this.id = id;
		}
	}

	/**
	 * Unit of the consistency (slump) shown for a task. The computed consistency is multiplied by
	 * displayFactor before it is shown with unit.
	 */
	public enum ConsistenceType {
		cm(0, "cm", 1.0)
		,mm(1, "mm", 10.0)
		;
		public final int id;
		public final String unit;
		public final double displayFactor;
		ConsistenceType(final int id, final String unit, final double displayFactor) {
			this.id = id;
			this.unit = unit;
			this.displayFactor = displayFactor;
		}

		public static ConsistenceType getDefault() {
			return cm;
		}

		public static ConsistenceType getTypeValue(int val) {
			for (ConsistenceType s : ConsistenceType.values()) {
				if (s.id == val) return s;
			}
			return getDefault();
		}
	}

	/**
	 * The short vehicle state of the four status buttons. The numbers are fixed: they are the
	 * state codes of the server and the indexes of MainData.stateSwitchDates (0 logout,
	 * 1 work, 2 work end, 3 drive, 4 drive end). The negative ones are local markers only.
	 */
	public enum CurState {
		vsUndef(-1)
		,vsLogout(0)
		,vsWork(1)
		,vsWorkEnd(2)
		,vsDrive(3)
		,vsDriveEnd(4)
		,vsUndefined(-2)
		,vsError(-3)
		;
		public final int state;
		CurState(final int state) {
			this.state = state;
		}

		/**
		 * An unknown code gives vsUndefined.
		 */
		public static CurState getTypeValue(int val) {
			for (CurState s : CurState.values()) {
				if (s.state == val) return s;
			}
			return vsUndefined;
		}
	}

	/**
	 * Kind of cancellation of a delivery ticket (form field 15): whether a ticket flagged
	 * cancelled is shown as cancelled (dimmed, cancel icon). Unknown (0) is what servers without
	 * that field give, and any unknown code; such tickets still show as cancelled.
	 */
	public enum DelticketCancelType {
		Unknown(0, true)
		,Cancelled(1, true)
		,Hidden(2, false)
		;
		public final int id;
		private final boolean showCancelled;
		DelticketCancelType(final int id, final boolean showCancelled) {
			this.id = id;
			this.showCancelled = showCancelled;
		}

		public boolean showAsCancelled() {
			return showCancelled;
		}

		public static DelticketCancelType getTypeValue(int val) {
			for (DelticketCancelType s : DelticketCancelType.values()) {
				if (s.id == val) return s;
			}
			return Unknown;
		}
	}

	/**
	 * State of a task (ServerTask.state). Fixed: 0 planned, 1 active.
	 */
	public enum DiTaskState {
		lsPlaned(0)
		,lsActive(1)
		,lsDone(2)
		;
		public final int v;
		DiTaskState(final int v) {
			this.v = v;
		}
	}

	/**
	 * How the discharge of the drum is detected (preference "distype", stored as id). The order is
	 * the order of the preference list.
	 */
	public enum DisType {
		none(0, false)
		,pulseNeg(1, true)
		,pulsePos(2, true)
		,impulse(3, true)
		,fmsimpulsev1(4, false)
		,deactivate(5, false)
		,dsim(6, false)
		;
		public final int id;
		/**
		 * True when the type reads the discharge input pin.
		 */
		public final boolean needsInput;
		DisType(final int id, final boolean needsInput) {
			this.id = id;
			this.needsInput = needsInput;
		}

		/**
		 * True for the level signals, where the pin level itself is the discharge.
		 */
		public boolean isStatic() {
			return this == pulseNeg || this == pulsePos;
		}

		/**
		 * True when the signal counts drum rotations (discharge and mixing directions), either
		 * from the input pin or from the Liebherr CAN frame.
		 */
		public boolean supportsDrumRotations() {
			return this == impulse || this == fmsimpulsev1;
		}

		public static DisType getDefault() {
			return none;
		}

		public static DisType getTypeValue(int val) {
			for (DisType s : DisType.values()) {
				if (s.id == val) return s;
			}
			return getDefault();
		}
	}

	/**
	 * Position type of a task (ServerTask.postype).
	 */
	public enum DitaskPostype {
		ptUndef(0)
		,ptPlant(1)
		,ptProject(2)
		;
		public final int v;
		DitaskPostype(final int v) {
			this.v = v;
		}
	}

	/**
	 * Type of a task (ServerTask.tasktype). 4 is a task that can exist without an order.
	 */
	public enum DitaskType {
		ttUndef(0)
		,ttLoad(1)
		,ttDisc(2)
		,ttReturn(3)
		,ttOther(4)
		;
		public final int state;
		DitaskType(final int state) {
			this.state = state;
		}
	}

	/**
	 * Drum state sent to the server when it changes; id is the wire value.
	 */
	public enum DrumState {
		undef(0)
		,steady(1)
		,mixing(2)
		,discharge(3)
		;
		public final int id;
		DrumState(final int id) {
			this.id = id;
		}
	}

	/**
	 * Result of the server check of one dump bin id. An unknown code counts as an error.
	 */
	public enum DumpbinError {
		dbOk(0, 0xff00ff00)
		,dbWarning(1, 0xffffa500)
		,dbError(2, 0xffff0000)
		;
		public final int id;
		private final int foreColor;
		DumpbinError(final int id, final int foreColor) {
			this.id = id;
			this.foreColor = foreColor;
		}

		/**
		 * The category of this result (ok, warning or error).
		 */
		public DumpbinError getErrorType() {
			return this;
		}

		/**
		 * Text colour: green, orange or red.
		 */
		public int getForeColor() {
			return getErrorType().foreColor;
		}

		public static DumpbinError getTypeValue(int val) {
			for (DumpbinError s : DumpbinError.values()) {
				if (s.id == val) return s;
			}
			return dbError;
		}
	}

	/**
	 * Who has to sign an e-ticket (form field 12).
	 */
	public enum ETicketSig {
		None(0)
		,Driver(1)
		,Receiver(2)
		,Online(3)
		;
		public final int state;
		ETicketSig(final int state) {
			this.state = state;
		}

		public static ETicketSig getDefault() {
			return None;
		}

		public static ETicketSig getTypeValue(int val) {
			for (ETicketSig s : ETicketSig.values()) {
				if (s.state == val) return s;
			}
			return getDefault();
		}
	}

	/**
	 * How a delivery ticket is handed out (form field 11): printed, digital or both.
	 */
	public enum ETicketType {
		None(0)
		,Print(1)
		,Digital(2)
		,PrintDigital(3)
		;
		public final int state;
		ETicketType(final int state) {
			this.state = state;
		}

		public static ETicketType getTypeValue(int val) {
			for (ETicketType s : ETicketType.values()) {
				if (s.state == val) return s;
			}
			return None;
		}
	}

	/**
	 * Reason of a state message to the server; id is the wire value.
	 */
	public enum EventId {
		none(0)
		,btnPressed(1)
		,acceptPressed(2)
		,time_elapsed(3)
		,getgpxfix(4)
		,direction_changed(5)
		,distance_traveled(6)
		,drive_start(7)
		,drive_stop(8)
		,ignition(9)
		,discharge(10)
		,water(11)
		,load(12)
		,pump(13)
		,waterSpeed(14)
		,guiwater(15)
		,manual_longpress(16)
		,qrcode(17)
		,logout(18)
		,dumpbindialog(19)
		;
		public final int id;
		EventId(final int id) {
			this.id = id;
		}
	}

	/**
	 * CAN messages that the IO box filters. The box tags received data with identifier (unique,
	 * not 0). canid and mask are the 29-bit J1939 id and the part of it that must match
	 * (the PGN; priority and source address are ignored).
	 * The ordinal positions are fixed: CustIOIO evaluates received data by position
	 * (0, 3, 5, 6, 9, 12, 16, 21, 22, 23, 26). The order follows the FMS standard PGN list.
	 * Do not reorder or insert.
	 */
	public enum FmsIDs {
		Fuel_Consumption(0x18FEE900, 0x03FFFF00, 1)						// 0  LFC  (PGN FEE9)
		,Electronic_Engine_Controller_1(0x0CF00400, 0x03FFFF00, 2)		// 1  EEC1 (PGN F004)
		,Cruise_Control_Vehicle_Speed(0x18FEF100, 0x03FFFF00, 3)		// 2  CCVS (PGN FEF1)
		,Eninge_Hours(0x18FEE500, 0x03FFFF00, 4)						// 3  HOURS (PGN FEE5)
		,Vehicle_Identification(0x18FEEC00, 0x03FFFF00, 5)				// 4  VI   (PGN FEEC)
		,High_resolution_Vehicle_Distance(0x18FEC100, 0x03FFFF00, 6)	// 5  VDHR (PGN FEC1)
		,Service_Information(0x18FEC000, 0x03FFFF00, 7)					// 6  SERV (PGN FEC0)
		,Tachograph(0x0CFE6C00, 0x03FFFF00, 8)							// 7  TCO1 (PGN FE6C)
		,Engine_Temperature_1(0x18FEEE00, 0x03FFFF00, 9)				// 8  ET1  (PGN FEEE)
		,Ambient_Conditions(0x18FEF500, 0x03FFFF00, 10)					// 9  AMB  (PGN FEF5)
		,FMS_Identity(0x1CFDD100, 0x03FFFF00, 11)						// 10 FMS  (PGN FDD1)
		,Driver_Identification(0x18FE6B00, 0x03FFFF00, 12)				// 11 DI   (PGN FE6B)
		,High_Resolution_Fuel_Consumption(0x18FD0900, 0x03FFFF00, 13)	// 12 HRLFC (PGN FD09)
		,Air_Supply_Pressure(0x18FEAE00, 0x03FFFF00, 14)				// 13 AIR1 (PGN FEAE)
		,Vehicle_Weight(0x18FEEA00, 0x03FFFF00, 15)						// 14 VW   (PGN FEEA)
		,Electronic_Engine_Controller_2(0x0CF00300, 0x03FFFF00, 16)		// 15 EEC2 (PGN F003)
		,Dash_Display(0x18FEFC00, 0x03FFFF00, 17)						// 16 DD   (PGN FEFC), fuel level
		,Combination_Vehicle_Weight(0x18FE7000, 0x03FFFF00, 18)			// 17 CVW  (PGN FE70)
		,Electronic_Retarder_Controller_1(0x18F00000, 0x03FFFF00, 19)	// 18 ERC1 (PGN F000)
		,PTO_Drive_Engagement(0x18FDA400, 0x03FFFF00, 20)				// 19 PTODE (PGN FDA4)
		,Tell_Tale_Status(0x18FD7D00, 0x03FFFF00, 21)					// 20 FMS1 (PGN FD7D)
		,Liebherr_Uptime(0x301, 0x7FF, 22)								// 21 11-bit id of the mixer controller
		,Liebherr_ActState(0x302, 0x7FF, 23)							// 22 11-bit id of the mixer controller
		,Liebherr_Temp(0x303, 0x7FF, 24)								// 23 11-bit id of the mixer controller
		,Tachograph_Download_ListenID(0x18DAF1EE, 0x1FFFFFFF, 25)		// 24 ISO 15765 reply of the tachograph (0xEE) to 0xF1
		,Tachograph_Download_SendID(0x18DAEEF1, 0x1FFFFFFF, 26)			// 25 ISO 15765 request of 0xF1 to the tachograph (0xEE)
		,CanSniff_ID(0x00000000, 0x00000000, 27)						// 26 accepts every frame (debug)
		;
		public final int canid;
		public final int mask;
		public final byte identifier;
		FmsIDs(final int canid, final int mask, final int identifier) {
			this.canid = canid;
			this.mask = mask;
			this.identifier = (byte) identifier;
		}
	}

	/**
	 * Task fields that the server can hide on the truck info dialog and the remote display.
	 */
	public enum HideDisplayField {
		Quantity
		,Watermeter
		,Drumspeed
		,OilPressure
		,MaxSitewater
		,ActSitewater
		,Consistency
		,ConsistencyValue
		,ConsistencyText
		,ConsistencyTable
		,WC
		,SpecWC
		,ActWC
	}

	/**
	 * Map marker icon. Default (0) keeps the map's own marker; any other entry needs a raster
	 * drawable in res.
	 */
	public enum IconMap {
		Default(0, 0)
		;
		public final int id;
		public final int res;
		IconMap(final int id, final int res) {
			this.id = id;
			this.res = res;
		}

		public static IconMap getTypeValue(int val) {
			for (IconMap s : IconMap.values()) {
				if (s.id == val) return s;
			}
			return Default;
		}
	}

	/**
	 * UI language of a profile. device (fixed id -1) follows the device language. The order is
	 * the menu order; flag 0 means no icon.
	 */
	public enum Language {
		device(-1, "", 0)
		,en(0, "en", R.drawable.flag_en)
		,de(1, "de", R.drawable.flag_de)
		;
		public final int v;
		public final String shortname;
		public final int flag;
		Language(final int v, final String shortname, final int flag) {
			this.v = v;
			this.shortname = shortname;
			this.flag = flag;
		}

		public static Language getTypeValue(int val) {
			for (Language s : Language.values()) {
				if (s.v == val) return s;
			}
			return device;
		}
	}

	/**
	 * Serial data buffers: the box and the two serial ports of the IO board.
	 */
	public enum MyBufferName {
		ibb
		,ioser1
		,ioser2
		;

		/**
		 * Case-insensitive match on the name; unknown names give null.
		 */
		public static MyBufferName getTypeValue(String name) {
			for (MyBufferName s : MyBufferName.values()) {
				if (s.name().equalsIgnoreCase(name)) return s;
			}
			return null;
		}
	}

	/**
	 * Printer model (preference "printertyp", stored as id); width is the dots per line.
	 */
	public enum PrinterType {
		DefaultPrint(0, 384)
		,star(1, 384)
		,starfast(2, 384)
		,SeikoDPU(3, 384)
		,SeikoDPUFast(4, 384)
		,pb51(5, 384)
		,pb51Fast(6, 384)
		;
		public final int id;
		public final int width;
		PrinterType(final int id, final int width) {
			this.id = id;
			this.width = width;
		}

		public static PrinterType getPrinterTyp(int val) {
			for (PrinterType s : PrinterType.values()) {
				if (s.id == val) return s;
			}
			return DefaultPrint;
		}
	}

	public enum PumpState {
		wtUndef(-1)
		,wtOk(0)
		;
		public final int id;
		PumpState(final int id) {
			this.id = id;
		}
	}

	/**
	 * How the concrete pump is counted (preference "pumptype", stored as id): impulses per m3,
	 * or m3/h while the input is high.
	 */
	public enum PumpType {
		none(0, false)
		,pumpImpulse(1, true)
		,pumpPulsesPos(2, true)
		;
		public final int id;
		public final boolean needsInput;
		PumpType(final int id, final boolean needsInput) {
			this.id = id;
			this.needsInput = needsInput;
		}

		public static PumpType getTypeValue(int val) {
			for (PumpType s : PumpType.values()) {
				if (s.id == val) return s;
			}
			return none;
		}
	}

	/**
	 * Analog sensor output (water pressure and consistency sensors; preferences store id).
	 */
	public enum SensorTyp {
		none(0)
		,voltage_0_10(1)
		,current_4_20(2)
		;
		public final int id;
		SensorTyp(final int id) {
			this.id = id;
		}

		public static SensorTyp getTypeValue(int val) {
			for (SensorTyp s : SensorTyp.values()) {
				if (s.id == val) return s;
			}
			return none;
		}
	}

	/**
	 * Who signed a delivery ticket.
	 */
	public enum SignerType {
		Driver(false)
		,Receiver(true)
		;
		private final boolean receiverSigned;
		SignerType(final boolean receiverSigned) {
			this.receiverSigned = receiverSigned;
		}

		public boolean isReceiverSigned() {
			return receiverSigned;
		}
	}

	public enum StateType {
		ok
		,warning
		,error
	}

	/**
	 * Tachograph on the K-line (preference "tachotype", stored as id) with the settings of its
	 * information output. The K-line UART is always opened with these, so none has them too.
	 */
	public enum TachoType {
		none(0, 9600, Uart.StopBits.ONE)
		,vdo(1, 10400, Uart.StopBits.ONE)
		,stoneridge(2, 9600, Uart.StopBits.ONE)
		;
		public final int id;
		public final int baudrate;
		public final Uart.StopBits stopbits;
		TachoType(final int id, final int baudrate, final Uart.StopBits stopbits) {
			this.id = id;
			this.baudrate = baudrate;
			this.stopbits = stopbits;
		}

		public static TachoType getTypeValue(int val) {
			for (TachoType s : TachoType.values()) {
				if (s.id == val) return s;
			}
			return none;
		}
	}

	/**
	 * The detailed vehicle state from the server (same scale as ServerTask.vstate; the
	 * discharge end is the discharge start + 1). vsundef marks "no state".
	 */
	public enum VehLongState {
		vsundef(-1)
		,vslogout(0)
		,vsfree(1)
		,vsload(2)
		,vsloadend(3)
		,vsdrive(4)
		,vsdriveend(5)
		,vsdisc(6)
		,vsdiscend(7)
		;
		public final int state;
		VehLongState(final int state) {
			this.state = state;
		}

		public static VehLongState getDefault() {
			return vsundef;
		}

		public static VehLongState getTypeValue(int val) {
			for (VehLongState s : VehLongState.values()) {
				if (s.state == val) return s;
			}
			return getDefault();
		}
	}

	/**
	 * Source of a water counter change; cut is the short tag shown in the counter info.
	 */
	public enum WaterSender {
		None("")
		,Time("T")
		,Gui("G")
		,WaterCounter("W")
		,DrumSignal("D")
		,Button("B")
		,Status("S")
		,Info("I")
		;
		public final String cut;
		WaterSender(final String cut) {
			this.cut = cut;
		}
	}

	/**
	 * Result of the water check. state 0 is OK, every other state is above 0.
	 */
	public enum WaterState {
		wtOk(0, StateType.ok)
		,wtWarning_NoWater(1, StateType.warning)
		,wtWarning_StateProblem(2, StateType.warning)
		,wtFail_LowDrum(10, StateType.error)
		,wtFail_HighDrum(11, StateType.error)
		,wtFail_LowClean(12, StateType.error)
		,wtFail_HighClean(13, StateType.error)
		,wtFail_MaxWcWater(14, StateType.error)
		;
		public final int state;
		private final StateType type;
		private String desc = "";
		WaterState(final int state, final StateType type) {
			this.state = state;
			this.type = type;
		}

		/**
		 * Sets the detail text of the last check and returns this state.
		 */
		public WaterState setDesc(String desc) {
			this.desc = (desc == null ? "" : desc);
			return this;
		}

		public String toInfoString() {
			return name() + " (" + desc + ")";
		}

		public StateType getType() {
			return type;
		}
	}

	/**
	 * Water metering mode (preference "watertype", stored as id).
	 * nothing: off; manual: typed in only; allseperate: meter with in/out buttons (WaterIN1/2);
	 * noout: meter, all inflow; ai: meter with pressure sensors and computed consistency.
	 */
	public enum WatercounterType {
		nothing(0)
		,manual(1)
		,allseperate(2)
		,noout(3)
		,ai(4)
		;
		public final int id;
		WatercounterType(final int id) {
			this.id = id;
		}

		/**
		 * Reads the water meter impulse input.
		 */
		public boolean needsCounterInput() {
			return this == allseperate || this == noout || this == ai;
		}

		public boolean needsInput1() {
			return this == allseperate;
		}

		public boolean needsInput2() {
			return this == allseperate;
		}

		/**
		 * Drives the mixing output (ShouldMix), which follows the metered water.
		 */
		public boolean hasOutput() {
			return needsCounterInput();
		}

		public boolean needsInputWaterPressureLamellar() {
			return this == ai;
		}

		public boolean needsInputWaterPressureSlide() {
			return this == ai;
		}

		public boolean supportsAiCons() {
			return this == ai;
		}

		public static WatercounterType getTypeValue(int val) {
			for (WatercounterType s : WatercounterType.values()) {
				if (s.id == val) return s;
			}
			return nothing;
		}
	}
}
