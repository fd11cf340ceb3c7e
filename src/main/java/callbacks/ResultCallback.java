/*
 * Callback receiving a named message and its bundle, both non-null.
 */
package callbacks;

import androidx.annotation.NonNull;

import message.MessageBundle;

public interface ResultCallback {
    void onMessage(@NonNull String name, @NonNull MessageBundle bundle);
}
