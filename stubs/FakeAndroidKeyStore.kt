// Stand-in: an in-memory "AndroidKeyStore" provider for Robolectric (a device part it lacks);
// not the device keystore. Registered by the launcher and the tests before MainActivity starts.
package com.milevo.admin

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * In-memory stand-in for Android's "AndroidKeyStore" JCA provider, which Robolectric lacks.
 * KeyGenerator("AES", "AndroidKeyStore") + KeyGenParameterSpec stores a plain AES key under the
 * spec's alias; KeyStore("AndroidKeyStore") returns it; Cipher AES/GCM/NoPadding then runs on the
 * JVM's providers. The spec is read reflectively, so it works whichever Robolectric sandbox
 * loaded android.security.keystore.KeyGenParameterSpec.
 */
class FakeAndroidKeyStore : Provider(NAME, "1.0", "In-memory AndroidKeyStore stand-in for Robolectric") {
    init {
        putService(object : Service(this, "KeyStore", NAME, Spi::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Spi()
        })
        putService(object : Service(this, "KeyGenerator", "AES", AesGen::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = AesGen()
        })
    }

    class Spi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = KEYS[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Gives the current time on every call, unlike the Android keystore, which returns the
         * time the entry was stored.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (KEYS.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            KEYS[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { KEYS.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(KEYS.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = KEYS.containsKey(alias)
        override fun engineSize(): Int = KEYS.size
        override fun engineIsKeyEntry(alias: String): Boolean = KEYS.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
    }

    class AesGen : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var random: SecureRandom = SecureRandom()

        override fun engineInit(random: SecureRandom?) { random?.let { this.random = it } }
        override fun engineInit(keysize: Int, random: SecureRandom?) { bits = keysize; engineInit(random) }
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // android.security.keystore.KeyGenParameterSpec#getKeystoreAlias / #getKeySize
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            val size = params.javaClass.getMethod("getKeySize").invoke(params) as Int
            if (size > 0) bits = size
            engineInit(random)
        }
        override fun engineGenerateKey(): SecretKey {
            // The key is a plain SecretKeySpec whose bytes are readable, unlike a real Android
            // keystore key, whose material never leaves the keystore.
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            alias?.let { KEYS[it] = key }
            return key
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val KEYS = ConcurrentHashMap<String, SecretKey>()

        fun install() {
            uninstall()
            Security.addProvider(FakeAndroidKeyStore())
        }

        fun uninstall() {
            Security.removeProvider(NAME)
            // Clearing the map drops every key on each install, unlike the device keystore, which
            // keeps keys across app restarts.
            KEYS.clear()
        }
    }
}

/** Registers the stand-in around a test; the outer rule, so it is in place before MainActivity. */
class FakeAndroidKeyStoreRule : org.junit.rules.ExternalResource() {
    override fun before() = FakeAndroidKeyStore.install()
    override fun after() = FakeAndroidKeyStore.uninstall()
}
