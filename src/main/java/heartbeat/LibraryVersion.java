package heartbeat;

import com.google.auto.value.AutoValue;

/** Stores the name and version of a library. */
@AutoValue
abstract class LibraryVersion {
    /**
     * Generated equals and hashCode make equal name and version pairs collapse into one entry in a
     * set.
     */
    static LibraryVersion create(String libraryName, String version) {
        return new AutoValue_LibraryVersion(libraryName, version);
    }

    public abstract String getLibraryName();

    public abstract String getVersion();
}
