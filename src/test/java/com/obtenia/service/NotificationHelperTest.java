/*
 * Tests the text and the Exit action of the notification that NotificationHelper builds for SOCKS
 * port 9050, reading extras and the PendingIntent through Robolectric.
 */
package com.obtenia.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns the EXTRA_TEXT for this status; toString throws a NullPointerException if the
     * notification has no text.
     */
    private String text(String status) {
        return NotificationHelper.buildNotification(context, 9050, status).extras
                .getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void circuitTextBeatsStoredIpWhichBeatsOtherStatusShownAloneBeforeAnyIp() throws Exception {
        // A new process has no IP yet; other tests in this one may have stored one.
        Field lastExitIp = NotificationHelper.class.getDeclaredField("lastExitIp");
        lastExitIp.setAccessible(true);
        // A static field takes null as its target.
        lastExitIp.set(null, null);
        // With no stored IP, the status is the whole text, with no port prefix.
        assertEquals("Avvio Tor...", text("Avvio Tor..."));

        assertEquals("Tor attivo su 127.0.0.1:9050 | IP Tor: 1.2.3.4", text("1.2.3.4"));
        assertEquals("Tor attivo su 127.0.0.1:9050 | Costruzione circuito DE in corso...",
                text("Costruzione circuito DE in corso..."));
        assertEquals("Tor attivo su 127.0.0.1:9050 | IP Tor: 1.2.3.4", text("Paese DE occupato, cambio IP in corso..."));
    }

    @Test
    public void exitActionSendsExitToOrbotService() {
        Notification.Action exit = NotificationHelper.buildNotification(context, 9050, null).actions[0];
        assertEquals("Exit", exit.title);
        // getSavedIntent reads the wrapped intent without sending it.
        Intent sent = shadowOf(exit.actionIntent).getSavedIntent();
        assertEquals("com.obtenia.action.EXIT", sent.getAction());
        assertEquals(OrbotService.class.getName(), sent.getComponent().getClassName());
    }
}
