package it.unimi.di.zafety.analysis;

import it.unimi.di.zafety.algebra.Constraint;
import it.unimi.di.zafety.algebra.Expression;
import it.unimi.di.zafety.algebra.RELOP;
import it.unimi.di.zafety.dataLayer.NetNode;
import it.unimi.di.zafety.dataLayer.Place;
import it.unimi.di.zafety.dataLayer.TBNet;
import it.unimi.di.zafety.dataLayer.Token;
import it.unimi.di.zafety.dataLayer.Transition;
import it.unimi.di.zafety.main.Zafety;
import it.unimi.di.zafety.utils.IndexSelector;
import it.unimi.di.zafety.utils.Quick;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Class for symbols States. A State if specified as its tokens tokens and constraints
 * associated with them. it also contains the methods for the computation of successor states.
 */
public class SymbolicState implements Serializable{

	private static final long serialVersionUID = -1518062201164086621L;
	/**
	 * List of tokens, each one paired with the place that contains it.
	 */
	private ArrayList<TokWPlace> marking;

	/**
	 * Boolean expression of clock time stamps of the tokens inside the marking of the 
	 * symbolic state.
	 */
	private String constraints;



	public SymbolicState(SymbolicState st){
		this.constraints=st.constraints;
		this.marking=new ArrayList<TokWPlace>();
		for(TokWPlace tkpl:st.marking)
			this.marking.add(new TokWPlace(tkpl));
	}

	/**
	 * Constructor method.
	 */
	public SymbolicState() {
		this.marking=new ArrayList<TokWPlace>();
		this.constraints="";
	}
	/**
	 * Constructor, initializes marking and constraints from a net.
	 * @param net
	 */

	public SymbolicState(TBNet net){
		this();
		this.loadFromNet(net);

	}

	/**
	 * Setter, overwrites any existing constraint.
	 * @param c
	 */
	public void putConstraints(Constraint c){
		this.constraints=c.toString();
	}

	/**
	 * Setter, overwrites any existing constraint.
	 * @param c string representation of the new constraint.
	 */
	public void putConstraints(String c){
		this.constraints=c;
	}

	/**
	 * Getter. constraints are returned in the Constraint format.
	 * @return constraint.
	 */
	public Constraint getConstraints(){
		// The constraint is parsed anew on each call, so changing the returned object leaves the
		// stored string unchanged.
		return new Constraint(this.constraints,false);

	}
	/**
	 * Getter. constraints are returned in raw string format.
	 * @return constraint in string format.
	 */
	public String getPrintableConstraint(){
		return this.constraints;
	}
	/**
	 * Used during construction phase, it initializes symbolic marking and constraints
	 * from a net.
	 * @param net
	 */

	private void loadFromNet(TBNet net){
		for(Place p : net.getPlaces()){
			for (Token t :p.getTokens())
				this.marking.add(new TokWPlace(t,p));
		}
		this.constraints=net.getConstraint();

	}
	/**
	 * Adds a token within the correct place.
	 * @param t
	 * @param p
	 */

	public void addToken(Token t,Place p){

		this.marking.add(new TokWPlace(t,p));
	}

	/**
	 * Removes a token from a place.
	 * @param t
	 * @param p
	 */
	public void removeToken(Token t,Place p){

		// removes a token
		TokWPlace toRem= new TokWPlace(t,p);
		for(TokWPlace tp : marking)
			if(tp.equals(toRem))
			{
				// The break is required. Continuing the for-each after remove would throw
				// ConcurrentModificationException. Only the first equal entry is removed.
				marking.remove(tp);
				break;
			}
	}
	/**
	 * Given a TokWPlace removes the correspondent token from the symbolic state.
	 * @param twp
	 */
	public void removeToken(TokWPlace twp){
		for(TokWPlace tp : marking)
			if(tp.equals(twp))
			{
				// The break is required here for the same reason.
				marking.remove(tp);
				break;
			}
	}
	/**
	 * Getter of set of tokens token contained in a place.
	 * @param p
	 * @return list of tokens
	 */	
	public ArrayList<TokWPlace> getTokens(Place p){
		// return a list of tokens contained in place p
		ArrayList<TokWPlace> list=new ArrayList<TokWPlace>();
		for(TokWPlace tp : marking)
			if(p.equals(tp.getPlace()))
				list.add(tp);
		return list;

	}
	/**
	 * Utility method, to count tokens number.
	 * @param p
	 * @return number of tokens in the place
	 */
	public int getTokensNumber(Place p){
		ArrayList<TokWPlace> list = getTokens(p);
		return list.size();
	}
	/**
	 * Getter.
	 * @return a list of places marked.
	 */
	public ArrayList<Place> getMarkedPlaces(){
		ArrayList<Place> list= new ArrayList<Place>();
		for(TokWPlace tp : marking)
			if(!list.contains(tp.getPlace()))
				list.add(tp.getPlace());
		return list;
	}

