package it.unimi.di.zafety.algebra;

import it.unimi.di.zafety.utils.Index;
import it.unimi.di.zafety.utils.Utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;

/**
 * mult, divide and sum change this object and return it, while minus returns a new one. Children
 * of MULT and PLUS are ordered by variable name.
 */
public class Expression extends AlgebElement {
    
    /**
     * The TOP-LEVEL of the generic expression:
     * 
     * CONST for constant expressions
     * VARIAB for variable expressions
     * MIN, MAX for min-max expressions
     * MULT for products
     * DIVIDE for quotients (fractions)
     * PLUS for additions
     * COND for conditional expressions ?..:..
     * ERROR, when the expression cannot be consistently parsed
     * and/or evaluated
     * 
     */
    protected OPERATOR topLevel;
    
    /**
     * A multiplicative constant in front of an expression, without
     * affecting its structure save for sign.
     * 
     */
    protected double coeff;
    
    /**
     * A leaf of the AST representation: either a variable inside or a constant.
     * 
     */
    protected String variable;
    
    /**
     * The list of all sub-expressions in the AST representation, if any.
     * 
     */
    protected ArrayList<AlgebElement> subexp =
            new ArrayList<AlgebElement>();
    
    
    /**
     * A new expression written as 0*1
     * 
     */
    public Expression() {
        // This is the zero constant; variable is not set.
        topLevel = OPERATOR.CONST;
        coeff = 0.0;
    }
    
    /**
     * Copy constructor
     * 
     * @param e
     */
    public Expression(Expression e) {
        topLevel = e.topLevel;
        coeff = e.coeff;
        variable = e.variable;
        for (AlgebElement se : e.subexp)
            subexp.add(se instanceof Constraint ? new Constraint((Constraint) se) : new Expression((Expression) se));
    }
    
    
    /**
     * New expression of the form c*v where v may be empty,
     * giving the constant c.
     * 
     * @param c: a sign-prefixed constant
     * @param v: a variable or the empty string for a constant
     */
    public Expression(double c, String v) {
        coeff = c;
        variable = v;
        topLevel = (v.isEmpty() ? OPERATOR.CONST : OPERATOR.VARIAB);
    }
    
    /**
     * Assemble a tree from a string representation assuming termination
     * with the end-of-string character \0.
     * 
     * @param exp: properly-formed input string
     */
    public Expression(String exp) {
        // The appended '\0' is the sentinel every scanning loop stops on, so the input itself must
        // not contain '\0'.
        Expression e = parseExpression(exp + '\0', new Index());
        if (e == null) 
            topLevel = OPERATOR.ERROR;
        else
            set(e);
    }
    
    /**
     * Constructor for sub-expressions from string exp using the
     * index passed in i. The parsing ends at any of the following
     * characters: [:,?)\0]
     * 
     * @param exp: an input string
     * @param i: an index marking the beginning of a sub-expression
     */
    public Expression(String exp, Index i) {
        Expression e = parseExpression(exp, i);
        if (e == null) 
            topLevel = OPERATOR.ERROR;
        else
            set(e);
    }
    
    /**
     * Assemble tree-structure from the string representation with format
     * 
     * expression: <condexpr> | <aditexpr> | <expression>?<expression>:<expression>
     * 
     * @param exp
     * @param i
     * @return the root of the tree or null if parsing failed
     */
    private Expression parseExpression(String exp, Index i) {
        
        //look for a conditional operator but no outside parentheses
        int start = i.get();
        // Parenthesised groups are skipped whole, so a '?' inside them is not taken as this
        // level's condition. The scan also stops at ':', ',' and ')', which end an enclosing
        // construct.
        while (exp.charAt(i.get()) != '\0' && exp.charAt(i.get()) != '?' && 
                exp.charAt(i.get()) != ':' && exp.charAt(i.get()) != ','&& 
                exp.charAt(i.get()) != ')' ) {
            if (exp.charAt(i.get()) == '(')
                i.set(Utils.skipParentheses(exp, i.get()));
            else
                i.inc();
        }
        
        // The condition is the raw text before '?'. Both branches are parsed as additive
        // expressions, so a conditional inside a branch must be parenthesised.
        if (exp.charAt(i.get()) == '?') {
            
            //it is a conditional expression
            Constraint cond = new Constraint(exp.substring(start, i.get()));
            if (cond == null)
                return null;
            i.inc();
            Expression val1 = additiveExpression(exp, i);
            if (exp.charAt(i.get()) == ':' && val1 != null) {
                i.inc();
                Expression val2 = additiveExpression(exp, i);
                if (val2 == null)
                    return null;
                return conditionalOperator(cond, val1, val2);
            } else
                return null;
        } else {
            // With no top-level '?', the index is rewound and the same text is parsed as a sum.
            i.set(start);
            return additiveExpression(exp, i);
        }
    }
    
    /**
     * Assemble tree-structure from the string
     * representation with format
     * 
     * expression: <unaexpr> | <multexpr> * <expression> |
     *             <mulexpr> / <expression>
     * 
     * @param exp
     * @param i
     * @return the root of the tree or null if parsing failed
     */
    private Expression multiplicativeExpression(String exp, Index i) {
        
        Expression val1 = unaryExpression(exp, i);
        if (val1 == null) return null;
        // Operators are left-associative: a/b*c is (a/b)*c.
        while (exp.charAt(i.get()) == '*' || exp.charAt(i.get()) == '/') {
            char op = exp.charAt(i.get());
            i.inc();
            Expression val2 = unaryExpression(exp, i);
            if (val2 == null)
                return null;
            if (op == '*')
                val1 = val1.mult(val2);
            else
                val1 = val1.divide(val2);
        }
        return val1;
    }
    
