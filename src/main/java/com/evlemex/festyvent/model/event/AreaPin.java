package com.evlemex.festyvent.model.event;

public class AreaPin {
}