	/**
	 * Getter
	 * @param p
	 * @return the time stamps of the tokens in the place, separated by ';'
	 */
	public String getTimeStamps(Place p){
		// returns a string containing the clock time stamps of a place token
		StringBuilder r = new StringBuilder();
		// Each timestamp is followed by ';', for example T1;T3;.
		for(TokWPlace tp : marking)
			if(p.equals(tp.getPlace()))
				r.append(tp.getSymbolicTime()+';');
		return r.toString();
	}


	public ArrayList<String> getTimeStampsList(Place p){
		// returns a list containing the clock time stamps of a place token
		ArrayList<String> list= new ArrayList<String>();
		for(TokWPlace tp : marking)
			if(p.equals(tp.getPlace()))
				list.add(tp.getSymbolicTime());
		return list;
	}

	/**
	 * Getter
	 * @return list of timestamps contained in the state.
	 */
	public ArrayList<String> getTimeStampsList(){
		// returns a list containing the clock time stamps of all tokens
		ArrayList<String> list= new ArrayList<String>();
		for(TokWPlace tp : marking)	
			list.add(tp.getSymbolicTime());
		return list;
	}

	/**
	 * @return the set of timestamps within the symbolic state.
	 */
	public ArrayList<String> getSetOfTimestamps(){
		// returns the set of timestamps
		// set elements are enumerated using TXX
		ArrayList<String> list= new ArrayList<String>();
		for(TokWPlace tp : marking){
			String var=tp.getSymbolicTime();
			if (!list.contains(var))
				list.add(var);
		}

		return list;


	}


	/**
	 * Returns the token of the place with the lowest timestamp.
	 * @param p
	 * @return the token with the lowest timestamp
	 */
	public Token getMinToken(Place p){
		// returns a token of the place p (or a TN token if the place
		// is not marked)
		// it considers timestamps like TX and TA
		// returns the token with the lowest value Tx
		ArrayList<TokWPlace> tks=this.getTokens(p);
		if(tks.size()==0)
			return new Token("TN");
		// Only numbered timestamps compete. If every token is TA, the first token is returned.
		int min=999999;
		Token minToken=null;
		int index;
		for(Token t : tks){
			String var = t.getSymbolicTime();

			if(!var.equals("TA")){
				index= Integer.parseInt(var.substring(1));
				if(index<min){
					min=index;
					minToken=t;
				}
			}
		}
		if(minToken==null)
			minToken=tks.get(0);
		return minToken;

	}
	/**
	 * Returns the token of the place with the greatest timestamp.
	 * @param p
	 * @param ta if the place is not marked, return a TA token instead of a TN one
	 * @return the token with the greatest timestamp
	 */
	public Token getMaxToken(Place p,boolean ta){
		// returns a token of the place p (or a TA/TN token if the place
		// is not marked)
		// it considers timestamps like TX and TA
		// returns the token with the greatest value Tx

		ArrayList<TokWPlace> tks=this.getTokens(p);
		if(tks.size()==0){
			if(ta)
				return new Token("TA");
			else
				return new Token("TN");
		}
		int max=-1;
		Token maxToken=null;
		int index;
		for(Token t : tks){
			String var = t.getSymbolicTime();

			if(!var.equals("TA")){
				index= Integer.parseInt(var.substring(1));
				if(index>max){
					max=index;
					maxToken=t;
				}
			}
		}
		if(maxToken==null)
			maxToken=tks.get(0);
		return maxToken;
	}


	/**
	 * @param preset
	 * @return a SEN with the tokens having the greatest timestamps in the given places
	 */
	public SymbolicEnabling createSenWithMaxTimes(ArrayList<NetNode> preset){
		// creates a SEN containing a tuple of tokens with the greatest timestamps for a set of places
		SymbolicEnabling sen= new SymbolicEnabling();
		for(NetNode np : preset){
			Place p=(Place)np;
			Token t=this.getMaxToken(p,false);
			sen.putTokenAndPlace(t, p);
		}
		return sen;
	}

	public SymbolicEnabling createSenWithMaxTimes(ArrayList<NetNode> preset,boolean ta){
		// creates a SEN containing a tuple of tokens with the greatest timestamps for a set of places
		SymbolicEnabling sen= new SymbolicEnabling();
		for(NetNode np : preset){
			Place p=(Place)np;
			Token t=this.getMaxToken(p,ta);
			sen.putTokenAndPlace(t, p);
		}
		return sen;
	}

	/**
	 * Returns the set of potentially enabled transitions containing a transition only if every input 
	 * places have at least one token.
	 * @param net
	 * @return a list of potentially enabled transitions
	 */
	public ArrayList<Transition> getPotentialTransitions(TBNet net){
		ArrayList<Transition> list= new ArrayList<Transition>();
		ArrayList<Place> markedPlaces=this.getMarkedPlaces();
		for(Transition t : net.getTransitions()){
			// A transition with an empty preset always passes this test.
			if(markedPlaces.containsAll(net.getPreset(t)))
				list.add(t);
		}
		return list;
	}



