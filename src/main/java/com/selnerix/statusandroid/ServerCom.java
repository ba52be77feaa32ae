package com.selnerix.statusandroid;

/*
 * ============================================================================================
 * THE DISPATCH-SERVER PROTOCOL (the one definition; the stand-in stubs/standin/DispatchServer
 * follows it)
 * ============================================================================================
 * Transport (threading/UpdateThread): one TCP connection (TLS if the profile says so), lines end
 * with CRLF (the app accepts CR or LF), encoding Windows-1252 until the HELLO is answered with
 * "OK <encoding>", then that encoding in both directions. The app has one line in flight: it
 * sends the next line only after the server answered the last one with a line starting with OK
 * or ERROR. Every other server line is a line of its own ("push") and may come at any time.
 *
 * Line format (Tools.createMSG): WORD, one space, the fields separated by ",". A field never
 * contains ","; inside a field ";" and "§" separate list items where said. Notation below:
 *   B64(x)  UTF-8 text x in Base64 (Tools.encodeB64 / decodeB64b), "" for empty text,
 *   bin(x)  bytes x in Base64,
 *   bool    1/0 (the app also reads true/false; LOGIN's isSecure is written true/false),
 *   ms      a time as milliseconds since 1970,
 *   date    "dd.MM.yyyy HH:mm:ss", local time (Tools.MyDate.FORMAT),
 *   numbers with "." as decimal separator; vehno is the profile's vehicle number.
 * Enum fields are written by name (Constant.EventId, DrumState, MyBufferName) or by their number
 * where said.
 *
 * --- Answers (server -> app), exactly one per app line -----------------------------------------
 *   OK                      the app's line is accepted (removed from the queue).
 *   OK <encoding>           answer to HELLO: the encoding (e.g. UTF-8) for both directions.
 *   ERROR [B64(text)]       the line is refused (also removed). An ERROR to one of the five
 *                           handshake lines (Constant.COMMANDS_OLDCOMMANDS), or while nothing is
 *                           in flight, makes the app repeat the handshake.
 * The answers carry no data; data the server sends in reply to a request come as lines of their
 * own (before or after the OK).
 *
 * --- Lines the app sends (app -> server) ---------------------------------------------------------
 * Handshake at every (re)connection, in this order (UpdateThread):
 *   LOGIN       user,password,vehno,ip,port,curProfil,isSecure
 *   HELLO       appVersion,androidRelease,,UTF-8          (4th field: the encoding asked for)
 *   GETVERSION  vehno,settingsVersion,V<appVersionFromInfo>,curProfil
 *   GETSTATE    vehno
 *   GETTASKS    vehno,1
 * The OK to LOGIN marks the app connected and queues GETPREDEF (the lists of the messages page).
 * Expected answers: GETVERSION -> VERSION (and, if the settings version differs, SETTINGS,
 * UPDATE ...); GETSTATE -> STATE; GETTASKS -> TASKS + TASK; GETPREDEF -> PREDEFLIST, SPECIALLIST,
 * PHONEBOOK.
 *
 * Vehicle state and events:
 *   SETSTATE    vehno,state,event,discharging,ms,lat,lon,speedKmh,bearing,accuracyM,gpsAgeMs,
 *               dischargedM3,pumpM3,drumState,drumWaterL,drivenM,driverNo,B64(extras)
 *               state: 101 work, 102 work end, 103 drive / accept, 104 drive end, 105 logout,
 *               0 only an event; event: Constant.EventId name; drumState: DrumState name;
 *               position fields empty without a fix; extras: "key=value&..." (URL-encoded) of
 *               da.extra (ExtraData), which is emptied by the send (a value set with
 *               setValueOnce is not sent again while it is unchanged); the manual drum-water
 *               entry sends with an empty extras field and leaves da.extra for the next one.
 *   DRUMSTATE   vehno,ms,drumState                        (DrumState name)
 *   PING        vehno,ms                                  (its OK measures the round trip)
 *   DEBUG       vehno,ms,B64(text)
 * Driver and messages:
 *   LOGON       vehno,driverNo,B64(driverPassword)        -> LOGONRESULT
 *   MAIL        vehno,ms,B64(text),B64(extras "key=value&...", e.g. ticket, timestamp)
 *   PHOTO       vehno,ms,ticketId,bin(JPEG)               (ticketId empty for a message photo; a
 *               camera picture without a thumbnail is read from its file, longer side <= 1024 px;
 *               without the file the photo job sends a MAIL with the notice instead)
 *   MSGREAD     vehno,messageId                           (the driver read message messageId)
 *   GETPREDEF   vehno                                     -> PREDEFLIST, SPECIALLIST, PHONEBOOK
 *   SETSPECIAL  vehno,ms,statusInd,value,B64(statusText)  (value empty: no value)
 * Tasks and map:
 *   ACCEPT      vehno,ms,orderno,taskno,taskId            (taskId = orderno_taskno)
 *   GETINFO     vehno,taskId,kind                         (0 task details, 1 W/C info) -> TASKINFO
 *   FOLLOWPLANT vehno,ms,plantno
 *   GETROUTE    startLon,startLat,targetLon,targetLat,tolerance           -> ROUTE
 *               (built like this by the map and by Status.startNavi; no vehno)
 *   MAPSTATE    vehno,mapState,taskId                     (0 closed, 1 opened, 2 refresh)
 * Forms, visualisation, tickets:
 *   GETFORMS    vehno,formIds,formHashes,openForms        (ids/hashes joined with ";"; openForms
 *               bool: an unsigned form exists) -> FORM, FORMRES, CONCTICKETS
 *   POSTFORM    vehno,formId,B64(postUrl),compressedB64(signaturePng),compressedB64(signaturePath),
 *               signer,B64(signerName)                    (Formulars.Form.getServerSetFormString;
 *               its OK marks the form transmitted)
 *   VISUSTATE   vehno,formId,open,B64(openInfo)
 *   CMD         vehno,formId,B64(postUrl),bool,B64(data)  (a command of the visualisation page;
 *               the word is the one the page gives, "CMD")
 *   VISUCC      vehno,formId,taskId,B64(postParameters)
 *   TICKETCHANGE vehno,formId,pumpId,changeId,kind,B64(row)   kind C: concrete ticket, row
 *               "Id;Qty"; kind P: pump row "Id;Proddate;Discstart;Vehno;Remark;PumpQty"
 *               (PumpQty -1 = deleted) (PumpTicket.BaseTicket.getServerData)
 *   ALLTICKETS  vehno,formId,pumpId,changeId,bool,B64(rows "Id;Qty" joined with "§")
 *   DELSIGN     vehno,pumpId                              (unlock the pump form) -> FORM, CONCTICKETS
 *   DUMPBINIDS  vehno,taskId,ids,changeId                 (ids: B64(id);B64(id);...; changeId: a new
 *               number for each check) -> DUMPBIN
 * Vehicle data, settings, logs:
 *   PUBSETTINGS vehno,settingsVersion,curProfil,B64("key=value&..." of the settings, URL-encoded,
 *               without passwords and user names)
 *   VEHINFO     vehno,appVersion,androidRelease,B64(model),B64(boxFirmware),B64(boxBootloader),
 *               B64(boxHardware),B64(boxLib),B64(androidId),B64(imei)
 *   FMS         vehno,fuelused,fuelusedhighres,fuellevel,engineoperation,vehdistance,
 *               servicedistance,tcodrivercard1,tcoworkingstate1,tcotimerelstate1,tcodrivercard2,
 *               tcoworkingstate2,tcotimerelstate2,tcodriver1id,tcodriver2id,vehicleWeight,
 *               vehicleCountAxes,date                     (Fms.FmsData.getFMSString; a value not
 *               changed since the last send is empty)
 *   KLINE       vehno,ms,tachoMs,speedKmh,driver1WorkingState,driver2WorkingState,driver1TimeState,
 *               driver2TimeState,driver1CardPresent,driver2CardPresent,B64(driver1Id),
 *               B64(driver2Id),ignition,vehicleMotion,overspeed,systemEvent,handlingInformation,
 *               tachographPerformance,directionIndicator,inputD1,inputD2,drawer,modeOfOperation,
 *               totalDistance,tripDistance,B64(vin),B64(licencePlate),bin(dataBytes)  (-1 = unknown)
 *   TACHOSTATE  vehno,state,B64(text)                     (ConstantIOIO.TachoInterfaceState number)
 *   TACHODATA   vehno,state,bin(data)                     (APDU bytes of a remote download)
 *   TACHOFILE   vehno,fileName,bin(file)                  (a finished download file; its OK moves
 *               the file to TachoFiles/<name>.send and the next file follows)
 *   SERIALDATA  vehno,buffer,0,commandId,bin(data)        (buffer: MyBufferName name; commandId of
 *               the PROBE line it answers, else 0)
 *   REALTIME    vehno,startMs,slotIntervalMs,B64(json)    (RealTimeData)
 *   SCANINFO    vehno,lastSentMs,intervalMs,B64(json)     (ScanInfoHandler)
 *   LOGFILE     vehno,newFile,bin(log file)               (after GETLOG)
 *   DEBUGLOG    vehno,B64(debug log text)                 (after GETLOG)
 *
 * --- Lines the server sends (server -> app), each handled by ServerMessages.handleUImessages ---
 *   VERSION     serverVersion                             (number, e.g. 3.9; UI variants depend on it)
 *   STATE       state,longState,subState,driverNo
 *               state: Constant.CurState number (0 logged out, 1 work, 2 work end, 3 drive,
 *               4 drive end); longState: Constant.VehLongState number; subState: a word
 *               ("LoadReady" or empty); driverNo: the logged-on driver (may be empty)
 *   TASKS       count                                     (a new task list follows: count TASK
 *               lines; 0 = no tasks)
 *   TASK        <task fields>                             (one task; outside a TASKS list it
 *               replaces the task with the same orderno_taskno, or is appended)
 *               The fields, in the order of Tools.ServerTask.parse (its Javadoc is the source):
 *                0 orderno long, 1 taskno int, 2 tasktype int (Constant.DitaskType),
 *                3 postype int (Constant.DitaskPostype), 4 state int (Constant.DiTaskState),
 *                5 vstate int, 6 index int (position, 1 = current), 7 important int (0, 1 info,
 *                2+ important), 8 locked bool, 9 booked bool, 10 forceShowAccept bool (empty =
 *                not set), 11 proddate date (planned drive start), 12 tdrive, 13 twait, 14 ttask
 *                (minutes), 15 B64(target name), 16 B64(postcode), 17 B64(city), 18 B64(street),
 *                19 target latitude, 20 target longitude, 21 arrival radius m, 22 leave radius m,
 *                23 B64(project no), 24 B64(project name), 25 B64(project postcode city street),
 *                26 B64(customer no), 27 B64(customer name), 28 B64(product no),
 *                29 B64(product text), 30 B64(quantity as shown), 31 product qty m³,
 *                32 extra qty m³, 33 B64(product no 2), 34 B64(product text 2),
 *                35 B64(quantity 2 as shown), 36 B64(remark), 37 plantno int, 38 B64(plant name),
 *                39 pumpQ, 40 B64(activity text), 41 B64(work button caption),
 *                42 B64(work-end button caption), 43 B64(extra info), 44 date of extra info,
 *                45 B64(batch form id), 46 B64(asset group), 47 dump-bin count int,
 *                48 B64(dump-bin ids joined with ";"), 49 e-ticket type int
 *                (Constant.ETicketType), 50 B64(W/C info text), 51 B64(W/C JSON),
 *                52 hidden display fields (Constant.HideDisplayField names joined with ";")
 *   LOGONRESULT ok,driverNo,B64(text)                     (answer to LOGON; ok bool; text shown
 *               when refused; after an accepted logon the server sends the new STATE: while the
 *               state is 0 the app keeps (re)opening the login)
 *   MSG         messageId,B64(text),B64(pictureUrl)       (a text message for the driver)
 *   PREDEFLIST  B64(text),B64(text),...                   (predefined message texts)
 *   SPECIALLIST ind;B64(text);needValue,ind;B64(text);needValue,...   (special statuses)
 *   PHONEBOOK   B64(name);number,B64(name);number,...
 *   FORM        id,B64(name+"\n"+text),B64(printHtml),B64(viewHtml or http URL),
 *               B64(postParams "k=v&..."),B64(signType),orderno,taskno,B64(orderBarcode),
 *               B64(extendedBarcode),orderBarcodeStatus,eTicketType,eTicketSig,receiverSigned,
 *               cancelled,cancelType,hash
 *               (Formulars.FormManager.setForm / Form.readFormMessage: the last field is always
 *               the hash; id "clear" deletes all forms; an existing id with no other field
 *               deletes that form; id prefix PA = permanent; dt/vi/fi/pa decide the kind;
 *               receiverSigned and cancelled are bools and must not be empty when present)
 *   FORMRES     B64(resourceId),data                      (data B64(text), raw for ids "img_...")
 *   CONCTICKETS formId,entries,formId,changeId,pumpId     (PumpTicket.ConcTicketList.loadFromString;
 *               entries joined with "§": a concrete ticket
 *               "Id;Dtno;Caption;Description;MaxPumpQty;PumpQty;B64(DtBarcode)" or a pump row
 *               B64("Id;Dtno;ProducerNo;Proddate;Discstart;Vehno;Remark;Qty;Caption;Description"))
 *   DUMPBIN     taskId,changeId,code;code;...[,B64(text)] (DialogDumpBin.handleServerMessage:
 *               changeId that of the last DUMPBINIDS, else the line is dropped; one
 *               Constant.DumpbinError number per row; text shown in the dialog)
 *   REALTIMECONF id,mode,slotIntervalMs,sendIntervalMs,consistencyTrigger  (RealTimeData.handleServerMsg)
 *   REALTIMEOFF                                           (RealTimeData.disable)
 *   SCANCONF    name,mode,intervalMs,onlyWithoutGps,onlyWithMotion  (ScanInfoHandler.handleServerMsg;
 *               mode 0 both, 1 Wi-Fi, 2 Bluetooth LE)
 *   SCANOFF                                               (ScanInfoHandler.disableScan)
 *   ROUTE       startLon,startLat,targetLon,targetLat,tolerance,lon,lat,lon,lat,...
 *               (answer to GETROUTE: its five fields unchanged, then the route points; the map's
 *               request goes to MapActivity.putRouteList, the navigation request starts the
 *               navigation with the points as via points)
 *   MAPMARKER   id,lat,lon,B64(head),B64(text),icon,direction,flip   (a marker on the open map
 *               screen, which starts empty at each opening; icon a Constant.IconMap number (unknown:
 *               Default), direction in degrees, flip bool; the same id replaces it)
 *   MAPLINE     id,color,lon,lat,lon,lat,...             (a line on the open map screen; color
 *               "#RRGGBB"; the same id replaces it)
 *   MAPDELMARKER id,upwards                              (removes the marker id; upwards bool: also
 *   MAPDELLINE  id,upwards                                every higher id; MAPDELLINE the same for lines)
 *               Ids of these four start at 2 (1 is the map's own target and route); lower ids are
 *               ignored.
 *   TASKINFO    taskId,kind,B64(extraInfo),extraInfoMs,important,B64(wcInfo),B64(wcJson),
 *               B64(rows "label<TAB>value" separated by "\n")      (answer to GETINFO for the
 *               task taskId, else the current task; the rows are the extra rows of the detail
 *               dialog (kind 0); wcJson as described at Tools.ServerTask, e.g.
 *               {"txttbl":[{"txt":..,"water":..,"target":..}]}; kind 1 opens the truck info that
 *               waits for it)
 *   SETTINGS    scope,settingsVersion,B64(lines "name=value" or "name:type=value" separated
 *               by "\n")  (scope g: global settings, p: the active profile; name = the key of the
 *               preference XML without the profile number; applied with Settings.loadFromMap like
 *               the settings screen; settingsVersion (ms) becomes the global settings version)
 *   UPDATE      B64(apkUrl),B64(target)                   (app update: da.updateUrl/updateTarget; a
 *                                                         Play build only marks a store update pending)
 *   PROBE       commandId,timeoutMs,B64(command)          (a command for the drum probe; its
 *               reply comes back as SERIALDATA vehno,ibb,0,commandId,...)
 *   SERIAL      buffer,bin(data)                          (bytes for the IO box port ioser1/ioser2;
 *               from then on what the port receives goes back as SERIALDATA vehno,buffer,0,0,...)
 *   TACHO       state,bin(data),bin(info);bin(info);...   (tachograph remote download: state a
 *               ConstantIOIO.TachoInterfaceState number; info = datatype byte + card id bytes)
 *   RETURNQTY   qtyM3                                     (return quantity of the order)
 *   LICENCE     water,barde                               (bools)
 *   SLOWDOWN    factor                                    (>0; stretches the event intervals)
 *   DELTICKETMODE on                                      (bool; delivery-ticket mode while connected)
 *   GETLOG      newFile[,everyTime]                       (bools; the app answers LOGFILE/DEBUGLOG)
 *   PROFILE     force,B64(qrSettings),B64(profileName)    (opens the profile-change dialog;
 *               qrSettings in the import format of SettingsManager ("key=value" lines), applied
 *               when the driver confirms; empty: the driver picks another profile)
 *   VISU        formId,op,B64(elementId),B64(value)       (on the open visualisation of formId;
 *               op div, input, background, checked, object, js, msg, error; "error" also sets
 *               the error text under the buttons, an empty value clears it)
 * A line with an unknown word is logged and ignored.
 */

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.util.Base64;
import android.widget.EditText;
import android.widget.Toast;

