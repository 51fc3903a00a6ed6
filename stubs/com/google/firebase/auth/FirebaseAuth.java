// Stand-in for Firebase Auth: signed out until signInAnonymously(), then one fixed local user for
// the rest of the process. No passwords or keys are checked or stored.
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    /**
     * Signs in at once and returns nothing, unlike Firebase, whose signInAnonymously returns a
     * Task that completes later.
     */
    public void signInAnonymously() {
        currentUser = new FirebaseUser();
    }

    public void signOut() {
        currentUser = null;
    }
}
