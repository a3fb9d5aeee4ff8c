/*
 * Process-wide cache of the TorService and its control connection; every read and write takes the
 * class lock. getTorControlConnection fills in the connection from the stored service when polling
 * hasn't yet, so ExitCountryHandler can act before OrbotInitHelper finishes. clear drops both
 * references.
 */
package com.obtenia.service;

import android.util.Log;

import net.freehaven.tor.control.TorControlConnection;

import org.torproject.jni.TorService;

public class TorServiceHolder {
    private static final String TAG = "ObteNia";

    private static TorService activeTorService = null;
    private static TorControlConnection activeConn = null;

    public static synchronized void setTorService(TorService service) {
        activeTorService = service;
    }

    public static synchronized TorService getTorService() {
        return activeTorService;
    }

    public static synchronized void setTorControlConnection(TorControlConnection conn) {
        activeConn = conn;
    }

    /**
     * Returns null when there is neither a cached connection nor a service, or when the service
     * has none yet or throws.
     */
    public static TorControlConnection getTorControlConnection() {
        synchronized (TorServiceHolder.class) {
            if (activeConn != null) {
                return activeConn;
            }
            if (activeTorService != null) {
                try {
                    TorControlConnection c = activeTorService.getTorControlConnection();
                    if (c != null) {
                        // The first non-null value is cached, so later calls skip the service
                        // until clear or setTorControlConnection replaces it.
                        activeConn = c;
                        Log.i(TAG, "TorControlConnection letta al volo da TorService: ok!");
                        return activeConn;
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Errore lettura al volo TorControlConnection: " + e);
                }
            }
            return null;
        }
    }

    public static synchronized void clear() {
        activeTorService = null;
        activeConn = null;
        Log.i(TAG, "Riferimenti TorService e TorControlConnection azzerati.");
    }
}
