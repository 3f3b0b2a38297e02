/*
 * Pairs a SymbolicEnabling with the name of the variable its firing introduces; both are given to
 * the constructor and can be replaced through the setters.
 */
package it.unimi.di.zafety.analysis;

import java.io.Serializable;

public class SymbolicFiring implements Serializable{ // un firing generico

	private static final long serialVersionUID = 2173903607559431556L;
	private SymbolicEnabling enabling;
    private String newvar;
    public SymbolicFiring(SymbolicEnabling sen, String nv){
        enabling=sen;
        newvar=nv;
    }
    public SymbolicEnabling getEnabling() {
        return enabling;
    }
    public void setEnabling(SymbolicEnabling en) {
        this.enabling = en;
    }
    public String getNewvar() {
        return newvar;
    }
    public void setNewvar(String nv) {
        this.newvar = nv;
    }
    
}
