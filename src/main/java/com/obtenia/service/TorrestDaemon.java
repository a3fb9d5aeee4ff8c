/*
 * Runs a bundled native executable as a child process that listens on local port 61235, and copies
 * the process's output into the Android log. start looks for the binary in the app's native
 * library directory; if it is absent, extractBinaryFromApk copies it out of the APK into the files
 * directory. start then marks it executable and launches it on a new thread. start, stop and that
 * thread share the static fields under the class lock; stop destroys the process and clears the
 * fields, as the thread does when the process ends, so a later start can launch again.
 */
package com.obtenia.service;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class TorrestDaemon {
    private static final String TAG = "TorrestDaemon";
    /**
     * Holds the running child, and null when none is recorded; it is assigned by the background
     * thread once launch succeeds, not when start returns.
     */
    private static Process process = null;
    /** The thread of the current launch, set by start until stop or the end of the process. */
    private static Thread launcher = null;

    public static synchronized void start(final Context context) {
        if (launcher != null) {
            Log.d(TAG, "Torrest e gia in esecuzione.");
            return;
        }

        // A separate thread is used because the output-reading loop below blocks for the whole
        // life of the child process.
        launcher = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Cerca l'eseguibile in nativeLibraryDir
                    File libDir = new File(context.getApplicationInfo().nativeLibraryDir);
                    File torrestBinary = new File(libDir, "libtorrest.so");

                    // When native libraries are not unpacked at install time, the file is missing
                    // here and the APK copy is used instead.
                    if (!torrestBinary.exists()) {
                        Log.w(TAG, "libtorrest.so non presente in nativeLibraryDir (" + torrestBinary.getAbsolutePath() + "), estrazione da APK...");
                        torrestBinary = extractBinaryFromApk(context);
                    }

                    if (torrestBinary == null || !torrestBinary.exists()) {
                        Log.e(TAG, "Impossibile trovare o estrarre libtorrest.so!");
                        return;
                    }

                    // The false argument grants execute permission to everyone, not just the
                    // owner; the boolean result is ignored.
                    torrestBinary.setExecutable(true, false);

                    File filesDir = context.getFilesDir();
                    File settingsFile = new File(filesDir, "torrest.json");

                    // Avvia il demone Torrest sulla porta 61235
                    ProcessBuilder pb = new ProcessBuilder(
                            torrestBinary.getAbsolutePath(),
                            "--port", "61235",
                            "-settings", settingsFile.getAbsolutePath()
                    );
                    pb.directory(filesDir);
                    // Merging stderr into stdout lets one reader drain both streams, so the child
                    // is not stalled by a full, unread pipe.
                    pb.redirectErrorStream(true);

                    Log.i(TAG, "Avvio del demone Torrest su http://127.0.0.1:61235 (" + torrestBinary.getAbsolutePath() + ")...");
                    Process started;
                    synchronized (TorrestDaemon.class) {
                        // A stop since start has cancelled this launch.
                        if (launcher != Thread.currentThread()) {
                            return;
                        }
                        process = started = pb.start();
                    }

                    // Legge i log di Torrest in real-time
                    BufferedReader reader = new BufferedReader(new InputStreamReader(started.getInputStream()));
                    String line;
                    // readLine returns null once the child closes its output, for example after it
                    // exits or stop destroys it, and then the thread ends.
                    while ((line = reader.readLine()) != null) {
                        Log.d(TAG, line);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Errore durante l'avvio di Torrest sulla porta 61235", e);
                } finally {
                    synchronized (TorrestDaemon.class) {
                        if (launcher == Thread.currentThread()) {
                            launcher = null;
                            process = null;
                        }
                    }
                }
            }
        });
        launcher.start();
    }

    private static File extractBinaryFromApk(Context context) {
        try {
            String apkPath = context.getApplicationInfo().sourceDir;
            ZipFile zipFile = new ZipFile(apkPath);
            ZipEntry entry = null;

            // Entries are checked in this fixed order and the first hit wins; an APK holding both
            // arm64-v8a and x86 copies yields the arm64-v8a one.
            String[] abis = {"arm64-v8a", "armeabi-v7a", "x86_64", "x86"};
            for (String abi : abis) {
                String entryName = "lib/" + abi + "/libtorrest.so";
                entry = zipFile.getEntry(entryName);
                if (entry != null) {
                    Log.i(TAG, "Trovato libtorrest.so nell'APK per " + abi);
                    break;
                }
            }

            if (entry == null) {
                // Fallback: scansiona tutte le voci
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry e = entries.nextElement();
                    // This matches any path ending in the name, taking the first one in archive
                    // order.
                    if (e.getName().endsWith("libtorrest.so")) {
                        entry = e;
                        break;
                    }
                }
            }

            if (entry != null) {
                // Any earlier extracted copy is overwritten on each call.
                File outFile = new File(context.getFilesDir(), "libtorrest.so");
                InputStream is = zipFile.getInputStream(entry);
                FileOutputStream fos = new FileOutputStream(outFile);
                byte[] buffer = new byte[8192];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    // Only len bytes are written, because the last read may fill just part of the
                    // 8192-byte buffer.
                    fos.write(buffer, 0, len);
                }
                fos.close();
                is.close();
                zipFile.close();
                
                outFile.setExecutable(true, false);
                Log.i(TAG, "Estratto libtorrest.so con successo in " + outFile.getAbsolutePath());
                return outFile;
            }
            zipFile.close();
        } catch (Exception e) {
            Log.e(TAG, "Errore estrazione libtorrest.so da APK", e);
        }
        // Returns null when no entry is found or any step throws; start treats null as failure.
        return null;
    }

    public static synchronized void stop() {
        launcher = null;
        if (process != null) {
            try {
                Log.i(TAG, "Arresto del demone Torrest...");
                process.destroy();
                // Clearing the field lets the next start call launch a new process.
                process = null;
            } catch (Exception e) {
                Log.e(TAG, "Errore durante l'arresto di Torrest", e);
            }
        }
    }
}
