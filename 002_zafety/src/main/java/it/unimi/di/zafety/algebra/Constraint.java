/*
 * Represents logical formulas over arithmetic expressions as a tree. Leaves compare an Expression
 * with zero, and inner nodes are AND or OR. The class parses such formulas from text and decides
 * satisfiability, implication and projection onto chosen variables. Text goes through a
 * recursive-descent chain from orExpression down to simpleExpression, which hands the arithmetic
 * to Expression; andEqual and orEqual merge parts in place while simplifying, and addInAnd and
 * addInOr only restructure. Linear conjunctions are checked with a simplex tableau, and
 * conjunctions of difference bounds are projected through a bound matrix closed by applyReduce.
 * Min and max subexpressions are expanded into case splits by rollOut where they block
 * simplification or satisfiability, and results are reported as 0 unsatisfiable, 1 satisfiable or
 * 2 undetermined.
 */
package it.unimi.di.zafety.algebra;

import it.unimi.di.zafety.utils.Index;
import it.unimi.di.zafety.utils.Utils;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * The meaning of a node depends on topLevel: NUL is the constant TRUE (relOp NONE) or FALSE (relOp
 * FLSE), VAR is a bare expression used only while parsing, REL means exp1 relOp 0, and AND and OR
 * combine the children in subexp. Relations are bit sets over GT, EQ and LT, so conjunction is
 * bitwise and, disjunction is bitwise or, and negation is exclusive or with NONE; Utils.op maps a
 * bit pattern back to its RELOP.
 */
public class Constraint extends AlgebElement {

	/**
	 * Left side of the comparison with zero for REL, the parsed operand for VAR, and a placeholder
	 * empty expression for constants and groups.
	 */
	private Expression exp1;
	/**
	 * Relation to zero for REL nodes; for NUL nodes NONE means TRUE and FLSE means FALSE, as
	 * toString prints them.
	 */
	private RELOP relOp;
	private OPCLASS topLevel;
	/**
	 * Children of AND and OR nodes; every constructor allocates it, so it is never null and stays
	 * empty for leaves.
	 */
	private ArrayList<Constraint> subexp;

	/**
	 * Builds a constant: with topLevel NUL, FLSE gives FALSE and NONE gives TRUE.
	 */
	public Constraint(RELOP r) {
		subexp = new ArrayList<Constraint>();
		relOp = r;
		topLevel = OPCLASS.NUL;
		exp1 = new Expression(0.0, "");
	}
	
	public Constraint() {
		this(RELOP.NONE);
	}

	/**
	 * Copies the expression through the Expression copy constructor and the children recursively,
	 * so in-place edits to the copy's nodes do not reach c's nodes.
	 */
	public Constraint(Constraint c) {
		subexp = new ArrayList<Constraint>();
		exp1 = new Expression(c.exp1);
		relOp = c.relOp;
		topLevel = c.topLevel;
		for (Constraint cc : c.subexp)
			subexp.add(new Constraint(cc));
	}

	/**
	 * Builds the relation ex1 - ex2 op 0 and normalizes its sign: when exp1.coeff is negative, or
	 * the first term of a sum has a negative coefficient, the expression is negated and the
	 * relation mirrored.
	 */
	public Constraint(Expression ex1, RELOP op, Expression ex2) {
		Expression exprPar1 = new Expression(ex1);
		Expression exprPar2 = new Expression(ex2);
		topLevel = OPCLASS.REL;
		exp1 = exprPar1.sub(exprPar2);
		subexp = new ArrayList<Constraint>();
		if (exp1.coeff < 0
				|| (exp1.topLevel == OPERATOR.PLUS && ((Expression) exp1.subexp.get(0))
						.coeff < 0)) {
			exp1 = exp1.minus();
			// Keep only the EQ bit, then map GT to LT and LT to GT: GTE (GT|EQ) becomes LTE
			// (LT|EQ), while EQ and NEQ (GT|LT) come out unchanged.
			int indexOp = (op.bits() & RELOP.EQ.bits());
			indexOp |= ((op.bits() & RELOP.GT.bits()) != 0) ? RELOP.LT.bits()
					: 0;
			indexOp |= ((op.bits() & RELOP.LT.bits()) != 0) ? RELOP.GT.bits()
					: 0;
			op = Utils.op[indexOp];
		}
		relOp = op;
	}

	public Constraint(String con) {
		this(con, true);
	}

	/**
	 * Null or empty text yields TRUE; otherwise newlines become blanks and the parsed tree is
	 * copied into this object through set.
	 */
	public Constraint(String str, boolean simplify) {
		subexp = new ArrayList<Constraint>();
		if (str == null || str.isEmpty()) {
			topLevel = OPCLASS.NUL;
			relOp = RELOP.NONE;
			exp1 = new Expression(0.0, "");
		} else {
			str = str.replace('\n', ' ');
			// The appended '\0' is a sentinel: every scan stops on it, so charAt never runs past
			// the end. With simplify true, parts merge through andEqual/orEqual; with false,
			// addInAnd/addInOr keep the structure.
			Constraint ctr = orExpression(str + '\0', new Index(), simplify);
			set(ctr);
		}
	}

	/**
	 * Lowest-precedence level: a chain of and-groups separated by '|'. After the first '|', one
	 * more character is skipped unless it is the sentinel, so the doubled '||' is consumed as one
	 * operator; any other character ends the loop.
	 */
	private Constraint orExpression(String str, Index i, boolean simplify) {
		Constraint ctr1 = andExpression(str, i, simplify);
		while (str.charAt(i.get()) == '|') {
			Constraint ctr2;
			i.inc();
			if (str.charAt(i.get()) != '\0')
				i.inc();
			ctr2 = andExpression(str, i, simplify);
			if (simplify)
				ctr1.orEqual(ctr2);
			else
				ctr1 = addInOr(ctr1, ctr2);
		}
		return ctr1;
	}

	/**
	 * Same scheme one level down, joining negated relations on '&&'; it binds tighter than '|'
	 * because orExpression calls it for each operand.
	 */
	private Constraint andExpression(String str, Index i, boolean simplify) {
		Constraint ctr1 = notExpression(str, i, simplify);
		while (str.charAt(i.get()) == '&') {
			Constraint ctr2;
			i.inc();
			if (str.charAt(i.get()) != '\0')
				i.inc();
			ctr2 = notExpression(str, i, simplify);
			if (simplify)
				ctr1.andEqual(ctr2);
			else
				ctr1 = addInAnd(ctr1, ctr2);
		}
		return ctr1;
	}

	/**
	 * Only a single leading '!' is recognized; it negates the whole relation or parenthesized
	 * group that follows, through negate.
	 */
	private Constraint notExpression(String str, Index i, boolean simplify) {
		boolean negate = false;
		i.set(Utils.skipBlanks(str, i.get()));
		if (str.charAt(i.get()) == '!') {
			negate = true;
			i.inc();
		}
		Constraint ctr = relExpression(str, i, simplify);
		if (negate)
			ctr.negate();
		return ctr;
	}

	/**
	 * Parses an operand and, if it is a bare expression, an optional run of relation characters
	 * and a right operand. Each '<', '=' or '>' ors its bit into rl, and a '!' anywhere in the run
	 * complements the result within NONE: '>=' gives GT|EQ, '==' gives EQ, and '!=' gives EQ,
	 * whose complement GT|LT is NEQ. The result is left - right rl 0.
	 */
	private Constraint relExpression(String str, Index i, boolean simplify) {
		Constraint ctr1 = simpleExpression(str, i, simplify);
		// A parenthesized logical group is already a finished constraint and takes no relation.
		if (ctr1.topLevel != OPCLASS.VAR)
			return ctr1;
		RELOP rl = RELOP.FLSE;
		boolean opEnd = false;
		boolean negate = false;
		while (!opEnd) {
			switch (str.charAt(i.get())) {
			case '<':
				rl = Utils.op[rl.bits() | RELOP.LT.bits()];
				i.inc();
				break;
			case '=':
				rl = Utils.op[rl.bits() | RELOP.EQ.bits()];
				i.inc();
				break;
			case '>':
				rl = Utils.op[rl.bits() | RELOP.GT.bits()];
				i.inc();
				break;
			case '!':
				negate = true;
				i.inc();
				break;

			default:
				opEnd = true;
			}
		}
		if (negate)
			rl = Utils.op[(~rl.bits()) & RELOP.NONE.bits()];
		// rl still FLSE means no relation characters followed, so the bare VAR operand is returned
		// as it is; a right side that is not a bare expression yields the constant TRUE.
		if (rl != RELOP.FLSE) {
			Constraint ctr2 = simpleExpression(str, i, simplify);
			if (ctr2.topLevel != OPCLASS.VAR)
				return new Constraint();
			return new Constraint(ctr1.exp1, rl, ctr2.exp1);
		} else
			return ctr1;
	}

