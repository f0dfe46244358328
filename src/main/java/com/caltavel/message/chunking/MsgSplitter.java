package com.caltavel.message.chunking;

import com.caltavel.message.Message;
import com.caltavel.util.Env;
import com.caltavel.util.Zipper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import java.util.Base64;

import org.apache.log4j.Logger;

/**
* This class is passed a <code>com.caltavel.message.Message</code> through
* <code>setMsg()</code> and emits the data in byte arrays with
* <code>getChunkCt()</code> of them and the total number of bytes in a
* <code>int</code> from <code>getByteCt()</code>. The
* <code>getChunk()</code> method takes an integer
* corresponding to a chunk in the set <code>{{0}...{getChunkCt()-1}}</code>
* and returns the <code>byte[]</code>.
*
* <p/>Each byte array is to be no larger than <code>SizeOfChunks</code>.
* When the
* UseBase64 parameter is true, <code>setMsg1()</code> encodes the
* data with Base64.
*/
public class MsgSplitter {

  private static Logger LOG = Logger.getLogger(MsgSplitter.class);

  private   int ChunkCt = 0;
  private   int ByteCt = 0;
  private   byte[] bytes;  // byte data portion
  private   int ChunkSize;
  private   boolean UseBase64;

  private File tempFile;
  private BufferedInputStream bin;
  private byte[] buffer;
  private Message msg;


  /**
  * Writes the int as four big-endian bytes into buffer starting at off.
  */

  public static void IntToByteArray(int myInt, byte[] buffer, int off) {
    // Byte 3-i gets bits 8i to 8i+7, so 300 (0x12C) becomes 00 00 01 2C in buffer[off] to
    // buffer[off+3].
    for (int i = 0; i < 4; i++) {    // convert the length into a 4 byte number
       buffer[(3-i)+off] = (byte) ((myInt >> (8*i)) & 0xFF);
     }
  }


  /**
  * Constructor for the class, which splits the incoming data into chunks.
  *
  * @param SizeOfChunks The size of each chunk.
  * @param EncodeWithBase64 Is the data encoded with Base64?
  */

  public MsgSplitter(int SizeOfChunks, boolean EncodeWithBase64) {

    ChunkSize = SizeOfChunks;
    UseBase64 = EncodeWithBase64;
    // ChunkSize must be above zero, since chunk counts are found by dividing by it. This buffer is
    // reused to copy the zipped attachment.
    buffer = new byte[ChunkSize];
  }

  /**
  * Serializes the message and its zipped attachment into a temp file
  * from which the chunks are read.
  *
  * @param msg The Message to be split into chunks
  */

