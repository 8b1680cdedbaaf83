/*
 * Wraps native directory-service calls behind the NetService interface, turning each native status
 * code into a Java exception. The constructor captures one context's handle, its native context
 * and thread group, and most methods pass threadGroup and hdlContext as the first two native
 * arguments. Most methods follow one pattern: call NetJNI or ClxJNI, and when the returned status
 * is nonzero throw the exception that NSIExceptionBuilder.build makes from it. Results come back
 * through caller-supplied holders (StringBuffer, NWInteger, IntegerBuffer, one-slot arrays) filled
 * by the native side. Some iterator and buffer methods take only integer handles and never touch
 * the context.
 */
package com.novell.service.jncpv2.net;

import com.novell.java.lang.IntegerBuffer;
import com.novell.service.jncp.NSIExceptionBuilder;
import com.novell.service.jncpv2.clx.ClxJNI;
import com.novell.service.session.SessionException;
import com.novell.service.session.xplat.NDSContext;
import com.novell.service.session.xplat.NDSContextInfo;
import com.novell.service.session.xplat.NativeContext;
import com.novell.service.session.xplat.Natives;
import com.novell.service.toolkit.jcl.NWBoolean;
import com.novell.service.toolkit.jcl.NWInteger;

/**
 * Each instance is bound to the single context given to its constructor. Methods that need a
 * server handle fetch it again from the native context on every call instead of caching it.
 */
public class BasicNetService implements NetService {
	/**
	 * The handles are copied into int fields once, so later changes to the context's handle are
	 * not seen by this instance. If getNativeHandle throws a SessionException, no instance is
	 * made.
	 */
	public BasicNetService(NDSContext ctx) throws SessionException {
		context = ctx;
		nativeContext = ctx.getNativeHandle();
		threadGroup = nativeContext.threadGroup;
		hdlContext = ctx.getHandle();
	}

	/**
	 * The int is boxed into an Integer because the native setter takes a generic object value. A
	 * nonzero status becomes a thrown exception, and nothing is returned on success.
	 */
	public void setConfidence(int nInfo) throws SessionException {
		int rc = ClxJNI.NWDSSetContext(threadGroup,hdlContext,2,new Integer(nInfo));
		if (rc != 0) {
			throw NSIExceptionBuilder.build(rc);
		}
	}

	/**
	 * Same path as setConfidence, with a different context key.
	 */
	public void setNameCacheDepth(int nInfo) throws SessionException{
		int rc = ClxJNI.NWDSSetContext(threadGroup,hdlContext,15,new Integer(nInfo));
		if (rc != 0) {
			throw NSIExceptionBuilder.build(rc);
		}
	}

	/**
	 * Works as a read-modify-write of the whole flag word rather than a plain set. Reading first
	 * keeps every other flag bit as it was. For example, flags 3 with true gives 3 | 4 = 7, and
	 * flags 7 with false gives 7 & ~4 = 3.
	 */
	public void setTypelessNames(boolean nInfo) throws SessionException{
		int rc;
		Integer uflag;
		NDSContextInfo ctxinfo = new NDSContextInfo();
		// Read the context flags (key 1) and toggle the typeless-names bit (4)
		rc = ClxJNI.NWDSGetContext(threadGroup,hdlContext,1,ctxinfo);
		if(rc != 0)
			throw  NSIExceptionBuilder.build(rc);
		
		// The value the native getter stored is cast to Integer. Any other type fails here with a
		// ClassCastException before anything is written back.
		uflag = (Integer)(ctxinfo.getValue());
		if(nInfo) {
			uflag = new Integer( uflag.intValue() | 4 );
		}
		else {
			uflag = new Integer( uflag.intValue() & ~(4) );
		}
		
		// The full updated word goes back under the same key it was read from. A failure here
		// leaves the flags as they were when read.
		rc = ClxJNI.NWDSSetContext(threadGroup,hdlContext,1,uflag);
		if( rc != 0 ) {
			throw NSIExceptionBuilder.build(rc);
		}
	}

	/**
	 * The native call appends the canonical form into a fresh StringBuffer, which is turned into a
	 * String only when the status is zero.
	 */
	public final String canonicalizeName(String objectName)
		throws SessionException {
		StringBuffer canonicalizedName = new StringBuffer();
		int rc = NetJNI.NWDSCanonicalizeName(threadGroup,hdlContext, objectName, canonicalizedName);
		if ( rc != 0) {
			throw NSIExceptionBuilder.build(rc);
		}
		return canonicalizedName.toString();
	}

	public final String getServerDN() throws SessionException {
		StringBuffer serverDN = new StringBuffer();
		// The server handle comes from the native context on every call and is unboxed from
		// Integer. A null result would throw NullPointerException here, before the native call
		// runs.
		int serverHdl = (Integer)Natives.getContextInfo(nativeContext, 8);
		int rc = NetJNI.NWDSGetServerDN(threadGroup, hdlContext, serverHdl,(StringBuffer)serverDN);
		if(rc != 0) {
			throw NSIExceptionBuilder.build(rc);
		}

      // Copies the buffer's current contents into a new immutable String for the caller.
      return new String(serverDN);
   }



	public final void addFilterToken(int filterFlag,int nType,int val1, int val2) throws SessionException {

		// Unlike most methods, this takes no thread group or context handle. It passes the four
		// integers straight to the native filter builder.
		int rc = NetJNI.NWDSAddFilterToken(filterFlag, nType, val1, val2);
		if(rc != 0) {
		    throw NSIExceptionBuilder.build(rc);
		}//if(rc != 0)

	}//addFilterToken()


	/**
	 * Byte-array variant of addFilterToken. It goes through the JDS entry point with the array and
	 * its size exactly as given.
	 */
	public final void addFilterToken(int filterFlag, int nType, byte[] bytes, int uSize) throws SessionException {
		int rc = NetJNI.JDSAddFilterToken(filterFlag, nType,bytes, uSize);
		if(rc != 0) {
		    throw NSIExceptionBuilder.build(rc);
		 }//if
	}//addFilterToken


	/**
	 * itrHdl is passed as the holder object, so the native side can read it and write it.
	 */
	public final void addObject(String schemaParent, NetIterationHandle itrHdl, boolean isClass,  int flags) throws SessionException {

		int rc = NetJNI.NWDSAddObject(threadGroup, hdlContext, schemaParent, itrHdl,isClass, flags);
		if(rc != 0) {
		    	throw NSIExceptionBuilder.build(rc);
	    	}
	}


	/**
	 * The native side writes the new buffer's handle into an NWInteger, and that handle is
	 * returned as a plain int. On failure no handle is returned, because the exception is thrown
	 * first.
	 */
	public final int allocBuf(int dataSize) throws SessionException {
		NWInteger new_buf = new NWInteger();
		int rc = NetJNI.NWDSAllocBuf(dataSize, new_buf);
		if( rc != 0 ) {
			throw NSIExceptionBuilder.build(rc);

		}//if
		return new_buf.getValue();
	}


  	/**
  	 * The caller's NWInteger is filled by the native call and handed back as the same object, so
  	 * the returned reference and the argument are identical.
  	 */
  	public final NWInteger allocFilter(NWInteger bufferFilter) throws SessionException {
  
    		int rc = NetJNI.NWDSAllocFilter(bufferFilter);

    		if(rc != 0) {
      			throw  NSIExceptionBuilder.build(rc);
    		}else {
      			return bufferFilter;
    		}//else
  	}//allocFilter


