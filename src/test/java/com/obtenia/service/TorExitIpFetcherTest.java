package com.obtenia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obtenia.AndroidHost;

import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TorExitIpFetcherTest {

    private static String fetch(int socksPort) throws Exception {
        CompletableFuture<String> ip = new CompletableFuture<>();
        // The future's complete method is the callback, so whatever value is handed over, null
        // included, becomes the result.
        TorExitIpFetcher.fetchIpAsync(socksPort, null, false, 2, 2000, ip::complete);
        return ip.get(60, TimeUnit.SECONDS);
    }

    @Test
    public void handsTheExitAddressOrNullWhenNothingAnswersTheSocksPort() throws Exception {
        int closedPort;
        // Binding port 0 and closing at once yields a port very likely left unused.
        try (ServerSocket free = new ServerSocket(0)) {
            closedPort = free.getLocalPort();
        }
        assertNull(fetch(closedPort));

        AndroidHost host = new AndroidHost();
        try {
            assertEquals("127.0.0.1", fetch(9050));
        } finally {
            host.end();
        }
    }
}
