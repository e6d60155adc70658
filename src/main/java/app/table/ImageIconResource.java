/*
 * Adapts a Swing ImageIcon to the widget icon type, giving its pixel size as doubles.
 */
package app.table;

import java.util.Objects;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import net.astah.golf.widget.WidgetIcon;

/**
 * Widget icon of a loaded image.
 */
public class ImageIconResource implements WidgetIcon {
	
	private final ImageIcon imageIcon;
	
	public ImageIconResource(ImageIcon imageIcon) {
		this.imageIcon = Objects.requireNonNull(imageIcon, "imageIcon");
	}
	
	@Override
	public double getWidth(Object context) {
		// The context is ignored; the size is the image's own.
		return imageIcon.getIconWidth();
	}
	
	@Override
	public double getHeight(Object context) {
		return imageIcon.getIconHeight();
	}
	
	@Override
	public Icon getIcon() {
		return imageIcon;
	}
}
