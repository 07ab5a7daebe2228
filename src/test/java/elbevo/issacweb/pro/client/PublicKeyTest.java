/*
 * Tests the public-key calls of IssacWebSE against a fixed RSA certificate and PKCS#8 key from the
 * cert.pem and key.pem test resources, and checks the results with the JDK's own RSA and AES
 * ciphers. Setup builds the applet once. It keeps both the Base64 DER text that the applet takes
 * and the parsed key objects that the JDK takes.
 */
package elbevo.issacweb.pro.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PublicKeyTest {
    static IssacWebSE applet;
    static String cert, privInfo;
    static PublicKey publicKey;
    static PrivateKey privateKey;

    @BeforeAll
    static void startAsThePage() throws Exception {
        System.setProperty("sun.jnlp.applet.launcher", "true");
        applet = new IssacWebSE();
        cert = base64Der("/cert.pem");
        privInfo = base64Der("/key.pem");
        publicKey = CertificateFactory.getInstance("X.509")
                .generateCertificate(PublicKeyTest.class.getResourceAsStream("/cert.pem")).getPublicKey();
        privateKey = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privInfo)));
    }

    /**
     * Strips the BEGIN and END armour lines and all whitespace, which leaves the single Base64 DER
     * string that the applet's calls expect.
     */
    static String base64Der(String pemResource) throws Exception {
        return new String(PublicKeyTest.class.getResourceAsStream(pemResource).readAllBytes(), UTF_8)
                .replaceAll("-----[^-]*-----|\\s", "");
    }

    static Cipher rsa(int mode, java.security.Key key) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(mode, key);
        return rsa;
    }

    @Test
    void hybridKeyUnwrapsAndTheServersReplyDecryptsUnderIt() throws Exception {
        // The result splits at a colon into two Base64 parts: first the AES key RSA-wrapped for
        // publicKey, then the message under AES/CBC with a zero IV.
        String[] parts = applet.issacweb_hybrid_encrypt_ex_s("hello",
                Base64.getEncoder().encodeToString(publicKey.getEncoded()), "h", 1).split(":");
        byte[] key = rsa(Cipher.DECRYPT_MODE, privateKey).doFinal(Base64.getDecoder().decode(parts[0]));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        assertEquals("hello", new String(aes.doFinal(Base64.getDecoder().decode(parts[1])), UTF_8));

        // Encrypting the reply with the unwrapped key shows that the applet kept that key under
        // the name h, so decrypt_ex_s with cipher 1 can read the server's answer.
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        String reply = Base64.getEncoder().encodeToString(aes.doFinal("reply".getBytes(UTF_8)));
        assertEquals("reply", applet.issacweb_decrypt_ex_s(reply, "h", 1));
    }

    @Test
    void textEncryptedForTheCertificateDecryptsWithThePrivateKey() throws Exception {
        String text = "안녕하세요";
        assertEquals(text, applet.issacweb_publickey_decrypt_s(applet.issacweb_publickey_encrypt_s(text, cert), privInfo));
        assertEquals(text, applet.issacweb_publickey_decrypt_s_utf8(applet.issacweb_publickey_encrypt_s_utf8(text, cert), privInfo));
        // Encrypting with the JDK directly checks the UTF-8 decrypt against plain PKCS#1 RSA over
        // UTF-8 bytes, not only against the applet's own encrypt.
        byte[] encrypted = rsa(Cipher.ENCRYPT_MODE, publicKey).doFinal(text.getBytes(UTF_8));
        assertEquals(text, applet.issacweb_publickey_decrypt_s_utf8(Base64.getEncoder().encodeToString(encrypted), privInfo));
    }

    @Test
    void brokenCertificateOrPrivateKeyGivesEmptyResults() {
        String broken = Base64.getEncoder().encodeToString("broken".getBytes(UTF_8));
        // This is encrypted with the good certificate first, so the last assertion shows that the
        // failures left the applet still working.
        String encrypted = applet.issacweb_publickey_encrypt_s("hello", cert);
        assertEquals("", applet.issacweb_publickey_encrypt_s("hello", broken));
        assertEquals("", applet.issacweb_publickey_decrypt_s(encrypted, broken));
        assertEquals("hello", applet.issacweb_publickey_decrypt_s(encrypted, privInfo));
    }
}
