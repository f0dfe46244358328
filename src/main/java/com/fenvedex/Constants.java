package com.fenvedex;

// Common constant values:
public interface Constants {
   
   int NO_VALUE = -1;
   
   int FIRST = 1;
   int SECOND = 2;
   int THIRD = 3;
}
