package com.novell.nds.dirxml.driver.xds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A typed driver parameter.
 * <br>
 * A driver builds a map of tag name to Parameter, with a default and constraints for each, and
 * hands it to {@link XDSInitDocument#parameters(Map)} (or a state or options element), which
 * fills each from the parameter elements of that tag and checks the constraints.
 * <p>
 * A scalar parameter holds values converted to the Java class of its {@link DataType}; with no
 * element it takes its default, which is converted but not validated. A structured parameter
 * (DataType.STRUCT) holds one instance per element, chained through {@link #getNext()}, each
 * with the nested parameters of its child elements.
 * </p>
 */
public class Parameter implements Comparable {

	/**
	 * Kept when an instance has no instance-id or one that is not an integer.
	 */
	private static final int NO_INSTANCE_ID = -1;

	private String tagName;
	private String defaultValue;
	private DataType type;
	private List constraints;

	private List values;
	private boolean set;
	private boolean content;
	private String displayName;
	private boolean contentSensitive;
	private int instanceID;
	private Parameter next;
	private Map parameters;

	/**
	 * @param someTagName		tag name of the parameter element
	 * @param someDefault		value used when the element is missing; null for none
	 * @param someType			data type of the values
	 */
	public Parameter(String someTagName, String someDefault, DataType someType) {
		Lib.CheckParam(someTagName, "someTagName");
		Lib.CheckParam(someType, "someType");

		tagName = someTagName;
		defaultValue = someDefault;
		type = someType;
		constraints = new LinkedList();
		reset();
		// The default is applied here as well, so a parameter that is never extracted still
		// reports it.
		if ((defaultValue != null) && isScalar()) {
			values.add(convert(defaultValue));
		}
	}

	private void reset() {
		// A fresh list rather than clear(), so lists handed out earlier by toList keep the values
		// they had.
		values = new ArrayList(1);
		set = false;
		content = false;
		displayName = null;
		contentSensitive = false;
		instanceID = NO_INSTANCE_ID;
		next = null;
		// A shared empty map; only fillInstance replaces it with a map of its own, so nothing may
		// be put into it.
		parameters = XDS.EMPTY_MAP;
	}

	/**
	 * Adds a constraint checked on every value.
	 *
	 * @throws IllegalArgumentException if the constraint is not for this kind of parameter
	 *                                  (scalar or structured) or its type does not fit
	 */
	public void add(Constraint constraint) {
		Lib.CheckParam(constraint, "constraint");

		// A constraint must support the parameter's kind, scalar or structured.
		if (isStructured() ? !constraint.forStructured() : !constraint.forScalar()) {
			throw new IllegalArgumentException("Constraint " + constraint + " cannot be applied to the "
				+ (isStructured() ? "structured" : "scalar") + " parameter " + getParamInfo() + ".");
		}
		if (constraint.isTyped()) {
			// Every type the constraint handles must be compatible with this parameter's type,
			// otherwise it is rejected.
			for (Iterator t = constraint.getTypes().iterator(); t.hasNext();) {
				if (!((DataType)t.next()).isCompatibleImpl(type)) {
					throw new IllegalArgumentException(Errors.ParamConstraintTypeMismatch(constraint.getTypes(), this));
				}
			}
		}
		// register runs before the constraint joins the list, so if register throws, the list
		// stays unchanged.
		constraint.register(this);
		constraints.add(constraint);
	}

	//
	// Extraction
	//

	/**
	 * Fills this parameter from its elements (document order) and checks the constraints.
	 *
	 * @return the failures chained with setNext, or null
	 */
	XDSParameterException extract(List elements) {
		// Discards every earlier result, including the default and the chain of structured
		// instances.
		reset();

		if (elements.isEmpty()) {
			// With no element, the default takes priority over a required check. A structured
			// parameter never takes a default.
			if ((defaultValue != null) && isScalar()) {
				values.add(convert(defaultValue));
			}
			else if (isRequired()) {
				return new XDSParameterException(Errors.NoParam(tagName), this);
			}
			return null;
		}

		if (isStructured()) {
			// This object is the first instance. Each further element gets a new STRUCT parameter
			// linked through next, so three elements give this, then two more.
			Parameter instance = this;
			for (Iterator e = elements.iterator(); e.hasNext();) {
				instance.fillInstance((ParamElement)e.next());
				if (e.hasNext()) {
					instance.next = new Parameter(tagName, null, DataType.STRUCT);
					instance = instance.next;
				}
			}
			// Structured constraints run once on the whole chain, with a null value and fresh
			// cardinality copies.
			return check(null, null);
		}

		XDSParameterException first = null;
		XDSParameterException last = null;
		// One set of copies serves every element, so cardinality counts values across the whole
		// extraction.
		List checks = cardinalityCopies();

		for (Iterator e = elements.iterator(); e.hasNext();) {
			ParamElement element = (ParamElement)e.next();
			takeAttributes(element);
			content |= element.hasContent();

			String text = element.extractText();
			Object value = text;
			Constraint typeConstraint = type.typeConstraint();
			// Null text skips conversion and reaches check as null, where a required constraint
			// reports it as missing.
			if ((value != null) && (typeConstraint != null)) {
				Object[] typed = new Object[] {value};
				// A value that fails conversion is reported and skipped, so later constraints only
				// ever see converted values.
				if (typeConstraint.isValidValue(this, value, typed)) {
					value = typed[0];
				}
				else {
					XDSParameterException x = outOfRange(text, typeConstraint);
					if (first == null) {
						first = x;
					}
					else {
						last.setNext(x);
					}
					last = x;
					continue;
				}
			}

			XDSParameterException x = check(value, checks);
			if (x != null) {
				if (first == null) {
					first = x;
				}
				else {
					last.setNext(x);
				}
				last = x;
			}
			else if (value != null) {
				values.add(value);
			}
		}
		return first;
	}

	/**
	 * Cardinality constraints count the values of one extraction, so each extraction runs a
	 * fresh copy of them.
	 */
	private List cardinalityCopies() {
		List checks = new ArrayList(constraints.size());
		for (Iterator c = constraints.iterator(); c.hasNext();) {
			Constraint constraint = (Constraint)c.next();
			// Other constraints are shared, and only cardinality ones are cloned.
			checks.add(constraint.isCardinality() ? constraint.cloneAsNeeded(true) : constraint);
		}
		return checks;
	}

	/**
	 * Runs the constraints on one value; the first failure is returned.
	 */
	private XDSParameterException check(Object value, List checks) {
		// A null list is passed by the structured path, which takes its own copies.
		if (checks == null) {
			checks = cardinalityCopies();
		}
		for (Iterator c = checks.iterator(); c.hasNext();) {
			Constraint constraint = (Constraint)c.next();
			// Each constraint sees the original value, and any conversion it makes here is
			// discarded.
			Object[] typed = new Object[] {value};
			if (!constraint.isValidValue(this, value, typed)) {
				// A missing value failing a required constraint is reported as absent, not out of
				// range.
				if ((value == null) && constraint.isRequired()) {
					return new XDSParameterException(Errors.NoParamValue(tagName), this);
				}
				if (isStructured()) {
					return new XDSParameterException("Parameter " + getParamInfo() + " violates constraint " + constraint + ".", this);
				}
				return outOfRange(value, constraint);
			}
		}
		return null;
	}

	private XDSParameterException outOfRange(Object value, Constraint constraint) {
		StringBuffer buffer = new StringBuffer(Errors.ParamOutOfRange(tagName, String.valueOf(value)));
		String legal = constraint.toString();
		// Legal values are added only when the constraint describes itself with non-empty text.
		if (Lib.IsValue(legal)) {
			buffer.append("  Legal values: ");
			buffer.append(legal);
			buffer.append(".");
		}
		return new XDSParameterException(buffer.toString(), this);
	}

	/**
	 * Checks the constraints that judge all values (or several parameters) at once.
	 */
	XDSParameterException checkSatisfied() {
		for (Iterator c = constraints.iterator(); c.hasNext();) {
			Constraint constraint = (Constraint)c.next();
			// Only the first unsatisfied constraint is reported.
			if (!constraint.isSatisfied()) {
				return new XDSParameterException("Parameter " + getParamInfo() + " violates constraint " + constraint + ".", this);
			}
		}
		return null;
	}

	private void takeAttributes(ParamElement element) {
		// The first element of a tag supplies the display name and content sensitivity, and later
		// ones are ignored.
		if (!set) {
			set = true;
			displayName = element.getDisplayName();
			contentSensitive = element.isContentSensitive();
		}
	}

	/**
	 * One structured instance: its instance-id and a nested parameter per child tag (structured
	 * again when the child has child elements).
	 */
	private void fillInstance(ParamElement element) {
		takeAttributes(element);
		content |= element.hasContent();

		String id = element.attributeValueGet("instance-id");
		if (id != null) {
			try {
				// Spaces are trimmed, so " 3 " gives 3, while "x3" falls back to -1.
				instanceID = Integer.parseInt(id.trim());
			}
			catch (NumberFormatException e) {
				instanceID = NO_INSTANCE_ID;
			}
		}

		parameters = new HashMap();
		for (Iterator c = element.childElements().iterator(); c.hasNext();) {
			Object o = c.next();
			// Children that are not parameter elements are skipped.
			if (!(o instanceof ParamElement)) {
				continue;
			}
			ParamElement child = (ParamElement)o;
			// A child with child elements becomes a nested STRUCT, and a text-only child becomes
			// ANY with raw text values.
			boolean structured = !child.childElements().isEmpty();
			Parameter nested = (Parameter)parameters.get(child.tagName());
			if (nested == null) {
				nested = new Parameter(child.tagName(), null, structured ? DataType.STRUCT : DataType.ANY);
				parameters.put(child.tagName(), nested);
			}
			else if (structured) {
				while (nested.next != null) {
					nested = nested.next;
				}
				nested.next = new Parameter(child.tagName(), null, DataType.STRUCT);
				nested = nested.next;
			}

			if (structured) {
				nested.fillInstance(child);
			}
			else {
				nested.takeAttributes(child);
				nested.content |= child.hasContent();
				if (child.extractText() != null) {
					nested.values.add(child.extractText());
				}
			}
		}
	}

	/**
	 * The text converted to the parameter's type; text that does not convert is kept as it is.
	 */
	private Object convert(String text) {
		Constraint typeConstraint = type.typeConstraint();
		if (typeConstraint == null) {
			return text;
		}
		Object[] typed = new Object[] {text};
		// Falls back to the raw text, so an INT default of "abc" stays a String and toInteger
		// later throws NumberFormatException.
		return typeConstraint.isValidValue(this, text, typed) ? typed[0] : text;
	}

	/**
	 * Replaces the values with the one given (converted, not validated).
	 */
	public void overrideValue(String value) {
		// A null value leaves the parameter with no values.
		values = new ArrayList(1);
		if (value != null) {
			values.add(convert(value));
		}
	}

	//
	// Accessors
	//

	public String tagName() {
		return tagName;
	}

	public DataType getDataType() {
		return type;
	}

	public DataType getType() {
		return type;
	}

	/**
	 * Tag name and display name for messages, e.g. <code>'port' (Port number)</code>.
	 */
	public String getParamInfo() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("'");
		buffer.append(tagName);
		buffer.append("'");
		if (displayName != null) {
			buffer.append(" (");
			buffer.append(displayName);
			buffer.append(")");
		}
		return buffer.toString();
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * instance-id of a structured instance, -1 if none.
	 */
	public int getInstanceID() {
		return instanceID;
	}

	/**
	 * The next instance of a structured parameter, null after the last.
	 */
	public Parameter getNext() {
		return next;
	}

	/**
	 * The nested parameters of a structured instance.
	 */
	public Collection getParameters() {
		// Empty for a scalar parameter, whose map stays the shared empty one.
		return Collections.unmodifiableCollection(parameters.values());
	}

	public boolean isStructured() {
		return type == DataType.STRUCT;
	}

	public boolean isScalar() {
		return !isStructured();
	}

	/**
	 * Structured: an instance was given. Scalar: the parameter has a value.
	 */
	public boolean isSet() {
		// A scalar with a default counts as set even when no element was given.
		return isStructured() ? set : hasValues();
	}

	/**
	 * Whether a constraint of its own requires the parameter.
	 */
	public boolean isRequired() {
		for (Iterator c = constraints.iterator(); c.hasNext();) {
			Constraint constraint = (Constraint)c.next();
			// A required constraint that is not independent does not make the parameter required
			// here.
			if (constraint.isRequired() && constraint.isIndependent()) {
				return true;
			}
		}
		return false;
	}

	public boolean isContentSensitive() {
		return contentSensitive;
	}

	/**
	 * Whether an element of the parameter had text or child elements.
	 */
	public boolean hasContent() {
		return content;
	}

	public boolean hasValues() {
		return !values.isEmpty();
	}

	/**
	 * Whether a value equals the given one by the type's comparator.
	 */
	public boolean hasValue(Object value) {
		Comparator comparator = Maps.GetComparator(type);
		for (Iterator v = values.iterator(); v.hasNext();) {
			Object mine = v.next();
			// ANY and STRUCT have no comparator and fall back to equals.
			if ((comparator == null) ? mine.equals(value) : (comparator.compare(mine, value) == 0)) {
				return true;
			}
		}
		return false;
	}

	public List toList() {
		return Collections.unmodifiableList(values);
	}

	private Object first() {
		return values.isEmpty() ? null : values.get(0);
	}

	public Integer toInteger() {
		Object value = first();
		if (value == null) {
			return null;
		}
		if (value instanceof Number) {
			// A number is narrowed by intValue, so a LONG value of 4294967297 gives 1. Text is
			// trimmed and parsed, and it throws if it is not numeric.
			return Integer.valueOf(((Number)value).intValue());
		}
		return Integer.valueOf(value.toString().trim());
	}

	public Long toLong() {
		Object value = first();
		if (value == null) {
			return null;
		}
		if (value instanceof Number) {
			return Long.valueOf(((Number)value).longValue());
		}
		return Long.valueOf(value.toString().trim());
	}

	public Boolean toBoolean() {
		Object value = first();
		if ((value == null) || (value instanceof Boolean)) {
			return (Boolean)value;
		}
		Object[] typed = new Object[] {value};
		// Text goes through the BOOLEAN constraint first. Failing that, Boolean.valueOf gives true
		// only for "true", ignoring case.
		if (BooleanConstraint.BOOLEAN.isValidValue(this, value, typed) && (typed[0] instanceof Boolean)) {
			return (Boolean)typed[0];
		}
		return Boolean.valueOf(value.toString());
	}

	/**
	 * The (first) value as text, null if none.
	 */
	public String toString() {
		Object value = first();
		return (value == null) ? null : value.toString();
	}

	public boolean equals(Object o) {
		// Identity is the tag name alone; type, values and constraints do not matter.
		return (o instanceof Parameter) && tagName.equals(((Parameter)o).tagName);
	}

	public int hashCode() {
		return tagName.hashCode();
	}

	/**
	 * By tag name.
	 */
	public int compareTo(Object o) {
		// Consistent with equals, and it throws ClassCastException for anything that is not a
		// Parameter.
		return tagName.compareTo(((Parameter)o).tagName);
	}
}
