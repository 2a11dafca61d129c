/*
 * Runs hime.draw scripts in a HimeContext, then reads the canvas back from the binding d and
 * checks pixels of its image, its graphics colour and its window. JUnit makes a new instance, and
 * so a new context, for each test, and close disposes the canvas frame after each one.
 */
package cn.brivolia.hime.module.deaw

import cn.brivolia.hime.api.scripting.HimeContext
import cn.brivolia.hime.run

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

import java.awt.Color
import java.io.StringWriter

import javax.swing.SwingUtilities

class DrawModuleTest {
    private val context = HimeContext(writer = StringWriter())

    private fun canvas() = context.bindings["d"] as HimeDrawToken

    @AfterEach
    fun close() {
        SwingUtilities.invokeAndWait { canvas().frame.dispose() }
    }

    @Test
    fun drawsOnAShownCanvas() {
        context.run(
            """
            (require "hime.draw") (require "hime.qrcode")
            (def d (draw 200 150))
            (draw-color d 255 0 0)
            (fill-rect d (list 10 10) (list 20 20))
            (draw-color d 0 0 255)
            (fill-oval d (list 50 10) (list 20 20))
            (draw-line d (list 0 60) (list 199 60))
            (fill-polygon d (list (list 100 10) (list 140 10) (list 120 40)))
            (draw-img d (list 150 100) (list 40 40) (qrcode-encode 40 "x"))
            (draw-clear d (list 10 10) (list 5 5))
            """
        )
        val image = canvas().image
        // Each point lies inside one shape: the rect spans 10 to 30, the oval's centre is (60,
        // 20), the line runs along y 60 after the colour turned blue, and (120, 20) is inside the
        // triangle.
        assertEquals(Color.RED.rgb, image.getRGB(25, 25))
        assertEquals(Color.BLUE.rgb, image.getRGB(60, 20))
        assertEquals(Color.BLUE.rgb, image.getRGB(100, 60))
        assertEquals(Color.BLUE.rgb, image.getRGB(120, 20))
        // A point just inside the 40 by 40 QR code placed at (150, 100) reads white.
        assertEquals(Color.WHITE.rgb, image.getRGB(151, 101))
        // 0 is a pixel that was never painted.
        assertEquals(0, image.getRGB(100, 100))
        // clearRect paints the context's background, which is black here.
        assertEquals(Color.BLACK.rgb, image.getRGB(12, 12))
        // An empty task waits for queued Swing events, so the window is shown before it is
        // checked.
        SwingUtilities.invokeAndWait {}
        assertTrue(canvas().component.isShowing && canvas().component.width == 200)
    }

    @Test
    fun clearingTheWholeCanvasEmptiesItAndResetsTheColour() {
        context.run("(require \"hime.draw\") (def d (draw 100 100)) (draw-color d 0 255 0) (fill-rect d (list 0 0) (list 100 100)) (draw-clear d)")
        // draw-clear with no area resets every pixel to 0 and the pen colour to black.
        assertEquals(0, canvas().image.getRGB(50, 50))
        assertEquals(Color.BLACK, canvas().graphics.color)
    }

    @Test
    fun wrongArgumentsGiveNilButAPolygonPointMustBeAList() {
        assertEquals(
            "nil nil nil nil nil\n",
            context.run(
                """
                (require "hime.draw")
                (def d (draw 50 50))
                (println (draw "50" 50) " " (draw-color d 1 2) " " (draw-line d (list 0 0) 5) " " (fill-rect d (list "0" 0) (list 5 5)) " "
                  (draw-polygon d 1))
                """
            )
        )
        // A polygon given bare numbers as points throws instead of giving nil.
        assertThrows<ClassCastException> { context.run("(fill-polygon d (list 1 2))") }
    }
}
