package com.evlemex.festyvent.tools;

/**
 * Listener for the buttons of a dialog view.
 */
public interface OnDialogButtonClick {
    void onClick(ActionCancelOk action);
}
