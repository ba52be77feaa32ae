/*
 * Shows a dialog that cannot be cancelled for switching the app's login profile, either by
 * applying settings from a QR code string or by choosing one of the inactive profiles. openDialog
 * stores the QR data and profile name, then reuses the showing dialog or builds a new one, and
 * after showing it fills the pending-message warning and the profile list. Switch applies the QR
 * settings first, then changes to the chosen profile if there is one, then closes.
 * checkSwitchButtonEnabled keeps Switch enabled only while there is QR data or a selected profile.
 * In demo mode nothing is shown.
 */
package com.selnerix.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.SettingsManager;
import com.selnerix.statusandroid.Tools;
import com.selnerix.utils.DropDown;

public class DialogProfileChange {

    public Dialog dd = null;
    TextView tvWarning = null;
    TextView tvProfileName = null;
    TextView tvProfileNameLabel = null;
    Button bSwitchProfile = null;
    Button bCancel = null;
    LinearLayout llProfileSelector = null;
    /**
     * Latches true once the outgoing queue has been seen empty; after that the warning stays
     * hidden even if messages queue again, until a new dialog resets it.
     */
    boolean allTransmitted = false;
    String qrCode = "";
    String profileName = "";
    Spinner sLoginProfile;
    /**
     * Id of the profile picked in the drop-down, or -1 while none is picked.
     */
    int newProfileId;

    /**
     * Profiles offered for selection, without the active one; drop-down item ids index into this
     * array.
     */
    SettingsManager.Profil[] profiles = null;


    public boolean isForceGround() {
        return dd != null && dd.isShowing();
    }


