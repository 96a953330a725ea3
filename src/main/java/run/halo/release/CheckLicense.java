/*
 * Decides whether the plugin is licensed by reading a token from the license manager. The token is
 * split into base64 payload, signature and certificate parts. It is accepted only when the
 * certificate chains to the embedded root and its public key verifies an SHA256withRSA signature
 * over the payload. hasLicensed is the public entry point and relies on createCertificate, which
 * either returns the validated leaf certificate or throws. The checked certificate and signature
 * exceptions are logged and turned into false.
 */
package run.halo.release;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import run.halo.appstore.license.LicenseManager;
import run.halo.appstore.license.Licenses;

public enum CheckLicense {

    /**
     * The empty constant list leaves the enum with no instances, so it serves only as a holder of
     * static members.
     */
    ;

    private static final Logger log = LoggerFactory.getLogger(CheckLicense.class);
    /**
     * PEM text of the single trust anchor; a token's certificate must chain to it.
     */
    private static final String ROOT_CERT = """
        -----BEGIN CERTIFICATE-----
        MIIF7TCCA9WgAwIBAgIJANHhVlHMJZiHMA0GCSqGSIb3DQEBDAUAMIGSMQswCQYD
        VQQGEwJDTjESMBAGA1UECBMJR3Vhbmdkb25nMREwDwYDVQQHEwhTaGVuemhlbjEu
        MCwGA1UEChMlTGluZ3hpYSAoU2hlbnpoZW4pIFNvZnR3YXJlIENvLiwgTHRkLjEY
        MBYGA1UECxMPTGluZ1hpYVNvZnR3YXJlMRIwEAYDVQQDEwlMaW5nWGlhQ0EwIBcN
        MjQwMjE5MDMyNDQwWhgPMjEyNDAxMjYwMzI0NDBaMIGSMQswCQYDVQQGEwJDTjES
        MBAGA1UECBMJR3Vhbmdkb25nMREwDwYDVQQHEwhTaGVuemhlbjEuMCwGA1UEChMl
        TGluZ3hpYSAoU2hlbnpoZW4pIFNvZnR3YXJlIENvLiwgTHRkLjEYMBYGA1UECxMP
        TGluZ1hpYVNvZnR3YXJlMRIwEAYDVQQDEwlMaW5nWGlhQ0EwggIiMA0GCSqGSIb3
        DQEBAQUAA4ICDwAwggIKAoICAQCz7O1hh3wzg+qnEGRTj8IT2QKln01RrdII3qjV
        g5jCgT1sbH/PSBJbKCk335Feycp11bF7+ot5MP4yaFiZrbJidRrI3O2y6paV50n5
        GMWP14mtiYMYyG6IUUCxlaYJpj3Ma891CsBnP3aPQTxmqQ0kZBBgmyCh0Z2eGC54
        lrK4IRbkNtnIe5k3K96h3d8D5zfkQJ63heYzpFW3LZpH/zz2mE9XkmTzqnfd9w36
        SFmDU172BbkRFuOVMe4A0VK8B+T8fmhgUeDtcIp1PLELCeuKvzwNFnSjJio1NQqM
        rQejO2Rc1anQoM+jJLhVyW3OIciOlQHRe+XuL4OYeF3KWUZ1RrPbOdH2VjIxbWwF
        hRbcmXgqU24NMGfzLm9uqSmUYH/VOl+kdeF8NLlgAyyJBP3b1gELl4k8J422gTzs
        FsM5ADVSbTICBVxjRyiPYkFxe/96TAl1BD9G/46l6zorLCeCoMa1vG+V6Gh52z2V
        Np9rF+LhWGe+5vNWiG8zO8r5GEz5t0z7s4sI85AE8h3Abl1ekqSr5FJeywOvi95L
        0xjjfVZ2UUgZVWVsYkdDGh4+5ElvuvkkA4mUZMylSacBdId+VaeU59Cn3Zfc+lWU
        WaUD1L6ue7BtOspCmC/bE9NiisnlR4d/k8wD1PgDytxFCHGqoKrvYtaQ4EzNZ0Ea
        Jt2EQQIDAQABo0IwQDAdBgNVHQ4EFgQUBiLVtht/p6FePmKEm9RJwywR1SgwDgYD
        VR0PAQH/BAQDAgIEMA8GA1UdEwEB/wQFMAMBAf8wDQYJKoZIhvcNAQEMBQADggIB
        AFE8yyKiqnWhIQMDX4Gy66sQj9QC/l/Pr5kkIISRvsUmrpt4Go0+5Yn6KyHYBBcP
        UgEH0CcaShOivKzn0hdsCYHuiXKgrbDeRSn+4+NvS/do3GOf14v3+pDUSahyvWwD
        BVhBTl0wue0n6T6tLnmWZNlD3IRgC1+E9sKoRSd5YkVqFDF+9u9khdDcZkYXFbKn
        KXa19H+qpuILD/GHxzVuCsrSQgGKqCMsfO044gry8UUnL7b+hiw2DHf7vf0CmOSF
        Gmsoan6TBKaGLsog1Feu0fvABOZgo9lcD2XYDNlUR4Iutr8qOiuHrui80wCj2OQP
        KRXO6kneUOD3MrRUAif7r+QIAJzLFuz4JQ9nbCPmuzlRLTVlT4qgwIspl4bCoTUn
        c7hutnJz5HYvJcU1WnnNNdv3Nms76GdQy62SGLdgetJNz53L4tG5dmDhTvuOBe2p
        uMi6wrdLwkH1eHzYz7stkN1sEO9/CUXshkY7BfVfa8wFlKemKQcZb7vOf99sFybC
        UnX7NZy1kCE1uVhZNW2hDsTV0vMj8KnT4SQysqkoueNlndHPRJM3I64+Bm5IF5ZN
        5uloJAvnD+t7Lxkv5LUa+btoqCSs4WCoY/5sq9ZkAWTmcRDWBjNv8A0OUMxI2I0r
        fc+jspdsZUBjYdsopgINnmGzfwzI4Oeod3woTJUjMD/K
        -----END CERTIFICATE-----""";

