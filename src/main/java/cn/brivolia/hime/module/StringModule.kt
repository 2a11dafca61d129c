/*
 * Registers string-handling functions under the module name hime.string, adding each function
 * object once in init. Every function reads its arguments by converting tokens to text with
 * toString and returns a Word or a list token. Each one answers Word.NIL when there are too few
 * arguments or, where the types are checked, when they are the wrong type.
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
import cn.brivolia.hime.toNum
import cn.brivolia.hime.toWord

class StringModule : Module("hime.string") {

  override fun init(context: HimeContext) {
    addFunction(Replace())
    addFunction(Substring())
    addFunction(Split())
    addFunction(StringToList())
    addFunction(Format())
    addFunction(IndexOf())
    addFunction(LastIndexOf())
  }

  class IndexOf : Function("string-index") {
    override fun call(pars: Array<Token>): Token {
      return if (pars.size >= 2) {
        val str = pars[0].toString()
        val text = pars[1].toString()
        // Kotlin's indexOf yields the first match position, or -1 when the text is absent:
        // "banana" with "an" gives 1, while LastIndexOf below gives 3 for the same input.
        str.indexOf(text).toNum()
      } else Word.NIL
    }
  }

  class LastIndexOf : Function("string-last-index") {
    override fun call(pars: Array<Token>): Token {
      return if (pars.size >= 2) {
        val str = pars[0].toString()
        val text = pars[1].toString()
        str.lastIndexOf(text).toNum()
      } else Word.NIL
    }
  }

  class Format : Function("string-format") {
    override fun call(pars: Array<Token>): Token {
      return if (pars.size < 2) Word.NIL
      else {
        val arguments = arrayOfNulls<Any?>(pars.size - 1)
        for (i in 0 until (pars.size - 1)) {
          // Num becomes Long and Real becomes Double so that %d and %f specifiers receive matching
          // types; for example, "%d/%.1f" with 3 and 2.5 gives "3/2.5" in the default locale.
          arguments[i] = when (val par = pars[i + 1]) {
            is Num -> par.value.toLong()
            is Real -> par.value.toDouble()
            else -> par.toString()
          }
        }
        pars[0].toString().format(*arguments).toWord()
      }
    }
  }

  class StringToList : Function("string->list") {
    override fun call(pars: Array<Token>): Token {
      val result: Token
      if (pars.isNotEmpty() && pars[0] is Word) {
        result = HJList(ArrayList())
        // The string is split into UTF-16 chars, so an empty string yields an empty list and a
        // surrogate pair becomes two entries.
        val array = pars[0].toString().toCharArray()
        array.forEach {
          result.add(Word(it.toString(), Tag.STR))
        }
      } else result = Word.NIL
      return result
    }
  }

  class Replace : Function("string-replace") {
    override fun call(pars: Array<Token>): Token {
      return if (pars.size >= 3)
        // The pattern argument is compiled as a regex, so "." matches any character: "a.b" with
        // "." and "-" gives "---". A $ in the replacement refers to capture groups.
        pars[0].toString().replace(pars[1].toString().toRegex(), pars[2].toString()).toWord()
      else Word.NIL
    }
  }

  class Substring : Function("string-substring") {
    override fun call(pars: Array<Token>): Token {
      return if (pars.size >= 3 && pars[1] is Num && pars[2] is Num)
        // Start is inclusive and end is exclusive, so "hello" with 1 and 3 gives "el"; indices
        // outside the string, or a start after the end, throw.
        pars[0].toString().substring((pars[1] as Num).value.toInt(), (pars[2] as Num).value.toInt()).toWord()
      else Word.NIL
    }
  }

  class Split : Function("string-split") {
    override fun call(pars: Array<Token>): Token {
      return if (pars.size >= 2) {
        val result = HJList(ArrayList())
        // The delimiter is literal rather than a regex, and empty pieces are kept: "a,,b" split on
        // "," gives "a", "", "b".
        pars[0].toString().split(pars[1].toString()).forEach { s -> result.add(Word(s, Tag.STR)) }
        result
      } else Word.NIL
    }
  }

}
