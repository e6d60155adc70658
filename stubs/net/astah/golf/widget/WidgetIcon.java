// Stand-in for the vendor's widget icon type, which no registry serves: only the members
// that the library calls.
package net.astah.golf.widget;

import javax.swing.Icon;

public interface WidgetIcon {

	/** Width in pixels, possibly fractional; the context may be null. */
	double getWidth(Object context);

	/** Height in pixels, possibly fractional; the context may be null. */
	double getHeight(Object context);

	Icon getIcon();
}
