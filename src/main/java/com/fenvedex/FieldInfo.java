/*
 * Describes one field of a persistent class: its name, type and modifier, plus the tri-state
 * nullable, indexed and lazy settings and the mapping, column and mode details taken from declared
 * metadata. An instance is built in one of two ways. The first uses a reflected field and merges
 * in, then consumes, the declaration with the same name. The second reads a DataBuffer through
 * readMetadata, which reverses writeMetadata step for step. compareTo orders fields by a rank
 * built from modifier, index, index patterns and type kind, then by index. getValue and setValue
 * reach record values through static jdoGet/jdoSet methods, found by walking the class hierarchy
 * and then cached.
 */
package com.fenvedex;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import javax.jdo.JDOException;
import javax.jdo.spi.PersistenceCapable;

/**
 * Comparable is raw, so compareTo takes Object and casts it; comparing against anything that is
 * not a FieldInfo throws ClassCastException.
 */
public final class FieldInfo implements Comparable {
   
   private static final int DEFAULT_TYPE = 5;
   
   private ClassMeta classMetadata;
   private int index;
   private String name;
   private String typeName;
   private Class type;
   private int typeCode;  // 0 for non-simple type
   private byte modifier;
   private boolean exceptionFlag, defaultFlag;
   private boolean required;
   /**
    * Tri-state: null means the declaration did not set the attribute, and computeFlags encodes
    * null, TRUE and FALSE as three distinct bit patterns.
    */
   private Boolean nullableFlag, indexed;
   private String mappedName;
   private Class relatedType;
   private String columnName;
   private Boolean lazy;
   /**
    * Filled lazily by getReflectField and getFieldForLoader; cachedSetField is replaced whenever a
    * record comes from a different class loader than the cached field's class.
    */
   private Field cachedField;
   /**
    * Static jdoSet/jdoGet accessors found on first use and reused; when a cached call fails, a
    * fresh hierarchy search runs and overwrites the cache.
    */
   private Method setterMethod;
   private Field cachedSetField;
   private Method getterMethod;
   /**
    * Lazily set to java.lang.Object and used as the stop point when walking superclasses in
    * setValue and getValue.
    */
   static Class objectClass;
   
   /**
    * Primitive types get their type code and are always required; other types keep type code 0 and
    * have required decided by computeRequired. Then the first declaration in metadataList whose
    * name equals this field's name is applied and removed from the list, so entries left in the
    * list are those no constructed field has claimed.
    */
   FieldInfo(int index, Class type, String name, byte modifier, ClassMeta classMetadata, List metadataList) {
      this.classMetadata = classMetadata;
      this.index = index;
      if (type.isPrimitive()) {
         typeCode = TypeUtil.forName(type.getName(), false);
         required = true;
      }
      this.typeName = type.getName();
      this.type = type;
      this.name = name;
      this.modifier = modifier;
      ClassInfoRegistry registry = classMetadata.getDatabase();
      if (typeCode == 0) {
         computeRequired(registry);
      }
      
      if (metadataList != null) {
         // Scans from the end, so removing at i cannot shift entries not yet visited; the break
         // stops at the first match.
         for (int i = metadataList.size(); i-- > 0; ) {
            FieldMetadata mdInfo = (FieldMetadata)metadataList.get(i);
            if (name.equals(mdInfo.getName())) {
               applyDeclaration(mdInfo, registry);
               metadataList.remove(i);
               break;
            }
         }
      }
      
   }
   
   /**
    * Restores a field from stored metadata only; the Class reference is not restored here, which
    * is why getFieldType resolves the type by name when it is needed.
    */
   FieldInfo(int index, DataBuffer buffer, ClassMeta classMetadata) {
      this.classMetadata = classMetadata;
      this.index = index;
      readMetadata(buffer);
   }
   
   /**
    * Copies the tri-state attributes, mapping, column name and mode from a declaration. The mode
    * string is compared case-insensitively and sets at most one of exceptionFlag and defaultFlag.
    */
   private void applyDeclaration(FieldMetadata fieldMetadata, ClassInfoRegistry registry) {
      nullableFlag = fieldMetadata.getNullable();
      indexed = fieldMetadata.getIndexed();
      lazy = fieldMetadata.getLazy();
      
      if (typeCode == 0 && nullableFlag != null) {
         required = nullableFlag.booleanValue(); 
      }
      
      mappedName = fieldMetadata.getMappedName();
      // A mapped name may name a built-in type, resolved through TypeUtil.forName with its second
      // argument true; otherwise it is looked up as a class in the registry.
      if (mappedName != null) {
         int typeCode = TypeUtil.forName(mappedName, true);
         if (typeCode != 0) {
            relatedType = TypeUtil.typeClass(typeCode);
         } else {
            relatedType = classMetadata.getDatabase().findClass(mappedName);
         }
      }
      columnName = fieldMetadata.getColumnName();
      if ("exception".equalsIgnoreCase(fieldMetadata.getMode())) {
         exceptionFlag = true;
      } else if ("default".equalsIgnoreCase(fieldMetadata.getMode())) {
         defaultFlag = true;
      }
      
   }
   
