/*
 * Builds a user-agent string of "name/version" pairs. The LibraryVersion set from the container is
 * formatted once at construction and kept in staticUserAgent. getUserAgent then appends whatever
 * HeartBeatRegistry holds at each call.
 */
package heartbeat;

import java.util.Iterator;
import java.util.Set;

import n4.r_2;

/** Builds the user agent string from the registered library versions. */
public class HeartBeatUserAgent implements UserAgentSource {
    private final String staticUserAgent;
    private final HeartBeatRegistry heartBeatStorage;

    HeartBeatUserAgent(Set<LibraryVersion> libraries, HeartBeatRegistry heartBeatStorage) {
        this.staticUserAgent = formatEntries(libraries);
        this.heartBeatStorage = heartBeatStorage;
    }

    public static n4.c<UserAgentSource> component() {
        return n4
                .c
                .c(UserAgentSource.class)
                .b(r_2.n(LibraryVersion.class))
                .f(container -> create(container))
                .d();
    }

    /**
     * Passes LibraryVersion.class to container.e to get the set to format, and pairs it with the
     * shared registry instance.
     */
    private static UserAgentSource create(n4.e_2 container) {
        Set<LibraryVersion> versions = container.e(LibraryVersion.class);
        HeartBeatRegistry heartBeatRegistry = HeartBeatRegistry.getInstance();
        return new HeartBeatUserAgent(versions, heartBeatRegistry);
    }

    /**
     * Joins entries as name/version with one space between them and none trailing, e.g. {a 1.0, b
     * 2} → "a/1.0 b/2". Order follows the set's iteration, and an empty set gives "".
     */
    private static String formatEntries(Set<LibraryVersion> libraryVersions) {
        StringBuilder heartBeatsStringBuilder = new StringBuilder();
        for (Iterator<LibraryVersion> iterator = libraryVersions.iterator();
                iterator.hasNext(); ) {
            LibraryVersion libraryVersion = iterator.next();
            heartBeatsStringBuilder.append(libraryVersion.getLibraryName());
            heartBeatsStringBuilder.append('/');
            heartBeatsStringBuilder.append(libraryVersion.getVersion());

            if (iterator.hasNext()) {
                heartBeatsStringBuilder.append(' ');
            }
        }
        return heartBeatsStringBuilder.toString();
    }

    @Override
    public String getUserAgent() {
        // With an empty registry the stored string is returned alone. Otherwise a space and the
        // registry entries are appended, so an empty staticUserAgent yields a leading space.
        Set<LibraryVersion> heartBeatEntries = heartBeatStorage.getEntries();
        if (heartBeatEntries.isEmpty()) {
            return staticUserAgent;
        } else {
            return staticUserAgent + " " + formatEntries(heartBeatStorage.getEntries());
        }
    }
}
