/*
 * Replaces getPackageArchiveInfo on Robolectric's package manager. The parent parse runs with the
 * signing-certificate flag cleared. signingInfo then verifies the APK as a signed JAR with the JDK
 * and records the certificates of its entries. Any read, encoding or verification failure leaves a
 * null signingInfo on an otherwise parsed PackageInfo.
 */
package ru.valneren.planpreview;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

/**
 * Host piece that Robolectric lacks: it can't read an APK's signing certificates. This runs the
 * real parse without the signature flag and adds the signers that the JDK's JarFile verification
 * finds.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class SignedArchives extends ShadowApplicationPackageManager {
    @Implementation
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        // The flag is cleared so that the parent parse never tries to read signatures itself.
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNING_CERTIFICATES);
        // Set whatever flags were passed, so callers see signingInfo even when they did not ask
        // for it.
        if (info != null) info.signingInfo = signingInfo(path);
        return info;
    }

    /** The signers of every entry of the APK, as a SigningInfo. */
    static SigningInfo signingInfo(String apk) {
        // Keeps insertion order and drops the duplicates that entries signed by the same
        // certificate would add.
        Set<Signature> signers = new LinkedHashSet<>();
        // true turns on JarFile verification, which takes place as each entry is read.
        try (JarFile jar = new JarFile(apk, true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                // META-INF holds the signature files themselves, and directories carry no data.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // An entry's certificates are known only after its stream has been read to the
                // end.
                jar.getInputStream(entry).readAllBytes();
                // null for an entry with no signer; such entries add nothing, so a partly signed
                // APK still yields the signers of its other entries.
                Certificate[] certificates = entry.getCertificates();
                if (certificates != null) for (Certificate certificate : certificates) {
                    signers.add(new Signature(certificate.getEncoded()));
                }
            }
        } catch (IOException | CertificateEncodingException | SecurityException error) {
            // An entry that fails verification throws SecurityException while being read; like an
            // unreadable file, it gives no signing info.
            return null;
        }
        // SigningInfo has no public way to set its signatures, so Robolectric's shadow fills them
        // in.
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(signers.toArray(new Signature[0]));
        return info;
    }
}
