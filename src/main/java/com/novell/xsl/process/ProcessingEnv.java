package com.novell.xsl.process;

import com.novell.xml.dom.DOMUtil;
import com.novell.xml.dom.NodeImpl;
import com.novell.xml.util.ExpandedQName;
import com.novell.xml.util.NamespaceName;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xsl.ErrorHandler;
import com.novell.xsl.MessageHandler;
import com.novell.xsl.Stylesheet;
import com.novell.xsl.XSLException;
import com.novell.xsl.debug.Trace;
import com.novell.xsl.result.ResultException;
import com.novell.xsl.result.ResultHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Per-run processing state. Parallel node, mode and importance stacks share stackSize and detect
 * template recursion. It also holds parameter and variable scopes and the stack of rules being
 * instantiated.
 */
public class ProcessingEnv
{
	/** The initial number of elements in the current node stack. */
	private static final int INITIAL_NODE_MODE_SIZE = 8;

	/** The stylesheet. */
	private Stylesheet stylesheet;

	/** The context. */
	private Context context;

	/** The error handler. */
	private ErrorHandler errorHandler;

	/** The message handler. */
	private MessageHandler messageHandler;

	/** The current node stack. */
	private Node[] nodeStack = new Node[INITIAL_NODE_MODE_SIZE];

	/** The mode stack. */
	private Mode[] modeStack = new Mode[INITIAL_NODE_MODE_SIZE];

	/** The importance stack. */
	private int[] importanceStack = new int[INITIAL_NODE_MODE_SIZE];

	/** The top level result handler. */
	private ResultHandler topLevelResultHandler;

	/** The current node/mode stack size. */
	private int stackSize = 0;

	/** The parameters. */
	private Map parameters = new HashMap();

	/** The parameter stack. */
	private Stack parameterStack = new Stack();

	/** The (internal) variables. */
	private List variables = null;

	/** The (internal) variable stack. */
	private Stack variableStack = new Stack();

	/** The current rule stack. */
	private Stack currentRuleStack = new Stack();

	/** The node supplier. */
	private Document nodeFactory;

	/**
	 * Creates a new processing environment.
	 *
	 * @param stylesheet the stylesheet
	 * @param context the context
	 * @param nodeFactory the supplier of DOM Nodes used when the stylesheet constructs elements, etc.
	 * @param errorHandler the error handler
	 * @param messageHandler the message handler
	 * @param topLevelResultHandler the top-level result handler
	 */
	public ProcessingEnv (Stylesheet stylesheet,
								 Context context,
								 Document nodeFactory,
								 ErrorHandler errorHandler,
								 MessageHandler messageHandler,
								 ResultHandler topLevelResultHandler)
	{
		this.stylesheet = stylesheet;
		this.context = context;
		this.nodeFactory = nodeFactory;
		this.errorHandler = errorHandler;
		this.messageHandler = messageHandler;
		this.topLevelResultHandler = topLevelResultHandler;
	}

	/**
	 * Creates a copy. The copy shares various parts of the environment with the parent,
	 * such as the stylesheet and result handler.
	 *
	 * @param parent the parent
	 */
	public ProcessingEnv (ProcessingEnv parent)
	{
		// Arrays and stacks are cloned so that pushes in the copy do not disturb the parent. The
		// clones are shallow, and the nodes, modes, rules and saved maps they hold are shared.
		this(parent.stylesheet, new Context(parent.context), parent.nodeFactory, parent.errorHandler,
			  parent.messageHandler, parent.topLevelResultHandler);

		nodeStack = parent.nodeStack.clone();
		modeStack = parent.modeStack.clone();
		importanceStack = parent.importanceStack.clone();
		stackSize = parent.stackSize;

		parameters = new HashMap(parent.parameters);
		parameterStack = (Stack) parent.parameterStack.clone();

		currentRuleStack = (Stack) parent.currentRuleStack.clone();

		if (parent.variables != null) variables = new ArrayList(parent.variables);

		variableStack = (Stack) parent.variableStack.clone();
	}

	/**
	 * Returns the error handler.
	 *
	 * @return the error handler
	 */
	public ErrorHandler getErrorHandler ()
	{
		return errorHandler;
	}