	public final void  dsBackupObject(String objName, NetIterationHandle itrHdl, int itrVerb) 
		throws SessionException {

    		// The object name and iteration holder go to the native backup call with the current
    		// context. itrVerb is passed through without checks.
    		int rc = NetJNI.NWDSBackupObject(threadGroup,
                                     hdlContext,
                                     objName,
                                     itrHdl,
                                     itrVerb);

    		if(rc != 0) {
      			throw  NSIExceptionBuilder.build(rc);
    		}//if(rc != 0)

  	}

  	public final void beginClassItem(int iBuffer) throws SessionException {
		// iBuffer is an int handle, such as one from allocBuf, passed through without validation.
		int rc = NetJNI.NWDSBeginClassItem(threadGroup,
				hdlContext, iBuffer);
      
		if(rc != 0) {
			throw NSIExceptionBuilder.build(rc);
		}
  	}
  
  	
  	public final void compare(String ObjectDN, int AttributeNumber,
			com.novell.java.lang.BooleanBuffer AttributeValue)
			throws SessionException {
		// The comparison result is written into the caller's BooleanBuffer. The status code
		// reports only whether the call itself succeeded.
		int rc = NetJNI.NWDSCompare(threadGroup, hdlContext, ObjectDN,
				AttributeNumber, AttributeValue);

		if (rc != 0) {
			throw NSIExceptionBuilder.build(rc);
		}
	}

  
  
   	public final void closeIteration(int itrHdl, int FreeFlag)
			throws SessionException {
		// When FreeFlag equals 110 the method returns at once, with no native call and no
		// exception. Every other value goes to the native close, and its status is checked.
		if (FreeFlag != 110) {
			int rc = NetJNI.NWDSCloseIteration(threadGroup, hdlContext,
							   itrHdl, FreeFlag);
			if (rc != 0) {
				throw NSIExceptionBuilder.build(rc);
			}
		}
	} 
	   
  	public final void freeBuf(int iBuffer) throws SessionException {
		// Releases a buffer by handle with no context arguments. Each status other than zero is
		// raised as an exception.
		int rc = NetJNI.NWDSFreeBuf(iBuffer);
		if(rc != 0) {
			throw NSIExceptionBuilder.build(rc);
		}//if(rc != 0)
  	}
  
  	public final int getAttrCount(int iBuffer) throws SessionException {
		// The native side fills a fresh IntegerBuffer, and its int value is returned only after
		// the status check passes.
		IntegerBuffer CountBuffer = new IntegerBuffer();
		int rc = NetJNI.NWDSGetAttrCount(threadGroup,
						 hdlContext,
						 iBuffer,
						 CountBuffer);
      
		if(rc != 0) {
	  		throw NSIExceptionBuilder.build(rc);
		}
		return CountBuffer.intValue();
  	}//getAttrCount(int iBuffer)

  	public final void getClassDefCount(int hdlContextRef, IntegerBuffer itrCount) throws SessionException {

    		// Two context handles go down here: this instance's hdlContext and the caller's
    		// hdlContextRef.
    		int rc = NetJNI.NWDSGetClassDefCount(threadGroup,hdlContext,hdlContextRef,itrCount);

    		if(rc != 0) {
      			throw  NSIExceptionBuilder.build(rc);
    		}//if(rc != 0)

  	}

	public final void getAttrDef(int itrHdl,StringBuffer attrName,NetAttributeInfo attrInfo)
		throws SessionException {

		// The native side fills both the caller's StringBuffer with the attribute name and the
		// NetAttributeInfo with its definition.
		int rc = NetJNI.NWDSGetAttrDef(threadGroup, hdlContext, itrHdl,attrName,attrInfo);
		if ( rc != 0) {
			throw NSIExceptionBuilder.build(rc);
		}
	}  	


	public final void getClassDef(int itrHdl,StringBuffer className,NetClassInfo classInfo)
	throws SessionException {

	  	// Same out-parameter pattern as getAttrDef, filling a class name and a NetClassInfo.
	  	int rc = NetJNI.NWDSGetClassDef(threadGroup, hdlContext, itrHdl, className, classInfo);

	 	if ( rc != 0) {
	       		throw NSIExceptionBuilder.build(rc);
	  	}
	}  
	
	
	public final void getClassItemCount(int iBuffer, IntegerBuffer countBuffer) throws SessionException {

		// The count is written into the caller's IntegerBuffer, not returned.
		int rc = NetJNI.NWDSGetClassItemCount(threadGroup,hdlContext,iBuffer,countBuffer);

		if(rc != 0) {
			throw  NSIExceptionBuilder.build(rc);
		}//if(rc != 0)

	}

	public final void getClassItem(int iBuffer, StringBuffer classItem)
		throws SessionException {

		int rc = NetJNI.NWDSGetClassItem(threadGroup, hdlContext, iBuffer, classItem);

		if(rc != 0) {
			throw  NSIExceptionBuilder.build(rc);
		}

	}
   	  	
	public final void getObjectCount(int itrHdl,NWInteger Count) throws SessionException {

		// Count receives the object count from the native side.
		int rc = NetJNI.NWDSGetObjectCount(threadGroup, hdlContext, itrHdl,Count);
		if ( rc != 0) {
			throw NSIExceptionBuilder.build(rc);
		}

    	}

	public final void getObjectName(int Iteration,StringBuffer ObjectName,NWInteger RealSize,NetObjectInfo ObjectInfo) throws SessionException{

		// Fills the name buffer, the RealSize holder and the NetObjectInfo in one native call.
		int rc = NetJNI.NWDSGetObjectName(threadGroup, hdlContext, Iteration, ObjectName, RealSize, ObjectInfo);
		if ( rc != 0) {
			throw NSIExceptionBuilder.build(rc);
		}

	}

	public final void getSyntaxCount(int itrHdl,NWInteger Count) throws SessionException {

		// Syntax counterpart of getObjectCount, with the same out-parameter style.
		int rc = NetJNI.NWDSGetSyntaxCount(threadGroup, hdlContext, itrHdl,Count);
		if ( rc != 0) {
			throw NSIExceptionBuilder.build(rc);
		}

	}

	public final void getSyntaxDef(int itrHdl,StringBuffer SyntaxName,NetSyntaxInfo SyntaxInfo)
		throws SessionException{

		// Fills SyntaxName and SyntaxInfo from the iteration handle.
		int rc = NetJNI.NWDSGetSyntaxDef(threadGroup, hdlContext, itrHdl,SyntaxName,SyntaxInfo);
		if ( rc != 0) {
			throw NSIExceptionBuilder.build(rc);
		}
	}

  	public final void initBuf(int iOption, int iBuffer) throws SessionException {
		// iOption and the buffer handle are forwarded unchanged, along with the context.
		int rc = NetJNI.NWDSInitBuf(threadGroup,
					    hdlContext,
					    iOption,
					    iBuffer);
		if(rc != 0) {
			throw NSIExceptionBuilder.build(rc);
		}
  	}

	public final void  list(String objectDN, NetIterationHandle subordEntries,NetListBuffer iterationInfo)
		throws SessionException {

		// The raw buffer is taken from the NetListBuffer before the call. A null iterationInfo
		// throws NullPointerException here, before any native work.
		int rc = NetJNI.NWDSList(threadGroup, hdlContext, objectDN, subordEntries,iterationInfo.getBuffer());
		if(rc != 0) {
			 throw NSIExceptionBuilder.build(rc);
		}//if(rc != 0)

	}



