package com.fenvedex;

import java.util.ArrayList;

/**
 * Object whose byte array is spread over a head buffer and a chain of extra
 * segments. The data size is stored as an integer at offset 12 of the head.
 */
public abstract class ChainedBuffer extends ObjectRef {

  /**
   * This is the payload bytes per chained segment, i.e. the segment header size minus its first 12
   * bytes. For example, a header size of 64 gives 52.
   */
  private int segmentSize;
  private int headerSize;
 
  private ObjectRef[] children;

  protected void init() {
    super.init();
    computeSizes();
  }

  /**
   * A head read from the file: its chain is followed again.
   */
  protected void reset() {
    super.reset();
    rebuild();
  }

  /**
   * Called by init() and rebuild() to compute segment size.
   */
  private void computeSizes() {
    headerSize = cache.getFilePageSize();
    segmentSize = headerSize - 12;
  }

  /**
   * Release the children back to the buffer pool.
   */
  protected void releaseChildren() {
    BufferPool bpool = cache;
    ObjectRef[] arr = children;
    // children is null until the chain has been built, and then there is nothing to release.
    if (arr == null) return;
    for (int i = arr.length; i-- > 0; ) {
      bpool.release(arr[i]);
    }
  }

  /**
   * Rebuild the list of children and recompute segment and header sizes.
   */
  protected void rebuild() {
    buildChain();
    computeSizes();
  }

  /**
   * Rebuild the list of children.
   */
  protected void relink() {
    buildChain();
  }
  
  /**
   * Reconstruct the list of children
   */
  private void buildChain() {
    ArrayList al = new ArrayList();
    ObjectRef next = this;
    // The chain is followed through each reference until deref returns null, collecting every
    // linked segment in order.
    while ((next = next.deref(false)) != null) {
      al.add(next);
    }
    children = (ObjectRef[]) al.toArray(new ObjectRef[al.size()]);
  }

  public void flush() {
    super.flush();
    if (children != null) {
      for (int i = children.length; i-- > 0; ) children[i].flush();
    }
  }

  /**
   * Resize the chain of segments to hold the given capacity.
   */
  public final void resize(int capacity) {
    if (capacity < 0) return;
    // Number of extra segments beyond the head. For example, capacity 100 with segmentSize 52
    // gives (99)/52 = 1. Capacity 0 gives 0.
    int needs = (capacity - 1) / segmentSize;
    int old = children == null ? 0 : children.length;
    if (old < needs) {
      ObjectRef[] arr = new ObjectRef[needs];
      if (old > 0) System.arraycopy(children, 0, arr, 0, old);
      children = arr;
      // The new segments are linked from the current tail, which is the head itself when there are
      // no children yet.
      ObjectRef prev = old == 0 ? this : arr[old - 1];
      prev.markChanged();
      for (int i = old; i < needs; i++) {
        ObjectRef next = (ObjectRef) cache.allocate(10);
        prev.setRefId(next.id);
        prev = next;
        arr[i] = next;
      }
    }
    else if (needs < old) {
      ObjectRef[] arr = children;
      for (int i = old; --i >= needs; ) {
        cache.release(arr[i]);
      }
      // The new tail's reference is cleared so the chain ends at the retained segments.
      ObjectRef last = needs == 0 ? this : arr[needs - 1];
      last.setRefId(0);
      last.markChanged();
      if (needs > 0) {
        children = new ObjectRef[needs];
        System.arraycopy(arr, 0, children, 0, needs);
      }
      else {
        children = null;
      }
    }
  }

  public final void dropChildren() {
    children = null;
  }

  /**
   * Writes an array of bytes including the object data array size at the
   * head.
   */
  public final void writeBytes(byte[] src, int offset, int len) {
    // Four extra bytes are reserved for the length stored at offset 12.
    resize(len + 4);
    setInt(12, len);
    // The head holds segmentSize-4 payload bytes from offset 16. Each following segment holds
    // segmentSize bytes from offset 12.
    int delta = segmentSize - 4;
    int size = Math.min(len, delta);
    System.arraycopy(src, offset, buffer, 16, size);
    markChanged();
    int segno = 0;
    while (size < len) {
      offset += size;
      len -= size;
      size = Math.min(len, segmentSize);
      BufferSegment seg = children[segno++];
      System.arraycopy(src, offset, seg.getBuffer(), 12, size);
      seg.markChanged();
    }
  }

  public final byte[] readBytes() {
    // The length is the one written by writeBytes. The copy mirrors its layout exactly.
    int len = getInt(12);
    byte[] results = new byte[len];
    int delta = segmentSize - 4;
    int size = Math.min(len, delta);
    System.arraycopy(buffer, 16, results, 0, size);
    int i = 0;
    int segno = 0;
    while (size < len) {
      i += size;
      len -= size;
      size = Math.min(len, segmentSize);
      ObjectRef seg = children[segno++];
      System.arraycopy(seg.getBuffer(), 12, results, i, size);
    }
    return results;
  }

  public final int readInt(int offset) {
    // Offsets below headerSize are in the head. Beyond it, the offset is mapped to a segment. For
    // example, offset 70 with header 64 and segment 52 goes to child 0 at byte 12+6 = 18.
    if (offset < headerSize) {
      return getInt(offset);
    }
    else {
      offset -= headerSize;
      ObjectRef seg = children[offset / segmentSize];
      return seg.getInt(12 + (offset % segmentSize));
    }
  }

  public final void writeInt(int offset, int value) {
    if (offset < headerSize) {
      setInt(offset, value);
      markChanged();
    }
    else {
      offset -= headerSize;
      ObjectRef seg = children[offset / segmentSize];
      seg.setInt(12 + (offset % segmentSize), value);
      seg.markChanged();
    }
  }

  public final long readLong(int offset) {
    // The low word is masked so that its sign bit is not extended into the high word.
    return (((long) readInt(offset)) << 32) +
      ((long) readInt(offset + 4) & 0xffffffffL);
  }

  public final void writeLong(int offset, long value) {
    writeInt(offset, (int) (value >>> 32));
    writeInt(offset + 4, (int) (value & 0xffffffffL));
  }

  public final int readUnsignedByte(int offset) {
    byte b;
    if (offset < headerSize) {
      b = buffer[offset];
    }
    else {
      offset -= headerSize;
      ObjectRef seg = children[offset / segmentSize];
      byte[] buf = seg.getBuffer();
      b = buf[12 + offset % segmentSize];
    }
    return b & 0xff;
  }

  public final void writeByte(int offset, int value) {
    if (offset < headerSize) {
      buffer[offset] = (byte) value;
      markChanged();
    }
    else {
      offset -= headerSize;
      ObjectRef seg = children[offset / segmentSize];
      byte[] buf = seg.getBuffer();
      buf[12 + offset % segmentSize] = (byte) value;
      seg.markChanged();
    }
  }

}