	/**
	 * Returns the message handler.
	 *
	 * @return the message handler
	 */
	public MessageHandler getMessageHandler ()
	{
		return messageHandler;
	}

	/**
	 * Returns the context.
	 *
	 * @return the context
	 */
	public Context getContext ()
	{
		return context;
	}

	/**
	 * Processes a node in a particular mode. Select the best template rule to process the
	 * node, complying with the XSL rules for handling apply-templates and default
	 * rules.
	 *
	 * @param node the node
	 * @param mode the mode
	 * @param handler the result handler
	 *
	 * @exception XSLException the XSL exception
	 *
	 * @see #processWithRule
	 */
	public void process (Node node, Mode mode, ResultHandler handler) throws XSLException
	{
		Trace.traceSource(node, mode);

		// Identify the best rule.

		Rule rule = stylesheet.getTemplateRules().findMatchingRule(node, this, mode);

		  // Process it (infinite loop detection is handled in the process call).

		if (rule != null) processWithRule(node, mode, handler, rule);
	}

	/**
	 * Processes a node in the current mode using rules imported by this current rule.
	 *
	 * @param node the node
	 * @param handler the result handler
	 *
	 * @exception XSLException the XSL exception
	 *
	 * @see #processWithRule
	 */
	public void processWithImports (Node node, ResultHandler handler) throws XSLException
	{
		// Requires a current rule, so it can only be called while a template rule is being
		// instantiated.
		Trace.traceSource(node, getCurrentRule().getMode());

		// Identify the best rule.

		Rule rule = stylesheet.getTemplateRules().findMatchingImportedRule(node, this, getCurrentRule());

		// Process it (infinite loop detection is handled in the process call).

		if (rule != null) processWithRule(node, getCurrentRule().getMode(), handler, rule);
	}

	/**
	 * Processes a node with a particular rule. Check for infinite loops.
	 *
	 * @param node the node
	 * @param mode the mode
	 * @param handler the result handler
	 * @param rule the template rule
	 *
	 * @exception XSLException the XSL exception
	 */
	public void processWithRule (Node node, Mode mode, ResultHandler handler, Rule rule) throws XSLException
	{
		// Check for infinite loops. Search the stack (from top to bottom), checking
		// for the same node and mode and import precedence level.

		int importance = rule.getImportance();

		// A repeat of the same node, the same mode and the same import importance means endless
		// recursion. Nodes and modes are compared by identity. Importance is part of the key so
		// that an imported rule may process the same node in the same mode.
		for (int i = (stackSize - 1); i >= 0; i--) {
			if ((nodeStack[i] == node) && (modeStack[i] == mode) && (importanceStack[i] == importance)) {
				// The default mode is shown as an empty name. After reporting, the rule is not
				// instantiated.
				reportError(ProcessException.constructMessage(ProcessException.INFINITE_LOOP,
																		new String[] {
																				  (mode == Mode.DEFAULT_MODE) ? ""
																				  : mode.getName().getQName(),
																				  DOMUtil.describeNode(node)
																				  }));
				return;
			}
		}

		// Extend the node and mode stack if necessary.

		if (stackSize == nodeStack.length) {
			// Doubling works because the initial size is 8, never 0.
			Node[] newNodeStack = new Node[2 * stackSize];
			Mode[] newModeStack = new Mode[2 * stackSize];
			int[] newImportanceStack = new int[2 * stackSize];

			System.arraycopy(nodeStack, 0, newNodeStack, 0, stackSize);
			System.arraycopy(modeStack, 0, newModeStack, 0, stackSize);
			System.arraycopy(importanceStack, 0, newImportanceStack, 0, stackSize);

			nodeStack = newNodeStack;
			modeStack = newModeStack;
			importanceStack = newImportanceStack;
		}

		// Process the node and mode.

		nodeStack[stackSize] = node;
		modeStack[stackSize] = mode;
		importanceStack[stackSize++] = importance;
		// Each push here is undone after instantiate returns, restoring the stacks for the caller.
		pushCurrentRule(rule);

		((TemplateRule) rule).instantiate(this, node, mode, handler);

		  popCurrentRule();
		stackSize--;
	}

