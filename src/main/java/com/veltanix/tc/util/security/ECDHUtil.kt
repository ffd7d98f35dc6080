/*
 * On first use, sets up an ECDH key pair generator and key agreement from the Bouncy Castle
 * provider on a curve built from fixed parameters. It then generates key pairs and derives shared
 * secrets from a private key and a peer public key, given either as an object or as encoded bytes.
 * Both agreement overloads reuse the single keyAgree field and reinitialise it on every call.
 */
package com.veltanix.tc.util.security

import android.util.Log
import java.math.BigInteger
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.spec.ECFieldFp
import java.security.spec.ECParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.KeyAgreement
import org.bouncycastle.jce.ECPointUtil
import org.bouncycastle.util.encoders.Hex

object ECDHUtil {

    private var keyPairGenerator: KeyPairGenerator? = null
    private var keyAgree: KeyAgreement? = null

    /**
     * insertProviderAt does nothing when a provider with the same name is already installed, so
     * any existing BC provider is removed first, and the new one is placed at position 1, first in
     * lookup order.
     */
    init {
        // Remove the provider currently registered as "BC"
        Security.removeProvider("BC")

        // Now install the real Bouncycastle provider
        Security.insertProviderAt(org.bouncycastle.jce.provider.BouncyCastleProvider(), 1)

        try {
            keyPairGenerator = KeyPairGenerator.getInstance("ECDH", "BC")
            keyAgree = KeyAgreement.getInstance("ECDH", "BC")
            val p_prime239v1 = BigInteger("883423532389192164791648750360308885314476597252960362792450860609699839", 10)
            val a_prime239v1 = BigInteger("7fffffffffffffffffffffff7fffffffffff8000000000007ffffffffffc", 16)
            val b_prime239v1 = BigInteger("6b016c3bdcf18941d0d654921475ca71a9db2fb27d1d37796185c2942c0a", 16)
            val s_prime239v1 = Hex.decode("020ffa963cdca8816ccc33b8642bedf905c3d358573d3f27fbbd3b3cb9aaaf")
            val n_prime239v1 = BigInteger("883423532389192164791648750360308884807550341691627752275345424702807307", 10)
            val h_prime239v1 = 1

            // The curve is y^2 = x^3 + ax + b over the prime field of p. The generator point is
            // decoded from the bytes in s against that curve, and n and h are passed as order and
            // cofactor.
            val ellipticCurve_prime239v1 = java.security.spec.EllipticCurve(ECFieldFp(p_prime239v1), a_prime239v1, b_prime239v1)
            val spec_prime239v1 = ECParameterSpec(
                    ellipticCurve_prime239v1,
                    ECPointUtil.decodePoint(ellipticCurve_prime239v1, s_prime239v1),
                    n_prime239v1,
                    h_prime239v1
            )
            // Every pair from generateKeyPair uses this curve, and the SecureRandom supplies the
            // private values.
            keyPairGenerator!!.initialize(spec_prime239v1, SecureRandom())
        } catch (t: Throwable) {
            // Any failure in the block is only logged, so loading the object does not throw; the
            // fields keep whatever was assigned before the failure.
            Log.d("Error", "Error in create ECDH KeyPairGenerator $t")
        }

    }

    /* Method to a new instance of Public-Private key pair */
    fun generateKeyPair(): KeyPair {
        return keyPairGenerator!!.generateKeyPair()
    }

    /* Method to establish a token between sender and receiver with key agreement */
    // return ECDH token
    @Throws(InvalidKeyException::class)
    fun establishKeyAgreement(myPrivate: PrivateKey, otherPublicKey: PublicKey): ByteArray {
        // init resets the shared agreement, and doPhase with lastPhase true completes the single
        // two-party phase, so generateSecret returns the raw shared secret.
        keyAgree!!.init(myPrivate)
        keyAgree!!.doPhase(otherPublicKey, true)
        return keyAgree!!.generateSecret()
    }

    fun establishKeyAgreement(myPrivate: PrivateKey, otherPublicKeyinByteArray: ByteArray): ByteArray {
        // The bytes must be an X.509 encoding, as PublicKey.encoded yields; other input makes
        // generatePublic throw InvalidKeySpecException.
        val kf = KeyFactory.getInstance("ECDH", "BC")
        val pubX509 = X509EncodedKeySpec(otherPublicKeyinByteArray)
        val otherPublicKey = kf.generatePublic(pubX509)
        keyAgree!!.init(myPrivate)
        keyAgree!!.doPhase(otherPublicKey, true)
        return keyAgree!!.generateSecret()
    }

    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        InvalidKeySpecException::class
    )
    /**
     * Derives the secret in both directions from two fresh pairs and logs success only when they
     * match. It then rebuilds Alice's keys from their PKCS#8 and X.509 encodings.
     */
    fun test() {
        val aliceKeyPair = generateKeyPair()
        val bobKeyPair = generateKeyPair()
        val aliceToken = establishKeyAgreement(aliceKeyPair.private, bobKeyPair.public)
        val bobToken = establishKeyAgreement(bobKeyPair.private, aliceKeyPair.public)

        // Turning the byte arrays into BigIntegers compares the two secrets by value.
        val token1 = BigInteger(aliceToken)
        val token2 = BigInteger(bobToken)

        if (token1 == token2)
            Log.d("Success", "ECDH key is established successfully")

        // to store the PublicPrivate key separately. --> Generate KeyFactory object to encode the key pair objects
        val alicePrivateKeyBytes = aliceKeyPair.private.encoded
        val alicePublicKeyBytes = aliceKeyPair.public.encoded
        val kf = KeyFactory.getInstance("ECDH", "BC")
        val alicePrivateKey = kf.generatePrivate(PKCS8EncodedKeySpec(alicePrivateKeyBytes))
        val alicePublicKey = kf.generatePublic(X509EncodedKeySpec(alicePublicKeyBytes))

    }
}
