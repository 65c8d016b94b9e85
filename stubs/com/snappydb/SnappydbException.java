// Stand-in for SnappyDB (served only with native libraries that can't load here): a failed store operation, such as a missing key.
package com.snappydb;

public class SnappydbException extends Exception {
    public SnappydbException(String message) {
        super(message);
    }
}
