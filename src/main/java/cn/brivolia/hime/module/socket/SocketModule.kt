/*
 * Exposes TCP sockets to Hime scripts as named functions that the module registers in init. socket
 * connects to a "host:port" address and socket-server accepts connections on a port, and both
 * produce a HimeSocketToken. The token's socket, printWriter and inputStream back every read,
 * write, flush, shutdown, close and address query. Each of those functions expects the token as
 * its first argument and returns Word.NIL when it is missing or is another token type. A typical
 * exchange writes, flushes, shuts down output so the peer sees end of stream, then reads the reply
 * to its end.
 */
package cn.brivolia.hime.module.socket

import cn.brivolia.hime.api.scripting.HimeContext
import cn.brivolia.hime.inter.Function
import cn.brivolia.hime.inter.Module
import cn.brivolia.hime.lexer.Num
import cn.brivolia.hime.lexer.Token
import cn.brivolia.hime.lexer.Word
import cn.brivolia.hime.toNum
import cn.brivolia.hime.toWord
import java.net.ServerSocket
import java.net.Socket
import java.nio.charset.StandardCharsets
import org.apache.commons.io.IOUtils

/**
 * Only the functions added in init are visible to scripts; a new nested Function class needs its
 * own addFunction call here.
 */
class SocketModule : Module("hime.socket") {
    override fun init(himeContext: HimeContext) {
        addFunction(HimeServer())
        addFunction(HimeSocket())
        addFunction(HimeSocketInputString())
        addFunction(HimeSocketPrintString())

        addFunction(HimeSocketInputClose())
        addFunction(HimeSocketPrintClose())
        addFunction(HimeSocketClose())

        addFunction(HimeShutdownOutput())
        addFunction(HimeShutdownInput())

        addFunction(HimeSocketPrintFlush())

        addFunction(HimeSocketGetIp())
        addFunction(HimeSocketGetPort())
    }

    /**
     * 获取一个 socket 的 ip
     *
     * @token
     * @param Socket Token
     * @return 本地 ip
     */
    class HimeSocketGetIp : Function("socket-get-ip") {
        /**
         * Reports the local end's address rather than the peer's, as text from hostAddress.
         */
        override fun call(pars: Array<out Token>): Token {
            if (pars.isNotEmpty() && pars[0] is HimeSocketToken) {
                val token = pars[0] as HimeSocketToken
                return token.socket.localAddress.hostAddress.toWord()
            }
            return Word.NIL
        }
    }

    /**
     * 获取一个 socket 的端口
     *
     * @token
     * @param Socket Token
     * @return 本地端口
     */
    class HimeSocketGetPort : Function("socket-get-port") {
        /**
         * Like socket-get-ip, this gives the local port; for a client socket that is usually an
         * ephemeral port, not the one dialled.
         */
        override fun call(pars: Array<out Token>): Token {
            if (pars.isNotEmpty() && pars[0] is HimeSocketToken) {
                val token = pars[0] as HimeSocketToken
                return token.socket.localPort.toNum()
            }
            return Word.NIL
        }
    }

    /**
     * 刷新 socket PrintWriter
     *
     * @token
     * @param Socket Token
     * @return nil
     */
    class HimeSocketPrintFlush : Function("socket-writer-flush") {
        /**
         * Text written with socket-writer-string is not flushed by that call, so this is how it
         * reaches the peer.
         */
        override fun call(pars: Array<out Token>): Token {
            if (pars.isNotEmpty() && pars[0] is HimeSocketToken) {
                val token = pars[0] as HimeSocketToken
                token.printWriter.flush()
            }
            return Word.NIL
        }
    }


    /**
     * 关闭 socket 写入流
     *
     * @token
     * @param Socket Token
     * @return nil
     */
    class HimeShutdownOutput : Function("socket-shutdown-writer") {
        override fun call(pars: Array<out Token>): Token {
            if (pars.isNotEmpty() && pars[0] is HimeSocketToken) {
                val token = pars[0] as HimeSocketToken
                // Half-closes the connection: the peer's read-to-end in socket-input-string can
                // finish while this side can still read.
                token.socket.shutdownOutput()
            }
            return Word.NIL
        }
    }

    /**
     * 关闭 socket 读取流
     *
     * @token
     * @param Socket Token
     * @return nil
     */
    class HimeShutdownInput : Function("socket-shutdown-input") {
        override fun call(pars: Array<out Token>): Token {
            if (pars.isNotEmpty() && pars[0] is HimeSocketToken) {
                val token = pars[0] as HimeSocketToken
                // Afterwards reads on this side see end of stream, while writing stays possible.
                token.socket.shutdownInput()
            }
            return Word.NIL
        }
    }

