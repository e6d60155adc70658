package app.table;

/**
 * Finds the property holder of an element.
 */
public interface PropertyHolderProvider {
	
	/**
	 * Returns the element's holder, or null if it has none.
	 */
	PropertyHolder findHolder(Object element);
}
