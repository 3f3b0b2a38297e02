/*
 * Ties a Token to a copy of the Place it came from with all tokens removed, so an enabling tuple
 * records the source place without holding its tokens.
 */
package it.unimi.di.zafety.analysis;

import it.unimi.di.zafety.dataLayer.Place;
import it.unimi.di.zafety.dataLayer.Token;

public class TokWPlace extends Token{
	private static final long serialVersionUID = -4069988287801100456L;
	private Place pl;
    
    public TokWPlace(Token t, Place p){
        super(t);
        // salva la copia del posto senza i gettoni
        Place npl = new Place(p);
        npl.removeAllTokens();
        this.pl = npl;
    }
    public TokWPlace(TokWPlace tkpl){
        this(tkpl, tkpl.getPlace());
    }
    public Place getPlace(){
        return pl;
    }
    
    /**
     * Compares only symbolic time and place name; SymbolicEnabling.equals uses this through
     * containsAll.
     */
    public boolean equals(Object o){
        if(!(o instanceof TokWPlace))
                return false;
        TokWPlace twp = (TokWPlace)o;
        if(this.symTime.equals(twp.getSymbolicTime()) && this.pl.getName().equals(twp.getPlace().getName()))
            return true;
        else
            return false;
    }
    
    public String toString(){
    	return symTime + " - " + pl.toString();
    }
}
