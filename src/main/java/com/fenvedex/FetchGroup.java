package com.fenvedex;

import java.util.LinkedHashSet;

/**
 * A fetch group of a persistent class: the names of the fields loaded together with an object.
 * A name may be a path such as "owner.name", which loads the field "owner" and, in the object it
 * refers to, the field "name". Once resolved against a class (ClassMeta), the group gives for
 * each of the class's field numbers the group to use for the object the field refers to, or null
 * when the field is not in the group. Two groups of the same field names are equal.
 */
public final class FetchGroup {

    private final LinkedHashSet names = new LinkedHashSet();
    private FetchGroup[] children;

    public FetchGroup() {
    }

    /**
     * A copy of the field names of another group, to be resolved against another class
     */
    public FetchGroup(FetchGroup group) {
        names.addAll(group.names);
    }

    public void addField(String name) {
        names.add(name);
    }

    /**
     * Adds the field names of another group (an included or inherited group)
     */
    public void addGroup(FetchGroup group) {
        names.addAll(group.names);
    }

    /**
     * Maps the field names to the field numbers of a class. Names that the class doesn't hold
     * are left out.
     */
    public void resolve(ClassMeta meta) {
        // The array has one slot per field of the class, so any index returned by getFieldIndex
        // fits.
        FetchGroup[] resolved = new FetchGroup[meta.getFields().length];
        for (Object o : names) {
            String name = (String) o;
            String rest = null;
            int index = meta.getFieldIndex(name);
            int dot = name.indexOf('.');
            // The whole name is tried first. Only the first dot splits it, so "a.b.c" gives field
            // "a" with rest "b.c". A leading dot never splits.
            if (index < 0 && dot > 0) {
                index = meta.getFieldIndex(name.substring(0, dot));
                rest = name.substring(dot + 1);
            }
            if (index < 0)
                continue;
            // Paths under one field share a single child, e.g. "owner.name" and "owner.age" both
            // go into the group of "owner".
            if (resolved[index] == null)
                resolved[index] = new FetchGroup();
            // A plain field name leaves an empty child. A non-null child is what marks the field
            // as part of the group.
            if (rest != null)
                resolved[index].addField(rest);
        }
        children = resolved;
    }

    /**
     * The group of the object referred to by a field, or null when the field is not in this group
     */
    public FetchGroup getChild(int fieldNo) {
        // Before resolve is called, every field gives null.
        return (children == null || fieldNo >= children.length) ? null : children[fieldNo];
    }

    public boolean equals(Object obj) {
        // Set equality ignores insertion order and whether either group is resolved.
        return (obj instanceof FetchGroup) && names.equals(((FetchGroup) obj).names);
    }

    public int hashCode() {
        return names.hashCode();
    }
}
