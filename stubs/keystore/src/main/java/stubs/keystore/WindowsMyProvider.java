/*
 * Stand-in of the Windows per-user certificate store ("Windows-MY") for machines without it. Its
 * key store reads a PKCS12 file named by the system property windows.my.keystore (password in
 * windows.my.password, default "changeit") each time it is loaded, and hands out its keys without
 * a password, as the Windows store does. A missing file gives an empty store, as an unplugged
 * token does. SHA256withRSA signatures through this provider are made by the platform's own.
 */
package stubs.keystore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

public final class WindowsMyProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public WindowsMyProvider() {
        super("WindowsMyStub", "1.0", "Stand-in of the Windows-MY key store backed by a PKCS12 file");
        put("KeyStore.Windows-MY", Store.class.getName());
        put("Signature.SHA256withRSA", RsaSha256.class.getName());
    }

    /** The key store: a read-only view of the PKCS12 file. */
    public static final class Store extends KeyStoreSpi {

        private KeyStore file;
        private char[] password;

        @Override
        public void engineLoad(InputStream stream, char[] ignored) throws IOException, NoSuchAlgorithmException, CertificateException {
            password = System.getProperty("windows.my.password", "changeit").toCharArray();
            try {
                file = KeyStore.getInstance("PKCS12");
            } catch (KeyStoreException e) {
                throw new IOException(e);
            }
            String name = System.getProperty("windows.my.keystore");
            Path path = name == null ? null : Paths.get(name);
            if (path == null || !Files.exists(path)) {
                file.load(null, null);
                return;
            }
            try (InputStream in = new FileInputStream(path.toFile())) {
                file.load(in, password);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] ignored) throws NoSuchAlgorithmException, UnrecoverableKeyException {
            try {
                return file.getKey(alias, password);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return call(() -> file.getCertificateChain(alias));
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return call(() -> file.getCertificate(alias));
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return call(() -> file.getCreationDate(alias));
        }

        @Override
        public Enumeration<String> engineAliases() {
            return call(file::aliases);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return call(() -> file.containsAlias(alias));
        }

        @Override
        public int engineSize() {
            return call(file::size);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return call(() -> file.isKeyEntry(alias));
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return call(() -> file.isCertificateEntry(alias));
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return call(() -> file.getCertificateAlias(cert));
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        @Override
        public void engineStore(OutputStream stream, char[] pw) throws IOException {
            throw new IOException("read-only");
        }

        private interface StoreCall<T> {
            T get() throws KeyStoreException;
        }

        private static <T> T call(StoreCall<T> call) {
            try {
                return call.get();
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** SHA256withRSA handed on to the platform's implementation. */
    public static final class RsaSha256 extends SignatureSpi {

        private final Signature platform;

        public RsaSha256() throws GeneralSecurityException {
            platform = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        }

        @Override
        protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
            platform.initVerify(publicKey);
        }

        @Override
        protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            platform.initSign(privateKey);
        }

        @Override
        protected void engineUpdate(byte b) throws SignatureException {
            platform.update(b);
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
            platform.update(b, off, len);
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            return platform.sign();
        }

        @Override
        protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
            return platform.verify(sigBytes);
        }

        @Override
        @Deprecated
        protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
            throw new InvalidParameterException(param);
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(String param) throws InvalidParameterException {
            throw new InvalidParameterException(param);
        }
    }
}
