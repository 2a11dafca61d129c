/*
 * Generates RSA keys and encrypts and decrypts text for scripts under the module name "hime.rea",
 * passing keys and ciphertext as Base64 strings. Key makes a 2048-bit pair, with the public half
 * X.509 encoded and the private half PKCS#8 encoded, which are the formats Encrypt and Decrypt
 * parse. Text is encrypted with the public key and decrypted with the private key. Both use the
 * JCA "RSA" cipher and Kotlin's default UTF-8 conversion between text and bytes.
 */
package cn.brivolia.hime.module

import cn.brivolia.hime.api.scripting.HimeContext
import cn.brivolia.hime.inter.Function
import cn.brivolia.hime.inter.Module
import cn.brivolia.hime.lexer.Array
import cn.brivolia.hime.lexer.Token
import cn.brivolia.hime.lexer.Word
import cn.brivolia.hime.toWord
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher

class RSAModule : Module("hime.rea") {
    override fun init(context: HimeContext) {
        addFunction(Key())
        addFunction(Encrypt())
        addFunction(Decrypt())
    }

    class Key : Function("rsa-key") {
        /**
         * 生成一对密钥
         * @return 返回类型为数组，密钥为BASE64编码
         * 第一个元素为公钥，第二个元素为私钥
         */
        override fun call(pars: kotlin.Array<Token>): Token {
            // Arguments are ignored, and each call creates a fresh pair seeded from a new
            // SecureRandom.
            val keyPairGen = KeyPairGenerator.getInstance("RSA")
            keyPairGen.initialize(2048, SecureRandom())
            val keyPair = keyPairGen.generateKeyPair()
            // Index 0 is the public key and index 1 the private key, each Base64 encoded.
            return Array(
                arrayOf(
                    Base64.getEncoder().encodeToString(keyPair.public.encoded).toWord(),
                    Base64.getEncoder().encodeToString(keyPair.private.encoded).toWord()
                )
            )
        }
    }

    class Encrypt : Function("rsa-encrypt") {
        /**
         * 公钥加密
         * @param 公钥
         * @param 要加密的信息
         * @return 返回加密后的信息 BASE64编码
         */
        override fun call(pars: kotlin.Array<Token>): Token {
            if (pars.size < 2) {
                return Word.NIL
            }

            // Key text that is not valid Base64 or not X.509 encoded makes decode or
            // generatePublic throw, and that exception is not caught here.
            val keyByte = Base64.getDecoder().decode(pars[0].toString())

            val pubKey = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(keyByte)) as RSAPublicKey

            // With the standard provider, "RSA" means ECB mode with PKCS#1 v1.5 padding, so a
            // 2048-bit key encrypts at most 245 bytes of UTF-8 text per call.
            val cipher = Cipher.getInstance("RSA")
            cipher.init(Cipher.ENCRYPT_MODE, pubKey)
            return Base64.getEncoder().encodeToString(cipher.doFinal(pars[1].toString().toByteArray())).toWord()
        }
    }

    class Decrypt : Function("rsa-decrypt") {
        /**
         * 私钥解密
         * @param 私钥 BASE64编码
         * @param 要解密的数据 BASE64编码
         * @return 返回解密后的数据
         */
        override fun call(pars: kotlin.Array<Token>): Token {
            if (pars.size < 2) {
                return Word.NIL
            }

            // The first argument is the Base64 PKCS#8 private key from Key, and the second is the
            // Base64 ciphertext from Encrypt.
            val inputByte = Base64.getDecoder().decode(pars[1].toString())
            val keyByte = Base64.getDecoder().decode(pars[0].toString())

            val priKey = KeyFactory.getInstance("RSA")
                .generatePrivate(PKCS8EncodedKeySpec(keyByte))

            val cipher = Cipher.getInstance("RSA")
            cipher.init(Cipher.DECRYPT_MODE, priKey)
            // The decrypted bytes are read as UTF-8, matching the charset Encrypt used.
            return String(cipher.doFinal(inputByte)).toWord()
        }
    }
}
