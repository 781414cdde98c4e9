/*
 * Checks what GameActivity hands to the engine by launching it under Robolectric and reading the
 * newest line logged under the SDL tag. Because only the last log entry counts, each call to
 * engineArguments sees the launch it just made.
 */
package io.github.mivatro.openspindrift;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private String engineArguments(Intent intent) {
        Robolectric.buildActivity(GameActivity.class, intent).setup();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SDL");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void handsTheFolderToTheEngineAsDatadir() {
        Intent intent = new Intent().putExtra(GameActivity.EXTRA_DATA_DIR, "/sdcard/OpenSpindrift");
        assertEquals("arguments: --datadir=/sdcard/OpenSpindrift", engineArguments(intent));
        // With no data-dir extra the argument list is empty, so only the prefix with its trailing
        // space is logged.
        assertEquals("arguments: ", engineArguments(new Intent()));
    }
}