   /**
    * Marks arrays, primitives and every java.* type except java.lang.Object as required;
    * user-defined types and Object leave required unchanged. For example, java.lang.Integer
    * becomes required while java.lang.Object does not.
    */
   void computeRequired(ClassInfoRegistry registry) {
      if (typeCode != 0 || type.isArray()) {
         // A primitive type or an array: 
         required = true;
      } else if (typeName.startsWith("java.")) {
         if (type != (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass)) {
            // A java.* type other than Object:
            required = true;
         }
      }
   }
   
   /**
    * Returns the ordinal index of this field.
    */
   public int getIndex() {
      return index;
   }
   
   public String getName() {
      return name;
   }
   
   public String getType() {
      return typeName;
   }
   
   /**
    * Builds a JVM descriptor: java.lang.String becomes Ljava/lang/String;, while an array name
    * such as [Ljava.lang.String; only has its dots changed to slashes, giving [Ljava/lang/String;.
    */
   public String getDescriptor() {
      String type = typeName;
      if (typeCode != 0) {
         return String.valueOf(TypeUtil.getDescriptorChar(typeCode)); // a primitive type as a single char
      } else {
         if (type.charAt(0) != '[') { // not an array
            type = "L" + type + ";";
         }
         return type.replace('.', '/');
      }
   }
   
   public int getTypeCode() {
      return typeCode;
   }
   
   public boolean isSimpleType() {
      // Also regarded as a simple type is a String: 
      return (typeCode != 0 || "java.lang.String".equals(typeName));
   }
   
   public byte getModifier() {
      return modifier;
   }
   
   /**
    * Modifier 4 marks a non-persistent field and 5 a transactional one; every other value counts
    * as persistent.
    */
   public boolean isPersistent() {
      return (modifier != 4);
   }
   
   public boolean isTransactional() {
      return (modifier == 5);
   }
   
   public boolean isException() {
      return exceptionFlag;
   }
   
   public boolean isDefault() {
      return defaultFlag;
   }
   
   public boolean isRequired() {
      return required;
   }
   
   public Boolean getIndexed() {
      return indexed;
   }
   
   public String getMappedName() {
      return mappedName;
   }
   
   public Class getRelatedType() {
      return relatedType;
   }
   
   public Boolean getLazy() {
      return lazy;
   }
   
   /**
    * Built-in types come from TypeUtil; other names are looked up in the registry on each call,
    * and an unknown name raises NoClassDefFoundError instead of returning null.
    */
   public Class getFieldType() {
      if (typeCode != 0) {
         return TypeUtil.getBuiltinClass(typeCode);
      } else {
         Class found = classMetadata.getDatabase().findClass(typeName);
         if (found == null) { 
            throw new NoClassDefFoundError(typeName);
         }
         return found;
      }
   }
   
   /**
    * Looks up the declared field on the class metadata's Java class once and caches it. Any
    * failure is logged as fatal and null is returned, leaving the cache empty so the next call
    * retries.
    */
   public Field getReflectField() {
      try {
         if (cachedField == null) {
            cachedField = classMetadata.getJavaClass().getDeclaredField(name);
            cachedField.setAccessible(true);
         }
         return cachedField;
         
      } catch (Exception e) {
         Logger.getRoot().logFatal(e);
         return null;
      }
   }
   
   // Sorted by rank, then by index:
   public int compareTo(Object other) {
      FieldInfo otherField = (FieldInfo)other;
      // Ranks lie between 0 and 8, so their difference cannot overflow.
      int rankDiff = computeSortRank() - otherField.computeSortRank();
      if (rankDiff != 0) {
         return rankDiff;
      }
      
      // Compare field order by index
      return index - otherField.index;
   }
   
