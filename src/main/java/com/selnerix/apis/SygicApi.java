/*
 * Bridges the app to the Sygic remote API: a callback tracks service connection and API events,
 * static helpers read route and itinerary data, bring the navigation forward and build itineraries
 * from point lists, and a receiver reacts to Sygic broadcasts. Connection changes update
 * MainActivity.da.mReconnect and the service flag on mysygicapp, then broadcast the state-change
 * action so listeners can refresh. Every itinerary is added under SygicApplication.MYROUTENAME and
 * then started with setRoute. Failures mostly go to Tools.handleException; some helpers also show
 * a toast.
 */
package com.selnerix.apis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.widget.Toast;

import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;
import com.sygic.sdk.remoteapi.Api;
import com.sygic.sdk.remoteapi.ApiCallback;
import com.sygic.sdk.remoteapi.ApiItinerary;
import com.sygic.sdk.remoteapi.ApiNavigation;
import com.sygic.sdk.remoteapi.exception.GeneralException;
import com.sygic.sdk.remoteapi.model.Position;
import com.sygic.sdk.remoteapi.model.RouteInfo;
import com.sygic.sdk.remoteapi.model.StopOffPoint;

import java.util.ArrayList;
import java.util.Iterator;

public class SygicApi{
/**
 * Receives connect, disconnect and event calls from the API; poses and count hold the point list
 * and position that event 1105 walks to build a two-point itinerary.
 */
public static class SygicApiCallback implements ApiCallback{

	/**
	 * Must hold at least two entries, since positions count and count+1 are read.
	 */
	ArrayList<Position> poses=new ArrayList<Position>();
	/**
	 * Index of the first point of the next pair; moves on by one per event and wraps to 0 once it
	 * exceeds size-2, e.g. with 4 points the pairs are (0,1), (1,2), (2,3), then count becomes 3
	 * and resets.
	 */
	int count=0;

	@Override
	public void onServiceConnected(){
		// Clears mReconnect and marks the service up before registering for events; a
		// RemoteException from registration is only printed, so the broadcast below still goes
		// out.
		try{
			MainActivity.da.mReconnect=false;
			MainActivity.da.mysygicapp.setService(true);

			try{
				//Register to all Api events
				Api.getInstance().registerCallback();
			}catch(RemoteException e){
	            e.printStackTrace();
			}

			// The same state-change action is sent on connect, on disconnect and on event 1100.
			Intent i = new Intent();
			i.setAction("com.sygic.intent.change.state");
			MainActivity.mainActivity.sendBroadcast(i);
		}catch(Exception ex){
			Tools.handleException(ex);
		}
	}

	@Override
	public void onServiceDisconnected(){
		// Mirrors the connect path in reverse: service flag off, unregister, then mReconnect set
		// so a reconnect can be attempted.
		try{
			MainActivity.da.mysygicapp.setService(false);
			try{
				Api.getInstance().unregisterCallback();
			}catch(RemoteException e){
	            e.printStackTrace();
			}
            MainActivity.da.mReconnect = true;

			Intent i = new Intent();
			i.setAction("com.sygic.intent.change.state");
			MainActivity.mainActivity.sendBroadcast(i);
		}catch(Exception ex){
			Tools.handleException(ex);
		}
	}

	/**
	 * handles the events sent by the Sygic Api
	 */
	@Override
	public void onEvent(final int event,final String data){

		// Only the three listed codes are handled; any other event is ignored.
		switch(event){
			case 1010:
				try{
					SygicApplication.sRunning=true;
				}catch(Exception ex){
					Tools.handleException(ex);
					break;
				}
                break;

			case 1105:
				try {
					// Skips the event when no route info comes back or its total distance is not
					// positive.
					RouteInfo ri=ApiNavigation.getRouteInfo(true, 1000);
					if((ri==null)||(ri.getTotalDistance()<=0)){
						break;
					}

					ArrayList<StopOffPoint> rt = new ArrayList<StopOffPoint>();
					// Builds two stops: i=0 gets type 3, and for i=1 the type is set to 1 then
					// overwritten to 2, so the pair is always 3 then 2.
					for (int i = 0; i < 2; i++) {
						StopOffPoint stopoffpoint = new StopOffPoint();
						stopoffpoint.setLocation(poses.get(count + i));
						int ptype;
						if (i == 0) {
							ptype = 3;
						} else {
							ptype = 1;
						}
						if (i == 1) {
							ptype = 2;
						}
						stopoffpoint.setPointType(ptype);
						rt.add(stopoffpoint);
					}

					count = count + 1;
					if (count > poses.size() - 2) {
						count = 0;
					}

					try {
						// Errors here are only printed, and count has already advanced, so the
						// next event uses the following pair.
						ApiItinerary.addItinerary(rt, SygicApplication.MYROUTENAME, 10000);
						ApiItinerary.setRoute(SygicApplication.MYROUTENAME, 0, 100);

					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} catch (GeneralException e) {
					e.printStackTrace();
				}
				catch(Exception e){
					Tools.handleException(e);
				}
			break;

			case 1100:
				try {
					// Clears sRunning and disconnects before marking the service down and
					// broadcasting.
					SygicApplication.sRunning = false;
					Api.getInstance().disconnect();
					MainActivity.da.mysygicapp.setService(false);

					Intent i = new Intent();
					i.setAction("com.sygic.intent.change.state");
					MainActivity.mainActivity.sendBroadcast(i);
				}catch(Exception ex){
					Tools.handleException(ex);
				}
			break;
		}
	}

    public static class ActivityReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context c,Intent i){
			try {
				if (i.getAction().equals("com.sygic.intent.action.app_started_local")) {
				}
			} catch (Exception ex) {
				Tools.handleException(ex);
			}
        }
    }//MainActivity.ActivityReceiver


}
	