	/**
	 * Returns the stylesheet.
	 *
	 * @return the stylesheet
	 */
	public Stylesheet getStylesheet ()
	{
		return stylesheet;
	}

	/**
	 * Binds a parameter.
	 *
	 * @param name the parameter name
	 * @param value the parameter value
	 */
	public void bindParameter (ExpandedQName name, ExpressionValue value)
	{
		// Removing first makes the new key object be stored, not only the new value, since put
		// keeps an existing key.
		parameters.remove(name);
		parameters.put(name, value);
	}

	/**
	 * Returns the parameter with a particular name.
	 *
	 * @param name the parameter name
	 *
	 * @return the parameter with the specified name
	 */
	public ExpressionValue getParameter (ExpandedQName name)
	{
		return (ExpressionValue) parameters.get(name);
	}

	/** Clears the parameters. */
	public void clearParameters ()
	{
		parameters.clear();
	}

	/**
	 * Pushes the current parameter map on the parameter stack. Set a new one to replace
	 * it.
	 */
	public void pushParameters ()
	{
		// The outer scope's parameters are saved, and the callee starts with none. Each push must
		// be matched by popParameters.
		parameterStack.push(new HashMap(parameters));
		clearParameters();
	}

	/** Pops the topmost parameter map on the parameter stack. */
	public void popParameters ()
	{
		parameters = (Map) parameterStack.pop();
	}

	/**
	 * Sets a (local) variable. Record the old value for restoration.
	 *
	 * @param variable the variable template
	 */
	public void setVariable (VariableTemplate variable)
	{
		// The list is allocated lazily. Null means no variable has been recorded in this scope.
		if (variables == null) variables = new ArrayList();

		// Captures the variable's current value so it can be restored later.
		variables.add(new LocalVariable(variable));
	}

	/**
	 * Pushes the current variable list on the variable stack and use a new one.
	 */
	public void pushVariables ()
	{
		// The new scope starts with no recorded variables.
		variableStack.push(variables);
		variables = null;
	}

	/** Pops the topmost variable map on the variable stack. */
	public void popVariables ()
	{
		variables = (List) variableStack.pop();

		if (variables != null) for (Iterator i = variables.iterator(); i.hasNext();) {
			  ((LocalVariable) i.next()).restore();
		}
	}

	/**
	 * Returns the top-level result handler.
	 *
	 * @return the top-level result handler
	 */
	public ResultHandler getTopLevelResultHandler ()
	{
		return topLevelResultHandler;
	}

	/**
	 * Returns the current rule, if any.
	 *
	 * @return the current rule, if any
	 */
	public Rule getCurrentRule ()
	{
		return currentRuleStack.empty() ? null : (Rule) currentRuleStack.peek();
	}

	/**
	 * Pushes the current rule on the current rule stack.
	 *
	 * @param rule the current rule
	 */
	public void pushCurrentRule (Rule rule)
	{
		currentRuleStack.push(rule);
	}

	/**
	 * Pops the topmost rule on the current rule stack.
	 *
	 * @return the rule
	 */
	public Rule popCurrentRule ()
	{
		return (Rule) currentRuleStack.pop();
	}

	/**
	 * Returns the node factory.
	 *
	 * @return the node factory
	 */
	public Document getNodeFactory ()
	{
		return nodeFactory;
	}

	/**
	 * Sets the node factory.
	 *
	 * @param factory the node factory
	 */
	public void setNodeFactory (Document factory)
	{
		nodeFactory = factory;
	}

	/**
	 * Directs a result handler to output a namespace declaration, as long as the
	 * namespace URI name is not the one for "xml".
	 *
	 * @param handler the handler
	 * @param prefix the namespace prefix
	 * @param name the namespace URI name
	 *
	 * @exception ResultException the result exception
	 */
	public static void resultNamespace (ResultHandler handler, String prefix,
													NamespaceName name) throws ResultException
	{
		// The xml prefix is bound implicitly and is never declared.
		if (! name.equals(NamespaceName.XML_NAMESPACE)) handler.namespace(prefix, name);
	}

