/*
 * Shows a dialog with a two-column table of label/value rows that describe one task from
 * MainActivity.da.tasks. openDetailDialog stores a view copy of the task in acttask; loadDetail
 * then builds the static rows in vals, with blank rows from addDelimiter between groups, and
 * refreshList redraws the table from vals followed by exvals. loadDetail only accepts a task whose
 * order number, task type and task number match acttask, so calls with other tasks change nothing,
 * and dismissing the dialog sets acttask to null to stop further updates. Links in values are
 * rerouted to Tools.openExternMedia, and a background task can download a file and open it as a
 * bitmap.
 */
package com.selnerix.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.selnerix.statusandroid.Constant;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Shows the table with all values, which belongs to the taskData entity.<br>
 *
 */
public class DialogDetail {
	/**
	 * holds the actual task, its a copy of getViewTask!<br>
	 * acttask==null means task was destroyed...
	 */
	public static Tools.ServerTask acttask=null;
	/**
	 * holds the extra values, shown after the static values
	 */
	public static ArrayList<String[]> exvals=new ArrayList<>();
	/**
	 * holds the static values
	 */
	static ArrayList<String[]> vals=new ArrayList<>();
	/**
	 * Last dialog opened by openDetailDialog; refreshList returns at once while it is null and
	 * otherwise redraws this dialog's table.
	 */
	static Dialog dd;


