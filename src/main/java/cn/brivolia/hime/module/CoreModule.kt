/*
 * Defines the interpreter's built-in functions under the module name "hime.core", each as a nested
 * Function subclass whose call turns an array of argument tokens into a result token. Most of them
 * compute directly from the tokens they receive. The classes built with a second constructor
 * argument of true (while, set!, def, if, cond, begin, lambda) instead cast pars[0] to an ASTNode,
 * evaluate its children through analysis.copy(), and most of them then write the result into the
 * node's tok and clear it. The input functions share one Scanner per context reader through the
 * synchronized companion cache, and the output functions write to context.writer and flush after
 * each write.
 */
package cn.brivolia.hime.module

import cn.brivolia.hime.Config
import cn.brivolia.hime.api.scripting.HimeContext
import cn.brivolia.hime.exceptions.HimeRuntimeException
import cn.brivolia.hime.function.CustomFun
import cn.brivolia.hime.gui.GUI
import cn.brivolia.hime.gui.HimeTokenMaker
import cn.brivolia.hime.inter.ASTNode
import cn.brivolia.hime.inter.Function
import cn.brivolia.hime.inter.Module
import cn.brivolia.hime.lexer.Lexer
import cn.brivolia.hime.lexer.Num
import cn.brivolia.hime.lexer.Real
import cn.brivolia.hime.lexer.Tag
import cn.brivolia.hime.lexer.Token
import cn.brivolia.hime.lexer.Word
import cn.brivolia.hime.parser.Parser
import cn.brivolia.hime.semantic.Analysis
import cn.brivolia.hime.semantic.SymbolList
import cn.brivolia.hime.simplification
import cn.brivolia.hime.toBool
import cn.brivolia.hime.toNum
import cn.brivolia.hime.toReal
import cn.brivolia.hime.toWord

import org.fife.ui.rsyntaxtextarea.TokenTypes

import java.io.Reader
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.util.ArrayList
import java.util.Random
import java.util.Scanner
import java.util.WeakHashMap
import java.util.concurrent.ThreadLocalRandom

/**
 * CoreModule 是核心模块类，定义解释器自带的基本函数
 */
class CoreModule(context: HimeContext) : Module("hime.core", context) {

    /**
     * Registers one instance of each built-in. Only the console input and output functions receive
     * the context, so they read from and write to its reader and writer.
     */
    override fun init(context: HimeContext) {
        addFunction(Println(context))
        addFunction(Print(context))
        addFunction(CoreSum())
        addFunction(CoreSub())
        addFunction(CoreDiv())
        addFunction(CoreMult())
        addFunction(CoreList())
        addFunction(CoreAdd())
        addFunction(CoreGet())
        addFunction(CoreSet())
        addFunction(CoreRange())
        addFunction(CoreEq())
        addFunction(CoreNotEq())
        addFunction(CoreGreater())
        addFunction(CoreLess())
        addFunction(CoreGreaterEq())
        addFunction(CoreLessEq())
        addFunction(CoreAnd())
        addFunction(CoreOr())
        addFunction(CoreNot())
        addFunction(CoreCons())
        addFunction(CoreCar())
        addFunction(CoreCdr())
        addFunction(CoreAppend())
        addFunction(CoreConcat())
        addFunction(CoreLen())
        addFunction(CoreReadLine(context))
        addFunction(CoreRead(context))
        addFunction(CoreReadNum(context))
        addFunction(CoreReadReal(context))
        addFunction(CoreReadBool(context))
        addFunction(CoreToString())
        addFunction(CoreToNum())
        addFunction(CoreToReal())
        addFunction(CoreLambda())
        addFunction(CoreBegin())
        addFunction(CoreIf())
        addFunction(CoreCond())
        addFunction(CoreDef())
        addFunction(CoreNewLine(context))
        addFunction(CoreRandom())
        addFunction(CoreError())
        addFunction(CoreReturn())
        addFunction(CoreEval())
        addFunction(CoreDefSet())
        addFunction(CoreWhile())
    }

    companion object {
        /**
         * Keyed by the context's Reader so that every read call on the same reader continues from
         * one Scanner's buffered position, instead of losing input that an earlier Scanner had
         * already buffered.
         */
        private val scanners = WeakHashMap<Reader, Scanner>()

        /**
         * The lock is needed because WeakHashMap is not synchronized. getOrPut builds a Scanner
         * only the first time a given reader is asked for.
         */
        fun scanner(context: HimeContext): Scanner = synchronized(scanners) {
            scanners.getOrPut(context.reader) { Scanner(context.reader) }
        }
    }

