/*
 * Immutable holder pairing a variable name and an iterable string with a NodeBlock.
 */
package org.brineto;

public class SolvableFor {

	final String variable, iterable;
	final NodeBlock block;
	
	public SolvableFor(String variable, String iterable, NodeBlock block) {
		this.variable = variable;
		this.iterable = iterable;
		this.block = block;
	}

}
