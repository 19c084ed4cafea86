/*
 * Checks the log file in the public Documents/Frontline folder. A fresh start must write the
 * splash screen's line into logfile.txt. At start, a logfile.txt already over 1 MiB must be moved
 * to logfile-previous.txt, replacing the older previous file, and the new logfile.txt must hold
 * none of the old lines. read returns a file's UTF-8 text, or an empty string when the file does
 * not exist, so waits can poll before logging has created it.
 */
package com.lorlevik.frontline.core;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.lorlevik.frontline.LoginActivity;

import host.Device;
import server.StubServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J30: the app's log lines go to Documents/Frontline/logfile.txt, which is kept aside past 1 MiB. */
@RunWith(RobolectricTestRunner.class)
public class LogConfiguratorTest {

    private Device device;
    private File folder;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        device = new Device();
        folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Frontline");
    }

    private String read(String name) {
        try {
            File file = new File(folder, name);
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            // The checked exception is wrapped so read can be called inside the waitUntil lambdas.
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void logLinesFillLogFile() {
        device.startApp();
        device.waitFor(LoginActivity.class);
        device.waitUntil(() -> read("logfile.txt").contains("SplashActivity: Starting Login activity"));
    }

    @Test
    public void largeLogFileIsKeptAsPreviousAtStart() throws IOException {
        folder.mkdirs();
        StringBuilder lastRun = new StringBuilder();
        // Each line is 30 ASCII bytes, so 34953 lines are written and the file ends at 1048590
        // bytes, just over 1048576; with <= a file of exactly 1 MiB would get one more line.
        while (lastRun.length() <= 1024 * 1024) {
            lastRun.append("I/Old: a line of the last run\n");
        }
        Files.write(new File(folder, "logfile.txt").toPath(), lastRun.toString().getBytes(StandardCharsets.UTF_8));
        // A previous file already exists, so the test shows it is overwritten rather than kept
        // beside the new one.
        Files.write(new File(folder, "logfile-previous.txt").toPath(), "I/Older: a line of the run before\n".getBytes(StandardCharsets.UTF_8));

        device.startApp();
        device.waitFor(LoginActivity.class);
        device.waitUntil(() -> read("logfile.txt").contains("SplashActivity: Starting Login activity"));
        // The previous file must equal the whole last run, with the older run's line gone.
        assertEquals(lastRun.toString(), read("logfile-previous.txt"));
        assertEquals(-1, read("logfile.txt").indexOf("I/Old:"));
    }
}
