package io.github.mivatro.openspindrift;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Button;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// The entry point. It looks for the player's own game disc image and, when it
// finds it, launches the game pointed at the folder that holds it; otherwise it
// explains where to put the image and asks for access to files.
//
// The folder is OpenSpindrift (Sonic3D is the old name, renamed when found) at
// the root of this device's storage or SD card. Saves go in there too. Media
// kept inside the app's own files folder (Android/data/<id>/files/assets) is
// still found.
public class LauncherActivity extends Activity {
    // The folder the player can see at the root of the storage or SD card.
    static final String FOLDER = "OpenSpindrift";
    // The folder's old name: an existing one is renamed to FOLDER when FOLDER
    // doesn't exist yet.
    static final String OLD_FOLDER = "Sonic3D";

    private AlertDialog mDialog;
    private boolean mStarted;
    private boolean mAsked;

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from the settings screen or the permission prompt lands here. A dialog
        // already showing is left alone, so it isn't stacked or rebuilt.
        if (mDialog == null || !mDialog.isShowing()) {
            check();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The grant results are ignored: check() reads the current access state itself.
        if (mDialog == null || !mDialog.isShowing()) {
            check();
        }
    }

    private void check() {
        // After startGame() this activity is finishing, and a late onResume or permission callback
        // must not launch the game a second time.
        if (mStarted) {
            return;
        }
        File gameDir = findGameFolder();
        if (gameDir != null) {
            startGame(gameDir);
        } else if (!hasFileAccess() && !mAsked) {
            askFileAccess();
        } else {
            showHowTo();
        }
    }