    /**
     * Parses the string form of the first argument as a whole new program and runs each top-level
     * node in turn with eval set to true. The tok of the last node is the result. No arguments
     * give NIL, and a program with no nodes makes the size - 1 lookup throw.
     */
    class CoreEval : Function("eval") {
        override fun call(pars: Array<Token>): Token {
            return if (pars.isEmpty()) Word.NIL else {
                val temp = analysis.copy()
                temp.eval = true
                val value = pars[0].toString()
                val lex = Lexer()
                lex.pushData(value)
                val parser = Parser(lex)
                val asts = parser.program()
                for (ast in asts) temp.call(ast)
                asts[asts.size - 1].tok
            }
        }
    }

    /**
     * Ignores its arguments. It only raises analysis.end and returns NIL; what end causes is
     * decided by the analysis that reads it.
     */
    class CoreReturn : Function("return") {
        override fun call(pars: Array<Token>): Token {
            analysis.end = true
            return Word.NIL
        }
    }

    /**
     * Turns the first argument's string form into the message of a HimeRuntimeException. With no
     * arguments, pars[0] throws an index exception instead.
     */
    class CoreError : Function("error") {
        override fun call(pars: Array<Token>): Token {
            throw HimeRuntimeException(pars[0].toString())
        }
    }

    /**
     * Both bounds must be Num tokens, otherwise the result is NIL. The result is a Num between
     * start and end inclusive.
     */
    class CoreRandom : Function("random") {
        override fun call(pars: Array<Token>): Token {
            return if (pars.size < 2 || pars[0] !is Num || pars[1] !is Num) Word.NIL
            else toNum(randomBigInteger((pars[0] as Num).value, (pars[1] as Num).value))
        }

        /**
         * Builds a random decimal string with as many digits as end's string form, reads it as a
         * fraction of the all-nines number of that length, and maps that fraction onto [start, end
         * + 1), rounding down. Example: start 1, end 10 gives scale 2 and a random value from 00
         * to 99 over 99.00; 49 gives ratio 0.49 (floored), 1 + 11.00 - 1.00 times 0.49 is 5.90, so
         * the result is 5.
         */
        private fun randomBigInteger(start: BigInteger, end: BigInteger): BigInteger {
            val rand = Random()
            val scale = end.toString().length
            var generated = ""
            for (i in 0 until end.toString().length)
                generated += rand.nextInt(10)
            val inputRangeStart = BigDecimal("0").setScale(scale, RoundingMode.FLOOR)
            val inputRangeEnd = BigDecimal(String.format("%0" + end.toString().length + "d", 0).replace('0', '9'))
                    .setScale(scale, RoundingMode.FLOOR)
            val outputRangeStart = BigDecimal(start).setScale(scale, RoundingMode.FLOOR)
            val outputRangeEnd = BigDecimal(end).add(BigDecimal("1")).setScale(scale, RoundingMode.FLOOR)
            var returnInteger =
                    outputRangeStart.add(
                            outputRangeEnd
                                    .subtract(outputRangeStart)
                                    .multiply(
                                            BigDecimal(BigInteger(generated))
                                                    .setScale(scale, RoundingMode.FLOOR)
                                                    .subtract(inputRangeStart)
                                                    .divide(
                                                            inputRangeEnd.subtract(inputRangeStart),
                                                            RoundingMode.FLOOR
                                                    )
                                    )
                    ).setScale(0, RoundingMode.FLOOR).toBigInteger()
            // The ratio reaches exactly 1 when every generated digit is 9, which would map to end
            // + 1 (11 in the example), so the value is clamped back to end.
            returnInteger = if (returnInteger.compareTo(end) > 0) end else returnInteger //防止越界
            return returnInteger
        }
    }

    /**
     * Writes a single line break whatever the arguments are, and flushes so the output appears at
     * once.
     */
    class CoreNewLine(val context: HimeContext) : Function("newline") {
        override fun call(pars: Array<Token>): Token {
            context.writer.write("\n")
            context.writer.flush()
            return Word.NIL
        }
    }

    /**
     * prev[0] is the condition and prev[1] onward is the body. The loop runs only while the
     * condition's tok equals Word.True, so any other value ends it. The return value is the while
     * node's own tok, not a body result.
     */
    class CoreWhile : Function("while", true) {
        override fun call(pars: Array<Token>): Token {
            val ast = pars[0] as ASTNode
            val temp = analysis.copy()
            // The condition and each body node are copied before every evaluation because special
            // forms such as if and def overwrite tok and clear the node they run on. Reusing a
            // node would give the old result on the next pass.
            var copy = ast.prev[0].copy()
            temp.call(copy)
            while (copy.tok == Word.True) {
                for (i in 1 until ast.prev.size) {
                    temp.call(ast.prev[i].copy())
                }
                copy = ast.prev[0].copy()
                temp.call(copy)
            }
            return ast.tok
        }
    }

