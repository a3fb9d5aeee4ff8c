/*
 * Connects TorService startup to the rest of the service. A background thread polls TorService
 * once a second, up to 60 tries, until a control connection appears, caches it in TorServiceHolder
 * and then runs onTorConnected. That step either applies an exit country queued by
 * ExitCountryHandler or, when none is pending, shows the base notification and looks up the
 * current exit IP.
 */
package com.obtenia.service;

import android.content.Context;
import android.util.Log;

import net.freehaven.tor.control.TorControlConnection;

import org.torproject.jni.TorService;

public class OrbotInitHelper {
    private static final String TAG = "ObteNia";

    public static void startControlPolling(final Context context, final TorService torService) {
        // Stored first so TorServiceHolder can read the connection on demand even before polling
        // finds it.
        TorServiceHolder.setTorService(torService);
        Thread pollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Avvio polling per TorControlConnection (timeout 60s)...");
                TorControlConnection foundConn = null;
                for (int i = 1; i <= 60; i++) {
                    try {
                        if (torService != null) {
                            foundConn = torService.getTorControlConnection();
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "Polling TorControlConnection tentativo " + i + " eccezione: " + e);
                    }
                    if (foundConn != null) {
                        Log.i(TAG, "TorControlConnection DISPONIBILE al tentativo " + i + "/60!");
                        TorServiceHolder.setTorControlConnection(foundConn);
                        break;
                    }
                    // An interrupt ends polling early; if no connection was found by then, it is
                    // logged as the timeout.
                    try { Thread.sleep(1000); } catch (InterruptedException ex) { break; }
                }
                if (foundConn != null) {
                    OrbotInitHelper.onTorConnected(context, foundConn);
                } else {
                    Log.e(TAG, "Timeout polling TorControlConnection: nessuna connessione dopo 60s!");
                }
            }
        });
        pollThread.start();
    }

    public static void onTorConnected(final Context context, final TorControlConnection conn) {
        Log.i(TAG, "Tor connesso e pronto (SOCKS port 9050), controllo paese in sospeso ed avvio ricerca IP...");
        String pendingCc = ExitCountryHandler.getAndClearPendingExitCountry();
        if (pendingCc != null) {
            Log.i(TAG, "Applicazione paese in sospeso post-connessione: " + pendingCc);
            // The queued code takes the same path as a live request, with checking and fallback;
            // port 9050 is fixed here.
            ExitCountryHandler.applyExitCountry(conn, pendingCc, context, 9050);
        } else {
            NotificationHelper.updateNotification(context, 9050, null);
            // With aggressive false and no previous IP, the fetch waits 3 s and the first valid IP
            // ends its loop.
            TorExitIpFetcher.fetchIpAsync(9050, null, false, 5, 8000, new TorExitIpFetcher.IpCallback() {
                @Override
                public void onIpFetched(String ip) {
                    if (ip != null && !ip.isEmpty()) {
                        Log.i(TAG, "Notifica aggiornata con IP Tor: " + ip);
                        NotificationHelper.updateNotification(context, 9050, ip);
                    } else {
                        Log.w(TAG, "Recupero IP Tor fallito dopo tutti i tentativi.");
                    }
                }
            });
        }
    }
}
