/*
 * Registers two script functions, aes-encrypt and aes-decrypt, as the hime.aes module. Both take
 * the key as the first argument and the text as the second, use the UTF-8 bytes of the key string
 * directly as an AES key in ECB mode with PKCS5 padding, and exchange ciphertext as Base64 text.
 * The output of one is therefore the input of the other under the same key.
 */
package cn.brivolia.hime.module

import cn.brivolia.hime.api.scripting.HimeContext
import cn.brivolia.hime.inter.Function
import cn.brivolia.hime.inter.Module
import cn.brivolia.hime.lexer.Token
import cn.brivolia.hime.lexer.Word
import cn.brivolia.hime.toWord

import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class AESModule : Module("hime.aes") {
    override fun init(context: HimeContext) {
        addFunction(Encrypt())
        addFunction(Decrypt())
    }

    class Encrypt : Function("aes-encrypt") {
        override fun call(pars: Array<Token?>): Token {
            // With fewer than two arguments NIL is returned; because the key bytes are used as
            // they are, Cipher.init rejects a key whose UTF-8 length is not 16, 24 or 32 bytes.
            return if (pars.size < 2) {
                Word.NIL
            } else {
                val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
                cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(pars[0].toString().toByteArray(Charsets.UTF_8), "AES"))
                // The ciphertext bytes are Base64-encoded and then read back as a UTF-8 string,
                // which loses nothing because Base64 output is ASCII.
                val bs = Base64.getEncoder().encode(
                    cipher.doFinal(
                        pars[1].toString().toByteArray(
                            Charsets.UTF_8
                        )
                    )
                )
                toWord(String(bs, Charsets.UTF_8))
            }
        }
    }

    class Decrypt : Function("aes-decrypt") {
        override fun call(pars: Array<Token?>): Token {
            return if (pars.size < 2) {
                Word.NIL
            } else {
                val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
                cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(pars[0].toString().toByteArray(Charsets.UTF_8), "AES"))
                // Encryption's steps are undone in reverse order: Base64 text to bytes, then
                // decryption, then bytes to a UTF-8 string; malformed Base64 makes decode throw,
                // and a wrong key can make doFinal throw.
                val bs =
                    cipher.doFinal(Base64.getDecoder().decode(pars[1].toString().toByteArray(Charsets.UTF_8)))
                toWord(String(bs, Charsets.UTF_8))
            }
        }
    }
}
