package com.novell.nds.dirxml.engine;

import com.novell.nds.events.EventHandler;
import com.novell.nds.events.EventNotification;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import novell.jclient.JCAttributeDef;
import novell.jclient.JCClassDef;
import novell.jclient.JCContext;
import novell.jclient.JCException;
import novell.jclient.JCReferral;
import novell.jclient.JClient;

/**
 * Cache of a directory's schema information.  A schema cache is an object
 * you can query for ClassDef and AttributeDef information.
 *
 */
public abstract class SchemaCache
{
    // Maps for holding class and attribute definitions
	// in the Schema Cache.
    private static HashMap classMap = null;
    private static HashMap attrMap  = null;
    
    // Needs refresh
	// This is marked as true only if
	// the schema has changed.
    private static boolean needsRefresh = true;

    // Event handler for refreshing schema
    private static EventHandler eventHandler = null;

    // Private ClassEntry class that holds class definition information
	// that the SchemaCache exposes.
    private static class ClassEntry
    {
        // Class definition
        JCClassDef classDef;
		
		// Names of the attributes of the class
        HashSet    attrs;
        
        ClassEntry()
        {
            classDef  = null;
            attrs     = null;
        }
    }

	// Private AttrEntry class that holds attribute definition information
	// that the SchemaCache exposes.	
    private static class AttrEntry
    {
        // Attribute definitions
        JCAttributeDef attrDef;

		// Auxiliary classes that contain the attribute
        HashSet auxClasses;  // null if attribute can't be in aux class
        
        AttrEntry()
        {
            attrDef     = null;
            auxClasses  = null;
        }
    }
    
    // Schema events
    private static final int[] SCHEMA_EVENTS = 
    {
        68,
        69,
        116,
        117,
        118,
        119,
        120
    };

    //**************************************************************************
    // Functions
    //**************************************************************************
    /**
     * Return the JCAttributeDef from DS if the input attribute exists in schema
     * cache.
     * @param attr  The name of the attribute to retrieve from schema cache.
     * @return JCAttributeDef
     *
     */
    public synchronized static JCAttributeDef getAttributeDef(String attr)
    {
        JCAttributeDef result = null;
        // attrMap is null before refresh() and after cleanup(), so calling then throws
        // NullPointerException; the same holds for the other getters.
        AttrEntry entry = (AttrEntry) attrMap.get(new CaseIgnoreStringKey(attr));
        if (entry != null) {
            result = entry.attrDef;
        }
        return result;
    }

    /**
     * Return the JCClassDef from DS if the input class definition exists in
     * schema cache.
     * @param cname  The name of the class to retrieve from the schema cache.
     * @return JCClassDef
     *
     */
    public synchronized static JCClassDef getClassDef(String cname)
    {
        JCClassDef result = null;
        ClassEntry entry = (ClassEntry) classMap.get(new CaseIgnoreStringKey(cname));
        if (entry != null) {
            result = entry.classDef;
        }
        return result;
    }

    //----------------------------------------------------------------------
    /**
     * Return a HashSet of attributes supported (either mandatory or optional) by class.
     * @param cname  The name of the class from which to retrieve attributes.
     */
    //----------------------------------------------------------------------
    public synchronized static HashSet getClassAttrs(String cname)
    {
        ClassEntry entry = (ClassEntry) classMap.get(new CaseIgnoreStringKey(cname));
        if (entry != null) {
            // Returns the cached set itself, so callers that change it change the cache.
            return entry.attrs;
        }        
        return null;
    }
    
    //----------------------------------------------------------------------
    /**
     * Return a HashSet of auxiliary classes that can contain this attribute.
     * If it is not an auxiliary class attribute, then null is returned.
     * @param attrName Name of the attribute.
     */
    //----------------------------------------------------------------------
    public synchronized static HashSet getAttrAuxClasses(String attrName)
    {
        AttrEntry entry = (AttrEntry) attrMap.get(new CaseIgnoreStringKey(attrName));
        if (entry != null) {
            return entry.auxClasses;
        }
		return null;
    }
    