    /**
     * Works like def, but replaces an existing binding in the SymbolList passed as pars[1],
     * through setVariable or setFunction, instead of adding a new one. Fewer than two children, or
     * a name that is not a Word, store nothing. The node always ends as NIL with its children
     * cleared.
     */
    class CoreDefSet : Function("set!", true) {
        override fun call(pars: Array<Token>): Token {
            val ast = pars[0] as ASTNode
            if (ast.size() >= 2) {
                val temp = analysis.copy()
                if (ast[0].tok is Word) {
                    // A name node with no children and no FUNCTION tag means a variable: the value
                    // node ast[1] is evaluated and its resulting tok is stored. Any other name
                    // node means a function definition.
                    if (ast[0].size() < 1 && ast[0].tag != ASTNode.AstTag.FUNCTION) {
                        temp.call(ast[1])
                        (pars[1] as SymbolList).setVariable(ast[0].tok.toString(), ast[1].tok)
                    } else {
                        // The name node's children become the parameter names, and every node
                        // after the name becomes part of the body. The function keeps the temp
                        // analysis it was defined with.
                        val prs = arrayOfNulls<String>(ast[0].size())
                        for (i in 0 until ast[0].size()) {
                            prs[i] = ast[0][i].tok.toString()
                        }
                        val asts = arrayOfNulls<ASTNode?>(ast.size() - 1)
                        for (i in 1 until ast.size()) {
                            asts[i - 1] = ast[i]
                        }
                        (pars[1] as SymbolList).setFunction(
                                CustomFun(temp, ast[0].tok.toString(), asts, prs)
                        )
                    }
                }
            }
            // Setting tok to NIL and clearing the children makes the definition itself evaluate to
            // NIL.
            ast.tok = Word.NIL
            ast.clear()
            return ast.tok
        }
    }

    /**
     * Adds a new variable or function to the SymbolList passed as pars[1]. Example: a name node f
     * with children x and y, followed by one body node, gives a CustomFun named "f" with
     * parameters ["x", "y"] and a one-node body.
     */
    class CoreDef : Function("def", true) {
        override fun call(pars: Array<Token>): Token {
            val ast = pars[0] as ASTNode
            if (ast.size() >= 2) {
                val temp = analysis.copy()
                if (ast[0].tok is Word) {
                    if (ast[0].size() < 1 && ast[0].tag != ASTNode.AstTag.FUNCTION) {
                        temp.call(ast[1])
                        // In GUI mode the new variable's name is registered in
                        // HimeTokenMaker.tokenMap as VARIABLE, so the editor highlights it as a
                        // variable.
                        if (Config.GUI) HimeTokenMaker.tokenMap.put(ast[0].tok.toString(), TokenTypes.VARIABLE)
                        (pars[1] as SymbolList).addVariable(ast[0].tok.toString(), ast[1].tok)
                    } else {
                        val prs = arrayOfNulls<String>(ast[0].size())
                        for (i in 0 until ast[0].size()) {
                            prs[i] = ast[0][i].tok.toString()
                        }
                        val asts = arrayOfNulls<ASTNode?>(ast.size() - 1)
                        for (i in 1 until ast.size()) {
                            asts[i - 1] = ast[i]
                        }
                        (pars[1] as SymbolList).addFunction(
                                CustomFun(temp, ast[0].tok.toString(), asts, prs)
                        )
                    }
                }
            }
            ast.tok = Word.NIL
            ast.clear()
            return ast.tok
        }
    }

    /**
     * ast[0] is the test. ast[1] is evaluated only when the test's tok equals Word.True, and any
     * other value takes the else path. Without a third child the else path yields NIL.
     */
    class CoreIf : Function("if", true) {
        override fun call(pars: Array<Token>): Token {
            val ast = pars[0] as ASTNode
            if (ast.size() >= 1) {
                val temp = analysis.copy()
                temp.call(ast[0])
                if (ast[0].tok == Word.True) {
                    temp.call(ast[1])
                    ast.tok = ast[1].tok
                    // Clearing after the result is copied into ast.tok collapses the if node into
                    // its chosen value.
                    ast.clear()
                } else {
                    if (ast.size() < 3) {
                        ast.tok = Word.NIL
                        ast.clear()
                    } else {
                        temp.call(ast[2])
                        ast.tok = ast[2].tok
                        ast.clear()
                    }
                }
            } else {
                ast.tok = Word.NIL
                ast.clear()
            }
            return ast.tok
        }
    }

