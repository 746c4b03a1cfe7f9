/*
 * Encrypts and decrypts strings with triple-DES in CBC mode with PKCS5 padding. The key is built
 * per call by XOR-ing the client salt with the Base64-decoded ServerConfig.encryptKey, and the
 * same decoded value serves as the IV. encrypt Base64-encodes the ciphertext, and decrypt reverses
 * each step in the opposite order, so both sides must use the same salt. randomString produces
 * mixed letter and digit strings.
 */
package com.drarono.cheguwen.utils;

import com.drarono.cheguwen.config.ServerConfig;

import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesUtils {
	
	/**
	 * 3 DES 加密
	 * @param input 明文 | plain text
	 * @param clientSalt 客户端盐值 | client salt
	 * @return 加密后的字符串 | encrypted data
	 * @throws Exception
	 */
	public static String encrypt(String input, String clientSalt) throws Exception {
		// DESedeKeySpec needs at least 24 key bytes, so the salt's default-charset bytes must
		// number at least 24.
		byte[] keyByte = xorWithKey(clientSalt, ServerConfig.encryptKey);
		DESedeKeySpec deSedeKeySpec=new DESedeKeySpec(keyByte);
		SecretKeyFactory secretKeyFactory=SecretKeyFactory.getInstance("desede");
		SecretKey secretKey=secretKeyFactory.generateSecret(deSedeKeySpec);
		Cipher cipher=Cipher.getInstance("desede/CBC/PKCS5Padding");
		// Cipher.init rejects an IV whose length isn't the 8-byte DES block size, so the decoded
		// key must be that long for this to work.
		cipher.init(Cipher.ENCRYPT_MODE,secretKey,new IvParameterSpec(Base64Utils.decode(ServerConfig.encryptKey)));
		byte [] finalData = cipher.doFinal(input.getBytes("utf-8"));
		// The Base64 output may hold a space every 60 characters; decrypt's Base64Utils.decode
		// skips these.
		return Base64Utils.encode(finalData);
	}
	
	/**
	 * 3 DES 解密
	 * @param base64Input 密文 | encrypted data
	 * @param clientSalt 客户端盐值 | client salt
	 * @return 解密后的字符串 | plain Text
	 */
	public static String decrypt(String base64Input, String clientSalt) throws Exception { 
		byte[] keyByte = xorWithKey(clientSalt, ServerConfig.encryptKey);
        DESedeKeySpec deSedeKeySpec=new DESedeKeySpec(keyByte);
        SecretKeyFactory secretKeyFactory=SecretKeyFactory.getInstance("desede");
        SecretKey secretKey=secretKeyFactory.generateSecret(deSedeKeySpec);
        Cipher cipher=Cipher.getInstance("desede/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE,secretKey,new IvParameterSpec(Base64Utils.decode(ServerConfig.encryptKey)));
        byte [] finalData = cipher.doFinal(Base64Utils.decode(base64Input));
        // Plain text is UTF-8 on both sides, matching encrypt's getBytes("utf-8").
        return new String(finalData, "utf-8");
    }
	
    public static String randomString(int length) {
        Random r = new Random();
        String kind = "";
        String val = "";
        for (int i = 0; i < length; i++) {
            // Each position is a letter or a digit with equal chance. A letter then picks 'A' (65)
            // or 'a' (97) as its base and adds 0-25. A length of 0 gives "".
            kind = r.nextInt(2) % 2 == 0 ? "char" : "num";
            if ("char".equalsIgnoreCase(kind)) {
                int choice = r.nextInt(2) % 2 == 0 ? 65 : 97;
                val += (char) (choice + r.nextInt(26));
            } else if ("num".equalsIgnoreCase(kind)) { // 数字
                val += String.valueOf(r.nextInt(10));
            }
        }
        return val;
    }
    
    /**
     * 异或运算
     * @param input
     * @param key
     * @return
     */
    public static byte[] xorWithKey(String input, String key) {
    	// The decoded key is tripled so it covers inputs up to three times its length; a longer
    	// input runs past keyArray and throws.
    	String keyStr = new String(Base64Utils.decode(key));
    	keyStr = keyStr + keyStr + keyStr;
    	byte[] inArray = input.getBytes();
        byte[] keyArray = keyStr.getBytes();
        byte[] destArray = new byte[inArray.length];
        for (int i = 0; i < inArray.length; i++) {
            // Output byte i is input byte i XOR key byte i, so the result is as long as the input;
            // e.g. 0x41 ^ 0x20 gives 0x61.
            destArray[i] = (byte) (inArray[i] ^ keyArray[i]);
        }
        return destArray;
    }
}
