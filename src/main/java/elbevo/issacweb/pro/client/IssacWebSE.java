/*
 * Exposes encryption, decryption and session-key operations as public applet methods that forward
 * each call to native code. Class initialization loads the native libraries, using the
 * JNLPAppletLauncher when the sun.jnlp.applet.launcher property is "true" and System.loadLibrary
 * otherwise. The constructor then passes the launcher's extraction directory to the native
 * initializer, so every native call depends on both steps having run in that order. The public
 * wrappers convert strings to and from bytes in EUC-KR or UTF-8, check symmetric cipher ids,
 * choose the IV flag and call the matching native method. An Exception is printed to standard
 * output and becomes an empty-string return or a silent return.
 */
package elbevo.issacweb.pro.client;

import java.applet.Applet;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class IssacWebSE extends Applet {
    /**
     * Reported by issacweb_get_version; nothing else reads it.
     */
    private static String ISSAC_WEB_VERSION = "2.5.0.0";
    /**
     * Lowercased once so the startsWith checks below match regardless of case. It is declared
     * above the static block, and static initializers run in text order, so it is already set when
     * the block reads it.
     */
    private static String systemOsName = System.getProperty("os.name").toLowerCase();
    
    /**
     * Result code of isCorrectAlgorithm for an unsupported cipher id; callers compare only against
     * this value.
     */
    private final int WRONG_ALGORITHM       = 1;
    /**
     * ivFlag values handed to the native encrypt and decrypt calls: 0 for the plain variants, 1
     * for the _iv variants.
     */
    private final int NOT_USING_IV          = 0;
    private final int USING_IV              = 1;
    
    static {
        // On Windows two more native libraries are loaded first, in this order, and then the JNI
        // library; elsewhere only the JNI library is loaded. The catch covers Exception only, so
        // an UnsatisfiedLinkError from a failed load is not caught here and the class fails to
        // initialize.
        try {
        	if(systemOsName.startsWith("windows"))
        	{        		
        		loadLibraryInternal("cis_cc-3.1");
        		loadLibraryInternal("cis_ce-3.1");
        		loadLibraryInternal("IssacWebSE_JNI");
        	}
        	else
        		loadLibraryInternal("IssacWebSE_JNI");        		
        }
        catch (Exception e) {
			System.out.println("loadLibraryInternal(IssacWebSE Error)");
		}
    }    
    public IssacWebSE() 
    {
    	System.out.println("IssacWebSE Version : 1.1.1.0");
        try {
            // Sends the directory as a CIS_CC_HMAC_PATH=<dir> setting. When getNativePath fails it
            // returns null, and string concatenation then sends the text CIS_CC_HMAC_PATH=null.
            String strCisPath = getNativePath();
            JNI_cis_initialize("CIS_CC_HMAC_PATH="+strCisPath);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Implemented in the native libraries loaded by the static block; each is private and is
     * reached only through the constructor and the public issacweb_ wrappers below.
     */
    private native void JNI_cis_initialize(String cisConfig);
    private native void JNI_delete_key(String keyName);
    private native void JNI_session_key_clear(String keyName);
    private native String JNI_session_key_get_seed(String domain);
    private native String JNI_get_session_key_with_pubkey(String keyName, String pubKey);
    
    private native byte[] JNI_decrypt_ex_s(String encMsg, String keyName, int cipherId, int ivFlag);
    private native String JNI_encrypt_ex_s(byte[] msg, String keyName, int cipherId, int ivFlag);
    private native String JNI_hybrid_encrypt_ex_s(byte[] msg, String pubKey, String keyName, int cipherId, int ivFlag);    
    private native String JNI_publickey_encrypt_s(byte[] msg, String cert);
    private native byte[] JNI_publickey_decrypt_s(String msg, String privInfo);   
    private native void JNI_session_key_set(String keyName, String clientFactor, String serverFactor);

    // Loads a native library through the JNLPAppletLauncher when the applet runs under it.
    private static void loadLibraryInternal(String libraryName){
		  String sunAppletLauncher   = System.getProperty("sun.jnlp.applet.launcher");
		  // Boolean.valueOf gives true only for "true" in any case. An absent property (null) or
		  // any other text gives false, and then System.loadLibrary loads the library instead.
		  boolean usingJNLPAppletLauncher = Boolean.valueOf(sunAppletLauncher);
		  boolean loaded = false;
		  if (usingJNLPAppletLauncher) {
		    try {
		      // Reflection avoids a compile-time dependency on the launcher class. loadLibrary is
		      // static, so invoke gets a null receiver, and the String[] is taken as the argument
		      // array holding the one library name.
		      Class jnlpAppletLauncherClass = Class.forName(
		          "org.jdesktop.applet.util.JNLPAppletLauncher");
		      Method jnlpLoadLibraryMethod = jnlpAppletLauncherClass.getDeclaredMethod(
		          "loadLibrary", new Class[] { String.class });
		      jnlpLoadLibraryMethod.invoke(null, new String[]{libraryName});
		      loaded = true;
		    } catch (ClassNotFoundException ex) {
		      System.err.println("loadLibrary(" + libraryName + ")");
		      System.err.println(ex);
		      System.err.println("Attempting to use System.loadLibrary instead");
		    } catch (Exception e) {
		      Throwable t = e;
		      if (t instanceof InvocationTargetException) {
		        t = ((InvocationTargetException)t).getTargetException();
		      }
		      if (t instanceof Error) {
		        throw ((Error)t);
		      } else if (t instanceof RuntimeException) {
		        throw ((RuntimeException)t);
		      } 
		      throw ((UnsatisfiedLinkError)new UnsatisfiedLinkError().initCause(e));
		    }
		  }
		  // When the launcher is absent or its class is missing, the library is loaded from the
		  // library path.
		  if (!loaded) {
			  // Printed each time the fallback runs, including when the launcher property is
			  // simply not set.
			  System.err.println("jnlpLoadLibrary false");
			  System.loadLibrary(libraryName);
		  } 
	}    
    // Reads the launcher's private temp directory where the native files were extracted.
    private static String getNativePath(){
        try {
	    	// Each branch reads a different private static File field of the launcher:
	    	// "nativeTmpDir" on Windows and "cisTmpDir" elsewhere. setAccessible allows a private
	    	// field to be read, and get(null) works because the field is static.
	    	if(systemOsName.startsWith("window"))
	    	{	    		
		        Class jnlpAppletLauncherClass = Class.forName("org.jdesktop.applet.util.JNLPAppletLauncher");
		        Field tmpPath = jnlpAppletLauncherClass.getDeclaredField("nativeTmpDir");
		        tmpPath.setAccessible(true);
		        File nativeDirFile = (File)tmpPath.get(null);
		        return nativeDirFile.getAbsolutePath();
	    	}
	    	else
	    	{		        
		        Class jnlpAppletLauncherClass = Class.forName("org.jdesktop.applet.util.JNLPAppletLauncher");
		        Field tmpPath = jnlpAppletLauncherClass.getDeclaredField("cisTmpDir");
		        tmpPath.setAccessible(true);
		        File nativeDirFile = (File)tmpPath.get(null);
		        return nativeDirFile.getAbsolutePath();
	    	}
        } 
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    } 
    public String issacweb_get_version() {
        return ISSAC_WEB_VERSION;
    }
    
    // Returns 0 for the supported cipher ids (1 and 2), WRONG_ALGORITHM otherwise.
    private int isCorrectAlgorithm(int algorithmType) {        
        // Example: cipher id 2 passes 0 < 2 < 3 and returns 0, while cipher id 0 or 3 returns
        // WRONG_ALGORITHM.
        if ( (0 < algorithmType) && (algorithmType < 3) )
        { 
            return NOT_USING_IV;
        }
        return WRONG_ALGORITHM;
    }

    /**
     * Failures here and in the other void wrappers are only printed; the caller gets no signal.
     */
    public void issacweb_delete_key(String strKeyName) {
        try {
            JNI_delete_key(strKeyName);
        } catch (Exception e) {
            System.out.println("issacweb_delete_key " + e.toString());
        }
    }

    public void issacweb_session_key_clear(String strKeyName) {
        try {
            JNI_session_key_clear(strKeyName);
        } catch (Exception e) {
            System.out.println("issacweb_session_key_clear " + e.toString());
        }
    }

    public String issacweb_session_key_get_seed(String strDomain) {
        try {
            // As in every String wrapper below, an Exception becomes an empty-string return, so
            // the return value alone cannot tell a failure from an empty result.
            return JNI_session_key_get_seed(strDomain);
        } catch (Exception e) {
            System.out.println("issacweb_session_key_get_seed " + e.toString());
            return "";
        }
    }
    
    public String issacweb_get_session_key_with_pubkey(String strKeyName, String strPubKey) {
        try {
            return JNI_get_session_key_with_pubkey(strKeyName, strPubKey);
        } catch (Exception e) {
            System.out.println("issacweb_get_session_key_with_pubkey " + e.toString());
            return "";
        }
    }
    
    public String issacweb_decrypt_ex_s(String strEncMsg, String strKeyName, int nCipherID) {
        try {
           // Example: nCipherID 5 makes isCorrectAlgorithm return 1. The thrown Exception is
           // caught below, "cannot select this algorithm : 5" is printed, and "" is returned
           // without reaching native code.
           if(WRONG_ALGORITHM == isCorrectAlgorithm(nCipherID)) throw new Exception("cannot select this algorithm : " + nCipherID);
           
           // The native call returns raw plaintext bytes, which are decoded here as EUC-KR. The
           // _utf8 variant decodes the same bytes as UTF-8, so the decrypt variant must match the
           // charset used when encrypting or non-ASCII text is garbled. A null array makes the
           // String constructor throw, which also ends in "".
           return new String(JNI_decrypt_ex_s(strEncMsg, strKeyName, nCipherID, NOT_USING_IV),"euckr");
        } catch (Exception e) {
            System.out.println("issacweb_decrypt_ex_s " + e.toString());
            return "";
        }
    }

    public String issacweb_decrypt_ex_s_utf8(String strEncMsg, String strKeyName, int nCipherID) {
        try {
           if(WRONG_ALGORITHM == isCorrectAlgorithm(nCipherID)) throw new Exception("cannot select this algorithm : " + nCipherID);
        	   
           return new String(JNI_decrypt_ex_s(strEncMsg, strKeyName, nCipherID, NOT_USING_IV),"utf-8");
        } catch (Exception e) {
            System.out.println("issacweb_decrypt_ex_s_utf8 " + e.toString());
            return "";
        }
    }
    
    public String issacweb_decrypt_ex_s_iv(String strEncMsg, String strKeyName, int nCipherID) {
        try {
           if(WRONG_ALGORITHM == isCorrectAlgorithm(nCipherID)) throw new Exception("cannot select this algorithm : " + nCipherID);
           
          // Same as issacweb_decrypt_ex_s except that the ivFlag is USING_IV (1).
          return new String(JNI_decrypt_ex_s(strEncMsg, strKeyName, nCipherID, USING_IV),"euckr");
        } catch (Exception e) {
            System.out.println("issacweb_decrypt_ex_s_iv " + e.toString());
            return "";
        }
    }

    public String issacweb_decrypt_ex_s_utf8_iv(String strEncMsg, String strKeyName, int nCipherID) {
        try {
           if(WRONG_ALGORITHM == isCorrectAlgorithm(nCipherID)) throw new Exception("cannot select this algorithm : " + nCipherID);

           return new String(JNI_decrypt_ex_s(strEncMsg, strKeyName, nCipherID, USING_IV),"utf-8");
        } catch (Exception e) {
            System.out.println("issacweb_decrypt_ex_s_utf8_iv " + e.toString());
            return "";
        }
    }
    
    public String issacweb_encrypt_ex_s(String strMsg, String strKeyName, int nCipherID) {
        try {
           if(WRONG_ALGORITHM == isCorrectAlgorithm(nCipherID)) throw new Exception("cannot select this algorithm : " + nCipherID);

           // The message is encoded to EUC-KR bytes before encryption; a null strMsg throws here
           // and yields "".
           return JNI_encrypt_ex_s(strMsg.getBytes("euckr"), strKeyName, nCipherID, NOT_USING_IV);
        } catch (Exception e) {
            System.out.println("issacweb_encrypt_ex_s " + e.toString());
            return "";
        }
    }

    public String issacweb_encrypt_ex_s_utf8(String strMsg, String strKeyName, int nCipherID) {
        try {
           if(WRONG_ALGORITHM == isCorrectAlgorithm(nCipherID)) throw new Exception("cannot select this algorithm : " + nCipherID);

           return JNI_encrypt_ex_s(strMsg.getBytes("utf-8"), strKeyName, nCipherID, NOT_USING_IV);
        } catch (Exception e) {
            System.out.println("issacweb_encrypt_ex_s_utf8 " + e.toString());
            return "";
        }
    }
    
    public String issacweb_encrypt_ex_s_iv(String strMsg, String strKeyName, int nCipherID) {
        try {
           if(WRONG_ALGORITHM == isCorrectAlgorithm(nCipherID)) throw new Exception("cannot select this algorithm : " + nCipherID);
           
           return JNI_encrypt_ex_s(strMsg.getBytes("euckr"), strKeyName, nCipherID, USING_IV);
        } catch (Exception e) {
            System.out.println("issacweb_encrypt_ex_s_iv " + e.toString());
            return "";
        }
    }

    public String issacweb_encrypt_ex_s_utf8_iv(String strMsg, String strKeyName, int nCipherID) {
        try {
           if(WRONG_ALGORITHM == isCorrectAlgorithm(nCipherID)) throw new Exception("cannot select this algorithm : " + nCipherID);
            
           return JNI_encrypt_ex_s(strMsg.getBytes("utf-8"), strKeyName, nCipherID, USING_IV);
        } catch (Exception e) {
            System.out.println("issacweb_encrypt_ex_s_utf8_iv " + e.toString());
            return "";
        }
    }

    public String issacweb_hybrid_encrypt_ex_s(String strMsg, String strPubKey, String strKeyName, int nCipherID) {
        try {
            if(WRONG_ALGORITHM == isCorrectAlgorithm(nCipherID)) throw new Exception("cannot select this algorithm : " + nCipherID);

            // Passes the public key and the key name together with the cipher id and ivFlag. The
            // cipher id check and the charset choice follow the same pattern as the symmetric
            // wrappers.
            return JNI_hybrid_encrypt_ex_s(strMsg.getBytes("euckr"), strPubKey, strKeyName, nCipherID, NOT_USING_IV);
        } catch (Exception e) {
            System.out.println("issacweb_hybrid_encrypt_ex_s " + e.toString());
            return "";
        }
    }

    public String issacweb_hybrid_encrypt_ex_s_utf8(String strMsg, String strPubKey, String strKeyName, int nCipherID) {
        try {
            if(WRONG_ALGORITHM == isCorrectAlgorithm(nCipherID)) throw new Exception("cannot select this algorithm : " + nCipherID);
            
            return JNI_hybrid_encrypt_ex_s(strMsg.getBytes("utf-8"), strPubKey, strKeyName, nCipherID, NOT_USING_IV);
        } catch (Exception e) {
            System.out.println("issacweb_hybrid_encrypt_ex_s_utf8 " + e.toString());
            return "";
        }
    }
    
    public String issacweb_hybrid_encrypt_ex_s_iv(String strMsg, String strPubKey, String strKeyName, int nCipherID) {
        try {
            if(WRONG_ALGORITHM == isCorrectAlgorithm(nCipherID)) throw new Exception("cannot select this algorithm : " + nCipherID);
                            
            return JNI_hybrid_encrypt_ex_s(strMsg.getBytes("euckr"), strPubKey, strKeyName, nCipherID, USING_IV);
        } catch (Exception e) {
            System.out.println("issacweb_hybrid_encrypt_ex_s_iv " + e.toString());
            return "";
        }
    }

    public String issacweb_hybrid_encrypt_ex_s_utf8_iv(String strMsg, String strPubKey, String strKeyName, int nCipherID) {
        try {
            if(WRONG_ALGORITHM == isCorrectAlgorithm(nCipherID)) throw new Exception("cannot select this algorithm : " + nCipherID);

            return JNI_hybrid_encrypt_ex_s(strMsg.getBytes("utf-8"), strPubKey, strKeyName, nCipherID, USING_IV);
        } catch (Exception e) {
            System.out.println("issacweb_hybrid_encrypt_ex_s_utf8_iv " + e.toString());
            return "";
        }
    }

    /**
     * The public-key wrappers skip the cipher id check and take no ivFlag; only the message
     * charset differs between the plain and _utf8 forms.
     */
    public String issacweb_publickey_encrypt_s(String strMsg, String strCert) {
        try {
            return JNI_publickey_encrypt_s(strMsg.getBytes("euckr"), strCert);
        } catch (Exception e) {
            System.out.println("issacweb_publickey_encrypt_s " + e.toString());
            return "";
        }
    }
    public String issacweb_publickey_encrypt_s_utf8(String strMsg, String strCert) {
        try {
            return JNI_publickey_encrypt_s(strMsg.getBytes("utf-8"), strCert);
        } catch (Exception e) {
            System.out.println("issacweb_publickey_encrypt_s " + e.toString());
            return "";
        }
    }

    public String issacweb_publickey_decrypt_s(String strMsg, String strPrivInfo) {
        try {
            // Decoded as EUC-KR; a null result from the native call ends in "" through the caught
            // exception.
            return new String(JNI_publickey_decrypt_s(strMsg, strPrivInfo),"euckr");
        } catch (Exception e) {
            System.out.println("issacweb_publickey_encrypt_s " + e.toString());
            return "";
        }
    }
    
    public String issacweb_publickey_decrypt_s_utf8(String strMsg, String strPrivInfo) {
        try {
            return new String(JNI_publickey_decrypt_s(strMsg, strPrivInfo),"utf-8");
        } catch (Exception e) {
            System.out.println("issacweb_publickey_encrypt_s " + e.toString());
            return "";
        }
    }

    /**
     * Passes both factors straight to native code; no argument is checked in Java.
     */
    public void issacweb_session_key_set(String strKeyName, String strClientFactor, String strServerFactor) {
        try {
            JNI_session_key_set(strKeyName, strClientFactor, strServerFactor);
        } catch (Exception e) {
            System.out.println("issacweb_session_key_set " + e.toString());
        }
    }
}
