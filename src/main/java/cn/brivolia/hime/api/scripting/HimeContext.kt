/*
 * Implements ScriptContext over a single SymbolList, which serves as the bindings for every scope.
 * Every method that takes a scope ignores it and delegates to the scope-less form. Values set
 * through setAttribute are converted with toToken before they are stored, and getAttribute casts
 * what it reads back to Token. The reader and writers default to the process's standard streams
 * and can be swapped through their setters.
 */
package cn.brivolia.hime.api.scripting

import cn.brivolia.hime.toToken
import cn.brivolia.hime.inter.ASTNode
import cn.brivolia.hime.lexer.Token
import cn.brivolia.hime.semantic.Analysis
import cn.brivolia.hime.semantic.SymbolList

import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.Reader
import java.io.Writer
import java.util.concurrent.ConcurrentHashMap

import javax.script.Bindings
import javax.script.ScriptContext

class HimeContext(
    var bindings: SymbolList = SymbolList(
        ConcurrentHashMap(),
        ConcurrentHashMap(),
        ASTNode.EMPTY,
        Analysis.overallData, Analysis()
    ),
    private var reader: Reader = InputStreamReader(System.`in`),
    private var writer: Writer = OutputStreamWriter(System.out),
    private var errorWriter: Writer = OutputStreamWriter(System.err)
) : ScriptContext {

    /**
     * Runs the primary constructor first, so a default SymbolList is built and then replaced; the
     * standard streams stay as they are.
     */
    constructor(data: SymbolList) : this() {
        this.bindings = data
    }

    override fun getReader(): Reader = reader

    override fun setReader(reader: Reader) {
        this.reader = reader
    }

    override fun getWriter(): Writer = writer

    override fun setWriter(writer: Writer) {
        this.writer = writer
    }

    private fun removeAttribute(name: String) = bindings.removeVariable(name)

    override fun removeAttribute(name: String, scope: Int) = removeAttribute(name)

    override fun getBindings(scope: Int): Bindings = bindings

    override fun setBindings(bindings: Bindings, scope: Int) {
        // Keeps bindings a SymbolList, since the getters and eval rely on its variable methods.
        if (bindings !is SymbolList) throw RuntimeException("null is not ${SymbolList::class.java.name}")
        this.bindings = bindings
    }

    override fun getErrorWriter(): Writer = errorWriter

    override fun setErrorWriter(writer: Writer) {
        errorWriter = writer
    }

    /**
     * The cast throws when the stored value is null or is not a Token.
     */
    override fun getAttribute(name: String): Token = bindings.getVariable(name) as Token

    /**
     * A null value throws; lists become Array tokens and unknown objects become words of their
     * toString text.
     */
    private fun setAttribute(name: String, value: Any?) = bindings.addVariable(name, value!!.toToken())

    override fun getAttribute(name: String, scope: Int) = this.getAttribute(name)

    override fun setAttribute(name: String, value: Any?, scope: Int) = setAttribute(name, value)

    /**
     * Scope queries are not supported and always throw.
     */
    override fun getScopes(): MutableList<Int> {
        throw UnsupportedOperationException()
    }

    override fun getAttributesScope(name: String?): Int {
        throw UnsupportedOperationException()
    }
}
