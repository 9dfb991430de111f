/*
 * Evaluates lines of a small arithmetic language, or tints an ImageView, depending on the
 * constructor used. In the evaluator role, evaluateAll reads each line in order and stores
 * function definitions in the map held by tintInfo. It evaluates assignments and stores them in
 * the map held by target, and evaluates any other line directly. evaluate walks the parsed Expr
 * tree recursively over BigDecimal values, capping depth at 64 and taking one step per node from
 * the budget in drawableLevel. In the tint role, applyAttributes reads the style once, and
 * applyImageTint reapplies the TintInfo each time the owning view calls it.
 */
package app.widget;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.appcompat.widget.TintInfo;
import androidx.appcompat.widget.TintTypedArray;
import androidx.core.view.ViewCompat;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;

import app.lorrevel.ui2.ApiCall;
import app.lorrevel.ui2.BinaryExpr;
import app.lorrevel.ui2.Definition;
import app.lorrevel.ui2.Expr;
import app.lorrevel.ui2.ExpressionParser;
import app.lorrevel.ui2.ExpressionSupport;
import app.lorrevel.ui2.LiteralExpr;
import app.lorrevel.ui2.NegateExpression;
import app.lorrevel.ui2.VariableKey;

/**
 * Serves either as the tint helper of an ImageView or, when built without one,
 * as an expression evaluator; the fields are shared by both roles.
 */
public final class ImageHelper {
    // Drawable level of the image; in evaluator mode the remaining step budget.
    public int drawableLevel;
    // The ImageView; in evaluator mode the map of defined variables.
    public final Object target;
    // The image TintInfo; in evaluator mode the map of user-defined functions.
    public Object tintInfo;

    /**
     * Tint role: tintInfo stays null until a caller assigns a TintInfo, so until then
     * applyImageTint only strips the drawable's tint.
     */
    public ImageHelper(ImageView imageView) {
        this.drawableLevel = 0;
        this.target = imageView;
    }

    /**
     * Evaluator role: variables start from ExpressionSupport.constants and user functions start
     * empty. The 2048-step budget is shared by every evaluate call on this instance and is not
     * reset by evaluateAll, so it covers all lines passed over the evaluator's life.
     */
    public ImageHelper() {
        this.target = d1.y.f0((Map) ExpressionSupport.constants);
        this.tintInfo = new LinkedHashMap<>();
        this.drawableLevel = 2048;
    }

