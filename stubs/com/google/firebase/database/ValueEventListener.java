// Stand-in for Firebase Realtime Database's ValueEventListener (not served here): gets a read's
// result (onDataChange) or its refusal (onCancelled), posted on the main looper.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