    /**
     * Each child is a clause. A clause whose tok is Word.ELSE evaluates its first child as the
     * result and marks a match, but continues rather than breaking. Any other clause evaluates
     * ast1[0] as a test and, on Word.True, takes ast1[1] as the result and stops.
     */
    class CoreCond : Function("cond", true) {
        override fun call(pars: Array<Token>): Token {
            val ast = pars[0] as ASTNode
            val temp = analysis.copy()
            var ok = false
            for (ast1 in ast.prev) {
                if (ast1.tok === Word.ELSE) {
                    temp.call(ast1[0])
                    ast.tok = ast1[0].tok
                    ast.clear()
                    ok = true
                    continue
                }
                temp.call(ast1[0])
                if (ast1[0].tok === Word.True || ast1.tok === Word.ELSE) {
                    temp.call(ast1[1])
                    ast.tok = ast1[1].tok
                    ast.clear()
                    ok = true
                    break
                }
            }
            // No clause matched, so cond evaluates to NIL.
            if (!ok) {
                ast.tok = Word.NIL
                ast.clear()
            }
            return ast.tok
        }
    }

    /**
     * Evaluates every child in order on one shared temp analysis, so definitions made by earlier
     * children are visible to later ones. The last child's tok is the result, and a begin with no
     * children makes the size - 1 index throw.
     */
    class CoreBegin : Function("begin", true) {
        override fun call(pars: Array<Token>): Token {
            val ast = pars[0] as ASTNode
            val temp = analysis.copy()
            for (ast1 in ast.prev) {
                temp.call(ast1)
            }
            ast.tok = ast.prev[ast.prev.size - 1].tok
            ast.clear()
            return ast.tok
        }
    }

    /**
     * Registers an anonymous CustomFun in the global Analysis.overallData under a random name and
     * returns an ID Word carrying that name, so the lambda's value can be called like a named
     * function.
     */
    class CoreLambda : Function("lambda", true) {
        override fun call(pars: Array<Token>): Token {
            val ast = pars[0] as ASTNode
            val temp = analysis.copy()
            val name = randomFunctionName
            // When the parameter node is not EMPTY, its own tok becomes the first parameter and
            // its children follow. For example, a node with tok x and one child y gives ["x",
            // "y"]. The children after it form the body.
            if (ast.size() >= 2 && ast[0] != ASTNode.EMPTY) {
                val prs = arrayOfNulls<String>(ast[0].size() + 1)
                prs[0] = ast[0].tok.toString()
                for (i in 0 until ast[0].size()) {
                    prs[i + 1] = ast[0][i].tok.toString()
                }
                val asts = arrayOfNulls<ASTNode?>(ast.size() - 1)
                for (i in 1 until ast.size()) {
                    asts[i - 1] = ast[i]
                }
                Analysis.overallData.addFunction(CustomFun(temp, name, asts, prs))
                ast.tok = Word(name, Tag.ID)
                ast.clear()
            } else if (ast.size() >= 2) {
                val asts = arrayOfNulls<ASTNode?>(ast.size())
                for (i in 0 until ast.size()) {
                    asts[i] = ast[i]
                }
                Analysis.overallData.addFunction(
                        CustomFun(temp, name, asts, arrayOfNulls<String>(0))
                )
                ast.tok = Word(name, Tag.ID)
                ast.clear()
            } else {
                ast.tok = Word.NIL
                ast.clear()
            }
            return ast.tok
        }

        /**
         * Builds a name of 6 to 11 characters, since the upper bound of nextInt is exclusive, each
         * drawn from the 62 letters and digits in str.
         */
        private val randomFunctionName: String
            get() {
                val str = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
                val builder = StringBuilder()
                val size = ThreadLocalRandom.current().nextInt(6, 12)
                for (i in 0 until size) {
                    val number = ThreadLocalRandom.current().nextInt(62)
                    builder.append(str[number])
                }
                return builder.toString()
            }
    }

    /**
     * Parses the argument's string form as a BigInteger, so text such as "2.5" or "abc" throws
     * NumberFormatException.
     */
    class CoreToNum : Function("to-num") {
        override fun call(pars: Array<Token>): Token {
            return toNum(BigInteger(pars[0].toString()))
        }
    }

    /**
     * Parses the string form as a BigDecimal, so non-numeric text throws NumberFormatException.
     */
    class CoreToReal : Function("to-real") {
        override fun call(pars: Array<Token>): Token {
            return toReal(BigDecimal(pars[0].toString()))
        }
    }

    /**
     * Wraps the string form in a STR-tagged Word, so an argument of any type becomes a string.
     */
    class CoreToString : Function("to-string") {
        override fun call(pars: Array<Token>): Token {
            return Word(pars[0].toString(), Tag.STR)
        }
    }

