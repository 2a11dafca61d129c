/*
 * Exposes Java threads to scripts as functions that init registers on the module. `thread` wraps a
 * resolved script function in an unstarted Thread inside a HimeThreadToken. The other thread
 * functions take that token as their first argument to start, join, interrupt or query it. Every
 * function returns NIL when its first argument is missing, and all except `thread` also return NIL
 * when it has the wrong kind.
 */
package cn.brivolia.hime.module.thread

import cn.brivolia.hime.api.scripting.HimeContext
import cn.brivolia.hime.inter.Function
import cn.brivolia.hime.inter.Module
import cn.brivolia.hime.lexer.Num
import cn.brivolia.hime.lexer.Token
import cn.brivolia.hime.lexer.Word
import cn.brivolia.hime.toBool
import cn.brivolia.hime.toWord

class ThreadModule: Module("hime.thread") {
    override fun init(context: HimeContext) {
        addFunction(ThreadCreate())
        addFunction(ThreadStart())
        addFunction(ThreadName())
        addFunction(ThreadJoin())
        addFunction(ThreadInterrupt())
        addFunction(ThreadIsDaemon())
        addFunction(ThreadSetDaemon())
        addFunction(ThreadIsInterrupted())
        addFunction(ThreadIsAlive())
        addFunction(ThreadSleep())
    }

    class ThreadCreate: Function("thread") {
        override fun call(pars: Array<out Token>): Token {
            // One argument names the function to run; with two, the first is the thread name and
            // the second the function, so (thread "w" f) gives a thread named w running f, and
            // further arguments are ignored.
            return if (pars.isNotEmpty()) {
                // The function is resolved now; the new thread only runs it
                if (pars.size == 1) {
                    val function = analysis.getFunction(pars[0].toString())
                    function.analysis = analysis
                    HimeThreadToken(Thread { function.call(arrayOf()) })
                } else {
                    val function = analysis.getFunction(pars[1].toString())
                    function.analysis = analysis
                    HimeThreadToken(Thread({ function.call(arrayOf()) }, pars[0].toString()))
                }
            } else Word.NIL
        }
    }

    class ThreadStart: Function("thread-start") {
        override fun call(pars: Array<out Token>): Token {
            // Starting the same token a second time throws IllegalThreadStateException from
            // Thread.start.
            if (pars.isNotEmpty() && pars[0] is HimeThreadToken) {
                (pars[0] as HimeThreadToken).thread.start()
            }
            return Word.NIL
        }
    }

    class ThreadName: Function("thread-name") {
        override fun call(pars: Array<out Token>): Token {
            return if (pars.isNotEmpty() && pars[0] is HimeThreadToken) {
                (pars[0] as HimeThreadToken).thread.name.toWord()
            } else Word.NIL
        }
    }

    class ThreadJoin: Function("thread-join") {
        override fun call(pars: Array<out Token>): Token {
            // Blocks the caller until the target ends; an unstarted thread returns at once, since
            // join waits only while the thread is alive.
            if (pars.isNotEmpty() && pars[0] is HimeThreadToken) {
                (pars[0] as HimeThreadToken).thread.join()
            }
            return Word.NIL
        }
    }

    class ThreadInterrupt: Function("thread-interrupt") {
        override fun call(pars: Array<out Token>): Token {
            // Sets the interrupt flag, or wakes a target blocked in sleep or join with
            // InterruptedException.
            if (pars.isNotEmpty() && pars[0] is HimeThreadToken) {
                (pars[0] as HimeThreadToken).thread.interrupt()
            }
            return Word.NIL
        }
    }

    class ThreadSetDaemon: Function("thread-set-daemon") {
        override fun call(pars: Array<out Token>): Token {
            // Any Word other than Word.True, such as NIL, clears the flag; Thread.setDaemon throws
            // IllegalThreadStateException once the thread is alive, so this must precede
            // thread-start.
            if (pars.size >= 2 && pars[0] is HimeThreadToken && pars[1] is Word) {
                (pars[0] as HimeThreadToken).thread.isDaemon = pars[1] == Word.True
            }
            return Word.NIL
        }
    }

    class ThreadIsDaemon: Function("thread-daemon") {
        override fun call(pars: Array<out Token>): Token {
            return if (pars.isNotEmpty() && pars[0] is HimeThreadToken) {
                (pars[0] as HimeThreadToken).thread.isDaemon.toBool()
            } else Word.NIL
        }
    }

    class ThreadIsAlive: Function("thread-alive") {
        override fun call(pars: Array<out Token>): Token {
            // False both before thread-start and after the thread finishes.
            return if (pars.isNotEmpty() && pars[0] is HimeThreadToken) {
                (pars[0] as HimeThreadToken).thread.isAlive.toBool()
            } else Word.NIL
        }
    }

    class ThreadIsInterrupted: Function("thread-interrupted") {
        override fun call(pars: Array<out Token>): Token {
            // Reads the flag without clearing it, unlike the static Thread.interrupted.
            return if (pars.isNotEmpty() && pars[0] is HimeThreadToken) {
                (pars[0] as HimeThreadToken).thread.isInterrupted.toBool()
            } else Word.NIL
        }
    }

    class ThreadSleep: Function("sleep") {
        override fun call(pars: Array<out Token>): Token {
            // The number is milliseconds; longValueExact throws ArithmeticException when it does
            // not fit a long exactly, and a negative value makes Thread.sleep throw
            // IllegalArgumentException.
            if (pars.isNotEmpty() && pars[0] is Num) {
                Thread.sleep((pars[0] as Num).value.longValueExact())
            }
            return Word.NIL
        }
    }
}
