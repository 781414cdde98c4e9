// A stand-in for SDL's Java activity. SDL and the native engine are not rebuilt here and no
// registry serves SDL's Java side, so this plain stand-in lets the app's own code run under
// Robolectric: at start it takes getArguments(), as SDL's main does, and logs them under the tag
// "SDL" where they can be seen, instead of handing them to a native main.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class SDLActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SDL's own SDLActivity loads the native libraries and later passes getArguments() to the
        // engine's native main. This stub only logs the arguments, joined by spaces, under the tag
        // SDL.
        Log.i("SDL", "arguments: " + String.join(" ", getArguments()));
    }

    // The arguments handed to the engine's main; none unless a subclass gives some.
    protected String[] getArguments() {
        return new String[0];
    }
}
