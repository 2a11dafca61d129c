package cn.brivolia.hime.inter;

import cn.brivolia.hime.KotlinExtendKt;
import cn.brivolia.hime.lexer.Num;
import cn.brivolia.hime.lexer.Real;
import cn.brivolia.hime.lexer.Tag;
import cn.brivolia.hime.lexer.Token;
import cn.brivolia.hime.lexer.Word;
import cn.brivolia.hime.semantic.Analysis;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * 解释器内的函数，与变量同存于变量表中
 */
public abstract class Function extends Token {
    public final String name;
    /**
     * A keep function gets its raw node and the scope instead of evaluated arguments.
     */
    public final boolean keep;
    /**
     * The Analysis that calls this function; callers set it before each call.
     */
    public Analysis analysis;

    public Function(String name) {
        this(name, false);
    }

    public Function(String name, boolean keep) {
        super(Tag.FUNCTION);
        this.name = name;
        this.keep = keep;
    }

    public abstract Token call(Token[] pars);

    protected Num toNum(BigInteger value) {
        return Num.toNum(value);
    }

    protected Num toNum(int value) {
        return Num.toNum(value);
    }

    protected Real toReal(BigDecimal value) {
        return Real.toReal(value);
    }

    protected Word toWord(String value) {
        return KotlinExtendKt.toWord(value);
    }

    protected Word toBool(boolean value) {
        return KotlinExtendKt.toBool(value);
    }

    @Override
    public String toString() {
        return name;
    }
}
