package cn.brivolia.hime.lexer;

/**
 * 解释器内所有数据的基类，tag 描述其类型
 *
 * @see Tag
 */
public class Token {
    public final Tag tag;

    public Token(Tag tag) {
        this.tag = tag;
    }

    /**
     * A char the Lexer could not place; Parser takes a DA token as a list head, like a Word.
     */
    public Token(char c) {
        this(Tag.DA);
    }
}
