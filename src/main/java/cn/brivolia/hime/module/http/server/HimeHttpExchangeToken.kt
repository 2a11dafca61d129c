/*
 * Wraps an HttpExchange as an interpreter token and parses its query-string and body form
 * parameters once, when the token is built.
 */
package cn.brivolia.hime.module.http.server

import cn.brivolia.hime.lexer.Tag
import cn.brivolia.hime.lexer.Token
import com.sun.net.httpserver.HttpExchange

class HimeHttpExchangeToken(val exchange: HttpExchange) : Token(Tag.EXCHANGE) {
    val getValue = HttpHandlerUtils.getGet(exchange)
    val postValue = HttpHandlerUtils.getPost(exchange)

    override fun toString(): String {
        return "http-exchange"
    }

}