    /**
     * Assemble tree-structure from the string
     * representation with format
     * 
     * expression: <multexpr> | <multexpr> + <expression> |
     *             <mulexpr> - <expression>
     * 
     * @param exp
     * @param i
     * @return the root of the tree or null if parsing failed
     */
    private Expression additiveExpression(String exp, Index i) {
        
        //don't accept a more fundamental operation directly
        Expression val1 = multiplicativeExpression(exp, i);
        if (val1 == null)
            return null;
        // Operators are left-associative, and a - b is built as a + (-b).
        while (exp.charAt(i.get()) == '+' || exp.charAt(i.get()) == '-') {
            char op = exp.charAt(i.get());
            i.inc();
            Expression val2 = multiplicativeExpression(exp, i);
            if (val2 == null)
                return null;
            if (op == '+')
                val1 = val1.sum(val2);
            else
                val1 = val1.sum(val2.minus());
        }
        return val1;
    }
    
    /**
     * Assemble tree-structure from the string
     * representation with format
     * 
     * expression: <postexpr> | + <unaexpr> | - <unaexpr>
     * 
     * @param exp
     * @param i
     * @return the root of the tree or null if parsing failed
     */
    private Expression unaryExpression(String exp, Index i) {

        i.set(Utils.skipBlanks(exp, i.get()));
        // Signs are applied recursively, so --x gives x.
        if (exp.charAt(i.get()) == '+' || exp.charAt(i.get()) == '-') {
            char op = exp.charAt(i.get());
            i.inc();
            Expression val = unaryExpression(exp, i);
            if (val == null) return null;
            if (op == '-')
                val = val.minus();
            return val;
        } else
            return postfixExpression(exp, i);
    }
    
    /**
     * Assemble tree-structure from the string
     * representation with format
     * 
     * expression: <primexpr> | <function>(expression)
     * 
     * @param exp
     * @param i
     * @return the root of the tree or null if parsing failed
     */
    private Expression postfixExpression(String exp, Index i) {
        
        i.set(Utils.skipBlanks(exp, i.get()));
        if (exp.charAt(i.get()) == 'm') {
            
            //save the index in case the parsing fails
            int indexCopy = i.get();
            
            //parse for min or max
            String id = Utils.nextIdentifier(exp, i);
            // An identifier starting with m that is neither min nor max rewinds to the saved
            // index, so primaryExpression reads it as a variable.
            if (id.equals("min") || id.equals("max")) {
                
                ArrayList<Expression> list = new ArrayList<Expression>();
                Expression val = null;
                
                //parse all sub-expressions and add to list only those
                //not containing "TA" and not already in the list
                while (exp.charAt(i.get())!='\0' && exp.charAt(i.get())!=')') {
                    // Each pass first steps over the '(' or the ',' left by the previous argument.
                    i.inc();
                    val = parseExpression(exp, i);
                    if (val == null)
                        return null;
                    if (!val.toString().contains("TA") && !list.contains(val))
                        list.add(val);
                }
                
                //ignore the last parenthesis, which must be there
                if (exp.charAt(i.get()) != ')')
                    return null;
                i.inc();
                if (exp.charAt(i.get()) != '\0')
                    i.set(Utils.skipBlanks(exp, i.get()));
                // When every argument was dropped, the last one parsed is used so the operator
                // still has an argument.
                if (list.size() == 0)
                    list.add(val);
                // The list is reduced through Constraint.minmax rather than wrapped directly.
                if (id.equals("min"))
                    val = new Constraint().minmax(list, true);
                else
                    val = new Constraint().minmax(list, false);
                return val;
            } else
                i.set(indexCopy);
        }
        return primaryExpression(exp, i);
    }
    
    private Expression primaryExpression(String exp, Index i) {

        i.set(Utils.skipBlanks(exp, i.get()));
        if (exp.charAt(i.get()) == '(') {
            i.inc();
            Expression val = parseExpression(exp, i);
            if (exp.charAt(i.get()) == ')')
                i.inc();
            i.set(Utils.skipBlanks(exp, i.get()));
            return val;
        } else if (Character.isDigit(exp.charAt(i.get()))) {
            int start = i.get();
            // This accepts digits, an optional fraction and an optional signed exponent, so
            // "1.5e-3" reads as 0.0015. Blanks are skipped only after the whole literal.
            while (Character.isDigit(exp.charAt(i.get())))
                i.inc();
            if (exp.charAt(i.get()) == '.') {
                i.inc();
                while (Character.isDigit(exp.charAt(i.get())))
                    i.inc();
            }
            if (exp.charAt(i.get()) == 'E' || exp.charAt(i.get()) == 'e') {
                i.inc();
                if (exp.charAt(i.get()) == '+' || exp.charAt(i.get()) == '-')
                    i.inc();
                while (Character.isDigit(exp.charAt(i.get())))
                    i.inc();
            }
            int end = i.get();
            i.set(Utils.skipBlanks(exp, i.get()));
            return new Expression(Double.parseDouble(exp.substring(start, end)), "");

        } else {
            String ident = Utils.nextIdentifier(exp, i);
            // For a dotted name only the part before the dot is kept. The part after it is read
            // and dropped, so a.b becomes the variable a.
            if (exp.charAt(i.get()) == '.') {
                i.inc();
                i.set(Utils.skipBlanks(exp, i.get()));
                Utils.nextIdentifier(exp, i);
            }
            
            return new Expression(1.0, ident);
        }
    }
    
