/*
 * Runs as a plain program: main hands the one test to JUnit, and the test reads commands until
 * standard input ends. Each command is echoed and carried out, and then the main looper is idled
 * so that posted ad loads and callbacks land before the next line. Game commands go through call,
 * which finds the method by reflection. Errors in any step are printed and the loop goes on, and a
 * new toast is printed after the step that showed it.
 */
package com.zenmedor.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.ads.FullScreenAd;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * The start: launches the app under Robolectric, then plays the game and the person from standard
 * input, one line a step:
 * a public method of ZenmedorUnity with its arguments, as Unity calls it ("ShowBanner 4");
 * "close watched" or "close early", the person closing the ad on screen;
 * "background" and "foreground", the person leaving the app and coming back.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
    public static void main(String[] args) {
        // Sends android.util.Log output to standard output, so the game's own log lines appear
        // among the commands.
        System.setProperty("robolectric.logging", "stdout");
        // Turns off Robolectric's pre-instrumented Android jars, so it instruments the framework
        // classes itself.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Runs the single play test, which returns only when standard input ends.
        Result result = JUnitCore.runClasses(Play.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Robolectric leaves a looper thread running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        // setup() creates, starts, resumes and shows the activity before the first line is read.
        ActivityController<ZenmedorUnity> controller = Robolectric.buildActivity(ZenmedorUnity.class).setup();
        // Toasts counted so far, so each toast is printed once; if one step shows two, only the
        // latest text is printed.
        int toasts = 0;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // Trimmed and split on runs of blanks: "ShowBanner 4" gives ["ShowBanner", "4"]; an
            // empty line gives [""], which ends as unknown.
            String[] words = line.trim().split("\\s+");
            System.out.println("> " + line);
            try {
                // Matches "close" only with exactly one word after it; "close watched" plays a
                // close that pays the reward, and any other second word plays an early close.
                if (words[0].equals("close") && words.length == 2) {
                    if (!FullScreenAd.closeOnScreen(words[1].equals("watched"))) {
                        System.out.println("nothing on screen");
                    }
                } else if (line.equals("background")) {
                    controller.pause().stop();
                } else if (line.equals("foreground")) {
                    controller.restart().resume();
                } else {
                    call(controller.get(), words);
                }
                // Runs the loads and callbacks that the step posted on the main looper, so their
                // effects show before the next line.
                shadowOf(Looper.getMainLooper()).idle();
            } catch (Exception e) {
                // Any failure, such as a NumberFormatException from a bad int or an
                // InvocationTargetException wrapping the game method's own exception, is printed
                // and the loop goes on.
                System.out.println(e);
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }

    private static void call(ZenmedorUnity game, String[] words) throws Exception {
        // getDeclaredMethods lists only ZenmedorUnity's own methods, not those inherited from
        // UnityPlayerActivity; among public overloads with the same parameter count, the first
        // returned wins, and that order is not fixed.
        for (Method method : ZenmedorUnity.class.getDeclaredMethods()) {
            if (method.getName().equals(words[0]) && method.getParameterCount() == words.length - 1
                    && Modifier.isPublic(method.getModifiers())) {
                Object[] args = new Object[words.length - 1];
                for (int i = 0; i < args.length; i++) {
                    // int parameters are parsed from the word; every other parameter gets the raw
                    // String, so a method taking another type fails inside invoke.
                    args[i] = method.getParameterTypes()[i] == int.class ? (Object) Integer.parseInt(words[i + 1]) : words[i + 1];
                }
                Object result = method.invoke(game, args);
                // Only non-void results are printed, e.g. "getPrice coins" prints 000.
                if (method.getReturnType() != void.class) {
                    System.out.println(result);
                }
                return;
            }
        }
        // Reached when no public method matches both the name and the number of words after it.
        System.out.println("unknown: " + String.join(" ", words));
    }
}
