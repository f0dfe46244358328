package com.fenvedex;

/**
 * A sequence metadata.
 */
public final class SequenceMetadata extends BaseMetadata {
   
   private static Logger log = Logger.getLogger("metadata.sequence");
   
   private String factoryClass;
   private String strategy;
   
   SequenceMetadata(XmlElement element) {
      name = element.getAttribute("name");
      // The level check skips building the message string when trace output is off.
      if (log.getLevel() <= 2) {
         log.logTrace("+SequenceMetadata(\"" + name + "\")");
      }
      
      factoryClass = element.getAttribute("factory-class");
      strategy = element.getAttribute("strategy");
      if (log.getLevel() <= 1) {
         log.logDebug("^SequenceMetadata: " + toString());
      }
   }
   
   /**
    * Returns the value of the factory-class attribute.
    *
    * @return  factory class.
    */
   public String getFactoryClass() {
      return factoryClass;
   }
   
   /**
    * Returns the value of the strategy attribute.
    *
    * @return  strategy name.
    */
   public String getStrategy() {
      return strategy;
   }
   
}