    /**
     * The tint is stripped first and then, when a TintInfo exists, applied for the view's current
     * drawable state, so the result follows state changes such as pressed.
     */
    public final void applyImageTint() {
        ImageView imageView = (ImageView) this.target;
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            DrawableUtils.stripTint(drawable);
        }
        if (drawable != null && this.tintInfo != null) {
            DrawableTintApplier.applyTint(drawable, (TintInfo) this.tintInfo, imageView.getDrawableState());
        }
    }

    /**
     * i is the recursion depth, and each child is evaluated at i + 1. Every node, child nodes
     * included, costs one step, so "1+2" costs three: the BinaryExpr and both literals. Because of
     * short-circuiting, the budget is only decremented when the depth check passes.
     */
    public final BigDecimal evaluate(Expr expr, Map variables, int i) {
        if (i >= 64 || --this.drawableLevel < 0) {
            throw new IllegalArgumentException("达到计算步数或深度上限");
        }
        MathContext mathContext = ExpressionSupport.mathContext;
        BigDecimal evaluate;
        if (expr instanceof LiteralExpr) {
            evaluate = ((LiteralExpr) expr).value;
        } else if (expr instanceof VariableKey) {
            String key = ((VariableKey) expr).key;
            // Local variables, which are function parameters, are looked up first, so inside a
            // function body a parameter hides a global of the same name.
            evaluate = (BigDecimal) variables.get(key);
            if (evaluate == null) {
                evaluate = (BigDecimal) ((LinkedHashMap) this.target).get(key);
                if (evaluate == null) {
                    throw new IllegalArgumentException("含有未定义变量");
                }
            }
        } else if (expr instanceof NegateExpression) {
            evaluate = evaluate(((NegateExpression) expr).value, variables, i + 1).negate(ExpressionSupport.mathContext);
        } else if (expr instanceof BinaryExpr) {
            BinaryExpr binaryExpr = (BinaryExpr) expr;
            String str = binaryExpr.op;
            // Both operands are evaluated, left then right, before the operator is chosen.
            BigDecimal evaluate2 = evaluate(binaryExpr.left, variables, i + 1);
            BigDecimal evaluate3 = evaluate(binaryExpr.right, variables, i + 1);
            switch (str) {
                case "+":
                    evaluate = evaluate2.add(evaluate3, ExpressionSupport.mathContext);
                    break;
                case "-":
                    evaluate = evaluate2.subtract(evaluate3, ExpressionSupport.mathContext);
                    break;
                case "*":
                    evaluate = evaluate2.multiply(evaluate3, ExpressionSupport.mathContext);
                    break;
                case "/":
                    evaluate = evaluate2.divide(evaluate3, ExpressionSupport.mathContext);
                    break;
                case "**":
                    // intValueExact throws ArithmeticException for a fractional exponent or one
                    // outside int range, so 2 ** 1.5 fails here before the range check.
                    int intValueExact = evaluate3.intValueExact();
                    if (-128 <= intValueExact && intValueExact < 129) {
                        long j = intValueExact;
                        // precision - scale - 1 is the base's decimal exponent. Multiplied by the
                        // exponent, it bounds the result's size. Base 1000 gives 4 - 0 - 1 = 3, so
                        // 1000 ** 80 gives 240 and passes, while 1000 ** 100 gives 300 and is
                        // rejected. Base 0.001 gives 1 - 3 - 1 = -3, and Math.abs also covers
                        // negative exponents. j is a long, so the product cannot overflow.
                        if (Math.abs(j * ((evaluate2.precision() - evaluate2.scale()) - 1)) <= 256) {
                            evaluate = evaluate2.pow(intValueExact, ExpressionSupport.mathContext);
                            break;
                        } else {
                            throw new IllegalArgumentException("幂运算超出支持范围");
                        }
                    } else {
                        throw new IllegalArgumentException("指数只支持 -128 至 128 的整数");
                    }
                // Floor division to scale 0: -7 // 2 is -3.5 floored to -4. A zero divisor throws
                // ArithmeticException.
                case "//":
                    evaluate = evaluate2.divide(evaluate3, 0, RoundingMode.FLOOR);
                    break;
                case "%":
                    // Modulo is built on floor division, so the sign follows the divisor: -7 % 2 =
                    // -7 - (-4 × 2) = 1.
                    evaluate = evaluate2.subtract(evaluate2.divide(evaluate3, 0, RoundingMode.FLOOR).multiply(evaluate3), ExpressionSupport.mathContext);
                    break;
                default:
                    throw new IllegalStateException("Unknown mathematical operator".toString());
            }
        } else if (expr instanceof ApiCall) {
            ApiCall apiCall = (ApiCall) expr;
            String str2 = apiCall.key;
            ArrayList arrayList = apiCall.args;
            ArrayList arrayList2 = new ArrayList(d1.l_2.Z(arrayList));
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                // Arguments are evaluated in order before the function is looked up, each one
                // level deeper.
                arrayList2.add(evaluate((Expr) it.next(), variables, i + 1));
            }
            // A user definition is checked before any built-in, so it takes precedence over a
            // built-in of the same name.
            Definition definition = (Definition) ((LinkedHashMap) this.tintInfo).get(str2);
            if (definition != null) {
                if (arrayList2.size() != ((List) definition.args).size()) {
                    throw new IllegalArgumentException("函数参数数量不符");
                }
                // The body sees only a map made from the parameter names and the argument values,
                // not the caller's locals. Recursive user functions are bounded by the depth cap
                // and the step budget.
                evaluate = evaluate(definition.body, d1.y.e0(d1.k_2.F0((List) definition.args, arrayList2)), i + 1);
            } else {
                if (!str2.equals("min") && !str2.equals("max")) {
                    if (!ExpressionSupport.functionNames.contains(str2)) {
                        throw new IllegalArgumentException("不支持此函数");
                    }
                    // Built-ins take exactly one argument, except round, which also accepts a
                    // second for the number of digits. min and max, handled below, accept any
                    // count above zero.
                    if (arrayList2.size() == 1 || (str2.equals("round") && arrayList2.size() == 2)) {
                        BigDecimal bigDecimal = (BigDecimal) d1.k_2.j0(arrayList2);
                        switch (str2) {
                            case "abs":
                                evaluate = bigDecimal.abs(ExpressionSupport.mathContext);
                                break;
                            case "sqrt":
                                MathContext mathContext2 = ExpressionSupport.mathContext;
                                // Zero returns at once and negatives are rejected below, so the
                                // iteration only sees positive input.
                                if (bigDecimal.signum() == 0) {
                                    BigDecimal bigDecimal2 = BigDecimal.ZERO;
                                    evaluate = bigDecimal2;
                                } else if (bigDecimal.signum() > 0) {
                                    // Iteration runs at 42 digits, and the final estimate is
                                    // rounded to ExpressionSupport.mathContext.
                                    MathContext mathContext3 = new MathContext(42, RoundingMode.HALF_EVEN);
                                    BigDecimal valueOf = BigDecimal.valueOf(2L);
                                    // The starting guess is a power of ten with about half the
                                    // input's integer digits. For 10000 (precision 5, scale 0) it
                                    // is 10^2 = 100, and the first step gives (100 + 10000/100) /
                                    // 2 = 100, so the loop stops at once. For 2 the guess is 1,
                                    // followed by 1.5, 1.41666… and so on.
                                    BigDecimal scaleByPowerOfTen = BigDecimal.ONE.scaleByPowerOfTen((bigDecimal.precision() - bigDecimal.scale()) / 2);
                                    // Newton iteration, stopping once the estimate no longer changes
                                    int i3 = 0;
                                    // There are at most 20 steps; if the estimate still changes,
                                    // the last one is used.
                                    while (i3 < 20) {
                                        BigDecimal divide = scaleByPowerOfTen.add(bigDecimal.divide(scaleByPowerOfTen, mathContext3), mathContext3).divide(valueOf, mathContext3);
                                        // compareTo ignores scale, so the same value written with
                                        // more digits also ends the loop.
                                        if (divide.compareTo(scaleByPowerOfTen) == 0) {
                                            scaleByPowerOfTen = divide;
                                            break;
                                        }
                                        i3++;
                                        scaleByPowerOfTen = divide;
                                    }
                                    evaluate = scaleByPowerOfTen.round(mathContext2);
                                } else {
                                    throw new IllegalArgumentException("负数没有实数平方根");
                                }
                                break;
                            case "log":
                                // The transcendental functions go through double, so results have
                                // double precision. An infinite or NaN result, such as log(0) or
                                // log(-1), is rejected by validateDouble.
                                evaluate = validateDouble(Math.log(bigDecimal.doubleValue()));
                                break;
                            case "sin":
                                evaluate = validateDouble(Math.sin(bigDecimal.doubleValue()));
                                break;
                            case "cos":
                                evaluate = validateDouble(Math.cos(bigDecimal.doubleValue()));
                                break;
                            case "tan":
                                evaluate = validateDouble(Math.tan(bigDecimal.doubleValue()));
                                break;
                            case "exp":
                                evaluate = validateDouble(Math.exp(bigDecimal.doubleValue()));
                                break;
                            case "floor":
                                // floor(-2.5) is -3 and ceil(-2.5) is -2, both at scale 0.
                                evaluate = bigDecimal.setScale(0, RoundingMode.FLOOR);
                                break;
                            case "ceil":
                                evaluate = bigDecimal.setScale(0, RoundingMode.CEILING);
                                break;
                            case "round":
                                BigDecimal bigDecimal3 = (BigDecimal) d1.k_2.l0(arrayList2, 1);
                                // A missing digits argument counts as 0, so round(x) rounds to an
                                // integer.
                                int intValueExact2 = bigDecimal3 != null ? bigDecimal3.intValueExact() : 0;
                                if (-32 > intValueExact2 || intValueExact2 >= 33) {
                                    throw new IllegalArgumentException("舍入位数只支持 -32 至 32");
                                }
                                // HALF_EVEN: round(2.5) gives 2 and round(3.5) gives 4. A negative
                                // digits value rounds left of the point, so round(1250, -2) gives
                                // 1.2E+3.
                                evaluate = bigDecimal.setScale(intValueExact2, RoundingMode.HALF_EVEN);
                                break;
                            case "log10":
                                evaluate = validateDouble(Math.log10(bigDecimal.doubleValue()));
                                break;
                            // Reached for a name in ExpressionSupport.functionNames that has no
                            // case here.
                            default:
                                throw new IllegalStateException("Unknown mathematical function".toString());
                        }
                    } else {
                        throw new IllegalArgumentException("函数参数数量不符");
                    }
                } else if (!arrayList2.isEmpty()) {
                    if (str2.equals("min")) {
                        Iterator it2 = arrayList2.iterator();
                        if (it2.hasNext()) {
                            Comparable comparable = (Comparable) it2.next();
                            while (it2.hasNext()) {
                                Comparable comparable2 = (Comparable) it2.next();
                                // Replacement happens only on a strictly greater first value, so
                                // among equal values, such as 2 and 2.0, the first one is kept.
                                if (comparable.compareTo(comparable2) > 0) {
                                    comparable = comparable2;
                                }
                            }
                            evaluate = (BigDecimal) comparable;
                        } else {
                            throw new NoSuchElementException();
                        }
                    } else {
                        Iterator it3 = arrayList2.iterator();
                        if (it3.hasNext()) {
                            Comparable comparable3 = (Comparable) it3.next();
                            while (it3.hasNext()) {
                                Comparable comparable4 = (Comparable) it3.next();
                                // The same tie rule holds for max: the first of equal values wins.
                                if (comparable3.compareTo(comparable4) < 0) {
                                    comparable3 = comparable4;
                                }
                            }
                            evaluate = (BigDecimal) comparable3;
                        } else {
                            throw new NoSuchElementException();
                        }
                    }
                } else {
                    throw new IllegalArgumentException("函数参数数量不符");
                }
            }
        } else {
            throw new kotlin.NoWhenBranchMatchedException();
        }
        // Every node's result passes this check, including intermediate ones, not just the final
        // value.
        ExpressionSupport.checkScale(evaluate);
        return evaluate;
    }

    /**
     * Attributes come only from the default style i, with no AttributeSet. Index 1 is read as a
     * drawable resource id, 2 as a color state list and 3 as an int tint mode. They are also saved
     * for the view through saveAttributeDataForStyleable.
     */
    public final void applyAttributes(int i) {
        ImageView imageView = (ImageView) this.target;
        TintTypedArray obtain = TintTypedArray.obtainStyledAttributes(imageView.getContext(), null, androidx.appcompat.R.styleable.AppCompatImageView, i, 0);
        TypedArray typedArray = obtain.getWrappedTypeArray();
        ViewCompat.saveAttributeDataForStyleable(imageView, imageView.getContext(), androidx.appcompat.R.styleable.AppCompatImageView, null, obtain.getWrappedTypeArray(), i, 0);
        try {
            int resourceId;
            Drawable drawable = imageView.getDrawable();
            // The style's drawable is loaded only when the view has none yet; -1 marks the
            // attribute as absent.
            if (drawable == null && (resourceId = typedArray.getResourceId(1, -1)) != -1 && (drawable = a.a_2.p(imageView.getContext(), resourceId)) != null) {
                imageView.setImageDrawable(drawable);
            }
            if (drawable != null) {
                DrawableUtils.stripTint(drawable);
            }
            if (typedArray.hasValue(2)) {
                imageView.setImageTintList(obtain.getColorStateList(2));
            }
            if (typedArray.hasValue(3)) {
                imageView.setImageTintMode(DrawableUtils.parseTintMode(typedArray.getInt(3, -1), null));
            }
        } finally {
            obtain.recycle();
        }
    }

    public final BigDecimal evaluateAll(ArrayList arrayList) {
        BigDecimal expr;
        Map map = (LinkedHashMap) this.tintInfo;
        Map map2 = (LinkedHashMap) this.target;
        Iterator it = arrayList.iterator();
        BigDecimal bigDecimal = null;
        while (it.hasNext()) {
            String str = (String) it.next();
            // A line matching both patterns is treated as a definition, since functionPattern is
            // tried first.
            Matcher matcher = ExpressionSupport.functionPattern.toPattern().matcher(str);
            kotlin.text.MatchResult regexMatch = matcher.matches() ? ExpressionSupport.functionPattern.matchEntire(str) : null;
            Matcher matcher2 = ExpressionSupport.assignPattern.toPattern().matcher(str);
            kotlin.text.MatchResult regexMatch2 = matcher2.matches() ? ExpressionSupport.assignPattern.matchEntire(str) : null;
            // Top-level lines get an empty local map, so only globals are visible.
            java.util.Map emptyMap = kotlin.collections.MapsKt.emptyMap();
            if (regexMatch != null) {
                String str2 = (String) regexMatch.getGroupValues().get(1);
                String str3 = (String) regexMatch.getGroupValues().get(2);
                String str4 = (String) regexMatch.getGroupValues().get(3);
                List params;
                if (y1.i_2.q0(str3)) {
                    params = d1.s_2.a;
                } else {
                    Iterable parts = y1.i_2.v0(str3, new char[]{','}, 6);
                    ArrayList arrayList2 = new ArrayList(d1.l_2.Z(parts));
                    for (Object part : parts) {
                        arrayList2.add(y1.i_2.E0((String) part).toString());
                    }
                    params = arrayList2;
                }
                // A definition is rejected when its name is reserved or already a variable, or
                // when it has more than 8 parameters. Each parameter must then match
                // identifierPattern and not be reserved.
                boolean valid = !ExpressionSupport.reservedWords.contains(str2) && !map2.containsKey(str2)
                        && params.size() <= 8 && d1.k_2.f0(params).size() == params.size();
                if (valid) {
                    for (Object param : params) {
                        String name = (String) param;
                        if (!ExpressionSupport.identifierPattern.matches(name) || ExpressionSupport.reservedWords.contains(name)) {
                            valid = false;
                            break;
                        }
                    }
                }
                if (!valid) {
                    throw new IllegalArgumentException("函数名或参数无效");
                }
                // The body is parsed now but evaluated only when called, and a later definition
                // with the same name replaces this one. expr is null, so a definition as the last
                // line ends in the final error.
                map.put(str2, new Definition(params, new ExpressionParser(str4).parse()));
                expr = null;
            } else if (regexMatch2 != null) {
                String str5 = (String) regexMatch2.getGroupValues().get(1);
                String str6 = (String) regexMatch2.getGroupValues().get(2);
                // The name may not be reserved or a function, but an existing variable may be
                // reassigned. The value is computed before storing, so "x = x + 1" reads the old
                // x.
                if (ExpressionSupport.reservedWords.contains(str5) || map.containsKey(str5)) {
                    throw new IllegalArgumentException("变量名不可用");
                }
                expr = evaluate(new ExpressionParser(str6).parse(), emptyMap, 0);
                map2.put(str5, expr);
            } else {
                expr = evaluate(new ExpressionParser(str).parse(), emptyMap, 0);
            }
            // Only the last line's result is kept; earlier results are dropped.
            bigDecimal = expr;
        }
        // This is null only when the list is empty or the last line was a definition.
        if (bigDecimal != null) {
            return bigDecimal;
        }
        throw new IllegalArgumentException("最后请写出要计算的表达式");
    }

    private BigDecimal validateDouble(double d) {
        // This test is false for NaN and both infinities, which is how undefined or overflowing
        // results are caught. BigDecimal.valueOf goes through Double.toString, so exp(1) gives
        // 2.718281828459045.
        if (Math.abs(d) <= Double.MAX_VALUE) {
            BigDecimal valueOf = BigDecimal.valueOf(d);
            return valueOf;
        }
        throw new IllegalArgumentException("函数结果无定义或超出支持范围");
    }

}
