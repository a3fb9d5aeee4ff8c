/*
 * Tests TorrestDaemon start and stop with stubs/libtorrest.so as the daemon, counting launches by
 * the exact log line each writes and running daemons by this JVM's child processes. The tests
 * cover repeated starts, a stop that cancels a pending launch, a restart after the daemon dies,
 * and extraction of the binary from a zip posing as the APK.
 */
package com.obtenia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obtenia.AndroidHost;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TorrestDaemonTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Children that already exist are recorded, so daemons() counts only processes started since.
     */
    private final Set<ProcessHandle> others = ProcessHandle.current().children().collect(Collectors.toSet());

    @After
    public void stopDaemon() {
        TorrestDaemon.stop();
    }

    private String runLine() {
        // Each launch logs this line, with port 61235 and torrest.json in the files dir, so
        // counting it counts launches.
        return "torrest stand-in: --port 61235 -settings " + new File(app.getFilesDir(), "torrest.json");
    }

    /** The live children of this JVM that the test started. */
    private Stream<ProcessHandle> daemons() {
        return ProcessHandle.current().children().filter(p -> !others.contains(p));
    }

    @Test
    public void runsFromNativeLibraryDirOnceUntilStopped() {
        app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        TorrestDaemon.start(app);
        // A second start before the launching thread has the process is refused too.
        TorrestDaemon.start(app);
        // Two starts give exactly one launch line.
        AndroidHost.waitFor(() -> AndroidHost.logged("TorrestDaemon", runLine()) == 1, 10);

        TorrestDaemon.start(app);
        // Both the early second start and this third one log the already-running message.
        assertEquals(2, AndroidHost.logged("TorrestDaemon", "Torrest e gia in esecuzione."));

        // A stop right after a start cancels that launch.
        TorrestDaemon.stop();
        // Stop, start, stop, start: the cancelled launch writes no line, so only the last start
        // brings the count to 2.
        TorrestDaemon.start(app);
        TorrestDaemon.stop();
        TorrestDaemon.start(app);
        AndroidHost.waitFor(() -> AndroidHost.logged("TorrestDaemon", runLine()) == 2, 10);
        TorrestDaemon.stop();
        // After stop, the child process must be gone within 10 s.
        AndroidHost.waitFor(() -> daemons().count() == 0, 10);
    }

    @Test
    public void startsAgainAfterTheDaemonEndsByItself() {
        app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        TorrestDaemon.start(app);
        AndroidHost.waitFor(() -> AndroidHost.logged("TorrestDaemon", runLine()) == 1, 10);

        // Killing the child from outside imitates a daemon that ends by itself.
        daemons().forEach(ProcessHandle::destroy);
        AndroidHost.waitFor(() -> {
            // start is retried on each poll, since one made before the daemon's exit is seen may
            // be refused.
            TorrestDaemon.start(app);
            return AndroidHost.logged("TorrestDaemon", runLine()) == 2;
        }, 10);
    }

    @Test
    public void extractsTheBinaryFromTheApkWhenNativeLibraryDirLacksIt() throws Exception {
        File apk = new File(app.getCacheDir(), "app.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // The entry follows an APK's native library layout, and the daemon finds it through
            // sourceDir.
            zip.putNextEntry(new ZipEntry("lib/x86_64/libtorrest.so"));
            zip.write(Files.readAllBytes(Paths.get("stubs", "libtorrest.so")));
        }
        app.getApplicationInfo().sourceDir = apk.getPath();
        // The cache dir holds no libtorrest.so, which forces the extraction path.
        app.getApplicationInfo().nativeLibraryDir = app.getCacheDir().getPath();

        TorrestDaemon.start(app);
        AndroidHost.waitFor(() -> AndroidHost.logged("TorrestDaemon", runLine()) == 1, 10);
        // The extracted copy lands in the files dir and must be executable to run.
        assertTrue(new File(app.getFilesDir(), "libtorrest.so").canExecute());
    }
}