  public void setMsg(Message msg) throws IOException {

    this.msg = msg;

    // The temp file holds 4 bytes of serialized length, 4 bytes of zipped attachment length, the
    // serialized part, then the zipped attachment. MsgUnifier reads the same layout.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(out);
    boolean attachment = msg.hasAttachment();
    File f = null;
    // A missing attachment file clears the flag, so the receiver expects neither a file name nor
    // attachment bytes.
    if(attachment == true) {

      String path = msg.getAttachment().getPath();
      LOG.debug("Attachment Path:"+path);
      f = new File(path);
      if(f.exists()==false) {
        attachment = false;
        LOG.error("The message's attachment is missing. The missing attachment will not be sent. [path="+path+"]");
      }
    }
    // The flag goes first so that, after the message, the reader knows whether a file name
    // follows.
    oos.writeBoolean(attachment);
    oos.writeObject(msg);
    File zippedFile = null;
    int lenFile = 0;
    if(attachment == true) {
      LOG.debug("File to Zip:"+f);
      Zipper zipper = new Zipper();
      zippedFile = zipper.zip(f, createTempZipFile());
      LOG.debug("Zipped Attachment:"+zippedFile);
      // The name goes into the serialized part after the message, and the receiver reads it in
      // that order.
      oos.writeObject(f.getName());
      lenFile = (int) zippedFile.length();
    }

    // Taken after the name is written, so ByteCt includes the name.
    byte[] b = out.toByteArray();
    ByteCt = b.length;
    tempFile = createTempFile();
    // If dispose is never called, the file is still removed when the JVM exits normally.
    tempFile.deleteOnExit();
    FileOutputStream file = new FileOutputStream(tempFile);
    BufferedOutputStream bout = new BufferedOutputStream(file);

    byte[] byteCount = new byte[4];//fill the first 4 byts with the length of
    // the object and the second 4 with the length of the attachment
    IntToByteArray(ByteCt, byteCount, 0);
    bout.write(byteCount);
    byte[] fileLength = new byte[4];
    IntToByteArray(lenFile, fileLength, 0);
    bout.write(fileLength);
    bout.write(b);

    // Write the attachent out to the temp file.
    if(attachment == true && zippedFile.exists() == true) {

      BufferedInputStream bin = new BufferedInputStream(new FileInputStream(zippedFile));

      int BUFFER_LEN = ChunkSize;
      int num, off=0;
      try {
        while((num=bin.read(buffer,off,BUFFER_LEN)) != -1) {
          bout.write(buffer,off,num);
        }
      }
      catch(Exception e) {
        e.printStackTrace();
      }
      bin.close();

    }
    bout.close();

    // Example: 1000 serialized bytes and 5000 zipped bytes with ChunkSize 1024 give ByteCt = 1000
    // + 5000 + 8 = 6008 and ChunkCt = 5 + 1 = 6. The last chunk holds 888 bytes.
    ByteCt += (lenFile+8);
    ChunkCt = ByteCt/ChunkSize;
    if(ByteCt%ChunkSize != 0) {
      ChunkCt++;
    }
    LOG.debug("ByteCount="+ByteCt+", ChunkCt="+ChunkCt+", FileLength="+lenFile);

    // Only the zip copy is deleted here; the chunks are read from tempFile.
    if(zippedFile != null) {
      zippedFile.delete();
    }

  }


  /**
   * Create a temporary file instance that will hold the
   * zipped attachment.
   */
  private File createTempZipFile() {
    File tempFile = null;
    try {
      // The message id is the name prefix. createTempFile throws when the prefix is shorter than
      // three characters, and the file then goes in the peers home directory.
      tempFile = File.createTempFile(msg.getHeader().getMessageID(), ".zip");
    }
    catch(Exception e) {
      tempFile = new File(Env.get("com.caltavel.peers.home"), msg.getHeader().getMessageID()+".zip");
    }
    if(tempFile == null) {
      tempFile = new File(System.getProperty("user.home"), "." + msg.getHeader().getMessageID()+".zip");
    }
    return tempFile;
  }

  /**
   * Create a temporary file instance
   */
  private File createTempFile() {
    File tempFile = null;
    try {
      tempFile = File.createTempFile(msg.getHeader().getMessageID(), ".komsg");
    }
    catch(Exception e) {
      tempFile = new File(Env.get("com.caltavel.peers.home"), msg.getHeader().getMessageID()+".komsg");
    }
    if(tempFile == null) {
      tempFile = new File(System.getProperty("user.home"), "." + msg.getHeader().getMessageID()+".komsg");
    }
    return tempFile;
  }


