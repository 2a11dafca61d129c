/*
 * Wraps a script-defined function: it holds an analysis context, the body statements and the
 * parameter names, and on each call runs the body in a copy of that context with the parameters
 * bound to the arguments in order.
 */
package cn.brivolia.hime.function

import cn.brivolia.hime.inter.ASTNode
import cn.brivolia.hime.inter.Function
import cn.brivolia.hime.lexer.Token
import cn.brivolia.hime.lexer.Word
import cn.brivolia.hime.semantic.Analysis

class CustomFun : Function {
    private val als: Analysis
    private val functionAst: Array<out ASTNode?>
    private val prs: Array<out String?>

    constructor(als: Analysis, name: String?, functionAst: Array<out ASTNode?>,
                prs: Array<out String?>) : super(name) {
        this.als = als
        this.functionAst = functionAst
        this.prs = prs
    }

    override fun call(pars: Array<Token?>): Token {
        // Fewer arguments than parameters yields NIL without running the body; extra arguments are
        // accepted but ignored, since only prs.size of them are bound.
        return if (pars.size < prs.size) {
            Word.NIL
        } else {
            // Parameters are bound in temp, the object returned by als.copy(), not in als itself.
            val temp = als.copy()
            var len = prs.size
            var i = 0
            while (i < len) {
                temp.addVariable(prs[i], pars[i])
                i++
            }
            // Run every statement of the body; the last one's token is the result
            var ast = functionAst[0]!!.copy()
            len = functionAst.size
            i = 1
            while (i < len) {
                temp.call(ast)
                ast = functionAst[i]!!.copy()
                i++
            }
            temp.call(ast)
            ast.tok
        }
    }
}
