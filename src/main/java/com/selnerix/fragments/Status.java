/*
 * Runs the main status screen. A fragment's drive, drive end, work and work end buttons each send
 * a numbered state message and hand the press to the main activity. The same screen shows a table
 * of upcoming tasks that updateTaskList rebuilds. All shared data lives in the static
 * MainActivity.da object, so the static methods here can refresh the table from anywhere through
 * the window's decor view. setTaskText fills one row and wires up its info, detail, barcode and
 * navigation clicks. A one-second timer, started in onResume and removed in onPause, scrolls the
 * task list back to the top a while after the user lets go of it.
 */
package com.selnerix.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.selnerix.apis.SygicApi;
import com.selnerix.dialog.DialogDetail;
import com.selnerix.dialog.DialogDumpBin;
import com.selnerix.dialog.DialogTruckInfo;
import com.selnerix.dialog.DialogVisu;
import com.selnerix.dialog.MapActivity;
import com.selnerix.statusandroid.Constant.ConnectionState;
import com.selnerix.statusandroid.Constant.CurState;
import com.selnerix.statusandroid.Constant.DitaskPostype;
import com.selnerix.statusandroid.Constant.DitaskType;
import com.selnerix.statusandroid.Constant.ETicketType;
import com.selnerix.statusandroid.Constant.EventId;
import com.selnerix.statusandroid.ConstantDevice.DevDefines;
import com.selnerix.statusandroid.Formulars.Form;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;
import com.selnerix.statusandroid.Tools.LatLon;
import com.selnerix.statusandroid.Tools.LatLonTarget;
import com.selnerix.statusandroid.Tools.MyDate;
import com.selnerix.statusandroid.Tools.ServerTask;
import com.selnerix.utils.QRCode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Outer holder for the fragment, plus the static helpers truckInfoClick and dpToPx that the
 * fragment's row listeners call, and the ScrollViewExt view class.
 */
public class Status {
	static public class StatusFragment extends Fragment {

		/**
		 * Timer tasks run on the Timer's own thread, so the scroll check is posted through this
		 * handler to touch views on the looper thread it was created on.
		 */
		static Handler ha=new Handler();
		/**
		 * Static reference to the most recently created fragment, assigned at the start of
		 * onCreateView.
		 */
		public static StatusFragment _this=null;

		private View rootView=null;

