/*
 * Static helpers for the library. Marking strings made of place{tokens} groups are shrunk to token
 * counts, expression strings are scanned by index (nextIdentifier moves a shared Index cursor),
 * and doubles are compared within 5e-05 or rounded to six decimals.
 */
package it.unimi.di.zafety.utils;

import it.unimi.di.zafety.algebra.RELOP;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * This class contains basic utility methods for this library. All basic
 * constants needed are defined here.
 * 
 */
public class Utils {

	public final static double MyEpsilon = 1e-3;
	/**
	 * Indexed as a bit set, 1 for greater, 2 for equal and 4 for less, so index 3 gives GTE and
	 * index 6 gives LTE.
	 */
	public final static RELOP[] op = { RELOP.FLSE, RELOP.GT, RELOP.EQ, RELOP.GTE, RELOP.LT, RELOP.NEQ, RELOP.LTE, RELOP.NONE };

	/* Types of constraints */
	public static final int NV = 0;
	public static final int STR = 1;
	public static final int NSTR = 2;

	/*
	 * Replace the content of every {...} group of a marking with the
	 * number of ';' separators found inside it.
	 */
	public static String strHash(String marking) {

		StringBuilder newMarking = new StringBuilder();
		char[] oldMarking = marking.toCharArray();

		for (int i = 0; i < oldMarking.length; i++) {
			if (oldMarking[i] == '{') {
				// Count tokens
				int tokensCounter = 0;
				newMarking.append('{');
				i++;
				// The inner loop stops on '}' and the outer i++ steps past it, so the brace is
				// written back by hand; a '{' with no later '}' runs off the array.
				for (; oldMarking[i] != '}'; i++) {
					if (oldMarking[i] == ';')
						tokensCounter++;
				}
				
				//Not completely right, chech tokens name but fair enough to our case
				newMarking.append(tokensCounter);
				newMarking.append('}');
			} else
				newMarking.append(oldMarking[i]);
		}
		return newMarking.toString();
	}

	public static String discriminantStrHash(String marking) {

		StringBuilder newMarking = new StringBuilder();

		if (marking.isEmpty())
			return newMarking.toString();

		// For example "p{a;TA}q{b}" splits into "p{a;TA" and "q{b" and becomes "p{1;1}q{1;0}".
		String[] places = marking.split("}");
		for (String p : places) {
			int tkCounter = 0, taCounter = 0;

			String[] splits = p.split("[{]");
			// Each group needs a token between its braces, as split drops trailing empty strings
			// and splits[1] would then not exist.
			String place = splits[0];
			String tks = splits[1];
			for (String tk : tks.split(";")) {
				if (tk.equals("TA"))
					taCounter++;
				else
					tkCounter++;
			}
			newMarking.append(place).append("{");
			newMarking.append(tkCounter).append(";").append(taCounter);
			newMarking.append("}");
		}
		return newMarking.toString();
	}

	/*
	 * Constraint toString methods --- Functional methods
	 */
	public static int matches(String exp, String var) {
		int n = 0;
		for (int i = 0; i < exp.length(); i++) {
			// Counts var only where a character follows it and that character is not a digit: with
			// var "x1", exp "x1+x12 " yields 1.
			if (i < exp.length() - var.length()) {
				boolean match = true;
				int j = 0;
				for (j = 0; j < var.length(); j++) {

					if (exp.charAt(i + j) != var.charAt(j)) {
						match = false;
						break;
					}
				}
				if (match && !Character.isDigit(exp.charAt(i + j))) {
					n++;
				}
			}
		}
		return n;
	}

	public static int skipBlanks(String str, int i) {
		while (str.charAt(i) == ' ')
			i++;
		return i;
	}

	/**
	 * Starts on a '(' and returns the index just past its matching ')', recursing for nested
	 * groups: "(a(b)c)d" from 0 gives 7.
	 */
	public static int skipParentheses(String str, int i) {
		i++;
		while (str.charAt(i) != 0 && str.charAt(i) != ')') {
			if (str.charAt(i) == '(') {
				i = skipParentheses(str, i);
				continue;
			}
			i++;
		}
		if (str.charAt(i) != 0)
			i++;
		return i;
	}

	/**
	 * From "ab_1  <" at 0 this returns "ab_1" and leaves the cursor on '<' at 6.
	 */
	public static String nextIdentifier(String str, Index i) {
		int start = i.get();
		while (Character.isLetterOrDigit(str.charAt(i.get())) || str.charAt(i.get()) == '_' || str.charAt(i.get()) == '$') {
			i.inc();
		}
		int end = i.get();
		i.set(skipBlanks(str, i.get()));
		return str.substring(start, end);

	}

	public static boolean EQUAL(double a, double b) {
		if ((a + 5e-05 > b) && (a - 5e-05 < b))
			return true;
		return false;
	}

	/**
	 * Holds only when a is below b by more than 5e-05, so it is false whenever EQUAL is true.
	 */
	public static boolean MINOR(double a, double b) {
		if (a + 5e-05 < b)
			return true;
		return false;
	}

	/**
	 * Truncates rather than rounds: "3.14159265" gives "3.141592".
	 */
	public static String round(String d) {
		if (d.contains(".")) {
			int s = d.indexOf(".");
			String decimals = d.substring(s + 1, d.length());
			if (decimals.length() > 6) {
				d = d.substring(0, s + 1) + decimals.substring(0, 6);
			}
		}
		return d;
	}

	public static double round(double d) {
		BigDecimal bd = new BigDecimal(d);
		bd = bd.setScale(6, BigDecimal.ROUND_HALF_UP);
		return bd.doubleValue();
	}

	/**
	 * Keeps the order of l1 and any duplicates it holds.
	 */
	public static ArrayList<String> intersection(ArrayList<String> l1, ArrayList<String> l2) {
		ArrayList<String> r = new ArrayList<String>();
		for (String s : l1)
			if (l2.contains(s))
				r.add(s);
		return r;
	}

	public static void main(String[] args) {
	}

}
