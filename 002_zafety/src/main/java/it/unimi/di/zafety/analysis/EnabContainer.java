/*
 * Bundles one symbolic enabling with its firing time, enabling constraint, a strong-condition
 * string and a min/max pair. Flow and Graph.addNode read the transition name through getEnabling()
 * and copy getMin()/getMax() onto the new edge, so the enabling must be set before a container is
 * passed to them.
 */
package it.unimi.di.zafety.analysis;

import it.unimi.di.zafety.algebra.Constraint;

public class EnabContainer {

    private SymbolicEnabling activeEnabling = null;

    private String firingTime = "";

    private Constraint enablingCondition = null;
    private String strongCondition = null;
    
    private double min,max;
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
	public void setEnabling(SymbolicEnabling sen) {
        activeEnabling = sen;
    }
    
    public SymbolicEnabling getEnabling() {
        return activeEnabling;
    }
    
    public void setFiringTime(String t) {
        firingTime = t;
    }
    
    public String getFiringTime() {
        return firingTime;
    }
    
    public void setCondition(Constraint c) {
        enablingCondition = c;
    }
    
    public Constraint getCondition() {
        return enablingCondition;
    }
    
    public void setStrongCondition(String c) {
        strongCondition = c;
    }
    
    public String getStrongCondition() {
        return strongCondition;
    }
    
    /**
     * Prints only the enabling, the firing time and the condition; min, max and the strong
     * condition are left out.
     */
    public String toString() {
    	return activeEnabling + "\nfiringTime: " + firingTime + "\ncondition:\n" + enablingCondition;
    }

}
