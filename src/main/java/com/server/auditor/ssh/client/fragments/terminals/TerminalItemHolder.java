/*
 * Binds one terminal-list row to a connection: header and footer text, an OS icon, a live terminal
 * preview and, in snippet mode, the snippet's progress or exit status. bindContent casts the item
 * and calls bindItem, which runs updateTitle, updateIcon, updateSubtitle, updatePreview and then
 * updateSnippetStatus in that order, so later steps overwrite footer text set by earlier ones.
 * Each step looks the session up in the SessionManager singleton by the connection id narrowed to
 * int. A missing session gives the inactive icon and the empty-preview label, and hides the close
 * button. The constructor flags stay fixed for the holder's life and decide which parts appear.
 */
package com.server.auditor.ssh.client.fragments.terminals;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.valmenex.terminal.colors.ColorScheme;
import com.valmenex.terminal.colors.ColorSchemes;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.view.TerminalPreviewView;
import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.fragments.holders.CheckableHolder;
import com.server.auditor.ssh.client.e.OsIconDrawableFactory;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.connection.sessions.SnippetExecutionResult;
import com.server.auditor.ssh.client.utils.NetworkUtils;
import com.server.auditor.ssh.client.utils.hosts.SubtitleFormatter;

import java.net.URI;

class TerminalItemHolder extends CheckableHolder {
    /**
     * When false, the close button is hidden at construction, and the bind steps only ever re-show
     * it when this is true.
     */
    boolean closable;
    boolean showPreview;
    boolean snippetMode;
    /**
     * Recomputed on every bind from whether the connection carries a host id.
     */
    boolean hasHost;
    TerminalPreviewView previewView;
    TextView emptyPreviewView;

    //close button and snippet results
    View closeButton;
    /**
     * Progress spinner shown while a snippet runs or connects; swapped for exitStatusView once a
     * result exists.
     */
    View progressView2;
    View exitStatusView;
    View backgroundView;

    TerminalItemHolder(View itemView, TerminalsAdapter.TerminalItemListener listener,
                       boolean showPreview, boolean closable, boolean isSnippetMode) {
        super(itemView, listener);
        this.showPreview = showPreview;
        this.snippetMode = isSnippetMode;
        this.closable = closable;
        closeButton = itemView.findViewById(R.id.button_close);
        previewView = itemView.findViewById(R.id.preview_image);
        progressView2 = itemView.findViewById(R.id.progress);
        exitStatusView = itemView.findViewById(R.id.exit_status);
        backgroundView = itemView.findViewById(R.id.terminal_item_background_holder);
        emptyPreviewView = itemView.findViewById(R.id.empty_preview);
        // The listener is captured here and null-checked at click time, so a holder built without
        // one ignores close clicks.
        closeButton.setOnClickListener(v -> onCloseClicked(listener, v));
        if (!closable) {
            closeButton.setVisibility(View.GONE);
        }
    }

    private void onCloseClicked(TerminalsAdapter.TerminalItemListener listener, View v) {
        // The position is read at click time rather than at bind time, so the row reports where it
        // sits now; NO_POSITION, which RecyclerView returns while the holder has no valid
        // position, is ignored.
        int adapterPosition = getAdapterPosition();
        if (listener != null && adapterPosition != RecyclerView.NO_POSITION) {
            listener.onDisconnectAt(adapterPosition);
        }
    }

