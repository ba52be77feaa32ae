/*
 * Turns tachograph K-line packets into the public fields of this object. decodePacket picks the
 * decoder from the TachoType: the Stoneridge path finds a 3-byte-header frame with SREHeader and
 * checks a sum checksum, and the VDO path checks a 0x55/"DTCO" header with SiemensVDOHeader and an
 * XOR checksum. Both decoders then unpack bit fields with getBits and record the outcome in
 * decodeState. Fields not present in a packet keep their earlier values, and shouldSend compares
 * this decoder with an earlier one to decide whether the state changed enough to report.
 */
package com.selnerix.ioio;

import com.selnerix.statusandroid.Constant;
import com.selnerix.statusandroid.Tools;

import java.io.UnsupportedEncodingException;
import java.util.Date;

public class KlineDecoder {
	public enum Kline_DcodeError
	{
		undef,
		noerror,
		checksum,
		toshort,
		exception,
		headerdecode,
		driverid2short,
		arraynull,
		arrayerror
	}
    public Tools.MyDate datetime=new Tools.MyDate(0);
    /**
     * Time zone offset applied to datetime by the VDO path; getOrgDate subtracts it again.
     */
    public int dateOffsetHour=0;
    public int dateOffsetMinute=0;
    public String vehicleIdentificationNumber=null;
    public String vehcileLicencePlate=null;
    /**
     * -1 and null mean "not decoded yet"; shouldSend skips such fields.
     */
    public double tachographVehicleSpeed=-1;
    public int driver1WorkingState=-1;
    public int driver2WorkingState=-1;
    public int driver1TimeState=-1;
    public int driver2TimeState=-1;
    public int systemEvent=-1;
    public int handlingInformation=-1;
    public int tachographPerformance=-1;
    public int directionIndicator=-1;
    public long highResolutionTotalVehicleDistance=-1;
    public long highResolutionTripVehicleDistance=-1;
    public int serviceComponentIdentification=-1;
    public String driver1Id=null;
    public String driver2Id=null;
    public int driver1CardPresent=-1;
    public int driver2CardPresent=-1;
    public int vehicleMotion=-1;
    public int overspeed=-1;
    public int input_d1=-1;
    public int input_d2=-1;
    public int ignition=-1;
    public int drawer=-1; 
    
    public int modeOfOperation=-1; 
    
    /**
     * Packet being decoded: the located header plus payload for Stoneridge, or the whole input for
     * VDO; orgBytes is the raw input as passed to decodePacket.
     */
    public byte[] dataBytes=null;
    public byte[] orgBytes=null;
    public boolean shouldSendData=false;
    public boolean newData=false;
    public Kline_DcodeError decodeState=Kline_DcodeError.undef;
    public String errorDesc="";
    
    public KlineDecoder()
    {
    	
    }
    public boolean isIgnOn()
    {
    	return (ignition==1);
    }
    public boolean missingDataProtectionRegulation()
    {
    	return (driver1WorkingState>=15);
    }
    /**
     * Undoes the offset added during VDO decoding; e.g. dateOffsetHour 2 and dateOffsetMinute 0
     * subtract 7,200,000 ms.
     */
    public Date getOrgDate()
    {
    	return new Date(datetime.getTime()-(dateOffsetHour*3600*1000)-(dateOffsetMinute*60*1000));
    }


    /**
     * Byte addition wraps, so the packet passes when its last byte is the two's complement of the
     * rest, e.g. 0x10 + 0x20 + 0xD0 = 0x100, which wraps to 0.
     */
    public boolean check2CompChecksum(byte[] data) {
		byte sum=0;
		for (int i=0;i<data.length;i++)
		{
			sum += data[i];
		}
		if (sum==0) return true;
		return false;
	}

