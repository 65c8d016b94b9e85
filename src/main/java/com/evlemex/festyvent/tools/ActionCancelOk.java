package com.evlemex.festyvent.tools;

/**
 * The button a dialog or sliding panel reports to its listener.
 */
public enum ActionCancelOk {
    ACTION_OK,
    ACTION_CANCEL,
    ACTION_CLOSE,
    ACTION_CAMERA_ROLL
}
