// Stand-in for Firebase Realtime Database's DatabaseError (not served here): why a read was
// refused (here: nobody signed in, "Permission denied").
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