	/**
	 * @param net
	 * @return every combination of preset tokens for each potentially enabled transition
	 */
	public ArrayList<SymbolicEnabling> getPotentialEnablings(TBNet net){

		ArrayList<SymbolicEnabling> potentialEnablings= new ArrayList<SymbolicEnabling>();
		SymbolicEnabling sen;
		IndexSelector indexSel;
		ArrayList<Transition> potentialTransitions= this.getPotentialTransitions(net);
		for(Transition t : potentialTransitions){
			ArrayList<NetNode> preset=net.getPreset(t);
			ArrayList<NetNode> postset=net.getPostset(t);
			// A source transition, with an empty preset and a non-empty postset, yields one
			// enabling without tokens. Transitions with both sets empty yield none.
			if(preset.isEmpty()&&(!postset.isEmpty())){
				// source transitions ( only forward)
				sen = new SymbolicEnabling();
				sen.putTransition(t);
				potentialEnablings.add(sen);
			}
			else if(!preset.isEmpty()){
				ArrayList<ArrayList<TokWPlace>> presetMarking= new ArrayList<ArrayList<TokWPlace>>();
				for(NetNode n : preset)
				{
					presetMarking.add(this.getTokens((Place)n));
				}


				indexSel=new IndexSelector(presetMarking);
				// Each pass takes one token per preset place at the selector's current indexes.
				// The loop ends when rearrangeIndexes returns false.
				do{
					sen=new SymbolicEnabling();
					sen.putTransition(t);
					for(int i=0;i<preset.size();i++)
					{
						Token tk=presetMarking.get(i).get(indexSel.getIndex(i));
						sen.putTokenAndPlace(tk,(Place)preset.get(i));
					}
					// Duplicates are dropped using SymbolicEnabling equality.
					if(!potentialEnablings.contains(sen))
						potentialEnablings.add(sen);
				}while(indexSel.rearrangeIndexes(0));
			}
		}
		return potentialEnablings;
	}



	/**
	 * Returns a list of EnabContainers each one containing triplets (condition, firingTIme,enabling)
	 * of timed enablings within this symbolic state
	 * @param net
	 * @return a list of EnabContainers.
	 */
	public ArrayList <EnabContainer> getEnablings(TBNet net){

		// creates a set of enabling conditions
		// and a set of symbolic firing times

		ArrayList <SymbolicEnabling> tempEnab= this.getPotentialEnablings(net);
		ArrayList<EnabContainer> ecList=new ArrayList<EnabContainer>();
		String mintime;
		String maxtime;
		SymbolicEnabling enab;
		// Computed once, before the loop, from the current marking.
		String lastTime = this.findLastTime();

		//compute interval bound
		for(SymbolicEnabling sen : tempEnab){
			sen.setTmin(sen.getTransition().getMinTime());
			sen.setTmax(sen.getTransition().getMaxTime());
		}
		boolean thereAreStrongEnablings=false;
		for (SymbolicEnabling sen : tempEnab){
			enab = sen;
			EnabContainer ec = new EnabContainer();
			Expression tempvar= new Expression(1.0,"TX");
			Expression TL= new Expression(1.0,"TL");
			ec.setEnabling(enab);
			Constraint condition = new Constraint(this.getConstraints());

			mintime =enab.substituteVariables(enab.getTmin());
			maxtime =enab.substituteVariables(enab.getTmax());

			Expression tmp1= new Expression(mintime);
			tmp1.simplifyUnderCondition(condition); 
			// A lower bound that still refers to a TA timestamp is replaced by the last time TL.
			if(tmp1.toString().contains("TA"))
				tmp1= new Expression(1.0,"TL");
			Expression tmp2  =new Expression(maxtime);
			tmp2.simplifyUnderCondition(condition);

			if(!tmp2.toString().contains("TA")){
				// When both bounds simplify to the same single variable the firing time is that
				// variable and no fresh TX is added. Otherwise TX is constrained to the interval,
				// with no upper limit when the max bound is INFINITE.
				if(tmp1.equals(tmp2)&&(tmp1.isVariab())){
					tempvar=tmp1;
					ec.setFiringTime(tmp1.toString());
				}
				else{
					condition.andEqual(new Constraint(tempvar,RELOP.GTE,tmp1));

					if(!maxtime.equals("INFINITE"))
						condition.andEqual(new Constraint(tempvar,RELOP.LTE,tmp2));							
					ec.setFiringTime("TX");
				}

				// Unless the firing time is the latest timestamp, the previous TL is kept as TLO,
				// the firing time may not precede it, and TL becomes the new firing time.
				if(!lastTime.equals(tempvar.toString())){
					condition.andEqual(new Constraint(tempvar,RELOP.GTE,TL));
					condition.substituteVariable(TL.toString(), "TLO");
					condition.andEqual(new Constraint(TL,RELOP.EQ,tempvar));

				}
			}
			if(tmp1.toString().contains("TA")) continue;
			// An enabling whose upper bound refers to TA is discarded.
			if(tmp2.toString().contains("TA")) continue;

			// Only a satisfiability result of 1 keeps the enabling.
			if(condition.isSatisfiable()==1){

				ec.setCondition(condition);
				if(!enab.getTransition().isWeak()){
					if(!maxtime.equals("INFINITE")){
						// A strong transition blocks firing at TX unless its upper bound is still
						// at or after TX, or fell before the last time, or (when the bounds
						// differ) lies below its lower bound. For example, with bounds T1+2 and
						// T1+5 and last time T3 this gives ((T1+5>=TX)||(T1+5<T3)||(T1+2>T1+5)).
						String newcond= "((" + tmp2 + ">=TX)||(" + tmp2 + "<" + lastTime+")";
						if(tmp1.equals(tmp2))
							newcond=newcond+")";
						else
							newcond=newcond+"||("+ tmp1+">"+tmp2+"))";
						// The TL of the string is renamed to TLO to match the renaming already
						// made in the condition.
						if(!lastTime.equals(tempvar.toString()))
							newcond=newcond.replace("TL", "TLO");
						ec.setStrongCondition(newcond);
						thereAreStrongEnablings=true;
					}
				}
				ecList.add(ec);
			}


		}

		// Each kept enabling is tightened by the strong condition of every other enabling, so an
		// enabling survives only if it can fire while no strong transition has passed its upper
		// bound. Where the firing time is a fixed variable rather than TX, TX in the other
		// condition is replaced by that variable.
		if(thereAreStrongEnablings && ecList.size()>1) //correction for strong enablings
		{
			for (int i=0;i<ecList.size();i++){
				if(ecList.get(i).getCondition()!=null){
					for (int j=0;j<ecList.size();j++){
						if(i!=j&&ecList.get(j).getStrongCondition()!=null){
							Constraint tmpConst = null;
							if(!ecList.get(i).getFiringTime().equals("TX")){
								String tmp =ecList.get(j).getStrongCondition();
								tmp=tmp.replace("TX", ecList.get(i).getFiringTime());
								tmpConst=new Constraint(tmp);
							}
							else
								tmpConst = new Constraint(ecList.get(j).getStrongCondition());
							ecList.get(i).getCondition().andEqual(tmpConst);
						}
					}
					// Only a satisfiability result of 0 removes the enabling. Decrementing i after
					// the removal keeps the element that shifts into slot i from being skipped.
					if(ecList.get(i).getCondition().isSatisfiable()==0){
						ecList.remove(i);
						i--;
					}
				}
			}
		}	

		return ecList;
	}


