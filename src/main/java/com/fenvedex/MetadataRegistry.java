/*
 * Keeps the store's catalog of persistent classes through the ChainedBuffer base: a header with
 * the next object id, the class count, a version per class and each class's record. rebuild parses
 * that data into a name map and an id map, and flush writes it back whole when dirty, otherwise
 * flushing only each class. A long value per class index sits after the header, at an offset that
 * depends on the header format byte. registerObject, updateObject, refreshClass and renameClass
 * all call ensureLoaded first, so the next flush rewrites the header.
 */
package com.fenvedex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class MetadataRegistry extends ChainedBuffer
{
    /**
     * Offset of the first per-class slot for header format 0 and format 1, chosen from buffer[1]
     * in readSlot and writeSlot.
     */
    private static final int HEADER_SIZE_V0 = 29;
    private static final int HEADER_SIZE_V1 = 32;

    private static Logger LOG = Logger.getLogger( "store.classes");

    private ClassInfoRegistry metaModel;

    /**
     * Next id given out by assignIds; 65 for a new registry, otherwise read from and written to
     * the header.
     */
    private int nextObjectId;

    /**
     * Two indexes over the same ClassInfo objects: by class name, and by an int id (each object id
     * read in rebuild, each typeId2 added in registerObject).
     */
    private HashMap classesByName;
    private IntMap  classesById;

    /**
     * Snapshot of classesByName values built lazily by getClasses; set to null wherever the set of
     * classes may change so the next call rebuilds it.
     */
    private ClassInfo[] classArray;

    /**
     * True when flush must rewrite the full header; while it stays true, ensureLoaded does
     * nothing.
     */
    private boolean dirty;

    StoreManager pendingRoots;


    public void init()
    {
        super.init();

        nextObjectId = 65;

        classesByName = new HashMap( 41, 0.50F);
        classesById = new IntMap( 41, 0.50F);

        // A new registry starts dirty so its first flush writes a full header.
        dirty = true;
    }

    public void setClassRegistry( ClassInfoRegistry meta)
    {
        metaModel = meta;
    }

    public ClassInfoRegistry getMeta()
    {
        return metaModel;
    }

    /** The page file, where the field indexes have their pages. */
    public BufferPool getIndexManager()
    {
        return cache;
    }

    public void rebuild()
    {
        super.rebuild();

        DataBuffer in = new DataBuffer().set( readBytes(), 0);

        // buffer[1] is the header format byte that flush sets to 1: format 0 data starts one byte
        // in, format 1 skips the four-byte int flush writes first.
        if (buffer[1] == 0)
            in.advance( 1);
        else
            in.advance( 4);

        nextObjectId = in.readInt();
        int count = in.readInt();
        int max = in.readInt();

        // Skips the long version per class that flush writes before the class records.
        in.advance( count * 8); // skip versions

        // Maps are sized at twice the entry count plus 7 with load factor 0.5; with 10 classes the
        // name map starts at capacity 27.
        classesByName = new HashMap( (count << 1) + 7, 0.50F);
        classesById = new IntMap( (max << 1) + 7, 0.50F);

        classArray = new ClassInfo[count];

        for (int i = 0; i < count; i++)
        {
            ClassInfo cls = classArray[i] = new ClassInfo( this, i, in);

            classesByName.put( cls.getClassName(), cls);

            ObjectIdentity[] refs = cls.getObjects();
            int j = refs.length;
            while (j-- > 0)
            {
                // Every object of a class is indexed, so several ids can map to the same
                // ClassInfo.
                classesById.put( (int) refs[j].getObjectId(), cls);
            }

            if (LOG.getLevel() <= 1)
                LOG.logDebug( "Loading class " + cls.getClassName());
        }

        // All classes are created and indexed before any init runs, so each init sees both maps
        // complete.
        for (int i = 0; i < count; i++)
        {
            classArray[i].init();
        }

        // Dropping the load array makes getClasses rebuild from the name map; a freshly loaded
        // registry counts as clean.
        classArray = null;
        dirty = false;
    }

    public void flush()
    {
        ClassInfo[] classes = getClasses();
        int classCnt = classes.length;

        if (dirty)
        {
            dirty = false;

            DataBuffer out = new DataBuffer().set( new byte[512], 0);
            out.writeInt( 0);

            // From here on readSlot and writeSlot use the 32-byte header offset.
            buffer[1] = 1; // header format version

            out.writeInt( nextObjectId);
            out.writeInt( classCnt); // class count
            // Read back by rebuild as max, which only sizes the id map.
            out.writeInt( classesById.size());

            // write versions
            for (int i = 0; i < classCnt; i++)
            {
                out.writeLong( classes[i].getVersion());
                // Each class's index is reset to its position in this write, the same order as its
                // version and record.
                classes[i].setIndex( i);
            }

            for (int i = 0; i < classCnt; i++)
            {
                classes[i].writeTo( out);
            }

            for (int i = 0; i < 8; i++)
            {
                out.writeSize( 0);
            }

            writeBytes( out.getBuffer(), 0, out.getPosition());
        }
        else
        {
            // Header unchanged: only each class's own pending data is flushed.
            for (int i = 0; i < classCnt; i++)
            {
                classes[i].flush();
            }
        }

        super.flush();
    }


    public ClassInfo getClassByName( String name)
    {
        return (ClassInfo) classesByName.get( name);
    }

    public ClassInfo getClassByOid( int oid)
    {
        // Only user class ids with the low four bits zero name a class, looked up under the id
        // shifted right by four: 0x120 looks up 0x12, 0x121 returns null. A valid id with no entry
        // throws an internal exception.
        if ( ! ClassInfoRegistry.isUserClassId( oid))
            return null;

        if ((oid & 0xf) != 0)
            return null;

        ClassInfo cls = (ClassInfo) classesById.get( oid >> 4);
        if (cls == null)
            throw Logger.newInternalException();

        return cls;
    }

    public int getClassLength( int oid)
    {
        // Unlike getClassByOid, the id is used unshifted; an unknown id yields 0.
        ClassInfo cls = (ClassInfo) classesById.get( oid);
        if (cls == null)
            return 0;

        return cls.getTypeOf( oid);
    }

    public ClassInfo[] getClasses()
    {
        if (classArray == null)
        {
            classArray = (ClassInfo[]) classesByName.values().toArray( new ClassInfo[classesByName.size()]);
        }

        return classArray;
    }

    long readSlot( int classIndex)
    {
        // Offset is the format's header size plus eight bytes per class index, so index 3 under
        // format 1 reads at 32 + 24 = 56.
        return readLong( ((buffer[1] == 0) ? HEADER_SIZE_V0 : HEADER_SIZE_V1) + (classIndex << 3));
    }

    void writeSlot( int classIndex, long pageId)
    {
        writeLong( ((buffer[1] == 0) ? HEADER_SIZE_V0 : HEADER_SIZE_V1) + (classIndex << 3), pageId);
    }

    /**
     * Objects in [from, to) that still have object id 0 get consecutive ids from nextObjectId in
     * array order; others are left as they are. A ClassMetaBase receives the id as typeId2 instead
     * of object id, and each newly numbered object gets type id 0.
     */
    public void assignIds( ObjectIdentity[] objects, int from, int to)
    {
        while (from < to)
        {
            ObjectIdentity obj = objects[from++];

            if (obj.getObjectId() == 0L)
            {
                if (obj instanceof ClassMetaBase)
                {
                    ((ClassMetaBase)obj).setTypeId2( nextObjectId++);
                }
                else
                {
                    obj.setObjectId( nextObjectId++);
                }

                obj.setTypeId( 0);
            }
        }

    }

    /**
     * Parses a class schema from src at pos and files it under its class name, creating the
     * ClassInfo on first sight, which invalidates the cached array, or adding the schema to the
     * existing one. The class is also indexed by the schema's typeId2, and its superclass name and
     * properties are updated.
     */
    public void registerObject( ObjectIdentity srcObj, byte[] src, int pos)
    {
        ensureLoaded();

        ClassMeta currentClass = metaModel.addClassScheme( srcObj, src, pos);
        currentClass.setTypeId( srcObj.getTypeId());
        currentClass.setObjectId( srcObj.getObjectId());

        String className = currentClass.getClassName();
        ClassInfo cls = (ClassInfo) classesByName.get( className);
        if (cls == null)
        {
            cls = new ClassInfo( this, currentClass);
            classesByName.put( className, cls);
            classArray = null;
        }
        else
        {
            cls.addObject( currentClass);
        }

        classesById.put( currentClass.getTypeId2(), cls);

        ClassMeta pm = currentClass.getParentMeta();
        cls.setSuperClassName( (pm != null) ? pm.getClassName() : null);

        cls.addProperty( currentClass);
    }

    /**
     * The first call after rebuild or a writing flush marks the buffer changed, sets dirty and
     * clears every class's cache; later calls return at once until a flush resets dirty.
     */
    public void ensureLoaded()
    {
        if (dirty)
            return;

        markChanged();
        dirty = true;

        ClassInfo[] classes = getClasses();
        int classCnt = classes.length;

        while (classCnt-- > 0)
        {
            classes[classCnt].clearCache();
        }

        classArray = null;
    }

    public void collectRoots( ResultSet results, StoreManager storeManager, ToolTask worker) throws IOException, InterruptedException
    {
        worker.logMessage( "Starting looking for roots");

        ClassInfo[] classes = getClasses();

        for (int i = 0; i < classes.length; i++)
        {
            ClassInfo info = classes[i];

            // Hidden classes are skipped; a class without an extent adds nothing but still updates
            // the status.
            if (info.isHidden())
                continue;

            BTreeNode extent = info.getExtent();
            if (extent != null)
            {
                extent.collectRoots( results, storeManager, worker);
            }

            worker.setStatus( "Looking for roots: " + results.getSize() + " found");
        }
    }

    public int markIndexesForRebuild( String className, String fieldName)
    {
        int sum = 0;
        ClassInfo[] classes = getClasses();

        for (int i = 0; i < classes.length; i++)
        {
            ClassInfo info = classes[i];

            // A null className matches every class, as in rebuildIndexes.
            if ((className == null)  ||  className.equals( info.getClassName()))
            {
                sum += classes[i].markForRebuild( fieldName);
            }
        }

        // Marks dirty only for a positive sum; rebuildIndexes marks dirty unconditionally.
        if (sum > 0)
        {
            dirty = true;
            markChanged();
        }

        return sum;
    }

    public void rebuildIndexes( String className, String fieldName)
    {
        ClassInfo[] classes = getClasses();

        for (int i = 0; i < classes.length; i++)
        {
            ClassInfo info = classes[i];

            if ((className == null)  ||  className.equals( info.getClassName()))
            {
                classes[i].rebuild( fieldName);
            }
        }

        dirty = true;
        markChanged();
    }

    public void scanReferences( XmlWriter out)
    {
        ClassInfo[] classes = getClasses();

        for (int i = 0; i < classes.length; i++)
        {
            ClassInfo info = classes[i];
            // Only classes with a positive version are written, with the schema taken from the
            // class registry by name.
            if (info.getVersion() > 0)
            {
                ((ClassMeta)metaModel.findClassInfo( info.getClassName(), true)).writeSchema( out, info.isHidden());
            }
        }
    }

    public String[] getClassNames()
    {
        // Names of non-hidden classes, in the hash map's iteration order.
        ArrayList list = new ArrayList( classesByName.size());

        Iterator iter = classesByName.values().iterator();
        while (iter.hasNext())
        {
            ClassInfo cls = (ClassInfo)iter.next();
            if ( ! cls.isHidden())
            {
                list.add( cls.getClassName());
            }
        }

        return (String[]) list.toArray( new String[list.size()]);
    }

    /**
     * Only sets the named class hidden; an unknown name changes nothing beyond what ensureLoaded
     * does.
     */
    public void refreshClass( String className)
    {
        ensureLoaded();

        ClassInfo info = (ClassInfo) classesByName.get( className);
        if (info != null)
        {
            info.setHidden( true);
        }
    }

    public void updateObject( ObjectIdentity srcObj, byte[] src, int pos)
    {
        ensureLoaded();

        // The class is found by the parsed schema's typeId2, not by name, and that schema becomes
        // its first object.
        ClassMeta onRoot = metaModel.addClassScheme( srcObj, src, pos);

        ClassInfo cls = (ClassInfo) classesById.get( onRoot.getTypeId2());
        cls.setFirstObject( onRoot);
    }

    public void renameClass( String destClassName, String srcClassName, PageStore store)
    {
        ensureLoaded();

        ClassInfo cls = (ClassInfo) classesByName.get( srcClassName);
        if (cls != null)
        {
            cls.renameClass( destClassName, store);
            // Only the name key moves; the class's id entries stay. The registry's caches are
            // cleared even when no class had the old name.
            classesByName.remove( srcClassName);
            classesByName.put( destClassName, cls);
        }

        metaModel.clearCaches();
    }
}
