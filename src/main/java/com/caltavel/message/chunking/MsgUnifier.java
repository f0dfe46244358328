package com.caltavel.message.chunking;

import com.caltavel.message.Message;
import com.caltavel.util.Env;
import com.caltavel.util.Zipper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Calendar;

import java.util.Base64;

import org.apache.log4j.Logger;

/**
Maintains a list of chunks of a <code>Message</code> as they arrive. Accepts chunks using the
<code>addChunk()</code> command, and keeps track of their positions so that
a complete object can be created when all chunks are received.  The data portion
is stored in a byte array or a temp file, with a flag per chunk indicating whether the
chunk is present or not. This class is also responsible of setting the path of the
unpacked attachment on the message.

<p/>This class also helps a sender re-send chunks to a client.  This can be done
with the question <code>NextMissing()</code> on which it responds
with the index of a first chunk where there is a hole in the data. For example,
if a client indicates that chunks 0-2 have been received, and chunk 4 has been
received, the return value will be 3. This facilitates the process of re-sending
missing chunks.
*/

public class MsgUnifier {

  private static Logger LOG = Logger.getLogger(MsgUnifier.class);
  private boolean MsgComplete = false;
  private int ChunkCt = 0;
  private int ChunksReceived = 0;
  private long lastUpdateTime = 0;

  private byte[] bytes;  // byte data portion
  private boolean[] ChunkPresent;
  private int ChunkSize;
  private boolean UseBase64;
  private String id = "ktempmsg";  // For use if we have more than one unifier, with different identifiers.

  private boolean writeToFile = false;
  private int maxInMemoryBytes;
  private boolean deleteFileWhenFinished;
  private File outputFile;
  private BufferedOutputStream bufferOut;

  /** The classes a message and its attachment name are written with; any other class is rejected. */
  private static final ObjectInputFilter MESSAGE_CLASSES = ObjectInputFilter.Config.createFilter(
      "com.caltavel.message.MessageImpl;com.caltavel.message.HeaderImpl;com.caltavel.message.BodyImpl;"
      + "com.caltavel.message.OperationBody;com.caltavel.message.AttachmentImpl;com.caltavel.message.SecurityAttributesImpl;"
      + "java.util.ArrayList;java.util.Hashtable;java.util.Map$Entry;java.lang.String;java.lang.Object;!*");

  /**
   * Convert four bytes into an integer.
   */
  public static int ByteArrayToInt(byte[] buffer, int offset)
  {
    int n = 0;
    for (int i=0; i < 4; i++) {
      int shift = (3-i)*8;
      n+= (0xFF & buffer[offset+i]) << shift;
    }
    return n;
  }

  public MsgUnifier(int SizeOfChunks, boolean EncodeWithBase64) {
    ChunkSize = SizeOfChunks;
    UseBase64 = EncodeWithBase64;
    lastUpdateTime = Calendar.getInstance().getTimeInMillis();
    maxInMemoryBytes = SizeOfChunks * 5;
  }


  public MsgUnifier(int SizeOfChunks, boolean EncodeWithBase64, String id) {
    this(SizeOfChunks, EncodeWithBase64);
    this.id = id;
  }


  /**
   * Get the identifier for this msg unifier.  This helps write code
   * that keeps track of multiple objects being reassembled.
   */

  public String getID() {
    return id;
  }


  /**
  * Get the boolean value indicating whether the message is complete.
  *
  * @return Is the message complete, <code>MsgComplete</code>?
  */

  public boolean IsMsgComplete() {
    return MsgComplete;
  }


  /**
   * Get the <code>Message</code> formed from the data. This should only be called if the
   * message is complete.
   *
   * @return The message formed from the data or null if the message is not complete.
   */

  public Message getMsg() throws IOException, ClassNotFoundException {
    if(MsgComplete == false) {
      return null;
    }
    else {
      if(writeToFile == false) {
        LOG.debug("ASSEMBLE USING ARRAY");
        return assembleUsingArray();
      }
      else {
        LOG.debug("ASSEMBLE USING FILE");
        return assembleUsingFile();
      }
    }
  }

  /** Each chunk was encoded on its own, so each padded piece is decoded on its own. */
  private static byte[] decodeChunks(byte[] encoded) throws IOException {
    ByteArrayOutputStream decoded = new ByteArrayOutputStream();
    for (String piece : new String(encoded).split("(?<==)(?=[^=])")) {
      decoded.write(Base64.getMimeDecoder().decode(piece));
    }
    return decoded.toByteArray();
  }

