/*
 * Gathers sensor and machine readings into fixed-width time slots and sends them to a server in
 * batches. sendJSON holds a "data" array whose index is (now − StartDate) / Interval milliseconds.
 * handleIOData stores the latest rounded voltages and bar values and adds up water;
 * handleMasterData adds up drum discharge and mix. checkEvent sends once sendInterval has passed
 * since LastSent and fewer than 20 messages are queued. sendToServer sends either the full array
 * or only its length when no slot shows activity, then starts a new buffer that continues where
 * the old one ended. handleServerMsg sets the parameters, and the public entry points run between
 * MainActivity.da.l.lock() and unlock().
 */
package com.selnerix.statusandroid;

import com.selnerix.ioio.IoioLooper2;
import com.selnerix.ioio.PinMapping;
import com.selnerix.statusandroid.Tools.MyDate;
import com.selnerix.utils.MasterData;

import org.json.JSONArray;
import org.json.JSONObject;

public class RealTimeData {

    /**
     * Short field names used inside each slot object; sendToServer tests several of them to decide
     * whether slot contents are sent.
     */
    private String KEY_CONSITENCY1 = "1";
    private String KEY_CONSITENCY2 = "2";
    private String KEY_CONSITENCY1_BAR_RAW = "1b";
    private String KEY_CONSITENCY1_BAR = "1c";
    private String KEY_CONSITENCY2_BAR_RAW = "2b";

    private String KEY_MIX = "m";
    private String KEY_DISCHARGE = "d";
    private String KEY_WATER = "w";

    private String KEY_PRESSURE_LAMELLAR = "L";
    private String KEY_PRESSURE_SLIDE = "S";
    private String KEY_PRESSURE_LAMELLAR_BAR = "Lb";
    private String KEY_PRESSURE_SLIDE_BAR = "Sb";

    public MyDate LastStartDate = new MyDate(0);
    /**
     * StartDate is the time of slot 0 in the current buffer. LastSent at epoch 0 makes the first
     * enabled checkEvent due at once.
     */
    public MyDate StartDate = new MyDate(0);
    public MyDate LastSent = new MyDate(0);

    /**
     * Null means no buffer exists yet; buildJson creates it lazily.
     */
    JSONObject sendJSON = null;

    /**
     * sendInterval is the milliseconds between sends; Interval below is the width of one slot in
     * milliseconds.
     */
    public int sendInterval = 0;
    public int Modus = 0;

    /**
     * Voltage a consistency reading must exceed for its slot to count as activity.
     */
    private double consTrigger = 0;
    private int Interval = 100;

    /**
     * With Interval 100 and sendInterval 5000, sending is enabled; disable() sets both to 0, and
     * so does a server value that cannot be parsed.
     */
    public boolean isEnalbed(){
        return (sendInterval >= 10) && (Interval > 10);
    }

    /**
     * vpars[1..4] are Modus, Interval, sendInterval and consTrigger; values that cannot be parsed
     * become 0, and fewer than five entries throw an exception that is handled below.
     */
    public void handleServerMsg(String[] vpars){
        MainActivity.da.l.lock();
        try{
            String id = vpars[0];
            // Slots collected with a changed interval go out first, labelled with the old one.
            if (isEnalbed() && sendJSON != null && Tools.tryIntParse(vpars[2],0) != Interval)
                sendToServer();
            Modus = Tools.tryIntParse(vpars[1],0);
            Interval = Tools.tryIntParse(vpars[2],0);
            sendInterval = Tools.tryIntParse(vpars[3],0);
            consTrigger = Tools.tryDoubleParse(vpars[4],0);

            // Resetting to epoch lets the checkEvent below treat the send interval as elapsed and
            // send at once if the queue allows.
            LastSent = new Tools.MyDate(0);
            checkEvent();
        } catch (Exception e){
            Tools.handleException(e);
        } finally {
            MainActivity.da.l.unlock();
        }
    }

    public void disable(){
        MainActivity.da.l.lock();
        try{
            Interval = sendInterval = 0;
            sendJSON = null;
        } catch (Exception e){
            Tools.handleException(e);
        } finally {
            MainActivity.da.l.unlock();
        }
    }