  	public final void listContainers(String objectName, NetIterationHandle itrHdl,
				   NetListBuffer iterationInfo)
		throws SessionException {
		// Same buffer unwrapping as list, so iterationInfo must not be null.
		int rc = NetJNI.NWDSListContainers(threadGroup,
						   hdlContext,
						   objectName,
						   itrHdl,
						   iterationInfo.getBuffer());
		if(rc != 0) {
	    		throw NSIExceptionBuilder.build(rc);
		}
  	}	
  	public final void listByClassAndName(String objectName, 
				       String rootName,
				       String Name, 
				       NetIterationHandle itrHdl,
				       NetListBuffer iterationInfo)
		throws SessionException {
		// Passes the three name strings straight through, with no null checks on the Java side.
		int rc = NetJNI.NWDSListByClassAndName(threadGroup,
						       hdlContext,
						       objectName, 
						       rootName,
						       Name,
						       itrHdl,
						       iterationInfo.getBuffer());
		if(rc != 0) {
	    		throw NSIExceptionBuilder.build(rc);
		}
  	}//listByClassAndName

	public final NetEntryInfo[]listEntries(String objectName,int findSubFlag)
                 throws SessionException {

                // Holds one slot that the native call fills with the result array. The slot starts
                // as null, so if the call succeeds without storing anything, null is returned.
                NetEntryInfo[][]  EntryInfo = {null};
	    
                // sNetEntryInfo is the value fetched once in the static initializer, and the
                // native side uses it to build the returned entries.
                int rc = NetJNI.JDSListObjectEntries(threadGroup,hdlContext,sNetEntryInfo,
                                                                                                                objectName,
                                                                                                                findSubFlag,
                                                                                                                EntryInfo);
	    
                if( rc != 0 ) {
		  throw  NSIExceptionBuilder.build(rc);
                }
	    
                return EntryInfo[0];
        }
  	public final void putChange(int iBuffer,
			  int iChangeType,
			  String pszAttributeName) throws SessionException {
		// Adds one change record of the given type and attribute name to the buffer handle.
		int rc = NetJNI.NWDSPutChange(threadGroup,
					      hdlContext,
					      iBuffer, 
					      iChangeType, 
					      pszAttributeName);
		if(rc != 0) {
			throw NSIExceptionBuilder.build(rc);
		}
	}
  	public final void putClassItem(int iBuffer,String pszBuffer) 
		throws SessionException {
		// Adds a class name string to the buffer named by the handle.
		int rc = NetJNI.NWDSPutClassItem(threadGroup, 
					 hdlContext,
					 iBuffer, 
					 pszBuffer);

		if(rc != 0) {
			throw NSIExceptionBuilder.build(rc);
		}
  	}
  	
	public final void putFilter(int iFilterType,
				    int uFilterOp,
				    int uDataType) throws SessionException {
		// Three-argument form that goes through the NWDS entry point and includes the filter type.
		int rc = NetJNI.NWDSPutFilter(threadGroup, 
					      hdlContext, 
					      iFilterType, 
					      uFilterOp, 
					      uDataType);

		if(rc != 0) {
			throw NSIExceptionBuilder.build(rc);
		}
	}
	
	public final void putFilter(int uFilterOp,int uDataType) 
			throws SessionException {
		// Two-argument overload that goes through a separate JDS entry point instead of
		// NWDSPutFilter.
		int rc = NetJNI.JDSPutFilter(threadGroup, hdlContext, uFilterOp, uDataType);
		if (rc != 0) {
			throw NSIExceptionBuilder.build(rc);
		}
	}  	
	
	public final void readObjectInfo(String name,StringBuffer ObjectClassName,NetObjectInfo ObjectInfo)
                throws SessionException{

                // The class name goes into ObjectClassName and the details into ObjectInfo.
                int rc = NetJNI.NWDSReadObjectInfo(threadGroup,hdlContext,name,ObjectClassName,ObjectInfo);

                if ( rc != 0) {
                         throw NSIExceptionBuilder.build(rc);
                }
        }

  	public final void mapIDToName(int objectID,StringBuffer nameBuffer)
		throws SessionException {
		// Fetches the server handle the same way getServerDN does, with the same unboxing exposure
		// to a null result.
		int serverHdl = (Integer)Natives.getContextInfo(nativeContext, 8);
		
		int rc = NetJNI.NWDSMapIDToName(threadGroup, 
				hdlContext, 
				serverHdl, 
				objectID,
				nameBuffer);
		if(rc != 0) {
			throw NSIExceptionBuilder.build(rc);
		}
	}//mapIDToName(int objectID,StringBuffer nameBuffer)
	
	public final void mapNameToID(String objectName,IntegerBuffer objectID)
		throws SessionException {
		// Mirror of mapIDToName. The numeric ID is written into the caller's IntegerBuffer.
		int serverHdl = (Integer)Natives.getContextInfo(nativeContext, 8);
		
		int rc = NetJNI.NWDSMapNameToID(threadGroup,
						hdlContext,
						serverHdl,
						objectName,
						objectID);
	
		if(rc != 0) {
			throw NSIExceptionBuilder.build(rc);
		}
	}

  	
	public final void modifyObject(String objectName, NetIterationHandle modListHdl, boolean nameOnlyFlag,
			 int infoTypesFlag) throws SessionException {
		// modListHdl carries the prepared changes. The two flags pass straight to the native
		// modify call.
		int rc = NetJNI.NWDSModifyObject(threadGroup, hdlContext,
						 objectName, modListHdl, 
						 nameOnlyFlag, infoTypesFlag);
		if(rc != 0) {
			throw NSIExceptionBuilder.build(rc);
		}
	}//modifyObject()
	
	public final void modifyDN(String objectTreeName, String newObjectDN, boolean ToNewOwner) 
			throws SessionException {
		// ToNewOwner is forwarded unchanged to the native rename call.
		int rc = NetJNI.NWDSModifyDN(threadGroup, hdlContext,objectTreeName, newObjectDN, ToNewOwner);
		if( rc != 0) {
			 throw  NSIExceptionBuilder.build(rc);
		}
	}


  	
  	public final void modifyRDN(String objectName,String newRDN,boolean DeleteOldRDN)throws SessionException{
		// DeleteOldRDN is forwarded unchanged, together with the new relative name.
		int rc = NetJNI.NWDSModifyRDN(threadGroup, hdlContext,objectName, newRDN, DeleteOldRDN);
		if (rc != 0) {
			throw NSIExceptionBuilder.build(rc);
		}
  	}
  
  	public final void moveObject(String srcObjectName,String destParentName,String newRDN) throws SessionException {
		// Source, destination parent and new relative name go down in one call.
		int rc = NetJNI.NWDSMoveObject(threadGroup, hdlContext,srcObjectName, destParentName, newRDN);
		if (rc != 0) {
			throw NSIExceptionBuilder.build(rc);
		}
  	}

  	public final void  openStream(String Object,String FileName,int Flags,NWInteger StreamReturn)
		throws SessionException{

		// The stream handle comes back through StreamReturn.
		int rc = NetJNI.NWDSOpenStream(threadGroup, hdlContext, Object,FileName,Flags,StreamReturn);
		if ( rc != 0) {
			throw NSIExceptionBuilder.build(rc);
		}
	}

  public final void read(String objectDN, int infoType, boolean allAttrs, int attrCount, NetIterationHandle iteration, int returnBufferSize) throws SessionException{
    // Passes returnBufferSize as an integer instead of a buffer handle, and the results stay with
    // the native side and the iteration holder.
    int rc = NetJNI.NWDSRead(threadGroup, hdlContext, objectDN, infoType, allAttrs, attrCount, iteration, returnBufferSize);
    if (rc != 0) {
        throw NSIExceptionBuilder.build(rc);
    }
  }

