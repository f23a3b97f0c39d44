/*
 * Shows a list of toggles, one per permission name passed in the EXTRA_PERMISSION_LIST intent
 * extra, where the PERMISSION_DRAW_OVER_APPS marker stands for the overlay setting. getList builds
 * one SettingsAction per entry in list order, so each action's position matches its entry's
 * position in permissions; runtime permissions are requested with REQUEST_START plus that
 * position, and results are mapped back by subtracting it. The overlay entry opens the system
 * settings screen and is refreshed in onActivityResult. The FINISH button starts the package's
 * ".START" activity only after allPermissionsEnabled reports every entry granted.
 */
package me.fenvoza.library.gui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import java.util.ArrayList;

import me.fenvoza.simplephone.generic.SettingsAction;
import me.fenvoza.simplephone.generic.SimpleFourButtonSettingsActivity;

public class PermissionsActivity extends SimpleFourButtonSettingsActivity {
    public static final String EXTRA_PERMISSION_LIST = "permission_list";
    public static final String PERMISSION_DRAW_OVER_APPS = "permission_draw_over_apps";
    /**
     * REQUEST_START is the base for per-entry request codes, e.g. the entry at position 2 uses
     * 1002; the overlay screen uses its own separate code.
     */
    private static final int REQUEST_CODE_OVERLAY = 2156, REQUEST_START = 1000;
    private ArrayList<String> permissions;