    private void updateSnippetStatus(Connection connection) {
        Context context = itemView.getContext();
        try {
            // Both lookups use the same int-narrowed id; the result may exist even when the
            // session is gone.
            TerminalSession terminalSession = SessionManager.getInstance().getTerminalSession((int) connection.getId());
            SnippetExecutionResult snippetExecutionResult = SessionManager.getInstance().getSnippetExecutionResult((int) connection.getId());
            // an exit code of -1 means the snippet has not finished yet
            if (snippetExecutionResult != null && snippetExecutionResult.getExitCode() != -1) {
                // Example: exit code 0 gives the success circle and snippet_status_exit_code
                // formatted with 0, while code 127 falls through to the last branch and gets the
                // same text format but the error circle.
                if (snippetExecutionResult.getExitCode() == 0) {
                    exitStatusView.setBackgroundResource(R.drawable.snippet_success_exit_code_circle);
                    // Text changes only happen when a footer view exists, but the circle colour is
                    // set either way.
                    if (getFooter() != null) {
                        String s = context.getString(R.string.snippet_status_exit_code, snippetExecutionResult.getExitCode());
                        getFooter().setText(s);
                        emptyPreviewView.setVisibility(View.VISIBLE);
                        emptyPreviewView.setText(s);
                    }
                } else if (snippetExecutionResult.getExitCode() == Integer.MIN_VALUE) {
                    // Integer.MIN_VALUE marks a failed connection
                    exitStatusView.setBackgroundResource(R.drawable.snippet_error_exit_code_circle);
                    if (getFooter() != null) {
                        getFooter().setText(R.string.snippet_status_connection_refused);
                        emptyPreviewView.setVisibility(View.VISIBLE);
                        emptyPreviewView.setText(R.string.snippet_status_connection_refused);
                    }
                } else {
                    exitStatusView.setBackgroundResource(R.drawable.snippet_error_exit_code_circle);
                    if (getFooter() != null) {
                        String s = context.getString(R.string.snippet_status_exit_code, snippetExecutionResult.getExitCode());
                        getFooter().setText(s);
                        emptyPreviewView.setVisibility(View.VISIBLE);
                        emptyPreviewView.setText(s);
                    }
                }
                // Once any final result is known, the spinner is replaced by the status circle,
                // whatever the code.
                progressView2.setVisibility(View.GONE);
                exitStatusView.setVisibility(View.VISIBLE);
            } else {
                // No final result yet: a live session shows the spinner, with "running" once
                // connected and "connecting" before that.
                if (terminalSession != null) {
                    if (getFooter() != null) {
                        progressView2.setVisibility(View.VISIBLE);
                        exitStatusView.setVisibility(View.GONE);
                        if (terminalSession.isConnected()) {
                            getFooter().setText(R.string.snippet_status_running_snippet);
                            emptyPreviewView.setVisibility(View.GONE);
                        } else {
                            getFooter().setText(R.string.progressdialog_connecting);
                            emptyPreviewView.setVisibility(View.VISIBLE);
                            emptyPreviewView.setText(R.string.progressdialog_connecting);
                        }
                    }
                } else {
                    // No result and no session is shown the same way as a refused connection.
                    exitStatusView.setBackgroundResource(R.drawable.snippet_error_exit_code_circle);
                    if (getFooter() != null) {
                        progressView2.setVisibility(View.GONE);
                        exitStatusView.setVisibility(View.VISIBLE);
                        emptyPreviewView.setVisibility(View.VISIBLE);
                        emptyPreviewView.setText(R.string.snippet_status_connection_refused);
                        getFooter().setText(R.string.snippet_status_connection_refused);
                    }
                }
            }
            // Runs after the status branches. A missing session hides the spinner and close
            // button, and tints the background, overriding the white that updatePreview set
            // earlier in the same bind.
            if (terminalSession == null) {
                closeButton.setVisibility(View.GONE);
                progressView2.setVisibility(View.GONE);
                backgroundView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.primary_light_b95));
            } else if (closable) {
                closeButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception ignored) {
        }
    }

    protected void bindItem(final TerminalsAdapter.TerminalItem item, boolean relaxed) {
        ActiveConnection connection = item.connection;
        updateTitle(connection.getUri(), connection.getAlias());
        // The footer context is used for the formatter, so getFooter() must be non-null here even
        // in snippet mode.
        hasHost = connection.getHostId() != null;
        SubtitleFormatter subtitleFormatter = new SubtitleFormatter(getFooter().getContext());
        updateIcon(connection);
        updateSubtitle(connection, subtitleFormatter);
        updatePreview(connection);
        if (snippetMode) {
            updateSnippetStatus(connection);
        }
    }

    /**
     * A host record, when found, decides the OS icon. Without one, local connections use the LOCAL
     * icon and others use the connection's own OS type. Whether a session exists picks the active
     * or inactive variant.
     */
    void updateIcon(Connection connection) {
        HostDBModel hostDBModel = null;
        if (connection.getHostId() != null) {
            hostDBModel = AppComponent.getInstance().getHostsDBAdapter().getItemByLocalId(connection.getHostId());
        }
        TerminalSession terminalSession = SessionManager.getInstance().getTerminalSession((int) connection.getId());
        if (hostDBModel == null) {
            if (connection.getType() == ConnectionType.local) {
                if (terminalSession != null) {
                    getIcon().setImageDrawable(OsIconDrawableFactory.LOCAL.getActiveIcon(itemView.getContext()));
                } else {
                    getIcon().setImageDrawable(OsIconDrawableFactory.LOCAL.getInactiveIcon(itemView.getContext()));
                }
            } else {
                // Precondition: a non-local connection without a host record must be an
                // ActiveConnection, or this cast throws.
                ActiveConnection activeConnection = (ActiveConnection) connection;
                if (terminalSession != null) {
                    getIcon().setImageDrawable(OsIconDrawableFactory.fromOsModelType(activeConnection.getOsModelType()).getActiveIcon(itemView.getContext()));
                } else {
                    getIcon().setImageDrawable(OsIconDrawableFactory.fromOsModelType(activeConnection.getOsModelType()).getInactiveIcon(itemView.getContext()));
                }
            }
        } else {
            if (terminalSession != null) {
                getIcon().setImageDrawable(OsIconDrawableFactory.fromOsModelType(hostDBModel.getOsModelType()).getActiveIcon(itemView.getContext()));
            } else {
                getIcon().setImageDrawable(OsIconDrawableFactory.fromOsModelType(hostDBModel.getOsModelType()).getInactiveIcon(itemView.getContext()));
            }
        }
    }

    void updateSubtitle(Connection connection, SubtitleFormatter subtitleFormatter) {
        if (!snippetMode) {
            //subtitle
            String s = subtitleFormatter.format(connection);
            getFooter().setText(s);
        }

    }

    /**
     * The alias wins the header when present. With alias "web", the header shows "web" and the
     * footer the formatted URI. With a null or empty alias, the header shows the URI and the
     * footer is cleared. A null URI yields an empty title.
     */
    void updateTitle(URI uri, String alias) {
        String title;
        String subtitle;
        if (uri != null) {
            title = NetworkUtils.formatUri(uri);
        } else {
            title = "";
        }
        if (TextUtils.isEmpty(alias)) {
            subtitle = "";
        } else {
            subtitle = alias;
        }
        if (subtitle.isEmpty()) {
            getHeader().setText(title);
            getFooter().setText(subtitle);
        } else {
            getHeader().setText(subtitle);
            getFooter().setText(title);
        }
    }

    void updatePreview(Connection connection) {
        // Reset on every bind because the row may have been tinted by updateSnippetStatus on an
        // earlier bind.
        backgroundView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
        if (showPreview) {
            try {
                SessionManager sessionManager = SessionManager.getInstance();
                TerminalSession session = sessionManager.getTerminalSession((int) connection.getId());
                // With no session, the empty label is shown, but the preview is still attached to
                // the id below.
                if (session == null) {
                    emptyPreviewView.setVisibility(View.VISIBLE);
                } else {
                    emptyPreviewView.setVisibility(View.GONE);
                }

                previewView.setTerminalSessionId((int) connection.getId());
                previewView.setAttachedView(true);
                previewView.setVisibility(View.VISIBLE);
                String preset = connection.getColorScheme();
                // A null or empty scheme name falls back to the default scheme.
                ColorScheme colorScheme = ColorSchemes.getColorScheme(TextUtils.isEmpty(preset) ? ColorSchemes.getDefaultSchemeName() : preset);
                previewView.setBackgroundColor(colorScheme.getColor(-1));
                previewView.requestLayout();
            } catch (Exception ignored) {
            }
        }
        // Runs even when the try block above threw. The preview's container is hidden when
        // previews are off or the preview is INVISIBLE, and shown otherwise.
        if (showPreview) {
            if (previewView.getVisibility() == View.INVISIBLE) {
                ((View) previewView.getParent()).setVisibility(View.GONE);
            } else {
                ((View) previewView.getParent()).setVisibility(View.VISIBLE);
            }
        } else {
            ((View) previewView.getParent()).setVisibility(View.GONE);
        }
        // Repeats the close-button rule here so it holds outside snippet mode too: shown only when
        // a session exists and the row is closable.
        if (SessionManager.getInstance().getTerminalSession((int) connection.getId()) == null) {
            closeButton.setVisibility(View.GONE);
        } else if (closable) {
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The adapter must hand in a TerminalItem, or the cast throws ClassCastException.
     */
    @Override
    protected void bindContent(Object item, boolean relaxed) {
        bindItem((TerminalsAdapter.TerminalItem) item, relaxed);
    }

}
