/*
 * Sets search words in bold inside a spannable, in place, and returns the same builder so it can
 * be chained.
 */
package com.server.auditor.ssh.client.utils;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import java.util.Locale;

/**
 * Marks search hits in list text.
 */
public class HighlightUtils {

    /**
     * Sets every case-insensitive occurrence of each word in bold and returns the same builder.
     */
    public static SpannableStringBuilder highlight(String[] words, SpannableStringBuilder text) {
        if (words == null || text == null) {
            return text;
        }
        // Matching runs on a lower-cased copy so that case is ignored, while the spans are placed
        // at the same offsets in the original builder.
        String lowerText = text.toString().toLowerCase(Locale.getDefault());
        for (String word : words) {
            if (TextUtils.isEmpty(word)) {
                continue;
            }
            String lowerWord = word.toLowerCase(Locale.getDefault());
            int start = lowerText.indexOf(lowerWord);
            while (start >= 0) {
                int end = start + lowerWord.length();
                text.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The next search starts at the end of the last hit, so hits never overlap. For
                // example, "aa" in "aaaa" is bolded at 0–2 and 2–4 but not at 1–3.
                start = lowerText.indexOf(lowerWord, end);
            }
        }
        return text;
    }
}
