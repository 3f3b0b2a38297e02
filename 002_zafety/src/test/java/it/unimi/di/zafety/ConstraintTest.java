/*
 * Tests Constraint parsing and printed normal form, bounds on TL-TLO, satisfiability, implication
 * and variable elimination. Each test builds constraints from text and checks the printed form or
 * a numeric result.
 */
package it.unimi.di.zafety;

import it.unimi.di.zafety.algebra.Constraint;
import it.unimi.di.zafety.algebra.Expression;
import it.unimi.di.zafety.algebra.RELOP;

import java.util.ArrayList;

import org.junit.Assert;
import org.junit.Test;

public class ConstraintTest {

	@Test
	public void testExtractMin() throws Exception {
		// extractMin gives the lower bound of TL-TLO; TLO-TL+3<=0 means TL-TLO>=3, and a strict
		// relation gives the same value.
		Constraint c = new Constraint("TLO-TL+3<=0");
		Assert.assertEquals(3.0, c.extractMin(),0.0000001);
		c = new Constraint("TLO-TL+3<0");
		Assert.assertEquals(3.0, c.extractMin(),0.0000001);
		c = new Constraint("TL-TLO-3>0");
		Assert.assertEquals(3.0, c.extractMin(),0.0000001);
		c = new Constraint("TLO-TL+3==0");
		Assert.assertEquals(3.0, c.extractMin(),0.0000001);
		c = new Constraint("TL-TLO-3==0");
		Assert.assertEquals(3.0, c.extractMin(),0.0000001);
		c = new Constraint("TLO-TL+3<0&&TLO-TL+6>0");
		Assert.assertEquals(3.0, c.extractMin(),0.0000001);
		// Here -6<TL-TLO<3, so the lower bound is -6.
		c = new Constraint("TL-TLO-3<0&&TL-TLO+6>0");
		Assert.assertEquals(-6.0, c.extractMin(),0.0000001);
		c = new Constraint("TLO-TL+6>0&&TL>TLO+3");
		Assert.assertEquals(3.0, c.extractMin(),0.0000001);
		
	}

	@Test
	public void testExtractMax() throws Exception {
		// extractMax gives the upper bound of TL-TLO, again the same for strict and non-strict
		// relations.
		Constraint c = new Constraint("TLO-TL+3>=0");
		Assert.assertEquals(3.0, c.extractMax(),0.0000001);
		c = new Constraint("TLO-TL+3>0");
		Assert.assertEquals(3.0, c.extractMax(),0.0000001);
		c = new Constraint("TL-TLO-3<0");
		Assert.assertEquals(3.0, c.extractMax(),0.0000001);
		c = new Constraint("TLO-TL+3==0");
		Assert.assertEquals(3.0, c.extractMax(),0.0000001);
		c = new Constraint("TL-TLO-3==0");
		Assert.assertEquals(3.0, c.extractMax(),0.0000001);
		c = new Constraint("TLO-TL+3<0&&TLO-TL+6>0");
		Assert.assertEquals(6.0, c.extractMax(),0.0000001);
		// TL-TLO lies between -6 and -3, so the upper bound is -3.
		c = new Constraint("TL-TLO+3<0&&TL-TLO+6>0");
		Assert.assertEquals(-3.0, c.extractMax(),0.0000001);
		c = new Constraint("TLO-TL+6>0&&TL>TLO+3");
		Assert.assertEquals(6.0, c.extractMax(),0.0000001);
		
	}
	

	@Test
	public void testConstraintExpOpExp() {
		// The right side is subtracted from the left, so the printed relation always compares with
		// 0.
		Constraint c = new Constraint(new Expression(1.0,"T0+T1"), RELOP.GT, new Expression(1.0,"") );
		Assert.assertEquals("T0+T1-1.0>0", c.toString());
		c = new Constraint(new Expression(1.0,"T0"), RELOP.EQ, new Expression(1.0,"T1") );
		Assert.assertEquals("T1-T0==0", c.toString());
	}


