/*
 * Exposes process termination to scripts under hime.system: exit with a Num argument ends the
 * running JVM using that number as the status, while any other call returns Word.NIL and execution
 * continues.
 */
package cn.brivolia.hime.module

import cn.brivolia.hime.api.scripting.HimeContext
import cn.brivolia.hime.inter.Function
import cn.brivolia.hime.inter.Module
import cn.brivolia.hime.lexer.Num
import cn.brivolia.hime.lexer.Token
import cn.brivolia.hime.lexer.Word
import kotlin.system.exitProcess

class SystemModule : Module("hime.system") {

  override fun init(context: HimeContext) {
    addFunction(Exit())
  }

  class Exit : Function("exit") {
    override fun call(pars: Array<Token>): Token {
      if (pars.isNotEmpty() && pars[0] is Num) {
        exitProcess((pars[0] as Num).value.toInt())
      }
      return Word.NIL
    }
  }

}
