package com.novell.idm.driver;

import java.io.IOException;

import jdbm.btree.BTree;
import jdbm.hash.HTree;
import jdbm.helper.CachePolicy;
import jdbm.helper.ObjectCache;
import jdbm.helper.Tuple;
import jdbm.helper.TupleBrowser;
import jdbm.recman.RecordManager;

/**
 * <p>The <code>JDBMHelper</code> class supports interaction with JDBM.</p>
 * 
 */
public class JDBMHelper
{
    //*****************************************************************
    // Constants
    //*****************************************************************
    
    /**
     * <p>Character used to delineate the extension number in a store's
     * file extension, and other JDBM keys.</p>
     */
    public static final String DELIMITER_EXT = "$";
    
    /**
     * <p>The name of the tree containing the event store.</p>
     */
    private static final String NAME_STORE_TREE = new StringBuffer().
        append( DELIMITER_EXT ).append( "Store" ).toString();
    
    /**
     * <p>The name of the tree containing the current driver state.</p>
     */
    private static final String NAME_STATE_TREE = new StringBuffer().
        append( DELIMITER_EXT ).append( "State" ).toString();

    /**
     * <p>Key for retrieving the store version.</p>
     */
    private static final String KEY_VERSION = new StringBuffer().
        append( DELIMITER_EXT ).append( "version" ).toString();
    
    /**
     * <p>Key for retrieving the last complete initialization context.</p>
     */
    private static final String KEY_CONTEXT = new StringBuffer().
        append( DELIMITER_EXT ).append( "context" ).toString();
    
    /**
     * <p>Integer representation of the JDBM version used by the helper.</p>
     */
    static final int JDBM_VERSION = 1;
    
    /**
     * <p>Indicates an object was not found (returned by functions that
     * fetch IDs).</p>
     */
    private static final int NOT_FOUND = 0;

    /**
     * <p>Number of like (same name) databases.</p>
     */
    private static final int NUM_EXTENSIONS = 1;
    
    /**
     * <p>Each store object name is suffixed with an <code>int</code> value
     * appended to a delimiter.  These values are from 0 to 
     * <code>NUM_EXTENSIONS</code> - 1.  <code>deleteObjects()</code> removes
     * the objects for all of them.</p>
     */
    private static final String[] EXTENSIONS = new String[ NUM_EXTENSIONS ];
    static
    {
        for ( int i = 0; i < NUM_EXTENSIONS; i++ )
        {
            EXTENSIONS[ i ] = new StringBuffer().append( DELIMITER_EXT ).
                append( i ).toString();
        }
    }
    
    //*****************************************************************
    // Public Constructors
    //*****************************************************************
    
    /**
     * <p>Creates a <code>JDBMHelper</code> instance.</p>
     */
    public JDBMHelper( String path, CachePolicy policy )
    throws IOException
    {
        // Opens or creates the JDBM files named by path. The trees below are loaded from them.
        _recman = new RecordManager( path );
        _cache = new ObjectCache( _recman, policy );
        
        // Load the trees.
        
        _state = getHTree( NAME_STATE_TREE );
        _store = getBTree( NAME_STORE_TREE );
        
        // Read back the version and context stored by an earlier run (none for new files).
        
        Integer version = ( Integer ) _state.get( KEY_VERSION );
        _version = version == null ? 0 : version.intValue();
        _context = ( String ) _state.get( KEY_CONTEXT );
    }
    
    //*****************************************************************
    // Instance Methods
    //*****************************************************************
    
    /**
     * <p>Returns the <code>BTree</code> with the supplied name.  If it
     * does not exist, one is created.</p>
     */
    public BTree getBTree( String name )
    throws IOException
    {
        long recid = _recman.getNamedObject( name );
        BTree tree;
        
        // A record id of 0 means no object is registered under the name. A new tree is created and
        // registered so later opens load it.
        if ( recid == NOT_FOUND )
        {
            tree = new BTree( _recman, _cache, 
                JDBMComparator.INSTANCE );
            
            // The name is mapped to the new tree's record id. It becomes durable only after
            // commit().
            _recman.setNamedObject( name, tree.getRecid() );
        }
        else
        {
            tree = BTree.load( _recman, _cache, recid );
        }
        
        return tree;
    }
    
    /**
     * <p>Returns the <code>HTree</code> with the supplied name.  If it
     * does not exist, one is created.</p>
     */
    public HTree getHTree( String name )
    throws IOException
    {
        long recid = _recman.getNamedObject( name );
        HTree tree;
        
        if ( recid == NOT_FOUND )
        {
            tree = new HTree( _recman, _cache );
            
            _recman.setNamedObject( name, tree.getRecid() );
        }
        else
        {
            tree = HTree.load( _recman, _cache, recid );
        }
        
        return tree;
    }
    
