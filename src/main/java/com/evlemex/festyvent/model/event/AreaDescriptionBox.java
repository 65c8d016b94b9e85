package com.evlemex.festyvent.model.event;

/**
 * A rectangle on the static map image, in source image pixels.
 */
public class AreaDescriptionBox {

    private int x;

    private int y;

    private int width;

    private int height;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The left and top edges are inside, the right and bottom edges are not.
     */
    public boolean inBox(int px, int py) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }
}
