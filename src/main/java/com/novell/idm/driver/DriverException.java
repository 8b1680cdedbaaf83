package com.novell.idm.driver;

import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.driver.xds.StatusLevel;
import com.novell.nds.dirxml.driver.xds.StatusType;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>The <code>DriverException</code> class is the class in which
 * a driver may place detailed information describing exceptions
 * thrown during event processing and processing of requests.</p>
 *
 *
 * @see com.novell.nds.dirxml.driver.xds.StatusLevel
 */
public class DriverException extends Exception
{
    /**
     * Applied only by the one-argument constructor; init() leaves the level alone.
     */
    private static final StatusLevel DEFAULT_LEVEL = StatusLevel.ERROR;
    private static final String DEFAULT_TYPE = StatusType.DRIVER_GENERAL.toString();

    private String message;
    private boolean printStackTrace;
    private XmlDocument doc;
    private String type;
    private StatusLevel level;
    private String id;
    private List throwables;

    private void init()
    {
        this.type = DEFAULT_TYPE;
        // Shared immutable empty list used as a marker. addThrowble() checks for this exact
        // instance to swap in a real list on the first add, so nothing is ever added to the
        // immutable list.
        this.throwables = Collections.EMPTY_LIST;
        this.printStackTrace = false;
        this.message = null;
        this.id = null;
        this.doc = null;
    }

    /**
     * Creates a new <code>DriverException</code> object with the
     * supplied message.  The default status type is
     * <code>StatusType.DRIVER_GENERAL</code>, and the default
     * status level is <code>StatusLevel.ERROR</code>.
     *
     * @param message A plain text description of the error.
     *
     * @see com.novell.nds.dirxml.driver.xds.StatusType
     */
    public DriverException(String message)
    {
        super(message);

        // init() must run before the level is set because it resets every other field. It never
        // touches level, so each constructor assigns it afterwards.
        this.init();

        this.level = DEFAULT_LEVEL;
    }

    /**
     * Creates a new <code>DriverException</code> object with the
     * supplied message and status level.  The default status type
     * is <code>StatusType.DRIVER_GENERAL</code>.
     *
     * @param message A plain text description of the error.
     * @param level A value returned by <code>getLevel()</code>
     *              representing the importance of the exception.
     *
     * @see com.novell.nds.dirxml.driver.xds.StatusLevel
     */
    public DriverException(String message, StatusLevel level)
    {
        super(message);

        this.init();

        this.level = level;
    }

    /**
     * Appends additional readable information to the exception's
     * message.
     *
     * @param message A plain text description of the error.
     */
    public void appendMessage(String message)
    {
        // A null argument is ignored, so the stored message never holds "null".
        if (message != null)
        {
            if (this.message == null)
            {
                this.message = message;
            }
            else
            {
                // Put the new message in front of the existing one.

                StringBuffer buffer = new StringBuffer(message.length() + this.message.length() + 2);

                buffer.append(message);
                buffer.append("  ");
                buffer.append(this.message);

                this.message = buffer.toString();
            }
        }
    }

    /**
     * <p>Adds an exception to a <code>List</code> of 
     * <code>java.lang.Throwable</code>s.  If this is the first 
     * <code>Throwable</code> added, it creates a <code>new 
     * LinkedList</code>.</p>
     * 
     * <p>This list should include every <code>java.lang.Throwable</code> that 
     * was thrown before this <code>DriverException</code> was thrown.  For 
     * example, if the driver made a JNDI call and it threw an 
     * <code>javax.naming.NamingException</code>, the driver could use this 
     * method to add that exception.  All such exceptions 
     * can be found using the <code>getThrowables()</code> method.</p>
     * 
     * @param throwable The <code>java.lang.Throwable</code> to add.
     */
    public void addThrowble(Throwable throwable)
    {
        // Identity comparison against the shared marker, not emptiness. This way one LinkedList is
        // created on the first add and reused afterwards.
        if (this.throwables == Collections.EMPTY_LIST)
        {
            this.throwables = new LinkedList();
        }

        this.throwables.add(throwable);
    }

    /**
     * Sets whether or not the exception's stack trace should appear
     * in the log, along with the listed exception messages.  Defaults
     * to <code>false</code>.
     *
     * @param printStackTrace If <code>true</code>, the driver will print
     *                        the stack trace as well as the message.
     *
     * @see #addThrowble(Throwable)
     */
    public void setPrintStackTrace(boolean printStackTrace)
    {
        this.printStackTrace = printStackTrace;
    }

    /**
     * Returns whether the exception's stack trace should be
     * printed along with the exception's messages.
     *
     * @return <code>true</code> if the stack trace should appear in the log
     *         in addition to all listed exception messages.
     *
     * @see #getThrowables()
     */
    public boolean getPrintStackTrace()
    {
        return this.printStackTrace;
    }

    /**
     * Returns a <code>List</code> containing all the <code>java.lang.Throwable</code>
     * objects assigned to the exception.
     *
     * @return A List containing all the <code>Throwables</code> assigned
     *         with <code>addThrowble(Throwable)</code>.
     */
    public List getThrowables()
    {
        // Returns the internal list itself. Before the first add this is the immutable empty list.
        return this.throwables;
    }

    public void setLevel(StatusLevel level)
    {
        this.level = level;
    }

    public String getLevel()
    {
        // Throws NullPointerException if the level was set to null through the two-argument
        // constructor or setLevel().
        return this.level.toString();
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getType()
    {
        return this.type;
    }

    /**
     * Falls back to the superclass message until appendMessage() has stored text. After that the
     * appended text comes first, then two spaces, then the constructor message.
     */
    public String getMessage()
    {
        if (this.message == null)
        {
            return super.getMessage();
        }

        // Return the custom message.

        StringBuffer buffer = new StringBuffer();

        buffer.append(this.message);
        buffer.append("  ");
        buffer.append(super.getMessage());

        return buffer.toString();
    }

    public void setDocument(XmlDocument doc)
    {
        this.doc = doc;
    }

    public XmlDocument getDocument()
    {
        return this.doc;
    }

    public void setID(String id)
    {
        this.id = id;
    }

    public String getID()
    {
        return this.id;
    }
}
