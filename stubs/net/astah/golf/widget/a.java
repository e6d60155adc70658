// Stand-in for the vendor's widget interface of the same name, which no registry serves.
// No member of it is called, so it has none.
package net.astah.golf.widget;

public interface a {
}