    public void openDialog(boolean force_reopen, String qrCode, String profileName) {
        try {
            if (MainActivity.da.demoMode) return;

            // Fields are updated even when an open dialog is kept, which then shows them. The
            // Switch listener applies the qrCode field.
            this.qrCode = qrCode;
            this.profileName = profileName;

            // A showing dialog is kept unless force_reopen is set, and only its name, selector
            // visibility and button state are updated; an earlier profile selection carries over.
            if (isForceGround()) {
                if (!force_reopen) {
                    tvProfileName.setText(profileName);
                    llProfileSelector.setVisibility(validQrData() ? View.GONE : View.VISIBLE);
                    checkSwitchButtonEnabled();
                    return;
                }
                // The old dialog is dismissed and a new one is built in its place.
                dd.dismiss();
            }

            Dialog dd = Tools.getDefaultDialog();
            dd.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            this.dd = dd;
            dd.setContentView(R.layout.dialog_profilechange);

            dd.setCancelable(false);
            dd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                }
            });

            tvWarning = (TextView) dd.findViewById(R.id.tvWarning);
            bSwitchProfile = (Button) dd.findViewById(R.id.bSwitchProfile);
            bCancel = (Button) dd.findViewById(R.id.bCancel);
            llProfileSelector = (LinearLayout) dd.findViewById(R.id.llProfileSelector);
            tvProfileName = (TextView) dd.findViewById(R.id.tvProfilname);
            tvProfileNameLabel = (TextView) dd.findViewById(R.id.tvProfileNameLabel);
            sLoginProfile = (Spinner) dd.findViewById(R.id.sLoginProfile);

            MainActivity.da.countDebug = 0;
            // A new dialog starts with no selection, no warning, an unlatched transmit flag and no
            // profile list.
            newProfileId = -1;

            tvWarning.setText("");
            allTransmitted = false;
            profiles = null;

            bSwitchProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // QR settings are applied before any profile change, so both can take
                        // effect in one click.
                        if (validQrData()) {
                            MainActivity.da.mainSettings.readQRCodeSettings(DialogProfileChange.this.qrCode, true);
                        }
                        if (newProfileId >= 0) {
                            MainActivity.da.mainSettings.changeProfile(newProfileId);
                        }
                        close();
                    } catch (Exception ex) {
                        Tools.handleException(ex);
                    }
                }
            });

            bCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        DialogProfileChange.this.dd.dismiss();

                    } catch (Exception ex) {
                        Tools.handleException(ex);
                    }
                }
            });

            tvProfileNameLabel.setText(MainActivity.mainActivity.getText(R.string.profilname) + ":");
            tvProfileName.setText(profileName);
            // With QR data the profile selector is hidden, because the QR code supplies the
            // settings.
            if (validQrData()) llProfileSelector.setVisibility(View.GONE);

            dd.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            dd.show();

            // These run after show() because refreshRemainMessages returns early unless the dialog
            // is showing.
            checkEvent();
            refreshProfileList();

            checkSwitchButtonEnabled();

        } catch (Exception ex) {
            Tools.handleException(ex);
        }
    }

    /**
     * True when Tools.isEmpty reports the qrCode field as not empty.
     */
    private boolean validQrData() {
        return !Tools.isEmpty(qrCode);
    }


    /**
     * At present it only refreshes the pending-message warning.
     */
    public void checkEvent() {

        refreshRemainMessages();
    }


    /**
     * Shows how many outgoing messages are still queued; e.g. 3 queued gives the remainmessages
     * string formatted with 3. A count of 0 hides the warning and sets the latch.
     */
    public void refreshRemainMessages() {
        if (tvWarning == null) return;
        if (!isForceGround()) return;
        int remain = MainActivity.da.sMessages.out.totalSize();
        if (remain > 0 && !allTransmitted) {
            tvWarning.setVisibility(View.VISIBLE);
            tvWarning.setText(MainActivity.mainActivity.getString(R.string.remainmessages, remain));
        } else {
            tvWarning.setVisibility(View.INVISIBLE);
            allTransmitted = true;
        }
    }

    /**
     * Dismisses the current dialog without checking whether it is showing; exceptions go to
     * Tools.handleException.
     */
    public void close() {
        try {
            dd.dismiss();
        } catch (Exception ex) {
            Tools.handleException(ex);
        }
    }


    /**
     * Blue and enabled with QR data or a chosen profile, black and disabled otherwise.
     */
    public void checkSwitchButtonEnabled() {
        boolean hasData = validQrData() || newProfileId >= 0;
        bSwitchProfile.setBackground(MainActivity.mainActivity.getDrawable(hasData ? R.drawable.button_blue: R.drawable.button_black));
        bSwitchProfile.setEnabled(hasData);
    }


    /**
     * Loads the current profiles, drops the active one, fills the spinner with their texts and
     * replaces the spinner's own popup with a DropDown dialog.
     */
    public void refreshProfileList() {
        if (dd == null) return;
        try {
            profiles = MainActivity.da.mainSettings.getCurrentProfiles(true);
            boolean hasCurrentActive = false;
            for (int i = 0; i < profiles.length; i++) {
                if (profiles[i].active) {
                    hasCurrentActive = true;
                    break;
                }
            }
            // the active profile is not offered for switching
            if (hasCurrentActive) {
                // The copy is one slot shorter than the full list; e.g. four profiles with the
                // active one at index 1 leave the entries from indexes 0, 2 and 3.
                SettingsManager.Profil[] prof = new SettingsManager.Profil[profiles.length - 1];
                int write = 0;
                for (int i = 0; i < profiles.length; i++) {
                    if (profiles[i].active) continue;
                    prof[write] = profiles[i];
                    write++;
                }
                profiles = prof;
            }
            String[] list = new String[profiles.length];
            for (int i = 0; i < list.length; i++) list[i] = profiles[i].getText();
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.mainActivity, android.R.layout.simple_spinner_item, list);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sLoginProfile.setAdapter(adapter);
            sLoginProfile.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    try {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            DropDown dropDown = new DropDown();
                            for (int i = 0; i < profiles.length; i++) {
                                // Each item's id is its index in profiles, which maps the
                                // selection back to a profile id.
                                dropDown.addItem(profiles[i].getText(), i);
                            }
                            dropDown.setOnItemSelectedListener(new DropDown.DropDownListener() {
                                @Override
                                public void onDropDownSelected(DropDown.ListItem li) {
                                    try {
                                        int selected = li.id;
                                        // Ignores ids past the end of the current profiles array.
                                        if (selected >= profiles.length) return;
                                        newProfileId = profiles[selected].id;
                                        checkSwitchButtonEnabled();
                                    } catch (Exception ex) {
                                        Tools.handleException(ex);
                                    }
                                }
                            });
                            dropDown.showDialog();
                        }
                    } catch (Exception ex) {
                        Tools.handleException(ex);
                    }
                    return true;
                }
            });


        } catch (Exception ex) {
            Tools.handleException(ex);
        }
    }

}
