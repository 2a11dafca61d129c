/*
 * Registers five script functions under this module that work on a PropertiesToken. One opens a
 * file path into a token, and the other four take that token as their first argument to read,
 * write, list or delete keys. Each returns NIL when it has too few arguments or when the first one
 * is not a PropertiesToken.
 */
package cn.brivolia.hime.module.properties

import cn.brivolia.hime.api.scripting.HimeContext
import cn.brivolia.hime.inter.Function
import cn.brivolia.hime.inter.Module
import cn.brivolia.hime.lexer.Array
import cn.brivolia.hime.lexer.Token
import cn.brivolia.hime.lexer.Word
import cn.brivolia.hime.toWord

class PropertiesModule : Module("hime.properties") {

    override fun init(himeContext: HimeContext) {
        addFunction(PropertiesLoad())
        addFunction(PropertiesGet())
        addFunction(PropertiesSet())
        addFunction(PropertiesKeys())
        addFunction(PropertiesRemove())
    }

    class PropertiesLoad : Function("properties-load") {
        override fun call(pars: kotlin.Array<out Token>): Token {
            return if (pars.isNotEmpty()) {
                // The first argument's string form is used as the file path, and the token loads
                // the file, or creates it, as soon as it is constructed.
                PropertiesToken(pars[0].toString())
            } else {
                Word.NIL
            }
        }
    }

    class PropertiesGet : Function("properties-get") {
        override fun call(pars: kotlin.Array<out Token>): Token {
            return if (pars.size >= 2 && pars[0] is PropertiesToken) {
                (pars[0] as PropertiesToken).get(pars[1].toString(), if (pars.size >= 3) pars[2].toString() else "").toWord()
            } else {
                Word.NIL
            }
        }
    }

    class PropertiesSet : Function("properties-set") {
        override fun call(pars: kotlin.Array<out Token>): Token {
            if (pars.size >= 3 && pars[0] is PropertiesToken) {
                (pars[0] as PropertiesToken).set(pars[1].toString(), pars[2].toString(), if (pars.size >= 4) pars[3].toString() else "")
            }
            return Word.NIL
        }
    }

    class PropertiesKeys : Function("properties-keys") {
        override fun call(pars: kotlin.Array<out Token>): Token {
            return if (pars.isNotEmpty() && pars[0] is PropertiesToken) {
                // keys gives back the Properties key set, which is backed by the map, so each key
                // is copied into a new script Array as a Word.
                val keys = (pars[0] as PropertiesToken).keys()
                val array = Array(ArrayList())
                for (key in keys) {
                    array.add(key.toString().toWord())
                }
                array
            } else {
                Word.NIL
            }
        }
    }

    class PropertiesRemove : Function("properties-remove") {
        override fun call(pars: kotlin.Array<out Token>): Token {
            if (pars.size >= 2 && pars[0] is PropertiesToken) {
                (pars[0] as PropertiesToken).remove(pars[1].toString())
            }
            return Word.NIL
        }
    }
}
