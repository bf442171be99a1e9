/*
 * Holds function names in a read-only view of the list passed in.
 */
package org.brineto;

import java.util.Collections;
import java.util.List;

public class SolvablePlot {

	final List<String> functions;
	
	public SolvablePlot(List<String> functions) {
		this.functions = Collections.unmodifiableList(functions);
	}

}
