/*
 * Parses and evaluates in one pass by recursive descent. Each parse method handles one precedence
 * level, reading its operands from the next tighter level and looping while its operators follow.
 * All of them move the shared pos cursor and skip whitespace before each token. eval resets pos
 * and then insists the whole string was used. Since pos is an instance field, one Expression can't
 * be evaluated on two threads at once, and variables stay set between eval calls.
 */
package com.sollario.infinity.components.rules;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;

/**
 * Evaluates template rules such as "(2 == 7) && (1 == 1)" or "3 % 3 == 0" to a BigDecimal.
 * Comparisons and logical operators give 1 for true and 0 for false; any non-zero operand counts
 * as true. Names are looked up in the variables set with setVariable (TRUE and FALSE are
 * predefined), and an unknown name or a malformed expression throws a RuntimeException.
 *
 * Precedence, lowest first: ||, &&, == != (also = and <>), < <= > >=, + -, * / %, unary - + !,
 * then ^ (right associative).
 */
public class Expression {

	protected final String expression;
	/**
	 * DECIMAL64 keeps 16 significant digits, so 1 / 3 rounds to 0.3333333333333333 instead of
	 * throwing for a non-terminating quotient.
	 */
	protected final MathContext mathContext = MathContext.DECIMAL64;
	protected final HashMap<String, BigDecimal> variables = new HashMap<String, BigDecimal>();

	protected int pos;

	public Expression(String expression) {
		this.expression = expression;
		variables.put("TRUE", BigDecimal.ONE);
		variables.put("FALSE", BigDecimal.ZERO);
	}

	public Expression setVariable(String name, BigDecimal value) {
		variables.put(name, value);
		return this;
	}

	public BigDecimal eval() {
		pos = 0;
		BigDecimal result = parseOr();
		skipSpaces();
		// "1 2" parses 1, stops before the 2 and throws here.
		if (pos < expression.length()) {
			throw new RuntimeException("Unexpected '" + expression.charAt(pos) + "' at " + pos + " in " + expression);
		}
		return result;
	}

	protected BigDecimal parseOr() {
		BigDecimal left = parseAnd();
		while (accept("||")) {
			BigDecimal right = parseAnd();
			// Both sides are always evaluated, so an unknown name on the right throws even when
			// the left is true.
			left = bool(isTrue(left) || isTrue(right));
		}
		return left;
	}

	protected BigDecimal parseAnd() {
		BigDecimal left = parseEquality();
		while (accept("&&")) {
			BigDecimal right = parseEquality();
			left = bool(isTrue(left) && isTrue(right));
		}
		return left;
	}

	protected BigDecimal parseEquality() {
		BigDecimal left = parseRelational();
		while (true) {
			if (accept("==")) {
				// compareTo ignores scale, so "2.0 == 2" gives 1.
				left = bool(left.compareTo(parseRelational()) == 0);
			} else if (accept("!=") || accept("<>")) {
				left = bool(left.compareTo(parseRelational()) != 0);
			} else if (acceptSingle('=')) {
				// A lone '=' also means equality; acceptSingle refuses it when a second '='
				// follows.
				left = bool(left.compareTo(parseRelational()) == 0);
			} else {
				return left;
			}
		}
	}

	protected BigDecimal parseRelational() {
		BigDecimal left = parseAdditive();
		while (true) {
			if (accept("<=")) {
				// Comparisons chain left to right: "3 > 2 > 1" is (3 > 2) > 1, that is 1 > 1,
				// giving 0.
				left = bool(left.compareTo(parseAdditive()) <= 0);
			} else if (accept(">=")) {
				left = bool(left.compareTo(parseAdditive()) >= 0);
			} else if (acceptSingle('<')) {
				left = bool(left.compareTo(parseAdditive()) < 0);
			} else if (acceptSingle('>')) {
				left = bool(left.compareTo(parseAdditive()) > 0);
			} else {
				return left;
			}
		}
	}

	protected BigDecimal parseAdditive() {
		BigDecimal left = parseMultiplicative();
		while (true) {
			if (acceptSingle('+')) {
				left = left.add(parseMultiplicative(), mathContext);
			} else if (acceptSingle('-')) {
				left = left.subtract(parseMultiplicative(), mathContext);
			} else {
				return left;
			}
		}
	}

