/*
 * Reversibly encrypts strings with PBEWithMD5AndDES and encodes the result as Base64 text. encrypt
 * and decrypt rebuild the same key from a fixed char array, with the device's ANDROID_ID bytes as
 * the salt and 20 iterations. As a result, text encrypted on one device only decrypts where the
 * same ANDROID_ID is returned. Every failure is rethrown as an unchecked RuntimeException.
 * testThatStuff round-trips sample strings to check the pair.
 */
package com.renvovo.mobile.android.lib.framework.util;

import android.provider.Settings;
import android.util.Base64;

import com.renvovo.mobile.android.lib.SCMApplication;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class EncryptionUtils
{
    private static final String UTF8 = "utf-8";
    
    /**
     * The password for PBEKeySpec; encrypt and decrypt must use the identical array or decryption
     * fails.
     */
    private static final char[] SEKRIT = {
            'P','L','A','C','E','H',
            'O','L','D','E','R','_','K','E','Y'};
    
    public static String encrypt(String s)
    {
        try
        {
            // A null input is treated as zero bytes of plain text, so decrypting its output gives
            // back an empty string rather than null.
            byte[] code = (s != null) ? s.getBytes(UTF8) : new byte[0];
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey key = keyFactory.generateSecret(new PBEKeySpec(SEKRIT));
            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
            pbeCipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(
                    Settings.Secure.getString(SCMApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID)
                    .getBytes(UTF8),20));
            // NO_WRAP keeps the output on a single line; decrypt's DEFAULT flag still accepts it.
            return new String(Base64.encode(pbeCipher.doFinal(code),Base64.NO_WRAP),UTF8);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
    
    public static String decrypt(String s)
    {
        try
        {
            // Malformed Base64 or a wrong salt (another device's ANDROID_ID) makes decode or
            // doFinal throw, which surfaces as a RuntimeException.
            byte[] code = (s != null) ? Base64.decode(s,Base64.DEFAULT) : new byte[0];
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey key = keyFactory.generateSecret(new PBEKeySpec(SEKRIT));
            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
            pbeCipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(
                    Settings.Secure.getString(SCMApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID)
                    .getBytes(UTF8),20));
            byte[] clear = pbeCipher.doFinal(code);
            return new String(clear,UTF8);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true only if every sample string, including control characters and NULs, decrypts
     * back to exactly itself.
     */
    public static boolean testThatStuff()
    {
        String[] testStrings = new String[] {
                "Grobledex, roflty-roflol. Bezer Garkizo. UI%&8iy#io&bY#cYbn\\\\ioc\nic$i#bno\tcYJUbu^Tc#jU63#^bcBYJ#tB6JUc. 517*/+*81+8987*/8+1",
                "",
                "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ",
                "1234567890!@#$%^&*()`~-_=+\\|]}[{\'\";:/?.>,<\t",
                "\0",
                "sdfhkdfj\0sdjfhkskjdf"
        };
        
        boolean testPassed = true;
        
        for (String test : testStrings)
        {
            String testc = encrypt(test);
            String testd = decrypt(testc);
            
            // Using &= keeps checking the remaining strings after a mismatch, while one failure is
            // still enough to make the result false.
            testPassed &= testd.equals(test);
        }
        
        // Bad-input probes. The first one that throws skips the rest, and its exception is only
        // printed, so it never changes the returned result.
        try
        {
            decrypt("");
            decrypt("grndhsfdjkher");
            decrypt(null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return testPassed;
    }
}
