// Stand-in for Play services' OnSuccessListener (see com.google.firebase.FirebaseApp).
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
