/*
 * Builds the display settings for one terminal session. It first runs the parent's keep-alive
 * reading, then reads font, colors, scrollback, emulation, color scheme and hotkeys from
 * SharedPreferences into a TerminalStyle and plain fields. Screen size is either taken from the
 * caller or measured from the default display and the font's glyph size. Per-connection and
 * per-host values then override the color scheme and font size, with the connection taking
 * precedence over the host. All of this happens in the constructor, and callers afterwards read
 * the results through getters.
 */
package com.server.auditor.ssh.client.ssh.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.valmenex.terminal.colors.ColorSchemes;
import com.valmenex.terminal.style.TerminalStyle;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.utils.hosts.HostUtils;
import com.server.auditor.ssh.client.utils.hosts.TelnetPropertiesLoader;

import java.util.Arrays;

/**
 * Прочитать настройки подключения. Результат чтения помещается в поля объекта.
 */

public class TerminalSettings extends KeepAliveSettings {

    /**
     * Holds the typeface, scaled font size, colors, backspace mode and hotkey index;
     * getTerminalStyle returns this same object.
     */
    private final TerminalStyle terminalStyle = new TerminalStyle();
    private int width = 480;
    private int height = 640;
    private int columns = 80;
    private int rows = 20;
    private final String emulation;
    private final int swipeTimer;
    private int backBufferSize;
    private int fontSize;
    private String colorScheme;

    public TerminalSettings(SharedPreferences sp, AssetManager am, Connection connection, float scale) {
        // Passing null dimensions makes the main constructor measure the screen.
        this(sp, am, connection, null, null, null, null, scale);
    }

