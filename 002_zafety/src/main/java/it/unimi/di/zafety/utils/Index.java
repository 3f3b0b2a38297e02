package it.unimi.di.zafety.utils;

/**
 * A simple wrapper integer to modify integer integers "pointed by reference".
 *
 */
public class Index {
	/**
	 * Mutable holder, so a callee like Utils.nextIdentifier can advance the caller's position.
	 */
	private int i;
	
	/**
	 * Initialize and integer to 0
	 */
	public Index(){
		i = 0;
	}
	
	/**
	 * Increment integer by 1
	 */
	public void inc(){
		i++;
	}
	
	/**
	 * @return Integer value stored
	 */
	public int get(){
		return i;
	}
	
	/**
	 * @param k New value
	 */
	public void set(int k){
		i = k;
	}
}
