/*
 * Exposes Java 2D drawing to Hime scripts as a set of named functions. draw builds a HimeDrawToken
 * canvas. Every other function takes that token first, reads points and sizes from two-element
 * Arrays of Num, calls the matching method on the token's shared graphics, and then calls update
 * on the token. Color and rendering hints live on that one graphics object, so draw-color affects
 * every later shape until it is called again or draw-clear resets the canvas. Apart from draw,
 * each function returns NIL whether it drew something or rejected its arguments, so a script
 * cannot tell the two apart from the result. Numbers go through intValueExact, which throws
 * ArithmeticException when a value does not fit an int exactly.
 */
package cn.brivolia.hime.module.deaw

import cn.brivolia.hime.api.scripting.HimeContext
import cn.brivolia.hime.inter.Function
import cn.brivolia.hime.inter.Module
import cn.brivolia.hime.lexer.Num
import cn.brivolia.hime.lexer.Token
import cn.brivolia.hime.lexer.Word.NIL

import java.awt.RenderingHints
import java.awt.Transparency
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.util.Base64

import javax.imageio.ImageIO

class DrawModule : Module("hime.draw") {
    /**
     * Registers the sixteen functions. The name a script uses for each is the string its class
     * passes to Function, not the Kotlin class name.
     */
    override fun init(context: HimeContext) {
        addFunction(Draw())
        addFunction(Color())
        addFunction(Clear())
        addFunction(DrawLine())
        addFunction(DrawRect())
        addFunction(DrawRectRound())
        addFunction(FillRect())
        addFunction(FillRectRound())
        addFunction(DrawArc())
        addFunction(FillArc())
        addFunction(DrawOval())
        addFunction(FillOval())
        addFunction(DrawWord())
        addFunction(DrawPolygon())
        addFunction(FillPolygon())
        addFunction(DrawImg())
    }

    /**
     * Draws a Base64-encoded image scaled into a box. The arguments are the canvas, [x y] for the
     * top-left corner, [width height] for the target size, and the encoded image data.
     */
    class DrawImg : Function("draw-img") {
        override fun call(pars: Array<Token>): Token {
            // Fewer than four arguments, or a corner or size that is not an Array, returns NIL
            // without drawing.
            if (pars.size < 4
                || pars[0] !is HimeDrawToken
                || pars[1] !is cn.brivolia.hime.lexer.Array
                || pars[2] !is cn.brivolia.hime.lexer.Array
            ) {
                return NIL
            }
            val draw = pars[0] as HimeDrawToken
            val p1 = pars[1] as cn.brivolia.hime.lexer.Array
            val p2 = pars[2] as cn.brivolia.hime.lexer.Array
            // Only the first two entries of each Array are read; any extra entries are ignored.
            if (p1[0] !is Num
                || p1[1] !is Num
                || p2[0] !is Num
                || p2[1] !is Num
            ) {
                return NIL
            }
            val x = (p1[0] as Num).value.intValueExact()
            val y = (p1[1] as Num).value.intValueExact()
            val width = (p2[0] as Num).value.intValueExact()
            val height = (p2[1] as Num).value.intValueExact()

            // The fourth argument is not type-checked. Its string form is decoded, so any token
            // whose toString is not valid Base64 makes the decoder throw IllegalArgumentException.
            val buff = ByteArrayInputStream(Base64.getDecoder().decode(pars[3].toString()))

            // ImageIO picks a reader from the bytes themselves, so any format it supports works.
            // It returns null when no reader recognises the data.
            val img = ImageIO.read(buff)
            val graphics = draw.graphics
            // The image is stretched to width by height whatever its own size. For example, a
            // 32x32 image with [64 16] becomes twice as wide and half as tall. The canvas
            // component serves as the image observer.
            graphics.drawImage(img, x, y, width, height, draw.component)

            draw.update()
            return NIL
        }
    }

