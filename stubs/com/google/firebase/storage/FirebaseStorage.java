/**
 * Stand-in for Firebase Storage: the bucket is a local folder named by the system property
 * firebase.storage.bucket (default "firebase-storage", relative to the working directory).
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final String BUCKET_PROPERTY = "firebase.storage.bucket";
    private static FirebaseStorage instance;

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(new File(System.getProperty(BUCKET_PROPERTY, "firebase-storage")));
    }
}
