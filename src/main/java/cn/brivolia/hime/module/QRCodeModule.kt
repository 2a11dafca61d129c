/*
 * Generates and reads QR codes for scripts under the module "hime.qrcode", passing images in and
 * out as Base64 strings. Both encoders use the same steps. ZXing builds a square bit matrix of the
 * requested pixel size with the highest error correction level, UTF-8 content and a one-module
 * margin. That matrix is drawn into a BufferedImage and written out as PNG. The logo variant
 * paints a picture over the centre of the image before the PNG is written. The decoder goes the
 * other way: it turns Base64 back into an image and lets ZXing read the text from it.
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
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.MultiFormatWriter
import com.google.zxing.client.j2se.BufferedImageLuminanceSource
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.awt.BasicStroke
import java.awt.Shape
import java.awt.geom.RoundRectangle2D
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.util.Base64
import javax.imageio.ImageIO

class QRCodeModule : Module("hime.qrcode") {
    override fun init(context: HimeContext) {
        addFunction(QRCodeEncodeLogo())
        addFunction(QRCodeEncode())
        addFunction(QRCodeDecode())
    }

    class QRCodeDecode : Function("qrcode-decode") {
        /**
         * 参数：
         * BASE64编码的二维码图片
         */
        override fun call(pars: Array<Token>): Token {
            // Only the first argument is read; it must be Base64 of an image format ImageIO can
            // read.
            if (pars.isEmpty()) {
                return Word.NIL
            }

            // With no format hint the reader tries every barcode format it supports, not only QR
            // codes.
            val m = MultiFormatReader()
            // ImageIO.read returns null for data it cannot read, and an image with no readable
            // code makes decode throw; neither case is caught here.
            val image = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(pars[0].toString())))
            val binaryBitmap = BinaryBitmap(HybridBinarizer(BufferedImageLuminanceSource(image)))
            val hints: MutableMap<DecodeHintType, Any?> = HashMap()
            // Text in the code is read as UTF-8, the same charset both encoders write with.
            hints[DecodeHintType.CHARACTER_SET] = StandardCharsets.UTF_8.displayName()
            val result = m.decode(binaryBitmap, hints)
            val text = result.text
            return text.toWord()
        }
    }

    class QRCodeEncodeLogo : Function("qrcode-encode-logo") {
        /**
         * 参数：
         * 二维码的大小
         * 二维码中LOGO的大小
         * LOGO图片的BASE64编码
         * 二维码的内容
         * 返回：
         * 生成好的二维码图片的BASE64编码
         */
        override fun call(pars: Array<Token>): Token {
            // Only the size at index 0 is type-checked; index 1 is cast straight to Num as the
            // logo size, index 2 holds the Base64 logo and index 3 the content.
            if (pars.size < 4 || pars[0] !is Num) {
                return Word.NIL
            }

            val qrcodeSize = (pars[0] as Num).value.toInt()
            val logoSize = (pars[1] as Num).value.toInt()
            val content = pars[3].toString()

            val hints: MutableMap<EncodeHintType, Any?> = HashMap()
            // Level H keeps a code readable with about 30% of it damaged, which leaves room for a
            // logo covering the centre.
            hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.H
            hints[EncodeHintType.CHARACTER_SET] = StandardCharsets.UTF_8.displayName()
            hints[EncodeHintType.MARGIN] = 1

            val m = MultiFormatWriter()
            // The size serves as both width and height in pixels.
            val bitMatrix = m.encode(
                content, BarcodeFormat.QR_CODE, qrcodeSize, qrcodeSize, hints
            )
            val img = MatrixToImageWriter.toBufferedImage(bitMatrix)
            val logo = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(pars[2].toString())))
            val graphics = img.createGraphics()
            // Centres the logo: a 300 pixel code with a 60 pixel logo gives x = y = 120, so the
            // logo covers pixels 120 to 180 on each axis.
            val x = (qrcodeSize - logoSize) / 2
            val y = (qrcodeSize - logoSize) / 2
            // The logo is scaled to logoSize by logoSize, whatever its own dimensions.
            graphics.drawImage(logo, x, y, logoSize, logoSize, null)// 绘制
            val shape: Shape = RoundRectangle2D.Float(
                x.toFloat(), y.toFloat(), logoSize.toFloat(), logoSize.toFloat(), 6f, 6f
            )
            // A 3 pixel stroke draws a rounded rectangle with 6 pixel corner arcs along the logo's
            // edge.
            graphics.stroke = BasicStroke(3f)
            graphics.draw(shape)
            graphics.dispose()
            val out = ByteArrayOutputStream()
            ImageIO.write(img, "png", out)
            return Base64.getEncoder().encodeToString(out.toByteArray()).toWord()
        }
    }

    class QRCodeEncode : Function("qrcode-encode") {
        /**
         * 参数：
         * 二维码的大小
         * 二维码的内容
         * 返回：
         * 生成好的二维码图片的BASE64编码
         */
        override fun call(pars: Array<Token>): Token {
            // The size at index 0 must be a Num; the content at index 1 is used as its string
            // form, whatever its token type.
            if (pars.size < 2 || pars[0] !is Num) {
                return Word.NIL
            }

            val qrcodeSize = (pars[0] as Num).value.toInt()
            val content = pars[1].toString()

            val hints: MutableMap<EncodeHintType, Any?> = HashMap()
            hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.H
            hints[EncodeHintType.CHARACTER_SET] = StandardCharsets.UTF_8.displayName()
            hints[EncodeHintType.MARGIN] = 1

            val m = MultiFormatWriter()
            val bitMatrix = m.encode(
                content, BarcodeFormat.QR_CODE, qrcodeSize, qrcodeSize, hints
            )
            val img = MatrixToImageWriter.toBufferedImage(bitMatrix)
            val out = ByteArrayOutputStream()
            ImageIO.write(img, "png", out)
            return Base64.getEncoder().encodeToString(out.toByteArray()).toWord()
        }
    }
}