	/**
	 * Tells a '(' that opens a logical group from one that starts an arithmetic expression. It
	 * skips to the matching parenthesis and looks at the next non-blank character: end, '&' or '|'
	 * means the group is reparsed from just inside by orExpression and the closing ')' consumed.
	 * Otherwise the index is rewound and Expression parses the text from the '(' on; in '(x-1)>0'
	 * the '>' after the group makes it arithmetic.
	 */
	private Constraint simpleExpression(String str, Index i, boolean simplify) {
		Constraint ctr = null;
		i.set(Utils.skipBlanks(str, i.get()));
		if (str.charAt(i.get()) == '(') {
			int start = i.get();
			i.set(Utils.skipParentheses(str, i.get()));
			i.set(Utils.skipBlanks(str, i.get()));
			if (str.charAt(i.get()) == '\0' || str.charAt(i.get()) == '&'
					|| str.charAt(i.get()) == '|') {
				i.set(start);
				i.inc();
				ctr = orExpression(str, i, simplify);
				if (str.charAt(i.get()) == ')')
					i.inc();
				i.set(Utils.skipBlanks(str, i.get()));
			} else {
				ctr = new Constraint();
				// VAR marks an operand that relExpression may still compare with another.
				ctr.topLevel = OPCLASS.VAR;
				i.set(start);
				ctr.exp1 = new Expression(str, i);
			}
		} else {
			ctr = new Constraint();
			ctr.topLevel = OPCLASS.VAR;
			ctr.exp1 = new Expression(str, i);
		}
		return ctr;
	}

	/**
	 * Returns the negation as a new tree; negate works on a copy, so c is left unchanged.
	 */
	protected static Constraint not(Constraint c) {
		Constraint nc = new Constraint(c);
		nc.negate();
		return nc;
	}

	/**
	 * Negates in place. Constants and relations complement their bits within NONE, so TRUE and
	 * FALSE swap and GT becomes LT|EQ. Groups swap AND and OR and negate every child, following De
	 * Morgan. A bare VAR has no truth value and becomes FALSE.
	 */
	private void negate() {
		if (topLevel == OPCLASS.NUL || topLevel == OPCLASS.REL) {
			relOp = Utils.op[relOp.bits() ^ RELOP.NONE.bits()];
		} else if (topLevel == OPCLASS.VAR) {
			topLevel = OPCLASS.NUL;
			relOp = RELOP.FLSE;
		} else {
			topLevel = (topLevel == OPCLASS.AND) ? OPCLASS.OR : OPCLASS.AND;
			for (Constraint c : subexp)
				c.negate();
		}
	}

	/**
	 * Makes this node a copy of c's content. exp1 is shared with c by reference, while the
	 * children are copied, so edits that change a child in place stay local. Clearing first is
	 * harmless even when c is one of this node's children, as in removeOperatorIfPossible, because
	 * c keeps its own list. Returns this so callers can write return set(...).
	 */
	private Constraint set(Constraint c) {
		exp1 = c.exp1;
		topLevel = c.topLevel;
		relOp = c.relOp;
		subexp.clear();
		for (Constraint cc : c.subexp)
			subexp.add(new Constraint(cc));
		return this;
	}

	/**
	 * Builds a fresh AND of the two arguments with no subsumption test, flattening an argument
	 * that is itself an AND so nested ANDs do not pile up. Both arguments are first simplified
	 * under each other by simplifyUnderCondition, which changes them in place; the result holds
	 * copies.
	 */
	private static Constraint addInAnd(Constraint con1, Constraint con2) {
		Constraint result = new Constraint();
		con1.simplifyUnderCondition(con2);
		con2.simplifyUnderCondition(con1);
		if (con1.topLevel == OPCLASS.AND)
			for (Constraint sc : con1.subexp)
				result.subexp.add(new Constraint(sc));
		else
			result.subexp.add(new Constraint(con1));
		if (con2.topLevel == OPCLASS.AND)
			for (Constraint sc : con2.subexp)
				result.subexp.add(new Constraint(sc));
		else
			result.subexp.add(new Constraint(con2));
		result.topLevel = OPCLASS.AND;
		result.exp1 = new Expression("");
		return result;
	}

	/**
	 * Mirror of addInAnd for OR, flattening OR arguments; the children of con2 are placed before
	 * those of con1.
	 */
	private static Constraint addInOr(Constraint con1, Constraint con2) {
		Constraint result = new Constraint();
		con1.simplifyUnderCondition(con2);
		con2.simplifyUnderCondition(con1);
		if (con2.topLevel == OPCLASS.OR)
			for (Constraint sc : con2.subexp)
				result.subexp.add(new Constraint(sc));
		else
			result.subexp.add(new Constraint(con2));
		if (con1.topLevel == OPCLASS.OR)
			for (Constraint sc : con1.subexp)
				result.subexp.add(new Constraint(sc));
		else
			result.subexp.add(new Constraint(con1));
		result.topLevel = OPCLASS.OR;
		result.exp1 = new Expression("");
		return result;
	}

	/**
	 * Conjoins con into this node in place and returns this. Subsumption comes first: if this
	 * implies con nothing changes, and if con implies this the node becomes a copy of con.
	 * Otherwise the work depends on con's kind. An AND is added child by child. An OR loses the
	 * disjuncts that contradict this. A relation is merged with a relation on the same expression
	 * by intersecting bits. The leading simplifyUnderCondition calls may change both nodes, and
	 * con's disjunct list may shrink.
	 */
	public Constraint andEqual(Constraint con) {
		con.simplifyUnderCondition(this);
		simplifyUnderCondition(con);
		if (implies(con))
			return this;
		if (con.implies(this))
			return set(con);
		switch (con.topLevel) {

		case AND:
			// Recursing per child lets each child meet the existing relations through the REL case
			// below.
			for (Constraint sc : con.subexp)
				andEqual(sc);
			break;

		case OR:
			// Iterates over a copy because disjuncts are removed from con.subexp inside the loop.
			// A disjunct is dropped only when its conjunction with this is unsatisfiable (0); an
			// undetermined 2 keeps it.
			ArrayList<Constraint> copy = new ArrayList<Constraint>(con.subexp);
			for (Constraint sc : copy) {
				if (addInAnd(this, sc).isSatisfiable() == 0)
					con.subexp.remove(sc);
			}
			// No disjunct left means the conjunction is FALSE; a single survivor is unwrapped and
			// conjoined as a plain child.
			if (con.subexp.size() == 0)
				return set(new Constraint(RELOP.FLSE));
			else if (con.subexp.size() == 1) {
				con.removeOperatorIfPossible();
				andEqual(con);
			} else {
				switch (topLevel) {
				case AND:
					// Conjuncts that the new disjunction implies are weaker than it, so they are
					// dropped before it is added.
					copy = new ArrayList<Constraint>(subexp);
					for (Constraint sc : copy) {
						if (con.implies(sc))
							subexp.remove(sc);
					}
					subexp.add(new Constraint(con));
					removeOperatorIfPossible();
					break;
				case REL:
				case OR:
					if (con.implies(this))
						return set(con);
					Constraint original = new Constraint(this);
					subexp.clear();
					subexp.add(original);
					subexp.add(new Constraint(con));
					topLevel = OPCLASS.AND;
					exp1 = new Expression("");
					break;
				}
			}
			break;

		case REL:
			switch (topLevel) {

			case AND:
				// Set once a child on the same expression absorbs con, so con is not added a
				// second time.
				boolean exist = false;
				copy = new ArrayList<Constraint>(subexp);
				for (Constraint sc : copy) {
					if (con.implies(sc))
						subexp.remove(sc); // potrebbe essere implicato unendo
											// piu' vincoli
					else if (sc.topLevel == OPCLASS.REL
							&& sc.exp1.equals(con.exp1)) {
						// Intersecting the two relations on one expression, e.g. GT|EQ and LT|EQ
						// leave EQ; an empty intersection makes the whole conjunction FALSE.
						sc.relOp = Utils.op[sc.relOp.bits() & con.relOp.bits()];
						if (sc.relOp == RELOP.FLSE) {
							set(new Constraint(RELOP.FLSE));
							return this;
						}
						exist = true;
					}
				}
				if (!exist)
					subexp.add(new Constraint(con));
				removeOperatorIfPossible();
				break;

			case REL:
				// On the same expression the bits are intersected; an empty set leaves the
				// constant FALSE, and a full set (NONE) leaves the constant TRUE, since topLevel
				// becomes NUL with that relOp.
				if (exp1.equals(con.exp1)) {
					relOp = (Utils.op[relOp.bits() & con.relOp.bits()]);
					if (relOp == RELOP.FLSE || relOp == RELOP.NONE) {
						topLevel = OPCLASS.NUL;
						exp1 = new Expression("");
					}
				} else { // OSS. CASO FACILE
					Constraint original = new Constraint(this);
					subexp.clear();
					subexp.add(original);
					subexp.add(new Constraint(con));
					topLevel = OPCLASS.AND;
					exp1 = new Expression("");
				}
				break;

			case OR:
				if (con.implies(this))
					return set(con);
				Constraint original = new Constraint(this);
				subexp.clear();
				subexp.add(original);
				subexp.add(new Constraint(con));
				topLevel = OPCLASS.AND;
				exp1 = new Expression("");
				break;
			}
		}
		return this;
	}

