/*
 * Describes the hime engine to javax.script lookup and builds a new HimeScriptEngine on each
 * request. The syntax helpers write Lisp-style text: getMethodCallSyntax("o", "m", "a", "b") gives
 * "(m o a b)", and a program is its statements joined by spaces.
 */
package cn.brivolia.hime.api.scripting

import javax.script.ScriptEngine
import javax.script.ScriptEngineFactory

/**
 * Lets ScriptEngineManager find the engine by the name "hime" or the extension "hime".
 */
class HimeScriptEngineFactory : ScriptEngineFactory {
    override fun getEngineName() = "hime"

    override fun getEngineVersion() = "1.0"

    override fun getExtensions() = listOf("hime")

    override fun getMimeTypes() = listOf<String>()

    override fun getNames() = listOf("hime")

    override fun getLanguageName() = "hime"

    override fun getLanguageVersion() = "1.0"

    /**
     * Any other key, the threading one included, gives null.
     */
    override fun getParameter(key: String): Any? = when (key) {
        ScriptEngine.ENGINE, ScriptEngine.NAME, ScriptEngine.LANGUAGE -> "hime"
        ScriptEngine.ENGINE_VERSION, ScriptEngine.LANGUAGE_VERSION -> "1.0"
        else -> null
    }

    override fun getMethodCallSyntax(obj: String, m: String, vararg args: String) =
        "($m $obj ${args.joinToString(" ")})"

    override fun getOutputStatement(toDisplay: String) = "(println \"$toDisplay\")"

    override fun getProgram(vararg statements: String) = statements.joinToString(" ")

    override fun getScriptEngine(): ScriptEngine = HimeScriptEngine()
}
