// Stand-in for the vendor's view class of the same name, which no registry serves.
// The library uses only the class itself, as a column class.
package net.astah.jomt.jview;

public class eE {
}
