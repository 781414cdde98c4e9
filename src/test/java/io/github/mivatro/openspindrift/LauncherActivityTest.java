/*
 * Drives LauncherActivity under Robolectric against simulated external storage, then checks which
 * dialog it shows, which folders it makes or renames, and which activity it starts. setUp derives
 * the storage root from the app's own external files folder and registers it with Environment. The
 * helpers build a disc as an empty file inside an assets folder and withdraw all-files access
 * through the AppOps shadow. They also read or click the latest alert dialog, idling the main
 * looper so the work a click posts has run before the test looks.
 */
package io.github.mivatro.openspindrift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * Set fresh in setUp. root is the volume that holds appDir, and appDir is the app's first
     * external files folder.
     */
    private Application app;
    private File appDir;
    private File root;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        appDir = app.getExternalFilesDirs(null)[0];
        String p = appDir.getAbsolutePath();
        // Cuts the path at /Android/data/, so a files folder at X/Android/data/pkg/files gives the
        // root X. If the path held no such part, indexOf would give -1 and substring would throw.
        root = new File(p.substring(0, p.indexOf("/Android/data/")));
        // Environment's volume list starts empty; access to files needs one entry. On a device the
        // primary storage is the volume root the launcher searches.
        ShadowEnvironment.addExternalDir("primary");
        // Points the primary storage at the derived root, so the launcher's search of the storage
        // root lands in the same folders the tests fill.
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
    }

    /**
     * Creates dir/assets (with any missing parents) holding an empty file called name. It returns
     * dir, the folder the launcher should pass to the game.
     */
    private static File disc(File dir, String name) throws IOException {
        new File(dir, "assets").mkdirs();
        new File(dir, "assets/" + name).createNewFile();
        return dir;
    }

    /**
     * Sets the manage-external-storage op to ignored for this uid and package, so the launcher
     * acts as if all-files access were refused.
     */
    private void takeAccessAway() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
            app.getPackageName(), AppOpsManager.MODE_IGNORED);
    }

    /**
     * setup() runs create, start and resume. By the time this returns, the launcher has already
     * searched and shown its dialog or started the game.
     */
    private ActivityController<LauncherActivity> launch() {
        return Robolectric.buildActivity(LauncherActivity.class).setup();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so a later call sees only activities
     * started afterwards. The launcher must also finish itself once the game starts.
     */
    private void assertGameStarted(LauncherActivity launcher, File dir) {
        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(dir.getAbsolutePath(), game.getStringExtra(GameActivity.EXTRA_DATA_DIR));
        assertTrue(launcher.isFinishing());
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title() {
        return shadowOf(dialog()).getTitle().toString();
    }

    /**
     * Idling the main looper runs what the click posted, so a new dialog or started activity can
     * be seen right away.
     */
    private static void click(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsFromTheLauncherAndPlaysADiscAtTheStorageRoot() throws IOException {
        // The package's launch intent must name LauncherActivity, which makes it the app's entry
        // point.
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LauncherActivity.class.getName(), start.getComponent().getClassName());
        File folder = disc(new File(root, LauncherActivity.FOLDER), "sonic3d-saturn-us.chd");
        LauncherActivity launcher =
            Robolectric.buildActivity(LauncherActivity.class, start).setup().get();
        assertGameStarted(launcher, folder);
    }

    @Test
    public void otherNamesStartNoGame() throws IOException {
        // The file sits in the right folder but with a name the launcher does not accept. So
        // nothing starts, and the how-to dialog appears instead.
        disc(new File(root, LauncherActivity.FOLDER), "sonic3d-gen.md");
        assertNull(shadowOf(launch().get()).getNextStartedActivity());
        assertEquals("No game disc found", title());
    }

    @Test
    public void renamesTheOldFolderWhenTheNewOneIsAbsent() throws IOException {
        disc(new File(root, LauncherActivity.OLD_FOLDER), "sonic3d-saturn-eu.chd");
        LauncherActivity launcher = launch().get();
        // With only the old folder present, it is renamed to the new name. The game is then given
        // the new path, not the old one.
        assertFalse(new File(root, LauncherActivity.OLD_FOLDER).exists());
        assertGameStarted(launcher, new File(root, LauncherActivity.FOLDER));
    }

    @Test
    public void searchesBothFoldersWhenBothExist() throws IOException {
        // An empty new folder blocks the rename, yet the disc in the old folder is still found and
        // that folder is passed on.
        new File(root, LauncherActivity.FOLDER).mkdirs();
        File old = disc(new File(root, LauncherActivity.OLD_FOLDER), "sonic3d-saturn-eu.chd");
        assertGameStarted(launch().get(), old);
    }

    @Test
    public void findsADiscInTheAppsOwnFolderWithoutAccess() throws IOException {
        takeAccessAway();
        // Without access only the app's own folder is readable. The upper-case name is still
        // matched, so the name test ignores case.
        disc(appDir, "SONIC3D-SATURN-JP.CHD");
        assertGameStarted(launch().get(), appDir);
    }

    @Test
    public void aDiscAtTheStorageRootWinsOverTheAppsFolder() throws IOException {
        disc(appDir, "sonic3d-saturn-us.chd");
        File folder = disc(new File(root, LauncherActivity.FOLDER), "sonic3d-saturn-us.chd");
        // With a disc in both places, the folder at the storage root is the one handed to the
        // game.
        assertGameStarted(launch().get(), folder);
    }

    @Test
    public void continueOpensTheAllFilesAccessScreenForThisApp() {
        takeAccessAway();
        ActivityController<LauncherActivity> controller = launch();
        assertEquals("OpenSpindrift", title());
        click(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // Continue must open the per-app all-files settings screen, addressed by a package: URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // Back from the settings screen without access: the how-to, not the same question again.
        controller.pause().resume();
        assertEquals("No game disc found", title());
    }

    @Test
    public void withNoSettingsScreenContinueShowsTheHowTo() {
        takeAccessAway();
        // checkActivities(true) makes startActivity throw when nothing resolves the intent. This
        // stands for a device without the settings screen, where Continue falls back to the
        // how-to.
        shadowOf(app).checkActivities(true);
        launch();
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("No game disc found", title());
    }

    @Test
    public void notNowOrCancelShowsTheHowToInTheAppsFolderWithAllowAccess() {
        takeAccessAway();
        launch();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("No game disc found", title());
        // Without access, the how-to makes the assets folder in the app's own folder and shows the
        // neutral Allow access button.
        assertTrue(new File(appDir, "assets").isDirectory());
        assertEquals(View.VISIBLE, dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        // A second launch checks that cancelling the access question leads to the same how-to as
        // Not now.
        launch();
        dialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No game disc found", title());
    }

    @Test
    public void onApi28ContinueRequestsPermissionsAndTheResultStartsTheGame() throws IOException {
        int sdk = Build.VERSION.SDK_INT;
        // Forcing SDK_INT to 28 takes the path from before all-files access, where Continue asks
        // for runtime permissions. The finally block restores the real level so later tests are
        // unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            LauncherActivity launcher = launch().get();
            click(AlertDialog.BUTTON_POSITIVE);
            String[] asked = shadowOf(launcher).getLastRequestedPermission().requestedPermissions;
            assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[1]);
            shadowOf(app).grantPermissions(asked);
            // The disc is made only after the request, so finding it proves the permission result
            // triggers a new search.
            File folder = disc(new File(root, LauncherActivity.FOLDER), "sonic3d-saturn-us.chd");
            // Request code 1 with both results 0, which is PERMISSION_GRANTED.
            launcher.onRequestPermissionsResult(1, asked, new int[] { 0, 0 });
            assertGameStarted(launcher, folder);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void howToWithAccessMakesTheFolderAndLookAgainPlays() throws IOException {
        LauncherActivity launcher = launch().get();
        File folder = new File(root, LauncherActivity.FOLDER);
        // With access, the how-to creates FOLDER/assets at the storage root and hides the neutral
        // button. Its positive button searches again.
        assertTrue(new File(folder, "assets").isDirectory());
        assertTrue(dialog().isShowing());
        assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        disc(folder, "sonic3d-saturn-us.chd");
        click(AlertDialog.BUTTON_POSITIVE);
        assertGameStarted(launcher, folder);
    }

    @Test
    public void quitOrCancelClosesTheLauncher() {
        LauncherActivity launcher = launch().get();
        // With access granted, the negative button and cancelling both close the launcher instead
        // of leading anywhere else.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(launcher.isFinishing());
        launcher = launch().get();
        dialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void comingBackStartsTheGameOnlyOnce() throws IOException {
        disc(new File(root, LauncherActivity.FOLDER), "sonic3d-saturn-us.chd");
        ActivityController<LauncherActivity> controller = launch();
        // Consumes the first game intent, so any second start would show up on the next read.
        shadowOf(controller.get()).getNextStartedActivity();
        controller.pause().resume();
        // Neither resuming nor a late permission result may start the game again once it has been
        // started.
        controller.get().onRequestPermissionsResult(1, new String[0], new int[0]);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void comingBackLeavesAShowingDialogAlone() {
        ActivityController<LauncherActivity> controller = launch();
        AlertDialog shown = dialog();
        controller.pause().resume();
        // Resuming while a dialog is showing must keep that same dialog rather than build a new
        // one.
        assertSame(shown, dialog());
        assertTrue(shown.isShowing());
    }
}