	protected BigDecimal parseMultiplicative() {
		BigDecimal left = parseUnary();
		while (true) {
			if (acceptSingle('*')) {
				left = left.multiply(parseUnary(), mathContext);
			} else if (acceptSingle('/')) {
				// Dividing by zero throws ArithmeticException.
				left = left.divide(parseUnary(), mathContext);
			} else if (acceptSingle('%')) {
				// The remainder takes the sign of the left operand: "-7 % 3" gives -1, and "3 % 3
				// == 0" gives 1.
				left = left.remainder(parseUnary(), mathContext);
			} else {
				return left;
			}
		}
	}

	protected BigDecimal parseUnary() {
		if (acceptSingle('-')) {
			// Unary signs bind looser than ^, so "-2^2" is -(2^2), giving -4.
			return parseUnary().negate();
		} else if (acceptSingle('+')) {
			return parseUnary();
		} else if (acceptSingle('!')) {
			return bool(!isTrue(parseUnary()));
		}
		return parsePower();
	}

	protected BigDecimal parsePower() {
		BigDecimal base = parsePrimary();
		if (acceptSingle('^')) {
			// Taking the exponent through parseUnary makes ^ right associative and allows a signed
			// exponent: "2^3^2" is 2^9 = 512 and "2^-1" is 0.5. A fractional exponent makes
			// intValueExact throw.
			BigDecimal exponent = parseUnary();
			return base.pow(exponent.intValueExact(), mathContext);
		}
		return base;
	}

	protected BigDecimal parsePrimary() {
		skipSpaces();
		if (pos >= expression.length()) {
			throw new RuntimeException("Unexpected end of expression: " + expression);
		}

		char c = expression.charAt(pos);
		if (c == '(') {
			pos++;
			BigDecimal value = parseOr();
			if (!acceptSingle(')')) {
				throw new RuntimeException("Missing ')' in " + expression);
			}
			return value;
		}

		int start = pos;
		if (Character.isDigit(c) || c == '.') {
			// Digits and dots are taken greedily, so "1.2.3" reaches the BigDecimal constructor
			// and throws NumberFormatException.
			while (pos < expression.length() && (Character.isDigit(expression.charAt(pos)) || expression.charAt(pos) == '.')) {
				pos++;
			}
			return new BigDecimal(expression.substring(start, pos));
		}

		if (Character.isLetter(c) || c == '_') {
			while (pos < expression.length() && (Character.isLetterOrDigit(expression.charAt(pos)) || expression.charAt(pos) == '_')) {
				pos++;
			}
			String name = expression.substring(start, pos);
			// Names are case-sensitive: "true" is unknown while "TRUE" is 1.
			BigDecimal value = variables.get(name);
			if (value == null) {
				throw new RuntimeException("Unknown variable " + name + " in " + expression);
			}
			return value;
		}

		throw new RuntimeException("Unexpected '" + c + "' at " + pos + " in " + expression);
	}

	/**
	 * Consumes a two-character operator.
	 */
	protected boolean accept(String operator) {
		skipSpaces();
		if (expression.startsWith(operator, pos)) {
			pos += operator.length();
			return true;
		}
		return false;
	}

	/**
	 * Consumes a one-character operator, unless it is the start of a two-character one
	 * (so '=' does not take the first half of "==", nor '<' of "<=").
	 */
	protected boolean acceptSingle(char operator) {
		skipSpaces();
		if (pos < expression.length() && expression.charAt(pos) == operator) {
			if (pos + 1 < expression.length()) {
				char next = expression.charAt(pos + 1);
				// The '!' case keeps parseUnary from reading "!=" as a logical not, and '>'
				// likewise yields to ">=".
				if ((operator == '=' || operator == '<' || operator == '>' || operator == '!') && (next == '=' || (operator == '<' && next == '>'))) {
					return false;
				}
			}
			pos++;
			return true;
		}
		return false;
	}

	protected void skipSpaces() {
		while (pos < expression.length() && Character.isWhitespace(expression.charAt(pos))) {
			pos++;
		}
	}

	protected static boolean isTrue(BigDecimal value) {
		// Scale is ignored, so 0.00 counts as false.
		return value.compareTo(BigDecimal.ZERO) != 0;
	}

	protected static BigDecimal bool(boolean value) {
		return value ? BigDecimal.ONE : BigDecimal.ZERO;
	}
}