   /**
    * Lower ranks sort first. Persistent fields start at 7 and lose 4 when transactional or at
    * index 64 or above, 2 when their name matches an index pattern of the class, and 1 when
    * TypeUtil.kindOf gives 13. For example, a transactional field named by an index pattern ranks
    * 7-4-2 = 1, and a persistent field with none of these ranks 7.
    */
   private int computeSortRank() {
      if (isPersistent()) {
         int result = 7;
         
         if (isTransactional() || index >= 64) {
            result -= 4;
         }
         
         // Fields that match one of the class patterns:
         String[] fieldPatterns = classMetadata.getIndexNames();
         for (int i = fieldPatterns.length; i-- > 0; ) {
            if (matchesPattern(fieldPatterns[i])) {
               result -= 2;
               break;
            }
         }
         
         if (TypeUtil.kindOf(typeName) == 13) {
            result--;
         }
         
         return result;
         
      } else {
         // Non-persistent fields are ranked last: 
         return 8;
      }
      
   }
   
   /**
    * Returns true if this field matches given name or a sub-attribute thereof.
    * E.g., field "name" matches "name", "name.middle", or "name*".
    */
   public boolean matchesPattern(String fieldPattern) {
      // The pattern must start with the name and then either end or continue with '.' or '*'; so
      // for field name the pattern names is rejected, because 's' follows the name.
      if (fieldPattern.startsWith(name)) {
         int rest = name.length();
         if (fieldPattern.length() == rest) {
            return true;
         }
         char sep = fieldPattern.charAt(rest);
         if (sep == '.' || sep == '*') {
            return true;
         }
      }
      return false;
   }
   
   /**
    * Layout is name, type name, mapped name, column name, modifier byte, flag int, then four zero
    * bytes; readMetadata reads in the same order, so the two methods must change together.
    */
   void writeMetadata(DataBuffer buffer) {
      buffer.writeString(name);
      buffer.writeString(typeName);
      buffer.writeString(mappedName);
      buffer.writeString(columnName);
      
      buffer.writeByte(modifier);
      buffer.writeInt(computeFlags());
      for (int i = 0; i < 4; i++) {
         buffer.writeByte(0); // four zero placeholders
      }
   }
   
   /**
    * Value 0x100 records a nonzero type code and 0x200 records required. Each tri-state attribute
    * uses two bits: the lower for null, the higher for TRUE, and neither for FALSE. Values 1 and 2
    * hold exception and default mode. For example, a required object field with no declaration
    * gives 512 + 1024 + 4096 + 16384 = 22016.
    */
   private int computeFlags() {
      int flags = 0;
      if (typeCode != 0) {
         flags += 256;
      }
      
      if (required) {
         flags += 512;
      }
      
      if (nullableFlag == null) {
         flags += 1024;
      } else if (nullableFlag.booleanValue()) {
         flags += 2048;
      }
      // Else no flag for NULLABLE_FALSE
      
      if (indexed == null) {
         flags += 4096;
      } else if (indexed.booleanValue()) {
         flags += 8192;
      }

      if (lazy == null) {
         flags += 16384;
      } else if (lazy.booleanValue()) {
         flags += 32768;
      }

      if (exceptionFlag) {
         flags += 1;
      }
      if (defaultFlag) {
         flags += 2;
      }
      
      return flags;
   }
   
   void readMetadata(DataBuffer buffer) {
      name = buffer.readString();
      typeName = buffer.readString();
      mappedName = buffer.readString();
      columnName = buffer.readString();
      modifier = buffer.readByte();
      
      applyFlags(buffer.readInt());
      
      // Skips the placeholder area that writeMetadata fills with four zero bytes, keeping the
      // buffer aligned for whatever follows.
      buffer.advance(4); // the four placeholders
   }
   
   /**
    * Decodes what computeFlags built. The type code is re-derived from the type name rather than
    * stored, and required is taken from its flag alone. For 22016 this leaves type code 0, sets
    * required true and makes all three tri-state attributes null.
    */
   private void applyFlags(int flags) {
      if ((flags & 0x100) != 0) {
         typeCode = TypeUtil.forName(typeName, false);
      }
      
      required = ((flags & 0x200) != 0);
      
      nullableFlag = (((flags & 0x400) != 0) ? null :
          ((flags & 0x800) != 0) ? Boolean.TRUE : Boolean.FALSE);
      
      indexed = (((flags & 0x1000) != 0) ? null :
          ((flags & 0x2000) != 0) ? Boolean.TRUE : Boolean.FALSE);
      
      lazy = (((flags & 0x4000) != 0) ? null :
         ((flags & 0x8000) != 0) ? Boolean.TRUE : Boolean.FALSE);
      
      exceptionFlag = ((flags & 1) != 0);
      defaultFlag = ((flags & 2) != 0);
   }

