/*
 * Holds, without checks, what an edit screen needs to send one request: a URL, a method name, a
 * JSON body and the EditText it concerns. Each value can be replaced through its setter.
 */
package com.evlemex.festyvent.tools;

import android.widget.EditText;

import org.json.JSONObject;

public class EditDataScreenRequest {

    private String url;
    private EditText textField;
    private String method;
    private JSONObject postData;

    /**
     * Arguments are stored as given, so a null stays null and the EditText and JSONObject are
     * shared with the caller.
     */
    public EditDataScreenRequest (String urlString, EditText editText, String aMethod, JSONObject data) {
        url = urlString;
        textField = editText;
        method = aMethod;
        postData = data;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public EditText getTextField() {
        return textField;
    }

    public void setTextField(EditText textField) {
        this.textField = textField;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public JSONObject getPostData() {
        return postData;
    }

    public void setPostData(JSONObject postData) {
        this.postData = postData;
    }
}
