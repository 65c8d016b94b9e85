/*
 * Holds a list of FrameV2 objects and gives access to them by position.
 */
package com.evlemex.festyvent.tools.bus;

import com.evlemex.festyvent.model.event.FrameV2;

import java.util.ArrayList;

/**
 * Event bus object for the frames.
 */
public class CurrentFrame {

    private ArrayList<FrameV2> frames;

    public CurrentFrame(ArrayList<FrameV2> frames) {
        this.frames = frames;
    }

    public ArrayList<FrameV2> getFrames() {
        return frames;
    }

    public void setFrames(ArrayList<FrameV2> frames) {
        this.frames = frames;
    }

    /**
     * Returns a new empty FrameV2 instead of null when the list is null or the position is past
     * the end. For example, with 3 frames, position 3 gives a fresh FrameV2.
     */
    public FrameV2 getFrame(int position) {
        if (frames != null && frames.size() > position) {
            return frames.get(position);
        }
        return new FrameV2();
    }

}
