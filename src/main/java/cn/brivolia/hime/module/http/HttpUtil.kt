/*
 * Blocking HTTP helpers built on java.net URL connections, one per script function. get and post
 * read the response as UTF-8 lines. getBase64 and postBase64 return the raw bytes in Base64. Both
 * post methods send their map as a URL-encoded form body, which is written and closed before the
 * response is read.
 */
package cn.brivolia.hime.module.http

import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Base64

object HttpUtil {
    fun download(url: String, path: String) {
        val conn = URL(url).openConnection()
        val inStream = conn.getInputStream()
        // FileOutputStream creates the file at path or truncates it if it already exists.
        val fs = FileOutputStream(path)
        val buffer = ByteArray(1024)
        var read: Int
        // Copies in chunks of up to 1024 bytes. Each write passes only the count that was actually
        // read, so a short last chunk adds no stray bytes.
        while ((inStream.read(buffer).also { read = it }) != -1) {
            fs.write(buffer, 0, read)
        }
        fs.close()
        inStream.close()
    }

    fun get(url: String): String {
        val urlConnection = URL(url).openConnection()
        val br = BufferedReader(InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8))
        val builder = StringBuilder()
        var s: String? = null
        // readLine strips line terminators, and "\n" is then appended after every line. A body of
        // "a\r\nb" becomes "a\nb\n", and an empty body gives "".
        while (br.readLine().also { s = it } != null) {
            builder.append(s).append("\n")
        }
        br.close()
        return builder.toString()
    }

    fun post(url: String, parameterMap: Map<String, String>): String {
        val httpURLConnection = URL(url).openConnection() as HttpURLConnection
        httpURLConnection.doInput = true
        httpURLConnection.doOutput = true
        httpURLConnection.requestMethod = "POST"
        httpURLConnection.setRequestProperty("charset", "utf-8")
        val pw = PrintWriter(BufferedOutputStream(httpURLConnection.outputStream))
        val parameter = StringBuilder()
        // Each pair is written as "&" + key + "=" + value, with both parts UTF-8 form-encoded.
        // {k="a b"} gives "&k=a+b", and an empty map sends an empty body.
        for ((key, value) in parameterMap) {
            parameter
                .append("&")
                .append(URLEncoder.encode(key, StandardCharsets.UTF_8))
                .append("=")
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8))
        }
        pw.write(parameter.toString())
        pw.flush()
        // The body must be fully written and closed before inputStream is opened, because that
        // call completes the request and reads the response.
        pw.close()
        val br = BufferedReader(InputStreamReader(httpURLConnection.inputStream, StandardCharsets.UTF_8))
        val builder = StringBuilder()
        var s: String? = null
        while (br.readLine().also { s = it } != null) {
            builder.append(s).append("\n")
        }
        br.close()
        return builder.toString()
    }

    fun getBase64(url: String): String {
        val urlConnection = URL(url).openConnection()
        val input = urlConnection.getInputStream()
        // Reads the whole response into memory at once before encoding it.
        val value = input.readAllBytes()
        input.close()
        // The standard encoder pads with "=" and adds no line breaks, so the bytes "hi" become
        // "aGk=".
        return Base64.getEncoder().encodeToString(value)
    }

    fun postBase64(url: String, parameterMap: Map<String, String>): String {
        val httpURLConnection = URL(url).openConnection() as HttpURLConnection
        httpURLConnection.doInput = true
        httpURLConnection.doOutput = true
        httpURLConnection.requestMethod = "POST"
        httpURLConnection.setRequestProperty("charset", "utf-8")
        val pw = PrintWriter(BufferedOutputStream(httpURLConnection.outputStream))
        val parameter = StringBuilder()
        // The body is built exactly as in post. Only the handling of the response differs.
        for ((key, value) in parameterMap) {
            parameter
                .append("&")
                .append(URLEncoder.encode(key, StandardCharsets.UTF_8))
                .append("=")
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8))
        }
        pw.write(parameter.toString())
        pw.flush()
        pw.close()
        val input = httpURLConnection.inputStream
        val value = input.readAllBytes()
        input.close()
        return Base64.getEncoder().encodeToString(value)
    }
}
