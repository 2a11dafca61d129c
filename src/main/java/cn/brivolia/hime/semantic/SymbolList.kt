/*
 * Implements one scope in a chain of nested scopes, holding variables and functions as Tokens in
 * variableMap and modules by path in moduleMap. Lookup, set and remove calls walk up father links
 * until a scope holds the key, then act on that scope, while the add methods write only to the
 * current scope. The class also serves as javax.script Bindings over variableMap, turning host
 * values into Tokens through toToken. put turns a string that starts with '(' and has as many ')'
 * as '(' into a parsed CustomFun instead of a plain value.
 */
package cn.brivolia.hime.semantic

import cn.brivolia.hime.Config
import cn.brivolia.hime.Format
import cn.brivolia.hime.function.CustomFun
import cn.brivolia.hime.gui.HimeTokenMaker
import cn.brivolia.hime.inter.ASTNode
import cn.brivolia.hime.inter.Function
import cn.brivolia.hime.inter.Module
import cn.brivolia.hime.lexer.Array
import cn.brivolia.hime.lexer.Lexer
import cn.brivolia.hime.lexer.Num
import cn.brivolia.hime.lexer.Real
import cn.brivolia.hime.lexer.Tag
import cn.brivolia.hime.lexer.Token
import cn.brivolia.hime.lexer.Word
import cn.brivolia.hime.parser.Parser

import org.fife.ui.rsyntaxtextarea.TokenTypes

import java.math.BigDecimal
import java.math.BigInteger

import javax.script.Bindings

/**
 * Because it is a Token tagged SYMBOL_LIST, a scope can be held wherever tokens go, and a scope
 * whose father is null ends every upward walk.
 */
