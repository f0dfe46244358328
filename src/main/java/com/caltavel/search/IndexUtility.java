/*
 * Static helpers over a Lucene index: opening directories and readers, looking up and deleting
 * documents by term, deciding which files need indexing, and the filename filter the indexer
 * shares. Nearly every method catches exceptions, prints them and returns a fallback (true, false,
 * null or 0), so callers see no exceptions from here. createFilesToIndexList combines hasIndex,
 * indexNeedsUpdating and deleteIndex into the incremental update rule.
 */
package com.caltavel.search;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.DateField;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class IndexUtility {
  
  // check to see if an index exists
  public static boolean indexExists(String index) {
    return IndexReader.indexExists(index);
  }
  
  /**
   * Compares the stored "modified" field, converted back to milliseconds, with the file's
   * lastModified. Equal values return false. A different time, no matching document or any error
   * returns true, so the file is re-indexed.
   */
  public static boolean indexNeedsUpdating(IndexReader reader, String fld, String value, long lastModified) {
    try {
      Document doc = getDocument(reader, fld, value);
      if (doc == null) {
        return true;
      }
      long indexedDocModifiedDate = DateField.stringToTime(doc.get("modified"));
      if (indexedDocModifiedDate == lastModified) {
        return false;
      } else {
        return true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return true;
  }

  /**
   * Any exception counts as zero documents, which reads as "not indexed".
   */
  public static boolean hasIndex(IndexReader reader, String fld, String value) {
    int docs = 0;
    try {
      docs = reader.docFreq(new Term (fld, value));
    } catch (Exception e) {
      e.printStackTrace();
    }
    return docs > 0;
  }
  
  /**
   * Returns only the first document carrying the term, or null when none does or the lookup fails.
   */
  public static Document getDocument(IndexReader reader, String fld, String value) {
    try {
      TermDocs docs = reader.termDocs(new Term (fld, value));
      if (!docs.next()) {
        return null;
      } else {
        return reader.document(docs.doc());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    return null;
  }

  /**
   * Deletions made through the reader take effect when the caller closes it. On an exception the
   * count stays 0 and is still printed.
   */
  public static int deleteIndex(IndexReader reader, String fld, String value) {
    int docs = 0;
    try {
      // The condition guards an empty statement, so the deletion below always runs.
      if (IndexReader.isLocked(reader.directory()));
      docs = reader.deleteDocuments(new Term (fld, value));
    } catch (Exception e) {
      e.printStackTrace();
    }
    System.out.println("Number of delete indexes = " + docs);
    return docs;
  }
  
  /**
   * Deletes only the directory's direct children. If a subdirectory still has contents, it and
   * then the directory itself fail to delete, and false is returned.
   */
  public static boolean deleteIndexDirectory(String path) {
    File f = new File(path);
    if (f.isDirectory()) {
      File[] files = f.listFiles();
      for (int i=files.length-1;i>=0;i--) {
        files[i].delete();
      }
      return f.delete();
    }
    
    return false;
  }
  
  /**
   * With forceUnlock set, any lock present is removed before opening. Null means the index could
   * not be opened.
   */
  public static IndexReader getReader(Directory dir, boolean forceUnlock) {
    try {
      if (forceUnlock && IndexReader.isLocked(dir)) {
        System.out.println("Unlocked Reader");
        IndexReader.unlock(dir);
      }
      return IndexReader.open(dir);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public static Directory getDirectory(String path, boolean create) {
    try {
      return FSDirectory.getDirectory(path, create);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Walks the tree and accumulates files to index; hidden files are skipped, and directories are
   * listed through the shared filter. A file is added when no reader exists or no document has its
   * "id". It is also added when its stored modification time differs and deleting the old entry
   * removed at least one document. For example, a file edited after indexing is deleted (count 1)
   * and then added.
   */
  public static List createFilesToIndexList(IndexReader reader, File file, List filesToIndex) {
    if (filesToIndex == null) {
      filesToIndex = new ArrayList();
    }

    if (!file.isHidden()) {
      if (file.isDirectory()) {
        String[] files = file.list(filter);
        // an IO error could occur
        if (files != null) {
          for (int i = 0; i < files.length; i++) {
            filesToIndex = createFilesToIndexList(reader, new File(file, files[i]), filesToIndex);
          }
        }
      } else {
        String path = file.getPath();
        boolean index = false;
        if (reader != null) {
          if (hasIndex(reader, "id", path)) {
            if (indexNeedsUpdating(reader, "id", path, file.lastModified())) {
              if (deleteIndex(reader, "id", path) > 0) {
                System.out.println("DIRTY INDEX [File needs re-indexing: " + path + "]");
                index = true;
              }
            }
          } else {
            System.out.println("NO INDEX [File needs indexing: " + path + "]");
            index = true;
          }
        } else {
          System.out.println("READER IS NULL");
          index = true;
        }
        if (index) {
          filesToIndex.add(file);
        }
      }
    }
    return filesToIndex;
  }
  
  public static FilenameFilter getFileFilter() {
    return filter;
  }
  
  /**
   * One filter instance serves every caller.
   */
  static IndexFileFilter filter = new IndexFileFilter();
  static class IndexFileFilter implements FilenameFilter {
    public boolean accept(File parent, String name) {
      File file = new File (parent, name);
      if (!file.isHidden()) {
        // Directories named "Caltavel" in any letter case are never indexed.
        if (file.isDirectory() && file.getName().equalsIgnoreCase("Caltavel")) {
          return false;
        }
        try {
          // Any path whose absolute and canonical forms differ is rejected, which covers symbolic
          // links anywhere along it; a failure to resolve also rejects the file.
          if (file.getAbsolutePath().compareTo(file.getCanonicalPath()) != 0) {
            return false; // is a symbolic link, no need to translate links
          }
        } catch (Exception e) {
          e.printStackTrace();
          return false;          
        }
        // Unreadable plain files are rejected, but unreadable directories pass and are dealt with
        // by the caller.
        if (file.isFile() && !file.canRead()) {
          return false;
        }
        return true;
      }
      
      return false;
    }    
  }
}
