/*
 * Parses a one-line arithmetic expression into an Expr tree by precedence climbing. All methods
 * share the cursor position into source: consume and matchToken advance it only on a match, and
 * parse() calls parseExpression once and then requires the cursor to reach the end. nesting limits
 * recursion to 32 levels, while depth counts every parseExpression call and is never decremented,
 * so one parse allows at most 192 calls and an instance serves one parse only.
 */
package app.lorrevel.ui2;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;

public final class ExpressionParser {

    public ExpressionParser(String source) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(source, "source");
        this.source = source;
    }

    public int depth;

    public final String source;

    public int position;

    public final boolean consume(String token) {
        skipSpaces();
        if (!textutils.Strings.regionMatches(position, source, token)) return false;
        this.position += token.length();
        return true;
    }

    public final Expr parseExpression(int minPrecedence, int nesting) {
        if (nesting >= 32 || (this.depth += 1) > 192) throw new IllegalArgumentException("表达式过长或嵌套过深");
        Expr left;
        // Each consume call skips spaces, so after the three failed attempts the cursor already
        // sits past any blanks when matchToken runs, since matchToken does not skip them itself.
        if (this.consume("+")) {
            // Unary operands are parsed with minimum precedence 3, so they take in only operators
            // of precedence 3 or higher.
            left = this.parseExpression(3, nesting + 1);
        } else if (this.consume("-")) {
            Expr operand = this.parseExpression(3, nesting + 1);
            left = new NegateExpression(operand);
        } else if (this.consume("(")) {
            left = this.parseExpression(0, nesting + 1);
            if (!this.consume(")")) throw new IllegalArgumentException("缺少右括号");
        } else {
            String number = this.matchToken(ExpressionSupport.numberPattern);
            if (number != null) {
                if (number.length() > 80) throw new IllegalArgumentException("数字太长");
                MathContext precision = ExpressionSupport.mathContext;
                BigDecimal value;
                try {
                    // Text that the number pattern matched but isNumberLiteral rejects, or that
                    // BigDecimal cannot parse, ends in the same invalid-number error.
                    if (textutils.Numbers.isNumberLiteral(number)) {
                        value = new BigDecimal(number, precision);
                    } else {
                        value = null;
                    }
                } catch (NumberFormatException e) {
                    value = null;
                }
                if (value == null) throw new IllegalArgumentException("数字无效");
                ExpressionSupport.checkScale(value);
                left = new LiteralExpr(value);
            } else {
                String identifier = this.matchToken(ExpressionSupport.identifierPattern);
                if (identifier == null) throw new IllegalArgumentException("只支持数学表达式、变量和单行函数");
                // An identifier directly followed by "(" is a call with zero to eight
                // comma-separated arguments; otherwise it is a variable.
                if (!this.consume("(")) {
                    left = new VariableKey(identifier);
                } else {
                    ArrayList arguments = new ArrayList();
                    if (!this.consume(")")) {
                        do {
                            if (arguments.size() >= 8) throw new IllegalArgumentException("函数最多接受 8 个参数");
                            arguments.add(this.parseExpression(0, nesting + 1));
                        } while (this.consume(","));
                        if (!this.consume(")")) throw new IllegalArgumentException("缺少右括号");
                    }
                    left = new ApiCall(identifier, arguments);
                }
            }
        }
        while (true) {
            this.skipSpaces();
            String operator = null;
            // The first key in the map's iteration order that matches at the cursor wins, so a key
            // that is a prefix of another, such as "*" of "**", must come after it.
            Iterator keys = ExpressionSupport.operatorPrecedence.keySet().iterator();
            while (keys.hasNext()) {
                String candidate = (String) keys.next();
                if (textutils.Strings.regionMatches(position, source, candidate)) {
                    operator = candidate;
                    break;
                }
            }

            if (operator == null) return left;
            Object precedenceValue = ExpressionSupport.operatorPrecedence.get(operator);
            if (precedenceValue == null) throw new IllegalStateException("Required value was null.");

            int precedence = ((Number) precedenceValue).intValue();
            if (precedence < minPrecedence) break;
            this.position += operator.length();
            // Other operators raise the floor by one, making them left-associative: "8-3-2" parses
            // 3, meets "-" below the new floor, returns, and yields (8-3)-2. "**" keeps its own
            // precedence, so "2**3**2" becomes 2**(3**2).
            int nextMinimumPrecedence = !operator.equals("**") ? precedence + 1 : precedence;
            Expr right = this.parseExpression(nextMinimumPrecedence, nesting + 1);
            left = new BinaryExpr(operator, left, right);
        }
        return left;
    }

    public final String matchToken(kotlin.text.Regex pattern) {
        int start = position;
        Matcher matcher = pattern.toPattern().matcher(source).useAnchoringBounds(false).useTransparentBounds(true).region(start, source.length());
        Matcher match;
        if (matcher.lookingAt()) {
            match = matcher;
        } else {
            match = null;
        }
        if (match == null) return null;
        String token = match.group();
        position += token.length();
        return token;
    }

    public final Expr parse() {
        Expr expr = parseExpression(0, 0);
        skipSpaces();
        if (position != source.length()) throw new IllegalArgumentException("存在不支持的语法");
        return expr;
    }

    public final void skipSpaces() {
        while (position < source.length() && textutils.StringUtils.contains(" \t", source.charAt(position))) {
            this.position += 1;
        }
    }
}
