/*
 * Defines the class tags that label expression structures.
 */
package it.unimi.di.zafety.algebra;

//
//  Expression structures
//
enum OPCLASS {
	NUL,VAR,REL,AND,OR,NOT,SYM,EV,ST,SEQ,PREC
}
