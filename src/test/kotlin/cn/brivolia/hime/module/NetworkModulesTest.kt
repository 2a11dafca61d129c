/*
 * Tests the HTTP client, HTTP server and socket modules over loopback, on ports the OS hands out.
 * The HTTP test keeps one HimeContext across several runs, so the server bound to srv stays up
 * until the last run stops it. The last test calls HttpHandlerUtils directly from a plain JDK
 * HttpServer to pin down how query strings become maps.
 */
package cn.brivolia.hime.module

import cn.brivolia.hime.api.scripting.HimeContext
import cn.brivolia.hime.module.http.server.HttpHandlerUtils
import cn.brivolia.hime.run
import cn.brivolia.hime.runHime

import com.sun.net.httpserver.HttpServer

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

import java.io.File
import java.io.FileNotFoundException
import java.io.StringWriter
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.util.Base64

class NetworkModulesTest {
    /**
     * Binds port 0 so the OS picks a free port, then closes the socket and returns that port
     * number.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    @Test
    fun httpServerAnswersTheHttpClient(@TempDir dir: File) {
        val url = "http://127.0.0.1:${freePort()}"
        val download = File(dir, "page.txt").path
        val context = HimeContext(writer = StringWriter())
        assertEquals(
            "hi bob by GET from /127.0.0.1\nPOST x y!nil\n${Base64.getEncoder().encodeToString("hi b64 by GET from /127.0.0.1".toByteArray())}\n" +
                "${Base64.getEncoder().encodeToString("POST 12nil".toByteArray())}\nGET nilnil3\nhi\n$download\n",
            context.run(
                """
                (require "hime.http.server") (require "hime.http")
                (def (hello ex) (http-server-return-string ex 200
                  (concat "hi " (http-server-get-value ex "name") " by " (http-server-request-method ex) " from " (http-server-ip ex))))
                (def (form ex) (http-server-return-string ex 200
                  (concat (http-server-request-method ex) " " (http-server-post-value ex "a") (http-server-post-value ex "b") (http-server-get-value ex "c"))))
                (def (bytes ex) (http-server-return-base64 ex 200 "aGk="))
                (def srv (http-server-create ${url.substringAfterLast(':')}))
                (http-server-context-create srv "/hello" hello)
                (http-server-context-create srv "/form" form)
                (http-server-context-create srv "/bytes" bytes)
                (http-server-start srv)
                (print (http-get-string "$url/hello?name=bob"))
                (print (http-post-string "$url/form" (list "a" "x y") (list "b" "!")))
                (println (http-get-base64 "$url/hello?name=b64"))
                (println (http-post-base64 "$url/form" (list "a" 1) (list "b" 2)))
                (print (http-get-string "$url/form?c=3"))
                (print (http-get-string "$url/bytes"))
                (println (http-download "$url/hello?name=file" "$download"))
                (http-server-context-remove srv "/form")
                """
            )
        )
        assertEquals("hi file by GET from /127.0.0.1", File(download).readText())
        // /form was removed at the end of the script, so the client's GET on it throws
        // FileNotFoundException.
        assertThrows<FileNotFoundException> { context.run("(http-get-string \"$url/form\")") }
        // Stops the server left running in the shared context, with a delay of 0.
        context.run("(http-server-stop srv 0)")
    }

    @Test
    fun socketServerEchoesAClient() {
        val port = freePort()
        // The server runs socket-server on a daemon thread, so it cannot keep the JVM alive, and
        // the one-second sleep gives it time to start listening. The client shuts its writing side
        // after flushing, so the server's read of the message can end.
        assertEquals(
            "echo:ping 127.0.0.1 true\n",
            runHime(
                """
                (require "hime.socket") (require "hime.thread")
                (def (echo s) (socket-writer-string s (concat "echo:" (socket-input-string s))) (socket-writer-flush s) (socket-close s))
                (def (serve) (socket-server $port echo))
                (def server (thread serve))
                (thread-set-daemon server true)
                (thread-start server)
                (sleep 1000)
                (def c (socket "127.0.0.1:$port"))
                (socket-writer-string c "ping")
                (socket-writer-flush c)
                (socket-shutdown-writer c)
                (println (socket-input-string c) " " (socket-get-ip c) " " (> (socket-get-port c) 0))
                (socket-close c)
                """
            )
        )
    }

    @Test
    fun missingOrWrongArgumentsGiveNil() {
        // Seven calls with missing, mistyped or ill-formed arguments each print nil rather than
        // throwing.
        assertEquals(
            "nil nil nil nil nil nil nil\n",
            runHime(
                """
                (require "hime.http") (require "hime.http.server") (require "hime.socket")
                (println (http-get-string) " " (http-post-string "http://127.0.0.1:1/" (list "a" 1) "not a pair") " "
                  (http-post-base64 "http://127.0.0.1:1/" (list "a")) " " (http-server-create "port") " "
                  (http-server-get-value "ex" "a") " " (socket-get-ip 1) " " (socket-server "port" "f"))
                """
            )
        )
    }

    @Test
    fun queryParsingKeepsTheLastOfRepeatedKeysAndDropsEmptyValues() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        var values: Map<String, String> = emptyMap()
        // Stores the parsed query of each request so the test can read it after the request
        // returns.
        server.createContext("/") { exchange ->
            values = HttpHandlerUtils.getGet(exchange)
            HttpHandlerUtils.result(exchange, 200, "ok")
        }
        server.start()
        try {
            // From a=1&b&c=&a=2&d=x%20y&e=1=2 only a=2, the later of the two a values, and the
            // decoded d=x y are kept; b, c and e are dropped.
            URL("http://127.0.0.1:${server.address.port}/?a=1&b&c=&a=2&d=x%20y&e=1=2").readText()
            assertEquals(mapOf("a" to "2", "d" to "x y"), values)
            // A request with no query at all gives an empty map.
            URL("http://127.0.0.1:${server.address.port}/").readText()
            assertEquals(emptyMap<String, String>(), values)
        } finally {
            server.stop(0)
        }
    }
}
