package app.table;

/**
 * Marks a component whose input events {@link FocusEventFilter} holds back while jobs run.
 */
public interface SuppressedComponent {
}
