package com.caltavel.search;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;

import org.apache.lucene.document.DateField;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Makes the index entry of one file. "id" and "path" hold the path as one term, so entries can be
 * found and deleted by it; "name" is the searchable file name; "modified" is the file's time as
 * DateField text, which IndexUtility compares to decide re-indexing. With contents, the file's
 * text is indexed (not stored) under "contents".
 */
public class FileDocument {

  /**
   * With contents, a missing or unreadable file makes FileReader throw FileNotFoundException. The
   * reader is left open for Lucene to read when the document is added.
   */
  public static Document Document(File file, boolean contents) throws FileNotFoundException {
    Document doc = new Document();
    String path = file.getPath();
    doc.add(new Field("id", path, Field.Store.YES, Field.Index.NOT_ANALYZED));
    doc.add(new Field("path", path, Field.Store.YES, Field.Index.NOT_ANALYZED));
    doc.add(new Field("name", file.getName(), Field.Store.YES, Field.Index.ANALYZED));
    doc.add(new Field("modified", DateField.timeToString(file.lastModified()), Field.Store.YES, Field.Index.NOT_ANALYZED));
    if (contents) {
      doc.add(new Field("contents", new FileReader(file)));
    }
    return doc;
  }
}
