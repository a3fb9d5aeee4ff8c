/*
 * Runs a foreground Android service that starts the local daemon and then binds to TorService on a
 * background thread. Once the bind connects, the TorService instance goes to OrbotInitHelper for
 * control polling. Start intents can ask for a new exit country or for a full exit, and each is
 * handed to a helper. On destroy the bind is released and the worker thread is stopped.
 */
package com.obtenia.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.freehaven.tor.control.TorControlConnection;

import org.torproject.jni.TorService;

public class OrbotService extends Service {

    private static final String TEST = "TEST";

    private static final String TAG = "ObteNia";
    private TorControlConnection conn;

    private NotificationManager notificationManager;

    private NotificationCompat.Builder notifyBuilder;

    /**
     * A single thread runs the start task off the main thread, one task at a time, until onDestroy
     * shuts it down.
     */
    private ExecutorService executor =
            Executors.newSingleThreadExecutor();

    private ServiceConnection torServiceConnection;

    public static int mPortSOCKS = -1;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts a sticky service, so that case falls
        // through to a plain START_STICKY.
        if (intent != null) {
            String action = intent.getAction();

            // Both action handlers return early with START_NOT_STICKY, so a command-only start is
            // not recreated by the system.
            if (TextUtils.equals("com.obtenia.action.SET_EXIT_COUNTRY", action)) {
                String country = intent.getStringExtra("cc");
                ExitCountryHandler.applyExitCountry(conn, country, this, 9050);
                return START_NOT_STICKY;
            }

            if (TextUtils.equals("com.obtenia.action.EXIT", action)) {
                OrbotExitHelper.performExit(this);
                return START_NOT_STICKY;
            }
        }

        Log.e(TEST, "onStartCommand chiamato");

        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.e(TEST, "SERVICE AVVIATO");

        // Notification id 1 is posted before the daemon and Tor start, so the service is in the
        // foreground for the whole startup.
        startForeground(
                NotificationHelper.NOTIFICATION_ID,
                NotificationHelper.buildNotification(
                        this,
                        9050,
                        "Avvio Tor..."
                )
        );
        TorrestDaemon.start(this);

        startTor();
    }

    private void startTor() {

        Log.e(TEST, "startTor chiamato");

        executor.execute(() -> {
            try {
                startTorService();
            } catch (Exception e) {
                Log.e(TAG, "Errore avvio Tor", e);
            }
        });
    }

    private void startTorService() {

        Log.e(TEST, "Binding TorService...");

        torServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                Log.e(TEST, "TorService CONNECTED");

                // The cast holds only because a local bind returns a TorService.LocalBinder.
                TorService torService =
                        ((TorService.LocalBinder) service).getService();

                OrbotInitHelper.startControlPolling(OrbotService.this, torService);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.e(TEST, "TorService DISCONNECTED");
                // Clears the shared holder so no one uses a TorService that is gone.
                TorServiceHolder.clear();
            }
        };

        Intent i = new Intent(this, TorService.class);

        // BIND_AUTO_CREATE creates TorService if needed, and a false result means no connection
        // callback will arrive.
        boolean result = bindService(i, torServiceConnection, Context.BIND_AUTO_CREATE);

        Log.e(TEST, "bindService result: " + result);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.e(TEST, "SERVICE DISTRUTTO");

        // The field stays null if the start task never ran, and unbinding is skipped then.
        if (torServiceConnection != null) {
            unbindService(torServiceConnection);
        }

        executor.shutdownNow();
    }

}
