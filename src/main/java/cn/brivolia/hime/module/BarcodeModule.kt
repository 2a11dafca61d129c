/*
 * Registers barcode-encode and barcode-decode in the hime.barcode module, using ZXing. Encoding
 * takes a width, a height and a digit string, checks the string's UPC/EAN check digit, renders it
 * as an EAN-13 image and returns the PNG as Base64 text. Decoding takes Base64 image text, reads
 * it with ZXing's multi-format reader and returns the decoded text.
 */
package cn.brivolia.hime.module

import cn.brivolia.hime.api.scripting.HimeContext
import cn.brivolia.hime.inter.Function
import cn.brivolia.hime.inter.Module
import cn.brivolia.hime.lexer.Num
import cn.brivolia.hime.lexer.Token
import cn.brivolia.hime.lexer.Word
import cn.brivolia.hime.toWord

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.MultiFormatWriter
import com.google.zxing.client.j2se.BufferedImageLuminanceSource
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.common.HybridBinarizer

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Base64

import javax.imageio.ImageIO

class BarcodeModule : Module("hime.barcode") {
    override fun init(context: HimeContext) {
        addFunction(BarcodeCodeEncode())
        addFunction(BarcodeCodeDecode())
    }

    class BarcodeCodeEncode : Function("barcode-encode") {
        override fun call(pars: Array<Token?>): Token {
            // Width and height must be Num tokens and a third argument must be present, else NIL
            // is returned; the sizes are converted with toInt().
            return if (pars.size < 3 || pars[0] !is Num || pars[1] !is Num) {
                Word.NIL
            } else {
                val width = (pars[0] as Num).value.toInt()
                val height = (pars[1] as Num).value.toInt()
                // A string that fails the checksum yields NIL before reaching the writer; passing
                // the check does not fix the digit count, which is left to the EAN-13 writer.
                if (!checkStandardUPCEANChecksum(pars[2].toString()))  {
                    Word.NIL
                } else {
                    val bitMatrix = MultiFormatWriter()
                        .encode(pars[2].toString(), BarcodeFormat.EAN_13, width, height, null)
                    val image = MatrixToImageWriter.toBufferedImage(bitMatrix)
                    val byteArrayOutputStream = ByteArrayOutputStream()
                    ImageIO.write(image, "png", byteArrayOutputStream)
                    val imageBase64 = Base64.getEncoder().encodeToString(byteArrayOutputStream.toByteArray())
                    toWord(imageBase64)
                }
            }
        }

        /**
         * Standard UPC/EAN check: digits at odd distance from the end are summed and tripled,
         * digits at even distance (including the check digit itself) are added, and the total must
         * be a multiple of 10. Example "4006381333931": the first loop sums 3+3+3+8+6+0=23,
         * tripled to 69; the second adds 1+9+3+1+3+0+4=21; 90 % 10 == 0, so it passes.
         */
        private fun checkStandardUPCEANChecksum(s: CharSequence): Boolean {
            val length = s.length
            // An empty string fails, and any non-digit character fails as soon as either loop
            // reaches it.
            if (length == 0) return false

            var sum = 0
            var i = length - 2
            while (i >= 0) {
                val digit = s[i].code - '0'.code
                if (digit < 0 || digit > 9) {
                    return false
                }
                sum += digit
                i -= 2
            }

            sum *= 3

            i = length - 1
            while (i >= 0) {
                val digit = s[i].code - '0'.code
                if (digit < 0 || digit > 9) {
                    return false
                }
                sum += digit
                i -= 2
            }

            return sum % 10 == 0
        }
    }

    class BarcodeCodeDecode : Function("barcode-decode") {
        override fun call(pars: Array<Token?>): Token {
            return if (pars.size < 1) {
                Word.NIL
            } else {
                // The image goes from Base64 text to bytes, to an image, to a binarized bitmap,
                // and ZXing then tries its supported formats; decode throws NotFoundException when
                // no code is found.
                val image = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(pars[0].toString())))
                val binaryBitmap =
                    BinaryBitmap(HybridBinarizer(BufferedImageLuminanceSource(image)))
                val result = MultiFormatReader().decode(binaryBitmap, null)
                toWord(result.text)
            }
        }
    }
}
