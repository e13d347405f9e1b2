package org.evmelin.swing.settings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import org.evmelin.swing.settings.SettingDefs.Def;
import org.evmelin.swing.settings.SettingDefs.Type;

/**
 * This holds a set of values for a set of application settings.
 * The actual settings are held in a SettingDefs object.
 * 
 */
public class SettingValues
{

    /**
     * Create an (empty) set of setting values defined by the
     * given settings.
     * 
     * @param	defs			The definitions of the settings
     * 							we hold values for.
     */
    public SettingValues(SettingDefs defs) {
        // Save a reference to the actual setting definitions.
        definitions = defs;

        // Allocate our values container.
        values = new HashMap<>();
    }

    
    /**
     * Check whether we know any setting values yet.
     * 
     * @return		true if we don't yet know any value for any
     * 				setting.
     */
    public boolean isEmpty() {
        // Settings cleared by put(key, null) are removed from the map rather than stored as null,
        // so a cleared setting does not count here.
        return values.isEmpty();
    }

    
    /**
     * Check whether we know the value of the given setting.
     * Throws IllegalArgumentException if the setting is not known.
     * 
     * @param	key				Name of the setting to check.
     * @return					true if a value for the given setting
     * 							exists.
     * @throws	IllegalArgumentException
     * 							We don't have a setting with this name.
     */
    public boolean isSet(String key) throws IllegalArgumentException {
        // The lookup result is discarded; the call only makes an unknown key throw
        // IllegalArgumentException before the map is consulted, so asking about a misspelt name
        // fails instead of answering false.
        definitions.getSetting(key);
        return values.containsKey(key);
    }
    
    
    /**
     * Get the names of the settings we know values for.
     * 
     * @return					A set of names; iterate over this to
     * 							get all the names.
     */
    public Set<String> keySet() {
        // This is the live key set of the map, not a copy, so it reflects later put and remove
        // calls.
        return values.keySet();
    }


