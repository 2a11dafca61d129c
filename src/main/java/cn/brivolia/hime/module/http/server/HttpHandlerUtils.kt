/*
 * Sends responses with an exact length and a closed body stream, and decodes URL-encoded key=value
 * pairs from a request's query string or body into a map.
 */
package cn.brivolia.hime.module.http.server

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import org.apache.commons.io.IOUtils

object HttpHandlerUtils {
    /*
     * 返回结果
     */
    fun result(exchange: HttpExchange, rCode: Int, response: ByteArray) {
        exchange.sendResponseHeaders(rCode, response.size.toLong())
        exchange.responseBody.use {
            it.write(response)
        }
    }

    /*
     * 返回结果
     */
    fun result(exchange: HttpExchange, rCode: Int, response: String) {
        result(exchange, rCode, response.toByteArray(StandardCharsets.UTF_8))
    }

    /*
     * get请求
     */
    fun getGet(exchange: HttpExchange): Map<String, String> {
        return formData2Dic(exchange.requestURI.query)
    }

    /*
     * post请求
     */
    fun getPost(exchange: HttpExchange): Map<String, String> {
        // The body stream is read to its end, so repeated calls see it already consumed.
        return formData2Dic(IOUtils.toString(exchange.requestBody, StandardCharsets.UTF_8))
    }

    /*
     * 解析参数
     */
    private fun formData2Dic(formData: String?): Map<String, String> {
        val result = HashMap<String, String>()
        if (formData != null) {
            // Whitespace-only input, like null input, yields an empty map.
            if (formData.trim { it <= ' ' }.isEmpty()) {
                return result
            }
            val items = formData.split("&").dropLastWhile { it.isEmpty() }
            items.forEach {
                val keyAndVal = it.split("=").dropLastWhile { it.isEmpty() }
                // Only exact pairs survive: in "a=1&b=&c=2=3", "b=" loses its empty value and has
                // size 1, "c=2=3" splits into three parts, and only a=1 is kept.
                if (keyAndVal.size == 2) {
                    val key = URLDecoder.decode(keyAndVal[0], StandardCharsets.UTF_8)
                    val value = URLDecoder.decode(keyAndVal[1], StandardCharsets.UTF_8)
                    // A repeated key keeps its last value.
                    result[key] = value
                }
            }
            return result
        } else {
            return result
        }
    }

}