    /**
     * Copy the content of an expression to the current
     * object.
     * 
     * @param e: the expression to copy from
     * @return this expression
     */
    protected Expression set(Expression e) {
        
        topLevel = e.topLevel;
        coeff = e.coeff;
        variable = e.variable;
        subexp.clear();
        for (AlgebElement se : e.subexp) {
            // This is true only when the runtime class of se is Expression or a supertype of it.
            // Any other child is copied as a Constraint. Children are always deep-copied.
            if (se.getClass().isInstance(new Expression()))
                subexp.add(new Expression((Expression) se));
            else //Constraint instance
                subexp.add(new Constraint((Constraint) se));
        }
        return this;
    }
    
    /**
     * Multiplying an expression by another and
     * storing the result in the current object.
     * 
     * @param exp
     * @return this expression
     */
    protected Expression mult(Expression exp) {
        
        // This node is kept when it is zero or exp is the constant 1. exp is copied in when exp is
        // zero or this node is the constant 1.
        if (coeff == 0.0 || (exp.coeff == 1.0 && exp.topLevel == OPERATOR.CONST))
            return this; //multiply by 1
        else if (exp.coeff == 0.0 || (coeff == 1.0 && topLevel == OPERATOR.CONST))
            return set(exp);
        
        // (a/b)*exp is rebuilt as (a*exp)/b. The root coefficient is saved first because set
        // overwrites it.
        if (topLevel == OPERATOR.DIVIDE) {
            Expression a = (Expression) subexp.get(0), b = (Expression) subexp.get(1);
            double coeff1 = coeff;
            set(a.mult(exp).divide(b));
            coeff *= coeff1;
        } else if (topLevel == OPERATOR.PLUS && //distribution law
                (exp.topLevel == OPERATOR.CONST || exp.topLevel == OPERATOR.VARIAB)) {
            // Only a constant or single variable is distributed: (x+y)*2 becomes 2*x+2*y in place.
            // Each addend gets its own copy, since mult may change its argument.
            for (AlgebElement ae : subexp)
                ((Expression) ae).mult(new Expression(exp));
            return this;
        } else {
            switch (exp.topLevel) {
            // Under a conditional, both branches are scaled and the condition is left alone.
            case CONST:
                //scale the immediately top-level coefficient
                if (topLevel == OPERATOR.COND) {
                    ((Expression) subexp.get(1)).mult(exp);
                    ((Expression) subexp.get(2)).mult(exp);
                } else
                    coeff *= exp.coeff;
                break;
            case MULT:
                //merge products to the root
                coeff *= exp.coeff;
                // Each factor of exp is multiplied in separately so it lands in sorted position in
                // this product.
                for (AlgebElement ae : exp.subexp)
                    mult((Expression) ae);
                break;
            case DIVIDE:
                // Multiplying by a quotient multiplies by its numerator and divides by its
                // denominator, so common factors can cancel.
                coeff *= exp.coeff;
                mult((Expression) exp.subexp.get(0));
                divide((Expression) exp.subexp.get(1));
                break;
            default:
                // For a constant or variable times a compound, the compound does the work and the
                // result is copied back. exp is modified along the way.
                if (topLevel == OPERATOR.CONST ||
                        (topLevel == OPERATOR.VARIAB && exp.topLevel != OPERATOR.VARIAB))
                    set(exp.mult(this));
                else if (topLevel == OPERATOR.MULT) {
                    //new entry
                    int i = 0;
                    // Factors are kept in descending variable-name order. The new one is copied in
                    // after every entry that compares greater or equal.
                    while (i<subexp.size() && 
                            ((Expression) subexp.get(i)).variable.compareTo(exp.variable) >= 0)
                        ++i;
                    subexp.add(i, new Expression(exp));
                } else {
                    // Two non-product factors become a two-element MULT with both coefficients
                    // multiplied at the root: (2*x)*(3*y) gives 6*(x*y). exp's coefficient is left
                    // at 1.
                    Expression original = new Expression(this);
                    subexp.clear();
                    coeff *= exp.coeff;
                    exp.coeff = 1.0;
                    original.coeff = 1.0;
                    if (original.variable.compareTo(exp.variable) <= 0) {
                        subexp.add(original);
                        subexp.add(new Expression(exp));
                    } else {
                        subexp.add(new Expression(exp));
                        subexp.add(original);
                    }
                    topLevel = OPERATOR.MULT;
                    variable = "";
                }
            }
        }
        return this;
    }
    
