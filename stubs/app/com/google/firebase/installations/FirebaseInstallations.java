package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Firebase Installations, whose servers can't be reached here: the installation id
 * is made on the device, once per run of the app.
 */
public class FirebaseInstallations {

    private static FirebaseInstallations instance;
    private final String id = UUID.randomUUID().toString();

    public static synchronized FirebaseInstallations getInstance() {
        if (instance == null) {
            instance = new FirebaseInstallations();
        }
        return instance;
    }

    public Task<String> getId() {
        return Tasks.forResult(id);
    }
}
