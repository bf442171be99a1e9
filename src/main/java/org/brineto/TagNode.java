/*
 * A NodeText subclass with no extra behavior; each constructor passes its arguments to the
 * matching super constructor.
 */
package org.brineto;

public class TagNode extends NodeText {
	public TagNode(String value) {
		super(value);
	}

	public TagNode(String value, float scale) {
		super(value, scale);
	}

	public TagNode(String value, float scale, boolean selectable) {
		super(value, scale, selectable);
	}
}