	/**
	 * Disjoins con into this node in place; it is the dual of andEqual. If con implies this
	 * nothing changes, and if this implies con the node becomes con. An OR is added child by
	 * child, two ANDs are factored on their common children, and a relation on an expression
	 * already present is merged by uniting bits.
	 */
	private Constraint orEqual(Constraint con) {
		if (con.implies(this))
			return this;
		if (implies(con))
			return set(con);

		switch (con.topLevel) {

		case OR:
			for (Constraint sc : con.subexp) {
				orEqual(sc);
			}
			break;

		case AND:
			switch (topLevel) {
			case AND:
				// i vincoli comuni ai due AND vengono raccolti a fattore comune
				Constraint temp = new Constraint(con);
				Constraint original = new Constraint(this);
				Constraint common = new Constraint();
				ArrayList<Constraint> copy = new ArrayList<Constraint>(original.subexp);
				// i counts the shared children: the first is copied into common and each later one
				// is conjoined, so common ends as their AND, or TRUE when nothing is shared. For
				// example, (a && b) || (a && c) turns into (b || c) && a through the final
				// andEqual(common).
				int i = 0;
				for (Constraint sc : copy) {
					if (temp.subexp.contains(sc)) {
						i++;
						temp.subexp.remove(sc);
						original.subexp.remove(sc);
						if (i > 1)
							common.andEqual(sc);
						else
							common.set(sc);
					}
				}
				original.removeOperatorIfPossible();
				temp.removeOperatorIfPossible();
				subexp.clear();
				subexp.add(original);
				subexp.add(temp);
				topLevel = OPCLASS.OR;
				exp1 = new Expression("");
				andEqual(common);
				break;
			case REL:
				temp = new Constraint(con);
				original = new Constraint(this);
				// A conjunct whose negation already implies this is redundant beside this: when
				// not(sc) implies this, this || (sc && rest) equals this || rest, so sc is removed
				// from the copy.
				for (Constraint sc : con.subexp) {
					if (not(sc).implies(this)) {
						temp.subexp.remove(sc);
					}
				}
				if (temp.subexp.size() > 0) {
					temp.removeOperatorIfPossible();
					subexp.clear();
					subexp.add(original);
					subexp.add(temp);
					topLevel = OPCLASS.OR;
					exp1 = new Expression("");
				}
				break;

			case OR:
				// Disjuncts that imply the new AND are absorbed by it and removed before it is
				// added.
				copy = new ArrayList<Constraint>(subexp);
				for (Constraint sc : copy) {
					if (sc.implies(con))
						subexp.remove(sc);
				}
				subexp.add(new Constraint(con));
				removeOperatorIfPossible();
				break;

			case VAR:
				break;
			default:
				break;
			}
			break;

		case REL:
			switch (topLevel) {
			case AND:
				// Same absorption from the other side: a conjunct whose negation implies con is
				// dropped, then the reduced AND and con become the two disjuncts.
				ArrayList<Constraint> copy = new ArrayList<Constraint>(subexp);
				for (Constraint sc : copy) {
					if (not(sc).implies(con))
						subexp.remove(sc);
				}
				removeOperatorIfPossible();
				Constraint original = new Constraint(this);
				topLevel = OPCLASS.OR;
				subexp.clear();
				subexp.add(original);
				subexp.add(new Constraint(con));
				break;

			case REL:
				if (exp1.equals(con.exp1)) {
					// Uniting the bits, e.g. GT and EQ give GTE; a full set yields the constant
					// TRUE.
					relOp = Utils.op[relOp.bits() | con.relOp.bits()];
					if (relOp == RELOP.FLSE || relOp == RELOP.NONE) {
						topLevel = OPCLASS.NUL;
						exp1 = new Expression("");
					}
				} else { // OSS. CASO FACILE
					original = new Constraint(this);
					subexp.clear();
					subexp.add(original);
					subexp.add(new Constraint(con));
					topLevel = OPCLASS.OR;
					exp1 = new Expression("");
				}
				break;

			case OR:
				boolean exist = false;
				copy = new ArrayList<Constraint>(subexp);
				for (Constraint sc : copy) {
					if (sc.implies(con))
						subexp.remove(sc);
					else if (sc.topLevel == OPCLASS.REL
							&& sc.exp1.equals(con.exp1)) {
						// Uniting with con on the same expression; if the union covers all
						// relations, the whole disjunction is TRUE.
						sc.relOp = Utils.op[sc.relOp.bits() | con.relOp.bits()];
						if (sc.relOp == RELOP.NONE) {
							set(new Constraint());
							return this;
						}
						exist = true;
					}
				}
				if (!exist)
					subexp.add(new Constraint(con));
				removeOperatorIfPossible();
				break;

			case VAR:
				break;

			default:
				break;
			}
			break;
		default:
			break;
		}
		return this;
	}

	/**
	 * Collapses an AND or OR with a single child into that child's content.
	 */
	private void removeOperatorIfPossible() {
		if (subexp.size() == 1)
			set(subexp.get(0));
	}

