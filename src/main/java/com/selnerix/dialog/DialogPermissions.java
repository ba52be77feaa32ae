/*
 * Works out which Android permissions the app needs and which of them the main activity still
 * lacks, then runs a dialog that cannot be cancelled and guides the user through granting them.
 * openDialogPermissions builds and shows the dialog, then calls requestPermissions.
 * requestPermissions splits the missing set into ordinary runtime permissions, background location
 * and the overlay permission, and handles at most one group per call; OnlyOnce keys make sure each
 * group is asked for only once per instance. refresh recomputes the missing set and either closes
 * the dialog or rewrites its list. State is shared through MainActivity's static fields
 * mainActivity and hasPermissions.
 */
package com.selnerix.dialog;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;

import java.util.ArrayList;
import java.util.HashMap;

public class DialogPermissions {

    /**
     * The permissions dialog currently in use; it is replaced on each open, and isForceGround and
     * close act on it.
     */
    public Dialog dd = null;
    TextView tvMissingPermissions = null;
    Button bIgnore = null;
    /**
     * Cleared at the start of each requestPermissions call and set again once a recommended
     * permission is found missing, so true means the last pass still had something to ask for.
     */
    public boolean requestPermissionAgainOnResume = false;
    /**
     * Image view of the overlay info dialog that the cycling runnable updates; it is set back to
     * null when that dialog is dismissed, and this stops the cycle on its next tick.
     */
    ImageView ivAnimated = null;
    /**
     * Index into the overlay image sequence, advanced by the cycling runnable.
     */
    int imgCount = 0;
    /**
     * Never cleared, so each request group (ordinary, background location, overlay) is shown at
     * most once for the life of this object.
     */
    OnlyOnce onlyOnce = new OnlyOnce();


    /**
     * Returns the eight base permissions plus the ones the running SDK supports; on SDK 33 that
     * makes 12 entries (adding BLUETOOTH_CONNECT, BLUETOOTH_SCAN, ACCESS_BACKGROUND_LOCATION,
     * POST_NOTIFICATIONS), while on SDK 28 only the eight remain.
     */
    public static String[] getRequiredPermissions() {
        ArrayList<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.add(Manifest.permission.WAKE_LOCK);
        permissions.add(Manifest.permission.INTERNET);
        permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
        permissions.add(Manifest.permission.BLUETOOTH);
        permissions.add(Manifest.permission.BLUETOOTH_ADMIN);

        if (android.os.Build.VERSION.SDK_INT >= 31)
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT);

        if (android.os.Build.VERSION.SDK_INT >= 31)
            permissions.add(Manifest.permission.BLUETOOTH_SCAN);

