package com.selnerix.utils;

import com.selnerix.statusandroid.Tools;

/**
 * Klasse um Bewegungen mit dem Motion sensor messen zu k√∂nnen.
 * Es muss ein SensorEventHandler erstellt werden, 
 * in dem addValues aufgerufen wird, um die Messgroesse mit Daten zu fuellen.
 * Ebenso kann im OnMotionChangeListener behandelt werden, ob Bewegung erkannt wurde.
 *
 */
public class MotionChecker
{
	public static String TAG = "MotionChecker";
	private float[] gravity = {0,0,0};
	private float ALPHA = 0.1f; //>0<1; je groesser, desto traeger die Schwerkraftschaetzung
	public float[] min = {1000,1000,1000};
	public float[] max = {-1000,-1000,-1000};
	public float maxSqr = -111;
	private boolean lastMoto = true;
	public float lastSqr = 0;
	private long lastMotoDate = 0;
	private long lastMotoLength = 1000*30; //30 sec
	OnMotionChangeListener motionListener = null;
	
	public long getLastMotoDate(){ return lastMotoDate; }
	public Tools.MyDate getLastMoto(){ return new Tools.MyDate(lastMotoDate); }
	public long getTimeSinceLastMoto_ms(){ return System.currentTimeMillis()-lastMotoDate; }
	/** Wert derz Sensorsummenmessung, wo die Grenze ist, ab wo Bewegung gemessen wird.*/
	public float treshhold = 0.01f;
	
	/**Gibt zurueck, inwieweit die letzte Sesnsormessung in Prozent der Trehshhold war.
	 *  (> 100 bedeutet Bewegung)
	 * @return
	 */
	public float getPercentToTresh(){
		// This is a plain ratio. With treshhold 0.01 and lastSqr 0.02 it returns 2.
		return lastSqr/treshhold;
	}
	
	/**
	 * Ist News-Motion (Zeit kommt von lastMotoDate)
	 * @return wenn bewegung erkannt wurde
	 */
	public boolean isMotion(){
		// Motion counts as ongoing for lastMotoLength ms after the last sample above treshhold, so
		// one spike keeps it true for 30 s by default.
		return (lastMotoDate+lastMotoLength > System.currentTimeMillis());
	}
	
	private void setMotion(boolean isM, float sqr){
		// The timestamp is set before isMotion() is read, so a detection switches to motion on the
		// same sample. A quiet sample only ends motion once the window has run out, and that is
		// only noticed on the next call.
		if(isM) lastMotoDate = System.currentTimeMillis();
		boolean isMotionNow = this.isMotion();
		// The listener fires only on transitions. lastMoto starts true, so the first quiet sample
		// reports false, because lastMotoDate 0 lies long in the past.
		if(isMotionNow != lastMoto) onMotionChange(isMotionNow, sqr);
		lastMoto = isMotionNow;
	}
	
	/**Erzwingt eine Bewegungsmeldung mit dem letzten Messwert*/
	public void forceMotion(){
		setMotion(true, lastSqr);
	}
	
	private float[] highPass(float x, float y, float z) {
	    float[] filteredValues = {0,0,0};

	    // Low-pass gravity estimate with 90 % weight on the new sample. With gravity 0 and x = 10
	    // it becomes 9, and the filtered value is 1.
	    gravity[0] = ALPHA * gravity[0] + (1 - ALPHA) * x;
	    gravity[1] = ALPHA * gravity[1] + (1 - ALPHA) * y;
	    gravity[2] = ALPHA * gravity[2] + (1 - ALPHA) * z;

	    filteredValues[0] = x - gravity[0];
	    filteredValues[1] = y - gravity[1];
	    filteredValues[2] = z - gravity[2];

	    return filteredValues;
	 }
	
	
	
	/**
	 * L√§nge einer Bewegungsmeldung in sec (Mindest: 10sec)
	 * @param sec Mindest: 10
	 */
	public void setMotionLength_s(int sec){
		if(sec < 10) sec = 10;
		// 10 s minimum gives 10000 ms.
		lastMotoLength = sec*1000;
	}
	
	/**
	 * Reset aller relevanten Messdaten (zum neu vergleichen, z.b. nach Kalibrieren)
	 */
	public void resetMinMax(){
		this.min = new float[] {1000,1000,1000};
		this.max = new float[] {-1000,-1000,-1000};
		maxSqr = -111;
	}
	
