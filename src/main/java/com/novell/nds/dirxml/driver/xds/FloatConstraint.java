package com.novell.nds.dirxml.driver.xds;

/**
 * Type constraint requiring a value that converts to a Float.
 */
final class FloatConstraint extends Constraint	{

	//
	// Constructors.
	//

	FloatConstraint()	{this.setOperator(LogicalOp.AND);}


	//
	// Abstract method implementations.
	//

	// Cached Float class, looked up on first use.
	static Class floatClass;

	boolean isValidValue(Parameter param, Object someValue, Object[] typedValue)
	{
		boolean valid = true;  // Assume true is not negated.

		// If null value, it's implicitly valid.
		if (someValue != null)	{
			// A value that is already a Float passes and leaves typedValue untouched. Any other
			// value is parsed from its trimmed toString, so " 2.5 " stores 2.5f in typedValue[0],
			// which must have at least one slot.
			if (someValue.getClass() != (floatClass == null
                    ? (floatClass = FloatConstraint.classForName("java.lang.Float"))
                            : floatClass)) {
				try 	{
					String string = someValue.toString();
					if (string == null){
						valid = false;
						typedValue[0] = null;
					}
					else{
						typedValue[0] = new Float(string.trim());
					}
				} catch (NumberFormatException nfe)	{
					valid = false;
				}
			}
		}

		return valid;
	}


	boolean isType()	{return true;}
	public boolean forStructured()	{return false;}
	public boolean forScalar()	{return true;}

	public boolean canBeAppliedToMultipleParams(){
		return true;
	}

	boolean isStateful()		{return false;}
	boolean isIndependent()		{return true;}
	boolean isSatisfied()		{return true;}

	String getLegalValues()		{return "1.4E-45...3.4028235E38";}


	/**
	 * All instances are equal, so the hash depends on the class name alone, matching equals.
	 */
	public int hashCode()
	{
		// There can be only one.
		return this.getClass().getName().hashCode();
	}


	public boolean equals(Object o)
	{
		// There can be only one.
		if (o == null)	return false;
		return this.getClass() == o.getClass();
	}


	Object cloneAsNeeded(boolean sameParameter)	{return this;}

	static Class classForName(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
} // end of class
