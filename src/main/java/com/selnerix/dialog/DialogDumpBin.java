/*
 * Shows a dialog with one text row per dump bin of a server task, where the user types or scans
 * ids, and keeps those rows in step with server checks. Any edit marks every row as a warning and
 * sets a changed flag under MainActivity.da.l. checkSendDumpbinMessage then sends the
 * Base64-joined ids with a fresh change id, and handleServerMessage applies per-row codes only
 * when the reply carries that same id. The accept button stays enabled only while
 * getGlobalErrorState finds no error, and scans fill rows one after another through lastRequestQr.
 */
package com.selnerix.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnerix.fragments.Status;
import com.selnerix.statusandroid.Constant;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;
import com.selnerix.utils.QRCode;

public class DialogDumpBin {
    /**
     * The task shown last; showDialog compares its task id with the new task's id to decide
     * whether to keep the previous rows.
     */
    public Tools.ServerTask task = null;
    ViewHolder[] holder = null;
    AlertDialog dialog = null;
    TextView tvMessage = null;
    Button bAccept = null;
    /**
     * Set by setDumpbinChanged and cleared by checkSendDumpbinMessage, both while holding
     * MainActivity.da.l.
     */
    boolean changed = false;
    /**
     * Incremented before each send, so the first send uses 1; a server reply naming any other id
     * is dropped as stale.
     */
    long lastChangeId = 0;
    /**
     * Index of the row the pending scan should fill, or -1 when no scan is pending.
     */
    int lastRequestQr = -1;
    ImageButton ibQrCode = null;

    /**
     * Puts a scanned value into the waiting row unless some row already holds exactly that value,
     * then asks for the next empty row. Example: with rows "A", "", "" and lastRequestQr 1,
     * scanning "B" fills row 1, sends, and requests a scan for row 2. Scanning "A" fills nothing
     * and requests row 1 again.
     */
    public void handleQRCode(String contents) {
        // Ignores a result when no row is waiting or when the index lies outside the current rows.
        if (lastRequestQr < 0 || lastRequestQr >= holder.length) {
            return;
        }
        Tools.showToast(contents, Toast.LENGTH_LONG);
        for (int i = 0; i < holder.length; i++) {
            if (holder[i].etDumpbinId.getText().toString().equals(contents)) {
                lastRequestQr = -1;
            }
        }
        if (lastRequestQr >= 0) {
            holder[lastRequestQr].etDumpbinId.setText(contents);
            setDumpbinChanged();
            checkSendDumpbinMessage();
        }
        // Follow-up scans pass false, so only rows with empty text are picked, not rows that
        // merely carry an error code.
        lastRequestQr = getNextQrRequest(false);
        if (lastRequestQr >= 0) {
            requestQrCode(false);
        }
    }

    /**
     * Encodes each row's text with Base64 and joins the results with ';' in row order, so a ';'
     * typed into an id cannot split it. Empty rows still take a slot, so n rows always give n-1
     * separators.
     */
    private String getDumpBinIds() {
        String ids = "";
        for (ViewHolder vh : holder) {
            if (ids.length() > 0) {
                ids += ";";
            }
            ids += Tools.encodeB64(vh.etDumpbinId.getText().toString());
        }
        return ids;
    }

    /**
     * The changed flag is read and cleared under the shared lock, so one change is sent at most
     * once, with a new change id that the server's reply names. The early return still unlocks
     * through finally.
     */
    public void checkSendDumpbinMessage() {
        MainActivity.da.l.lock();
        try {
            if (!changed) {
                return;
            }
            changed = false;
            MainActivity.da.sMessages.sendDumpbinIds(getDumpBinIds(), ++lastChangeId);
        } finally {
            MainActivity.da.l.unlock();
        }
    }

    /**
     * Marks the rows as a warning until the server answers, then raises the changed flag and
     * refreshes the message, which also re-evaluates the accept button. It does not send;
     * checkSendDumpbinMessage does that.
     */
    public void setDumpbinChanged() {
        for (int i = 0; i < holder.length; i++) {
            holder[i].setDumpbinError(Constant.DumpbinError.dbWarning);
            if (holder[i].etDumpbinId.getText().toString().length() > 0) {
            }
        }
        MainActivity.da.l.lock();
        try {
            changed = true;
        } finally {
            MainActivity.da.l.unlock();
        }
        setMessage(MainActivity.mainActivity.getString(R.string.checkisrunning));
    }

