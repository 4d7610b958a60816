/*
 * Robolectric tests of PackageSignatureVerifier run against a shadow package manager in which
 * setUp installs com.example.app signed by the package certificate. Each test builds a verifier
 * through its Builder, adding certificates from an asset directory, a single asset path or
 * Certificate objects, and then calls one trust method. Tests that expect trust make no assertion
 * and pass only if no exception is thrown; refusal tests assert a SecurityException and its
 * message.
 */
package com.galsario.streamer.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBinder;

/**
 * Tests of PackageSignatureVerifier, with trusted certificates from the test app's assets:
 * certs/ca.pem is the trusted CA, package.pem a certificate that the CA signed.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageSignatureVerifierTest {
    private static final String APP = "com.example.app";

    private Context context;
    private Certificate packageCert;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        packageCert = readAsset("package.pem");
        // the app is installed signed by the package certificate
        PackageInfo info = new PackageInfo();
        info.packageName = APP;
        // The signature is the DER encoding of packageCert, so the signer read back for APP is
        // that certificate.
        info.signatures = new Signature[] {new Signature(packageCert.getEncoded())};
        Shadows.shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * Parses one X.509 certificate from an asset path; try-with-resources closes the asset stream
     * even when parsing throws.
     */
    private Certificate readAsset(String name) throws Exception {
        try (InputStream is = context.getAssets().open(name)) {
            return CertificateFactory.getInstance("X.509").generateCertificate(is);
        }
    }

    @Test
    public void trustPackage_signedByCertificateFromAssetDir() throws Exception {
        // The certs directory holds ca.pem, the CA that signed package.pem, so trust comes from a
        // certificate chain rather than an exact match.
        new PackageSignatureVerifier.Builder(context).addCertificatesFromAssetDir("certs").build()
                .trustPackage(APP);
    }

    @Test
    public void trustCallingPackage_looksUpCallerByUid() throws Exception {
        // Maps uid 12345 to APP and makes it the calling uid, so the verifier can resolve the
        // caller only through this mapping.
        Shadows.shadowOf(context.getPackageManager()).setNameForUid(12345, APP);
        ShadowBinder.setCallingUid(12345);
        new PackageSignatureVerifier.Builder(context).addCertificateFromAsset("certs/ca.pem").build()
                .trustCallingPackage();
    }

    @Test
    public void trustPackageWithCertificate_givenCertificate() throws Exception {
        // A null certificate comes first, and the test expects the builder to accept it. The
        // package com.example.other is never installed, so trust must rest on the given
        // certificate.
        new PackageSignatureVerifier.Builder(context).addCertificate(null)
                .addCertificate(readAsset("certs/ca.pem")).build()
                .trustPackageWithCertificate("com.example.other", packageCert);
    }

    @Test
    public void trustPackage_refusesPackageNoTrustedCertificateSigned() throws Exception {
        // the package certificate is not self-signed, so its own key does not verify it
        PackageSignatureVerifier verifier = new PackageSignatureVerifier.Builder(context)
                .addCertificateFromAsset("package.pem").build();
        SecurityException ex = assertThrows(SecurityException.class, () -> verifier.trustPackage(APP));
        assertEquals(APP + " is not trusted", ex.getMessage());
    }

    @Test
    public void trustPackage_refusesUnknownPackage() throws Exception {
        PackageSignatureVerifier verifier = new PackageSignatureVerifier.Builder(context)
                .addCertificatesFromAssetDir("certs").build();
        SecurityException ex = assertThrows(SecurityException.class, () -> verifier.trustPackage("com.example.missing"));
        assertEquals("Unable to obtain package signer: com.example.missing", ex.getMessage());
        // The missing package surfaces as a SecurityException wrapping the package manager's
        // NameNotFoundException.
        assertTrue(ex.getCause() instanceof PackageManager.NameNotFoundException);
    }
}