	/**
	 * Decides a conjunction of linear relations with a simplex tableau over variables taken as
	 * non-negative. It returns 0 when infeasible, 1 when feasible, and 2 when feasible but NEQ
	 * relations were left unchecked or strictness could not be shown. Relations without variables
	 * are decided at once from their constant's sign and removed from linexps, which changes the
	 * caller's list. Each other non-NEQ relation becomes a row: right side in column 0, variables
	 * from column 1 in first-seen order, then slack, strictness and artificial columns, and in the
	 * last column the number of the basic column.
	 */
	private static int hasLinearSystemSolution(ArrayList<Constraint> linexps) {
		// assumo che tutte le expression in linexps di livello var sono
		// LINEARI
		ArrayList<String> variables = new ArrayList<String>();
		int equals = 0;
		int notequals = 0;
		int strict = 0;
		ArrayList<Constraint> tempexps = new ArrayList<Constraint>(linexps);
		for (Constraint con : tempexps) {
			ArrayList<String> vars = con.getSetOfVariables();
			if (!vars.isEmpty()) {
				for (String v : vars)
					if (!variables.contains(v))
						variables.add(v);
				if (con.relOp == RELOP.EQ)
					equals++;
				if (con.relOp == RELOP.NEQ)
					notequals++;
				if ((con.relOp.bits() & RELOP.EQ.bits()) == 0)
					strict++;
				continue;
			} else {
				// Without variables, the relation holds exactly when the constant's sign, as a bit
				// (zero EQ, negative LT, positive GT), is in relOp; e.g. a constant -2 with GTE
				// fails, so the system is 0.
				double c = con.exp1.coeff;
				int sign = 0;
				if (c == 0)
					sign = RELOP.EQ.bits();
				else if (c < 0)
					sign = RELOP.LT.bits();
				else if (c > 0)
					sign = RELOP.GT.bits();
				if ((con.relOp.bits() & sign) == 0)
					return 0;
				linexps.remove(con);
			}
		}
		// Column count: the variables, one slack per non-EQ row and one artificial column per row,
		// i.e. 2*rows + variables - equals; strict relations add one column each plus one shared
		// column for w.
		int numofequations = linexps.size() - notequals;
		int numofvars = 2 * numofequations + variables.size() - equals;
		// aggiungo solo n+1 variabili e vincoli se sono strict disequality non
		// EQ
		// x < 0 è soddisfatto se lo è x + w = 0 & x + k1 w - k1v = 0 per w >0
		if (strict > 0)
			numofvars += (strict + 1);
		Matrix mat = Matrix.getShared(numofequations + strict + 1,
				numofvars + 2);
		// righe numofeq piu' strict piu uno per w=1 finale
		int r1 = 1; // riga corrente in tablo
		// Layout: c1 walks the slack columns after the variables, c3 walks the extra columns of
		// strict rows that follow them, cw is w, and c2 walks the artificial columns after w.
		int c1 = variables.size() + 1; // casella libera per slack variable
		int c2 = numofvars - numofequations + 1; // va dove c1 riparte dopo
													// equals
		int c3 = c1 + numofequations - equals; // nuova colonna per z multiple
												// strict disequality
		int cw = c2 - 1;
		// riga per w=1
		int r2 = numofequations + 1;
		for (Constraint con : linexps) {
			if (con.relOp != RELOP.NEQ) {
				Expression exp = con.exp1;
				// A lone constant or variable fills one cell; in a sum, constants move to column 0
				// with flipped sign and variable coefficients accumulate. For example, x - 2 >= 0
				// puts 2 in column 0 and 1 under x.
				switch (exp.topLevel) {
				case CONST:
					mat.set(-exp.coeff, r1, 0);
					break;
				case VARIAB:
					mat.set(exp.coeff, r1, variables.indexOf(exp.variable) + 1);
					break;
				case PLUS:
					for (AlgebElement ae : exp.subexp) {
						Expression eptr = (Expression) ae;
						if (eptr.topLevel == OPERATOR.CONST)
							mat.set(mat.get(r1, 0) - eptr.coeff, r1, 0);
						else {
							int index = variables.indexOf(eptr.variable);
							mat.set(mat.get(r1, index + 1) + eptr.coeff, r1,
									index + 1);
						}
					}
					break;
				}
				// GT subtracts a slack and LT adds one, so x - 2 >= 0 becomes x - s = 2 with s
				// non-negative; EQ rows get no slack.
				if ((con.relOp.bits() & RELOP.GT.bits()) > 0)
					mat.set(-1, r1, c1++);
				else if ((con.relOp.bits() & RELOP.LT.bits()) > 0)
					mat.set(1, r1, c1++);
				// A negative right side is fixed by negating the row up to its slack, so the
				// artificial column can start as a feasible basis. Row 0 then sums the rows as the
				// phase-one objective.
				if (mat.get(r1, 0) < 0)
					for (int j = 0; j < c1; j++)
						mat.set(-mat.get(r1, j), r1, j);
				for (int j = 0; j < c1; j++)
					mat.set(mat.get(0, j) + mat.get(r1, j), 0, j);
				// a questo punto va pensato il caso EQ o strictdisequality ci
				// deve essere ala riga doppia
				mat.set(1, r1, c2);
				// The artificial column, set to 1 just before, is recorded in the last column as
				// this row's basic variable.
				mat.set(c2++, r1, numofvars + 1);
				// A strict row adds a row linking its slack (-1), a new basic column (1) and w
				// (1), so strictness is then read from whether w can be positive.
				if ((con.relOp.bits() & RELOP.EQ.bits()) == 0) { // strict
																	// disequality
					mat.set(-1, r2, c1 - 1);
					mat.set(1, r2, c3);
					mat.set(c3++, r2, numofvars + 1);
					mat.set(1, r2++, cw);
				}
				r1++;
			}
		}
		// A row-0 value above Utils.MyEpsilon after this pass means the artificial columns cannot
		// all reach zero, so no non-negative solution exists.
		mat.simplex(0, 0);
		if (mat.get(0, 0) > Utils.MyEpsilon)
			return 0; // impossibile a trovare una variables a valori non
						// negativi che soddisfa
		if (strict == 0)
			return notequals == 0 ? 1 : 2; // 1 FM 2 F
		// ora se ho strict devo vedere se w >0. Deve essere residente in base
		double w = 0;
		// Strictness is settled when w is basic with a value above the Utils.MyEpsilon tolerance.
		for (int i = 1; i < mat.rows(); i++)
			if (mat.get(i, mat.columns() - 1) == cw) {
				w = mat.get(i, 0);
			}
		if (w > Utils.MyEpsilon)
			return notequals == 0 ? 1 : 2;
		w = 0;
		// Rows still headed by an artificial column (number above cw) are pivoted on the first
		// column from 1 to cw that okForPivot accepts, which is recorded as their basic variable;
		// if no column qualifies, the answer is 2.
		for (int i = 1; i < mat.rows(); i++) {
			if (mat.get(i, mat.columns() - 1) > cw) {
				int ss = 0;
				boolean pivoted = false;
				do {
					ss++;
					if (mat.okForPivot(i, ss)) {
						mat.pivot(i, ss, mat.rows(), mat.columns() - 1);
						mat.set(ss, i, mat.columns() - 1);
						pivoted = true;
						break;
					}
				} while (ss != cw);
				if (!pivoted)
					return 2; // in questo caso w=0 in cond necessaria
			}
			// The row where w is basic becomes the new objective: its columns 0 to cw are copied
			// into row 0.
			if (mat.get(i, mat.columns() - 1) == cw) {
				for (int j = 0; j <= cw; j++) {
					mat.set(mat.get(i, j), 0, j);
				}
				w = 1;
			}
		}
		// If w is basic nowhere, the objective is w alone. The final simplex call decides the
		// rest: when it returns true, a row-0 value below -MyEpsilon gives 1 (2 with NEQ) and
		// anything else gives 0; when it returns false, the answer is 1 (2 with NEQ).
		if (w == 0) {
			for (int j = 0; j < cw; j++) {
				mat.set(0, 0, j);
			}
			mat.set(1, 0, cw);
		}
		// ma la soluzione del sistema deve avere w=1 cioè quella di R-R1
		if (mat.simplex(mat.rows(), cw + 1)) {
			if (mat.get(0, 0) < -Utils.MyEpsilon)
				return notequals == 0 ? 1 : 2;
			return 0;
		} else
			return notequals == 0 ? 1 : 2;
	}

