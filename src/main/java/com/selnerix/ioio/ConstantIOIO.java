/*
 * Collects the constants for the serial link to the IOIO board: command and result bytes, CAN
 * buffer, filter and baud codes, settings codes, frame offsets, status bits, pin numbers and
 * timeouts. Small enums wrap groups of these bytes so callers can pass typed values and read the
 * byte back through a public field. CioioCMD, TachoCommunicationState, TachoInterfaceState and
 * SmartTachoVersion carry int codes; the last three offer lookups that map a code back to a
 * constant, falling back to their zero-valued constant on negative or unknown input.
 */
package com.selnerix.ioio;

public final class ConstantIOIO {
	
	/**
	 * Each constant stores one of the Settings_ bytes defined below: HardReset and USBReset take
	 * the watchdog codes 0x00 and 0x01, HardwareReset takes 0x06.
	 */
	public enum ioioResetSettings { 
		HardReset(Settings_WD_HardReset)
		,HardwareReset(Settings_HWD_HardReset)
		,USBReset(Settings_WD_USBReset)
		;
		public byte value;
		ioioResetSettings(final byte val) {
			value = val;
		}
	}
	
	/**
	 * Buffer selectors equal the high nibble used by the filter codes, 0x00 for buffer 0 and 0x10
	 * for buffer 1.
	 */
	public enum canBuffer { 
		Buffer0(Uart_CAN_Buffer0)
		,Buffer1(Uart_CAN_Buffer1)
		;
		public byte value;
		canBuffer(final byte val) {
			value = val;
		}
	}
	
	/**
	 * Filter codes put the buffer in the high nibble and the filter index in the low nibble:
	 * buffer 0 has filters 0x00 and 0x01, buffer 1 has 0x10 to 0x13.
	 */
	public enum canFilterBuffer { 
		Filter0_Buffer0(Uart_CAN_Filter0_Buffer0)
		,Filter1_Buffer0(Uart_CAN_Filter1_Buffer0)
		,Filter0_Buffer1(Uart_CAN_Filter0_Buffer1)
		,Filter1_Buffer1(Uart_CAN_Filter1_Buffer1)
		,Filter2_Buffer1(Uart_CAN_Filter2_Buffer1)
		,Filter3_Buffer1(Uart_CAN_Filter3_Buffer1)
		;
		public byte value;
		canFilterBuffer(final byte val) {
			value = val;
		}
	}
	
	/**
	 * Plain values 0, 1 and 2 with no matching named byte constant.
	 */
	public enum canType { 
		CAN_Type_None((byte)0)
		,CAN_Type_VehicleBus((byte)1)
		,CAN_Type_TachoDownload((byte)2)
		;
		public byte value;
		canType(final byte val) {
			value = val;
		}
	}
	
	/**
	 * Rate codes 0x03 to 0x06, rising with the bit rate from 100k to 500k.
	 */
	public enum canBaudRate { 
		CAN100k(CAN_BAUD_100K)
		,CAN125k(CAN_BAUD_125K)
		,CAN250k(CAN_BAUD_250K)
		,CAN500k(CAN_BAUD_500K)
		;
		public byte value;
		canBaudRate(final byte val) {
			value = val;
		}
	}
	
	
	/**
	 * Both serial ports and the board link use the same 9600 rate.
	 */
	public final static int s1Baud = 9600;
	public final static int s2Baud = 9600;
	public final static int cIOIOBaud   = 9600;
	
	public final static class Pins {
		/**
		 * -1 marks an unused pin; the other values are board pin numbers.
		 */
		public static final int none     	 = -1;
		public static final int outputPin1   = 26;   //out
		public static final int outputPin2   = 4;  //out

		public static final int ok1Input     = 29;   //in_int
		public static final int ok2Input     = 28;
		public static final int ok3Input     = 27;

		public static final int adc1          = 32;
		public static final int adc2          = 31;
		public static final int adc3          = 44;
		public static final int adc4          = 45;

		public static final int s1Tx          = 39;
		public static final int s1Rx          = 40;

		public static final int s2Tx          = 38;
		public static final int s2Rx          = 37;

		public static final int klineTx          = 5;
		public static final int klineRx          = 6;

