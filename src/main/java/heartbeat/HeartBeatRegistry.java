/*
 * Holds a process-wide set of LibraryVersion entries behind one lazily created instance. It is
 * read by HeartBeatUserAgent on each getUserAgent call.
 */
package heartbeat;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class HeartBeatRegistry {
    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully built instance to
     * every thread.
     */
    private static volatile HeartBeatRegistry instance;
    private final Set<LibraryVersion> entries = new HashSet<>();

    HeartBeatRegistry() {}

    /** Returns the singleton instance of this class. */
    public static HeartBeatRegistry getInstance() {
        HeartBeatRegistry localRef = instance;
        if (localRef == null) {
            synchronized (HeartBeatRegistry.class) {
                localRef = instance;
                if (localRef == null) {
                    instance = localRef = new HeartBeatRegistry();
                }
            }
        }
        return localRef;
    }

    /** Returns {@link Set<LibraryVersion>} with the registered library entries. */
    Set<LibraryVersion> getEntries() {
        synchronized (entries) {
            // The view is backed by entries, so it shows later changes rather than a snapshot.
            return Collections.unmodifiableSet(entries);
        }
    }
}
