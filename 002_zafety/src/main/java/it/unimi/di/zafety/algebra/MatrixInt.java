package it.unimi.di.zafety.algebra;

/**
 * Keeps a dense int matrix whose rows are compared and merged entry by entry, plus a static shared
 * instance reused across calls. On reuse, getShared only resets the size, so earlier entries stay
 * in place.
 */
public class MatrixInt {

	
	private  int[][] data;
	private int rows;
	private int columns;
	
	private int rowCapacity;
	private int columnCapacity;

	private static MatrixInt shared = new MatrixInt(1000,1000);
	

	private static int[] zeroRow = new int[1000];
	
	
	public static MatrixInt getShared(int r, int c) {
		
		if ((shared.rowCapacity < r) || (shared.columnCapacity < c)) {
			shared = new MatrixInt (Math.max(shared.rowCapacity,r), Math.max(shared.columnCapacity,c));
			shared.rows = r;
			shared.columns = c;
			if  (zeroRow.length<Math.max(shared.columnCapacity,c)) zeroRow = new int[Math.max(shared.columnCapacity,c)];
		}
		else {
			shared.rows = r;
			shared.columns = c;
		}
		return shared;
	}
	public MatrixInt(int r, int c) {
		rows=r;
		rowCapacity=r;
		columns=c;
		columnCapacity=c;
		data = new int[r][c];
	}

	public void set(int v, int r, int c) {
		data[r][c] = v;
	}
	
	public int get(int r, int c) {
		return data[r][c];
	}
	
	public int rows() {
		return rows;
	}

	public int columns() {
		return columns;
	}
	
	/**
	 * True when every entry of row1 is at most the matching entry of row2, as with [0,1] against
	 * [1,1].
	 */
	public boolean isDominated(int row1, int row2) {
		for (int i=columns()-1; i>=0; i--) if (get(row1,i)>get(row2,i)) return false;
		return true;
	}
	
	/**
	 * Sets to 1 each column where row2 holds 1 and row1 holds 0, so [1,0,0] combined with [0,1,0]
	 * gives [1,1,0] and returns true.
	 */
	public boolean rowCombine(int row1, int row2) {
		boolean modified=false;
		for (int i=columns()-1; i>=0; i--) if ((get(row2,i)==1) && (get(row1,i)==0)) { set(1,row1,i); modified=true;}  		    
		return modified;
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
