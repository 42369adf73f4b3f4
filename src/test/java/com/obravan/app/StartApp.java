package com.obravan.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obravan.GameTestBase;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start command, not a test: starts the stand-in servers, then the app under
 * Robolectric as Android would, and prints its log, the game's script calls among it.
 */
public class StartApp extends GameTestBase {

    @BeforeClass
    public static void printLog() {
        ShadowLog.stream = System.out;
    }

    @Test
    public void run() throws Exception {
        startGame();
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
