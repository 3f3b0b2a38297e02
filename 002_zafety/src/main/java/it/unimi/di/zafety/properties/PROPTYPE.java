/*
 * Names the kinds of property a check may be, NONE among them.
 */
package it.unimi.di.zafety.properties;

/**
 * Property type enumerables 
 *
 */
enum PROPTYPE{
	A,
	E,
	MIN,
	MAX,
	REACH,
	REACH_TIMED,
	CAN_REACH,
	CAN_REACH_TIMED,
	ONEPOINT_CHECK,
	OVERLAP_CHECK,
	GUIDED_CHECK,
	ZONE_CHECK,
	NONE;



}
