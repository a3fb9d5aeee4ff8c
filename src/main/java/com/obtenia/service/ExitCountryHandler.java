/*
 * Switches Tor's exit country over the control connection, then checks the change by fetching the
 * exit IP through the SOCKS port. When no control connection exists yet, the code is parked in a
 * static slot that OrbotInitHelper.onTorConnected drains once Tor connects. A two-letter code sets
 * ExitNodes to {cc}. If the IP that comes back is missing or unchanged, the method clears
 * ExitNodes and requests a new identity. The notification text is updated at each stage.
 */
package com.obtenia.service;

import android.content.Context;
import android.util.Log;

import java.util.Collections;

import net.freehaven.tor.control.TorControlConnection;

public class ExitCountryHandler {
    private static final String TAG = "ObteNia";

    /**
     * Holds one pending request shared across threads: a later call overwrites an earlier
     * unapplied code, and null means nothing is pending.
     */
    private static String pendingExitCountry = null;

    public static synchronized void setPendingExitCountry(String cc) {
        pendingExitCountry = cc;
    }

    /**
     * Read and clear run under the same class lock, so a pending code is handed out at most once.
     */
    public static synchronized String getAndClearPendingExitCountry() {
        String value = pendingExitCountry;
        pendingExitCountry = null;
        return value;
    }

    public static void applyExitCountry(final TorControlConnection conn, final String cc,
                                        final Context context, final int socksPort) {
        Log.i(TAG, "applyExitCountry ENTER");
        // Prefers the passed connection, then whatever TorServiceHolder has cached or can read
        // from the TorService.
        final TorControlConnection activeConn = (conn != null) ? conn : TorServiceHolder.getTorControlConnection();
        if (activeConn == null) {
            Log.w(TAG, "applyExitCountry: conn NULL (Tor non ancora connesso), salvato paese in sospeso: " + cc);
            setPendingExitCountry(cc);
            return;
        }
        try {
            // Captured before any change so the fetchers can tell a fresh exit IP from the old
            // one.
            String lastIp = NotificationHelper.getLastExitIp();
            String country = (cc != null) ? cc.trim().toLowerCase() : "";
            if (country.isEmpty()) {
                activeConn.resetConf(Collections.singletonList("ExitNodes"));
                activeConn.setConf("StrictNodes", "0");
                activeConn.signal("NEWNYM");
                Log.i(TAG, "applyExitCountry: ExitNodes resettato (qualsiasi paese)");
                if (context != null) {
                    NotificationHelper.updateNotification(context, socksPort, "Tor attivo (qualsiasi paese)");
                    TorExitIpFetcher.fetchIpAsync(socksPort, lastIp, true, 5, 8000, new TorExitIpFetcher.IpCallback() {
                        @Override
                        public void onIpFetched(String newIp) {
                            if (newIp != null && !newIp.isEmpty()) {
                                NotificationHelper.updateNotification(context, socksPort, newIp);
                            }
                        }
                    });
                }
            } else if (country.matches("^[a-z]{2}$")) {
                activeConn.setConf("ExitNodes", "{" + country + "}");
                activeConn.setConf("StrictNodes", "0");
                // NEWNYM makes Tor build new circuits, so later connections use the new ExitNodes
                // value.
                activeConn.signal("NEWNYM");
                Log.i(TAG, "applyExitCountry: ExitNodes {" + country + "} (StrictNodes=0)");
                if (context != null) {
                    NotificationHelper.updateNotification(context, socksPort, "Costruzione circuito " + country.toUpperCase() + " in corso...");
                    // Allows three checks here against five on the reset path, so a country that
                    // can't be reached falls back sooner; aggressive true means a 6 s wait before
                    // the first check.
                    TorExitIpFetcher.fetchIpAsync(socksPort, lastIp, true, 3, 8000, new TorExitIpFetcher.IpCallback() {
                        @Override
                        public void onIpFetched(String newIp) {
                            // Counts no IP, or an IP equal to the one from before the switch, as a
                            // failed switch; with lastIp null, any non-empty IP counts as success.
                            if (newIp == null || newIp.isEmpty() || (lastIp != null && newIp.equalsIgnoreCase(lastIp))) {
                                Log.w(TAG, "Paese " + country + " non raggiungibile su mobile, passo a circuito qualsiasi");
                                NotificationHelper.updateNotification(context, socksPort, "Paese " + country.toUpperCase() + " occupato, cambio IP in corso...");
                                try {
                                    activeConn.resetConf(Collections.singletonList("ExitNodes"));
                                    activeConn.setConf("StrictNodes", "0");
                                    activeConn.signal("NEWNYM");
                                } catch (Exception excReset) {
                                    Log.w(TAG, "Errore durante fallback reset ExitNodes: " + excReset);
                                }
                                // Second check after the fallback, with up to five attempts, still
                                // compared against the IP from before the original switch.
                                TorExitIpFetcher.fetchIpAsync(socksPort, lastIp, true, 5, 8000, new TorExitIpFetcher.IpCallback() {
                                    @Override
                                    public void onIpFetched(String finalIp) {
                                        if (finalIp != null && !finalIp.isEmpty()) {
                                            Log.i(TAG, "IP cambiato con successo via fallback qualsiasi: " + finalIp);
                                            NotificationHelper.updateNotification(context, socksPort, finalIp);
                                        } else {
                                            Log.w(TAG, "Impossibile verificare l'IP anche in fallback.");
                                        }
                                    }
                                });
                            } else {
                                Log.i(TAG, "Paese {" + country + "} rispettato con successo, nuovo IP: " + newIp);
                                NotificationHelper.updateNotification(context, socksPort, newIp);
                            }
                        }
                    });
                }
            } else {
                Log.w(TAG, "applyExitCountry: cc non valido: " + cc);
            }
        } catch (Exception e) {
            Log.w(TAG, "applyExitCountry ECCEZIONE: " + e, e);
        }
    }
}
