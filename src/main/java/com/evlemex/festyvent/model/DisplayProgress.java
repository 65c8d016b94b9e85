/*
 * Holds whether a progress indicator should show, plus an error state. setCloseWithError sets the
 * error flag and message together, so isError and getError stay in step.
 */
package com.evlemex.festyvent.model;

public class DisplayProgress {

    boolean actionShow = false;
    boolean closeWithError = false;
    String error;

    public String getError() {
        return error;
    }

    /**
     * Changes only the message; isError keeps whatever flag was last set.
     */
    public void setError(String error) {
        this.error = error;
    }


    public boolean isError() {
        return closeWithError;
    }

    public void setCloseWithError(boolean isError, String error) {
        this.closeWithError = isError;
        this.error = error;
    }


    public DisplayProgress(boolean show) {
        actionShow = show;
    }

    public boolean isActionShow() {
        return actionShow;
    }

    public void setActionShow(boolean showProgress) {
        this.actionShow = showProgress;
    }
}
