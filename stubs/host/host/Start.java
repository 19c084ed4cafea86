// The start command: runs the app as a phone would, under Robolectric (the Android host here).
// Starts the stand-in servers, launches the manifest's launcher activity with the real
// FrontlineApplication, allows the storage permission as a user would, and goes on to the login
// screen, printing each activity it reaches and saving a PNG of each screen under target/screens/.
// Run by `mvn -q test-compile exec:exec@start`.
package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import server.StubServer;

public final class Start {

    public static void main(String[] args) {
        StubServer.start();
        Result result = new JUnitCore().run(Phone.class);
        StubServer.stop();
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