    /**
     * Creates a new canvas from two Num arguments. For example, (draw 400 300) returns a 400 by
     * 300 HimeDrawToken that the other functions in this module draw onto.
     */
    class Draw : Function("draw") {
        override fun call(pars: Array<Token>): Token {
            if (pars.size < 2 || pars[0] !is Num
                || pars[1] !is Num
            ) {
                return NIL
            }
            val width = (pars[0] as Num).value.intValueExact()
            val height = (pars[1] as Num).value.intValueExact()
            // Unlike every other function here, this returns a token rather than NIL, so a script
            // has to keep the result to draw anything.
            return HimeDrawToken(width, height)
        }
    }

    /**
     * Sets the current drawing color from red, green and blue components given after the canvas.
     */
    class Color : Function("draw-color") {
        override fun call(pars: Array<Token>): Token {
            if (pars.size < 4
                || pars[0] !is HimeDrawToken
                || pars[1] !is Num
                || pars[2] !is Num
                || pars[3] !is Num
            ) {
                return NIL
            }
            val draw = pars[0] as HimeDrawToken
            val graphics = draw.graphics
            val r = (pars[1] as Num).value.intValueExact()
            val g = (pars[2] as Num).value.intValueExact()
            val b = (pars[3] as Num).value.intValueExact()
            // java.awt.Color requires each component in 0..255 and throws IllegalArgumentException
            // otherwise. The color stays on the shared graphics, so it applies to every later draw
            // or fill until changed, or until a full draw-clear resets it to black.
            graphics.setColor(java.awt.Color(r, g, b))
            return NIL
        }
    }

    /**
     * Has two forms, chosen by argument count. Exactly one canvas argument rebuilds the whole
     * image, while a canvas plus [x y] and [width height] clears just that rectangle.
     */
    class Clear : Function("draw-clear") {
        override fun call(pars: Array<Token>): Token {
            if (pars.size == 1
                && pars[0] is HimeDrawToken
            ) {
                // Replace the whole canvas with a fresh translucent image
                val draw = pars[0] as HimeDrawToken
                // Sizes come from draw.frame, so the new canvas matches the frame's current width
                // and height.
                draw.image = BufferedImage(draw.frame.width, draw.frame.height, BufferedImage.TYPE_INT_RGB)
                // The old graphics is disposed before being replaced so its resources are
                // released. Any state set on it, including the draw-color color, is lost here.
                draw.graphics.dispose()
                draw.graphics = draw.image.createGraphics()
                // The temporary RGB image only supplies a graphics whose device configuration can
                // create a compatible image. That compatible image, with per-pixel alpha, then
                // replaces it as the real canvas.
                draw.image = draw.graphics.deviceConfiguration.createCompatibleImage(
                    draw.frame.width,
                    draw.frame.height, Transparency.TRANSLUCENT
                )
                draw.graphics.dispose()
                draw.graphics = draw.image.createGraphics()
                // The new graphics starts with default state, so antialiasing and a black drawing
                // color are set again. A script must call draw-color after a full clear to use
                // another color.
                draw.graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                draw.graphics.setColor(java.awt.Color.BLACK)
                draw.update()
            } else {
                // This branch also receives a single argument that is not a canvas, which then
                // fails the size check and returns NIL.
                if (pars.size < 3
                    || pars[0] !is HimeDrawToken
                    || pars[1] !is cn.brivolia.hime.lexer.Array
                    || pars[2] !is cn.brivolia.hime.lexer.Array
                ) {
                    return NIL
                }
                val draw = pars[0] as HimeDrawToken
                val p1 = pars[1] as cn.brivolia.hime.lexer.Array
                val p2 = pars[2] as cn.brivolia.hime.lexer.Array
                // The first two entries of both Arrays are checked before any conversion, so a
                // non-Num there returns NIL rather than throwing.
                if (p1[0] !is Num
                    || p1[1] !is Num
                    || p2[0] !is Num
                    || p2[1] !is Num
                ) {
                    return NIL
                }
                val x = (p1[0] as Num).value.intValueExact()
                val y = (p1[1] as Num).value.intValueExact()
                val width = (p2[0] as Num).value.intValueExact()
                val height = (p2[1] as Num).value.intValueExact()
                val graphics = draw.graphics
                // clearRect fills the area with the graphics' background color, not the current
                // drawing color. For example, [10 10] [50 20] clears the 50 by 20 region whose
                // top-left corner is at 10,10.
                graphics.clearRect(x, y, width, height)
                draw.update()
            }
            return NIL
        }
    }

