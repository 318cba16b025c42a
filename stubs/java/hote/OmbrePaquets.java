/*
 * Part of the host stand-in (Robolectric shadow of the package manager): Robolectric 4.18.1 lacks
 * PackageManager.hasSigningCertificate. This answers it, for SHA-256 input, from the signatures
 * of the installed package, as Android does.
 */
package hote;

import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class OmbrePaquets extends ShadowApplicationPackageManager {

    @Implementation
    protected boolean hasSigningCertificate(String paquet, byte[] certificat, int type)
            throws Exception {
        if (type != PackageManager.CERT_INPUT_SHA256) return false;
        Signature[] signatures;
        try {
            signatures = getPackageInfo(paquet, PackageManager.GET_SIGNATURES).signatures;
        } catch (PackageManager.NameNotFoundException absent) {
            return false;
        }
        if (signatures == null) return false;
        for (Signature signature : signatures) {
            byte[] empreinte = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
            if (MessageDigest.isEqual(empreinte, certificat)) return true;
        }
        return false;
    }
}
