/*
 * Entry point whose main method accepts arguments and returns immediately.
 */
package com.fenvedex;

public class  Launcher 
{
    public Launcher()
    {
    }
    
    public static void main(String[] argv)
    {
    }
}
