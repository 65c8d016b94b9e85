package com.evlemex.festyvent.tools.bus;

import java.util.ArrayList;
import java.util.List;

/**
 * The path segments of a deep link, read one at a time. Each screen that recognises the current
 * segment (a tab title, an event, an artist, ...) consumes it with removeCurrent, so the next
 * screen sees the segment after it.
 */
public class DeepLink {

    private List<String> paths;

    public DeepLink(List<String> paths) {
        this.paths = paths != null ? new ArrayList<>(paths) : new ArrayList<String>();
    }

    /**
     * The segments not consumed yet, the current one first.
     */
    public List<String> getPaths() {
        return paths;
    }

    /**
     * The segment offset places after the current one, or null past the end.
     */
    public String getPath(int offset) {
        return offset >= 0 && offset < paths.size() ? paths.get(offset) : null;
    }

    /**
     * Null once every segment is consumed.
     */
    public String getCurrent() {
        return getPath(0);
    }

    public void removeCurrent() {
        if (!paths.isEmpty()) {
            paths.remove(0);
        }
    }
}
