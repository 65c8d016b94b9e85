package com.evlemex.festyvent.model;

public interface ServerWrapper {
}