	float[][] valbuffer = new float[10][] ; 
	long[] timestamps = new long[valbuffer.length];
	int[] maxind = new int[3];
	
	/**
	 * Wie addValues, allerdings wird ein 10er Buffer bef√ºllt und nach 
	 * 10 Namesungen wird der MW aus 8 Gemessenen gerechnet (MW der "normalen" Messungen)
	 * @param valuesIN
	 */
	int index = 0;
	public void addValuesBufferd(float[] valuesIN){
		timestamps[index] = System.currentTimeMillis();
		// Cloned so that a sensor array reused by the caller cannot change buffered samples.
		valbuffer[index++] = valuesIN.clone();
		if(index == valbuffer.length){
			index = 0;
			float[] mw = new float[3];
			for(int i=0;i<valbuffer.length;i++){
				mw[0]+=valbuffer[i][0];
				mw[1]+=valbuffer[i][1];
				mw[2]+=valbuffer[i][2];
			}
			mw[0]/=valbuffer.length;
			mw[1]/=valbuffer.length;
			mw[2]/=valbuffer.length;
			
			float[] dist = new float[valbuffer.length];
			// Holds the indices of the two samples farthest from the mean, sorted by falling
			// distance. A new larger entry is inserted and pushes the older ones down.
			maxind = new int[] {-1,-1}; //maximas
			for(int i=0;i<valbuffer.length;i++){
				//summenabstand zum mw
				dist[i] = (mw[0]-valbuffer[i][0])*(mw[0]-valbuffer[i][0])+
						(mw[1]-valbuffer[i][1])*(mw[1]-valbuffer[i][1])+
						(mw[2]-valbuffer[i][2])*(mw[2]-valbuffer[i][2]);
				int temp = -1;
				for(int mi=0;mi<maxind.length;mi++){
					if(temp >= 0){
						 int temp2 = (0 + maxind[mi]);
						 maxind[mi] = temp;
						 if(temp2 < 0) break;
						 temp = temp2;
					}
					else{
						if(maxind[mi] < 0){ maxind[mi] = i; break; }
						if(dist[i] > dist[maxind[mi]]){
							temp = maxind[mi];
							maxind[mi] = i;
						} 
					}
				}
			}
			mw[0] = 0; mw[1] = 0; mw[2] = 0;
			for(int i=0;i<valbuffer.length;i++){
				boolean isMax = false;
				for(int m : maxind) if(m==i) isMax = true;
				if(isMax) continue;
				mw[0]+=valbuffer[i][0];
				mw[1]+=valbuffer[i][1];
				mw[2]+=valbuffer[i][2];
			}
			// Exactly two samples were skipped above, so the mean is over 8 of the 10.
			mw[0]/=valbuffer.length-2;
			mw[1]/=valbuffer.length-2;
			mw[2]/=valbuffer.length-2;
			addValues(mw);
		}
	}
	
	/**
	 * Um ein Bewegungsereignis auszuloesen, f√ºgt man die Sesonr Werte in diese Methode
	 * @param valuesIN
	 */
	public void addValues(float[] valuesIN){
		float[] actual = valuesIN.clone();
		
		//highPass
		actual = highPass(actual[0], actual[1], actual[2]);
		
		double sqr = 0;
		for(int i=0;i<3;i++){ 
			sqr+=actual[i]*actual[i];
			
			//max
			if(max[i]<actual[i]) max[i]=actual[i];
			//min
			if(min[i]>actual[i]) min[i]=actual[i];
		}
		//SquareSumme
		sqr = Math.sqrt(sqr);
		
		//Moto?
		if(maxSqr < (float) sqr) maxSqr = (float) sqr;
		// lastSqr is updated only after setMotion, so during the listener callback it still holds
		// the previous sample.
		setMotion((float) sqr > treshhold, (float)sqr);
		lastSqr = (float) sqr;
	}
	
	/**
	 * Listener implementieren um bei Bewegungs√§ndeurng benachrichtiugt zu werden.
	 * @param list
	 */
	public void setOnMotionChangeListener(OnMotionChangeListener listener){ motionListener = listener; }
	public static interface OnMotionChangeListener{
		public void onChange(boolean isM, float sqr);
	}
	private void onMotionChange(boolean isM, float sqr){ if(motionListener!=null) motionListener.onChange(isM, sqr); }
}
