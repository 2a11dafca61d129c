/*
 * Holds a script integer as an unbounded BigInteger, so arithmetic on it cannot overflow. equals
 * also accepts a Real of the same value.
 */
package cn.brivolia.hime.lexer;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * 用于解释器内整数的处理
 *
 * @see Token
 */
public class Num extends Token {
    public final BigInteger value;

    public Num(BigInteger v) {
        super(Tag.NUM);
        value = v;
    }

    public static Num toNum(BigInteger v) {
        return new Num(v);
    }

    public static Num toNum(int v) {
        return new Num(BigInteger.valueOf(v));
    }

    public static Num toNum(long v) {
        return new Num(BigInteger.valueOf(v));
    }

    /**
     * A Real of the same magnitude is equal too, as Real.equals does the other way.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof Num) {
            return value.equals(((Num) o).value);
        } else if (o instanceof Real) {
            // compareTo on BigDecimal ignores scale, so 2 against 2.00 gives 0, where
            // BigDecimal.equals would give false.
            return new BigDecimal(value).compareTo(((Real) o).value) == 0;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Must agree with Real's hash for whole values, since Num 1 equals Real 1.0 and the tests
        // compare hash sets built from both.
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