	@Test
	public void testConstraintString() {
		Assert.assertEquals("T1-T0==0",(new Constraint("T0==T1")).toString());
		// Printing may swap sides: T0>T1 comes out as T1-T0<0, and constants print as doubles.
		Assert.assertEquals("T1-T0<0",(new Constraint("T0>T1")).toString());
		Assert.assertEquals("T0>0 && T0-1.0<0 && T1-1.0>0 && (T2-T1>0 || T0-0.5>0)" ,(new Constraint("T0>0&&T0<1&&T1>1&&(T2>T1||T0>0.5)")).toString());
		// Arguments inside min and max are normalized too, so T0+T7 becomes T7+T0.
		Assert.assertEquals("T3+min(max(T7+T0,T1),T2)>0",(new Constraint("min(max(T0+T7,T1),T2)+T3>0")).toString());
		Assert.assertEquals("TLO-T0-2.5>=0 && TLO-T0-3.0<=0 && TLO-T1==0 && T2-T0-3.0>=0 && T2-T0-5.0<=0 && TL-T2==0 && T2-T1-8.0>0", (new Constraint("(TLO-T0-2.5>=0 && TLO-T0-3.0<=0 && TLO-T1==0 && T2-T0-3.0>=0 && T2-T0-5.0<=0 && T2-TL==0)&&(T2>T1+8)")).toString());
		// The empty text is TRUE, and can be copied.
		Assert.assertEquals("TRUE", (new Constraint(new Constraint(""))).toString());
	}
	
	@Test
	public void testisSatisfiable() {
		
		// isSatisfiable returns 1 for a constraint that has a solution and 0 otherwise; T0>1
		// together with T0<1 has none.
		Assert.assertEquals(0L,(new Constraint("T0>1&&T0<1")).isSatisfiable());
		Assert.assertEquals(1L,(new Constraint("T0>0&&T1<1")).isSatisfiable());
		Assert.assertEquals(0L,(new Constraint("T0>0&&T0<1&&T1==2&&T0>=T1")).isSatisfiable());
		// T0=2 meets every bound once equality is allowed, so the result is 1.
		Assert.assertEquals(1L,(new Constraint("T0>0&&T0<=2&&T1==2&&T0>=T1")).isSatisfiable());
		// One disjunct is enough: T0==0.5 fits the other bounds.
		Assert.assertEquals(1L,(new Constraint("T0>0&&T0<1&&T1>2&&(T0>T1 || T0==0.5)")).isSatisfiable());
		// Both disjuncts contradict T0<1 and T1>2.
		Assert.assertEquals(0L,(new Constraint("T0>0&&T0<1&&T1>2&&(T0>T1 || T1<=2)")).isSatisfiable());
		// A true constant bound does not make the system unsatisfiable.
		Assert.assertEquals(1L,(new Constraint("5>=0&&T0>0",false)).isSatisfiable());
		Assert.assertEquals(0L,(new Constraint("-5>=0&&T0>0",false)).isSatisfiable());
	}

	@Test
	public void testimplies() {
		
		Assert.assertFalse((new Constraint("T0>0")).implies(new Constraint("T0>1")));
		Assert.assertTrue((new Constraint("T0>0&&T0<1")).implies(new Constraint("T0<=1.1")));
		Assert.assertFalse((new Constraint("T0<=3.5")).implies(new Constraint("T0>1")));
		Assert.assertTrue((new Constraint("T0>=0&&T1>T0")).implies(new Constraint("T1>0")));
		// The first disjunct allows T0>=1, so T0<1 does not follow.
		Assert.assertFalse((new Constraint("T0>0&&(T1>T0||T0<1)")).implies(new Constraint("T0<1")));
		// T0>1 implies the disjunct T0>0, which is enough for the whole disjunction.
		Assert.assertTrue((new Constraint("T0>1")).implies(new Constraint("T0>2||T0>0")));
		
	}
	
	@Test
	public void testreduce() {
		
		// Eliminating TLO and T1 keeps T0 and TL: TLO equals T0, T1 is T0+3 and TL equals T1,
		// which leaves TL-T0-3.0==0.
		Constraint c = new Constraint("TLO-T0==0&&T1-T0-3==0&&T1-TL==0");
		ArrayList<String> v = new ArrayList<String>();
		v.add("T0");
		v.add("TL");
		Constraint r = c.reduce(v,true,true);
		Assert.assertEquals("TL-T0-3.0==0", r.toString());
		
	}

}
