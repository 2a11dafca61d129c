package cn.brivolia.hime.gui

import cn.brivolia.hime.Config
import cn.brivolia.hime.Hime
import cn.brivolia.hime.api.scripting.HimeContext

import org.fife.ui.rsyntaxtextarea.AbstractTokenMakerFactory
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea
import org.fife.ui.rsyntaxtextarea.TokenMakerFactory
import org.fife.ui.rtextarea.RTextScrollPane

import java.awt.BorderLayout
import java.io.Reader
import java.io.Writer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger

import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.SwingUtilities

/**
 * 编辑器窗口：编辑脚本、运行、查看输出，并在输入行回答脚本的读取函数
 */
class GUI : JFrame("Hime") {
    val editor = RSyntaxTextArea(25, 80)
    val run = JButton("Run")
    val output = JTextArea(10, 80)
    val input = JTextField()

    /**
     * Chars of the lines handed in from the input line, not yet read by the script.
     */
    private val typed = LinkedBlockingQueue<Char>()

    private val reader = object : Reader() {
        override fun read(cbuf: CharArray, off: Int, len: Int): Int {
            // Blocks for the first char, then takes what is there.
            cbuf[off] = typed.take()
            var n = 1
            while (n < len) {
                cbuf[off + n] = typed.poll() ?: break
                n++
            }
            return n
        }

        override fun close() {}
    }

    private val writer = object : Writer() {
        override fun write(cbuf: CharArray, off: Int, len: Int) {
            val s = String(cbuf, off, len)
            SwingUtilities.invokeLater { output.append(s) }
        }

        override fun flush() {}

        override fun close() {}
    }

    init {
        (TokenMakerFactory.getDefaultInstance() as AbstractTokenMakerFactory).putMapping(STYLE, HimeTokenMaker::class.java.name)
        editor.syntaxEditingStyle = STYLE
        output.isEditable = false
        run.addActionListener { runScript() }
        input.addActionListener {
            (input.text + "\n").forEach { typed.put(it) }
            input.text = ""
            lineFlag.incrementAndGet()
        }
        add(run, BorderLayout.NORTH)
        add(JSplitPane(JSplitPane.VERTICAL_SPLIT, RTextScrollPane(editor), JScrollPane(output)), BorderLayout.CENTER)
        add(input, BorderLayout.SOUTH)
        defaultCloseOperation = EXIT_ON_CLOSE
        pack()
    }

    private fun runScript() {
        Config.GUI = true
        output.text = ""
        val context = HimeContext(reader = reader, writer = writer, errorWriter = writer)
        val script = editor.text
        thread = Thread {
            try {
                Hime(context.bindings, context).run(script)
            } catch (e: Throwable) {
                writer.write(e.toString() + "\n")
            }
            // Names the run defined now take their colours.
            SwingUtilities.invokeLater { editor.repaint() }
        }
        thread.start()
    }

    companion object {
        const val STYLE = "text/hime"

        /**
         * Lines handed in from the input line, and lines a read function has taken: the read
         * functions wait while the two are equal.
         */
        val lineFlag = AtomicInteger()
        val flag = AtomicInteger()

        /**
         * The thread running the window's script; a closing draw window interrupts it.
         */
        var thread = Thread()

        fun open() = SwingUtilities.invokeLater { GUI().isVisible = true }
    }
}
