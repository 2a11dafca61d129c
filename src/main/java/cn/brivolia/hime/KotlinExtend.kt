/*
 * Extension functions turn Kotlin and Java values into lexer tokens: integers become Num, decimals
 * become Real, strings become Word, and booleans become the shared Word.True or Word.False.
 * toToken picks a converter by runtime type, turns lists into Array tokens element by element, and
 * turns any other object into a word of its toString text. Helpers also trim trailing decimal
 * zeros, cast with an exception, and run a block while discarding any Throwable.
 */
package cn.brivolia.hime

import cn.brivolia.hime.lexer.Array
import cn.brivolia.hime.lexer.Num
import cn.brivolia.hime.lexer.Real
import cn.brivolia.hime.lexer.Tag
import cn.brivolia.hime.lexer.Token
import cn.brivolia.hime.lexer.Word

import java.math.BigDecimal
import java.math.BigInteger
import java.util.ArrayList

fun BigInteger.toNum(): Num {
    return Num.toNum(this)
}

fun Int.toNum(): Num {
    return Num.toNum(this)
}

fun Long.toNum(): Num {
    return Num.toNum(this)
}

fun BigDecimal.toReal(): Real {
    return Real.toReal(this)
}

fun Double.toReal(): Real {
    return Real.toReal(this)
}

fun Float.toReal(): Real {
    return Real.toReal(this)
}

fun String.toWord(): Word {
    return Word(this, Tag.STR)
}

fun Boolean.toBool(): Word {
    return if (this) {
        Word.True
    } else {
        Word.False
    }
}

/**
 * 精简结果
 */
fun BigDecimal.simplification(): BigDecimal {
    // BigDecimal equality includes scale, so only a zero of scale 0 returns here; a value like
    // 0.00 goes through the loop and ends as "0".
    if (this == BigDecimal.ZERO) return this
    var s = this.toPlainString()
    if (s.contains(".")) {
        var i = s.length - 1
        while (i >= 0) {
            // Stops once the dot is stripped, so integer zeros survive: "10.00" loses "0", "0" and
            // "." to give "10", and "1.500" stops at '5' to give "1.5".
            if (!s.contains(".")) {
                break
            }
            if (s[i] == '0' || s[i] == '.') {
                s = s.substring(0, i)
                i--
            } else {
                break
            }
        }
    }
    return BigDecimal(s)
}

fun Any.toToken(): Token = when (this) {
    is Boolean -> if (this) Word.True else Word.False
    is Int -> Num.toNum(this)
    is Long -> Num.toNum(this)
    is BigInteger -> Num.toNum(this)
    is Double -> Real.toReal(this)
    is Float -> Real.toReal(this)
    is BigDecimal -> Real.toReal(this)
    is String -> this.toWord()
    is List<*> -> {
        val array = Array(ArrayList())
        this.forEach {
            // A null list element throws here.
            array.add(it!!.toToken())
        }
        array
    }
    else -> this.toString().toWord()
}

inline fun <reified R> cast(any: Any?): R {
    // as? gives null on a type mismatch as well, so both null and a wrong type end in this
    // exception.
    return any as? R ?: throw RuntimeException("null is not ${R::class.java.name}")
}

inline fun forceRun(block: () -> Unit) = try {
    block()
} catch (e: Throwable) {
}
