/*
 * Bundles an attendable object, an optional typed event and an attending flag into one mutable
 * value. The constructor sets all three together, and the setters change them one at a time.
 */
package com.evlemex.festyvent.tools.bus;

import com.evlemex.festyvent.model.AttendableObject;
import com.evlemex.festyvent.model.TypedEvent;

public class AttendableEvent {

    /**
     * The fields are package-private, so code in the same package can read and write them without
     * going through the accessors.
     */
    AttendableObject attendableObject;
    TypedEvent attendableEventIfExists;
    boolean isAttending;

    /**
     * Stores each argument as given with no check, so attendableEventIfExists may be null.
     */
    public AttendableEvent(AttendableObject attendableObject, TypedEvent attendableEventIfExists, boolean isAttending) {
        this.attendableObject = attendableObject;
        this.attendableEventIfExists = attendableEventIfExists;
        this.isAttending = isAttending;
    }

    public AttendableObject getAttendableObject() {
        return attendableObject;
    }

    public void setAttendableObject(AttendableObject attendableObject) {
        this.attendableObject = attendableObject;
    }

    public TypedEvent getAttendableEventIfExists() {
        return attendableEventIfExists;
    }

    public void setAttendableEventIfExists(TypedEvent attendableEventIfExists) {
        this.attendableEventIfExists = attendableEventIfExists;
    }

    public boolean isAttending() {
        return isAttending;
    }

    public void setAttending(boolean attending) {
        isAttending = attending;
    }
}
