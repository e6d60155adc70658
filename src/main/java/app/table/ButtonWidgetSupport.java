package app.table;

import java.util.Objects;

import javax.swing.AbstractButton;

/**
 * Holds the Swing button that a widget wraps.
 */
public class ButtonWidgetSupport {
	
	private final AbstractButton button;
	
	public ButtonWidgetSupport(AbstractButton button) {
		this.button = Objects.requireNonNull(button, "button");
	}
	
	public AbstractButton getButton() {
		return button;
	}
}