    //----------------------------------------------------------------------
    /**
     * Returns class defs as array.
     */
    //----------------------------------------------------------------------
    public synchronized static JCClassDef[] getClassDefs()
    {
        JCClassDef[] cdefs = new JCClassDef[classMap.size()];
        int i = 0;
        Iterator iter = classMap.values().iterator();
        while (iter.hasNext()) {
            ClassEntry entry = (ClassEntry) iter.next();
            cdefs[i++] = entry.classDef;
        }
        return cdefs;
    }
    
    //----------------------------------------------------------------------
    /**
     * Returns attr defs as array.
     */
    //----------------------------------------------------------------------
    public synchronized static JCAttributeDef[] getAttrDefs()
    {
        JCAttributeDef[] adefs = new JCAttributeDef[attrMap.size()];
        int i = 0;
        Iterator iter = attrMap.values().iterator();
        while (iter.hasNext()) {
            AttrEntry entry = (AttrEntry) iter.next();
            adefs[i++] = entry.attrDef;
        }
        return adefs;
    }

    /**
     * Refreshes the schema cache with class and attribute definitions
     * from the schema.
     * @param ctx A JCContext instance.
     */
    //----------------------------------------------------------------------
    public synchronized static void refresh(JCContext ctx)
        throws VRDException
    {
        // If the schema has not changed, return to the caller.
        if (!needsRefresh) {
            return;
        }
        JCContext ctx2 = null;
        HashMap oldClassMap = classMap;
        HashMap oldAttrMap  = attrMap;
        try {
            // Start with empty maps

            classMap = new HashMap();
            attrMap  = new HashMap();

            // Read the attribute and class definitions from the schema and load them
            // into the cache.
            if (ctx == null) {
                // Without a caller context a temporary one is opened and then freed in finally; a
                // caller's context is never freed here.
                ctx = ctx2 = new JCContext();
                ctx.connect(0, (JCReferral) null);
            }
            
            // Attributes must be loaded before classes, because addClassAttributesToSet and the
            // aux class loop look them up in attrMap.
            JCAttributeDef[] adefs = JClient.readAttributeDef(ctx, 1, null);

            // Load the attribute definitions into the cache.
            // Key = AttributeName
            // Value = AttrEntry
            for (int i = 0; i < adefs.length; i++)
            {
                JCAttributeDef adef = adefs[i];
                CaseIgnoreStringKey key = new CaseIgnoreStringKey(adef.getName());
                AttrEntry entry = new AttrEntry();
                entry.attrDef = adef;
                attrMap.put(key, entry);
            }
            
            // Read the Class definitions from the schema and load them
            // into the cache.
            // Key = ClassName
            // Value = ClassEntry
            JCClassDef[] cdefs = JClient.readClassDef(ctx, 2, null);

            // Now create the class entries
            for (int i = 0; i < cdefs.length; i++) {

                // Get the class name and create the Key.
                JCClassDef cdef = cdefs[i];

                CaseIgnoreStringKey key = new CaseIgnoreStringKey(cdef.getName());

                // Create the class entry, set the classDef, and add it to classMap
                ClassEntry entry = new ClassEntry();
                entry.classDef = cdef;
                
                // Get all class attributes and put them into the ClassEntry's attr list
                entry.attrs = new HashSet();
                addClassAttributesToSet(entry.attrs, cdef);
                
                // Add this class to the ClassMap
                classMap.put(key, entry);
                
                
                // If this class is an auxiliary class (characteristic 0x20), add it
                // to the auxiliary class list of each of its attributes.
                // If an attribute is not contained in an
                // auxiliary class, its auxClasses is null.
                if ((cdef.getCharacteristics() & 0x20L) != 0L) {                            
                    Iterator it = entry.attrs.iterator();
                    // Keys in entry.attrs are CaseIgnoreStringKey, the same key type as attrMap,
                    // so lookups match.
                    while (it.hasNext()) {
                        AttrEntry attrEntry = (AttrEntry)attrMap.get(it.next());
                        
                        // The attribute may be missing from the attribute map
                        if (attrEntry != null) {
                            // Create the auxClass list if it is null
                            if (attrEntry.auxClasses == null) {
                                attrEntry.auxClasses = new HashSet();
                            }
                            attrEntry.auxClasses.add(key);
                        }
                    }
                } 
            }

            // Reset needsRefresh since we just read a fresh copy
            needsRefresh = false;
        }
        catch (JCException jce) 
        {
            classMap = oldClassMap;
            attrMap  = oldAttrMap;
            throw new VRDException(jce);
        } 
        finally
        {
            if (ctx2 != null) {
                ctx2.free();
            }
        }
    }
    
