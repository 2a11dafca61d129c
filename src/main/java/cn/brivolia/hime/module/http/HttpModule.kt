/*
 * Registers five script functions under the module name "hime.http", each a thin adapter from
 * script tokens to HttpUtil. Every argument is turned into a string with toString. Text results
 * are wrapped with toWord. When there are too few arguments, a function returns Word.NIL without
 * making a request. The post variants take the URL first, followed by key/value pairs given as
 * Array tokens.
 */
package cn.brivolia.hime.module.http

import cn.brivolia.hime.api.scripting.HimeContext
import cn.brivolia.hime.inter.Function
import cn.brivolia.hime.inter.Module
import cn.brivolia.hime.lexer.Array
import cn.brivolia.hime.lexer.Token
import cn.brivolia.hime.lexer.Word
import cn.brivolia.hime.toWord

import java.util.HashMap

class HttpModule : Module("hime.http") {
    override fun init(context: HimeContext) {
        addFunction(Download())
        addFunction(GetString())
        addFunction(PostString())
        addFunction(GetBase64())
        addFunction(PostBase64())
    }

    class Download : Function("http-download") {
        override fun call(pars: kotlin.Array<Token>): Token {
            // Needs a URL and a target path, and any further arguments are ignored. On success it
            // returns the path token itself rather than the file contents.
            return if (pars.size >= 2) {
                HttpUtil.download(pars[0].toString(), pars[1].toString())
                pars[1]
            } else {
                Word.NIL
            }
        }
    }

    class GetString : Function("http-get-string") {
        override fun call(pars: kotlin.Array<Token>): Token {
            // Only the first argument is used, as the URL. The returned Word holds the body text
            // with one "\n" after each line.
            return if (pars.isNotEmpty()) {
                HttpUtil.get(pars[0].toString()).toWord()
            } else {
                Word.NIL
            }
        }
    }

    class PostString : Function("http-post-string") {
        override fun call(pars: kotlin.Array<Token>): Token {
            return if (pars.isNotEmpty()) {
                // Every argument after the URL must be an Array with at least two tokens, of which
                // only the first two are used. A single bad argument returns NIL before any
                // request is sent. For ("u", ["a","1"], ["b","2"]) the map becomes {a=1, b=2}. A
                // repeated key keeps its last value, and HashMap does not keep argument order.
                val map: MutableMap<String, String> = HashMap()
                for (i in 1 until pars.size) {
                    val token = pars[i]
                    if (token is Array && token.tokens.size >= 2) {
                        val array = token.tokens
                        map[array[0].toString()] = array[1].toString()
                    } else {
                        return Word.NIL
                    }
                }
                HttpUtil.post(pars[0].toString(), map).toWord()
            } else {
                Word.NIL
            }
        }
    }

    class GetBase64 : Function("http-get-base64") {
        override fun call(pars: kotlin.Array<Token>): Token {
            return if (pars.isNotEmpty()) {
                // Returns the raw response bytes as standard Base64 text, so binary content
                // survives being turned into a Word.
                HttpUtil.getBase64(pars[0].toString()).toWord()
            } else {
                Word.NIL
            }
        }
    }

    class PostBase64 : Function("http-post-base64") {
        override fun call(pars: kotlin.Array<Token>): Token {
            return if (pars.isNotEmpty()) {
                // Builds the same key/value map as PostString and applies the same NIL rules, but
                // returns the response body as Base64.
                val map: MutableMap<String, String> = HashMap()
                for (i in 1 until pars.size) {
                    val token = pars[i]
                    if (token is Array && token.tokens.size >= 2) {
                        val array = token.tokens
                        map[array[0].toString()] = array[1].toString()
                    } else {
                        return Word.NIL
                    }
                }
                HttpUtil.postBase64(pars[0].toString(), map).toWord()
            } else {
                Word.NIL
            }
        }
    }
}