import com.selnerix.apis.ProbeInterface;
import com.selnerix.apis.MapsInterface;
import com.selnerix.apis.SygicApi;
import com.selnerix.dialog.ActivityQrScan;
import com.selnerix.dialog.DialogDetail;
import com.selnerix.dialog.DialogTruckInfo;
import com.selnerix.dialog.MapActivity;
import com.selnerix.fragments.Message;
import com.selnerix.fragments.PumpTicket;
import com.selnerix.fragments.Status;
import com.selnerix.ioio.ConstantIOIO;
import com.selnerix.ioio.IoioLooper2;
import com.selnerix.ioio.KlineDecoder;
import com.selnerix.utils.Updater;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServerCom {

	/**
	 * Commands whose lines are dropped from the queue at a new connection: requests whose answer
	 * is only useful on the connection they were sent on. Data lines stay and are sent after the
	 * new handshake, and so does GETROUTE: the map and the navigation wait for its answer.
	 */
	static final Set<String> VOLATILE_COMMANDS = new HashSet<>(Arrays.asList(
			"LOGIN", "HELLO", "GETVERSION", "GETSTATE", "GETTASKS",
			"PING", "GETINFO", "GETFORMS", "GETPREDEF", "MAPSTATE", "VISUSTATE", "VISUCC", "DEBUG"));

	/**
	 * The command word of a protocol line: everything before the first space (the whole line if it
	 * has no space).
	 */
	static String commandOf(String line) {
		if (line == null)
			return "";
		int pos = line.indexOf(' ');
		if (pos < 0)
			return line.trim();
		return line.substring(0, pos);
	}

	/**
	 * The comma-separated fields after the command word. Empty fields are kept, also trailing ones
	 * (the form hash may be empty). A line without fields gives an empty array.
	 */
	static String[] fieldsOf(String line) {
		if (line == null)
			return new String[0];
		int pos = line.indexOf(' ');
		if (pos < 0)
			return new String[0];
		return line.substring(pos + 1).split(",", -1);
	}

	static String dataOf(String line) {
		if (line == null)
			return "";
		int pos = line.indexOf(' ');
		if (pos < 0)
			return "";
		return line.substring(pos + 1);
	}

	static String field(String[] f, int i) {
		if (f == null || i < 0 || i >= f.length)
			return "";
		return f[i];
	}

	static String b64(byte[] data, int offset, int len) {
		if (data == null || len <= 0)
			return "";
		return Base64.encodeToString(data, offset, len, Base64.NO_WRAP);
	}

	static String b64(byte[] data) {
		if (data == null)
			return "";
		return b64(data, 0, data.length);
	}

	static byte[] unb64(String s) {
		if (s == null || s.length() == 0)
			return new byte[0];
		try {
			return Base64.decode(s, Base64.NO_WRAP);
		} catch (Exception ex) {
			return new byte[0];
		}
	}

	static String text(String s) {
		return Tools.encodeB64(s == null ? "" : s);
	}

	static String untext(String s) {
		return new String(unb64(s), StandardCharsets.UTF_8);
	}

	static String bool(boolean b) {
		return b ? "1" : "0";
	}

	static boolean parseBool(String s) {
		if (s == null)
			return false;
		s = s.trim();
		return s.equals("1") || s.equalsIgnoreCase("true");
	}

	static String urlEnc(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	static String vehno() {
		try {
			return MainActivity.da.mainSettings.prof.vehno;
		} catch (Exception ex) {
			return "";
		}
	}

	static String now() {
		return String.valueOf(System.currentTimeMillis());
	}

	/**
	 * Outgoing protocol lines, in send order. UpdateThread peeks at the head with getFirst, sends
	 * it and removes it with remove once the server acknowledged it (OK or ERROR), so exactly one
	 * line is in flight and it stays counted until it is acknowledged. All methods are
	 * synchronized: lines are added on the UI thread (often while holding da.l), from the IO
	 * threads and read from the socket thread.
	 */
	public static class MessageQueue {
		private final ArrayList<String> lines = new ArrayList<>();
		private long bytes = 0;

		public synchronized void add(String line) {
			if (line == null || line.length() == 0)
				return;
			lines.add(line);
			bytes += line.length() + 2;
		}

		/**
		 * The head line without removing it, or null when nothing is queued.
		 */
		public synchronized String getFirst() {
			if (lines.isEmpty())
				return null;
			return lines.get(0);
		}

		/**
		 * Drops the first queued line equal to the acknowledged one.
		 */
		public synchronized boolean remove(String line) {
			int i = lines.indexOf(line);
			if (i < 0)
				return false;
			bytes -= lines.get(i).length() + 2;
			lines.remove(i);
			return true;
		}

		/**
		 * Number of lines still to send, the one in flight included.
		 */
		public synchronized int size() {
			return lines.size();
		}

		/**
		 * Everything still to transmit: the queued lines plus the finished tachograph files
		 * that wait for their upload (they go out one after another, see SendNextTachoFile).
		 */
		public int totalSize() {
			int files = 0;
			try {
				ArrayList<File> fl = MainActivity.da.sharedIOInfo.tachoSendFilesToServer;
				if (fl != null)
					files = fl.size();
			} catch (Exception ex) {
				files = 0;
			}
			return size() + files;
		}

		/**
		 * Bytes still to send (line text plus CRLF).
		 */
		public synchronized long totalSizeByte() {
			return Math.max(0, bytes);
		}

		public synchronized void clear() {
			lines.clear();
			bytes = 0;
		}

		/**
		 * Called before every new handshake: drops requests and notices that belong to the old
		 * connection (VOLATILE_COMMANDS) and keeps the data lines.
		 */
		public synchronized void clearNewConnection() {
			ArrayList<String> keep = new ArrayList<>();
			long b = 0;
			for (String l : lines) {
				if (VOLATILE_COMMANDS.contains(commandOf(l)))
					continue;
				keep.add(l);
				b += l.length() + 2;
			}
			lines.clear();
			lines.addAll(keep);
			bytes = b;
		}

		synchronized boolean containsCommand(String cmd) {
			for (String l : lines)
				if (commandOf(l).equals(cmd))
					return true;
			return false;
		}

		/**
		 * "n lines / size", and the command words in queue order (at most 10).
		 */
		@Override
		public synchronized String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(lines.size()).append(" / ").append(Tools.convertByte(Math.max(0, bytes), 1));
			int n = 0;
			for (String l : lines) {
				if (n == 0)
					sb.append(" (");
				else
					sb.append(", ");
				if (n >= 10) {
					sb.append("...");
					break;
				}
				sb.append(commandOf(l));
				n++;
			}
			if (n > 0)
				sb.append(")");
			return sb.toString();
		}
	}

	/**
	 * Key/value pairs that ride along with the next state message (field "extras" of SETSTATE).
	 * Both kinds are sent with the next state message and then removed, so a key is absent again
	 * after each send (WaterManager restarts its counters on that). A value set with setValue is
	 * always sent; a value set with setValueOnce goes out once: it is not sent again while it is
	 * the same value that was sent last under its key. Thread-safe (IO threads set values).
	 */
	public static class ExtraData {
		private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
		private final HashMap<String, String> sentOnce = new HashMap<>();

		public synchronized void setValue(String key, Object value) {
			if (key == null)
				return;
			values.put(key, value);
		}

		public synchronized void setValueOnce(String key, Object value) {
			if (key == null)
				return;
			String v = valueString(value);
			if (v.equals(sentOnce.get(key))) {
				values.remove(key);
				return;
			}
			values.put(key, new OnceValue(value));
		}

		public synchronized boolean contains(String key) {
			return values.containsKey(key);
		}

		/**
		 * The pairs as "key=value&key=value" (both URL-encoded, the line is then Base64 in the
		 * message). Does not change the data.
		 */
		public synchronized String encode() {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, Object> e : values.entrySet()) {
				if (sb.length() > 0)
					sb.append('&');
				sb.append(urlEnc(e.getKey())).append('=').append(urlEnc(valueString(e.getValue())));
			}
			return sb.toString();
		}

		/**
		 * encode() and then removes everything that was encoded, remembering the once-values.
		 */
		public synchronized String takeForSend() {
			String res = encode();
			for (Map.Entry<String, Object> e : values.entrySet()) {
				if (e.getValue() instanceof OnceValue)
					sentOnce.put(e.getKey(), valueString(e.getValue()));
			}
			values.clear();
			return res;
		}

		static String valueString(Object o) {
			if (o instanceof OnceValue)
				o = ((OnceValue) o).value;
			if (o == null)
				return "";
			if (o instanceof Tools.MyDate)
				return String.valueOf(((Tools.MyDate) o).getTime());
			return String.valueOf(o);
		}

		private static class OnceValue {
			final Object value;

			OnceValue(Object v) {
				value = v;
			}
		}
	}

	/**
	 * Builds the outgoing lines (queued in out, sent by UpdateThread) and handles every line the
	 * server sends (handleUImessages, on the UI thread). See the protocol at the top of this file.
	 */
	public static class ServerMessages {
		public MessageQueue out = new MessageQueue();
		/**
		 * The last dump-bin result line handled. DialogDumpBin resets it when it opens and
		 * sendDumpbinIds when it asks again, so the first result of a check is always applied; an
		 * identical repeat is skipped.
		 */
		public String lastDumpBinMessage = "";

		/** Request fields ("lon,lat,lon,lat,tol") of the last route request of the map. */
		private String lastMapRouteRequest = null;
		/** Task list being received: TASKS n, then n TASK lines. */
		private ArrayList<Tools.ServerTask> newTasks = null;
		private int newTasksExpected = 0;
		/** Name of the tachograph file whose TACHOFILE line is queued, or null. */
		private String tachoFileInQueue = null;
		private boolean logRequested = false;
		private boolean logRequestedNewFile = true;

		private void add(String line) {
			out.add(line);
		}

		// ----------------------------------------------------------------------------------------
		// State messages

		public void sendStateMessage(Constant.EventId ev) {
			sendStateMessage(0, false, true, ev);
		}

		public void sendStateMessage(int state, boolean discharging, Constant.EventId ev) {
			sendStateMessage(state, discharging, true, ev);
		}

		/**
		 * SETSTATE with the current position and counters. withExtras=false leaves da.extra
		 * pending for the next state message (used for the manual drum water entry).
		 */
		public void sendStateMessage(int state, boolean discharging, boolean withExtras, Constant.EventId ev) {
			MainData da = MainActivity.da;
			if (ev == null)
				ev = Constant.EventId.none;
			da.l.lock();
			try {
				Location loc = da.actLocation;
				String lat = "", lon = "", speed = "", acc = "", age = "";
				if (loc != null) {
					lat = String.valueOf(loc.getLatitude());
					lon = String.valueOf(loc.getLongitude());
					speed = Tools.formatDoubleDecCF(loc.getSpeed() * 3.6, 1);
					acc = Tools.formatDoubleDecCF(loc.getAccuracy(), 0);
					age = String.valueOf(Math.max(0, System.currentTimeMillis() - loc.getTime()));
				}
				String drum = da.lastDrumState == null ? "" : da.lastDrumState.name();
				String drumWater = "";
				try {
					drumWater = Tools.formatDoubleDecCF(da.water.getCalcRemain(), 0);
				} catch (Exception ex) {
					drumWater = "";
				}
				String extras = withExtras ? da.extra.takeForSend() : "";
				add(Tools.createMSG("SETSTATE", vehno(), String.valueOf(state), ev.name(), bool(discharging), now(),
						lat, lon, speed, Tools.formatDoubleDecCF(da.actBearing, 0), acc, age,
						Tools.formatDoubleDecCF(da.getDiscQty(), 2), Tools.formatDoubleDecCF(da.pumpm3, 2),
						drum, drumWater, String.valueOf(da.totalDrivenM), da.curDriverno, text(extras)));

				// Bookkeeping of the event checks in MainActivity.checkEvents: the idle, bearing,
				// distance and GPS-fix events measure from the last sent state message.
				da.lastMsgSend = new java.util.Date();
				da.lastSentBearing = da.actBearing;
				da.driveDist = 0;
				da.totalDrivenMSendended = da.totalDrivenM;
				da.lastSentDiscQty = da.getDiscQty();
				da.lastSendpumpm3 = da.pumpm3;
				da.lastSentPumpStat = da.pumpStat;
				if (Tools.isGoodLocation(loc))
					da.lastServerGoodLocation = Tools.MyDate.now();
				else
					da.lastServerBadLocation = Tools.MyDate.now();
				if (ev == Constant.EventId.drive_stop)
					da.lastStoppedLoc = loc;
			} finally {
				da.l.unlock();
			}
		}

		public void sendDrumState(Constant.DrumState st) {
			add(Tools.createMSG("DRUMSTATE", vehno(), now(), st == null ? "" : st.name()));
		}

		public void sendPingMessage() {
			MainActivity.da.lastPingSended = Tools.MyDate.now();
			if (out.containsCommand("PING"))
				return;
			add(Tools.createMSG("PING", vehno(), now()));
		}

		public void sendDebug(String msg) {
			add(Tools.createMSG("DEBUG", vehno(), now(), text(msg)));
		}

		// ----------------------------------------------------------------------------------------
		// Driver, messages

		public void sendLogonMessage(String driverNo, String driverPw) {
			add(Tools.createMSG("LOGON", vehno(), driverNo, text(driverPw)));
		}

		public void sendMailMessage(String text) {
			sendMailMessage(text, null);
		}

		public void sendMailMessage(final String msgtext, ExtraData extra) {
			// A camera given EXTRA_OUTPUT returns no bitmap: the picture it wrote to
			// da.lastCameraPictureUri goes out as PHOTO instead.
			Uri picture = MainActivity.da.lastCameraPictureUri;
			Bitmap b = picture == null || picture.getPath() == null ? null : ActivityQrScan.loadPicture(new File(picture.getPath()), PHOTO_MAX_SIZE);
			if (b != null) {
				sendPhoto(b);
				return;
			}
			add(Tools.createMSG("MAIL", vehno(), now(), text(msgtext), text(extra == null ? "" : extra.encode())));
			// The own message appears in the message list ("<"). Callers may be IO threads.
			MainActivity.da.ha.post(new Runnable() {
				@Override
				public void run() {
					try {
						if (msgtext != null && msgtext.length() > 0)
							Message.MessageFragment.addMessage(new MainData.MessageItem(msgtext, false, false, ""));
					} catch (Exception ex) {
						Tools.handleException(ex);
					}
				}
			});
		}

		/** The longer side of a camera picture that is sent, at most (in pixels). */
		static final int PHOTO_MAX_SIZE = 1024;

		/**
		 * PHOTO with the JPEG of the bitmap; the delivery-ticket id (da.lastTicketID) when the
		 * photo belongs to a ticket.
		 */
		public void sendPhoto(Bitmap b) {
			if (b == null) {
				sendMailMessage("");
				return;
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			b.compress(Bitmap.CompressFormat.JPEG, 85, bos);
			String ticket = MainActivity.da.lastTicketID == null ? "" : MainActivity.da.lastTicketID;
			add(Tools.createMSG("PHOTO", vehno(), now(), ticket, b64(bos.toByteArray())));
			String path = "";
			if (MainActivity.da.lastCameraPictureUri != null && MainActivity.da.lastCameraPictureUri.getPath() != null)
				path = MainActivity.da.lastCameraPictureUri.getPath();
			// The picture is sent once: a later mail does not take it again.
			MainActivity.da.lastCameraPictureUri = null;
			MainActivity.da.photocounter++;
			Message.MessageFragment.addMessage(new MainData.MessageItem(ticket, true, false, path));
		}

		public void sendSetMessage(int msgId) {
			add(Tools.createMSG("MSGREAD", vehno(), String.valueOf(msgId)));
		}

		public void refreshPredefMessages() {
			if (out.containsCommand("GETPREDEF"))
				return;
			add(Tools.createMSG("GETPREDEF", vehno()));
		}

		public void sendSpecialStatus(Tools.PredefinedSpecialStatus s, float value) {
			if (s == null)
				return;
			String v = Float.isNaN(value) ? "" : Tools.formatDoubleDecCF(value, 3);
			add(Tools.createMSG("SETSPECIAL", vehno(), now(), String.valueOf(s.Ind), v, text(s.Text)));
		}

		/**
		 * Asks the driver for the value of the special status, then sends it.
		 */
		public void requestSpecialStatusValue(final Tools.PredefinedSpecialStatus s) {
			if (s == null)
				return;
			final EditText input = new EditText(MainActivity.mainActivity);
			input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
			input.setTextSize(25f);
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mainActivity);
			builder.setTitle(s.Text);
			builder.setMessage(MainActivity.mainActivity.getString(R.string.sc_entervalue));
			builder.setView(input);
			builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						String t = input.getText().toString().trim().replace(',', '.');
						if (t.length() == 0)
							return;
						float v = (float) Tools.tryDoubleParse(t, Double.NaN);
						if (Float.isNaN(v)) {
							Tools.showToast(MainActivity.mainActivity.getString(R.string.sc_invalidvalue), Toast.LENGTH_LONG);
							return;
						}
						sendSpecialStatus(s, v);
					} catch (Exception ex) {
						Tools.handleException(ex);
					}
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			AlertDialog d = builder.create();
			d.show();
			Tools.setDefaultDialogStyle(d);
		}

		/**
		 * Opens the new-message dialog with the return quantity text (qty<0: without a value);
		 * the driver's answer goes out as MAIL. The dialog sets da.returnqtyOpen.
		 */
		public void requestUserReturnQty(double qty) {
			String pre;
			if (qty < 0)
				pre = MainActivity.mainActivity.getString(R.string.sc_returnqty_ask);
			else
				pre = MainActivity.mainActivity.getString(R.string.sc_returnqty_preset, Tools.formatDoubleDecCF(qty, 2));
			Message.MessageFragment.openNewMessageDialog(pre);
		}

		// ----------------------------------------------------------------------------------------
		// Tasks, map

		public void sendAcceptOrderMessage(Tools.ServerTask t) {
			if (t == null)
				return;
			add(Tools.createMSG("ACCEPT", vehno(), now(), String.valueOf(t.orderno), String.valueOf(t.taskno), t.getTaskID()));
		}

		public void sendGetInfo(Tools.ServerTask t, int kind) {
			add(Tools.createMSG("GETINFO", vehno(), t == null ? "" : t.getTaskID(), String.valueOf(kind)));
			// The detail dialog just opened for t: the extra rows of an earlier answer belong to
			// another task and go until the answer for t (TASKINFO) brings its own.
			if (kind == 0) {
				DialogDetail.exvals = new ArrayList<>();
				DialogDetail.refreshList();
			}
		}

		public void sendSetFollowPlant(int plantno) {
			add(Tools.createMSG("FOLLOWPLANT", vehno(), now(), String.valueOf(plantno)));
		}

		/**
		 * GETROUTE in the same layout as the line Status.startNavi builds; the ROUTE answer that
		 * echoes these fields goes to the map.
		 */
		public void sendGetRoute(Tools.LatLon from, Tools.LatLon to, double tolerance) {
			String req = from.toStringLonLat(",") + "," + to.toStringLonLat(",") + "," + tolerance;
			lastMapRouteRequest = req;
			add("GETROUTE " + req);
		}

		public void sendMapMessage(int mapState, Tools.ServerTask nextTarget) {
			add(Tools.createMSG("MAPSTATE", vehno(), String.valueOf(mapState), nextTarget == null ? "" : nextTarget.getTaskID()));
		}

		// ----------------------------------------------------------------------------------------
		// Forms, visualisation, tickets

		public void sendRequestForms() {
			if (out.containsCommand("GETFORMS"))
				return;
			Formulars.FormManager fm = MainActivity.da.fm;
			add(Tools.createMSG("GETFORMS", vehno(), fm.getCurFormIds(), fm.getCurFormHashs(), bool(fm.isOpenFormular())));
		}

		public void sendVisuState(boolean open, Formulars.Form f, String openInfo) {
			add(Tools.createMSG("VISUSTATE", vehno(), f == null ? "" : f.id, bool(open), text(openInfo)));
		}

		/**
		 * The visualisation's command line: word cmd (the WebView sends "CMD"), then the form and
		 * its captured post parameters.
		 */
		public void sendVisuMessage(String cmd, Formulars.Form f, boolean b, String data) {
			add(Tools.createMSG(cmd, vehno(), f == null ? "" : f.id, text(f == null ? "" : f.getPostURLStringEncoded()), bool(b), text(data)));
		}

		public void sendVisuCC(Formulars.Form batchForm, String taskId) {
			if (batchForm == null)
				return;
			add(Tools.createMSG("VISUCC", vehno(), batchForm.id, taskId, text(batchForm.getPostStringEncoded())));
		}

		/**
		 * One changed ticket row. Pump rows (DeltickPumpRow) are merged into the local list first
		 * (qty -1 removes the row); every change raises the list's change id.
		 */
		public void sendTicketChange(Formulars.Form f, PumpTicket.BaseTicket t) {
			if (f == null || t == null)
				return;
			String kind = "C";
			if (t instanceof PumpTicket.DeltickPumpRow) {
				kind = "P";
				if (f.concs.get(t.Id) == null && t.PumpQty >= 0)
					t.Index = f.concs.getLowsetIndex() - 1;
				f.concs.mergeLocalPumpdet((PumpTicket.DeltickPumpRow) t);
			}
			f.concs.increaseChangeID();
			add(Tools.createMSG("TICKETCHANGE", vehno(), f.id, String.valueOf(f.concs.pumpid),
					String.valueOf(f.concs.getChangeid()), kind, text(t.getServerData())));
			MainActivity.da.fm.saveData();
		}

		public void sendAllConcTickets(Formulars.Form f, boolean b) {
			if (f == null)
				return;
			StringBuilder sb = new StringBuilder();
			for (PumpTicket.ConcTicket c : f.concs.getConcTicketValues()) {
				if (sb.length() > 0)
					sb.append('\u00a7');
				sb.append(c.getServerData());
			}
			f.concs.increaseChangeID();
			add(Tools.createMSG("ALLTICKETS", vehno(), f.id, String.valueOf(f.concs.pumpid),
					String.valueOf(f.concs.getChangeid()), bool(b), text(sb.toString())));
			MainActivity.da.fm.saveData();
		}

		public void deleteSign(long pumpId) {
			add(Tools.createMSG("DELSIGN", vehno(), String.valueOf(pumpId)));
		}

		public void sendDumpbinIds(String ids, long changeId) {
			String task = "";
			if (MainActivity.da.dialogDumpBin != null && MainActivity.da.dialogDumpBin.task != null)
				task = MainActivity.da.dialogDumpBin.task.getTaskID();
			// A new check: its answer is applied even when it equals the last one.
			lastDumpBinMessage = "";
			add(Tools.createMSG("DUMPBINIDS", vehno(), task, ids, String.valueOf(changeId)));
		}

		// ----------------------------------------------------------------------------------------
		// Vehicle data, settings, logs

		public void sendPublicSettings() {
			StringBuilder sb = new StringBuilder();
			try {
				Map<String, ?> all = MainActivity.da.mainSettings.getAllFields();
				for (Map.Entry<String, ?> e : all.entrySet()) {
					String k = e.getKey();
					String lk = k.toLowerCase(Constant.LOCALE_INVARIANT);
					// Credentials stay on the device.
					if (lk.contains("password") || lk.startsWith("user"))
						continue;
					if (sb.length() > 0)
						sb.append('&');
					sb.append(urlEnc(k)).append('=').append(urlEnc(e.getValue() == null ? "" : String.valueOf(e.getValue())));
				}
			} catch (Exception ex) {
				Tools.handleException(ex);
			}
			add(Tools.createMSG("PUBSETTINGS", vehno(), String.valueOf(MainActivity.da.mainSettings.gprof.version),
					String.valueOf(MainActivity.da.mainSettings.getActProfile()), text(sb.toString())));
		}

		public void sendVehicleInfo() {
			MainData da = MainActivity.da;
			IoioLooper2.IoOutData io = da.ioOutData;
			add(Tools.createMSG("VEHINFO", vehno(), Updater.getCurStrVersion(), Build.VERSION.RELEASE, text(Build.MODEL),
					text(io.verAppFirm), text(io.verBootloader), text(io.verHardware), text(io.verLib),
					text(da.android_id), text(da.imei)));
		}

		public void sendFMSMessage() {
			Fms.FmsData f = MainActivity.da.sharedIOInfo.fmsD;
			add(f.getFMSString());
			f.setSended();
		}

		public void sendKLineMessage(KlineDecoder k) {
			if (k == null)
				return;
			add(Tools.createMSG("KLINE", vehno(), now(), String.valueOf(k.datetime.getTime()),
					Tools.formatDoubleDecCF(k.tachographVehicleSpeed, 1),
					String.valueOf(k.driver1WorkingState), String.valueOf(k.driver2WorkingState),
					String.valueOf(k.driver1TimeState), String.valueOf(k.driver2TimeState),
					String.valueOf(k.driver1CardPresent), String.valueOf(k.driver2CardPresent),
					text(k.driver1Id), text(k.driver2Id), String.valueOf(k.ignition),
					String.valueOf(k.vehicleMotion), String.valueOf(k.overspeed), String.valueOf(k.systemEvent),
					String.valueOf(k.handlingInformation), String.valueOf(k.tachographPerformance),
					String.valueOf(k.directionIndicator), String.valueOf(k.input_d1), String.valueOf(k.input_d2),
					String.valueOf(k.drawer), String.valueOf(k.modeOfOperation),
					String.valueOf(k.highResolutionTotalVehicleDistance), String.valueOf(k.highResolutionTripVehicleDistance),
					text(k.vehicleIdentificationNumber), text(k.vehcileLicencePlate), b64(k.dataBytes)));
		}

		public void SendTachoMessage(String msg, ConstantIOIO.TachoInterfaceState st) {
			add(Tools.createMSG("TACHOSTATE", vehno(), String.valueOf(st == null ? 0 : st.value), text(msg)));
		}

		public void SendTachoMessage(byte[] data, int offset, int len, ConstantIOIO.TachoInterfaceState st) {
			add(Tools.createMSG("TACHODATA", vehno(), String.valueOf(st == null ? 0 : st.value), b64(data, offset, len)));
		}

		/**
		 * Queues the next finished file of da.sharedIOInfo.tachoSendFilesToServer. One file is in
		 * the queue at a time: its OK moves the file to TachoFiles/<name>.send and sends the
		 * next one.
		 */
		public void SendNextTachoFile() {
			MainData da = MainActivity.da;
			da.l.lock();
			try {
				// A queued file line that vanished (queue cleared by the workaround dialog) no longer
				// blocks the upload.
				if (tachoFileInQueue != null && !out.containsCommand("TACHOFILE"))
					tachoFileInQueue = null;
				if (tachoFileInQueue != null)
					return;
				ArrayList<File> files = da.sharedIOInfo.tachoSendFilesToServer;
				while (files != null && files.size() > 0) {
					File f = files.get(0);
					if (!f.exists()) {
						files.remove(0);
						continue;
					}
					byte[] data = Tools.getBytesFromFile(f);
					tachoFileInQueue = f.getName();
					add(Tools.createMSG("TACHOFILE", vehno(), f.getName(), b64(data)));
					return;
				}
			} catch (Exception ex) {
				Tools.handleException(ex);
			} finally {
				da.l.unlock();
			}
		}

		/**
		 * OK: the file is moved to TachoFiles/<name>.send. ERROR: the file stays in TachoFilesTemp
		 * (it is offered again after the next start) and is skipped now. Then the next file.
		 */
		private void tachoFileAcknowledged(String name, boolean ok) {
			MainData da = MainActivity.da;
			da.l.lock();
			try {
				if (name == null || !name.equals(tachoFileInQueue))
					return;
				tachoFileInQueue = null;
				ArrayList<File> files = da.sharedIOInfo.tachoSendFilesToServer;
				for (int i = 0; files != null && i < files.size(); i++) {
					File f = files.get(i);
					if (f.getName().equals(name)) {
						files.remove(i);
						if (!ok)
							break;
						String base = name.endsWith(".ok") ? name.substring(0, name.length() - 3) : name;
						File target = Tools.getSimmaFile(base + ".send", "TachoFiles");
						if (!f.renameTo(target))
							f.delete();
						break;
					}
				}
			} catch (Exception ex) {
				Tools.handleException(ex);
			} finally {
				da.l.unlock();
			}
			SendNextTachoFile();
		}

		public void sendSerialData(Constant.MyBufferName buf, int a, int id, byte[] data) {
			add(Tools.createMSG("SERIALDATA", vehno(), buf == null ? "" : buf.name(), String.valueOf(a), String.valueOf(id), b64(data)));
		}

		public void sendRealTimeMessage(Tools.MyDate start, int intervalMs, String json) {
			add(Tools.createMSG("REALTIME", vehno(), String.valueOf(start == null ? 0 : start.getTime()), String.valueOf(intervalMs), text(json)));
		}

		public void sendScanInfoMessage(Tools.MyDate lastSent, int intervalMs, String json) {
			add(Tools.createMSG("SCANINFO", vehno(), String.valueOf(lastSent == null ? 0 : lastSent.getTime()), String.valueOf(intervalMs), text(json)));
		}

		/**
		 * After a GETLOG request (or always with da.everyTimeGetLog): the log file (LOGFILE) and
		 * the debug log buffer (DEBUGLOG) if they hold anything.
		 */
		public void sendLogMessageIfExist() {
			MainData da = MainActivity.da;
			if (!logRequested && !da.everyTimeGetLog)
				return;
			boolean newFile = logRequestedNewFile;
			logRequested = false;
			logRequestedNewFile = true;
			if (da.log.logFileExist()) {
				String data = da.log.getBase64String(newFile);
				if (data.length() > 0)
					add(Tools.createMSG("LOGFILE", vehno(), bool(newFile), data));
			}
			String dbg = da.log.getLogAndClear();
			if (dbg != null && dbg.length() > 0)
				add(Tools.createMSG("DEBUGLOG", vehno(), text(dbg)));
		}

		// ----------------------------------------------------------------------------------------
		// Incoming lines

		/**
		 * Handles the lines of one read pass of UpdateThread (recdata) on the UI thread. OK and
		 * ERROR acknowledge the line the app had in flight; UpdateThread passes it (for every
		 * line handled while it was pending) in sendData, so the acknowledged line is the last
		 * entry of sendData. Every other line is a server line of its own.
		 */
		public void handleUImessages(List<String> recdata, List<String> sendData) {
			if (recdata == null)
				return;
			String pending = (sendData == null || sendData.isEmpty()) ? null : sendData.get(sendData.size() - 1);
			Refresh r = new Refresh();
			for (String line : recdata) {
				try {
					if (line == null || line.length() == 0)
						continue;
					if (line.startsWith("OK")) {
						handleAck(pending, true, line, r);
						pending = null;
					} else if (line.startsWith("ERROR")) {
						handleAck(pending, false, line, r);
						pending = null;
					} else {
						handleServerLine(line, r);
					}
				} catch (Exception ex) {
					Tools.handleException(ex);
				}
			}
			r.apply();
		}

		private void handleAck(String sent, boolean ok, String reply, Refresh r) {
			MainData da = MainActivity.da;
			if (ok && da.conState == Constant.ConnectionState.connected)
				da.lastOKResponse = System.currentTimeMillis();
			if (sent == null)
				return;
			String cmd = commandOf(sent);
			String[] f = fieldsOf(sent);
			switch (cmd) {
				case "LOGIN":
					if (ok) {
						da.lastOKResponse = System.currentTimeMillis();
						MainActivity.mainActivity.setConnState(Constant.ConnectionState.connected);
						r.buttons = true;
						// The lists of the messages page at every connection (the timer only
						// refreshes them hourly; GETPREDEF does not survive a reconnection).
						refreshPredefMessages();
					}
					break;
				case "PING":
					if (ok) {
						da.lastPingReceived = Tools.MyDate.now();
						da.lastPingDuraction = new Tools.MyTimeSpan(new Tools.MyDate(Tools.tryLongParse(field(f, 1), da.lastPingSended.getTime())), da.lastPingReceived);
					}
					break;
				case "POSTFORM": {
					Formulars.Form form = da.fm.getForm(field(f, 1));
					if (form != null && ok) {
						form.setTransmitted(true);
						r.forms = true;
					}
					break;
				}
				case "TACHOFILE":
					tachoFileAcknowledged(field(f, 1), ok);
					break;
				case "LOGON":
					if (!ok) {
						da.dialogWait.cancleWaitDialog();
						Tools.showToast(errorText(reply, R.string.drivernotfound), Toast.LENGTH_LONG);
					}
					break;
				case "DELSIGN":
					if (!ok) {
						da.dialogWait.cancleWaitDialog();
						Tools.showToast(errorText(reply, R.string.sc_requestfailed), Toast.LENGTH_LONG);
					}
					break;
				case "GETINFO":
					if (!ok && da.truckInfoWaiting.isShowing())
						da.truckInfoWaiting.cancleWaitDialog();
					break;
				case "GETROUTE":
					if (!ok && MapActivity.isWaitingForRouteList() && dataOf(sent).equals(lastMapRouteRequest))
						MapActivity.putRouteList(new ArrayList<Tools.LatLon>());
					break;
				default:
					break;
			}
		}

		private String errorText(String reply, int def) {
			String t = dataOf(reply).trim();
			if (t.length() > 0) {
				String dec = untext(t);
				if (dec.length() > 0 && !dec.contains("\ufffd"))
					return dec;
				return t;
			}
			return MainActivity.mainActivity.getString(def);
		}

		private void handleServerLine(String line, Refresh r) throws Exception {
			MainData da = MainActivity.da;
			String cmd = commandOf(line);
			String[] f = fieldsOf(line);
			switch (cmd) {
				case "VERSION":
					da.serverVersion = Tools.tryDoubleParse(field(f, 0), -1.0);
					r.buttons = true;
					r.tasks = true;
					PumpTicket.PumpTicketFragment.refreshExternalConcreteButtonVisible();
					break;
				case "STATE":
					handleState(f, r);
					break;
				case "TASKS": {
					int n = Tools.tryIntParse(field(f, 0), 0);
					if (n <= 0) {
						newTasks = null;
						commitTasks(new ArrayList<Tools.ServerTask>(), r);
					} else {
						newTasks = new ArrayList<>();
						newTasksExpected = n;
					}
					break;
				}
				case "TASK": {
					Tools.ServerTask t = Tools.ServerTask.parse(dataOf(line));
					if (t == null)
						break;
					if (newTasks != null) {
						newTasks.add(t);
						if (newTasks.size() >= newTasksExpected) {
							ArrayList<Tools.ServerTask> l = newTasks;
							newTasks = null;
							commitTasks(l, r);
						}
					} else {
						ArrayList<Tools.ServerTask> l = new ArrayList<>(da.tasks);
						boolean found = false;
						for (int i = 0; i < l.size(); i++) {
							if (l.get(i).getTaskID().equals(t.getTaskID())) {
								l.set(i, t);
								found = true;
								break;
							}
						}
						if (!found)
							l.add(t);
						commitTasks(l, r);
					}
					break;
				}
				case "LOGONRESULT":
					if (parseBool(field(f, 0))) {
						da.curDriverno = field(f, 1);
						da.dgLogin.close();
					} else {
						da.dialogWait.cancleWaitDialog();
						String t = untext(field(f, 2));
						Tools.showToast(t.length() > 0 ? t : MainActivity.mainActivity.getString(R.string.drivernotfound), Toast.LENGTH_LONG);
					}
					r.buttons = true;
					break;
				case "MSG": {
					int id = Tools.tryIntParse(field(f, 0), -1);
					String t = untext(field(f, 1));
					MainData.MessageItem mi = new MainData.MessageItem(t, false, true, "");
					mi.publicUrl = untext(field(f, 2));
					Message.MessageFragment.addMessage(mi);
					notifyInMessage(t);
					MainActivity.mainActivity.showInMessage(t, id);
					break;
				}
				case "PREDEFLIST": {
					ArrayList<String> l = new ArrayList<>();
					for (String s : f) {
						String t = untext(s);
						if (t.length() > 0)
							l.add(t);
					}
					da.predefMessages = l;
					break;
				}
				case "SPECIALLIST": {
					ArrayList<Tools.PredefinedSpecialStatus> l = new ArrayList<>();
					for (String s : f) {
						if (s.length() == 0)
							continue;
						String[] p = s.split(";", -1);
						Tools.PredefinedSpecialStatus ps = new Tools.PredefinedSpecialStatus();
						ps.Ind = Tools.tryIntParse(field(p, 0), 0);
						ps.Text = untext(field(p, 1));
						ps.NeedVal = parseBool(field(p, 2));
						l.add(ps);
					}
					da.PreDefSpecialStatusList = l;
					Message.MessageFragment.refreshBtPredefSpecialStatusVisability();
					break;
				}
				case "PHONEBOOK": {
					Tools.PhoneBook pb = new Tools.PhoneBook();
					for (String s : f) {
						if (s.length() == 0)
							continue;
						String[] p = s.split(";", -1);
						pb.add(untext(field(p, 0)), field(p, 1));
					}
					da.phBook = pb;
					break;
				}
				case "FORM":
					if (f.length > 0 && f[0].length() > 0) {
						da.fm.setForm(f);
						r.forms = true;
						r.tasks = true;
					}
					break;
				case "FORMRES":
					if (f.length > 0) {
						da.fm.setRes(f);
						r.forms = true;
					}
					break;
				case "CONCTICKETS": {
					Formulars.Form form = da.fm.getForm(field(f, 0));
					if (form != null && f.length >= 5) {
						form.concs.loadFromString(f);
						da.fm.saveData();
					}
					break;
				}
				case "DUMPBIN":
					if (line.equals(lastDumpBinMessage))
						break;
					lastDumpBinMessage = line;
					if (da.dialogDumpBin != null && f.length >= 3)
						da.dialogDumpBin.handleServerMessage(f);
					break;
				case "REALTIMECONF":
					if (f.length >= 5)
						da.realTimeData.handleServerMsg(f);
					break;
				case "REALTIMEOFF":
					da.realTimeData.disable();
					break;
				case "SCANCONF":
					if (f.length >= 5)
						da.wirelessScanner.handleServerMsg(f);
					break;
				case "SCANOFF":
					da.wirelessScanner.disableScan();
					break;
				case "ROUTE":
					handleRoute(f);
					break;
				case "MAPMARKER":
				case "MAPLINE":
				case "MAPDELMARKER":
				case "MAPDELLINE":
					handleMapContent(cmd, f);
					break;
				case "TASKINFO":
					handleTaskInfo(f, r);
					break;
				case "SETTINGS":
					handleSettings(f);
					r.buttons = true;
					break;
				case "UPDATE":
					// A Google Play build takes its updates from the store: the line marks a store
					// update as pending (update icon; checkUpdate starts the store's update flow).
					if (Tools.isPlayVersion()) {
						da.doPlayUpdate = true;
						break;
					}
					da.updateUrl = untext(field(f, 0));
					da.updateTarget = untext(field(f, 1));
					break;
				case "PROBE": {
					if (da.probeInter == null)
						break;
					ProbeInterface.ProbeCmd pc = new ProbeInterface.ProbeCmd(untext(field(f, 2)) + "\r\n",
							Tools.tryIntParse(field(f, 1), 10000), Tools.tryIntParse(field(f, 0), 0));
					pc.servercmd = true;
					da.pdata.sendCommandRaw(pc);
					break;
				}
				case "SERIAL": {
					byte[] data = unb64(field(f, 1));
					IoioLooper2.IoInData in = new IoioLooper2.IoInData();
					if (field(f, 0).equals(Constant.MyBufferName.ioser1.name()))
						in.ser1Data.addData(data);
					else if (field(f, 0).equals(Constant.MyBufferName.ioser2.name()))
						in.ser2Data.addData(data);
					else
						break;
					// The server now tunnels this port: what it receives goes back as SERIALDATA
					// (MainActivity.checkEvents forwards buffers in state remote).
					da.serbufs.get(Constant.MyBufferName.valueOf(field(f, 0))).activateReceiver(Tools.SerialState.remote);
					MainActivity.mainActivity.setNewIOIOConfig(in, false);
					break;
				}
				case "TACHO":
					handleTacho(f);
					break;
				case "RETURNQTY":
					da.returnqty = Tools.tryDoubleParse(field(f, 0), 0.0);
					da.returnqtyOpen = false;
					break;
				case "LICENCE":
					da.hasWaterLicence = parseBool(field(f, 0));
					da.hasBardeLicence = parseBool(field(f, 1));
					PumpTicket.PumpTicketFragment.refreshConcTicketList();
					break;
				case "SLOWDOWN": {
					double sd = Tools.tryDoubleParse(field(f, 0), 1.0);
					da.slowDown = sd > 0.0000001 ? sd : 1.0;
					break;
				}
				case "DELTICKETMODE":
					da.mainSettings.prof.delTicketMode = parseBool(field(f, 0)) && da.conState == Constant.ConnectionState.connected;
					break;
				case "GETLOG":
					logRequested = true;
					logRequestedNewFile = f.length == 0 || field(f, 0).length() == 0 || parseBool(field(f, 0));
					if (f.length > 1)
						da.everyTimeGetLog = parseBool(field(f, 1));
					sendLogMessageIfExist();
					break;
				case "PROFILE":
					da.dgProfileChange.openDialog(parseBool(field(f, 0)), untext(field(f, 1)), untext(field(f, 2)));
					break;
				case "VISU":
					handleVisu(f, r);
					break;
				default:
					da.log.logDebug("servercom", "unknown line: " + line);
					break;
			}
		}

		/**
		 * Notification 100 for an incoming text message (on the channel of DummyService); the
		 * message dialog cancels it when the driver reads the message (MainActivity.showInMessage).
		 */
		private void notifyInMessage(String text) {
			try {
				MainActivity ma = MainActivity.mainActivity;
				android.app.Notification.Builder b = new android.app.Notification.Builder(ma)
						.setContentTitle(ma.getString(R.string.inmsg))
						.setContentText(text)
						.setSmallIcon(R.drawable.ic_launcher)
						.setAutoCancel(true)
						.setContentIntent(android.app.PendingIntent.getActivity(ma, 100,
								new android.content.Intent(ma, MainActivity.class), android.app.PendingIntent.FLAG_IMMUTABLE));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					b.setChannelId("StatusAndroid1");
				MainActivity.da.mNotificationManager.notify(100, b.build());
			} catch (Exception ex) {
				Tools.handleException(ex);
			}
		}

		private void handleState(String[] f, Refresh r) {
			MainData da = MainActivity.da;
			int st = Tools.tryIntParse(field(f, 0), da.curState);
			int ls = Tools.tryIntParse(field(f, 1), da.curLongstate);
			da.curState = st;
			da.curStateEnum = Constant.CurState.getTypeValue(st);
			da.curLongstate = ls;
			da.curLongstateEnum = Constant.VehLongState.getTypeValue(ls);
			da.lastActState = ls;
			da.vehState = Tools.getVehStateLongString(ls);
			if (ls != da.curLongstateold) {
				da.curLongstateold = ls;
				da.water.eventLongState(ls);
			}
			da.curSubState = field(f, 2);
			String drv = field(f, 3);
			if (drv.length() > 0) {
				da.curDriverno = drv;
				da.dgLogin.replaceDriverNo(drv);
			}
			r.tasks = true;
			r.buttons = true;
		}

		private void commitTasks(ArrayList<Tools.ServerTask> l, Refresh r) {
			MainData da = MainActivity.da;
			da.l.lock();
			try {
				da.oldtasks = da.tasks;
				da.tasks = l;
			} finally {
				da.l.unlock();
			}
			r.tasks = true;
			r.forms = true;
			r.detail = true;
		}

		/** The points of the fields "lon,lat,lon,lat,..." from field first on (unreadable pairs skipped). */
		private ArrayList<Tools.LatLon> lonLatPoints(String[] f, int first) {
			ArrayList<Tools.LatLon> pts = new ArrayList<>();
			for (int i = first; i + 1 < f.length; i += 2) {
				double lon = Tools.tryDoubleParse(f[i], Double.NaN);
				double lat = Tools.tryDoubleParse(f[i + 1], Double.NaN);
				if (Double.isNaN(lon) || Double.isNaN(lat))
					continue;
				pts.add(new Tools.LatLon((float) lon, (float) lat));
			}
			return pts;
		}

		/** Ids of the server's markers and lines start here: below are the map's own (MapActivity's target). */
		static final int MAP_SERVER_MIN_ID = 2;

		/** MAPMARKER, MAPLINE, MAPDELMARKER, MAPDELLINE: the server's content of the map screen. */
		private void handleMapContent(String cmd, String[] f) {
			int id = Tools.tryIntParse(field(f, 0), 0);
			if (id < MAP_SERVER_MIN_ID)
				return;
			boolean upwards = parseBool(field(f, 1));
			switch (cmd) {
				case "MAPMARKER":
					Tools.LatLon p = new Tools.LatLon((float) Tools.tryDoubleParse(field(f, 2), 0), (float) Tools.tryDoubleParse(field(f, 1), 0));
					MapActivity.setMarker(new MapsInterface.MyMarker(id, untext(field(f, 3)), untext(field(f, 4)), p,
							Tools.tryIntParse(field(f, 5), 0), (float) Tools.tryDoubleParse(field(f, 6), 0), parseBool(field(f, 7))));
					break;
				case "MAPLINE":
					MapActivity.setPoly(new MapsInterface.MyPolyline(id, lonLatPoints(f, 2).toArray(new Tools.LatLon[0]), Color.parseColor(field(f, 1))));
					break;
				case "MAPDELMARKER":
					if (upwards)
						MapActivity.removeAllMarker(id);
					else
						MapActivity.removeMarker(id);
					break;
				default:
					if (upwards)
						MapActivity.removeAllPolys(id);
					else
						MapActivity.removePoly(id);
			}
		}

		/**
		 * ROUTE: the five request fields echoed, then lon,lat pairs. The answer to the map's
		 * request goes to MapActivity.putRouteList; the answer to the navigation request of
		 * Status.startNavi starts the navigation with the points as via points.
		 */
		private void handleRoute(String[] f) {
			MainData da = MainActivity.da;
			StringBuilder req = new StringBuilder();
			for (int i = 0; i < 5 && i < f.length; i++) {
				if (i > 0)
					req.append(',');
				req.append(f[i]);
			}
			ArrayList<Tools.LatLon> pts = lonLatPoints(f, 5);
			if (req.toString().equals(lastMapRouteRequest)) {
				lastMapRouteRequest = null;
				if (MapActivity.isWaitingForRouteList())
					MapActivity.putRouteList(pts);
				return;
			}
			if (pts.size() < 1)
				return;
			ArrayList<Tools.LatLonTarget> targets = new ArrayList<>();
			for (Tools.LatLon p : pts) {
				Location loc = new Location("server");
				loc.setLatitude(p.getLatY());
				loc.setLongitude(p.getLongX());
				targets.add(new Tools.LatLonTarget(loc));
			}
			da.routePositions.clear();
			da.routePositions.addAll(targets);
			if (Tools.useTomTomNavi()) {
				da.tomtom.startRoute(targets);
				da.tomtom.openNavi();
			} else if (da.mainSettings.prof.googlenavi) {
				Tools.openGoogleMaps(targets.get(0), targets.get(targets.size() - 1));
			} else {
				SygicApi.startRoute(targets);
				SygicApi.setSygicForceground(true);
			}
		}

		private void handleTaskInfo(String[] f, Refresh r) {
			MainData da = MainActivity.da;
			String taskId = field(f, 0);
			int kind = Tools.tryIntParse(field(f, 1), 0);
			Tools.ServerTask task = null;
			for (Tools.ServerTask t : da.tasks) {
				if (t.getTaskID().equals(taskId)) {
					task = t;
					break;
				}
			}
			if (task == null)
				task = da.getActTask();
			if (task != null) {
				task.extrainfo = untext(field(f, 2));
				long d = Tools.tryLongParse(field(f, 3), 0);
				task.extradate = d > 0 ? d : System.currentTimeMillis();
				task.important = Tools.tryIntParse(field(f, 4), task.important);
				task.wcInfo = untext(field(f, 5));
				task.wcjson = untext(field(f, 6));
			}
			if (kind == 0) {
				ArrayList<String[]> ex = new ArrayList<>();
				for (String row : untext(field(f, 7)).split("\n")) {
					if (row.length() == 0)
						continue;
					int tab = row.indexOf('\t');
					if (tab < 0)
						ex.add(new String[]{row, ""});
					else
						ex.add(new String[]{row.substring(0, tab), row.substring(tab + 1)});
				}
				DialogDetail.exvals = ex;
			}
			r.detail = true;
			r.tasks = true;
			if (kind == 1 && da.truckInfoWaiting.isShowing()) {
				da.truckInfoWaiting.cancleWaitDialog();
				if (task != null && task == da.getActTask())
					new DialogTruckInfo().openStatus(MainActivity.mainActivity.getWindow().getDecorView());
			}
		}

		/**
		 * SETTINGS scope,version,B64(lines "name:type[:param]=value"): written with
		 * Settings.loadFromMap like the preference screen does (scope g: global, p: the active
		 * profile).
		 */
		private void handleSettings(String[] f) {
			MainData da = MainActivity.da;
			boolean global = !field(f, 0).equals("p");
			String suffix = "";
			if (!global && da.mainSettings.getActProfile() > 0)
				suffix = String.valueOf(da.mainSettings.getActProfile());
			HashMap<String, String> valMap = new HashMap<>();
			HashMap<String, String> orgKeyMap = new HashMap<>();
			for (String row : untext(field(f, 2)).split("\n")) {
				int eq = row.indexOf('=');
				if (eq <= 0)
					continue;
				String full = row.substring(0, eq).trim();
				String val = row.substring(eq + 1);
				valMap.put(full, val);
				orgKeyMap.put(full.split(":")[0] + suffix, full);
			}
			long version = Tools.tryLongParse(field(f, 1), 0);
			if (global && version > 0) {
				valMap.put("version:long", String.valueOf(version));
				orgKeyMap.put("version", "version:long");
			}
			if (valMap.isEmpty())
				return;
			da.mainSettings.loadFromMap(valMap, suffix, orgKeyMap);
			if (global && version > 0 && da.mainSettings.gprof.version != version) {
				da.mainSettings.gprof.version = version;
				da.mainSettings.saveSettings();
			}
		}

		private void handleTacho(String[] f) {
			MainData da = MainActivity.da;
			ConstantIOIO.TachoInterfaceState st = ConstantIOIO.TachoInterfaceState.getTypeValue(Tools.tryIntParse(field(f, 0), 0));
			byte[] data = unb64(field(f, 1));
			da.l.lock();
			try {
				if (f.length > 2 && field(f, 2).length() > 0) {
					for (String info : field(f, 2).split(";")) {
						byte[] b = unb64(info);
						if (b.length > 0)
							da.sharedIOInfo.tachodownloadInfos.add(b);
					}
				}
				if (da.sharedIOInfo.tachomsg != null)
					da.sharedIOInfo.tachomsg.setValues(st, data);
			} finally {
				da.l.unlock();
			}
		}

		private void handleVisu(String[] f, Refresh r) {
			MainData da = MainActivity.da;
			String op = field(f, 1);
			String el = untext(field(f, 2));
			String val = untext(field(f, 3));
			if (op.equals("error")) {
				da.visuHasError = val.length() > 0;
				da.setTvErrorText(val);
				r.buttons = true;
			}
			if (da.curOpenVisu == null || !field(f, 0).equals(da.curOpenVisu.curID))
				return;
			switch (op) {
				case "div":
					da.curOpenVisu.setDiv(el, val);
					break;
				case "input":
					da.curOpenVisu.setInput(el, val);
					break;
				case "background":
					da.curOpenVisu.setBackground(el, val);
					break;
				case "checked":
					da.curOpenVisu.setChecked(el, val);
					break;
				case "object":
					da.curOpenVisu.setObject(el, val);
					break;
				case "js":
					da.curOpenVisu.setJavaScript(val);
					break;
				case "msg":
					da.curOpenVisu.showMsg(val);
					break;
				case "error":
					if (val.length() > 0)
						da.curOpenVisu.showError(val);
					break;
				default:
					break;
			}
		}

		/**
		 * What a pass changed; apply() refreshes those parts of the UI once, the way the pages
		 * expect it: the task table (which also sets the buttons), the delivery-ticket list via
		 * the form manager's listener, the open detail dialog.
		 */
		private class Refresh {
			boolean tasks = false;
			boolean buttons = false;
			boolean forms = false;
			boolean detail = false;

			void apply() {
				MainData da = MainActivity.da;
				try {
					if (forms) {
						da.fm.saveData();
						da.fm.onFormChanged();
						PumpTicket.PumpTicketFragment.refreshConcTicketList();
					}
					if (tasks) {
						Status.StatusFragment.updateTaskList();
					} else if (buttons) {
						MainActivity.mainActivity.updateButtonState();
					}
					if (detail && DialogDetail.acttask != null) {
						Tools.ServerTask match = null;
						for (Tools.ServerTask t : da.tasks) {
							if (t.orderno == DialogDetail.acttask.orderno && t.taskno == DialogDetail.acttask.taskno
									&& t.tasktype == DialogDetail.acttask.tasktype) {
								match = t;
								break;
							}
						}
						if (match != null)
							DialogDetail.loadDetail(match, MainActivity.mainActivity);
					}
				} catch (Exception ex) {
					Tools.handleException(ex);
				}
			}
		}
	}
}
