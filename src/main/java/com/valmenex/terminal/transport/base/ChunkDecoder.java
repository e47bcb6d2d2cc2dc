package com.valmenex.terminal.transport.base;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Decodes text that arrives in chunks: the bytes of a character split across two chunks wait for
 * the next chunk. Malformed or unmappable bytes become the replacement character.
 */
public final class ChunkDecoder {
    private final CharsetDecoder decoder;
    private ByteBuffer pending = ByteBuffer.allocate(0);

    public ChunkDecoder(Charset charset) {
        decoder = charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
    }

    public String decode(byte[] data) {
        ByteBuffer in = ByteBuffer.allocate(pending.remaining() + data.length);
        in.put(pending).put(data).flip();
        CharBuffer out = CharBuffer.allocate((int) (in.remaining() * decoder.maxCharsPerByte()) + 1);
        decoder.decode(in, out, false);
        pending = in;
        out.flip();
        return out.toString();
    }
}
