/*
 * Token holding a JDK HttpServer, tagged HTTPSERVER for the interpreter.
 */
package cn.brivolia.hime.module.http.server

import cn.brivolia.hime.lexer.Tag
import cn.brivolia.hime.lexer.Token
import com.sun.net.httpserver.HttpServer

class HimeHttpServerToken(val httpserver: HttpServer) : Token(Tag.HTTPSERVER)
