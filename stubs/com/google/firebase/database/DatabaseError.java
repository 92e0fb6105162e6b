// Stand-in for the Firebase Realtime Database's DatabaseError, written for this project.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;
    private final String details;

    private DatabaseError(String message, String details) {
        this.message = message;
        this.details = details;
    }

    /**
     * Errors here carry no code, unlike the public DatabaseError, whose errors have getCode.
     */
    public static DatabaseError fromException(Throwable e) {
        return new DatabaseError("User code called from the Firebase Database runloop threw an exception:\n"
                + e, String.valueOf(e.getMessage()));
    }

    public String getDetails() {
        return details;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
