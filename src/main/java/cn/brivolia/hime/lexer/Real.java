/*
 * Holds a decimal number token as a BigDecimal that compares by value: equals and hashCode ignore
 * scale and match a Num holding the same whole value, and toString prints the plain digits without
 * trailing fractional zeros.
 */
package cn.brivolia.hime.lexer;

import java.math.BigDecimal;

/**
 * 用于解释器内浮点数的处理，描述浮点数信息
 * <p>
 * const             - 无修饰   常量类型                   {@link Real#Real(BigDecimal)} <br>
 * </p>
 *
 * @see Token
 */
public class Real extends Token {
    public final BigDecimal value;

    public Real(BigDecimal v) {
        super(Tag.REAL);
        value = v;
    }

    public static Real toReal(BigDecimal f) {
        return new Real(f);
    }

    public static Real toReal(double f) {
        return new Real(BigDecimal.valueOf(f));
    }

    /**
     * The float is widened to double first, so 0.1f becomes 0.10000000149011612 rather than 0.1.
     */
    public static Real toReal(float f) {
        return new Real(BigDecimal.valueOf(f));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof Real) {
            Real real = (Real) o;
            // compareTo ignores scale, so 1.0 equals 1.00; a Num is compared after converting its
            // value to BigDecimal.
            return this.value.compareTo(real.value) == 0;
        } else if (o instanceof Num) {
            Num num = (Num) o;
            return this.value.compareTo(new BigDecimal(num.value)) == 0;
        }
        return false;
    }

    /**
     * Equal values hash alike: the scale is dropped, and a whole value hashes as its Num does.
     */
    @Override
    public int hashCode() {
        BigDecimal v = value.stripTrailingZeros();
        return v.scale() <= 0 ? v.toBigInteger().hashCode() : v.hashCode();
    }

    @Override
    public String toString() {
        if (BigDecimal.ZERO.equals(value)) {
            return value.toPlainString();
        }
        String s = value.toPlainString();
        if (s.contains(".")) {
            int i = s.length() - 1;
            // Trims trailing zeros and then the dot, stopping once the dot is gone: 2.500 gives
            // 2.5, 10.0 gives 10, and 0.00 gives 0.
            while (i >= 0 && s.contains(".")) {
                if (s.charAt(i) == '0' || s.charAt(i) == '.') {
                    s = s.substring(0, i);
                } else {
                    break;
                }
                i--;
            }
        }
        return s;
    }
}