    /**
     * Get an object value for the given setting.  If the value
     * is not yet known, null is returned.
     * Throws IllegalArgumentException if the setting is not known.
     * 
     * @param	key				Name of the setting to check.
     * @return					The value of the setting, or null
     * 							if not known.  The returned type
     * 							and class will depend on the type of
     * 							this setting.
     * @throws	IllegalArgumentException
     * 							We don't have a setting with this name.
     */
    public Object get(String key) throws IllegalArgumentException {
        return get(key, null);
    }
    
    
    /**
     * Get an object value for the given setting.  The setting value
     * is returned if known; otherwise the supplied default value is
     * returned.
     * Throws IllegalArgumentException if the setting is not known.
     * 
     * @param	key				Name of the setting to check.
     * @param	dfl				The default value to return if the
     * 							setting value isn't known.
     * @return					The value of the setting.  The returned
     * 							type and class will depend on the type
     * 							of this setting.
     * @throws	IllegalArgumentException
     * 							We don't have a setting with this name.
     */
    public Object get(String key, Object dfl) throws IllegalArgumentException {
        // Validates the key before the lookup; isSet repeats the same check, so an unknown key
        // always throws rather than returning the default.
        definitions.getSetting(key);
        if (!isSet(key))
            return dfl;
        // A key is only present when a non-null value was stored, so this never returns null for a
        // set key.
        return values.get(key);
    }
    
    
    /**
     * Get a boolean value for the given setting.  The setting value
     * is returned if known; otherwise the supplied default value is
     * returned.
     * Throws IllegalArgumentException if the setting is not known
     * or is of the wrong type.
     * 
     * @param	key				Name of the setting to check.
     * @param	dfl				The default value to return if the
     * 							setting value isn't known.  This can
     * 							be null, in which case a null value is
     * 							returned if the setting value isn't
     * 							known.
     * @return					The value of the setting.
     * @throws	IllegalArgumentException
     *               			We don't have a setting of the required
     *               			name and type.
     */
    public Boolean getBool(String key, Boolean dfl)
    				throws IllegalArgumentException {
        return (Boolean) getTyped(key, Type.BOOLEAN, dfl);
    }
    
    
    /**
     * Get an integer value for the given setting.
     * Throws IllegalArgumentException if the setting is not known
     * or is of the wrong type.
     * 
     * @param	key				Name of the setting to check.
     * @return					The value of the setting.  If not
     * 							known, null is returned.
     * @throws	IllegalArgumentException
     *               			We don't have a setting of the required
     *               			name and type.
     */
    public Integer getInt(String key) throws IllegalArgumentException {
        return getInt(key, null);
    }
    
    
    /**
     * Get an integer value for the given setting.  The setting value
     * is returned if known; otherwise the supplied default value is
     * returned.
     * Throws IllegalArgumentException if the setting is not known
     * or is of the wrong type.
     * 
     * @param	key				Name of the setting to check.
     * @param	dfl				The default value to return if the
     * 							setting value isn't known.  This can
     * 							be null, in which case a null value is
     * 							returned if the setting value isn't
     * 							known.
     * @return					The value of the setting.
     * @throws	IllegalArgumentException
     *               			We don't have a setting of the required
     *               			name and type.
     */
    public Integer getInt(String key, Integer dfl) throws IllegalArgumentException {
        // INT settings are stored as Long, so the Integer default is widened to match the stored
        // class; for example a default of 5 becomes 5L and comes back as 5.
        Long ld = dfl == null ? null : dfl.longValue();
        Long lval = (Long) getTyped(key, Type.INT, ld);
        // intValue keeps only the low 32 bits, so a stored value outside the int range comes back
        // changed; for example 4294967297L comes back as 1.
        return lval == null ? null : lval.intValue();
    }
    
    
    /**
     * Get a long integer value for the given setting.
     * Throws IllegalArgumentException if the setting is not known
     * or is of the wrong type.
     * 
     * @param	key				Name of the setting to check.
     * @return					The value of the setting.  If not
     * 							known, null is returned.
     * @throws	IllegalArgumentException
     *               			We don't have a setting of the required
     *               			name and type.
     */
    public Long getLong(String key) throws IllegalArgumentException {
        // Long and Integer accessors share the single INT setting type, whose stored class is
        // Long.
        return (Long) getTyped(key, Type.INT, null);
    }
    
    
    /**
     * Get an long integer value for the given setting.  The setting
     * value is returned if known; otherwise the supplied default value
     * is returned.
     * Throws IllegalArgumentException if the setting is not known
     * or is of the wrong type.
     * 
     * @param	key				Name of the setting to check.
     * @param	dfl				The default value to return if the
     * 							setting value isn't known.  This can
     * 							be null, in which case a null value is
     * 							returned if the setting value isn't
     * 							known.
     * @return					The value of the setting.
     * @throws	IllegalArgumentException
     *               			We don't have a setting of the required
     *               			name and type.
     */
    public Long getLong(String key, Long dfl) throws IllegalArgumentException {
        return (Long) getTyped(key, Type.INT, dfl);
    }
    
    
    /**
     * Get a float value for the given setting.  The setting value
     * is returned if known; otherwise the supplied default value is
     * returned.
     * Throws IllegalArgumentException if the setting is not known
     * or is of the wrong type.
     * 
     * @param	key				Name of the setting to check.
     * @param	dfl				The default value to return if the
     * 							setting value isn't known.  This can
     * 							be null, in which case a null value is
     * 							returned if the setting value isn't
     * 							known.
     * @return					The value of the setting.
     * @throws	IllegalArgumentException
     *               			We don't have a setting of the required
     *               			name and type.
     */
    public Double getFloat(String key, Double dfl)
    				throws IllegalArgumentException {
        return (Double) getTyped(key, Type.FLOAT, dfl);
    }
    
    
    /**
     * Get a string value for the given setting.  The setting value
     * is returned if known; otherwise the supplied default value is
     * returned.
     * Throws IllegalArgumentException if the setting is not known
     * or is of the wrong type.
     * 
     * @param	key				Name of the setting to check.
     * @param	dfl				The default value to return if the
     * 							setting value isn't known.  This can
     * 							be null, in which case a null value is
     * 							returned if the setting value isn't
     * 							known.
     * @return					The value of the setting.
     * @throws	IllegalArgumentException
     *               			We don't have a setting of the required
     *               			name and type.
     */
    public String getString(String key, String dfl)
    				throws IllegalArgumentException {
        return (String) getTyped(key, Type.STRING, dfl);
    }
    
    
    /**
     * Get an external file value for the given setting.  The setting
     * value is returned if known; otherwise the supplied default value
     * is returned.
     * Throws IllegalArgumentException if the setting is not known
     * or is of the wrong type.
     * 
     * @param	key				Name of the setting to check.
     * @param	dfl				The default value to return if the
     * 							setting value isn't known.  This can
     * 							be null, in which case a null value is
     * 							returned if the setting value isn't
     * 							known.
     * @return					The value of the setting.
     * @throws	IllegalArgumentException
     *               			We don't have a setting of the required
     *               			name and type.
     */
    public File getXFile(String key, File dfl)
    				throws IllegalArgumentException {
        return (File) getTyped(key, Type.XFILE, dfl);
    }
    
    
    /**
     * Get an external directory value for the given setting.  The setting
     * value is returned if known; otherwise the supplied default value
     * is returned.
     * Throws IllegalArgumentException if the setting is not known
     * or is of the wrong type.
     * 
     * @param	key				Name of the setting to check.
     * @param	dfl				The default value to return if the
     * 							setting value isn't known.  This can
     * 							be null, in which case a null value is
     * 							returned if the setting value isn't
     * 							known.
     * @return					The value of the setting.
     * @throws	IllegalArgumentException
     *               			We don't have a setting of the required
     *               			name and type.
     */
    public File getXDir(String key, File dfl)
    				throws IllegalArgumentException {
        return (File) getTyped(key, Type.XDIR, dfl);
    }
    
    
    /**
     * Get a list of external directories for the given setting.  The
     * setting value is returned if known; otherwise the supplied default
     * value is returned.
     * Throws IllegalArgumentException if the setting is not known
     * or is of the wrong type.
     * 
     * @param	key				Name of the setting to check.
     * @param	dfl				The default value to return if the
     * 							setting value isn't known.  This can
     * 							be null, in which case a null value is
     * 							returned if the setting value isn't
     * 							known.
     * @return					The value of the setting.
     * @throws	IllegalArgumentException
     *               			We don't have a setting of the required
     *               			name and type.
     */
    public FileList getXDirList(String key, File[] dfl)
	    		throws IllegalArgumentException {
        // The default is passed as a File array, so it is made a FileList like the values.
        return (FileList) getTyped(key, Type.XDIR_LIST, dfl == null ? null : new FileList(dfl));
    }
    
    
    /**
     * Get an object of appropriate type for the given setting.  The setting
     * value is returned if known; otherwise the supplied default value is
     * returned.  This implements a common fetch-validate-return pattern.
     * Throws IllegalArgumentException if the setting is not known
     * or is of the wrong type.
     * 
     * @param	key				Name of the setting to check.
     * @param	type			The type we expect.
     * @param	dfl				The default value to return if the
     * 							setting value isn't known.  This can
     * 							be null, in which case a null value is
     * 							returned if the setting value isn't
     * 							known.
     * @return					The value of the setting.  The actual
     * 							class depends on the type.
     * @throws	IllegalArgumentException
     *               			We don't have a setting of the required
     *               			name and type.
     */
    private Object getTyped(String key, Type type, Object dfl)
    				throws IllegalArgumentException {
        SettingDefs.Def def = definitions.getSetting(key);
        // The type is checked against the definition even when the value is unset, so the wrong
        // accessor fails for a missing value too, not only for a present one.
        if (def.type != type)
            throw new IllegalArgumentException("setting " + key +
            				" is not of type " + type.name());

        // The check runs before the cast in each typed accessor, so a type mismatch surfaces as
        // IllegalArgumentException rather than ClassCastException.
        return (isSet(key) ? values.get(key) : dfl);
    }
    
    
    /**
     * Set the given value for the given setting.  The type of the
     * object must be appropriate for the type of this setting.
     * The value is validated with respect to the range of valid
     * values in the setting definition.
     * Throws IllegalArgumentException if the setting is not known
     * or is of the wrong type.
     * 
     * @param	key				Name of the setting to set.
     * @param	val				The new value for the setting.  If null,
     * 							the value is cleared.
     * @throws	IllegalArgumentException
     *               			The value type isn't correct.
     * @throws	UserException	The value doesn't meet restrictions.
     */
    public void put(String key, Object val)
    				throws IllegalArgumentException, UserException {
        SettingDefs.Def s = definitions.getSetting(key);
        // Null means "clear": the setting is removed, so it reads back as unset and is left out
        // when the file is written.
        if (val == null) {
            values.remove(key);
            return;
        }

        // The value's class must be the declared data class or a subclass; an Integer for an INT
        // setting is rejected here because INT values are held as Long.
        Class<?> reqClass = s.type.dataType;
        if (!reqClass.isAssignableFrom(val.getClass()))
            throw new IllegalArgumentException("value type " +
            		val.getClass().getName() +
            		" not appropriate for a " +
            		s.type.name() + " setting");
        if (s.type == Type.INT) {
            // A bound that is null is open on that side; both ends are inclusive, so a value equal
            // to minVal or maxVal is accepted.
            if ((s.minVal != null && ((Long) val) < ((Long) s.minVal)) ||
                                (s.maxVal != null && ((Long) val) > ((Long)s.maxVal)))
                throw new UserException("value " + s.title + " must be in range " +
                		s.minVal + "-" + s.maxVal);
        }
        else if (s.type == Type.FLOAT) {
            if ((s.minVal != null && ((Double) val) < ((Double) s.minVal)) ||
                                (s.maxVal != null && ((Double) val) > ((Double)s.maxVal)))
                throw new UserException("value " + s.title + " must be in range " +
                		s.minVal + "-" + s.maxVal);
        }
        
        // The value is stored only after every check passes, so a rejected value leaves the
        // previous one in place.
        values.put(key, val);
    }
    
    
    /**
     * Set the setting with the given name to the value given by
     * the given string.  This is useful when loading value data
     * from text files.
     * 
     * @param	key				Name of the setting to set.
     * @param	str				The new value for the setting,
     * 							as a string.  If null, the value
     * 							is cleared.
     * @throws	IllegalArgumentException
     *               			The setting doesn't exist, or
     *               			the value isn't correct.
     * @throws	UserException	The value doesn't meet restrictions.
     */
    public void putString(String key, String str)
    				throws IllegalArgumentException, UserException {
        SettingDefs.Def s = definitions.getSetting(key);
        if (str == null) {
            values.remove(key);
            return;
        }

        // The string starts as the value so that a type the switch does not handle is passed on
        // unchanged and then checked by put.
        Object value = str;
        try {
            switch (s.type) {
            case BOOLEAN:
                // Boolean.parseBoolean never throws; any text other than a case-insensitive
                // "true", including an empty value, becomes false.
                value = Boolean.parseBoolean(str);
                break;
            case INT:
                // An empty or non-numeric string, or one outside the long range, throws
                // NumberFormatException, which is rethrown below as IllegalArgumentException.
                value = Long.parseLong(str);
                break;
            case FLOAT:
                value = Double.parseDouble(str);
                break;
            case STRING:
                value = str;
                break;
            case XFILE:
            case XDIR:
                value = new File(str);
                break;
            case XDIR_LIST:
            	value = new FileList(str);
                break;
            }
        } catch (NumberFormatException e) {
            // Only number parsing failures are wrapped here; range failures come later from put as
            // UserException.
            throw new IllegalArgumentException("value for " + key +
                            " invalid: " + e.getMessage(), e);
        }
        
        // This assertion only runs when assertions are enabled; otherwise a class mismatch is
        // caught by the check in put.
        assert s.type.dataType.isAssignableFrom(value.getClass());

        // Going through put applies the same class and range checks as a direct put, so values
        // read from a file are held to the same rules.
        put(key, value);
    }
    

    
    