  /**
   * Builds the whole stream in memory with the attachment unzipped, using the same 8-byte header
   * as setMsg. If setMsg was not called on this splitter, getChunk reads from bytes.
   */
  public void setMsg1(Message msg) throws IOException {

    this.msg = msg;

    // Add the Message object to the byte array
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(out);
    boolean attachment = msg.hasAttachment();
    oos.writeBoolean(attachment);
    oos.writeObject(msg);

    File f = null;
    int lenFile = 0;
    if(attachment == true) {
      String path = msg.getAttachment().getPath();
      f = new File(path);
      oos.writeObject(f.getName());
      lenFile = (int) f.length();
    }

    byte[] b = out.toByteArray();
    ByteCt = b.length;
    byte[] unencodedBytes = new byte[ByteCt + lenFile + 8];

    IntToByteArray(ByteCt, unencodedBytes, 0);
    IntToByteArray(lenFile, unencodedBytes, 4);

    System.arraycopy(b, 0, unencodedBytes, 8, ByteCt);

    // Copy the attachment into the byte array.
    if(attachment == true) {
      FileInputStream fis = new FileInputStream(f);
      fis.read(unencodedBytes, ByteCt+8, lenFile);
    }

    int ct, i, loc;
    byte[][] arrarrBytes;

    if (UseBase64)
    {
      // Each ChunkSize piece of raw data is encoded on its own, so padding can sit in the middle
      // of the joined data. MsgUnifier.decodeChunks splits it back at each padding run.
      ct = unencodedBytes.length / ChunkSize;
      if (unencodedBytes.length % ChunkSize != 0)  ct++;
      byte[] convert = new byte[ChunkSize];
      arrarrBytes = new byte[ct][2*ChunkSize];
      ByteCt = 0;
      int Size = ChunkSize;
      for (i=0; i<ct; i++) {
        // convert ChunkSize bytes (or however many remain) to Base64
        if(i==ct-1) { Size = unencodedBytes.length - i*ChunkSize; convert = new byte[Size]; }
        System.arraycopy(unencodedBytes, i*ChunkSize, convert, 0, Size);
        arrarrBytes[i] = Base64.getMimeEncoder().encode(convert);
        ByteCt += arrarrBytes[i].length;
      }
      // ByteCt and ChunkCt now count encoded bytes. Example: 3000 raw bytes with ChunkSize 1000
      // give three pieces. Each encodes to 1336 characters plus 17 two-byte line breaks, 1370
      // bytes in all. So ByteCt = 4110 and ChunkCt = 5.
      ChunkCt = ByteCt/ChunkSize;
      if (ByteCt % ChunkSize != 0)  ChunkCt++;
      loc = 0;
      bytes = new byte[ByteCt];
      for (i=0; i<ct; i++) {
        // join the encoded pieces into one array
        System.arraycopy(arrarrBytes[i], 0, bytes, loc, arrarrBytes[i].length);
        loc += arrarrBytes[i].length;
      }
    }
    else
    {
      ByteCt += (lenFile+8);
      ChunkCt = ByteCt/ChunkSize;
      if(ByteCt%ChunkSize != 0) {
        ChunkCt++;
      }
      bytes = unencodedBytes;
    }
  }

  /**
  * Get the number of chunks in the array.
  *
  * @return The number of chunks, <code>ChunkCt</code>.
  */

  public int getChunkCt() {

    return ChunkCt;
  }


  /**
  * Get the number of bytes in the data portion of the array.
  *
  * @return The total number of bytes of data, <code>ByteCt</code>.
  */

  public int getByteCt() {

    return ByteCt;
  }

  /**
  * Get the bytes in chunk number <code>i</code>.
  *
  * @param i The number of the chunk from {0, 1, ..., <code>ChunkCt</code>-1}.
  * @return The bytes of chunk number <code>i</code>.
  */

  public byte [] getChunk(int i) {

    try {

      // The stream opens on the first call and stays open until dispose.
      if(bin == null && tempFile != null) {
        bin = new BufferedInputStream(new FileInputStream(tempFile));
      }

      // An index out of range returns null, not an exception.
      if(i>=ChunkCt || i<0) {
        return null;
      }

      else {
        // Example: ByteCt 6008, ChunkSize 1024, i = 5 give Start = 5120 and len = 888.
        int Start = i * ChunkSize;
        int len;
        if(Start+ChunkSize > ByteCt) {
          len = ByteCt - (Start);
        }
        else
        {
          len = ChunkSize;
        }

        buffer = new byte[len];
        if(tempFile == null) {
          System.arraycopy(bytes, Start, buffer, 0, len);
          return buffer;
        }
        // Reading continues from the stream's position, not from Start. File-backed chunks must
        // therefore be requested in order 0, 1, 2, and each only once.
        bin.read(buffer);
        return buffer;
      }
    }
    catch(Exception e) {
      e.printStackTrace();
      throw new IllegalStateException("Unable to read chunk " + i, e);
    }

  }

  /**
   * Close the chunk stream and delete the temp file
   * that holds the serialized message.
   */

  public void dispose() {

    if(bin != null) {
      try {
        bin.close();
      }
      catch(Exception e) {
        e.printStackTrace();
      }
    }

    if(tempFile != null) {
      tempFile.delete();
    }

  }
}