		public static final int oneWire         = 43;

		public static final int cIOIOTx          = 30;
		public static final int cIOIORx          = 34;
		
		/**
		 * Sits far above every board pin number, so it can't clash with a real pin.
		 */
		public static final int VIR_FMS=1000;
	}
	
	public final static int LOOP_SLEEP_MS      = 100;
	public final static int RESET_IMPULSE_COUNTER = 50000; //after xxx loops the impulse counter is reseted
	
		
	//Definition of all Uart commands
	public static final byte Uart_Command_Start                       = 0x01; //start key
	/**
	 * Commands share one byte space: low codes configure the board, 0x40 and 0x50 enable CAN and
	 * switch arrays, the 0xA_ and 0xB_ codes read CAN and pulse data or drive the tacho transfer,
	 * and 0xFF marks a return.
	 */
	public static final byte Uart_Command_SetSettings                 = 0x0A; //set settings
	public static final byte Uart_Command_GetStates                   = 0x0C; //get data requested by getI2CSettings/Settings_XY
	public static final byte Uart_Command_GetInfo                     = 0x0D; //get all info's about ioio
	public static final byte Uart_Command_GetCAN_State                = 0x0E; //get can state (reset, ...)
	public static final byte Uart_Command_InitSpi                     = 0x0F; //configure SPI connection
	public static final byte Uart_Command_InitCan                     = 0x10; //configure CAN connection
	public static final byte Uart_Command_SetFilter                   = 0x20; //configure arbitration IDs
	public static final byte Uart_Command_SetMask                     = 0x30; //configure mask

	public static final byte Uart_Command_ArraySwitch                 = 0x50; //switch double array. needed for thread safe

	public static final byte Uart_Command_EnableCan                   = 0x40; //enable can

	public static final byte Uart_Command_GetCAN_Buffer               = (byte)0xA0; //get can messages
	public static final byte Uart_Command_StartTachoTransfer          = (byte)0xB0; //start tacho transfer
	public static final byte Uart_Command_EndTachoTransfer            = (byte)0xBE; //end tacho transfer
	
	public static final byte Uart_Command_TachoError                  = (byte)0xBB; //tacho error
		
	public static final byte Uart_Command_GetTachoData                = (byte)0xBA;
	public static final byte Uart_Command_SendTachoData               = (byte)0xB5;
	
	public static final byte Uart_Command_GetPulses                   = (byte)0xA5; //get impulses (with repsonse PusesArrayType_Real)
	public static final byte Uart_Command_GetPulses2                  = (byte)0xA6; //get impulses (with repsonse PusesArrayType_Real)
	
	public static final byte Uart_Command_GetLog                      = (byte)0xEF; //get messages log file
	
	public static final byte Uart_Command_RemoveAllPulses             = (byte)0xAF; //remove all pulses
	
	public static final byte Uart_Command_Return                      = (byte)0xFF; //return command
	

	//Definition of Answer byte
	public static final byte Uart_Result_OK              = 0x00;

	/**
	 * Results from 0x10 to 0x16 are error codes; only 0x00 means success.
	 */
	public static final byte Uart_Result_Error           = 0x10; //some error happen; action failed

	public static final byte Uart_Result_Error_Enable    = 0x11; //some enables aren't setted
	public static final byte Uart_Result_Error_ID        = 0x12; //wrong id
	public static final byte Uart_Result_Error_NotPossible= 0x13; //something isn't possible
	public static final byte Uart_Result_Error_Length    = 0x15; //wrong length
	public static final byte Uart_Result_Error_Value     = 0x16; //wrong value


	/**
	 * Has the same top bit set as CANInfo_NotWorking.
	 */
	public static final byte Uart_Result_CANNotWorking   = (byte)0x90; //Can Bus not working

	public static final byte Uart_Result_UnkownCommand   = (byte)0xEE; //unknow command
	
	/**
	 * Same byte as Uart_Command_Return.
	 */
	public static final byte Uart_NoResult               = (byte)0xFF; //nothing will be done (wait for start command)

		
	public static final byte PulsesArrayType_Real        = 0x00; //real impulses count
	
	public static final byte Uart_CAN_Buffer1  = 0x10;
	public static final byte Uart_CAN_Buffer0  = 0x00;
	