    /**
     * Draws a closed polygon outline through a list of points, given as one Array of [x y] pairs.
     */
    class DrawPolygon : Function("draw-polygon") {
        override fun call(pars: Array<Token>): Token {
            if (pars.size < 2
                || pars[0] !is HimeDrawToken
                || pars[1] !is cn.brivolia.hime.lexer.Array
            ) {
                return NIL
            }
            val draw = pars[0] as HimeDrawToken
            val p1 = pars[1] as cn.brivolia.hime.lexer.Array

            val xa = ArrayList<Int>()
            val ya = ArrayList<Int>()
            // Elements are cast without checks, so any element that is not an Array, or whose
            // first two entries are not Num, throws a ClassCastException out of the call.
            for (p in p1.tokens) {
                val array: cn.brivolia.hime.lexer.Array = p as cn.brivolia.hime.lexer.Array
                xa.add((array[0] as Num).value.intValueExact())
                ya.add((array[1] as Num).value.intValueExact())
            }
            val graphics = draw.graphics
            // Both lists grow together, so the point count is just the number of pairs. For
            // example, [[0 0] [10 0] [5 8]] gives xs 0,10,5, ys 0,0,8 and three points, and
            // drawPolygon joins the last point back to the first.
            graphics.drawPolygon(xa.toIntArray(), ya.toIntArray(), Math.min(xa.size, ya.size))
            draw.update()
            return NIL
        }
    }

    /**
     * Takes the same point format, with the same unchecked casts, as draw-polygon, but fills the
     * interior with the current color instead of outlining it.
     */
    class FillPolygon : Function("fill-polygon") {
        override fun call(pars: Array<Token>): Token {
            if (pars.size < 2
                || pars[0] !is HimeDrawToken
                || pars[1] !is cn.brivolia.hime.lexer.Array
            ) {
                return NIL
            }
            val draw = pars[0] as HimeDrawToken
            val p1 = pars[1] as cn.brivolia.hime.lexer.Array

            val xa = ArrayList<Int>()
            val ya = ArrayList<Int>()
            for (p in p1.tokens) {
                val array: cn.brivolia.hime.lexer.Array = p as cn.brivolia.hime.lexer.Array
                xa.add((array[0] as Num).value.intValueExact())
                ya.add((array[1] as Num).value.intValueExact())
            }
            val graphics = draw.graphics
            // With a point list such as [[0 0] [10 0] [5 8]], this fills the triangle those three
            // points enclose.
            graphics.fillPolygon(xa.toIntArray(), ya.toIntArray(), Math.min(xa.size, ya.size))
            draw.update()
            return NIL
        }
    }

    /**
     * Draws a straight line between two points, each given as an [x y] Array.
     */
    class DrawLine : Function("draw-line") {
        override fun call(pars: Array<Token>): Token {
            if (pars.size < 3
                || pars[0] !is HimeDrawToken
                || pars[1] !is cn.brivolia.hime.lexer.Array
                || pars[2] !is cn.brivolia.hime.lexer.Array
            ) {
                return NIL
            }
            val draw = pars[0] as HimeDrawToken
            val p1 = pars[1] as cn.brivolia.hime.lexer.Array
            val p2 = pars[2] as cn.brivolia.hime.lexer.Array
            if (p1[0] !is Num
                || p1[1] !is Num
                || p2[0] !is Num
                || p2[1] !is Num
            ) {
                return NIL
            }
            val x1 = (p1[0] as Num).value.intValueExact()
            val y1 = (p1[1] as Num).value.intValueExact()
            val x2 = (p2[0] as Num).value.intValueExact()
            val y2 = (p2[1] as Num).value.intValueExact()
            val graphics = draw.graphics
            // The first Array is the start and the second the end; swapping them draws the same
            // line.
            graphics.drawLine(x1, y1, x2, y2)
            draw.update()
            return NIL
        }
    }