    /**
     * <p>Persists the version number of the store.</p>
     */
    public void setVersion( int version )
    throws IOException
    {
        _state.put( KEY_VERSION, new Integer( version ) );
        _version = version;
    }
    
    /**
     * <p>Returns the version number of the store.</p>
     */
    public int getVersion()
    {
        return _version;
    }
    
    /**
     * <p>Persists the last complete initialization context.</p>
     */
    public void setContext( String context )
    throws IOException
    {
        _state.put( KEY_CONTEXT, context );
        _context = context;
    }
    
    /**
     * <p>Returns the last complete initialization context.</p>
     */
    public String getContext()
    {
        return _context;
    }
    
    /**
     * <p>Causes JDBM to commit all changes to the files on disk.</p>
     */
    public void commit()
    throws IOException
    {
        _recman.commit();
    }

    /**
     * <p>Closes records (returns whether this was successful).</p>
     */
    public boolean close()
    {
        try
        {
            _recman.close();
        }
        catch ( IOException e )
        {
            return false;
        }

        return true;
    }

    /**
     * <p>Deletes the named objects for the supplied name with every
     * extension.</p>
     */
    public void deleteObjects( String path )
    throws IOException
    {
        // There may be several objects based on the same name, but with
        // different extensions.  We need to delete all of them.
        
        for ( int i = 0; i < NUM_EXTENSIONS; i++ )
        {
            // Worked example: path "abc" looks up "abc$0", since NUM_EXTENSIONS is 1.
            long recid = _recman.getNamedObject( new StringBuffer().
                append( path ).append( EXTENSIONS[ i ] ).toString() );
            
            if ( recid != NOT_FOUND )
            {
                _recman.delete( recid );
            }
        }
    }

    //*****************************************************************
    // Store
    //*****************************************************************
    
    /**
     * <p>Gets the first tuple in the store with a key greater than or 
     * equal to 'zero'.</p> 
     */
    public Tuple getFirst()
    throws IOException
    {
        // Keys are Longs, so this returns the entry with the smallest non-negative key, or null
        // for an empty store.
        return _store.findGreaterOrEqual( new Long( 0 ) );
    }
    
    /**
     * <p>Gets the last tuple in the store.</p> 
     */
    public Tuple getLast()
    throws IOException
    {
        Tuple tuple = new Tuple();
        
        // A null key starts with the last object if the tree is to be 
        // traversed backward or the first object in the tree if a tree 
        // is to be traversed forward.
        
        _browser = _store.browse( null );
        
        // Get the last tuple.
        
        if ( !_browser.getPrevious( tuple ) )
        {
            // Empty store: report key zero with no value.
            
            tuple.setKey( new Long( 0 ) );
            tuple.setValue( null );
        }
        
        return tuple;
    }
    
    /**
     * <p>Replaces an element in the store.</p>
     */
    public void replace( Long key, Object value )
    throws IOException
    {
        _store.insert( key, value, true );
    }
    
    /**
     * <p>Adds an object to the store.</p> 
     * <p>
     * This method fetches the tail record and stores the object under
     * the tail's key plus one.</p>
     */
    public void put( Object object )
    throws IOException
    {
        Tuple tail = getLast();
        
        // Add 1 to the last ID.
        
        long id = ( ( ( Long ) tail.getKey() ).longValue() + 1 );
        Long key = new Long( id );
        
        // Add the object to the store without replacing an existing entry.
        
        _store.insert( key, object, false );
    }
    
    /**
     * <p>Removes an element from the store.</p> 
     */
    public String remove( Long key )
    throws IOException
    {
        // The removed value is cast to String, so a non-String value throws ClassCastException.
        return ( String ) _store.remove( key );
    }
    
    //*****************************************************************
    // Members
    //*****************************************************************
    
    /**
     * <p>Base DBM class.</p>
     */
    private RecordManager _recman;
    
    /**
     * <p>Cache for easy object lookup.</p>
     */
    private ObjectCache _cache;
    
    /**
     * <p>Tree that stores the current driver state.</p>
     */
    private HTree _state;
    
    /**
     * <p>Tree that stores the actual events.</p>
     */
    private BTree _store;
    
    /**
     * <p>Version number.</p>
     */
    private int _version;
    
    /**
     * <p>Persisted initialization context.</p>
     */
    private String _context;
    
    /**
     * <p>Used to traverse the store when fetching the last element.</p>
     */
    private TupleBrowser _browser;
}
