package net.brilano;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;


import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * The host's part of the start, for tests and the start launcher: Robolectric has started the
 * Application; the launcher SplashActivity gets the launch (with a deep link or not) and opens the
 * game activity, which is then created, started and resumed.
 */
public final class GameStart {
    private GameStart() {}

    public static SolitaireJS launch(String deepLink) {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(deepLink == null ? Intent.ACTION_MAIN : Intent.ACTION_VIEW).setClass(app, SplashActivity.class);
        if (deepLink != null) {
            launch.setData(Uri.parse(deepLink));
        }
        return open(launch).get();
    }

    /** The launcher gets the launch and opens the game, which is created, started and resumed. */
    public static ActivityController<SolitaireJS> open(Intent launch) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        return Robolectric.buildActivity(SolitaireJS.class, shadowOf(splash).getNextStartedActivity()).setup();
    }

    /**
     * Runs the main looper (where the game's scripts arrive) and moves the clock on (the SDK's
     * delayed posts) until the condition holds, 30 s at most; a condition that throws (a list
     * another thread is filling) counts as not yet.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static boolean holds(BooleanSupplier condition) {
        try {
            return condition.getAsBoolean();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The scripts sent to the game so far that call the given function. */
    public static List<String> scripts(String function) {
        return Cocos2dxJavascriptJavaBridge.getScripts().stream()
                .filter(script -> script.contains(function + "("))
                .collect(Collectors.toList());
    }

    /** Whether the app has logged a message containing the text. */
    public static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg != null && log.msg.contains(text));
    }

    /** Waits for a script that calls the function and returns the last one. */
    public static String awaitScript(String function) {
        waitFor("script " + function, () -> !scripts(function).isEmpty());
        List<String> found = scripts(function);
        return found.get(found.size() - 1);
    }
}
