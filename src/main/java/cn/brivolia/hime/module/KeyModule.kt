package cn.brivolia.hime.module

import java.util.concurrent.ConcurrentHashMap

/**
 * Holds the keys pressed on a draw window; HimeDrawToken resets them when the window closes.
 */
object KeyModule {
    val provider = KeyProvider()

    class KeyProvider {
        val keys: MutableSet<Int> = ConcurrentHashMap.newKeySet()

        fun reset() = keys.clear()
    }
}
