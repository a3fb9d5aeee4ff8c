package com.obtenia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obtenia.AndroidHost;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.torproject.jni.TorService;

@RunWith(RobolectricTestRunner.class)
public class OrbotServiceTest {
    private static final String SET_EXIT_COUNTRY = "com.obtenia.action.SET_EXIT_COUNTRY";
    private static final String SHOWN_IP = "Tor attivo su 127.0.0.1:9050 | IP Tor: 127.0.0.1";

    private AndroidHost host;

    @Before
    public void startTorStandIn() {
        host = new AndroidHost();
    }

    @After
    public void endProcess() {
        host.end();
    }

    /**
     * startService only queues the intent; deliverStartedService hands it to the single
     * OrbotService. cc may be null, as for a plain start.
     */
    private OrbotService send(String action, String cc) {
        host.app.startService(new Intent(host.app, OrbotService.class).setAction(action).putExtra("cc", cc));
        return host.deliverStartedService();
    }

    /**
     * A country code c reads back as {c}; no restriction reads back as the empty string.
     */
    private String exitNodes() {
        try {
            return host.torConnection().getConf("ExitNodes").get(0).value;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void onceTorConnectsTheNotificationShowsTheExitIp() {
        NotificationHelper.setLastExitIp("10.0.0.1");
        send(null, null);
        host.awaitText("IP Tor: 127.0.0.1", 60);
    }

    @Test
    public void countryBeforeTorConnectsIsAppliedThenKeptInvalidIgnoredEmptyResets() {
        NotificationHelper.setLastExitIp("10.0.0.1");
        send(SET_EXIT_COUNTRY, "de");
        host.awaitText("Costruzione circuito DE in corso...", 60);
        assertEquals("{de}", exitNodes());
        host.settle();
        assertEquals(SHOWN_IP, host.text());
        assertEquals("{de}", exitNodes());

        // A three-letter code is not applied, so ExitNodes keeps {de}.
        send(SET_EXIT_COUNTRY, "deu");
        assertEquals("{de}", exitNodes());

        NotificationHelper.setLastExitIp("10.0.0.2");
        send(SET_EXIT_COUNTRY, "");
        assertEquals("", exitNodes());
        host.settle();
        assertEquals(SHOWN_IP, host.text());
    }

    @Test
    public void unchangedIpFallsBackToAnyCountry() {
        // The stored IP equals the one the echo reports, so the DE circuit looks unchanged and the
        // service clears ExitNodes and logs the any-country fallback.
        NotificationHelper.setLastExitIp("127.0.0.1");
        send(SET_EXIT_COUNTRY, "de");
        host.awaitText("Costruzione circuito DE in corso...", 60);
        host.await(() -> exitNodes().isEmpty(), 60);
        host.settle();
        assertEquals(SHOWN_IP, host.text());
        assertTrue(AndroidHost.logged("ObteNia", "IP cambiato con successo via fallback qualsiasi: 127.0.0.1") > 0);
    }

    @Test
    public void notificationExitActionStopsTorrestTorAndTheService() throws Exception {
        send(null, null);
        host.settle();
        // actions[0] is the Exit action; send only queues its start for deliverStartedService.
        host.notification().actions[0].actionIntent.send();
        OrbotService service = host.deliverStartedService();
        assertTrue(AndroidHost.logged("TorrestDaemon", "Arresto del demone Torrest...") > 0);
        assertEquals(TorService.class.getName(),
                shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
