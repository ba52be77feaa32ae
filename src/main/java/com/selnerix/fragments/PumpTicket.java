/*
 * Keeps the concrete tickets of a pump form and shows them as an editable list. ConcTicketList
 * maps each ticket by Id. loadFromString fills it from a server response that mixes ConcTicket
 * lines with Base64-encoded DeltickPumpRow entries, and each change calls
 * PumpTicketFragment.refreshConcTicketList with the list's form id. The fragment holds its views
 * and current form id in static fields, so these static refreshes reach the view on screen and do
 * nothing before it exists. A refresh matches table rows to the list, adds new rows and renumbers
 * each ticket's Index. Row edits set PumpQty and are sent through da.sMessages, while freezeEvents
 * mutes listeners during the code's own view writes.
 */
package com.selnerix.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;
import androidx.collection.LongSparseArray;
import androidx.fragment.app.Fragment;

import com.selnerix.dialog.DialogDelTicket;
import com.selnerix.dialog.DialogExternalConcrete;
import com.selnerix.statusandroid.Formulars;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;
import com.selnerix.statusandroid.Tools.MyDate;
import com.selnerix.utils.MultiProgressBar;
import com.selnerix.utils.QRCode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import static com.selnerix.statusandroid.MainActivity.da;
import static com.selnerix.statusandroid.MainActivity.mainActivity;
import static com.selnerix.statusandroid.Tools.decodeB64b;
import static com.selnerix.statusandroid.Tools.formatDoubleDec;
import static com.selnerix.statusandroid.Tools.formatDoubleDecCF;
import static com.selnerix.statusandroid.Tools.handleException;
import static com.selnerix.statusandroid.Tools.joinString;
import static com.selnerix.statusandroid.Tools.setDefaultDialogStyle;
import static com.selnerix.statusandroid.Tools.tryDoubleParse;

@SuppressWarnings("WeakerAccess")
public class PumpTicket {

    /**
     * Opens the external-concrete dialog on an existing pumped row so it can be edited. Rows that
     * are not DeltickPumpRow never reach this method, because the row click listener filters them
     * out first.
     */
    private static void openExternalConcrete(DeltickPumpRow pumpDet, Formulars.Form form) {
        new DialogExternalConcrete().open(form, pumpDet);
    }

    /**
     * A LongSparseArray that can go through Java serialization. Its parent is not Serializable, so
     * default serialization would write none of the stored pairs. writeObject and readObject
     * therefore carry the contents as an array of key and value pairs.
     */
    static class SerializableLongSparseArray<E> extends LongSparseArray<E> implements Serializable {

        private static final long serialVersionUID = 824056059663678000L;


        public SerializableLongSparseArray(int initialCapacity) {
            super(initialCapacity);
        }

        public SerializableLongSparseArray() {
            super();
        }

        /**
         * Each slot of data holds a two-element array {key, value} at the same position as in the
         * sparse array. For example, keys 3 and 9 become [[3, a], [9, b]]. The loop direction does
         * not change the result.
         */
        private void writeObject(ObjectOutputStream stream) throws IOException {
            int size = size();

            Object[] data = new Object[size];
            for (int index = size - 1; index >= 0; index--)
                data[index] = new Object[]{keyAt(index), valueAt(index)};
            stream.writeObject(data);
        }

