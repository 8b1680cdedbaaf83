package com.novell.nds.dirxml.engine;

/**
   Interface for the KeyAccepter. Objects that implement this interface can
   be used to accept keys from a {@link KeyDeliverer}.
*/   

public interface KeyAccepter
{
    /**
       Accept the given data from the {@link KeyDeliverer}.

       @param data The key data.
       
    */

    public void acceptKey (byte[] data);
}
