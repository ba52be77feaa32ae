/*
 * Builds the message screen: a list of recent messages plus buttons that open drop-down menus and
 * dialogs for predefined texts, special statuses, photos, logout, tools, settings and phone calls.
 * onCreateView inflates the layout, binds a MessageAdapter to the list held in
 * MainActivity.da.messages and wires the buttons. It also keeps the inflated view and the
 * special-status button in static fields. The static methods addMessage, clearMessages and
 * refreshBtPredefSpecialStatusVisability change that shared list or button from outside the
 * fragment, and each checks its adapter or view for null before using it. Most actions hand their
 * work to MainActivity.da.sMessages or to dialog classes, and send failures to
 * Tools.handleException.
 */
package com.selnerix.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.selnerix.dialog.DialogDebug;
import com.selnerix.dialog.DialogFms;
import com.selnerix.dialog.DialogIOIO;
import com.selnerix.dialog.DialogLiebherr;
import com.selnerix.dialog.DialogProfiles;
import com.selnerix.dialog.DialogSystemStatus;
import com.selnerix.dialog.DialogWebView;
import com.selnerix.dialog.DialogWorkaround;
import com.selnerix.dialog.MapActivity;
import com.selnerix.statusandroid.Constant;
import com.selnerix.statusandroid.Logging;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.MainData;
import com.selnerix.statusandroid.MyPreferencesActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.SettingsManager;
import com.selnerix.statusandroid.Tools;
import com.selnerix.utils.DropDown;
import com.selnerix.utils.QRCode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Groups the fragment and its list adapter as static nested classes; Message itself holds no
 * state.
 */
public class Message {

    /**
     * Must keep its public no-argument constructor, because the framework re-creates fragments
     * through it.
     */
    public static class MessageFragment extends Fragment {
        /**
         * Root view of the most recently created fragment instance, kept static so addMessage can
         * scroll the list; null until onCreateView first runs.
         */
        static View vi;
        /**
         * Set in onCreateView; refreshBtPredefSpecialStatusVisability returns early while it is
         * still null.
         */
        static ImageButton btPredefSpecialStatus;

        public MessageFragment() {
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            View rootView = inflater.inflate(R.layout.fragment_messages, container, false);
            vi = rootView;
            try {
                ListView lView = (ListView) rootView.findViewById(R.id.listView1);
                // The adapter is built over the MainActivity.da.messages list itself, so
                // addMessage and clearMessages change what the list shows and then only need
                // notifyDataSetChanged.
                MainActivity.da.messagesAdapter = new MessageAdapter(MainActivity.mainActivity, MainActivity.da.messages);
                lView.setAdapter(MainActivity.da.messagesAdapter);
                // Transcript mode is off so new rows do not move the list on their own; addMessage
                // scrolls to the top, where the newest items are inserted.
                lView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                // A cache color hint of 0 (transparent) keeps the list from painting a solid color
                // behind the rows while scrolling.
                lView.setCacheColorHint(0);

                btPredefSpecialStatus=(ImageButton) rootView.findViewById(R.id.btPredefSpecialStatus);
                btPredefSpecialStatus.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The menu is built anew on each click, so it reflects
                        // PreDefSpecialStatusList as it is at that moment.
                        DropDown dd=new DropDown();
                        for (Tools.PredefinedSpecialStatus ps : MainActivity.da.PreDefSpecialStatusList) {
                            // Each entry keeps its PredefinedSpecialStatus in the item's Ob slot,
                            // so the selection handler can recover it with a cast.
                            dd.addItem(new DropDown.ListItem(ps.Text,ps.Ind,ps));
                        }
                        dd.setOnItemSelectedListener(new DropDown.DropDownListener() {
                            @Override
                            public void onDropDownSelected(DropDown.ListItem selectedItem) {
                                Tools.PredefinedSpecialStatus sSt= (Tools.PredefinedSpecialStatus) selectedItem.Ob;
                                // Statuses flagged NeedVal first ask the user for a value through
                                // requestSpecialStatusValue; the others are sent at once, with
                                // Float.NaN passed in place of a value.
                                if (sSt.NeedVal)
                                    MainActivity.da.sMessages.requestSpecialStatusValue(sSt);
                                else
                                    MainActivity.da.sMessages.sendSpecialStatus(sSt,Float.NaN);
                            }
                        });
                        dd.showDialog();
                    }
                });

                lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                        try {
                            // This gate comes first, so when isDouble(2.0) returns true no item is
                            // looked up or opened.
                            if (MainActivity.da.doubcl.isDouble(2.0))
                                return;
                            MainData.MessageItem e = (MainData.MessageItem) a.getAdapter().getItem(i);
                            // Picture items carry a local file path in getExtra(). addMessage
                            // blanks that path on older items when a newer one reuses it, and new
                            // File("") does not exist, so such items fall through to the
                            // not-available toast. Non-picture items open publicUrl externally
                            // only when it is non-empty; otherwise the tap does nothing.
                            if (e.isPicture()) {
                                File f = new File(e.getExtra());
                                if (f.exists())
                                    Tools.openBitmap(f, 2);
                                else
                                    Tools.showToast(MainActivity.mainActivity.getString(R.string.notavailable), Toast.LENGTH_LONG);
                            } else if (!Tools.isEmpty(e.publicUrl))
                                Tools.openExternMedia(e.publicUrl);
                        } catch (Exception e) {
                            Tools.handleException(e);
                        }
                    }
                });

                final View btPredef=rootView.findViewById(R.id.btPredef);
                btPredef.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            DropDown dd=new DropDown();
                            // Copies the predefined texts into a String[] for addItems; with no
                            // texts the handler returns before any menu is shown.
                            String[] ar_predef = Arrays.copyOf(MainActivity.da.predefMessages.toArray(), MainActivity.da.predefMessages.size(), String[].class);
                            if (ar_predef.length <= 0) return;
                            dd.addItems(ar_predef);
                            dd.setOnItemSelectedListener(new DropDown.DropDownListener() {
                                @Override
                                public void onDropDownSelected(DropDown.ListItem selectedItem) {
                                    // The chosen text only pre-fills the new-message dialog;
                                    // nothing is sent until the user presses send there.
                                    openNewMessageDialog(selectedItem.text);
                                }
                            });
                            View btLogout=rootView.findViewById(R.id.btLogout);
                            // Passes btLogout, not btPredef, as the view argument, with btPredef's
                            // width and the negated btLogout height as the two offsets; both sizes
                            // are read at click time, after layout.
                            dd.showDialog(btLogout,btPredef.getWidth(),-btLogout.getHeight());
                        } catch (Exception e) {
                            Tools.handleException(e);
                        }
                    }
                });

                rootView.findViewById(R.id.btNewMessage).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            // Starts with an empty text. Unlike most handlers here, a failure is
                            // stored in MainActivity.da.uiException and printed instead of going
                            // through Tools.handleException.
                            openNewMessageDialog("");
                        } catch (Exception e) {
                            MainActivity.da.uiException = Tools.getExceptionString(e);
                            e.printStackTrace();
                        }
                    }
                });

                rootView.findViewById(R.id.btReturnQty).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            MainActivity.mainActivity.logData(true, "returnqty button clicked", Logging.LogPrior.ALLWAYS);
                            // The click is logged at ALLWAYS priority before the request, so it is
                            // recorded even if requestUserReturnQty throws.
                            MainActivity.da.sMessages.requestUserReturnQty(-1.0);
                        } catch (Exception e) {
                            MainActivity.da.uiException = Tools.getExceptionString(e);
                            e.printStackTrace();
                        }
                    }
                });

                rootView.findViewById(R.id.btAddImage).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            // Nothing happens when MainActivity.da.cameraAvailable is false or
                            // when the doubcl check returns true.
                            if (!MainActivity.da.cameraAvailable || MainActivity.da.doubcl.isDouble())
                                return;
                            Intent cInt = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // photocounter % 3 rotates among three file names; for example, a
                            // counter of 7 gives StatusAndroid1.jpg. This handler does not change
                            // the counter.
                            File photo = Tools.getSimmaFile("StatusAndroid" + (MainActivity.da.photocounter % 3) + ".jpg");
                            // Any earlier file under that name is deleted first so the camera
                            // writes into a fresh file; the delete result is ignored, which also
                            // covers the case where no file exists yet.
                            photo.delete();
                            // The camera app receives a content URI from FileProvider, whose
                            // authority must equal the package name plus ".fileprovider" as
                            // declared for the provider; a plain file URI handed to another app is
                            // rejected on newer Android versions.
                            Uri tempUri = FileProvider.getUriForFile(MainActivity.mainActivity.getApplicationContext(), getActivity().getPackageName() + ".fileprovider", photo);
                            // The file form of the same path is stored before the camera starts,
                            // because the result arrives later in a separate callback.
                            MainActivity.da.lastCameraPictureUri = Uri.fromFile(photo);
                            cInt.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,tempUri);
                            // Launched through the activity, so the result with request code 5566
                            // is delivered to the activity's onActivityResult, not to this
                            // fragment's.
                            getActivity().startActivityForResult(cInt, 5566);
                        } catch (Exception e) {
                            Tools.handleException(e);
                        }
                    }
                });

                rootView.findViewById(R.id.btLogout).setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        try {
                            // getLogoutState picks the action: change driver through the login
                            // dialog, ask for confirmation and log out, or refuse with a toast
                            // while locked.
                            switch (MainActivity.da.getLogoutState()) {
                                case changeDriver:
                                    MainActivity.da.dgLogin.openLoginDialog(v, true);
                                    break;
                                case logout:
                                case driverLogout:
                                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                    builder.setMessage(getString(R.string.confirmlogout)).setCancelable(true)
                                            .setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, final int id) {
                                                    try {
                                                        // After confirmation the steps run in order: send
                                                        // the logout state message, set
                                                        // MainActivity.da.loggedOut, open the login dialog
                                                        // over the window's decor view, then empty the
                                                        // message list.
                                                        MainActivity.da.sMessages.sendStateMessage(105, false, Constant.EventId.logout);
                                                        MainActivity.da.loggedOut = true;
                                                        MainActivity.da.dgLogin.openLoginDialog(MainActivity.mainActivity.getWindow().getDecorView(), false, true);
                                                        // clearMessages runs last, so if an earlier step
                                                        // throws, the list stays as it was and the exception
                                                        // goes to Tools.handleException.
                                                        clearMessages();
                                                    } catch (Exception e) {
                                                        Tools.handleException(e);
                                                    }
                                                }
                                            })
                                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, final int id) { }
                                            });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                    Tools.setDefaultDialogStyle(alert);
                                    break;
                                case locked:
                                    Tools.showToast(MainActivity.mainActivity.getString(R.string.mustbearrivedplant), Toast.LENGTH_LONG);
                                    break;
                            }
                        } catch (Exception e) {
                            Tools.handleException(e);
                        }
                    }
                });

                rootView.findViewById(R.id.btTools).setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        try {
                            DropDown dd=new DropDown();
                            // Entry 13 is added only when the installed-app check passes; the
                            // other entries are added on every click.
                            if (Tools.isTeamviewerInstalled())
                                dd.addItem("TeamViewer",13);
                            // Item ids, not positions, drive the switch below, so entries can be
                            // reordered or made conditional without changing the handler.
                            dd.addItem("System Status",0);
                            dd.addItem("BLT IO-Box",1);
                            dd.addItem("FMS Status",2);
                            dd.addItem(DialogLiebherr.getCaption(),10);
                            dd.addItem(MainActivity.mainActivity.getString(R.string.help),3);
                            dd.addItem("Privacy Policy",15);
                            dd.setOnItemSelectedListener(new DropDown.DropDownListener() {
                                @Override
                                public void onDropDownSelected(DropDown.ListItem selectedItem) {
                                    try {
                                        // Dispatches on the id given to addItem; v is the tools
                                        // button captured from the outer click and is used as the
                                        // anchor for the opened dialogs.
                                        switch (selectedItem.id) {
                                            case 13:
                                                Tools.openTeamviewer();
                                                break;
                                            case 0:
                                                DialogSystemStatus.openSystemStatus(v);
                                                break;
                                            case 1:
                                                DialogIOIO.openIOIOStatus(v);
                                                break;
                                            case 2:
                                                DialogFms.openFMSStatus(v);
                                                break;
                                            case 10:
                                                DialogLiebherr.openStatus(v);
                                                break;
                                            case 11:
                                                DialogWorkaround.openStatus(v);
                                                break;
                                            case 3:
                                                DialogWebView dwv = DialogWebView.getDialog();
                                                // Help opens in the in-app web view, with the client
                                                // version name and the current locale string
                                                // appended as query parameters.
                                                dwv.openWebView("https://www.vendor-help.example/osm/android/help/index.php?version=" + MainActivity.da.clientVerName + "&language=" + Tools.getLocaleString(), "");
                                                break;
                                            case 15:
                                                Tools.openExternMedia("https://www.vendor.example/StatusAndroidPrivacyPolicy.html");
                                                break;
                                            case 9:
                                                Intent i = new Intent(MainActivity.mainActivity, MapActivity.class);
                                                startActivity(i);
                                                break;
                                        }
                                    } catch (Exception e) {
                                        Tools.handleException(e);
                                    }
                                }
                            });
                            // Both the tools menu and the settings menu are shown against the
                            // tapped button with an x offset of -5.
                            dd.showDialog(v,-5,0);

                        } catch (Exception e) {
                            Tools.handleException(e);
                        }
                    }
                });
                View btSettings=rootView.findViewById(R.id.btSettings);
                btSettings.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        try {
                            DropDown dd=new DropDown();
                            // Settings items use their own ids. 15 here means QR scanning and is
                            // unrelated to 15 in the tools menu, since each menu has its own
                            // listener.
                            dd.addItem(MainActivity.mainActivity.getString(R.string.profile),4);
                            dd.addItem(MainActivity.mainActivity.getString(R.string.global),5);
                            dd.addItem(MainActivity.mainActivity.getString(R.string.scanqr),15);
                            DropDown.ListItemOptions options=new DropDown.ListItemOptions();
                            // The language entry shows the current language's flag. When the
                            // profile follows the device language, the entry text gets a
                            // "(device)" suffix.
                            options.icon=MainActivity.da.mainSettings.prof.language.flag;
                            String lgtext=MainActivity.mainActivity.getString(R.string.language);
                            if (MainActivity.da.mainSettings.prof.language== Constant.Language.device)
                                lgtext+=" ("+MainActivity.mainActivity.getString(R.string.device)+")";
                            dd.addItem(lgtext,12,options);
                            // The Debug entry exists only while MainActivity.da.debugMode is set.
                            if (MainActivity.da.debugMode)
                                dd.addItem("Debug",7);
                            dd.setOnItemSelectedListener(new DropDown.DropDownListener() {
                                @Override
                                public void onDropDownSelected(DropDown.ListItem selectedItem) {
                                    switch (selectedItem.id) {
                                        case 4:
                                            DialogProfiles.openProfilesDialog(v);
                                            break;
                                        case 5:
                                            // The global settings screen opens only after the
                                            // password dialog reports a correct password. It is
                                            // started with the truck preference type through
                                            // startActivityWithoutLanucherCheck.
                                            SettingsManager.PasswordDialog pwd = new SettingsManager.PasswordDialog();
                                            pwd.setOnCorrectPasswordListener(new SettingsManager.PasswordDialog.OnCorrectPasswordListener() {
                                                @Override
                                                public void onHandle() {
                                                    Intent intent = new Intent(MainActivity.mainActivity, MyPreferencesActivity.class);
                                                    intent.putExtra(MyPreferencesActivity.KEY_TYPE, MyPreferencesActivity.VALUE_TYPE_TRUCK);
                                                    MainActivity.mainActivity.startActivityWithoutLanucherCheck(intent);
                                                }
                                            });
                                            pwd.openDialog(false);
                                            break;
                                        case 7:
                                            new DialogDebug().openDialog(v);
                                            break;
                                        case 12:
                                            // Builds the language list by reading
                                            // R.string.language once per language. For every entry
                                            // except device, the resource configuration is
                                            // switched to that language's locale first, so each
                                            // caption appears in its own language.
                                            DropDown dd=new DropDown();
                                            final Resources res =MainActivity.mainActivity.getResources();
                                            android.content.res.Configuration conf = res.getConfiguration();
                                            Locale savedLocale = conf.locale;
                                            String lgtext=MainActivity.mainActivity.getString(R.string.device);
                                            for(final Constant.Language l : Constant.Language.values())
                                            {
                                                if (l== Constant.Language.device) {
                                                    // The device entry uses id -1 and gets no flag
                                                    // option.
                                                    dd.addItem(lgtext,-1);
                                                    continue;
                                                }
                                                conf.locale = new Locale(l.shortname);
                                                res.updateConfiguration(conf, null); // second arg null means don't change
                                                String lgtext2 = res.getString(R.string.language);
                                                DropDown.ListItemOptions options=new DropDown.ListItemOptions();
                                                options.icon=l.flag;
                                                dd.addItem(lgtext2,l.v,options);
                                            }
                                            // The saved locale is put back after the loop and
                                            // setLanguage is called, so the rest of the app is not
                                            // left in the last language that was read.
                                            conf.locale = savedLocale;
                                            res.updateConfiguration(conf, null);
                                            MainActivity.mainActivity.setLanguage();
                                            dd.setOnItemSelectedListener(new DropDown.DropDownListener() {
                                                @Override
                                                public void onDropDownSelected(DropDown.ListItem selectedItem) {
                                                    int i=selectedItem.id;
                                                    // The chosen id is mapped back through
                                                    // Constant.Language.getTypeValue and saved; the -1
                                                    // of the device entry goes through the same lookup.
                                                    MainActivity.da.mainSettings.prof.language=Constant.Language.getTypeValue(i);
                                                    MainActivity.da.mainSettings.saveSettings();
                                                };
                                            });
                                            dd.showDialog(v,0,0);
                                            break;
                                        case 15:
                                            // The same scan is also started by a long press on the
                                            // settings button, but only after the password dialog
                                            // succeeds.
                                            QRCode.requestQr(5571, null);
                                            break;
                                    }
                                }
                            });
                            dd.showDialog(v,-5,0);
                        } catch (Exception e) {
                            Tools.handleException(e);
                        }
                    }
                });
                // A long press skips the menu and goes straight to the password-protected QR scan.
                btSettings.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(final View v) {
                        SettingsManager.PasswordDialog pd=new SettingsManager.PasswordDialog();
                        pd.setOnCorrectPasswordListener(new SettingsManager.PasswordDialog.OnCorrectPasswordListener() {
                            @Override
                            public void onHandle() {
                                try {
                                    QRCode.requestQr(5571, null);
                                } catch (Exception e) {
                                    Tools.handleException(e);
                                }
                            }
                        });
                        pd.openDialog(false);
                        // The long press is consumed, so the click handler does not also run when
                        // the finger is lifted.
                        return true;
                    }
                });
                rootView.findViewById(R.id.btPhone).setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v){
                        try {
                            // Phone entries use their index in the sorted array as id, so phn[id]
                            // in the listener finds the same entry. phn is effectively final,
                            // which lets the anonymous listener capture it.
                            Tools.PhoneNumber[] phn=MainActivity.da.phBook.getSortedPhoneList();
                            if (phn.length>0) {
                                DropDown dd = new DropDown();
                                int i=0;
                                for(Tools.PhoneNumber n:phn){
                                    dd.addItem(n.name+" / "+n.number,i++);
                                }
                                dd.width=750;
                                dd.setOnItemSelectedListener(new DropDown.DropDownListener() {
                                    @Override
                                    public void onDropDownSelected(DropDown.ListItem selectedItem) {
                                        int i=selectedItem.id;
                                        try {
                                            // ACTION_DIAL opens the dialer with the number filled
                                            // in but does not place the call, so no call
                                            // permission is needed.
                                            Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                            callIntent.setData(Uri.parse("tel:" + phn[i].number));
                                            startActivity(callIntent);
                                        } catch (Exception e) {
                                            // If no app accepts the dial intent, startActivity
                                            // throws and the name and number are shown in a plain
                                            // dialog instead, so they can be read off and dialed
                                            // by hand.
                                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mainActivity);
                                            builder.setTitle(phn[i].name);
                                            builder.setMessage(phn[i].number).setCancelable(true)
                                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                        public void onClick(final DialogInterface dialog, final int id) {
                                                        }
                                                    });
                                            AlertDialog alert = builder.create();
                                            alert.show();
                                            Tools.setDefaultDialogStyle(alert);
                                        }
                                    }
                                });
                                dd.showDialog(v,-5,0);

                            }else
                                try {
                                    // With an empty phone book the dialer opens without a number;
                                    // if that also fails, a not-ready message is shown.
                                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                    startActivity(callIntent);
                                } catch (Exception e) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mainActivity);
                                    builder.setMessage(MainActivity.mainActivity.getString(R.string.phonenotready)).setCancelable(true)
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, final int id) {
                                                }
                                            });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                    Tools.setDefaultDialogStyle(alert);
                                }
                        } catch (Exception e) {
                            Tools.handleException(e);
                        }
                    } });

                // Visibility is set once here; later changes to PreDefSpecialStatusList need
                // another call to refreshBtPredefSpecialStatusVisability.
                refreshBtPredefSpecialStatusVisability();
                // Button state is applied to this fresh root view after all listeners are set.
                MainActivity.mainActivity.updateButtonState(rootView);
            } catch (Exception e) {
                // A failure anywhere above is handled here and rootView is still returned, so the
                // fragment shows whatever was wired before the exception.
                Tools.handleException(e);
            }
            return rootView;
        }

        /**
         * Shows the special-status button only when PreDefSpecialStatusList has at least one
         * entry; GONE also frees its layout space.
         */
        public static void refreshBtPredefSpecialStatusVisability(){
            if (btPredefSpecialStatus==null) return;
            boolean visb= MainActivity.da.PreDefSpecialStatusList.size()>0;
            btPredefSpecialStatus.setVisibility((visb)?View.VISIBLE:View.GONE);
        }

        /**
         * Newest messages go to index 0 and the list is capped at 20. Adding to a full list of 20
         * makes 21, and the loop then drops the last entry, which is the oldest.
         */
        public static void addMessage(MainData.MessageItem msgitem) {
            try {
                // For a picture, any older item with the same extra path has its extra cleared, so
                // only the newest item points at a reused file. An emptied extra then fails the
                // exists check when tapped.
                if (msgitem.isPicture())
                    for (MainData.MessageItem e : MainActivity.da.messages)
                        if (e.getExtra().equals(msgitem.getExtra()))
                            e.setExtra("");
                MainActivity.da.messages.add(0, msgitem);
                while (MainActivity.da.messages.size() > 20)
                    MainActivity.da.messages.remove(MainActivity.da.messages.size()-1);
                // Works before the fragment exists: the list is still updated, and the adapter and
                // view steps are skipped while they are null.
                if (MainActivity.da.messagesAdapter != null)
                    MainActivity.da.messagesAdapter.notifyDataSetChanged();
                if (vi != null) {
                    final ListView lv = (ListView) vi.findViewById(R.id.listView1);
                    if (lv != null)
                        lv.post(new Runnable() {
                            public void run() {
                                try {
                                    ListView lv = (ListView) vi.findViewById(R.id.listView1);
                                    lv.smoothScrollToPosition(0);
                                } catch (Exception e) {
                                    Tools.handleException(e);
                                }
                            }
                        });
                }
            } catch (Exception e) {
                Tools.handleException(e);
            }
        }

        /**
         * Empties the shared list in place, keeping the adapter bound to the same object; the list
         * is not scrolled.
         */
        public static void clearMessages() {
            try {
                MainActivity.da.messages.clear();
                if (MainActivity.da.messagesAdapter != null)
                    MainActivity.da.messagesAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                Tools.handleException(e);
            }
        }

        /**
         * Opens a dialog for writing a free-text message pre-filled with preDef. Send passes the
         * text as typed, including an empty string, to sendMailMessage.
         */
        public static void openNewMessageDialog(String preDef) {
            final EditText input = new EditText(MainActivity.mainActivity);
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mainActivity);
            builder.setTitle(MainActivity.mainActivity.getString(R.string.newmessage));
            input.setText(preDef);
            input.setHint(MainActivity.mainActivity.getString(R.string.entermsg));
            input.setTextSize(25f);
            // The multi-line flag lets the field wrap and accept line breaks while the input stays
            // plain text.
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            input.requestFocus();
            builder.setView(input);
            // selectAll marks the pre-filled text, so typing replaces a predefined message instead
            // of appending to it.
            input.selectAll();
            MainActivity.da.returnqtyOpen=true;
            builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        MainActivity.da.sMessages.sendMailMessage(input.getText().toString());
                    } catch (Exception e) {
                        Tools.handleException(e);
                    }
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            AlertDialog d=builder.create();
            d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                }
            });
            d.show();
            Tools.setDefaultDialogStyle(d);
        }


    }

    /**
     * Adapter over the shared messages list. Resource id 0 is passed to the super constructor
     * because getView inflates its own row layout.
     */
    public static class MessageAdapter extends ArrayAdapter<MainData.MessageItem> {
        public MessageAdapter(Context context, ArrayList<MainData.MessageItem> users) {
            super(context, 0, users);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            MainData.MessageItem message = getItem(position);
            // Reuses the recycled row when one is given, and inflates R.layout.mylist only
            // otherwise.
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.mylist, parent, false);
            TextView tvText = (TextView) convertView.findViewById(R.id.tv_text);
            ImageView ivAtt = (ImageView) convertView.findViewById(R.id.ivAttachment);
            // The row text is the item's toString().
            tvText.setText(message.toString());
            // The attachment icon's visibility is set both ways on every call, because a recycled
            // row keeps the visibility of the message it showed before. The icon shows for
            // pictures and for items with a public URL.
            if (Tools.isEmpty(message.publicUrl) && !message.isPicture())
                ivAtt.setVisibility(View.GONE);
            else
                ivAtt.setVisibility(View.VISIBLE);
            return convertView;
        }
    }

}
