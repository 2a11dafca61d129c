/*
 * Builds an interpreter over a given scope and runs script text through it. The constructor fills
 * the scope first: core functions and require go in as functions, and each listed module is
 * initialised with the context and registered by its path. run formats the text, lexes and parses
 * it, then evaluates every top-level node in turn with one Analysis over that same scope. main
 * either opens the editor window or runs a file.
 */
package cn.brivolia.hime

import cn.brivolia.hime.api.scripting.HimeContext
import cn.brivolia.hime.function.RequireFun
import cn.brivolia.hime.gui.GUI
import cn.brivolia.hime.lexer.Lexer
import cn.brivolia.hime.lexer.Token
import cn.brivolia.hime.lexer.Word
import cn.brivolia.hime.module.AESModule
import cn.brivolia.hime.module.Base64Module
import cn.brivolia.hime.module.BarcodeModule
import cn.brivolia.hime.module.CoreModule
import cn.brivolia.hime.module.ListModule
import cn.brivolia.hime.module.QRCodeModule
import cn.brivolia.hime.module.RSAModule
import cn.brivolia.hime.module.StringModule
import cn.brivolia.hime.module.SystemModule
import cn.brivolia.hime.module.TimeModule
import cn.brivolia.hime.module.TypeModule
import cn.brivolia.hime.module.deaw.DrawModule
import cn.brivolia.hime.module.http.HttpModule
import cn.brivolia.hime.module.http.server.HttpServerModule
import cn.brivolia.hime.module.properties.PropertiesModule
import cn.brivolia.hime.module.socket.SocketModule
import cn.brivolia.hime.module.thread.ThreadModule
import cn.brivolia.hime.parser.Parser
import cn.brivolia.hime.semantic.Analysis
import cn.brivolia.hime.semantic.SymbolList

import java.io.File

/**
 * 解释器入口：向 symbolList 载入核心函数与 require，并登记全部模块
 */
class Hime(private val symbolList: SymbolList, context: HimeContext) {

    init {
        // Core functions land in the scope's variable map and are callable at once, whereas
        // modules only enter its module map, keyed by path.
        CoreModule(context).functions.forEach { symbolList.addFunction(it) }
        symbolList.addFunction(RequireFun())
        listOf(
            StringModule(), ListModule(), TypeModule(), TimeModule(), SystemModule(), Base64Module(),
            AESModule(), RSAModule(), BarcodeModule(), QRCodeModule(), DrawModule(), HttpModule(),
            HttpServerModule(), SocketModule(), PropertiesModule(), ThreadModule()
        ).forEach {
            // Each module gets the context before it is registered.
            it.init(context)
            symbolList.addModule(it)
        }
    }

    /**
     * Runs every top-level expression in order and returns the last one's value.
     */
    fun run(script: String): Token {
        val lexer = Lexer()
        lexer.pushData(Format.format(script))
        val analysis = Analysis(symbolList)
        // A script with no top-level expression returns NIL.
        var result: Token = Word.NIL
        for (ast in Parser(lexer).program()) {
            analysis.call(ast)
            // Evaluation writes each node's value back into its tok, so tok is read only after the
            // call.
            result = ast.tok
        }
        return result
    }
}

/**
 * `java -jar hime.jar FILE` runs FILE; with no file the editor window opens.
 */
fun main(args: Array<String>) {
    // With no argument the window opens; otherwise only args[0] is read and further arguments are
    // ignored.
    if (args.isEmpty()) {
        GUI.open()
    } else {
        val context = HimeContext()
        // The context's own bindings serve as the scope for the whole file.
        Hime(context.bindings, context).run(File(args[0]).readText())
    }
}