  protected Message assembleUsingArray() throws IOException, ClassNotFoundException {

    byte[] decodedBytes;
    if (UseBase64) {  // If true, we need to decode Base 64 first
      decodedBytes = decodeChunks(bytes);
    }
    else {
      decodedBytes = bytes;
    }

    int streamSize = ByteArrayToInt(decodedBytes, 0);
    byte[] stream = new byte[streamSize];
    System.arraycopy(decodedBytes, 8, stream, 0, streamSize);

    int fileSize = ByteArrayToInt(decodedBytes, 4);
    ByteArrayInputStream in = new ByteArrayInputStream(stream);
    ObjectInputStream ois = new ObjectInputStream(in);
    ois.setObjectInputFilter(MESSAGE_CLASSES);
    boolean attachment = ois.readBoolean();
    Message msg = (Message)ois.readObject();

    if(attachment == true) {
      String name = (String)ois.readObject();
      String path = System.getProperty("user.dir")+System.getProperty("file.separator")+name;
      File f = null;
      try {
        LOG.debug("Attachment Temp File [name="+name+"]");
        f = createTempFile(createTempFileName(name, msg.getAttachment().getPath()), createTempFileExtension(msg.getAttachment().getPath()));
        LOG.debug("Attachment Temp File [file="+f+"]");
      }
      catch(Exception e) {
        LOG.error("", e);
        f = new File(path);
      }

      FileOutputStream fos = new FileOutputStream(f);
      fos.write(decodedBytes, streamSize+8, fileSize);
      fos.close();
      Zipper zipper = new Zipper();
      File unzippedFile = zipper.unzip(f, null);
      LOG.debug("Attachment Temp File 2 [file="+unzippedFile.getAbsolutePath()+"]");
      msg.getAttachment().setPath(unzippedFile.getAbsolutePath());
    }

    return msg;
  }


  protected Message assembleUsingFile() throws IOException, ClassNotFoundException {

    bufferOut.close();
    if (UseBase64) {  // If true, we need to decode Base 64 first
      Files.write(outputFile.toPath(), decodeChunks(Files.readAllBytes(outputFile.toPath())));
    }
    BufferedInputStream bin = new BufferedInputStream(new FileInputStream(outputFile));
    byte[] b = new byte[4];
    bin.read(b);
    int streamSize = ByteArrayToInt(b, 0);
    byte[] stream = new byte[streamSize];

    // the attachment length is read but not used
    b = new byte[4];
    bin.read(b);
    ByteArrayToInt(b, 0);

    bin.read(stream);

    ByteArrayInputStream in = new ByteArrayInputStream(stream);
    ObjectInputStream ois = new ObjectInputStream(in);
    ois.setObjectInputFilter(MESSAGE_CLASSES);
    boolean attachment = ois.readBoolean();
    Message msg = (Message)ois.readObject();

    if(attachment == true) {
      String name = (String)ois.readObject();
      String path = System.getProperty("user.dir")+System.getProperty("file.separator")+name;
      File f = null;
      try {
        LOG.debug("Attachment Temp File [name="+name+"]");
        f = createTempFile(createTempFileName(name, msg.getAttachment().getPath()), createTempFileExtension(msg.getAttachment().getPath()));
        LOG.debug("Attachment Temp File [file="+f+"]");
      }
      catch(Exception e) {
        LOG.error("", e);
        f = new File(path);
      }

      FileOutputStream fos = new FileOutputStream(f);

      int BUFFER_LEN = ChunkSize;
      byte[] buffer = new byte[BUFFER_LEN];
      int num, off=0;
      try {
        while((num=bin.read(buffer,off,BUFFER_LEN)) != -1) {
          fos.write(buffer,off,num);
        }
      }
      catch(Exception e) {
        e.printStackTrace();
      }

      fos.close();
      LOG.debug("Attachment Temp File [file="+f.getAbsolutePath()+"]");
      Zipper zipper = new Zipper();
      File unzippedFile = zipper.unzip(f, null);
      LOG.debug("Unzipped File [file="+unzippedFile.getAbsolutePath()+"]");
      msg.getAttachment().setPath(unzippedFile.getAbsolutePath());
    }

    bin.close();

    if(deleteFileWhenFinished == true) {
      outputFile.delete();
    }

    return msg;
  }


  protected File createTempFile(String name, String ext) {
    String tempDirPath = Env.get("com.caltavel.temp.home");
    File tempDir = new File(tempDirPath);
    return new File(tempDir, name+ext);
  }


  protected String createTempFileName(String name, String path) {

    File f = new File(path);

    try {
      name = name.substring(0, name.lastIndexOf("."));
    }
    catch(Exception e1) {
      e1.printStackTrace();
    }

    name += createTempFileID(path);
    LOG.debug("Attachment [name="+name+"]");
    return name;
  }


  protected String createTempFileExtension(String path) {

    File f = new File(path);
    String name = f.getName();
    String ext = "";
    try{
      ext = name.substring(name.lastIndexOf("."));
    }
    catch(Exception e){};

    return ext+".zip";
  }


