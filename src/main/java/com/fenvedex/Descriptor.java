/*
 * Holds a class-file name or type descriptor as raw UTF-8 bytes, so that names can be compared,
 * hashed and searched without building strings. A descriptor either views a range of a caller's
 * array, which is then shared, or owns a copy made by the String constructor, substring or
 * replace. Indexes, lengths and charAt work on bytes, not on decoded characters. The hash is fixed
 * when the bytes are set and equals relies on it, so the bytes of a viewed range must not change
 * while the descriptor is in use.
 */
package com.fenvedex;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * A name or type descriptor of a class file, kept as the bytes of its UTF8 constant pool entry.
 * It may view a range of a shared buffer (such as the bytes of a class file) or own its bytes.
 * The hash code depends only on the bytes and is never negative.
 */
public final class Descriptor implements Comparable {

    private byte[] buffer;
    private int start;
    private int length;
    private int hash;

    public Descriptor(String text) {
        try {
            buffer = text.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.getMessage());
        }
        length = buffer.length;
        hash = hashCode(buffer, 0, length);
    }

    /**
     * The given hash is stored as is. It must equal hashCode(buffer, start, length), otherwise
     * equals and hashCode disagree with descriptors built from the same bytes.
     */
    public Descriptor(byte[] buffer, int start, int length, int hash) {
        this.buffer = buffer;
        this.start = start;
        this.length = length;
        this.hash = hash;
    }

    public static Descriptor create(String text) {
        return new Descriptor(text);
    }

    public static int hashCode(byte[] buffer, int start, int length) {
        int h = 0;
        for (int i = start, end = start + length; i < end; i++)
            h = 31 * h + buffer[i];
        // Clearing the sign bit keeps the hash zero or positive even when the sum overflows.
        return h & Integer.MAX_VALUE;
    }

    /**
     * Makes this descriptor view another range.
     */
    public void set(byte[] buffer, int start, int length) {
        this.buffer = buffer;
        this.start = start;
        this.length = length;
        this.hash = hashCode(buffer, start, length);
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getStart() {
        return start;
    }

    public int length() {
        return length;
    }

    public char charAt(int index) {
        return (char) (buffer[start + index] & 0xFF);
    }

    public int indexOf(char c, int from) {
        for (int i = from; i < length; i++)
            if (charAt(i) == c) return i;
        return -1;
    }

    public int indexOf(char c) {
        return indexOf(c, 0);
    }

    public int lastIndexOf(char c) {
        for (int i = length; i-- > 0;)
            if (charAt(i) == c) return i;
        return -1;
    }

    public Descriptor substring(int from, int to) {
        byte[] b = new byte[to - from];
        System.arraycopy(buffer, start + from, b, 0, b.length);
        // The copy owns a new array, so it no longer shares the source buffer.
        return new Descriptor(b, 0, b.length, hashCode(b, 0, b.length));
    }

    public Descriptor substring(int from) {
        return substring(from, length);
    }

    public Descriptor replace(char oldChar, char newChar) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            byte c = buffer[start + i];
            b[i] = (c == (byte) oldChar) ? (byte) newChar : c;
        }
        return new Descriptor(b, 0, length, hashCode(b, 0, length));
    }

    public boolean startsWith(Descriptor prefix) {
        if (prefix.length > length) return false;
        for (int i = 0; i < prefix.length; i++)
            if (buffer[start + i] != prefix.buffer[prefix.start + i]) return false;
        return true;
    }

    public boolean startsWith(String prefix) {
        return startsWith(new Descriptor(prefix));
    }

    public boolean endsWith(Descriptor suffix) {
        int offset = length - suffix.length;
        if (offset < 0) return false;
        for (int i = 0; i < suffix.length; i++)
            if (buffer[start + offset + i] != suffix.buffer[suffix.start + i]) return false;
        return true;
    }

    public void write(DataOutputStream out) throws IOException {
        out.write(buffer, start, length);
    }

    public int hashCode() {
        return hash;
    }

    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Descriptor)) return false;
        Descriptor d = (Descriptor) o;
        // A differing length or cached hash rejects the pair before the byte loop runs.
        if (d.length != length || d.hash != hash) return false;
        for (int i = 0; i < length; i++)
            if (buffer[start + i] != d.buffer[d.start + i]) return false;
        return true;
    }

    public int compareTo(Object o) {
        Descriptor d = (Descriptor) o;
        int n = Math.min(length, d.length);
        for (int i = 0; i < n; i++) {
            // Bytes are compared unsigned, so the order follows byte values from 0 to 255. When
            // one descriptor is a prefix of the other, the shorter sorts first: "ab" against "abc"
            // gives 2 - 3 = -1.
            int diff = (buffer[start + i] & 0xFF) - (d.buffer[d.start + i] & 0xFF);
            if (diff != 0) return diff;
        }
        return length - d.length;
    }

    public String toString() {
        try {
            return new String(buffer, start, length, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