	/**
	 * opens the Dialog for the task in da.tasks[postition]
	 * @param position the selected position in da.tasks
	 * @param ma the main activity
	 */
	public static void openDetailDialog(final int position, MainActivity ma) {
		try {
			dd=Tools.getDefaultDialog();
			dd.setContentView(R.layout.fragment_detail);
			Tools.ServerTask tmp = MainActivity.da.tasks.get(position);
			final Button bopenmap = (Button) dd.findViewById(R.id.btOpenMap);
			if (bopenmap != null) {
				bopenmap.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Intent intent = new Intent(MainActivity.mainActivity, MapActivity.class);
							// Passes the list position, not a task number, as the "taskindex"
							// extra.
							intent.putExtra("taskindex", position);
							MainActivity.mainActivity.startActivity(intent);
						}catch (Exception e) {
							Tools.handleException(e);
						}
					}

				});
			}
			dd.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					acttask=null;//task is no longer alive..
				}
			});
			// acttask must be set before loadDetail runs, since loadDetail returns early while
			// acttask is null or belongs to another task; here the same view copy is passed, so
			// the match check passes unless da.curState is below 1.
			DialogDetail.acttask = MainActivity.da.tasks.get(position).getViewTask();
			loadDetail(acttask, ma);
			MainActivity.da.countDebug=0;
			dd.show();
		} catch (Exception e) {
			Tools.handleException(e);
		}
	}

	public static void refreshList(){
		try {
			if (dd==null) return;
			TableLayout tlt = (TableLayout) dd.findViewById(R.id.layoutLeft);
			// All rows are removed and rebuilt from a new list holding vals followed by exvals, so
			// repeated calls do not pile up rows.
			tlt.removeAllViews();
			ArrayList<String[]> mylist = new ArrayList<>();
			mylist.addAll(vals);
			mylist.addAll(exvals);
			for (String[] sval : mylist) {
				TableRow row = new TableRow(MainActivity.mainActivity);
				TextView tv1 = new TextView(MainActivity.mainActivity);
				TextView tv2 = new TextView(MainActivity.mainActivity);
				tv1.setTextAppearance(MainActivity.mainActivity, R.style.text_style);
				tv2.setTextAppearance(MainActivity.mainActivity, R.style.text_style);
				tv1.setTextAppearance(MainActivity.mainActivity, R.style.text_style);
				tv2.setTextAppearance(MainActivity.mainActivity, R.style.text_style);
				tv1.setTextColor(MainActivity.mainActivity.getResources().getColorStateList(R.color.text_color));
				tv2.setTextColor(MainActivity.mainActivity.getResources().getColorStateList(R.color.text_color));
				tv1.setText(sval[0] + "    ");
				// Values are rendered as HTML with each newline turned into a line break; URL
				// spans are swapped for clickable spans, and LinkMovementMethod is set so those
				// spans receive taps.
				CharSequence sq = Html.fromHtml(sval[1].replace("\n","<br>"));
				SpannableStringBuilder strBuilder = new SpannableStringBuilder(sq);
				URLSpan[] urls = strBuilder.getSpans(0, sq.length(), URLSpan.class);
				for(URLSpan span : urls) {
					makeLinkClickable(strBuilder, span);
				}
				tv2.setText(strBuilder);
				tv2.setMovementMethod(LinkMovementMethod.getInstance());


				// Layout weights 0.1 and 9 give the value column almost all of the extra width,
				// while the label is kept to one line.
				TableRow.LayoutParams param1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
						TableRow.LayoutParams.WRAP_CONTENT, 0.1f);
				TableRow.LayoutParams param2 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
						TableRow.LayoutParams.WRAP_CONTENT, 9f);
				tv1.setLayoutParams(param1);
				tv1.setMaxLines(1);
				tv2.setLayoutParams(param2);

				row.addView(tv1);
				row.addView(tv2);

				tlt.addView(row);
				TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
						TableRow.LayoutParams.WRAP_CONTENT);
				//set row margins from the row object
				rowParams.setMargins(10, 0, 0, (int) Tools.pixelsToSp(MainActivity.mainActivity, 3f));
				row.setLayoutParams(rowParams);
				tv1.invalidate();
				tv2.invalidate();
			}
		}catch (Exception e){
			Tools.handleException(e);
		}
	}
	/**
	 * fills the detail table with the informations of the given task
	 */
	public static void loadDetail(Tools.ServerTask tasktmp, MainActivity ma) {
		try {
			Tools.ServerTask task=tasktmp;
			// A curState below 1 is handled like a missing task, so nothing is shown or changed.
			if (MainActivity.da.curState<1)
				task=null;
			// Only the task the dialog was opened with, identified by orderno, tasktype and
			// taskno, may update it; a newer object for that same task passes and refreshes the
			// values.
			if (acttask==null || task == null  || task.orderno != acttask.orderno ||
					task.tasktype != acttask.tasktype || task.taskno != acttask.taskno)
				return;//no task at all.. or the task, which the dialog was opened with, was destroyed...
			task=task.getViewTask();

			if (task.orderno == 0 && task.taskno == 0)
				task.extrainfo=" ";//no order and no task number: use a blank extrainfo

			//extract some infos from the task
			String ziporcity = task.tpostcode;
			// Builds "postcode city, street", dropping the space when the postcode is empty and
			// the comma part when the street is empty: postcode 12345, city Springfield and street
			// Main St give "12345 Springfield, Main St", while no postcode and no street give just
			// "Springfield".
			if (ziporcity.length() > 0)
				ziporcity = ziporcity + " ";
			ziporcity+=task.tcity;
			String address = ziporcity;
			if (task.tstreet.length() > 0)
				address += ", " + task.tstreet;

			String order = task.ordelno + " " + task.ordelname;
			if (task.ordelPostcodeCityStreet.length() > 0)
				order += "\r\n"+task.ordelPostcodeCityStreet;


			final SimpleDateFormat sdfday_time = new SimpleDateFormat("dd.MM.yyyy / HH:mm", Constant.LOCALE_INVARIANT);

			// vals is replaced by a new list rather than cleared, and refreshList reads this new
			// list at the end.
			vals=new ArrayList<>();
			// Null or empty extrainfo shows the requested text; a non-empty extrainfo that
			// Tools.isValueEmpty rejects adds no info row at all.
			if (task.extrainfo!=null && task.extrainfo.length()>0) {
				if (!Tools.isValueEmpty(task.extrainfo)) {
					//show the date when the info is older than five minutes
					if (task.extradate+300000L<System.currentTimeMillis()) {
						// 300000 ms is 5 * 60 * 1000, so info dated six minutes ago gets this
						// timestamp row before its text.
						vals.add(new String[]{ma.getString(R.string.info) + " " + ma.getString(R.string.from),
								sdfday_time.format(task.extradate)});
					}
					vals.add(new String[]{ma.getString(R.string.info), task.extrainfo});
				}
			}else
				vals.add(new String[]{ma.getString(R.string.info),ma.getString(R.string.requested)});
			// Called after each group; it adds a blank row only when the last row has text, so an
			// empty group does not stack two blank rows and an empty list gets none.
			addDelimiter(vals);
			if (!Tools.isValueEmpty(task.getTDesc()) || !Tools.isEmpty(address))
				vals.add(new String[]{ma.getString(R.string.target), task.getTDesc()+"\r\n"+address});
			if (!Tools.isValueEmpty(order.replace("\r\n","")))//when order is rn+rn then it is not valid
				vals.add(new String[]{ma.getString(R.string.project), order});
			if (!Tools.isValueEmpty(task.orcustno)||!Tools.isEmpty(task.orcustname))
				vals.add(new String[]{ma.getString(R.string.customer), task.orcustno + " " + task.orcustname});
			addDelimiter(vals);
			if (!Tools.isValueEmpty(task.productno))
				vals.add(new String[]{ma.getString(R.string.product), task.productno + "\r\n" + task.productdesc+"\r\n"+task.productqtystring});
			if (!Tools.isValueEmpty(task.productno2))
				vals.add(new String[]{ma.getString(R.string.product) + " 2", task.productno2 + "\r\n" + task.productdesc2+"\r\n"+task.productqtystring2});
			addDelimiter(vals);
			if (!Tools.isValueEmpty(task.remark))
				vals.add(new String[]{ma.getString(R.string.remark), task.remark});
			addDelimiter(vals);
			if (task.orderno>0)
				vals.add(new String[]{ma.getString(R.string.order),String.format("%d / %s %d",task.orderno,ma.getString(R.string.task),task.taskno)});
			if (task.plantno>0 ||!Tools.isValueEmpty(task.plantdesc))
				vals.add(new String[]{ma.getString(R.string.plant), task.plantno+" / "+task.plantdesc });
			vals.add(new String[] { ma.getString(R.string.activity),task.getActivityDesc() });
			if (task.locked)
				vals.add(new String[]{ma.getString(R.string.locked),Tools.getTranslatedYESNO(task.locked)});
			addDelimiter(vals);

			// Each time is rounded to the minute by Tools.roundDateMinute and printed as
			// day.month.year / hour:minute.
			vals.add(new String[] { ma.getString(R.string.approach),sdfday_time.format(Tools.roundDateMinute(task.getDriveStart())) });
			vals.add(new String[] { ma.getString(R.string.driveend),sdfday_time.format(Tools.roundDateMinute(task.getArriveTime())) });
			vals.add(new String[] { ma.getString(R.string.work),sdfday_time.format( Tools.roundDateMinute(task.getWorkStartTime())) });
			vals.add(new String[]{ma.getString(R.string.work)+" "+ma.getString(R.string.workend),sdfday_time.format(Tools.roundDateMinute(task.getWorkEndTime())) });
			// Task and wait durations are cast to int, dropping any fraction, before being shown
			// as minutes.
			vals.add(new String[]{ma.getString(R.string.duration),String.format("%d min / %s %d min",(int)task.ttask,ma.getString(R.string.waittime),(int)(task.twait)) });
			addDelimiter(vals);
			refreshList();

		} catch (Exception e) {
			Tools.handleException(e);
		}
	}

	/**
	 * Appends an empty {"", ""} row unless the list is null or empty or every entry of its last
	 * row is empty per Tools.isEmpty: after {"Remark", "x"} a blank row is added, after {"", ""}
	 * nothing is.
	 */
	private static void addDelimiter(ArrayList<String[]> arryref){
		if (arryref==null) return;
		if (arryref.size()==0) return;
		String[] last=arryref.get(arryref.size()-1);
		boolean everyentryisempty=true;
		for (String lastv:last) {
			if (!Tools.isEmpty(lastv))
				everyentryisempty=false;
		}
		if (!everyentryisempty)
			arryref.add(new String[]{"", ""});
	}

	/**
	 * Replaces the URLSpan with a ClickableSpan over the same start, end and flags, so a tap calls
	 * Tools.openExternMedia with the span's URL instead of the default link handling.
	 */
	public static void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
	{
		int start = strBuilder.getSpanStart(span);
		int end = strBuilder.getSpanEnd(span);
		int flags = strBuilder.getSpanFlags(span);
		ClickableSpan clickable = new ClickableSpan() {
			public void onClick(View view) {
				Tools.openExternMedia(span.getURL());
			}
		};
		strBuilder.setSpan(clickable, start, end, flags);
		strBuilder.removeSpan(span);
	}
	/**
	 * Background Async Task to download file
	 * */
	private static class DownloadFile extends AsyncTask<String, Void, String> {
		/**
		 * Kept in fields so onPostExecute can read the destination path that doInBackground
		 * stored.
		 */
		String filepath=null;
		String url=null;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... f_url) {
			// Needs the URL at index 0 and the destination path at index 1; with fewer arguments
			// it returns an empty string and filepath stays null, so onPostExecute does nothing.
			if (f_url.length<2)
				return "";
			url=f_url[0];
			filepath=f_url[1];
			int count;
			try {
				URL url = new URL(f_url[0]);
				URLConnection conection = url.openConnection();
				conection.connect();
				// download the file
				InputStream input = new BufferedInputStream(url.openStream());
				OutputStream output = new FileOutputStream(filepath);
				byte data[] = new byte[1024];
				// Copies in 1024-byte chunks until read returns -1 at end of stream, writing only
				// the count bytes actually read.
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}
				output.flush();
				output.close();
				input.close();
			} catch (Exception e) {
				Tools.handleException(e);
			}
			return filepath;
		}
		@Override
		protected void onPostExecute(String result) {
			// Uses the field filepath rather than result, opening the file with Tools.openBitmap
			// whenever a path was given.
			if (filepath!=null)
				Tools.openBitmap(new File(filepath),1);
		}
	}

}