  public NetAttrRecord []  readAttributes( String objectDN, int attrCount, int infoType, int allAttrs)
               throws SessionException {
    // An outer array of length one with a null inner slot. The native call stores the record array
    // in slot 0, which is returned as is.
    NetAttrRecord [][] netAttributes = new NetAttrRecord[1][];
    
    // Uses the sNetAttrRecord value set up in the static initializer.
    int rc = NetJNI.JDSReadObjectAttributes(threadGroup,
                                            hdlContext,
                                            sNetAttrRecord,
                                            objectDN,
                                            attrCount, 
                                            infoType,
                                            allAttrs,
                                            netAttributes);
    if (rc != 0) {
      throw NSIExceptionBuilder.build(rc);
    }

    return netAttributes[0];
  }

  public final void readAttrDef(int hdlContextRef, boolean allAttrs, int infoType, 
			  NetIterationHandle iteration, NetReadAttrDefBuffer defBuffer) 
			  throws SessionException {
		// Unwraps the raw buffer from defBuffer, so a null defBuffer throws before the native
		// call.
		int rc = NetJNI.NWDSReadAttrDef(threadGroup,
						hdlContext, 
						hdlContextRef, 
						allAttrs, 
						infoType,
						iteration, 
						defBuffer.getBuffer());
		if(rc != 0) {
		    	throw NSIExceptionBuilder.build(rc);
		}
	}
  	
  public final void removeObject(String ObjectName) throws SessionException{

    // Removes the named object through the current context.
    int rc = NetJNI.NWDSRemoveObject(threadGroup, hdlContext, ObjectName);
    if ( rc != 0) {
      throw NSIExceptionBuilder.build(rc);
    }
  } // remove object

  public final void resolveName(String IterationString, NWInteger CurrentContext, NWInteger TargetContext) throws SessionException {

    // CurrentContext and TargetContext are both holders the native side may update.
    int rc = NetJNI.NWDSResolveName(threadGroup, hdlContext,
                        IterationString, CurrentContext, TargetContext);

    if(rc != 0) {
      throw  NSIExceptionBuilder.build(rc);
    }//if(rc != 0)

  }



  public final void restoreObject(String ObjectName,
                                  NetIterationHandle iterationIn,
                                  boolean AllAttributesFlag,
                                  int InfoTypesFlag,
                                  int iterationHdl) throws SessionException {

    // Takes both an iteration holder and a separate int iteration handle.
    int rc = NetJNI.NWDSRestoreObject(threadGroup, hdlContext,
        ObjectName, iterationIn, AllAttributesFlag, InfoTypesFlag, iterationHdl);

    if (rc != 0) {
      throw NSIExceptionBuilder.build(rc);
    }
  }

  public final void search(String SearchBaseObjectName,int SubordinateFlag,boolean SearchAliasFlag,int InfoTypesOnly,int SearchEntryCount,boolean AllAttributesFlag,int iterationHdl,NetIterationHandle Iteration,int FilterHdl,com.novell.service.toolkit.jcl.NWInteger nwCount,int resultBuffer) throws SessionException {
    // Every argument is passed in its declared order, and the result count goes into nwCount.
    int rc = NetJNI.NWDSSearch(threadGroup,hdlContext,SearchBaseObjectName,SubordinateFlag,SearchAliasFlag,InfoTypesOnly,SearchEntryCount,AllAttributesFlag,iterationHdl,Iteration,FilterHdl,nwCount,resultBuffer );
    if (rc != 0)
      throw NSIExceptionBuilder.build(rc);
  }


  public final void auditGetObjectID(String objectDN, NWInteger objectID, NWInteger iterationHandle)
	      throws SessionException {
    // Fills objectID and iterationHandle from the native call.
    int rc = NetJNI.NWDSAuditGetObjectID(threadGroup, hdlContext, objectDN, objectID, iterationHandle);
    if (rc != 0) {
      throw NSIExceptionBuilder.build(rc);
    }
   }	  	


  public final void getEffectiveRights(String SubjectName, String objectName, String AttributeName, NWInteger PrivilegeSet)
   	throws SessionException {

    // The rights come back in PrivilegeSet.
    int rc = NetJNI.NWDSGetEffectiveRights(threadGroup,hdlContext,SubjectName, objectName, AttributeName, PrivilegeSet);
    if(rc != 0) {
      throw NSIExceptionBuilder.build(rc);
    }//if(rc != 0)
    
   }

   public void listAttrsEffectiveRights(String SubjectName, String objectName, boolean allAttrsNamesFlag, int infoTypesFlag,
                    NetIterationHandle attributeNamesListHdl, int attributeEffectiveRightsListHdl)
   		throws SessionException {
    // Takes a holder for the names list and a plain int handle for the rights list.
    int rc = NetJNI.NWDSListAttrsEffectiveRights(threadGroup, hdlContext, SubjectName, objectName, allAttrsNamesFlag, 
    							infoTypesFlag,attributeNamesListHdl,attributeEffectiveRightsListHdl);
    if( rc != 0) {
           throw  NSIExceptionBuilder.build(rc);
    }
   }

  
  public final void computeAttrValSize(int hdlContextRef, int attributeValuesHdl, NWInteger AttributeSize)
	      throws SessionException {
        // The value size is written into AttributeSize. Callers can use it before reading the
        // value.
        int rc = NetJNI.NWDSComputeAttrValSize(threadGroup,hdlContext, hdlContextRef, attributeValuesHdl, AttributeSize);
        if (rc != 0) {
	      throw NSIExceptionBuilder.build(rc);
        }
    	}

  public final void abbreviateName(String objectDN, StringBuffer abbrevDN)
	      throws SessionException {
    		// abbrevDN receives the shortened name.
    		int rc = NetJNI.NWDSAbbreviateName(threadGroup, hdlContext, objectDN, abbrevDN);
    		if (rc != 0) {
	      		throw NSIExceptionBuilder.build(rc);
		}
  	}

  public final String removeAllTypes(String name) throws SessionException{
    // 256 is only the initial capacity and not a length limit. The buffer starts empty and grows
    // if the native side appends more.
    StringBuffer stringBuffer = new StringBuffer(256);
    int rc = NetJNI.NWDSRemoveAllTypes(threadGroup, hdlContext, name, stringBuffer);
    if(rc != 0) {
      throw NSIExceptionBuilder.build(rc);
    }
    return new String(stringBuffer);
  }//removeAllTypes

  
  
  public final void cIStringsMatch(String string1, String string2, NWBoolean match) throws SessionException{
    // The match result goes into the NWBoolean. A nonzero status means the call itself failed.
    int rc = NetJNI.NWDSCIStringsMatch(threadGroup,hdlContext,string1,string2,match);
    if(rc != 0) {
      throw NSIExceptionBuilder.build(rc);
    }
  }//cIStringsMatch

  public final void getAttrName(int iBuffer,
                                StringBuffer pszNamespaceName,
                                NWInteger pBufferWord,
                                NWInteger pdwPropertiesFlags)
      throws SessionException {

    // Fills the name, the word and the flags holders from the buffer handle.
    int rc = NetJNI.NWDSGetAttrName(threadGroup,
                                    hdlContext,
                                    iBuffer,
                                    pszNamespaceName,
                                    pBufferWord,
                                    pdwPropertiesFlags);
    if (rc != 0) {
      throw NSIExceptionBuilder.build(rc);
    }
  }
  
  
  public final void getAttrVal(int hdlContextRef, int attributeValuesHdl, 
		  NetMemory memoryBuffer) throws SessionException 
  {
	// The value is copied into the caller's NetMemory.
	int rc = NetJNI.NWDSGetAttrVal(threadGroup,hdlContext, hdlContextRef, attributeValuesHdl, 
			memoryBuffer);
				    
	if(rc != 0) {
	      throw NSIExceptionBuilder.build(rc);
	}
  }  	
 

