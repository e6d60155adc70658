package app.table;

import javax.swing.AbstractButton;

import net.astah.golf.widget.a;

/**
 * Base class for integrating Swing {@link AbstractButton} with Golf.
 * 
 */
public abstract class ButtonWidgetBase extends ButtonWidgetSupport implements a {
	
	/**
	 * Hands the button to ButtonWidgetSupport and adds no behaviour of its own.
	 */
	public ButtonWidgetBase(AbstractButton button) {
		super(button);
	}
}
