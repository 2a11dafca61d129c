/*
 * Registers four list functions for scripts under the module "hime.list": reverse, map, filter and
 * sort over Array tokens. Each one returns Word.NIL when its arguments have the wrong shape. Each
 * builds a new Array and leaves its input list as it was. Map and Filter look up the script
 * function named by their first argument and hand it the current analysis before each call. Sort
 * turns numbers into BigDecimal, merge-sorts them in descending order, then reads them back to
 * front to give ascending output.
 */
package cn.brivolia.hime.module

import cn.brivolia.hime.api.scripting.HimeContext
import cn.brivolia.hime.inter.Function
import cn.brivolia.hime.inter.Module
import cn.brivolia.hime.lexer.Array
import cn.brivolia.hime.lexer.Num
import cn.brivolia.hime.lexer.Real
import cn.brivolia.hime.lexer.Token
import cn.brivolia.hime.lexer.Word
import cn.brivolia.hime.simplification
import java.math.BigDecimal
import java.math.BigInteger

class ListModule : Module("hime.list") {
    override fun init(context: HimeContext) {
        addFunction(Reverse())
        addFunction(Map())
        addFunction(Filter())
        addFunction(Sort())
    }

    class Reverse : Function("reverse") {
        override fun call(pars: kotlin.Array<Token>): Token {
            // With no arguments, or a first argument that is not an Array, the result is NIL;
            // later arguments are ignored.
            if (pars.isEmpty() || pars[0] !is Array) {
                return Word.NIL
            }

            val list = Array(ArrayList())
            val tokens = (pars[0] as Array).tokens
            // Appending from the last index to the first reverses the list, so [a, b, c] becomes
            // [c, b, a]; an empty input gives an empty Array.
            for (i in tokens.indices.reversed()) {
                list.tokens.add(tokens[i])
            }
            return list
        }
    }

    class Map : Function("map") {
        override fun call(pars: kotlin.Array<Token>): Token {
            // The first argument names the function to apply and the second must be an Array;
            // arguments after that are cast to Array without a check.
            if (pars.size < 2 || pars[1] !is Array) {
                return Word.NIL
            }

            val list = Array(ArrayList())
            val tokens = (pars[1] as Array).tokens
            for (i in tokens.indices) {
                val func = analysis.getFunction(pars[0].toString())
                func.analysis = analysis
                // Each call gets pars.size - 1 arguments: element i of the second argument, then
                // element i of each later Array, so map f [1, 2] [3, 4] calls f(1, 3) and f(2, 4);
                // the second argument's length sets the number of calls.
                list.add(func.call(kotlin.Array(pars.size - 1) { j -> if (j == 0) tokens[i] else (pars[j + 1] as Array).tokens[i] }))
            }
            return list
        }
    }

    class Filter : Function("filter") {
        override fun call(pars: kotlin.Array<Token>): Token {
            if (pars.size < 2 || pars[1] !is Array) {
                return Word.NIL
            }

            val list = Array(ArrayList())
            val tokens = (pars[1] as Array).tokens

            for (i in tokens.indices) {
                val func = analysis.getFunction(pars[0].toString())
                func.analysis = analysis
                val token = tokens[i]
                // An element is kept only when the predicate returns something equal to Word.True;
                // any other result drops it, and kept elements stay in their original order.
                if (func.call(arrayOf(token)) == Word.True) {
                    list.add(token)
                }
            }
            return list
        }
    }

    class Sort : Function("sort") {
        override fun call(pars: kotlin.Array<Token>): Token {
            if (pars.isEmpty() || pars[0] !is Array) {
                return Word.NIL
            }

            val list = Array(ArrayList())
            // A copy, so the sorted values written back below leave the list passed in as it was.
            val tokens = ArrayList((pars[0] as Array).tokens)

            // Every element must be a Num or a Real; the first other token makes the whole call
            // return NIL.
            val arr = kotlin.arrayOfNulls<BigDecimal>(tokens.size)
            for (i in tokens.indices) {
                when (val r = tokens[i]) {
                    is Num -> {
                        arr[i] = BigDecimal(r.value)
                    }
                    is Real -> {
                        arr[i] = r.value
                    }
                    else -> {
                        return Word.NIL
                    }
                }
            }
            // For an empty input, high is -1, so nothing is sorted and an empty Array is returned.
            mergeSort(arr, 0, arr.size - 1)
            for (i in arr.indices) {
                // The output type comes from the simplified value's text: with a decimal point it
                // becomes a Real holding the unsimplified BigDecimal, otherwise a Num parsed from
                // that text.
                val s = arr[i]?.simplification().toString()
                tokens[i] = if (s.contains(".")) {
                    Real(arr[i]!!)
                } else {
                    Num(BigInteger(s))
                }
            }
            // Reading the descending array backwards gives ascending order: [3, 1.5, 2] sorts to
            // [3, 2, 1.5] and is returned as [1.5, 2, 3].
            for (i in tokens.indices.reversed()) {
                list.tokens.add(tokens[i])
            }
            return list
        }

        /**
         * Merges the descending runs a[low..mid] and a[mid+1..high] and writes them back over the
         * same range; on equal values the right-hand one goes first, since only a strictly larger
         * left value wins.
         */
        private fun merge(a: kotlin.Array<BigDecimal?>, low: Int, mid: Int, high: Int) {
            val temp = kotlin.arrayOfNulls<BigDecimal>(high - low + 1)
            var i = low // 左指针
            var j = mid + 1 // 右指针
            var k = 0

            // 把较大的数先移到新数组中
            while (i <= mid && j <= high) {
                temp[k++] = if (a[i]!! > a[j]!!) a[i++] else a[j++]
            }

            // 把左边剩余的数移入数组
            while (i <= mid) {
                temp[k++] = a[i++]
            }

            // 把右边边剩余的数移入数组
            while (j <= high) {
                temp[k++] = a[j++]
            }

            // 把新数组中的数覆盖a数组
            for (k2 in temp.indices) {
                a[k2 + low] = temp[k2]
            }
        }

        private fun mergeSort(a: kotlin.Array<BigDecimal?>, low: Int, high: Int) {
            // Ranges of zero or one element end the recursion; 0..4, for example, splits into 0..2
            // and 3..4.
            val mid = (low + high) / 2
            if (low < high) {
                // 左边
                mergeSort(a, low, mid)
                // 右边
                mergeSort(a, mid + 1, high)
                // 左右归并
                merge(a, low, mid, high)
            }
        }
    }
}