        // Background location is a separate permission only from API 29 on.
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }

        // Notification posting is a runtime permission only from API 33 on.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        return listToArray(permissions);
    }


    /**
     * Starts from the required list, so having all recommended permissions implies having all
     * required ones; CAMERA and, on API 23+, the overlay permission are added on top.
     */
    public static String[] getRecommendedPermissions() {
        ArrayList<String> permissions = arrayToList(getRequiredPermissions());

        permissions.add(Manifest.permission.CAMERA);
        if (android.os.Build.VERSION.SDK_INT >= 23)
            permissions.add(Manifest.permission.SYSTEM_ALERT_WINDOW);

        return listToArray(permissions);
    }


    /**
     * Copies the list into an array of the same size, keeping the order.
     */
    private static String[] listToArray(ArrayList<String> list) {
        String[] array = new String[list.size()];
        for (int i = 0; i < list.size(); i++) array[i] = list.get(i);
        return array;
    }

    /**
     * Copies the array into a new list, keeping the order.
     */
    private static ArrayList<String> arrayToList(String[] array) {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length; i++) list.add(array[i]);
        return list;
    }



    public static boolean hasRequiredPermissions() {
        return hasPermissions(getRequiredPermissions());
    }

    public static boolean hasRecommendedPermissions() {
        return hasPermissions(getRecommendedPermissions());
    }


    /**
     * Also true when there is no main activity or permissions is null, because
     * getMissingPermissons then returns an empty list.
     */
    public static boolean hasPermissions(String[] permissions) {
        return getMissingPermissons(permissions).size() <= 0;
    }

    /**
     * Checks each entry against the main activity and returns the ungranted ones in input order; a
     * duplicated input entry appears twice. The overlay permission is special: it counts as
     * missing only on API 23+ when Settings.canDrawOverlays is false.
     */
    public static ArrayList<String> getMissingPermissons(String[] permissions) {
        ArrayList<String> list = new ArrayList<String>();
        // With no activity to check against, the empty result reads as "nothing missing" to
        // callers.
        if (MainActivity.mainActivity == null) return list;
        if (permissions == null) return list;
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(MainActivity.mainActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                if (permission.equals(Manifest.permission.SYSTEM_ALERT_WINDOW) && (android.os.Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(MainActivity.mainActivity))) {
                    // overlay permission is checked via Settings.canDrawOverlays instead
                } else {
                    list.add(permission);
                }
            }
        }
        return list;
    }

    /**
     * True only while a dialog exists and is on screen.
     */
    public boolean isForceGround() {
        return dd != null && dd.isShowing();
    }

    /**
     * Does nothing while a dialog is already showing. Otherwise it builds the dialog, wires its
     * four buttons, shows it and starts the first request round; bIgnore must be assigned before
     * requestPermissions, which may hide it.
     */
    public void openDialogPermissions(final View view) {
        try {
            if (isForceGround()) return;
            Dialog dd = Tools.getDefaultDialog();
            this.dd = dd;
            dd.setContentView(R.layout.dialog_permissions);

            final Dialog cd = dd;
            // Back press and outside touch cannot dismiss it; only the buttons or close() can.
            dd.setCancelable(false);
            // Every dismissal path (Ignore, or close() once nothing is missing) sets
            // MainActivity.hasPermissions to true.
            dd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    try {
                        MainActivity.hasPermissions = true;
                        cd.dismiss();
                    } catch (Exception ex) {
                        Tools.handleException(ex);
                    }
                }
            });


            Button bOpenSettings = (Button) dd.findViewById(R.id.bOpenSettings);
            bOpenSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Opens the system detail page for this app's package, where the user can
                        // grant permissions by hand.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", MainActivity.mainActivity.getPackageName(), null);
                        intent.setData(uri);
                        MainActivity.mainActivity.startActivity(intent);
                    } catch (Exception ex) {
                        Tools.handleException(ex);
                    }
                }
            });

            bIgnore = (Button) dd.findViewById(R.id.bIgnore);
            bIgnore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        MainActivity.hasPermissions = true;
                        cd.dismiss();
                    } catch (Exception ex) {
                        Tools.handleException(ex);
                    }
                }
            });

            Button bRestart = (Button) dd.findViewById(R.id.bRestart);
            bRestart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Builds a restart-task intent from the package's launch component, starts
                        // it, then ends the process so the app comes up fresh with the new grants;
                        // any exception is passed to Tools.handleException.
                        Intent i = Intent.makeRestartActivityTask(MainActivity.mainActivity.getPackageManager().getLaunchIntentForPackage(MainActivity.mainActivity.getPackageName()).getComponent());
                        MainActivity.mainActivity.startActivity(i);
                        Runtime.getRuntime().exit(0);
                    } catch (Exception ex) {
                        Tools.handleException(ex);
                    }
                }
            });


            Button bClose = (Button) dd.findViewById(R.id.bClose);
            bClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Close ends the whole process rather than just the dialog.
                        Runtime.getRuntime().exit(0);
                    } catch (Exception ex) {
                        Tools.handleException(ex);
                    }
                }
            });

            // Kept so refreshMissingPermissionText can fill it; that method does nothing until
            // this is set.
            tvMissingPermissions = (TextView) dd.findViewById(R.id.lMissingPermissions);

            dd.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            // The dialog is shown before requestPermissions so the system prompts appear over it.
            dd.show();

            requestPermissions();

        } catch (Exception ex) {
            Tools.handleException(ex);
        }
    }


    /**
     * Each call takes one step: a runtime prompt for the ordinary permissions, else the
     * background-location explanation, else the overlay explanation, else closing the dialog when
     * that is allowed.
     */
    public void requestPermissions() {
        requestPermissionAgainOnResume = false;
        boolean isIgnorable = false;

        //Prüfe auf fehlende empfohlene Berechtigungen
        ArrayList<String> missing = getMissingPermissons(getRecommendedPermissions());
        // Nothing is missing, so the flag stays false; closing the dialog in this case is left to
        // refresh.
        if (missing.size() <= 0) return;

        // Ignoring is offered only on an existing install that already has every required
        // permission; otherwise the Ignore button is hidden.
        if (!Tools.isNewInstallation() && hasRequiredPermissions()) {
            //bei bereits installierter App und nicht fehlenden wesentlichen Berechtigungen
            isIgnorable = true;
        } else {
            //bei fehlenden wesentlichen Berechtigungen oder einer neu installierten App
            bIgnore.setVisibility(View.GONE);
        }
        requestPermissionAgainOnResume = true;


        //Sammle die Berechtigungen, für die die anforderung der Berechtigung in den Systemeinstellungen erfolgen muss
        ArrayList<String> activateBackgroundPermissions = new ArrayList<String>();
        // Background location is taken out of the normal batch and asked for later, after an
        // explanation, in a request together with foreground location and network state.
        if (missing.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            missing.remove(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            activateBackgroundPermissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            activateBackgroundPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            activateBackgroundPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            activateBackgroundPermissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }

        ArrayList<String> allowOverAppsPermissions = new ArrayList<String>();
        // The overlay permission is granted on a settings screen rather than through the runtime
        // prompt, so it is handled separately as well.
        if (missing.contains(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
            missing.remove(Manifest.permission.SYSTEM_ALERT_WINDOW);
            allowOverAppsPermissions.add(Manifest.permission.SYSTEM_ALERT_WINDOW);
        }


        // Because of the &&, the key is used up only when ordinary permissions are missing. On a
        // fresh SDK 33 install, 14 recommended permissions are missing: the first call asks for
        // 12, the next reaches the background branch and the one after that the overlay branch.
        if (missing.size() > 0 && onlyOnce.check("requestPermissions")) {
            //Normale anforderung zur Anzeige der Berechtigungsdialoge
            ActivityCompat.requestPermissions(MainActivity.mainActivity, listToArray(missing), MainActivity.mainActivity.PERMISSION_ALL);
            requestPermissionAgainOnResume = true;

        } else if (activateBackgroundPermissions.size() > 0 && onlyOnce.check("activatebackgroundpermission")) {
            //Info für die Aktivierung von weiteren Standortberechtigungen (Hintergrund), sofern bereits die vorderen Berechtigungen vorliegen
            String texte = MainActivity.mainActivity.getString(R.string.activatebackgroundpermission);
            // The permissions to request after the explanation, captured for the dismiss listener.
            final String[] per = listToArray(activateBackgroundPermissions);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.mainActivity);
            ImageView iv = new ImageView(MainActivity.mainActivity);
            iv.setImageResource(R.drawable.android_permissions);
            iv.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
            iv.setScaleType(ImageView.ScaleType.FIT_START);
            iv.setAdjustViewBounds(true);
            alertDialogBuilder.setView(iv);
            alertDialogBuilder.setTitle("")
                    .setMessage(texte)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        // Left empty because the request is made in the dismiss listener, which
                        // runs when OK closes the dialog.
                        public void onClick(final DialogInterface dialog, final int id) {
                        }
                    });
            final AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    try {
                        // Requesting on dismiss means the system prompt follows the explanation
                        // however the dialog closes.
                        ActivityCompat.requestPermissions(MainActivity.mainActivity, per, MainActivity.mainActivity.PERMISSION_ALL);
                    } catch (Exception ex) {
                        Tools.handleException(ex);
                    }
                }
            });
            alertDialog.show();
            Tools.setDefaultDialogStyle(alertDialog);

        } else if (allowOverAppsPermissions.size() > 0 && onlyOnce.check("allowdisplayoverapps")) {
            //Info für die Aktivierung von weiteren Systemberechtigungen, die in den Systemeinstellungen gesetzte werden müssen
            String text = MainActivity.mainActivity.getString(R.string.allowdisplayoverapps, Tools.getApplicationName());
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.mainActivity);
            ImageView iv = new ImageView(MainActivity.mainActivity);
            iv.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
            iv.setImageResource(R.drawable.android_permission_overapps_1);
            iv.setScaleType(ImageView.ScaleType.FIT_START);
            iv.setAdjustViewBounds(true);
            ivAnimated = iv;
            alertDialogBuilder.setView(iv);
            alertDialogBuilder.setTitle("")
                    .setMessage(text)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            try {
                                // Opens the system overlay settings screen; whether it was granted
                                // is seen later through canDrawOverlays in getMissingPermissons.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                MainActivity.mainActivity.startActivity(intent);
                            } catch (Exception ex) {
                                Tools.handleException(ex);
                            }
                        }
                    });

            // Ignore closes the main permissions dialog, whose dismiss listener then marks
            // permissions as handled.
            if (isIgnorable) {

                alertDialogBuilder.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        close();
                    }
                });

            }
            final AlertDialog alertDialog = alertDialogBuilder.create();
            listToArray(activateBackgroundPermissions);
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    ivAnimated = null;
                }
            });
            alertDialog.show();
            Tools.setDefaultDialogStyle(alertDialog);

            // cycle through the overlay permission images until the dialog is dismissed
            imgCount = -1;
            // Created without arguments, so it posts to the calling thread's looper.
            final Handler handler = new Handler();
            final Runnable r = new Runnable() {
                public void run() {
                    try {
                        if (ivAnimated == null) return;
                        int delay = 1300;
                        int[] images = new int[4];
                        images[0] = R.drawable.android_permission_overapps_1;
                        images[1] = R.drawable.android_permission_overapps_3;
                        images[2] = R.drawable.android_permission_overapps_4;
                        images[3] = R.drawable.android_permission_overapps_5;
                        imgCount++;
                        if (imgCount >= images.length) imgCount = 0;
                        // The last image stays twice as long. Trace: indexes 0, 1, 2 wait 1300 ms
                        // each, index 3 waits 2600 ms, then it wraps to 0, so one cycle takes 6500
                        // ms.
                        if (imgCount + 1 == images.length) delay = 2600;
                        ivAnimated.setImageResource(images[imgCount]);
                        handler.postDelayed(this, delay);
                    } catch (Exception ex) {
                        Tools.handleException(ex);
                    }
                }
            };
            handler.postDelayed(r, 0);


        } else if (isIgnorable) {
            close();
        }
    }


    /**
     * Closes the dialog once every recommended permission is present; otherwise it rewrites the
     * list of what is still missing.
     */
    public void refresh() {
        ArrayList<String> missing = getMissingPermissons(getRecommendedPermissions());
        if (missing.size() <= 0) {
            close();
            return;
        }
        refreshMissingPermissionText(missing);
    }


    /**
     * Builds one bullet line per missing permission, each ending in CRLF, and puts the text in the
     * dialog's label.
     */
    private void refreshMissingPermissionText(ArrayList<String> pListe) {
        if (tvMissingPermissions == null) return;

        // A fresh instance per call, so fine and coarse location give one line, as do read and
        // write storage.
        OnlyOnce oo = new OnlyOnce();

        String texte = "";
        for (String per : pListe) {
            // Strips the 19-character "android.permission." prefix, e.g.
            // "android.permission.CAMERA" becomes "CAMERA".
            if (per.startsWith("android.permission.")) per = per.substring(19);

            if (per.equals("ACCESS_FINE_LOCATION") || per.equals("ACCESS_COARSE_LOCATION")) {
                if (oo.check("location")) texte += "● Allow location / Standortzugriff erlauben\r\n";
            } else if (per.equals("SYSTEM_ALERT_WINDOW")) {
                texte += "● Allow over other Apps / Über anderen Apps zulassen\r\n";
            } else if (per.equals("ACCESS_BACKGROUND_LOCATION")) {
                texte += "● Allow location always / Standort immer zulassen\r\n";
            } else if (per.equals("WRITE_EXTERNAL_STORAGE") || per.equals("READ_EXTERNAL_STORAGE")) {
                if (oo.check("WRITE_EXTERNAL_STORAGE")) texte += "● Allow write storage / Speicher Zugriff erlauben\r\n";
            } else if (per.equals("BLUETOOTH_CONNECT")) {
                texte += "● Allow bluetooth connections / Bluetooth Verbindungen erlauben\r\n";
            } else if (per.equals("POST_NOTIFICATIONS")) {
                texte += "● Allow notifications / Benachrichtungen erlauben\r\n";
            } else if (per.equals("CAMERA")) {
                texte += "● Allow camera / Kamera erlauben\r\n";
            } else {
                // Permissions without a mapped label are listed by their bare name, e.g.
                // "BLUETOOTH_SCAN".
                texte += per + "\r\n";
            }

        }
        tvMissingPermissions.setText(texte);
    }

    /**
     * Dismisses only when the dialog is showing, which triggers its dismiss listener.
     */
    public void close() {
        try {
            if (isForceGround()) {
                dd.dismiss();
            }
        } catch (Exception ex) {
            Tools.handleException(ex);
        }
    }


    /**
     * check returns true the first time a key is seen and false on every later call with that key.
     */
    class OnlyOnce {
        HashMap<String, Boolean> onceMap = new HashMap<>();

        private boolean check(String key) {
            if (onceMap.containsKey(key)) return false;
            onceMap.put(key, true);
            return true;
        }
    }


}
