/*
 * Enumerates field naming strategies that map a reflected field's Java name to the name used in
 * JSON. Every constant starts from field.getName() and combines the two static helpers. One helper
 * inserts a separator before inner capitals, and the other capitalises the first letter,
 * optionally followed by lower-casing. For example, "someFieldName" becomes "SomeFieldName", "Some
 * Field Name", "some_field_name" or "some-field-name".
 */
package com.b.a;

import java.lang.reflect.Field;
import java.util.Locale;

public enum c_2
    implements FieldNamingStrategy
{
    IDENTITY{
        @Override
        public String translateName(Field field) {
            return field.getName();
        }

    }

    , UPPER_CAMEL_CASE{
        @Override
        public String translateName(Field field) {
            return a(field.getName());
        }

    }

    , UPPER_CAMEL_CASE_WITH_SPACES{
        @Override
        public String translateName(Field field) {
            // Separators go in first and capitalising comes second, so "someFieldName" gives "some
            // Field Name" and then "Some Field Name".
            return a(a(field.getName(), " "));
        }

    }

    , LOWER_CASE_WITH_UNDERSCORES{
        @Override
        public String translateName(Field field) {
            // Locale.ENGLISH keeps the lower-casing the same whatever the device's default locale
            // is.
            return a(field.getName(), "_").toLowerCase(Locale.ENGLISH);
        }

    }

    , LOWER_CASE_WITH_DASHES{
        @Override
        public String translateName(Field field) {
            return a(field.getName(), "-").toLowerCase(Locale.ENGLISH);
        }

    };

    // Inserts the separator before every upper-case letter that is not at the start.
    static String a(String name, String separatorToUse) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i=0, length = name.length(); i < length; i++) {
            final char character = name.charAt(i);
            // The length check stops a leading capital from getting a separator, and each later
            // capital gets its own, so "URLName" with "_" becomes "U_R_L_Name".
            if (Character.isUpperCase(character) && stringBuilder.length() != 0) {
                stringBuilder.append(separatorToUse);
            }
            stringBuilder.append(character);
        }
        return stringBuilder.toString();
    }

    // Upper-cases the first letter, keeping any leading non-letter characters.
    static String a(String name) {
        StringBuilder stringBuilder = new StringBuilder();
        int i=0;
        // The name must be non-empty, because charAt(0) on an empty name throws
        // StringIndexOutOfBoundsException.
        char firstLetterChar = name.charAt(i);
        // Non-letters are copied until the first letter is found. For "_foo", '_' is appended and
        // the loop stops at i = 1 with firstLetterChar 'f'.
        for (; i < name.length() - 1; ++i) {
          if (Character.isLetter(firstLetterChar)) {
            break;
          }
          stringBuilder.append(firstLetterChar);
          firstLetterChar = name.charAt(i + 1);
        }
        
        if (i == name.length()) {
          return stringBuilder.toString();
        }
        
        if (!Character.isUpperCase(firstLetterChar)) {
          // The pre-increment makes i point past the replaced letter, so "_foo" gives
          // modifyString('F', "_foo", 2), which is "Foo", and the result is "_Foo".
          String modifiedTarget = modifyString(Character.toUpperCase(firstLetterChar), name, ++i);
          return stringBuilder.append(modifiedTarget).toString();
        } else {
          // A name whose first letter is already upper case comes back unchanged, leading
          // characters included.
          return name;
        }
    }
    
    private static String modifyString(char firstLetterChar, String srcString, int indexOfSubstring) {
        // When the letter is the last character, nothing follows it, so only the upper-cased
        // letter is returned.
        return (indexOfSubstring < srcString.length()) ? firstLetterChar + srcString.substring(indexOfSubstring) : String.valueOf(firstLetterChar);
    }

}
