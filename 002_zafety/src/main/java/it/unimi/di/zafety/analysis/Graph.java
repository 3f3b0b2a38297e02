/*
 * Holds a graph of GraphNode states joined by Flow edges, and exports it as a Java serialization
 * file or as Graphviz DOT text. Nodes and flows live in two separate lists. The first node added
 * is the root, and a child is attached only through a parent already present, which also records
 * the connecting flow. Removing a node drops its incident flows first, and every query is a linear
 * scan that compares with equals.
 */
package it.unimi.di.zafety.analysis;

import it.unimi.di.zafety.dataLayer.TBNet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;

public class Graph implements Serializable {

    private static final long serialVersionUID = 271534158749004517L;
    
    private String name = "";
    private ArrayList<GraphNode> nodes = new ArrayList<GraphNode>();
    private ArrayList<Flow> flows = new ArrayList<Flow>();
    
    public Graph() {
    	super();
    }
    
    /**
     * The initial node, built from a SymbolicState of the net, goes in first and so becomes
     * getRoot().
     */
    public Graph(TBNet net) {
        this();
        addNode(new GraphNode(new SymbolicState(net)));
        setName(net.getName());
    }
    
    public String getName() {
    	return name;
    }
    
    public void setName(String n) {
    	name = n;
    }
    
    public void addNode(GraphNode n) {
        nodes.add(n);
    }
    
    /**
     * Returns the live list, so changes made by callers alter the graph itself.
     */
    public ArrayList<GraphNode> getNodes() {
        return nodes;
    }
    
    /**
     * If parent is not already a node of this graph the call does nothing: neither the node nor
     * the flow is added.
     */
    public void addNode(GraphNode node, GraphNode parent, String tr, char begin, char end, double min, double max) {
        if(nodes.contains(parent)) {
            addNode(node);
            Flow f = new Flow(parent,node,tr,begin,end);
            f.setMin(min);
            f.setMax(max);
            addFlow(f);
        }
    }
    
    public void addNode(GraphNode node, GraphNode parent, EnabContainer ec, char begin, char end) {
        addNode(node,parent,ec.getEnabling().getTransition().getName(),begin,end,ec.getMin(),ec.getMax());
    }
    
    /**
     * getFlows returns a fresh list, so removing from flows while iterating it does not disturb
     * the loop.
     */
    public void removeNode(GraphNode n) {
    	for(Flow f: getFlows(n))
    		flows.remove(f);
    	nodes.remove(n);
    }
    
    public void addFlow(Flow f) {
        flows.add(f);
    }
    
    /**
     * One entry per incoming flow, so a source linked by two flows appears twice.
     */
    public ArrayList<GraphNode> getPreset(GraphNode n) {
        ArrayList<GraphNode> list = new ArrayList<GraphNode>();
        for(Flow f: flows)
            if(f.getTarget().equals(n))
                list.add(f.getSource());
        return list;
    }
    
    public ArrayList<Flow> getFlows(GraphNode src, GraphNode dst) {
        ArrayList<Flow> list = new ArrayList<Flow>();
        for(Flow f: flows)
            if(f.getSource().equals(src) && f.getTarget().equals(dst))
                list.add(f);
        return list;
    }
    
    public ArrayList<Flow> getFlows(GraphNode n) {
        ArrayList<Flow> list = new ArrayList<Flow>();
        for(Flow f: flows)
            if(f.getSource().equals(n) || f.getTarget().equals(n))
                list.add(f);
        return list;
    }
    
    public ArrayList<Flow> getFlowsTo(GraphNode n) {
        ArrayList<Flow> list = new ArrayList<Flow>();
        for(Flow f: flows)
            if(f.getTarget().equals(n))
                list.add(f);
        return list;
    }
    
    public ArrayList<Flow> getFlowsFrom(GraphNode n) {
        ArrayList<Flow> list = new ArrayList<Flow>();
        for(Flow f: flows)
            if(f.getSource().equals(n))
                list.add(f);
        return list;
    }
    
    /**
     * Null for an empty graph.
     */
    public GraphNode getRoot() {
        if(nodes.size()>0)
            return nodes.get(0);
        return null;
    }
    
