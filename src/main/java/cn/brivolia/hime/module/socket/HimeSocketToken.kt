/*
 * Wraps a connected Socket as a script token and opens its input stream and an output writer once,
 * at construction.
 */
package cn.brivolia.hime.module.socket

import cn.brivolia.hime.lexer.Tag
import cn.brivolia.hime.lexer.Token
import java.io.InputStream
import java.io.PrintWriter
import java.net.Socket
import java.util.Objects

class HimeSocketToken(val socket: Socket) : Token(Tag.SOCKET) {
    val inputStream: InputStream = socket.getInputStream()
    /**
     * The PrintWriter has no auto-flush, so written text stays buffered until flush is called.
     */
    val printWriter : PrintWriter = PrintWriter(socket.getOutputStream())

    override fun toString(): String {
        return "socket"
    }

    /**
     * Tokens are equal only when their sockets are equal, and hashCode hashes that same socket to
     * stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val that = other as HimeSocketToken
        return socket == that.socket
    }

    override fun hashCode(): Int {
        return Objects.hash(socket)
    }
}
