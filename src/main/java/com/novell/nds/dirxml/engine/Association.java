package com.novell.nds.dirxml.engine;

import novell.jclient.JCContext;
import novell.jclient.JCEntryData;
import novell.jclient.JCEntryInfo;
import novell.jclient.JCEntryInfoEmptyFieldException;
import novell.jclient.JCEntryIterator;
import novell.jclient.JCException;
import novell.jclient.JCPathValue;
import novell.jclient.JCReadFilter;
import novell.jclient.JCSearchExp;
import novell.jclient.JCSearchFilter;
import novell.jclient.JCTimestamp;
import novell.jclient.JCValue;
import novell.jclient.JClient;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads and updates "DirXML-Associations" values. Each value carries an owner DN (volume DN), an
 * association string (volume path) and a state (name space).
 */
public class Association {

	/**
	 * Find an object with an association value in the list.
	 * 
	 * @param context				Context used to search
	 * @param appIdentifier			Application identifier
	 * @param association			Association cookie
	 * @return						List of entries whose association cookies match the value
	 *
	 * @throws VRDException
	 */
	public static Entry[] lookupEntry(JCContext context, String appIdentifier, String association) throws VRDException {

		// A null or empty association returns null, the same result as no match, without
		// searching.
		if ( null == association || 0 == association.length())
			return null;

		JCSearchFilter searchFilter;
		JCEntryIterator iterator = null;
		JCContext ctx = null;

		Entry[] entryList = null;

		try {
			// create a read filter for only the "Associations" attribute
			JCReadFilter readFilter = new JCReadFilter(false, new JCTimestamp(),  new String[] { "DirXML-Associations" });

			// create a search expression that qualifies the search

			JCPathValue pathVal = new JCPathValue( "DirXML-Associations", 7, 0L, new JCTimestamp(), appIdentifier, association, -16777210);
			JCSearchExp searchExp = new JCSearchExp( pathVal );

			// create a search filter based on the read filter and the search expression
			searchFilter = new JCSearchFilter( 2L, 6L, 1L, -1L, 8194L, 1L, readFilter, searchExp);

			// The search runs on a duplicate so the caller's context is untouched. The finally
			// block closes the iterator and frees the duplicate.
			ctx = context.duplicate( );
			iterator = ctx.createIterator( searchFilter);

			// entryCount only sizes the array. The same entry may be returned more than once, so
			// the result can be shorter.
			long entryCount = iterator.count(0);

			if ( entryCount <= 0 )
				return entryList;

			// allocate room for the entry list
			entryList = new Entry[ (int)entryCount ];

			int k = 0;
			for ( int i = 0; i < entryCount; i++  )
			{
				JCEntryData entryData;

				// The iterator starts on the first result, so next() is only needed for later
				// ones.
				if ( i == 0 )
					entryData = iterator.current( );
				else
					entryData = iterator.next(0);

				if ( entryData == null )
					break;

				JCEntryInfo jcInfo = entryData.entryInfo;
				long entryID = jcInfo.getEntryID();

				// check to see if we have seen this entry before
				// (it may have been returned if some of the PathVals
				// match the search expression)
				int j;
				// A linear scan over the entries kept so far drops repeated entry IDs.
				for ( j = 0; j < k; j++ )
				{
					if ( entryID == entryList[j].getEntryID())
						break;
				}

				if ( j < k )
					continue;  // we have seen this one, so skip it

				if ( entryData.attributeValues != null )
				{
					Entry entry = new Entry( jcInfo.getEntryDN().toString(), entryID );
					entry.setAssociationValue(association);

					boolean goOn = false;

					// see if there any NS_DEFAULT values
					boolean foundDefault = false;

					// see if there is a value matching the current partition and object (association)
					for ( int i2 = 0; i2 < entryData.attributeValues.length; i2++ )
					{
						JCPathValue pVal = (JCPathValue)entryData.attributeValues[i2];

						String vPart = pVal.getVolumeDN();

						// lets normalize the object DN with the server
						vPart = context.standardizeDN ( vPart, null );

						if ( vPart.equalsIgnoreCase( appIdentifier ) == false )
							continue;

						// A state-0 value for this application is noted even when its association
						// string differs.
						if ( pVal.getNameSpace() == 0 )
							foundDefault = true;

						if ( pVal.getVolumePath().equals( association ) == false )
							continue;

						// found one.  set the state
						entry.setAssociationState( pVal.getNameSpace() );
						// If several values match, the state of the last match wins, unless a
						// state-0 value was seen.
						goOn = true;
					}

					if ( goOn == true )
					{
						if ( foundDefault == true )
							entry.setAssociationState(0);

						entryList[k++] = entry;
					}
				}
			}

			// When nothing is kept the result is null, never an empty array.
			if ( k == 0 )
				entryList = null;
			else
			if ( k < entryCount )
			{
				// shrink the size of the array to avoid sparse arrays
				Entry[] tempList = entryList;
				entryList = new Entry[ k ];
				System.arraycopy( tempList, 0, entryList, 0, entryList.length );
			}
		}
		catch ( JCEntryInfoEmptyFieldException e )
		{
			throw new VRDException(e);
		}
		catch ( JCException jce )
		{
			throw new VRDException(jce);
		}
		finally
		{
			if (iterator != null)
				iterator.close();

			if (ctx != null)
				ctx.free();
		}

		return entryList;
	}

	
	/**
	 * Add the association with the entry.
	 * 
	 * @param context			Context used to search
	 * @param appIdentifier		Application identifier
	 * @param entry				Entry to contain the association
	 * @param assoc				Association value to be assigned to the entry
	 * @param state				Association state
	 * 
	 * @throws VRDException
	 */
	static void addAssociation(JCContext context, String appIdentifier, Entry entry, String assoc, int state) throws VRDException {

		// Old and new are the same value. An identical existing value with the same state leaves
		// the entry unchanged. One with a different state is removed and re-added.
		modifyEntryAssociation (context, appIdentifier, entry, assoc, assoc, state, false);
	}

