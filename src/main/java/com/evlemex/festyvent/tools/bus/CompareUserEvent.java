package com.evlemex.festyvent.tools.bus;

import com.evlemex.festyvent.model.user.ServerUser;

/******
 * Used to compare local to incoming user.
 * Uses Event Bus.
 */
public class CompareUserEvent {

    /**
     * Carries only the incoming user. The local side of the comparison is not part of this event.
     */
    private ServerUser incomingUser;

    public CompareUserEvent(ServerUser incomingUser) {
        this.incomingUser = incomingUser;
    }

    public ServerUser getIncomingUser() {
        return incomingUser;
    }

    public void setIncomingUser(ServerUser incomingUser) {
        this.incomingUser = incomingUser;
    }
}
