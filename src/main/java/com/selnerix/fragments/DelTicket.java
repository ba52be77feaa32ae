/*
 * Builds the ticket list as table rows, one for each named form held by the form manager, except
 * visu_batch forms. Each row gets buttons to edit, print or preview, and show QR codes.
 * refreshDelTicketList is static and draws into the view that onCreateView stored in rv. It does
 * nothing until that view exists, and it runs again each time the form manager reports a change.
 * Row handlers call openTicket, which picks a dialog by ticket type. In debug mode, sendEmail
 * writes a form's HTML to a file and offers it by mail.
 */
package com.selnerix.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.selnerix.dialog.DialogDelTicket;
import com.selnerix.dialog.DialogQRCode;
import com.selnerix.dialog.DialogVisu;
import com.selnerix.dialog.DialogWebView;
import com.selnerix.statusandroid.Formulars;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;
import com.selnerix.utils.QRCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

/**
 * Holds the list fragment and the static helpers its row handlers call; it has no state of its
 * own.
 */
public class DelTicket {
    public static class DelTicketFragment extends Fragment  {

        /**
         * Static so that refreshDelTicketList, which is also static, can reach the last inflated
         * layout. It is null until the first onCreateView, and the refresh returns early while it
         * is null.
         */
        static View rv;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // rv must be set before the listener or the first refresh runs, because both read it.
            rv = inflater.inflate(R.layout.fragment_delticketsum, container, false);
            try
            {
                // Each form change rebuilds the whole list through the same static refresh.
                MainActivity.da.fm.setOnFormChanged( new Formulars.FormManager.onFormChangedListener() {
                    @Override
                    public void onAvailableChecked() {
                        try
                        {
                            refreshDelTicketList();
                        }
                        catch(Exception ex)
                        {
                            Tools.handleException(ex);
                        }
                    }
                });
                refreshDelTicketList();
            }catch(Exception ex)
            {
                Tools.handleException(ex);
            }

            return rv;
        }


        public static void refreshDelTicketList()
        {
            try
            {
                if (rv == null) return;

                final TableLayout table = (TableLayout) rv.findViewById(R.id.tbDelTicket);
                // Every call rebuilds from scratch, so without this, repeated refreshes would add
                // duplicate rows.
                table.removeAllViews();
                // Old tickets are pruned before iterating, so pruned forms never get a row.
                MainActivity.da.fm.deleteOldTickets();

                // With no pump list, the batch-ticket button is removed on every row.
                boolean showonlyPrint = !MainActivity.da.fm.hasOnePumpList();

                for (final Formulars.Form f : MainActivity.da.fm.data.forms)
                {
                    // Forms with an empty name get no row.
                    if (f.name.length() <= 0)
                        continue;

                    Formulars.TicketType type = f.getTicketType();

                    if (type == Formulars.TicketType.visu_batch)
                        continue;

                    // Signed forms get their concs locked and unsigned ones unlocked. This is
                    // applied again on every refresh, not only when a form is opened.
                    if (f.concs != null) {
                        if (f.isSign())
                            f.concs.setLocked();
                        else
                            f.concs.unlock();
                    }

                    // Copied into a final local so the anonymous listeners below can capture it.
                    final String delID = f.id;

                    // Inflated with the table as parent for layout params, but not attached; it is
                    // added at the end of the loop.
                    TableRow row = (TableRow) MainActivity.mainActivity.getLayoutInflater().inflate(R.layout.tablerow_ticket, table, false);


                    row.setBackgroundResource(R.drawable.rowbackground);
                    TextView label = (TextView) row.findViewById(R.id.tv_Caption);
                    label.setTextAppearance(MainActivity.mainActivity, R.style.DelText);
                    label.setText(f.name);

                    if (f.active)
                    {
                        label.setTextColor(Color.GREEN);
                        label.setTypeface(null, Typeface.BOLD);
                    }

                    // A cancelled form is dimmed only when its cancel type asks for it; other
                    // cancelled forms look like normal rows.
                    if (f.Cancelled && f.CancelType.showAsCancelled())
                        row.setAlpha(0.6f);

                    label = (TextView) row.findViewById(R.id.tv_text);
                    label.setText(f.text);

                    final ImageButton gotoBatchTickets = (ImageButton) row.findViewById(R.id.bOpenConcTickets);

                    // GONE frees the button's space when no row can use it. Otherwise non-pump
                    // rows use INVISIBLE, which keeps their space, so the columns stay aligned
                    // with pump rows.
                    if (showonlyPrint) {
                        gotoBatchTickets.setVisibility(View.GONE);
                    }
                    else
                        gotoBatchTickets.setVisibility(type == Formulars.TicketType.pumpticket ? View.VISIBLE : View.INVISIBLE);


                    gotoBatchTickets.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            try {
                                // Each handler returns early on a repeated click within the
                                // double-click window, so one tap does not open two pages.
                                if (MainActivity.da.doubcl.isDouble()) return;

                                // Switches the pager page first and then hands the form id to the
                                // pump-ticket fragment.
                                MainActivity.mViewPager.setCurrentItem(104);
                                PumpTicket.PumpTicketFragment.setID(f.id);
                            } catch (Exception ex) {
                                Tools.handleException(ex);
                            }
                        }
                    });



