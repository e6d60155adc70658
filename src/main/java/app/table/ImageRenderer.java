package app.table;

import java.awt.Graphics2D;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import net.astah.golf.widget.WidgetIcon;

import org.eclipse.emf.common.util.URI;

/**
 * Utility methods to store icons as images and load them back.
 *
 */
public class ImageRenderer {

	/**
	 * Writes the icon into the specified store.
	 *
	 * @param store      the resource store
	 * @param imageIcon icon to save
	 * @param imageFormat image format
	 * @throws IOException
	 */
	public static URI renderToUri(ResourceStore store, WidgetIcon imageIcon,
			String imageFormat) throws IOException {

		// Sizes are truncated to int; BufferedImage rejects a zero or negative width or height
		// with IllegalArgumentException.
		int width = (int) imageIcon.getWidth(null);
		int height = (int) imageIcon.getHeight(null);
		// ARGB keeps the icon's transparent pixels in the encoded image.
		BufferedImage bufferedImage = new BufferedImage(
				width, height,
				BufferedImage.TYPE_INT_ARGB);

		// write the icon image
		Graphics2D g = bufferedImage.createGraphics();
		imageIcon.getIcon().paintIcon(null, g, 0, 0);
		g.dispose();

		// output stream
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		if (!ImageIO.write(bufferedImage, imageFormat, output)) {
			throw new IOException("No image writer for " + imageFormat);
		}

		// store the encoded bytes.
		return store.storeBytes(output.toByteArray());
	}

	/**
	 * @param store    the resource store
	 * @param imageURI URI for a image file to load
	 * @return an image icon
	 * @throws IOException
	 */
	public static WidgetIcon loadImage(ResourceStore store, URI imageURI)
			throws IOException {

		return store.loadResource(imageURI, WidgetIcon.class, (resourceSet, uri) -> {
						byte[] bytes = ResourceStore.readBytes(resourceSet, imageURI);
						ImageIcon imageIcon = new ImageIcon(bytes);
						// A load that is not COMPLETE, or has a negative size, becomes an
						// IOException instead of an empty icon.
						if (imageIcon.getImageLoadStatus() != MediaTracker.COMPLETE
								|| imageIcon.getIconWidth() < 0
								|| imageIcon.getIconHeight() < 0) {
							String uriStr = String.valueOf(uri);
							// The message shows at most 128 characters of the URI; a 200-character
							// URI appears as its first 128 followed by "...".
							String shortUriStr = uriStr.substring(0,
									Math.min(uriStr.length(), 128));
							throw new IOException(
									"The loading was not completed: "
											+ shortUriStr + (uriStr.length() > shortUriStr.length() ? "..." : ""));
						}

						return new ImageIconResource(imageIcon);
		});

	}
}
