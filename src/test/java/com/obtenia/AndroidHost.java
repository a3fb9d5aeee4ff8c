/*
 * Plays Android's part for the app under Robolectric: it points nativeLibraryDir at stubs/, makes
 * bindService for TorService connect to the stand-in, delivers the services that the app starts
 * to one real OrbotService (create, then onStartCommand), idles the main looper while it waits and
 * prints the notification text whenever it changes. end() stops what the process's death would.
 */
package com.obtenia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.obtenia.service.NotificationHelper;
import com.obtenia.service.OrbotService;
import com.obtenia.service.TorServiceHolder;
import com.obtenia.service.TorrestDaemon;

import java.io.File;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.freehaven.tor.control.TorControlConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.torproject.jni.TorService;

public class AndroidHost {
    public final Application app = RuntimeEnvironment.getApplication();
    private final ServiceController<TorService> tor = Robolectric.buildService(TorService.class);
    private ServiceController<OrbotService> orbot;
    private String shownText;

    public AndroidHost() {
        app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        tor.create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, TorService.class),
                new ComponentName(app, TorService.class), tor.get().onBind(null));
    }

    /** Hands the next intent that the app started for OrbotService to it, creating the service first. */
    public OrbotService deliverStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Robolectric also lists the bind of TorService, which is no start for OrbotService.
        while (!OrbotService.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        if (orbot == null) {
            // As on Android, the start follows the create before the main looper runs the bind.
            orbot = Robolectric.buildService(OrbotService.class, intent);
            orbot.get().onCreate();
        }
        orbot.get().onStartCommand(intent, 0, 1);
        return orbot.get();
    }

    public TorControlConnection torConnection() {
        return tor.get().getTorControlConnection();
    }

    public Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(NotificationHelper.NOTIFICATION_ID);
    }

    public String text() {
        Notification n = notification();
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Idles the main looper and prints each new notification text until done holds. */
    public void await(BooleanSupplier done, int seconds) {
        waitFor(() -> {
            String text = text();
            if (!Objects.equals(text, shownText)) {
                shownText = text;
                System.out.println("notification: " + text);
            }
            return done.getAsBoolean();
        }, seconds);
    }

    public static void waitFor(BooleanSupplier done, int seconds) {
        for (long end = System.currentTimeMillis() + seconds * 1000L; !done.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + seconds + " s");
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** How many times the app has logged msg under tag. */
    public static long logged(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.equals(msg)).count();
    }

    public void awaitText(String part, int seconds) {
        await(() -> text() != null && text().contains(part), seconds);
    }

    /** Waits until Tor has connected and no control polling or exit-IP check is running. */
    public void settle() {
        int[] quiet = {0};
        await(() -> {
            quiet[0] = TorServiceHolder.getTorService() != null && !appWorkerRunning() ? quiet[0] + 1 : 0;
            return quiet[0] > 2;
        }, 120);
    }

    private static boolean appWorkerRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith("com.obtenia.service.TorExitIpFetcher")
                        || frame.getClassName().startsWith("com.obtenia.service.OrbotInitHelper")) {
                    return true;
                }
            }
        }
        return false;
    }

    public void end() {
        if (orbot != null) {
            orbot.destroy();
        }
        tor.destroy();
        TorrestDaemon.stop();
        TorServiceHolder.clear();
    }
}
