/*
 * The start: plays Android as host for the README's start command
 *   mvn -q test -Dtest=Launcher -Dlinks="obtenia://exit?cc=de obtenia://exit"
 * Each deep link opens ExitCountryActivity as its data, and the started intent goes to the one
 * OrbotService; after each link it waits for the exit-IP check to end. At the end it fires the
 * notification's Exit action and ends what Android would end with the process. Its name keeps
 * plain `mvn test` from running it.
 */
package com.obtenia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import com.obtenia.service.OrbotService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        // Shows the app's log, as robolectric.logging=stdout would.
        ShadowLog.stream = System.out;
        AndroidHost host = new AndroidHost();
        try {
            for (String link : System.getProperty("links", "obtenia://exit?cc=de").trim().split("\\s+")) {
                System.out.println("link: " + link);
                Robolectric.buildActivity(ExitCountryActivity.class,
                        new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create();
                host.deliverStartedService();
                host.settle();
                System.out.println("after " + link + ": " + host.text());
            }
            System.out.println("exit: the notification's Exit action");
            host.notification().actions[0].actionIntent.send();
            OrbotService service = host.deliverStartedService();
            System.out.println("exit: service stopped " + shadowOf(service).isStoppedBySelf()
                    + ", process killed " + ShadowProcess.wasKilled(Process.myPid()));
        } finally {
            host.end();
        }
    }
}
