/*
 * Stores one server connection. save gets or creates an AES key in the Android Keystore, encrypts
 * the API key with AES/GCM, and writes the Base64 blob to DataStore together with the base URL and
 * name. load reverses these steps and returns null when the data, the key or a stored value is
 * missing. If decryption raises a GeneralSecurityException, load also wipes the saved entries. The
 * HTTP flag is not stored, and the Keystore key survives clear, so later saves reuse it.
 */
package com.milevo.admin.data.auth

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import java.security.GeneralSecurityException
import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import kotlinx.coroutines.flow.first

/**
 * 凭据存储：DataStore 持久化 + Android Keystore AES/GCM 加密 API Key。
 * 明文 API Key 不落盘。
 * 布局：[12 字节 IV][密文+tag]，Base64 后存 DataStore。
 */
class KeystoreCredentialStore(private val context: Context) : CredentialStore {

    /**
     * A failed DataStore read is treated the same as having no saved connection.
     */
    override suspend fun load(): StoredConnection? {
        val prefs = try {
            context.connectionDataStore.data.first()
        } catch (e: Exception) {
            return null
        }
        val baseUrl = prefs[KEY_BASE_URL] ?: return null
        val encB64 = prefs[KEY_API_KEY_ENC] ?: return null
        val apiKey = try {
            // This only looks the key up and never creates one; with no key, load returns null and
            // leaves the stored entries untouched.
            val key = existingKey() ?: return null
            decrypt(key, Base64.decode(encB64, Base64.NO_WRAP)).toString(Charsets.UTF_8)
        } catch (e: GeneralSecurityException) {
            // 密钥失效/损坏 → 清除已保存的连接
            clear()
            return null
        }
        val allowHttp = baseUrl.startsWith("http://", ignoreCase = true)
        return StoredConnection(
            ConnectionProfile(baseUrl, allowHttp, prefs[KEY_NAME].orEmpty()),
            apiKey
        )
    }

    override suspend fun save(connection: StoredConnection) {
        // Encryption runs before the edit, so if it throws, the previously saved entries stay
        // unchanged.
        val key = obtainKey()
        val encB64 = Base64.encodeToString(encrypt(key, connection.apiKey.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
        context.connectionDataStore.edit {
            it[KEY_BASE_URL] = connection.profile.baseUrl
            it[KEY_NAME] = connection.profile.name
            it[KEY_API_KEY_ENC] = encB64
        }
    }

    override suspend fun clear() {
        context.connectionDataStore.edit {
            it.remove(KEY_BASE_URL)
            it.remove(KEY_NAME)
            it.remove(KEY_API_KEY_ENC)
        }
    }

    private fun existingKey(): SecretKey? {
        // An AndroidKeyStore instance must be loaded before getKey can be called; null here means
        // no stream and no password.
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        return ks.getKey(KEY_ALIAS, null) as? SecretKey
    }

    private fun obtainKey(): SecretKey {
        existingKey()?.let { return it }
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        gen.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return gen.generateKey()
    }

    private fun encrypt(key: SecretKey, plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so the cipher picks one during init; it is read back and prefixed to
        // the ciphertext and tag.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val iv = cipher.iv
        return iv + cipher.doFinal(plain)
    }

    private fun decrypt(key: SecretKey, blob: ByteArray): ByteArray {
        // For example, a 5-byte API key gives 12 + 5 + 16 = 33 bytes, leaving a 21-byte body for
        // doFinal, which checks the 128-bit tag.
        require(blob.size > GCM_IV_LENGTH) { "密文长度非法" }
        val iv = blob.copyOfRange(0, GCM_IV_LENGTH)
        val body = blob.copyOfRange(GCM_IV_LENGTH, blob.size)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, iv))
        return cipher.doFinal(body)
    }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        /**
         * Renaming the alias makes existing ciphertexts undecryptable, because load would find no
         * key and return null.
         */
        const val KEY_ALIAS = "aster_admin_api_key"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val GCM_IV_LENGTH = 12
        const val GCM_TAG_BITS = 128

        val KEY_BASE_URL = stringPreferencesKey("base_url")
        val KEY_NAME = stringPreferencesKey("name")
        val KEY_API_KEY_ENC = stringPreferencesKey("api_key_enc")
    }
}