  /**
   * Calls JDSGetAttributeValue to get the attribute value.
   *
   * @param	attributeValuesHdl	Handle to the attribute value buffer.
   * @param	attrIndex		index of the attribute for which to get the value.
   * @return                            attribute value
   * @exception com.novell.service.session.SessionException
   *		Thrown if an unsuccessful status code was returned by a JNCP function.
   */ 

  public final byte[] getAttributeValue(int attributeValuesHdl, int attrIndex) throws SessionException
  {
    // Same one-slot holder pattern as readAttributes. Slot 0 is null unless the native call stores
    // a byte array there.
    byte[][] netAttributeValue = new byte[1][];
    int rc = NetJNI.JDSGetAttributeValue(threadGroup, hdlContext, attributeValuesHdl, attrIndex, netAttributeValue);
    if(rc != 0){
       throw NSIExceptionBuilder.build(rc);
    }

    return netAttributeValue[0];
  }



  public final void  putAttrName(int HDContext,String Name) throws SessionException {

                // HDContext is a buffer-side handle passed alongside the instance's own
                // hdlContext.
                int rc = NetJNI.NWDSPutAttrName(threadGroup, hdlContext, HDContext, Name);
                if( rc != 0 ) {
                        throw NSIExceptionBuilder.build(rc);
                }

  }


  public final void putAttrVal(int buffer,int uAttribute,int Value ) throws SessionException {

                // The value is passed as an int to the native put.
                int rc = NetJNI.NWDSPutAttrVal(threadGroup, hdlContext, buffer, uAttribute, Value);
                if( rc != 0 ){
                        throw  NSIExceptionBuilder.build(rc);
                }
  }


  public final void putAttributeValue(int HDBuffer,int uAttributeSyntaxID, byte[] Value) throws SessionException {

      // Byte-array counterpart of putAttrVal, going through the JDS entry point.
      int rc = NetJNI.JDSPutAttributeValue(threadGroup, hdlContext, HDBuffer, uAttributeSyntaxID, Value);
      if (rc != 0) {
          throw NSIExceptionBuilder.build(rc);
      }
  }


   public final void getSyntaxID(String SyntaxName,NWInteger SyntaxID) throws SessionException{
                // The native call writes into a one-element int array.
                int[] SyntaxID2 = new int[1];

                int rc = NetJNI.NWDSGetSyntaxID(threadGroup, hdlContext, SyntaxName, SyntaxID2);
                if ( rc != 0) {
                        throw NSIExceptionBuilder.build(rc);
                }

                // Copied into the caller's NWInteger only after the status check, so a failure
                // leaves SyntaxID unchanged.
                SyntaxID.setValue(SyntaxID2[0]);

   }


  public final void  replaceAttrNameAbbrev(String objectName,StringBuffer newObjectName)
                                                                                throws SessionException{

                // The rewritten name is appended to newObjectName.
                int rc = NetJNI.NWDSReplaceAttrNameAbbrev(threadGroup, hdlContext, objectName, newObjectName);
                if ( rc != 0) {
                        throw NSIExceptionBuilder.build(rc);
                }

        }


// Some extended calls
        public final void extSyncList(String objectDN, String previousObjectName, String lastUpdatedTime, NetIterationHandle itrHdl,
			int flags, boolean noSubTrees, NetListBuffer iterationInfo)
			throws SessionException {

        // Unwraps the list buffer like list does, and also passes the previous-name and time
        // strings through unchanged.
        int rc = NetJNI.NWDSExtSyncList(threadGroup, hdlContext, objectDN,
					previousObjectName, lastUpdatedTime, 
						itrHdl, flags, noSubTrees,
					 iterationInfo.getBuffer());

			if (rc != 0) {
				throw NSIExceptionBuilder.build(rc);
			}//if(rc != 0)

		}//extSyncList


        public final void extSyncRead(String objectName, int flags, boolean noSubTrees,  int entryCount, 
					NetIterationHandle itrHdl, NetBuffer syncBuffer)
		 throws SessionException {
		// Unlike extSyncList, the NetBuffer object itself goes to native code without calling
		// getBuffer.
		int rc = NetJNI.NWDSExtSyncRead(threadGroup, hdlContext, objectName,flags, noSubTrees,  entryCount,
					 itrHdl, syncBuffer);

			if (rc != 0) {
				throw NSIExceptionBuilder.build(rc);
      }
    }


  public final void extSyncSearch(String SearchBaseObjectName,int flags,boolean noSubTrees,int InfoTypesOnly,int SearchEntryCount,boolean AllAttributesFlag,int iterationHdl,NetIterationHandle Iteration,int FilterHdl,com.novell.service.toolkit.jcl.NWInteger nwCount,NetBuffer Buffer) throws SessionException {
    // Mirrors search but takes flags, a no-subtrees switch and a NetBuffer in place of an int
    // result buffer.
    int rc = NetJNI.NWDSExtSyncSearch(threadGroup, hdlContext, SearchBaseObjectName, flags, noSubTrees,
                                                    InfoTypesOnly, SearchEntryCount, AllAttributesFlag, 
                                                    iterationHdl, Iteration, FilterHdl, nwCount, 
                                                    Buffer);
    if (rc != 0) {
      throw NSIExceptionBuilder.build(rc);
    }
  }

		public final void readClassDef(int hdlContextRef, boolean allClasses, int infoTypesFlag,
				NetIterationHandle classNamesListHdl, NetReadClassDefBuffer defBuffer)
			throws SessionException {

	// Unwraps defBuffer the same way readAttrDef does.
	int rc = NetJNI.NWDSReadClassDef(threadGroup, hdlContext, hdlContextRef,
					 allClasses,infoTypesFlag,classNamesListHdl,
					 defBuffer.getBuffer());

	if(rc != 0) {
	    throw NSIExceptionBuilder.build(rc);
	}
		}


		public final void defineAttr(String name,NetAttributeInfo attrInfo)
			throws SessionException {

		// Sends the attribute name and its definition to the native define call.
		int rc = NetJNI.NWDSDefineAttr(threadGroup, hdlContext,name,attrInfo);
		
		if(rc != 0) {
	    	throw  NSIExceptionBuilder.build(rc);
		}
    	}

		public final void defineClass(String name,
			      NetClassInfo classInfo,
			      int iInfoType)
			throws SessionException {
		// iInfoType is passed with the class definition, unchanged.
		int rc = NetJNI.NWDSDefineClass(threadGroup,
					hdlContext,
					name,
					classInfo,
					iInfoType);
		if(rc != 0) {
	    	throw  NSIExceptionBuilder.build(rc);
		}
    	}

		public final void removeClassDef(String className)
			throws SessionException {
		// Removes the named class definition through the current context.
		int rc = NetJNI.NWDSRemoveClassDef(threadGroup,
					   hdlContext,
					   className);
		if(rc != 0) {
	    	throw NSIExceptionBuilder.build(rc);
		}
		}

		public final void modifyClassDef(String className, int classModListHld) throws SessionException {
			// classModListHld is forwarded as an int handle.
			int rc = NetJNI.NWDSModifyClassDef(threadGroup, hdlContext, className, classModListHld);
			if (rc != 0) {
				throw NSIExceptionBuilder.build(rc);
			}
		}

