/*
 * Checks the hime engine found through javax.script: its writer, reader and bindings reach the
 * script, defs write back to the bindings, and eval returns the value of the last form.
 */
package cn.brivolia.hime.api.scripting

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import java.io.StringReader
import java.io.StringWriter

import javax.script.ScriptEngineManager

class HimeScriptEngineTest {

    @Test
    fun engineFoundByNameRunsScriptsWithItsBindings() {
        val engine = ScriptEngineManager().getEngineByName("hime")
        val out = StringWriter()
        engine.context.writer = out
        engine.context.reader = StringReader("typed\n")
        engine.put("n", 20)
        engine.put("shout", "(println \"n is \" n)")
        // The bound string shout runs as code when it is called, printing "n is 20", and the
        // result is (+ m 0), which is 22.
        assertEquals("22", engine.eval("(def m (+ n 2)) (shout) (println (read-line)) (+ m 0)").toString())
        assertEquals("22", engine.get("m").toString())
        assertEquals("42", engine.eval(StringReader("(* m 2) (+ m 20)")).toString())
        assertEquals("n is 20\ntyped\n", out.toString())

        val bindings = engine.createBindings()
        bindings["k"] = 5
        assertEquals("6", engine.eval("(+ k 1)", bindings).toString())
        // Changing k to 9 through its map entry makes the next eval give 10.
        bindings.entries.first { it.key == "k" }.setValue(9)
        assertEquals("10", engine.eval("(+ k 1)", bindings).toString())
    }
}
