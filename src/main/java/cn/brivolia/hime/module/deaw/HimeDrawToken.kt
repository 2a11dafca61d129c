/*
 * A drawing token of tag DRAW that owns a translucent off-screen image, an antialiased Graphics2D
 * for painting onto that image, and a fixed-size window that shows it. Callers draw through
 * graphics and then call update(). DrawComponent reads image again on every paint, so a repaint
 * shows whatever the image holds at that moment. The window is built and made visible inside the
 * constructor.
 */
package cn.brivolia.hime.module.deaw

import cn.brivolia.hime.Config
import cn.brivolia.hime.gui.GUI
import cn.brivolia.hime.lexer.Tag
import cn.brivolia.hime.lexer.Token
import cn.brivolia.hime.module.KeyModule

import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.Transparency
import java.awt.event.WindowEvent
import java.awt.event.WindowListener
import java.awt.image.BufferedImage

import javax.swing.JComponent
import javax.swing.JFrame

@Suppress("DuplicatedCode")
class HimeDrawToken(width: Int, height: Int) : Token(Tag.DRAW) {
    val frame: JFrame = JFrame()

    var image: BufferedImage

    var graphics: Graphics2D

    val component: DrawComponent

    init {
        frame.setSize(width, height)
        // Closing the window resets KeyModule.provider and, when Config.GUI is set, interrupts
        // GUI.thread. The frame itself keeps JFrame's default close operation, which hides it.
        frame.addWindowListener(object : WindowListener {
            override fun windowOpened(e: WindowEvent) {}

            override fun windowClosing(e: WindowEvent) {
                KeyModule.provider.reset()
                if (Config.GUI) {
                    GUI.thread.interrupt()
                }
            }

            override fun windowClosed(e: WindowEvent) {}

            override fun windowIconified(e: WindowEvent) {}

            override fun windowDeiconified(e: WindowEvent) {}

            override fun windowActivated(e: WindowEvent) {}

            override fun windowDeactivated(e: WindowEvent) {}

        })
        frame.isResizable = false

        image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        // The first RGB image exists only to get a graphics device configuration. That
        // configuration creates the translucent image that replaces it. The temporary graphics
        // context is then disposed.
        var graphics = image.createGraphics()
        image = graphics.deviceConfiguration.createCompatibleImage(width, height, Transparency.TRANSLUCENT)
        graphics.dispose()

        // All later drawing goes through this context, antialiased. The pen starts black.
        graphics = image.createGraphics()
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        graphics.color = Color.BLACK
        this.graphics = graphics

        // The component is added before the frame becomes visible, so the first layout already
        // uses its preferred size.
        component = DrawComponent(this, width, height)
        frame.add(component)
        frame.isVisible = true
    }

    /**
     * Only schedules a Swing repaint of the frame. The image is not copied here, so drawing done
     * afterwards can also show up in that paint.
     */
    fun update() {
        frame.repaint()
    }

    @Suppress("DEPRECATION")
    class DrawComponent(private val draw: HimeDrawToken, width: Int, height: Int) : JComponent() {
        init {
            preferredSize = Dimension(width, height)
        }

        override fun paintComponent(g: Graphics) {
            super.paintComponent(g)
            val g2 = g as Graphics2D
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            // Draws the token's current image at the origin at its own size, and reads image again
            // on each paint.
            g2.drawImage(draw.image, null, null)
        }
    }
}
