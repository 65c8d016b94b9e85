package com.evlemex.festyvent.tools;

/**
 * Posted with the text the server holds for the field being edited in EditDataScreen.
 */
public class RequestUpdateEditDataTextField {

    private String data;

    public RequestUpdateEditDataTextField(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
