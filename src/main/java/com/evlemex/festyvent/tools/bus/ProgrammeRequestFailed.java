package com.evlemex.festyvent.tools.bus;

/**
 * The programme could not be loaded.
 */
public class ProgrammeRequestFailed {
}
