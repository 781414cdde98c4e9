package io.github.mivatro.openspindrift;

import org.libsdl.app.SDLActivity;

// Runs the game (the SDL activity). LauncherActivity hands in the game data
// folder it found through this extra, which is passed on to the engine as its
// --datadir.
public class GameActivity extends SDLActivity {
    static final String EXTRA_DATA_DIR = "io.github.mivatro.openspindrift.DATA_DIR";

    @Override
    protected String[] getArguments() {
        // With no extra, no argument is passed and the engine is started without --datadir.
        String dataDir = getIntent().getStringExtra(EXTRA_DATA_DIR);
        return dataDir != null ? new String[] { "--datadir=" + dataDir }
                               : new String[0];
    }
}
