package com.novell.nds.dirxml.driver.xds;

/**
 * Data type of a driver {@link Parameter}.
 * <br>
 * Each scalar type has a Java class and a type constraint that converts the parameter text into
 * a value of that class.
 */
public final class DataType {

	/** Untyped: the parameter text as it is. */
	public static final DataType ANY = new DataType("any", Object.class, null);
	public static final DataType STRING = new DataType("string", String.class, new StringConstraint());
	public static final DataType INT = new DataType("int", Integer.class, null);
	public static final DataType LONG = new DataType("long", Long.class, null);
	public static final DataType SHORT = new DataType("short", Short.class, new ShortConstraint());
	public static final DataType BOOLEAN = new DataType("boolean", Boolean.class, null);
	public static final DataType CHAR = new DataType("char", Character.class, new CharConstraint());
	public static final DataType DOUBLE = new DataType("double", Double.class, null);
	public static final DataType FLOAT = new DataType("float", Float.class, new FloatConstraint());
	/** Structured: nested parameters, one instance per element. */
	public static final DataType STRUCT = new DataType("struct", Object.class, null);

	static {
		// Set here because INT, LONG and DOUBLE are still null while their own constructor
		// arguments are evaluated, and NumberConstraint keeps the type.
		INT.typeConstraint = new NumberConstraint(INT);
		LONG.typeConstraint = new NumberConstraint(LONG);
		DOUBLE.typeConstraint = new NumberConstraint(DOUBLE);
	}

	private String name;
	private Class javaClass;
	private Constraint typeConstraint;

	private DataType(String someName, Class someClass, Constraint someConstraint) {
		name = someName;
		javaClass = someClass;
		typeConstraint = someConstraint;
	}

	public Class getJavaClass() {
		return javaClass;
	}

	/**
	 * The constraint converting text to this type, null for ANY and STRUCT.
	 */
	Constraint typeConstraint() {
		// Looked up on use: BooleanConstraint builds range constraints, which need DataType.
		if (this == BOOLEAN) {
			return BooleanConstraint.BOOLEAN;
		}
		return typeConstraint;
	}

	/**
	 * Whether values of the other type can stand for this one: the same type, ANY on either side,
	 * two integral types (short, int, long) or two floating types (float, double).
	 */
	boolean isCompatibleImpl(DataType other) {
		// Example: SHORT with LONG is true, INT with DOUBLE is false, anything with ANY is true.
		if ((this == other) || (this == ANY) || (other == ANY)) {
			return true;
		}
		if (isIntegral() && other.isIntegral()) {
			return true;
		}
		return isFloating() && other.isFloating();
	}

	private boolean isIntegral() {
		return (this == SHORT) || (this == INT) || (this == LONG);
	}

	private boolean isFloating() {
		return (this == FLOAT) || (this == DOUBLE);
	}

	/**
	 * Types whose values are shown quoted.
	 */
	static boolean IsStringType(DataType someType) {
		// ANY counts as a string type because its value is the parameter text unchanged.
		return (someType == STRING) || (someType == CHAR) || (someType == ANY);
	}

	public String toString() {
		return name;
	}

	/**
	 * Type constraint of INT, LONG and DOUBLE: parses the trimmed text, or converts another
	 * Number.
	 */
	private static final class NumberConstraint extends Constraint {

		private DataType numberType;

		NumberConstraint(DataType someType) {
			numberType = someType;
			setType(someType);
			setOperator(LogicalOp.AND);
		}

		boolean isValidValue(Parameter param, Object someValue, Object[] typedValue) {
			// Null, and values already of the target class, pass without conversion and leave
			// typedValue untouched.
			if ((someValue == null) || (someValue.getClass() == numberType.getJavaClass())) {
				return true;
			}
			try {
				Number number;
				if (someValue instanceof Number) {
					number = (Number)someValue;
				}
				else {
					String text = someValue.toString().trim();
					// Text for INT and LONG parses as long, so "1.5" fails while " 7 " gives 7.
					number = (numberType == DOUBLE) ? (Number)Double.valueOf(text) : (Number)Long.valueOf(text);
				}

				if (numberType == INT) {
					// INT goes through long so out-of-range input fails: "3000000000" parses as a
					// long but is rejected here.
					long l = number.longValue();
					if ((l < Integer.MIN_VALUE) || (l > Integer.MAX_VALUE)) {
						return false;
					}
					typedValue[0] = Integer.valueOf((int)l);
				}
				else if (numberType == LONG) {
					typedValue[0] = Long.valueOf(number.longValue());
				}
				else {
					// DOUBLE widens any Number, so Long 3 becomes 3.0.
					typedValue[0] = Double.valueOf(number.doubleValue());
				}
				return true;
			}
			catch (NumberFormatException e) {
				return false;
			}
		}

		String getLegalValues() {
			return numberType + " (data type)";
		}

		public int hashCode() {
			return numberType.hashCode();
		}

		public boolean equals(Object o) {
			return (o instanceof NumberConstraint) && (((NumberConstraint)o).numberType == numberType);
		}

		/**
		 * Holds no per-parameter state, so one instance serves every parameter.
		 */
		Object cloneAsNeeded(boolean sameParameter) {
			return this;
		}

		public boolean forStructured() {
			return false;
		}

		public boolean forScalar() {
			return true;
		}

		boolean isType() {
			return true;
		}

		public boolean canBeAppliedToMultipleParams() {
			return true;
		}

		boolean isStateful() {
			return false;
		}

		boolean isIndependent() {
			return true;
		}

		boolean isSatisfied() {
			return true;
		}
	}
}