   /**
    * Returns true only when the stored field still agrees with the current declaration in name,
    * type name, modifier, mapped name, column name, mode and the three tri-state attributes.
    * Without a declaration, the field matches only if its mapping, column and all tri-state
    * attributes are unset.
    */
   boolean matchesDeclaration(FieldMetadata declaredField, Class fieldType, String fieldName, byte fieldModifier) {
      if (!name.equals(fieldName)) {
         return false; // name does not match
      }
      
      if (!typeName.equals(fieldType.getName())) {
         return false; // type does not match
      }
      
      if (declaredField != null) {
         if (!equalsNullable(declaredField.getMappedName(), mappedName))  {
            return false; // mapped name does not match
         }
         boolean switchException = "exception".equalsIgnoreCase(declaredField.getMode());
         if (exceptionFlag != switchException) {
            return false; // mode does not match
         }
         boolean switchDefault = "default".equalsIgnoreCase(declaredField.getMode());
         if (defaultFlag != switchDefault) {
            return false; // mode does not match
         }
         if (!equalsNullable(declaredField.getColumnName(), columnName)) {
            return false; // column name does not match
         }
      } else if (mappedName != null || columnName != null) {
         return false;
      }
      
      if (modifier != fieldModifier) {
         return false; // modifier does not match
      }
      
      if (declaredField != null) {
         if (nullableFlag != declaredField.getNullable()) {
            return false; // the nullable attribute does not match
         }
         if (indexed != declaredField.getIndexed()) {
            return false; // the indexed attribute does not match
         }
         if (lazy != declaredField.getLazy()) {
            return false; // the lazy attribute does not match
         }
         
      } else  {
         if (nullableFlag != null) {
            return false; // non-default nullable attribute
         }
         if (indexed != null) {
            return false; // non-default indexed attribute
         }
         if (lazy != null) {
            return false; // non-default lazy attribute
         }
      }
      
      return true; // full match
   }
   
   /**
    * Two nulls count as equal; a null and a non-null string do not.
    */
   private static boolean equalsNullable(String value1, String value2) {
      if (value1 == null) {
         return value2 == null;
      } else {
         return value1.equals(value2);
      }
   }
   
   /**
    * Returns the positive size for fixed-size simple types, -1 for type code 4, -2 for type code 5,
    * -3 for string, and -4 for other objects.
    */
   byte getSizeCode() {
      // Types whose TypeUtil.getSize is above zero report that size; codes 4 and 5 use the
      // negative markers from the javadoc, and any other size-less code raises an internal
      // exception.
      if (typeCode != 0) {
         // A primitive type:
         int s = TypeUtil.getSize(typeCode);
         if (s > 0) {
            return (byte)s;
         } else if (typeCode == 4) {
            return -1;
         } else if (typeCode == 5) {
            return -2;
         } else {
            throw Logger.newInternalException();
         }

      } else {
         if ("java.lang.String".equals(typeName)) {
            // A string field:
            return -3;
         } else {
            // An object reference:
            return -4;
         }
      }
   }
   
   
   public void setValue(Object record, Object value) {
      // The accessors are static and take the record as their first argument, hence each invoke
      // passes a null target.
      java.lang.Object[] parms = { record, value };
      // A cached setter is tried first. If it fails, the search starts at the record's class and
      // climbs to, but not including, Object. At each class it tries a second parameter of the
      // field type and then of Object. If invoking the found method fails, the field is marked
      // dirty on the record's state manager and assigned reflectively instead. If no class
      // declares the method, the error is logged and shown in a dialog.
      if (setterMethod != null) {
         try {
            setterMethod.invoke(null, parms);
            return;
         } catch (Exception e) {
            // Try other access methods below
         }
      }

      // Try to find a jdo setter:
      Class recordClass = record.getClass();
      String setMethodName = "jdoSet" + name;
      while (true) {
         try {
            // a. The first parameter of the setter method is the record class and the second the field type:
            try {
               setterMethod = recordClass.getDeclaredMethod(setMethodName, new Class[] { recordClass, getFieldType() });
            } catch (Exception e) {
               // b. Alternatively, the second parameter is an Object class:
               setterMethod = recordClass.getDeclaredMethod(setMethodName, new Class[] { recordClass,
                     objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass });
            }

            try {
               setterMethod.setAccessible(true);
               setterMethod.invoke(null, parms);
            } catch (Exception e) {
               StateManagerImpl sm = (StateManagerImpl)PersistenceContext.identityCache.get(record);

               // mark the field dirty
               sm.makeDirty((PersistenceCapable)record, getName());

               // then set the field directly
               getFieldForLoader(record).set(record, value);
            }

            return;

         } catch (Exception e) {
            // Any failure in this attempt, including a missing method, moves the search one class
            // up the hierarchy.
            recordClass = recordClass.getSuperclass();
            if (recordClass == (objectClass == null ? objectClass = classForName("java.lang.Object") : objectClass)) {
               // Not found in ancestors:
               Logger.getRoot().logFatal(e);
               ExplorerWindow.showMessageDialog("Object Modification Error", e);
               return;
            }
         }
      }

   }
   