	/**
	 * Moidfy an association for a group of entries
	 * 
	 * @param context			Context used to search
	 * @param appIdentifier		Application identifier
	 * @param oldAssoc			The association to modify
	 * @param newAssoc			The new association
	 * @param newState			The association state for the new assocation
	 * 
	 * @throws VRDException
	 */
	static void modifyAssociation( JCContext context, String appIdentifier, String oldAssoc, String newAssoc, int newState ) throws VRDException {

		// Every entry carrying oldAssoc is rewritten. If none is found, nothing happens.
		Entry[] entryList = lookupEntry( context, appIdentifier, oldAssoc );

		if ( entryList == null )
			return;

		for ( int i = 0; i < entryList.length; i++ ) {
			modifyEntryAssociation( context, appIdentifier, entryList[i], oldAssoc, newAssoc, newState, true);
		}
	}


	/**
	 * Modify an entry's association.
	 * 
	 * @param context			Context used to search
	 * @param appIdentifier		Application identifier
	 * @param entry				Entry whose association is to be modified
	 * @param oldAssoc			The association to modify
	 * @param newAssoc			The new association
	 * @param newState			The new association state
	 * @param isModify			Indication of association modification and not just additiion
	 * 
	 * @throws VRDException
	 */
	static void modifyEntryAssociation ( JCContext context, String appIdentifier, Entry entry, String oldAssoc, String newAssoc, int newState, boolean isModify ) throws VRDException {
		
		JCContext ctx = null;

		try {

			JCValue[] values;

			// Create a read filter for only the "Association" attribute
			JCReadFilter readFilter = new JCReadFilter(false, new JCTimestamp(),  new String[] { "DirXML-Associations" });

			ctx = context.duplicate( );

			// GoTo the object with this entry information
			entry.goTo( ctx );

			try {
				// Read the current association attrbute.
				values = JClient.readEntry( ctx, 1, readFilter );
			}
			catch ( JCException jce )
			{
				// Error codes -602 and -603 are handled here, others are rethrown
				if ( jce.getErrorCode() == -602 || jce.getErrorCode() == -603 )
				{
					// For a modify, a missing association attribute means there is nothing to
					// change. For an add, the work starts from an empty list.
					if ( isModify == true )
						return;

					values = new JCValue[0];
				}
				else
					throw jce;
			}

			// values is compacted in place. Slots below associuationIdx hold values marked for
			// removal (operation 3). Values past it are not sent and stay unchanged.
			int associuationIdx = 0;
			boolean foundEntry = false;

			for ( int i = 0; i < values.length; i++ ) {

				JCPathValue val = (JCPathValue)values[i];

				String valPart = val.getVolumeDN();
				String assocPart = val.getVolumePath();
				int statePart = val.getNameSpace();

				// Lets normalize the object DN with the server
				valPart = ctx.standardizeDN ( valPart, null );

				// If the owner of attribute value is the same as the entry DN and either the association
				// values match or the association value is null (when modify is off), remove the entry.
				if ( valPart.equalsIgnoreCase( appIdentifier ) == true &&
					 ( assocPart.equals( oldAssoc ) == true || ( isModify == false && assocPart.length( ) == 0 ) ) )
				{
					// During an add, a value for this application with an empty association string
					// also counts as a match and is replaced.
					foundEntry = true;

					// Check to see whether we are merely modifying the value without any
					// change to any of the values.
					if ( oldAssoc == null || newAssoc == null || newAssoc.equals( oldAssoc ) == false ||
						 newState !=  statePart )
					{
						val.operation = 3;
						values[associuationIdx++] = val;
					}
					else
						newAssoc = null;				// Else no need to change it below
				}
			}

			// Are we modifying and not finding an entry to modify?
			if ( isModify == true && foundEntry == false )
				return;

			// Find out if we are adding a new value
			if ( newAssoc != null )
				associuationIdx++;

			// Example: three stored values with one match whose association differs.
			// associuationIdx is 1 after the loop and 2 after counting the add, so the request is
			// [remove old, add new].
			if ( associuationIdx > 0 ) {

				// Was a value removed or is a new one created?  Then change the array size.
				if ( associuationIdx != values.length ) {

					// Always copy all the values (even if a new one is added), except
					// the current value which has a REMOVE operation.
					JCValue[] remValues = new JCValue[associuationIdx];
					// When adding, the last slot is reserved for the new value, so one fewer
					// element is copied.
					System.arraycopy( values, 0, remValues, 0, newAssoc == null ? associuationIdx : associuationIdx - 1 );
					values = remValues;
				}

				// Add a new value to the end of the array if needed
				if ( newAssoc != null ) {
					JCPathValue newVal = new JCPathValue();
					newVal.setPath( appIdentifier, newAssoc, newState );	// The object DN needs to be the same as entry DN
					newVal.attributeName = "DirXML-Associations";
					newVal.operation = 2;

					// If the array was not resized, this overwrites a non-matching value, which
					// then is simply not sent.
					values[ associuationIdx - 1] = newVal;
				}

				// Do the Modify work!
				JClient.modifyEntry( ctx, values );
			}
		}
		catch ( JCException jce ) {
			throw new VRDException( jce );
		}
		finally {

			if ( ctx != null )
				ctx.free( );
		}
	}


