/*
 * Checks an object's password against a driver's connected system and replies with a single result
 * code. The request names the object and the driver, and the requester needs supervisor rights on
 * both. processSubVerb fetches the object's distribution password and its association values for
 * that driver. It then submits a check-object-password event through the driver. If that does not
 * report success, it queries by the association to tell an object that still exists from one that
 * does not. All outcomes, including errors, end up in the result field, which is written back as a
 * four-byte integer.
 */
package com.novell.nds.dirxml.engine.verb;

import com.novell.nds.dhutil.DDSServ;
import com.novell.nds.dhutil.DSErr;
import com.novell.nds.dhutil.SPMAgent;
import com.novell.nds.dirxml.engine.DriverEntry;
import com.novell.nds.dirxml.engine.DriverList;
import com.novell.nds.dirxml.engine.Entry;
import com.novell.nds.dirxml.engine.MiscDS;
import com.novell.nds.dirxml.engine.NdsDtd;
import com.novell.nds.dirxml.engine.StatusLog;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;
import com.novell.nds.io.EndianOutputStream;
import com.novell.nds.wire.DSWire;
import com.novell.nds.wire.PositionInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import novell.jclient.JCContext;
import novell.jclient.JCException;
import novell.jclient.JCPathValue;
import novell.jclient.JCReadFilter;
import novell.jclient.JCTimestamp;
import novell.jclient.JCValue;
import novell.jclient.JClient;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class CheckObjectPassword implements SubVerbHandler
{
    /**
     * Set throughout processing and always written into the reply, so it doubles as the error
     * channel for the client.
     */
    protected int            result;            // Return value
    Entry            entry;
    Entry            driver;
    DriverEntry        driverEntry;
    protected long objectEntryID;
    protected long driverEntryID;


      /**
         * Reads the request data from the wire.
         */
    protected void getWireData(
        long       requesterEntryID,
        PositionInputStream  wire) throws DSErr
    {
        long            tempEntryID;
        String          name;
        int             nameType;
        try
        {
        	// Position 0

        	int verMaj = DSWire.WGetInt32(wire);
        	// Only version 0 is accepted. The result field is set before each throw, but the DSErr
        	// handler in processSubVerb overwrites it with the DSErr's code.
        	if (verMaj != 0) {
				this.result = -641;
				throw new DSErr(this.result);
        	}


			// Position 4

			nameType = DSWire.WGetInt32(wire);
			name = DSWire.WGetString(wire);

			tempEntryID = DirXMLVerbs.resolveDN(name, nameType);

			// The first name is the object being checked; the requester needs supervisor rights on
			// it.
			if(!DirXMLVerbs.hasSupervisorRights(tempEntryID, requesterEntryID))
			{
				this.result = -672;
				throw new DSErr(this.result);
			}
			DSWire.WGetAlign32(wire);


			// Position NN

			nameType = DSWire.WGetInt32(wire);
			name = DSWire.WGetString(wire);

			this.driverEntryID = DirXMLVerbs.resolveDN(name, nameType);

			// The second name is the driver, and it must pass the same rights check.
			if(!DirXMLVerbs.hasSupervisorRights(this.driverEntryID, requesterEntryID))
			{
				this.result = -672;
				throw new DSErr(this.result);
			}
			DSWire.WGetAlign32(wire);

			this.entry = new Entry(tempEntryID);
			this.driver = new Entry(this.driverEntryID);


			// The driver must be present in the driver list, because its entry is used later to
			// submit actions.
			this.driverEntry = DriverList.findEntry(this.driverEntryID);
			if(this.driverEntry == null)
			{
				StatusLog.logError(
					9139,
					getSubVerbName(),
					DDSServ.getLocalEntryName(this.driverEntryID, 0));
				this.result = 9139;
				throw new DSErr(-641);
			}
        }
        catch(final IOException ioe)
        {
        	String message = ioe.getLocalizedMessage()+ "(1)";
            StatusLog.logError(9140, getSubVerbName(), message);
            this.result =  9140;
            throw new DSErr(-641);
        }
    }

    public byte [] processSubVerb(
        long    requesterEntryID,
        int     scope,
        PositionInputStream  wire,
        int     subVerb) throws DSErr {


    	JCContext		ctx = null;
    	ByteArrayOutputStream    outStream = null;
    	byte[]          response = null;

        try
        {
            // Reset per call, because the field persists on the instance between requests.
            this.result = 0;

            getWireData(requesterEntryID, wire);


            // A new context is created for this request and freed in the finally block.
            ctx = new JCContext();
			ctx.setFlags(4, 128);
			ctx.setBaseDN("\\","00.\\+=*\'");
			ctx.setLocal( 0 );

			entry.initDN(ctx);
            String  user = entry.getDN();

            // Cannonalize the name.

            user = ctx.standardizeDN(user, null);

			// The driver's standardized DN is compared against each association's volume DN in
			// getAssociations.
			driver.initDN(ctx);
            String  service = driver.getDN();

			service = ctx.standardizeDN(service, null);

            // Get the distribution password
            SPMAgent.PasswordInfo passwordinfo = SPMAgent.getSPMDistPassword(
                    "Agent Dirxml",
                    service,
                    MiscDS.getTreeName(),
                    user,
                    0L);

			ctx.setEntryID(objectEntryID);
			JCValue[] assocs = getAssociations(ctx,service,entry);

			// With no associations for this driver, the result is 8019 and no password lookup
			// result is used.
			if (assocs==null) {
				this.result = 8019;
			}
			else {
				if (passwordinfo==null) {
					this.result = 9046;
				}
				else {
					// Submit a check-object-password action, check response.

					Element input = NdsDtd.createDoc("input");
					Document document = input.getOwnerDocument();

					// Create <check-object-password> element
					Element jcEvent =
						document.createElementNS(null, "check-object-password");
					input.appendChild(jcEvent);
					jcEvent.setAttributeNS(null, "event-id","user-agent-check-password");

					// Only the first matching association is used to address the object.
					Element association = NdsDtd.createAssociationElement(document,((JCPathValue)assocs[0]).getVolumePath(),-1);
					jcEvent.appendChild(association);

					Element password =
						document.createElementNS(null, "password");
					jcEvent.appendChild(password);
					XdsUtil.setNodeText(password, passwordinfo.getPassword());

					Document doc = driverEntry.submitAction(document);
					Element output = XdsUtil.getFirstElementByTagNameNS(doc,null,"output");
					Element status = null;
					if (output!=null) {
						status =
						XdsUtil.getFirstChildElementByTagNameWithAttrValueNS(output,
																			null,
																			"status",
																			null,"event-id",
																			"user-agent-check-password");
					}
					// 9046 is the default: a missing output, missing status, or any level other
					// than 0 or 1 leaves it in place.
					this.result = 9046;
					if (status!=null) {
						int level = NdsDtd.getStatusLevel(status);
						if (level == 0) {
							this.result = 0;
						}
						else if (level == 1) {
							this.result = 9006;
						}
					}

					// The follow-up query runs only when the check neither succeeded nor returned
					// level 1. For example, if the check returns level 2 and the query returns an
					// instance, the result stays 9046; if no instance comes back, the result
					// becomes 8019.
					if (result!=0 && result!=9006) {
						Element inputquery = NdsDtd.createDoc("input");
						Document documentquery = inputquery.getOwnerDocument();

						// Create <query> element
						Element query =
							documentquery.createElementNS(null, "query");
						inputquery.appendChild(query);

						Element associationquery = NdsDtd.createAssociationElement(documentquery,((JCPathValue)assocs[0]).getVolumePath(),-1);
						query.appendChild(associationquery);
						query.setAttributeNS(null, "scope","entry");

						Document queryr = driverEntry.submitAction(documentquery);
						Element outputr = XdsUtil.getFirstElementByTagNameNS(queryr,null,"output");
						Element instance = null;
						if (outputr!=null) {
							instance =
							XdsUtil.getFirstChildElementByTagNameNS(outputr,
																				null,
																				"instance");
						}
						if (instance!=null) {
							this.result = 9046;
						}
						else {
							this.result = 8019;
						}
					}
				}
			}
        }
        catch(final DSErr dsErr)
        {
            // The DSErr's code becomes the reply instead of being thrown, so the client always
            // gets a result.
            this.result = dsErr.getCode();
        }
        catch(final Throwable t)
        {
        	String message = t.getLocalizedMessage()+ "(2)";
    		this.result = 9140;
            StatusLog.logError(this.result, getSubVerbName(), message);
        }
        finally
        {
            if (ctx !=null) {
              ctx.free();
            }
        	// Send the result back to the client in the Buffer.
        	try
        	{
        		// The reply is built in finally, so every path above, including failures, produces
        		// it. The response stays null only if writing it fails.
        		outStream = new ByteArrayOutputStream(4);
        		(new EndianOutputStream(outStream)).writeLoHiInt(this.result);
        		outStream.close();
        		response = outStream.toByteArray();
        	}
        	catch(final Throwable t2)
        	{
        		StatusLog.logError(9140, getSubVerbName(), t2.getLocalizedMessage());
            }
       }
       return response;
    }




    public String getSubVerbName()
    {
        return "DSVR_CHECK_OBJECT_PASSWORD";
    }

	/**
	 * Reads the entity's DirXML-Associations values and keeps only those whose standardized volume
	 * DN equals the driver DN, compared ignoring case. Returns null when the entry read fails with
	 * -602 or -603, or when no value matches. Any other JCException is wrapped in a VRDException.
	 */
	protected  JCValue[] getAssociations(JCContext ctx, String driver, Entry entity)
	   throws VRDException  {

		JCReadFilter				  attrsToReturn;


		   try {

			   attrsToReturn = new JCReadFilter(
				   false,
				   new JCTimestamp(),
				   new String[]{"DirXML-Associations"});

		

		   // now read this entry using the filter
		   entity.goTo(ctx);

		   JCValue[] jcVals = null;
		   try {

			   jcVals =JClient.readEntry(
			   ctx,							// [in]	 context
			   1L,				// [in]	 search scope
			   attrsToReturn);					// [in]	 attributes to return


		   }
		   catch(JCException jce)
		   {
			   if ((jce.getErrorCode() == -602) || (jce.getErrorCode() == -603)) {
				   return null;
			   }
			   else {
				   throw jce; // handled below
			   }
		   }

	
		   // Matching values are compacted to the front of the array in place, keeping their
		   // order.
		   int sub = 0;
		   for (int i=0;i<jcVals.length;i++) {
			   if (ctx.standardizeDN(((JCPathValue)jcVals[i]).getVolumeDN(),null).equalsIgnoreCase(driver)) {
				   jcVals[sub++] = jcVals[i];
			   }
		   }
		   if (sub==0) {
			   return null;
		   }
		   // For example, 3 values with 1 match give sub = 1, so a new array of length 1 is
		   // returned. If every value matches, the original array is returned unchanged.
		   if (sub!=jcVals.length) {
			   JCValue[] jcVals2 = new JCValue[sub];
			   System.arraycopy(jcVals,0,jcVals2,0,sub);
			   jcVals = jcVals2;
		   }
		   return jcVals;
		   }
		catch(JCException jce)
		{
			throw new VRDException(jce);
		}
	}

}