    public ArrayList<GraphNode> getDeadlockNodes() {
    	ArrayList<GraphNode> list = new ArrayList<GraphNode>();
    	for(GraphNode n: nodes)
    		if(n.isDeadlock())
    			list.add(n);
    	return list;
    }
    
    public ArrayList<GraphNode> getOverLimitNodes() {
    	ArrayList<GraphNode> list = new ArrayList<GraphNode>();
    	for(GraphNode n: nodes)
    		if(n.isOverLimit())
    			list.add(n);
    	return list;
    }
    
    /**
     * Serializes the whole object graph reachable from this graph, nodes and flows included, and
     * overwrites any existing file. I/O errors are only printed, and "...DONE!" is still written,
     * so the console output does not tell failure from success.
     */
    public void writeOutputFile(String path) {
        System.out.println("\nWriting .graph file...");
        File f = new File(path);
        try { f.createNewFile(); } catch(IOException e1) { e1.printStackTrace(); }
        ObjectOutputStream out;
		try {
			out = new ObjectOutputStream(
					new FileOutputStream(f, false));
			out.writeObject(this);
			out.close();
		} catch(FileNotFoundException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
		}
        System.out.println("...DONE!");
    }
    
    /**
     * In DOT a node keeps the defaults in force when it is first named. Deadlock nodes are
     * therefore named under a circle default and over-limit nodes under a hexagon default, before
     * the box default applies to the rest. Each node is then labelled with its getNormMark() text,
     * its state constraints and its categories as converted by net.convertZone.
     */
    public void writeDotFile(TBNet net, String path) {
        String deadlockShape = "circle";
        String overLimitShape = "hexagon";
    	System.out.println("\nWriting .dot file...");
        File f = new File(path);
        try { f.createNewFile(); } catch(IOException e1) { e1.printStackTrace(); }
        PrintStream out;
		try {
			out = new PrintStream(
					new FileOutputStream(f));
			out.println("digraph G {");
			// dir = both makes Graphviz draw the per-flow arrowtail chosen below, not just the
			// head.
			out.print("edge [dir = both];");
			ArrayList<GraphNode> list = getDeadlockNodes();
			if(list.size()>0) {
				out.print("node [shape = " + deadlockShape + " ];");
				for(GraphNode n: list)
					out.print(" " + n.getName());
				out.print(";\n");
			}
			list = getOverLimitNodes();
			if(list.size()>0) {
				out.print("node [shape = " + overLimitShape + " ];");
				for(GraphNode n: list)
					out.print(" " + n.getName());
				out.print(";\n");
			}
			out.println("node [shape = box];");
			for(GraphNode node: nodes) {
				String categories = "";
				// Each category is prefixed by a space, so two categories yield " x y", with x and
				// y their convertZone strings.
				for(Short c: node.getCategories())
					categories += " " + net.convertZone(c);
				out.print(node.getName() + " [xlabel=\"" + node.getName() + "\""
						+ ", label=\"" + node.getNormMark() + "\n" + node.getState().getConstraints() + "\n" + categories + "\"];\n");
			}
			for(Flow flow: flows) {
				out.print(flow.getSource().getName() + "->" + flow.getTarget().getName());
			    // filled tail for 'A' begin, hollow for 'E'; open head for 'E' end
			    switch(flow.getType()) {
			        case AA: out.print("[arrowtail=dot");
			            break;
			        case AE: out.print("[arrowtail=dot arrowhead=onormal");
			            break;
			        case EA: out.print("[arrowtail=odot");
			            break;
			        case EE: out.print("[arrowtail=odot arrowhead=onormal");
			            break;
			    }
				// The escaped backslash-n is DOT's line break, so transition t1 with min 0.0 and
				// max 2.5 gives a label of t1 above 0.0-2.5.
				out.print(" label=\"" + flow.getTransition() + "\\n" + flow.getMin() + "-" + flow.getMax() + "\"];\n");
			}
		    out.print("}");
		    out.close();
		} catch(FileNotFoundException e) {
			e.printStackTrace();
		}
		System.out.println("...DONE!");
    }

}
