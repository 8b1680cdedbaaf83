package com.novell.nds.dirxml.engine;

/**
   Interface for all objects that will deliver keys to a
   KeyAccepter.
   */

public interface KeyDeliverer
{
    /**
       Set the Accepter implementation for this KeyDeliverer.
       @param accepter The {@link KeyAccepter} instance providing the given
       accepter functionality.
    */
    
    public void setAccepter (KeyAccepter accepter);
}
