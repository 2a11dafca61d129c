/*
 * Exposes the JDK HttpServer to scripts as functions for building, running and stopping a server
 * and for reading and answering single exchanges. A script creates a server token for a port,
 * binds paths to named script functions with context-create, then starts it. Each bound path is
 * served by a HimeHttpServerHandler built from that function. The exchange functions take an
 * exchange token as their first argument to read its getValue or postValue maps, client address or
 * method, or to send a reply. Every function checks argument count and types first and returns NIL
 * when they do not match.
 */
package cn.brivolia.hime.module.http.server

import cn.brivolia.hime.api.scripting.HimeContext
import cn.brivolia.hime.inter.Function
import cn.brivolia.hime.inter.Module
import cn.brivolia.hime.lexer.Num
import cn.brivolia.hime.lexer.Token
import cn.brivolia.hime.lexer.Word
import cn.brivolia.hime.toWord
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.Executors

class HttpServerModule: Module("hime.http.server") {
    override fun init(context: HimeContext) {

        // Server lifecycle functions come first, then the per-exchange functions; each is
        // registered under the name passed to its Function constructor.
        addFunction(HttpServerCreate())
        addFunction(HttpServerStart())
        addFunction(HttpServerCreateContext())
        addFunction(HttpServerRemoveContext())
        addFunction(HttpServerStop())

        addFunction(HttpExchangeGetValue())
        addFunction(HttpExchangePostValue())
        addFunction(HttpExchangeReturnString())
        addFunction(HttpExchangeReturnBase64())
        addFunction(HttpExchangeIp())
        addFunction(HttpExchangeRequestMethod())
    }

    /**
     * Arguments are server token, path and the name of a script function. The path text is used
     * both as the context path and inside the handler function.
     */
    class HttpServerCreateContext: Function("http-server-context-create") {
        override fun call(pars: Array<Token>): Token {
            if (pars.size >= 3 && pars[0] is HimeHttpServerToken) {
                (pars[0] as HimeHttpServerToken).httpserver.createContext(
                    pars[1].toString(),
                    HimeHttpServerHandler(
                        HimeHttpServerHandler.HimeHttpServerHandlerFunction(
                            analysis, pars[1].toString(), analysis.getFunction(pars[2].toString())
                        )
                    )
                )
            }
            return Word.NIL
        }
    }

    /**
     * Removes the context whose path equals the second argument's text; the JDK throws if no
     * context exists for that path.
     */
    class HttpServerRemoveContext: Function("http-server-context-remove") {
        override fun call(pars: Array<Token>): Token {
            if (pars.size >= 2 && pars[0] is HimeHttpServerToken) {
                (pars[0] as HimeHttpServerToken).httpserver.removeContext(
                    pars[1].toString()
                )
            }
            return Word.NIL
        }
    }

    class HttpServerCreate: Function("http-server-create") {
        override fun call(pars: Array<Token>): Token {
            return if (pars.isNotEmpty() && pars[0] is Num) {
                // The Num is truncated to an Int port, so 8080.0 binds port 8080 on all local
                // addresses; backlog 0 lets the system choose the default.
                val httpserver = HttpServer.create(InetSocketAddress((pars[0] as Num).value.toInt()), 0)
                // The JDK requires the executor to be set before start; a cached pool lets
                // requests run on separate threads.
                httpserver.executor = Executors.newCachedThreadPool()
                HimeHttpServerToken(httpserver)
            } else {
                Word.NIL
            }
        }
    }

    class HttpServerStop: Function("http-server-stop") {
        override fun call(pars: Array<Token>): Token {
            // The second argument is the delay in seconds that stop may wait for running exchanges
            // to finish.
            if (pars.size >= 2 && pars[0] is HimeHttpServerToken && pars[1] is Num) {
                (pars[0] as HimeHttpServerToken).httpserver.stop((pars[1] as Num).value.toInt())
            }
            return Word.NIL
        }
    }

    class HttpServerStart: Function("http-server-start") {
        override fun call(pars: Array<Token>): Token {
            if (pars.isNotEmpty() && pars[0] is HimeHttpServerToken) {
                (pars[0] as HimeHttpServerToken).httpserver.start()
            }
            return Word.NIL
        }
    }

    class HttpExchangeGetValue: Function("http-server-get-value") {
        override fun call(pars: Array<Token>): Token {
            return if (pars.size >= 2 && pars[0] is HimeHttpExchangeToken) {
                val exchange = pars[0] as HimeHttpExchangeToken
                // The key is the second argument's text form; an absent key gives NIL.
                exchange.getValue[pars[1].toString()]?.let { toWord(it) } ?: Word.NIL
            } else {
                Word.NIL
            }
        }
    }

    class HttpExchangeIp: Function("http-server-ip") {
        override fun call(pars: Array<Token>): Token {
            return if (pars.isNotEmpty() && pars[0] is HimeHttpExchangeToken) {
                val exchange = pars[0] as HimeHttpExchangeToken
                toWord(exchange.exchange.remoteAddress.address.toString())
            } else {
                Word.NIL
            }
        }
    }

    class HttpExchangeRequestMethod: Function("http-server-request-method") {
        override fun call(pars: Array<Token>): Token {
            return if (pars.isNotEmpty() && pars[0] is HimeHttpExchangeToken) {
                val exchange = pars[0] as HimeHttpExchangeToken
                // The method text as the client sent it, e.g. "GET".
                toWord(exchange.exchange.requestMethod)
            } else {
                Word.NIL
            }
        }
    }

    class HttpExchangeReturnString: Function("http-server-return-string") {
        override fun call(pars: Array<Token>): Token {
            // Arguments are exchange, status code and body; the body is sent as the third
            // argument's text and that same token is returned.
            return if (pars.size >= 3 && pars[0] is HimeHttpExchangeToken && pars[1] is Num) {
                HttpHandlerUtils.result((pars[0] as HimeHttpExchangeToken).exchange, (pars[1] as Num).value.toInt(), pars[2].toString())
                pars[2]
            } else {
                Word.NIL
            }
        }
    }

    class HttpExchangeReturnBase64: Function("http-server-return-base64") {
        override fun call(pars: Array<Token>): Token {
            return if (pars.size >= 3 && pars[0] is HimeHttpExchangeToken && pars[1] is Num) {
                // The third argument must be standard Base64; invalid input makes the decoder
                // throw. The original Base64 token, not the decoded bytes, is returned.
                HttpHandlerUtils.result((pars[0] as HimeHttpExchangeToken).exchange, (pars[1] as Num).value.toInt(), Base64.getDecoder().decode(pars[2].toString()))
                pars[2]
            } else {
                Word.NIL
            }
        }
    }

    class HttpExchangePostValue: Function("http-server-post-value") {
        override fun call(pars: Array<Token>): Token {
            return if (pars.size >= 2 && pars[0] is HimeHttpExchangeToken) {
                val exchange = pars[0] as HimeHttpExchangeToken
                // Looks up the postValue map with the key's text; a missing key gives NIL.
                exchange.postValue[pars[1].toString()]?.let { toWord(it) } ?: Word.NIL

            } else {
                Word.NIL
            }
        }
    }
}
