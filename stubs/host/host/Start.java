// The start command: runs the app as a phone would, under Robolectric (the Android host here).
// Launches the manifest's launcher activity with the real FrontlineApplication, answers the
// permission dialogs as a user who allows them, follows each activity the app starts, prints it and
// saves a PNG of its screen under target/screens/. Run by `mvn -q test-compile exec:exec@start`.
package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Phone.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
