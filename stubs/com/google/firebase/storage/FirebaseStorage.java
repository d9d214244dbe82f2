// Stand-in for Firebase Storage's FirebaseStorage (not served here): the file store, one local
// folder holding one file per path: the system property "stubs.storage.dir" if set (read on every
// call), else <java.io.tmpdir>/stubs-storage.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {}

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    static File folder() {
        String dir = System.getProperty("stubs.storage.dir");
        return dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "stubs-storage");
    }
}
