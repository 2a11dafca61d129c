/*
 * Adapts a script function into a JDK HttpHandler: handle wraps each request in an exchange token
 * and passes it to the nested function, which delegates to the wrapped function.
 */
package cn.brivolia.hime.module.http.server

import cn.brivolia.hime.inter.Function
import cn.brivolia.hime.lexer.Token
import cn.brivolia.hime.lexer.Word
import cn.brivolia.hime.semantic.Analysis
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler

class HimeHttpServerHandler(private val httpServerHandlerFunction: HimeHttpServerHandlerFunction) : HttpHandler {

    override fun handle(exchange: HttpExchange) {
        // The returned token is discarded, so this handler writes no response itself.
        httpServerHandlerFunction.call(arrayOf(HimeHttpExchangeToken(exchange)))
    }

    class HimeHttpServerHandlerFunction(
        val analysis: Analysis,
        path: String,
        val function: Function
    ) : Function("http-server-handler-$path") {

        override fun call(pars: Array<out Token>): Token {
            return if (pars.isNotEmpty() && pars[0] is HimeHttpExchangeToken) {
                // The analysis given to the constructor is set on the wrapped function before
                // every call; any other arguments yield NIL without a call.
                function.analysis = analysis
                function.call(arrayOf(pars[0] as HimeHttpExchangeToken))
            } else {
                Word.NIL
            }
        }

    }

}
