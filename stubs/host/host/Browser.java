// Host stand-in for the phone's web browser: an installed package that answers VIEW intents for
// http and https links (so that AppAuth finds a browser), and that "shows" a page by fetching it
// from the stand-in servers, following their redirects until one leaves the web for an app link
// (the sign-in redirect back to the app).
package host;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.robolectric.Shadows.shadowOf;

public final class Browser {

    public static final String PACKAGE = "host.browser";
    static final ComponentName ACTIVITY = new ComponentName(PACKAGE, PACKAGE + ".BrowserActivity");

    private Browser() {
    }

    /** Installs the browser package on the phone, once per app start. */
    static void install(Context context) {
        try {
            context.getPackageManager().getActivityInfo(ACTIVITY, 0);
            return;
        } catch (PackageManager.NameNotFoundException e) {
            // not installed yet
        }
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PACKAGE;
        packageInfo.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
        shadowOf(context.getPackageManager()).installPackage(packageInfo);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(ACTIVITY);

        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(ACTIVITY, filter);
    }

    static boolean handles(Context context, Intent intent) {
        if (PACKAGE.equals(intent.getPackage()) || ACTIVITY.equals(intent.getComponent())) {
            return true;
        }
        return intent.getComponent() == null && intent.getPackage() == null
                && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null
                && ("https".equals(intent.getData().getScheme()) || "http".equals(intent.getData().getScheme()))
                && ACTIVITY.equals(intent.resolveActivity(context.getPackageManager()));
    }

    /**
     * Opens a page and follows its redirects. Returns the first redirect to a link that is not a
     * web page (an app link), or null when the page ends on the web.
     */
    static Uri open(Uri page) throws IOException {
        Uri uri = page;
        for (int hops = 0; hops < 10; hops++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setInstanceFollowRedirects(false);
            try {
                int status = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if (status / 100 != 3 || location == null) {
                    return null;
                }
                uri = Uri.parse(location).getScheme() != null ? Uri.parse(location)
                        : Uri.parse(new URL(new URL(uri.toString()), location).toString());
                if (!"https".equals(uri.getScheme()) && !"http".equals(uri.getScheme())) {
                    return uri;
                }
            } finally {
                connection.disconnect();
            }
        }
        return null;
    }
}
