package it.unimi.di.zafety.algebra;

public class MatrixInt {

	
	private  int[][] data;
	private int rows;
	private int columns;
	
	private int rr;
	private int rc;

	private static MatrixInt mat1 = new MatrixInt(1000,1000);
	

	private static int[] zeroedmat = new int[1000];
	
	
	/**
	 * Same shared-instance scheme as Matrix, but a reused area is not cleared and keeps earlier
	 * values.
	 */
	public static MatrixInt getMatrix1(int r, int c) {
		
		if ((mat1.rr < r) || (mat1.rc < c)) {
			mat1 = new MatrixInt (Math.max(mat1.rr,r), Math.max(mat1.rc,c));
			mat1.rows = r;
			mat1.columns = c;
			if  (zeroedmat.length<Math.max(mat1.rc,c)) zeroedmat = new int[Math.max(mat1.rc,c)];
		}
		else {
			mat1.rows = r;
			mat1.columns = c;
		}
		return mat1;
	}
	public MatrixInt(int r, int c) {
		rows=r;
		rr=r;
		columns=c;
		rc=c;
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
	 * True when every entry of row1 is at most the one in row2. Equal rows dominate each other.
	 */
	public boolean isDominated(int row1, int row2) {
		for (int i=columns()-1; i>=0; i--) if (get(row1,i)>get(row2,i)) return false;
		return true;
	}
	
	/**
	 * ORs row2's 1s into row1, and returns true only if row1 changed.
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