    /**
     * Dividing an expression by another and
     * storing the result in the current object.
     * 
     * @param exp
     * @return this expression
     */
    protected Expression divide(Expression exp) {
        
        // A zero coefficient makes the whole divisor zero, so the node is marked ERROR instead of
        // computed.
        if (exp.coeff == 0.0) {
            topLevel = OPERATOR.ERROR;
            return this;
        } else if (topLevel == OPERATOR.CONST) {
            if (exp.topLevel == OPERATOR.CONST)
                coeff /= exp.coeff;
            else if (exp.topLevel == OPERATOR.DIVIDE) {
                Expression num = (Expression) exp.subexp.get(0);
                if (num.topLevel == OPERATOR.CONST) {
                    // For c/(k*(n/d)) with constant n, the result is (c/(k*n))*d: 6/(2/x) becomes
                    // 3*x and 6/(-(2/x)) becomes -3*x.
                    double divcoeff = coeff/(exp.coeff*num.coeff);
                    set((Expression) exp.subexp.get(1));
                    coeff *= divcoeff;
                } else {
                    // With a non-constant numerator the quotient is turned over: c/(k*(n/d))
                    // becomes (c/k)*d/n.
                    subexp.add(new Expression((Expression) exp.subexp.get(1)));
                    subexp.add(new Expression((Expression) exp.subexp.get(0)));
                    topLevel = OPERATOR.DIVIDE;
                    coeff /= exp.coeff;
                }
            } else {
                // A constant over anything else becomes the numerator: 6/(2*x) gives numerator 3,
                // denominator x and root coefficient 1. exp's coefficient is left at 1.
                coeff /= exp.coeff;
                exp.coeff = 1.0;
                subexp.add(new Expression(coeff, ""));
                subexp.add(new Expression(exp));
                coeff = 1.0;
                topLevel = OPERATOR.DIVIDE;
            }
            return this;
        } else if (exp.topLevel == OPERATOR.CONST)
            return mult(new Expression(1.0/exp.coeff, ""));
        else if (exp.topLevel == OPERATOR.MULT) {
            // Dividing by a product divides by its coefficient and then by each factor in turn, so
            // matching factors can cancel.
            mult(new Expression(1.0/exp.coeff, ""));
            for (AlgebElement ae : exp.subexp)
                divide((Expression) ae);
            return this;
        } else if (exp.topLevel == OPERATOR.DIVIDE)
            return mult(new Expression(1.0, "").divide(exp));
        
        // A factor equal to exp, coefficients aside, is removed and its coefficient divided out:
        // 6*x*y / (2*y) gives 3*x. A product left with one factor collapses to that factor, whose
        // coefficient is multiplied by the root coefficient.
        if (topLevel == OPERATOR.MULT) {
            double coeff2 = exp.coeff;
            exp.coeff = 1.0;
            for (AlgebElement ae : subexp) {
                if (exp.equals(ae)) {
                    // The list is only changed right before returning, so the loop never advances
                    // after a removal.
                    subexp.remove(ae);
                    coeff /= coeff2;
                    if (subexp.size() == 1) {
                        Expression orig = (Expression) subexp.get(0);
                        orig.coeff *= coeff;
                        set(orig);
                    }
                    return this;
                }
            }
            exp.coeff = coeff2; //restore
        }
        
        // For (n/d)/exp, the root coefficient is folded into n, then n is divided by exp. If that
        // still yields a quotient, its denominator absorbs d; otherwise the result is divided by
        // d.
        if (topLevel == OPERATOR.DIVIDE) {
            Expression num = (Expression) subexp.get(0);
            num.coeff *= coeff;
            num.divide(exp);
            if (num.topLevel == OPERATOR.DIVIDE) {
                ((Expression) num.subexp.get(1)).mult((Expression) subexp.get(1));
                set(num);
            } else {
                Expression den = (Expression) subexp.get(1);
                set(num.divide(den));
            }
            return this;
        }
        // When both have the same shape up to coefficient, the result is a constant: 6*x / (2*x)
        // gives 3.
        if (topLevel == exp.topLevel) {
            double coeff1 = coeff;
            double coeff2 = exp.coeff;
            exp.coeff = 1.0;
            coeff = 1.0;
            if (equals(exp)) {
                set(new Expression(coeff1/coeff2, ""));
                return this;
            } else {
                coeff = coeff1;
                exp.coeff = coeff2;
            }
        }
        // A sum over a single variable is divided addend by addend: (x+y)/z becomes x/z + y/z.
        // Each addend gets its own copy, since divide may change its argument.
        if (topLevel == OPERATOR.PLUS && exp.topLevel == OPERATOR.VARIAB) {
            for (AlgebElement ae : subexp)
                ((Expression) ae).divide(new Expression(exp));
            return this;
        }
        
        // In the fallback, coefficients move to the root and the operands become a DIVIDE:
        // (6*x)/(2*y) gives 3*(x/y). exp's coefficient is left at 1.
        double divcoeff = coeff/exp.coeff;
        exp.coeff = 1.0;
        coeff = 1.0;
        Expression original = new Expression(this);
        subexp.clear();
        subexp.add(original);
        subexp.add(new Expression(exp));
        topLevel = OPERATOR.DIVIDE;
        variable = "";
        coeff = divcoeff;
        return this;
    }

    /**
     * Subtraction of expression exp to the current expression.
     * 
     * @param exp
     * @return this expression
     */
    protected Expression sub(Expression exp) {
        return sum(exp.minus());
    }
    
