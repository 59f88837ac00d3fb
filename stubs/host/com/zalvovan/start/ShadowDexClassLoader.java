// Stands in for Android's dex runtime, which Robolectric lacks (DexClassLoader finds no class there):
// a DexClassLoader loads the classes of its jar with a URLClassLoader over the same parent. Its
// constructor and findClass are BaseDexClassLoader's, so that is the class shadowed.
package com.zalvovan.start;

import dalvik.system.BaseDexClassLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

@Implements(BaseDexClassLoader.class)
public class ShadowDexClassLoader {
    /** The classes of the last loader made, as the loaded code sees them. */
    public static URLClassLoader last;
    private URLClassLoader classes;

    @Implementation
    protected void __constructor__(String dexPath, File optimizedDirectory, String librarySearchPath, ClassLoader parent)
            throws MalformedURLException {
        String[] paths = dexPath.split(File.pathSeparator);
        URL[] urls = new URL[paths.length];
        for (int i = 0; i < paths.length; i++) {
            urls[i] = new File(paths[i]).toURI().toURL();
        }
        classes = last = new URLClassLoader(urls, parent);
    }

    @Implementation
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        return classes.loadClass(name);
    }
}
