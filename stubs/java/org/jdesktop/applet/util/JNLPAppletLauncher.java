/*
 * Stand-in for the applet launcher, which in a browser unpacks an applet's native files into a
 * folder and loads them from there. Here that folder is the build's target/, where the build puts
 * the native library's stand-in: the parent of the target/classes that this class is loaded from.
 */
package org.jdesktop.applet.util;

import java.io.File;
import java.net.URISyntaxException;

public class JNLPAppletLauncher {
    private static File nativeTmpDir = findNativeDir();
    private static File cisTmpDir = nativeTmpDir;

    private static File findNativeDir() {
        try {
            return new File(JNLPAppletLauncher.class.getProtectionDomain().getCodeSource()
                    .getLocation().toURI()).getAbsoluteFile().getParentFile();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void loadLibrary(String libraryName) {
        System.load(new File(nativeTmpDir, System.mapLibraryName(libraryName)).getPath());
    }
}