    class CoreReadLine(val context: HimeContext) : Function("read-line") {
        override fun call(pars: Array<Token>): Token {
            // In GUI mode this spins until GUI.lineFlag differs from GUI.flag, then copies
            // lineFlag into flag. Each submitted line therefore releases exactly one read, and the
            // next read waits for the next change.
            if (Config.GUI) {
                while (GUI.lineFlag.get() == GUI.flag.get()) {
                    // block thread
                }
                GUI.flag.set(GUI.lineFlag.get())
            }
            // One Scanner serves each reader, since a Scanner reads ahead of the line it returns.
            return toWord(scanner(context).nextLine())
        }
    }

    /**
     * Same GUI wait as read-line, then returns the next whitespace-delimited token rather than the
     * rest of the line.
     */
    class CoreRead(val context: HimeContext) : Function("read") {
        override fun call(pars: Array<Token>): Token {
            if (Config.GUI) {
                while (GUI.lineFlag.get() == GUI.flag.get()) {
                    // block thread
                }
                GUI.flag.set(GUI.lineFlag.get())
            }
            return toWord(scanner(context).next())
        }
    }

    /**
     * nextBigInteger throws InputMismatchException when the next token is not an integer, and that
     * token stays unread.
     */
    class CoreReadNum(val context: HimeContext) : Function("read-num") {
        override fun call(pars: Array<Token>): Token {
            if (Config.GUI) {
                while (GUI.lineFlag.get() == GUI.flag.get()) {
                    // block thread
                }
                GUI.flag.set(GUI.lineFlag.get())
            }
            return toNum(scanner(context).nextBigInteger())
        }
    }

    /**
     * Reads the next token as a BigDecimal, so both "3" and "3.25" are accepted.
     */
    class CoreReadReal(val context: HimeContext) : Function("read-real") {
        override fun call(pars: Array<Token>): Token {
            if (Config.GUI) {
                while (GUI.lineFlag.get() == GUI.flag.get()) {
                    // block thread
                }
                GUI.flag.set(GUI.lineFlag.get())
            }
            return toReal(scanner(context).nextBigDecimal())
        }
    }

    /**
     * Scanner.nextBoolean accepts only "true" or "false", ignoring case, and throws
     * InputMismatchException for anything else.
     */
    class CoreReadBool(val context: HimeContext) : Function("read-bool") {
        override fun call(pars: Array<Token>): Token {
            if (Config.GUI) {
                while (GUI.lineFlag.get() == GUI.flag.get()) {
                    // block thread
                }
                GUI.flag.set(GUI.lineFlag.get())
            }
            return toBool(scanner(context).nextBoolean())
        }
    }

    /**
     * An Array gives its element count, a Word gives the character count of its string form, and
     * any other token gives NIL.
     */
    class CoreLen : Function("len") {
        override fun call(pars: Array<Token>): Token {
            return if (pars[0] is cn.brivolia.hime.lexer.Array) toNum((pars[0] as cn.brivolia.hime.lexer.Array).tokens.size)
            else if (pars[0] is Word) toNum(pars[0].toString().length)
            else Word.NIL
        }
    }

    /**
     * Joins the string forms of all arguments with no separator. No arguments give an empty STR
     * word.
     */
    class CoreConcat : Function("concat") {
        override fun call(pars: Array<Token>): Token {
            val builder = StringBuilder()
            for (t in pars) {
                builder.append(t.toString())
            }
            return Word(builder.toString(), Tag.STR)
        }
    }

    /**
     * Only the first two arguments are compared. Each must be a Num, which is converted through
     * its string form, or a Real, otherwise the result is NIL. BigDecimal.compareTo ignores scale,
     * so 2 and 2.0 compare as equal, and 3 > 2.5 gives True.
     */
    class CoreGreater : Function(">") {
        override fun call(pars: Array<Token>): Token {
            return if (pars.size >= 2) run {
                val parOne = if (pars[0] is Num) BigDecimal((pars[0] as Num).value.toString()) else if (pars[0] is Real) ((pars[0] as Real).value) else return Word.NIL
                val parTwo = if (pars[1] is Num) BigDecimal((pars[1] as Num).value.toString()) else if (pars[1] is Real) ((pars[1] as Real).value) else return Word.NIL
                return if (parOne != null) {
                    if (parOne.compareTo(parTwo) > 0) Word.True else Word.False
                } else Word.NIL
            } else Word.NIL
        }
    }

