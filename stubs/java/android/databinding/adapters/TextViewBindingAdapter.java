package android.databinding.adapters;

import android.text.Spanned;
import android.widget.TextView;

// Stand-in for the data-binding adapters library's TextViewBindingAdapter.
public class TextViewBindingAdapter {

    /**
     * Sets the text only when it differs, so a rebind does not reset the cursor or selection.
     */
    public static void setText(TextView view, CharSequence text) {
        CharSequence oldText = view.getText();
        if (text == oldText || (text == null && oldText.length() == 0)) {
            return;
        }
        if (text instanceof Spanned) {
            if (text.equals(oldText)) {
                return;
            }
        } else if (text != null && oldText != null && text.toString().contentEquals(oldText)) {
            return;
        }
        view.setText(text);
    }
}