	/**
	 * Get the association elements for an entry.
	 * 
	 * @param context			Context used to search
	 * @param appIdentifier		Application identifier
	 * @param entry				Entry whose association info is to be obtained
	 * @param eventNode			The document node to which to attach the association element
	 * 
	 * @throws VRDException
	 */
	public static boolean getAssociationElements ( JCContext context, String appIdentifier, Entry entry, Node eventNode ) throws VRDException {

		return getAssociationElements( context, appIdentifier, entry, eventNode, null );
	}


	/**
	 * Get the association elements for an entry.
	 * 
	 * @param context			Context used to search
	 * @param appIdentifier		Application identifier
	 * @param entry				Entry whose association info is to be obtained
	 * @param eventNode			The document node to which to attach the association element
	 * @param entryDN			The resolved entry DN (if not <code>null</code>)
	 * 
	 * @throws VRDException
	 */
	public static boolean getAssociationElements ( JCContext context, String appIdentifier, Entry entry, Node eventNode, String[] entryDN ) throws VRDException {

		boolean hasAssociation = false;

		// When given, entryDN is a one-element out array. It receives the standardized DN, or null
		// if the entry info has no DN field.
		JCValue[] assocArray = getAssociations( context, appIdentifier, entry, entryDN );

		Document doc = eventNode.getOwnerDocument();

		if ( assocArray != null ) {

			for ( int i = 0; i < assocArray.length; i++ ) {
				JCPathValue pathAssoc;

				// Get the Association info
				pathAssoc = (JCPathValue)assocArray[i];
				String assocVal = pathAssoc.getVolumePath();

				int assocState = pathAssoc.getNameSpace( );

				// Append the association element with the Association and State
				Element assocElem = NdsDtd.createAssociationElement( doc, assocVal, assocState );
				// Every owned value yields an element, including an empty association. Only a
				// non-empty one makes the method return true.
				eventNode.appendChild( assocElem );

				if ( assocVal.length() > 0 )
					hasAssociation = true;
			}
		}

		return hasAssociation;
	}

