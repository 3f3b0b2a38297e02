package it.unimi.di.zafety.analysis;

import it.unimi.di.zafety.algebra.Expression;
import it.unimi.di.zafety.dataLayer.Place;
import it.unimi.di.zafety.dataLayer.Token;
import it.unimi.di.zafety.dataLayer.Transition;

import java.io.Serializable;
import java.util.ArrayList;

public class SymbolicEnabling implements Serializable { // L'enabling simbolica per una transizione
	private static final long serialVersionUID = 1002551691126620879L;
	private Transition tr; // in riferimento a quella transizione dell'abstract gtpn
    private ArrayList<TokWPlace> tuple; // il cosidetto enabling tuple, una lista di token a coppie con il luogo da cui provengono
    boolean alive;
    String tmin; // un espressione che rappresenta il tempo minimo per il firing
    String tmax; // un espressione che rappresenta il tempo massimo per il firing
    
    public SymbolicEnabling(){
        tuple = new ArrayList<TokWPlace>();
        alive=false;
    }
    
    /**
     * The tuple list is shared, not copied, so changes through either enabling show in both.
     */
    public SymbolicEnabling(SymbolicEnabling sen){
        this.tr=sen.tr;
        this.tuple=sen.tuple;
        this.alive=sen.alive;
        this.tmin=sen.tmin;
        this.tmax=sen.tmax;
    }
    
    public void putTransition(Transition t){
        this.tr=t;
    }
    public Transition getTransition(){
        return tr;
    }
    public void putTokenAndPlace(TokWPlace tp){
        this.tuple.add(tp);
    }
    public void putTokenAndPlace(Token t, Place p){
        this.tuple.add(new TokWPlace(t,p));
    }
    public ArrayList<TokWPlace> getTuple(){
        return tuple;
    }
    public void setAlive(boolean a){
        alive=a;
    }
    public String getTmin(){
        return tmin;
    }
    public String getTmax(){
        return tmax;
    }
    public void setTmin(String t){
        tmin=t;
    }
    public void setTmax(String t){
        tmax=t;
    }
    /**
     * ".time" becomes "_time" so that "p.time" is read as one variable. Each place's time becomes
     * its token's symbolic time, and "enab" becomes that time, or "max(...)" of all of them.
     * Example: (p,T1),(q,T3) gives max(T1,T3).
     */
    public String substituteVariables(String exp){ // sostituisce i tempi correnti nelle espressioni delle guardie con le variabili simboliche del gtpn simbolico
        exp=exp.replace(".time", "_time");
        Expression temp = new Expression(exp); // un'espressione temporale
        int i=0;
        StringBuilder enab = new StringBuilder("");
        for (TokWPlace tp: tuple){
            String var = tp.getSymbolicTime();
            String place = tp.getPlace().getName()+"_time";
            // substitute
            temp.substituteVariable(place, var);
            if(i++>0)
                enab.append(",");
            enab.append(var);
        }
        exp=temp.toString();
        if(i>1) // caso di più di una sola variabile: si aggiunge il max
            enab.insert(0, "max(").append(")");
        exp=exp.replace("enab", enab.toString());
        return exp;
    }
    
    /**
     * Successive TN tokens become TN, TNN, TNNN..., so each new token gets a distinct name.
     */
    public void modifyTNs(){
        StringBuilder toadd = new StringBuilder("");
        for(TokWPlace twp: this.getTuple()){
            String var = twp.getSymbolicTime();
            if (var.equals("TN")){
                var+=toadd.toString(); // concatenation
                twp.putSymbolicTime(var);
                toadd.append("N"); // increase
            }
        }
    }
    
    /**
     * The previous last time is kept as OTL, and TL and every TN variable are bound to be no
     * earlier. Example: "TL>T0" becomes "(OTL>T0) && TL>=OTL&&TN>=OTL".
     */
    public String modifyConstraintWithTNs(String con){
        // rewrite every occurence of TL with OTL
        StringBuilder ncon = new StringBuilder(con.replace("TL", "OTL"));
        // aggiungi TL >= OTL
        ncon.insert(0, "(").append(") && TL>=OTL");
        for(TokWPlace twp:tuple){
            String var = twp.getSymbolicTime();
            if(var.contains("TN"))
                ncon.append("&&").append(var).append(">=OTL");
        }
        return ncon.toString();
    }
    
    /**
     * An expression that still mentions TA after substitution yields "-1".
     */
    public String instanceExpression(String exp){
        String nexp=substituteVariables(exp);
        Expression tmp = new Expression(nexp);
        if (tmp.toString().contains("TA"))
            nexp="-1";
        return nexp;
    }
    
    /**
     * Substitutes only the place times; "enab" and max are left untouched.
     */
    public Expression instanceExpression(Expression exp){ // separated the calculation of the durations from the maximization
        Expression temp = new Expression(exp); // un'espressione temporale
        for (TokWPlace twp:tuple){
            temp.substituteVariable(twp.getPlace().getName()+"_time", twp.getSymbolicTime());
        }
        return temp;
    }
    
    /**
     * Equal when the transition matches and both tuples hold the same entries, checked both ways;
     * the order and count of entries are ignored.
     */
    public boolean equals(Object o){
        if(!o.getClass().isInstance(this))
                return false;
        SymbolicEnabling en = (SymbolicEnabling) o;
        if(this.tr.equals(en.tr)
            && ((this.tuple.size()==0 && en.tuple.size()==0)
            || (this.tuple.containsAll(en.tuple) && en.tuple.containsAll(this.tuple)))) {// tuple vuoti
            return true;
        }
        return false;
    }
    
    /**
     * The transition alone, since equals ignores the order and count of the tuple's entries.
     */
    public int hashCode(){
        return tr == null ? 0 : tr.hashCode();
    }
    
    public String toString(){
        String r="symbolicEnabling:\n";
        if (tr!=null)
            r+=tr.toString()+"\n";
        else
            r+="null transition\n";
        for(TokWPlace twp:tuple)
            r+=twp.toString()+"\n";
        return r;
    }
    
    
}
