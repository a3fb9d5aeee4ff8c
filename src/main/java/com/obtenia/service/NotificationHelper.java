/*
 * Builds and posts the single ongoing notification (ID 1), which shows the proxy address, the
 * latest known Tor exit IP and an Exit action that goes back to OrbotService. Callers pass either
 * a status message or an IP. Text shaped like an IP is stored in a static field, so later updates
 * keep showing it.
 */
package com.obtenia.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class NotificationHelper {
    private static final String TAG = "ObteNia";

    public static final String CHANNEL_ID = "obtenia";
    public static final int NOTIFICATION_ID = 1;

    /**
     * Only ever replaced by a non-empty value, so once an IP is seen it survives every later
     * status update.
     */
    private static String lastExitIp = null;

    public static synchronized void setLastExitIp(String ip) {
        if (ip != null && !ip.isEmpty()) {
            lastExitIp = ip;
        }
    }

    public static synchronized String getLastExitIp() {
        return lastExitIp;
    }

    public static Notification buildNotification(Context context, int socksPort, String text) {
        // text può essere un messaggio di stato oppure un IP.
        // Costruiamo sempre il testo base con lo stato di Tor e aggiungiamo l'IP se abbiamo un IP reale.
        String statusText = "Tor attivo su 127.0.0.1:" + (socksPort > 0 ? socksPort : 9050);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26, where the builder below must be given the channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "Tor Proxy", NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(channel);
        }

        @SuppressWarnings("deprecation")
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID)
                : new Notification.Builder(context);
        builder.setContentTitle("Tor Proxy")
               .setContentText(statusText)
               .setSmallIcon(android.R.drawable.ic_menu_compass)
               .setOngoing(true);

        // Se text sembra un IP (stringa senza spazi con caratteri tipici IP), salvalo e usalo
        if (text != null && text.matches("^[0-9a-fA-F.:]+$")) {
            setLastExitIp(text);
        }

        String knownIp = getLastExitIp();
        // Branch order matters. A circuit-building message wins over a stored IP. Any other status
        // text, such as the fallback message, is replaced by the stored IP when one exists, and
        // shows on its own only before the first IP is known.
        if (text != null && text.startsWith("Costruzione circuito")) {
            builder.setStyle(new Notification.BigTextStyle().bigText(statusText + "\n" + text));
            builder.setContentText(statusText + " | " + text);
        } else if (knownIp != null && !knownIp.isEmpty()) {
            String ipLabel = "IP Tor: " + knownIp;
            builder.setStyle(new Notification.BigTextStyle().bigText(statusText + "\n" + ipLabel));
            builder.setContentText(statusText + " | " + ipLabel);
        } else if (text != null && !text.isEmpty()) {
            builder.setContentText(text);
        }

        Intent svc = new Intent(context, OrbotService.class);
        svc.setAction("com.obtenia.action.EXIT");
        
        // FLAG_UPDATE_CURRENT keeps a single PendingIntent for request code 0; FLAG_IMMUTABLE is
        // added on API 23 and later.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent exitPi = PendingIntent.getService(context, 0, svc, flags);
        
        Notification.Action exitAction = new Notification.Action.Builder(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Exit",
                exitPi).build();
        builder.addAction(exitAction);

        return builder.build();
    }

    public static void updateNotification(Context context, int socksPort, String text) {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // Posting under the same ID replaces the visible notification instead of adding
                // another.
                nm.notify(NOTIFICATION_ID, buildNotification(context, socksPort, text));
            }
        } catch (Exception e) {
            Log.w(TAG, "Errore aggiornamento notifica: " + e);
        }
    }
}
