package org.evmelin.swing.settings;

import java.io.File;

/**
 * This class is used to define a set of settings, along with their
 * names, help strings, types, and default values.
 */
public class SettingDefs {

	
	// **********************************************************************
	// Public classes
	// **********************************************************************

	/**
	 * This enum defines the types of the available settings.
	 */
	public enum Type {
		/**
		 * Each type is paired with the Java class used to hold its value. INT values are held as
		 * Long and FLOAT values as Double, so min and max must be given in those classes.
		 */
		BOOLEAN(Boolean.class),
		INT(Long.class),
		FLOAT(Double.class),
		STRING(String.class),
		XFILE(File.class),
		XDIR(File.class),
		XDIR_LIST(FileList.class);
		
		private Type(Class<?> c) { dataType = c; }

		// The Java type of the data.  This is the type used to contain it.
		final Class<?>			dataType;
	};


    /**
     * A class to hold the definition of a property.
     */
    public static final class Def {
    	
    	/**
    	 * Create a setting definition.
    	 * 
    	 * @param	name		The name of the domain property.
    	 * @param	title		A title or a short string describing the
    	 * 						property; to be used in label next to the
    	 * 						value input.
    	 * @param	type		The type of the property.
    	 * @param	help		A help string describing the property.
    	 * @param	dfl			The default value for this setting.
    	 * 						May be null.
    	 */
    	public Def(String name, String title, Type type, String help,
    			   Object dfl) {
    		// No minimum or maximum is given, so the range checks in the full constructor are
    		// skipped.
    		this(name, title, type, help, dfl, null, null);
    	}
    	
    	
    	/**
    	 * Create a setting definition.
    	 * 
    	 * @param	name		The name of the domain property.
    	 * @param	title		A title or a short string describing the
    	 * 						property; to be used in labels in widgets.
    	 * @param	type		The type of the property.
    	 * @param	help		A help string describing the property.
    	 * @param	dfl			The default value for this setting.
    	 * 						May be null.
    	 * @param	min			The minimum value for numeric settings.
    	 * 						May be null.
    	 * @param	max			The maximum value for numeric settings.
    	 * 						May be null.
    	 */
    	public Def(String name, String title, Type type, String help,
    			   Object dfl, Object min, Object max)
    		throws IllegalArgumentException
    	{
    		// Bounds are only checked when at least one is given. Either bound may be null on its
    		// own, but a non-null bound is only allowed for INT or FLOAT settings.
    		if (min != null || max != null) {
    			if (type != Type.INT && type != Type.FLOAT)
    				throw new IllegalArgumentException("min and max values " +
    											  "only apply to INT and FLOAT settings");

    			Class<?> reqClass = type.dataType;
    			// The bound must be an instance of the type's data class. For INT, an Integer
    			// bound is rejected, because only Long is accepted.
    			if (min != null && ! reqClass.isAssignableFrom(min.getClass()))
    				throw new IllegalArgumentException("min value does not match " +
													   "the type of the setting");
    			if (max != null && ! reqClass.isAssignableFrom(max.getClass()))
    				throw new IllegalArgumentException("max value does not match " +
												  	   "the type of the setting");
    		}

    		this.name = name;
    		this.title = title;
    		this.type = type;
    		this.help = help;
    		// The default value is not checked against the type.
    		this.defaultVal = dfl;
    		this.minVal = min;
    		this.maxVal = max;
    	}
    	
    	// The name of the domain property.
    	final String name;
    	
    	// A title or a short string describing the property.
    	final String title;
    	
    	// The type of the property.
    	final Type type;
    	
    	// A help string describing the property.
    	final String help;
    	
    	// The default value of this setting, or null.
    	final Object defaultVal;
    	
    	// The minimum value for numeric settings, or null.
    	final Object minVal;
    	
    	// The maximum value for numeric settings, or null.
    	final Object maxVal;
    }


	// **********************************************************************
	// Public methods
	// **********************************************************************
	
	/**
	 * Create a set of setting definitions.
	 * 
	 * @param	settings	The setting definitions.
	 */
	public SettingDefs(Def[] settings) {
		// The array is kept as passed, not copied, and getSettings returns that same array.
		this.settings = settings;
	}
	

	/**
	 * Get the number of settings we cover.
	 * 
	 * @return				The number of settings.
	 */
	int numSettings() { return settings.length; }
	
	
	/**
	 * Test whether we have a setting with the given name.
	 * 
	 * @param	key			The setting name to test.
	 * @return				True if such a setting exists.
	 */
	boolean hasSetting(String key) {
        int n = settings.length;
        
        for (int i = 0; i < n; ++i)
        	if (settings[i].name.equals(key))
        		return true;
        
        return false;
	}
	

	/**
	 * Get the definition of the named setting.
	 * 
	 * @param	key			The name of the setting to fetch.
	 * @return				The definition of this setting.
	 * @throws	IllegalArgumentException
	 *						The named setting doesn't exist.
	 */
	Def getSetting(String key) throws IllegalArgumentException {
        int n = settings.length;
        
        for (int i = 0; i < n; ++i)
        	if (settings[i].name.equals(key))
        		return settings[i];
        
        // A name that is not found, including a null key, ends in this exception instead of a null
        // return. Use hasSetting to test first.
        throw new IllegalArgumentException("no setting definition named " + key);
	}
	

	/**
	 * Get the definitions of all of the settings.
	 * 
	 * @return				The settings definitions.
	 */
	Def[] getSettings() { return settings; }
	

	// **********************************************************************
	// Private data
	// **********************************************************************

	// The setting definitions
	private final Def[] settings;

}