    /**
     * Same conversion rules as >, returning True only when the first value is strictly smaller.
     */
    class CoreLess : Function("<") {
        override fun call(pars: Array<Token>): Token {
            return if (pars.size >= 2) run {
                val parOne = if (pars[0] is Num) BigDecimal((pars[0] as Num).value.toString()) else if (pars[0] is Real) ((pars[0] as Real).value) else return Word.NIL
                val parTwo = if (pars[1] is Num) BigDecimal((pars[1] as Num).value.toString()) else if (pars[1] is Real) ((pars[1] as Real).value) else return Word.NIL
                return if (parOne != null) {
                    if (parOne.compareTo(parTwo) < 0) Word.True else Word.False
                } else Word.NIL
            } else Word.NIL
        }
    }

    /**
     * Same conversion rules as >. Because compareTo ignores scale, 2 >= 2.00 is True.
     */
    class CoreGreaterEq : Function(">=") {
        override fun call(pars: Array<Token>): Token {
            return if (pars.size >= 2) run {
                val parOne = if (pars[0] is Num) BigDecimal((pars[0] as Num).value.toString()) else if (pars[0] is Real) ((pars[0] as Real).value) else return Word.NIL
                val parTwo = if (pars[1] is Num) BigDecimal((pars[1] as Num).value.toString()) else if (pars[1] is Real) ((pars[1] as Real).value) else return Word.NIL
                return if (parOne != null) {
                    if (parOne.compareTo(parTwo) >= 0) Word.True else Word.False
                } else Word.NIL
            } else Word.NIL
        }
    }

    /**
     * Same conversion rules as >, returning True when the first value is smaller than or equal to
     * the second.
     */
    class CoreLessEq : Function("<=") {
        override fun call(pars: Array<Token>): Token {
            return if (pars.size >= 2) run {
                val parOne = if (pars[0] is Num) BigDecimal((pars[0] as Num).value.toString()) else if (pars[0] is Real) ((pars[0] as Real).value) else return Word.NIL
                val parTwo = if (pars[1] is Num) BigDecimal((pars[1] as Num).value.toString()) else if (pars[1] is Real) ((pars[1] as Real).value) else return Word.NIL
                return if (parOne != null) {
                    if (parOne.compareTo(parTwo) <= 0) Word.True else Word.False
                } else Word.NIL
            } else Word.NIL
        }
    }

    /**
     * Compares neighbouring pairs with Token equality and fails at the first unequal pair, so (= 1
     * 1 2) stops at the third argument. Zero or one argument gives True.
     */
    class CoreEq : Function("=") {
        override fun call(pars: Array<Token>): Token {
            for (i in 1 until pars.size) {
                if (pars[i] != pars[i - 1]) return Word.False
            }
            return Word.True
        }
    }

    /**
     * True as soon as any neighbouring pair differs, so (!= 1 2 1) is True and (!= 1 1) is False.
     * Zero or one argument gives False.
     */
    class CoreNotEq : Function("!=") {
        override fun call(pars: Array<Token>): Token {
            for (i in 1 until pars.size) {
                if (pars[i] != pars[i - 1]) return Word.True
            }
            return Word.False
        }
    }

    /**
     * Only a Word tagged TRUE becomes False, and every other Word becomes True. A non-Word or a
     * missing argument gives NIL.
     */
    class CoreNot : Function("not") {
        override fun call(pars: Array<Token>): Token {
            return if (pars.isNotEmpty() && pars[0] is Word)
                if ((pars[0] as Word).tag == Tag.TRUE) Word.False else Word.True
            else Word.NIL
        }
    }

    /**
     * Scans left to right and stops at the first non-Word, which gives NIL, or the first
     * FALSE-tagged Word, which gives False. So (and false 5) is False but (and true 5) is NIL. No
     * arguments give NIL.
     */
    class CoreAnd : Function("and") {
        override fun call(pars: Array<Token>): Token {
            if (pars.isNotEmpty()) {
                for (t in pars) {
                    if (t !is Word) return Word.NIL
                    if (t.tag == Tag.FALSE) return Word.False
                }
                return Word.True
            }
            return Word.NIL
        }
    }

    /**
     * Mirrors and: the first TRUE-tagged Word gives True and the first non-Word gives NIL, in
     * argument order. If neither occurs the result is False, and no arguments give NIL.
     */
    class CoreOr : Function("or") {
        override fun call(pars: Array<Token>): Token {
            if (pars.isNotEmpty()) {
                for (t in pars) {
                    if (t !is Word) return Word.NIL
                    if (t.tag == Tag.TRUE) return Word.True
                }
                return Word.False
            }
            return Word.NIL
        }
    }

    /**
     * Wraps the argument array as a list token, so zero arguments give an empty list.
     */
    class CoreList : Function("list") {
        override fun call(pars: Array<Token>): Token {
            return cn.brivolia.hime.lexer.Array(pars)
        }
    }

