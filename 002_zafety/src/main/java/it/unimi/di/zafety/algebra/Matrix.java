/*
 * Holds a dense double matrix worked as a simplex tableau. Row 0 picks the entering column, column
 * 0 feeds the ratio test, and the last column records the column pivoted into each row. getShared
 * hands out one static instance that grows on demand, so callers share its contents.
 */
package it.unimi.di.zafety.algebra;

import it.unimi.di.zafety.utils.Utils;

public class Matrix {

	private  double[][] data;
	private int rows;
	private int columns;

	private int rowCapacity;
	private int columnCapacity;

	private static Matrix shared = new Matrix(1000,1000);
	
	private static double[] zeroRow = new double[1000];
	
	
	/**
	 * Every call returns the same shared matrix. rowCapacity and columnCapacity are its capacity,
	 * rows and columns the size asked for.
	 */
	public static Matrix getShared(int r, int c) {
		
		// Growing replaces the static instance, so a matrix returned by an earlier call is no
		// longer the shared one; the new arrays start at zero and zeroRow is widened to match.
		if ((shared.rowCapacity < r) || (shared.columnCapacity < c)) {
			shared = new Matrix (Math.max(shared.rowCapacity,r), Math.max(shared.columnCapacity,c));
			shared.rows = r;
			shared.columns = c;
			if  (zeroRow.length<Math.max(shared.columnCapacity,c)) zeroRow = new double[Math.max(shared.columnCapacity,c)];
		}
		else {
			// reuse the shared matrix, clearing the requested area
			for (int i = 0; i< r; i++) System.arraycopy(zeroRow, 0, shared.data[i], 0, c);
			shared.rows = r;
			shared.columns = c;
		}
		return shared;
	}

	public Matrix(int r, int c) {
		rows=r;
		rowCapacity=r;
		columns=c;
		columnCapacity=c;
		data = new double[r][c];
	}

	public void set(double v, int r, int c) {
		data[r][c] = v;
	}
	
	public double get(int r, int c) {
		return data[r][c];
	}
	
	public int rows() {
		return rows;
	}

	public int columns() {
		return columns;
	}

	//
	// returns false if unbounded 
	//
	public boolean simplex(int r, int c) {
		// A zero or too large bound means the whole matrix; c stops before the last column, which
		// holds pivot indices.
		if (r==0 || r> rows) r = rows;
	    if (c==0 || c>columns-1) c = columns-1;
        int s,fr;
        double o,min;
        int ro;
        while (true) {
			// The entering column is the first in 1..c-1 whose row-0 entry is positive; if there
			// is none, the loop ends with true.
			for (s=1;s<c && data[0][s]<=0;s++);
			if (s == c) return true;
			min=0.0;
			fr = 0;
			for (ro=1;ro<r;ro++) {
				o = data[ro][s];
				// Among rows with a positive entry, keep the smallest column-0 ratio; a tie keeps
				// the earlier row.
				if(o>0) if (fr==0 || data[ro][0]/o < min) {
					fr = ro;
					min = data[ro][0]/o;
				}
			}
			if (fr==0) return false;
			pivot(fr,s,r,c);
			data[fr][columns-1]=s;
		}
	}
	
 
	public void  pivot(int r, int c, int mr, int mc) {
		int i,j;
		double piv,fac;
		// Scales row r so column c becomes 1, then subtracts multiples of it from every other row
		// below mr; a pivot of 2 turns [4,2] into [2,1].
		piv = data[r][c];
		for (i=0;i<mc;i++)  data[r][i] /= piv;
		for (j=0;j<mr;j++) if (j!=r) {
			fac = -data[j][c];
			for (i=0; i<mc;i++) data[j][i] += data[r][i]*fac;
		}
	}
	
	public boolean okForPivot(int r, int c) {
		  
		    // A negative candidate negates the row's columns 1..columns-2, so the entry at c turns
		    // positive before the check below.
		    if (get(r,c)<-Utils.MyEpsilon) for (int kk=1;kk<columns-1;kk++) set(-get(r,kk),r,kk);
		    if (get(r,c)<Utils.MyEpsilon) return false;
		   double  min = get(r,0)/get(r,c);
		   for (int i = 1; i<rows;i++) {
			   if (get(i,columns()-1)==c) return false;
			   if (get(i,c)>0)
		    if (get(i,0)/get(i,c)<min) min = get(i,0)/get(i,c);
		   }
		   if ((min -(get(r,0)/get(r,c)))<Utils.MyEpsilon) return true;
		   else return false; 
	}

	@Override
	public String toString() {
		String r ="";
		for (int i=0; i< rows;i++) {
			r+="\n";
			for (int j=0; j< columns;j++) 
			r+="\t"+data[i][j];
		}
		return r;
	}
	
	
}
