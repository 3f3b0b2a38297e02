/*
 * Serializable directed edge of a Graph from a source node to a target node, labelled with a
 * transition name, a min/max pair and a FLOWTYPE. Every constructor delegates to the
 * three-argument one, which sets the type to AA, and the longer ones then overwrite it. Graph
 * builds edges through the char-pair form, and writeDotFile turns the type into arrow styles.
 */
package it.unimi.di.zafety.analysis;

import java.io.Serializable;

public class Flow implements Serializable  {

    private static final long serialVersionUID = -4371418569202872574L;

    private GraphNode source;

    private GraphNode target;

    private String transition;

    private double min, max;
	public double getMin() {
		return min;
	}
	public void setMin(double min) {
		this.min = min;
	}
	public double getMax() {
		return max;
	}
	public void setMax(double max) {
		this.max = max;
	}
	private FLOWTYPE type;

    public Flow(GraphNode src, GraphNode trgt, String tr) {
        source = src;
        target = trgt;
        transition = tr;
        type = FLOWTYPE.AA;
    }
    
    public Flow(GraphNode src, GraphNode trgt, String tr, FLOWTYPE ft) {
        this(src,trgt,tr);
        setType(ft);
    }
    
    public Flow(GraphNode src, GraphNode trgt, String tr, char begin, char end) {
        this(src,trgt,tr);
        setType(begin,end);
    }
    
    /**
     * ec must carry an enabling with a transition, since its name becomes the edge label; the
     * bounds are copied as doubles, so later changes to ec do not reach this flow.
     */
    public Flow(GraphNode src, GraphNode trgt, EnabContainer ec, char begin, char end) {
        this(src,trgt,ec.getEnabling().getTransition().getName());
        setType(begin,end);
        min = ec.getMin();
        max = ec.getMax();
    }
    
    public GraphNode getSource() {
        return source;
    }
    
    public void setSource(GraphNode source) {
        this.source = source;
    }
    
    public GraphNode getTarget() {
        return target;
    }
    
    public void setTarget(GraphNode target) {
        this.target = target;
    }
    
    public String getTransition() {
        return transition;
    }
    
    public void setTransition(String transition) {
        this.transition = transition;
    }
    
    public FLOWTYPE getType() {
        return type;
    }
    
    public void setType(FLOWTYPE ft) {
        type = ft;
    }
    
    /**
     * Any pair other than the four listed, for example ('a','E'), leaves the current type
     * unchanged.
     */
    public void setType(char begin, char end) {
        if(begin=='A' && end=='A')
            type = FLOWTYPE.AA;
        else if(begin=='A' && end=='E')
            type = FLOWTYPE.AE;
        else if(begin=='E' && end=='A')
            type = FLOWTYPE.EA;
        else if(begin=='E' && end=='E')
            type = FLOWTYPE.EE;
    }
    
    /**
     * 'A' for AA and AE, 'E' for EA and EE.
     */
    public char getBeginType() {
        return (type==FLOWTYPE.AA || type==FLOWTYPE.AE) ? 'A':'E';
    }

}
