/*
 * Decrypts hex text back to plain bytes: the constructor reads key and IV once from string
 * resources, and decrypt turns each pair of hex digits into a byte and runs one AES decryption
 * over them, so one instance serves any number of values.
 */
package com.garbedor.makefinancecredit;

import android.content.Context;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// The API's balance values: hex text of AES/CBC/PKCS5Padding under the app's key and IV
public class MCrypt
{
    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    public MCrypt(Context context)
    {
        key = new SecretKeySpec(context.getString(R.string.crypt_key).getBytes(), "AES");
        iv = new IvParameterSpec(context.getString(R.string.crypt_iv).getBytes());
    }

    public byte[] decrypt(String hex) throws Exception
    {
        // Two digits make one byte, so "0aff" gives 2 bytes; an odd final digit is dropped, and a
        // pair that is not hex throws NumberFormatException.
        byte[] encrypted = new byte[hex.length() / 2];
        for (int i = 0; i < encrypted.length; i++)
        {
            encrypted[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        return cipher.doFinal(encrypted);
    }
}