	/**
	 * XOR of every byte but the last must equal the last byte; needs a non-empty array.
	 */
	public boolean checkXORChecksum(byte[] data) {
		byte sum=0;
		for (int i=0;i<data.length-1;i++)
		{
			sum = (byte)(data[i]^sum);
		}
		if (sum==data[data.length-1]) return true;
		return false;
	}
	public void decodePacket(byte[] dataBytes,int offset,int len,Constant.TachoType type)
	{
		// Works on a copied slice, so offsets used later always start at 0.
		if (dataBytes.length<offset+len)
		{
			decodeState=Kline_DcodeError.arrayerror;
			return;
		}
		byte[] data = new byte[len];
		System.arraycopy(dataBytes, offset, data, 0, len);
		decodePacket(data,type);
	}
	/**
	 * orgBytes is stored for every type, but any type other than vdo or stoneridge leaves
	 * decodeState unchanged.
	 */
	public void decodePacket(byte[] dataBytes,Constant.TachoType type) {
		this.orgBytes = dataBytes;
		switch(type)
		{
			case vdo: 
				decodeVDOKline(dataBytes);
				break;
			case stoneridge:
				decodeSREPacket(dataBytes);
				break;
			default: break;//do nothing
		}
	}
    private void  decodeSREPacket(byte[] dataBytes) {
    	// If an exception is caught after this point, decodeState becomes exception and assigned
    	// fields are not rolled back.
    	decodeState=Kline_DcodeError.undef;
    	this.dataBytes = dataBytes;//first set something
    	try
    	{
    		decodeState=Kline_DcodeError.noerror;
	        // Input of 5 bytes or fewer ends as undef rather than toshort.
	        if ((dataBytes==null)||(dataBytes.length<=5))
	        {
	        	decodeState=Kline_DcodeError.undef;
	        	return;
	        }
	        SREHeader h = new SREHeader(dataBytes);
	        if (h.getError()!=Kline_DcodeError.noerror)
	        {
	        	decodeState=h.getError();
	        	return;
	        }
	    	// this.dataBytes keeps header plus payload, while the local array becomes the payload
	    	// alone for the checksum and all field offsets below.
	    	this.dataBytes = h.getPacketBytes(dataBytes);
	    	dataBytes = h.getDataBytes(dataBytes);
	    	
	    	if (!check2CompChecksum(dataBytes))
	    	{
	    		decodeState=Kline_DcodeError.checksum;
	    		return;
	    	}
	        if (dataBytes.length<27)
	        {
	        	decodeState=Kline_DcodeError.toshort;
	        	return; //error, not all needed bytes there
	        }
	        // The first payload byte is a declared length that must not exceed the bytes actually
	        // present.
	        int len=Tools.getuIntFromBytesBE(dataBytes, 0, 1);
	        if (dataBytes.length<len)
	        {
	        	decodeState=Kline_DcodeError.toshort;
	        	return;
	        }
	        // The low four flag bits choose which optional text blocks follow byte 27, in this
	        // order.
	        int flags=(dataBytes[1]&0x0F);
	        // Four big-endian bytes of seconds, multiplied to milliseconds.
	        long time=Tools.getuLongFromBytesBE(dataBytes, 2, 4)*1000;//its is in seconds
	        datetime = new Tools.MyDate(time);
	        byte workingStateByte=dataBytes[6];
	        byte driver1Byte=dataBytes[7];
	        byte driver2Byte=dataBytes[8];
	        byte eventByte=dataBytes[9];
	        
	        byte ioPort=dataBytes[26];
	        ignition=(getBits(ioPort,2,2));
	        driver1WorkingState=(getBits(workingStateByte,3,3));
	        driver2WorkingState=(getBits(workingStateByte,6,3));
	        vehicleMotion = (getBits(workingStateByte,8,2));
	        driver1TimeState=(getBits(driver1Byte,4,4));
	        driver1CardPresent=(getBits(driver1Byte,6,2));
	        overspeed=(getBits(driver1Byte,8,2));
	       
	        driver2TimeState=(getBits(driver2Byte,4,4));
	        driver2CardPresent=(getBits(driver2Byte,6,2));
	        
	        systemEvent=(getBits(eventByte,2,2));
	        handlingInformation=(getBits(eventByte,4,2));
	        tachographPerformance=(getBits(eventByte,6,2));
	        directionIndicator=(getBits(eventByte,8,2));
			// Each present block moves the offset past its text and one trailing byte, and the
			// driver ID blocks also skip 3 leading bytes; a block that runs past the payload
			// throws and ends in the exception state.
			int offset=27;  
			  
			if ((flags&0x01)!=0)
	        {//Vehicle Identification Number
				vehicleIdentificationNumber=new String(dataBytes,offset,17,"US-ASCII");
				offset +=17+1;
			}
			if ((flags&0x02)!=0)
	        {//Driver1 ID
				offset +=3;//skip defenition
				driver1Id=new String(dataBytes,offset,16,"US-ASCII");
				offset +=16+1;
			}
			if ((flags&0x04)!=0)
	        {//Driver2 ID
				offset +=3;//skip defenition
				driver2Id=new String(dataBytes,offset,16,"US-ASCII");
				offset +=16+1;
			}  
			if ((flags&0x08)!=0)
	        {//Vehicle Registration number
				offset +=1;//one skip at start
				vehcileLicencePlate=new String(dataBytes,offset,13,"US-ASCII");
			}
			decodeState=Kline_DcodeError.noerror;
    	}
    	catch(Exception e)
    	{
			decodeState=Kline_DcodeError.exception;
			Tools.handleException(e);
    	}
		
	}
    private void decodeVDOKline(byte[] dataBytes) {

    	// Reset first so that an early return never leaves the previous packet's success state
    	// behind.
    	decodeState=Kline_DcodeError.undef;
    	this.dataBytes = dataBytes;//first set something
    	try
    	{
        	if (dataBytes == null) { 
        		decodeState = Kline_DcodeError.arraynull;
        		return;
           }
        	SiemensVDOHeader head = new  SiemensVDOHeader(dataBytes);
        	if (!head.isOk()) {decodeState = Kline_DcodeError.headerdecode;return;}
        	// The checksum covers the whole input, header included, so it runs before the header
        	// is stripped.
        	if (!checkXORChecksum(dataBytes)){decodeState=Kline_DcodeError.checksum;return;}
        	byte[] infoBytes = head.removeHeader(dataBytes);
        	if (infoBytes.length<33) {decodeState=Kline_DcodeError.toshort;return;}
        	
        	// Seconds arrive in quarter steps, so a byte of 120 gives 30 s; the day byte is mapped
        	// the same way, so 9 gives ((9-1)/4)+1 = 3.
        	int tach_sec=(infoBytes[0]&0xFF)/4;
        	int tach_min=infoBytes[1];
        	int tach_h=infoBytes[2];
        	int tach_month=infoBytes[3];
        	int tach_day=((infoBytes[4]-1)/4)+1;
        	int tach_year=infoBytes[5];
        	tach_year+=1985;
        	// Both offsets are stored with a bias of 125, so a byte of 125 means no offset.
        	int tach_timeZoneOffsetMin=(infoBytes[6]&0xFF)-125;
        	int tach_timeZoneOffsetHour=(infoBytes[7]&0xFF)-125;//125 is the 0
        	
        	datetime=new Tools.MyDate(tach_year,tach_month,tach_day,tach_h,tach_min,tach_sec);
    		this.dateOffsetHour=tach_timeZoneOffsetHour;
    		this.dateOffsetMinute=tach_timeZoneOffsetMin;
    		// datetime is stored with the offset added; the long casts keep the millisecond
    		// arithmetic from overflowing int.
    		datetime=new Tools.MyDate(datetime.getTime()+((long)tach_timeZoneOffsetHour)*3600*1000+((long)tach_timeZoneOffsetMin)*60*1000);

        	byte byte1=infoBytes[8];
        	byte byte2=infoBytes[9];
        	byte byte3=infoBytes[10];
        	byte byte4=infoBytes[11];
        	byte[] speedBytes=getBytes(infoBytes,12,2);
        	byte[] highResolutionTotalVehicleDistanceBytes=getBytes(infoBytes,14,4);
        	byte[] highResolutionTripVehicleDistanceBytes=getBytes(infoBytes,18,4);
        			
       		byte[] byte14=getBytes(infoBytes,26,2);
        	driver1WorkingState=(getBits(byte1,3,3));
            driver2WorkingState=(getBits(byte1,6,3));
            vehicleMotion = (getBits(byte1,8,2));
            driver1TimeState=(getBits(byte2,4,4));
            driver1CardPresent=(getBits(byte2,6,2));
            overspeed=(getBits(byte2,8,2));
            
            driver2TimeState=(getBits(byte3,4,4));
            driver2CardPresent=(getBits(byte3,6,2));      
            
            systemEvent=(getBits(byte4,2,2));
            handlingInformation=(getBits(byte4,4,2));
            tachographPerformance=(getBits(byte4,6,2));
            directionIndicator=(getBits(byte4,8,2));
            input_d1 = (getBits(byte14[0],2,2));
            input_d2 = (getBits(byte14[0],4,2));
            ignition = (getBits(byte14[0],6,2));
            drawer = (getBits(byte14[0],8,2));
            modeOfOperation = (getBits(byte14[1],3,3));

            // getLong reads little-endian, so bytes 0x00,0x19 give 6400, which is 25 km/h after
            // /256 and about 6.94 m/s after /3.6.
            tachographVehicleSpeed=(getLong(speedBytes)*1.0);//in 1/256 km/h
            tachographVehicleSpeed/=256.0;
            tachographVehicleSpeed/=3.6;//convert to m/s
            highResolutionTotalVehicleDistance = (getLong(highResolutionTotalVehicleDistanceBytes)*5);//in 5m steps
            highResolutionTripVehicleDistance = (getLong(highResolutionTripVehicleDistanceBytes)*5);//in 5m steps
            
            //decode driver id and vehicle ident.
            int start=28;
            // Four length-prefixed ASCII strings follow byte 28, in the order plate, VIN, driver
            // 1, driver 2; a length past the end of the array throws and the catch below logs it.
            for (int i=0;i<4;i++)
            {
            	int len=infoBytes[start++];
				String idstr = new String(infoBytes,start,len,"US-ASCII");
				idstr=removeWhiteSpace(idstr.trim());
				start+=len;
				switch(i)
				{
				case 0: vehcileLicencePlate=idstr;break;
				case 1: vehicleIdentificationNumber=idstr;break;
				case 2: driver1Id=idstr;break;
				case 3: driver2Id=idstr;break;
				}
            }
            
    		decodeState=Kline_DcodeError.noerror;

    	}
   		catch(Exception e)
    	{
			Tools.handleException(e);
    	}
	}

