/*
 * Tests the named session keys of IssacWebSE: deriving one from a client seed and a server factor,
 * wrapping a fresh one for an RSA public key, encrypting with ciphers 1 and 2 in plain, UTF-8 and
 * random-IV variants, and clearing or deleting a key. Keys are held by name in the one applet that
 * all tests share, so each test uses its own name.
 */
package elbevo.issacweb.pro.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SessionKeyTest {
    static IssacWebSE applet;

    @BeforeAll
    static void startAsThePage() {
        System.setProperty("sun.jnlp.applet.launcher", "true");
        applet = new IssacWebSE();
    }

    static Cipher aesWithZeroIv(int mode, byte[] key) throws Exception {
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return aes;
    }

    @Test
    void keyFromTwoFactorsEncryptsAsAesCbcWithAZeroIv() throws Exception {
        String client = applet.issacweb_session_key_get_seed("example.com");
        // Two seeds for the same host differ, so the seed is not fixed by the host.
        assertNotEquals(client, applet.issacweb_session_key_get_seed("example.com"));
        applet.issacweb_session_key_set("k", client, "server-factor");
        // The expected key is the first 16 bytes of SHA-256 over the client seed joined to the
        // server factor as UTF-8, which makes an AES-128 key.
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                .digest((client + "server-factor").getBytes(UTF_8)), 16);

        // Cipher 1 must give exactly the Base64 of AES/CBC/PKCS5 with a zero IV, so the same key
        // and input always give the same text.
        String encrypted = applet.issacweb_encrypt_ex_s("hello", "k", 1);
        byte[] expected = aesWithZeroIv(Cipher.ENCRYPT_MODE, key).doFinal("hello".getBytes(UTF_8));
        assertEquals(Base64.getEncoder().encodeToString(expected), encrypted);
        assertEquals("hello", applet.issacweb_decrypt_ex_s(encrypted, "k", 1));
    }

    @Test
    void keyWrappedForAPublicKeyUnwrapsWithItsPrivateKey() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String wrapped = applet.issacweb_get_session_key_with_pubkey("w",
                Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        // The wrapped value is Base64 RSA PKCS#1 ciphertext, and unwrapping it gives the raw key
        // stored under w.
        byte[] key = rsa.doFinal(Base64.getDecoder().decode(wrapped));

        assertEquals(16, key.length);
        byte[] encrypted = Base64.getDecoder().decode(applet.issacweb_encrypt_ex_s("hello", "w", 1));
        assertEquals("hello", new String(aesWithZeroIv(Cipher.DECRYPT_MODE, key).doFinal(encrypted), UTF_8));
    }

    @Test
    void koreanTextRoundTripsThroughEveryVariantAndBothCiphers() {
        String text = "안녕하세요";
        applet.issacweb_session_key_set("t", "client", "server");
        // Ciphers 1 and 2 give different text for the same key and input.
        assertNotEquals(applet.issacweb_encrypt_ex_s(text, "t", 1), applet.issacweb_encrypt_ex_s(text, "t", 2));
        for (int cipher = 1; cipher <= 2; cipher++) {
            assertEquals(text, applet.issacweb_decrypt_ex_s(applet.issacweb_encrypt_ex_s(text, "t", cipher), "t", cipher));
            assertEquals(text, applet.issacweb_decrypt_ex_s_utf8(applet.issacweb_encrypt_ex_s_utf8(text, "t", cipher), "t", cipher));
            // The _iv variants give new text on each call, so each result is decrypted back rather
            // than compared with a fixed value.
            String withIv = applet.issacweb_encrypt_ex_s_iv(text, "t", cipher);
            assertNotEquals(withIv, applet.issacweb_encrypt_ex_s_iv(text, "t", cipher));
            assertEquals(text, applet.issacweb_decrypt_ex_s_iv(withIv, "t", cipher));
            String utf8WithIv = applet.issacweb_encrypt_ex_s_utf8_iv(text, "t", cipher);
            assertNotEquals(utf8WithIv, applet.issacweb_encrypt_ex_s_utf8_iv(text, "t", cipher));
            assertEquals(text, applet.issacweb_decrypt_ex_s_utf8_iv(utf8WithIv, "t", cipher));
        }
    }

    @Test
    void harmlessMistakesGiveEmptyResults() {
        applet.issacweb_session_key_set("m", "client", "server");
        // Cipher numbers outside 1 to 2 give an empty string rather than an exception.
        assertEquals("", applet.issacweb_encrypt_ex_s("hello", "m", 0));
        assertEquals("", applet.issacweb_encrypt_ex_s("hello", "m", 3));
        String encrypted = applet.issacweb_encrypt_ex_s("hello", "m", 1);

        // Setting a name again replaces its key, so the old text fails to decrypt with an empty
        // result until the first factors are set again.
        applet.issacweb_session_key_set("m", "client", "another server");
        assertEquals("", applet.issacweb_decrypt_ex_s(encrypted, "m", 1));
        applet.issacweb_session_key_set("m", "client", "server");
        assertEquals("hello", applet.issacweb_decrypt_ex_s(encrypted, "m", 1));
        // Clearing and deleting both leave a later decrypt under the name giving an empty string.
        applet.issacweb_session_key_clear("m");
        assertEquals("", applet.issacweb_decrypt_ex_s(encrypted, "m", 1));
        applet.issacweb_session_key_set("m", "client", "server");
        applet.issacweb_delete_key("m");
        assertEquals("", applet.issacweb_decrypt_ex_s(encrypted, "m", 1));
    }
}