    //**************************************************************************
    // Helper functions
    //**************************************************************************
    /**
     * Adds class attributes to a given HashSet.
     */
    private static void addClassAttributesToSet(HashSet classAttrSet, JCClassDef classDef)
    {
        String[][] attrs = new String[2][];
        attrs[0] = classDef.getMandatoryAttributes();
        attrs[1] = classDef.getOptionalAttributes();
        
        for (int i = 0; i < attrs.length; i++) {
            for (int j = 0; j < attrs[i].length; j++) {
                
                // Add this attribute name to the attribute set, skipping
                // attributes with constraint flags 0x18 set.
                String attrName = attrs[i][j];
                // Relies on every attribute named by a class being in attrMap; a missing one gives
                // null and a NullPointerException here.
                JCAttributeDef attrDef = getAttributeDef(attrName);
                // Attributes with either constraint bit of 0x18 set are left out of the class set.
                if ((attrDef.getConstraints() & 0x18L) == 0L) {               
                    classAttrSet.add(new CaseIgnoreStringKey(attrName));
                }
            }
        }
    }


    /**
     * Registers for schema events for refreshing the schema.
     * @param ctx A JCContext instance.
     */
    //----------------------------------------------------------------------
    public synchronized static void init(JCContext ctx)
        throws VRDException
    {
        // Only register when no context is given and not yet registered.
        if ((ctx == null) && (eventHandler == null)) {
            int i = -1;
		    eventHandler = new SchemaEventHandler();
		    try {
		        for (i = 0; i < SCHEMA_EVENTS.length; i++) {
		            EventNotification.registerForEvent(2,
		                                               SCHEMA_EVENTS[i],
		                                               0,
		                                               eventHandler);
		        }
		    }
		    catch (Throwable t) {
		        // Unregisters only the events registered before the failure, in reverse order, so
		        // none are left pointing at a discarded handler.
		        while (--i >= 0) {
		            try {
		                EventNotification.unregisterForEvent(2,
		                							         SCHEMA_EVENTS[i],
		                                                 eventHandler);
		            }
		            catch (Throwable tt) {
		            }
		        }
				eventHandler = null;
		        throw new VRDException(t);
		    }
            refresh(ctx);
		}
        return;
    }

    //----------------------------------------------------------------------
    /**
     * Unregister from schema events for refreshing the schema.
     */
    //----------------------------------------------------------------------
    public synchronized static void cleanup()
    {
        // Free the event references.
        if (eventHandler != null) {
            // Unregisters in the reverse order of registration; errors are ignored so the cache is
            // still cleared.
            for (int i = SCHEMA_EVENTS.length - 1; i >= 0; i--) {
                try {
                    EventNotification.unregisterForEvent(2,
                                                         SCHEMA_EVENTS[i],
                                                         eventHandler);
                }
                catch (Throwable tt) {
                }
            }
            eventHandler = null;
        }
        
        // Null out our current cache and reset refresh flag
        classMap = null;
        attrMap = null;
        // The next refresh() will rebuild, and the getters throw until then.
        needsRefresh = true;
        return;
    }

    private static class SchemaEventHandler implements com.novell.nds.events.EventHandler 
    { 
        public int handleEvent(int eventID, byte[] eventData, long subSystem, int eventType, boolean errorFlag)
        {
            // Schema events change the needRefresh flag.
            needsRefresh = true;
            return 0;
        } 
    }
}