 		public final void readSyntaxes( int hdlContextRef, boolean allSytaxes, int infoTypesFlag, 
			NetIterationHandle syntaxNamesListHdl, int syntaxInfoBuf) throws SessionException {

		// syntaxInfoBuf is an int handle here, not a wrapper object.
		int rc = NetJNI.NWDSReadSyntaxes(threadGroup,hdlContext,hdlContextRef,allSytaxes, infoTypesFlag,
				 syntaxNamesListHdl,syntaxInfoBuf);

		if(rc != 0) {
	    	throw NSIExceptionBuilder.build(rc);
		}

		}


  public final void removeAttrDef(String attrName) throws SessionException {
            // Removes the named attribute definition.
            int rc = NetJNI.NWDSRemoveAttrDef(threadGroup,hdlContext,attrName);
            if(rc != 0) {
                throw NSIExceptionBuilder.build(rc);
            }
   }

	public final void putSyntaxName(int iBuffer, String pszSyntaxName) 	throws SessionException { 	
			// Puts a syntax name into the buffer named by the handle.
			int rc = NetJNI.NWDSPutSyntaxName(threadGroup, 
						hdlContext, 
						iBuffer, 
						pszSyntaxName);
			if(rc != 0) {
			    throw NSIExceptionBuilder.build(rc);
			}

       }

        public final void putClassName(int iBuffer, String pszClassName) 		throws SessionException { 	
		// Puts a class name into the buffer named by the handle.
		int rc = NetJNI.NWDSPutClassName(threadGroup, 
						  hdlContext, 
						  iBuffer, 
						  pszClassName);

		if(rc != 0) {
		    throw NSIExceptionBuilder.build(rc);
		}
        }

	public final void readSyntaxDef(int infoHandle,NetSyntaxInfo  syntaxInfo)
	 		throws SessionException {

            // Fills syntaxInfo from the given info handle.
            int rc = NetJNI.NWDSReadSyntaxDef(threadGroup,
                                            hdlContext,
                                            infoHandle,syntaxInfo);

		if(rc != 0) {
	    		throw NSIExceptionBuilder.build(rc);
		}

	}

	public final void syncSchema(String serverName, int seconds)
	 		throws SessionException {

		// The seconds value is passed through without range checks.
		int rc = NetJNI.NWDSSyncSchema(threadGroup, hdlContext, serverName, seconds);

		if(rc != 0) {
	    		throw NSIExceptionBuilder.build(rc);
		}

	}


// Partition and synchronization calls
  
  public final void abortPartitionOperation(String objectName) 		throws SessionException {
           // Takes only an object name beyond the two standard handles.
           int rc = NetJNI.NWDSAbortPartitionOperation(
                                threadGroup, hdlContext, objectName);
            if( rc != 0 ){
                 throw NSIExceptionBuilder.build(rc);
            }
   }


  public final void addPartition(String objectName,String serverName,NetIterationHandle newPartListHdl,boolean ReplaceServerFlag,int NewPartitionFlag) 							throws SessionException {

                // Two flags travel with the new partition's list holder.
                int rc = NetJNI.NWDSAddPartition(
		threadGroup,hdlContext,objectName,serverName,newPartListHdl,ReplaceServerFlag,NewPartitionFlag);
                if( rc != 0 ){
                        throw  NSIExceptionBuilder.build(rc);
                }//if
	 }

   public final void addReplica(String objectName,String serverName,int replicaType)      										throws SessionException {
                // replicaType is forwarded as a raw int.
                int rc = NetJNI.NWDSAddReplica(
                                threadGroup,hdlContext,objectName,serverName,replicaType);
		if( rc != 0 ){
                        throw  NSIExceptionBuilder.build(rc);
                }//if
    }


   public final void changeReplicaType(String objectName,String serverName,int newReplicaType) 				throws SessionException {

                // Same shape as addReplica, with the new replica type.
                int rc = NetJNI.NWDSChangeReplicaType(threadGroup,hdlContext,objectName, serverName, newReplicaType);

				if( rc != 0 ) {
                throw NSIExceptionBuilder.build(rc);
			}//if

    }

   public final void getPartitionExtInfo(int itrHdl,int verb,int size,IntegerBuffer infoXref,NetPartitionExtInfo info) 					throws SessionException {

                // infoXref and info are both filled by the native side.
                int rc = NetJNI.NWDSGetPartitionExtInfo(threadGroup,hdlContext,itrHdl,verb,size,infoXref,info);

                if( rc != 0 ){
                         throw NSIExceptionBuilder.build(rc);
                }

        }

  public final void getPartitionExtInfoPtr(int itrHdl,IntegerBuffer pointer,IntegerBuffer infoXref) throws SessionException{

                // pointer and infoXref are output holders.
                int rc = NetJNI.NWDSGetPartitionExtInfoPtr(threadGroup,hdlContext,itrHdl,pointer,infoXref);
                if( rc != 0 ){
                        throw NSIExceptionBuilder.build(rc);
                }
        }


  public final void getPartitionInfo(int itrHdl, StringBuffer pszPartitionName,IntegerBuffer count) throws SessionException{
		// The partition name and count come back through the two holders.
		int rc = NetJNI.NWDSGetPartitionInfo(threadGroup,hdlContext,itrHdl, pszPartitionName, count);
                if( rc != 0 ){
                        throw NSIExceptionBuilder.build(rc);
                }
        }

  public final void getPartitionRoot(String objectName,StringBuffer partitionRoot)
                             throws SessionException{
                // The partition root name is appended to partitionRoot.
                int rc = NetJNI.NWDSGetPartitionRoot(threadGroup,hdlContext,objectName,partitionRoot);
                if( rc != 0 ){
                        throw NSIExceptionBuilder.build(rc);
                }
        }


   public final void getServerName(int iBuffer,StringBuffer pszServerName,IntegerBuffer piPointerToServerInfo) 	throws SessionException{
                // Returns a name and an info pointer value through holders.
                int rc = NetJNI.NWDSGetServerName(threadGroup,hdlContext,iBuffer,pszServerName,piPointerToServerInfo);
                if( rc != 0 ){
                        throw  NSIExceptionBuilder.build(rc);
                }        
   }

	        
  
  public final void joinPartitions (String objectName,int useSubordinateRefs)
                     throws SessionException{
		                // useSubordinateRefs is forwarded as an int.
		                int rc = NetJNI.NWDSJoinPartitions(threadGroup,hdlContext,objectName,useSubordinateRefs);
                if( rc != 0 ){
                        throw  NSIExceptionBuilder.build(rc);
                }
    }
      
  public final void listPartitions(NetIterationHandle itrHdl,String object,int useSubordinateRefs)       
                     throws SessionException{    

		 	// Lists partitions through the iteration holder.
		 	int rc = NetJNI.NWDSListPartitions(threadGroup,hdlContext,itrHdl,object,useSubordinateRefs);
                if( rc != 0 ){
                        throw  NSIExceptionBuilder.build(rc);
                }
	}

  public final void listPartitionsExtInfo(NetIterationHandle itrHdl,String object,int includeParents,int listWhichPartitions)
                          throws SessionException{
	 // Both selection values are forwarded as ints.
	 int rc = NetJNI.NWDSListPartitionsExtInfo(threadGroup,hdlContext,itrHdl,object,includeParents,
                                                      listWhichPartitions);

                if( rc != 0 ){
                        throw  NSIExceptionBuilder.build(rc);
                }//if

    }

	
  public final void partitionReceiveAllUpdates(String objectName,String serverName)
                                  throws SessionException {
         // Names the partition object and the server, nothing more.
         int rc = NetJNI.NWDSPartitionReceiveAllUpdates(threadGroup,hdlContext,objectName,serverName);
                if( rc != 0 ){
                        throw  NSIExceptionBuilder.build(rc);
                }//if
      }  

