/*
 * Encrypts and decrypts backup contents with a key derived from the user's text by PBKDF2, and
 * exposes the raw PBKDF2 bytes for the PIN hash. cifrar draws a fresh salt and IV on every call and
 * records the kdf name and iteration count it used, so descifrar can repeat the derivation.
 */
package com.pelrotec.notas;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Respaldos cifrados: PBKDF2 → AES-256-GCM.
 */
final class RespaldoCrypto {

    private static final int ITERACIONES = 120000;

    private RespaldoCrypto() {}

    static final class Cifrado {
        String kdf;
        int iteraciones;
        byte[] salt;
        byte[] iv;
        byte[] datos;
    }

    static Cifrado cifrar(char[] clave, byte[] datos) throws Exception {
        SecureRandom azar = new SecureRandom();
        Cifrado c = new Cifrado();
        c.salt = new byte[16]; azar.nextBytes(c.salt);
        c.iv = new byte[12]; azar.nextBytes(c.iv);
        c.iteraciones = ITERACIONES;
        c.kdf = "PBKDF2WithHmacSHA256";
        byte[] llave;
        try { llave = derivarBytes(clave, c.kdf, c.salt, c.iteraciones); }
        catch (Exception compatible) { c.kdf = "PBKDF2WithHmacSHA1"; llave = derivarBytes(clave, c.kdf, c.salt, c.iteraciones); }
        c.datos = aes(Cipher.ENCRYPT_MODE, llave, c.iv, datos);
        return c;
    }

    /** Lanza una excepción si la clave es incorrecta o los datos cambiaron (etiqueta GCM). */
    static byte[] descifrar(char[] clave, String kdf, int iteraciones, byte[] salt, byte[] iv, byte[] datos) throws Exception {
        return aes(Cipher.DECRYPT_MODE, derivarBytes(clave, kdf, salt, iteraciones), iv, datos);
    }

    static byte[] derivarBytes(char[] clave, String algoritmo, byte[] salt, int iteraciones) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(clave, salt, iteraciones, 256);
        try { return SecretKeyFactory.getInstance(algoritmo).generateSecret(spec).getEncoded(); }
        finally { spec.clearPassword(); }
    }

    private static byte[] aes(int modo, byte[] llave, byte[] iv, byte[] datos) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(modo, new SecretKeySpec(llave, "AES"), new GCMParameterSpec(128, iv));
        return cipher.doFinal(datos);
    }
}