	public static final byte Uart_CAN_Filter0_Buffer0 = 0x00;
	public static final byte Uart_CAN_Filter1_Buffer0 = 0x01;

	public static final byte Uart_CAN_Filter0_Buffer1 = 0x10;
	/**
	 * Derived from Uart_CAN_Filter0_Buffer1 so the four buffer 1 filters stay consecutive: 0x10,
	 * 0x11, 0x12, 0x13.
	 */
	public static final byte Uart_CAN_Filter1_Buffer1 = Uart_CAN_Filter0_Buffer1+1;
	public static final byte Uart_CAN_Filter2_Buffer1 = Uart_CAN_Filter0_Buffer1+2;
	public static final byte Uart_CAN_Filter3_Buffer1 = Uart_CAN_Filter0_Buffer1+3;

	public static final byte NextCANID_SetMask_Shift 		= (byte)0x02;
	public static final byte NextCANID_SetID_Shift 		= (byte)0x00;

	public static final byte NextCANID_Buffer1 			= (byte)0x01;
	public static final byte NextCANID_Buffer0 			= (byte)0x00;
	public static final byte NextCANID_ConfigMode 		= (byte)0x10;




	/**
	 * Timeout slot numbers match the buffer numbers they refer to, 0 and 1.
	 */
	public static final byte TimeoutNo_Buffer1 			= (byte)0x01;
	public static final byte TimeoutNo_Buffer0 			= (byte)0x00;



	public static final byte CAN_BAUD_100K              = (byte) 0x03;
	public static final byte CAN_BAUD_125K              = (byte) 0x04;
	public static final byte CAN_BAUD_250K              = (byte) 0x05;
	public static final byte CAN_BAUD_500K              = (byte) 0x06;

	/**
	 * Connection states 0 to 2, after reset, first connection and USB reset.
	 */
	public static final byte ConnState_Reset             = (byte) 0x00;
	public static final byte ConnState_FirstConnected    = (byte) 0x01;
	public static final byte ConnState_USBReset          = (byte) 0x02;

	/**
	 * Settings codes 0x00 to 0x06 form one space: watchdog resets take 0, 1 and 6, the pulse
	 * settings below take 2 to 5.
	 */
	public static final byte Settings_WD_HardReset= (byte)0x00;
	public static final byte Settings_WD_USBReset= (byte)0x01;
	public static final byte Settings_HWD_HardReset= (byte)0x06;

	public static final byte Settings_Pulses_State= (byte)0x02;
	public static final byte Settings_Pulses_Edge = (byte)0x03;
	
	public static final byte Settings_Pulses_TimeCompare = (byte)0x04;
	public static final byte Settings_Pulses_ConfTime = (byte)0x05;


	/**
	 * Consecutive frame offsets 0 to 3, ordered start byte, command, data length, then data.
	 */
	public static final byte Prot_StartByte             = (byte) 0x00;
	public static final byte Prot_CommandByte           = (byte) 0x01;
	public static final byte Prot_DataLengthByte        = (byte) 0x02;
	public static final byte Prot_DataByte              = (byte) 0x03;



	//Flags of the CAN status register
	//7 =     CAN bus not working
	//4 =     init
	//3 =     receive only mode
	//2 =     axle weight ID available
	//1 =     extended frame
	//0 =     standard frame

	public static final  byte CANInfo_NotWorking   = (byte)0x80;
	/**
	 * Each flag is a single bit matching the list above; a status of 0x82 means the bus is not
	 * working and the extended frame bit is set.
	 */
	public static final  byte CANInfo_ReceiveOnlyMode = 0x08;
	public static final  byte CANInfo_Have_AxelWeightID = 0x04;
	public static final byte CANInfo_Extended_Frame = 0x02;
	public static final  byte CANInfo_Standard_Frame = 0x01;
	public static final  byte CANInfo_Init         = 0x10;

	/**
	 * Timeouts in milliseconds: 3 s per message, 5 minutes per tacho packet and 30 minutes for
	 * CAN.
	 */
	public static final  int cioioMaxTimeouts     =   5;
	public static final  int cioioMsgTimeoutms   = 3000;
	public static final  int cioioTachoTimeoutms = 300000;  //timeout for one tacho packet
	public static final  int cioioCANTimeoutms   = 1800000;

	
	