    /**
     * Addition of expression exp to the current expression.
     * 
     * @param exp
     * @return this expression
     */
    protected Expression sum(Expression exp) {
        
        if (topLevel == OPERATOR.CONST && coeff == 0.0)
            return set(exp);
        if (exp.topLevel == OPERATOR.CONST && exp.coeff == 0.0)
            return this;
        // A sum is added term by term so the result stays one flat PLUS.
        if (exp.topLevel == OPERATOR.PLUS) {
            for (AlgebElement e : exp.subexp)
                sum((Expression) e);
            return this;
        }
        
        //deal with terminal or equal expressions, which are neither an empty
        //expression or a plus
        if (topLevel == exp.topLevel) {
            // Both coefficients are set to 1 so equals compares structure only, and they are
            // restored if the terms differ. 2*x + 3*x gives 5*x, and 2*x + -2*x becomes the
            // constant 0. On a match, exp keeps coefficient 1.
            double coeff1 = coeff;
            double coeff2 = exp.coeff;
            coeff = 1.0;
            exp.coeff = 1.0;
            if (equals(exp)) {
                coeff = coeff1 + coeff2;
                if (coeff == 0.0)
                    set(new Expression(0.0, ""));
                return this;
            } else {
                coeff = coeff1;
                exp.coeff = coeff2;
            }
        }
        if (topLevel == OPERATOR.PLUS) {
            // This looks for a like term among the addends. (x+y) plus -1*x cancels the x entry,
            // and a sum left with one addend is replaced by it, giving y.
            double coeff2 = exp.coeff;
            exp.coeff = 1.0;
            for (AlgebElement ae : subexp) {
                Expression e = (Expression) ae;
                double coeff1 = e.coeff;
                e.coeff = 1.0;
                if (e.equals(exp)) {
                    e.coeff = coeff1 + coeff2;
                    if (e.coeff == 0.0) {
                        // Removing inside the for-each is fine only because the method returns
                        // right after.
                        subexp.remove(ae);
                        if (subexp.size() == 1)
                            set((Expression) subexp.get(0));
                    }
                    return this;
                } else
                    e.coeff = coeff1;
            }
            exp.coeff = coeff2;
            //all else has failed, add new entry keeping order
            int i = 0;
            // Addends are kept in descending order of variable name. The new one is copied in
            // after every entry that compares greater or equal.
            while (i<subexp.size() && 
                    ((Expression) subexp.get(i)).variable.compareTo(exp.variable) >= 0)
                ++i;
            subexp.add(i, new Expression(exp));
            return this;
        }
        
        //neither the current expression nor exp belong to the above
        Expression original = new Expression(this);
        subexp.clear();
        if (original.variable.compareTo(exp.variable) >= 0) {
            subexp.add(original);
            subexp.add(new Expression(exp));
        } else {
            subexp.add(new Expression(exp));
            subexp.add(original);
        }
        topLevel = OPERATOR.PLUS;
        coeff = 1.0;
        variable = "";
        return this;
    }
    
    /**
     * Return an expression equivalent to -1*exp.
     * 
     * @return a new expression
     */
    protected Expression minus() {
        
        Expression result = new Expression(this);
        switch (result.topLevel) {
        case CONST:
        case VARIAB:
        case MULT:
        case DIVIDE:
            result.coeff = -result.coeff;
            break;
        // The operator is swapped and control falls through to PLUS, because -max(a,b) equals
        // min(-a,-b). Every argument is negated and the coefficient is kept.
        case MIN:
        case MAX:
            result.topLevel = (result.topLevel == OPERATOR.MAX ?
                                OPERATOR.MIN : OPERATOR.MAX);
        case PLUS:
            //negate every sub-expression
            ArrayList<AlgebElement> le = new ArrayList<AlgebElement>();
            for (AlgebElement e : subexp)
                le.add(((Expression) e).minus());
            result.subexp = le;
            break;
        // The condition stays, and both branches are negated.
        case COND:
            result.subexp.set(1, ((Expression) subexp.get(1)).minus());
            result.subexp.set(2, ((Expression) subexp.get(2)).minus());
            break;
        default:
            break;
        }
        return result;
    }
    
    /**
     * Conditional expression;
     * 
     * @param con: a constraint
     * @param exp1: executed if the constraint is true
     * @param exp2: executed if the constraint is false
     * @return one of the two expressions depending on constraint
     */
    protected Expression conditionalOperator(Constraint con, 
            Expression exp1, Expression exp2) {
        
        // When isSatisfiable() returns 0 for the condition or its negation, the other branch is
        // returned without a COND node. Only otherwise is a COND node built.
        if (con.isSatisfiable() == 0)
            return exp2;
        if (Constraint.not(con).isSatisfiable() == 0)
            return exp1;
            
        Expression result = new Expression(1.0, "");
        result.topLevel = OPERATOR.COND;
        //the condition is a constraint
        result.subexp.add(new Constraint(con));
        result.subexp.add(new Expression(exp1));
        result.subexp.add(new Expression(exp2));
        return result;
    }
    
    /**
     * Return the top-level operator of this expression
     * 
     * @return the top-level
     */
    public OPERATOR getTopLevel() {
        return topLevel;
    }
    
