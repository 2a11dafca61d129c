/*
 * Provides clock access and date conversion under hime.time, representing instants as epoch
 * milliseconds held in Num tokens. FormatTime and ParseTime take a SimpleDateFormat pattern as
 * their first argument and build a fresh formatter on each call. They use the JVM default time
 * zone and locale.
 */
package cn.brivolia.hime.module

import cn.brivolia.hime.api.scripting.HimeContext
import cn.brivolia.hime.inter.Function
import cn.brivolia.hime.inter.Module
import cn.brivolia.hime.lexer.Num
import cn.brivolia.hime.lexer.Tag
import cn.brivolia.hime.lexer.Token
import cn.brivolia.hime.lexer.Word

import java.text.SimpleDateFormat
import java.util.Date

class TimeModule : Module("hime.time") {

  override fun init(context: HimeContext) {
    addFunction(Time())
    addFunction(FormatTime())
    addFunction(ParseTime())
  }

  class Time : Function("time") {
    override fun call(pars: Array<out Token>): Token {
      // The value is milliseconds since the Unix epoch, the same unit that FormatTime expects and
      // ParseTime returns.
      return Num.toNum(Date().time)
    }
  }

  class FormatTime : Function("time-format") {
    override fun call(pars: Array<out Token>): Token {
      return if (pars.size >= 2 && pars[0] is Word && pars[1] is Num) {
        val sdf = SimpleDateFormat((pars[0] as Word).lexeme)
        Word(sdf.format(Date((pars[1] as Num).value.toLong())), Tag.STR)
      } else Word.NIL
    }
  }

  class ParseTime : Function("time-parse") {
    override fun call(pars: Array<out Token>): Token {
      return if (pars.size >= 2 && pars[0] is Word && pars[1] is Word) {
        val sdf = SimpleDateFormat((pars[0] as Word).lexeme)
        // Text that does not match the pattern makes parse throw ParseException instead of
        // returning NIL.
        Num.toNum(sdf.parse((pars[1] as Word).lexeme).time)
      } else Word.NIL
    }
  }

}
