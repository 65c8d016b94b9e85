package com.evlemex.festyvent.model.event;

public class NamedLinks {
}