        @SuppressWarnings("unchecked")
        private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
            Object[] data = (Object[]) stream.readObject();
            for (int index = data.length - 1; index >= 0; index--) {
                Object[] element = (Object[]) data[index];
                append((Long) element[0], (E) element[1]);
            }
        }
    }

    /**
     * A ticket parsed from a semicolon-separated server line. DtBarcode is its decoded barcode,
     * which can also become its map key.
     */
    public static class ConcTicket extends BaseTicket implements Serializable {
        public String DtBarcode = "";

        static ConcTicket parseConcTicket(String data) {
            // The field separator is ';'. The Id, caption and description are taken as they are,
            // so a semicolon inside any of them would shift every later field.
            String[] items = data.split("\\;");
            if (items.length < 5) return null;

            // Only five fields are guaranteed at this point, yet indexes 5 and 6 are read below.
            // The array is therefore first run through Tools.expandArrayString with 50.
            items = Tools.expandArrayString(items, 50);

            ConcTicket res = new ConcTicket();
            res.Id = items[0];
            res.Dtno = items[1];
            res.Caption = items[2];
            res.Description = items[3];
            res.MaxPumpQty = Tools.tryDoubleParse(items[4]);
            res.PumpQty = Tools.tryDoubleParse(items[5]);
            res.DtBarcode = Tools.decodeB64b(items[6]);
            // When the barcode is not empty and da.serverVersion is at least 3.2999, the barcode
            // replaces Id. The ticket is then stored and matched under its barcode, the same key
            // that addConcTicketFromBarcode uses.
            if (res.DtBarcode.length() > 0)
                if (da.serverVersion >= 3.2999)
                    res.Id = res.DtBarcode;

            return res;
        }

        @NonNull
        @Override
        public String toString() {
            // Text meant for logs only. It is not the format that parseConcTicket reads.
            return "id=" + Id + "; dtno=" + Dtno + "; index =" + Index;
        }

        @Override
        public String getServerData() {
            // Sends only the Id and the pumped quantity, with the quantity formatted to two
            // decimals and joined by ';'. Caption, description and the maximum stay on the
            // server's side.
            return joinString("", ";", Id, formatDoubleDecCF(PumpQty, 2));
        }
    }


    /**
     * Fields shared by both kinds of ticket. Index is the display position that
     * refreshConcTicketList writes back, and getValues and loadFromString sort or seed on it.
     * PumpQty is the amount entered as pumped, and MaxPumpQty is the amount that was delivered.
     */
    public static abstract class BaseTicket implements Serializable {
        public int Index = 0;
        public String Id = "";
        public String Caption = "";
        public String Description = "";
        public String Dtno = "";
        public double PumpQty = 0;
        public double MaxPumpQty = 0;

        boolean isPumped() {
            // Uses a small threshold instead of > 0 so that leftovers of double arithmetic close
            // to zero count as not pumped. A quantity of exactly 0 or any negative value is also
            // not pumped.
            return PumpQty > 0.0000001;
        }

        public abstract String getServerData();
    }


    /**
     * A pump detail row coming from the server or from a local edit. The fragment shows it on a
     * dark grey background, and clicking it opens DialogExternalConcrete for editing.
     */
    public static class DeltickPumpRow extends BaseTicket implements Serializable {
        public String ProducerNo = "";
        public MyDate Proddate = new MyDate(0);
        public MyDate Discstart = new MyDate(0);
        public String Vehno = "";
        public String Remark = "";

        @Override
        public String getServerData() {
            // Sends every editable field in a fixed order: Id, production date, discharge start,
            // vehicle number, remark and quantity. Each value is turned to text by joinString.
            return joinString("", ";", Id, Proddate, Discstart, Vehno, Remark, PumpQty);
        }

        /**
         * Parses a decoded pump detail entry whose fields are separated by ';'. Fewer than five
         * fields gives null. Any exception thrown while reading the fields, for example from
         * MyDate.Parse, is passed to handleException, and the method also returns null.
         */
        static DeltickPumpRow parseDeltickPumpRow(String data) {
            String[] items = data.split("\\;");
            if (items.length < 5) return null;

            items = Tools.expandArrayString(items, 50);

            DeltickPumpRow res = new DeltickPumpRow();
            try {
                res.Id = items[0];
                res.Dtno = items[1];
                res.ProducerNo = items[2];
                res.Proddate = MyDate.Parse((items[3]));
                res.Discstart = MyDate.Parse((items[4]));
                res.Vehno = items[5];
                res.Remark = items[6];
                // Both quantities come from the same field. A row loaded this way counts as fully
                // pumped whenever that value is above zero, so its switch shows as on.
                res.MaxPumpQty = res.PumpQty = tryDoubleParse(items[7]);

                res.Caption = items[8];
                res.Description = items[9];
            } catch (Exception ex) {
                handleException(ex);
                return null;
            }

            return res;
        }
    }

    /**
     * Holds the tickets of one form, keyed by Id, so a second ticket with the same Id replaces the
     * first. formID, changeid and pumpid are copied from the last server response that
     * loadFromString read.
     */
    public static class ConcTicketList implements Serializable {
        Map<String, BaseTicket> tickets = new HashMap<>();
        private String formID = "";
        private long changeid = 0;
        public long pumpid = 0;
        private boolean locked = false;

        /**
         * A negative PumpQty is the signal to drop the row. Any other value inserts the row or
         * replaces the one with the same Id. The view is not refreshed here, so callers must
         * refresh it themselves.
         */
        public void mergeLocalPumpdet(DeltickPumpRow pumpdet) {
            if (pumpdet.PumpQty < 0) {
                tickets.remove(pumpdet.Id);
            } else
                tickets.put(pumpdet.Id, pumpdet);
        }

        public boolean isLocked() {
            return false;
        }

        /**
         * Refreshes the view only when the flag actually changes, so repeated calls cost nothing.
         * unlock mirrors this.
         */
        public void setLocked() {
            if (locked)
                return;
            locked = true;
            PumpTicketFragment.refreshConcTicketList(formID);
        }

        public void unlock() {
            if (!locked)
                return;
            locked = false;
            PumpTicketFragment.refreshConcTicketList(formID);
        }

        /**
         * Starts from any one ticket's Index and takes the minimum over all of them. An empty map
         * gives 0. For example, indexes 2, 0 and 5 give 0, so loadFromString would give a new
         * ticket -1.
         */
        public int getLowsetIndex() {
            if (tickets.size() <= 0)
                return 0;
            int res = tickets.values().toArray(new BaseTicket[0])[0].Index;
            for (Map.Entry<String, BaseTicket> pair : tickets.entrySet()) {
                res = Math.min(res, tickets.get(pair.getKey()).Index);
            }
            return res;
        }

        /**
         * Same scan as getLowsetIndex, but it takes the maximum. An empty map gives 0.
         */
        public int getHighestIndex() {
            if (tickets.size() <= 0)
                return 0;
            int res = tickets.values().toArray(new BaseTicket[0])[0].Index;
            for (Map.Entry<String, BaseTicket> pair : tickets.entrySet()) {
                res = Math.max(res, tickets.get(pair.getKey()).Index);
            }
            return res;
        }

        public void increaseChangeID() {
            changeid += 1;
        }

        public int getSize() {
            return tickets.size();
        }

        public long getChangeid() {
            return changeid;
        }

        public String getFormID() {
            return formID;
        }

        public BaseTicket get(String id) {
            return tickets.get(id);
        }

        /**
         * Replaces any ticket already stored under the same Id and does not trigger a refresh.
         */
        public void add(BaseTicket concTicket) {
            tickets.put(concTicket.Id, concTicket);
        }

        public void remove(String id) {
            if (tickets.get(id) != null)
                tickets.remove(id);
        }

        /**
         * Returns a new list, so callers can change it without affecting the map. The comparator
         * names its arguments in reverse, which makes it return 1 when the second argument has the
         * larger Index. The result is therefore sorted by Index from high to low, for example 0,
         * 2, 1 becomes 2, 1, 0.
         */
        public ArrayList<BaseTicket> getValues() {
            ArrayList<BaseTicket> res = new ArrayList<>();
            for (BaseTicket c : tickets.values())
                res.add(c);
            Collections.sort(res, new Comparator<BaseTicket>() {
                @Override
                public int compare(BaseTicket ticket2, BaseTicket ticket1) {
                    if (ticket1.Index > ticket2.Index) {
                        return 1;
                    } else if (ticket1.Index < ticket2.Index) {
                        return -1;
                    }
                    return 0;
                }
            });
            return res;
        }

        /**
         * Same order from highest to lowest Index as getValues, but it keeps only ConcTicket
         * entries.
         */
        public ArrayList<ConcTicket> getConcTicketValues() {
            ArrayList<ConcTicket> res = new ArrayList<>();
            for (BaseTicket c : tickets.values()) {
                if (!(c instanceof ConcTicket))
                    continue;
                res.add(((ConcTicket) c));
            }
            Collections.sort(res, new Comparator<BaseTicket>() {
                @Override
                public int compare(BaseTicket ticket2, BaseTicket ticket1) {
                    if (ticket1.Index > ticket2.Index) {
                        return 1;
                    } else if (ticket1.Index < ticket2.Index) {
                        return -1;
                    }
                    return 0;
                }
            });
            return res;
        }

        /**
         * Same order from highest to lowest Index as getValues, but it keeps only DeltickPumpRow
         * entries.
         */
        public ArrayList<DeltickPumpRow> getPumpdetValues() {
            ArrayList<DeltickPumpRow> res = new ArrayList<>();
            for (BaseTicket c : tickets.values()) {
                if (!(c instanceof DeltickPumpRow))
                    continue;
                res.add(((DeltickPumpRow) c));
            }
            Collections.sort(res, new Comparator<BaseTicket>() {
                @Override
                public int compare(BaseTicket ticket2, BaseTicket ticket1) {
                    if (ticket1.Index > ticket2.Index) {
                        return 1;
                    } else if (ticket1.Index < ticket2.Index) {
                        return -1;
                    }
                    return 0;
                }
            });
            return res;
        }

        /**
         * Expects the entries in serverResponse[1] separated by '§', then the form id, change id
         * and pump id at indexes 2 to 4. Every ticket that is not present in this response is
         * removed from the map. A tryLongParse that fails leaves changeid at 1 and pumpid at 0.
         * The refresh at the end only redraws if this form is the one on screen.
         */
        public void loadFromString(String[] serverResponse) {
            String[] convPumpDetStr = serverResponse[1].split("\\§");
            ArrayMap<String, Boolean> foundIds = new ArrayMap<>();
            for (int i = convPumpDetStr.length - 1; i >= 0; i--) {
                // Empty pieces, such as the one left by a trailing separator, are skipped.
                if (convPumpDetStr[i].length() <= 0) continue;
                // An entry with no ';' is taken to be a Base64-encoded DeltickPumpRow. An entry
                // with ';' is parsed as a plain ConcTicket line. If decoding or parsing fails,
                // handleException is called and the entry is left out of foundIds, so an older
                // ticket with that Id is removed below.
                if (!convPumpDetStr[i].contains(";")) {
                    try {
                        DeltickPumpRow delTickPumpRow = DeltickPumpRow.parseDeltickPumpRow(decodeB64b(convPumpDetStr[i]));
                        foundIds.put(delTickPumpRow.Id, true);
                        add(delTickPumpRow);
                    } catch (Exception ex) {
                        handleException(ex);
                    }
                    continue;
                }
                ConcTicket tck = ConcTicket.parseConcTicket(convPumpDetStr[i]);
                if (tck == null) continue;

                // A ticket that is already known keeps its display position. A new one gets an
                // Index below the current lowest, which places it at the top of the table on the
                // next refresh. For example, if the lowest Index is 0, the new ticket gets -1.
                if (get(tck.Id) != null)
                    tck.Index = get(tck.Id).Index;
                else
                    tck.Index = getLowsetIndex() - 1;

                add(tck);
                foundIds.put(tck.Id, true);
            }

            // Ids are collected first and removed in a second pass, because removing entries from
            // the map while iterating its entrySet would break the iteration.
            ArrayList<String> removeIds = new ArrayList<>();
            for (Map.Entry<String, BaseTicket> tck : tickets.entrySet())
                if (foundIds.get(tck.getKey()) == null)
                    removeIds.add(tck.getKey());

            for (String rem : removeIds)
                remove(rem);

            formID = serverResponse[2];
            changeid = Tools.tryLongParse(serverResponse[3], 1);
            pumpid = Tools.tryLongParse(serverResponse[4], 0);
            PumpTicketFragment.refreshConcTicketList(formID);
        }

        /**
         * Expects data in the order barcode, maximum quantity, caption, description and ticket
         * number. The barcode becomes both Id and DtBarcode, which matches the key parseConcTicket
         * uses for barcode tickets. The new ticket keeps Index 0 until a refresh renumbers it.
         */
        public void addConcTicketFromBarcode(String[] data) {
            ConcTicket ticket = new ConcTicket();
            ticket.Id = data[0];
            ticket.DtBarcode = data[0];
            ticket.MaxPumpQty = Tools.tryDoubleParse(data[1]);
            ticket.Caption = data[2];
            ticket.Description = data[3];
            ticket.Dtno = data[4];
            add(ticket);
            PumpTicketFragment.refreshConcTicketList(formID);
        }

        /**
         * Builds a JavaScript array literal of pumped tickets only, in getValues order. Each
         * ticket becomes ['dtno','caption','desc','max','qty'], with every value turned to text,
         * escaped and quoted. With no pumped tickets the result is [].
         */
        public String getJavascriptArray() {
            StringBuilder res = new StringBuilder();
            res.append("[");
            boolean firstItem = true;
            for (BaseTicket ticket : getValues()) {
                if (ticket == null)
                    continue;
                if (!ticket.isPumped())
                    continue;

                Object[] values = {
                        ticket.Dtno,
                        ticket.Caption,
                        ticket.Description,
                        ticket.MaxPumpQty,
                        ticket.PumpQty
                };

                // A comma goes before every item except the first, so neither the list of tickets
                // nor the values inside a ticket end with a trailing comma.
                if (!firstItem)
                    res.append(",");
                firstItem = false;

                res.append("[");
                boolean firstvalue = true;
                for (Object o : values) {
                    if (!firstvalue)
                        res.append(",");
                    firstvalue = false;

                    res.append("'");
                    res.append(Tools.escapeJavaStyleString(Tools.toString(o), true));
                    res.append("'");
                }
                res.append("]");
            }
            return res
                    .append("]")
                    .toString();
        }
    }


    /**
     * Shows the tickets of one form. The fields are static, so the static refresh methods called
     * from ConcTicketList and the message layer act on the view that was inflated last.
     */
    public static class PumpTicketFragment extends Fragment {

        private static String formID = "";
        /**
         * While true, the switch and quantity listeners return at once. This stops the code's own
         * writes to those views from being treated as user edits and sent.
         */
        private static boolean freezeEvents = false;
        static LinearLayout mainlayout;
        private static View rootView;

        /**
         * Always opens the ticket dialog for the form on screen and ignores the clicked view.
         * getForm can return null here if the form is gone.
         */
        private void openEdit(View view) {
            DialogDelTicket dialog = DialogDelTicket.getNewDialog(da.fm.getForm(formID));
            dialog.openDelTicketDialog(false);
        }

        public static void refreshExternalConcreteButtonVisible() {
            if (rootView == null) return;
            Button bAddExternal = rootView.findViewById(R.id.bAddExternal);
            if (bAddExternal == null) return;

            // The add-external button is shown only when da.serverVersion is above 3.8. Otherwise
            // it is removed from the layout.
            boolean isVisible = da.serverVersion > 3.8;
            bAddExternal.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }

        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // rootView is stored statically before any refresh runs. Until this happens, every
            // refreshConcTicketList call returns at once.
            rootView = inflater.inflate(R.layout.dialog_pump, container, false);
            final Button btAllPumped = rootView.findViewById(R.id.btAllPumped);
            btAllPumped.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sets every ticket that is not yet pumped to its full quantity, and leaves
                    // already pumped tickets as they are. refreshConcTicketList then updates the
                    // switches and fields while events are frozen, so the text watchers send
                    // nothing per ticket. The whole form is then sent in one message.
                    try {
                        freezeEvents = true;
                        Formulars.Form form = da.fm.getForm(formID);
                        for (BaseTicket ticket : form.concs.getValues()) {
                            if (ticket.isPumped())
                                continue;
                            ticket.PumpQty = ticket.MaxPumpQty;
                        }
                        refreshConcTicketList();
                        da.sMessages.sendAllConcTickets(form, false);
                    } catch (Exception ex) {
                        handleException(ex);
                    } finally {
                        freezeEvents = false;
                    }
                }
            });

            Button btDeleteSign = rootView.findViewById(R.id.btDeleteSign);
            btDeleteSign.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Asks for confirmation before the unlock request. Cancel only closes the
                    // dialog.
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                        builder.setTitle(mainActivity.getString(R.string.unlockformular));

                        builder.setPositiveButton(mainActivity.getString(R.string.unlock), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // The wait dialog is closed by refreshConcTicketList once it
                                    // gets past its form checks for this form, usually after the
                                    // server answers.
                                    da.dialogWait.showWaitDialog();
                                    Formulars.Form form = da.fm.getForm(formID);
                                    if (form == null) return;
                                    if (form.concs == null) return;
                                    // The request refers to the pump with the pumpid from the last
                                    // loadFromString, not to the form id.
                                    da.sMessages.deleteSign(form.concs.pumpid);
                                } catch (Exception ex) {
                                    handleException(ex);
                                }
                            }
                        });
                        builder.setNegativeButton(mainActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        AlertDialog dialog = builder.create();
                        dialog.show();
                        setDefaultDialogStyle(dialog);
                    } catch (Exception ex) {
                        Tools.handleException(ex);
                    }
                }
            });

            LinearLayout lyTicketDesc = rootView.findViewById(R.id.lyTicketDesc);
            lyTicketDesc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        openEdit(view);
                    } catch (Exception ex) {
                        handleException(ex);
                    }
                }
            });

            // The ticket area stays hidden until a refresh finds a form to show.
            mainlayout = rootView.findViewById(R.id.LinearLayout4);
            mainlayout.setVisibility(View.GONE);

            try {
                refreshConcTicketList();
            } catch (Exception err) {
                handleException(err);
            }

            refreshExternalConcreteButtonVisible();
            return rootView;
        }

        /**
         * The form id changes only for a non-null id. A null id refreshes the shown form.
         */
        public static void setID(String id) {
            if (id != null) {
                if (!id.equals(formID)) {
                    formID = id;
                }
            }
            // Passes the current formID as the sender so that the check in refreshConcTicketList
            // matches and the view is redrawn.
            refreshConcTicketList(formID);
        }

        public static String getDefaultForm() {
            // Returns an empty id when there is no default pump form, which refreshConcTicketList
            // treats as nothing to show.
            Formulars.Form form = da.fm.getDefaultPumpForm();
            if (form == null) return "";
            return form.id;
        }

        public static void refreshConcTicketList() {
            refreshConcTicketList(formID);
        }

        @SuppressLint("ResourceType")
        public static void refreshConcTicketList(String senderFormid) {
            try {
                freezeEvents = true;
                if (rootView == null)
                    return;

                // If the stored form no longer exists, the default pump form is used instead. When
                // there is none, nothing is shown.
                if ((da.fm.getForm(formID) == null))
                    formID = null;

                if ((formID == null) || (formID.length() <= 0)) {
                    formID = getDefaultForm();
                    if ((formID == null) || (formID.length() <= 0))
                        return;
                }

                // Only process local formid events
                if (!formID.equals(senderFormid))
                    return;

                final Formulars.Form form = da.fm.getForm(formID);
                if (form == null)
                    return;


                // Reaching this point means the server's answer for this form has arrived, so any
                // pending wait dialog is closed.
                da.dialogWait.cancleWaitDialog();
                mainlayout.setVisibility(View.VISIBLE);

                ConcTicketList concs = form.concs;

                Button btDeleteSign = rootView.findViewById(R.id.btDeleteSign);
                btDeleteSign.setVisibility(concs.isLocked() ? View.VISIBLE : View.GONE);

                Button btAllPumped = rootView.findViewById(R.id.btAllPumped);
                btAllPumped.setVisibility(concs.isLocked() ? View.GONE : View.VISIBLE);

                TextView tvDesc = rootView.findViewById(R.id.tv_Desc);
                tvDesc.setText(form.name);

                TextView tv_text = rootView.findViewById(R.id.tv_text);
                tv_text.setText(form.text);

                TableLayout tableLayoutConcTickets = rootView.findViewById(R.id.tbConcTickets);

                //Add new concs
                Map<String, BaseTicket> toAdd = new HashMap<>();
                ArrayList<TableRow> toRemove = new ArrayList<>();
                Button btScanConcTicket = rootView.findViewById(R.id.bScanConcTicket);
                btScanConcTicket.setVisibility(View.GONE);
                // Both buttons get new listeners on every refresh, so each click uses the form
                // from the latest refresh.
                btScanConcTicket.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // 5570 is passed to QRCode.requestQr together with the form.
                            QRCode.requestQr(5570, form);
                        } catch (Exception e) {
                            handleException(e);
                        }
                    }
                });

                Button bAddExternal = rootView.findViewById(R.id.bAddExternal);
                bAddExternal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogExternalConcrete dialogExternalConcrete = new DialogExternalConcrete();
                        dialogExternalConcrete.open(form);
                    }
                });


                // toAdd starts with every ticket. The scan button becomes visible only when the
                // list has at least one ticket, and only with the barcode licence, which is
                // checked below.
                for (final BaseTicket conc : concs.getValues()) {
                    toAdd.put(conc.Id, conc);
                    btScanConcTicket.setVisibility(View.VISIBLE);
                }

                if (!da.hasBardeLicence)
                    btScanConcTicket.setVisibility(View.GONE);

                for (int i = 0; i < tableLayoutConcTickets.getChildCount(); i++) {
                    View v = tableLayoutConcTickets.getChildAt(i);
                    if (!(v instanceof TableRow))
                        continue;
                    TableRow row = (TableRow) v;
                    final BaseTicket conc = (BaseTicket) row.getTag();
                    // A row is kept if its ticket Id is still in the list. Its tag is then
                    // switched to the current object, because loadFromString and the other adders
                    // may have replaced the object behind that Id. Kept rows are taken out of
                    // toAdd, so only tickets without a row are left in it.
                    if (concs.get(conc.Id) == null) {
                        toRemove.add(row);
                    } else {
                        toAdd.remove(conc.Id);
                        row.setTag(concs.get(conc.Id));
                    }
                }
                for (TableRow row : toRemove) {
                    row.startAnimation(AnimationUtils.loadAnimation(mainActivity, android.R.anim.fade_out));
                    tableLayoutConcTickets.removeView(row);
                }

                // New tickets are sorted from highest to lowest Index and each is inserted at
                // position 0. The lowest Index therefore ends up on top. For example, indexes 5, 3
                // and -1 give rows -1, 3, 5 from top to bottom.
                ArrayList<BaseTicket> addConts = new ArrayList<>(toAdd.values());
                Collections.sort(addConts, new Comparator<BaseTicket>() {
                    @Override
                    public int compare(BaseTicket ticket2, BaseTicket ticket1) {
                        if (ticket1.Index > ticket2.Index) {
                            return 1;
                        } else if (ticket1.Index < ticket2.Index) {
                            return -1;
                        }
                        return 0;
                    }
                });
                for (int i = 0; i < addConts.size(); i++) {
                    final BaseTicket conc = addConts.get(i);
                    LayoutInflater inflater = mainActivity.getLayoutInflater();
                    TableRow row = (TableRow) inflater.inflate(R.layout.tablerowconc, tableLayoutConcTickets, false);

                    row.setTag(conc);
                    tableLayoutConcTickets.addView(row, 0);

                    row.startAnimation(AnimationUtils.loadAnimation(mainActivity, android.R.anim.fade_in));

                    // The listeners keep the Id and look the ticket up in form.concs when an event
                    // fires. They never rely on the object captured here, which a later load may
                    // replace.
                    final String dtid = conc.Id;
                    Switch sw = row.findViewById(R.id.swPumped);
                    final EditText etPumpQty = row.findViewById(R.id.etPumpQty);

                    sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            try {
                                if (freezeEvents)
                                    return;
                                final BaseTicket conc = form.concs.get(dtid);
                                if (conc == null)
                                    return;

                                // Does nothing when the switch already matches the ticket's state.
                                // When the switch is turned on and MaxPumpQty is negative, the
                                // switch is also ignored.
                                if (isChecked && conc.isPumped())
                                    return;
                                if (!isChecked && !conc.isPumped())
                                    return;

                                if (isChecked && (conc.MaxPumpQty < 0))
                                    return;

                                // The switch never changes PumpQty itself. It writes the maximum
                                // or 0 into the quantity field, and the text watcher below then
                                // clamps, stores and sends the value.
                                etPumpQty.setText(Tools.formatDoubleDec(isChecked ? conc.MaxPumpQty : 0, 2));
                            } catch (Exception ex) {
                                handleException(ex);
                            }
                        }
                    });

                    if (conc instanceof DeltickPumpRow) {
                        row.setBackgroundColor(Color.DKGRAY);
                    } else {
                        row.setBackgroundColor(Color.TRANSPARENT);
                    }

                    LinearLayout llPumpInfo = row.findViewById(R.id.llPumpInfo);
                    llPumpInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                if (freezeEvents)
                                    return;
                            } catch (Exception ex) {
                                handleException(ex);
                            }
                        }
                    });


                    etPumpQty.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            try {
                                if (freezeEvents)
                                    return;
                                final BaseTicket conc = form.concs.get(dtid);
                                if (conc == null)
                                    return;

                                // Text that is equal, within 1e-7, to the stored quantity is
                                // ignored. This covers the field being rewritten with the value it
                                // already holds.
                                double parsed = tryDoubleParse(etPumpQty.getText());
                                if (Math.abs(parsed - conc.PumpQty) < 0.0000001)
                                    return;

                                // The value is clamped to at least 0, and to at most MaxPumpQty
                                // when that maximum is positive. With a maximum of 8, typing 10
                                // gives 8 and typing -3 gives 0. With a maximum of 0, only the
                                // lower limit applies.
                                double clamped = parsed;
                                if (clamped < 0)
                                    clamped = 0;

                                if (conc.MaxPumpQty > 0)
                                    if (clamped > conc.MaxPumpQty)
                                        clamped = conc.MaxPumpQty;

                                if (Math.abs(parsed - clamped) > 0.0000001) {
                                    // The clamped value is written with the events frozen, so
                                    // only this call stores and sends it.
                                    freezeEvents = true;
                                    etPumpQty.setText(Tools.formatDoubleDec(clamped, 2));
                                    freezeEvents = false;
                                    parsed = clamped;
                                }

                                // The new quantity is stored locally and only this one ticket is
                                // sent. Nothing here redraws the switch or the progress bar.
                                conc.PumpQty = parsed;
                                da.sMessages.sendTicketChange(form, conc);
                            } catch (Exception ex) {
                                handleException(ex);
                            }
                        }
                    });
                }

                // Rows are renumbered by their position among all of the table's children. Index
                // therefore follows the order shown, and the next load keeps that order for known
                // tickets.
                for (int i = 0; i < tableLayoutConcTickets.getChildCount(); i++) {
                    View v = tableLayoutConcTickets.getChildAt(i);
                    if (!(v instanceof TableRow))
                        continue;
                    TableRow row = (TableRow) v;
                    final BaseTicket conc = (BaseTicket) row.getTag();
                    conc.Index = i;

                    LinearLayout llConcMain = row.findViewById(R.id.llConcMain);
                    TextView tvCaption = row.findViewById(R.id.tv_Caption);
                    tvCaption.setText(conc.Caption);
                    TextView tvRowDesc = row.findViewById(R.id.tv_Desc);
                    tvRowDesc.setText(conc.Description);

                    Switch sw = row.findViewById(R.id.swPumped);
                    // The switch and the text are written only when they differ from the ticket.
                    // This avoids needless listener calls, although those calls are muted anyway
                    // while events are frozen.
                    if (conc.isPumped() != sw.isChecked())
                        sw.setChecked(conc.isPumped());
                    sw.setEnabled(!concs.isLocked());

                    LinearLayout llPumpInfo = row.findViewById(R.id.llPumpInfo);
                    llPumpInfo.setEnabled(!concs.isLocked());

                    EditText etPumpQty = row.findViewById(R.id.etPumpQty);
                    String pumtxt = Tools.formatDoubleDec(conc.PumpQty, 2);
                    if (!etPumpQty.getText().toString().equals(pumtxt))
                        etPumpQty.setText(pumtxt);
                    etPumpQty.setEnabled(!concs.isLocked());

                    View.OnClickListener clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only DeltickPumpRow rows open the external-concrete editor. Clicks
                            // on plain concrete tickets are ignored.
                            if (!(conc instanceof DeltickPumpRow))
                                return;
                            DeltickPumpRow pr = (DeltickPumpRow) conc;
                            openExternalConcrete(pr, form);
                        }
                    };
                    llConcMain.setOnClickListener(clickListener);
                    tvCaption.setOnClickListener(clickListener);
                    tvRowDesc.setOnClickListener(clickListener);
                }

                // The bar is updated last, once all rows show the current quantities.
                refreshMultiProgressBar();

            } catch (Exception ex) {
                handleException(ex);
            } finally {
                freezeEvents = false;
            }
        }

        /**
         * The three segments show done, loaded and remaining quantities. done is the sum of
         * PumpQty and planned is the sum of MaxPumpQty. loaded is planned minus done, and rest is
         * the order quantity minus planned, but never below 0. For example, an order of 30 with
         * tickets of 8 and 8, one pumped, gives 8 done, 8 loaded and 14 remaining.
         */
        public static void refreshMultiProgressBar() {
            Formulars.Form form = da.fm.getForm(formID);
            if (form == null) return;
            if (rootView == null) return;
            double orderQty = form.tryGetTotalProductQty();
            double doneQty = 0;
            double plannedQty = 0;
            for (BaseTicket ticket : form.concs.getValues()) {
                doneQty += ticket.PumpQty;
                plannedQty += ticket.MaxPumpQty;
            }
            double restQty = Math.max(0, orderQty - plannedQty);
            double loadedQty = plannedQty - doneQty;

            MultiProgressBar mpb = rootView.findViewById(R.id.mpbQty);
            if (mpb == null) return;

            MultiProgressBar.MultiProgressBarItem[] mpbi = new MultiProgressBar.MultiProgressBarItem[]{
                    new MultiProgressBar.MultiProgressBarItem(Color.parseColor("#76FF03"), formatDoubleDec(doneQty, 1) + " m³", mainActivity.getString(R.string.pumped), doneQty),
                    new MultiProgressBar.MultiProgressBarItem(Color.parseColor("#FF9100"), formatDoubleDec(loadedQty, 1) + " m³", mainActivity.getString(R.string.loaded), loadedQty),
                    new MultiProgressBar.MultiProgressBarItem(Color.parseColor("#00B0FF"), formatDoubleDec(restQty, 1) + " m³", mainActivity.getString(R.string.remain), restQty),
            };
            mpbi[0].Icon = R.drawable.baseline_done_black_24dp;
            mpbi[1].Icon = R.drawable.baseline_local_shipping_black_24dp;
            mpbi[2].Icon = R.drawable.baseline_pending_black_24dp;

            mpb.setItems(mpbi);
        }
    }
}
