package com.valmenex.terminal.style;

import com.valmenex.terminal.GraphicsCharset;

/**
 * Rendition state applied to newly written cells: the SGR attribute bits (CellCodec layout), the
 * selected character set and the origin mode flag.
 */
public class AttributeState {

    private long attributeBits;
    private boolean originMode;
    private final GraphicsCharset charset = new GraphicsCharset();

    public long getAttributeBits() {
        return attributeBits;
    }

    public void setAttributeBits(long attributeBits) {
        this.attributeBits = attributeBits;
    }

    public boolean isGraphicsCharsetActive() {
        return charset.isLineDrawing();
    }

    public GraphicsCharset getCharset() {
        return charset;
    }

    public boolean isOriginMode() {
        return originMode;
    }

    public void setOriginMode(boolean originMode) {
        this.originMode = originMode;
    }
}
