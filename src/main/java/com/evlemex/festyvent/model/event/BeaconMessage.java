package com.evlemex.festyvent.model.event;

/**
 * Only registered with Kryo; nothing reads its content.
 */
public class BeaconMessage {
}
