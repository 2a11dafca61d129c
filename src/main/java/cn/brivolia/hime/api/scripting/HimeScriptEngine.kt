/*
 * Implements ScriptEngine by handing scripts to Hime together with a SymbolList and a HimeContext.
 * Every eval overload ends in one of the two string forms: the ScriptContext form or the Bindings
 * form. The Reader overloads first read the whole input into a string. get and put use map-style
 * access on the current context's bindings, so put does not pass its value through toToken.
 */
package cn.brivolia.hime.api.scripting

import cn.brivolia.hime.Hime
import cn.brivolia.hime.inter.ASTNode
import cn.brivolia.hime.lexer.Token
import cn.brivolia.hime.semantic.Analysis
import cn.brivolia.hime.semantic.SymbolList

import java.io.Reader
import java.util.concurrent.ConcurrentHashMap

import javax.script.Bindings
import javax.script.ScriptContext
import javax.script.ScriptEngine

class HimeScriptEngine: ScriptEngine {

    private var context = HimeContext()

    override fun getContext() = context

    /**
     * Other ScriptContext types are ignored without an error.
     */
    override fun setContext(context: ScriptContext) {
        if (context is HimeContext) {
            this.context = context
        }
    }

    override fun getFactory() = HimeScriptEngineFactory()

    /**
     * Runs with the given context's bindings, reader and writers. Throws ClassCastException for a
     * context other than HimeContext.
     */
    override fun eval(script: String, context: ScriptContext) = Hime((context as HimeContext).bindings, context).run(script)

    /**
     * The engine's own bindings are used, through the Bindings overload.
     */
    override fun eval(script: String) = eval(script, context.bindings)

    override fun eval(reader: Reader) = eval(reader.readText(), context.bindings)

    override fun eval(reader: Reader, n: Bindings) = eval(reader.readText(), n)

    override fun eval(reader: Reader, context: ScriptContext) = eval(reader.readText(), context)

    override fun eval(script: String, n: Bindings): Token {
        if (n !is SymbolList) throw RuntimeException("null is not ${SymbolList::class.java.name}")
        // The given bindings are paired with the engine's context, so output still goes to that
        // context's writers.
        return Hime(n, context).run(script)
    }

    override fun get(key: String?) = context.bindings[key]

    override fun put(key: String, value: Any?) {
        context.bindings[key] = value
    }

    override fun getBindings(scope: Int): Bindings = context.bindings

    override fun setBindings(bindings: Bindings?, scope: Int) {
        // Non-SymbolList bindings are ignored here, whereas eval with them throws.
        if (bindings is SymbolList) context.bindings = bindings
    }

    /**
     * Passes null where the default context passes Analysis.overallData.
     */
    override fun createBindings(): Bindings = SymbolList(ConcurrentHashMap(), ConcurrentHashMap(), ASTNode.EMPTY, null, Analysis())

}
