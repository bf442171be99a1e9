/*
 * Immutable holder of a raw list, a Range, an expression string and the range variable's name, all
 * visible only inside the package.
 */
package org.brineto;

import java.util.List;

import org.bordl.utils.Range;

public class SolvableRange {

	final List list;
	final Range range;
	final String expression;
	final String rangeVariable;

	public SolvableRange(List list, Range range, String expression, String rangeVariable) {
		this.list = list;
		this.range = range;
		this.expression = expression;
		this.rangeVariable = rangeVariable;
	}
}