    /**
     * data[1] is the change id. A value that does not parse becomes 0, which matches only before
     * the first send.
     */
    public void handleServerMessage(String[] data) {
        long mid = Tools.tryLongParse(data[1], 0);
        if (mid != lastChangeId) {
            return;
        }
        // data[2] holds one code per row, in row order. It must not have more entries than there
        // are rows. A code that does not parse counts as 0. data[3], if present, is the server's
        // text for the dialog.
        String[] ids = data[2].split("\\;");
        for (int i = 0; i < ids.length; i++) {
            holder[i].setDumpbinError(Constant.DumpbinError.getTypeValue(Tools.tryIntParse(ids[i], 0)));
        }
        setMessage(data.length > 3 ? Tools.decodeB64b(data[3]) : "");
    }

    /**
     * Walks the rows in order. An empty row returns dbError at once, and a row whose error type is
     * dbError returns its own value. A warning only raises the result, so the worst state wins:
     * ok, warning, ok gives warning, while warning, empty gives dbError.
     */
    public Constant.DumpbinError getGlobalErrorState() {
        Constant.DumpbinError result = Constant.DumpbinError.dbOk;
        for (int i = 0; i < holder.length; i++) {
            if (holder[i].etDumpbinId.getText().length() <= 0) {
                return Constant.DumpbinError.dbError;
            } else if (holder[i].dumpbinError.getErrorType() == Constant.DumpbinError.dbError) {
                return holder[i].dumpbinError;
            } else if (holder[i].dumpbinError == Constant.DumpbinError.dbWarning) {
                result = holder[i].dumpbinError;
            }
        }
        return result;
    }

    public void setMessage(String message) {
        try {
            // Returns early while the dialog's views have not been built by showDialog.
            if (tvMessage == null) {
                return;
            }
            Constant.DumpbinError ge = getGlobalErrorState();
            if (ge.getErrorType() == Constant.DumpbinError.dbError) {
                bAccept.setEnabled(false);
                bAccept.setTextColor(Color.GRAY);
            } else {
                bAccept.setEnabled(true);
                bAccept.setTextColor(Color.WHITE);
            }
            tvMessage.setText(message);
            // The text colour follows the overall state rather than any single row.
            tvMessage.setTextColor(ge.getForeColor());
        } catch (Exception e) {
            Tools.handleException(e);
        }
    }

    /**
     * Returns the first row to scan, or -1 if none. With clearEmptyRows true, a row whose code has
     * error type also qualifies; otherwise only rows with empty text do.
     */
    private int getNextQrRequest(boolean clearEmptyRows) {
        for (int i = 0; i < holder.length; i++) {
            if (clearEmptyRows && holder[i].dumpbinError.getErrorType() == Constant.DumpbinError.dbError) {
                return i;
            } else if (holder[i].etDumpbinId.getText().length() <= 0) {
                return i;
            }
        }
        return -1;
    }

    private void requestQrCode(boolean clearEmptyRows) {
        // The chosen row is remembered before the scan is requested, so the result can find its
        // row later; with no row to fill, no scan is requested.
        lastRequestQr = getNextQrRequest(clearEmptyRows);
        if (lastRequestQr < 0) {
            return;
        }
        QRCode.requestQr(5573, null);
    }

    /**
     * Builds and shows the dialog for the given task. Rows are built before setDumpbinChanged so
     * it can mark them, and bAccept is read only after show, when the positive button exists.
     */
    private void showDialog(Tools.ServerTask task) {
        MainActivity.da.sMessages.lastDumpBinMessage = "";
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mainActivity, android.R.style.Theme_Holo_NoActionBar);
        builder.setTitle(MainActivity.mainActivity.getString(R.string.loaddumpbin));

