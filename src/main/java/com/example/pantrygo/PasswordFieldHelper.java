/*
 * Static helper that makes an icon toggle a password field between masked and plain text, keeping
 * the icon and cursor in step with the field's input type.
 */
package com.example.pantrygo;

import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;

/** Wires an inline show/hide toggle to a password {@link EditText}. */
final class PasswordFieldHelper {

    private PasswordFieldHelper() {
    }

    static void attachToggle(EditText field, ImageView toggleIcon) {
        toggleIcon.setOnClickListener(v -> {
            // Only this exact plain-text combination counts as visible; any other input type is
            // treated as masked, and the click reveals it.
            boolean visible = field.getInputType() == (InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
            if (visible) {
                field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                toggleIcon.setImageResource(android.R.drawable.ic_menu_view);
            } else {
                field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                toggleIcon.setImageResource(android.R.drawable.ic_secure);
            }
            // Puts the cursor back at the end of the text after the input type change.
            field.setSelection(field.getText().length());
        });
    }
}
