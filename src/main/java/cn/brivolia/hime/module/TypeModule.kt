/*
 * Offers type predicates under hime.type that check every argument. The return inside forEach
 * leaves call at the first mismatch with Word.False, and otherwise call returns Word.True. With no
 * arguments, each predicate answers Word.True.
 */
package cn.brivolia.hime.module

import cn.brivolia.hime.api.scripting.HimeContext
import cn.brivolia.hime.inter.Function
import cn.brivolia.hime.inter.Module
import cn.brivolia.hime.lexer.Array as HJList
import cn.brivolia.hime.lexer.Num
import cn.brivolia.hime.lexer.Real
import cn.brivolia.hime.lexer.Tag
import cn.brivolia.hime.lexer.Token
import cn.brivolia.hime.lexer.Word

class TypeModule : Module("hime.type") {

  override fun init(context: HimeContext) {
    addFunction(IsString())
    addFunction(IsNum())
    addFunction(IsReal())
    addFunction(IsArray())
  }

  class IsString : Function("is-string") {
    override fun call(pars: Array<Token>): Token {
      // Only Words tagged STR count, so a Word with any other tag is rejected; a string followed
      // by a Num gives False.
      pars.forEach { if (it !is Word || it.tag != Tag.STR) return Word.False }
      return Word.True
    }
  }

  class IsNum : Function("is-num") {
    override fun call(pars: Array<Token>): Token {
      pars.forEach { if (it !is Num) return Word.False }
      return Word.True
    }
  }

  class IsReal : Function("is-real") {
    override fun call(pars: Array<Token>): Token {
      pars.forEach { if (it !is Real) return Word.False }
      return Word.True
    }
  }

  class IsArray : Function("is-list") {
    override fun call(pars: Array<Token>): Token {
      // HJList is the lexer's Array type imported under an alias, not Kotlin's Array.
      pars.forEach { if (it !is HJList) return Word.False }
      return Word.True
    }
  }

}
