/*
 * Static tables for parsing a small expression language: token regexes, known function names,
 * operator precedence, the constants pi and e as high-precision BigDecimal values, patterns for
 * one-line def and assignment, and reserved words. checkScale limits numbers to a bounded range.
 */
package app.lorrevel.ui2;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class ExpressionSupport {
    public static final Object constants;
    public static final kotlin.text.Regex functionPattern;
    public static final kotlin.text.Regex assignPattern;
    public static final LinkedHashSet reservedWords;
    public static final MathContext mathContext = MathContext.DECIMAL128;
    /**
     * Accepts forms such as "12", "3.", ".5" and "1e-3". A leading sign is not part of the number.
     */
    public static final kotlin.text.Regex numberPattern = new kotlin.text.Regex("(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?");
    /**
     * One letter followed by up to 31 letters, digits or underscores, so 1 to 32 characters in
     * all. "x1_y" matches and "1x" does not.
     */
    public static final kotlin.text.Regex identifierPattern = new kotlin.text.Regex("[A-Za-z][A-Za-z0-9_]{0,31}");
    public static final Set functionNames = d1.j_2.j0(new String[]{"abs", "sqrt", "min", "max", "round", "floor", "ceil", "sin", "cos", "tan", "log", "log10", "exp"});
    /**
     * A higher number binds tighter: ** is 4, the multiplicative operators including // and % are
     * 2, and + and - are 1.
     */
    public static final LinkedHashMap operatorPrecedence = d1.y.a0(new kotlin.Pair[]{new kotlin.Pair("**", 4), new kotlin.Pair("//", 2), new kotlin.Pair("*", 2), new kotlin.Pair("/", 2), new kotlin.Pair("%", 2), new kotlin.Pair("+", 1), new kotlin.Pair("-", 1)});

    static {
        constants = d1.y.c0(new kotlin.Pair[]{new kotlin.Pair("pi", new BigDecimal("3.141592653589793238462643383279503")), new kotlin.Pair("e", new BigDecimal("2.718281828459045235360287471352662"))});
        // Built from the identifier pattern's text. "def f(x): return x*2" yields the name, the
        // parameter text and the body. Only spaces, not tabs, may separate the parts.
        functionPattern = new kotlin.text.Regex("def +(" + identifierPattern + ") *\\(([^()]*)\\) *: *return +(.+)");
        assignPattern = new kotlin.text.Regex("(" + identifierPattern + ") *= *(.+)");
        // Made from the constant names, the function names and the keywords listed here.
        reservedWords = d1.b0_2.b0(d1.b0_2.b0(((Map) constants).keySet(), functionNames), d1.j_2.j0(new String[]{"def", "return", "import", "from", "lambda", "for", "while", "if", "else"}));
    }

    public static final void checkScale(BigDecimal bigDecimal) {
        // Accepts a scale from -256 to 256 with at most 256 digits before the point. For example,
        // 123.45 has precision 5 and scale 2, so 3 integer digits, and is accepted; 1E+300 has
        // scale -300 and is rejected.
        if (-256 <= bigDecimal.scale() && bigDecimal.scale() < 257 && bigDecimal.precision() - bigDecimal.scale() <= 256) {
            return;
        }
        throw new IllegalArgumentException("数字超出支持范围");
    }
}
