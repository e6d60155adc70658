/*
 * Tests storing an icon as an image file through a resource store and loading it back, comparing
 * pixels drawn through Swing, and the error message given when the stored bytes are not an image.
 */
package app.table;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.eclipse.emf.common.util.URI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.astah.golf.widget.WidgetIcon;

class ImageRendererTest {

	@TempDir
	Path folder;

	/**
	 * Paints the icon at full size onto a transparent ARGB image and returns its pixels row by
	 * row, so two icons compare equal only if every pixel matches.
	 */
	static int[] pixels(Icon icon) {
		BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	@Test
	void anIconIsStoredAsAPngInTheStoreAndLoadedBackWithItsPixels() throws IOException {
		// A 3 by 2 image with two corner pixels set and the rest left at zero.
		BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, 0xFFFF0000);
		image.setRGB(2, 1, 0xFF0000FF);
		ImageIcon icon = new ImageIcon(image);
		ResourceStore store = new ResourceStore(folder);

		URI uri = ImageRenderer.renderToUri(store, new ImageIconResource(icon), "png");
		Path file = Path.of(uri.toFileString());
		// The file lies directly in the store's folder, not in a subfolder.
		assertEquals(folder, file.getParent());
		assertArrayEquals(pixels(icon), pixels(new ImageIcon(ImageIO.read(file.toFile()))));

		// Loading gives back the size 3 by 2 as doubles and the same pixels.
		WidgetIcon loaded = ImageRenderer.loadImage(store, uri);
		assertEquals(3.0, loaded.getWidth(null));
		assertEquals(2.0, loaded.getHeight(null));
		assertArrayEquals(pixels(icon), pixels(loaded.getIcon()));
	}

	@Test
	void bytesThatAreNoImageFailWithTheUriCutTo128Characters() throws IOException {
		byte[] noImage = "no image".getBytes(StandardCharsets.US_ASCII);
		ResourceStore store = new ResourceStore(folder);
		// The bytes are stored unchanged, so loading them as an image must fail.
		URI uri = store.storeBytes(noImage);
		assertEquals("The loading was not completed: " + uri,
				assertThrows(IOException.class, () -> ImageRenderer.loadImage(store, uri)).getMessage());

		// A folder name of 150 characters makes the URI longer than 128, so the message keeps only
		// its first 128 characters and adds three dots.
		ResourceStore deepStore = new ResourceStore(folder.resolve("x".repeat(150)));
		URI longUri = deepStore.storeBytes(noImage);
		assertEquals("The loading was not completed: " + longUri.toString().substring(0, 128) + "...",
				assertThrows(IOException.class, () -> ImageRenderer.loadImage(deepStore, longUri)).getMessage());
	}
}
