// Stand-in for the vendor's table model type of the same name, which no registry serves:
// the one member the library calls.
package net.astah.jomt.jview;

public interface eu {

	/** The string form of the cell at the given model row and column. */
	String a(int row, int column);
}