	/**
	 * Projects an AND of difference bounds onto the variables listed in reducedVars, returning
	 * FALSE when it finds a contradiction. Bounds go into a matrix where index 0 stands for zero
	 * and entry (i, j) holds c in xi - xj > c or >= c. matStrict marks each entry strict (STR),
	 * non-strict (NSTR) or absent (NV). applyReduce closes the matrix and drops the other
	 * variables, and the surviving entries are printed as text and parsed back. Variable-free
	 * children are removed from this node, and reducedVars may grow.
	 */
	public Constraint reduce(ArrayList<String> reducedVars, boolean reducing, 
			boolean relative) {
		// va usato con un vincolo in AND
		ArrayList<String> variables = new ArrayList<String>();
		ArrayList<Constraint> copy = new ArrayList<Constraint>(subexp);
		for (Constraint con : copy) {
			ArrayList<String> vars = con.getSetOfVariables();
			if (!vars.isEmpty()) {
				for (String tmpstr : vars)
					if (!variables.contains(tmpstr))
						variables.add(tmpstr);
			} else {
				// A child without variables is a constant test decided by its sign, as in
				// hasLinearSystemSolution: false makes the result FALSE, and true drops the child.
				double c = con.exp1.coeff;
				int sign = 0;
				if (c == 0)
					sign = RELOP.EQ.bits();
				else if (c < 0)
					sign = RELOP.LT.bits();
				else if (c > 0)
					sign = RELOP.GT.bits();
				if ((con.relOp.bits() & sign) == 0)
					return new Constraint(RELOP.FLSE);
				else
					subexp.remove(con);
			}
		}
		ArrayList<String> vars = new ArrayList<String>(variables);
		int dimension = variables.size(); // riserviamo zero
		Matrix mat = Matrix.getShared(dimension + 1, dimension + 1);
		MatrixInt matStrict = MatrixInt.getShared(dimension + 1,
				dimension + 1); // 0 nessun vincolo, 1 stretto, 2 non stretto
		// Each variable starts with a non-strict bound against zero in column 0 and no bound
		// against another variable; (0, 0) is then marked empty.
		for (int i = 0; i <= dimension; i++) {
			matStrict.set(Utils.NSTR, i, 0);
			for (int j = 1; j <= dimension; j++)
				matStrict.set(Utils.NV, i, j);
		}
		matStrict.set(Utils.NV, 0, 0);

		ArrayList<Constraint> addingConstraint = new ArrayList<Constraint>();
		for (Constraint con : subexp) {
			RELOP r = con.relOp;
			Expression exp = con.exp1;
			switch (exp.topLevel) {
			case VARIAB:
				// cerco di ricondurre il caso a coefficente positivo
				double coef = exp.coeff;
				if (coef < 0) {
					coef = -coef;
					switch (r) {
					case GT:
						r = RELOP.LT;
						break;
					case GTE:
						r = RELOP.LTE;
						break;
					case LT:
						r = RELOP.GT;
						break;
					case LTE:
						r = RELOP.GTE;
						break;
					default:
						break;
					}
				}
				// A single variable whose coefficient is not 1 cannot enter the matrix, so its
				// constraint is set aside to be conjoined at the end, and its variable is kept in
				// reducedVars. With coefficient 1, x > 0 or x != 0 makes its bound against zero
				// strict, and x == 0 or x <= 0 sets non-strict bounds both ways.
				if (coef != 1) {
					reducedVars.add(exp.variable);
					addingConstraint.add(con);
				} else {
					if (r == RELOP.GT || r == RELOP.NEQ)
						matStrict.set(Utils.STR, vars.indexOf(exp.variable) + 1, 0);
					else if (r == RELOP.EQ || r == RELOP.LTE) {
						matStrict.set(Utils.NSTR, 0, vars.indexOf(exp.variable) + 1);
						matStrict.set(Utils.NSTR, vars.indexOf(exp.variable) + 1, 0);
					}
				}
				break;
			case PLUS:
				boolean insert = true;
				double num = 0.0;
				int row = 0;
				int column = 0;
				// Reads the sum as constant + x - y: the first +1 term picks the row, the first -1
				// term the column, and constants add into num. A missing term leaves index 0, so x
				// - 3 >= 0 bounds x against zero. Any other term shape sends the constraint aside
				// with its variables kept. For x - y - 0.75 >= 0 this gives row x, column y and
				// num -0.75.
				for (AlgebElement ae : exp.subexp) {
					Expression eptr = (Expression) ae;
					if (eptr.topLevel == OPERATOR.CONST)
						num += eptr.coeff;
					else if (eptr.coeff == 1 && row == 0) {
						row = vars.indexOf(eptr.variable) + 1;
					} else if (eptr.coeff == -1 && column == 0)
						column = vars.indexOf(eptr.variable) + 1;
					else {
						// vincolo non di differenza: le sue variabili vanno
						// ridotte e il vincolo aggiunto alla fine
						for (String tmpStr : exp.getSetOfVariables())
							if (!reducedVars.contains(tmpStr))
								reducedVars.add(tmpStr);
						addingConstraint.add(con);
						insert = false;
						break;
					}
				}
				if (insert) {
					// GT-type relations and EQ give the lower bound -num on row minus column,
					// stored only if no bound exists or the new one is at least as large, since a
					// larger lower bound is tighter. LT-type relations and EQ store num as the
					// bound on column minus row. An EQ therefore fills both directions: x - y - 2
					// == 0 stores 2 at (x, y) and -2 at (y, x).
					if (((r.bits() & RELOP.GT.bits()) > 0 || r == RELOP.EQ)
							&& (matStrict.get(row, column) == Utils.NV || mat.get(row,
									column) <= -num)) {
						mat.set(-num, row, column);
						if (r == RELOP.GT)
							matStrict.set(Utils.STR, row, column);
						else
							matStrict.set(Utils.NSTR, row, column);
					}
					if (((r.bits() & RELOP.LT.bits()) > 0 || r == RELOP.EQ)
							&& (matStrict.get(column, row) == Utils.NV || mat.get(
									column, row) <= num)) {
						mat.set(num, column, row);
						if (r == RELOP.LT)
							matStrict.set(Utils.STR, column, row);
						else
							matStrict.set(Utils.NSTR, column, row);
					}
					// Bounds xr - xc >= a and xc - xr >= b contradict when a + b > 0, e.g. a = 3
					// and b = -2; both branches of the test compare the same sum.
					if (matStrict.get(row, column) != Utils.NV
							&& matStrict.get(column, row) != Utils.NV) {
						if ((row > column) ? mat.get(row, column) > -mat.get(
								column, row) : mat.get(column, row) > -mat.get(
								row, column))
							return new Constraint(RELOP.FLSE);
					}
				}
				break;
			}
		}
		// applyReduce tightens the matrix in place and returns false on a contradiction.
		if (applyReduce(mat, matStrict, reducedVars, vars, relative) == false)
			return new Constraint(RELOP.FLSE);
		StringBuilder constraint = new StringBuilder();
		/* for riempie toString e serve la matrice piu' stringvar e piu mat.r,c */
		for (int i = 0; i <= dimension; i++)
			for (int j = 0; j < i; j++) {
				// Each entry is printed as '&&xi-xj-c>=0', or with '>0' when strict. c is written
				// as '+|c|' when negative and rounded by Utils.round, and the side with index 0 is
				// left out.
				if (matStrict.get(i, j) != Utils.NV) {
					constraint.append("&&");
					if (i > 0)
						constraint.append(vars.get(i - 1));
					if (j > 0)
						constraint.append('-').append(vars.get(j - 1));
					if (mat.get(i, j) >= 0)
						constraint.append('-').append(Utils.round(
								mat.get(i, j)));
					else
						constraint.append('+').append(Utils.round(
								-mat.get(i, j)));
					if (matStrict.get(i, j) == Utils.NSTR)
						constraint.append('=');
					constraint.append(">0");
				}
				if (matStrict.get(j, i) != Utils.NV) {
					constraint.append("&&");
					if (j > 0)
						constraint.append(vars.get(j - 1));
					if (i > 0)
						constraint.append('-').append(vars.get(i - 1));
					if (mat.get(j, i) >= 0)
						constraint.append('-').append(Utils.round(
								mat.get(j, i)));
					else
						constraint.append('+').append(Utils.round(
								-mat.get(j, i)));
					if (matStrict.get(j, i) == Utils.NSTR)
						constraint.append('=');
					constraint.append(">0");
				}
			}
		// The text is parsed with simplification, and the constraints set aside are conjoined
		// through andEqual.
		Constraint sol = new Constraint(constraint.toString());
		for (Constraint c : addingConstraint) {
			sol.andEqual(c);
		}
		return sol;
	}

	/**
	 * Closes the difference-bound matrix and then removes what projection discards. The first part
	 * repeats full passes, in the manner of Floyd-Warshall, until a pass changes nothing. Bounds
	 * xk - xi >= a and xi - xj >= b give xk - xj >= a + b, which replaces the stored bound when
	 * none exists or Utils.MINOR(old, a + b) holds, and is strict if either part is strict. Then
	 * variables not in reducedVars lose their entries, relative mode drops bounds against zero,
	 * and bounds implied through a kept variable are cleared.
	 */
	public boolean applyReduce(Matrix matrice, MatrixInt strict,
			ArrayList<String> reducedVars, ArrayList<String> vars,
			boolean relative) {
		int dim = matrice.rows() - 1;
		int dimVar = reducedVars.size();
		boolean stop = false;
		while (!stop) {
			stop = true;
			for (int i = 0; i <= dim; i++)
				for (int j = 0; j <= dim; j++) {

					if (strict.get(i, j) != Utils.NV) {
						for (int k = 0; k <= dim; k++) {
							if (strict.get(k, i) != Utils.NV && k != j) {
								double tmp = matrice.get(k, i)
										+ matrice.get(i, j);
								// caso Xk <= Xi + c and Xi<=Xj + c' => Xk <=
								// c+c'
								if (strict.get(k, j) == Utils.NV
										|| Utils.MINOR(
												matrice.get(k, j), tmp)) // tmp
																			// minore
								// di Xk - Xj
								 {
									matrice.set(tmp, k, j);
									// ogni modifica di matrice fa sì di
									// rifare
									// tutto
									// perche c'è un k in più
									// controllo per negativi ciclici
									if (strict.get(j, k) != Utils.NV) {
										// A new bound on xk - xj and the reverse bound on xj - xk
										// contradict when Utils.MINOR(-bound(j,k), bound(k,j)),
										// i.e. their sum exceeds zero; false makes reduce return
										// FALSE.
										if (k > j ? Utils.MINOR(-matrice.get(j,
												k), matrice.get(k, j))
												: Utils.MINOR(
														-matrice.get(k, j),
														matrice.get(j, k)))
											return false;
									}
									// Any tightening forces another full pass, since the new bound
									// can shorten other paths.
									stop = false;
									if (strict.get(k, i) == Utils.STR
											|| strict.get(i, j) == Utils.STR)
										strict.set(Utils.STR, k, j);
									else
										strict.set(Utils.NSTR, k, j);
								} else if (Utils.EQUAL(
										matrice.get(k, j), tmp)
										&& strict.get(k, j) == Utils.NSTR
										&& (strict.get(k, i) == Utils.STR || strict
												.get(i, j) == Utils.STR)) {
									// propagazione della strettezza
									strict.set(Utils.STR, k, j);
									stop = false;
								}
							}
						}
					}
				}
		}
		// Entry i + 1 belongs to vars.get(i). Variables absent from reducedVars are projected away
		// by clearing their row and column, which is sound only after the closure has carried
		// their bounds over to the others.
		for (int i = 0; i < dim; i++) {
			String tmp = vars.get(i);
			if (!reducedVars.contains(tmp)) {
				for (int k = 0; k <= dim; k++) {
					strict.set(Utils.NV, i + 1, k);
					strict.set(Utils.NV, k, i + 1);
				}
			}
		}
		// In relative mode only bounds between pairs of variables remain; those against the zero
		// index are dropped.
		if (relative) {
			for (int i = 0; i <= dim; i++) {
				strict.set(Utils.NV, i, 0);
				strict.set(Utils.NV, 0, i);
			}
		}
		// Redundancy pass: a bound on xi - xj is cleared when a path through a kept variable kk
		// gives one at least as tight; e.g. x - y >= 1 and y - z >= 2 make x - z >= 3 redundant. A
		// strict bound fed by two non-strict halves is cleared only when their sum is strictly
		// larger.
		for (int i = 0; i <= dim; i++)
			for (int j = 0; j <= dim; j++) {
				if (strict.get(i, j) != Utils.NV) {
					for (int k = 0; k < dimVar; k++) {
						int kk = vars.indexOf(reducedVars.get(k)) + 1;
						if (kk != i && kk != j) {
							// x-y=c & x-z<c & -z+y<=k2 => x-y<c+k2 (non posso
							// usare le bound trasverse ma questo controllo è utile)
							if (strict.get(i, j) == Utils.STR
									&& strict.get(kk, j) == Utils.NSTR
									&& strict.get(i, kk) == Utils.NSTR) {
								if (matrice.get(kk, j) + matrice.get(i, kk) > matrice
										.get(i, j))
									strict.set(Utils.NV, i, j);
							}
							else if (strict.get(kk, j) != Utils.NV
									&& strict.get(i, kk) != Utils.NV
									&& !Utils.MINOR(
											(matrice.get(kk, j) + matrice.get(
													i, kk)),
											matrice.get(i, j)))
								strict.set(Utils.NV, i, j);
						}
					}
				}
			}
		return true;
	}

