// Stand-in for Firebase Realtime Database's DatabaseError (not served on Maven Central). The in-memory
// database has no access rules and never cancels a listener, so none is ever made; only its type and
// toException are used.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
