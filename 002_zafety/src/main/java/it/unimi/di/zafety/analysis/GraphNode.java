/*
 * Holds one node of a symbolic reachability graph: a SymbolicState plus text forms of its marking
 * and constraint, used to compare nodes. projectConstraint shrinks the state's constraint to the
 * variables that tokens still carry. normalizeNames then renumbers those variables without gaps
 * and rebuilds newConstr and newMark. identifyEqualsVar, through reduceConstraint, merges
 * consecutive variables that the constraint forces to be equal and re-runs both steps after each
 * merge. normalizeNames reads newConstr and newVar, so both must be set before it is called.
 * identifyDeadlock and identifyOverLimit set flags from satisfiability checks, while
 * expandedConstraint and reducibleTo work from the stored strings.
 */
package it.unimi.di.zafety.analysis;

import it.unimi.di.zafety.algebra.Constraint;
import it.unimi.di.zafety.dataLayer.Place;
import it.unimi.di.zafety.dataLayer.Token;
import it.unimi.di.zafety.main.Zafety;
import it.unimi.di.zafety.utils.Quick;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GraphNode implements Serializable { // un nodo del grafo di raggiungibilità
	private static final long serialVersionUID = -4109343861108164553L;
	
	private String name; // il nome del nodo
    private SymbolicState state; // Lo stato simbolico rappresentato dal nodo
    private boolean deadlock=false; // true se nel nodo è stata rilevata una condizione di deadlock
    /**
     * Set by identifyOverLimit when the state's constraint cannot keep TL below the given limit.
     */
    private boolean overLimit=false;
    private String newVar; // il nome della nuova variabile introdotta
    private String newConstr; // normalized constraints
    private String newMark; // normalized marking
    /**
     * Distinct category codes, filled only through addCategory.
     */
    private List<Short> categories = new ArrayList<Short>();
   
    
    public GraphNode(){
        name=""; state=null;
    }
    public GraphNode(SymbolicState s){
        this();
        state=s;
    }
    public GraphNode(String n, SymbolicState s, String newVar){
        this(s);
        name=n;
        this.newVar=newVar;
    }
    
    /**
     * Copies the strings and overLimit, and builds a new SymbolicState from the current one; in
     * the copy, deadlock stays false and categories stays empty.
     */
    public GraphNode clone(){
        GraphNode n = new GraphNode();
        n.name=this.name;
        n.newConstr=this.newConstr;
        n.newMark=this.newMark;
        n.newVar=this.newVar;
        n.overLimit=this.overLimit;
        n.state=new SymbolicState(this.state);
        return n;
    }
    
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public SymbolicState getState() {
        return state;
    }
    public void setState(SymbolicState state) {
        this.state = state;
    }
    public void putNormConstraint(String c){
        newConstr=c;
    }
    public String getNormConstraint(){
        return newConstr;
    }
    public void putNewVar(String v){
        newVar=v;
    }
    public String getNewVar(){
        return newVar;
    }
    public String getNormMark(){ // returns a representation of the normalized marking
        return newMark;
    }
    public void setDeadlock(boolean d){
        deadlock=d;
    }
    public boolean isDeadlock(){
        return deadlock;
    }
    public void setOverLimit(boolean o){
        overLimit=o;
    }
    public boolean isOverLimit(){
        return overLimit;
    }
    public Constraint expandedConstraint(){ // estende e restituisce il constraint normalizzato
        Constraint cn = new Constraint(getNormConstraint(), false);
        ArrayList<String> variables = state.getSetOfTimestamps();
        Integer[] indexes = new Integer[variables.size()];
        for(int i=0; i<indexes.length; i++){
            // TA gets index -1, which later becomes the name "T-1"; that name is excluded from the
            // occurrence count, so TA is never expanded.
            if(variables.get(i).equals("TA"))
                indexes[i]=-1;
            else
                indexes[i]=Integer.parseInt(variables.get(i).substring(1));
        }
        Quick.sort(indexes);
        ArrayList<String> orderedVars = new ArrayList<String>();
        for(Integer i: indexes)
            orderedVars.add("T"+i);
        // il punto d'inserzione
        int mod=0;
        // mod counts the variables inserted so far, so every later index is shifted by it.
        for(String v:orderedVars){ // cerca le S occorrenze di una variabile Ti
            int occ=0;
            for(Place p: state.getMarkedPlaces()){
                for(Token t:state.getTokens(p)){
                    if(t.getSymbolicTime().equals(v) && !v.equals("T-1"))
                        occ++;
                }
            }
            // Example: tokens T0, T1, T1 give occ 2 for T1, so vv is "T2-T1==0", and any variable
            // above T1 in the constraint moves up one place.
            if(occ>1){ // trovata? aggiungi le S-1 variabili Tj e tj==0
                int change=-1;
                int val = Integer.parseInt(v.substring(1));
                String vv="";
                for(int k=0; k<occ-1; k++){
                    change++;
                    String oldvar="T"+(val+k+mod);
                    String newvar="T"+(val+k+1+mod);
                    if(change==0)
                        vv+=newvar+"-"+oldvar+"==0";
                    else
                        vv+="&&"+newvar+"-"+oldvar+"==0";
                }
                // replace all variables with a letter
                int lastTimeIndex = Integer.parseInt(state.findLastTime().substring(1));
                // Renaming goes through the temporary letter J because renaming T2 to T3 directly
                // would merge it with the existing T3 before that one is renamed too; the J's
                // become T's again after the concatenation.
                for(int k = val+1; k<=lastTimeIndex+1; k++){
                    String var = "J"+(k+1+change+mod);
                    String oldvar="T"+(k+mod);
                    cn.substituteVariable(oldvar, var); // substitute
                }
                // concatenate
                String app = cn.toString();
                // A trivially true constraint is replaced by the new equalities alone.
                if (app.equals("TRUE"))
                    app=vv;
                if(mod==0)
                    app = "("+app+")"+"&&"+vv;
                else
                    app+="&&"+vv;
                // replace every letter with the correct variable
                String subst = app.replace('J', 'T');
                cn = new Constraint(subst, false);
                // Adds occ-1, the number of variables introduced for this timestamp.
                mod+=change+1;
            }
        }
        return cn; // ritorna il constraint espanso
    }
    public void reduceConstraint(ArrayList<String> toReplace){ // riduce il constraint normalizzato
        // replace every newly introduced variable with an older one
        for(int i=0; i<toReplace.size(); i++){
            String newer = toReplace.get(i);
            String older = "T"+(Integer.parseInt(newer.substring(1))-1);
            // Retimes every token from the newer name to the one just below it, so that name
            // vanishes from the marking before projection.
            for(Place p: state.getMarkedPlaces()){
                for(Token t:state.getTokens(p)){
                    if(t.getSymbolicTime().equals(newer))
                        t.putSymbolicTime(older);
                }
            }
            // Projection and renumbering run after each replacement. identifyEqualsVar lists names
            // from highest to lowest, so a name still pending keeps its number when the numbering
            // below it has no gaps.
            projectConstraint();
            normalizeNames(); // put the node into canonical form
        }
    }
    public void projectConstraint(){
        // calculate a minimal representation by projecting constraint to a set of variables
        Constraint c = state.getConstraints();
        ArrayList<String> s = state.getSetOfTimestamps();
        // Projects onto the token timestamps plus TL and TS; TA is left out of the kept set.
        s.add("TL");
        s.add("TS");
        s.remove("TA");
        Constraint cn=null;
        try {
            cn = c.project(s, Zafety.RelativeTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        state.putConstraints(cn);
        putNormConstraint(cn.toString());
    }
    
    public void normalizeNames(){ // rinomina le variabili temporali per produrre la forma canonica
        // check if there is at least a token with time TA
        ArrayList<String> marks = state.getSetOfTimestamps();
        int numVars = marks.size();
        Integer[] orderedVars = new Integer[numVars];
        // 1 when some token has time TA. TA takes sorted slot 0, so subtracting the flag makes the
        // first numbered variable T0.
        int thereisTA=0;
        for(int i=0; i<numVars; i++){
            if(!marks.get(i).equals("TA"))
                orderedVars[i]=Integer.parseInt(marks.get(i).substring(1));
            else{
                thereisTA=1; // flag active
                orderedVars[i]=-1;
            }
        }
        Quick.sort(orderedVars);
        // rename variables in ascending order with no gaps
        // first, rename in the constraint, aslo take TS e TL into account
        // make a copy of the constraint 
        Constraint nc = new Constraint(this.newConstr, false);
        // Example: timestamps {TA, T2, T5} become T2→T0 and T5→T1. Each new index is no larger
        // than the old one, so in sorted order no rename hits a name that still has to be renamed.
        for(int i=0; i<numVars; i++){
            if(orderedVars[i]!=-1)
                nc.substituteVariable("T"+orderedVars[i], "T"+(i-thereisTA));
        }
        newConstr=nc.toString();
        state.putConstraints(new Constraint(newConstr));
        // second, rename contextually in the markings and gather the variables for the canonical form
        for(Place p:state.getMarkedPlaces()){
            for(Token t: state.getTokens(p)){
                if(!t.getSymbolicTime().equals("TA")){ // exclude TA
                    // break stops a token from matching again once it has been renamed.
                    for(int i=0; i<numVars; i++){
                        if(t.getSymbolicTime().equals("T"+orderedVars[i])){
                            t.putSymbolicTime("T"+(i-thereisTA));
                            break;
                        }    
                    }
                }
            }
        }
        // substitute the new variable accordingly
        for(int i=0; i<numVars; i++){
            // newVar must be non-null here.
            if (newVar.equals("T"+orderedVars[i]))
                newVar="T"+(i-thereisTA);
        }
        // create a sorted collection of the places
        ArrayList<Place> orderedPlaces = new ArrayList<Place>();
        // Insertion sort by place name; a name equal to one already present goes after it.
        for(Place p:state.getMarkedPlaces()){
            boolean insert = false;
            for(int i=0; i<orderedPlaces.size(); i++){
                if(p.getName().compareTo(orderedPlaces.get(i).getName())<0){ // ascending
                    orderedPlaces.add(i, p);
                    insert=true;
                    break;
                }
            }
            if(!insert)
                orderedPlaces.add(p);
        }
        StringBuilder nv = new StringBuilder(); 
        for(Place p: orderedPlaces){
            nv.append(p.getName()).append('{');
            ArrayList<Token> orderedTokens = new ArrayList<Token>();
            for(Token t:state.getTokens(p)){
                // Example: tokens T1, TA, T0 in place p give "p{TA;T0;T1;}", because TA's index -1
                // is never an insertion point for a numbered token.
                if(t.getSymbolicTime().equals("TA")){ // tokens with time TA go first
                    orderedTokens.add(0, t);
                    continue;
                }
                boolean insert = false;
                for(int i=0; i<orderedTokens.size(); i++){
                    int current=-1;
                    if (!orderedTokens.get(i).getSymbolicTime().equals("TA"))
                        current=Integer.parseInt(orderedTokens.get(i).getSymbolicTime().substring(1));
                    if (Integer.parseInt(t.getSymbolicTime().substring(1))<=current){
                        orderedTokens.add(i, t);
                        insert=true;
                        break;
                    }
                }
                if(!insert)
                    orderedTokens.add(t);
            }
            for(Token t:orderedTokens){
                nv.append(t.getSymbolicTime()).append(';');
            }
            nv.append('}');
        }
        // Equal newMark strings mean the same marking after canonical renaming.
        newMark=nv.toString();
    }
    
    /**
     * Marks deadlock when, for every active enabling, the constraint still allows TL past that
     * enabling's tmax. An empty list marks deadlock at once, and an INFINITE tmax returns without
     * marking.
     */
    public void identifyDeadlock(ArrayList<EnabContainer> activeEnablings){
        // deadlock se per ogni enabling attiva il tempo corrente tl può superare tmax
        String tl = getState().findLastTime();
        Constraint cond = getState().getConstraints();
        for(EnabContainer c:activeEnablings){
            SymbolicEnabling enab = c.getEnabling();
            String maxtime=enab.getTmax();
            if(maxtime.equals("INFINITE"))
                return;
            maxtime = enab.substituteVariables(maxtime);
            StringBuilder s = new StringBuilder();
            // Example: tmin "T0+2" and tmax "T0+5" add "((T0+5<TL)|| (T0+2>T0+5))"; the second
            // part is omitted when the two strings are equal.
            s.append("((").append(maxtime).append("<").append(tl).append(")");
            String mintime = enab.getTmin();
            mintime=enab.substituteVariables(mintime);
            if(!mintime.equals(maxtime))
                s.append("|| (").append(mintime).append(">").append(maxtime).append(")");
            s.append(")");
            cond.andEqual(new Constraint(s.toString()));
            // Unsatisfiable means some enabling must still fire in time, so there is no deadlock.
            if(cond.isSatisfiable()==0)
                return;
        }
        setDeadlock(true);
    }
    
    public void identifyOverLimit(String limit){
        // A limit of "-1" turns the check off.
        if(limit.equals("-1"))
            return;
        ArrayList<String> timestamps = getState().getSetOfTimestamps();
        // Skipped when there are no timestamps or only TA.
        if(timestamps.size()>0 && !(timestamps.size()==1 && timestamps.get(0).equals("TA"))){
            Constraint cond=getState().getConstraints();
            String s;
            if(Zafety.RelativeTime)
                s="(TL-T0<"+limit+')';
            else
                s="(TL<"+limit+')';
            cond.andEqual(new Constraint(s));
            // Unsatisfiable means TL can no longer stay under the limit.
            if (cond.isSatisfiable()==0)
                setOverLimit(true);
        }
    }
    
    /**
     * Walks both normalized markings together. At each mismatch it rebuilds the two variable
     * names, rejects TA or a sub variable with a higher index, and rejects when the index gap
     * exceeds subocc-occ. Example: "p{T0;T2;}" against "p{T0;T1;}" gives T2 and T1, occ 1 and
     * subocc 2, and 1 is not greater than 1, so the result is true.
     */
    public boolean reducibleTo(GraphNode sub){
        int i=0;
        String mark = this.getNormMark();
        String submark = sub.getNormMark();
        for(int k=0; k<submark.length(); k++){
            if(submark.charAt(k)!=mark.charAt(i)){
                String markVar="T";
                // Restores the character before the mismatch unless it is the leading T, then
                // reads up to ';'.
                if(mark.charAt(i-1)!='T')
                    markVar+=mark.charAt(i-1);
                String subVar="T";
                if(submark.charAt(k-1)!='T')
                    subVar+=submark.charAt(k-1);
                while(mark.charAt(i)!=';')
                    markVar+=mark.charAt(i++);
                while(submark.charAt(k)!=';')
                    subVar+=submark.charAt(k++);
                if(markVar.equals("TA") || subVar.equals("TA"))
                    return false;
                if(Integer.parseInt(subVar.substring(1)) > Integer.parseInt(markVar.substring(1)))
                    return false;
                // Counts tokens with time TA or an index no higher than subVar's; subocc counts
                // the same in sub.
                int occ=0;
                for(Place p: this.getState().getMarkedPlaces()){
                    for(Token t:this.getState().getTokens(p)){
                        if(!t.getSymbolicTime().equals("TA") && Integer.parseInt(t.getSymbolicTime().substring(1))>Integer.parseInt(subVar.substring(1)))
                            continue;
                        occ++;
                    }
                }
                int subocc=0;
                for(Place p:sub.getState().getMarkedPlaces()){
                    for(Token t:sub.getState().getTokens(p)){
                        if(!t.getSymbolicTime().equals("TA") && Integer.parseInt(t.getSymbolicTime().substring(1))>Integer.parseInt(subVar.substring(1)))
                            continue;
                        subocc++;
                    }
                }
                if((Integer.parseInt(markVar.substring(1))-Integer.parseInt(subVar.substring(1)))>(subocc-occ))
                    return false;
            }
            i++;
        }
        return true;
    }
    
    public void identifyEqualsVar(boolean testAll){ // verifica che possono essere omesse quelle variabili temporali in identità temporale con le precedenti
        ArrayList<String> toReplace = new ArrayList<String>();
        String timeLast = getState().findLastTime();
        if(timeLast.equals("T0"))
            return;
        // Example: a last time of T3 checks T2<T3; with testAll it then checks T1<T2 and T0<T1,
        // adding names from highest to lowest.
        int n = Integer.parseInt(timeLast.substring(1))-1;
        String otl = "T"+n;
        String con = "("+getNormConstraint()+") &&"+otl+"<"+timeLast;
        Constraint ncon = new Constraint(con);
        // Unsatisfiable means the constraint forbids the earlier variable being strictly before
        // the later, so the later one can be merged.
        if (ncon.isSatisfiable()==0){
            toReplace.add(timeLast);
        }
        if(testAll){
            while(n>0){
                timeLast="T"+n;
                otl="T"+(--n);
                con = "("+getNormConstraint()+") &&"+otl+"<"+timeLast;
                ncon = new Constraint(con);
                if (ncon.isSatisfiable()==0){
                    toReplace.add(timeLast);
                }
            }
        }
        if(toReplace.size()>0)
            reduceConstraint(toReplace);
    }
    
    public void addCategory(short c){
        // contains keeps the list free of duplicates.
        if(!categories.contains(c))
            categories.add(c);
    }
    
    public List<Short> getCategories(){
        return categories;
    }
    
    public String toString(){
        return "Marcatura: "+newMark+"\nConstraint: "+newConstr;
    }
}