	/**
	 * True when every child at any depth that is not an AND or OR has at most two variables, and,
	 * unless its expression is a single variable, every variable term has coefficient 1 or -1.
	 * This is the shape reduce can place in its matrix; a lone variable passes whatever its
	 * coefficient, and reduce sets such constraints aside.
	 */
	public boolean isSublLI2() {
		boolean sat;
		for (Constraint c : subexp) {
			if (c.topLevel == OPCLASS.AND || c.topLevel == OPCLASS.OR) {
				sat = c.isSublLI2();
				if (!sat)
					return false;
			} else {
				if (c.getSetOfVariables().size() > 2)
					return false;
				if (c.exp1.topLevel != OPERATOR.VARIAB) {
					int card = c.exp1.subexp.size();
					for (int i = 0; i < card; i++) {
						Expression aux = (Expression) c.exp1.subexp.get(i);
						if (aux.topLevel == OPERATOR.VARIAB
								&& aux.coeff != 1 && aux.coeff != -1)
							return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Eliminates the variables not listed in reducedVars, working on a copy so this node is left
	 * unchanged. Disjunctions are projected branch by branch and united with orEqual, starting
	 * from FALSE. In an AND, the first NEQ child is split into less-than and greater-than cases,
	 * or the first OR child is distributed over the rest, and each case is projected recursively.
	 * A conjunction with neither goes to reduce when isSublLI2 accepts it, and a NUL child raises
	 * an Exception.
	 */
	public Constraint project(ArrayList<String> reducedVars, boolean relative)
			throws Exception {
		Constraint con = new Constraint(this);
		Constraint newSub = null;
		Constraint sol = null;
		switch (con.topLevel) {
		case NUL:
			sol = con;
			break;
		case VAR:
			sol = con;
			break;
		case REL:
			// In relative mode, a relation over one variable, or with at most one variable in
			// reducedVars, becomes TRUE; otherwise the relation is kept as it is.
			if (relative) {
				ArrayList<String> keepVars = con.exp1
						.getSetOfVariables();
				int oldcard = keepVars.size();
				if (oldcard == 1)
					sol = new Constraint();
				else {
					keepVars = Utils.intersection(keepVars,
							reducedVars);
					int newcard = keepVars.size();
					if (newcard <= 1)
						sol = new Constraint();
					else if (newcard == oldcard)
						sol = con;
					else {
						// dobbiamo proiettare
						sol = con;
					}
				}
			} else
				sol = con;
			break;
		case AND:
			Constraint copy = new Constraint(con);
			sol = new Constraint(RELOP.FLSE);
			for (Constraint sc : copy.subexp) {
				if (sc.topLevel == OPCLASS.REL) {
					if (sc.relOp == RELOP.NEQ) {
						/* relazione del tipo v_reduced !=c */
						copy.subexp.remove(sc);
						Constraint oneCase = addInAnd(copy, new Constraint(
								sc.exp1, RELOP.LT, new Expression(0,
										"")));
						newSub = oneCase.project(reducedVars,
								relative);
						sol.orEqual(newSub);
						// riparto dal riconoscimento
						oneCase = addInAnd(copy, new Constraint(sc.exp1,
								RELOP.GT, new Expression(0, "")));
						newSub = oneCase.project(reducedVars,
								relative);
						sol.orEqual(newSub);
						// Returning right after the split keeps the loop from going on over the
						// list it just changed; any further NEQ or OR children are handled by the
						// recursive calls.
						return sol;
					}
				}
				else if (sc.topLevel == OPCLASS.OR) {
					// Distributes over the disjunction: each disjunct, conjoined with the other
					// children, is one case.
					copy.subexp.remove(sc);
					for (Constraint orexp : sc.subexp) {
						Constraint oneCase = addInAnd(copy, orexp);
						newSub = oneCase.project(reducedVars,
								relative);
						sol.orEqual(newSub);
					}
					return sol;
				} else if (sc.topLevel == OPCLASS.NUL)
					throw new Exception(
							"AND constraint con operando costante");
			}
			if (con.isSublLI2())
				sol = con.reduce(
						reducedVars, true, relative);
			break;
		case OR:
			sol = new Constraint(RELOP.FLSE);
			for (Constraint c : con.subexp) {
				newSub = c.project(reducedVars, relative);
				sol.orEqual(newSub);
			}
			break;
		}
		return sol;
	}

	/**
	 * Simplifies a min or max over exps using what this constraint proves; a single expression is
	 * returned unchanged. An arc is set when isGreater decides one expression exceeds another
	 * under this constraint: from smaller to larger for min, and from larger to smaller for max.
	 * The arcs are closed transitively with rowCombine until nothing changes. Each expression for
	 * which isDominated finds another index is dropped, and the rest go to
	 * Expression.minExpression or maxExpression.
	 */
	public Expression minmax(ArrayList<Expression> exps, boolean min) {
		int n = exps.size();
		if (n == 1)
			return exps.get(0);
		MatrixInt arcs = new MatrixInt(n, n);
		for (int i = 0; i < n; i++) {
			arcs.set(1, i, i);
		}
		// set all arcs in a graph
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				if (i != j && exps.get(i).isGreater(exps.get(j), this))
					if (min)
						arcs.set(1, j, i);
					else
						arcs.set(1, i, j);
			}
		}
		// reach the transitive closure
		boolean modified = false;
		do {
			modified = false;
			for (int i = 0; i < n; i++)
				for (int j = 0; j < n; j++)
					if (i != j && arcs.get(i, j) == 1)
						modified |= arcs.rowCombine(i, j);
		} while (modified);
		boolean[] dominance = new boolean[n];
		// The inner test stops at the first j found to dominate i.
		for(int i = 0; i < n; i ++)
			for(int j = 0; j < n && !dominance[i]; j ++)
				if(i != j && !dominance[i])
					dominance[i] = arcs.isDominated(i, j);
		ArrayList<Expression> result = new ArrayList<Expression>();
		for(int i = 0; i < n; i ++)
			if(!dominance[i])
				result.add(exps.get(i));
		if(min)
			return Expression.minExpression(result);
		else
			return Expression.maxExpression(result);
	}

	/**
	 * Expands the min or max node at the path on top of solStack into one case per argument. Each
	 * argument is written in place of the node inside exp1, and the remaining paths are unwrapped
	 * recursively. The recursive calls get copies of the stack because pop consumes it. The node
	 * is put back from savedExp at the end.
	 */
	public Constraint unwrapMinMax(ArrayDeque<ArrayDeque<Integer>> solStack) {
		if (solStack.isEmpty())
			return this;
		ArrayDeque<Integer> currentStack = solStack.pop();
		Expression currentExp = exp1.recoverMinMax(new ArrayDeque<Integer>(
				currentStack));
		Expression savedExp = new Expression(currentExp); // salva l'expression
		// For > and >=, a min becomes an AND of its cases and a max an OR; for the other relations
		// the roles swap, e.g. min(a, b) < 0 becomes a < 0 || b < 0.
		OPCLASS op = ((relOp == RELOP.GT || relOp == RELOP.GTE) ? ((savedExp.topLevel == OPERATOR.MIN) ? OPCLASS.AND
				: OPCLASS.OR) : ((savedExp.topLevel == OPERATOR.MIN) ? OPCLASS.OR
				: OPCLASS.AND));
		Constraint solution = new Constraint();
		Constraint partialSolution;
		for (AlgebElement ae1 : savedExp.subexp) {
			Expression actualExp1 = (Expression) ae1;
			currentExp = exp1.recoverMinMax(new ArrayDeque<Integer>(
					currentStack)); // riapre la stack ma non la cancella
			currentExp.set(actualExp1);
			// Equality gets its own split: min(a, b) == 0 becomes (a == 0 && a - b <= 0) || (b ==
			// 0 && b - a <= 0), and the same with >= for max.
			if (relOp == RELOP.EQ) {
				partialSolution = null;
				for (AlgebElement ae2 : savedExp.subexp) {
					Expression actualExp2 = (Expression) ae2;
					if (actualExp1.equals(actualExp2)) {
						// Each recursive result is copied at once, because with an empty stack
						// unwrapMinMax returns this node itself, whose exp1 is overwritten by the
						// next argument and finally restored.
						if (partialSolution == null)
							partialSolution = new Constraint(
									unwrapMinMax(new ArrayDeque<ArrayDeque<Integer>>(
											solStack)));
						else {
							partialSolution = addInAnd(new Constraint(
									partialSolution), new Constraint(
									unwrapMinMax(new ArrayDeque<ArrayDeque<Integer>>(
											solStack))));
						}
					} else {
						Constraint aux = new Constraint();
						aux.topLevel = OPCLASS.REL;
						aux.relOp = (savedExp.topLevel == OPERATOR.MIN) ? RELOP.LTE
								: RELOP.GTE;
						aux.exp1 = actualExp1.sub(actualExp2);
						if (partialSolution == null || partialSolution.topLevel == OPCLASS.NUL)
							partialSolution = aux;
						else
							partialSolution = addInAnd(new Constraint(
									partialSolution), new Constraint(aux));
					}
				}
				if (solution == null || solution.topLevel == OPCLASS.NUL)
					solution = new Constraint(partialSolution);
				else
					solution = addInOr(new Constraint(solution),
							new Constraint(partialSolution));
			} else {
				if (solution.topLevel == OPCLASS.NUL)
					solution.set(new Constraint(
							unwrapMinMax(new ArrayDeque<ArrayDeque<Integer>>(solStack))));
				else if (op == OPCLASS.AND)
					solution.set(addInAnd(
							new Constraint(solution),
							new Constraint(
									unwrapMinMax(new ArrayDeque<ArrayDeque<Integer>>(
											solStack)))));
				else
					solution.set(addInOr(
							new Constraint(solution),
							new Constraint(
									unwrapMinMax(new ArrayDeque<ArrayDeque<Integer>>(
											solStack)))));
			}
		}
		currentExp = exp1.recoverMinMax(new ArrayDeque<Integer>(currentStack));
		currentExp.set(savedExp);
		return solution;
	}

	/**
	 * Constants are returned unchanged. Any other node has the min and max paths of exp1 collected
	 * by storeMinMax and expanded by unwrapMinMax, which returns this node itself when there are
	 * none.
	 */
	public Constraint rollOut() {
		Constraint out = null;
		if (topLevel == OPCLASS.NUL && (relOp == RELOP.NONE || relOp == RELOP.FLSE))
			out = this;
		else {
			ArrayDeque<ArrayDeque<Integer>> solStack = exp1.storeMinMax();
			out = unwrapMinMax(solStack);
		}
		return out;
	}

	/**
	 * Simplifies in place, taking con as a known fact. A node without children simplifies its
	 * expression and, if a min or max survives, replaces itself with the rolled-out case split. A
	 * node with children recurses into its non-REL children. For REL children whose min or max
	 * survives simplification, the rolled-out form is conjoined under AND or disjoined under OR
	 * into this node.
	 */
	public void simplifyUnderCondition(Constraint con) {
		if (subexp.size() == 0) {
			exp1.simplifyUnderCondition(con);
			if (exp1.isThereMinMax()) {// ulteriore chiusura contiene minmax
									// quindi andava lavorato
				this.set(rollOut());
			}
		} else {
			ArrayList<Constraint> solutionSet = new ArrayList<Constraint>();
			ArrayList<Constraint> copy = new ArrayList<Constraint>(subexp);
			for (Constraint sc : copy) {
				if (sc.topLevel != OPCLASS.REL)
					sc.simplifyUnderCondition(con);
				else {
					if (sc.exp1.isThereMinMax()) {
						sc.exp1.simplifyUnderCondition(con);
						if (sc.exp1.isThereMinMax()) {
							Constraint solution = sc.rollOut();
							solutionSet.add(new Constraint(solution));
						}
					}
				}
			}
			// manca togliere quelli gia simplificati
			if (solutionSet.size() > 0) {
				for (Constraint c : solutionSet) {
					if (topLevel == OPCLASS.AND)
						andEqual(c);
					else
						orEqual(c);
				}
			}
		}
	}

	/**
	 * Decides implication by refutation only: this implies con when this && !con is unsatisfiable
	 * (0), and an undetermined 2 counts as no. addInAnd first simplifies this in place under !con.
	 */
	public boolean impliesFull(Constraint con) {
		Constraint temp = addInAnd(this, not(con));
		// check Satisfability
		if (temp.isSatisfiable() == 0)
			return true;
		else
			return false;
	}

	/**
	 * Tries structural answers before refutation. FALSE implies everything, any other constant
	 * implies only TRUE, everything implies TRUE, and only FALSE implies FALSE. Relations on the
	 * same expression compare bits: GT implies GTE because GT & (GT|EQ) equals GT. An OR implies a
	 * relation when each disjunct does. This implies an AND when it implies each child, and an OR
	 * only when it implies some single child, with no refutation for that OR case.
	 */
	public boolean implies(Constraint con) {
		if (topLevel == OPCLASS.NUL && relOp == RELOP.FLSE)
			return true;
		if (topLevel == OPCLASS.NUL)
		{
			if (con.topLevel == OPCLASS.NUL && con.relOp == RELOP.NONE)
				return true;
			else
				return false;
		}
		if (con.topLevel == OPCLASS.NUL && con.relOp == RELOP.FLSE)
			return false;
		if (con.topLevel == OPCLASS.NUL)
			return true;
		Constraint temp;
		switch (con.topLevel) {
		case VAR:
			break;
		case REL:
			switch (topLevel) {
			case VAR:
				break;
			case REL:
				if (exp1.equals(con.exp1))
					if ((relOp.bits() & con.relOp.bits()) == relOp.bits())
						return true;
					else
						return false;
				else
					break;
			case AND:
				break;
			case OR:
				for (Constraint sc : subexp) {
					if (!sc.implies(con))
						return false;
				}
				return true;
			default:
				break;
			}
			break;
		case AND:
			for (Constraint sc : con.subexp) {
				if (!implies(sc))
					return false;
			}
			return true;
		case OR:
			for (Constraint sc : con.subexp) {
				if (implies(sc))
					return true;
			}
			return false;
		default:
			break;
		}
		// Remaining cases, such as relations on different expressions or an AND against a
		// relation, fall back to refutation.
		temp = addInAnd(this, not(con));
		// check Satisfability
		if (temp.isSatisfiable() == 0)
			return true;
		else
			return false;
	}

	public int isSatisfiable() {
		// 0 UNSAT 1 SAT 2 non determinabile
		switch (topLevel) {
		// A single linear relation goes to the simplex check, a nonlinear one with min or max is
		// rolled out first, and any other relation is undetermined. In an AND, the first OR or NEQ
		// child is split into cases, each conjoined with the other children and checked
		// recursively: any 1 gives 1, all 0 give 0, and otherwise the result is 2. An AND of only
		// linear non-NEQ relations goes to hasLinearSystemSolution, while nested ANDs, nonlinear
		// relations and VAR children leave it undetermined.
		case VAR:
			return 1;
		case NUL:
			return relOp == RELOP.NONE ? 1 : 0;
		case REL:
			if (this.exp1.isLinear()) {
				ArrayList<Constraint> linearexps = new ArrayList<Constraint>();
				linearexps.add(this);
				return hasLinearSystemSolution(linearexps);
			}
			else if (this.exp1.isThereMinMax()) {
				Constraint solution = this.rollOut();
				return solution.isSatisfiable();
			}
			else
				return 2;
		case AND:
			boolean linear = true;
			Constraint copy = new Constraint(this);
			int result = 0;
			ArrayList<Constraint> linearexps = new ArrayList<Constraint>();
			for (Constraint sc : subexp) {
				if (sc.topLevel == OPCLASS.AND) {
					linear = false;
				} else if (sc.topLevel == OPCLASS.OR) {
					linear = false;
					copy.subexp.remove(sc);
					for (Constraint orexp : sc.subexp) {
						Constraint oneCase = addInAnd(copy, orexp);
						int subres = oneCase.isSatisfiable();
						if (subres == 1)
							return 1;
						else if (subres == 2)
							result = 2;
					}
					if (result == 0)
						return 0;
					break;
				} else if (sc.topLevel == OPCLASS.REL) {
					if (!sc.exp1.isLinear())
						linear = false;
					else if (sc.relOp != RELOP.NEQ) {
						linearexps.add(sc);
					} else {
						// The NEQ relation becomes two cases, expression < 0 and expression > 0,
						// because hasLinearSystemSolution leaves NEQ rows out of the tableau.
						copy.subexp.remove(sc);
						Constraint oneCase = addInAnd(copy, new Constraint(
								sc.exp1, RELOP.LT, new Expression("0")));
						int subres = oneCase.isSatisfiable();
						if (subres == 1)
							return 1;
						else if (subres == 2)
							result = 2;
						oneCase = addInAnd(copy, new Constraint(sc.exp1,
								RELOP.GT, new Expression("0")));
						subres = oneCase.isSatisfiable();
						if (subres == 1)
							return 1;
						else if (subres == 2)
							result = 2;
						if (result == 0)
							return 0;
						linear = false;
						break;
					}
				} else if (sc.topLevel == OPCLASS.NUL) {
					if (sc.relOp == RELOP.FLSE)
						return 0;
				} else
					linear = false;
			}
			if (linear) {
				result = hasLinearSystemSolution(linearexps);
				if (result != 2)
					return result;
			}
			break;
		// Any satisfiable disjunct settles it and all unsatisfiable give 0; a mix with
		// undetermined disjuncts falls through to 2.
		case OR:
			result = 0;
			for (Constraint sc : subexp) {
				int subres = sc.isSatisfiable();
				if (subres == 1)
					return 1;
				else if (subres == 2)
					result = 2;
			}
			if (result == 0)
				return 0;
		default:
			break;
		}
		return 2;
	}

	/**
	 * Union of the variables of exp1 and of all descendants, without repeats, in first-seen order.
	 */
	public ArrayList<String> getSetOfVariables() {
		ArrayList<String> list = exp1.getSetOfVariables();
		for (Constraint sc : subexp) {
			ArrayList<String> vars = sc.getSetOfVariables();
			for (String v : vars) {
				if (!list.contains(v))
					list.add(v);
			}
		}
		return list;
	}

	/**
	 * Renames oldvar to newvar in every expression of the tree; main uses it to line projected
	 * names up with another constraint.
	 */
	public void substituteVariable(String oldvar, String newvar) {
		if (exp1 != null)
			exp1.substituteVariable(oldvar, newvar);
		for (Constraint sc : subexp)
			sc.substituteVariable(oldvar, newvar);
	}

	/**
	 * Replaces var with the number r in every expression of the tree.
	 */
	public void substituteVariable(String var, double r) {
		if (exp1 != null)
			exp1.substituteVariable(var, r);
		for (Constraint sc : subexp)
			sc.substituteVariable(var, r);
	}

	/**
	 * Structural equality: same kind, relation and expression, with children compared as sets
	 * through containsAll, so order and repeats do not matter. The list contains and remove calls
	 * in andEqual, orEqual and project rely on it.
	 */
	public boolean equals(Object o) {
		Constraint c = (Constraint) o;
		if (exp1.equals(c.exp1) && topLevel == c.topLevel
				&& relOp == c.relOp) {
			if (subexp.isEmpty() && c.subexp.isEmpty())
				return true;
			if (subexp.containsAll(c.subexp)
					&& c.subexp.containsAll(subexp))
				return true;
			return false;
		} else
			return false;
	}

	/**
	 * opname is indexed by relOp bits, so index 3 (GT|EQ) prints '>=' and a relation prints as its
	 * expression, the symbol and 0. OR children of an AND are parenthesized, keeping the grouping
	 * when the text is parsed again, since '&&' binds tighter.
	 */
	public String toString() {
		String[] opname = { "", ">", "==", ">=", "<", "!=", "<=", "" };
		String oper = "";
		StringBuilder result = new StringBuilder();
		switch (topLevel) {
		case NUL:
			if (relOp == RELOP.FLSE)
				return "FALSE";
			return "TRUE";
		case AND:
			oper = " && ";
			break;
		case OR:
			oper = " || ";
			break;
		case VAR:
			return exp1.toString();
		case REL:
			return exp1.toString() + opname[relOp.bits()] + "0";
		}
		for (Constraint sc : subexp) {
			if (result.length() > 0)
				result.append(oper);
			if (topLevel == OPCLASS.AND && sc.topLevel == OPCLASS.OR)
				result.append('(');
			result.append(sc.toString());
			if (topLevel == OPCLASS.AND && sc.topLevel == OPCLASS.OR)
				result.append(')');
		}
		return result.toString();
	}

	/**
	 * Reads a number from a relation whose expression is a sum starting with the variable TLO, as
	 * the assertions require: the coefficient of its third term, or 0 when the sum has two terms.
	 * An AND uses its first LT or LTE child and prints a message and returns 0 without one. A lone
	 * REL must be EQ, and an OR takes the smallest child result, Double.MAX_VALUE when it has no
	 * children.
	 */
	public double extractMin() {
		if (topLevel == OPCLASS.AND) {
			for (Constraint cst : subexp) {
				if (cst.topLevel == OPCLASS.REL
						&& (cst.relOp == RELOP.LT || cst.relOp == RELOP.LTE)) {
					Expression e = cst.exp1;
					assert e.topLevel == OPERATOR.PLUS : "Mi aspettavo PLUS invece ho"
							+ e.topLevel;
					assert ((Expression) e.subexp.get(0)).variable.equals("TLO") : "invece di TLO ho:"
							+ ((Expression) e.subexp.get(0)).variable;
					if (e.subexp.size() == 2)
						return 0;
					else
						return ((Expression) e.subexp.get(2)).coeff;
				}
			}
			System.out
					.println("errore in estrazione min e max degli archi");
			assert false;
			return 0;
		}
		if (topLevel == OPCLASS.REL) {
			assert (relOp == RELOP.EQ);
			Expression e = exp1;
			assert e.topLevel == OPERATOR.PLUS;
			assert ((Expression) e.subexp.get(0)).variable.equals("TLO");
			if (e.subexp.size() == 2)
				return 0;
			else
				return ((Expression) e.subexp.get(2)).coeff;
		}
		assert topLevel == OPCLASS.OR;
		double minimum = Double.MAX_VALUE;
		double candidate = 0;
		for (Constraint cst : subexp) {
			candidate = cst.extractMin();
			if(candidate < minimum)
				minimum = candidate;
		}
		return minimum;
	}

	/**
	 * Same reading as extractMin for the upper side: an AND uses its first GT or GTE child, and an
	 * OR keeps the largest child result, starting from 0, so the OR result is never negative.
	 */
	public double extractMax() {
		if (topLevel == OPCLASS.AND) {
			for (Constraint cst : subexp) {
				if (cst.topLevel == OPCLASS.REL
						&& (cst.relOp == RELOP.GT || cst.relOp == RELOP.GTE)) {
					Expression e = cst.exp1;
					assert e.topLevel == OPERATOR.PLUS;
					assert ((Expression) e.subexp.get(0)).variable.equals("TLO");
					if (e.subexp.size() == 2)
						return 0;
					else
						return ((Expression) e.subexp.get(2)).coeff;
				}
			}
			System.out
					.println("errore in estrazione min e max degli archi");
			assert false;
			return 0;
		}
		if (topLevel == OPCLASS.REL) {
			assert (relOp == RELOP.EQ);
			Expression e = exp1;
			assert e.topLevel == OPERATOR.PLUS;
			assert ((Expression) e.subexp.get(0)).variable.equals("TLO");
			if (e.subexp.size() == 2)
				return 0;
			else
				return ((Expression) e.subexp.get(2)).coeff;
		}
		assert topLevel == OPCLASS.OR;
		double maximum = 0;
		double candidate = 0;
		for (Constraint cst : subexp) {
			candidate = cst.extractMax();
			if(candidate > maximum)
				maximum = candidate;
		}
		return maximum;
	}

	/**
	 * True for TRUE and FALSE alike, since only topLevel is tested.
	 */
	public boolean isNull() {
		if (topLevel == OPCLASS.NUL)
			return true;
		return false;
	}

	/**
	 * Parses two conjunctions of difference bounds without simplification, projects c1 in relative
	 * mode onto the listed variables so that T6 and TL are eliminated, and prints whether c
	 * implies the projection.
	 */
	public static void main(String[] args) {
		Constraint c = new Constraint(
				"T2-T0-0.75>=0 && T2-T0-0.85<=0 && T2-T1-0.25==0 && T4-T2-0.5>=0 && T4-T2-0.6<=0 && T4-T3-0.25==0 && TL-T4-0.22>=0 && TL-T4-0.41<=0 && TL-T5-0.21==0 && TL-T6-0.01==0 && TL-T7==0",
				false
				);
		Constraint c1 = new Constraint(
				"T2-T0-0.75>=0 && T2-T0-0.85<=0 && T2-T1-0.25==0 && T4-T2-0.5>=0 && T4-T2-0.6<=0 && T4-T3-0.25==0 && T5-T4-0.01>=0 && T6-T5>=0 && T6-T5-0.1<=0 && TL-T4-0.21>=0 && TL-T4-0.41<=0 && TL-T6-0.02>=0 && TL-T6-0.11<=0 && TL-T7-0.01==0 && TL-T8==0",
				false
				);
		String[] reducedVars = { "T0", "T1", "T2", "T3", "T4", "T5", "T7", "T8"
		};
		ArrayList<String> vars = new ArrayList<String>();
		for (String v : reducedVars)
			vars.add(v);
		Constraint reduced;
		try {
			reduced = c1.project( vars, true);
			// Renames by position (T7 to T6, T8 to T7, the others to themselves) to match c's
			// names; going in list order is safe because T6 no longer occurs when T7 takes its
			// name.
			for (int i = 0; i < reducedVars.length; i++)
				reduced.substituteVariable(reducedVars[i], "T" + i);
			System.out.println(c.implies(reduced));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