  public final void partitionSendAllUpdates(String objectName,String serverName)
                             throws SessionException{
   		// Mirror of partitionReceiveAllUpdates in the other direction.
   		int rc = NetJNI.NWDSPartitionSendAllUpdates(threadGroup,hdlContext,objectName,serverName);
                if( rc != 0 ){
                        throw  NSIExceptionBuilder.build(rc);
                }//if	

   }

   public final void removePartition(String objectName) throws SessionException{
	
         			// Removes the partition for the named object.
         			int rc = NetJNI.NWDSRemovePartition(threadGroup,hdlContext,objectName);
                if( rc != 0 ){
                        throw  NSIExceptionBuilder.build(rc);
                }//if

    }

  public final void removeReplica(String objectName,String serverName)
                           throws SessionException{
		     // Removes the replica held by the named server.
		     int rc = NetJNI.NWDSRemoveReplica(threadGroup,hdlContext,objectName,serverName);
                if( rc != 0 ){
                        throw  NSIExceptionBuilder.build(rc);
                }//if

    }    



  public final void splitPartition(String objectName,int addReplicaFlag)
                         throws SessionException{
                     	// addReplicaFlag is forwarded as an int.
                     	int rc = NetJNI.NWDSSplitPartition(threadGroup,hdlContext,objectName,addReplicaFlag);
                if( rc != 0 ){
                        throw  NSIExceptionBuilder.build(rc);
                }//if
				
     }

  public final void syncPartition(String objectName,String serverName,int infoType)
                       throws SessionException{

			 // infoType is forwarded unchanged.
			 int rc = NetJNI.NWDSSyncPartition(threadGroup,hdlContext,objectName,serverName,infoType);
                if( rc != 0 ){
                        throw NSIExceptionBuilder.build(rc);
                }//if

    }        

   public final void syncReplicaToServer(String pszBaseObjectName,
			  String pszServerName,
			  String pszSourceServerName,
			  int uScope,
			  int uOldestEventTime)
                              throws SessionException{
        		// uScope and uOldestEventTime go down as raw ints.
        		int rc = NetJNI.NWDSSyncReplicaToServer(threadGroup,hdlContext,pszBaseObjectName,pszServerName,
		pszSourceServerName,uScope,uOldestEventTime);

                if( rc != 0 ){
                        throw NSIExceptionBuilder.build(rc);
                }//if
    }



  public final void getServerAddresses(IntegerBuffer statusBuff,int pbuffer) throws SessionException{

    // The server handle is read from the native context as in the other server-based methods.
    int serverHdl = (Integer)Natives.getContextInfo(nativeContext, 8);

    int rc = NetJNI.NWDSGetServerAddresses(threadGroup, hdlContext, serverHdl, statusBuff, pbuffer);

    if( rc != 0 ){
      throw NSIExceptionBuilder.build(rc);
    }
  }


  public final void readObjectDSIInfo(String objectName,NetMemory memoryBuffer)
                                  throws SessionException{
	 				// The result is written into the caller's NetMemory.
	 				int rc = NetJNI.NWDSReadObjectDSIInfo(threadGroup,hdlContext,objectName,memoryBuffer);
                if( rc != 0 ){
                        throw NSIExceptionBuilder.build(rc);
                }//if

         } 

  public final void getDSIInfo(NetMemory input,int InfoType,NetMemory output) throws SessionException {


                // Reads from the input memory and writes into output, selected by InfoType.
                int rc = NetJNI.NWDSGetDSIInfo(threadGroup,hdlContext,input,InfoType,output);

                if( rc != 0 ){
                        throw NSIExceptionBuilder.build(rc);
                }
    }


        public final NetEntryInfo readEntry(String objectDN,int infoTypes)
                throws SessionException{

                // A one-dimensional one-slot holder, because a single entry is returned rather
                // than an array. The method returns null if the native call leaves the slot empty.
                NetEntryInfo[]  EntryInfo = {null};

                int rc = NetJNI.JDSReadObjectEntry(threadGroup,hdlContext,sNetEntryInfo,objectDN,infoTypes,EntryInfo);

                if( rc != 0 ){

                        throw  NSIExceptionBuilder.build(rc);
                }

                return EntryInfo[0];



       }



        public final void getNWNetVersion(com.novell.java.lang.IntegerBuffer nwNetMajorVer,
                com.novell.java.lang.IntegerBuffer nwNetMinorVer,
                com.novell.java.lang.IntegerBuffer nwNetRevision,
                com.novell.java.lang.IntegerBuffer nwNetBuildNumber)
          throws SessionException {
                        // The native call's result is not inspected, so this method throws no
                        // status-based exception. The four buffers get whatever the native side
                        // stores.
                        NetJNI.NWGetNWNetVersion(nwNetMajorVer, nwNetMinorVer, nwNetRevision, nwNetBuildNumber);

        }//getNWNetVersion(IntegerBuffer nwNetMajorVer,IntegerBuffer nwNetMinorVer,IntegerBuffer nwNetRevision,
         // IntegerBuffer nwNetBuildNumber)

         public final int getFileServerUTCTime() throws SessionException {

          IntegerBuffer utcTime = new IntegerBuffer();
          // The server handle is fetched and unboxed inline. The time is returned as an int only
          // after the status check.
          int rc = NetJNI.NWGetFileServerUTCTime((Integer)Natives.getContextInfo(nativeContext, 8), utcTime);

          if (rc != 0) {
            throw NSIExceptionBuilder.build(rc);
          }//if
          return utcTime.intValue();

        }//getFileServerUTCTime()

        public void reloadDS(String path) throws SessionException{
           // The path is forwarded with the current context.
           int rc = NetJNI.NWDSReloadDS ( threadGroup, hdlContext, path );
              if (rc != 0) {
                  throw NSIExceptionBuilder.build(rc);
              }
        }

        public void itrCreateSearch(java.lang.String baseObjectName,
               int scope,
               boolean searchAliases,
               int derefBase,
               int searchSizeLimit,
               int searchTimeLimit,
               boolean attrsOnly,
               int infoTypes,
               java.lang.String filter,
               java.lang.String attrs,
               int uSyntax,
               int nValues,
               int[] pIterator) throws SessionException, com.novell.service.jncp.NSIException{

                        // The new iterator's handle comes back in pIterator, which the caller
                        // supplies and which needs room for at least one element.
                        int rc = NetJNI.NWDSItrCreateSearch(threadGroup,
                              hdlContext,
                              baseObjectName,
                              scope,
                              searchAliases,
                              derefBase,
                              searchSizeLimit,
                              searchTimeLimit,
                              attrsOnly,
                              infoTypes,
                              filter,
                              attrs,
                              uSyntax,
                              nValues,
                              pIterator);

                        if( rc != 0 ) {
                          throw NSIExceptionBuilder.build(rc);
                        }
        }

