// Stand-in for Play services' tasks API (not served as a jar here): a success listener.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
