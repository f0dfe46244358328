/*
 * Creates an XMLEncoder over the given stream; addPersistenceDelegates hands the encoder back
 * unchanged, and the nested listener class logs any exception given to it at error level through
 * the shared logger.
 */
package com.caltavel.util;

import java.beans.ExceptionListener;
import java.beans.XMLEncoder;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public final class XMLEncoderFactory
{  
   private static Logger logger = Logger.getLogger(XMLEncoderFactory.class);
   private static ExceptionListener eListener;
 
   public static XMLEncoder createXMLEncoder(OutputStream out)
   {
       return addPersistenceDelegates(new XMLEncoder(out));
   }


   private static XMLEncoder addPersistenceDelegates(XMLEncoder e)
   {
       return (e);
   }

   static private class XMLEncoderExceptionListener implements ExceptionListener
   {
       public void exceptionThrown(Exception e)
       {
           logger.error(e.fillInStackTrace());
       }
   }

}
