package app.table;

/**
 * Object whose values are read and written by property identifier.
 */
public interface PropertyHolder {
	
	Object getPropertyValue(Object propertyId);
	
	void setPropertyValue(Object propertyId, Object value);
	
	void resetPropertyValue(Object propertyId);
	
	/**
	 * Returns the value that stands for this holder when it is shown or sorted.
	 */
	Object getDisplayValue();
	
	Iterable<? extends PropertyDefinition> getPropertyDefinitions();
}