                    final ImageButton bEdit = (ImageButton) row.findViewById(R.id.bEdit);
                    bEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Opens the ticket for editing (viewonly false). Unlike the other
                            // handlers, this one has no double-click check of its own.
                            openTicket(v, delID, false);
                        }
                    });

                    final ImageButton bPrint = (ImageButton) row.findViewById(R.id.bPrintDelTicket);

                    // A print HTML shorter than 5 characters, for example an empty string, gives
                    // the print button a red background; it stays clickable.
                    if (f.htmlCodePrint.length() < 5) {
                        bPrint.setBackgroundResource(R.drawable.button_red);
                    }

                    // Web-view tickets have no print or edit button. Their listeners below are
                    // still attached but cannot be reached.
                    if(type == Formulars.TicketType.webview)
                    {
                        bPrint.setVisibility(View.GONE);
                        bEdit.setVisibility(View.GONE);
                    }

                    // A printer counts as set when the name is not empty and is neither the
                    // localised "none" string, "None", nor "0". For example, a name of "0" gives
                    // this row the preview icon and handler instead.
                    if (MainActivity.da.mainSettings.gprof.printerName.length() > 0 && !MainActivity.da.mainSettings.gprof.printerName.equals(MainActivity.mainActivity.getString(R.string.none)) && !MainActivity.da.mainSettings.gprof.printerName.equals("None") && !MainActivity.da.mainSettings.gprof.printerName.equals("0")) {
                        bPrint.setImageResource(R.drawable.ic_local_printshop_white_24dp);
                        bPrint.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                try {
                                    if (MainActivity.da.doubcl.isDouble()) return;
                                    // Ignores clicks while a ticket is still being rendered.
                                    if (MainActivity.da.isRendering) return;
                                    // The printer name is read again at click time. If it has been
                                    // cleared since the row was built, the click previews instead
                                    // of printing.
                                    if (MainActivity.da.mainSettings.gprof.printerName.equals(MainActivity.mainActivity.getString(R.string.none)) || Tools.isEmpty(MainActivity.da.mainSettings.gprof.printerName)) {
                                        try {
                                            if (MainActivity.da.isRendering) return;

                                            final DialogDelTicket dt = DialogDelTicket.getNewDialog(f);

                                            File filex = Tools.getSimmaFile(f.id + ".png", "deltickets");

                                            // A signed ticket with an existing PNG reopens that
                                            // image; otherwise the PNG is rendered again with the
                                            // same flags the long-press uses.
                                            if (filex.exists() && f.isSign())
                                                Tools.openBitmap(filex);
                                            else
                                                dt.createPNG(false, true, false, 0);


                                        }
                                        catch (Exception ex){
                                            Tools.handleException(ex);
                                        }
                                        return;

                                    }

                                    final DialogDelTicket dt = DialogDelTicket.getNewDialog(f);

                                    File filex = Tools.getSimmaFile(f.id + ".png", "deltickets");

                                    // A cached PNG of at least 10 bytes is sent straight to the
                                    // printer. A missing or smaller file, for example one of 0
                                    // bytes, is rendered first with the print flags.
                                    if(filex.exists() && filex.length() >= 10) {
                                        final Bitmap bit = Tools.getBitmapFromFile(filex);
                                        MainActivity.startPrinting(bit, MainActivity.da.mainSettings.gprof);
                                    }
                                    else
                                        dt.createPNG(false, false, true, 0);

                                } catch (Exception ex) {
                                    Tools.handleException(ex);
                                }
                            }
                        });

                    } else {
                        bPrint.setImageResource(R.drawable.baseline_visibility_white_24dp);
                        bPrint.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                try {
                                    if (MainActivity.da.doubcl.isDouble()) return;
                                    openTicket(v, delID, true);
                                } catch (Exception ex) {
                                    Tools.handleException(ex);
                                }
                            }
                        });
                    }


                    final ImageButton bScanQr = (ImageButton) row.findViewById(R.id.bQRCodeScan);
                    bScanQr.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {

                            try {
                                if(MainActivity.da.doubcl.isDouble())return;

                                // Starts a QR request for this form with request code 5569. The
                                // button is hidden further down after this listener is attached.
                                QRCode.requestQr(5569, f);
                            } catch (Exception ex) {
                                Tools.handleException(ex);
                            }
                        }
                    });

                    final ImageButton bshowqrcode = (ImageButton) row.findViewById(R.id.bQRCodeShow);
                    bshowqrcode.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {

                            try {
                                new DialogQRCode().openDialog(
                                        new DialogQRCode.QRCodeItem(MainActivity.mainActivity.getString(R.string.delticket), f.extendedDtBarcode),
                                        new DialogQRCode.QRCodeItem(MainActivity.mainActivity.getString(R.string.order), f.orderBarcode));
                            } catch (Exception ex) {
                                Tools.handleException(ex);
                            }
                        }
                    });

                    // The show button appears when at least one of the two barcodes is non-empty.
                    // The dialog always gets both items.
                    if(Tools.isEmpty(f.orderBarcode) && Tools.isEmpty(f.extendedDtBarcode))
                        bshowqrcode.setVisibility(View.GONE);
                    else
                        bshowqrcode.setVisibility(View.VISIBLE);



                    bScanQr.setVisibility(View.GONE);

                    // Long-press on print always previews, whatever printer is set. The preview
                    // consumes the event, so the ordinary print click does not run when the press
                    // ends.
                    bPrint.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(final View v) {
                            try {
                                // Returning false leaves the press unconsumed, so the ordinary
                                // print click then runs on release, and it also stops while
                                // rendering.
                                if (MainActivity.da.isRendering) return false;

                                final DialogDelTicket dt = DialogDelTicket.getNewDialog(f);
                                File filex = Tools.getSimmaFile(f.id + ".png", "deltickets");

                                if(filex.exists()&& f.isSign())
                                    Tools.openBitmap(filex);
                                else
                                    dt.createPNG(false, true, false, 0);
                            } catch (Exception ex) {
                                Tools.handleException(ex);
                            }
                            return true;
                        }
                    });

                    ImageView IVEdited = (ImageView) row.findViewById(R.id.ivEdited);
                    ImageView IVsig = (ImageView) row.findViewById(R.id.ivSig);

                    // A sign icon of 0 means none. INVISIBLE is used here so the column keeps its
                    // width, while the status icon below uses GONE.
                    int imgsig = f.getSignIcon();
                    if(imgsig != 0) {
                        IVsig.setImageResource(imgsig);
                        IVsig.setVisibility(View.VISIBLE);
                    }
                    else IVsig.setVisibility(View.INVISIBLE);

                    Formulars.SignStatus SignResult = f.getStatusIcon();

                    if (SignResult.Icon == 0)
                        IVEdited.setVisibility(View.GONE);
                    else
                    {
                        IVEdited.setVisibility(View.VISIBLE);
                        IVEdited.setImageResource(SignResult.Icon);
                    }

                    row.setClickable(true);

                    // Captured as a final local for the click handler below.
                    final String tt = SignResult.Tooltip;

                    IVEdited.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            try {
                                if (MainActivity.da.doubcl.isDouble()) return;
                                openTicket(v, delID, true);
                                // The status tooltip is shown only after the ticket has been
                                // opened, and only when it is non-empty.
                                if(tt.length() > 0) Tools.showToast(tt, Toast.LENGTH_SHORT);
                            } catch (Exception ex) {
                                Tools.handleException(ex);
                            }
                        }
                    });

                    // A tap anywhere else on the row opens the ticket read-only, the same as the
                    // status icon.
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            try {
                                if (MainActivity.da.doubcl.isDouble()) return;
                                openTicket(v, delID, true);

                            } catch (Exception ex) {
                                Tools.handleException(ex);
                            }
                        }
                    });
                    // In debug mode, a long-press offers to mail the ticket's HTML. It always
                    // returns false, so the press is not consumed and the row's click can still
                    // fire on release.
                    row.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            if(MainActivity.da.debugMode) {
                                try {
                                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MainActivity.mainActivity);

                                    builder.setMessage("Send html code");
                                    builder.setCancelable(true);

                                    builder.setPositiveButton("Edit",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, final int id) {
                                                    try {
                                                        // "Edit" sends the view HTML; "Print" below sends
                                                        // the print HTML.
                                                        sendEmail(delID, false);
                                                    } catch (Exception ex) {
                                                        Tools.handleException(ex);
                                                    }
                                                }
                                            });

                                    builder.setNegativeButton("Print",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, final int id) {
                                                    try {
                                                        sendEmail(delID, true);
                                                    } catch (Exception ex) {
                                                        Tools.handleException(ex);
                                                    }
                                                }
                                            });

                                    android.app.AlertDialog alert = builder.create();
                                    alert.show();
                                } catch (Exception ex) {
                                    // Errors while building the dialog appear as a toast with the
                                    // exception message, not through handleException.
                                    Tools.showToast(ex.getMessage(), Toast.LENGTH_SHORT);
                                }
                            }
                            return false;
                        }
                    });


                    table.addView(row);
                }

                // After the rows are rebuilt, the pump progress bar is refreshed too, so both
                // reflect the same form state.
                PumpTicket.PumpTicketFragment.refreshMultiProgressBar();
            }
            catch (Exception ex)
            {
                Tools.handleException(ex);
            }
        }

    }


    /**
     * Looks the form up by id and chooses a dialog by its ticket type. visu forms use the visu
     * dialog, pumpticket, delTicket and undef share the ticket dialog, and webview shows the
     * form's view HTML. A visu_batch form matches no case, so nothing opens.
     */
    private static void openTicket(final View v, final String delID, final boolean viewonly)
    {
        Formulars.TicketType type = MainActivity.da.fm.getForm(delID).getTicketType();




        switch (type )
        {
            case visu:
                new DialogVisu(MainActivity.da.fm).openVisuDialog(v, delID, "", viewonly);
                break;
            case pumpticket:
            case delTicket:
            case undef:
                // Returns if the shared ticket dialog is already showing, so a second one is never
                // stacked on top.
                if(DialogDelTicket.delDialog != null && DialogDelTicket.delDialog.isShowing())return;

                final DialogDelTicket dt = DialogDelTicket.getNewDialog(MainActivity.da.fm.getForm(delID));
                dt.openDelTicketDialog(viewonly);
                break;
            case webview:
                DialogWebView wv = DialogWebView.getDialog();
                wv.openWebView(MainActivity.da.fm.getForm(delID).htmlCodeView, "");
                break;
        }



    }

    /**
     * Builds a mail intent whose body names the form and carries its encoded post URL. The form's
     * print or view HTML is written to print.html or edit.html and attached. Each call overwrites
     * the file of the same name.
     */
    private static void sendEmail(final String delID, boolean print)
    {
        try
        {
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "StatusAndroid html code");

            final Formulars.Form form = MainActivity.da.fm.getForm(delID);
            String sb = "html code from the ticket: " + form.name;
            sb = sb + "\r\n" + "Geturl: ?" + form.getPostURLStringEncoded();
            sb = sb + "\r\n" + "end";

            emailIntent.putExtra(Intent.EXTRA_TEXT, sb );

            String html = "";
            File htmlFile = null;

            if(print)
            {
                htmlFile = Tools.getSimmaFile("print.html");
                html = MainActivity.da.fm.getPrintHTML(delID);
            }
            else
            {
                htmlFile = Tools.getSimmaFile("edit.html");
                html = MainActivity.da.fm.getViewHTML(delID);
            }

            // Closing the writer flushes the HTML into the stream before the stream is closed.
            FileOutputStream fos = new FileOutputStream(htmlFile);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            osw.append(html);
            osw.close();
            fos.close();

            // The file is attached as a file URI.
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(htmlFile));

            // Opens the system chooser so the user picks the mail app; the method returns without
            // waiting for the send.
            MainActivity.mainActivity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));

        }
        catch (Exception ex)
        {
            Tools.handleException(ex);
        }
    }




}
