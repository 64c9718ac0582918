/*
 * Looks up user-visible text in the "Strings" resource bundle, which is loaded once when the class
 * initialises. When no entry exists, the lookups fall back to returning the key itself or a
 * default. They also adjust the case of the first letter.
 */
package uk.co.zentebex.karyotyper.newui;

import java.util.ResourceBundle;

public class STString
{
   public static final ResourceBundle strings = ResourceBundle.getBundle("Strings");

   public static void main(String[] args)
   {
   }

   static String capitalize(String word)
   {
      return Character.toUpperCase(word.charAt(0)) + word.substring(1);
   }

   public static String getWord(String key)
   {
      // The bundle is searched with the lower-cased key, and the first letter of the result
      // follows the case of the key's first letter; key "Cancel" with entry "cancel"="cancel"
      // returns "Cancel". Words shorter than two characters are returned as stored, and an empty
      // key throws at charAt(0).
      boolean isCapitalized = Character.isUpperCase(key.charAt(0));

      if (strings.containsKey(key.toLowerCase()))
      {
         String word = strings.getString(key.toLowerCase());

         // return words in the case specified by key
         if (word != null && word.length() >= 2)
         {
            word = (isCapitalized ? Character.toUpperCase(word.charAt(0)) : Character.toLowerCase(word.charAt(0))) + word.substring(1);
         }
         return word;
      }
      return key;
   }

   public static String getString(String key, String defaultValue)
   {
      if (strings.containsKey(key))
      {
         return strings.getString(key);
      }
      else if (strings.containsKey(capitalize(key)))
      {
         return capitalize(strings.getString(capitalize(key)));
      }
      else
      {
         return defaultValue;
      }
   }

   public static String getString(String key)
   {
      // The key itself serves as the default, so a missing entry yields the key text.
      return getString(key, key);
   }

   public static boolean containsKey(String key)
   {
      return strings.containsKey(key);
   }

}
