// Host stand-in for the phone's log buffer, which the logcat tool reads (its stand-in is
// stubs/host/bin/logcat). Robolectric keeps log lines in memory (ShadowLog), so this copies each
// line, as ShadowLog prints it, into the file target/logcat/<pid of this JVM>.txt, while the lines
// still go where robolectric.logging sends them. At each app start (DevicePlugin) the logcat
// processes of the app's last start end, as they would with that app's process.
package host;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.robolectric.shadows.ShadowLog;

public final class LogBuffer {

    private LogBuffer() {
    }

    static void install() {
        endLogcat();
        if (ShadowLog.stream instanceof Copy) {
            return;
        }
        // the stream robolectric.logging asks for, as Robolectric would set it next
        ShadowLog.setupLogging();
        Path file = file();
        try {
            Files.createDirectories(file.getParent());
            ShadowLog.stream = new Copy(ShadowLog.stream, new FileOutputStream(file.toFile()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Path file() {
        return Paths.get("target", "logcat", ProcessHandle.current().pid() + ".txt");
    }

    /** Stops the logcat processes that this JVM started, and waits until they have ended. */
    private static void endLogcat() {
        String buffer = file().toString();
        ProcessHandle.current().children()
                .filter(process -> process.info().commandLine().map(line -> line.contains(buffer)).orElse(false))
                .forEach(process -> {
                    process.destroy();
                    try {
                        process.onExit().get(5, TimeUnit.SECONDS);
                    } catch (InterruptedException | ExecutionException | TimeoutException e) {
                        throw new IllegalStateException("logcat did not end", e);
                    }
                });
    }

    /** Each line goes to the stream that was set, if any, and to the buffer file. */
    private static final class Copy extends PrintStream {

        Copy(PrintStream shown, OutputStream buffer) {
            super(new OutputStream() {
                @Override
                public synchronized void write(int b) throws IOException {
                    write(new byte[] {(byte) b}, 0, 1);
                }

                @Override
                public synchronized void write(byte[] bytes, int offset, int length) throws IOException {
                    if (shown != null) {
                        shown.write(bytes, offset, length);
                    }
                    buffer.write(bytes, offset, length);
                }

                @Override
                public synchronized void flush() throws IOException {
                    if (shown != null) {
                        shown.flush();
                    }
                    buffer.flush();
                }
            }, true);
        }
    }
}
