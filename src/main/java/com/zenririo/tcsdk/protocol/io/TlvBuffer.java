package com.zenririo.tcsdk.protocol.io;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Byte buffer of the TLV wire format, big-endian (network order). A buffer made with () or (int)
 * is written and read out with toByteArray; one made with (byte[], int) is read from the start.
 */
public class TlvBuffer {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final ByteArrayOutputStream out;
    /**
     * Exactly one of out and in is set, depending on the constructor. Reads need a buffer made
     * from data, and writes need a built one.
     */
    private final ByteBuffer in;

    public TlvBuffer() {
        this(32);
    }

    public TlvBuffer(int capacity) {
        // ByteArrayOutputStream rejects a negative size, so a negative capacity becomes 0; the
        // buffer grows as needed.
        out = new ByteArrayOutputStream(Math.max(capacity, 0));
        in = null;
    }

    /**
     * @param mode read mode of the data; every mode reads big-endian
     */
    public TlvBuffer(byte[] data, int mode) {
        // ByteBuffer.wrap starts big-endian at position 0 and shares the caller's array, so later
        // changes to data show through.
        out = null;
        in = ByteBuffer.wrap(data);
    }

    public boolean hasRemaining() {
        return in.hasRemaining();
    }

    /**
     * Each read moves the position and throws BufferUnderflowException when too few bytes remain.
     */
    public byte readByte() {
        return in.get();
    }

    public short readShort() {
        return in.getShort();
    }

    public int readInt() {
        return in.getInt();
    }

    public long readLong() {
        return in.getLong();
    }

    public byte[] readBytes(int length) {
        // A negative length throws NegativeArraySizeException.
        byte[] b = new byte[length];
        in.get(b);
        return b;
    }

    /** Reads the rest of the buffer as a UTF-8 string. */
    public String readString() {
        // With nothing left, this returns an empty string.
        return readString(in.remaining());
    }

    public String readString(int length) {
        return new String(readBytes(length), UTF8);
    }

    public void write(int b) {
        // ByteArrayOutputStream keeps only the low 8 bits, which the shifts below rely on.
        out.write(b);
    }

    public void writeByte(byte b) {
        out.write(b);
    }

    public void writeShort(short v) {
        // The high byte goes first: 0x1234 writes 0x12, then 0x34.
        out.write(v >> 8);
        out.write(v);
    }

    public void writeUInt16(int v) {
        // Only the low 16 bits go out: 65535 writes 0xFF 0xFF, and 65536 writes 0x00 0x00.
        writeShort((short) v);
    }

    public void writeInt(int v) {
        out.write(v >> 24);
        out.write(v >> 16);
        out.write(v >> 8);
        out.write(v);
    }

    public void writeLong(long v) {
        // The high 32 bits go first, which keeps the whole value big-endian.
        writeInt((int) (v >> 32));
        writeInt((int) v);
    }

    public void writeBytes(byte[] b) {
        out.write(b, 0, b.length);
    }

    /** Writes the UTF-8 bytes of the string with no length prefix. */
    public void writeString(String s) {
        // A reader needs the byte length from elsewhere, or reads to the end with readString().
        writeBytes(s.getBytes(UTF8));
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
