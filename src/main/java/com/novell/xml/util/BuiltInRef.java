package com.novell.xml.util;

/**
 *
 * Class for holding information about XML built-in references.
 */
final class BuiltInRef {

    BuiltInRef( String reference, char value ) {
        this.reference = reference;
        this.value = value;
    }
    
    /**
     * Pairs an entity reference with the single char it stands for.
     */
    final String reference;
    final char value;
}
