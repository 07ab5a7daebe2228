/*
 * Checks that building IssacWebSE with the launcher property set prints nothing to standard error,
 * and that it reports its version.
 */
package elbevo.issacweb.pro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IssacWebSETest {
    static final ByteArrayOutputStream errors = new ByteArrayOutputStream();
    static IssacWebSE applet;

    @BeforeAll
    static void startAsThePage() {
        // Standard error is captured only around the constructor and restored in finally, so
        // errors holds just what startup printed.
        PrintStream err = System.err;
        System.setErr(new PrintStream(errors, true));
        try {
            System.setProperty("sun.jnlp.applet.launcher", "true");
            applet = new IssacWebSE();
        } finally {
            System.setErr(err);
        }
    }

    @Test
    void startsWithNoError() {
        assertEquals("", errors.toString());
    }

    @Test
    void answersItsVersion() {
        assertEquals("2.5.0.0", applet.issacweb_get_version());
    }
}
