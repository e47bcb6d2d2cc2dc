/*
 * Builds a vertical, centred page with a text above one button that starts the given intent, for
 * both the help and the feedback pages. If no installed app can handle the intent, the exception
 * message shows in a short toast instead of ending the app.
 */
package com.server.auditor.ssh.client.help;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** Builds the plain help pages: a text and one button that starts an intent. */
final class HelpPage {

    private HelpPage() {
    }

    static View create(final Context context, int textRes, int buttonRes, final Intent intent) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        // Converts 16 dp to pixels by screen density. On a density-2.0 screen that is 32 px, and
        // the cast drops any fraction.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView text = new TextView(context);
        text.setText(textRes);
        layout.addView(text);

        Button button = new Button(context);
        button.setText(buttonRes);
        button.setOnClickListener(v -> {
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No browser or mail app: nothing can open the page.
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        layout.addView(button);
        return layout;
    }
}
