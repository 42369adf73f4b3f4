// Stand-in for the game engine's script bridge: it takes each call the app makes into the game's
// script and logs it under the tag GAME_SCRIPT.
package game.engine;

import android.util.Log;

public class ScriptBridge {

    public static void evalString(String script) {
        Log.i("GAME_SCRIPT", script);
    }
}
