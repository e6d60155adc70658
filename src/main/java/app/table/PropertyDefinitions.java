package app.table;

import java.util.Objects;

/**
 * Looks up property definitions.
 */
public final class PropertyDefinitions {
	
	private PropertyDefinitions() {
	}
	
	/**
	 * Returns the owner's definition with the given property identifier, or null if it has none.
	 */
	public static PropertyDefinition lookup(PropertyHolder owner, Object propertyId) {
		for (PropertyDefinition definition : owner.getPropertyDefinitions()) {
			if (Objects.equals(definition.getPropertyId(), propertyId)) {
				return definition;
			}
		}
		return null;
	}
}
