/*
 * Checks that a button widget gives back the very button it was built with.
 */
package app.table;

import static org.junit.jupiter.api.Assertions.assertSame;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

class ButtonWidgetBaseTest {

	@Test
	void aWidgetHoldsTheButtonThatItWraps() {
		JButton button = new JButton("OK");
		// An empty anonymous subclass is enough to build one.
		ButtonWidgetBase widget = new ButtonWidgetBase(button) {
		};
		assertSame(button, widget.getButton());
	}
}