	/**
	 * Computes the symbolic state reached by firing the given enabling.
	 * @param ec
	 * @param net
	 * @param dt1
	 * @param dt2
	 * @return the successor state
	 */

	public SymbolicState nextState(EnabContainer ec,TBNet net,ArrayList<Transition> dt1, ArrayList<Transition> dt2){
		// The copy has its own marking list, so adding and removing tokens leaves this state's
		// list unchanged.
		SymbolicState nst = new SymbolicState(this);
		SymbolicEnabling enab=ec.getEnabling();

		//generare nuovo tempo
		String newvar =null;
		// A firing time that is already a variable is reused. Only TX needs a fresh timestamp,
		// which also replaces TX in the condition.
		if(!ec.getFiringTime().equals("TX"))
			newvar =ec.getFiringTime();
		else
			newvar = nst.generateNewVariable();
		Token t= new Token(newvar);
		for (NetNode np : net.getPostset(enab.getTransition())) 
			nst.addToken(t, (Place)np);

		for(TokWPlace tkpl : enab.getTuple()){
			nst.removeToken(tkpl);
		}
		Constraint newctr = ec.getCondition();

		newctr.substituteVariable("TX", newvar);
		nst.putConstraints(newctr);
		//applicazione di timeAgo
		nst.findTimeAgo(net,dt1,dt2);

		return nst;
	}
	/**
	 * Applies time abstraction on a state, to the state are applied the conditions below:
	 *  Condition 1: it checks whether there are places without outgoing transitions whose tokens have an 
	 *  assigned timestamp distinct from TA, in this case these tokens will be assigned with TA.
	 *  
	 *	Condition 2: given a place p, that is marked and has a token with the largest timestamp 
	 *  T_a(p) of the set, and a transition t having a marked preset, then if it is to be proved 
	 *  that T_x(t) > TL || TL < mintime then assign to all tokens in p the timestamp TA 
	 *  (if mintime has variables with TX, TN, or TA then it is replaced with the values TL for TX 
	 *  and TA for the others).
	 *  
	 *  Condition 3: given a place p, that is marked, and one of its output transitions whose enabling will 
	 *  be tested for marking M, a "winner token" is chosen if it is also known that T_x(t) < maxtime
	 *  for the SEN in question. Then, if it is known that T_x(t) > T_d2(t) or T_x(t) < T_d1(t), then 
	 *  it assigns to all tokens in place p the timestamp TA.
	 *   
	 * @param net
	 * @param dt1
	 * @param dt2
	 */
	public void findTimeAgo(TBNet net, ArrayList<Transition> dt1, ArrayList<Transition> dt2){
		
		// Time abstraction runs only when Zafety.TimeAnonymous is set. Otherwise the state keeps
		// every timestamp.
		if(!Zafety.TimeAnonymous)
		{
				return;
		}
		
		boolean found =false;
		ArrayList<Place> placeEmptyPostset= net.getPlaces();
		// The loop runs over a copy because places are removed from the list it walks.
		for(Place p : new ArrayList<Place>(placeEmptyPostset))
		{
			if(!net.getPostset(p).isEmpty())
				placeEmptyPostset.remove(p);
		}
		//calcolo condizione 1 
		ArrayList<Place> markedPlaces = this.getMarkedPlaces();
		for(Place p : placeEmptyPostset){
			if(markedPlaces.contains(p))
			{
				// getTokens returns the marking's own entries, so setting TA here rewrites this
				// state in place. A token in a place with an empty postset can never be consumed,
				// so its time no longer matters.
				for (Token t : this.getTokens(p))
					t.putSymbolicTime("TA");
			}
		}

		//calcolo condizioni 2 e 3 e 4 
		for(Place p : markedPlaces){
			found=false;
			int enter=0;
			// -1 means the place holds only TA tokens. Such a place is skipped.
			int maxTimeStampInPlace=-1;
			for (Token t : this.getTokens(p))
			{
				if(!t.getSymbolicTime().equals("TA"))
				{
					int num=Integer.parseInt(t.getSymbolicTime().substring(1));
					if(num>maxTimeStampInPlace)
						maxTimeStampInPlace=num;
				}
			}
			if(maxTimeStampInPlace==-1)
				continue;
			ArrayList<NetNode> transitionInPostset = net.getPostset(p);
			for(NetNode ntr : transitionInPostset){
				Transition k = (Transition)ntr;
				boolean check= false;
				ArrayList<NetNode> preset = net.getPreset(k);
				//subCase 1 controlla se p ha x.time < X.time con X token in pre(k)

				boolean empty = false;
				for(NetNode pp:preset){
					Place ll = (Place)pp;
					if(!markedPlaces.contains(ll)){
						empty=true;
						break;
					}
				}
				// Bounds refer to a place's time as name.time. They are rewritten to name_time,
				// the form the checks below search for.
				Expression tmin = new Expression (k.getMinTime().replace(".time","_time"));
				Expression tmax = new Expression (k.getMaxTime().replace(".time", "_time"));

				if(!empty&&tmin.containsVar("enab")&&tmax.containsVar("enab"))
				{
					boolean lesser=false;
					if((preset.size()>1)){
						for(NetNode np : preset){
							Place pl = (Place)np;
							if(pl.equals(p)){
								continue;
							}
							else{	
								lesser=true;
								for(Token tk : this.getTokens(pl)){
									if(tk.getSymbolicTime().equals("TA")){
										lesser=false;
										break;
									}
									else{
										int num=Integer.parseInt(tk.getSymbolicTime().substring(1));
										if(maxTimeStampInPlace>num){
											lesser=false;
											break;
										}
									}
								}
								if(lesser){
									enter++;
									check=true;
									break;
								}
							}
						}
					}
				}
				if(!empty&&tmin.containsMaxExp()&&tmax.containsMaxExp()){
					SymbolicEnabling sen= this.createSenWithMaxTimes(preset);
					boolean testPassed=true;
					Expression mintime = sen.instanceExpression(tmin);

					Expression simplifiedMintime = new Expression(mintime);
					simplifiedMintime.simplifyUnderCondition(this.getConstraints());
				
					for(Expression me : tmin.getMaxSubexps()){
						for(Expression se : me.getSubexpsContainsVar(p.getName()+"_time")){
							Expression c= new Expression(se);
							c.substituteVariable(p.getName()+"_time","T"+maxTimeStampInPlace);
							if(simplifiedMintime.contains(c) && (mintime.match(c)==1)
									){
								testPassed=false;
								break;
							}
						}
					}
					if(testPassed){
						Expression maxtime = sen.instanceExpression(tmax);
						Expression simplifiedMaxtime = new Expression(maxtime);
						simplifiedMaxtime.simplifyUnderCondition(this.getConstraints());
						for(Expression me : tmax.getMaxSubexps()){
							for(Expression se : me.getSubexpsContainsVar(p.getName()+"_time")){
								Expression c= new Expression(se);
								c.substituteVariable(p.getName()+"_time","T"+maxTimeStampInPlace);
								if( (simplifiedMaxtime.contains(c)) && (maxtime.match(c)==1) ){
									testPassed=false;
									break;
								}
							}
						}
					}
					if(testPassed){
						enter++;
						check=true;
					}
				}
				// When k's bounds depend neither on p's time nor on enab, p's time matters only if
				// its max timestamp is the last one. In that case it is counted when the
				// constraint rules out a timestamp above k's max bound.
				if(!empty&&(!check)&&(!tmax.containsVar(p.getName()+"_time"))
						&&(!tmin.containsVar(p.getName()+"_time"))&&
						(!tmax.containsVar("enab"))&&(!tmin.containsVar("enab"))
						)
				{
					// sottocaso 1 , 
					if (!this.findLastTime().equals("T"+maxTimeStampInPlace))
					{
						enter++;
						check=true;
					}
					else{
						SymbolicEnabling sen= this.createSenWithMaxTimes(preset);
						String maxtime = sen.instanceExpression(k.getMaxTime());


						String con="("+this.getPrintableConstraint()+")" // constraint del genitore
								+"&&"+
								"(T"+maxTimeStampInPlace+">"+maxtime+")";

						Constraint cond=new Constraint(con);
						if(cond.isSatisfiable()==0){
							enter++;
							check=true;
						}

					}
				}


				if(!empty&&(!check)&&(k.isWeak() || dt2.contains(k))){
					//sottocaso 2
					String con = this.getPrintableConstraint();
					SymbolicEnabling sen= this.createSenWithMaxTimes(preset);
					String mintime=sen.instanceExpression(k.getMinTime());
					String maxtime=sen.instanceExpression(k.getMaxTime());
					if(this.subCase2(p, k, con, mintime,maxtime)){
						enter++;
						check=true;
					}
				}
				if(!empty&&(!check) && dt1.contains(k)){
					//sottocaso 3
					// controllare se esiste un token tx in pre tale che tx.time>=maxexp(TNp : t'!=t) oppure 
					//(tx.time <min(TNp): t'!=t && TNi is not unique) || tx.time >=mindt2(t))
					String con = this.getPrintableConstraint();
					SymbolicEnabling sen= this.createSenWithMaxTimes(preset);
					String mintime=sen.instanceExpression(k.getMinTime());
					String maxtime=sen.instanceExpression(k.getMaxTime());
					
					if(this.subCase3(p,k,preset,con, mintime, maxtime))
						enter++;
				}
				// If a preset place of k is unmarked, k still counts toward enter. When k's bounds
				// use p's time and none of the checks proves that time irrelevant, found is set
				// and p keeps its timestamps.
				if(empty)
				{
					enter++;
					String name = p.getName()+"_time";
					if(tmax.containsVar(name)||tmin.containsVar(name))
					{
						boolean block = true;
						for(Token t: this.getTokens(p))
						{
							if(t.getSymbolicTime()!="TA")
							{
								block = false;
								break;
							}
						}
						if(block)	
							continue;
						boolean flagTA = false;
						String con = this.getPrintableConstraint();
						SymbolicEnabling sen= this.createSenWithMaxTimes(preset,true);
						String mintime=sen.instanceExpression(k.getMinTime());
						String maxtime=sen.instanceExpression(k.getMaxTime());

						String test= con+" && ("+maxtime+">= TL  || TL < "+mintime+")";
						Constraint ctest= new Constraint(test);
						flagTA=ctest.isSatisfiable()==0;
						if((!flagTA) && tmin.containsVar(name) && !tmax.containsVar(name)){

							test= con+" && ( TL < "+mintime+")";
							ctest= new Constraint(test);
							flagTA=ctest.isSatisfiable()==0;
						}

						if(!flagTA && tmin.containsMaxExp()&&tmax.containsMaxExp()){
							sen= this.createSenWithMaxTimes(preset);
							sen.modifyTNs();

							Constraint tempCon= new Constraint(sen.modifyConstraintWithTNs(con));

							boolean testPassed=true;
							Expression mintimeExp = sen.instanceExpression(tmin);

							Expression simplifiedMintime = new Expression(mintimeExp);
							simplifiedMintime.simplifyUnderCondition(tempCon);
							for(Expression me : tmin.getMaxSubexps()){
								for(Expression se : me.getSubexpsContainsVar(p.getName()+"_time")){
									Expression c= new Expression(se);
									c.substituteVariable(p.getName()+"_time","T"+maxTimeStampInPlace);

									if(simplifiedMintime.contains(c) && (mintimeExp.match(c)==1)){
										testPassed=false;
										break;
									}
								}
							}
							if(testPassed){
								Expression maxtimeExp = sen.instanceExpression(tmax);

								Expression simplifiedMaxtime = new Expression(maxtimeExp);
								simplifiedMaxtime.simplifyUnderCondition(tempCon);
								for(Expression me :  tmax.getMaxSubexps()){
									for(Expression se : me.getSubexpsContainsVar(p.getName()+"_time")){
										Expression c= new Expression(se);
										c.substituteVariable(p.getName()+"_time","T"+maxTimeStampInPlace);
										if( ((simplifiedMaxtime.contains(c)))
												&& (maxtimeExp.match(c)==1) )
										{
											testPassed=false;
											break;
										}
									}
								}
							}
							if(testPassed)
								flagTA=true;
						}

						if(!flagTA){
							sen= this.createSenWithMaxTimes(preset);
							sen.modifyTNs();
							mintime=sen.instanceExpression(k.getMinTime());
							maxtime=sen.instanceExpression(k.getMaxTime());
							con=sen.modifyConstraintWithTNs(con);

							boolean tlGTtmax=false;
							boolean tminGTtmax=false;
							if(dt2.contains(k))
								tlGTtmax=this.subCase2(p, k, con,mintime,maxtime);
							if(dt1.contains(k))
								tminGTtmax=this.subCase3(p,k,preset,con, mintime, maxtime);

							if(tlGTtmax ||tminGTtmax)
								flagTA=true;
							if(!flagTA)
							{
								found = true;
								break;
							}

						}
					}
					else{
						continue;
					}
				}
			}
			// The place's tokens become TA only when every output transition was counted and none
			// blocked it.
			if(!found && (enter==transitionInPostset.size())){
				for (Token t: this.getTokens(p))
				{
					t.putSymbolicTime("TA");
				}
			}
		}



		//calcolo condizione 5
		for(Place p : markedPlaces){

			if(this.getTokens(p).size()<1)
				continue;
			Token ta = new Token("TA");
			ArrayList<NetNode> transitions = net.getPostset(p);
			// Condition 5 tests each token alone. Other preset places get TA, and the token
			// becomes TA when, for every output transition, the max bound cannot reach TL and TL
			// cannot be below the min bound.
			for(Token tk : this.getTokens(p)){
				int enter = 0;
				for(NetNode nt : transitions){
					Transition t=(Transition)nt;
					SymbolicEnabling sen= new SymbolicEnabling();
					if(tk.getSymbolicTime().equals("TA"))
						continue;
					for(NetNode np : net.getPreset(t)){
						if(((Place)np).getName().equals(p.getName()))
							sen.putTokenAndPlace(tk, p);
						else
							sen.putTokenAndPlace(ta, (Place)np);
					}
					String con = this.getPrintableConstraint();
					String mintime=sen.instanceExpression(t.getMinTime());
					String maxtime=sen.instanceExpression(t.getMaxTime());
					con="("+con+")"+" && ("+maxtime+">= TL || TL < "+mintime+")";

					Constraint test= new Constraint(con);

					if(test.isSatisfiable()==0){
						enter++;
					}
				}
				// With an empty postset enter stays 0, so every token of the place is set to TA.
				if(enter==transitions.size())
					tk.putSymbolicTime("TA");
			}
		}
	}


