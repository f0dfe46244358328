/*
 * Runs Lucene queries against one index directory. Each search closes the previous searcher and
 * opens a new IndexSearcher, so results reflect the latest index writes. The query is parsed with
 * a StandardAnalyzer, and its parsed form is kept for display. The resulting Hits are held so that
 * length and get can read them until the next search replaces them. Listeners receive STARTED and
 * STOPPED events around parsing.
 */
package com.caltavel.search;

import com.caltavel.util.Env;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searcher;

public class SearchFiles implements Search {
  
  private static SearchFiles instance;
  private Searcher searcher;
  private Analyzer analyzer;
  private IndexEventListener listener;
  private Hits hits;
  private String searchString;
  private String formattedSearchString;
  private boolean hasIndex;
  private List listeners;
  private String indexDir;
  
  /**
   * Leaves indexDir and listeners null; firing events then does nothing.
   */
  public SearchFiles() {
  }
  
  public SearchFiles(String indexDir) {
    this.indexDir = indexDir;
    listeners = new ArrayList();
  }
  
  public static SearchFiles getInstance() {    
    if (instance == null) {
      instance = new SearchFiles(Env.get("com.caltavel.search.index.home"));
    }
    
    return instance;
  }
  
  public static void main(String[] args) {
  }
  
  /**
   * An index counts as present only if its directory holds a segments file.
   */
  public boolean hasIndex() {
    // A missing directory returns false before Lucene is consulted.
    File index = new File(indexDir);
    if (index.exists()) {
      return IndexUtility.indexExists(indexDir);
    } 
    
    return false;
  }
  
  public void search(String text, String fld) {
    this.searchString = text;
    // The fields passed in are replaced inside the protected method, which builds its own searcher
    // and analyzer.
    hits = search(text, fld, searcher, analyzer);
  }

  public void search(String text, String[] flds) {
    this.searchString = text;
    hits = search(text, flds, searcher, analyzer);
  }

  public void reset() {
    hits = null;    
  }

  public int length() {
    // Zero before any search, after reset, or after a failed search.
    return (hits != null) ? hits.length() : 0;
  }

  /**
   * An out-of-range row or no results gives ""; a field the document does not store gives null.
   */
  public String get(int row, String name) {
    String value = "";
    try {
      value = hits.doc(row).get(name);
    } catch (Exception e) {
      // ignore
    }
    return value;
  }

  protected Hits search(String text, String fld, Searcher searcher, Analyzer analyzer) {
    try {
      // The field is cleared before close, so a failing close never leaves a closed searcher in
      // it.
      if (this.searcher != null) {
        Searcher old = this.searcher;
        this.searcher = null;
        old.close();
      }
      searcher = new IndexSearcher(indexDir);
      this.searcher = searcher;
      analyzer = new StandardAnalyzer();

      fireIndexEvent(IndexEvent.STARTED, "Searching...");
      Query query = new QueryParser(fld, analyzer).parse(text);
      formattedSearchString = query.toString();
      // STOPPED fires once the query has parsed, before searcher.search runs.
      fireIndexEvent(IndexEvent.STOPPED, "Finished.");
      return searcher.search(query);
    } catch (Exception e) {
      // On any failure the parsed text is cleared and null is returned, so length() reports 0.
      formattedSearchString = "";
      fireIndexEvent(IndexEvent.STOPPED, "Finished. (Error)");
      e.printStackTrace();
    }
    return null;
  }
  
  protected Hits search(String text, String[] flds, Searcher searcher, Analyzer analyzer) {
    try {
      if (this.searcher != null) {
        Searcher old = this.searcher;
        this.searcher = null;
        old.close();
      }
      searcher = new IndexSearcher(indexDir);
      this.searcher = searcher;
      analyzer = new StandardAnalyzer();

      fireIndexEvent(IndexEvent.STARTED, "Searching...");
      // Matches the terms in any of the given fields.
      Query query = new MultiFieldQueryParser(flds, analyzer).parse(text);
      formattedSearchString = query.toString();
      fireIndexEvent(IndexEvent.STOPPED, "Finished.");
      
      return searcher.search(query);
    } catch (Exception e) {
      formattedSearchString = "";
      fireIndexEvent(IndexEvent.STOPPED, "Finished. (Error)");
      e.printStackTrace();
    }
    return null;
  }

  public String getSearchString() {
    return searchString;
  }
  
  public String getFormattedSearchString() {
    return formattedSearchString;
  }

  public void addSearchListener(IndexEventListener l) {
    listeners.add(l);
  }
  
  public void removeSearchListener(IndexEventListener l) {
    listeners.remove(l);
  }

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
