package heartbeat;

import androidx.annotation.Nullable;

public final class SafeVersionReader {
    /** Returns null when the version class is not on the classpath. */
    public static @Nullable String getVersion() {
        String version = null;
        // A missing class surfaces as NoClassDefFoundError, which leaves version null.
        try {
            version = v9.i_2.g.toString();
        } catch (NoClassDefFoundError ignored) {
            // Ignore
        }
        return version;
    }
}
