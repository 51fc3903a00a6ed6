// Stand-in for Firebase Realtime Database's error: the in-process tree never cancels a listener.
package com.google.firebase.database;

/**
 * Empty here; Firebase's DatabaseError carries a code and a message.
 */
public class DatabaseError {
}
