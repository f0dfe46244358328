package com.fenvedex;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A method of a class file: a member that may carry one Code attribute (its header) and one
 * Exceptions attribute (its trailer) beside the attributes MemberInfo keeps as they were read.
 */
public final class ObjectBlock extends MemberInfo {
   private CodeAttributeWriter header;
   private RawRecord trailer;

   public ObjectBlock(ConstantPool ex, int idx, Descriptor head, Descriptor tail, int pageType, int dataLen, byte[] data, int src, int offset) {
      super(ex, idx, head, tail);
      // offset is used as the byte count copied from data starting at src.
      byte[] buf = new byte[offset];
      System.arraycopy(data, src, buf, 0, offset);
      this.header = new CodeAttributeWriter(this, pageType, dataLen, buf);
      // The new header is the only chunk so far; getTrailer raises this count if a trailer is
      // added later.
      this.attributeCount = 1;
   }

   public ObjectBlock(ClassDataReader in, ConstantPool ex) throws IOException {
      super(in, ex);
   }

   void addAttribute(RawRecord chunk) throws IOException {
      int kind = chunk.getOffset();
      if(kind == cp.findCode()) {
         this.header = new CodeAttributeWriter(this, chunk);
      } else if(kind == cp.findExceptions()) {
         this.trailer = chunk;
      } else {
         super.addAttribute(chunk);
      }

   }

   void writeAttributes(DataOutputStream out) throws IOException {
      // The trailer is written before the header, and both come before the base chunks.
      if(this.trailer != null) {
         this.trailer.writeTo(out);
      }

      if(this.header != null) {
         this.header.writeTo(out);
      }

      super.writeAttributes(out);
   }

   public boolean isEmpty() {
      return header == null;
   }

   public CodeAttributeWriter getHeader() {
      return this.header;
   }

   public RawRecord getTrailer() {
      // Created lazily, so attributeCount grows by one only the first time a trailer is asked for.
      if(this.trailer == null) {
         this.trailer = new MethodWriter(this.cp);
         ++this.attributeCount;
      }

      return this.trailer;
   }
}