	/**
	 * Drops control and whitespace characters anywhere in the string, not only at the ends, so "AB
	 * 12" becomes "AB12".
	 */
	private String removeWhiteSpace(String inputString) 
	{
		
        StringBuilder builder = new StringBuilder();
        for (char ch:inputString.toCharArray()) {     
            if (Character.isISOControl(ch)){
                continue;
            }
            if(Character.isWhitespace(ch))
            {
            	continue;
            }
            builder.append(ch);
        }
		return builder.toString();
		
	}
	/**
	 * Little-endian: byte i is shifted left by 8*i, and the largest shift, 56, still fits in a
	 * byte.
	 */
	private long getLong(byte[] valueBytes) throws Exception 
	{
		if (valueBytes.length>8) throw new Exception ("Unable to convert more then 8 bytes to long!!");
		long val=0;
		for (int i=0;i<valueBytes.length;i++)
		{
			byte sh=(byte)(i*8);
			val+=((long)(valueBytes[i]&0xFF))<<sh;
		}
		return val;
	}
	private byte[] getBytes(byte[] orgBytes, int start, int count) {
		byte[] ret = new byte[count];
		System.arraycopy(orgBytes, start, ret, 0, count);
		return ret;
	}
	
	
	/**
	 * Finds where a Stoneridge frame begins inside the input and reads its payload length from the
	 * byte three past that start.
	 */
	private class SREHeader
    {
        private int start = 0;
        private byte version = -1;
        private Kline_DcodeError error = Kline_DcodeError.noerror;
        private int headerlenght=0;
        private int datalength=0;

