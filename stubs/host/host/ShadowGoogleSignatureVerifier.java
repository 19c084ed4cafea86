// Host stand-in for Play services on the phone, which the barcode detector (ShadowBarcodeDetector)
// belongs to: install() puts the Play services and Play Store packages on the phone at each start
// (Device calls it), and this Robolectric shadow of
// com.google.android.gms.common.GoogleSignatureVerifier accepts those packages as signed by Google,
// whose certificates this host cannot have.
package host;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.robolectric.Shadows.shadowOf;

@Implements(className = "com.google.android.gms.common.GoogleSignatureVerifier", isInAndroidSdk = false)
public class ShadowGoogleSignatureVerifier {

    private static final List<String> PACKAGES = Arrays.asList("com.google.android.gms", "com.android.vending");
    private static final int VERSION_CODE = 23_000_000;
    private static final Signature SIGNATURE = new Signature(new byte[] {5, 6, 7, 8});

    static void install(Context context) {
        for (String name : PACKAGES) {
            PackageInfo packageInfo = new PackageInfo();
            packageInfo.packageName = name;
            packageInfo.setLongVersionCode(VERSION_CODE);
            packageInfo.signatures = new Signature[] {SIGNATURE};
            packageInfo.applicationInfo = new ApplicationInfo();
            packageInfo.applicationInfo.packageName = name;
            packageInfo.applicationInfo.enabled = true;
            shadowOf(context.getPackageManager()).installPackage(packageInfo);
        }
    }

    @Implementation
    protected static boolean zzb(PackageInfo packageInfo, boolean allowTestKeys) {
        return packageInfo != null && PACKAGES.contains(packageInfo.packageName);
    }
}
