/*
 * Returns n4.c values typed to LibraryVersion. libraryVersionComponent wraps a LibraryVersion
 * built right away from a fixed name and version. contextVersionComponent defers to
 * computeVersion, which runs with a container argument.
 */
package heartbeat;

import android.content.Context;

import n4.r_2;

public class ComponentFactories {

    public interface ValueExtractor<T> {
        String extract(T input);
    }

    public static n4.c<?> libraryVersionComponent(String libraryName, String version) {
        return n4.c.l(
                LibraryVersion.create(libraryName, version), LibraryVersion.class);
    }

    public static n4.c<?> contextVersionComponent(
            String libraryName, ValueExtractor<Context> versionExtractor) {
        return n4.c.m(LibraryVersion.class)
                .b(r_2.j(Context.class))
                .f(
                        (container) -> computeVersion(libraryName, versionExtractor, container))
                .d();
    }

    /**
     * Passes Context.class to container.a and hands the result to the caller's extractor. The
     * extractor's string becomes the version.
     */
    private static LibraryVersion computeVersion(String libraryName, ValueExtractor versionExtractor, n4.e_2 container) {
        Context context = container.a(Context.class);

        return LibraryVersion.create(
                libraryName,
                versionExtractor.extract(context));
    }
}
