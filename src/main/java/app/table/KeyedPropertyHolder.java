package app.table;

/**
 * Holder whose definitions are found by a key.
 */
public interface KeyedPropertyHolder extends PropertyHolder {
	
	/**
	 * Returns the definition for the key, or null if there is none.
	 */
	PropertyDefinition findDefinition(Object key);
}
