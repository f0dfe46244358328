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

   public ObjectBlock(ConstantPool cp, int modifiers, Descriptor name, Descriptor type, int maxStack, int maxLocals, byte[] data, int src, int length) {
      super(cp, modifiers, name, type);
      // length is the byte count copied from data starting at src.
      byte[] buf = new byte[length];
      System.arraycopy(data, src, buf, 0, length);
      this.header = new CodeAttributeWriter(this, maxStack, maxLocals, buf);
      // The new header is the only chunk so far; getTrailer raises this count if a trailer is
      // added later.
      this.attributeCount = 1;
   }

   public ObjectBlock(ClassDataReader in, ConstantPool cp) throws IOException {
      super(in, cp);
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