    /**
     * Voltage channels are written only when the pin is available and configured real, and the
     * last sample in a slot overwrites earlier ones. Water is added up instead.
     */
    public void handleIOData(IoioLooper2.IoOutData io){
        MainActivity.da.l.lock();
        try{
            if(!isEnalbed())
                return;

            Tools.MyDate now = Tools.MyDate.now();

            JSONObject job = getDataObject(now);

            if(job != null){
                PinMapping.PinOK p1 = io.oks.get(PinMapping.IODiFun.Consistency1);
                if(p1.available && p1.getConf().isReal()){
                    // Rounds to three decimals: 1.23456 becomes 1234.56, which rounds to 1235 and
                    // gives 1.235.
                    double v = Math.round(p1.voltate*1000)/1000.0;  //auf 3 Kommastellen
                    setValue(job, KEY_CONSITENCY1,v);
                    v = Tools.MathRound(MainActivity.da.getConsistency1Bar(),1);  //normale Auflösung auf 1 genau
                    setValue(job, KEY_CONSITENCY1_BAR,v);
                    v = Tools.MathRound(MainActivity.da.getConsistency1BarRaw(),1);  //roher Wert
                    setValue(job, KEY_CONSITENCY1_BAR_RAW,v);
                }

                PinMapping.PinOK p2 = io.oks.get(PinMapping.IODiFun.Consistency2);
                if(p2.available && p2.getConf().isReal()){
                    double v = Math.round(p2.voltate*1000)/1000.0;  //auf 3 Kommastellen
                    setValue(job, KEY_CONSITENCY2,v);
                }

                PinMapping.PinOK pl = io.oks.get(PinMapping.IODiFun.WaterPressureLamellar);
                if(pl.available && pl.getConf().isReal()){
                    double v = Math.round(pl.voltate*1000)/1000.0;  //auf 3 Kommastellen
                    setValue(job, KEY_PRESSURE_LAMELLAR,v);

                    v = Tools.MathRound(MainActivity.da.getWaterPressureLamellarBar(),1);
                    setValue(job, KEY_PRESSURE_LAMELLAR_BAR,v);
                }

                PinMapping.PinOK ps = io.oks.get(PinMapping.IODiFun.WaterPressureSlide);
                if(ps.available && ps.getConf().isReal()){
                    double v = Math.round(ps.voltate*1000)/1000.0;  //auf 3 Kommastellen
                    setValue(job, KEY_PRESSURE_SLIDE,v);

                    v = Tools.MathRound(MainActivity.da.getWaterPressureSlideBar(),1);
                    setValue(job, KEY_PRESSURE_SLIDE_BAR,v);
                }

                // Converted to liters and added through setIncrement, so a zero value leaves the
                // slot without a water key.
                double wm = MasterData.toLiter(io.oks.get(PinMapping.IODiFun.Watermeter).getTotalImp());
                setIncrement(job,KEY_WATER, wm);

                // getDataObject returns null once past the 5000-slot cap, so nothing is written
                // back then.
                setDataObject(now, job);
            }

            checkEvent();
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            MainActivity.da.l.unlock();
        }
    }

    /**
     * Only positive amounts are added, and no send check follows here.
     */
    public void handleMasterData(MasterData ma){
        MainActivity.da.l.lock();
        try{
            if(!isEnalbed())
                return;

            Tools.MyDate now = Tools.MyDate.now();

            JSONObject job = getDataObject(now);

            if(job != null){
                if( ma.drumDisch > 0 )setIncrement(job,KEY_DISCHARGE, ma.drumDisch);
                if( ma.drumMix > 0 )setIncrement(job,KEY_MIX, ma.drumMix);
            }
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            MainActivity.da.l.unlock();
        }
    }

    /**
     * Skipping zero keeps inactive slots free of the key, which keeps them from counting as
     * activity in sendToServer; adding 2.5 and then 1.0 gives 3.5.
     */
    private void setIncrement(JSONObject job, String key, double newValue)
    {
        if(newValue == 0) return;

        try{
            job.put(key,job.optDouble(key,0) + newValue);
        } catch (Exception e){
            Tools.handleException(e);
        }
    }

    private void setIncrement(JSONObject job, String key, int newValue)
    {
        if(newValue == 0) return;

        try{
            job.put(key,job.optInt(key,0) + newValue);
        } catch (Exception e){
            Tools.handleException(e);
        }
    }


    /**
     * A missing key counts as −MAX_VALUE here and as MAX_VALUE in setMin, so the first value is
     * stored unchanged.
     */
    private void setMax(JSONObject job, String key, double newValue)
    {
        try{
            job.put(key,Math.max(newValue,job.optDouble(key,-Double.MAX_VALUE)));
        } catch (Exception e){
            Tools.handleException(e);
        }
    }

    private void setValue(JSONObject job, String key, double newValue)
    {
        try{
            job.put(key, newValue);
        } catch (Exception e){
            Tools.handleException(e);
        }
    }

    private void setMin(JSONObject job, String key, double newValue)
    {
        try{
            job.put(key,Math.min(newValue,job.optDouble(key,Double.MAX_VALUE)));
        } catch (Exception e){
            Tools.handleException(e);
        }
    }

