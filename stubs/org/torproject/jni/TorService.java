/*
 * Stand-in for tor-android's TorService, whose class loads Android's libtor.so and cannot load on
 * this JVM. It runs Debian's tor (/usr/sbin/tor) as a child with DisableNetwork 1, so tor reaches
 * no outside relay, and connects jtorctl's TorControlConnection to tor's control port. It also
 * starts IpEchoSocksServer on TorService's SOCKS port, which tor opens none of here.
 */
package org.torproject.jni;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import net.freehaven.tor.control.TorControlConnection;

public class TorService extends Service {
    private static final String TAG = "TorService";

    private final IBinder binder = new LocalBinder();
    private Process tor;
    private IpEchoSocksServer socks;
    private volatile TorControlConnection torControlConnection;

    public class LocalBinder extends Binder {
        public TorService getService() {
            return TorService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * This stub sends no ACTION_STATUS broadcast, unlike tor-android's TorService, which announces
     * tor's starting and stopping that way; it also blocks onCreate for up to about 10 s while
     * connecting.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            socks = new IpEchoSocksServer(9050);
            File dir = new File(getFilesDir(), "tor");
            File torrc = new File(dir, "torrc");
            dir.mkdirs();
            torrc.createNewFile();
            int controlPort;
            try (ServerSocket free = new ServerSocket(0)) {
                controlPort = free.getLocalPort();
            }
            tor = new ProcessBuilder("/usr/sbin/tor", "-f", torrc.getPath(), "--DisableNetwork", "1",
                    "--ControlPort", String.valueOf(controlPort), "--CookieAuthentication", "0",
                    "--DataDirectory", new File(dir, "data").getPath())
                    .redirectErrorStream(true).redirectOutput(new File(dir, "tor.log")).start();
            for (int i = 0; i < 100 && torControlConnection == null; i++) {
                try {
                    TorControlConnection conn = new TorControlConnection(new Socket("127.0.0.1", controlPort));
                    conn.launchThread(true);
                    conn.authenticate(new byte[0]);
                    torControlConnection = conn;
                } catch (IOException notYet) {
                    Thread.sleep(100);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "tor not started", e);
        }
    }

    public TorControlConnection getTorControlConnection() {
        return torControlConnection;
    }

    @Override
    public void onDestroy() {
        torControlConnection = null;
        if (tor != null) {
            tor.destroy();
        }
        if (socks != null) {
            socks.close();
        }
        super.onDestroy();
    }
}
