package app.table;

/**
 * Context in which column definitions are bound. Handed through to the definitions as it is.
 */
public interface ColumnContext {
}
