package com.evlemex.festyvent.model.event;

/**
 * Held in Theme.iconOverrides; nothing reads its content.
 */
public class IconOverrides {
}