		/**
		 * Background drawable that each button gets at the moment it is pressed; updateTaskList
		 * later resets some of them to button_blue.
		 */
		final int pressID=R.drawable.button_redlight;
		//flag to check the scrollview
		public int checkScrollView=-1;
		/**
		 * Kept as a field rather than a local because workPress, which is public, needs the work
		 * button after onCreateView has returned.
		 */
		Button bwork=null;
		/**
		 * Not assigned anywhere in this class, so it stays false and the drive, work and work end
		 * buttons disable themselves on press, while drive end passes true instead.
		 */
		boolean buttonEnableState=false;
		/**
		 * Fetched again on every onResume from da under TAG_TIMER_SCROLL, because onPause removes
		 * it under the same key.
		 */
		Timer timer;
		private final String TAG_TIMER_SCROLL="Status_CheckScrollview";
		public StatusFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			try {
				_this=this;
				rootView = inflater.inflate(R.layout.fragment_main, container,
						false);

				// Resets the debug counter each time the view is created.
				MainActivity.da.countDebug=0;
				// Failures here are stored in da.uiException instead of being shown, so
				// initStatusList and updateButtonState below still run on a partly built view.
				try {
					// The error text view is registered on da so other code can show it, and it
					// starts hidden.
					MainActivity.da.tvErrorText=(TextView)rootView.findViewById(R.id.lErrorText);
					MainActivity.da.tvErrorText.setVisibility(View.GONE);

					final Button bdrive=(Button)rootView.findViewById(R.id.btDrive);
					bdrive.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
									// Every button press follows the same order: mark the button
									// pressed, set its enabled state, send the state message with
									// its code, then let ButPress switch to the matching CurState.
									bdrive.setBackgroundResource(pressID);
									bdrive.setEnabled(buttonEnableState);
									MainActivity.da.sMessages.sendStateMessage(103,false,EventId.btnPressed);
								MainActivity.mainActivity.ButPress(CurState.vsDrive, bdrive,true);
							} catch (Exception e) {
								Tools.handleException(e);
							}
						}
					});

					final Button bdriveend=(Button)rootView.findViewById(R.id.btDriveEnd);
					bdriveend.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// Drive end first lets the activity check whether to warn about a
								// wrong place, and unlike the other buttons it stays enabled after
								// the press.
								MainActivity.mainActivity.checkShowWrongPlaceWarning();
								bdriveend.setBackgroundResource(pressID);
								bdriveend.setEnabled(true);
								MainActivity.da.sMessages.sendStateMessage(104,false,EventId.btnPressed);
								MainActivity.mainActivity.ButPress(CurState.vsDriveEnd,bdriveend,true);
							} catch (Exception e) {
								Tools.handleException(e);
							}
						}
					});					

					bwork=(Button)rootView.findViewById(R.id.btWork);
					bwork.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// The work button picks one of three paths. If the active task has
								// dump bins, it opens their dialog. If da has a batch form and
								// there is a task, it opens the visu dialog for that form. Only
								// when neither applies does it call workPress.
								Tools.ServerTask task=MainActivity.da.getActTask();
								if (task!=null && task.dumpbinCount>0)
								{
									DialogDumpBin.openDialog(task);
									return;
								}

								if (MainActivity.da.hasBatchForm() && task!=null) {
									DialogVisu dv=new DialogVisu(MainActivity.da.fm);
									dv.openVisuDialog(MainActivity.mainActivity.getCurrentFocus(), task.batchform, task.getTaskID(),false);
									return;
								}

								workPress(EventId.btnPressed);
							} catch (Exception e) {
								Tools.handleException(e);
							}
						}
					});
					final Button bworkend=(Button)rootView.findViewById(R.id.btWorkEnd);
					bworkend.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								
								// When the first task is pumi, the first press of work end for
								// each unique task id records a discharge end instead of ending
								// work. For a task with id A, the first press finds pumilastdisch
								// unequal to A, stores A, sets the time result and extra values,
								// sends code 0 and returns. A second press finds them equal and
								// falls through to the normal work end below.
								if (MainActivity.da.tasks.size()>0)
								{
									if (MainActivity.da.tasks.get(0)!=null && MainActivity.da.tasks.get(0).isPumi())
									{
										Tools.ServerTask t=MainActivity.da.tasks.get(0);
										String id=t.getUniqueID();
										if (!MainActivity.da.pumilastdisch.equals(id))
										{
											MainActivity.da.pumilastdisch=id;
											MainActivity.da.fm.setDefaultTimeRes("deviceDischend",false,t.orderno,t.taskno);
											MainActivity.da.extra.setValue("pumidischend",true);
											MainActivity.da.extra.setValue("pumidischendorderno",t.orderno);
											MainActivity.da.extra.setValue("pumidischendtaskno",t.taskno);
											MainActivity.da.sMessages.sendStateMessage(0,false,EventId.btnPressed);
											
											// The list is refreshed through the activity's decor
											// view, which contains this fragment's task table.
											updateTaskList(MainActivity.mainActivity.getWindow().getDecorView());												
											return;
										}
									}
								}
								// Normal work end path, reached when the pumi branch did not
								// return.
								bworkend.setBackgroundResource(pressID);
								bworkend.setEnabled(buttonEnableState);
								MainActivity.da.sMessages.sendStateMessage(102,false,EventId.btnPressed);
								MainActivity.mainActivity.ButPress(CurState.vsWorkEnd,bworkend,true);
							} catch (Exception e) {
								Tools.handleException(e);
							}
						}
					});

					Button btAccept=(Button)rootView.findViewById(R.id.bacceptorder);
					btAccept.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// Nothing happens without a current task. A locked task only shows
								// the acceptbuttasklocked message. Otherwise the accept order is
								// sent for the first task in da.tasks, followed by state code 103
								// with acceptPressed.
								Tools.ServerTask firstTask=MainActivity.da.getCurrentTask();
								if (firstTask==null) return;
								if (firstTask.locked){									
									String s=MainActivity.mainActivity.getString(R.string.acceptbuttasklocked);
									MainActivity.mainActivity.showInMessage(s, -1);
								}
								else{
									v.setBackgroundResource(pressID);
									MainActivity.da.sMessages.sendAcceptOrderMessage(MainActivity.da.tasks.get(0));
									MainActivity.da.sMessages.sendStateMessage(103,false,EventId.acceptPressed);
								}
							} catch (Exception e) {
								Tools.handleException(e);
							}

						}
					});
					
					//set invisible
					View vaccept=rootView.findViewById(R.id.bacceptorder);
					// Starts hidden; updateTaskList decides later whether accept replaces the
					// drive button.
					vaccept.setVisibility(View.GONE);

					// Shows the current vehicle state text from da.
					TextView status=(TextView) rootView.findViewById(R.id.teStatus);
					status.setText(MainActivity.da.vehState);


					//Hide logon-notification box
					rootView.findViewById(R.id.layoutLogon).setVisibility(View.GONE);
					// Rows must exist before the scroll view's listener and the timer work on
					// them.
					updateTaskList(rootView);
					ScrollView sv=(ScrollView)rootView.findViewById(R.id.layoutTasks);
					// Lifting the finger or cancelling the touch arms a ten-tick countdown, which
					// the onResume timer uses to scroll back to the top. Returning false leaves
					// normal scrolling to the ScrollView.
					sv.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							int action=event.getAction();
							if (action==MotionEvent.ACTION_UP || action==MotionEvent.ACTION_CANCEL)
								checkScrollView=10;
							return false;
						}
					});

				} catch (Exception e) {
					MainActivity.da.uiException=Tools.getExceptionString(e);
					e.printStackTrace();
				}
				// Runs even when the inner block failed, so the status list and button states are
				// set up for whatever was inflated.
				MainActivity.da.sBar.initStatusList(rootView);
				MainActivity.mainActivity.updateButtonState(rootView);
			} catch (Exception e) {
				Tools.handleException(e);
			}
			return rootView;
		}

		/**
		 * Handles a work press carrying the given event id; the work button passes btnPressed.
		 * bwork must already be set by onCreateView.
		 */
		public void workPress(EventId id){

			// When not halting, only the standing-only notice is shown; nothing is sent.
			if (!MainActivity.da.isHalting()) {
				MainActivity.mainActivity.showMessage(MainActivity.mainActivity.getString(R.string.onlypossiblestanding));
				return;
			}
			// Same press sequence as the other buttons, with state code 101 and CurState.vsWork.
			bwork.setBackgroundResource(pressID);
			bwork.setEnabled(buttonEnableState);
			MainActivity.da.sMessages.sendStateMessage(101,false,id);
			MainActivity.mainActivity.ButPress(CurState.vsWork, bwork,true);


		}
		
		@Override
		public void onPause() {
			try {
				// Stops the scroll countdown timer while the fragment is not in the foreground.
				MainActivity.da.remTimer(TAG_TIMER_SCROLL);
				super.onPause();
			} catch (Exception e) {
				Tools.handleException(e);
			}
		}
		
		@Override
		public void onResume() {
			try {
				timer=MainActivity.da.getTimer(TAG_TIMER_SCROLL);
				TimerTask scrollTask = new TimerTask() {
					@Override
					public void run() {
						ha.post(new Runnable() {
							@Override
							public void run() {
								try {
									// Each tick on the handler's thread works the countdown. A
									// positive value counts down by one. At zero the list scrolls
									// to the top and the value drops to -1, so the scroll happens
									// once; -1 means idle. For example, a touch release sets 10,
									// ten ticks bring it to 0, and the eleventh tick scrolls. If
									// the scroll view is missing at zero, the value stays 0 and
									// the next tick tries again.
									ScrollView sv=(ScrollView) rootView.findViewById(R.id.layoutTasks);
									if (checkScrollView>0)
										checkScrollView--;
									else
									if (checkScrollView==0){
										if (sv!=null)
										{
											sv.scrollTo(0,0);
											checkScrollView--;
										}
									}
								} catch (Exception e) {
									Tools.handleException(e);
								}
							}
						});
					}
				};

				// First run after one second, then once every second until onPause removes the
				// timer.
				timer.schedule(scrollTask, 1000, 1000);
				super.onResume();
			} catch (Exception e) {
				Tools.handleException(e);
			}
		}

		
		/**
		 * Sets da.startNavigation, then branches on the destination. With a valid destination, it
		 * either queues a GETROUTE request to the server, when via-point navigation is enabled,
		 * allowed and the connection is up, or it launches an external app. Without one, it only
		 * opens or foregrounds the navigation app.
		 */
		public static void startNavi(LatLonTarget start, LatLonTarget dest)
		{
			MainActivity.da.startNavigation=true;
			boolean connected=false;
			boolean tti=Tools.useTomTomNavi();
			
			if (dest!=null && dest.isValid()){
				// Without a known location, a toast is shown and a fixed coordinate is written
				// into da.actLocation. That position stays there for later callers too.
				if (MainActivity.da.actLocation==null){
					Tools.showToast(MainActivity.mainActivity.getString(R.string.noLocation), Toast.LENGTH_LONG);
					//fall back to a fixed position
					MainActivity.da.actLocation=new Location("");
					MainActivity.da.actLocation.setLatitude(47.450694);
					MainActivity.da.actLocation.setLongitude(9.831655);
				}
				
				LatLon actPos=new LatLon();
				actPos.setFromLocation(MainActivity.da.actLocation);
				
				// Because dest was checked as valid above, the condition below holds and target
				// ends up equal to dest.
				MainActivity.da.navTarget=dest;
				LatLon target=actPos;

				if (MainActivity.da.navTarget!=null && MainActivity.da.navTarget.isValid())
				{
					target=MainActivity.da.navTarget;
				}
								
				// Route points from any previous route are dropped before a new route is requested
				// or started.
				MainActivity.da.routePositions.clear();

				try {
					connected=MainActivity.da.conState==ConnectionState.connected;
					
					if (MainActivity.da.mainSettings.prof.viaPointNaviEn && MainActivity.da.allowViapoint && connected){
						
						// The outgoing message queue is guarded by da.l; the unlock sits in
						// finally so the lock is released even if building the string throws.
						MainActivity.da.l.lock();
						try {
							// With no start, the route runs from the current location to the
							// target; otherwise from start to dest. Coordinates are written as
							// lon,lat pairs joined by commas, and the request ends with ",0.5".
							if (start==null)
								MainActivity.da.sMessages.out.add("GETROUTE "+new LatLon(MainActivity.da.actLocation).toStringLonLat(",")+","+target.toStringLonLat(",")+",0.5");
							else
								MainActivity.da.sMessages.out.add("GETROUTE "+start.toStringLonLat(",")+","+dest.toStringLonLat(",")+",0.5");
						} catch (Exception e) {
							Tools.handleException(e);
						}
						finally{
							MainActivity.da.l.unlock();
						}
					}else{
						// When the tti flag is set, the route goes to that navigation app and the
						// method returns without trying the others.
						if (tti)
						{
							MainActivity.da.tomtom.startRoute(dest);							
							return;
						}						
						// With the googlenavi profile setting, a valid start gives a
						// start-to-destination route; otherwise only the target is opened.
						if (MainActivity.da.mainSettings.prof.googlenavi) {
							if (start != null && start.isValid())
								Tools.openGoogleMaps(start,dest);
							else
								Tools.openGoogleMaps(target);
						} else {
							// Builds a coordinate URI from the target's lon and lat separated by
							// |, then appends drive. If no activity handles it, startActivity
							// throws and a generic geo location is opened instead.
							String taskStart = "com.sygic.aura://coordinate|" + target.toStringLonLat("|") + "|";
							String taskdrive = taskStart + "drive";

							Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(taskdrive));

							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							try {
								MainActivity.mainActivity.startActivity(intent);
							} catch (Exception e) {
								Tools.openGeoLocation(target);
							}
						}
					}
				} catch (Exception e) {
					Tools.handleException(e);
				}
				
			}
			else{
				// No valid destination: the chosen navigation app is opened or brought to the
				// foreground without a route.
				if (tti)
				{
					MainActivity.da.tomtom.openNavi();
				}else
				if (MainActivity.da.mainSettings.prof.googlenavi){
					Tools.openGoogleMaps();			
				}
				else{
					SygicApi.setSygicForceground(true);
				}
			}
			
		}
		/**
		 * Overload for callers without the fragment's view; it searches the whole activity window
		 * for the task table.
		 */
		public static void updateTaskList()
			{
				View v=MainActivity.mainActivity.getWindow().getDecorView();
				updateTaskList(v);
			}
			
		/**
		 * Returns quietly when the given view does not contain the task table, for example before
		 * the fragment is shown.
		 */
		public static void updateTaskList(View v){
			try {
				TableLayout tbl=(TableLayout) v.findViewById(R.id.tbMainTasks);
				if (tbl==null) return;
				// Keeps at least one row, which setTaskText fills as an empty row when there are
				// no tasks. With 3 tasks and 1 row, two rows are inflated with a fade-in. With 0
				// tasks and 3 rows, the last two are removed.
				int count=Math.max(1, MainActivity.da.tasks.size());
				while (tbl.getChildCount()<count){					
					TableRow row=(TableRow) MainActivity.mainActivity.getLayoutInflater().inflate(R.layout.tabletrow_tasks,tbl,false);
					tbl.addView(row);
					Animation ainm=AnimationUtils.loadAnimation(MainActivity.mainActivity,android.R.anim.fade_in);
					row.startAnimation(ainm);
				}
				while (tbl.getChildCount()>count){	
					tbl.removeViewAt(tbl.getChildCount()-1);
				}
				
				// Every row is filled again on each call, not only the new ones.
				for (int i=0;i<tbl.getChildCount();i++){					
					setTaskText(i, tbl);
				}

				//hide columns that are visible in no row
				if (tbl.getChildCount()>=1)
				{
					// A column counts as visible if its cell is visible in any row; otherwise it
					// is set GONE in all rows. Row 0's child count gives the number of columns.
					TableRow r=(TableRow) tbl.getChildAt(0);
					boolean[] colVisible=new boolean[r.getChildCount()];
					
					for (int i=0;i<tbl.getChildCount();i++){
						TableRow ro=(TableRow) tbl.getChildAt(i);
						for (int j=0;j<ro.getChildCount();j++)
						{
							if (ro.getChildAt(j).getVisibility()==View.VISIBLE)
								colVisible[j]=true;
						}
					}

					for (int i=0;i<tbl.getChildCount();i++){
						TableRow ro=(TableRow) tbl.getChildAt(i);
						for (int j=0;j<ro.getChildCount();j++)
							if (colVisible[j]==false)
								ro.getChildAt(j).setVisibility(View.GONE);
					}
				}
				
				// Clears the pressed look the accept button got from its click.
				Button bAccept=(Button) v.findViewById(R.id.bacceptorder);
				if (bAccept!=null)
					bAccept.setBackgroundResource(R.drawable.button_blue);

				View bDrive=v.findViewById(R.id.btDrive);
				Button bDriveEnd=(Button) v.findViewById(R.id.btDriveEnd);
				final Button bWork=(Button) v.findViewById(R.id.btWork);
				final Button bWorkend=(Button) v.findViewById(R.id.btWorkEnd);

				// Returns when the work buttons are not in this view, so the button labels and the
				// accept logic below are skipped.
				if (bWork==null || bWorkend==null) return;
				
				bDriveEnd.setText(MainActivity.mainActivity.getString(R.string.driveend));
				// The drive end label reads loadready instead of driveend while the sub state is
				// LoadReady.
				if (MainActivity.da.curSubState.equals("LoadReady"))
					bDriveEnd.setText(MainActivity.mainActivity.getString(R.string.loadready));

				Button bAcceptOrder=(Button) v.findViewById(R.id.bacceptorder);
				// Only for server version 2.4 or later. Accept replaces drive when the active task
				// is not booked and forceShowAccept, if set, says so. Without forceShowAccept,
				// accept is shown when the task has an order number, is unlocked, and the first
				// task is of type other or is a load not at a plant.
				if (bAcceptOrder!=null && MainActivity.da.serverVersion>=2.4){
					boolean showAccept=false;
					Tools.ServerTask t=MainActivity.da.getActTask();
					if (t!=null && t.booked!=true){
						if (t.forceShowAccept!=null){
							showAccept=t.forceShowAccept;
						}
						else
						if (t.orderno!=0 && t.locked==false && (MainActivity.da.tasks.get(0).tasktype==DitaskType.ttOther.state ||
								(MainActivity.da.tasks.get(0).tasktype==DitaskType.ttLoad.state && MainActivity.da.tasks.get(0).postype!=DitaskPostype.ptPlant.v)))								
							showAccept=true;
					}

					if (showAccept){
						bDrive.setVisibility(View.GONE);
						bAcceptOrder.setVisibility(View.VISIBLE);
					}
					else{
						bDrive.setVisibility(View.VISIBLE);						
						bAcceptOrder.setVisibility(View.GONE);
					}
					Tools.setButtonTime(bAcceptOrder,new Date(0),-1);
				}

				// Tasks with index 5 or more are skipped. The task with index 1 supplies the work
				// and work end labels from getButtonText entries 0 and 1. Button times come from
				// stateSwitchDates entries 1 and 2.
				for (ServerTask task:MainActivity.da.tasks){
					if (task.index>=5) continue;
					if (task.index==1){
						String[] s=task.getButtonText();
						bWork.setText(s[0]);
						bWorkend.setText(s[1]);
					}

					Tools.setButtonTime(bWork,MainActivity.da.stateSwitchDates[1],-1);
					Tools.setButtonTime(bWorkend,MainActivity.da.stateSwitchDates[2],-1);
					
					if (task.index==1){
						// The work end button is reset to blue when task index 1's vstate plus one
						// differs from lastActState; its vstate is then stored as lastButtonState.
						if (task.vstate+1!=MainActivity.da.lastActState)
							v.findViewById(R.id.btWorkEnd).setBackgroundResource(R.drawable.button_blue);	
						MainActivity.da.lastButtonState=task.vstate;						
					}
				}

				// Button enable states are updated last, after labels and visibility are settled.
				MainActivity.mainActivity.updateButtonState();

			} catch (Exception e) {
				Tools.handleException(e);
			}
		}
		
		/**
		 * Fills row index of the table from da.tasks and wires the row's click listeners. Rows
		 * beyond the task list are drawn as empty rows.
		 */
		public static void setTaskText(final int index,TableLayout tbl){
			try {

				ServerTask t=new ServerTask();
				ServerTask orgTask;
				boolean emptyRow=false;
				// Rows beyond the task list get a fresh blank ServerTask and are flagged
				// emptyRow.
				if (index<MainActivity.da.tasks.size()){
					// The view copy from getViewTask provides the display text; the original task
					// is used for the form lookup and the barcode task-type check.
					t=MainActivity.da.tasks.get(index).getViewTask();
					orgTask=MainActivity.da.tasks.get(index);
				}else {
					orgTask=t;
					emptyRow=true;
				}

				//get the underlying view for the current row
				View row=tbl.getChildAt(index);
				//Get the textviews
				CustomTextView tvTime=(CustomTextView) row.findViewById(R.id.tvTimeDesc);
				CustomTextView tvActivity=(CustomTextView) row.findViewById(R.id.tvActivityDesc);
				CustomTextView tvTask=(CustomTextView) row.findViewById(R.id.tvTaskDesc);
                ImageView bTicket=(ImageView) row.findViewById(R.id.bDelticketPrint);
				ImageView bInfo=(ImageView) row.findViewById(R.id.bTaskInfo);
				View firstCol=row.findViewById(R.id.llTaskFirstCol);
				ImageButton bCode=(ImageButton) row.findViewById(R.id.bQRCodeScan);
				ImageButton bNav=(ImageButton) row.findViewById(R.id.bMainNavi);
				
				// In landscape the info icon gets a fixed 100 dp square; in portrait it wraps its
				// content.
				if (MainActivity.mainActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
					LinearLayout.LayoutParams params=(LinearLayout.LayoutParams) bInfo.getLayoutParams();
					params.width=Status.dpToPx(100);
					params.height=Status.dpToPx(100);
					bInfo.setLayoutParams(params);
				}
				else {
					ViewGroup.LayoutParams params=bInfo.getLayoutParams();
					params.height=ViewGroup.LayoutParams.WRAP_CONTENT;
					params.width=ViewGroup.LayoutParams.WRAP_CONTENT;
					bInfo.setLayoutParams(params);
				}

                // Row 0 shows a navigation icon and the other rows a map icon, matching the click
                // handler: row 0 starts navigation and the other rows open MapActivity.
                bNav.setImageResource(index==0?R.drawable.ic_navigation_white_24dp : R.drawable.ic_map_white_24dp);

				// The truck status icon appears only on row 0, and only when getStatusIcon returns
				// a nonzero drawable id.
				int statusDrawableID=DialogTruckInfo.getStatusIcon();
				if (statusDrawableID!=0 && index==0){
					bInfo.setVisibility(View.VISIBLE);
					Drawable d=MainActivity.mainActivity.getResources().getDrawable(statusDrawableID);
					bInfo.setImageDrawable(d);
				}
				else{
					bInfo.setVisibility(View.GONE);
				}
				
				
				// Both the info icon and the first column open the truck info through
				// truckInfoClick.
				bInfo.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {					
						try {
							truckInfoClick(v);
						} catch (Exception e) {
							Tools.handleException(e);
						}
					}
				});

				firstCol.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {					
						try {
							truckInfoClick(v);
						} catch (Exception e) {	
							Tools.handleException(e);
						}
					}
				});

				
				row.setOnClickListener(new View.OnClickListener() {						
					@Override
					public void onClick(View v) {
						try {
							// Repeated clicks caught by doubcl are ignored, so the detail dialog
							// is not opened twice.
							if (MainActivity.da.doubcl.isDouble())
								return;
							openDetail(index);
						} catch (Exception e) {
							Tools.handleException(e);
						}
					}
				});

				MyDate d=new MyDate(),d2;
				// The time shown is proddate plus tdrive and twait, both in minutes, rounded to
				// the minute. For example, 08:00 with tdrive 25 and twait 5 gives 08:30.
				d=Tools.roundDateMinute(new MyDate(t.proddate.getTime()+(long)((t.tdrive*1000.0*60.0)+(t.twait*1000.0*60.0))));
				
				// The description length limit depends on the screen size class.
				int mSize=DevDefines.maxStatusChars[MainActivity.da.myscreenSize];
				
				String desc=Tools.subStringString(t.getTDesc(),mSize);

				SimpleDateFormat ft;
					//No time for empty rows and for tasks without order at midnight
					if (emptyRow || (( d.getHours()==23 || d.getHours()==0) && d.getMinutes()==0 && d.getSeconds()==0 && t.orderno==0))
						ft=new SimpleDateFormat("",Tools.getCurrentLocale());
					else
					{
						// Times on today's date show only hours and minutes; other days also show
						// day and month.
						d2 = new MyDate();
						if (d2.isSameDay(d))
							ft=new SimpleDateFormat("HH:mm",Tools.getCurrentLocale());
						else
							ft=new SimpleDateFormat("HH:mm dd.MM",Tools.getCurrentLocale());
					}
				
				// Tasks of type 4 without an order number get their remark on an extra line.
				if (t.tasktype==4 && t.orderno==0)
					desc=desc+"\r\n"+t.remark;
				
				// Per screen size class, a second line adds street and city. A third line adds
				// product and quantity, but only when vstate is not 4 and a product description
				// exists.
				if (DevDefines.task2Line[MainActivity.da.myscreenSize]){
					desc=desc+"\r\n"+Tools.subStringString(t.tstreet+", "+t.tcity, mSize);
					if (DevDefines.task3Line[MainActivity.da.myscreenSize]){
						if (t.vstate!=4 && t.productdesc.length()>0){
							desc=desc+"\r\n"+Tools.subStringString(t.productdesc+" "+t.productqtystring, mSize);
						}
					}
				}			
				
				// Strips trailing spaces, commas and line breaks left by empty parts. For example,
				// "X\r\n, " from an empty street and city shrinks step by step to "X".
				while (desc.endsWith(" ") || desc.endsWith(",") || desc.endsWith("\r") || desc.endsWith("\n"))
					desc=desc.substring(0,desc.length()-1);
						
				String timeText=ft.format(d);
				
				String activityDesc=""+t.getActivityDesc();
				int color=Color.WHITE;
				int style=Typeface.NORMAL;
				
				// Locked tasks are red italic, row 0 is white, and other rows are gray. Row 0 is
				// also bold, and bold italic when locked.
				if (t.locked)
				{
					color=Color.RED;
					style=Typeface.ITALIC;
				}else
				{
					if (index!=0)
						color=Color.GRAY;			
				}

				if (index==0){
                    // For a booked first task not at a plant, once work has ended, the row shows
                    // the drive start time and prefixes the activity with approach.
                    if (t.booked && t.postype!=DitaskPostype.ptPlant.v && MainActivity.da.curStateEnum==CurState.vsWorkEnd){
                        //show the start of the approach
                        timeText=ft.format(t.getDriveStart());
                        activityDesc=MainActivity.mainActivity.getString(R.string.approach)+"\n"+activityDesc;
                    }
                    style=Typeface.BOLD;
                }
				
				if (t.locked && index==0){
						style=Typeface.BOLD_ITALIC;
				}
				
				tvTime.setTextColor(color);	tvActivity.setTextColor(color);	tvTask.setTextColor(color);
				tvTime.setTypeface(null,style); tvActivity.setTypeface(null,style); tvTask.setTypeface(null,style);
				
				tvTime.setText(timeText);
				tvActivity.setText(activityDesc);
				tvTask.setText(desc);
				
				float textSize=DevDefines.taskListTextSize[MainActivity.da.myscreenSize];				
				boolean landscape= MainActivity.mainActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
				
				tvTime.setTextSize(textSize);
				tvActivity.setTextSize(textSize);
				tvTask.setTextSize(textSize);

				if (index==0){
					// setPadding takes pixels, so row 0 gets 80 px of bottom padding whatever the
					// screen density.
					int pad=80;					
					tvTime.setPadding(0, 0, 0, pad);
					tvActivity.setPadding(0, 0, 0, pad);
					tvTask.setPadding(0, 0, 0, pad);
				}
								
				// If several forms match the order and task numbers, the last one in the list
				// wins.
				Form formFound=null;
				for (Form form:MainActivity.da.fm.data.forms)
					if (form.orderno==orgTask.orderno && form.taskno==orgTask.taskno)
						formFound=form;
				
				// The ticket type comes from the matching form, else from the task, and is forced
				// to None when both order and task number are 0.
				ETicketType ticketType=ETicketType.None;
				if (formFound!=null)
					ticketType=formFound.eTicketType;
				else{
					ticketType=t.eTicketType;
					if (t.orderno==0 && t.taskno==0)
						ticketType=ETicketType.None;
				}
				
				// The ticket icon shows only on a real row 0 with a print or print-digital ticket.
				// INVISIBLE keeps its space in the row.
				if (emptyRow==false && index==0 && (ticketType==ETicketType.Print || ticketType==ETicketType.PrintDigital))
				{
					bTicket.setVisibility(View.VISIBLE);
				}
				else
					bTicket.setVisibility(View.INVISIBLE);
				
				// The barcode button needs all of the following: state drive end or work; a
				// discharge or other task; row 0; and a matching form with an order barcode. The
				// icon is green when orderBarcodeStatus is above 0 and red otherwise.
				boolean showBarcode=MainActivity.da.curStateEnum==CurState.vsDriveEnd || MainActivity.da.curStateEnum==CurState.vsWork;
				showBarcode=showBarcode && (orgTask.tasktype==DitaskType.ttDisc.state || orgTask.tasktype==DitaskType.ttOther.state);
				
				if (emptyRow==false && showBarcode && index<=0 && formFound!=null && !Tools.isEmpty(formFound.orderBarcode)){
					bCode.setVisibility(View.VISIBLE);
					
					bCode.setImageResource(formFound.orderBarcodeStatus>0 ? R.drawable.baseline_qrcode_green_24dp : R.drawable.baseline_qrcode_red_24dp);
					// Final copy of the found form, so the click listener can pass it to the QR
					// request.
					final Form scanForm=formFound;
					bCode.setOnClickListener(new OnClickListener() {						
						@Override
						public void onClick(View v) {
							try {
								QRCode.requestQr(5569,scanForm);
							} catch (Exception e) {
								Tools.handleException(e);
							}
						}
					});
				}else
				{
					bCode.setVisibility(View.INVISIBLE);
				}

				bNav.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {		
						try {
							// A row past the end of the task list opens navigation with no
							// destination. Rows above 0 open MapActivity for that task index. Row
							// 0 navigates to the first task's position, or to the second task's
							// when the first task's state is 1 and a second task exists.
							if (MainActivity.da.tasks.size()<=index){
								startNavi(null,null);
								return;
							}

							if (index>0) {
								Intent intent = new Intent(MainActivity.mainActivity,MapActivity.class);
								intent.putExtra("taskindex", index);
								MainActivity.mainActivity.startActivity(intent);
								return;
							}
							
							ServerTask next=MainActivity.da.tasks.get(index);
							ServerTask last=null;
							if (index>0 && MainActivity.da.tasks.size()>index-1)
								last=MainActivity.da.tasks.get(index-1);

							if (index==0 && MainActivity.da.tasks.get(0).state==1)
								if (MainActivity.da.tasks.size()>1 && MainActivity.da.tasks.get(1)!=null){
									next=MainActivity.da.tasks.get(1);
									last=null;
								}
							
							LatLonTarget start=null;
							LatLonTarget end=null;
							if (last!=null)
								start=last.tgps;
							if (next!=null)
								end=next.tgps;

							// Via-point routing through the server is allowed only when navigating
							// from row 0.
							MainActivity.da.allowViapoint=index==0;
							startNavi(start,end);

							// After navigation starts toward a plant from the first task, the
							// follow plant is set on the server and announced in a toast. This
							// needs plantno above 0, state 0, a valid target and server 3.1 or
							// later.
							if (index==0 && (MainActivity.da.tasks.get(0))==next && next!=null &&
									next.toPlant() && next.plantno>0 && next.state==0 && 
									end!=null && end.isValid() &&
									MainActivity.da.serverVersion>=3.1){
								MainActivity.da.sMessages.sendSetFollowPlant(next.plantno);
								String s=Tools.formatString(MainActivity.mainActivity.getString(R.string.setfollowplant), next.plantno);
								Tools.showToast(s, Toast.LENGTH_LONG);
							}		

						} catch (Exception e) {
							Tools.handleException(e);
						}
					}
				});

			} catch (Exception e) {
				Tools.handleException(e);
			}
		}	

		/**
		 * Out-of-range indexes do nothing. Otherwise the detail dialog opens and an info request
		 * of kind 0 is sent for that task.
		 */
		public static void openDetail(int index){
			try {
				if (MainActivity.da.tasks.size()>index){
					DialogDetail.openDetailDialog(index, MainActivity.mainActivity);
					ServerTask t=MainActivity.da.tasks.get(index);
					MainActivity.da.sMessages.sendGetInfo(t,0);			
				}
			} catch (Exception e) {
				Tools.handleException(e);
			}
		}
	}
	/**
	 * Without an active task or its wc JSON, an info request of kind 1 is sent and a cancelable
	 * wait dialog is shown. Otherwise the truck info dialog opens from the clicked view.
	 */
	private static void truckInfoClick(View v)
	{
		ServerTask task=MainActivity.da.getActTask();
		if (task==null || task.hasWcJson()!=true)
		{
			MainActivity.da.sMessages.sendGetInfo(task,1);
			MainActivity.da.truckInfoWaiting.Cancelable=true;
			MainActivity.da.truckInfoWaiting.showWaitDialog();
		}
		else
		{
			DialogTruckInfo dt=new DialogTruckInfo();
			dt.openStatus(v);
		}
	}
	
  /**
   * Converts density-independent pixels to pixels with the screen density, rounded. For example,
   * 100 dp at density 2.0 gives 200 px, and at 1.5 gives 150 px.
   */
  public static int dpToPx(int dp)
  {
      DisplayMetrics displayMetrics = MainActivity.mainActivity.getResources().getDisplayMetrics();
      return Math.round(dp * (displayMetrics.density));
  }  

    /**
     * ScrollView subclass with the three standard view constructors and a setter that stores an
     * AbsListView scroll listener.
     */
    public class ScrollViewExt extends ScrollView {

        private AbsListView.OnScrollListener scrollViewListener = null;

        public ScrollViewExt(Context context) {
            super(context);
        }

        public ScrollViewExt(Context context, AttributeSet attrs,
                             int defStyle) {
            super(context, attrs, defStyle);
        }

        public ScrollViewExt(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setScrollViewListener(AbsListView.OnScrollListener scrollViewListener) {
            this.scrollViewListener = scrollViewListener;
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
        }
    }
	

}