    /**
     * 销毁 socket PrintWriter
     *
     * @token
     * @param Socket Token
     * @return nil
     */
    class HimeSocketPrintClose : Function("socket-writer-close") {
        override fun call(pars: Array<out Token>): Token {
            if (pars.isNotEmpty() && pars[0] is HimeSocketToken) {
                val token = pars[0] as HimeSocketToken
                token.printWriter.close()
            }
            return Word.NIL
        }
    }

    /**
     * 销毁 socket InputStream
     *
     * @token
     * @param Socket Token
     * @return nil
     */
    class HimeSocketInputClose : Function("socket-input-close") {
        override fun call(pars: Array<out Token>): Token {
            if (pars.isNotEmpty() && pars[0] is HimeSocketToken) {
                val token = pars[0] as HimeSocketToken
                token.inputStream.close()
            }
            return Word.NIL
        }
    }

    /**
     * 关闭 socket 连接
     *
     * @token
     * @param Socket Token
     * @return nil
     */
    class HimeSocketClose : Function("socket-close") {
        override fun call(pars: Array<out Token>): Token {
            if (pars.isNotEmpty() && pars[0] is HimeSocketToken) {
                val token = pars[0] as HimeSocketToken
                token.socket.close()
            }
            return Word.NIL
        }
    }

    /**
     * 读取连接字符流
     *
     * @token
     * @param Socket Token
     * @return 读取到的字符串
     */
    class HimeSocketInputString : Function("socket-input-string") {
        override fun call(pars: Array<out Token>): Token {
            if (pars.isNotEmpty() && pars[0] is HimeSocketToken) {
                val token = pars[0] as HimeSocketToken
                val input = token.inputStream
                // toByteArray reads until end of stream, so this blocks until the peer shuts down
                // its output or closes the connection, not just until some data arrives.
                val bytes = IOUtils.toByteArray(input)
                return String(bytes, StandardCharsets.UTF_8).toWord()
            }
            return Word.NIL
        }
    }

    /**
     * 写入连接字符流
     *
     * @token
     * @param Socket Token
     * @return nil
     */
    class HimeSocketPrintString : Function("socket-writer-string") {
        override fun call(pars: Array<out Token>): Token {
            if (pars.size >= 2 && pars[0] is HimeSocketToken) {
                val token = pars[0] as HimeSocketToken
                val writer = token.printWriter
                // The second argument is written as its toString form; extra arguments are
                // ignored.
                writer.write(pars[1].toString())
            }
            return Word.NIL
        }
    }

    /**
     * 快速开辟一个 socket 服务
     *
     * @num
     * @lambda 形参:{@method socket}
     * @return nil
     */
    class HimeServer : Function("socket-server") {
        override fun call(pars: Array<out Token>): Token {
            if (pars.size >= 2 && pars[0] is Num) {
                // The number is truncated to an int port, so a value of 8080.0 listens on 8080.
                val port = (pars[0] as Num).value.toInt()
                ServerSocket(port).use { serverSocket ->
                    var i = 0
                    // The loop keeps accepting until the interpreter's end flag is set, so a
                    // handler can stop the server by ending analysis.
                    while (!this.analysis.isEnd()) {
                        // 这里会一直阻塞, 直到有人连接
                        val socket = serverSocket.accept()
                        val token = HimeSocketToken(socket)
                        // The handler is looked up by name on every connection and gets the shared
                        // analysis so it runs in the same interpreter state.
                        val function = this.analysis.getFunction(pars[1].toString())
                        function.analysis = this.analysis
                        // The handler runs synchronously, so the next accept happens only after it
                        // returns, and connections are served one at a time.
                        function.call(arrayOf(token))
                    }
                    // The end flag is reset here so that ending the server does not also stop the
                    // script that called it.
                    this.analysis.endToFalse()
                    serverSocket.close()
                    return Word.NIL
                }
            }
            return Word.NIL
        }
    }

    /**
     * socket 构造
     *
     * @variable
     * @return {@link HimeSocketToken}
     */
    class HimeSocket : Function("socket") {
        override fun call(pars: Array<out Token>): Token {
            if (pars[0] is Word) {
                val host = (pars[0] as Word).lexeme
                val ip = host.substring(0, host.indexOf(":"))
                val port = host.substring(host.indexOf(":") + 1)
                // The connection is opened immediately; a bad port string makes toInt throw, and
                // an unreachable host makes the Socket constructor throw.
                return HimeSocketToken(Socket(ip, port.toInt()))
            }
            return Word.NIL
        }
    }
}