	/**
	 * 
	 * @param p
	 * @param t
	 * @param con
	 * @param mintime
	 * @param maxtime
	 * @return an efficient check for the sub-case 2 of time ago.
	 *
	 */
	private boolean subCase2(Place p, Transition t,String con,String mintime,String maxtime){
		// True when the max bound cannot be at or after TL, and either TL cannot be below the min
		// bound or the min bound does not mention p.
		String test= con+"&& ("  +maxtime+">= TL )";
		Constraint ctest= new Constraint(test);
		if(ctest.isSatisfiable()==0){
			test= con+" && (" +  "TL < "+mintime+")";
			ctest= new Constraint(test);
			if(ctest.isSatisfiable()==0)
				return true;
			else{
					if(!(t.getMinTime().contains(p.getName())))
						return true;

			}
		}
		return false;
	}
	/**
	 * @param p
	 * @param t
	 * @param preset
	 * @param con
	 * @param mintime
	 * @param maxtime
	 * @return an efficient check for the sub-case 3 of time ago.
	 */
	private boolean subCase3(Place p, Transition t,ArrayList<NetNode> preset,String con,String mintime,String maxtime){
		// True first requires an empty interval, with the max bound never reaching the min bound.
		String test= con+" && ("+maxtime+">="+mintime+")";
		Constraint ctest= new Constraint(test);
		if(ctest.isSatisfiable()==0){
			test= con+" && ("+  "TL < "+mintime+")";
			ctest= new Constraint(test);
			if(ctest.isSatisfiable()==0){
				return true;
			}
			else{
				//controllare se ogni token ha lo stesso time stamp ->TA
				//altrimenti non entrare nella condizione 3
				boolean ext=true;
				// The fallback applies only when every preset place holds at most one token.
				for(NetNode np : preset){
					if(this.getTokens((Place)np).size()>1)
						{
							ext=false;
							break;
						}

				}
				if(ext)
					return subCase3ext(p,t,preset);
				return false;
			}
		}
		return false;
	}