    private void startGame(File gameDir) {
        // Set before leaving, so a callback arriving during finish() returns early in check().
        mStarted = true;
        Intent intent = new Intent(this, GameActivity.class);
        intent.putExtra(GameActivity.EXTRA_DATA_DIR, gameDir.getAbsolutePath());
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    // For every storage volume (internal storage and any SD card): the visible
    // OpenSpindrift folder at its root (the old Sonic3D one renamed to it if only
    // that exists), and the Sonic3D one if it is still there. After those, the
    // app's own files folder on each volume. Every entry is a folder path, not a
    // sign that the folder exists: callers list it.
    private List<File> candidates() {
        List<File> out = new ArrayList<>();
        File[] dirs = getExternalFilesDirs(null);
        for (File d : dirs) {
            File root = d != null ? volumeRoot(d) : null;
            if (root != null) {
                File visible = new File(root, FOLDER);
                File legacy = new File(root, OLD_FOLDER);
                // The folder is renamed only when OpenSpindrift is absent, so an existing one is
                // never replaced. If renameTo fails, the old folder is still listed below.
                if (legacy.isDirectory() && !visible.exists()) {
                    legacy.renameTo(visible);
                }
                out.add(visible);
                if (legacy.isDirectory()) {
                    out.add(legacy);
                }
            }
        }
        // The app's own folders come after every volume root, so a disc in a visible folder wins.
        for (File d : dirs) {
            if (d != null) {
                out.add(d);
            }
        }
        return out;
    }

    // The root of the storage volume an Android/data/<id>/files folder lives on
    // (the parent of Android). Derived from the path itself, which stays right
    // even when the volume is mounted somewhere other than /storage/emulated/0.
    private static File volumeRoot(File filesDir) {
        String p = filesDir.getAbsolutePath();
        int i = p.indexOf("/Android/data/");
        // For example, /storage/emulated/0/Android/data/<id>/files gives /storage/emulated/0. A
        // path without the marker, or starting with it (i == 0), has no usable root and gives
        // null.
        return i > 0 ? new File(p.substring(0, i)) : null;
    }

    private File findGameFolder() {
        for (File f : candidates()) {
            if (hasDisc(f)) {
                return f;
            }
        }
        return null;
    }

    // A disc the game can play: the CHD image under assets/.
    private static boolean hasDisc(File dir) {
        String[] names = new File(dir, "assets").list();
        // list() gives null when assets/ is missing, is not a folder, or can't be read without
        // file access.
        if (names == null) {
            return false;
        }
        for (String n : names) {
            // Names match in any letter case. Only these CHD names count; the optional Genesis ROM
            // has no effect on the result.
            n = n.toLowerCase(Locale.ROOT);
            if (n.equals("sonic3d-saturn-us.chd") ||
                n.equals("sonic3d-saturn-eu.chd") ||
                n.equals("sonic3d-saturn-jp.chd")) {
                return true;
            }
        }
        return false;
    }

    private boolean hasFileAccess() {
        // From API 30 this needs the all-files permission. On 23 to 29 it needs the runtime read
        // and write grants. Below 23, permissions are granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                       == PackageManager.PERMISSION_GRANTED &&
                   checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                       == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    private void askFileAccess() {
        String detail = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            ? "on the next screen, turn on access to all files for OpenSpindrift, " +
              "then come back."
            : "allow it on the next screen.";
        show(new AlertDialog.Builder(this)
            .setTitle("OpenSpindrift")
            .setMessage("The game plays from your own disc image (a CHD) in a folder " +
                        "named " + FOLDER + " on this device's storage or SD card, and " +
                        "keeps its saves there.\n\nTo read that folder it needs access " +
                        "to files: " + detail)
            .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    requestFileAccess();
                }
            })
            .setNegativeButton("Not now", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    mAsked = true;
                    showHowTo();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface d) {
                    mAsked = true;
                    showHowTo();
                }
            }));
    }

    private void requestFileAccess() {
        // Set first, so returning from the settings screen shows the how-to dialog instead of this
        // prompt again.
        mAsked = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // The per-app settings screen may not exist on some devices. The general all-files
                // list is tried next, and the how-to dialog comes last.
                startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
            } catch (Exception e) {
                try {
                    startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                } catch (Exception e2) {
                    showHowTo();
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
        } else {
            // Below API 23 there is nothing to request, so the search simply runs again.
            check();
        }
    }

    private void showHowTo() {
        boolean access = hasFileAccess();
        String msg;
        if (access) {
            File shared = new File(Environment.getExternalStorageDirectory(), FOLDER + "/assets");
            // The folder is created so the player can see where to copy the disc. The result of
            // mkdirs is not checked.
            shared.mkdirs();
            msg = "Copy your Sonic 3D Blast disc image into " + FOLDER + "/assets on " +
                "this device's storage (made just now) or its SD card, as a CHD " +
                "named sonic3d-saturn-us.chd (US), sonic3d-saturn-eu.chd " +
                "(Europe) or sonic3d-saturn-jp.chd (Japan): chdman (part of MAME) " +
                "makes one from a BIN/CUE. Optional: " +
                "the Genesis ROM beside it, as sonic3d-gen.md.\n\n" +
                "Then choose Look again.";
        } else {
            // getExternalFilesDir returns null when shared storage is unavailable.
            File dir = getExternalFilesDir(null);
            if (dir != null) {
                new File(dir, "assets").mkdirs();
            }
            msg = "Without access to files, the game looks only in Android/data/" +
                getPackageName() + "/files/assets (from a computer over USB). Put " +
                "your Sonic 3D Blast CHD there (sonic3d-saturn-us.chd, -eu.chd or " +
                "-jp.chd), or allow access and use " + FOLDER + "/assets on this device's " +
                "storage or SD card.";
        }
        AlertDialog.Builder b = new AlertDialog.Builder(this)
            .setTitle("No game disc found")
            .setMessage(msg)
            .setPositiveButton("Look again", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    check();
                }
            })
            .setNegativeButton("Quit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    finish();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface d) {
                    finish();
                }
            });
        // Allow access is offered only while access is still missing.
        if (!access) {
            b.setNeutralButton("Allow access", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    requestFileAccess();
                }
            });
        }
        show(b);
    }

    private void show(AlertDialog.Builder b) {
        // Only one dialog exists at a time. mDialog is what onResume checks before searching
        // again.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = b.create();
        mDialog.show();
        // Put the D-pad focus on the positive button.
        Button pos = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (pos != null) {
            // Without focusable-in-touch-mode, requestFocus would not take effect while the device
            // is in touch mode.
            pos.setFocusableInTouchMode(true);
            pos.requestFocus();
        }
    }
}