    public TerminalSettings(SharedPreferences sp, AssetManager am, Connection connection, Integer width, Integer height, Integer columns, Integer rows, float scale) {
        super(sp);

        int fontSizeInt;
        terminalStyle.setTypeface(Typeface.create(Typeface.createFromAsset(am, sp.getString("fontTerminal", "fonts/SourceCodePro-Medium.ttf")), Typeface.NORMAL));
        swipeTimer = sp.getInt("swipe_timer_serverauditor", 2);
        final String fontSize = sp.getString("fontSize", "8");
        final String backBuffer = sp.getString("sizeBackBuffer", "1000");
        final int foreground = sp.getInt("colorFont", Color.BLACK);
        final int background = sp.getInt("colorBack", -1);
        final int cursor = sp.getInt("colorCursor", Color.argb(50, 0, 255, 0));
        final int section = sp.getInt("colorSelection", Color.argb(100, 0, 0, 0));

        // An unparseable scrollback value falls back to 1000; the same pattern below falls back to
        // font size 8.
        try {
            this.backBufferSize = Integer.parseInt(backBuffer);
        } catch (NumberFormatException e) {
            this.backBufferSize = Integer.parseInt("1000");
        }

        try {
            fontSizeInt = Integer.parseInt(fontSize);
        } catch (NumberFormatException e) {
            fontSizeInt = Integer.parseInt("8");
        }

        // Sizes outside 2..72 are replaced by 12. The style gets the size multiplied by scale and
        // truncated: size 10 at scale 2.5 gives 25, while the fontSize field keeps the unscaled
        // 10.
        if (fontSizeInt > 72 || fontSizeInt < 2) {
            terminalStyle.setFontSize((int) (12 * scale));
            this.fontSize = 12;
        } else {
            terminalStyle.setFontSize((int) (fontSizeInt * scale));
            this.fontSize = fontSizeInt;
        }

        // A connection font size other than -1 overrides only the style's rendered size here; the
        // fontSize field is set from the connection further down.
        if (connection != null && connection.getFontSize() != null && connection.getFontSize() != -1) {
            terminalStyle.setFontSize((int) (connection.getFontSize() * scale));
        }

        terminalStyle.setBackgroundColor(background);
        terminalStyle.setForegroundColor(foreground);
        terminalStyle.setCursorColor(cursor);
        terminalStyle.setSelectionColor(section);
        emulation = sp.getString("emulationkey", "xterm-256color");
        colorScheme = sp.getString("color_scheme_settings", ColorSchemes.getDefaultSchemeName());
        // Backspace-sends-delete stays off unless the connection sets it explicitly.
        terminalStyle.setBackspaceSendsDelete(false);

        if (connection != null && connection.getBackspaceType() != null) {
            terminalStyle.setBackspaceSendsDelete(connection.getBackspaceType());
        }

        terminalStyle.setHotkeysIndex(getHotkeysIndex(sp));

        // Caller-supplied dimensions are used only when all four are non-null; otherwise all four
        // are measured.
        if (height != null && width != null && columns != null && rows != null) {
            this.width = width;
            this.height = height;
            this.columns = columns;
            this.rows = rows;
        } else {
            // Columns and rows come from dividing the display size by the width of "X" and by the
            // font's top-to-bottom height, so a 1080-pixel width with 18-pixel glyphs gives 60
            // columns. The paint copies the style's text size, so the scaled size chosen above
            // drives the result.
            float[] widths = new float[1];
            WindowManager wm = (WindowManager) TermiusApplication.getTermiusAppContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Paint mPaint = new Paint();
            mPaint.setTextSize(terminalStyle.getTextSize());
            mPaint.setTypeface(terminalStyle.getTypeface());
            mPaint.getTextWidths("X", widths);
            int charWidth = (int) widths[0];
            int charHeight = mPaint.getFontMetricsInt().bottom - mPaint.getFontMetricsInt().top;
            Point size = new Point();
            display.getSize(size);
            int screenWidth = size.x;
            int screenHeight = size.y;
            this.width = screenWidth;
            this.height = screenHeight;
            this.columns = screenWidth / charWidth;
            this.rows = screenHeight / charHeight;
        }

        Host host = null;
        // A host is looked up only through the connection's host id, so a non-null host below
        // implies a non-null connection.
        if (connection != null && connection.getHostId() != null) {
            host = AppComponent.getInstance().getHostsDBAdapter().getApplicationModel(connection.getHostId());
        }

        if (host != null) {
            // The host gets its merged group config for the connection's protocol, and the other
            // protocol's config is cleared; any other type leaves the host untouched.
            switch (connection.getType()) {
                case ssh:
                case local:
                    HostUtils.mergeGroupSshConfig(host);
                    host.setConfig(ConnectionType.telnet, null);
                    break;
                case telnet:
                    TelnetPropertiesLoader.loadGroupTelnetProperties(host);
                    host.setConfig(ConnectionType.ssh, null);
                    break;
            }

            // Color scheme precedence is a non-empty connection value, then a non-empty host
            // value, and otherwise the preference read earlier.
            if (!TextUtils.isEmpty(connection.getColorScheme())) {
                this.colorScheme = connection.getColorScheme();
            } else if (!TextUtils.isEmpty(host.getColorScheme())) {
                this.colorScheme = host.getColorScheme();
            }

            // Font size precedence is the connection, then the host, then the preference-derived
            // value. These assignments change only the field, not the already-configured
            // TerminalStyle.
            if (connection.getFontSize() != null) {
                this.fontSize = connection.getFontSize();
            } else if (host.getFontSize() != null) {
                this.fontSize = host.getFontSize();
            }
        } else if (connection != null) {
            if (!TextUtils.isEmpty(connection.getColorScheme())) {
                this.colorScheme = connection.getColorScheme();
            }

            if (connection.getFontSize() != null) {
                this.fontSize = connection.getFontSize();
            }
        }
    }

    /**
     * Returns the position of the stored hotkeys value in the terminal_hotkeys_setting_value
     * resource array, or -1 when that array does not contain the value.
     */
    private int getHotkeysIndex(SharedPreferences sp) {
        Context context = TermiusApplication.getTermiusAppContext();

        String hotkeysKey = sp.getString(context.getString(R.string.settings_key_hotkeys_settings), context.getString(R.string.settings_hotkeys_default_value));
        return Arrays.asList(context.getResources().getStringArray(R.array.terminal_hotkeys_setting_value)).indexOf(hotkeysKey);
    }

    public int getBackBufferSize() {
        return backBufferSize;
    }

    public TerminalStyle getTerminalStyle() {
        return terminalStyle;
    }

    public String getEmulation() {
        return emulation;
    }

    public String getColorScheme() {
        return colorScheme;
    }

    public int getFontSize() {
        return fontSize;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    public int getSwipeTimer() {
        return swipeTimer;
    }
}
