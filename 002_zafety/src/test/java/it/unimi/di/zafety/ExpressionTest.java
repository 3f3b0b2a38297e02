/*
 * Tests how Expression normalizes text: constants fold, like terms merge or cancel, coefficients
 * print as doubles with 1 left out, and min, max and conditionals are normalized inside.
 * simplifyUnderCondition and error detection are checked as well.
 */
package it.unimi.di.zafety;

import it.unimi.di.zafety.algebra.Constraint;
import it.unimi.di.zafety.algebra.Expression;

import org.junit.Assert;
import org.junit.Test;

public class ExpressionTest {

	@Test
	public void testExpressionString() {
		Assert.assertEquals("3.5", (new Expression("3.5")).toString());
		Assert.assertEquals("T0", (new Expression("T0")).toString());
		Assert.assertEquals("7.0*T0", (new Expression("3.5*T0*2")).toString() );
		// In this case the addends come out in reverse order of input.
		Assert.assertEquals("5.5*T2+3.0*T1+2.0*T0", (new Expression("2*T0+3*T1+5.5*T2")).toString());
		Assert.assertEquals("3.0*T0", (new Expression("T0+2.0*T0")).toString());
		Assert.assertEquals("T0", (new Expression("2*T0-T0")).toString());
		Assert.assertEquals("0.0", (new Expression("T0-T0")).toString());
		Assert.assertEquals("2.0*T1*T0*T0", (new Expression("2*T0*T0*T1")).toString());
		// Division by a constant becomes a coefficient, since 1/2.5 is 0.4.
		Assert.assertEquals("0.4*T0*T1", (new Expression("T0/2.5*T1")).toString());
		Assert.assertEquals("1.0", (new Expression("T0/T0")).toString());
		Assert.assertEquals("T1", (new Expression("(T0*T1)/T0")).toString());
		// The shared factor T0 cancels and 3/2 gives 1.5.
		Assert.assertEquals("T7+1.5*T1/T2", (new Expression("T7+((3*T0*T1)/(2*T0*T2))")).toString());
		Assert.assertEquals("min(T0,T1)", (new Expression("min(T0,T1)")).toString());
		Assert.assertEquals("min(T3+T0,max(T4+5.0,T2))" , (new Expression("min(T0+T3,max(T4+5,T2))")).toString());
		Assert.assertEquals("T1-T0<0?0.5*T3+T0:T1" , (new Expression("T0>T1 ? T0+0.5*T3 : T1")).toString());
	}

	/**
	 * Every addend and factor keeps its coefficient, a negated conditional negates its branches,
	 * and a repeated factor keeps products apart.
	 */
	@Test
	public void testCoefficients() {
		// Products distribute: (T0+2)*(3*T1) gives 3.0*T0*T1 plus 6.0*T1.
		Assert.assertEquals("3.0*T0*T1+6.0*T1", (new Expression("(T0+2)*(3*T1)")).toString());
		Assert.assertEquals("0.5*T1/T2+0.5*T0/T2", (new Expression("(T0+T1)/(2*T2)")).toString());
		// 6 divided by -2/T0 is -3*T0.
		Assert.assertEquals("-3.0*T0", (new Expression("6/(-(2/T0))")).toString());
		Assert.assertEquals("3.0*T2", (new Expression("(T0*T1*(3*T2))/T0/T1")).toString());
		Assert.assertEquals("T1*T0*T0+T0*T1", (new Expression("T0*T0*T1+T0*T1")).toString());
		Assert.assertEquals("T1-T0<0?-T0:-T1", (new Expression("-(T0>T1 ? T0 : T1)")).toString());
		// Under T0>T1 the max resolves to T0, giving 2.0*T0.
		Expression e = new Expression("2*max(T0,T1)");
		e.simplifyUnderCondition(new Constraint("T0>T1"));
		Assert.assertEquals("2.0*T0", e.toString());
	}

	/** A min or max whose argument cannot be read, or that is not closed, is an error. */
	@Test
	public void testMinMaxErrors() {
		Assert.assertTrue((new Expression("min(T0>1?T0,T1)")).containsErrors());
		Assert.assertTrue((new Expression("max(T0,T1")).containsErrors());
	}
	

}
