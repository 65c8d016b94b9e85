package com.evlemex.festyvent.model.event;

public interface AttendableListingAttributes {
}
