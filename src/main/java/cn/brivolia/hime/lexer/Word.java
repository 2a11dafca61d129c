package cn.brivolia.hime.lexer;

import java.util.Objects;

/**
 * 用于描述保留字、标识符与字符串，lexeme 为其文本
 *
 * @see Token
 */
public class Word extends Token {
    public final String lexeme;

    public static final Word True = new Word("true", Tag.TRUE);
    public static final Word False = new Word("false", Tag.FALSE);
    public static final Word ELSE = new Word("else", Tag.ELSE);
    public static final Word NIL = new Word("nil", Tag.NIL);
    /**
     * Lexer hands out these three shared instances, so Parser compares them by identity.
     */
    public static final Word SP = new Word(" ", Tag.SP);
    public static final Word LB = new Word("(", Tag.LB);
    public static final Word RB = new Word(")", Tag.RB);
    /**
     * Head that Parser puts before a list whose own head is a list. Its lexeme holds a ')', which
     * ends every word the Lexer reads, so no script name can stand for it.
     */
    public static final Word STRUCTURE = new Word("()", Tag.STRUCTURE);

    public Word(String lexeme, Tag tag) {
        super(tag);
        this.lexeme = lexeme;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Word)) {
            return false;
        }
        Word word = (Word) o;
        return tag == word.tag && lexeme.equals(word.lexeme);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tag, lexeme);
    }

    @Override
    public String toString() {
        return lexeme;
    }
}