        public SREHeader(byte[] wholeData)
        {
            error = decodeHeader(wholeData);
        }
        public Kline_DcodeError getError(){
        	return error;
        }
        public byte getVersion()
        {
            return version;
        }
        public boolean isOk()
        {
            return (error == Kline_DcodeError.noerror);
        }

        /**
         * First scans for the 5-byte pattern; if it is missing, rescans from 0 for the 3-byte
         * pattern followed by a non-zero length byte. Either way start points at the match, and
         * the frame must fit inside the input or the result is undef.
         */
        public Kline_DcodeError decodeHeader(byte[] wholeData)
        {
            headerlenght = 3;
            boolean version20Found=false;
            boolean headerFound=false;
            boolean versionok=false;
            byte[] version20Bytes={-1,-1,-1,0x30,0x02};
            while (wholeData.length>(start+5))
            {
            	versionok=true;
            	for (int i=0;i<5;i++)
            	{
            		if (version20Bytes[i]!=wholeData[start+i])
            		{
            			versionok=false;
            			break;
            		}
            	}
            	if (versionok)
                {
            		version20Found = true;
            		headerFound = true;
            		break;
                }
            	start++;
            }
            
            if (!version20Found)
            {
            	start = 0;
	            byte[] version1Bytes = { -1, -1, -1 };
	            versionok = true;
	            while (wholeData.length > (start + version1Bytes.length + 1))
	            {
	            	versionok=true;
	                for (int i = 0; i < version1Bytes.length; i++)
	                {
	                    if (version1Bytes[i] != wholeData[start + i])
	                    {
	                    	versionok=false;
	                        break;
	                    }
	                }
	                if (versionok)
	                {
	                	datalength = Tools.getuIntFromBytesBE(wholeData, start + headerlenght, 1);
	                	if (datalength>0)
	                	{
	                		headerFound = true;
	                		break;
	                	}
	                }
	                start++;
	            }

            }
            if (!versionok)
            {
            	return Kline_DcodeError.undef;
            }
            datalength = Tools.getuIntFromBytesBE(wholeData, start + headerlenght, 1);
            versionok = headerFound;
            if (wholeData.length < start + headerlenght + datalength)
            {
            	versionok = false;
            }
            if (versionok) return Kline_DcodeError.noerror;
            return Kline_DcodeError.undef;
                
        }

