/*
 * Begin/end kind of a Flow, each side 'A' or 'E'.
 */
package it.unimi.di.zafety.analysis;

public enum FLOWTYPE {AA, AE, EA, EE}