/**
 * Returns the stops stored under MYROUTENAME, or null on any exception, so callers must check for
 * null.
 */
public static ArrayList<StopOffPoint> getWaypointInfo(){
	try{
		return ApiItinerary.getItineraryList(SygicApplication.MYROUTENAME, 200);
	}catch(Exception ex){
		Tools.handleException(ex);
		return null;
	}
}//getWaypoint info

/**
 * Same null-on-failure rule as getWaypointInfo.
 */
public static RouteInfo getRouteInfo(){
	try{
		return ApiNavigation.getRouteInfo(true, 100);
	}catch(Exception ex){
		Tools.handleException(ex);
		return null;
	}
}

/**
 * On failure the user sees the notavailable toast as well as the handled exception.
 */
public static void setSygicForceground(boolean force){
	try{
		Api.getInstance().show(force);
	}catch(Exception ex){
		Tools.showToast(MainActivity.mainActivity.getString(R.string.notavailable), Toast.LENGTH_LONG);
		Tools.handleException(ex);
	}
}//bring to front

/**
 * Only RemoteException is caught here and yields false; other exceptions reach the caller.
 */
public static boolean isAppRunning(){
	boolean run=false;
	try{
		run=Api.getInstance().isAppRunning();
	}catch(RemoteException e){
		Tools.handleException(e);
	}
	return run;
}

public static void startRoute(ArrayList<Tools.LatLonTarget> viaPoints){
	try{


		ArrayList<Position> poses=new ArrayList<Position>();
		
		for(Tools.LatLon p:viaPoints){
			poses.add(p.toSygicPosition());
		}
		

		ArrayList<StopOffPoint> rt = new ArrayList<StopOffPoint>();
		int i=0;
		// First stop gets type 3, middle stops 1, last 2; with 3 points that is 3,1,2, and a
		// single point ends as 2 because it is also the last.
		for(Position p:poses){
			StopOffPoint stopoffpoint = new StopOffPoint();
			stopoffpoint.setLocation( p);
			int ptype;
			if (i == 0) {
				ptype = 3;
			} else {
				ptype = 1;
			}
			if (i == poses.size()-1) {
				ptype = 2;
			}
			stopoffpoint.setPointType(ptype);
			rt.add(stopoffpoint);
			i++;
		}

			try{
				ApiItinerary.addItinerary(rt, SygicApplication.MYROUTENAME, 10000);
				ApiItinerary.setRoute(SygicApplication.MYROUTENAME, 0, 100);

			}catch(Exception ex){
				Tools.handleException(ex);
				Tools.showToast(ex.getMessage(), Toast.LENGTH_LONG);
			}
	}catch(Exception ex){
		Tools.handleException(ex);
	}
}


/**
 * Empties the caller's viaPoints list; poses grows by up to two points per pass and each pass
 * rebuilds and sets the whole itinerary, e.g. 5 points give passes with 2, 4 and 5 stops, while an
 * empty list sends nothing.
 */
public static void startEveryRoute(ArrayList<Tools.LatLon> viaPoints){
	try{


		ArrayList<Position> poses=new ArrayList<Position>();

		while(viaPoints.size()>0) {
			// Takes up to two points off the front of viaPoints on every pass, so the loop ends
			// once all are taken and the last itinerary holds every point.
			for(int s=0;s<2&&viaPoints.size()>0;s++){//calculate always two
				Tools.LatLon first=viaPoints.remove(0);
				poses.add(first.toSygicPosition());
			}

			ArrayList<StopOffPoint> rt = new ArrayList<StopOffPoint>();
			int i = 0;
			for (Position p : poses) {
				StopOffPoint stopoffpoint = new StopOffPoint();
				stopoffpoint.setLocation(p);
				int ptype;
				if (i == 0) {
					ptype = 3;
				} else {
					ptype = 1;
				}
				// The last stop overrides the 1 set above, with the same typing as startRoute.
				if (i == poses.size() - 1) {
					ptype = 2;
				}
				stopoffpoint.setPointType(ptype);
				rt.add(stopoffpoint);
				i++;
			}

			try {
				ApiItinerary.addItinerary(rt, SygicApplication.MYROUTENAME, 10000);
				ApiItinerary.setRoute(SygicApplication.MYROUTENAME, 0, 100);

			} catch (Exception ex) {
				ex.printStackTrace();
				Tools.showToast(ex.getMessage(), Toast.LENGTH_LONG);
			}
		}
	}catch(Exception ex){
		Tools.handleException(ex);
	}
}

/**
 * Listener for Sygic state change
 */
public class SygicStateChangeReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context,Intent intent){
		try{
			if(intent.getAction().equals("com.sygic.intent.action.app_started")){
				//"Sygic application was started."
				Intent localIntent = new Intent();
				localIntent.setAction("com.sygic.intent.action.app_started_local");
				context.sendBroadcast(localIntent);
			}else if(intent.getAction().equals("com.sygic.intent.action.am_wakeup")){
				//Sygic woke up, set it to background
				Api.getInstance().bringApplicationToBackground();
			}
		
		}catch(Exception ex){
			Tools.handleException(ex);
		}
	}
}	

}//SygicApi
