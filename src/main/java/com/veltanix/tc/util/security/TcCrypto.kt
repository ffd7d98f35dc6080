/*
 * Wraps the JCA and Bouncy Castle to generate AES keys, run AES-CBC encryption and decryption with
 * and without padding, hash with SHA-256 and derive bytes with HKDF-SHA256. Every CBC call builds
 * a fresh Cipher but uses the one IV held by the object. The init block runs on first access, so
 * Bouncy Castle is placed first before any getInstance call looks up a provider. test chains the
 * pieces: it derives a 16-byte key from a token, wraps a random 128-bit key with it, encrypts a
 * message, then unwraps and decrypts.
 */
package com.veltanix.tc.util.security

import android.util.Log

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.Security

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.jce.provider.BouncyCastleProvider

object TcCrypto {
    /**
     * Tag used by the error logs in the four AES methods.
     */
    private var TAG: String = "TcCrypto"
    // Fixed IV shared by all AES-CBC operations
    private val iv: ByteArray = "0320292008203020".toByteArray()
    /**
     * The IV string is 16 ASCII characters, giving the 16 bytes that AES-CBC requires for its IV.
     */
    private val ivSpec: IvParameterSpec = IvParameterSpec(iv)


    /**
     * Removing "BC" first matters because insertProviderAt does nothing if a provider with that
     * name is already installed. Position 1 makes getInstance calls without a provider name try
     * Bouncy Castle first.
     */
    init {
        Security.removeProvider("BC")
        Security.insertProviderAt(BouncyCastleProvider(), 1)
    }

    @Throws(NoSuchAlgorithmException::class)
    fun generateKey256(): SecretKey {
        val keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(256);
        return keyGenerator.generateKey();
    }

    fun generateKey128(): SecretKey {
        val keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(128);
        return keyGenerator.generateKey();
    }

    /**
     * With NoPadding the message length must be a multiple of 16, or doFinal throws; that error is
     * logged and rethrown. The key must be 16, 24 or 32 bytes, but a bad key fails in init,
     * outside the try, so it is not logged.
     */
    fun encryptAES(key: ByteArray, message: ByteArray): ByteArray {
        val secretKey = SecretKeySpec(key, "AES");
        val cipher: Cipher = Cipher.getInstance("AES/CBC/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec)
        try {
            return cipher.doFinal(message);
        } catch (t: Throwable) {
            Log.d(TAG, "Error in encryptAES(): $t")
            throw t
        }
    }

    /**
     * PKCS5 padding always adds 1 to 16 bytes. A 20-byte message becomes 32 bytes, and a 16-byte
     * message also becomes 32.
     */
    fun encryptAESPadding(key: ByteArray, message: ByteArray): ByteArray {
        val secretKey = SecretKeySpec(key, "AES");
        val cipher: Cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec)
        try {
            return cipher.doFinal(message);
        } catch (t: Throwable) {
            Log.d(TAG, "Error in encryptAESPadding(): $t")
            throw t
        }
    }

    /**
     * Unlike the encrypt methods, setup is inside the try, so invalid-key errors are logged too.
     * The output has the same length as the input.
     */
    fun decryptAES(key: ByteArray, cipherMessage: ByteArray): ByteArray {
        try {
            val secretKey = SecretKeySpec(key, "AES");
            val cipher: Cipher = Cipher.getInstance("AES/CBC/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec)
            return cipher.doFinal(cipherMessage);
        } catch (t: Throwable) {
            Log.d(TAG, "Error in decryptAES(): $t")
            throw t
        }
    }

    /**
     * A wrong key or damaged ciphertext usually shows up here as a padding error, which is logged
     * and rethrown.
     */
    fun decryptAESPadding(key: ByteArray, cipherMessage: ByteArray): ByteArray {
        try {
            val secretKey = SecretKeySpec(key, "AES");
            val cipher: Cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec)
            return cipher.doFinal(cipherMessage);
        } catch (t: Throwable) {
            Log.d(TAG, "Error in decryptAESPadding(): $t")
            throw t
        }
    }

    @Throws(NoSuchAlgorithmException::class)
    fun sha256(message: ByteArray): ByteArray {
        val messageDigest: MessageDigest = MessageDigest.getInstance("SHA-256")
        return messageDigest.digest(message)
    }

    /**
     * Uses the same string as both salt and info and returns 256 bytes of output.
     */
    fun hkdf256(key: ByteArray): ByteArray {
        val hkdf: HKDFBytesGenerator = HKDFBytesGenerator(SHA256Digest())
        val hkdfParameters: HKDFParameters = HKDFParameters(
            key, "key of token Salt".toByteArray(StandardCharsets.UTF_8), "key of token Salt".toByteArray(StandardCharsets.UTF_8)
        )
        hkdf.init(hkdfParameters)
        val okm: ByteArray = ByteArray(256)
        hkdf.generateBytes(okm, 0, 256)
        return okm
    }

    /**
     * Returns 16 bytes. Its salt and info differ from getKeyfromToken, so the same token yields
     * different bytes here.
     */
    fun getHashofToken(key: ByteArray): ByteArray {

        val hkdf: HKDFBytesGenerator = HKDFBytesGenerator(SHA256Digest())
        val hkdfParameters: HKDFParameters = HKDFParameters(
            key, "Salt: hash-of-token".toByteArray(StandardCharsets.UTF_8), "Info: hash-of-token".toByteArray(StandardCharsets.UTF_8)
        )
        hkdf.init(hkdfParameters)
        val okm: ByteArray = ByteArray(16)
        hkdf.generateBytes(okm, 0, 16)
        return okm
    }

    /**
     * The 16-byte output is sized as an AES-128 key for encryptAES and decryptAES.
     */
    fun getKeyfromToken(key: ByteArray): ByteArray {
        val hkdf: HKDFBytesGenerator = HKDFBytesGenerator(SHA256Digest())
        val hkdfParameters: HKDFParameters = HKDFParameters(
            key, "Salt: key-from-token".toByteArray(StandardCharsets.UTF_8), "Info: key-from-token".toByteArray(StandardCharsets.UTF_8)
        )
        hkdf.init(hkdfParameters)
        val okm: ByteArray = ByteArray(16)
        hkdf.generateBytes(okm, 0, 16)
        return okm
    }

    @Throws(NoSuchAlgorithmException::class)
    fun test() {
        val token: String = "1234567812345678"
        val msg: String = "8765432187654328"
        val randomKey: SecretKey = generateKey128()
        val key256oftoken: ByteArray = sha256(token.toByteArray())
        val hashToken: ByteArray = getHashofToken(token.toByteArray())
        val key128oftoken: ByteArray = getKeyfromToken(token.toByteArray())


        // Both msg and the 128-bit key are exactly one 16-byte block, which the unpadded CBC calls
        // require.
        val encryptedMsg: ByteArray = encryptAES(randomKey.encoded, msg.toByteArray())
        val encryptedKey: ByteArray = encryptAES(key128oftoken, randomKey.encoded)
        val decryptedRandomKey: ByteArray = decryptAES(key128oftoken, encryptedKey)
        val decryptedMsg: ByteArray = decryptAES(decryptedRandomKey, encryptedMsg)
        val msg2: String = String(decryptedMsg)
        msg2 == msg  // must be true;
    }

}
