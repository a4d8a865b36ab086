package repairbase;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Strings shared by the programs, one table per language, such as Strings_German.properties
 * beside this class. A language without a table gets English.
 */
public class Strings {
    private static Properties sTable = load(Strings.class, "English");

    public static String getString(int index)       { return sTable.getProperty(Integer.toString(index), ""); }
    public static void setLanguage(String language) { sTable = load(Strings.class, language); }

    /** Reads the owner's table for a language, named after the owner class and the language. */
    public static Properties load(Class<?> owner, String language) {
        Properties table = new Properties();
        InputStream in = owner.getResourceAsStream(owner.getSimpleName() + "_" + language + ".properties");
        if (in == null) in = owner.getResourceAsStream(owner.getSimpleName() + "_English.properties");
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) { table.load(reader); } catch (IOException e) {}
        return table;
    }
}
