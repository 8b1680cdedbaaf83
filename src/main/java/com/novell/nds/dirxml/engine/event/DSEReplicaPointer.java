/*
 * Wraps a directory replica-pointer value so the event engine can build it from a cached event
 * stream, from a client-library value or from XML, write it back as XML, and compare it with other
 * values. The stream constructor reads the fields in a fixed order and resolves the server entry
 * ID to a name. toXML and fromXML share the same component names: server, replicaType,
 * replicaNumber, then one netAddrType and netAddr pair per network address. equals(Element) checks
 * the XML form, while compareTo orders by server, replica number, replica type and root ID.
 */
package com.novell.nds.dirxml.engine.event;

import com.novell.io.Base64OutputStream;
import com.novell.nds.dhutil.DSErr;
import com.novell.nds.dirxml.engine.Driver;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;
import com.novell.nds.dirxml.engine.cache.DxEventInputStream;

import java.io.IOException;
import java.util.Arrays;

import novell.jclient.JCNetworkAddress;
import novell.jclient.JCReferral;
import novell.jclient.JCReplicapointerValue;
import novell.jclient.JCValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

public final class DSEReplicaPointer
	extends JCReplicapointerValue
	implements DSEAttributeValue
{
    
	/**
	 * Builds an empty value for the named attribute, to be filled later, for example by fromXML;
	 * the syntax tag 16 set here is what compareTo compares first.
	 */
	protected DSEReplicaPointer(String attrName)
	{
		super();
		this.attributeName = attrName;
		this.syntax = 16;
	}
    
	protected DSEReplicaPointer(DxEventInputStream e,String attrName)
	throws IOException
	{
		super();
		this.attributeName = attrName;
		this.syntax = 16;

        // Need to read the raw data and set the values ourselves.
       
        long slot = e.readEntryID();
        String name = e.readString();
        this.setReplicaType(e.read_uint32());
        this.setReplicaNumber(e.read_uint32());
        
        // Resolve the entry ID to a local name; keep the name from the stream if that fails.
        try
        {
            name = DDSIndirect.getLocalEntryName(slot,16);
        }
        catch (DSErr x)
        {
            // keep the name read from the stream
        }
        
        // The name, whether looked up from the entry ID or kept from the stream, is passed through
        // Driver.changeDNForm before it is stored.
        this.setServerDN(Driver.changeDNForm(name));
               
        // Now, try to read the network address.
        int nElements = e.readUTF8Length();
        // The count comes from readUTF8Length; a count of zero gives a referral with no addresses,
        // which toXML writes as just the three fixed components.
        JCNetworkAddress [] netAddressArray = new JCNetworkAddress[nElements];
        for (int i=0; i<nElements; i++)
        {
            // Each address is a 32-bit type followed by its bytes read with readOctets, kept in
            // stream order.
            int type = e.read_uint32();
            byte [] buffer = e.readOctets();
            netAddressArray[i] = new JCNetworkAddress(type, buffer);
        }
        
        JCReferral referral = new JCReferral(netAddressArray);
        this.setReferral(referral);
	}

	/**
	 * Copies the attribute name, operation, flags, timestamp, replica type and number, root ID and
	 * referral of v, and passes the server DN through Driver.changeDNForm as the stream
	 * constructor does.
	 */
	public DSEReplicaPointer(JCReplicapointerValue v)
	{
		super(v.attributeName,
			  v.operation,
			  v.flags,
			  v.timestamp,
			  Driver.changeDNForm(v.getServerDN()),
			  v.getReplicaType(), 
			  v.getReplicaNumber(),
			  v.getRootID(),
			  v.getReferral());
	}

	public String getAttrName()
	{
		return this.attributeName;
	}

	/**
	 * Builds two parallel arrays for DSEUtil.createAggregateValueElement: three fixed keys, then a
	 * netAddrType/netAddr pair per address. With two addresses the arrays have 3 + 2*2 = 7 slots,
	 * and address 1 fills slots 5 and 6. Address bytes are written as Base64 text, and the root ID
	 * is not part of the output.
	 */
	public void toXML(Element e)
	throws DOMException
	{
		JCNetworkAddress[] addresses = this.getReferral().getReferral();
		String[] keys = new String[(3 + (addresses.length)*2)];
		keys[0] = "server";
		keys[1] = "replicaType";
		keys[2] = "replicaNumber";
		// Steps by two so each pair of slots gets the type key followed by the address key.
		for(int i=3; i<keys.length; i+=2)
		{
			keys[i] = "netAddrType";
			keys[i+1] = "netAddr";
		}	

		String[] values = new String[keys.length];
		values[0] = this.getServerDN();
		values[1] = Integer.toString(this.getReplicaType());
		values[2] = Integer.toString(this.getReplicaNumber());
		for(int i=0; i<addresses.length; i++)
		{
			values[3 + 2*i] = Integer.toString(addresses[i].getType());
			values[3 + 2*i + 1] =
				new String(Base64OutputStream.encode(addresses[i].getAddress()));
		}
		DSEUtil.createAggregateValueElement(e, keys, values);
	} // toXML()
    
	/**
	 * All three fixed components must exist, and the netAddrType and netAddr lists must match in
	 * length. The replica type and number must match, the server DN must match ignoring case, and
	 * each address must match its counterpart at the same position in both type and bytes. Any
	 * exception raised while validating or comparing is caught and gives false.
	 */
	public boolean equals(Element v)
    {
        try
        {
            Element server = XdsUtil.getFirstChildElementByTagNameWithAttrValueNS(
            		v,
            		null,
            		"component",
            		null, 
            		"name", 
            		"server");
            
            if (server == null) return false;
            
            Element replicaType = XdsUtil.getFirstChildElementByTagNameWithAttrValueNS(
            		v,
            		null,
            		"component",
            		null, 
            		"name", 
            		"replicaType");
            
            if (replicaType == null) return false;

            Element replicaNumber = XdsUtil.getFirstChildElementByTagNameWithAttrValueNS(
            		v,
            		null,
            		"component",
            		null, 
            		"name", 
            		"replicaNumber");
            
            if (replicaNumber == null) return false;

            // Now we need to look at every netAddr and netAddrType.
            Element[] netAddrType = XdsUtil.getChildElementsByTagNameWithAttrValueNS(
            		v,
            		null,
            		"component",
            		null, 
            		"name", 
            		"netAddrType");
            
            Element[] netAddr = XdsUtil.getChildElementsByTagNameWithAttrValueNS(
            		v,
            		null,
            		"component",
            		null, 
            		"name", 
            		"netAddr");
            
            
            if (netAddrType.length != netAddr.length) return false;
        
            // Now look at the DSEValue data.
            
            if (this.getReplicaType()
                != (int) DSEUtil.validateNumber(replicaType)) return false;
            if (this.getReplicaNumber()
                != (int) DSEUtil.validateNumber(replicaNumber)) return false;
            
            if (!(this.getServerDN().equalsIgnoreCase(
                    DSEUtil.validateString(server)))) return false;

            
            // There are an equal number now, and we need to look at each.
            JCNetworkAddress[] referral = this.getReferral().getReferral();
            // Addresses are matched by position, so the same set in another order is not equal.
            if(referral.length != netAddrType.length) return false;
            
            for (int i=0; i<netAddrType.length; i++)
            {
                if ((referral[i].getType()
                  != (int) DSEUtil.validateNumber(netAddrType[i])))
                    return false;
                
                if (!Arrays.equals(
                        referral[i].getAddress(),
                        DSEUtil.validateOctet(netAddr[i])))
                    return false;
            }
            return true;
        }
        catch (Exception x)
        {
            return false;
        }
    } // equals()
    
	/**
	 * Replaces this value's fields with those in an XML value. A missing server, replicaType or
	 * replicaNumber component throws VRDException 9050 naming it, and unequal netAddrType and
	 * netAddr counts throw 9051.
	 */
	public void fromXML(Element v)
	throws VRDException
	{
		try
		{
			Element server = XdsUtil.getFirstChildElementByTagNameWithAttrValueNS(
				v,
				null,
				"component",
				null, 
				"name", 
			    "server");

			if (server == null)
				throw new VRDException( 9050, 
										new Object[] {
											"component",
											"name",
											"server" });

			Element replicaType = XdsUtil.getFirstChildElementByTagNameWithAttrValueNS(
				v,
				null,
				"component",
				null, 
				"name", 
			    "replicaType");

			if (replicaType == null)
				throw new VRDException( 9050, 
										new Object[] {
											"component",
											"name",
											"replicaType" });

			Element replicaNumber = XdsUtil.getFirstChildElementByTagNameWithAttrValueNS(
				v,
				null,
				"component",
				null, 
				"name", 
			    "replicaNumber");
            
			if (replicaNumber == null)
				throw new VRDException( 9050, 
										new Object[] {
											"component",
											"name",
											"replicaNumber" });

			Element netAddrType[] = XdsUtil.getChildElementsByTagNameWithAttrValueNS(
				v,
				null,
				"component",
				null, 
				"name", 
			    "netAddrType");
            
			Element netAddr[] = XdsUtil.getChildElementsByTagNameWithAttrValueNS(
				v,
				null,
				"component",
				null, 
				"name", 
			    "netAddr");
            
			if (netAddrType.length != netAddr.length)
				throw new VRDException( 9051, "netAddrType", "netAddr");
			// Fields are set as they are validated, so a bad number or string later in the list
			// throws after the earlier fields have already changed.
			this.setReplicaType(
				(int) DSEUtil.validateNumber(replicaType));
            
			this.setReplicaNumber(
				(int) DSEUtil.validateNumber(replicaNumber));
            
			this.setServerDN(DSEUtil.validateString(server));

			JCNetworkAddress[] addresses = new JCNetworkAddress[netAddrType.length];
			for (int i=0; i<netAddrType.length; i++)
			{
				addresses[i] = 
					new JCNetworkAddress(
						(int) DSEUtil.validateNumber(netAddrType[i]),
						DSEUtil.validateOctet(netAddr[i]));
			}
			// The referral is replaced only after every address converts; a failure in the loop
			// leaves the old referral in place.
			this.setReferral(new JCReferral(addresses));
		}
		catch (Exception x)
		{
			// A VRDException from the checks above is rethrown unchanged; any other exception is
			// wrapped in one.
			if (x instanceof VRDException)
				throw (VRDException) x;
			throw new VRDException(x);
		}
	} // fromXML()
    
	/**
	 * Both this and decrypt leave the value unchanged.
	 */
	public void encrypt(byte[] key) throws VRDException
	{
	}

	public void decrypt(byte[] key) throws VRDException
	{
	}
    
	/**
	 * Sums the upper-cased server DN hash, the replica type and number, and each address type and
	 * byte hash. Upper-casing matches the case-insensitive DN test in equals(Element). Because the
	 * terms are added, the same addresses in any order give the same hash.
	 */
	public int hashCode()
	{
		int hash = 0;
		String s = this.getServerDN();
		if (s != null)
			hash += s.toUpperCase().hashCode();
		hash += this.getReplicaType();
		hash += this.getReplicaNumber();
            
		JCNetworkAddress[] addresses = this.getReferral().getReferral();
		for (int i=0; i<addresses.length; i++)
		{
			hash += addresses[i].getType();
			hash += DSEUtil.hashCode(addresses[i].getAddress());
		}
		return hash;
	} // hashCode()

	public int getSyntax()
	{
		return this.syntax;
	}
	
	/**
	 * Equal exactly when compareTo returns 0.
	 */
	public boolean equals(DSEAttributeValue v)
	{
		return (this.compareTo(v) == 0);
	}
	
	/**
	 * Orders first by syntax tag, then by server DN with a case-sensitive String.compareTo, then
	 * by replica number, replica type and root ID; the referral addresses take no part. An
	 * argument that is not a JCValue always compares as -1.
	 */
	public int compareTo(Object v)
	{
		if (!(v instanceof JCValue))
			return -1;
        
		int i = this.syntax - ((JCValue)v).syntax;
		if (i != 0)
			return i;
        
		JCReplicapointerValue o = (JCReplicapointerValue)v;
		int result = this.getServerDN().compareTo(o.getServerDN());
		if (result == 0)
			result = this.getReplicaNumber() - o.getReplicaNumber();
		if (result == 0)
			result = this.getReplicaType() - o.getReplicaType();
		if (result == 0)
			result = this.getRootID() - o.getRootID();
        
		return result;
	} // compareTo()
} // class DSEReplicaPointer
