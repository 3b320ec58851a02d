/*
 * Text highlight helpers for the search rows.
 */
package com.ralmetia.phone;

import android.text.SpannableStringBuilder;

public class TextHl {

    /** The styled part with its spans kept, followed by the plain rest. */
    public static CharSequence join(CharSequence styled, String rest) {
        return new SpannableStringBuilder(styled).append(rest);
    }
}