    /**
     * Signals whether the expression is a single variable.
     * 
     * @return true if this is a variable, false otherwise
     */
    public boolean isVariab() {
        if (topLevel == OPERATOR.VARIAB)
            return true;
        else
            return false;
    }
    
    /**
     * Check if the expression is a constant
     * 
     * @return true if it is a constant, false otherwise
     */
    public boolean isConstant() {
        if (topLevel == OPERATOR.CONST)
            return true;
        else
            return false;
    }
    
    /**
     * Return the coefficient for the current expression
     * 
     * @return the multiplicative coefficient
     */
    public double getCoeff() {
        return coeff;
    }
    
    /**
     * For a list of expressions, this creates the new expression 
     * "min" containing all of them as sub-expressions.
     * 
     * @param exps
     * @return the new expression "TL min"
     */
    public static Expression minExpression(ArrayList<Expression> exps) {
        Expression result = new Expression(1.0, "");
        // Arguments are stored by reference, not copied. A single argument is returned as a copy
        // instead of a one-element min.
        if (exps.size() != 1) {
            result.topLevel = OPERATOR.MIN;
            for (Expression e : exps)
                result.subexp.add(e);
        } else
            result.mult(exps.get(0));
        return result;
    }
    
    /**
     * For a list of expressions, this creates the new expression 
     * "max" containing all of them as sub-expressions.
     * 
     * @param exps
     * @return the new expression "TL max"
     */
    public static Expression maxExpression(ArrayList<Expression> exps) {
        Expression result = new Expression(1.0, "");
        if (exps.size() != 1) {
            result.topLevel = OPERATOR.MAX;
            for (Expression e : exps)
                result.subexp.add(e);
        } else
            result.mult(exps.get(0));
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        Expression e = (Expression) obj;
        // Children are compared as multisets, so order is ignored but multiplicity is not: x*y
        // equals y*x, and a list [x, x] does not match [x]. This is what lets sum and divide find
        // like terms regardless of position.
        if (topLevel == e.topLevel
            && coeff == e.coeff
            && variable.equals(e.variable)
            && 
                ((subexp.isEmpty() && e.subexp.isEmpty())
                ||
                    (subexp.containsAll(e.subexp)
                    && e.subexp.containsAll(subexp)
                    && subexp.stream().allMatch(ae -> Collections.frequency(subexp, ae) == Collections.frequency(e.subexp, ae)))) )
            return true;
        else
            return false;
    }
    
    /**
     * Returns true if there is a min-max operator which means the
     * expression is max-min linear at least.
     * 
     * @return true if minmax false otherwise
     */
    public boolean isThereMinMax() {
        
        switch (topLevel) {
        case CONST:
        case VARIAB:
            return false;
        case MIN:
        case MAX:
            return true;
        case MULT:
        case DIVIDE:
        case PLUS:
        case COND:
            for (AlgebElement ae : subexp) {
                Expression e = (Expression) ae;
                if (e.isThereMinMax())
                    return true;
            }
            return false;
        default:
            return false;
        }
    }
    
    /**
     * Is the current expression linear?
     * 
     * @return true if linear, false otherwise
     */
    public boolean isLinear() {
        switch (topLevel) {
        case CONST:
        case VARIAB:
            return true;
        case MIN:
        case MAX:
        case MULT:
        case DIVIDE:
        case COND:
            return false;
        // A sum is linear when every addend is; coefficients do not matter.
        case PLUS:
            for (AlgebElement ae : subexp) {
                Expression e = (Expression) ae;
                if (!e.isLinear())
                    return false;
            }
            return true;
        default:
            return true;
        }
    }
    
    /**
     * Determines if the current expression must be greater or equal
     * to a given expression under the given constraint.
     * 
     * @param exp: a generic expression
     * @param con: a set of (in)equalities
     * @return true if this expression is greater or equal to exp
     */
    public boolean isGreater(Expression exp, Constraint con) {
        
        // Equal expressions count as greater-or-equal without consulting the constraint.
        if (equals(exp))
            return true;
        return con.implies(new Constraint(this, RELOP.GTE, exp));
    }
    
