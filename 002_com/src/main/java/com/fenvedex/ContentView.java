package com.fenvedex;

public interface ContentView
{
    String describe( boolean brackets);

    String getTitle();

    String summarize();
    
    void refresh();
    
    void reset();

    void close();
}
