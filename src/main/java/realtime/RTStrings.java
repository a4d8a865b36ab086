package realtime;

import java.util.Properties;

import repairbase.Strings;

/**
 * This program's own strings, one table per language beside this class, such as
 * RTStrings_German.properties.
 */
public class RTStrings {
    private static Properties sTable = Strings.load(RTStrings.class, "English");

    public static String getString(int index)       { return sTable.getProperty(Integer.toString(index), ""); }
    public static void setLanguage(String language) { sTable = Strings.load(RTStrings.class, language); }
}
