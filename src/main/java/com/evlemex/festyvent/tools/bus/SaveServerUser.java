/*
 * Carries a ServerUser in a public field. There is no getter, so readers access the field
 * directly.
 */
package com.evlemex.festyvent.tools.bus;

import com.evlemex.festyvent.model.user.ServerUser;

public class SaveServerUser {

    public ServerUser serverUser;

    public SaveServerUser(ServerUser serverUser) {
        this.serverUser = serverUser;
    }

    public void setServerUser(ServerUser serverUser) {
        this.serverUser = serverUser;
    }
}
