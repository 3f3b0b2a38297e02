/*
 * Builds a time-reachability graph from a net by exploring a worklist of symbolic states. build
 * prepares the root node, then repeatedly takes a node, asks it for its enablings, derives one
 * successor per enabling, and classifies the arc tail with identifyArcTail. reduce compares each
 * successor with stored nodes in the same marking group: it can redirect to an existing node
 * (equal or included), replace one or more existing nodes (including), or leave the successor to
 * insertNewNode. The states map and the remainingStates queue are shared by these methods, and a
 * node is only compared after putNormConstraint has set its normalized constraint.
 */
package it.unimi.di.zafety.main;

import it.unimi.di.zafety.algebra.Constraint;
import it.unimi.di.zafety.analysis.EnabContainer;
import it.unimi.di.zafety.analysis.Flow;
import it.unimi.di.zafety.analysis.Graph;
import it.unimi.di.zafety.analysis.GraphNode;
import it.unimi.di.zafety.analysis.SymbolicState;
import it.unimi.di.zafety.dataLayer.TBNet;
import it.unimi.di.zafety.dataLayer.Transition;
import it.unimi.di.zafety.utils.Utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GraphBuilder {
	/**
	 * Counter behind the "S"+n node names; it advances only for the root and in insertNewNode, so
	 * a successor that reduce merges into an existing node leaves its number free for the next
	 * candidate.
	 */
	private int stateNumber = 0;
	private TBNet net;
	private String limit;
	
	private Graph trg;
	private ArrayDeque<GraphNode> remainingStates;
	private HashMap<Integer,ArrayList<GraphNode>> states; //used for avoiding n^2 reduction check. Mapped with permutative hash
	
	private HashMap<Integer,Integer> createdProf;
	
	
	/**
	 * Number of polled nodes; incremented only while FINEST logging is enabled, since the
	 * increment sits inside the profiling message.
	 */
	private int analysed = 0;
	/**
	 * included, including and equals count the three outcomes of reduce; created counts every
	 * successor derived, merged or not.
	 */
	private int included = 0;
	private int including = 0;
	private int created = 0;
	private int equals= 0;
	
	private static Logger log = Logger.getLogger("main.GraphBuilder");
	
	
	/**
	 * Instantiate a new GraphBuilder
	 * 
	 * @param n the Time Basic Net model to be analysed
	 * @param limit the time limit that stop the creation of new states
	 */
	public GraphBuilder(TBNet n , String limit){
		net = n;
		this.limit = limit;
		remainingStates = new ArrayDeque<GraphNode>();
		states = new HashMap<Integer,ArrayList<GraphNode>>();
		createdProf = new HashMap<Integer,Integer>();
	}

	/**
	 * Build the Time-Reachability Graph
	 * 
	 * @return the Time-Reachability Graph, null if initial state not ordered
	 * @throws Exception 
	 */
	public Graph build() throws Exception {
		trg = new Graph(net);

		GraphNode currentNode = trg.getRoot();
		currentNode.setName("S"+stateNumber++);
		
		log.info("Performing analysis of "+net.getName()+"...");
		
		// An unordered initial marking skips the whole exploration and makes build return null.
		if(currentNode.getState().checkMarking()){

			ArrayList<Transition> dt1 = net.getDangerousTransition();
			ArrayList<Transition> dt2 = net.getDangerousTransition2();
			
			String lt = currentNode.getState().findLastTime();
			currentNode.putNewVar(lt);
			
		
			
			// The root constraint is forced to bind TL to the last time found above, unless the
			// constraint already mentions TL.
			String temp = currentNode.getState().getPrintableConstraint();
			if(!temp.contains("TL")){
				temp = "("+ temp +") && TL=="+ lt;
			}
			currentNode.getState().putConstraints(temp );
					

			currentNode.getState().findTimeAgo(net,dt1,dt2);
			currentNode.projectConstraint();
			currentNode.normalizeNames();
			
			
			currentNode.identifyOverLimit(limit);
			
			log.finest("PROFSTART");
			if(log.isLoggable(Level.FINER))
				log.finer(currentNode.toString());
			
			// reduce parses this normalized string back into a Constraint, so it must be set
			// before the node is stored.
			currentNode.putNormConstraint(currentNode.expandedConstraint().toString());
			
			// The group key is the hash code of a digest of the normalized marking; different
			// markings may share a key, which is why reduce still compares the marks themselves.
			int idGroup = Utils.discriminantStrHash(currentNode.getNormMark()).hashCode();
			if(states.containsKey(idGroup))
				states.get(idGroup).add(currentNode);
			else{
				ArrayList<GraphNode> l = new ArrayList<GraphNode>();
				l.add(currentNode);
				states.put(idGroup, l);
			}
			
			if(!currentNode.isOverLimit())
				remainingStates.push(currentNode);
				
			long start = System.currentTimeMillis();
			
			while(!remainingStates.isEmpty()){
				
				// push inserts at the head and pollLast takes from the tail, so pushed nodes wait
				// behind all queued ones, while nodes added with addLast are expanded next.
				currentNode = remainingStates.pollLast();
				
				if(log.isLoggable(Level.FINEST)){
					StringBuilder profmessage = new StringBuilder("_PROF_:");
					profmessage.append(++analysed);
					profmessage.append(":");
					// Plus one counts the node just removed from the queue.
					profmessage.append(remainingStates.size()+1);
					profmessage.append(":");
					profmessage.append(currentNode.getName());
					profmessage.append(":");
					profmessage.append(stateNumber);
					profmessage.append(":");
					profmessage.append(included);
					profmessage.append(":");
					profmessage.append(including);
					profmessage.append(":");
					profmessage.append(equals);
					profmessage.append(":");
					profmessage.append(created);
					
					log.finest(profmessage.toString());
										
				}else{
					if(log.isLoggable(Level.FINER)){
						log.finer("Node still to expand: "+ (remainingStates.size() + 1)  + " - " +(System.currentTimeMillis()-start)/ 1000 );
						log.finer("expand: " + currentNode.getName());				
					}
				}
					
				ArrayList<EnabContainer> activeEnablings = currentNode.getState().getEnablings(net);
			
				// A node with no enablings is a deadlock and is tagged as invalid behaviour.
				if(activeEnablings.isEmpty()){
					currentNode.setDeadlock(true);
					currentNode.addCategory(TBNet.INVALID_BEHAVIOR);
				}else{
					// All successors of this node share one newly generated variable.
					String newvar = currentNode.getState().generateNewVariable();
					char begin = 'A';
					// Stays true only if every successor's arc tail is 'E'; only then is the node
					// checked for deadlock against its enablings after the loop.
					boolean onlyEarcs = true;
					
					for(EnabContainer ec: activeEnablings){
						
						log.info("Creating S" + stateNumber);

						created++;

						currentNode.addCategory(ec.getEnabling().getTransition().getZone());
	
						SymbolicState newState = currentNode.getState().nextState(ec, net, dt1, dt2);
						
						GraphNode newNode = new GraphNode("S" + stateNumber, newState, newvar);

						begin = identifyArcTail(currentNode, newNode);
						if(begin=='A')
							onlyEarcs=false;
						
						newNode.projectConstraint();
						newNode.normalizeNames();
						
						// The arc tail decides how equal variables are identified in the
						// successor.
						newNode.identifyEqualsVar(begin=='E');
						
						
						if(log.isLoggable(Level.FINER))
							log.info(newNode.toString());
						
						newNode.putNormConstraint(newNode.expandedConstraint().toString());
						
						// Status 1 or 2 means the successor was linked to an existing node and is
						// dropped; 0 inserts it normally; -1 means it replaced stored nodes and is
						// inserted with priority.
						int reduceStatus = reduce(newNode, currentNode, begin, ec);
						if(reduceStatus<=0)
							insertNewNode(newNode, currentNode,begin,ec, reduceStatus==-1);
						
					}
					
					if(!currentNode.isDeadlock() && onlyEarcs){
						currentNode.identifyDeadlock(activeEnablings);
						if(currentNode.isDeadlock())
							currentNode.addCategory(TBNet.INVALID_BEHAVIOR);
					}
					
				}
			}
			log.info("...DONE!");
			log.info("created: " + created);
			log.info("reduced: " + (included+including+equals));
		

			//******** PROF ********
			int j = 0;
			System.out.println("\n**PROF**");
			for(Integer k:createdProf.keySet()){
				int finali=0;
				if(states.containsKey(k))
					finali = states.get(k).size();
				System.out.println(j++ + ":" + k + ":" + createdProf.get(k) + ":" + finali);
			}
			System.out.println("**END PROF**");
			//******* END PROF *****
			
			
			return trg;
		}
		else{
			System.out.println("ERROR: Not ordered initial Marking.");
			return null;
		}
	}
	
	
	/**
	 * Looks for a stored node in the new node's group that is equivalent to it or related by
	 * constraint inclusion, and returns 1 (equal), 2 (included), -1 (including) or 0. A syntactic
	 * implies check is tried first, with impliesFull as the fallback.
	 */
	private int reduce(GraphNode newNode, GraphNode currentNode, char begin, EnabContainer ec){
		Constraint cstnew = new Constraint(newNode.getNormConstraint());
		int sommaNew = newNode.getState().sumSymbolicTimes();
		String newMark = newNode.getNormMark();
		String newSoftMark = Utils.discriminantStrHash(newMark);	



		int idGroup = Utils.discriminantStrHash(newMark).hashCode();
		
		/* check for associated condition and restriction on ec */
		extractMinMaxFromEdge(ec);
		
		int reduceState = 0;
		
		if(states.containsKey(idGroup)){
			// Iterates over a copy because the including case removes entries from the group list.
			for(GraphNode on : new ArrayList<GraphNode>(states.get(idGroup))){
				
				int sommaOld = on.getState().sumSymbolicTimes();

				Constraint cstold = new Constraint(on.getNormConstraint());
				
				String oldMark = on.getNormMark();
				String oldSoftMark = Utils.discriminantStrHash(oldMark);

					
				// Only nodes with the same marking, or with different markings and a different sum
				// of symbolic times, are compared.
				if((oldSoftMark.equals(newSoftMark) && oldMark.equals(newMark)) || (!oldMark.equals(newMark) && sommaNew!=sommaOld)){
				
					boolean oldImpliesNew, newImpliesOld;
					
					oldImpliesNew = cstold.implies(cstnew);
					if (!oldImpliesNew)
						oldImpliesNew = cstold.impliesFull(cstnew);
						
													
					newImpliesOld = cstnew.implies(cstold);
					if (!newImpliesOld)
						newImpliesOld = cstnew.impliesFull(cstold);

											
					
					// Mutual implication only counts as equal when the markings match; otherwise
					// the loop moves on.
					if(oldImpliesNew && newImpliesOld){ /* Equals */
						
						if(newMark.equals(oldMark)){
							// flows already moved to newNode from a node it included go to on instead
							for(Flow f:trg.getFlowsTo(newNode))
								f.setTarget(on);
							equals++;
							reduceState=1;
							Flow f = new Flow(currentNode, on, ec, begin, 'A');
							trg.addFlow(f);
							return reduceState;
						}
					}
					else
						if(newImpliesOld){ /* Included then the two states must have the same reducibilityTag */
							if(oldMark.equals(newMark) || on.reducibleTo(newNode)){
								for(Flow f:trg.getFlowsTo(newNode))
									f.setTarget(on);
								included++;
								reduceState=2;
								Flow f = new Flow(currentNode, on, ec, begin, 'E');
								trg.addFlow(f);
								
								return reduceState;
							}
						}
						else{
							
							// The loop keeps going after this case, so one new node can replace
							// several stored nodes, or still end up equal to or included in a
							// later one.
							if(oldImpliesNew && (oldMark.equals(newMark) || newNode.reducibleTo(on))){
								including++;
								reduceState=-1;
								
								for(Flow f:trg.getFlowsTo(on)){
									f.setTarget(newNode);
									// Redirected flows keep their begin type but get end type 'E'.
									f.setType(f.getBeginType(), 'E');
								}
								
								// The replaced node's deadlock flag is carried over before the
								// node is removed from the graph, the queue and its group.
								newNode.setDeadlock(on.isDeadlock());
								
								trg.removeNode(on);
								
								remainingStates.remove(on);
								states.get(idGroup).remove(on);
							}
						}
				}
			}
		}
		
		return reduceState;
	}


	
	/**
	 * Projects the enabling condition with respect to TL and TLO and stores its minimum and
	 * maximum on the enabling. If projection throws, the trace is printed and the unprojected
	 * condition is used.
	 */
	private void extractMinMaxFromEdge(EnabContainer ec) {
		

		Constraint newcst = ec.getCondition();
		try {
			ArrayList<String> reducedVars = new ArrayList<String>();
			reducedVars.add("TL");
			reducedVars.add("TLO");
			newcst = newcst.project(reducedVars, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ec.setMin(newcst.extractMin());
		ec.setMax(newcst.extractMax());
		
	}


	/**
	 * Adds the node to the graph with an arc from currentNode, consumes its state number, and
	 * queues it unless its constraint is FALSE or it is over the limit. Priority nodes go to the
	 * tail, which pollLast takes next, and the rest go to the head. The node joins its group even
	 * when it is not queued, so later candidates can still reduce to it.
	 */
	private void insertNewNode(GraphNode newNode, GraphNode currentNode, char begin, EnabContainer ec, boolean priority){
		int idGroup = Utils.discriminantStrHash(newNode.getNormMark()).hashCode();
		

		
		newNode.identifyOverLimit(limit);
		
		trg.addNode(newNode, currentNode, ec, begin, 'A');

		stateNumber++;
		
		if(        !newNode.getState().getPrintableConstraint().equals("FALSE")
				&& !newNode.isOverLimit()
			)
			if(priority)
				remainingStates.addLast(newNode);
			else
				remainingStates.push(newNode);
		
		if(states.containsKey(idGroup)){
			states.get(idGroup).add(newNode);
		}
		else{
			ArrayList<GraphNode> l = new ArrayList<GraphNode>();
			l.add(newNode);
			states.put(idGroup, l);
		}
	}
	
	/**
	 * Projects the new state's constraint onto the current state's timestamps other than TL and
	 * returns 'A' when the current constraint implies the projection, else 'E'. A TRUE constraint
	 * is replaced by an empty Constraint before the implication test.
	 */
	private char identifyArcTail(GraphNode currentNode, GraphNode newNode){
		
		Constraint cc = currentNode.getState().getConstraints();
		Constraint nc = newNode.getState().getConstraints();
		
		ArrayList<String> vars = currentNode.getState().getSetOfTimestamps();
		vars.remove("TL");
		
		Constraint reduced = null;
		try {
			reduced = nc.project(vars, Zafety.RelativeTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(cc.toString().equals("TRUE"))
			cc = new Constraint();
		if(reduced.toString().equals("TRUE"))
			reduced = new Constraint();
		
		boolean currentImpliesNew;
		
		currentImpliesNew = cc.implies(reduced);
		if(!currentImpliesNew)
			currentImpliesNew = cc.impliesFull(reduced);
		
		
		if(currentImpliesNew)
			return 'A';
		else
			return 'E';
	}
		
}
