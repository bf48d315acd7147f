/*
 * Runs fingerprint authentication below API 28. start points the shared FingerprintCallback at the
 * owning FingerPrint, creates an AES key in the Android Keystore, initialises a cipher with it,
 * and hands the cipher and FingerPrint to a FingerprintDialog that the activity's fragment manager
 * shows. The steps depend on this order, since initCipher reads the key that initKey just stored
 * under sDefaultKeyName.
 */
package com.welnera.comm.finger

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.welnera.comm.base.BaseActivity
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/*
    FINGERPRINT   android finger below API28
*/
@Suppress("DEPRECATION")
class FingerOld {
    val mAct: BaseActivity

    companion object {
        const val sDefaultKeyName = "default_key"
    }

    // start
    fun start() {
        FingerprintCallback.mFinger = mFinger
        val keyStore = initKey()
        val cipher = initCipher(keyStore)
        showFingerPrintDialog(cipher)
    }

    // create finger key
    fun initKey(): KeyStore {
        try {
            val keyStore: KeyStore = KeyStore.getInstance("AndroidKeyStore")
            // The Android Keystore must be loaded before use and takes no input stream, so null is
            // passed.
            keyStore.load(null)
            val keyGenerator: KeyGenerator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            // The key requires user authentication, so a cipher built from it is usable only after
            // a successful fingerprint check.
            keyGenerator.init(
                KeyGenParameterSpec.Builder(
                    sDefaultKeyName, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build())
            keyGenerator.generateKey()
            return keyStore
        } catch (e: Exception) {
            // Any keystore or generator failure is rethrown unchecked, so start fails with it
            // instead of showing the dialog.
            throw RuntimeException(e)
        }
    }

    fun initCipher(keyStore: KeyStore): Cipher {
        try {
            val key: SecretKey = keyStore.getKey(sDefaultKeyName, null) as SecretKey
            val cipher: Cipher = Cipher.getInstance(
                KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" +
                        KeyProperties.ENCRYPTION_PADDING_PKCS7)
            // In encrypt mode no IV is supplied, so the provider generates one for CBC.
            cipher.init(Cipher.ENCRYPT_MODE, key)
            return cipher
        } catch (e: Exception) {
            // Failures such as a missing key, where getKey returns null and the cast fails,
            // surface here as an unchecked exception.
            throw RuntimeException(e)
        }
    }

    // show fingerdialog
    private fun showFingerPrintDialog(cipher: Cipher) {
        val fingerDialog = FingerprintDialog();
        fingerDialog.setCipher(cipher)
        fingerDialog.setFinger(mFinger)
        fingerDialog.show(mAct.getSupportFragmentManager(), "FingerPrintDialog")
    }

    // call back
    val mFinger: FingerPrint

    constructor(mAct: BaseActivity, mFinger: FingerPrint) {
        this.mAct = mAct
        this.mFinger = mFinger
    }
}