    /**
     * Partial simplification of the expression under the given
     * constraint.
     * 
     * @param con: the constraint assumed to hold
     */
    public void simplifyUnderCondition(Constraint con) {
        
        // Children are simplified in place and the node is rebuilt through mult or sum, starting
        // from 1 or 0, so simplified children can fold together. The root coefficient is reapplied
        // afterwards.
        Expression result = new Expression(1.0, "");
        switch (topLevel) {
        case MIN:
        case MAX:
            ArrayList<Expression> list = new ArrayList<Expression>();
            Expression e;
            for (AlgebElement ae : subexp) {
                e = (Expression) ae;
                e.simplifyUnderCondition(con);
                list.add((Expression) ae);
            }
            result = con.minmax(list, (topLevel == OPERATOR.MIN));
            result.coeff *= coeff;
            set(result);
            break;
        case MULT:
            for (AlgebElement ae : subexp) {
                e = (Expression) ae;
                e.simplifyUnderCondition(con);
                result.mult(e);
            }
            result.coeff *= coeff;
            set(result);
            break;
        case PLUS:
            result = new Expression(0.0, "");
            for (AlgebElement ae : subexp) {
                e = (Expression) ae;
                e.simplifyUnderCondition(con);
                result.sum(e);
            }
            result.coeff *= coeff;
            set(result);
            break;
        case COND:
            Constraint condition = (Constraint) subexp.get(0);
            // A conditional is replaced by a branch only when con implies the condition or its
            // negation. Otherwise it is left unchanged.
            if (con.implies(condition)) {
                result = (Expression) subexp.get(1);
                set(result);
            } else if (con.implies(Constraint.not(condition))) {
                result = (Expression) subexp.get(2);
                set(result);
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Produce a string representation of the expression.
     * 
     * @return a string representation
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        String strfactor;
        Expression factor;
        int i;
        switch (topLevel) {
        case CONST:
            return new StringBuilder().append(Utils.round(coeff)).toString();
        case VARIAB:
            result.append(variable);
            break;
        case MIN:
        case MAX:
            if (topLevel == OPERATOR.MIN)
                result.append("min(");
            else
                result.append("max(");
            i = subexp.size();
            for (AlgebElement ae : subexp) {
                result.append(ae.toString());
                if (--i != 0)
                    result.append(',');
            }
            result.append(')');
            break;
        case MULT:
            i = subexp.size();
            for (AlgebElement ae : subexp) {
                factor = (Expression) ae;
                strfactor = factor.toString();
                if (factor.topLevel==OPERATOR.DIVIDE 
                        || factor.topLevel==OPERATOR.PLUS
                        || factor.topLevel==OPERATOR.COND)
                    strfactor = new StringBuilder("(")
                                .append(strfactor).append(")").toString();
                result.append(strfactor);
                if (--i != 0)
                    result.append('*');
            }
            break;
        case DIVIDE:
            Expression num = (Expression) subexp.get(0);
            result = new StringBuilder(num.toString());
            if (num.topLevel==OPERATOR.PLUS || num.topLevel==OPERATOR.COND)
                result.insert(0, '(').append(')');
            Expression den = (Expression) subexp.get(1);
            strfactor = den.toString();
            // Products are bracketed in the denominator too, since a/x*y would read back as
            // (a/x)*y.
            if (den.topLevel==OPERATOR.MULT || den.topLevel==OPERATOR.DIVIDE
                    || den.topLevel==OPERATOR.PLUS || den.topLevel==OPERATOR.COND)
                strfactor = new StringBuilder("(")
                        .append(strfactor).append(")").toString();
            result.append('/').append(strfactor);
            break;
        case PLUS:
            i = 0;
            for (AlgebElement ae : subexp) {
                factor = (Expression) ae;
                strfactor = factor.toString();
                if (factor.topLevel==OPERATOR.COND)
                    strfactor = new StringBuilder("(")
                            .append(strfactor).append(")").toString();
                // '+' is omitted before an addend that already begins with '-', so x plus -2*y
                // prints as "x-2.0*y".
                if (i++>0 && strfactor.charAt(0) != '-')
                    result.append('+');
                result.append(strfactor);
            }
            break;
        case COND:
            result.append(subexp.get(0).toString()).append('?');
            result.append(subexp.get(1).toString()).append(':');
            Expression exp = (Expression) subexp.get(2);
            strfactor = exp.toString();
            if (exp.topLevel==OPERATOR.COND)
                strfactor = new StringBuilder("(")
                        .append(strfactor).append(")").toString();
            result.append(strfactor);
            break;
        default:
            break;
        }
        
        //prepend the coefficient only if different from 1
        if (coeff != 1.0) {
            if (topLevel==OPERATOR.PLUS || topLevel==OPERATOR.COND)
                result.insert(0, '(').append(')');
            // A coefficient of -1 prints as a bare minus and any other as "c*", with sums and
            // conditionals bracketed first: 2*(x+y) prints as "2.0*(x+y)".
            if (coeff == -1.0)
                result.insert(0, '-');
            else
                result.insert(0, '*').insert(0, coeff);
        }
        return result.toString();
    }
    
    /**
     * Return a list of all variables in use within
     * this expression.
     * 
     * @return a list of single variables
     */
    public ArrayList<String> getSetOfVariables() {
        
        ArrayList<String> list = new ArrayList<String>();
        if (topLevel == OPERATOR.VARIAB && !list.contains(variable))
            list.add(variable);
        for (AlgebElement ae : subexp) {
            ArrayList<String> vars = ((Expression) ae).getSetOfVariables();
            for (String v : vars)
                if (!list.contains(v))
                    list.add(v);
        }
        return list;
    }
    
    /**
     * Substitute a variable with another one
     * 
     * @param oldvar
     * @param newvar
     */
    public void substituteVariable(String oldvar, String newvar) {
        
        if (variable.equals(oldvar))
            variable = newvar;
        for (AlgebElement ae : subexp)
            ((Expression) ae).substituteVariable(oldvar, newvar);
    }
    
    /**
     * Substitute a variable with a defined constant
     * 
     * @param var
     * @param r
     */
    public void substituteVariable(String var, double r) {
        
        // The coefficient is scaled by the value: 3*x with x = 2 becomes the constant 6. Parent
        // nodes are not refolded.
        if (topLevel==OPERATOR.VARIAB && variable.equals(var)) {
            variable = "";
            topLevel = OPERATOR.CONST;
            coeff *= r;
        }
        for (AlgebElement ae : subexp)
            ((Expression) ae).substituteVariable(var, r);
    }
    
    /**
     * Return true if the variable passed in var
     * is contained in the expression
     * 
     * @param var
     */
    public boolean containsVar(String var) {
        if (variable.equals(var)) return true;
        boolean r = false;
        for (AlgebElement ae : subexp)
            r |= ((Expression) ae).containsVar(var);
        return r;
    }
    
    /**
     * For the current expression, return true if there is some
     * maximum sub-expression or false otherwise.
     */
    public boolean containsMaxExp() {
        if (topLevel == OPERATOR.MAX) return true;
        boolean r = false;
        for (AlgebElement ae: subexp)
            r |= ((Expression) ae).containsMaxExp();
        return r;
    }
    
    /**
     * Returns {@code true} if this expression or any of its
     * sub-expressions equals the given expression.
     * 
     * @param exp
     */
    public boolean contains(Expression exp) {
        if (equals(exp)) return true;
        boolean r = false;
        for (AlgebElement ae : subexp)
            r |= ((Expression) ae).contains(exp);
        return r;
    }
    
    /**
     * Return the multiplicity of expression exp within
     * the current expression;
     * 
     * @param exp
     */
    public int match(Expression exp) {
        if (equals(exp)) return 1;
        int n = 0;
        for (AlgebElement ae : subexp)
            n += ((Expression) ae).match(exp);
        return n;
    }
    
    /**
     * Return the maximum sub expression list of the current
     * expression as a list.
     */
    public ArrayList<Expression> getMaxSubexps() {
        ArrayList<Expression> r = new ArrayList<Expression>();
        // Nodes are listed in pre-order, so a MAX node precedes those nested inside it. They are
        // returned by reference.
        if (topLevel == OPERATOR.MAX)
            r.add(this);
        for (AlgebElement ae : subexp)
            r.addAll(((Expression) ae).getMaxSubexps());
        return r;
    }
    
    /**
     * Return the list of first-level sub-expressions of the current
     * expression containing the variable var.
     * 
     * @param var
     */
    public ArrayList<Expression> getSubexpsContainsVar(String var) {
        
        ArrayList<Expression> r = new ArrayList<Expression>();
        for (AlgebElement ae : subexp) {
            if (((Expression) ae).containsVar(var))
                r.add((Expression) ae);
        }
        return r;
    }
    
    /**
     * The method returns an array of paths of sub-expressions
     * that can be then recovered using the recoverMinMax() method.
     * Each path essentially indicates the nature and the position of
     * every min and max operator in the current expression.
     * 
     * @return the stack of paths, one for each min or max operator
     */
    public ArrayDeque<ArrayDeque<Integer>> storeMinMax() {
        ArrayDeque<ArrayDeque<Integer>> solStack =
                new ArrayDeque<ArrayDeque<Integer>>();
        ArrayDeque<Integer> currentStack = new ArrayDeque<Integer>();
        
        doStoreMinMax(currentStack, solStack);
        return solStack;
    }
    
    /**
     * Populate the solution stack by calling itself recursively.
     * 
     * @param currentStack
     * @param solStack
     */
    private void doStoreMinMax(ArrayDeque<Integer> currentStack,
            ArrayDeque<ArrayDeque<Integer>> solStack) {
        
        switch (topLevel) {
        case MIN:
        case MAX:
            // The path object is recorded before descending. The pushes and pops below are
            // balanced, so after the loop it again holds this node's own path. For max(a, min(b,
            // c)) the result holds the empty path and the path [2].
            solStack.push(currentStack);
            int selectSubexp = 0;
            for (AlgebElement ae : subexp) {
                ++selectSubexp;
                currentStack.push(selectSubexp);
                ((Expression) ae).doStoreMinMax(
                        new ArrayDeque<Integer>(currentStack), solStack);
                currentStack.pop();
            }
            break;
        // COND nodes are not descended, so a min or max inside a conditional gets no path.
        case MULT:
        case DIVIDE:
        case PLUS:
            selectSubexp = 0;
            for (AlgebElement ae : subexp) {
                ++selectSubexp;
                currentStack.push(selectSubexp);
                ((Expression) ae).doStoreMinMax(
                        new ArrayDeque<Integer>(currentStack), solStack);
                currentStack.pop();
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Return the corresponding max expression given a stack that
     * uniquely identifies an expression.
     * 
     * @param currentStack
     */
    public Expression recoverMinMax(ArrayDeque<Integer> currentStack) {
        if (currentStack.isEmpty())
            return this;
        // The path is read from its oldest end, which holds the index chosen at the root. Indices
        // are 1-based. The deque is emptied as it is read, so pass a copy if a stored path will be
        // reused.
        int i = currentStack.pollLast();
        return ((Expression) subexp.get(i-1)).recoverMinMax(currentStack);
    }
    
    /**
     * Signals whether the current expression has violated some
     * syntactic constraint.
     */
    public boolean containsErrors() {
        if (topLevel == OPERATOR.ERROR)
            return true;
        return false;
    }
    
    public static void main(String[] args) {
        // This prints every MAX node found, each one before those nested inside it.
        String s = "max(max(T0, T1), T2)+max(T3, T4)";
        Expression e = new Expression(s);
        for (Expression me : e.getMaxSubexps())
            System.out.println(me);
    }
}
