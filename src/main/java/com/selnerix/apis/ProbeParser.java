package com.selnerix.apis;

import androidx.collection.ArrayMap;

import com.selnerix.statusandroid.Constant;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.Tools;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProbeParser{
private TruckPacket truckinfo=new TruckPacket();
private ProbeInterface.ProbeCmd lastreccmd=new ProbeInterface.ProbeCmd();
private ProbeInterface.ProbeCmd lastsendcmd=new ProbeInterface.ProbeCmd();

public enum PrDrumState{
	Undef,Sleep,DeepSleep,Loading,Unloading,Mixing,Normal,Cleaning,Emptying,Empty;

	public static PrDrumState getDefault(){
		return PrDrumState.Undef;
	}

	public String toInfoString(){
		//create user nice Strings
		return "" + this;
	}

	/**
	 * Case-insensitive match. An unknown or null id gives Undef.
	 */
	public static PrDrumState getTypeValue(String id){

		for(PrDrumState e:PrDrumState.values()){
			if(e.toString().equalsIgnoreCase(id)){return e;}
		}
		return getDefault();
	}

};

public void parseCommand(ProbeInterface.ProbeCmd cmd){

	if((cmd==null)||(cmd.reply==null)||(cmd.reply.length()<=0)){return;}
}

public TruckPacket getTruckInfo(){return truckinfo;}

/**
 * add a new command to be send to the probe with standard 10 seconds timeout and no extra id
 * entered string will be send with \r\n as ending
 * @param command
 */
public void addCommand(String command){
	addCommand(command, 10000, 0);
}

/**
 * add a new command to be send to the probe and internally setting up ProbeCmd
 * @param command
 * @param timeout working timeout in milliseconds, will lead to complete command failed if it is reached
 * @param id
 */
public void addCommand(String command,int timeout,int id){
	// The looper treats a reply ending in \r\n as complete. sendCommandRaw adds no ending, so its
	// caller must.
	command+="\r\n";
	// Only the most recent command is kept here.
	lastsendcmd=new ProbeInterface.ProbeCmd(command,timeout,id);
	MainActivity.da.probeInter.addOutCommand(lastsendcmd);
}

/**
 * use an externally manually set ProbeCmd to be send to the probe
 * @param probecmd
 */
public void sendCommandRaw(ProbeInterface.ProbeCmd probecmd){
	lastsendcmd=probecmd;
	MainActivity.da.probeInter.addOutCommand(lastsendcmd);
}

public ProbeInterface.ProbeCmd getLastRecCommand(){
	return lastreccmd;
}

	public ProbeInterface.ProbeCmd getLastSendCommand(){
		return lastsendcmd;
	}

/*
 Contains the current view of the truck as retrieved by the Probe
 */
public class TruckPacket{
	ArrayMap<String, String> vals=new ArrayMap<>();
	private long lastOkPacket=0;
	private long lastProbeConn=0;


	public TruckPacket(){init();}
	
	
	public void mergeTruckInfoPacket(Document dom){
		//list all element nodes of the XML DOM Document
		NodeList nl = dom.getElementsByTagName("*");
		for (int i = 0; i < nl.getLength(); i++){
		  ExNode curnode=new ExNode(nl.item(i));
		  if(curnode.getType()!=Node.ELEMENT_NODE){continue;}
		  if(curnode.getParentName(1).equals("TruckInfo")){
			  // Keys and values are lowercased with the invariant locale. A key that repeats later
			  // in the document overwrites the earlier value.
			  String key=curnode.getName().toLowerCase(Constant.LOCALE_INVARIANT);
			  String value=curnode.getValue().toLowerCase(Constant.LOCALE_INVARIANT);
			  MainActivity.da.extra.setValueOnce("ibb_"+key,value);//Easy direct access to values
			  vals.put(key,value);
			  // Any pairlinkquality marks the packet as fresh. Only a positive number, where parse
			  // failure gives -1, marks the probe as connected.
			  if(key.equals("pairlinkquality")){
				  int linkQuality=Tools.tryIntParse(value,-1);
				  if(linkQuality>0){
					  lastProbeConn=System.currentTimeMillis();
				  }
				  
				  lastOkPacket=System.currentTimeMillis();
				  // telegram is flowing
			  }
		  }
		}
		
	
	}
	
	public boolean PacketUpToDate(){//return true if the last packet was received within the last 20 seconds
		  // Both stamps start at 0, so these are false until the first packet arrives.
		  return ((lastOkPacket+20000)>System.currentTimeMillis());
	}
	
	public boolean ProbeConnected(){//return true if last packet notified the connection of the probe to the truck
		  return ((lastProbeConn+20000)>System.currentTimeMillis());
	}
	
	private void init(){
		vals=new ArrayMap<>();
	}
		
	public ArrayMap<String,String> getMap(){
		return vals;
	}

}//TruckInfoPacket

public static class ExNode{
	private Node n=null;

	public ExNode(Node n){
		this.n=n;
	}

	public String getParentName(){
		if((n==null)||(n.getParentNode()==null)){return "";}
		return getParentName(1);
	}

	public String getParentName(int co){
		Node parent=getParentNode(n,co);
		if(parent==null){return "";}
		return parent.getNodeName();
	}

	/**
	 * Walks up co levels: 1 gives the parent, 2 the grandparent. Gives null if the chain ends
	 * first.
	 */
	public static Node getParentNode(Node tn,int co){
		if(tn==null){return null;}
		if(co<=0){return tn;}
		return getParentNode(tn.getParentNode(),--co);

	}

	public String getName(){
		if(n==null){return "";}
		return n.getNodeName();
	}

	public String getValue(){
		if(n==null){return "";}
		return n.getTextContent();
	}

	public short getType(){
		if(n==null){return 0;}
		return n.getNodeType();
	}

}
	
}//public class ProbeParser
