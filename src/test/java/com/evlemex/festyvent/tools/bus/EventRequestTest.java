package com.evlemex.festyvent.tools.bus;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.Test;

public class EventRequestTest {

    /** CacheManager posts the request itself, as Gson writes it, to POST event/code. */
    @Test
    public void codeRequestBodyHoldsEventIdTokenAndProgrammeId() {
        EventRequest request = new EventRequest("17", "GOLD-CODE");
        request.puid = 42L;
        assertEquals(new JsonParser().parse("{\"eventId\":\"17\",\"token\":\"GOLD-CODE\",\"puid\":42}"),
                new Gson().toJsonTree(request));
    }
}
