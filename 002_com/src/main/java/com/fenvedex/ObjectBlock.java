package com.fenvedex;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Block that may carry one header chunk and one trailer chunk beside the chunks BaseBlock handles.
 */
public final class ObjectBlock extends BaseBlock {
   private BlockHeader header;
   private Chunk trailer;

   public ObjectBlock(BlockStorage ex, int idx, BlockLink head, BlockLink tail, int pageType, int dataLen, byte[] data, int src, int offset) {
      super(ex, idx, head, tail);
      // offset is used as the byte count copied from data starting at src.
      byte[] buf = new byte[offset];
      System.arraycopy(data, src, buf, 0, offset);
      this.header = new BlockHeader(this, pageType, dataLen, buf);
      // The new header is the only chunk so far; getTrailer raises this count if a trailer is
      // added later.
      this.chunkCount = 1;
   }

   public ObjectBlock(BlockInput in, BlockStorage ex) throws IOException {
      super(in, ex);
   }

   void readChunk(Chunk chunk) throws IOException {
      int kind = chunk.getKind();
      if(kind == format.getHeaderKind()) {
         this.header = new BlockHeader(this, chunk);
      } else if(kind == format.getTrailerKind()) {
         this.trailer = chunk;
      } else {
         super.readChunk(chunk);
      }

   }

   void writeBody(DataOutputStream out) throws IOException {
      // The trailer is written before the header, and both come before the base chunks.
      if(this.trailer != null) {
         this.trailer.writeTo(out);
      }

      if(this.header != null) {
         this.header.writeTo(out);
      }

      super.writeBody(out);
   }

   public boolean isEmpty() {
      return blockType == format.getEmptyType();
   }

   public BlockHeader getHeader() {
      return this.header;
   }

   public Chunk getTrailer() {
      // Created lazily, so chunkCount grows by one only the first time a trailer is asked for.
      if(this.trailer == null) {
         this.trailer = new TrailerChunk(this.format);
         ++this.chunkCount;
      }

      return this.trailer;
   }
}
