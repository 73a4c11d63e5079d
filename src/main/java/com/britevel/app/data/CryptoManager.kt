package com.britevel.app.data

import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 安全與加密管理員 CryptoManager
 * 使用 AES-GCM 進行加密與解密，並以 HMAC-SHA256 產生資料簽章
 */
object CryptoManager {
    private const val GCM_IV_LENGTH = 12 // GCM 建議的 IV 長度 (96 bits)
    /**
     * This is the tag length in bits. Java appends the 16-byte tag to the ciphertext, so "abc"
     * gives 12 IV + 3 + 16 = 31 bytes, which is 44 Base64 characters.
     */
    private const val GCM_TAG_LENGTH = 128 // GCM 建議的驗證標籤長度 (128 bits)
    
    // AES 密鑰
    private const val AES_SECRET_KEY = "REPLACE_WITH_32_BYTE_AES_KEY____"
    // HMAC 密鑰
    private const val HMAC_SECRET_KEY = "REPLACE_WITH_HMAC_SECRET_KEY"

    /**
     * 加密字串
     * 1. 生成 12 bytes 的 SecureRandom IV
     * 2. 進行 AES-256 GCM 加密
     * 3. 將 IV + 密文組合，並採用 Base64 編碼
     */
    fun encrypt(plainText: String): String {
        val plainTextBytes = plainText.toByteArray(StandardCharsets.UTF_8)
        
        // 生成 12 bytes 的 IV
        val iv = ByteArray(GCM_IV_LENGTH)
        // A fresh IV on every call; reusing an IV with the same key breaks GCM confidentiality.
        SecureRandom().nextBytes(iv)
        
        // The raw UTF-8 bytes become the key, and AES accepts only 16, 24 or 32 of them, otherwise
        // init throws.
        val keyBytes = AES_SECRET_KEY.toByteArray(StandardCharsets.UTF_8)
        val secretKey = SecretKeySpec(keyBytes, "AES")
        val gcmParameterSpec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
        
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmParameterSpec)
        
        val cipherTextWithTag = cipher.doFinal(plainTextBytes)
        
        // 組合 IV + 密文 (Cipher text includes auth tag in Java GCM implementation)
        val outputWithIv = ByteArray(iv.size + cipherTextWithTag.size)
        // The layout is IV first, then ciphertext and tag; decrypt depends on this order.
        System.arraycopy(iv, 0, outputWithIv, 0, iv.size)
        System.arraycopy(cipherTextWithTag, 0, outputWithIv, iv.size, cipherTextWithTag.size)
        
        // NO_WRAP keeps the result on one line, and decrypt must decode with the same flag.
        return Base64.encodeToString(outputWithIv, Base64.NO_WRAP)
    }

    /**
     * 解密 Base64 提取 IV 與 密文進行 AES-256 GCM 解密。
     */
    fun decrypt(encryptedBase64: String): String {
        val encryptedWithIv = Base64.decode(encryptedBase64, Base64.NO_WRAP)
        
        // Only the IV is checked here; input shorter than 12 + 16 bytes still fails in doFinal.
        if (encryptedWithIv.size < GCM_IV_LENGTH) {
            throw IllegalArgumentException("密文長度無效，遺失 IV")
        }
        
        // 提取 IV (前 12 bytes)
        val iv = ByteArray(GCM_IV_LENGTH)
        System.arraycopy(encryptedWithIv, 0, iv, 0, iv.size)
        
        // 提取 CipherText
        val cipherTextWithTag = ByteArray(encryptedWithIv.size - GCM_IV_LENGTH)
        System.arraycopy(encryptedWithIv, GCM_IV_LENGTH, cipherTextWithTag, 0, cipherTextWithTag.size)
        
        val keyBytes = AES_SECRET_KEY.toByteArray(StandardCharsets.UTF_8)
        val secretKey = SecretKeySpec(keyBytes, "AES")
        val gcmParameterSpec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
        
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmParameterSpec)
        
        // doFinal verifies the tag first, so tampered data or a wrong key throws instead of
        // returning plaintext.
        val decryptedBytes = cipher.doFinal(cipherTextWithTag)
        return String(decryptedBytes, StandardCharsets.UTF_8)
    }

    /**
     * 計算字串 HMAC-SHA256 以進行資料簽章驗證
     */
    fun generateHmac(data: String): String {
        val keyBytes = HMAC_SECRET_KEY.toByteArray(StandardCharsets.UTF_8)
        val secretKeySpec = SecretKeySpec(keyBytes, "HmacSHA256")
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(secretKeySpec)
        // The result is always 32 bytes (44 Base64 characters). The same input always gives the
        // same string, so verify by recomputing and comparing.
        val rawHmac = mac.doFinal(data.toByteArray(StandardCharsets.UTF_8))
        return Base64.encodeToString(rawHmac, Base64.NO_WRAP)
    }
}