	/**
	 * Extension of the sub-case 3, applied when every place of the preset holds at most one token.
	 * @param p
	 * @param t
	 * @param preset
	 * @return true if the tokens of the place can be set to TA
	 */
	private boolean subCase3ext(Place p , Transition t, ArrayList<NetNode> preset){
		Expression tmin = new Expression(t.getMinTime().replace(".time","_time"));

		// A min bound that depends on p's own time always returns false.
		if(!tmin.containsVar(p.getName()+"_time")){
			// principale
			if(tmin.containsVar("enab")){
				// sottocaso
				SymbolicEnabling sen= this.createSenWithMaxTimes(preset);
				int maxTimestampInPlace=0;
				for(TokWPlace twp : sen.getTuple())
				{
					if(twp.getPlace().equals(p))
						maxTimestampInPlace=Integer.parseInt(twp.getSymbolicTime().substring(1));
				}
				
				// True when another preset token is TN or is not older than p's token. TA entries
				// are ignored.
				for(TokWPlace twp : sen.getTuple())
				{
					
					if(!(twp.getPlace().equals(p)))
					{
						if(twp.getSymbolicTime().equals("TA"));
						else if(twp.getSymbolicTime().equals("TN"))
							return true;
						else {
							int i=Integer.parseInt(twp.getSymbolicTime().substring(1));
							if(i>=maxTimestampInPlace)
								return true;
						}
					}
				}
				return false;
			}
			// A min bound that mentions neither p nor enab is treated as not depending on p.
			return true;
		}
		return false;
	}


