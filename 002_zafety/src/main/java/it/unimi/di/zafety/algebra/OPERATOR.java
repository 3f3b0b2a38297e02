package it.unimi.di.zafety.algebra;

// Operators of algebraic expressions
enum OPERATOR {
  /**
   * ERROR comes first, so its ordinal is zero.
   */
  ERROR,CONST,VARIAB,MIN,MAX,MULT,DIVIDE,PLUS,COND
}
