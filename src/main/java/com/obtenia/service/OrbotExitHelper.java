/*
 * Shuts everything down for the notification's Exit action. It stops TorrestDaemon, then stops the
 * TorService found by class name, then stops OrbotService when that is the passed context, and
 * finally kills the whole process.
 */
package com.obtenia.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OrbotExitHelper {
    private static final String TAG = "ObteNia";

    public static void performExit(Context context) {
        try {
            Log.i(TAG, "Ricevuta richiesta EXIT da notifica: arresto in corso...");
            TorrestDaemon.stop();
            try {
                context.stopService(new Intent(context, Class.forName("org.torproject.jni.TorService")));
            } catch (Exception e) {
                Log.w(TAG, "Errore arresto TorService: " + e);
            }
            if (context instanceof OrbotService) {
                OrbotService s = (OrbotService) context;
                s.stopForeground(true);
                s.stopSelf();
            }
            Log.i(TAG, "Chiusura processo myPid=" + android.os.Process.myPid());
            // Killing the process comes last and also ends any polling or IP-fetch threads still
            // running.
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            Log.e(TAG, "Errore durante il processo di EXIT: " + e);
        }
    }
}
