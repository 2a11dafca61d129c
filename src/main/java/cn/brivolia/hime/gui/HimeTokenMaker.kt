/*
 * Splits one line of editor text into RSyntaxTextArea tokens, choosing each token's type from the
 * first char of its run. A word is first looked up in the shared tokenMap, which SymbolList fills
 * while a script runs in the window, so names the script defines take colours. initialTokenType is
 * not used, so no state carries from one line to the next.
 */
package cn.brivolia.hime.gui

import org.fife.ui.rsyntaxtextarea.Token
import org.fife.ui.rsyntaxtextarea.TokenMakerBase

import java.util.concurrent.ConcurrentHashMap

import javax.swing.text.Segment

/**
 * Highlights Hime for the editor: parentheses, strings, numbers, and the names in tokenMap.
 */
class HimeTokenMaker : TokenMakerBase() {

    override fun getTokenList(text: Segment, initialTokenType: Int, startOffset: Int): Token {
        resetTokenList()
        val array = text.array
        val end = text.offset + text.count
        var i = text.offset
        while (i < end) {
            val start = i
            val type = when (array[i]) {
                '(', ')' -> {
                    i++
                    Token.SEPARATOR
                }
                ' ', '\t' -> {
                    while (i < end && (array[i] == ' ' || array[i] == '\t')) i++
                    Token.WHITESPACE
                }
                '"' -> {
                    // An unclosed string runs to the line's end; a closing quote, when present,
                    // belongs to the token.
                    i++
                    while (i < end && array[i] != '"') i++
                    if (i < end) i++
                    Token.LITERAL_STRING_DOUBLE_QUOTE
                }
                else -> {
                    // A word stops at a space, tab, parenthesis or quote, so "f(" yields the word
                    // "f".
                    while (i < end && array[i] !in " \t()\"") i++
                    val word = String(array, start, i - start)
                    // "-3" and "1.5" parse as BigDecimal and colour as numbers unless tokenMap
                    // names them.
                    tokenMap[word] ?: if (word.toBigDecimalOrNull() != null) Token.LITERAL_NUMBER_DECIMAL_INT else Token.IDENTIFIER
                }
            }
            // addToken takes an inclusive end, hence i - 1; the last argument maps the segment
            // start to a document offset.
            addToken(array, start, i - 1, type, startOffset + start - text.offset)
        }
        addNullToken()
        return firstToken
    }

    companion object {
        /**
         * Names the running scripts define, with their token types (FUNCTION or VARIABLE).
         */
        val tokenMap = ConcurrentHashMap<String, Int>()
    }
}
