/*
 * Runs short scripts that require one or more hime.* modules and compares what they print with a
 * fixed string, mostly in process through runHime. Exit is tested in a child JVM through runStart,
 * since it ends the whole process. Other tests check that calls with wrong types or counts give
 * nil. The barcode test builds a PNG in Kotlin and passes it into the script as Base64 text.
 */
package cn.brivolia.hime.module

import cn.brivolia.hime.runHime
import cn.brivolia.hime.runStart

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64

import javax.imageio.ImageIO

class ModulesTest {

    @Test
    fun string() {
        // string-replace treats "l+" as a pattern, so the two l's become one L, and string-split
        // keeps the trailing empty piece, giving [a, b, ].
        assertEquals(
            "heLo|el|[a, b, ]|[a, b]|3-x|2|3\n",
            runHime(
                "(require \"hime.string\") (println (string-replace \"hello\" \"l+\" \"L\") \"|\" (string-substring \"hello\" 1 3) \"|\" " +
                    "(string-split \"a,b,\" \",\") \"|\" (string->list \"ab\") \"|\" (string-format \"%d-%s\" 3 \"x\") \"|\" " +
                    "(string-index \"hello\" \"l\") \"|\" (string-last-index \"hello\" \"l\"))"
            )
        )
    }

    @Test
    fun list() {
        // map and filter take both a defined function and a lambda, while sort and reverse leave l
        // in its first order, which is printed last.
        assertEquals(
            "[1, 4, 9] [2, 3, 4] [2, 3] [1] [1, 2.5, 3] [2.5, 1, 3] [3, 1, 2.5]\n",
            runHime(
                """
                (require "hime.list")
                (def (square x) (* x x))
                (def (big x) (> x 1))
                (def l (list 3 1 2.5))
                (println (map square (list 1 2 3)) " " (map (lambda (x) (+ x 1)) (list 1 2 3)) " "
                  (filter big (list 1 2 3)) " " (filter (lambda (x) (< x 2)) (list 1 2 3)) " "
                  (sort l) " " (reverse l) " " l)
                """
            )
        )
    }

    @Test
    fun type() {
        // (is-num 1 2) is true and (is-num 1 "a") is false, so is-num checks all of its arguments.
        assertEquals(
            "true true true true false false\n",
            runHime(
                "(require \"hime.type\") (println (is-string \"a\") \" \" (is-num 1 2) \" \" (is-real 1.5) \" \" " +
                    "(is-list (list 1)) \" \" (is-num 1 \"a\") \" \" (is-string 1))"
            )
        )
    }

    @Test
    fun time() {
        // (time) is only checked against a fixed lower bound, since its value changes on each run.
        assertEquals(
            "2024/03/05 10:20 true\n",
            runHime(
                "(require \"hime.time\") (println (time-format \"yyyy/MM/dd HH:mm\" (time-parse \"yyyy-MM-dd HH:mm\" \"2024-03-05 10:20\")) " +
                    "\" \" (> (time) 1700000000000))"
            )
        )
    }

    @Test
    fun exitEndsTheProgramWithItsCode(@TempDir dir: File) {
        File(dir, "exit.hime").writeText("(require \"hime.system\")\n(exit 3)\n(println \"not reached\")\n")
        // Exit code 3 together with empty output shows that the println after exit never runs.
        assertEquals(3 to "", runStart(dir, "exit.hime"))
    }

    @Test
    fun base64AesAndRsaRoundTrips() {
        // The AES key is 16 characters, and rsa-key gives a list whose item 0 encrypts and item 1
        // decrypts.
        assertEquals(
            "aGkgdGhlcmU= hi there|secret|rsa text\n",
            runHime(
                """
                (require "hime.base64") (require "hime.aes") (require "hime.rea")
                (def k (rsa-key))
                (println (base64-encoder-string "hi there") " " (base64-decoder-string "aGkgdGhlcmU=") "|"
                  (aes-decrypt "1234567890123456" (aes-encrypt "1234567890123456" "secret")) "|"
                  (rsa-decrypt (get k 1) (rsa-encrypt (get k 0) "rsa text")))
                """
            )
        )
    }

    @Test
    fun barcodeAndQrCodeDecodeWhatTheyEncode() {
        // A blank 20 by 20 image, written as PNG and put into the script as Base64, serves as the
        // QR logo.
        val logo = BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB)
        val png = ByteArrayOutputStream()
        ImageIO.write(logo, "png", png)
        assertEquals(
            "6901234567892|qr text|with logo\n",
            runHime(
                """
                (require "hime.barcode") (require "hime.qrcode")
                (println (barcode-decode (barcode-encode 300 100 "6901234567892")) "|"
                  (qrcode-decode (qrcode-encode 200 "qr text")) "|"
                  (qrcode-decode (qrcode-encode-logo 300 50 "${Base64.getEncoder().encodeToString(png.toByteArray())}" "with logo")))
                """
            )
        )
    }

    @Test
    fun propertiesAreKeptInTheirFile(@TempDir dir: File) {
        // The test makes no conf folder before the script saves under it.
        val path = File(dir, "conf/app.properties").path
        assertEquals(
            "blue|none|[colour]|[]\n",
            runHime(
                """
                (require "hime.properties")
                (properties-set (properties-load "$path") "colour" "blue")
                (def p (properties-load "$path"))
                (println (properties-get p "colour") "|" (properties-get p "size" "none") "|" (properties-keys p) "|"
                  (begin (properties-remove p "colour") (properties-keys p)))
                """
            )
        )
        // After the script ends, the file's last line still carries blue, the value that
        // properties-set stored.
        assertEquals("blue", File(path).readLines().last().substringAfter('='))
    }

    @Test
    fun threadRunsADefinedFunction() {
        // thread-join runs before counter is read, so set! has taken effect and the thread is no
        // longer alive.
        assertEquals(
            "worker 5 false true\n",
            runHime(
                """
                (require "hime.thread") (require "hime.time")
                (def counter 0)
                (def (work) (set! counter 5))
                (def t (thread "worker" work))
                (thread-start t)
                (thread-join t)
                (def start (time))
                (sleep 50)
                (println (thread-name t) " " counter " " (thread-alive t) " " (>= (- (time) start) 50))
                """
            )
        )
    }

    @Test
    fun checkedArgumentsGiveNil() {
        // Each of the nine calls has a wrong argument type or count, and each one prints nil.
        assertEquals(
            "nil nil nil nil nil nil nil nil nil\n",
            runHime(
                """
                (require "hime.string") (require "hime.list") (require "hime.time") (require "hime.base64")
                (require "hime.aes") (require "hime.qrcode") (require "hime.properties") (require "hime.thread")
                (println (string-substring "abc" "1" 2) " " (reverse 1) " " (time-format 1 2) " " (base64-encoder-string) " "
                  (aes-encrypt "k") " " (qrcode-encode "big" "x") " " (properties-get "p" "k") " " (thread-name 1) " " (string-split "a"))
                """
            )
        )
    }

    @Test
    fun barcodeRefusesABadChecksumAndSortANonNumber() {
        // This code differs from the one encoded earlier only in its last digit, so it fails the
        // check digit and encoding gives nil; sorting a number together with a string also gives
        // nil.
        assertEquals(
            "nil nil\n",
            runHime("(require \"hime.barcode\") (require \"hime.list\") (println (barcode-encode 300 100 \"6901234567891\") \" \" (sort (list 1 \"a\")))")
        )
    }
}
