/*
 * Parses a textual property formula against a TBNet and checks it on a symbolic state graph. The
 * constructor picks a PROPTYPE from the formula's shape (A(...), E(...), min/max, "->", "?>",
 * onepoint, overlap, guided, zonecheck) and fills only the fields that kind uses. evaluate then
 * dispatches on that type, prints the verdict and returns it. State-based kinds test each graph
 * node's state or its categories. The reach kinds walk paths depth-first from every node matching
 * the source side, and their timed variants replay a path symbolically when summed delay bounds
 * alone cannot decide. The zone and transition checks read only the net structure and ignore the
 * graph.
 */
package it.unimi.di.zafety.properties;

import it.unimi.di.zafety.algebra.Constraint;
import it.unimi.di.zafety.algebra.Expression;
import it.unimi.di.zafety.analysis.EnabContainer;
import it.unimi.di.zafety.analysis.Flow;
import it.unimi.di.zafety.analysis.Graph;
import it.unimi.di.zafety.analysis.GraphNode;
import it.unimi.di.zafety.analysis.SymbolicState;
import it.unimi.di.zafety.dataLayer.NetElement;
import it.unimi.di.zafety.dataLayer.NetNode;
import it.unimi.di.zafety.dataLayer.Place;
import it.unimi.di.zafety.dataLayer.TBNet;
import it.unimi.di.zafety.dataLayer.Transition;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Property {

	/**
	 * Stays NONE when no formula shape matches or parsing fails; evaluate then prints an error and
	 * returns false.
	 */
	PROPTYPE type = PROPTYPE.NONE;
	
	/**
	 * Source side: the tested condition for A and E, and the start states for the reach kinds when
	 * zones are not used.
	 */
	Constraint 	property = null;
	/**
	 * Target side of the reach kinds; a node satisfying it ends a path successfully.
	 */
	Constraint	targetProperty = null;
	/**
	 * Zones are short codes from net.convertZone, where -1 marks a name it did not resolve; zone
	 * is the source and targetZone the destination.
	 */
	short 		zone = -1;
	short 		targetZone = -1;
	/**
	 * Restricts which states min and max consider; null means every node is considered.
	 */
	Constraint 	condition = null;
	Expression 	minmax = null;
	/**
	 * Time bound for the timed reach kinds, compared with the summed min and max delays of the
	 * flows on a path.
	 */
	double 		limit = 0;
	/**
	 * When set, the source and target are zones matched against node categories instead of
	 * constraints.
	 */
	boolean		useCategories = false;
	/**
	 * Transition name for the onepoint, overlap and guided checks, matched against
	 * Transition.getName.
	 */
	String		transition;
	/**
	 * Inverts the result of A, E and the four reach kinds only.
	 */
	boolean     negation = false;
	
	private TBNet 		net = null;
	/**
	 * Passed unchanged to nextState whenever a path is replayed symbolically.
	 */
	ArrayList<Transition> dt1 = null;
	ArrayList<Transition> dt2 = null;
	
	public Property(String formula, TBNet model) {
		this.net = model;
		this.dt1 = net.getDangerousTransition();
		this.dt2 = net.getDangerousTransition2();
		// A leading "!" sets negation. For the arrow forms, two leading characters and the last
		// one are dropped, so "!(a -> b)" becomes "a -> b"; for the others only the "!" goes.
		if (formula.startsWith("!")) {
			this.negation=true;
			if(formula.contains("?>")||formula.contains("->"))
				formula=formula.substring(2,formula.length()-1);
			else
				formula=formula.substring(1);
		}
		// Branches are tried in order and the first match wins, so A( and E( are checked before
		// any operator. An unparsable constraint returns early and type stays NONE.
		if (formula.startsWith("A(") && formula.endsWith(")")) {
			this.property = new Constraint(formula.substring(2,formula.length()-1),false);
			if (this.property == null || this.property.isNull()) return;
			this.type = PROPTYPE.A;
		} else
		if (formula.startsWith("E(") && formula.endsWith(")")) {
			this.property = new Constraint(formula.substring(2,formula.length()-1));
			if (this.property == null || this.property.isNull()) return;
			this.type = PROPTYPE.E;
		} else
		if (formula.startsWith("min(") || formula.startsWith("max(")) {
			if (formula.startsWith("min("))
				this.type = PROPTYPE.MIN;
			else
				this.type = PROPTYPE.MAX;
			// "#" splits the text into the expression and a condition. For example, "max(x)#p>0"
			// gives minmax from "max(x)" and condition "p>0". Two or more "#" leave NONE. Without
			// "#", the whole formula becomes the expression and condition stays null.
			if (formula.contains("#")) {
				String [] exps = formula.split("#");
				if (exps.length == 2) {
					this.minmax = new Expression(exps[0]);
					this.condition = new Constraint(exps[1]);
					if (this.minmax.containsErrors() || this.condition == null || this.condition.isNull())
						this.type = PROPTYPE.NONE;
				} else
					this.type = PROPTYPE.NONE;
			} else {
				this.minmax = new Expression(formula);
				if (this.minmax.containsErrors())
					this.type = PROPTYPE.NONE;
			}
		} else
		if (formula.contains("->")) {
			// A comma after the arrow adds a time limit. With "#", each side is a zone name whose
			// first character is dropped before convertZone. For example, "#A -> #B, 5" gives zone
			// "A", targetZone "B" and limit 5.0. A non-numeric limit makes Double.parseDouble
			// throw out of the constructor.
			if (formula.contains(",")) {
				this.type = PROPTYPE.REACH_TIMED;
				if (formula.contains("#")) {
					this.useCategories = true;
					String [] exps = formula.split("->");
					this.zone = net.convertZone(exps[0].trim().substring(1));
					exps = exps[1].split(",");
					this.targetZone = net.convertZone(exps[0].trim().substring(1));
					this.limit = Double.parseDouble(exps[1].trim());
					if (this.zone == -1 || this.targetZone == -1)
						this.type = PROPTYPE.NONE;
				} else {
					// In the constraint form, no validity check follows, so type stays REACH_TIMED
					// whatever Constraint produced.
					String [] exps = formula.split("->");
					this.property = new Constraint(exps[0].trim(),false);
					exps = exps[1].split(",");
					this.targetProperty = new Constraint(exps[0].trim(),false);
					this.limit = Double.parseDouble(exps[1].trim());
				}
			} else {
				this.type = PROPTYPE.REACH;
				if (formula.contains("#")) {
					this.useCategories = true;
					String [] exps = formula.split("->");
					this.zone = net.convertZone(exps[0].trim().substring(1));
					this.targetZone = net.convertZone(exps[1].trim().substring(1));
					if (this.zone == -1 || this.targetZone == -1)
						this.type = PROPTYPE.NONE;
				} else {
					String [] exps = formula.split("->");
					this.property = new Constraint(exps[0].trim(),false);
					this.targetProperty = new Constraint(exps[1].trim(),false);
				}
			}
		} else
		if (formula.contains("?>")) {
			if (formula.contains(",")) {
				this.type = PROPTYPE.CAN_REACH_TIMED;
				if (formula.contains("#")) {
					this.useCategories = true;
					// split takes a regular expression, and "?" is a quantifier there, so it must
					// be escaped.
					String [] exps = formula.split("\\?>");
					this.zone = net.convertZone(exps[0].trim().substring(1));
					exps = exps[1].split(",");
					this.targetZone = net.convertZone(exps[0].trim().substring(1));
					this.limit = Double.parseDouble(exps[1].trim());
					if (this.zone == -1 || this.targetZone == -1)
						this.type = PROPTYPE.NONE;
				} else {
					String [] exps = formula.split("\\?>");
					this.property = new Constraint(exps[0].trim(),false);
					exps = exps[1].split(",");
					this.targetProperty = new Constraint(exps[0].trim(),false);
					this.limit = Double.parseDouble(exps[1].trim());
				}
			} else {
				this.type = PROPTYPE.CAN_REACH;
				if (formula.contains("#")) {
					this.useCategories = true;
					String [] exps = formula.split("\\?>");
					this.zone = net.convertZone(exps[0].trim().substring(1));
					this.targetZone = net.convertZone(exps[1].trim().substring(1));
					if (this.zone == -1 || this.targetZone == -1)
						this.type = PROPTYPE.NONE;
				} else {
					String [] exps = formula.split("\\?>");
					this.property = new Constraint(exps[0].trim(),false);
					this.targetProperty = new Constraint(exps[1].trim(),false);
				}
			}
		} else
		if (formula.toLowerCase().contains("onepoint(")) {
			this.type = PROPTYPE.ONEPOINT_CHECK;
			String [] args = formula.substring(formula.indexOf("(")+1,formula.indexOf(")")).split(",");
			this.zone = net.convertZone(args[0].trim().substring(1));
			this.targetZone = net.convertZone(args[2].trim().substring(1));
			this.transition = args[1].trim();
			if (this.zone == -1 || this.targetZone == -1)
				this.type = PROPTYPE.NONE;
		} else
		if (formula.toLowerCase().contains("overlap(")) {
			this.type = PROPTYPE.OVERLAP_CHECK;
			String [] args = formula.substring(formula.indexOf("(")+1,formula.indexOf(")")).split(",");
			this.zone = net.convertZone(args[0].trim().substring(1));
			this.targetZone = net.convertZone(args[2].trim().substring(1));
			this.transition = args[1].trim();
			if (this.zone == -1 || this.targetZone == -1)
				this.type = PROPTYPE.NONE;
		} else
		if (formula.toLowerCase().contains("guided(")) {
			this.type = PROPTYPE.GUIDED_CHECK;
			String [] args = formula.substring(formula.indexOf("(")+1,formula.indexOf(")")).split(",");
			this.zone = net.convertZone(args[0].trim().substring(1));
			this.targetZone = net.convertZone(args[2].trim().substring(1));
			this.transition = args[1].trim();
			if (this.zone == -1 || this.targetZone == -1)
				this.type = PROPTYPE.NONE;
		} else
		if (formula.toLowerCase().contains("zonecheck(")) {
			this.type = PROPTYPE.ZONE_CHECK;
			String arg = formula.substring(formula.indexOf("(")+1,formula.indexOf(")")).trim();
			this.zone = net.convertZone(arg.substring(1));
			if (this.zone == -1)
				this.type = PROPTYPE.NONE;
		}
		
	}
		
	/**
	 * Every kind prints its verdict to standard output. MIN and MAX print a value and leave result
	 * at its initial true. NONE prints an error and returns false.
	 */
	public boolean evaluate(Graph graph) {
		GraphNode n;
		boolean result=true;
		switch (this.type) {
			// A fails at the first node whose state cannot satisfy the property. That node is
			// printed as a counterexample, or as a witness when negated.
			case A:				
				n = forEach(graph);
				if (n == null) {
					if(negation){
						System.out.println("FALSE");
						result=false;
					}
					else{
						System.out.println("TRUE");
						result=true;
					}
				}
				else
					if(negation){
						System.out.println("TRUE\n" + n.toString());
						result=true;
					}
					else{
						System.out.println("FALSE\n" + n.toString());
						result=false;
					}
				break;
			// E succeeds at the first node whose state can satisfy the property, and that node is
			// printed.
			case E:
				n = exists(graph);
				if (n == null){
					if(negation){
						System.out.println("TRUE");
						result=true;
					}
					else{
						System.out.println("FALSE");
						result=false;
					}
				}
				else
					if(negation){
						System.out.println("FALSE\n" + n.toString());
						result=false;
					}
					else{
						System.out.println("TRUE\n" + n.toString());
						result=true;
					}
				break;
			case MIN:
				System.out.println("VALUE: " + this.min(graph));
				break;
			case MAX:
				System.out.println("VALUE: " + this.max(graph));
				break;
			case REACH:
				result=this.reach(graph,false);
				if(this.negation)
					result=!result;
				System.out.println(result);
				break;
			case REACH_TIMED:
				result=this.reach(graph,true);
				if(this.negation)
					result=!result;
				System.out.println(result);
				break;
			case CAN_REACH:
				result=this.canReach(graph,false);
				if(this.negation)
					result=!result;
				System.out.println(result);
				break;
			case CAN_REACH_TIMED:
				result=this.canReach(graph,true);
				if(this.negation)
					result=!result;
				System.out.println(result);
				break;
			case ONEPOINT_CHECK:
				result=this.crossZoneTransitionCheck();
				System.out.println(result);
				break;
			case OVERLAP_CHECK:
				result=this.crossZoneTransitionCheck();
				System.out.println(result);
				break;
			case GUIDED_CHECK:
				// Besides the cross-zone test, the target zone's code is turned back into its
				// name, and the name must start with "RESTRICTED".
				result=this.crossZoneTransitionCheck()&&this.net.convertZone(this.targetZone).startsWith("RESTRICTED");
				System.out.println(result);
				break;
			case ZONE_CHECK:
				result=this.zoneCheck();
				System.out.println(result);
				break;
			case NONE:
				System.out.println("ERROR: The property can't be evaluated.");
				result=false;
				break;
		}
		return(result);
	}
	
	/**
	 * Tests whether the zone is connected. It takes every place in the zone plus every transition
	 * in their presets and postsets, and links these nodes through both presets and postsets, so
	 * the links are undirected. Neighbours outside this set are dropped, so paths cannot pass
	 * through other zones. Every tested pair must be joined by a path, and the first unjoined pair
	 * stops the check. On success, the places and transitions found are printed.
	 */
	private boolean zoneCheck() {
		Set<Place> places = new HashSet<Place>();
		Set<Transition> transitions = new HashSet<Transition>();
		for (Place p : net.getPlaces()) {
			if (p.getZone() == this.zone) {
				places.add(p);
				// The preset and postset of a place are cast to Transition.
				for (NetElement t : net.getPreset(p))
					transitions.add((Transition) t);
				for (NetElement t : net.getPostset(p))
					transitions.add((Transition) t);
			}	
		}
		Set<NetNode> elementsSet = new HashSet<NetNode>();
		elementsSet.addAll(places);
		elementsSet.addAll(transitions);
		
		HashMap<NetNode,HashSet<NetNode>> map = new HashMap<NetNode,HashSet<NetNode>>();
		for (NetNode e : elementsSet) {
			if (! map.containsKey(e)) {
				HashSet<NetNode> set = new HashSet<NetNode>();
				for (NetNode targetEl : net.getPostset(e))
					if (elementsSet.contains(targetEl))
						set.add(targetEl);
				for (NetNode targetEl : net.getPreset(e))
					if (elementsSet.contains(targetEl))
						set.add(targetEl);
				map.put(e,set);
			} else {
				HashSet<NetNode> set = map.get(e);
				for (NetNode targetEl : net.getPostset(e))
					if (elementsSet.contains(targetEl))
						set.add(targetEl);
				for (NetNode targetEl : net.getPreset(e))
					if (elementsSet.contains(targetEl))
						set.add(targetEl);
			}
		}
		boolean result = true;
		// The skip test looks up a in visitedSources and b in visitedTargets separately, or the
		// reverse, rather than the exact pair.
		List<NetNode> visitedSources = new ArrayList<NetNode>();
		List<NetNode> visitedTargets = new ArrayList<NetNode>();
		for (NetNode a : elementsSet) {
			for (NetNode b : elementsSet) {
				if (!a.equals(b))
					if (!(visitedSources.contains(a) && visitedTargets.contains(b)) && !(visitedSources.contains(b) && visitedTargets.contains(a))) {
						visitedSources.add(a);
						visitedTargets.add(b);
						if (! feasiblePath(map,a,b)) {
							result = false;
							break;
						}
							
					}
			}
			if (!result)
				break;
		}
		if (result) {
			System.out.println("PLACES:");
			for (NetNode node : map.keySet()) {
				if (node.getClass().equals(Place.class))
					System.out.print(node.getName() + ", ");
			}
			System.out.println("\nTRANSITIONS (including cross-zone):");
			for (NetNode node : map.keySet()) {
				if (node.getClass().equals(Transition.class))
					System.out.print(node.getName() + ", ");
			}
			System.out.println("\n");
		}
		return result;
	}
	
	/**
	 * Breadth-first search: nodes enter at the front and leave from the back, so the deque acts as
	 * a FIFO queue. A node can be queued more than once, and the visited check on removal skips
	 * repeats. Every neighbour lies in elementsSet, and all of those are keys of map, so map.get
	 * always finds an entry.
	 */
	private boolean feasiblePath(HashMap<NetNode,HashSet<NetNode>> map, NetNode a, NetNode b) {
		List<NetNode> visited = new ArrayList<NetNode>();
		Deque<NetNode> toVisit = new ArrayDeque<NetNode>();
		toVisit.addFirst(a);
		while (! toVisit.isEmpty()) {
			NetNode current = toVisit.removeLast();
			if (visited.contains(current))
				continue;
			if (current.equals(b))
				return true;
			for (NetNode n : map.get(current))
				if (! visited.contains(n))
					toVisit.addFirst(n);
			visited.add(current);
		}
		return false;
	}
	
	/**
	 * True when the named transition takes input only from zone, meaning every preset node is in
	 * it, and outputs into targetZone through at least one postset node. Equal zones give false at
	 * once. An unknown name prints a message and gives false. Only the first transition with that
	 * name is examined.
	 */
	private boolean crossZoneTransitionCheck() {
		if (this.zone == this.targetZone)
			return false;
		boolean result=true;
		Transition tr = null;
		for (Transition t : net.getTransitions())
			if(t.getName().equals(this.transition)){
				tr=t;
				for(NetNode n : net.getPreset(tr))
					if(n.getZone()!=this.zone){
						result=false;
						break;
					}
				break;
			}
		if(result){
			result=false;
			if(tr!=null) {
				for(NetNode n : net.getPostset(tr))
					if(n.getZone()==this.targetZone){
						result=true;
						break;
					}
			}
			else
				System.out.println("Transition "+this.transition+" does not exist.");
		}
		return result;
	}
	
	/**
	 * Nodes are scanned in getNodes order. Before the satisfiability test, the property is
	 * instantiated with that node's state.
	 */
	private GraphNode forEach(Graph graph) {
		ArrayList<GraphNode> nodes = graph.getNodes();
		for(GraphNode n : nodes) {
			Constraint p = this.instancePlacesWithTokensNumber(this.property,n.getState());
			// 0: the constraint cannot be satisfied in this state
			if (p.isSatisfiable() == 0)
				return n;
		}
		return null;
	}
	
	/**
	 * Every start node must reach the target, and the first failing start ends the check. With no
	 * start node the result is true. Each start gets fresh lists.
	 */
	private boolean reach(Graph graph, boolean timeLimit) {
		List<GraphNode> list = this.allSatisfyingStates(graph);
		for (GraphNode s : list) {
			boolean returnValue;
			if (timeLimit)
				returnValue = reach(graph,s,0,0,new ArrayList<Flow>());
			else
				returnValue = reach(graph,s,new ArrayList<GraphNode>(),new ArrayList<Flow>());
			if (! returnValue)
				return false;
		}
		return true;
	}
	
	/**
	 * Succeeds as soon as one start node reaches the target. With no start node the result is
	 * false.
	 */
	private boolean canReach(Graph graph, boolean timeLimit) {
		List<GraphNode> list = this.allSatisfyingStates(graph);
		for (GraphNode s : list) {
			boolean returnValue; 
			if (timeLimit)
				returnValue = canReach(graph,s,0,0,new ArrayList<Flow>());
			else
				returnValue = canReach(graph,s,new ArrayList<GraphNode>(),new ArrayList<Flow>());
			if (returnValue)
				return true;
		}
		return false;
	}
	
	/**
	 * Replays the path symbolically from a clone of its first source, with TS==TL pinning the
	 * start. A transition that is not enabled in the replayed state makes the path fail. Success
	 * needs "TL <= TS + limit" to be satisfiable with the final constraint, whereas executePath
	 * needs it to be implied.
	 */
	private boolean canExecutePath(Graph graph, ArrayList<Flow> edges) {
		GraphNode current = edges.get(0).getSource().clone();
		current.getState().putConstraints(new Constraint("("+current.getState().getConstraints()+") && TS==TL"));
		for (int i = 0; i < edges.size(); i++) {
			Flow edge = edges.get(i);
			String t = edge.getTransition();
			// Enablings are recomputed from the replayed state rather than taken from the graph
			// edge. If several enablings share the name, the last one wins.
			ArrayList<EnabContainer> enablings = current.getState().getEnablings(this.net);
			String newvar = current.getState().generateNewVariable();
			EnabContainer enab = null;
			for (EnabContainer ec : enablings)
				if (ec.getEnabling().getTransition().getName().equals(t))
					enab = ec;
			if (enab == null)
				return false;
			SymbolicState newState = current.getState().nextState(enab,this.net,dt1,dt2);
			
			// Each new node is projected, renamed and given its normalized constraint, in that
			// order, before becoming the state for the next step. The final test reads that
			// normalized constraint.
			GraphNode newNode=new GraphNode("SN", newState, newvar);
			newNode.projectConstraint();
			newNode.normalizeNames();
			newNode.putNormConstraint(newNode.expandedConstraint().toString());
			current=newNode;
		}

		// With limit 5 the text ends in "TL <= TS + 5.0", because a double is concatenated.
		Constraint c1 = new Constraint("("+current.getNormConstraint()+") && TL <= TS + "+this.limit);
		
		if (c1.isSatisfiable() == 1)
			return true;
		else
			return false;
	}
	
	/**
	 * Same replay as canExecutePath, but success needs c1.impliesFull(c2) with c2 being "TL <= TS
	 * + limit".
	 */
	private boolean executePath(Graph graph, ArrayList<Flow> edges) {
		GraphNode current = edges.get(0).getSource().clone();
		current.getState().putConstraints(new Constraint("("+current.getState().getConstraints()+") && TS==TL"));
		for (int i = 0; i < edges.size(); i++) {
			Flow edge = edges.get(i);
			String t = edge.getTransition();
			ArrayList<EnabContainer> enablings = current.getState().getEnablings(this.net);
			String newvar = current.getState().generateNewVariable();
			EnabContainer enab = null;
			for (EnabContainer ec : enablings)
				if (ec.getEnabling().getTransition().getName().equals(t))
					enab = ec;
			if (enab == null)
				return false;
			SymbolicState newState = current.getState().nextState(enab,this.net,dt1,dt2);
			
			GraphNode newNode=new GraphNode("SN", newState, newvar);
			newNode.projectConstraint();
			newNode.normalizeNames();
			newNode.putNormConstraint(newNode.expandedConstraint().toString());
			current=newNode;
		}

		Constraint c1 = new Constraint(current.getNormConstraint());
		Constraint c2 = new Constraint("TL <= TS + "+this.limit);
		if (c1.impliesFull(c2))
			return true;
		else
			return false;
	}
	
	/**
	 * Depth-first must-reach under a time limit. minTime and maxTime hold the summed lower and
	 * upper delays of the flows on the current path. A target whose maxTime is within the limit
	 * succeeds directly; otherwise the path is replayed with executePath. For example, with limit
	 * 10, flows [2,4] and [3,8] give min 5 and max 12, so the target needs the replay.
	 */
	private boolean reach(Graph graph, GraphNode node, double minTime, double maxTime, ArrayList<Flow> edges) {
		boolean baseCase = false;
		
		if(!useCategories){
			Constraint p = this.instancePlacesWithTokensNumber(this.targetProperty,node.getState());
			if (p.isSatisfiable() == 1)
				baseCase = true;
		}
		else
			if (node.getCategories().contains(this.targetZone))
				baseCase = true;
			
		if (baseCase) {
			if (maxTime <= this.limit)
				return true;
			else
				if (! executePath(graph,edges)) {
					printPath(edges);
					return false;
				}
				else
					return true;
		}
		
		// As without a limit, a deadlock or a return to a state of the path (which could go round
		// with no delay) fails.
		boolean loop = false;
		for (Flow e : edges)
			loop = loop || e.getSource() == node;
		if (node.getCategories().contains(TBNet.INVALID_BEHAVIOR) || loop) {
			printPath(edges);
			System.out.println((loop ? "Loop" : node.isDeadlock() ? "Invalid behavior (deadlock)" : "Invalid behavior") + " identified.");
			return false;
		}
		
		for (Flow e : graph.getFlowsFrom(node)) {
			edges.add(e);
			minTime += e.getMin();
			maxTime += e.getMax();
			// Once the summed minimum exceeds the limit, no continuation can make it, so the path
			// is printed and fails.
			if (minTime > this.limit) {
				printPath(edges);
				return false;
			}
			else {
				// A failing child ends the whole search without popping its edges; the caller's
				// list is discarded anyway.
				if (! reach(graph,e.getTarget(),minTime,maxTime,edges)) 
					return false;
				// Undoes the edge and its delays so the next sibling starts from this node's
				// totals.
				edges.remove(edges.size()-1);
				minTime -= e.getMin();
				maxTime -= e.getMax();
			}
		}
		
		// A non-target node with no outgoing flows returns true here, unless it is categorized as
		// invalid behavior.
		return true;
	}
	
	/**
	 * Must-reach without time: every path must hit the target before it reaches an
	 * invalid-behavior node or revisits a node. visited holds only the current path, because node
	 * is removed again on return.
	 */
	private boolean reach(Graph graph, GraphNode node, ArrayList<GraphNode> visited, ArrayList<Flow> edges) {
		boolean baseCase = false;
		if(!useCategories){
			Constraint p = this.instancePlacesWithTokensNumber(this.targetProperty,node.getState());
			if (p.isSatisfiable() == 1)
				baseCase = true;
		}
		else
			if (node.getCategories().contains(this.targetZone))
				baseCase = true;
		
		if (baseCase)
			return true;

		if (node.getCategories().contains(TBNet.INVALID_BEHAVIOR) || visited.contains(node)) {
			String reason="";
			if (node.getCategories().contains(TBNet.INVALID_BEHAVIOR)) {
				reason = "Invalid behavior";
				if (node.isDeadlock())
					reason = reason + " (deadlock)";
			}
			else
				if (visited.contains(node))
					reason="Loop";
			printPath(edges);
			System.out.println(reason + " identified.");
			return false;
		}
		boolean ret=true;
		visited.add(node);
		for (Flow e : graph.getFlowsFrom(node)) {
			edges.add(e);
			// The && short-circuits, so after the first failure the remaining flows are pushed and
			// popped but not explored.
			ret=ret&&reach(graph,e.getTarget(),visited,edges);
			edges.remove(edges.size()-1);
		}
		visited.remove(node);
		return(ret);
	}
	
	/**
	 * Existential search: the first path to a target is printed and returned. visited is never
	 * cleared on return, so a node explored once is not tried again from another branch during the
	 * same start.
	 */
	private boolean canReach(Graph graph, GraphNode node, ArrayList<GraphNode> visited, ArrayList<Flow> edges) {
		boolean baseCase = false;
		if(useCategories){
			if (node.getCategories().contains(this.targetZone))
				baseCase = true;
		}
		else{
			Constraint p = this.instancePlacesWithTokensNumber(this.targetProperty,node.getState());
			if (p.isSatisfiable() == 1)
				baseCase = true;
		}
		if (baseCase) {
			printPath(edges);
			return true;
		}
		if (node.getCategories().contains(TBNet.INVALID_BEHAVIOR) || visited.contains(node)) {
			return false;
		}
		visited.add(node);
		for (Flow e : graph.getFlowsFrom(node)) {
			edges.add(e);
			if (canReach(graph,e.getTarget(),visited,edges)) return true;
			edges.remove(edges.size()-1);
		}
		return false;
	}
	
	/**
	 * Timed existential search. A flow whose added minimum passes the limit is skipped rather than
	 * failing the search. A target reached with maxTime over the limit counts only when
	 * canExecutePath finds the limit satisfiable.
	 */
	private boolean canReach(Graph graph, GraphNode node, double minTime, double maxTime, ArrayList<Flow> edges) {
		boolean baseCase = false;
		if(!useCategories){
			Constraint p = this.instancePlacesWithTokensNumber(this.targetProperty,node.getState());
			if (p.isSatisfiable() == 1)
				baseCase = true;
		}
		else
			if (node.getCategories().contains(this.targetZone))
				baseCase = true;
			
		if (baseCase) {
			if (maxTime <= this.limit) {
				printPath(edges);
				return true;
			}
			else {
				// Returns false to the caller, which goes on with its remaining flows.
				if (! canExecutePath(graph,edges)) return false;
				printPath(edges);
				return true;
			}
		}
		
		// A return to a state of the path, which could go round with no delay, is not followed.
		for (Flow e : edges)
			if (e.getSource() == node)
				return false;
		
		for (Flow e : graph.getFlowsFrom(node)) {
			edges.add(e);
			minTime += e.getMin();
			maxTime += e.getMax();
			// The edge and its delays are rolled back, so the pruned flow is never explored.
			if (minTime > this.limit) {
				edges.remove(edges.size()-1);
				minTime -= e.getMin();
				maxTime -= e.getMax();
			}
			else {
				if (canReach(graph,e.getTarget(),minTime,maxTime,edges))
					return true;
				edges.remove(edges.size()-1);
				minTime -= e.getMin();
				maxTime -= e.getMax();
			}
		}
		
		return false;
	}
	
	/**
	 * Prints the first source, then each flow as " -min-max-> target". Each node is followed by
	 * its categories, turned into zone names and listed in parentheses. An empty path prints only
	 * a newline.
	 */
	public void printPath(ArrayList<Flow> edges) {
		boolean first = true;
		for (Flow e : edges) {
			if (first) {
				System.out.print(e.getSource().getName());
				System.out.print("(");
				int i = 0;
				for (Short c : e.getSource().getCategories()) {
					if (i++ > 0) System.out.print(", ");
					System.out.print(this.net.convertZone(c));
				}
				System.out.print(")");
				first = false;
			}
			System.out.print(" -"+e.getMin()+"-"+e.getMax()+"-> "+e.getTarget().getName());
			System.out.print("(");
			int i = 0;
			for (Short c : e.getTarget().getCategories()) {
				if (i++ > 0) System.out.print(", ");
				System.out.print(this.net.convertZone(c));
			}
			System.out.print(")");
		}
		System.out.print("\n");
	}
	
	/**
	 * Start nodes for reach and canReach, kept in graph order: nodes whose state satisfies the
	 * source constraint, or that carry the source zone as a category.
	 */
	private List<GraphNode> allSatisfyingStates(Graph graph) {
		List<GraphNode> result = new ArrayList<GraphNode>();
		ArrayList<GraphNode> nodes = graph.getNodes();
		for(GraphNode n : nodes) {
			if(!useCategories){
				Constraint p = this.instancePlacesWithTokensNumber(this.property,n.getState());
				if (p.isSatisfiable() == 1)
					result.add(n);
			}
			else
				if(n.getCategories().contains(this.zone))
					result.add(n);
		}
		return result;
	}
	
	/**
	 * Only a result of 1 counts as satisfiable. The first such node, in getNodes order, is
	 * returned.
	 */
	private GraphNode exists(Graph graph) {
		ArrayList<GraphNode> nodes = graph.getNodes();
		for(GraphNode n : nodes) {
			Constraint p = this.instancePlacesWithTokensNumber(this.property,n.getState());
			if (p.isSatisfiable() == 1)
				return n;
		}
		return null;
	}
	
	/**
	 * Smallest value of the expression over nodes that pass the condition. Only nodes where
	 * substitution leaves a constant are counted. When no node qualifies, 999999 is returned.
	 */
	private double min(Graph graph) {
		ArrayList<GraphNode> nodes = graph.getNodes();
		Constraint p;
		boolean test = true;
		double min = 999999;
		for(GraphNode n : nodes) {
			test = true;
			if (this.condition != null) {
				p = this.instancePlacesWithTokensNumber(this.condition,n.getState());
				test = (p.isSatisfiable() == 1);
			}
			if (test) {
				Expression val = this.substitutePlaces(this.minmax,n.getState());
				if (val.isConstant()) {
					double k = val.getCoeff();
					if (k < min) min = k;
				}
			}
		}
		return min;
	}
	
	/**
	 * Largest value over qualifying nodes. Because it starts at 0, values below 0 never show, and
	 * no qualifying node gives 0.
	 */
	private double max(Graph graph) {
		ArrayList<GraphNode> nodes = graph.getNodes();
		Constraint p;
		boolean test = true;
		double max = 0;
		for(GraphNode n : nodes) {
			test = true;
			if (this.condition != null) {
				p = this.instancePlacesWithTokensNumber(this.condition,n.getState());
				test = (p.isSatisfiable() == 1);
			}
			if (test) {
				Expression val = this.substitutePlaces(this.minmax,n.getState());
				if (val.isConstant()) {
					double k = val.getCoeff();
					if (k > max) max = k;
				}
			}
		}
		return max;
	}
	
	private Constraint instancePlacesWithTokensNumber(Constraint c, SymbolicState state) {
		return state.instancePlacesWithTokensNumber(c);
	}
	
	private Expression substitutePlaces(Expression e, SymbolicState state) {
		return state.substitutePlacesWithTokensNumber(e);
	}
	
}