    @SuppressLint("NewApi")
    public static boolean allPermissionsEnabled(final Context context, final ArrayList<String> permissions) {
        for (String p : permissions) {
            if (p.equals(PERMISSION_DRAW_OVER_APPS)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context))
                    return false;
            } else {
                if (!permitted(context, p)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean permitted(final Context c, final String p) {
        return ContextCompat.checkSelfPermission(c, p) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Read before super.onCreate, and a missing extra becomes an empty list so getList and
        // allPermissionsEnabled never iterate over null.
        permissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSION_LIST);
        if (permissions == null)
            permissions = new ArrayList<>();

        super.onCreate(savedInstanceState);


        getHeader().setText("PERMISSIONS");
        getFooter().getButton(2).setText("FINISH");
        getFooter().getButton(2).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Grants are checked again at the moment of the press rather than taken from the
                // displayed toggle states.
                if (allPermissionsEnabled(v.getContext(), permissions)) {
                    startActivity(new Intent(getApplicationContext().getPackageName() + ".START"));
                    finish();
                } else {
                    createCustomToast("Enable all permissions to use the app", Toast.LENGTH_SHORT);
                }
            }
        });

    }

    @Override
    protected ArrayList<SettingsAction> getList() {
        final ArrayList<SettingsAction> list = new ArrayList<>();
        // index counts every entry, overlay included, so it equals the action's position in the
        // list; for [overlay, CAMERA], CAMERA gets request code 1001.
        int index = 0;

        for (final String permission : permissions) {
            if (permission.equals(PERMISSION_DRAW_OVER_APPS)) {
                // Below API 23 the overlay toggle is shown as already on, and pressing it only
                // shows a toast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    addDrawOverAppsPermission(list);
                else
                    list.add(new SettingsAction(1, "Draw over apps", true) {
                        @Override
                        public void execute(final boolean state) {
                            createCustomToast("Permission already granted", Toast.LENGTH_SHORT);
                        }
                    });

            } else {
                // Names not in permissionToSettingsAction get the title "Unknown permission" but
                // are still requested normally.
                final String title = permissionToSettingsAction(permission);
                final int rc = REQUEST_START + index;
                addPermission(list, title, permission, rc);
            }
            index++;
        }

        return list;
    }

    @Override
    protected void setHelp() {
    }

    private void addPermission(final ArrayList<SettingsAction> list, final String text, final String permission, final int requestCode) {
        // The initial toggle state is the current grant, and a press sends a request only while
        // the permission is still missing.
        list.add(new SettingsAction(1, text, permitted(this, permission)) {
            @Override
            public void execute(final boolean state) {
                if (!permitted(PermissionsActivity.this, permission))
                    ActivityCompat.requestPermissions(PermissionsActivity.this, new String[]{permission}, requestCode);
                else
                    createCustomToast("Permission already granted", Toast.LENGTH_SHORT);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void addDrawOverAppsPermission(final ArrayList<SettingsAction> list) {
        list.add(new SettingsAction(1, "Draw over apps", Settings.canDrawOverlays(this)) {
            @Override
            public void execute(final boolean state) {

                // Opens the overlay settings page for this package through a "package:" URI; the
                // result arrives in onActivityResult under REQUEST_CODE_OVERLAY.
                if (!Settings.canDrawOverlays(PermissionsActivity.this)) {
                    final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, REQUEST_CODE_OVERLAY);
                } else
                    createCustomToast("Permission already granted", Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        // Only the first result is read because each request asks for a single permission; an
        // empty result array counts as denied.
        boolean granted = false;

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            granted = true;

        handlePermissionsResult(requestCode, granted);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The overlay action sits at the marker's position in permissions, and its state is read
        // again from Settings on API 23 and up.
        if (requestCode == REQUEST_CODE_OVERLAY) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                getListInstance().get(permissions.indexOf(PERMISSION_DRAW_OVER_APPS)).setState(Settings.canDrawOverlays(this));
            else
                getListInstance().get(permissions.indexOf(PERMISSION_DRAW_OVER_APPS)).setState(true);
        }
    }

    private void handlePermissionsResult(final int requestCode, final boolean granted) {
        // Reverses the request-code mapping from getList, e.g. code 1001 refers to the action at
        // position 1.
        final int index = requestCode - REQUEST_START;
        final SettingsAction a = getListInstance().get(index);
        a.setState(granted);

    }

    @Override
    public void onBackPressed() {
        // Back closes the screen without the grant check that FINISH performs and without starting
        // the ".START" activity.
        finish();
    }

    /**
     * Maps a permission name to a group title, so several names share one title (READ_SMS and
     * SEND_SMS both give "SMS allowed") and the same title can appear in the list more than once.
     */
    private String permissionToSettingsAction(final String s) {
        final String rq;
        switch (s) {
            case Manifest.permission.READ_PHONE_STATE:
            case Manifest.permission.CALL_PHONE:
            case Manifest.permission.READ_CALL_LOG:
            case Manifest.permission.WRITE_CALL_LOG:
            case Manifest.permission.ADD_VOICEMAIL:
            case Manifest.permission.USE_SIP:
            case Manifest.permission.PROCESS_OUTGOING_CALLS:
                rq = "Phone allowed";
                break;
            case Manifest.permission.SEND_SMS:
            case Manifest.permission.RECEIVE_SMS:
            case Manifest.permission.READ_SMS:
            case Manifest.permission.RECEIVE_WAP_PUSH:
            case Manifest.permission.RECEIVE_MMS:
                rq = "SMS allowed";
                break;
            case Manifest.permission.WRITE_CONTACTS:
            case Manifest.permission.GET_ACCOUNTS:
            case Manifest.permission.READ_CONTACTS:
                rq = "Contacts allowed";
                break;
            case Manifest.permission.READ_CALENDAR:
            case Manifest.permission.WRITE_CALENDAR:
                rq = "Calendar allowed";
                break;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                rq = "Storage allowed";
                break;
            case Manifest.permission.ACCESS_COARSE_LOCATION:
            case Manifest.permission.ACCESS_FINE_LOCATION:
                rq = "Location allowed";
                break;
            case Manifest.permission.CAMERA:
                rq = "Camera allowed";
                break;
            case Manifest.permission.RECORD_AUDIO:
                rq = "Recording allowed";
                break;
            case Manifest.permission.BODY_SENSORS:
                rq = "Sensors allowed";
                break;
            default:
                rq = "Unknown permission";
                break;
        }
        return rq;
    }
}
