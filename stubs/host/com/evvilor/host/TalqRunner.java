/*
 * The run's host (stubs/host): what a device and its network would give the app. Before any
 * app code starts it registers the keystore stand-in, starts the stand-in TALQ server on
 * 127.0.0.1:443 with a certificate for Endpoint.DEFAULT's host (the JVM's hosts file points
 * that host here) and makes the JVM trust that certificate. The server and these classes stay
 * outside Robolectric's sandbox, so every test and the app share one server.
 */
package com.evvilor.host;

import com.evvilor.server.TalqServer;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public final class TalqRunner extends RobolectricTestRunner {
    public static final TalqServer SERVER;
    /** Signs the certificates of every server the run starts. */
    public static final HeldCertificate ROOT;

    static {
        try {
            AndroidKeyStoreStub.install();
            ROOT = new HeldCertificate.Builder().certificateAuthority(0).commonName("TALQ run").build();
            File trust = File.createTempFile("talq-trust", ".p12");
            trust.deleteOnExit();
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry("talq-run", ROOT.certificate());
            try (FileOutputStream out = new FileOutputStream(trust)) { store.store(out, "talq-run".toCharArray()); }
            System.setProperty("javax.net.ssl.trustStore", trust.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "talq-run");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            SERVER = new TalqServer();
            SERVER.start(tls("chat.example"), "127.0.0.1", 443);
            // One call through the JDK's TLS before the sandbox puts Conscrypt first among the
            // providers: the JDK's TLS classes cannot initialise once Conscrypt answers for EC.
            new OkHttpClient().newCall(new Request.Builder().url("https://chat.example/talq/v1/friends").build())
                    .execute().close();
        } catch (Exception failed) {
            throw new ExceptionInInitializerError(failed);
        }
    }

    /** A server certificate for the host, signed by the run's root. */
    public static javax.net.ssl.SSLSocketFactory tls(String host) {
        HeldCertificate certificate = new HeldCertificate.Builder().commonName(host)
                .addSubjectAlternativeName(host).signedBy(ROOT).build();
        return new HandshakeCertificates.Builder().heldCertificate(certificate, ROOT.certificate())
                .build().sslSocketFactory();
    }

    public TalqRunner(Class<?> test) throws InitializationError { super(test); }

    @Override protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("com.evvilor.host").doNotAcquirePackage("com.evvilor.server").build();
    }
}