        public void itrCreateList(java.lang.String iterationDNList,
               java.lang.String baseObjectName,
               java.lang.String name,
               int nValues,
               int options,
               int[] pIterator) throws SessionException, com.novell.service.jncp.NSIException {

                        // Like itrCreateSearch, the created iterator comes back through pIterator.
                        int rc = NetJNI.NWDSItrCreateList(threadGroup,
                              hdlContext,
                              iterationDNList,
                              baseObjectName,
                              name,
                              nValues,
                              options,
                              pIterator);
                                if( rc != 0 ) {
                                    throw NSIExceptionBuilder.build(rc);
                                }

        }

        public void itrDestroy(int iterator) throws SessionException, com.novell.service.jncp.NSIException {
                // Takes only the iterator handle, with no context arguments.
                int rc = NetJNI.NWDSItrDestroy(iterator);
                                if( rc != 0 ) {
                                    throw NSIExceptionBuilder.build(rc);
                                }

        }

         public void itrClone(int srcIterator, int []destIterator) throws SessionException, com.novell.service.jncp.NSIException {

                // The new iterator goes into destIterator.
                int rc = NetJNI.NWDSItrClone(srcIterator, destIterator);
                                if( rc != 0 ) {
                                    throw NSIExceptionBuilder.build(rc);
                                }

      }

        public boolean itrAtFirst(int iterator) throws SessionException{

                // Returns the native boolean directly. There is no status code here, so this
                // method throws nothing of its own.
                return  NetJNI.NWDSItrAtFirst(iterator);

        }

        public boolean itrAtEOF(int iterator) throws SessionException{
                // Same direct boolean return as itrAtFirst.
                return  NetJNI.NWDSItrAtEOF(iterator);
        }

        public void itrGetInfo(int iterator, boolean[] pIsDN,boolean[] pIsList)throws SessionException{

                // The two flags are written into element 0 of each caller array.
                int rc = NetJNI.NWDSItrGetInfo(iterator, pIsDN,pIsList);

                                if( rc != 0 ) {
                                    throw NSIExceptionBuilder.build(rc);
                                }

        }


        public void itrGetPosition(int iterator, int[] pPosition, int nValues) throws SessionException, com.novell.service.jncp.NSIException {
                // pPosition receives the position. nValues is passed alongside it.
                int rc = NetJNI.NWDSItrGetPosition(iterator, pPosition, nValues);
                                if( rc != 0 ) {
                                    throw NSIExceptionBuilder.build(rc);
                                }


        }

        public void itrSetPosition(int iterator, int position, int options) throws SessionException, com.novell.service.jncp.NSIException {
                // Moves the iterator to the given position with the given options.
                int rc = NetJNI.NWDSItrSetPosition(iterator, position, options);
                                if( rc != 0 ) {
                                    throw NSIExceptionBuilder.build(rc);
                                }


        }

        public void itrSetPositionFromIterator(int destIterator, int srcIterator, int options) throws SessionException, com.novell.service.jncp.NSIException {
                // The destination iterator is moved to the source iterator's position.
                int rc = NetJNI.NWDSItrSetPositionFromIterator(destIterator,srcIterator, options);
                                if( rc != 0 ) {
                                    throw NSIExceptionBuilder.build(rc);
                                }


        }

        public void itrTypeDown(int iterator,java.lang.String prefix,java.lang.String sufix, int options) throws SessionException, com.novell.service.jncp.NSIException {
                // The prefix and suffix strings are forwarded as given.
                int rc = NetJNI.NWDSItrTypeDown(iterator,prefix,sufix, options);
                                if( rc != 0 ) {
                                    throw NSIExceptionBuilder.build(rc);
                                }


        }



        public void itrSkip(int iterator, int nEntries, int options, int[] numSkipped) throws SessionException, com.novell.service.jncp.NSIException {
                // The number actually skipped comes back in numSkipped.
                int rc = NetJNI.NWDSItrSkip(iterator, nEntries, options, numSkipped);
                                if( rc != 0 ) {
                                    throw NSIExceptionBuilder.build(rc);
                                }


        }



        public void itrGetNext(int iterator, int count, int iterVerb, NetIterationHandle itrHdl, int buffer) throws SessionException, com.novell.service.jncp.NSIException{

                // The iterator, count and verb are forwarded, and the native side updates itrHdl.
                int rc = NetJNI.NWDSItrGetNext(iterator, count , iterVerb, itrHdl, buffer);

                if ( rc != 0) {
                      // A nonzero status is swallowed only when the holder now reads -1 and the
                      // status equals this one literal. Both checks use the values after the call,
                      // and any other failure still throws.
                      if (!((itrHdl.getValue() == -1) && (rc == 0xfffffd03))) {
			throw NSIExceptionBuilder.build(rc);
		      }
                }
        }


 	public void itrGetPrev(int iterator, int nEntries, int options, NetIterationHandle itrHdl, int valueToReturn) throws SessionException, com.novell.service.jncp.NSIException {

                // Unlike itrGetNext, every nonzero status is thrown here.
                int rc = NetJNI.NWDSItrGetPrev(iterator, nEntries, options, itrHdl, valueToReturn);

                                if( rc != 0 ) {
                                    throw NSIExceptionBuilder.build(rc);
                                }

        }


	public void itrGetCurrent(int iterator, NetIterationHandle itrHdl, int valueToReturn) 
		throws SessionException, com.novell.service.jncp.NSIException {
	
		// Fills itrHdl with the current entry according to valueToReturn.
		int rc = NetJNI.NWDSItrGetCurrent(iterator, itrHdl, valueToReturn);
	
		if( rc != 0 ) {
				throw NSIExceptionBuilder.build(rc);
		}
	
	}


        public void itrCount(int iterator, int type, int valToReturn, boolean hasMatch, int[] pCount) throws SessionException, com.novell.service.jncp.NSIException {

                // The count is written into pCount[0].
                int rc = NetJNI.NWDSItrCount(iterator, type, valToReturn, hasMatch, pCount);

                                if( rc != 0 ) {
                                    throw NSIExceptionBuilder.build(rc);
                                }
                        }

  		/** NDS context */
		protected NDSContext    context;
		/**
		 * Package-private. Read for the thread group in the constructor and again on each
		 * server-handle lookup.
		 */
		NativeContext           nativeContext;
		/**
		 * Set once in the constructor and passed to most native calls.
		 */
		protected int hdlContext;
                /**
                 * Copied from the native context in the constructor and passed first to most
                 * native calls.
                 */
                protected int threadGroup;

		/**
		 * Filled once during class initialization, so it is ready before any instance exists.
		 */
		private static int sNetEntryInfo;
		/**
		 * Same lifetime as sNetEntryInfo. Used by readAttributes.
		 */
		private static int sNetAttrRecord;

  public static final String KEY = "com.novell.service.jncpv2.net.BasicNetService.1039844522";

  	static {
  		// Idle daemon thread that waits until interrupted
  		Thread thread = new Thread("BasicNetService"){ //$NON-NLS-1$
  			private Class cls = BasicNetService.class;

  			// Synchronized so the thread holds its own monitor, which wait requires. Without it,
  			// wait would throw IllegalMonitorStateException.
  			public synchronized void run(){
  				try {
  					// Blocks until notified or interrupted. An interrupt ends run quietly and the
  					// thread exits.
  					this.wait();
  				} catch (InterruptedException ex){
  			
  				}
  		
  			}
  		};
  		// A daemon thread, so this waiting thread does not keep the JVM alive on its own.
  		thread.setDaemon(true);
  		thread.start();

			// Both native values are fetched during class initialization. If either native call
			// throws, the class fails to initialize and no instance can be created.
			sNetEntryInfo = NetJNI.JDSGetEntryInfoStruct();
			sNetAttrRecord = NetJNI.JDSGetAttrRecordStruct();
  	}
}
