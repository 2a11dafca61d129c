/*
 * Drives the Swing GUI end to end. Each test opens a window with a script and presses run, then
 * polls the output pane until the run's text appears or 20 seconds pass. Runs happen on
 * GUI.thread, which close joins before it disposes the window.
 */
package cn.brivolia.hime.gui

import cn.brivolia.hime.Config

import org.fife.ui.rsyntaxtextarea.Token
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

import java.awt.Frame
import java.awt.event.WindowEvent

import javax.swing.JFrame
import javax.swing.SwingUtilities

class GUITest {
    private lateinit var gui: GUI

    /**
     * All Swing work goes through invokeAndWait, so it runs on the event dispatch thread and is
     * done before the test goes on.
     */
    private fun open(script: String) {
        SwingUtilities.invokeAndWait {
            gui = GUI()
            gui.isVisible = true
            gui.editor.text = script
            gui.run.doClick()
        }
    }

    /**
     * Polls every 50 ms for up to 20 seconds, then asserts once more so that a timeout fails the
     * test.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(condition())
    }

    @AfterEach
    fun close() {
        GUI.thread.join(20000)
        Config.GUI = false
        SwingUtilities.invokeAndWait { gui.dispose() }
    }

    @Test
    fun runsTheScriptAndAnswersItsReadFromTheInputLine() {
        open("(println \"name?\")\n(def name (read-line))\n(println \"hi \" name)")
        waitFor { gui.output.text == "name?\n" }
        SwingUtilities.invokeAndWait {
            gui.input.text = "Ann"
            gui.input.postActionEvent()
        }
        waitFor { gui.output.text == "name?\nhi Ann\n" }
    }

    @Test
    fun closingADrawWindowInterruptsTheScript() {
        open("(require \"hime.draw\")\n(require \"hime.thread\")\n(def d (draw 100 100))\n(println \"drawn\")\n(sleep 60000)\n(println \"slept\")")
        waitFor { gui.output.text == "drawn\n" }
        // The only other showing frame is the canvas window that draw opened.
        val frame = Frame.getFrames().filter { it.isShowing && it !== gui }.single() as JFrame
        SwingUtilities.invokeAndWait {
            frame.dispatchEvent(WindowEvent(frame, WindowEvent.WINDOW_CLOSING))
            frame.dispose()
        }
        // The script was inside its 60000 ms sleep, so closing the window cuts the sleep short and
        // "slept" never prints.
        waitFor { gui.output.text.startsWith("drawn\njava.lang.InterruptedException") }
    }

    @Test
    fun aFunctionTheRunDefinesIsTokenizedAsAFunction() {
        open("(def (double x) (* 2 x))\n(println (double 2))")
        waitFor { gui.output.text == "4\n" }
        GUI.thread.join(20000)
        val types = ArrayList<Int>()
        SwingUtilities.invokeAndWait {
            // Index 1 is the second editor line, where double is called, and every double token on
            // that line is collected.
            var token: Token? = gui.editor.getTokenListForLine(1)
            while (token != null && token.isPaintable) {
                if (token.lexeme == "double") types.add(token.type)
                token = token.nextToken
            }
        }
        assertEquals(listOf(Token.FUNCTION), types)
    }
}
