package app.table;

/**
 * Gives the text shown for an element.
 */
public interface LabelProvider {
	
	String getText(Object element);
}
