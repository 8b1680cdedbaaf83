package com.novell.nds.dirxml.driver.xds;

/**
* The level for a status class (<A HREF="Status.html">Status</A>) (enumeration).
*
* <P>This class only provides symbolic definitions.  Its getLevel()
* method is also OK, but any other use is invalid.</P>
*/
public class StatusLevel implements Comparable {
	/** Fatal level. */
	public static final StatusLevel FATAL = new StatusLevel("fatal", 1);

	/** The operation has failed. */
	public static final StatusLevel ERROR = new StatusLevel("error", 2);

	/** Retry level. */
	public static final StatusLevel RETRY = new StatusLevel("retry", 3);

	/** The request succeeded with conditions. */
	public static final StatusLevel WARNING = new StatusLevel("warning", 4);

	/** The request succeeded totally. */
	public static final StatusLevel SUCCESS = new StatusLevel("success", 5);

	private String level;
	private int weight;
	private StatusLevel(String someLevel, int someWeight) {
		this.level = someLevel;
		this.weight = someWeight;
	}

	/** Returns a StatusLevel instance for the given level if one exists, otherwise returns null. */
	public static final StatusLevel getLevel(String level) {
		// Matching is by exact, case-sensitive name; an unknown name or null returns null.
		if (StatusLevel.FATAL.equals(level)) {
			return StatusLevel.FATAL;
		} else if (StatusLevel.ERROR.equals(level)) {
			return StatusLevel.ERROR;
		} else if (StatusLevel.WARNING.equals(level)) {
			return StatusLevel.WARNING;
		} else if (StatusLevel.SUCCESS.equals(level)) {
			return StatusLevel.SUCCESS;
		} else if (StatusLevel.RETRY.equals(level)) {
			return StatusLevel.RETRY;
		} else {
			// Something other than the levels we handle
			return null;
		}
	}

	public boolean equals(Object someLevel) {
		if (someLevel == null)
			return false;
		if (someLevel == this)
			return true;

		// equals(Object) is true for the same instance or a String equal to the level name, so
		// equality is not symmetric with String.equals, and two different StatusLevel objects are
		// never equal.
		if (someLevel.getClass() == stringClass())
			return this.equals((String)someLevel);
		else
			return false;
	}
	
	public boolean equals(String someLevel) {
		if (someLevel == null)
			return false;

		return this.level.compareTo(someLevel) == 0;
	}
	
	/**
	 * This orders by weight, from FATAL=1 up to SUCCESS=5. A null argument sorts first (-1), and a
	 * non-StatusLevel argument throws ClassCastException.
	 */
	public int compareTo(Object someLevel) {
		if (someLevel == null)
			return -1;

		StatusLevel otherLevel = (StatusLevel)someLevel;
		int otherWeight = otherLevel.getWeight();
		if (this.weight < otherWeight)
			return -1;
		else if (this.weight > otherWeight)
			return 1;

		//equal weights
		return 0;
	}


	/** So SortedSet and other containers can work. */
	int getWeight() {
		return this.weight;
	}

	/** Returns the String representation of this level. */
	public String toString() {
		return this.level;
	}

	/** Class.forName(String), but without the checked exceptions. */
	static Class classForName(String className) {
		Class newClass = null;
		try {
			newClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			NoClassDefFoundError error = new NoClassDefFoundError();
			throw (NoClassDefFoundError)error.initCause(e);
		}

		return newClass;
	}

	/** Cached java.lang.String class. */
	static Class stringClass;

	/** Class.forName("java.lang.String"), looked up once and cached. */
	static Class stringClass() {
		return (stringClass == null)
		? (stringClass = classForName("java.lang.String"))
		: stringClass;
	}
}