    /**
     * Draws text at a point. The arguments are the canvas, [x y], and then any token whose string
     * form becomes the text.
     */
    class DrawWord : Function("draw-word") {
        override fun call(pars: Array<Token>): Token {
            // Only the first two arguments are type-checked; the third may be any token.
            if (pars.size < 3
                || pars[0] !is HimeDrawToken
                || pars[1] !is cn.brivolia.hime.lexer.Array
            ) {
                return NIL
            }
            val draw = pars[0] as HimeDrawToken
            val p1 = pars[1] as cn.brivolia.hime.lexer.Array
            if (p1[0] !is Num
                || p1[1] !is Num
            ) {
                return NIL
            }
            val x = (p1[0] as Num).value.intValueExact()
            val y = (p1[1] as Num).value.intValueExact()
            val text = pars[2].toString()
            val graphics = draw.graphics
            // The y coordinate is the text baseline, not its top, so text drawn at [10 0] sits
            // mostly above the canvas edge. The font is whatever the graphics currently holds.
            graphics.drawString(text, x, y)
            draw.update()
            return NIL
        }
    }

    /**
     * Outlines a rectangle given by its top-left [x y] and its [width height].
     */
    class DrawRect : Function("draw-rect") {
        override fun call(pars: Array<Token>): Token {
            if (pars.size < 3
                || pars[0] !is HimeDrawToken
                || pars[1] !is cn.brivolia.hime.lexer.Array
                || pars[2] !is cn.brivolia.hime.lexer.Array
            ) {
                return NIL
            }
            val draw = pars[0] as HimeDrawToken
            val p1 = pars[1] as cn.brivolia.hime.lexer.Array
            val p2 = pars[2] as cn.brivolia.hime.lexer.Array
            if (p1[0] !is Num
                || p1[1] !is Num
                || p2[0] !is Num
                || p2[1] !is Num
            ) {
                return NIL
            }
            val x = (p1[0] as Num).value.intValueExact()
            val y = (p1[1] as Num).value.intValueExact()
            val width = (p2[0] as Num).value.intValueExact()
            val height = (p2[1] as Num).value.intValueExact()
            val graphics = draw.graphics
            // drawRect's outline covers width + 1 by height + 1 pixels. For example, [0 0] [10 10]
            // touches columns 0 through 10.
            graphics.drawRect(x, y, width, height)
            draw.update()
            return NIL
        }
    }

    /**
     * Fills a rectangle given by its top-left [x y] and its [width height] with the current color.
     */
    class FillRect : Function("fill-rect") {
        override fun call(pars: Array<Token>): Token {
            if (pars.size < 3
                || pars[0] !is HimeDrawToken
                || pars[1] !is cn.brivolia.hime.lexer.Array
                || pars[2] !is cn.brivolia.hime.lexer.Array
            ) {
                return NIL
            }
            val draw = pars[0] as HimeDrawToken
            val p1 = pars[1] as cn.brivolia.hime.lexer.Array
            val p2 = pars[2] as cn.brivolia.hime.lexer.Array
            if (p1[0] !is Num
                || p1[1] !is Num
                || p2[0] !is Num
                || p2[1] !is Num
            ) {
                return NIL
            }
            val x = (p1[0] as Num).value.intValueExact()
            val y = (p1[1] as Num).value.intValueExact()
            val width = (p2[0] as Num).value.intValueExact()
            val height = (p2[1] as Num).value.intValueExact()
            val graphics = draw.graphics
            // Unlike drawRect, fillRect covers exactly width by height pixels, so [0 0] [10 10]
            // fills columns 0 through 9.
            graphics.fillRect(x, y, width, height)
            draw.update()
            return NIL
        }
    }

