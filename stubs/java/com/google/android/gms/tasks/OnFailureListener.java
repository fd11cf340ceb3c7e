// Stand-in for Play services' tasks API (not served as a jar here): a failure listener.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnFailureListener {
    void onFailure(@NonNull Exception e);
}
