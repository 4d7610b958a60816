/*
 * Decides whether an Android package may be trusted by checking that its signing certificate
 * verifies against one of a fixed set of trusted certificates. The nested Builder collects X.509
 * certificates from assets or as objects and hands them, with the context's package manager and
 * certificate factory, to the verifier. trustCallingPackage maps the Binder caller's uid to a
 * package name for trustPackage, which parses that package's signature into a certificate for
 * trustPackageWithCertificate. That last step throws SecurityException when no trusted certificate
 * verifies the signer, and otherwise records the name in an in-memory set that persists across
 * calls.
 */
package com.galsario.streamer.platform;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Binder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation of certificate verification
 */
public class PackageSignatureVerifier {
    private static final Logger logger = LoggerFactory.getLogger("ST-Platform");

    /**
     * The package manager instance to retrieve signature from
     */
    private final PackageManager packageManager;

    /**
     * Certificates whose public keys are tried against a package's signer, fixed at construction;
     * their order decides which match is reported.
     */
    private final Certificate[]  trustedCertificates;
    private final CertificateFactory certificateFactory;

    /**
     * The set of packages that are trusted
     */
    private final Set<String> trustedPackages = new HashSet<>();

    public PackageSignatureVerifier(PackageManager pm, Certificate[] trustedCertificates, CertificateFactory certFactory) {
        this.packageManager = pm;
        this.trustedCertificates = trustedCertificates;
        this.certificateFactory = certFactory;
    }

    /**
     * Only signatures[0] is parsed; when there are more signers a warning is logged and the rest
     * are ignored. Lookup and parsing failures escape as checked exceptions, which trustPackage
     * converts.
     */
    static Certificate getPackageSigner(PackageManager packageManager, CertificateFactory certificateFactory, String packageName) throws PackageManager.NameNotFoundException, CertificateException {
        PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        if (1 != packageInfo.signatures.length) {
            // only the first signer is used
            logger.warn("Unexpected length of signatures: {}", packageInfo.signatures.length);
        }
        byte[] signature = packageInfo.signatures[0].toByteArray();
        InputStream is = new ByteArrayInputStream(signature);
        return certificateFactory.generateCertificate(is);
    }

    /**
     * Check if the certificate is trusted. The method loops all trusted certificates, and find the one that
     * matches.
     *
     * @param targetCert the calling package's certificate
     * @return the trusted certificate found or null
     * */
    private Certificate findTrustedCertificate(Certificate targetCert) {
        for (Certificate cert : trustedCertificates) {
            try {
                // verify throws when targetCert's signature was not made with this key, so the
                // first certificate whose key validates it is returned; an empty array falls
                // through to null.
                targetCert.verify(cert.getPublicKey());
                return cert;
            } catch (GeneralSecurityException ignore) {
            }
        }
        return null;
    }

    public void trustCallingPackage() {
        final int callingUid = Binder.getCallingUid();
        // Binder.getCallingUid identifies the remote caller only while handling an incoming Binder
        // call; outside one it yields this process's own uid.
        final String callingPackageName = packageManager.getNameForUid(callingUid);
        trustPackage(callingPackageName);
    }

    public void trustPackage(String packageName) {
        Certificate signer;
        try {
            signer = getPackageSigner(packageManager, certificateFactory, packageName);
        } catch (CertificateException | PackageManager.NameNotFoundException ex) {
            // Wrapping both failures as SecurityException gives callers one exception type for
            // lookup errors and for untrusted signers.
            throw new SecurityException("Unable to obtain package signer: " + packageName, ex);
        }
        trustPackageWithCertificate(packageName, signer);
    }

    public void trustPackageWithCertificate(String packageName, Certificate cert) {
        // 1. check if certificate trusted
        Certificate trustedCertificate = findTrustedCertificate(cert);
        // A rejected certificate throws before the set is touched, so packages trusted earlier
        // stay trusted.
        if (trustedCertificate == null) {
            // not trusted
            throw new SecurityException(packageName + " is not trusted");
        }

        // 2. add package to trusted package
        if (!trustedPackages.contains(packageName)) {
            // The contains check makes trusting the same name again a no-op, so the log line
            // appears once per package.
            trustedPackages.add(packageName);
            // Only X.509 certificates expose a subject to log; a match of another type is trusted
            // without logging.
            if (trustedCertificate instanceof X509Certificate) {
                X500Principal principal = ((X509Certificate) trustedCertificate).getSubjectX500Principal();
                logger.info("trust '{}' with certificate '{}'", packageName, principal.getName());
            }
        }
    }


    /**
     * Builder class creating PackageSignatureVerifier
     * */
    public static class Builder {
        private final CertificateFactory certificateFactory;
        private final ArrayList<Certificate> certificates;
        private final AssetManager assets;
        private final PackageManager packageManager;

        public Builder(Context ctx) throws CertificateException {
            // One X.509 factory parses the asset certificates and is passed to the verifier for
            // parsing package signatures.
            certificateFactory = CertificateFactory.getInstance("X.509");
            certificates = new ArrayList<>();
            packageManager = ctx.getPackageManager();
            assets = ctx.getAssets();
        }

        public Builder addCertificateFromAsset(String assetName) throws IOException, CertificateException {
            InputStream is = assets.open(assetName);
            Certificate certificate;
            try {
                certificate = certificateFactory.generateCertificate(is);
            } finally {
                // Closing in finally releases the asset stream even when parsing throws.
                is.close();
            }
            return addCertificate(certificate);
        }

        public Builder addCertificate(Certificate cert) {
            // Null certificates are skipped so the built array holds no null entries for
            // findTrustedCertificate to dereference.
            if (cert != null) {
                certificates.add(cert);
            }
            return this;
        }

        public PackageSignatureVerifier build() {
            // Copying the list into an array means certificates added to the Builder afterwards do
            // not reach this verifier.
            return new PackageSignatureVerifier(packageManager, certificates.toArray(new Certificate[0]), certificateFactory);
        }

        public Builder addCertificatesFromAssetDir(String assetDir) throws IOException, CertificateException {
            String[] filenames = assets.list(assetDir);
            for (String fileName : filenames) {
                // Paths are joined with a slash, e.g. "certs" and "a.pem" give "certs/a.pem"; a
                // file that fails to load aborts the loop, with earlier files already added.
                String assetName = assetDir + "/" + fileName;
                addCertificateFromAsset(assetName);
            }
            return this;
        }
    }
}