    /**
     * Flattens one level: the elements of each Array argument are spliced in and other tokens are
     * added as they are. (append (list 1 2) 3) gives [1, 2, 3], while nested Arrays inside those
     * elements stay nested.
     */
    class CoreAppend : Function("append") {
        override fun call(pars: Array<Token>): Token {
            val temp = ArrayList<Token>()
            for (t in pars) {
                if (t is cn.brivolia.hime.lexer.Array) {
                    temp.addAll(t.tokens)
                } else temp.add(t)
            }
            return cn.brivolia.hime.lexer.Array(temp)
        }
    }

    /**
     * Builds a two-element list from the first two arguments. Fewer than two arguments make
     * pars[1] throw.
     */
    class CoreCons : Function("cons") {
        override fun call(pars: Array<Token>): Token {
            val tokens = arrayOfNulls<Token>(2)
            tokens[0] = pars[0]
            tokens[1] = pars[1]
            return cn.brivolia.hime.lexer.Array(tokens)
        }
    }

    /**
     * Returns the first element of an Array argument, or NIL for any other token.
     */
    class CoreCar : Function("car") {
        override fun call(pars: Array<Token>): Token {
            return if (pars[0] is cn.brivolia.hime.lexer.Array) (pars[0] as cn.brivolia.hime.lexer.Array).get(0) else Word.NIL
        }
    }

    /**
     * Copies the elements and removes the first element equal to the head, which is the head
     * itself. When exactly one element remains, that element is returned bare rather than as a
     * list, so cdr of (cons 1 2) is 2. An empty Array makes tokens[0] throw.
     */
    class CoreCdr : Function("cdr") {
        override fun call(pars: Array<Token>): Token {
            if (pars[0] is cn.brivolia.hime.lexer.Array) {
                val array = ArrayList<Token>()
                array.addAll((pars[0] as cn.brivolia.hime.lexer.Array).tokens)
                array.remove((pars[0] as cn.brivolia.hime.lexer.Array).tokens[0])
                return if (array.size == 1)
                    array[0]
                else cn.brivolia.hime.lexer.Array(array)
            }
            return Word.NIL
        }
    }

    /**
     * The index must be a Num. intValueExact throws ArithmeticException when it does not fit in an
     * Int.
     */
    class CoreGet : Function("get") {
        override fun call(pars: Array<Token>): Token {
            return if (pars.size < 2 || pars[0] !is cn.brivolia.hime.lexer.Array || pars[1] !is Num) Word.NIL
            else (pars[0] as cn.brivolia.hime.lexer.Array)[(pars[1] as Num).value.intValueExact()]
        }
    }

    /**
     * Copies the elements into a new Array, replaces the element at the given index there, and
     * returns the copy rather than writing into the first argument's Array.
     */
    class CoreSet : Function("set") {
        override fun call(pars: Array<Token>): Token {
            if (pars.size < 3 || pars[0] !is cn.brivolia.hime.lexer.Array || pars[1] !is Num) return Word.NIL
            val array = cn.brivolia.hime.lexer.Array(ArrayList())
            for (p in (pars[0] as cn.brivolia.hime.lexer.Array).tokens) {
                array.add(p)
            }
            array[(pars[1] as Num).value.intValueExact()] = pars[2]
            return array
        }
    }

    /**
     * With two arguments, returns a new Array with the second argument appended. With three, the
     * second must be a Num index, or the cast throws, and the third is inserted at that position.
     * Either way the result is built from a copy of the elements.
     */
    class CoreAdd : Function("add") {
        override fun call(pars: Array<Token>): Token {
            if (pars.size >= 2 && pars[0] is cn.brivolia.hime.lexer.Array) {
                val array: cn.brivolia.hime.lexer.Array
                if (pars.size < 3) {
                    array = cn.brivolia.hime.lexer.Array(ArrayList())
                    for (p in (pars[0] as cn.brivolia.hime.lexer.Array).tokens) {
                        array.add(p)
                    }
                    array.add(pars[1])
                } else {
                    array = cn.brivolia.hime.lexer.Array(ArrayList())
                    for (p in (pars[0] as cn.brivolia.hime.lexer.Array).tokens) {
                        array.add(p)
                    }
                    array.add((pars[1] as Num).value.intValueExact(), pars[2])
                }
                return array
            }
            return Word.NIL
        }
    }

