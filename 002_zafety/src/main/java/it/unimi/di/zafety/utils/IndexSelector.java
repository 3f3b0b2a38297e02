package it.unimi.di.zafety.utils;

import it.unimi.di.zafety.analysis.TokWPlace;
import it.unimi.di.zafety.dataLayer.Token;

import java.util.ArrayList;

/**
 * 
 * A class which contains all the indeces of places in a set of marking
 *
 */
public class IndexSelector {

	private int[] indexes;
	private ArrayList<ArrayList<Token>> tokensByPlace;

	/**
	 * Initialize all indices in the class
	 */
	public IndexSelector(ArrayList<ArrayList<TokWPlace>> pwt) {
		tokensByPlace = new ArrayList<ArrayList<Token>>();
		for (ArrayList<TokWPlace> list : pwt) {
			ArrayList<Token> l = new ArrayList<Token>();
			for (TokWPlace tk : list)
				l.add(tk);
			tokensByPlace.add(l);
		}
		indexes = new int[tokensByPlace.size()];
		for (int i = 0; i < tokensByPlace.size(); i++) 
			indexes[i] = 0;
	}

	/**
	 * @return Return the index of place given
	 */
	public int getIndex(int i) {
		return indexes[i];
	}

	/**
	 * Change one index and checks whether it needs to check next index
	 */
	public boolean rearrangeIndexes(int i) {
		// Steps like an odometer: index i goes up, and at its last token it wraps to 0 and carries
		// to i+1. Returns false once the last index wraps. For example, sizes [2,3] with indexes
		// [1,0] become [0,1].
		if (indexes[i] < tokensByPlace.get(i).size() - 1) {
			indexes[i]++;
			return true;
		}
		indexes[i] = 0;
		if (i == tokensByPlace.size() - 1)
			return false;
		return rearrangeIndexes(i + 1);
	}

}