class SymbolList(
        var moduleMap: MutableMap<String, Module>,
        var variableMap: MutableMap<String, Token>,
        var astNode: ASTNode,
        var father: SymbolList?,
        var analysis: Analysis? = null
) : Token(Tag.SYMBOL_LIST), Bindings {

    /**
     * Counts only this scope's variables, leaving out modules and enclosing scopes.
     */
    override val size: Int
        get() = variableMap.size
    /**
     * A new view is built on every access, and iteration and removal act directly on variableMap.
     */
    override val entries: MutableSet<MutableMap.MutableEntry<String, Any>>
        get() = object : AbstractMutableSet<MutableMap.MutableEntry<String, Any>>() {
            override val size: Int
                get() = this@SymbolList.size

            override fun iterator(): MutableIterator<MutableMap.MutableEntry<String, Any>> {
                return object : MutableIterator<MutableMap.MutableEntry<String, Any>> {
                    val it = variableMap.iterator()
                    override fun hasNext(): Boolean {
                        return it.hasNext()
                    }

                    override fun next(): MutableMap.MutableEntry<String, Any> {
                        val e = it.next()
                        return object : MutableMap.MutableEntry<String, Any> {
                            override val key: String
                                get() = e.key
                            override val value: Any
                                get() = e.value as Any

                            override fun setValue(newValue: Any): Any {
                                // The new value goes through toToken, so the map keeps holding
                                // Tokens, and the previous Token is returned.
                                return e.setValue(toToken(newValue))
                            }
                        }
                    }

                    override fun remove() {
                        it.remove()
                    }
                }
            }

            // Overwrites any entry with the same key and reports true even when nothing changed.
            override fun add(element: MutableMap.MutableEntry<String, Any>): Boolean {
                variableMap[element.key] = toToken(element.value)
                return true
            }
        }
    override val keys: MutableSet<String>
        get() = variableMap.keys
    /**
     * A snapshot copy, so changes to the returned list never reach variableMap.
     */
    override val values: MutableCollection<Any>
        get() = ArrayList<Any>().also { list ->
            variableMap.values.forEach {
                try {
                    list.add(it)
                } catch (_: Throwable) {
                }
            }
        }

    // Each lookup walks up the enclosing scopes until one holds the key, stopping at the global scope.
    fun removeModule(module: Module) {
        // The walk also stops at the root or at Analysis.overallData even when they lack the key,
        // so removing a name no scope holds does nothing. For example, in block -> function ->
        // overallData with the key only in function, data moves once and function's map is
        // changed.
        var data = this
        while (data.father != null && data !== Analysis.overallData && !data.moduleMap.containsKey(module.path)) {
            data = data.father!!
        }
        data.moduleMap.remove(module.path)
    }

    fun removeFunction(function: Function) {
        var data = this
        while (data.father != null && data !== Analysis.overallData && !data.variableMap.containsKey(function.name)) {
            data = data.father!!
        }
        data.variableMap.remove(function.name)
    }

    fun removeVariable(key: String) {
        var data = this
        while (data.father != null && data !== Analysis.overallData && !data.variableMap.containsKey(key)) {
            data = data.father!!
        }
        data.variableMap.remove(key)
    }

    /**
     * When no scope has the key, the value is created in the last scope reached (the root or
     * overallData), not in this scope as addVariable would do.
     */
    fun setVariable(key: String, value: Token) {
        var data = this
        while (data.father != null && data !== Analysis.overallData && !data.variableMap.containsKey(key)) {
            data = data.father!!
        }
        data.variableMap[key] = value
    }

    fun setFunction(func: Function) {
        var data = this
        while (data.father != null && data !== Analysis.overallData && !data.variableMap.containsKey(func.name)) {
            data = data.father!!
        }
        // Only an existing Function is replaced, so a missing name or a plain variable of that
        // name leaves every map unchanged.
        if (data.variableMap[func.name] is Function) {
            data.variableMap[func.name] = func
        }
    }

    fun setModule(module: Module) {
        var data = this
        while (data.father != null && data !== Analysis.overallData && !data.moduleMap.containsKey(module.path)) {
            data = data.father!!
        }
        // A null path throws here, and the same applies in addModule.
        data.moduleMap[module.path!!] = module
    }

    fun addFunction(func: Function) {
        if (Config.GUI) {
            // highlighting token type for functions
            HimeTokenMaker.tokenMap[func.name] = TokenTypes.FUNCTION
        }
        // Functions and variables share variableMap, so this replaces a variable of the same name
        // in this scope and shadows any outer binding.
        variableMap[func.name] = func
    }

    fun addModule(module: Module) {
        moduleMap[module.path!!] = module
    }

    fun addVariable(key: String, value: Token) {
        if (Config.GUI) {
            // highlighting token type for variables
            HimeTokenMaker.tokenMap[key] = TokenTypes.VARIABLE
        }
        variableMap[key] = value
    }

    fun containsVariable(s: String): Boolean {
        var data = this
        while (data.father != null && data !== Analysis.overallData && !data.variableMap.containsKey(s)) {
            data = data.father!!
        }
        return data.variableMap.containsKey(s)
    }

    fun containsFunction(s: String): Boolean {
        var data = this
        while (data.father != null && data !== Analysis.overallData && !data.variableMap.containsKey(s)) {
            data = data.father!!
        }
        // The walk stops at the nearest scope that holds the name, so an inner variable hiding an
        // outer function gives false.
        return data.variableMap.containsKey(s) && data.variableMap[s] is Function
    }

    fun containsModule(s: String): Boolean {
        var data = this
        while (data.father != null && data !== Analysis.overallData && !data.moduleMap.containsKey(s)) {
            data = data.father!!
        }
        return data.moduleMap.containsKey(s)
    }

    fun getModule(s: String): Module? {
        var data = this
        while (data.father != null && data !== Analysis.overallData && !data.moduleMap.containsKey(s)) {
            data = data.father!!
        }
        return data.moduleMap[s]
    }

    fun getVariable(s: String): Token? {
        var data = this
        while (data.father != null && data !== Analysis.overallData && !data.variableMap.containsKey(s)) {
            data = data.father!!
        }
        return data.variableMap[s]
    }

    fun getFunction(s: String): Function? {
        var data = this
        while (data.father != null && data !== Analysis.overallData && !data.variableMap.containsKey(s)) {
            data = data.father!!
        }
        // Returns null both for a missing name and for a name that is bound to a non-function
        // value.
        return if (data.variableMap[s] is Function) data.variableMap[s] as Function else null
    }

    /**
     * The text is formatted, lexed and parsed as a whole program, and the resulting nodes become
     * the body of a function with no parameters.
     */
    private fun provideFunction(k: String?, v: String) {
        val s = Format.format(v)
        val lex = Lexer()
        lex.pushData(s)
        val parser = Parser(lex)
        val list: List<ASTNode> = parser.program()
        // Registered under its key, with an Analysis over this scope, so the body sees these bindings.
        addFunction(CustomFun(Analysis(this), k, list.toTypedArray(), arrayOf()))
    }

    override fun clear() {
        // Only variables are cleared, and moduleMap keeps its entries.
        variableMap.clear()
    }

    /**
     * Null values are ignored, and the value passed in is returned rather than the previous one.
     */
    override fun put(key: String, value: Any?): Any? {
        if (value != null) {
            if (!value.toString().trim().startsWith("(")) {
                addVariable(key, toToken(value))
            } else {
                // a value with balanced parentheses is treated as a function body
                var size = 0
                // Only the totals are compared, not the nesting order. For example, "(a (b))" nets
                // 0 and becomes a function, while "(1 + (2" nets 2 and is stored as a string Word.
                value.toString().trim().toCharArray().forEach { c ->
                    run {
                        if (c == '(')
                            size++
                        else if (c == ')')
                            size--
                    }
                }
                if (size != 0) {
                    addVariable(key, toToken(value))
                } else {
                    provideFunction(key, value.toString())
                }
            }
        }
        return value
    }

    override fun putAll(from: Map<out String, Any?>) {
        for ((k, v) in from) {
            put(k, v)
        }
    }

    override fun remove(key: String?): Any? {
        // Unlike removeVariable, this and containsKey look only at this scope and never walk to
        // father.
        return variableMap.remove(key)
    }

    override fun containsKey(key: String?): Boolean {
        return variableMap.containsKey(key)
    }

    override fun containsValue(value: Any?): Boolean {
        for ((_, u) in variableMap) {
            // Entries are Tokens, so a raw host value such as Int 1 matches only if the Token's
            // equals accepts it.
            if (u == value) {
                return true
            }
        }
        return false
    }

    override fun get(key: String?): Any {
        // Reads only this scope, and a missing key throws instead of returning null.
        return variableMap[key] as? Token ?: throw RuntimeException("null is not ${Token::class.java.name}")
    }

    override fun isEmpty(): Boolean {
        return variableMap.isEmpty()
    }

    fun toToken(any: Any?): Token {
        // Integer types become Num and floating types become Real. Lists become an Array converted
        // element by element, so listOf(1, "a") gives an Array of Num and STR Word. Anything else,
        // including null and existing Tokens, becomes an STR Word of its toString().
        return when(any) {
            is Int -> Num.toNum(any)
            is Long -> Num.toNum(any)
            is BigInteger -> Num.toNum(any)
            is Double -> Real.toReal(any)
            is Float -> Real.toReal(any)
            is BigDecimal -> Real.toReal(any)
            is String -> Word(any,Tag.STR)
            is List<*> -> Array(ArrayList<Token>()).also { array ->
                any.forEach{
                    array.add(toToken(it))
                }
            }
            else -> Word(any.toString(),Tag.STR)
        }
    }
}