        /**
         * Frame copy including the 3 header bytes; callers must check isOk first, or the copy can
         * run out of range.
         */
        public byte[] getPacketBytes(byte[] wholeData)
        {
            byte[] data=new byte[datalength+headerlenght];
            System.arraycopy(wholeData, start, data, 0, data.length);
            return data;
        }

        /**
         * Payload only, the datalength bytes after the header.
         */
        public byte[] getDataBytes(byte[] wholeData)
        {
            byte[] data = new byte[datalength];
            System.arraycopy(wholeData,start+headerlenght, data, 0, data.length);
            return data;
        }

    }
	private class SiemensVDOHeader {
		private byte version = -1;
		private boolean ok = false;
		private int lenght=0;

		public SiemensVDOHeader(byte[] wholeData) {
			decodeHeader(wholeData);
		}

		public boolean isOk() {
			return ok;
		}

		public byte getVersion() {
			return version;
		}

		/**
		 * Expects 0x55, then "DTCO" in ASCII, then one version byte, so lenght ends at 6 and
		 * removeHeader drops those 6 bytes.
		 */
		public boolean decodeHeader(byte[] wholeData) {
			ok=false;
			if ((wholeData == null) || (wholeData.length < 6))
				return false;
			if (wholeData[0] != (byte) 0x55)
				return false;
			byte[] vdoBytes=null;
			try {
				vdoBytes = "DTCO".getBytes("US-ASCII");
			} catch (UnsupportedEncodingException e) {
				Tools.handleException(e);
			}
			int i = 1;
			for (byte v : vdoBytes) {
				if (v != wholeData[i++])
					return ok;
			}
			version = wholeData[i++];
			lenght=i;
			ok = true;
			return true;
		}
		public byte[] removeHeader(byte[] wholeData)
		{
			byte[] ret = new byte[wholeData.length-this.lenght];
			System.arraycopy(wholeData, lenght, ret, 0, ret.length);
			return ret;
		}

	}
	
    /**
     * start is one past the field's top bit: the byte is shifted right by start-bitlen and masked
     * with bitlen ones, so getBits(b,6,3) returns bits 3 to 5.
     */
    private int getBits(byte b,int start,int bitlen)
	{

		 b = (byte)(b>>(start-bitlen));
		 
		 byte el = 0;
		 for (int i=0;i<bitlen;i++ )
		 {
			 el = (byte)(el<<1);
			 el = (byte)(el+1);
		 }
		 b =(byte)(b&el);
		 return b;
	}
	/**
	 * A field counts only if this decoder has decoded it, i.e. it is not -1 or null. Any
	 * difference from old triggers a send, as does datetime moving more than 15 minutes (900,000
	 * ms) past old.datetime.
	 */
	public boolean shouldSend(KlineDecoder old) 
	{
		boolean ret = false;
		if (driver1CardPresent>=0)
			ret |= (driver1CardPresent != old.driver1CardPresent);
		if (driver2CardPresent>=0)
			ret |= (driver2CardPresent != old.driver2CardPresent);
		
		if (driver1Id!=null)
			ret |= (!driver1Id.equals(old.driver1Id));
		if (driver2Id!=null)
			ret |= (!driver2Id.equals(old.driver2Id));
		
		if (driver1TimeState>=0)
			ret |= (driver1TimeState != old.driver1TimeState);
		if (driver2TimeState>=0)
			ret |= (driver2TimeState != old.driver2TimeState);
		
		if (driver1WorkingState>=0)
			ret |= (driver1WorkingState != old.driver1WorkingState);
		if (driver2WorkingState>=0)
			ret |= (driver2WorkingState != old.driver2WorkingState);
		if (datetime!=null)
			ret |= (datetime.getTime()-old.datetime.getTime())>15*60*1000;
		
		if (ignition>=0)
			ret |= (ignition != old.ignition);
		
		return ret;
	}

}