	/**
	 * Reports an error message through the error handler. Exceptions originating in the
	 * error handler are reported as ProcessExceptions.
	 *
	 * @param message the error message
	 *
	 * @exception XSLException the XSL exception
	 */
	public void reportError (String message) throws XSLException
	{
		// If the handler returns, callers continue after the error. If it throws, processing is
		// aborted with a ProcessException.
		try {
			errorHandler.error(message);
		}
		catch (XSLException e) {
			throw new ProcessException(e.getMessage());
		}
	}

	/**
	 * Reports a simple error.
	 *
	 * @param node the node for source position information
	 * @param errorID the error identifier
	 *
	 * @exception XSLException the XSL exception
	 */
	public void reportError (Node node, String errorID) throws XSLException
	{
		reportError(node, errorID, (Object[]) null);
	}

	/**
	 * Reports an error.
	 *
	 * @param node the node for source position information
	 * @param errorID the error identifier
	 * @param parm the parameter
	 *
	 * @exception XSLException the XSL exception
	 */
	public void reportError (Node node, String errorID, String parm) throws XSLException
	{
		reportError(node, errorID, new String[] {parm});
	}

	/**
	 * Reports an error.
	 *
	 * @param node the node for source position information
	 * @param errorID the error identifier
	 * @param parm1 the first parameter
	 * @param parm2 the second parameter
	 *
	 * @exception XSLException the XSL exception
	 */
	public void reportError (Node node, String errorID, String parm1, String parm2) throws XSLException
	{
		reportError(node, errorID, new String[] {parm1, parm2});
	}

	/**
	 * Reports an error.
	 *
	 * @param node the node for source position information
	 * @param errorID the error identifier
	 * @param parms the parameters
	 *
	 * @exception XSLException the XSL exception
	 */
	public void reportError (Node node, String errorID, Object[] parms) throws XSLException
	{
		// The message is the location prologue followed by the bundle text.
		StringBuffer buffer = buildMsgPrologue(null, node);

		buffer.append(ProcessException.constructMessage(errorID, parms));
		reportError(buffer.toString());
	}

	/**
	 * Reports a warning.
	 *
	 * @param node the node for source position information
	 * @param errorID the error identifier
	 * @param parms the parameters
	 */
	public void reportWarning (Node node, String errorID, Object[] parms)
	{
		StringBuffer buffer = buildMsgPrologue(null, node);

		buffer.append(ProcessException.constructMessage(errorID, parms));
		errorHandler.warning(buffer.toString());
	}

	/**
	 * Builds a message prologue indicating locations. Build all or part of a "<em>base_URI (line): <tag></em>" prologue.
	 *
	 * @param msgPrologue a string buffer for the result, or null
	 * @param node the node indicating the location
	 *
	 * @return the message prologue
	 */
	public static StringBuffer buildMsgPrologue (StringBuffer msgPrologue, Node node)
	{
		if (msgPrologue == null) msgPrologue = new StringBuffer();

		if (node == null) return msgPrologue;

		if (node instanceof NodeImpl) {
			msgPrologue.append(((NodeImpl) node).getBaseURI());

			if (((NodeImpl) node).getLineNumber() != - 1) {
				msgPrologue.append(" (").append(((NodeImpl) node).getLineNumber()).append(')');
			}

			msgPrologue.append(": ");
		}

		// Use the node itself if it is an element, otherwise its parent.

		Node parentElement = node;

		// For an attribute, getParentNode returns null in DOM, so no tag is added.
		if (parentElement.getNodeType() != Node.ELEMENT_NODE)
				parentElement = parentElement.getParentNode();

		if ((parentElement != null) && (parentElement.getNodeType() == Node.ELEMENT_NODE)) {
			msgPrologue.append('<').append(((Element) parentElement).getTagName()).append(">: ");
		}

		return msgPrologue;
	}

	/** Holds information about local variables. */
	static class LocalVariable
	{
		/** The template. */
		private VariableTemplate variable;

		/** The value. */
		private ExpressionValue value;

		/**
		 * Initializes the LocalVariable.
		 *
		 * @param variable the variable template
		 */
		LocalVariable (VariableTemplate variable)
		{
			this.variable = variable;
			value = variable.getCurrentValue();
		}

		/** Restores the LocalVariable. */
		void restore ()
		{
			variable.setCurrentValue(value);
		}
	}
}
