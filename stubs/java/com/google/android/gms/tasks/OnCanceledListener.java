// Stand-in for Google Play services' OnCanceledListener listener of a Task.
package com.google.android.gms.tasks;

public interface OnCanceledListener {
    void onCanceled();
}