    public void checkEvent(){
        MainActivity.da.l.lock();
        try{
            if(!isEnalbed())
                return;

            boolean send = false;

            // With sendInterval 10000 and the last send at t, sending is due from t + 10000 ms,
            // but only while fewer than 20 messages are queued.
            send |= LastSent.addMilliseconds(sendInterval).beforeNow();
            send &= MainActivity.da.sMessages.out.totalSize() < 20;

            if(send){
                sendToServer();
            }
        } catch (Exception e) {
            Tools.handleException(e);
        } finally {
            MainActivity.da.l.unlock();
        }
    }

    /**
     * Sets StartDate only when it creates a new buffer, so slot 0 starts at the given time.
     */
    private void buildJson(MyDate now)
    {
        try {
            if(sendJSON == null) {
                StartDate = now;

                sendJSON = new JSONObject();
                JSONArray jarr = new JSONArray();
                sendJSON.put("data", jarr);
            }
        } catch (Exception e) {
            Tools.handleException(e);
        }
    }

    /**
     * Pads the array with empty objects up to the slot for now, for example 1250 ms after
     * StartDate with Interval 100 gives index 12 and 13 slots. A negative index becomes 0. Past
     * 5000 the array stops at 5001 slots and null is returned.
     */
    private JSONObject getDataObject(MyDate now){
        try {
            buildJson(now);

            int index = getJsonIndex(now);

            boolean filled = false;

            if(index < 0) index = 0;

            if(index > 5000){ //mehr nicht!!!
                index = 5000;
                filled = true;
            }

            JSONArray jarr = sendJSON.getJSONArray("data");

            while(index >= jarr.length())
            {// mit leeren Daten füllen
                jarr.put(new JSONObject());
            }

            sendJSON.put("data", jarr);

            if(filled)
                return null;

            return jarr.getJSONObject(index);
        } catch (Exception e) {
            Tools.handleException(e);
        }

        return null;
    }

    /**
     * Recomputes the index from the same time, so the object returned by getDataObject is put back
     * into its own slot.
     */
    private void setDataObject(MyDate now, JSONObject job){
        try {
            int index = getJsonIndex(now);
            JSONArray jarr = sendJSON.getJSONArray("data");

            jarr.put(index,job);

            sendJSON.put("data", jarr);

        } catch (Exception e) {
            Tools.handleException(e);
        }
    }

    /**
     * Integer division: 1299 ms with Interval 100 gives 12.
     */
    private int getJsonIndex(MyDate d) {

        long StartTime = StartDate.getTime();
        long AktTime = d.getTime();
        long msDiff = AktTime - StartTime;

        return (int) (msDiff / Interval);
    }

    /**
     * Padding the array up to now first makes its length cover the whole time sent. A slot counts
     * as activity when a consistency value is above consTrigger or it has a discharge, mix or
     * water key.
     */
    private void sendToServer(){
        try {
            MyDate now = MyDate.now();

            JSONObject finishedObject = getDataObject(now);

            JSONArray jarr = sendJSON.getJSONArray("data");

            boolean send = false;

            for(int i=0;i<jarr.length();i++){
                JSONObject slot = null;
                try{
                    slot = (JSONObject) jarr.get(i);
                } catch (Exception e){
                    Tools.handleException(e);
                }

                if(slot != null){
                    send |= slot.has(KEY_CONSITENCY1) && slot.getDouble(KEY_CONSITENCY1) > consTrigger;
                    send |= slot.has(KEY_CONSITENCY2) && slot.getDouble(KEY_CONSITENCY2) > consTrigger;

                    send |= slot.has(KEY_DISCHARGE);
                    send |= slot.has(KEY_MIX);
                    send |= slot.has(KEY_WATER);
                }
            }
            // Without activity, only the slot count goes out, in "datalength", with an empty
            // "data" array.
            if(!send)
            {
                sendJSON.put("datalength",jarr.length());
                sendJSON.put("data", new JSONArray());
            }



            MainActivity.da.sMessages.sendRealTimeMessage(StartDate, Interval, sendJSON.toString());
            LastSent = now;
            sendJSON = null;
            // A null slot means the 5000 cap was hit, so the new buffer starts at now. Otherwise
            // it continues without a gap: StartDate t, Interval 100 and 30 slots give t + 3000.
            if(finishedObject == null){
                buildJson(new Tools.MyDate(MyDate.now().getTime()));
            } else {
                buildJson(new Tools.MyDate(StartDate.getTime()+(jarr.length()*Interval)));
            }
        } catch (Exception e) {
            Tools.handleException(e);
        }
    }
}