	/**
	 * Checks whether the timestamps of the marking can only be ordered increasingly.
	 * @return false if some pair of consecutive timestamps may be in reverse order
	 */
	public boolean checkMarking(){
		ArrayList<String> vars=this.getSetOfTimestamps();
		if(vars.contains("TA"))
			vars.remove("TA");
		Integer[] orderedVars = new Integer[vars.size()];
		for(int i =0;i<orderedVars.length;i++){
			orderedVars[i]= Integer.parseInt(vars.get(i).substring(1));

		}
		if(orderedVars.length>1){
			// With two or more timestamps and a TRUE constraint, nothing fixes their order.
			if(this.constraints.equals("TRUE"))
			{
				return false;
			}
			Quick.sort(orderedVars);
			String constr;
			// For T1,T3,T4 this builds (C)&&(T1>T3||T3>T4). If that is satisfiable, some adjacent
			// pair can be reversed.
			constr="("+this.constraints+")"+"&&"+"(";
			//caso generico
			for(int i =0;i<orderedVars.length-1;i++){
				constr+="T"+orderedVars[i]+">"+"T"+orderedVars[i+1];
				if(i<orderedVars.length-2)
					constr+="||";
			}
			constr+=")";
			Constraint cond= new Constraint(constr);
			if(cond.isSatisfiable()==1)
				return false;
		}
		return true;
	}
	/**
	 * @return the last generated time stamp
	 */