        LayoutInflater inflater = MainActivity.mainActivity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_dumpbin, null);
        builder.setView(view);
        tvMessage = (TextView) view.findViewById(R.id.dumpbin_message);
        LinearLayout ll = (LinearLayout) view.findViewById(R.id.dumpbin_list);
        TextView tvDesc = (TextView) view.findViewById(R.id.tv_Desc);
        String desc = "";
        if (!Tools.isEmpty(task.assetGroup)) {
            desc = MainActivity.mainActivity.getString(R.string.dumpgroup) + ": " + task.assetGroup;
        }
        // A non-empty group line always gets a CRLF, even when no product line follows.
        if (!Tools.isEmpty(desc)) {
            desc += "\r\n";
        }
        if (!Tools.isEmpty(task.productno)) {
            tvDesc.setText(desc + MainActivity.mainActivity.getString(R.string.product) + ": " + task.productno + " / " + task.productdesc);
        } else {
            tvDesc.setText(desc);
        }
        ibQrCode = (ImageButton) view.findViewById(R.id.bQRCodeScan);
        ibQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    requestQrCode(true);
                }
                catch(Exception ex)
                {
                    Tools.handleException(ex);
                }
            }
        });

        // A new array is made only for a different task. For the same task, the old holders are
        // reused below to copy their text into fresh rows. The array length comes from the earlier
        // task, so dumpbinCount must not exceed it for the same task id.
        if (this.task == null || !this.task.getTaskID().equals(task.getTaskID())) {
            holder = new ViewHolder[task.dumpbinCount];
        }

        for (int i = 0; i < task.dumpbinCount; i++) {
            View rowView = inflater.inflate(R.layout.tabletrow_dumpbin, null);
            ll.addView(rowView);
            ViewHolder vh = new ViewHolder(rowView);
            // Text from the previous dialog wins. The task's preset id fills a row only when that
            // row is still empty and the task has an id at that index.
            if (holder[i] != null) {
                vh.loadFrom(holder[i]);
            }
            if (vh.etDumpbinId.getText().length() <= 0 && task.dumpBinIds.length > i) {
                vh.etDumpbinId.setText(task.dumpBinIds[i]);
            }
            holder[i] = vh;
            // The watcher is added after the text is set, so prefilling does not count as an edit;
            // every later keystroke marks the rows changed.
            vh.etDumpbinId.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable sender) {
                    setDumpbinChanged();
                }
            });
        }

        builder.setPositiveButton(MainActivity.mainActivity.getString(R.string.loadup), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The ids are stored under dumpbinids even when no status fragment is present
                    // to handle the event.
                    MainActivity.da.extra.setValue("dumpbinids", getDumpBinIds());
                    if (Status.StatusFragment._this != null) {
                        Status.StatusFragment._this.workPress(Constant.EventId.dumpbindialog);
                    }
                } catch (Exception ex) {
                    Tools.handleException(ex);
                }
            }
        });
        builder.setNegativeButton(MainActivity.mainActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog = builder.create();
        dialog.show();
        bAccept = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Clearing these flags lets the row EditTexts take focus and the soft keyboard, which is
        // then asked to show.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.setCanceledOnTouchOutside(false);
        Tools.setDefaultDialogStyle(dialog);
        // Runs after bAccept is set, so this first check disables accept while any row is empty.
        // It also raises changed, so the next checkSendDumpbinMessage sends the initial ids.
        setDumpbinChanged();
        // Assigned last, so the task-id comparison above still saw the previous task.
        this.task = task;

    }

    public boolean isOpen() {
        if (dialog == null) {
            return false;
        }
        return dialog.isShowing();
    }

    /**
     * Keeps a single instance in MainActivity.da, so rows survive between openings; a call while
     * the dialog is showing does nothing.
     */
    public static void openDialog(Tools.ServerTask task) {
        if (MainActivity.da.dialogDumpBin == null)
            MainActivity.da.dialogDumpBin = new DialogDumpBin();
        if (MainActivity.da.dialogDumpBin.isOpen()) {
            return;
        }
        MainActivity.da.dialogDumpBin.showDialog(task);
    }

    /**
     * One row: the id field and its last known state, which is dbError until set otherwise.
     */
    static class ViewHolder {
        public EditText etDumpbinId = null;
        public Constant.DumpbinError dumpbinError = Constant.DumpbinError.dbError;

        public ViewHolder(View view) {
            etDumpbinId = (EditText) view.findViewById(R.id.etDumpbinId);

        }

        public void setDumpbinError(Constant.DumpbinError dbe) {
            dumpbinError = dbe;
            etDumpbinId.setTextColor(dbe.getForeColor());
        }

        /**
         * Copies only the text; the state is then set for all rows by setDumpbinChanged at the end
         * of showDialog.
         */
        public void loadFrom(ViewHolder vh) {
            this.etDumpbinId.setText(vh.etDumpbinId.getText());
        }
    }
}
