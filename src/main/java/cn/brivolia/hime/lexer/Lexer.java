/*
 * Turns source text into tokens one scan() at a time: pushData stores the text as lines, read()
 * moves a one-char lookahead through them, and scan() builds one token from it. Spaces,
 * parentheses and reserved lexemes come back as shared Word instances, so callers can compare them
 * with ==. After a number or identifier, index is stepped back so the next scan rereads the char
 * that ended it.
 */
package cn.brivolia.hime.lexer;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Lexer {

    public int line = 0;

    /**
     * Lookahead char loaded by read(); scan() picks the token kind from it.
     */
    char peek = ' ';
    /**
     * Reserved lexemes mapped to their shared Word, filled by the constructor.
     */
    final Map<String, Word> words = new HashMap<>();

    void reserve(Word w) {
        words.put(w.lexeme, w);
    }

    public Lexer() {
        reserve(Word.True);
        reserve(Word.False);
        reserve(Word.ELSE);
        reserve(Word.NIL);
    }

    /**
     * Position in the current line of the next char to load; scan() decrements it to push a char
     * back.
     */
    int index = 0;

    /**
     * Input lines without their newline characters; read() skips empty ones.
     */
    final List<char[]> data = new LinkedList<>();

    /**
     * Loads the next char into peek, going on to the next line with chars once a line is used up.
     * state turns false once line moves past the last stored line, which is what ends Parser's
     * scan loop; peek is then a space.
     */
    void read() {
        char[] chars = data.get(line);
        while (index >= chars.length) {
            line++;
            index = 0;
            if (line >= data.size()) {
                state = false;
                peek = ' ';
                return;
            }
            chars = data.get(line);
        }
        peek = chars[index++];
    }

    /**
     * True while a string literal is open, so pushData keeps newlines inside the line instead of
     * splitting there.
     */
    boolean keep = false;

    public boolean state;

    /**
     * Each call adds new lines after the stored ones; text after the last newline is stored only
     * if it is non-empty.
     */
    public void pushData(String data) {
        state = true;
        StringBuilder builder = new StringBuilder();
        for (char c : data.toCharArray()) {
            // 不在字符串内时，遇到换行符则另起一行
            if (!keep && c == '\n') {
                this.data.add(builder.toString().toCharArray());
                builder = new StringBuilder();
            } else {
                builder.append(c);
            }
        }
        if (builder.length() > 0) {
            this.data.add(builder.toString().toCharArray());
        }
    }

    public Token scan() {
        read();
        switch (peek) {
            case ' ':
                return Word.SP;
            case '(':
                return Word.LB;
            case ')':
                return Word.RB;
            default:

        }
        boolean negative = false;
        // A minus is a sign only when the next char on the same line is a digit and is not the
        // line's last char; otherwise it starts an identifier, as in (- a b).
        if (peek == '-' && index < data.get(line).length - 1 && Character.isDigit(data.get(line)[index])) {
            negative = true;
            read();
        }
        if (Character.isDigit(peek)) {
            BigInteger v = BigInteger.ZERO;
            while (state && Character.isDigit(peek)) {
                v = v.multiply(BigInteger.valueOf(10)).add(BigInteger.valueOf(Character.digit(peek, 10)));
                read();
            }

            // peek still holds the char that stopped the digits, so the dot test works, and the
            // next read loads that char again.
            index--;
            if (peek != '.') {
                // v - 2v negates the value: 12 - 24 = -12.
                return negative ? new Num(v.subtract(v.multiply(BigInteger.TWO))) : new Num(v);
            }
            BigDecimal x = new BigDecimal(v.toString());
            BigDecimal d = BigDecimal.valueOf(10);
            // Rereads the pushed-back dot; the loop's first read then loads the first fraction
            // digit, so "7." gives Real 7.
            read();
            for (; ; ) {
                read();
                if (!state || !Character.isDigit(peek)) {
                    break;
                }
                // Each digit adds digit/10^k exactly: "3.25" gives 3 + 2/10 + 5/100.
                x = x.add(BigDecimal.valueOf(Character.digit(peek, 10)).divide(d));
                d = d.multiply(BigDecimal.valueOf(10));
            }
            index--;
            return negative ? new Real(x.subtract(x.multiply(BigDecimal.valueOf(2)))) : new Real(x);
        }
        if (peek == '"') {
            keep = true;
            StringBuilder builder = new StringBuilder();
            // skip marks a pending escape: a backslash before another backslash or a quote escapes
            // it, so "\\" gives one backslash and "\"" a quote that does not close the string. Any
            // other backslash is kept. An unclosed string ends when input runs out.
            boolean skip = false;
            for (; ; ) {
                read();
                if (peek == '\\' && (skip || index < data.get(line).length
                        && (data.get(line)[index] == '\\' || data.get(line)[index] == '"'))
                ) {
                    if (skip) {
                        skip = false;
                        builder.append("\\");
                        continue;
                    }
                    skip = true;
                    continue;
                }
                if (!state || peek == '"') {
                    if (skip) {
                        skip = false;
                        builder.append("\"");
                        continue;
                    }
                    keep = false;
                    break;
                }
                builder.append(peek);
            }
            return new Word(builder.toString(), Tag.STR);
        }
        if (peek != ' ' && peek != '(' && peek != ')') {
            StringBuilder builder = new StringBuilder();
            // Runs to a space, ')' or end of input; '(' does not end it, so f(x is one identifier.
            while (state && peek != ' ' && peek != ')') {
                builder.append(peek);
                read();
            }
            index--;
            String s = builder.toString();
            // Reserved lexemes return the shared instance, so identity checks against Word
            // constants hold.
            if (words.containsKey(s)) {
                return words.get(s);
            }
            return new Word(builder.toString(), Tag.ID);
        }
        return new Token(peek);
    }
}