	public String findLastTime(){
		// computes the last generated time stamp (discarding TA)
		int index=0;
		int max=0;
		// TA is skipped. For T2,TA,T5 the result is T5, and it is T0 when no numbered timestamp
		// exists.
		for(String var : this.getSetOfTimestamps())
			if(!var.equals("TA")){
				index=Integer.parseInt(var.substring(1));
				if(index>max) max=index;
			}
		return "T"+max;
	}
	/**
	 * @return a new time stamp variable
	 */
	public String generateNewVariable(){
		// generates a new variable (time stamp) 
		// one greater than the highest existing one, starting from zero
		int nextTimeStamp=0;
		int index=0;
		// Only names of the form T followed by a digit are counted, so TA and TN are skipped. For
		// T2,T5 the result is T6, and for an empty marking it is T0.
		for(String var : this.getSetOfTimestamps())
			if(var.charAt(0)=='T'&&Character.isDigit(var.charAt(1))){
				index=Integer.parseInt(var.substring(1));
				if(nextTimeStamp<=index) 
					nextTimeStamp=index+1;
			}

		return "T"+nextTimeStamp;
	}

	/**
	 * @return the sum of the symbolic timestamps
	 */
	public int sumSymbolicTimes(){
		// computes the sum of all symbolic timestamps of the marking
		int sum=0;

		// TA tokens are skipped. For T1,T3,TA the sum is 4.
		for(Place p : this.getMarkedPlaces())
			for(Token t : this.getTokens(p))
				if(!t.getSymbolicTime().equals("TA"))
					sum+=Integer.parseInt(t.getSymbolicTime().substring(1));
		return sum;
	}
	/**
	 * Binds every variable of the constraint to the number of tokens of the place with that name.
	 * @param c
	 * @return the extended constraint
	 */
	public Constraint instancePlacesWithTokensNumber(Constraint c){
		String n="("+c+")";

		// Each variable is taken as a place name. With p1 holding 2 tokens, p1>0 becomes (p1>0) &&
		// p1==2.
		for(String p : c.getSetOfVariables())		
			n=n+" && "+p+"=="+this.getTokensNumber(new Place(p));

		return new Constraint(n,false);

	}
	/**
	 * Replaces every variable of the expression with the number of tokens of the place with that name.
	 * @param e
	 * @return the new expression
	 */

	public Expression substitutePlacesWithTokensNumber(Expression e){
		Expression n= new Expression(e);
		for(String p : e.getSetOfVariables())
			n.substituteVariable(p, this.getTokensNumber(new Place(p)));
		return new Expression(n.toString());

	}

	@Override
	public boolean equals(Object o){
		if(!o.getClass().isInstance(this))
			return false;
		SymbolicState s=(SymbolicState)o;
		// Constraints are compared as raw strings. Markings are compared as sets, so [a,a,b]
		// equals [a,b,b].
		if(this.constraints.equals(s.constraints)&&
				((this.marking.size()==0 && s.marking.size()==0 )||
						(this.marking.containsAll(s.marking)&&
								s.marking.containsAll(this.marking))))

			return true;
		return false;
	}

	@Override
	public String toString(){
		String r ="SymbolicState :\n";
		r+="Constraints: "+this.constraints+"\n";
		for(TokWPlace tp : this.marking)
			r+=tp.toString()+"\n";
		return r;

	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
	}
}
