/*
 * Registers two script functions in the hime.base64 module that convert between text and Base64:
 * base64-encoder-string encodes the UTF-8 bytes of its first argument, and base64-decoder-string
 * decodes its first argument and reads the bytes back as UTF-8.
 */
package cn.brivolia.hime.module

import cn.brivolia.hime.api.scripting.HimeContext
import cn.brivolia.hime.inter.Function
import cn.brivolia.hime.inter.Module
import cn.brivolia.hime.lexer.Token
import cn.brivolia.hime.lexer.Word
import cn.brivolia.hime.toWord

import java.nio.charset.StandardCharsets
import java.util.Base64

class Base64Module : Module("hime.base64") {
    override fun init(context: HimeContext) {
        addFunction(Base64EncoderString())
        addFunction(Base64DecoderString())
    }

    class Base64EncoderString : Function("base64-encoder-string") {
        override fun call(pars: Array<Token?>): Token {
            // Only the first argument is used, and with none NIL is returned; for example "hi"
            // encodes to "aGk=".
            return if (pars.size < 1) {
                Word.NIL
            } else {
                toWord(Base64.getEncoder().encodeToString(pars[0].toString().toByteArray(StandardCharsets.UTF_8)))
            }
        }
    }

    class Base64DecoderString : Function("base64-decoder-string") {
        override fun call(pars: Array<Token?>): Token {
            return if (pars.size < 1) {
                Word.NIL
            } else {
                // Text that is not valid Base64 makes decode throw IllegalArgumentException; bytes
                // that are not valid UTF-8 are replaced, not rejected, by the String constructor.
                toWord(String(Base64.getDecoder().decode(pars[0].toString()), StandardCharsets.UTF_8))
            }
        }
    }
}
