/*
 * Stores the parsed class and attribute definitions of one script under lower-cased names, so
 * lookups ignore case and a later definition with the same name replaces an earlier one.
 * Attributes are handed out in hashtable order; classes are reordered so each comes after the
 * classes it names as superclass or container within the same script.
 */
package com.novell.utility.nds.schema.extend;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

class SchemaSymbolTable {
    Hashtable classDefinitions = new Hashtable();
    Hashtable attributeDefinitions = new Hashtable();

    String name;
    ASN1ID id;

    public SchemaSymbolTable(String name, ASN1ID id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public ASN1ID getASN1ID() {
        return id;
    }

    public void addClassDefinition(ClassDefinition def) {
        classDefinitions.put(def.getName().toLowerCase(), def);
    }

    public void addAttributeDefinition(AttributeDefinition def) {
        attributeDefinitions.put(def.getName().toLowerCase(), def);
    }

    /**
     * Pushes def, then recursively its containment classes and superclasses, so popping yields
     * dependencies before def. Names not defined in this script are skipped. A class already on
     * the path (a class contained by itself, or any cycle) is not followed again.
     */
    private void pushDependentClassDefs(Stack stack, ClassDefinition def, Vector path) {
        // path holds only the current recursion chain and is unwound at the end, so a class
        // reachable along two routes is pushed twice; getClassDefinitions drops the repeat.
        if (path.contains(def)) {
            return;
        }

        path.addElement(def);
        stack.push(def);

        String[] superclasses = def.getParentNames();
        String[] containmentClasses = def.getContainedByNames();

        if (containmentClasses != null) {
            for (int i = 0; i < containmentClasses.length; i++) {
                ClassDefinition containerDef = (ClassDefinition) classDefinitions.get(containmentClasses[i].toLowerCase());

                if (containerDef == null) {
                    continue;
                }

                pushDependentClassDefs(stack, containerDef, path);
            }
        }

        if (superclasses != null) {
            for (int i = 0; i < superclasses.length; i++) {
                ClassDefinition superDef = (ClassDefinition) classDefinitions.get(superclasses[i].toLowerCase());

                if (superDef == null) {
                    continue;
                }

                pushDependentClassDefs(stack, superDef, path);
            }
        }

        path.removeElement(def);
    }

    /**
     * For example, if A is a subclass of B and B is contained by C, pushing from A leaves the
     * stack A, B, C and popping gives C, B, A; used keeps each class at its first position across
     * all starting classes.
     */
    public Enumeration getClassDefinitions() {
        Enumeration classDefs = classDefinitions.elements();
        Vector used = new Vector();
        Vector newEnum = new Vector();

        // order classes so that the ones they depend on come first
        while (classDefs.hasMoreElements()) {
            ClassDefinition def = (ClassDefinition) classDefs.nextElement();

            Stack stack = new Stack();

            pushDependentClassDefs(stack, def, new Vector());

            while (!stack.empty()) {
                Object d = stack.pop();

                if (!used.contains(d)) {
                    newEnum.addElement(d);
                    used.addElement(d);
                }
            }
        }

        return newEnum.elements();
    }

    public Enumeration getAttributeDefinitions() {
        return attributeDefinitions.elements();
    }

    /**
     * Lookups lower-case the name the same way the add methods do.
     */
    public ClassDefinition getClassDefinition(String name) {
        return (ClassDefinition) classDefinitions.get(name.toLowerCase());
    }

    public AttributeDefinition getAttributeDefinition(String name) {
        return (AttributeDefinition) attributeDefinitions.get(name.toLowerCase());
    }
}