	/**
	 * Get the association for an entry.
	 * 
	 * @param context			Context used to search
	 * @param appIdentifier		Application identifier
	 * @param entry				Entry whose association info is to be obtained
	 * 
	 * @throws VRDException
	 */
	public static JCValue[] getAssociations ( JCContext context, String appIdentifier, Entry entry) throws VRDException {
		return getAssociations ( context, appIdentifier, entry, null);
	}
	/**
	 * Get the association for an entry.
	 * 
	 * @param context			Context used to search
	 * @param appIdentifier		Application identifier
	 * @param entry				Entry whose association info is to be obtained
	 * @param entryDN			The resolved entry DN (if not <code>null</code>)
	 * 
	 * @throws VRDException
	 */
	public static JCValue[] getAssociations ( JCContext context, String appIdentifier, Entry entry, String[] entryDN) throws VRDException {

		JCValue[] values;
		JCValue[] allValues;
		JCContext ctx = null;

		try {

			// Create a read filter for only the "Association" attribute
			JCReadFilter readFilter = new JCReadFilter(false, new JCTimestamp(),  new String[] { "DirXML-Associations" });

			ctx = context.duplicate( );

			// GoTo the object with this entry information
			entry.goTo( ctx );

			// entryDN[0] is set before the association read, so it is filled even when the method
			// returns null.
			if ( entryDN != null ) {
				try {
					// Resolve the fully qualified DN of the object.
					JCEntryInfo entryInfo = JClient.getEntryInfo( ctx, 8192 );
					entryDN[0] = ctx.standardizeDN( entryInfo.getEntryDN().toString(), null );
				}
				catch (JCEntryInfoEmptyFieldException jcei) {
					entryDN[0] = null;
				}
			}

			allValues = null;

			try {
				// Read the current association attrbute.
				values = JClient.readEntry( ctx, 1, readFilter );
			}
			catch ( JCException jce )
			{
				// Error codes -602 and -603 mean no associations, others are rethrown
				if ( jce.getErrorCode() == -602 || jce.getErrorCode() == -603 )
					return allValues;

				throw jce;
			}

			// Post-process all the values
			int idx = 0;
			for ( int i = 0; i < values.length; i++ )
			{
				JCPathValue pathAssoc = (JCPathValue)values[i];
				String volumeDN = pathAssoc.getVolumeDN();

				// Make sure the association in the attribute value belongs to the current partition
				// Lets normalize the object DN with the server
				String compAssoc = ctx.standardizeDN ( volumeDN, null );

				// Values owned by other applications are dropped by compacting the matches to the
				// front.
				if ( compAssoc.equalsIgnoreCase( appIdentifier ) == true )
					values[idx++] = pathAssoc;
			}

			// When no value belongs to this application, the result is null, never an empty array.
			if ( idx == 0 )
				return allValues;

			// Shrink the array to the matching values.
			if ( idx != values.length )
			{
				JCValue[] temp = values;

				values = new JCValue[idx];
				System.arraycopy( temp, 0, values, 0, values.length );
			}

			allValues = values;
		}
		catch ( JCException jce ) {
			throw new VRDException( jce );
		}
		finally {

			if ( ctx != null )
				ctx.free( );
		}

		return allValues;
	}
}
