package cool.taomu.software.fig.classloader;

import java.util.HashMap;

/**
 * Keeps class bytes by dotted class name. Each getClassLoader call gives a new loader that defines
 * the named class from the bytes registered at that time, and asks its parent for every other name.
 */
public class FigClassLoaderManage {
	private final HashMap<String, byte[]> classBytes = new HashMap<String, byte[]>();

	public void register(final String name, final byte[] bytes) {
		this.classBytes.put(name, bytes);
	}

	public ClassLoader getClassLoader(final String name) {
		final byte[] bytes = this.classBytes.get(name);
		return new ClassLoader(FigClassLoaderManage.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(final String className, final boolean resolve) throws ClassNotFoundException {
				// The registered class is defined here first, since the parent may hold another
				// version under the same name.
				if (bytes == null || !className.equals(name)) {
					return super.loadClass(className, resolve);
				}
				synchronized (this.getClassLoadingLock(className)) {
					Class<?> loaded = this.findLoadedClass(className);
					return loaded != null ? loaded : this.defineClass(className, bytes, 0, bytes.length);
				}
			}
		};
	}
}
