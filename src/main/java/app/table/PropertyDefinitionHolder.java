package app.table;

/**
 * Holder that carries the definition of its own single property.
 */
public interface PropertyDefinitionHolder extends PropertyHolder {
	
	PropertyDefinition getPropertyDefinition();
}
