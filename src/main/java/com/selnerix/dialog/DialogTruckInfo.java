/*
 * Shows a dialog with the active task's load, water and consistency figures, and keeps it current
 * while it is open. openStatus builds the dialog and stores its views in the fields. It also
 * remembers the active task's id in openTaskId and schedules refresh every second on the UI
 * thread, using a timer obtained under TAG that is removed again when the dialog is dismissed.
 * refresh reads the task and water state from MainActivity.da, closes the dialog once the active
 * task is gone or has changed, and otherwise fills the views. Within each refresh, getWcTable
 * rebuilds the consistency table from the task's JSON and sets curConsText before refresh appends
 * it to the consistency value.
 */
package com.selnerix.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnerix.apis.ProbeParser;
import com.selnerix.statusandroid.Constant;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogTruckInfo {


    /**
     * The same key is passed to getTimer in openStatus and to remTimer on dismissal, so closing
     * the dialog removes the timer that opening it started.
     */
    private static final String TAG = "DialogTruckInfo";
    TextView tvInfo = null;
    TextView tvQty = null;
    TextView tvWaterSpec = null;
    TextView tvWaterMax = null;

    TextView tvWcTable = null;
    LinearLayout llWcTable = null;
    LinearLayout llQuantity = null;
    LinearLayout llWaterMeter = null;
    LinearLayout llOilPressure = null;
    LinearLayout llAllWc = null;
    LinearLayout llTruckInfoOil = null;

    TextView tvBottom = null;
    TextView tvProgSlump = null;
    LinearLayout llProgTable = null;

    LinearLayout llWaterMax = null;
    LinearLayout llAiCons = null;
    LinearLayout llWc = null;

    TextView tvWaterMaxText = null;
    TextView tvWaterSpecText = null;
    TextView tvWaterMeterText = null;
    TextView tvSpecWc = null;
    TextView tvCurWc = null;

    TextView tvWaterConsitencyText = null;

    Button bWaterReset = null;

    Dialog dialog = null;

    /**
     * Static, so it is shared by all instances and replaced by each call to openStatus.
     */
    static Timer timer;

    /**
     * Task id captured when the dialog opens; refresh closes the dialog when this is empty or no
     * longer matches the active task.
     */
    public String openTaskId = "";

    /**
     * Text of the highlighted table row, set by getWcTable, or "-" when no row applies; kept from
     * the previous refresh when getWcTable returns early or fails.
     */
    private String curConsText = "";

    public void openStatus(View v) {
        try {
            dialog = Tools.getDefaultDialog();
            dialog.setContentView(R.layout.dialog_truckinfo);
            MainActivity.da.countDebug = 0;


            // The task runs on the timer's thread, while views may only be touched on the UI
            // thread, hence the runOnUiThread hop.
            TimerTask tt = new TimerTask() {
                @Override
                public void run() {

                    MainActivity.mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                refresh();
                            } catch (Exception e) {
                                Tools.handleException(e);
                            }
                        }
                    });
                }
            };
            timer = MainActivity.da.getTimer(TAG);
            // No initial delay and a 1000 ms period; refresh uses the view fields assigned below,
            // so if openStatus runs on the UI thread, the posted refresh only executes after they
            // are set.
            timer.scheduleAtFixedRate(tt, 0, 1000);

            dialog.show();

            // Covers both close() and user dismissal, so refresh stops once the dialog is gone.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    try {
                        MainActivity.da.remTimer(TAG);
                    } catch (Exception e) {
                        Tools.handleException(e);
                    }
                }
            });

            llAllWc = dialog.findViewById(R.id.llAllWc);
            tvInfo = dialog.findViewById(R.id.tvInfo);
            tvQty = dialog.findViewById(R.id.tvTruckInfoQty);
            tvWcTable = dialog.findViewById(R.id.tvWcTable);
            tvBottom = dialog.findViewById(R.id.tvBottom);
            tvWaterSpec = dialog.findViewById(R.id.tvWaterSpec);
            tvWaterMax = dialog.findViewById(R.id.tvWaterMax);
            llWcTable = dialog.findViewById(R.id.llWcTable);
            llProgTable = dialog.findViewById(R.id.llProgTable);
            tvProgSlump = dialog.findViewById(R.id.tvTruckInfoProgSlump);
            tvWaterMaxText = dialog.findViewById(R.id.tvWaterMaxText);
            tvWaterSpecText = dialog.findViewById(R.id.tvWaterSpecText);
            tvWaterMeterText = dialog.findViewById(R.id.tvTruckInfoWaterCounter);
            tvWaterConsitencyText = dialog.findViewById(R.id.tvTruckInfoConsistency);

            llWaterMax = dialog.findViewById(R.id.llWaterMax);
            llAiCons = dialog.findViewById(R.id.llAiCons);
            llWc = dialog.findViewById(R.id.llWc);
            llWaterMeter = dialog.findViewById(R.id.llWaterMeter);
            llOilPressure = dialog.findViewById(R.id.llOilPressure);
            llQuantity = dialog.findViewById(R.id.llQuantity);

            tvSpecWc = dialog.findViewById(R.id.tvTruckInfoSpecWc);
            tvCurWc = dialog.findViewById(R.id.tvTruckInfoCurWc);
            bWaterReset = dialog.findViewById(R.id.bResetWaterMeter);

            // Refreshes right after the reset instead of waiting up to a second for the timer.
            bWaterReset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        MainActivity.da.water.resetWaterMeterLiter();
                        refresh();
                    } catch (Exception e) {
                        Tools.handleException(e);
                    }
                }
            });


            // If there is no active task this throws and goes to handleException after the dialog
            // is already shown; openTaskId then stays empty, so the first refresh closes the
            // dialog.
            Tools.ServerTask act = MainActivity.da.getActTask();
            openTaskId = act.getTaskID();
            MainActivity.da.sMessages.sendGetInfo(act, 1);
        } catch (Exception ex) {
            Tools.handleException(ex);
        }
    }

    public ProbeParser getInterface() {
        return MainActivity.da.pdata;
    }

    /**
     * Checks are ordered: no task gives 0, importance 1 the white icon, importance above 1 the
     * orange one. Otherwise the white icon only when the task has WC JSON, e.g. importance 0 with
     * no WC JSON returns 0 instead of a drawable id.
     */
    public static int getStatusIcon() {
        Tools.ServerTask act = MainActivity.da.getActTask();
        if (act == null) return 0;
        if (act.important == 1) return R.drawable.ic_info_white_24dp;
        if (act.important > 1) return R.drawable.ic_info_orange_24dp;
        if (act.hasWcJson()) return R.drawable.ic_info_white_24dp;
        return 0;

    }

    public void close() {
        dialog.dismiss();
    }

    /**
     * Runs each second from the timer and after a water-meter reset; any exception, such as from
     * parsing wcjson, is passed to handleException and leaves the views as they were.
     */
    public void refresh() {
        try {
            Tools.ServerTask act = MainActivity.da.getActTask();
            // Closing here also removes the timer through the dismiss listener, so no further
            // refreshes run.
            if (act == null || openTaskId.length() == 0) {
                close();
                return;
            }
            if (!openTaskId.equals(act.getTaskID())) {
                close();
                return;
            }
            // Set before the WC JSON check, so the info text updates even when the rest of the
            // block is hidden.
            tvInfo.setText(act.wcInfo);

            // Returns before parsing wcjson, so the remaining views keep whatever they last
            // showed.
            if (!act.hasWcJson()) {
                llAllWc.setVisibility(View.GONE);
                return;
            } else {
                llAllWc.setVisibility(View.VISIBLE);
            }

            // The table, maximum-water, consistency and W/C rows need the WC JSON to be enabled as
            // well as not hidden; water meter, quantity and oil pressure depend only on their hide
            // flags.
            boolean wcJsonActive = act.isWcJsonEnabled();
            llWcTable.setVisibility(wcJsonActive && !act.hideDisplayField(Constant.HideDisplayField.ConsistencyText) ? View.VISIBLE : View.GONE);
            llWaterMax.setVisibility(wcJsonActive && !act.hideDisplayField(Constant.HideDisplayField.MaxSitewater) ? View.VISIBLE : View.GONE);
            llAiCons.setVisibility(wcJsonActive && !act.hideDisplayField(Constant.HideDisplayField.Consistency) ? View.VISIBLE : View.GONE);
            llWc.setVisibility(wcJsonActive && !act.hideDisplayField(Constant.HideDisplayField.WC) ? View.VISIBLE : View.GONE);
            llWaterMeter.setVisibility(!act.hideDisplayField(Constant.HideDisplayField.Watermeter) ? View.VISIBLE : View.GONE);
            llQuantity.setVisibility(!act.hideDisplayField(Constant.HideDisplayField.Quantity) ? View.VISIBLE : View.GONE);
            llOilPressure.setVisibility(!act.hideDisplayField(Constant.HideDisplayField.OilPressure) ? View.VISIBLE : View.GONE);

            // Infozeug ...


            JSONObject jwc = new JSONObject(act.wcjson);

            // Estimated water inside the drum; passed to getCurWC, getCons and isOverMaxWater
            // below.
            double wAI = MainActivity.da.water.waterAi.getAllWaters().estimateInside();
            // menge and qty read the same product quantity; menge feeds only the in-vehicle
            // amount.
            double menge = act.getProductQty();
            double watercur = act.getWaterSpec();
            double watermax = act.getWaterMax();
            double qty = act.getProductQty();

            double watercurTask = MainActivity.da.water.getCalcConcInclEstimated();
            // Negative extra quantities are treated as 0.
            double extraQty = Math.max(0, act.getExtraQty());
            double discQty = MainActivity.da.getDiscQty();
            // In-vehicle amount is the loaded quantity minus what was discharged beyond the extra
            // quantity. For example, with 8 loaded, 0.5 extra and 3 discharged: 8 - max(0, 2.5) =
            // 5.5. With only 0.3 discharged it stays 8, and with no loaded quantity it is 0.
            double ges = 0;
            if (menge > 0)
                ges = menge - Math.max(0, discQty - extraQty);
            double wcmax = act.getWcMax();
            double curwc = act.getCurWC(wAI);
            double wcset = act.getWcSet();

            // A negative value stands for no reading and is shown as "-".
            double concAI1 = MainActivity.da.getConsistency1Bar();

            Constant.ConsistenceType consType = act.getConsistenceType();

            // The raw consistency is scaled by the consistency type's display factor before it is
            // shown with the type's unit.
            double cist = act.getCons(wAI);
            double computedCons = cist * consType.displayFactor;


            // The table is rebuilt on every refresh; clearing first keeps tables from stacking. A
            // null result from getWcTable leaves the area empty.
            llWcTable.removeAllViews();
            View tabView = getWcTable(jwc);
            if (tabView != null) {
                llWcTable.addView(tabView);
            }
            // This replaces the visibility set at the top of refresh, so the table area's
            // visibility ends up depending only on the ConsistencyTable flag.
            llWcTable.setVisibility(act.hideDisplayField(Constant.HideDisplayField.ConsistencyTable) ? View.GONE : View.VISIBLE);


            tvWaterMaxText.setText("Maximal zulässige Wasserzugabe");

            // A spec W/C of 0 or below, or a hidden one, is shown as "-".
            if (wcmax > 0 && !act.hideDisplayField(Constant.HideDisplayField.SpecWC)) {
                tvSpecWc.setText(Tools.formatDoubleDecCF(wcmax, 2));
            } else {
                tvSpecWc.setText("-");
            }
            // In landscape the label gets weight 0 and stays at its content width; in portrait
            // weight 1 lets it take the row's spare space.
            int orient = MainActivity.mainActivity.getResources().getConfiguration().orientation;

            tvWaterMaxText.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    orient == Configuration.ORIENTATION_LANDSCAPE ? 0 : 1));


            if (concAI1 >= 0) {
                tvWaterConsitencyText.setText("" + Tools.formatDoubleDecCF(concAI1, 0));
            } else {
                tvWaterConsitencyText.setText("-");
            }


            String info1 = "";
            // The small threshold keeps rounding noise from adding a "+ 0.00 m³" suffix.
            if (extraQty > 1e-7) {
                info1 = " + " + Tools.formatDoubleDecCF(extraQty, 2) + " m³";
            }


            tvQty.setText("Beladen: " + Tools.formatDoubleDecCF(qty, 2) + " m³" + info1
                    + " / Im Fahrzeug: " + Tools.formatDoubleDecCF(ges, 2) + " m³"
            );

            // Litres per cubic metre are guarded against a zero quantity; for example 120 L over 8
            // m³ shows 15 L/m³, and with no quantity it shows 0.
            tvWaterMax.setText(Tools.formatDoubleDecCF(qty > 0 ? watermax / qty : 0, 0) + " L/m³ (" +
                    Tools.formatDoubleDecCF(qty, 2) + " m³ -> " +
                    Tools.formatDoubleDecCF(watermax, 0) + " L)"
            );

            // With the value hidden, consText is empty, so only the parenthesised row text
            // remains, e.g. " (txt)".
            if (computedCons > 0) {
                String consText = Tools.formatDoubleDecCF(computedCons, 0) + " " + consType.unit;
                if (act.hideDisplayField(Constant.HideDisplayField.ConsistencyValue)) consText = "";

                if (!Tools.isEmpty(curConsText) && !act.hideDisplayField(Constant.HideDisplayField.ConsistencyText))
                    consText += " (" + curConsText + ")";
                tvProgSlump.setText(consText);

            } else {
                tvProgSlump.setText("-");
            }


            if (curwc > 0 && !act.hideDisplayField(Constant.HideDisplayField.ActWC))
                tvCurWc.setText("" + Tools.formatDoubleDecCF(curwc, 2));
            else tvCurWc.setText("-");

            // Red whenever current W/C exceeds the maximum, even when the value itself is hidden
            // as "-".
            if (curwc > wcmax) {
                tvCurWc.setTextColor(Color.RED);
            } else {
                tvCurWc.setTextColor(Color.WHITE);
            }
            // When the estimated water is over the maximum, the prognosis table is hidden along
            // with the red maximum-water text.
            if (act.isOverMaxWater(wAI)) {
                tvWaterMax.setTextColor(Color.RED);
                llProgTable.setVisibility(View.GONE);
            } else {
                tvWaterMax.setTextColor(Color.WHITE);
                llProgTable.setVisibility(View.VISIBLE);
            }

            double waterMeterLiter = MainActivity.da.water.getWaterMeterLiter();
            // A negative meter value means no reading.
            if (waterMeterLiter >= 0) {
                tvWaterMeterText.setText("" + Tools.formatDoubleDecCF(waterMeterLiter, 0));
            } else tvWaterMeterText.setText("- L");

            StringBuilder sb = new StringBuilder();
            sb.append("Zugabewasser auf Baustelle: ");

            // Litres added on site with a per-m³ figure to one decimal, e.g. 40 L over 8 m³ gives
            // 5.0 L/m³; 0 when there is no quantity.
            sb.append("Fahrzeug: " + Tools.formatDoubleDecCF(watercurTask, 0)
                    + " L (" + Tools.formatDoubleDecCF(qty > 0 ? watercurTask / qty : 0, 1) + " L/m³)");


            tvBottom.setText(sb.toString());
            tvBottom.setVisibility(act.hideDisplayField(Constant.HideDisplayField.ActSitewater) ? View.GONE : View.VISIBLE);

        } catch (Exception ex) {
            Tools.handleException(ex);
        }
    }


    /**
     * Expects a "txttbl" array whose entries have "txt", "water" and "target". The row after the
     * last exceeded "water" threshold is the current one. Only rows after it show the litres still
     * needed to reach their "target". It returns null and sets curConsText to "-" when the current
     * row has empty text or the last threshold is exceeded.
     */
    public View getWcTable(JSONObject datajson) {
        try {

            TableLayout.LayoutParams trParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
            TableRow.LayoutParams tvParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

            TableLayout table = new TableLayout(MainActivity.mainActivity);


            LinearLayout.LayoutParams tableParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            table.setLayoutParams(tableParams);

            // Without a table, curConsText keeps its previous value.
            if (!datajson.has("txttbl")) {
                return null;
            }
            JSONArray arr = datajson.getJSONArray("txttbl");

            // Uses the task's calculated water including the estimate, not the drum estimate
            // refresh passes to getCurWC.
            double wAi = MainActivity.da.water.getCalcConcInclEstimated();

            // row following the last one whose water threshold is already exceeded
            int iind = 0;
            // Takes the last row whose threshold is exceeded, so with thresholds 10, 20, 30 and 25
            // L the index is 2, and with 5 L it is 0. With 35 L it is 3, clamped to 2 below. An
            // empty array clamps to -1, builds no rows and leaves curConsText unchanged.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                if (wAi > obj.getDouble("water")) iind = i + 1;
            }
            if (iind >= arr.length()) iind = arr.length() - 1;


            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                TableRow row = new TableRow(MainActivity.mainActivity);
                row.setLayoutParams(trParams);

                String txt = obj.getString("txt");
                TextView tv = new TextView(MainActivity.mainActivity);
                tv.setText(txt);
                tv.setLayoutParams(tvParams);
                tv.setTextAppearance(MainActivity.mainActivity, R.style.TruckInfoDetail);
                tv.setPadding(5, 5, 5, 5);
                row.addView(tv);

                double wori = obj.getDouble("water");
                // Litres still needed to reach this row's target, e.g. target 40 with 25 L gives
                // "-> 15 L".
                double wneed = obj.getDouble("target") - wAi;
                TextView tv2 = new TextView(MainActivity.mainActivity);
                tv2.setText("-> " + Tools.formatDoubleDec(wneed, 0) + " L");
                // Blank for the current and earlier rows, and when less than 1 L is needed.
                if (i <= iind || wneed < 1) tv2.setText("");
                tv2.setLayoutParams(tvParams);
                tv2.setTextAppearance(MainActivity.mainActivity, R.style.TruckInfoDetail);
                tv2.setPadding(5, 5, 5, 5);
                row.addView(tv2);
                if (i == iind) {
                    // Past the last threshold the whole table is discarded, not just coloured,
                    // because null is returned.
                    if (wAi > wori && i == arr.length() - 1) {
                        tv.setTextColor(Color.RED);
                        tv2.setTextColor(Color.RED);
                        curConsText = "-";
                        return null;
                    } else {
                        tv.setTextColor(Color.GREEN);
                        tv2.setTextColor(Color.GREEN);
                        // A current row with no text also drops the table.
                        if (txt.length() == 0) {
                            curConsText = "-";
                            return null;
                        }
                        curConsText = txt;
                        tv.setTypeface(null, Typeface.BOLD);
                        tv2.setTypeface(null, Typeface.BOLD);
                    }
                }
                // Rows after the current one are still added, uncoloured.
                row.setBackground(ContextCompat.getDrawable(MainActivity.mainActivity, R.drawable.row_wctable));
                table.addView(row);


            }
            return table;
        } catch (Exception ex) {
            // A missing key or wrong type in any row ends here with null, and curConsText keeps
            // its last value.
            Tools.handleException(ex);
            return null;
        }

    }


}
