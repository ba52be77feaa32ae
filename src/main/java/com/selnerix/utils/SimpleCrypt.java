/*
 * Provides three utilities: a key-based character shift over Base64 text, random strings from a
 * fixed alphabet, and a DES stream helper. encrypt Base64-encodes the text, then adds the key
 * characters in turn, wrapping within the 95 printable ASCII codes 32 to 126. decrypt subtracts
 * them in the same order and decodes the Base64.
 */
package com.selnerix.utils;

import com.selnerix.statusandroid.Tools;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

public class SimpleCrypt {
    protected char[] key;
    static final String AB =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyzäöüÄÖÜ@<({[/=\\]})>!?$%&#*-+.,;:";
    static SecureRandom rnd = new SecureRandom();

    public SimpleCrypt(String key) {
        this.key = key.toCharArray();
    }

    public String encrypt(String enc) {
        return encrypt(Tools.encodeB64(enc).toCharArray());
    }

    /**
     * Example: 'S' (83) with key 't' (116) gives 51+84=135, and 135%95+32=72, which is 'H'. Base64
     * output is printable ASCII, so for a printable key j stays between 0 and 188.
     */
    private String encrypt(char[] enc) {
        int keypos = 0;
        for (int i = 0; i < enc.length; ++i) {
            int j = enc[i] - 32;
            j += key[keypos] - 32;
            if (j >= 0 && j <= 94)
                enc[i] = (char) (j + 32);
            else
                enc[i] = (char) (j % 95 + 32);
            keypos++;
            if (keypos == key.length)
                keypos = 0;
        }
        return new String(enc);
    }

    public String decrypt(String enc) {
        return Tools.decodeB64b(decrypt(enc.toCharArray()));
    }

    /**
     * Reverses the shift: 'H' (72) minus 't' (116) is -44, and -44+127=83 gives 'S' back. The key
     * position advances exactly as in encrypt, and an empty key fails on key[0] for any non-empty
     * input.
     */
    private String decrypt(char[] enc) {
        int keypos = 0;
        for (int i = 0; i < enc.length; ++i) {
            int j = enc[i];
            j -= key[keypos];
            if (j < 0)
                enc[i] = (char) (j + 95 + 32);
            else
                enc[i] = (char) (j + 32);
            if (key.length == ++keypos)
                keypos = 0;
        }
        return new String(enc);
    }

    /**
     * With exactly two arguments, the first is the text and the second the key; otherwise a fixed
     * sample is run through a round trip.
     */
    public static void main(String[] args) {
        if (args.length != 2) {
            SimpleCrypt s = new SimpleCrypt("test");
            String enc = s.encrypt("Hello World!");
            System.out.println("\"Hello World!\" encrypted with \"test\": " + enc);
            System.out.println("back to normal: " + s.decrypt(enc));
        } else {
            SimpleCrypt s = new SimpleCrypt(args[1]);
            String enc = s.encrypt(args[0]);
            System.out.println("\"" + args[0] + "\" encrypted with \"" + args[1] + "\": " + enc);
            System.out.println("back to normal: " + s.decrypt(enc));
        }
    }

    /**
     * Each character is drawn uniformly from AB by SecureRandom, and AB includes some characters
     * outside ASCII.
     */
    public static String randomString(int len) {
        StringBuilder sb = new StringBuilder(len);

        for (int i = 0; i < len; i++)
            sb.append(AB.charAt(rnd.nextInt(AB.length())));

        return sb.toString();
    }

    public static class ReadWriteDES {

        /**
         * The bare "DES" transformation leaves mode and padding to the provider, and the key bytes
         * use the platform default charset. Closing the cipher stream writes the final padded
         * block and also closes os.
         */
        static void encode(byte[] clear, OutputStream os, String k) throws Exception {
            SecretKeySpec skey = new SecretKeySpec(k.getBytes(), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, skey);
            CipherOutputStream cos = new CipherOutputStream(os, cipher);
            cos.write(clear);
            cos.close();
        }

        /**
         * Reads 1 KB chunks through the decrypting stream until end of input; closing it also
         * closes is.
         */
        static byte[] decode(InputStream is, String k) throws Exception {
            SecretKeySpec skey = new SecretKeySpec(k.getBytes(), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, skey);
            ByteArrayOutputStream ostream = new ByteArrayOutputStream();
            CipherInputStream cis = new CipherInputStream(is, cipher);
            byte[] buf = new byte[1024];
            int n;
            while ((n = cis.read(buf)) != -1)
                ostream.write(buf, 0, n);
            cis.close();
            return ostream.toByteArray();
        }

        /**
         * Prints the Base64 form of the DES ciphertext of a sample sentence.
         */
        public static void main(String[] args) throws Exception {
            String s = "Das wird anders werden";

            ByteArrayOutputStream ostream = new ByteArrayOutputStream();
            encode(s.getBytes(), ostream, "01234567");
            String enc = Tools.encodeB64b(ostream.toByteArray());
            System.out.println(enc);
        }

    }
}
