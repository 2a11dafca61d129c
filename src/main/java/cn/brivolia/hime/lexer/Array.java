/*
 * Wraps a mutable list of tokens as a script list value, with equality and hash following the
 * contents.
 */
package cn.brivolia.hime.lexer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 用于解释器内的列表
 *
 * @see Token
 */
public class Array extends Token {
    public final List<Token> tokens;

    /**
     * The given list is kept as it is, so changes through either reference are seen by the other.
     */
    public Array(List<Token> tokens) {
        super(Tag.ARRAY);
        this.tokens = tokens;
    }

    /**
     * The array is copied into an ArrayList, so add and add-at-index work; Arrays.asList alone is
     * fixed-size.
     */
    public Array(Token[] tokens) {
        this(new ArrayList<>(Arrays.asList(tokens)));
    }

    public void add(Token token) {
        tokens.add(token);
    }

    public void add(int index, Token token) {
        tokens.add(index, token);
    }

    public Token get(int index) {
        return tokens.get(index);
    }

    public void set(int index, Token token) {
        tokens.set(index, token);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Array && tokens.equals(((Array) o).tokens);
    }

    @Override
    public int hashCode() {
        return tokens.hashCode();
    }

    @Override
    public String toString() {
        // Prints as "[1, 2, 3]", the form the tests expect.
        return tokens.toString();
    }
}
