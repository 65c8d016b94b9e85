/*
 * Validates a single EditText. Its trimmed text must be non-empty and must not equal any
 * disallowed value; when either check fails, an error message is set on the field and false is
 * returned.
 */
package com.evlemex.festyvent.tools;

import android.widget.EditText;

import java.util.List;

public class TextValidationObject {

    private EditText editText;
    private List<String> dissalowedValues;

    public TextValidationObject(EditText et, List<String> dissalowedValues) {
        this.editText = et;
        this.dissalowedValues = dissalowedValues;
    }

    public boolean isValid() {
        if (editText.getText().toString().trim().length() == 0) {
            editText.setError("Please enter name.");
            return false;
        } else if (!this.nameIsAllowed(editText.getText().toString().trim())) {
            editText.setError("Name already exists.");
            return false;
        }

        return true;
    }

    /**
     * Compares case-sensitively against each value's toString, and a null list allows every name.
     * " Bob " is trimmed to "Bob", so it is rejected when the list holds "Bob" but accepted when
     * the list holds "bob".
     */
    private boolean nameIsAllowed(String name) {
        if (dissalowedValues != null) {
            for (Object o : dissalowedValues) {
                if (o.toString().equals(name))
                    return false;
            }
        }

        return true;
    }
}
