/*
 * Builds and updates an index of files on disk. index(File, String) fires STARTED, then filters
 * the file. If no index exists yet, it writes the whole tree into a new one. Otherwise it asks
 * IndexUtility which files are new or changed; stale entries are deleted along the way, and the
 * rest are added with a fresh writer. STOPPED follows on success or on an IOException. Listeners
 * are called synchronously on the indexing thread, and getInstance shares one instance configured
 * from the environment.
 */
package com.caltavel.search;

import com.caltavel.util.Env;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;

public class IndexFiles implements Index {
  
  private static IndexFiles instance;
  /**
   * Watched path strings. IndexUpdateThread removes entries for vanished files through its
   * iterator. setIndexedFiles swaps in the caller's list itself.
   */
  private List TEMP_INDEXED_FILE_LIST = new ArrayList();
  private String indexDir;
  private List listeners;
  
  public IndexFiles(String indexDir) {
    this.indexDir = indexDir;
    listeners = new ArrayList();
  }
  
  /**
   * The shared instance reads its directory from "com.caltavel.search.index.home". If that is null,
   * index(File) does nothing.
   */
  public static IndexFiles getInstance() {
    if (instance == null) {
      instance = new IndexFiles(Env.get("com.caltavel.search.index.home"));
    }
    
    return instance;
  }
  
  public List getIndexedFiles() {
    return TEMP_INDEXED_FILE_LIST;
  }
  
  public void setIndexedFiles(List paths) {
    TEMP_INDEXED_FILE_LIST = paths;
  }
  
  /**
   * Each file runs its own full STARTED-to-STOPPED cycle, with its own reader and writer.
   */
  public void index(File[] files) {
    for (int i=0; i<files.length; i++) {
      index(files[i]);
    }
  }
  
  public void index(File file) {
    System.out.println("index file: (" + file + ")");
    index(file, indexDir);
  }
  
  public void index(File file, String indexDir) {
    if (indexDir == null) {
      return;
    }
    Date start = new Date();
    
    try { 
      fireIndexEvent(IndexEvent.STARTED, "Indexing ...");
      // counter is static, so it is shared by every instance; it is reset here and counts files
      // handed to a writer during this call.
      counter = 0;

      // Hidden files, links, unreadable files and directories named "Caltavel" are skipped, with no
      // indexing and no index write.
      if (IndexUtility.getFileFilter().accept(file, file.getName())) {
        
        // Passing true to IndexWriter creates the index from scratch; this branch indexes the
        // whole tree without checking anything.
        boolean create = !IndexUtility.indexExists(indexDir); 
        if (create) {
          System.out.println("Create new index");
          // create a new index in the index directory
          IndexWriter writer = new IndexWriter(indexDir, new StandardAnalyzer(), true);
          indexDocs(writer, file);
          writer.optimize();
          writer.close();
        } else {
          System.out.println("Search existing index");
          Directory dir = IndexUtility.getDirectory(indexDir, create);
          List filesToIndex = new ArrayList();
          // forceUnlock removes any leftover lock so the reader can open and delete outdated
          // entries.
          IndexReader reader = IndexUtility.getReader(dir, true);
          if (reader == null) {
            throw new IOException("Cannot open index reader: " + indexDir);
          }
          // This call deletes outdated documents through the reader. Closing the reader commits
          // those deletions and releases the lock before the writer below opens.
          filesToIndex = IndexUtility.createFilesToIndexList(reader, file, filesToIndex);
          reader.close();
          
          if (filesToIndex.size() > 0) {
            System.out.println("Files to index = " + filesToIndex.size());
            // create is false in this branch, so the writer appends to the existing index.
            IndexWriter writer = new IndexWriter(indexDir, new StandardAnalyzer(), create);
            // Files are added from the end of the list back to its start.
            for (int i=filesToIndex.size()-1; i >= 0 ; i--) {
              File f = (File) filesToIndex.get(i);
              indexDocs(writer, f);
            }
            writer.optimize();
            writer.close();
          } else{
            System.out.println("Files to index = 0");
          }
        }
      }
      fireIndexEvent(IndexEvent.STOPPED, "Finished.");

      Date end = new Date();
      // Elapsed milliseconds divided by 1000; for example, 2500 ms prints as 2.5.
      System.out.print((end.getTime() - start.getTime())/1000.0f);      
      System.out.println(" total seconds [" + counter + " files indexed]");
    }
    catch (java.io.IOException e) {
      fireIndexEvent(IndexEvent.STOPPED, "Finished. (Error)");
      System.out.println(" caught a " + e.getClass() + 
      "\n with message: " + e.getMessage());
    }
    
  }

  static int counter=0;
  /**
   * Indexes docs in File or directory
   * 
   * @param writer Writer to the index where the given file/dir info will be stored
   * @param file The file to index or dir to index
   * @throws IOException
   */
  public void indexDocs(IndexWriter writer, File file) throws IOException {
    // Unreadable files and directories are skipped without notice. Directories recurse through the
    // shared filter, and file.list returns null on an I/O error.
    if (file.canRead()) {
      if (file.isDirectory()) {
        String[] files = file.list(IndexUtility.getFileFilter());
        // an IO error could occur
        if (files != null) {
          for (int i = 0; i < files.length; i++) {
            indexDocs(writer, new File(file, files[i]));
          }
        }
      }
      else {
        counter++;
        try {
          writer.addDocument(FileDocument.Document(file, false));
          // Reports progress on every hundredth file; with 250 files, events fire at the 100th and
          // 200th.
          if (counter % 100 == 0) {
            fireIndexEvent(IndexEvent.INDEXING, file.getPath());
          }
        }
        catch (FileNotFoundException fnfe) {
          fnfe.printStackTrace();
        }
      }
    }
  }
  
  /**
   * Deletes every document whose field equals value and returns how many were removed. Any
   * exception, including a reader that could not open, yields 0.
   */
  public int deleteIndex(String fld, String value) {
    try {
      Directory dir = IndexUtility.getDirectory(indexDir, false);    
      IndexReader reader = IndexUtility.getReader(dir, true);
      int numberofDeletedIndices = IndexUtility.deleteIndex(reader, fld, value);
      reader.close();

      return numberofDeletedIndices;
    }  catch (Exception e) {
      e.printStackTrace();
    }    

    return 0;
  }
  
  public void addIndexListener(IndexEventListener l) {
    listeners.add(l);
  }
  
  public void removeIndexListener(IndexEventListener l) {
    listeners.remove(l);
  }
  
  /**
   * Each listener gets its own event object, in registration order.
   */
  protected void fireIndexEvent(int state, String msg) {
    if (listeners != null) {
      for (int i=0; i<listeners.size(); i++) {
        IndexEventListener listener = (IndexEventListener)listeners.get(i);
        IndexEvent e = new IndexEvent(this, state, msg);
        listener.indexEvent(e);
      }
    }
  }

}
