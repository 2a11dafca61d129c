/*
 * Implements the script function require, which pulls definitions into the calling analysis from a
 * registered module, a script file, or both under the same name. The first argument is checked as
 * a module name, whose functions and variables are copied in, and is then turned into a file path
 * whose script is lexed, parsed and run in a fresh Analysis. The variables that run leaves in its
 * head are copied into the caller. With no arguments nothing happens.
 */
package cn.brivolia.hime.function

import cn.brivolia.hime.Format
import cn.brivolia.hime.exceptions.HimeModuleException
import cn.brivolia.hime.inter.Function
import cn.brivolia.hime.inter.Module
import cn.brivolia.hime.lexer.Lexer
import cn.brivolia.hime.lexer.Token
import cn.brivolia.hime.lexer.Word
import cn.brivolia.hime.parser.Parser
import cn.brivolia.hime.semantic.Analysis

import java.io.File
import java.nio.file.Files

/**
 * 用于引入外部方法块
 */
class RequireFun : Function("require") {
    /**
     * 原理: 识别出引入的是
     * [模块]
     * [文件]
     * 模块的方法和变量会加入当前命名空间
     * 文件则是将单独的外部文件编译执行后把其中的变量加入命名空间
     */
    override fun call(pars: Array<Token?>): Token {
        if (pars.isNotEmpty()) {
            val path = pars[0].toString()
            // Even after containsModule succeeds, a null from getModule throws
            // HimeModuleException.
            if (analysis.containsModule(path)) {
                val module: Module = analysis.getModule(path)
                    ?: throw HimeModuleException("Module $path does not exist!!!")

                // 添加方法
                for (func in module.functions) {
                    analysis.addFunction(func)
                }

                // 添加变量
                for ((key, value) in module.variableMap) {
                    analysis.addVariable(key, value)
                }
            }

            // Dots become directory separators relative to the working directory, e.g. "lib.util"
            // maps to ./lib/util.hime.
            val file = File("./" + path.replace(".", "/") + ".hime")
            if (file.exists()) {
                val lex = Lexer()
                lex.pushData(Format.format(Files.readString(file.toPath())))
                val parser = Parser(lex)
                val asts = parser.program()
                // The file runs in a new Analysis built from the current head, and only the
                // variables found in temp.head afterwards are copied back; functions it defines
                // are not copied by these loops.
                val temp = Analysis(analysis.head)
                for (ast in asts) {
                    temp.call(ast)
                }
                for ((k, v) in temp.head.variableMap) {
                    analysis.addVariable(k, v)
                }
            }
        }
        // NIL is returned whether or not a module or file was found.
        return Word.NIL
    }
}
