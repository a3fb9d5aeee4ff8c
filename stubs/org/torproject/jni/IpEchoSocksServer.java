/*
 * Stand-in for the Tor network and the IP-echo services behind TorService's SOCKS port, which tor
 * opens none of with DisableNetwork 1. Every SOCKS5 CONNECT, whatever its target, is answered here
 * over TLS, with the certificate for api.ipify.org and icanhazip.com in ipecho.p12, by a responder
 * that replies 200 with the address the request came from. The JVM trusts that certificate through
 * HttpsURLConnection's default socket factory, the part the device's CA store plays on Android.
 */
package org.torproject.jni;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

class IpEchoSocksServer implements Runnable {
    private static final char[] PASSWORD = "ipecho".toCharArray();

    private final ServerSocket server = new ServerSocket();
    private final SSLContext tls = SSLContext.getInstance("TLS");

    IpEchoSocksServer(int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = IpEchoSocksServer.class.getResourceAsStream("ipecho.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        Thread accept = new Thread(this, "IpEchoSocksServer");
        accept.setDaemon(true);
        accept.start();
    }

    @Override
    public void run() {
        try {
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            }
        } catch (IOException closed) {
            // close() ends the accept loop.
        }
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            // Greeting: version, methods; "no authentication" is chosen.
            in.readUnsignedByte();
            in.skipNBytes(in.readUnsignedByte());
            out.write(new byte[] {5, 0});
            // Request: version, command, reserved, address type, address, port.
            in.readUnsignedByte();
            in.readUnsignedByte();
            in.readUnsignedByte();
            int type = in.readUnsignedByte();
            in.skipNBytes((type == 1 ? 4 : type == 4 ? 16 : in.readUnsignedByte()) + 2);
            out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            out.flush();
            SSLSocket https = (SSLSocket) tls.getSocketFactory().createSocket(s, null, s.getPort(), false);
            https.setUseClientMode(false);
            BufferedReader request = new BufferedReader(
                    new InputStreamReader(https.getInputStream(), StandardCharsets.ISO_8859_1));
            for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
                // The request line and headers are read and dropped.
            }
            String body = s.getInetAddress().getHostAddress() + "\n";
            https.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: "
                    + body.length() + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
            https.close();
        } catch (IOException e) {
            // A client that goes away mid-request is dropped.
        }
    }

    void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }
}
