/*
 * Provides DES encryption and decryption of text and streams, with a key built from a string that
 * TextCodec.keyDecoder() decodes. decrypt and encrypt convert between UTF-8 text and the encoded
 * ciphertext form handled by TextCodec.textDecoder() and textEncoder(). decryptStream reads a
 * whole stream through readAll and returns the decrypted bytes. Each call builds its own key and
 * Cipher, so the methods share no state.
 */
package app.effects;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesCipher {
    
    /**
     * 解密输入流指定文件
     * @param in
     * @return 解密后的字节数组
     */
    public static byte []decryptStream(InputStream in) {
        
        byte []buffer=null;
        Cipher cipher;
        
        try {
            // The decoded key string's default-charset bytes go into DESKeySpec, which uses only
            // the first 8 bytes and throws InvalidKeyException if there are fewer.
            DESKeySpec desKeySpec=new DESKeySpec((new String(TextCodec.keyDecoder().decode("eXRxZTdvYnllNw=="))).getBytes());
            SecretKeyFactory keyFactory=SecretKeyFactory.getInstance("DES");
            SecretKey key=keyFactory.generateSecret(desKeySpec);
            cipher=Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key); 
           
            // readAll consumes the whole stream up front, so the complete ciphertext is fed to the
            // cipher in one write.
            byte []data=readAll(in); 
            
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            CipherOutputStream cos=new CipherOutputStream(bos,cipher);
            cos.write(data);
            cos.flush();
            // Closing the CipherOutputStream runs the cipher's final step, so the last block and
            // its padding reach bos only after this close.
            cos.close();
            
            buffer=new byte[1024];
            int count=0;
            // Appends to bos any bytes the input still yields after readAll, then closes the
            // input; the caller's stream is always consumed and closed here.
            while((count=in.read(buffer, 0, buffer.length))!=-1) {
                bos.write(buffer, 0, count); 
            }
            
            in.close();
            
            return bos.toByteArray();
            
            
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        // Reached only after an exception: the result is null if the failure came before buffer
        // was allocated, otherwise the 1024-byte work array.
        return buffer;
    }
    
    /**
     * 解密算法，使用默认的加密算法
     */
    public static String decrypt(String s) {
        Cipher cipher=null;
        try {
            // Uses the same key derivation and the same "DES" transformation as encrypt, so this
            // method reverses what encrypt produces.
            DESKeySpec desKeySpec = new DESKeySpec((new String(TextCodec.keyDecoder()
                    .decode("eXRxZTdvYnllNw==")))
                    .getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(desKeySpec);
            cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }

        byte[] cipherBytes = null;
        try {
            // Text that TextCodec cannot decode yields an empty string instead of an exception.
            cipherBytes = TextCodec.textDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            return "";
        }

        byte[] result =null;
	try {
            // A wrong key, a truncated block or bad padding ends in an empty string, so callers
            // cannot tell a failure from an empty plaintext.
            result = cipher.doFinal(cipherBytes);
	} catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            return "";
	} catch (BadPaddingException e) {
            e.printStackTrace();
            return "";
	}
        
        String out = "";
	try {
            // The plaintext bytes are read as UTF-8, matching the charset encrypt uses on its
            // input.
            out = new String(result, "UTF8");
	} catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
	}
        
        return out;
    }

    /**
     * Encrypts the UTF-8 bytes of s with the shared DES key and returns the ciphertext in
     * TextCodec's text form, which decrypt accepts.
     */
    public static String encrypt(String s) {
        byte[] encrypt = null;
        Cipher cipher = null;
        try {
            DESKeySpec desKeySpec = new DESKeySpec((new String(TextCodec.keyDecoder()
                    .decode("eXRxZTdvYnllNw==")))
                    .getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(desKeySpec);
            cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (InvalidKeyException | NoSuchAlgorithmException
                | InvalidKeySpecException | NoSuchPaddingException e) {
            e.printStackTrace();
        }

        byte[] unencryptedByteData = null;
        try {
            unencryptedByteData = s.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            encrypt = cipher.doFinal(unencryptedByteData);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
        }

        return TextCodec.textEncoder().encode(encrypt);
    }
    
    public static byte[] readAll(InputStream in) throws IOException{//从输入流读取所有字节
        // A ByteArrayInputStream reports its exact remaining count through available(), so a
        // single read fills a buffer of that size. For example, 40 unread bytes give a 40-byte
        // array.
        if(in instanceof ByteArrayInputStream) {   
            int size = in.available();   
            byte[] buffer = new byte[size];   
            in.read(buffer,0,size);
            return buffer;  
        }   
          
        ByteArrayOutputStream out=new ByteArrayOutputStream();  
        byte[] buffer = new byte[1024];   
        int count = 0;   
        // Any other stream is copied in chunks of up to 1024 bytes until read returns -1, so the
        // result holds everything up to end of stream.
        while((count=in.read(buffer, 0, buffer.length))!=-1) {   
            out.write(buffer, 0, count);   
        }   
               
        return out.toByteArray();   
    }  
}
