/*
 * Holds the app's forms (tickets) received from a server, their signature paths and the named
 * values used to fill their HTML templates. The FormManager keeps all forms in one FormData, which
 * saveData/loadData serialize as a whole to "forms.dat". setForm and setRes take server messages
 * as string arrays: each form message goes through Form.readFormMessage, and resources go into a
 * shared ResourceList. replaceString fills "__name__" placeholders in a form's HTML from several
 * value sources in a fixed order. MyPath records a drawn signature as timed points and packs them
 * into a hashed byte array that getServerSetFormString sends back with the form's values.
 */
package com.selnerix.statusandroid;

import android.graphics.Path;
import android.net.Uri;

import com.selnerix.fragments.PumpTicket;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class Formulars {

    /**
     * A Path that also keeps every accepted point with its timing and pressure, so the stroke can
     * be both drawn and serialized. All moves and lines pass through addPoint, which updates the
     * Path and pathPoins together.
     */
    public static class MyPath extends Path implements Serializable {
        private static final long serialVersionUID = -2527756300481284115L;

        /**
         * Points in the order they were drawn; a negative x in a PathPoint marks a line segment
         * and a positive x a move.
         */
        public ArrayList<PathPoint> pathPoins = new ArrayList<Formulars.PathPoint>();
        /**
         * Time of the first point after construction or reset, in epoch milliseconds; stays 0
         * until a point arrives, and getPathByts fills it in when it is still unset.
         */
        public long startDate;
        public long endDate;

        /**
         * Time of the previous point; -1 means no point yet, which tells addPoint to set startDate
         * and use a time difference of 0.
         */
        private long lastPointDate = -1;

        public MyPath() {
            pathPoins = new ArrayList<Formulars.PathPoint>();
        }

        /**
         * Returns false when the point was dropped because it lies too close to the previous line
         * point.
         */
        public boolean lineTo(float x, float y, float pressure) {
            return addPoint(x, y, pressure, true);
        }

        @Override
        public void reset() {
            super.reset();
            pathPoins = new ArrayList<Formulars.PathPoint>();
            startDate = 0;
            endDate = 0;
            lastPointDate = -1;
        }

        @Override
        public void lineTo(float x, float y) {
            try {
                lineTo(x, y, 0);
            } catch (Exception e) {
                Tools.handleException(e);
            }
        }

        public void moveTo(float x, float y, float pressure) {
            try {
                addPoint(x, y, pressure, false);
            } catch (Exception e) {
                Tools.handleException(e);
            }
        }

        @Override
        public void moveTo(float x, float y) {
            try {
                moveTo(x, y, 0);
            } catch (Exception e) {
                Tools.handleException(e);
            }
        }

        /**
         * Stamps the point with the current time and passes the milliseconds since the previous
         * point to the five-argument addPoint. For example, points at 1000 ms and 1040 ms give a
         * time difference of 40 for the second one and 0 for the first.
         */
        public boolean addPoint(float nx, float ny, float pressure,
                                boolean drawLine) {
            int timeDiff = 0;

            endDate = System.currentTimeMillis();
            if (lastPointDate < 0) {
                startDate = endDate;
            } else {
                timeDiff = (int) (endDate - lastPointDate);
            }

            lastPointDate = endDate;

            return addPoint(nx, ny, pressure, drawLine, timeDiff);
        }

        /**
         * Coordinates are taken as absolute values because PathPoint uses the sign of x for the
         * line flag. A line point is dropped when its Manhattan distance to a preceding line point
         * is under 5: after (10,10), the point (12,12) gives 2+2=4 and is skipped, while (13,12)
         * gives 5 and is kept. Moves are always stored.
         */
        public boolean addPoint(float nx, float ny, float pressure,
                                boolean drawLine, int timediff) {
            float x = Math.abs(nx);
            float y = Math.abs(ny);

            if (drawLine && pathPoins.size() > 0) {

                PathPoint lastPoint = pathPoins.get(pathPoins.size() - 1);
                if (lastPoint.drawLine() == drawLine) {
                    if (Math.abs(x - Math.abs(lastPoint.x))
                            + Math.abs(y - Math.abs(lastPoint.y)) < 5) {
                        return false;
                    }
                }
            }

            // The point is stored before the Path is extended, so both lists stay in the same
            // order.
            pathPoins.add(new PathPoint(x, y, timediff, pressure, drawLine));
            if (drawLine) {
                super.lineTo(x, y);
            } else {
                super.moveTo(x, y);
            }
            return true;
        }

        /**
         * Packs the signature as one version byte, the start time as a long, for version 3 and
         * above the UTF-8 message with its length as an int, then four shorts per point (x with
         * its sign flag, y, time difference, pressure). The hash of everything written so far is
         * appended, keyed by a string joining a fixed prefix, dtid and vehicleno with "#". With
         * version 2 and 10 points, 1+8+80 = 89 bytes are hashed. On an exception the bytes written
         * so far are returned and the error text is put into uiException.
         */
        public byte[] getPathByts(String vehicleno, String dtid, String message,
                                  int version) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(4);
            DataOutputStream buf = new DataOutputStream(bytes);
            try {
                byte[] msg = message.getBytes("UTF-8");
                buf.writeByte(version);
                if (startDate <= 0) {
                    startDate = System.currentTimeMillis();
                }
                buf.writeLong(startDate);

                if (version >= 3) {
                    buf.writeInt(msg.length);
                    buf.write(msg);
                }
                for (PathPoint p : pathPoins) {
                    buf.writeShort(p.x);
                    buf.writeShort(p.y);
                    buf.writeShort(p.timediff);
                    buf.writeShort(p.pressure);
                }
                // The DataOutputStream writes straight into the ByteArrayOutputStream, so this
                // snapshot already holds all header and point bytes.
                byte[] md5 = Tools.computeMD5Hash(bytes.toByteArray(),
                        "<HASH_SALT>" + "#" + dtid + "#" + vehicleno);
                buf.write(md5);
            } catch (Exception e) {
                e.printStackTrace();
                MainActivity.da.uiException = Tools.getExceptionString(e);
            }
            return bytes.toByteArray();
        }

        /**
         * Rebuilds the path point by point so the new Path geometry is drawn again, while keeping
         * the original timing values instead of taking new timestamps.
         */
        public MyPath clonePath() {
            MyPath newPath = new MyPath();
            newPath.endDate = this.endDate;
            newPath.lastPointDate = this.lastPointDate;
            for (PathPoint p : pathPoins) {
                // The stored pressure is in thousandths (PathPoint multiplies by 1000); the half
                // keeps that multiplication from truncating it one lower. The stored time
                // differences are kept.
                newPath.addPoint(p.x, p.y, (p.pressure + 0.5f) / 1000f, p.drawLine(), p.timediff);
            }
            // startDate is copied after the loop; the five-argument addPoint does not touch the
            // dates, so the order here does not change the result.
            newPath.startDate = this.startDate;
            return newPath;
        }

    }

    /**
     * One stored point packed into four shorts so it can be written compactly by getPathByts.
     */
    public static class PathPoint implements Serializable {
        private static final long serialVersionUID = 6719570773813911078L;

        public PathPoint() {
            x = 0;
            y = 0;
            timediff = 0;
            pressure = 0;
        }

        public short x;

        /**
         * Removes the line flag that is kept in the sign of x.
         */
        public short getX() {
            if (this.x < 0)
                return (short) -x;
            else
                return x;
        }

        public short y;
        public short timediff;
        public short pressure;

        public short getY() {
            return y;
        }

        /**
         * Values are clamped into the short range: x to 1..32766 and y to 0..32766. x is never
         * below 1, so the negated x of a line point is never 0 and the flag survives. Pressure is
         * stored in thousandths, so 0.25 becomes 250, and values of 32.767 or more are capped at
         * 32766. The time difference is capped at 32766 ms.
         */
        public PathPoint(float x, float y, int timediff, float pressure,
                         boolean drawLine) {
            try {
                x = Math.abs(x);
                if (x <= 1)
                    x = 1;
                if (x >= Short.MAX_VALUE)
                    x = Short.MAX_VALUE - 1;
                if (y < 0)
                    y = 0;
                if (y >= Short.MAX_VALUE)
                    y = Short.MAX_VALUE - 1;
                if (drawLine)
                    this.x = (short) -x; // save the draw line inside the value
                else
                    this.x = (short) x;
                this.y = (short) y;
                if (timediff >= Short.MAX_VALUE)
                    timediff = Short.MAX_VALUE - 1;
                pressure *= 1000f;
                if (pressure < 0)
                    pressure = 0;
                if (pressure >= Short.MAX_VALUE)
                    pressure = Short.MAX_VALUE - 1;
                this.pressure = (short) pressure;
                this.timediff = (short) timediff;
            } catch (Exception e) {
                Tools.handleException(e);
            }

        }

        /**
         * A line point is stored with negative x by the constructor; moves keep a positive x.
         */
        public boolean drawLine() {
            return x < 0;
        }
    }

    public enum TicketType {
        delTicket, visu, undef, pumpticket, visu_batch, webview,
    }

    /**
     * Tooltip text and drawable id returned by Form.getStatusIcon; an Icon of 0 means no icon.
     */
    public static class SignStatus {
        public String Tooltip = "";
        public int Icon = 0;

        public SignStatus(String Tip, int Img) {
            this.Tooltip = Tip;
            this.Icon = Img;
        }
    }

    /**
     * One form or ticket: its HTML templates, the parameters parsed from the server, local values
     * in reslist, the drawn signature and the signing and transmit state used to sort it and
     * choose its icons. Instances are serialized inside FormData.
     */
    public static class Form implements Serializable, Comparable<Object> {

        /**
         * The concrete pump ticket list; a non-empty form id here makes getTicketType return
         * pumpticket regardless of the form id.
         */
        public PumpTicket.ConcTicketList concs = new PumpTicket.ConcTicketList();

        private static final long serialVersionUID = -3574305748193901671L;
        private boolean transmitted = false; // ist auf dem Server gespeichert
        public boolean sended = false; // Der User hat quiut, wenn unterschrieben

        /**
         * Set by FormManager.sortForms for forms that belong to the current task; it raises the
         * sort priority to 150.
         */
        public boolean active = false;

        public String htmlCodeView = "";
        public String htmlCodePrint = "";
        public String id = "";
        public String name = "";
        public String text = "";
        public String hash = "";

        /**
         * Set when the form id starts with "PA"; such forms sort first, are never deleted by age
         * and are cleared when a new message arrives after signing.
         */
        public boolean permanet = false;
        /**
         * Parameters whose names start with "extra_" are kept here, apart from postparams, by
         * setPostString.
         */
        public Formulars.ResourceList extra = new Formulars.ResourceList();
        public Formulars.ResourceList postparams = new Formulars.ResourceList();
        /**
         * Local values such as the signature image and device values; read by replaceString and
         * isRealSign, and never sent as post parameters.
         */
        public Formulars.ResourceList reslist = new Formulars.ResourceList();
        /**
         * Set whenever the post parameters or the signature change.
         */
        public boolean hasChanged = false;
        public MyPath myPath = new MyPath();
        /**
         * Time the form was first received on this device; used by isOld and as the second sort
         * key.
         */
        public long recDate = 0;
        public boolean serverSign = false; // Checks if the ticket has been signed on server
        public long orderno = -1;
        public int taskno = -1;
        /**
         * Signer code from the server; -2 means no value was set. When signerType is set, 10 is
         * added before sending.
         */
        public int sigType = -2;
        public String sigName = "";

        public String orderBarcode = "";
        public String extendedDtBarcode = "";
        public int orderBarcodeStatus = 0;
        public Constant.ETicketType eTicketType = Constant.ETicketType.None;
        public Constant.ETicketSig eTicketSig = Constant.ETicketSig.None;
        public Constant.SignerType signerType = null;
        public Boolean isReceiverSign = null;
        public boolean Cancelled = false;
        public Constant.DelticketCancelType CancelType = Constant.DelticketCancelType.Unknown;

        /**
         * While true, readFormMessage only buffers the latest message in lastIncomingMessages
         * instead of applying it.
         */
        private boolean lockIncomingMessages = false;
        private String[] lastIncomingMessages = null;

        /**
         * Replaces null fields with defaults after deserialization, since a Serializable class
         * does not run its field initializers when read back and fields absent from the stream
         * stay null. It also marks the form as transmitted, so every form loaded from disk counts
         * as stored on the server.
         */
        public void setOk() {
            if (postparams == null)
                postparams = new ResourceList();
            if (reslist == null)
                reslist = new ResourceList();
            if (myPath == null)
                myPath = new MyPath();
            if (extra == null)
                extra = new ResourceList();
            if (htmlCodeView == null)
                htmlCodeView = "";
            if (htmlCodePrint == null)
                htmlCodePrint = "";
            if (id == null)
                id = "";
            if (name == null)
                name = "";
            if (hash == null)
                hash = "";
            if (sigName == null)
                sigName = "";
            if (eTicketSig == null)
                eTicketSig = Constant.ETicketSig.None;
            if (CancelType == null)
                CancelType = Constant.DelticketCancelType.Unknown;
            transmitted = true;
        }

        /**
         * Resets the signature, parameters, hash and state flags, but keeps id, templates, extra
         * and recDate.
         */
        public void clear() {
            postparams.clearList();
            reslist.clearList();
            myPath = new MyPath();
            hash = "";
            transmitted = false;
            sended = false;
            serverSign = false;
            sigType = -2;
            orderBarcodeStatus = 0;
        }

        /**
         * Applies one server message under the shared lock. Fields are read by position, and the
         * last element is always the hash, so the loop stops one element early. A message with
         * only an id and a hash sets just those two. Shorter messages leave the later fields
         * unchanged.
         */
        public void readFormMessage(String[] str) {
            MainActivity.da.l.lock();
            try {
                if (lockIncomingMessages) {
                    lastIncomingMessages = str;
                    return;
                }

                // A permanent form already signed is reset before the new values are applied, so
                // the next round starts unsigned.
                if (this.isSign() && this.permanet) // clear permanetForms after receiving a transmit sign confirmation
                {
                    clear();
                }

                for (int i = 0; i < str.length - 1; i++) {
                    String s = str[i];
                    switch (i) {
                        case 0:
                            id = s;
                            // Any id starting with "PA" marks the form permanent; the flag is
                            // never cleared here.
                            if (id.startsWith("PA"))
                                permanet = true;
                            break;

                        case 1:
                            name = Tools.decodeB64b(s);
                            // The first line of the decoded name is the title and the rest goes
                            // into text; a newline at index 0 leaves the name whole.
                            int pos = name.indexOf("\n");
                            if (pos > 0) {
                                text = name.substring(pos + 1, name.length());
                                name = name.substring(0, pos);
                            }
                            break;
                        case 2:
                            htmlCodePrint = Tools.decodeB64b(s);
                            break;
                        case 3:
                            htmlCodeView = Tools.decodeB64b(s);
                            break;
                        case 4:
                            String params = Tools.decodeB64b(s);
                            setPostString(params);
                            break;
                        case 5:
                            // An unparsable value leaves both serverSign and sigType unchanged.
                            Integer t = Tools.tryIntParse(Tools.decodeB64b(s));
                            if (t == null)
                                break;

                            // Any positive value counts as a server-side signature. A form that
                            // already has a positive sigType keeps it when another positive value
                            // arrives: sigType 3 with incoming 5 stays 3, but incoming 0 sets it
                            // to 0.
                            if (t > 0)
                                serverSign = true;
                            if(this.sigType > 0){
                                if (t > 0)
                                    break;
                            }
                            sigType = t;
                            break;
                        case 6:
                            orderno = Tools.tryLongParse(s, -1);
                            break;
                        case 7:
                            taskno = Tools.tryIntParse(s, -1);
                            break;
                        case 8:
                            orderBarcode = Tools.toString(Tools.decodeB64b(s));
                            break;
                        case 9:
                            extendedDtBarcode = Tools.toString(Tools.decodeB64b(s));
                            break;
                        case 10:
                            orderBarcodeStatus = Tools.tryIntParse(s, 0);
                            break;
                        case 11:
                            eTicketType = Constant.ETicketType.getTypeValue(Tools.tryIntParse(s, 0));
                            break;
                        case 12:
                            eTicketSig = Constant.ETicketSig.getTypeValue(Tools.tryIntParse(s, Constant.ETicketSig.getDefault().state));
                            break;
                        case 13:
                            isReceiverSign = Tools.tryBooleanParse(s, null);
                            break;
                        case 14:
                            Cancelled = Tools.tryBooleanParse(s, false);
                            break;
                        case 15:
                            CancelType = Constant.DelticketCancelType.getTypeValue(Tools.tryIntParse(s, 0));
                            break;
                        default:

                            break;
                    }
                }

                hash = str[str.length - 1];
            } finally {
                MainActivity.da.l.unlock();
            }
        }

        /**
         * Makes later readFormMessage calls only buffer their message until UnlockIncomingMessages
         * runs.
         */
        public void LockIncomingMessages() {
            MainActivity.da.l.lock();
            try {
                MainActivity.da.log.logDebug("formlock", "LockIncomingMessages formID=" + this.id + ", before lockIncomingMessages=" + this.lockIncomingMessages);
                lockIncomingMessages = true;
            } finally {
                MainActivity.da.l.unlock();
            }
        }

        public void UnlockIncomingMessages() {
            MainActivity.da.l.lock();
            try {
                MainActivity.da.log.logDebug("formlock", "UnlockIncomingMessages formID=" + this.id + ", before lockIncomingMessages=" + this.lockIncomingMessages + ", lastIncomingMessages=" + ((this.lastIncomingMessages == null) ? "empty" : this.lastIncomingMessages.length));

                // unlock first, otherwise the buffered message would only be buffered again
                this.lockIncomingMessages = false;
                // Only the last buffered message is replayed; earlier ones buffered during the
                // lock were replaced.
                if (this.lastIncomingMessages != null) {
                    this.readFormMessage(this.lastIncomingMessages);
                    this.lastIncomingMessages = null;
                }
            } finally {
                MainActivity.da.l.unlock();
            }
        }

        public boolean setTransmitted(boolean transmitted) {
            this.transmitted = transmitted;
            return true;
        }

        /**
         * A signature counts as locally drawn only when setSigPath stored a SIGNATURE value in
         * reslist.
         */
        public boolean isRealSign() {
            return (this.reslist.getRes("SIGNATURE") != null);
        }

        /**
         * Signed means either the server reported a positive signer code or a signature was drawn
         * on the device.
         */
        public boolean isSign() {
            if (this.serverSign) {
                return true;
            }
            if (this.isRealSign()) {
                return true;
            }
            return false;
        }

        /**
         * Only the part after the first "?" is used; a value without "?" changes nothing.
         */
        public void setURL(String value) {

            String[] values = value.split("\\?");
            if (values.length < 2)
                return;
            setPostString(values[1]);
        }

        /**
         * A form is old 48 hours after recDate: 1000*60*60*48 = 172,800,000 ms, which still fits
         * in an int.
         */
        public boolean isOld() {
            return this.recDate + 1000 * 60 * 60 * 48 < System.currentTimeMillis();
        }

        /**
         * Checked in order: a pump list wins; otherwise the lowercase id prefix decides ("dt",
         * "vi", "fi"), and "pa" is a web view only when the view HTML starts with "http". Any
         * other id gives undef.
         */
        public TicketType getTicketType() {
            PumpTicket.ConcTicketList cTickList = this.concs;
            if (cTickList != null && cTickList.getFormID().length() > 0) {
                return TicketType.pumpticket;
            }
            TicketType ret = TicketType.undef;
            String nid = this.id.toLowerCase(Constant.LOCALE_INVARIANT);
            if (nid.startsWith("dt")) {
                ret = TicketType.delTicket;
            }
            if (nid.startsWith("vi")) {
                ret = TicketType.visu;
            }
            if (nid.startsWith("fi")) {
                ret = TicketType.visu_batch;
            }
            if (nid.startsWith("pa")) {
                if (this.htmlCodeView.toLowerCase(Constant.LOCALE_INVARIANT).startsWith("http")) {
                    ret = TicketType.webview;
                }
            }
            return ret;
        }

        public boolean isWaitingForTransmit() {
            if (!this.transmitted)
                return true;
            else
                return false;
        }

        /**
         * Permanent forms and forms still waiting for transmit are never deletable; others are
         * deletable once older than 48 hours or signed.
         */
        public boolean allowDeletion() {
            if (this.permanet)
                return false;
            if (this.isWaitingForTransmit())
                return false;
            if (this.isOld() || this.isSign())
                return true;
            return false;
        }

        /**
         * Gives a quantity only when this form belongs to the current task; any other form, or no
         * task, gives 0.
         */
        public double tryGetProductQty() {
            Tools.ServerTask task = MainActivity.da.getActTask();
            if (task == null)
                return 0;
            if (task.orderno == this.orderno && task.taskno == this.taskno)
                return task.getProductQty();
            return 0;
        }

        public double tryGetTotalProductQty() {
            Tools.ServerTask task = MainActivity.da.getActTask();
            if (task == null)
                return 0;
            if (task.orderno == this.orderno && task.taskno == this.taskno)
                return task.getTotalProductQty();
            return 0;
        }

        /**
         * Returns true when every parameter in the string matches the stored value. The device
         * time fields and "debug" are ignored. A parameter counts as equal when both old and new
         * values are empty. Parameters stored here but missing from the string are not checked. In
         * debug mode the first change found is shown as a toast.
         */
        public boolean isSamePostString(String params) {
            int pos = params.indexOf("?");
            if (pos > 0)
                params = params.substring(pos + 1);
            String[] paramsp = params.split("\\&");
            for (String pair : paramsp) {
                if (pair.split("\\=").length >= 1) {
                    String name = pair.split("\\=")[0]; // No "encode" was set!
                    String nValue = "";
                    if (pair.split("\\=").length >= 2)
                        nValue = Tools.decodeURL(pair.split("\\=")[1]);

                    if (name.equals("deviceSitearrival") || name.equals("deviceDischend")
                            || name.equals("deviceDischstart") || name.equals("debug")) {
                        // Ignore this elements
                    } else {
                        // getResStr drops any ":" suffix, so "weight:kg" is compared against the
                        // stored "weight".
                        String oValue = this.getResStr(name);
                        if (Tools.isValueEmpty(oValue) && Tools.isValueEmpty(nValue)) {

                        } else if (oValue != null && oValue.equals(nValue)) {

                        } else {
                            if (MainActivity.da.debugMode)
                                Tools.showToast(name + " changed from " + oValue +
                                        " -> " + nValue);
                            return false;
                        }
                    }
                }
            }
            return true;
        }

        public void clearPostPara() {
            postparams.clearList();
        }

        /**
         * Replaces all post parameters, though not those in extra, from a query string. "+"
         * becomes a space before values are URI-decoded; names are not decoded. Only the text
         * between the first and second "=" is used as value, so "a=b=c" stores "b". Names starting
         * with "extra_" go to extra.
         */
        public void setPostString(String params) {
            clearPostPara();
            params = params.replace("+", " ");
            String[] paramsp = params.split("\\&");
            for (String pair : paramsp) {
                if (pair.split("\\=").length >= 1) {
                    String name = pair.split("\\=")[0]; // No "encode" was set!

                    String value = "";
                    if (pair.split("\\=").length >= 2)
                        value = Uri.decode(pair.split("\\=")[1]);
                    if ((name.startsWith("extra_"))) {
                        extra.setRes(name, value);
                    } else
                        postparams.setRes(name, value);
                }
            }
            hasChanged = true;
        }

        /**
         * Builds a URL on a fixed local address with unencoded values, as used by callers that
         * parse it again.
         */
        public String getPostURLString() {
            return "http://127.0.0.1/?" + getPostString();
        }

        public String getPostURLStringEncoded() {
            return getPostURLStringEncoded("http://127.0.0.1/?");
        }

        public String getPostStringEncoded() {
            return getPostURLStringEncoded("");
        }

        /**
         * Joins the post parameters with URL-encoded names and values behind the given prefix. The
         * signature entries are left out. The order follows the HashMap, so it is not stable
         * between runs.
         */
        public String getPostURLStringEncoded(String urlp) {
            String res = "" + urlp;
            boolean firstPair = true;
            for (Resource param : this.postparams.getValues()) {
                if (!firstPair)
                    res += "&";
                if (param.id.equals("SIGNATURE") || param.id.equals("SIGNATURENAME"))
                    continue;
                res += Tools.encodeURL(param.id) + "=" + Tools.encodeURL(param.data);
                firstPair = false;
            }
            return res;
        }

        /**
         * Same join as the encoded variant, but the raw values are used.
         */
        public String getPostString() {
            String res = "";

            for (Resource param : this.postparams.getValues()) {
                if (res.length() > 0)
                    res += "&";
                if (param.id.equals("SIGNATURE") || param.id.equals("SIGNATURENAME"))
                    continue;
                res += param.id + "=" + param.data;
            }
            return res;
        }

        /**
         * Puts the pump ticket list as a JavaScript array and the signer name into reslist, so
         * templates can show them.
         */
        public void refreshResList() {
            String conList = "";
            if (concs != null)
                conList = concs.getJavascriptArray();

            this.reslist.setRes("deviceConcTickes", conList);
            this.reslist.setRes("deviceSigName", this.sigName);
        }

        /**
         * Builds the POSTFORM message: the encoded form values as Base64, and, only for a locally
         * drawn signature, the compressed PNG from "deltickets/<id>.png" and the compressed path
         * bytes. gpsInfo is passed as the path's message and gpsVersion as its format version. A
         * missing or unreadable PNG leaves an empty byte array.
         */
        public String getServerSetFormString(String vehno, String gpsInfo,
                                             int gpsVersion) {
            String dtid = this.id;

            File sigFile = Tools.getSimmaFile(dtid + ".png", "deltickets");
            byte[] sigImgByts = new byte[0];
            if (sigFile.exists()) {
                try {
                    sigImgByts = Tools.getBytesFromFile(sigFile);
                } catch (Exception e) {
                    Tools.handleException(e);
                }
            }
            String devFormValues = Tools.encodeB64(this.getPostURLStringEncoded());
            String sigImgBasePNG64Compr = "";
            String sigPathBase64Compr = "";
            if (this.isRealSign()) {
                sigImgBasePNG64Compr = Tools.getCompressedBase64(sigImgByts);
                sigPathBase64Compr = Tools
                        .getCompressedBase64(this.myPath
                                .getPathByts(vehno, dtid, gpsInfo, gpsVersion));
            }
            // A set signerType is flagged by adding 10: sigType 2 is sent as 12.
            int signerVal = 0;
            if (this.signerType != null)
                signerVal = sigType+10;
            else
                signerVal = sigType;
            return Tools.createMSG("POSTFORM", vehno, dtid, devFormValues, sigImgBasePNG64Compr,
                    sigPathBase64Compr, Tools.toString(signerVal), Tools.encodeB64(this.sigName));
        }

        /**
         * Looks up a post parameter by name, ignoring any ":" suffix. A missing name gives "",
         * except SIGNATURE, which gives a fixed Base64 string so templates always receive an image
         * value.
         */
        public String getResStr(String name) {
            String[] names = name.split("\\:");
            if (names.length >= 2) {
                name = names[0];
            }
            Resource ret = this.postparams.getRes(name);
            if (ret == null) {
                if (name.equalsIgnoreCase("SIGNATURE")) {
                    return "R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7";
                }
                return "";
            }
            return ret.data;
        }

        /**
         * Stores the Base64 signature under both "SIGNATURE" and "signature" so either spelling in
         * a template is filled; storing it makes isRealSign true.
         */
        public void setSigPath(Formulars.MyPath myPath, String sig64) {
            this.reslist.setRes("SIGNATURE", sig64);
            this.reslist.setRes("SIGNATURE".toLowerCase(), sig64);
            this.myPath = myPath;
            hasChanged = true;
        }

        @Override
        public int compareTo(Object other) {

            if (other == null)
                return 0;
            try {
                Form f = (Form) other;
                int p1 = f.getOrderPriority();
                int p2 = getOrderPriority();
                if (p1 != p2) {
                    if (p2 > p1)
                        return -1;
                    else
                        return 1;
                }
                if (this.recDate > f.recDate)
                    return -1;
                else if (this.recDate < f.recDate)
                    return 1;

            } catch (Exception e) {
                Tools.handleException(e);
            }
            return 0;
        }

        /**
         * Priorities: permanent 200, active 150, unsigned 100, signed but not yet on the server
         * 90, signed and stored but still lacking a sufficient receiver signature 95, all others
         * 50.
         */
        public int getOrderPriority() {
            return this.permanet ? 200 : this.active ? 150 : !this.isSign() ? 100 : !this.transmitted ? 90 : (
                    !this.isReceiverSigned() && !this.isDriverSignEnough()) ? 95 : 50;
        }

        /**
         * An unsigned form is never receiver-signed. Otherwise the explicit server flag decides
         * first, then signerType, and when neither is set any sigType except 6 counts as a
         * receiver signature.
         */
        public boolean isReceiverSigned() {
            if (!isSign())
                return false;
            if (isReceiverSign != null)
                return this.isReceiverSign;
            if (signerType != null)
                return this.signerType.isReceiverSigned();
            return (sigType != 6);
        }

        /**
         * Only a form still waiting for transmit gets an icon and text; otherwise icon 0 and an
         * empty tooltip are returned.
         */
        public SignStatus getStatusIcon() {
            int iconID = 0;
            String str = "";
            if (!transmitted) {
                iconID = R.drawable.ic_swap_horiz_orange_24dp;
                str = MainActivity.mainActivity.getString(R.string.waitingfortransmit);
            }
            return new SignStatus(str,
                    iconID);
        }

        /**
         * Print tickets never need a receiver signature; for other types only None and Driver
         * signature modes are not enough.
         */
        public boolean isDriverSignEnough() {
            if (eTicketType == Constant.ETicketType.Print)
                return true;
            switch (this.eTicketSig) //Only driverSign or NONE is non enough, all other signer (Empfänger) is sufficient
            {
                case None:
                case Driver:
                    return false;
                default:
                    return true;
            }
        }

        /**
         * Chooses the list icon. Null sig and ticket types are first set to Driver and Print on
         * the form itself. A cancelled form whose type is shown as cancelled wins. Home and link
         * icons are used for visu and webview. For other forms, a server version of 0 or below, or
         * 3.6 and above, selects icons by signing mode and signature state; older servers get the
         * plain signed, transmitted and receiver icons.
         */
        public int getSignIcon() {

            int result = 0;
            if (eTicketSig == null)
                eTicketSig = Constant.ETicketSig.Driver;
            if (eTicketType == null)
                eTicketType = Constant.ETicketType.Print;
            if (Cancelled && CancelType.showAsCancelled()) {
                return R.drawable.baseline_do_disturb_white_24dp;
            }
            switch (getTicketType()) {


                case visu:
                    return R.drawable.ic_home_white_24dp;
                case webview:
                    return R.drawable.baseline_link_white_24dp;
                default:

                    // A server version of 0 or below is treated like a current server.
                    if (MainActivity.da.serverVersion <= 0 || MainActivity.da.serverVersion >= 3.6) {
                        if (eTicketSig == Constant.ETicketSig.Online) {
                            if (!isSign())
                                result = R.drawable.ic_language_red_24dp;
                            else
                                result = R.drawable.ic_language_green_24dp;
                            break;
                        } else if (eTicketType == Constant.ETicketType.None || eTicketType == Constant.ETicketType.Print) {
                            if (isSign())
                                result = R.drawable.baseline_paper_green_24dp;
                            else
                                result = R.drawable.baseline_paper_white_24dp;

                        } else if (!isSign())
                            result = R.drawable.baseline_phonesign_red_24dp;
                        else if (!isReceiverSigned())
                            result = R.drawable.baseline_phonesign_redgreen_24dp;
                        else
                            result = R.drawable.baseline_phonesign_green_24dp;
                    } else {
                        if (!isSign())
                            result = R.drawable.ic_clear_red_24dp;
                        else if (!transmitted)
                            result = R.drawable.ic_swap_horiz_orange_24dp;
                        else if ((isReceiverSigned()))
                            result = R.drawable.ic_done_green_24dp;
                        else
                            result = R.drawable.ic_done_white_24dp;
                    }
            }

            return result;
        }

    }

    /**
     * The whole persisted state: all forms plus the shared resources used by replaceString. It is
     * written and read as one object.
     */
    public static class FormData implements Serializable {
        private static final long serialVersionUID = 6355704344085300187L;
        public String hash = "";
        public ArrayList<Form> forms = new ArrayList<Form>();
        public ResourceList res = new ResourceList();
    }

    public static class Resource implements Serializable {
        private static final long serialVersionUID = -6190946822658107559L;
        public String id = "";
        public String data = "";

        public Resource(String id, String data) {
            this.id = id;
            this.data = data;
        }

    }

    /**
     * Named string values keyed by Resource id; setting an existing id replaces it.
     */
    public static class ResourceList implements Serializable {

        Map<String, Resource> map = new HashMap<String, Resource>();

        /**
         * Returns null for an unknown id, unlike getStr, which returns "".
         */
        public Resource getRes(String id) {

            if (map.containsKey(id))
                return map.get(id);
            else
                return null;
        }

        public void setRes(String id, String value) {
            map.put(id, new Resource(id, value));
        }

        public void clearList() {
            map.clear();
        }

        /**
         * Returns the map's live value view, so the order is unspecified and changes to the list
         * show through it.
         */
        public Collection<Resource> getValues() {
            return map.values();
        }

        public String getStr(String id) {
            if (!map.containsKey(id)) {
                return "";
            } else {
                return map.get(id).data;
            }
        }

        public void setRes(Resource newRes) {
            map.put(newRes.id, newRes);
        }

        public void removeRes(String id) {
            map.remove(id);
        }

    }

    /**
     * Owns FormData and applies server form and resource messages to it, notifies listeners, sorts
     * forms, prunes forms and their files, and fills templates. resDefault holds device values
     * that apply to the current task only.
     */
    public static class FormManager {

        public Map<String, Resource> resDefault = new HashMap<String, Resource>();
        /**
         * The task that resDefault currently belongs to; when the active task changes,
         * setDefaultRes clears the old values.
         */
        private long actOrderno = 0;
        private int actTaskno = 0;

        /**
         * Called, when there are new forms available, or the forms has been
         * changed (signed for transmit)
         */
        public interface onFormChangedListener {
            public void onAvailableChecked();
        }

        /**
         * Called, when a specific form is changed or created
         */
        public interface onFormUpdateListener {
            public void onFormUpdate(Form f, boolean newForm, boolean delete);
        }

        onFormChangedListener onFormChanged = null;
        onFormUpdateListener onFormUpdate = null;

        public void setOnFormChanged(onFormChangedListener l) {
            onFormChanged = l;
        }

        public void setOnFormUpdateListener(onFormUpdateListener l) {
            onFormUpdate = l;
        }

        /**
         * Re-sorts before notifying, so a listener always sees the current order.
         */
        public void onFormChanged() {
            sortForms();
            if (onFormChanged != null)
                onFormChanged.onAvailableChecked();
        }

        public void onFormUpdate(Form f, boolean newForm, boolean delete) {
            if (onFormUpdate != null)
                onFormUpdate.onFormUpdate(f, newForm, delete);
        }

        /**
         * Set by getForm to the last form it found and reset by deleteForm.
         */
        private Form bufForm = null;
        public FormData data = new FormData();

        /**
         * Writes the whole FormData to "forms.dat", replacing the file, under the shared lock.
         * Returns false if writing fails; the file may then be partly written.
         */
        public boolean saveData() {
            MainActivity.da.l.lock();
            try {
                boolean res = false;
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(Tools.getSimmaFile("forms.dat"), false);
                    ObjectOutputStream oos = new ObjectOutputStream(fos);
                    oos.writeObject(data);
                    res = true;
                    oos.close();
                }catch (Exception e) {
                    e.printStackTrace();
                }finally {
                    if (fos != null)
                        try {
                            fos.flush();
                            fos.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                }
                return res;
            } finally {
                MainActivity.da.l.unlock();
            }
        }

        /**
         * Reads FormData from "forms.dat", repairs each form with setOk, then sorts. Any failure,
         * including a missing file, leaves an empty FormData and returns false. Unlike saveData,
         * this does not take the shared lock.
         */
        public boolean loadData() {
            InputStream fis = null;
            try {
                fis = new FileInputStream(Tools.getSimmaFile("forms.dat"));
                ObjectInputStream ois = new ObjectInputStream(fis);
                FormData fd = (FormData) ois.readObject();

                if (fd == null)
                    this.data = new FormData();
                else
                    this.data = fd;

                for (Form f : this.data.forms) {
                    f.setOk();
                }

                sortForms();

                return true;
            } catch (Exception e) {

            } finally {
                if (fis != null)
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
            this.data = new FormData();
            return false;
        }

        /**
         * Joins form ids with ";", e.g. "A;B". A single form with an empty id leaves only ";",
         * which the length check turns into "".
         */
        public String getCurFormIds() {
            String ret = "";
            for (Form f : this.data.forms) {
                ret += f.id + ";";
            }
            if (ret.length() < 2)
                return "";
            return ret.substring(0, ret.length() - 1);
        }

        /**
         * Same join as getCurFormIds, using each form's hash; callers can pair the two lists by
         * position.
         */
        public String getCurFormHashs() {
            String ret = "";
            for (Form f : this.data.forms) {
                ret += f.hash + ";";
            }
            if (ret.length() < 2)
                return "";
            return ret.substring(0, ret.length() - 1);
        }

        /**
         * When a task with positive order and task numbers is active, forms of that task become
         * active. Previously active forms lose the flag, but get it back if no form matches the
         * task. The list is then sorted by Form.compareTo.
         */
        public void sortForms() {
            Tools.ServerTask task = MainActivity.da.getActTask();
            if (task != null && task.taskno > 0 && task.orderno > 0) {
                boolean foundActForm = false;
                ArrayList<Form> clear = new ArrayList<Form>();
                for (Form f : MainActivity.da.fm.data.forms) {
                    if (f.active) {
                        clear.add(f);
                        f.active = false;
                    }
                    if (f.orderno == task.orderno && f.taskno == task.taskno) {
                        f.active = true;
                        foundActForm = true;
                    }
                }
                if (!foundActForm)
                    for (Form f : clear)
                        f.active = true;// Set all Forms to a active ticket, if there is no concrete match
            }

            Collections.sort(this.data.forms, new Comparator<Form>() {
                @Override
                public int compare(Form o1, Form o2) {

                    return o1.compareTo(o2);
                }
            });

        }

        /**
         * Removes every form with this id, telling the update listener before each removal; i--
         * keeps the next element from being skipped. Files whose name before the first dot equals
         * the id are deleted afterwards.
         */
        public void deleteForm(String formID) {
            bufForm = null;
            for (int i = 0; i < this.data.forms.size(); i++) {
                if (data.forms.get(i).id.equals(formID)) {
                    this.onFormUpdate(data.forms.get(i), false, true);
                    data.forms.remove(i);
                    i--;
                }
            }
            deleteFormFile(formID);
        }

        public boolean isOpenFormular() {
            for (int i = 0; i < this.data.forms.size(); i++) {
                if (!this.data.forms.get(i).isSign()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Matches on the name before the first dot, so "DT12.png" and "DT12.pdf" both go for id
         * "DT12". The comparison is case-sensitive.
         */
        public void deleteFormFile(String formID) {
            String path = Tools.getStorageRoot().toString() + "/Simma/"
                    + "deltickets";

            File dir = new File(path);
            File[] files = dir.listFiles();
            String myFormID;
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    String[] sfiles = files[i].getName().split("\\.");
                    myFormID = (sfiles.length >= 1) ? sfiles[0] : "";
                    if (myFormID.equals(formID)) {
                        files[i].delete();
                    }
                }
            }

        }

        /**
         * Walks from the end of the sorted list, where low-priority and older forms lie, and
         * queues deletable forms until at most 100 would remain. Non-deletable forms are passed
         * over. With 105 forms, five deletable ones from the end are removed. Afterwards, every
         * file whose base name matches no remaining form is deleted.
         */
        public void deleteOldTickets() {
            ArrayList<Form> removeForms = new ArrayList<Form>();
            for (int i = this.data.forms.size() - 1; i >= 0; i--) {
                if (this.data.forms.size() - removeForms.size() > 100) {
                    if (this.data.forms.get(i).allowDeletion())
                        removeForms.add(this.data.forms.get(i));
                } else
                    break;
            }
            this.data.forms.removeAll(removeForms);

            // Delete old forms
            String path = Tools.getStorageRoot().toString() + "/Simma/"
                    + "deltickets";

            File dir = new File(path);
            File[] files = dir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    String[] sfiles = files[i].getName().split("\\.");
                    String fname = (sfiles.length >= 1) ? sfiles[0] : "";
                    if (this.getForm(fname) == null)
                        files[i].delete();

                }
            }
        }

        public boolean hasOnePumpList() {
            for (Form f : this.data.forms) {
                if (f.getTicketType() == TicketType.pumpticket) {
                    if (f.concs != null)
                        return true;
                }
            }
            return false;
        }

        /**
         * First returns a pump form of the current task, or the first pump form if no task is
         * active. Otherwise, among pump forms with entries, the earliest unsigned one in list
         * order wins, or else the last signed one. Failing that, any pump form with a list is
         * returned, even an empty one. Returns null when there is no pump form.
         */
        public Form getDefaultPumpForm() {
            Form fPo = null;
            Tools.ServerTask task = MainActivity.da.getActTask();

            for (int iOuter = 0; iOuter < this.data.forms.size(); iOuter++) {
                Form f = this.data.forms.get(iOuter);
                if (f.getTicketType() == TicketType.pumpticket
                        && (task == null || (f.orderno == task.orderno && f.taskno == task.taskno))) {
                    // Prefer actual Task
                    return f;
                }
            }
            for (int i = 0; i < this.data.forms.size(); i++) {
                int inner = this.data.forms.size() - 1 - i;
                Form f = this.data.forms.get(inner);
                if (f.getTicketType() == TicketType.pumpticket) {
                    if (f.concs != null && f.concs.getSize() > 0) {
                        if (!f.isSign() || fPo == null) // Prefer non-signed ticket with content
                            fPo = f;
                    }
                }
            }
            if (fPo != null)
                return fPo;
            for (Form f : this.data.forms) {
                if (f.getTicketType() == TicketType.pumpticket) {
                    if (f.concs != null) { // but return a empty List
                        return f;
                    }
                }
            }
            return fPo;
        }

        /**
         * Reads the value from the first form of the given order and task only; returns null when
         * no form matches.
         */
        public Resource getDefaultRes(String id, long orderId, int taskId) {
            ArrayList<Form> forms = getForms(orderId, taskId);

            if (forms == null || forms.size() == 0)
                return null;
            Form f = forms.get(0);

            return f.reslist.getRes(id);

        }

        public void resetDefaultRes(String id, long orderId, int taskId) {
            ArrayList<Form> forms = getForms(orderId, taskId);

            if (forms == null || forms.size() == 0)
                return;
            for (Form f : forms)
                f.reslist.removeRes(id);
        }

        /**
         * Writes the current "HH:mm" into the matching forms. Without force, it returns true at
         * the first form that already has the value, so forms before it are filled and later ones
         * are left alone: with A lacking and B having it, A is set and true is returned. With
         * force, all forms are set and the result tells whether any had the value.
         */
        public boolean setDefaultTimeRes(String id, boolean force, long orderId, int taskId) {
            String timeStr = new SimpleDateFormat("HH:mm", Constant.LOCALE_INVARIANT)
                    .format(Tools.MyDate.now());

            ArrayList<Form> forms = getForms(orderId, taskId);
            if (forms == null || forms.size() == 0)
                return false;
            boolean success = false;
            for (Form f : forms) {
                success |= f.reslist.getRes(id) != null;
                if (success && !force)
                    return true;
                else
                    f.reslist.setRes(id, timeStr);
            }
            return success;
        }

        /**
         * Values are kept only for the current task; the map is cleared when the task changes, and
         * the new value is added after that.
         */
        public void setDefaultRes(Resource res) {
            Tools.ServerTask task = MainActivity.da.getActTask();

            if (task != null) {
                if (task.orderno != actOrderno || task.taskno != actTaskno) {
                    actOrderno = task.orderno;
                    actTaskno = task.taskno;
                    resDefault.clear();
                }
            }
            resDefault.put(res.id, res);
        }

        /**
         * Refreshes water, pump quantity and, when the value is above -300, the air temperature as
         * default values for the current task.
         */
        public void refreshDefaultRes() {
            this.setDefaultRes(new Resource("deviceWater",
                    Tools.toString((int) MainActivity.da.water.getCalcConc())));
            this.setDefaultRes(new Resource("devicePumpQty",
                    Tools.formatDoubleDec(MainActivity.da.pumpm3, 2)));
            double airTemp = MainActivity.da.mDatTotal.airTemp;
            if (airTemp > -300) {
                Resource res = new Resource("deviceairTemperatureCurrent",
                        Tools.formatDoubleDec(airTemp, 1));
                MainActivity.da.fm.setDefaultRes(res);
            }
        }

        public void refreshRes() {
            Resource res = new Resource("deviceDateTime", Tools.MyDate.now().toStringCF());
            MainActivity.da.fm.setResource(res);
            // The printer width minus 15, as text: a width of 80 gives "65".
            Resource widthRes = new Resource("devicePrintWidth",
                    MainActivity.da.mainSettings.gprof.getPrinterWidth() - 15 + "");
            MainActivity.da.fm.setResource(widthRes);
        }

        /**
         * Fills "__name__" placeholders in this order: post parameters, the form's reslist,
         * current-task defaults (only if the form belongs to the active task) and then global
         * resources. Each replace consumes the placeholder, so earlier sources win. Any
         * placeholder left over is then filled by getResStr, URI-decoded except for SIGNATURE, and
         * when that is empty by reslist; unknown names become "".
         */
        public String replaceString(String html, Form f) {
            int i, di;
            String pname, def;
            Resource para;
            boolean defaultpara = false;
            for (Resource p : f.postparams.getValues()) {
                html = html.replace("__" + p.id + "__", p.data);
            }
            // The pump list and signer name are refreshed before reslist is applied, so they are
            // current in the output.
            f.refreshResList();

            for (Resource p : f.reslist.getValues()) {
                html = html.replace("__" + p.id + "__", p.data);
            }

            Tools.ServerTask task = MainActivity.da.getActTask();
            if (task != null && f.orderno == task.orderno && f.taskno == task.taskno) {
                refreshDefaultRes(); // Set default ress

                for (String key : resDefault.keySet()) {
                    Resource p = resDefault.get(key);
                    html = html.replace("__" + p.id + "__", p.data);
                }
                defaultpara = true;
            }

            // refreshRes puts the current time and print width into the global resources before
            // they are applied.
            refreshRes();
            for (Resource p : this.data.res.getValues()) {
                html = html.replace("__" + p.id + "__", p.data);
            }

            i = 0;
            do {
                i = html.indexOf("__", i);
                di = html.indexOf("__", i + 2);
                // The search stops when no complete "__...__" pair remains.
                if (i < 0 || di < 0 || i > di) {
                    break;
                }
                pname = html.substring(i + 2, di);
                def = Uri.decode(f.getResStr(pname));
                if (pname.equalsIgnoreCase("SIGNATURE")) {
                    def = f.getResStr(pname);

                }
                if (def.equals("") && defaultpara) {
                    para = f.reslist.getRes(pname);
                    if (para != null && para.data != null)
                        def = para.data;
                }
                int len = html.length();
                html = html.replace("__" + pname + "__", def);
                // Moves the search position back by the amount the text shrank: "Hi __n__!" with n
                // = "Bob" has i=3 and di=6, the length goes from 9 to 7, so the search resumes at
                // index 4.
                i = di - (len - html.length());
            } while (i > 0);
            return html;
        }

        /**
         * Applies a resource message: element 0 is the Base64 id and element 1 the Base64 data. An
         * existing global resource with that id is updated in place. Data for ids starting with
         * "img_" is kept Base64-encoded, so templates can embed it directly.
         */
        public void setRes(String[] strAry) {
            Resource res = this.getRes(Tools.decodeB64b(strAry[0]));
            if (res == null) {
                res = new Resource("", "");
            }
            for (int i = 0; i < strAry.length; i++) {

                String s = strAry[i];
                switch (i) {
                    case 0: // id
                        res.id = Tools.decodeB64b(s);
                        break;
                    case 1: // data
                        if (res.id != null && res.id.startsWith("img_"))
                            res.data = s;
                        else {
                            res.data = Tools.decodeB64b(s);
                        }
                        break;
                    default:
                        break;

                }
            }
            this.setResource(res);
        }

        /**
         * Applies one form message: "clear" drops all forms. An existing id with no more fields
         * deletes that form. Otherwise the fields are read into a new or existing form. A new form
         * is stamped with the current time, marked as transmitted and added through setForm(Form),
         * which notifies the listeners. For an existing form the change listeners are called here.
         */
        public void setForm(String[] str) {
            if (str[0].equals("clear")) { // delete all Forms
                this.data = new FormData();
                onFormChanged();
                return;
            }
            Form form = this.getForm(str[0]);
            boolean newForm = false;
            if (form == null) {
                form = new Form();
                form.recDate = System.currentTimeMillis();
                form.transmitted = true;
                newForm = true;
            } else {
                if (str.length < 2) {
                    this.deleteForm(form.id);
                    return;
                }
            }

            form.readFormMessage(str);

            if (!newForm) {
                this.onFormChanged();
                this.onFormUpdate(form, newForm, false);
            }

            this.setForm(form);
        }

        /**
         * Empties all forms and resources and saves the empty state at once, so the cleared state
         * persists.
         */
        public void clear() {
            this.data = new FormData();
            this.saveData();
            this.onFormChanged();
        }

        /**
         * Ignores a form whose id is already present, so duplicates are never added.
         */
        public void setForm(Form form) {
            if (this.getForm(form.id) == null) {

                this.data.forms.add(form);
                this.onFormUpdate(form, true, false);
                this.onFormChanged();
            }
        }

        public void setResource(Resource r) {

            this.data.res.setRes(r);
        }

        public String getPrintHTML(String id) {
            Form f = this.getForm(id);
            if (f == null) {
                return "";
            }
            return this.replaceString(f.htmlCodePrint, f);
        }

        public String getViewHTML(String id) {
            Form f = this.getForm(id);
            if (f == null) {
                return "";
            }
            return this.replaceString(f.htmlCodeView, f);
        }

        /**
         * Returns the first form with this id, or null; finding one also sets bufForm.
         */
        public Form getForm(String fid) {
            for (Form f : this.data.forms) {
                if (f.id.equals(fid)) {
                    bufForm = f;
                    return f;
                }
            }
            return null;
        }

        /**
         * Collects every form whose order and task numbers both match; the list may be empty but
         * is never null.
         */
        public ArrayList<Form> getForms(long orderId, int TaskId) {
            ArrayList<Form> forms = new ArrayList<Form>();
            for (Form f : this.data.forms) {
                if (f.orderno == orderId && f.taskno == TaskId) {
                    forms.add(f);
                }
            }
            return forms;
        }

        /**
         * Scans the global resources for a matching id, returning null when none matches.
         */
        public Resource getRes(String resid) {
            for (Resource p : this.data.res.getValues()) {
                if (p.id.equals(resid))
                    return p;

            }
            return null;
        }
    }
}