    /**
     * Outlines a rounded rectangle. The third Array gives the horizontal and vertical diameters of
     * the corner arcs.
     */
    class DrawRectRound : Function("draw-rect-round") {
        override fun call(pars: Array<Token>): Token {
            if (pars.size < 4
                || pars[0] !is HimeDrawToken
                || pars[1] !is cn.brivolia.hime.lexer.Array
                || pars[2] !is cn.brivolia.hime.lexer.Array
                || pars[3] !is cn.brivolia.hime.lexer.Array
            ) {
                return NIL
            }
            val draw = pars[0] as HimeDrawToken
            val p1 = pars[1] as cn.brivolia.hime.lexer.Array
            val p2 = pars[2] as cn.brivolia.hime.lexer.Array
            val p3 = pars[3] as cn.brivolia.hime.lexer.Array
            if (p1[0] !is Num
                || p1[1] !is Num
                || p2[0] !is Num
                || p2[1] !is Num
                || p3[0] !is Num
                || p3[1] !is Num
            ) {
                return NIL
            }
            val x = (p1[0] as Num).value.intValueExact()
            val y = (p1[1] as Num).value.intValueExact()
            val width = (p2[0] as Num).value.intValueExact()
            val height = (p2[1] as Num).value.intValueExact()
            val arcWidth = (p3[0] as Num).value.intValueExact()
            val arcHeight = (p3[1] as Num).value.intValueExact()
            val graphics = draw.graphics
            // Larger arc sizes round the corners more. An arc of [0 0] gives square corners, and
            // an arc equal to the rectangle's width and height gives an oval.
            graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight)
            draw.update()
            return NIL
        }
    }

    /**
     * Fills a rounded rectangle, taking the same three Arrays as draw-rect-round.
     */
    class FillRectRound : Function("fill-rect-round") {
        override fun call(pars: Array<Token>): Token {
            if (pars.size < 4
                || pars[0] !is HimeDrawToken
                || pars[1] !is cn.brivolia.hime.lexer.Array
                || pars[2] !is cn.brivolia.hime.lexer.Array
                || pars[3] !is cn.brivolia.hime.lexer.Array
            ) {
                return NIL
            }
            val draw = pars[0] as HimeDrawToken
            val p1 = pars[1] as cn.brivolia.hime.lexer.Array
            val p2 = pars[2] as cn.brivolia.hime.lexer.Array
            val p3 = pars[3] as cn.brivolia.hime.lexer.Array
            if (p1[0] !is Num
                || p1[1] !is Num
                || p2[0] !is Num
                || p2[1] !is Num
                || p3[0] !is Num
                || p3[1] !is Num
            ) {
                return NIL
            }
            val x = (p1[0] as Num).value.intValueExact()
            val y = (p1[1] as Num).value.intValueExact()
            val width = (p2[0] as Num).value.intValueExact()
            val height = (p2[1] as Num).value.intValueExact()
            val arcWidth = (p3[0] as Num).value.intValueExact()
            val arcHeight = (p3[1] as Num).value.intValueExact()
            val graphics = draw.graphics
            graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight)
            draw.update()
            return NIL
        }
    }

    /**
     * Outlines an arc of the oval bounded by [x y] and [width height]. The third Array holds the
     * start angle and the arc angle, both in degrees.
     */
    class DrawArc : Function("draw-arc") {
        override fun call(pars: Array<Token>): Token {
            if (pars.size < 4
                || pars[0] !is HimeDrawToken
                || pars[1] !is cn.brivolia.hime.lexer.Array
                || pars[2] !is cn.brivolia.hime.lexer.Array
                || pars[3] !is cn.brivolia.hime.lexer.Array
            ) {
                return NIL
            }
            val draw = pars[0] as HimeDrawToken
            val p1 = pars[1] as cn.brivolia.hime.lexer.Array
            val p2 = pars[2] as cn.brivolia.hime.lexer.Array
            val p3 = pars[3] as cn.brivolia.hime.lexer.Array
            if (p1[0] !is Num
                || p1[1] !is Num
                || p2[0] !is Num
                || p2[1] !is Num
                || p3[0] !is Num
                || p3[1] !is Num
            ) {
                return NIL
            }
            val x = (p1[0] as Num).value.intValueExact()
            val y = (p1[1] as Num).value.intValueExact()
            val width = (p2[0] as Num).value.intValueExact()
            val height = (p2[1] as Num).value.intValueExact()
            val startAngle = (p3[0] as Num).value.intValueExact()
            val arcAngle = (p3[1] as Num).value.intValueExact()
            val graphics = draw.graphics
            // Angles start at the 3 o'clock position and positive values run counter-clockwise. So
            // start 0 with arc 90 draws the upper-right quarter, and arc -90 draws the lower-right
            // one.
            graphics.drawArc(x, y, width, height, startAngle, arcAngle)
            draw.update()
            return NIL
        }
    }

    /**
     * Fills the pie-shaped sector between the arc and the center of its bounding box, using the
     * same angle rules as draw-arc.
     */
    class FillArc : Function("fill-arc") {
        override fun call(pars: Array<Token>): Token {
            if (pars.size < 4
                || pars[0] !is HimeDrawToken
                || pars[1] !is cn.brivolia.hime.lexer.Array
                || pars[2] !is cn.brivolia.hime.lexer.Array
                || pars[3] !is cn.brivolia.hime.lexer.Array
            ) {
                return NIL
            }
            val draw = pars[0] as HimeDrawToken
            val p1 = pars[1] as cn.brivolia.hime.lexer.Array
            val p2 = pars[2] as cn.brivolia.hime.lexer.Array
            val p3 = pars[3] as cn.brivolia.hime.lexer.Array
            if (p1[0] !is Num
                || p1[1] !is Num
                || p2[0] !is Num
                || p2[1] !is Num
                || p3[0] !is Num
                || p3[1] !is Num
            ) {
                return NIL
            }
            val x = (p1[0] as Num).value.intValueExact()
            val y = (p1[1] as Num).value.intValueExact()
            val width = (p2[0] as Num).value.intValueExact()
            val height = (p2[1] as Num).value.intValueExact()
            val startAngle = (p3[0] as Num).value.intValueExact()
            val arcAngle = (p3[1] as Num).value.intValueExact()
            val graphics = draw.graphics
            graphics.fillArc(x, y, width, height, startAngle, arcAngle)
            draw.update()
            return NIL
        }
    }

    /**
     * Outlines the oval that fits inside the box at [x y] sized [width height]; equal width and
     * height give a circle.
     */
    class DrawOval : Function("draw-oval") {
        override fun call(pars: Array<Token>): Token {
            if (pars.size < 3
                || pars[0] !is HimeDrawToken
                || pars[1] !is cn.brivolia.hime.lexer.Array
                || pars[2] !is cn.brivolia.hime.lexer.Array
            ) {
                return NIL
            }
            val draw = pars[0] as HimeDrawToken
            val p1 = pars[1] as cn.brivolia.hime.lexer.Array
            val p2 = pars[2] as cn.brivolia.hime.lexer.Array
            if (p1[0] !is Num
                || p1[1] !is Num
                || p2[0] !is Num
                || p2[1] !is Num
            ) {
                return NIL
            }
            val x = (p1[0] as Num).value.intValueExact()
            val y = (p1[1] as Num).value.intValueExact()
            val width = (p2[0] as Num).value.intValueExact()
            val height = (p2[1] as Num).value.intValueExact()
            val graphics = draw.graphics
            graphics.drawOval(x, y, width, height)
            draw.update()
            return NIL
        }
    }

    /**
     * Fills the oval bounded by [x y] and [width height] with the current color.
     */
    class FillOval : Function("fill-oval") {
        override fun call(pars: Array<Token>): Token {
            if (pars.size < 3
                || pars[0] !is HimeDrawToken
                || pars[1] !is cn.brivolia.hime.lexer.Array
                || pars[2] !is cn.brivolia.hime.lexer.Array
            ) {
                return NIL
            }
            val draw = pars[0] as HimeDrawToken
            val p1 = pars[1] as cn.brivolia.hime.lexer.Array
            val p2 = pars[2] as cn.brivolia.hime.lexer.Array
            if (p1[0] !is Num
                || p1[1] !is Num
                || p2[0] !is Num
                || p2[1] !is Num
            ) {
                return NIL
            }
            val x = (p1[0] as Num).value.intValueExact()
            val y = (p1[1] as Num).value.intValueExact()
            val width = (p2[0] as Num).value.intValueExact()
            val height = (p2[1] as Num).value.intValueExact()
            val graphics = draw.graphics
            // For example, [0 0] [20 20] fills a circle of diameter 20 whose bounding box starts
            // at the origin.
            graphics.fillOval(x, y, width, height)
            draw.update()
            return NIL
        }
    }
}
