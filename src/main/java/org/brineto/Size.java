/*
 * Mutable width and height pair; append adds another Size's parts and clone copies both fields.
 */
package org.brineto;

class Size {
	float x = 0, y = 0;

	public Size() {
	}

	public Size(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void append(Size size) {
		this.x += size.x;
		this.y += size.y;
	}

	@Override
	public String toString() {
		return x + "x" + y;
	}

	@Override
	public Size clone() {
		return new Size(this.x, this.y);
	}
}