    /**
     * Returns true only when a manager exists, a non-blank token is stored, chain validation
     * passes and the signature matches; each earlier check returns false without reaching the
     * cryptography.
     */
    public static boolean hasLicensed() {
        LicenseManager licenseManager = Licenses.getLicenseManager();
        if (licenseManager == null) {
            log.debug("License manager was not ready.");
            return false;
        }

        // An absent code becomes null here, which isBlank below treats like an empty token.
        String licenseToken = licenseManager.getLicenseCode("app-Dtuoa").orElse(null);
        if (StringUtils.isBlank(licenseToken)) {
            log.debug("License token is blank");
            return false;
        }

        // The expected form is payload-signature-certificate; the standard base64 alphabet has no
        // dash, so it can separate the parts. Any fourth or later part is ignored, so "a-b-c-d"
        // still uses only a, b and c.
        var tokens = licenseToken.split("-");
        if (tokens.length < 3) {
            log.error("The format of license token was invalid");
            return false;
        }

        // This is the basic decoder, so each part must use the standard alphabet with no line
        // breaks.
        var base64Decoder = Base64.getDecoder();
        byte[] plaintextBytes = base64Decoder.decode(tokens[0]);
        byte[] signatureBytes = base64Decoder.decode(tokens[1]);
        byte[] certificateBytes = base64Decoder.decode(tokens[2]);
        try {
            // The certificate is checked against the root before use, so the key used below must
            // come from a certificate issued under that root.
            var certificate = createCertificate(certificateBytes);

            var signature = Signature.getInstance("SHA256withRSA");
            // Verification uses the public key of the validated certificate.
            signature.initVerify(certificate);
            signature.update(plaintextBytes);

            // A signature that doesn't match returns false; a malformed one may raise
            // SignatureException instead, which is caught below.
            return signature.verify(signatureBytes);
        } catch (CertificateException | InvalidAlgorithmParameterException
            | NoSuchAlgorithmException | CertPathBuilderException | CertPathValidatorException
            | SignatureException | InvalidKeyException e) {
            log.error("Failed to check license", e);
            return false;
        }
    }

    /**
     * Parses the leaf bytes, builds a PKIX path from the leaf to the embedded root, validates that
     * path and returns the leaf; each failure surfaces as one of the declared exceptions.
     */
    private static Certificate createCertificate(byte[] certificateBytes)
        throws CertificateException, InvalidAlgorithmParameterException,
        NoSuchAlgorithmException, CertPathBuilderException, CertPathValidatorException {

        var certificateFactory = CertificateFactory.getInstance("X.509");
        var certificate = (X509Certificate) certificateFactory.generateCertificate(
            new ByteArrayInputStream(certificateBytes));

        // The root is parsed again from its PEM text on each call.
        var rootCertificate = (X509Certificate) certificateFactory.generateCertificate(
            new ByteArrayInputStream(ROOT_CERT.getBytes(StandardCharsets.UTF_8)));

        // The store handed to the builder holds only the root and the leaf, so it can find only a
        // path where the root directly issued the leaf.
        Set<X509Certificate> allCertificates = Set.of(rootCertificate, certificate);

        // Certificate chains
        var trustAnchor = new TrustAnchor(rootCertificate, null);
        // The root is the only anchor, so a path ending at any other certificate is rejected.
        var trustAnchors = new HashSet<TrustAnchor>();
        trustAnchors.add(trustAnchor);

        // The selector makes this exact leaf the target the path must end at.
        var certificateSelector = new X509CertSelector();
        certificateSelector.setCertificate(certificate);

        var pkixBuilderParams =
            new PKIXBuilderParameters(trustAnchors, certificateSelector);
        // No CRL or OCSP lookups are made, so validation needs no network access.
        pkixBuilderParams.setRevocationEnabled(false);
        // Validity is judged at the leaf's notBefore instant rather than the current time, so a
        // leaf that is now expired still passes if the chain was valid when it was issued.
        pkixBuilderParams.setDate(certificate.getNotBefore());
        pkixBuilderParams.addCertStore(
            CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(allCertificates))
        );

        var pathBuilder = CertPathBuilder.getInstance("PKIX");
        // build throws CertPathBuilderException when no path from the leaf to the anchor can be
        // formed.
        CertPath certPath = pathBuilder.build(pkixBuilderParams).getCertPath();
        if (certPath == null) {
            throw new RuntimeException("Certificate was invalid.");
        }

        // Validate certificate chain.
        var pathValidator = CertPathValidator.getInstance("PKIX");
        // The builder parameters are also PKIX parameters, so the same settings drive this second
        // check; it throws CertPathValidatorException on failure.
        pathValidator.validate(certPath, pkixBuilderParams);
        return certificate;
    }
}
