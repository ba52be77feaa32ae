/*
 * Edits one external-concrete delivery row of a pump ticket form in a dialog that the constructor
 * builds once and open reuses. open binds the fields, loads an existing row or starts a blank one,
 * and enables save only while the delivery ticket number and quantity are filled. Saving builds an
 * id from the form id, ticket number and producer number. If an existing row's id changed, the old
 * row is first sent with quantity -1, then the new content is sent and the form's list refreshed.
 * Delete sends the row with quantity -1, and times are normalised to HH:mm by formatTime.
 */
package com.selnerix.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selnerix.fragments.PumpTicket;
import com.selnerix.statusandroid.Formulars;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;

public class DialogExternalConcrete {

    AlertDialog dialog = null;

    EditText etDischargeStart = null;
    EditText etDtno = null;
    EditText etPumpqty = null;
    EditText etVehicle = null;
    EditText etProducer = null;
    EditText etRemark = null;
    Formulars.Form form = null;
    PumpTicket.DeltickPumpRow pumpdet = null;
    Button saveButton = null;
    Button deleteButton = null;

    /**
     * Only the dialog is created here; fields and buttons are looked up in open, after show.
     */
    public DialogExternalConcrete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mainActivity);
        LayoutInflater inflater = MainActivity.mainActivity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_externalconcrete, null);
        builder.setView(view);
        builder.setTitle(MainActivity.mainActivity.getString(R.string.externalconcrete));
        builder.setCancelable(true);
        builder.setPositiveButton(MainActivity.mainActivity.getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    String pdid = getId();
                    // A changed id means a different row key, so the old row is first sent with
                    // quantity -1, as delete does; a row with an empty id skips this.
                    if ((pumpdet.Id.length() > 0) && (!pumpdet.Id.equals(pdid))) {
                        pumpdet.PumpQty = -1;
                        MainActivity.da.sMessages.sendTicketChange(form, pumpdet);
                    }
                    // The removal above is sent before fillPumpdet overwrites this same object's
                    // fields with the new content.
                    fillPumpdet(pumpdet);
                    MainActivity.da.sMessages.sendTicketChange(form, pumpdet);
                    PumpTicket.PumpTicketFragment.refreshConcTicketList(form.id);
                } catch (Exception e) {
                    Tools.handleException(e);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog = builder.create();
        // The keyboard is hidden on every dismissal, whether by save, cancel or delete.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Tools.KeyboardUtil.hideKeyboard(MainActivity.mainActivity);
            }
        });
    }

    /**
     * Save needs only a delivery ticket number and some quantity text; the other fields are
     * optional, and the quantity is not checked to be numeric here.
     */
    private void checkValidData() {
        boolean valid = (etDtno.getText().length() > 0);
        valid = valid && (etPumpqty.getText().length() > 0);
        saveButton.setEnabled(valid);
    }

    private void loadExistingPumpDet(PumpTicket.DeltickPumpRow pd) {
        // Only hours and minutes are shown; on save, the date part is rebuilt from today.
        etDischargeStart.setText(pd.Discstart.toString("HH:mm"));
        etDtno.setText(pd.Dtno);
        etPumpqty.setText(Tools.formatDoubleDec(pd.PumpQty, 2));
        etVehicle.setText(pd.Vehno);
        etProducer.setText(pd.ProducerNo);
        etRemark.setText(pd.Remark);
    }

    /**
     * A new entry starts with the current time as its discharge start and empty other fields.
     */
    private void createNew() {
        Tools.MyDate now = Tools.MyDate.now();
        etDischargeStart.setText(now.toString("HH:mm"));
        etDtno.setText("");
        etPumpqty.setText("");
        etVehicle.setText("");
        etProducer.setText("");
        etRemark.setText("");
        pumpdet = new PumpTicket.DeltickPumpRow();
    }

    /**
     * The time is normalised by formatTime and added to today's date. For example, "7:5" becomes
     * the digits 75, is padded to 0075, and its minutes clamp to give 00:59. The entered quantity
     * also becomes MaxPumpQty, and the caption and description are rebuilt from the fields.
     */
    private void fillPumpdet(PumpTicket.DeltickPumpRow pd) throws Exception {
        String PumpDetId = getId();
        boolean objectchanged = !pd.Id.equals(PumpDetId);
        String[] timeinp = formatTime(etDischargeStart.getText().toString()).split(":");
        pd.Discstart = Tools.MyDate.today();
        if (timeinp.length >= 2) {
            pd.Discstart = pd.Discstart.addHours(Tools.tryIntParse(timeinp[0], 0));
            pd.Discstart = pd.Discstart.addMinutes(Tools.tryIntParse(timeinp[1], 0));
        }
        pd.Dtno = etDtno.getText().toString();
        pd.PumpQty = Tools.tryDoubleParse(etPumpqty.getText());
        pd.MaxPumpQty = pd.PumpQty;
        pd.Vehno = etVehicle.getText().toString();
        pd.ProducerNo = etProducer.getText().toString();
        pd.Remark = etRemark.getText().toString();
        pd.Id = getId();
        pd.Caption = MainActivity.mainActivity.getString(R.string.externalconcrete) + " ";
        pd.Caption += MainActivity.mainActivity.getString(R.string.delticket) + ": " + pd.Dtno + " ";
        if (!Tools.isEmpty(pd.Vehno)) {
            pd.Caption += MainActivity.mainActivity.getString(R.string.vehicle) + ": " + pd.Vehno + " ";
        }
        // The discharge start enters the caption only when both hour and minute are above zero, so
        // 08:00 or 00:30 leave it out.
        if ((pumpdet.Discstart.getHours() > 0) && (pumpdet.Discstart.getMinutes() > 0)) {
            pd.Caption += MainActivity.mainActivity.getString(R.string.dischargestart) + ": " + pumpdet.Discstart.toString("HH:mm") + " ";
        }
        pd.Description = MainActivity.mainActivity.getString(R.string.pumpqty) + ": " + Tools.formatDoubleDec(pumpdet.PumpQty, 2) + "m3 ";
        if (!Tools.isEmpty(pumpdet.Remark)) {
            pd.Description += MainActivity.mainActivity.getString(R.string.remark) + ": " + pumpdet.Remark + " ";
        }
        if (!Tools.isEmpty(pumpdet.ProducerNo)) {
            pd.Description += MainActivity.mainActivity.getString(R.string.producer) + ": " + pumpdet.ProducerNo + " ";
        }
    }

    /**
     * Built from the form id without its DT text, the delivery ticket number and the producer
     * number, so editing either number yields a different id.
     */
    private String getId() {
        return Tools.joinString("", "-", "PUMPDET", form.id.replace("DT", ""), etDtno.getText(), etProducer.getText());
    }

    /**
     * Opens with no existing row, so a blank entry is created.
     */
    public void open(Formulars.Form form) {
        open(form, null);
    }

    /**
     * The views are looked up after show, because the layout is attached to the dialog only then.
     */
    public void open(final Formulars.Form form, final PumpTicket.DeltickPumpRow pumpdet) {
        this.form = form;
        this.pumpdet = pumpdet;
        dialog.show();
        etDischargeStart = (EditText) dialog.findViewById(R.id.etDischargestart);
        etDtno = (EditText) dialog.findViewById(R.id.etDtno);
        etPumpqty = (EditText) dialog.findViewById(R.id.etPumpQty);
        etVehicle = (EditText) dialog.findViewById(R.id.etVehicle);
        etProducer = (EditText) dialog.findViewById(R.id.etProducer);
        etRemark = (EditText) dialog.findViewById(R.id.etRemark);
        saveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        deleteButton = (Button) dialog.findViewById(R.id.bRemoveExternal);
        // Leaving the time field rewrites its text to the HH:mm form.
        etDischargeStart.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    try {
                        etDischargeStart.setText(formatTime(etDischargeStart.getText().toString()));
                    } catch (Exception ex) {
                        Tools.handleException(ex);
                    }
                }
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (DialogExternalConcrete.this.pumpdet == null) {
                        return;
                    }
                    // Deleting is expressed as sending the row with quantity -1, the same as the
                    // removal done on save.
                    DialogExternalConcrete.this.pumpdet.PumpQty = -1;
                    MainActivity.da.sMessages.sendTicketChange(DialogExternalConcrete.this.form, DialogExternalConcrete.this.pumpdet);
                    PumpTicket.PumpTicketFragment.refreshConcTicketList(DialogExternalConcrete.this.form.id);
                    dialog.dismiss();
                } catch (Exception e) {
                    Tools.handleException(e);
                }
            }
        });
        if (pumpdet != null) {
            loadExistingPumpDet(pumpdet);
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            createNew();
            deleteButton.setVisibility(View.GONE);
        }

        TextWatcher twc = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Any edit makes the dialog non-cancelable, so back or an outside touch no
                    // longer drops the input.
                    dialog.setCancelable(false);
                    checkValidData();
                } catch (Exception e) {
                    Tools.handleException(e);
                }
            }
        };

        etDtno.addTextChangedListener(twc);
        etPumpqty.addTextChangedListener(twc);
        etDischargeStart.addTextChangedListener(twc);
        etVehicle.addTextChangedListener(twc);
        etProducer.addTextChangedListener(twc);
        etRemark.addTextChangedListener(twc);
        // This initial check disables save for a blank new row.
        checkValidData();
    }

    /**
     * Keeps only the digits, takes the last four, left-pads them with zeros, and clamps hours to
     * 0..23 and minutes to 0..59. For example, "9.30" gives 0930, shown as "09:30"; "12345" keeps
     * 2345 and gives "23:45"; "2599" gives "23:59".
     */
    private String formatTime(String text) {
        String t = text.replaceAll("\\D+", "");
        if (t.length() > 4) {
            t = t.substring(t.length() - 4);
        }
        while (t.length() < 4) {
            t = "0" + t;
        }
        int h = Tools.tryIntParse(t.substring(0, 2), 0);
        int min = Tools.tryIntParse(t.substring(2, 4), 0);
        if (h >= 24) {
            h = 23;
        }
        if (h < 0) {
            h = 0;
        }
        if (min >= 60) {
            min = 59;
        }
        if (min < 0) {
            min = 0;
        }
        return String.format("%02d", h) + ":" + String.format("%02d", min);
    }
}