   /**
    * A Field from a class defined by one loader cannot set a record whose class came from another.
    * So the class is reloaded by name in the record's loader when the cache is empty or its loader
    * differs; failures are logged and null is returned.
    */
   private Field getFieldForLoader(Object record) {
      try {
         if (cachedSetField == null || record.getClass().getClassLoader() != cachedSetField.getDeclaringClass().getClassLoader()) {
            Class loaded = Class.forName(classMetadata.getClassName(), true, record.getClass().getClassLoader());
            cachedSetField = loaded.getDeclaredField(name);
            cachedSetField.setAccessible(true);
         }
         return cachedSetField;
         
      } catch (Exception e) {
         Logger.getRoot().logFatal(e);
         return null;
      }
   }
   
   /**
    * Returns the Java value of this field in given record.
    */
   public Object getValue(Object record) {
      // Mirrors setValue for reads through a static jdoGet accessor that takes only the record. A
      // JDOException from the accessor, unwrapped from InvocationTargetException, propagates to
      // the caller. Any other failure of the cached getter falls through to a fresh search, and
      // reaching Object without success throws a user exception wrapping the last error.
      java.lang.Object[] parms = { record };
      if (getterMethod != null) {
         try {
            return getterMethod.invoke(null, parms);
         } catch (Throwable e) {
            if (e instanceof InvocationTargetException) {
               e = ((InvocationTargetException)e).getTargetException();
            }
            if (e instanceof JDOException) {
               throw (JDOException)e;
            }
         }
      }
      
      // Try to find a jdo getter:
      Class recordClass = record.getClass();
      String getMethodName = "jdoGet" + name;
      while (true) {
         try {
            // The only parameter of the getter method is the record class:
            getterMethod = recordClass.getDeclaredMethod(getMethodName, new Class[] { recordClass });
            getterMethod.setAccessible(true);
            return getterMethod.invoke(null, parms);
         } catch (Throwable e) {
            if (e instanceof InvocationTargetException) {
               e = ((InvocationTargetException)e).getTargetException();
            }
            if (e instanceof JDOException) {
               throw (JDOException)e;
            }

            recordClass = recordClass.getSuperclass();
            if (recordClass == (objectClass == null ? objectClass = classForName("java.lang.Object") : objectClass)) {
               // Not found in ancestors:
               throw Logger.newUserException("Error reading field", e);
            }
         }
      }
   }
   
   public ClassMeta getClassMetadata() {
      return classMetadata;
   }
   
   public void setName(String name) {
      this.name = name;
   }
   
   public static String descriptorToClassName(String descriptor) {
      if (descriptor.charAt(0) != '[') {
         return descriptor; // not an array
      }
      
      int dim = descriptor.lastIndexOf('[') + 1; // index of the element type
      String result = "[]";
      int count = dim;
      while (--count > 0) {
         result += "[]";
      }
      char type = descriptor.charAt(dim); // element type

      if (type == 'L') {
         // An object element type:
         int j = descriptor.length() - 1;
         return descriptor.substring(dim + 1, j) + result;

      } else {
         // Maps the primitive descriptor letter to the TypeUtil type code whose built-in class
         // supplies the element name.
         int t = 0;
         switch (type) {
            case 'I':
               t = 4;
               break;
            case 'D':
               t = 7;
               break;
            case 'Z':
               t = 12;
               break;
            case 'J':
               t = 5;
               break;
            case 'F':
               t = 6;
               break;
            case 'S':
               t = 3;
               break;
            case 'B':
               t = 1;
               break;
            case 'C':
               t = 2;
               break;
         }

         String baseClass = TypeUtil.getBuiltinClass(t).getName();
         return baseClass + result;
      }
   }
   
   /**
    * Turns the checked ClassNotFoundException into NoClassDefFoundError, so the call can sit
    * inside the inline lazy objectClass expressions.
    */
   static Class classForName(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
         
   }

   public interface Externalizer {
      
      void write(DataBuffer buffer);
      
   }
}
