package app.table;

import java.util.Objects;

/**
 * Shows an element's string form, and nothing for null.
 */
public class ToStringLabelProvider implements LabelProvider {
	
	@Override
	public String getText(Object element) {
		return Objects.toString(element, "");
	}
}