	/**
	 * Codes rise in declaration order with gaps; negative codes come before InitCAN1 at 0, and the
	 * 1000-range codes come last.
	 */
	public enum CioioCMD
	{
		Undef				(-10000000),
		Start				(-1000),
		RequestStats			(-4),
		RequestInfo			(-3),
		RequestCanStatus		(-2),
		InitSPI					(-1),

		InitCAN1                (0),
		FilterID1              	(11),
		FilterID2              	(12),
		FilterID3              	(13),
		FilterID4              	(14),
		FilterID5              	(15),
		FilterID6              	(16),
		FilterID7              	(17),
		FilterID8              	(18),
		FilterCanSniff          (20),
		
		FilterLieb1            (25),
		FilterLieb2            (26),
		FilterLieb3            (27),

		EnableCAN1             (30),

		DisableOldDischarge		(40),
		
		SetPulsesConfState		(43),
		SetPulsesConfEdge		(44),

		SetHardWD				(60),
		SetBlueWD				(61),
		
		
		SetVirt					(90),

		
		
		InitTachoDownload		(200),
		InitCANTacho			(201),
		TachoFilterID			(202),
		EnableCANTacho		(203),
		Loop					(1000),
		
		
		GetCAN0					(1010),
		GetCAN1					(1020),
		GetLog					(1030),
		GetImp					(1040),
		GetTacho				(1050),
		;



		public int v;
		CioioCMD(final int val) {
			v = val;
		}

	}
	
	/**
	 * Codes run from 0 to 21 in stage order with gaps, and error sits apart at 100.
	 */
	public enum TachoCommunicationState
	{
		none(0),
		init(1),
		checkcompanycard(2),
		closeoldconnection(5),
		authenticate(10),
		downloadinfo(15),
		requestupload(16),
		downloaddata(18),
		endsession(20),
		checkconnection(21),
		error(100);

		public int value;//variable to store various value

		//constructor to initialize enum variable
		TachoCommunicationState(final int val) {
			value = val;
		}

		/**
		 * Instance method, unlike the static lookups in the two enums below, so it has to be
		 * called on a constant; negative or unmatched codes give none.
		 */
		public TachoCommunicationState getTypeValue(int val) {
			if(val<0)
				return none;
			for (TachoCommunicationState s : TachoCommunicationState.values()) {
				if (s.value==val) return s;
			}
			return none;
		}

	}


	/**
	 * Codes cluster by stage: 0 to 3 for transfer, 10 to 19 for download progress, 100 and above
	 * for errors.
	 */
	public enum TachoInterfaceState {
		none(0),
		initDownload(1),  //not used normaly for ioio
		transfer(2),
		transferDone(3),
		downloadPart(10),
		downloadLastPart(11),
		downloadOK(15),
		downloadFinish(17),
		downloadIncomplete(18),
		stopDownload(19),
		error(100),
		downloaderror(101), //tacho connection error
		errorCanInit(102)

		;
		public int value;//variable to store various value

		//constructor to initialize enum variable
		TachoInterfaceState(final int val) {
			value = val;
		}

		/**
		 * Linear search over values(); negative or unmatched codes give none.
		 */
		public static TachoInterfaceState getTypeValue(int val) {
			if (val < 0)
				return none;
			for (TachoInterfaceState s : TachoInterfaceState.values()) {
				if (s.value == val) return s;
			}
			return none;
		}
	}
	/**
	 * Codes 0 to 3 in declaration order.
	 */
	public enum SmartTachoVersion {
		None(0),
		V10(1),
		V21(2),
		V22(3)
		;
		public int value;//variable to store various value

		//constructor to initialize enum variable
		SmartTachoVersion(final int val) {
			value = val;
		}

		/**
		 * Same lookup as above; codes outside 0 to 3 give None.
		 */
		public static SmartTachoVersion getTypeValue(int val) {
			if (val < 0)
				return None;
			for (SmartTachoVersion s : SmartTachoVersion.values()) {
				if (s.value == val) return s;
			}
			return None;
		}

	}
}