    /**
     * Write the currently-set values in this object to the given
     * file.  If the file exists, it will be overwritten.  The setting
     * values must be valid.
     * 
     * @param	appName			The name of the application for
     * 							which these settings are. This will be
     * 							used as a label in the settings file.
     * @param	sfile			The file to write.  Its parent path
     * 							is created if needed.  If it exists,
     * 							it will be overwritten.
     * @throws	IOException		Error writing the settings file.
     */
    public void writeSettingsFile(String appName, File sfile) throws IOException {
        // Ensure the parent path of the settings file exists.
        File parent = sfile.getParentFile();
        // The exists check comes first because mkdirs returns false when the directory is already
        // there.
        if (parent != null && !parent.exists() && !parent.mkdirs())
            throw new IOException("can't create settings directory \"" + parent + "\"");

        // Write the project file.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(sfile))) {
            writeSettings(writer, appName + " settings");
        } catch (FileNotFoundException e) {
            // A file that cannot be opened is rethrown as IOException with a clearer message.
            throw new IOException("can't create settings file: " + e.getMessage(), e);
        }
    }


    /**
     * Write the currently-set values in this object to the given
     * stream.
     * 
     * @param	writer			The stream to write to.
     * @param	cmt				A comment to write to the top of the
     * 							file.
     * @throws	IOException		Error writing the settings file.
     */
    private void writeSettings(BufferedWriter writer, String cmt)
    															throws IOException {
        // Comment heading.
        writer.append("# " + cmt + "\n");
        // DATE_TIME_FORMAT is a shared SimpleDateFormat, which is not thread-safe, so concurrent
        // writes from several threads could garble this line.
        writer.append("# " + DATE_TIME_FORMAT.format(new Date()) + "\n");

        // Iterating the definitions rather than the map writes keys in definition order, so the
        // file layout is stable from one save to the next.
        Def[] defs = definitions.getSettings();
        for (Def def : defs) {
            String key = def.name;
            Object val = values.get(key);
            // Unset settings are skipped, so a file read back leaves them unset rather than empty.
            if (val != null)
                writer.append(key + "=" + String.valueOf(val) + "\n");
        }
    }
    
    
    /**
     * Read the values for the given setting definitions from the
     * given settings file.
     * 
     * @param	defs			Meta-description of the settings to read.
     * @param	sfile			The file to read.  If it doesn't exist or
     * 							can't be read, IOException is thrown.
     * @return					The setting values from the file.
     * @throws	FileNotFoundException
     * 							The file wasn't found or couldn't be read.
     * @throws	IOException		Error reading the settings file.
     */
    public static SettingValues readSettingsFile(SettingDefs defs, File sfile)
					throws FileNotFoundException, IOException {
        // try-with-resources closes the reader even when reading fails; a missing file throws
        // FileNotFoundException to the caller.
        try (BufferedReader reader = new BufferedReader(new FileReader(sfile))) {
            return readSettings(defs, reader);
        }
    }


    /**
     * Load the values for the given setting definitions from the
     * given stream.
     * 
     * @param	defs			Meta-description of the settings to read.
     * @param	reader			The stream to read the settings from.
     * @return					A SettingValues object with the
     * 							definitions and values loaded from
     * 							the stream.
     * @throws	IOException		Error reading the settings file.
     */
    private static SettingValues readSettings(SettingDefs defs, BufferedReader reader)
    															throws IOException {
        SettingValues settings = new SettingValues(defs);

        String line;
        while((line = reader.readLine()) != null) {
            // Lines are trimmed before parsing, so leading and trailing spaces are dropped from
            // keys and values; a blank line has no '=' and is reported as bad.
            line = line.trim();

            // Comments start with hash.
            if (line.startsWith("#"))
                continue;

            // Others should be of the form  <key>=<value> .
            int c1 = line.indexOf('=');
            // A line without '=' is reported and skipped rather than aborting the whole load.
            if (c1 < 0) {
                System.out.printf("bad line in settings file: %s\n", line);
                continue;
            }

            // The split is at the first '=', so a value may itself contain '='; for example
            // "a=b=c" gives key "a" and value "b=c".
            String key = line.substring(0, c1);
            String val = line.substring(c1 + 1);

            // Try to add the key/value to the property set, ignoring
            // failures.  Eliminating keys that aren't used at the moment
            // keeps the settings file cleaner.
            if (!defs.hasSetting(key))
                continue;
            // A bad value is reported and skipped, so one faulty line does not stop the rest of
            // the file from loading.
            try {
                settings.putString(key, val);
            } catch (IllegalArgumentException | UserException e) {
                System.out.printf("bad entry in settings file: %s=%s\n", key, val);
                System.out.printf("    %s\n", e.getMessage());
            }
        }

        // Settings missing from the file, or rejected, are left unset in the result.
        return settings;
    }


    
    
    
    /**
     * Format for writing date/times in files.
     */
    private static final DateFormat DATE_TIME_FORMAT =
    											new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    
    
    /**
     * The definitions of the settings we hold values for.
     */
    private final SettingDefs definitions;
    

    /**
     * The actual values we hold.
     */
    private final HashMap<String, Object> values;
    
}