  protected String createTempFileID(String path) {

    return String.valueOf(path.hashCode());
  }


  /**
  * Returns the total number of chunks that are expected for the message. The message is not complete
  * until all of these have come in.
  *
  * @return The expected number of chunks.
  */

  public int getChunkCt() {
    return ChunkCt;
  }


  /**
  * Returns the number of chunks the message has that have been received so far.
  *
  * @return The number of chunks received.
  */

  public int getChunkCtRecived() {
    return ChunksReceived;
  }


  /**
  * Returns the number of chunks we're missing.
  *
  * @return The number of chunks still expected.
  */

  public int getChunkCtMissing() {
    return ChunkCt - ChunksReceived;
  }


  /**
   * Get the time that the last chunk was added.
   */

  public long getLastChunkAddedTime() {
    return lastUpdateTime;
  }


  /**
   * Set the output file that the data will be assembled within.
   */

  public void setOutputFile(File outputFile, boolean deleteFileWhenFinished) {
    this.outputFile = outputFile;
    this.deleteFileWhenFinished = deleteFileWhenFinished;
  }


  /**
  * Accepts a chunk of bytes indicating the size of the entire object so we can
  * preallocate the data chunk byte array, sends the starting byte for that chunk,
  * and the data.
  *
  * @param TotalBytes The total number of bytes expected for the message.
  * @param StartingByte The starting byte that this chunk represents.
  * @param data The bytes of the chunk.
  * @param dataLen The length of the byte array.
  */

  public void addChunk(int TotalBytes, int StartingByte, int dataLen, byte[] data) {

    if(ChunkCt == 0) {
      ChunkCt = TotalBytes/ChunkSize;
      if(TotalBytes % ChunkSize != 0) {
        ChunkCt++;
      }
      ChunkPresent = new boolean[ChunkCt];
      for(int i=0; i<ChunkCt; i++) {
        ChunkPresent[i] = false;
      }
      try {
        // use a file when the total bytes are more than the max in memory size
        writeToFile = TotalBytes > maxInMemoryBytes;

        if(writeToFile == false ) {
          bytes = new byte[TotalBytes];
        }
        else {
          setOutputFile(createTempFile(), true);
          int bufferSize = ChunkSize;
          if(TotalBytes == dataLen) {
            bufferSize = dataLen;
          }
          LOG.debug("Create Buffer");
          bufferOut = new BufferedOutputStream(new FileOutputStream(outputFile), maxInMemoryBytes);
        }
      }
      catch(Exception e) {
        e.printStackTrace();
      }
    }
    LOG.info("data-length="+data.length+", TotalBytes="+TotalBytes+", StartingByte="+StartingByte+
                       ", dataLen="+dataLen+", bytes="+ (bytes != null ? bytes.length : 0));

    if(writeToFile == false) {
      LOG.debug("WRITE TO ARRAY");
      System.arraycopy(data, 0, bytes, StartingByte, dataLen);
    }
    else {
      LOG.debug("WRITE TO FILE");
      try {
        try (RandomAccessFile raf = new RandomAccessFile(outputFile, "rw")) {
          raf.seek(StartingByte);
          raf.write(data, 0, dataLen);
        }
      }
      catch(Exception e) {
        e.printStackTrace();
      }
    }
    ChunksReceived++;
    lastUpdateTime = Calendar.getInstance().getTimeInMillis();
    int ChunkNumber = StartingByte/ChunkSize;
    ChunkPresent[ChunkNumber] = true;
    boolean done = true;
    for(int i=0; i<ChunkCt; i++) {
      if(ChunkPresent[i]==false) {
        done = false;
        break;
      }
    }
    MsgComplete = done;
  }


  /**
   * Ask the question of which chunk near the beginning of the sequence is missing.
   * This is the chunk index and not the offset.
   *
   * @param StartAt The index of the chunk to start looking for missing pieces.
   * @return The index of the first missing chunk near the beginning of the sequence, or -1.
   */

  public int NextMissing(int StartAt) {
    if(MsgComplete==true) {
      return -1;
    }
    int i = StartAt;
    while(ChunkPresent[i]==true) {
      i++;
      if(i>=ChunkCt) {
        i=0;
      }
      if(i==StartAt) {
        return -1;
      }
    }
    return i;
  }


    /**
   * Create a temporary file instance
   */
    protected File createTempFile() {

      File temp = null;
      try {
        temp = File.createTempFile(getID(), ".kmsg");
      }
      catch(Exception e) {
        temp = new File(Env.get("com.caltavel.peers.home"), getID());
      }

      if(temp == null) {
        temp = new File(System.getProperty("user.home"), "." + getID()+".kmsg");
      }

      LOG.debug("TempFile="+temp);
      return temp;
    }


}