    class CoreRange : Function("range") {
        override fun call(pars: Array<Token>): Token {
            return if (pars.size < 2 || pars[0] !is Num || pars[1] !is Num) Word.NIL else {
                val start = (pars[0] as Num).value
                val end = (pars[1] as Num).value
                // A third argument, when present, must be a Num, or the cast throws. A negative
                // step counts down: (range 10 1 -3) gives a count of (1 - 10) / -3 = 3, plus one,
                // so 10, 7, 4, 1.
                val step = if (pars.size < 3) BigInteger.ONE else (pars[2] as Num).value
                val size = BigDecimal(end.subtract(start)).divide(BigDecimal(step), 0, RoundingMode.FLOOR).toBigInteger()
                val array = ArrayList<Token>()
                var i = BigInteger.ZERO
                // The end is inclusive and the count is (end - start) / step + 1, with the
                // division rounded down. (range 1 10 3) gives 1, 4, 7, 10, and (range 1 9 3) gives
                // 1, 4, 7. An end below start with a positive step gives an empty list. A zero step
                // makes the division throw ArithmeticException.
                while (i <= size) {
                    val integer = start.add(i.multiply(step))
                    array.add(toNum(integer))
                    i += BigInteger.ONE
                }
                cn.brivolia.hime.lexer.Array(array)
            }
        }
    }

    /**
     * Every argument is parsed from its string form as a BigDecimal, so a non-numeric token throws
     * NumberFormatException. A Num is returned when the plain string of the simplified sum has no
     * decimal point, otherwise a Real.
     */
    class CoreSum : Function("+") {
        override fun call(pars: Array<Token>): Token {
            return if (pars.isEmpty()) Word.NIL
            else {
                var num = BigDecimal.ZERO
                for (t in pars) {
                    num = num.add(BigDecimal(t.toString()))
                }
                return if (!num.simplification().toPlainString().contains("."))
                    toNum(BigInteger(num.simplification().toPlainString()))
                else toReal(num)
            }
        }
    }

    /**
     * Subtracts each later argument from the first. A single argument is returned unchanged, not
     * negated, so (- 5) is 5.
     */
    class CoreSub : Function("-") {
        override fun call(pars: Array<Token>): Token {
            return if (pars.isEmpty()) Word.NIL
            else {
                var num = BigDecimal(pars[0].toString())
                for (i in 1 until pars.size) {
                    num = num.subtract(BigDecimal(pars[i].toString()))
                }
                return if (!num.simplification().toPlainString().contains("."))
                    toNum(BigInteger(num.simplification().toPlainString()))
                else toReal(num)
            }
        }
    }

    /**
     * Divides left to right, keeping 10 decimal places and rounding toward positive infinity, so
     * (/ 1 3) gives 0.3333333334. A dividend whose string is exactly "0" returns 0 at once.
     */
    class CoreDiv : Function("/") {
        override fun call(pars: Array<Token>): Token {
            return if (pars.isEmpty()) Word.NIL
            else {
                var num = BigDecimal(pars[0].toString())
                if (num.toString() == "0") return Num.toNum(0)
                for (i in 1 until pars.size) {
                    // A divisor whose string is exactly "0" returns Int.MAX_VALUE as a Num instead
                    // of dividing. A divisor written "0.0" fails that test and reaches divide,
                    // which throws ArithmeticException.
                    if (pars[i].toString() == "0") return toNum(Int.MAX_VALUE)
                    num = num.divide(BigDecimal(pars[i].toString()), 10, RoundingMode.CEILING)
                }
                return if (!num.simplification().toPlainString().contains("."))
                    toNum(BigInteger(num.simplification().toPlainString()))
                else toReal(num)
            }
        }
    }

    /**
     * Multiplies every argument into a product that starts from one, then picks Num or Real by the
     * same decimal-point test as +.
     */
    class CoreMult : Function("*") {
        override fun call(pars: Array<Token>): Token {
            return if (pars.isEmpty()) Word.NIL
            else {
                var num = BigDecimal.ONE
                for (t in pars) {
                    num = num.multiply(BigDecimal(t.toString()))
                }
                return if (!num.simplification().toPlainString().contains("."))
                    toNum(BigInteger(num.simplification().toPlainString()))
                else toReal(num)
            }
        }
    }

    /**
     * Joins the string forms of all arguments with no separator, writes them with a trailing line
     * break, and flushes. It also raises Config.OUT to record that output was written.
     */
    class Println(val context: HimeContext) : Function("println") {
        override fun call(pars: Array<Token>): Token {
            val builder = StringBuilder()
            for (token in pars) {
                builder.append(token.toString())
            }
            context.writer.write(builder.toString() + '\n')
            context.writer.flush()
            Config.OUT = true
            return Word.NIL
        }
    }

    /**
     * Same as println but without the trailing line break. It also sets Config.OUT.
     */
    class Print(val context: HimeContext) : Function("print") {
        override fun call(pars: Array<Token>): Token {
            val builder = StringBuilder()
            for (token in pars) {
                builder.append(token.toString())
            }
            context.writer.write(builder.toString())
            context.writer.flush()
            Config.OUT = true
            return Word.NIL
        }
    }

}
