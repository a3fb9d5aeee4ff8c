/*
 * Looks up the current Tor exit IP on a background thread, using HTTPS GET requests through the
 * local SOCKS proxy. It retries until an IP differs from a given old one or the attempts run out.
 * Each attempt tries two IP-echo services in order and accepts the first one-line reply made of
 * hex digits, dots and colons. The callback receives the result, or null, on the fetch thread.
 */
package com.obtenia.service;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public class TorExitIpFetcher {
    private static final String TAG = "ObteNia";

    public interface IpCallback {
        void onIpFetched(String ip);
    }

    public static void fetchIpAsync(final int socksPort, final String oldIp, final boolean aggressive, final int maxRetries, final int connectTimeout, final IpCallback callback) {
        Thread fetchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A JVM-wide property: it turns off HTTP keep-alive for every HttpURLConnection in
                // the process, not just these requests.
                System.setProperty("http.keepAlive", "false");
                String newIp = null;
                // A single wait before the first attempt: 6 s when aggressive, otherwise 3 s.
                long initialWait = aggressive ? 6000 : 3000;
                try { Thread.sleep(initialWait); } catch (InterruptedException ignored) {}
                // Non-positive arguments fall back to 5 attempts and 8000 ms.
                int actualMaxRetries = maxRetries > 0 ? maxRetries : 5;
                int actualTimeout = connectTimeout > 0 ? connectTimeout : 8000;
                for (int i = 1; i <= actualMaxRetries; i++) {
                    newIp = fetchIpAttempt(socksPort, i, actualMaxRetries, actualTimeout);
                    if (newIp != null && !newIp.isEmpty()) {
                        // If every attempt returns the old IP, the loop ends with newIp still
                        // equal to oldIp and that value reaches the callback, so callers must
                        // compare it themselves. For example, with 3 attempts, oldIp A and replies
                        // A, A, B, the loop stops on the third attempt with B.
                        if (oldIp == null || oldIp.isEmpty() || !newIp.equalsIgnoreCase(oldIp)) {
                            Log.i(TAG, "IP Tor cambiato/confermato: " + newIp + " (precedente: " + oldIp + ")");
                            break;
                        } else {
                            Log.d(TAG, "fetch IP tentativo " + i + "/" + actualMaxRetries + ": IP ancora uguale a quello precedente (" + newIp + "), riprovo tra 3s...");
                        }
                    }
                    // There is no pause after the last attempt; an interrupt during a pause stops
                    // retrying and reports the last attempt's result.
                    if (i < actualMaxRetries) {
                        try { Thread.sleep(3000); } catch (InterruptedException ex) { break; }
                    }
                }
                if (callback != null) {
                    callback.onIpFetched(newIp);
                }
            }
        });
        fetchThread.start();
    }

    private static String fetchIpAttempt(int socksPort, int currentAttempt, int maxRetries, int connectTimeout) {
        String[] serviceUrls = {
            "https://api.ipify.org",
            "https://icanhazip.com"
        };

        int port = socksPort > 0 ? socksPort : 9050;
        Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", port));

        // The second service is tried only when the first throws, returns a non-200 code or gives
        // a reply that isn't IP-shaped.
        for (String urlStr : serviceUrls) {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection(proxy);
                conn.setConnectTimeout(connectTimeout);
                conn.setReadTimeout(connectTimeout);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                conn.setRequestProperty("Connection", "close");

                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line = br.readLine();
                    br.close();
                    if (line != null && line.trim().matches("^[0-9a-fA-F.:]+$")) {
                        String foundIp = line.trim();
                        Log.i(TAG, "fetch IP tentativo " + currentAttempt + "/" + maxRetries + ": ok ip=" + foundIp + " (via " + urlStr + ")");
                        return foundIp;
                    }
                }
            } catch (Exception e) {
                String msg = e.getMessage();
                // The message text only picks the log wording; every failure moves on to the next
                // service.
                if (msg != null && msg.contains("Connection refused")) {
                    Log.d(TAG, "fetch IP tentativo " + currentAttempt + "/" + maxRetries + ": Connection refused (" + urlStr + ")");
                } else if (msg != null && (msg.contains("timed out") || msg.contains("Timeout"))) {
                    Log.d(TAG, "fetch IP tentativo " + currentAttempt + "/" + maxRetries + ": Connection timed out (" + urlStr + ")");
                } else {
                    Log.d(TAG, "fetch IP tentativo " + currentAttempt + "/" + maxRetries + ": " + e);
                }
            } finally {
                if (conn != null) {
                    try { conn.disconnect(); } catch (Exception ignored) {}
                }
            }
        }
        return null;
    }
}
