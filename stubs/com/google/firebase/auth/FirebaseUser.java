// Stand-in for Firebase Auth's user: the one fixed local user; its uid keys users/<uid>/ in the database stand-in.
package com.google.firebase.auth;

public class FirebaseUser {
    FirebaseUser() {
    }

    public String getUid() {
        // A fixed uid here; Firebase gives each user its own.
        return "localUser";
    }
}
