/*
 * Carries out terminal clipboard and text actions for one TerminalView: pasting the clipboard,
 * copying selected text, opening a web search for selected text, and typing text out character by
 * character. Each action ends by calling the single optional listener set through setListener. The
 * copy and search actions also request a redraw and leave copy mode. The clipboard manager is
 * obtained once in the constructor.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.valmenex.terminal.view.TerminalView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.menu.TerminalCallback;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public final class ClipboardActions implements TerminalCallback {

    private Context context;
    private ClipboardManager clipboardManager;

    private TerminalView terminalView;

    private Handler handler;
    /**
     * Keeps the pending typing step reachable while the handler reposts it; each typeText call
     * replaces both this and the handler.
     */
    private Runnable typingRunnable;

    private OnStateChangedListener listener;

    public ClipboardActions(Context context, TerminalView terminalView) {
        this.context = context;
        this.terminalView = terminalView;
        clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * Only the first clip item is used, coerced to text; a null or empty clip gives an empty
     * string.
     */
    private CharSequence getClipText(ClipData clip) {
        if (clip != null && clip.getItemCount() > 0) {
            return clip.getItemAt(0).coerceToText(context);
        }
        return "";
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onStateChanged();
        }
    }

    @Override
    public void pasteFromClipboard() {
        // With no primary clip nothing is sent, but the listener is still notified.
        if (clipboardManager.hasPrimaryClip()) {
            String text = getClipText(clipboardManager.getPrimaryClip()).toString();
            terminalView.setCopyMode(false);
            terminalView.sendText(text);
        }
        notifyListener();
    }

    @Override
    public void copyToClipboard(int args, CharSequence text) {
        // Empty or null text skips the clipboard write and the toast, but the view is still
        // redrawn, the listener notified and copy mode left.
        if (!TextUtils.isEmpty(text)) {
            ClipData clip = ClipData.newPlainText(null, text);
            clipboardManager.setPrimaryClip(clip);
            Toast.makeText(context, context.getString(R.string.copy_finished), Toast.LENGTH_LONG).show();
        }
        terminalView.postInvalidate();
        notifyListener();
        terminalView.setCopyMode(false);
    }

    @Override
    public void searchGoogle(int args, String text) {
        if (!TextUtils.isEmpty(text)) {
            try {
                // The text is URL-encoded so spaces and symbols survive in the query; if no app
                // can view the URI, a toast is shown instead.
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com/search?q=" + Uri.encode(text)));
                context.startActivity(myIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(context, "You don't have any browsers", Toast.LENGTH_LONG).show();
            }
        }
        terminalView.postInvalidate();
        notifyListener();
        terminalView.setCopyMode(false);
    }

    @Override
    public void searchServerFault(int args, String text) {
        if (!TextUtils.isEmpty(text)) {
            try {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://serverfault.com/search?q=" + Uri.encode(text)));
                context.startActivity(myIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(context, "You don't have any browsers", Toast.LENGTH_LONG).show();
            }
        }
        terminalView.postInvalidate();
        notifyListener();
        terminalView.setCopyMode(false);
    }

    public interface OnStateChangedListener {
        void onStateChanged();
    }

    public void setListener(OnStateChangedListener listener) {
        this.listener = listener;
    }

    // Sends the text to the terminal one character at a time with short random delays.
    public void typeText(final String text) {
        // Typing is scheduled only when the clipboard currently has a primary clip, and the
        // listener is notified immediately either way, before the first character goes out.
        if (clipboardManager.hasPrimaryClip()) {
            terminalView.setCopyMode(false);
            // Each run advances the index by one and sends exactly one character. For "ls", "l"
            // goes out after 10 ms and "s" after a further 1 to 100 ms, and then nothing is
            // reposted.
            final AtomicInteger index = new AtomicInteger();
            handler = new Handler();

            final Random random = new Random();
            typingRunnable = new Runnable() {
                @Override
                public void run() {
                    // Stops at once for an empty string, where the substring call would otherwise
                    // throw on the first step.
                    if (index.get() >= text.length()) {
                        return;
                    }
                    terminalView.sendText(text.substring(index.get(), index.incrementAndGet()));
                    if (index.get() < text.length()) {
                        handler.postDelayed(this, random.nextInt(100) + 1);
                    }
                }
            };
            handler.postDelayed(typingRunnable, 10);
        }

        notifyListener();
    }
}
