/*
 * Stores java.util.Locale values as three strings, language, country and variant, in that order.
 * writeValue writes them, and readValue, visitContent and readFrom read or skip them in the same
 * order, so all four must stay in step. readValue builds the Locale by cloning the default and
 * overwriting its private fields through reflection handles looked up once in the static block; if
 * any step throws, including when those handles were never found, it falls back to the public
 * constructor. instantiate and valueOf turn an underscore-separated text form into a Locale.
 */
package com.fenvedex;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.StringTokenizer;

public final class LocaleSerializer extends ClassMetaBase {
   private static Field languageField;
   private static Field countryField;
   private static Field variantField;
   private static Field hashcodeField;

   static {
      try {
         Class localeType = Locale.class;
         languageField = localeType.getDeclaredField("language");
         languageField.setAccessible(true);
         countryField = localeType.getDeclaredField("country");
         countryField.setAccessible(true);
         variantField = localeType.getDeclaredField("variant");
         variantField.setAccessible(true);
         hashcodeField = localeType.getDeclaredField("hashcode");
         hashcodeField.setAccessible(true);
      } catch (Throwable e) {
         // fields not accessible: readValue falls back to the Locale constructor
      }

   }

   public LocaleSerializer(ClassInfoRegistry aRegistry) {
      super(aRegistry, "java.util.Locale", 11);
   }

   public void writeValue(Object object, ObjectState state, WriteBuffer target) {
      Locale loc = (Locale)object;
      target.writeString(loc.getLanguage());
      target.writeString(loc.getCountry());
      target.writeString(loc.getVariant());
   }

   public Object readValue(ObjectState instance, DataBuffer source, PersistenceContext context, FetchGroup fetchGroup, int mode) {
      String language = source.readString();
      String country = source.readString();
      String variant = source.readString();

      try {
         Locale locale = (Locale)Locale.getDefault().clone();
         // Each string is interned before it is set, so the stored fields hold canonical
         // instances.
         languageField.set(locale, language.intern());
         countryField.set(locale, country.intern());
         variantField.set(locale, variant.intern());
         // Overwrites the hash copied from the default locale with -1, so the clone does not carry
         // the default's cached value.
         hashcodeField.setInt(locale, -1);
         return locale;
      } catch (Throwable e) {
         return new Locale(language, country, variant);
      }
   }

   public void readFrom(DataBuffer in) {
      in.skipString();
      in.skipString();
      in.skipString();
   }

   public void visitContent(DataBuffer in, FieldVisitor fv) {
      String language = in.readString();
      String country = in.readString();
      String variant = in.readString();
      fv.visitLocale(new Locale(language, country, variant));
   }

   public Object instantiate(String s) {
      Object obj = null;
      if(s != null) {
         obj = valueOf(s);
      }

      // Covers both a null input and a null from valueOf when the text has four or more parts.
      if(obj == null) {
         obj = Locale.getDefault().clone();
      }

      return obj;
   }

   public static Locale valueOf(String locale) {
      // StringTokenizer drops empty tokens, so "en__POSIX" counts as two parts and becomes
      // language en, country POSIX. Zero parts give a copy of the default locale, one to three go
      // to the constructor, so "en_US" gives Locale("en", "US"), and four or more return null.
      StringTokenizer st = new StringTokenizer(locale, "_");
      switch(st.countTokens()) {
      case 0:
         return (Locale)Locale.getDefault().clone();
      case 1:
         return new Locale(st.nextToken(), "");
      case 2:
         return new Locale(st.nextToken(), st.nextToken());
      case 3:
         return new Locale(st.nextToken(), st.nextToken(), st.nextToken());
      default:
         return null;
      }
   }
}
