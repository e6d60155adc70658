package app.table;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;

/**
 * Stores resources as files in a folder and loads them back through an EMF resource set.
 */
public class ResourceStore {
	
	private final Path folder;
	private final ResourceSet resourceSet = new ResourceSetImpl();
	
	public ResourceStore(Path folder) {
		this.folder = Objects.requireNonNull(folder, "folder");
	}
	
	/**
	 * Writes the bytes to a new file in the store's folder and returns its URI.
	 */
	public URI storeBytes(byte[] bytes) throws IOException {
		Path file = Files.createTempFile(Files.createDirectories(folder), "resource", null);
		Files.write(file, bytes);
		return URI.createFileURI(file.toAbsolutePath().toString());
	}
	
	/**
	 * Loads the resource at the URI with the given loader.
	 */
	public <T> T loadResource(URI uri, Class<T> type, Loader loader) throws IOException {
		return type.cast(loader.load(resourceSet, uri));
	}
	
	/**
	 * Reads all bytes at the URI through the resource set's URI converter.
	 */
	public static byte[] readBytes(ResourceSet resourceSet, URI uri) throws IOException {
		try (InputStream in = resourceSet.getURIConverter().createInputStream(uri)) {
			return in.readAllBytes();
		}
	}
	
	@FunctionalInterface
	public interface Loader {
		
		Object load(ResourceSet resourceSet, URI uri) throws IOException;
	}
}
