/*
 * Builds, persists and feeds a tree of index nodes over a class's fields. Value-index leaves keep
 * a tree from a field value to an object id. Nested nodes hold child nodes for the fields of a
 * referenced type, and collection nodes pass every element to a single element node. A stored
 * record enters through NestedIndex.writeValue, which uses a RecordReader cached per type id; the
 * reader walks the record's fields in position order, hands each indexed one to its node and skips
 * the rest. Headers are written depth first by writeHeader and read back through readNode, and
 * markForRebuild must run before rebuild; between the two calls, leaf updates are queued.
 */
package com.fenvedex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOUserException;

public class NodeKind {

  // Node types read by readNode:
   public static final int TYPE_LEAF = 1;
   public static final int TYPE_COLLECTION = 2;
   public static final int TYPE_NESTED = 3;
   public static final int TYPE_END = 8;

   public static final int TYPE_VALUE_4 = 4;
   public static final int TYPE_VALUE_5 = 5;
   public static final int TYPE_VALUE_6 = 6;
   public static final int TYPE_VALUE_7 = 7;
   public static final int TYPE_VALUE_9 = 9;
   public static final int TYPE_VALUE_10 = 10;

  static final int KIND_LEAF = 1;
  static final int KIND_COLLECTION = 2;
  static final int KIND_NESTED = 3;

  static Class collectionClass;

  /**
   * True for the leaf node type and the TYPE_VALUE_* codes; the collection, nested and end types
   * give false.
   */
  public static boolean isScalarType(int type) {
    switch (type) {
    case TYPE_LEAF:
    case TYPE_VALUE_4:
    case TYPE_VALUE_5:
    case TYPE_VALUE_6:
    case TYPE_VALUE_7:
    case TYPE_VALUE_9:
    case TYPE_VALUE_10:
      return true;
    }
    return false;
  }

  public static class EmptyMarker {

  }

  public static abstract class IndexNode {

    public String indexName;
    String path;                    // null for collection element indices
    String className;

    protected ClassInfo schema;

    IndexNode(ClassInfo schema) {
      this.schema = schema;
      this.className = schema.getClassName();
    }

    abstract boolean matches(FieldInfo field);

    /**
     * Consumes one field value from the record buffer at its current position and applies op for
     * objectId; ind is a type id, or -1 when the value carries no type tag.
     */
    abstract void writeValue(long objectId, DataBuffer in, int ind, int op);

    /**
     * Called for a field stored as null; this default ignores it, and ValueIndex overrides it to
     * index a null key.
     */
    void writeNullValue(long objectId, int op) {
    }

    public String getClassName() {
      return className;
    }

    public abstract int getType();

    /**
     * Layout shared by every node: the type byte, then name, path and class name, then one
     * reserved size; readNode consumes the type byte before readHeader runs, so readHeader starts
     * at the name.
     */
    void writeHeader(DataBuffer out) {
      out.writeByte(getType());
      out.writeString(indexName);
      out.writeString(path);
      out.writeString(className);
      out.writeSize(0);  // reserved
    }

    void readHeader(DataBuffer in) {
      indexName = in.readString();
      path = in.readString();
      className = in.readString();
      // Assumes the reserved size written as 0 by writeHeader occupies one byte; the two must
      // change together.
      in.advance(1);  // reserved
    }

    /**
     * Returns how many value indexes were cleared for rebuilding; a null indexName matches every
     * index.
     */
    abstract int markForRebuild(String indexName, ClassInfo schema);

    abstract void rebuild(String indexName);

  }

  /**
   * Leaf node keeping a tree from the field's value (key) to the owning object id (keyValue); key
   * and keyValue are reused buffers, so each insert or remove overwrites them.
   */
  public static final class ValueIndex extends IndexNode {

    int typeCode;
    long rebuildState;      // > 0 = schema version at creation (index not built yet)
                            //   0 = built and usable
                            //  -1 = marked for rebuild, operations are queued in pendingBuffer

    private int indexId;
    private Field2 key;
    private ObjectRef2 keyValue = new ObjectRef2();
    private IndexRegistry indexTree;
    /**
     * Non-null only between markForRebuild and rebuild; holds queued operations, each as an op
     * byte, the key and a compact object id.
     */
    private DataBuffer pendingBuffer;

    /**
     * Returns null unless the field itself is indexed (recursive); a sub-path below a value field
     * only produces a warning. An existing ValueIndex passed as parent with the same type code is
     * reused with only its wildcard flag updated, so its tree and built state carry over.
     */
    static ValueIndex create(String name, String path, int typeCode, boolean recursive,
        boolean wildcard, ArrayList sub, IndexNode parent, ClassInfo schema) {
      if (sub != null)
        System.err.println("Warning: Invalid index path '" + name + ".*' in class '" +
                schema.getClassName() + "'");
      if (!recursive) {
        return null;
      }
      if (parent instanceof ValueIndex) {
        ValueIndex vi = (ValueIndex)parent;
        if (vi.typeCode == typeCode) {
          vi.getIndex().setWildcard(wildcard);
          return vi;
        }
      }

      ValueIndex index = new ValueIndex(schema);
      index.indexName = name;
      index.path = path;
      index.typeCode = typeCode;
      // Positive, so writeValue and writeNullValue ignore every update until rebuild sets the
      // state to 0.
      index.rebuildState = schema.getVersion();
      index.indexTree = (IndexRegistry)schema.getSession().getIndexManager().createIndex(5);
      index.key = Field2.createByType(typeCode);
      index.indexTree.initialize(index.key, index.keyValue);
      // The page id is what the header stores; getIndex reopens the tree from it.
      index.indexId = index.indexTree.getPageId();
      index.indexTree.setWildcard(wildcard);
      return index;
    }

    ValueIndex(ClassInfo schema) {
      super(schema);
    }

    /**
     * An explicit nonzero type code on the field must equal typeCode; otherwise the kind derived
     * from the field's type name is compared.
     */
    boolean matches(FieldInfo field) {
      int t = field.getTypeCode();
      if (t != 0)
        return t == typeCode;
      else
        return typeCode == TypeUtil.kindOf(field.getType());
    }

    void writeValue(long objectId, DataBuffer in, int ind, int op) {
      // The key is read before rebuildState is checked, so the buffer moves past the value even
      // when the update is ignored and the record reader stays aligned.
      key.readValue(in);

      // ignore operations while the index is not built yet:
      if (rebuildState > 0)
        return;

      applyValue(objectId, op);
    }

    void writeNullValue(long objectId, int op) {

      // ignore operations while the index is not built yet:
      if (rebuildState > 0)
        return;

      // Clears the key so the object is indexed under a null value in the same tree.
      key.set(null);
      applyValue(objectId, op);
    }

    /**
     * Op 1 inserts and op 2 removes the pair (key, objectId); any other op changes nothing. While
     * a rebuild is pending, ops other than 3 are appended to pendingBuffer in the order rebuild
     * replays them, and op 3 is applied at once as an insert.
     */
    private void applyValue(long objectId, int op) {
      if (pendingBuffer != null) {
        if (op != 3) {
          pendingBuffer.writeByte(op);
          key.writeTo(pendingBuffer);
          pendingBuffer.writeCompactLong(objectId);
          return;
        }
        op = 1;
      }

      keyValue.setObjectId(objectId);

      if (op == 1) {
        try {
          // Keys over 256 bytes are refused before the tree is touched.
          if (key.getSize() > 256) {
            throw Logger.newUserException("Index value > 256 bytes - class '" +
                className + "', index '" + indexName + "': " + key);
          }
          getIndex().insert(key, keyValue);
        } catch (JDOUserException e) {
          // An exception whose message is exactly UNIQUE is rethrown with the key and index name;
          // any other user exception passes through unchanged.
          if (!"UNIQUE".equals(e.getMessage()))
            throw e;
          throw Logger.newUserException("Key '" + key +
              "' is already found in unique index of '" + indexName + "'");
        }
      }
      else if (op == 2) {
        getIndex().remove(key, keyValue);
      }
    }

    public int getType() {
      return TYPE_LEAF;
    }

    /**
     * Reopens the tree by indexId when it has not been opened since readHeader or its page id has
     * gone negative.
     */
    public IndexRegistry getIndex() {
      if (indexTree == null || indexTree.getPageId() < 0) {
        indexTree = (IndexRegistry)schema.getSession().getIndexManager().openIndex(indexId);
      }
      return indexTree;
    }

    /**
     * Appends the type code as one byte, the tree page id, the rebuild state and two reserved
     * sizes; readHeader reads them in the same order and skips two bytes for the reserved sizes.
     */
    void writeHeader(DataBuffer out) {
      super.writeHeader(out);
      out.writeByte((byte)typeCode);
      out.writeInt(indexId);
      out.writeLong(rebuildState);
      out.writeSize(0);   // reserved
      out.writeSize(0);   // reserved
    }

    void readHeader(DataBuffer in) {
      super.readHeader(in);
      typeCode = in.readByte();
      indexId = in.readInt();
      rebuildState = in.readLong();
      // Only the key buffer is recreated here; the tree itself is opened lazily by getIndex.
      key = Field2.createByType(typeCode);
      in.advance(2);  // reserved
    }

    /**
     * Matches only when indexName is null or equal to this index's name, and when this node's
     * class name is null or equal to the schema's. The tree is emptied at once and later writes
     * are queued until rebuild.
     */
    int markForRebuild(String indexName, ClassInfo schema) {
      if (indexName != null && !indexName.equals(this.indexName))
        return 0;
      if (this.className != null && !this.className.equals(schema.getClassName()))
        return 0;
      getIndex().clear();
      rebuildState = -1;
      pendingBuffer = new DataBuffer(256);
      return 1;
    }

    /**
     * Setting pendingBuffer to null before replaying makes applyValue write to the tree instead of
     * queueing the entries again. Example: queued entries (1, 'a', 7) then (2, 'a', 7) insert and
     * then remove 'a' for object 7, leaving the tree as it was. The state becomes 0 only after the
     * whole queue has been replayed.
     */
    void rebuild(String indexName) {
      if (indexName == null || indexName.equals(this.indexName)) {
        DataBuffer pending = pendingBuffer;
        pendingBuffer = null;

        int max = pending.getPosition();
        pending.setPosition(0);
        while (pending.getPosition() < max) {
          int op = pending.readByte();
          key.readFrom(pending);
          applyValue(pending.readCompactLong(), op);
        }
        rebuildState = 0;
      }
    }

  }

  /**
   * Interior node for a field whose value is an object of typeName; children maps field names of
   * that type to their nodes. unique selects the reader: nodes built by createFromPath use
   * MappedRecordReader, and those built by create use CompactRecordReader.
   */
  public static class NestedIndex extends IndexNode {

    private String typeName;  // nested object type name
    public HashMap children;
    private boolean unique;
    /**
     * Record readers keyed by stored type id, built on first use in writeValue.
     */
    private IntMap cache = new IntMap(11, 0.5f);
    /**
     * Set when markForRebuild cleared any child, so rebuild walks only the subtrees that were
     * touched.
     */
    private boolean dirty;

    /**
     * The index node of a field of this type, or null when the field is not indexed or its index
     * is not built yet.
     */
    public IndexNode findIndex(String fieldName) {
      return findChild(fieldName);
    }

    /**
     * Builds a node for type from dotted index paths and returns null when no path matched any
     * field. Matched paths are removed from the list, and the rest are reported as invalid.
     */
    static NestedIndex create(List paths, ClassMeta type, NestedIndex parent, ClassInfo schema) {
      HashMap map = buildChildren("", paths, type, parent, schema);
      if (map.isEmpty())
        return null;

      NestedIndex index = new NestedIndex(schema);
      index.typeName = type.getClassName();
      index.children = map;
      index.unique = false;
      return index;
    }

    /**
     * Node for a field holding an object of type, with subs as the paths below it. Returns null
     * when there are no sub-paths, or when type does not resolve to a ClassMeta, which also
     * produces a warning; a path naming the field itself (all) only produces a warning.
     */
    static NestedIndex createFromPath(String name, String path, String type,
        boolean all, List subs, IndexNode parent, ClassInfo schema) {
      if (all)
        System.err.println("Warning: Invalid index path '" + name + "' in class '" +
              schema.getClassName() + "'");
      if (subs == null || subs.isEmpty())
        return null;
      MetadataRegistry ses = schema.getSession();
      ClassMetaBase dt = ses.getMeta().findClassInfo(type, true);
      if (!(dt instanceof ClassMeta)) {
        System.err.println("Warning: Invalid index path '" + name + ".*' in class '" +
                schema.getClassName() + "'");
        return null;
      }
      ClassMeta ot = (ClassMeta)dt;
      HashMap map = buildChildren(name, subs, ot, parent, schema);
      if (map.isEmpty())
        return null;
      NestedIndex index = new NestedIndex(schema);
      index.typeName = dt.getClassName();
      index.path = path;
      index.children = map;
      index.unique = true;
      return index;
    }

    /**
     * Combines this node with a newer one for the same type. The result keeps this node's header
     * fields and holds the union of both child maps, with the incoming child winning where both
     * have the same key; a null or childless argument returns this node itself.
     */
    NestedIndex merge(NestedIndex index) {
      if (index == null)
        return this;
      HashMap nmap = index.children;
      if (nmap.isEmpty())
        return this;
      for (Iterator i = nmap.values().iterator(); i.hasNext();) {
        IndexNode child = (IndexNode)i.next();
        String key = child.path;
        if (children.get(key) != null)
          children.remove(key);
      }

      NestedIndex result = new NestedIndex(schema);
      result.typeName = typeName;
      result.indexName = indexName;
      result.path = path;
      result.className = className;
      result.children = (HashMap)children.clone();
      result.children.putAll(nmap);
      result.unique = unique;
      return result;
    }

    NestedIndex(ClassInfo schema) {
      super(schema);
    }

    /**
     * Fields are scanned from last to first, and each field's existing node in pi is passed down
     * so an index built earlier can be reused. Child keys are bare field names, while the dotted
     * name becomes the child's index name; for example, parent 'addr' and field 'city' give
     * 'addr.city'.
     */
    private static HashMap buildChildren(String parent, List paths,
        ClassMeta type, IndexNode pi, ClassInfo schema) {
      HashMap map = new HashMap(23);
      FieldInfo[] fields = type.getFields();
      for (int i = fields.length; i-- > 0;) {
        FieldInfo field = fields[i];
        String name = field.getName();
        String path = name;
        if (parent.length() > 0)
          path = parent + "." + path;
        IndexNode pci = null;
        if (pi instanceof NestedIndex)
          pci = ((NestedIndex)pi).findChild(name);
        IndexNode child = createChild(path, field, paths, pci, schema);
        if (child != null)
          map.put(name, child);
      }
      // paths left over were not matched by any field:
      for (int i = paths.size(); i-- > 0;)
        System.err.println("Warning: Invalid index path '" + paths.get(i) + "' in class '" +
                schema.getClassName() + "'");
      return map;
    }

    /**
     * Collects every entry in paths aimed at this field and removes it. Example for field 'addr'
     * with paths 'addr.city', 'addr*' and 'address': 'addr.city' adds sub-path 'city', 'addr*'
     * sets wildcard and all, and 'address' stays in the list because its next character is 'e'.
     * Non-required fields get a ValueIndex with code 13, and required fields of another kind get a
     * ValueIndex of that kind. Arrays and collections get a CollectionIndex, and other object
     * fields a NestedIndex.
     */
    private static IndexNode createChild(String pathName, FieldInfo field, List paths,
        IndexNode parent, ClassInfo schema) {
      String name = field.getName();
      boolean all = false;
      boolean wildcard = false;
      ArrayList sub = null;
      for (int i = paths.size(); i-- > 0;) {
        String path = (String)paths.get(i);
        if (path.startsWith(name)) {
          int len = name.length();
          if (path.length() == len) {
            all = true;
          }
          else if (path.charAt(len) == '.') {
            if (sub == null)
              sub = new ArrayList();
            sub.add(path.substring(len + 1));
          }
          else if (path.charAt(len) == '*') {
            wildcard = true;
            all = true;
          }
          else {
            continue;
          }
          // Removed only when it matched, so the caller can report whatever is left.
          paths.remove(i);
        }
      }
      if (!all && sub == null) {
        return null;
      }
      else if (!field.isRequired()) {
        return ValueIndex.create(pathName, field.getName(), 13, all,
            wildcard, sub, parent, schema);
      }
      else {
        int tc = TypeUtil.kindOf(field.getType());
        if (tc != 13) {
          return ValueIndex.create(pathName, field.getName(), tc, all, wildcard,
              sub, parent, schema);
        }
        else {
          Class type = field.getFieldType();
          String etype = null;
          // The element type comes from the array's component class, or for a Collection from the
          // field's mapped name, which must be set; the Collection class is loaded once and cached
          // in collectionClass.
          if (type.isArray()) {
            etype = type.getComponentType().getName();
          }
          else if (collectionClass == null ?
              (collectionClass = loadClass("java.util.Collection")).isAssignableFrom(type) :
              collectionClass.isAssignableFrom(type)) {
            etype = field.getMappedName();
            if (etype == null) {
              System.err.println("Warning: Missing element type for index path '" + pathName
                  + "' in class '" + schema.getClassName() + "'");
              return null;
            }
          }
          if (etype != null) {
            return CollectionIndex.create(pathName, field.getName(), field.getIndexed(), etype, all,
              wildcard, sub, parent, schema);
          }
          else {
            // Neither an array nor a collection, so the field is treated as a nested object of its
            // declared type.
            return createFromPath(pathName, field.getName(), field.getType(), all, sub, parent, schema);
          }
        }
      }
    }

    /**
     * Matches on the field's declared type name only.
     */
    boolean matches(FieldInfo field) {
      return typeName.equals(field.getType());
    }

    /**
     * ind is the type id of the stored object, so each stored type gets its own reader. The child
     * map is cloned because the RecordReader constructor removes every entry it finds.
     */
    void writeValue(long objectId, DataBuffer in, int ind, int op) {
      RecordReader reader = (RecordReader)cache.get(ind);
      if (reader == null) {
        ClassMeta type = (ClassMeta)schema.getSession()
            .getMeta().getClassInfoById(ind);
        HashMap map = (HashMap)children.clone();
        if (unique)
          reader = new MappedRecordReader(map, type);
        else
          reader = new CompactRecordReader(map, type);
        cache.put(ind, reader);
      }
      reader.writeRecord(objectId, in, op);
    }

    public int getType() {
      return TYPE_NESTED;
    }

    /**
     * Nested and collection children are returned whatever their state; only value-index children
     * are checked for being built.
     */
    public IndexNode findChild(String name) {
      IndexNode child = (IndexNode)children.get(name);
      if (child != null && (!(child instanceof ValueIndex) ||
              ((ValueIndex)child).rebuildState == 0))
        return child;
      return null;
    }

    /**
     * Children are written as full node headers, type byte included, so readHeader can rebuild
     * them through readNode.
     */
    void writeHeader(DataBuffer out) {
      super.writeHeader(out);
      out.writeString(typeName);
      out.writeBoolean(unique);
      out.writeSize(children.size());
      for (Iterator j = children.values().iterator(); j.hasNext();) {
        IndexNode index = (IndexNode)j.next();
        index.writeHeader(out);
      }
      out.writeSize(0);  // reserved
      out.writeSize(0);  // reserved
    }

    void readHeader(DataBuffer in) {
      super.readHeader(in);
      typeName = in.readString();
      unique = in.readBoolean();
      int size = in.readSize();
      HashMap map = new HashMap(size * 2 + 1);
      while (size-- > 0) {
        IndexNode index = NodeKind.readNode(in, schema);
        // Children are keyed by their path, which for nodes made by buildChildren is the field
        // name they were keyed by when built.
        map.put(index.path, index);
      }
      children = map;
      in.advance(2);
    }

    int markForRebuild(String indexName, ClassInfo schema) {
      int rc = 0;
      for (Iterator i = children.values().iterator(); i.hasNext();) {
        IndexNode child = (IndexNode)i.next();
        rc += child.markForRebuild(indexName, schema);
      }
      if (rc > 0)
        dirty = true;
      return rc;
    }

    /**
     * dirty gates the walk, so only subtrees cleared by markForRebuild replay their queues.
     */
    void rebuild(String indexName) {
      if (dirty) {
        for (Iterator i = children.values().iterator(); i.hasNext();) {
          IndexNode child = (IndexNode)i.next();
          child.rebuild(indexName);
        }
        dirty = false;
      }
    }

  }

  /**
   * Maps a stored record's field positions to index nodes: slots is indexed by field position, and
   * kinds holds one kind byte per position, used to skip or decode fields that have no node.
   */
  static abstract class RecordReader {

    IndexNode[] slots;
    byte[] kinds;

    /**
     * Fields whose node does not match the field's current type get no slot. Every name found is
     * removed from children, whether or not it matched, so the map passed in is consumed.
     */
    RecordReader(Map children_, ClassMeta type) {
      FieldInfo fields[] = type.getFields();
      slots = new IndexNode[fields.length];
      kinds = type.getFieldFlagBytes();

      Map children = children_;

      int pos[];
      pos = type.getFieldPositions();
      for (int i = fields.length; i-- > 0;) {
        String name = fields[i].getName();
        IndexNode index;
        if ((index = (IndexNode)children.get(name)) != null) {
          if (index.matches(fields[i]))
            slots[pos[i]] = index;
          children.remove(name);
        }
      }
    }

    abstract void writeRecord(long objectId, DataBuffer in, int op);

  }

  /**
   * Reads every field of the record; for kind -4 fields a leading byte carries a type tag, with 0
   * meaning null.
   */
  static class MappedRecordReader extends RecordReader {

    private ClassInfoRegistry blobWriter;

    public MappedRecordReader(Map children, ClassMeta type) {
      super(children, type);
      blobWriter = type.getDatabase();
    }

    public void writeRecord(long objectId, DataBuffer in, int op) {
      IndexNode[] slots = this.slots;
      byte[] kinds = this.kinds;
      int field;
      for (int i = 0, iMax = slots.length; i < iMax; i++) {
        IndexNode slot;
        if ((slot = slots[i]) == null) {
          if (kinds[i] != -4) {
            in.skipField(kinds[i]);
          }
          else {
            // Unindexed kind -4 fields are read through the database reader only to move past
            // them.
            blobWriter.readValue(in);
          }
        }
        else if (kinds[i] != -4) {
          slot.writeValue(objectId, in, -1, op);
        }
        else if ((field = in.readByte()) == 0) {
          slot.writeNullValue(objectId, op);
        }
        else {
          // A negative tag is complemented first, so -6 becomes 5, before decodeTypeTag turns it
          // into the type id passed as ind.
          if (field < 0)
            field ^= -1;
          slot.writeValue(objectId, in, in.decodeTypeTag(field), op);
        }
      }
    }

  }

  /**
   * Reads a record only up to its last indexed field.
   */
  static class CompactRecordReader extends RecordReader {

    public CompactRecordReader(Map children, ClassMeta type) {
      super(children, type);
      // drop trailing empty slots:
      int last = slots.length;
      while (--last >= 0 && slots[last] == null);
      // Example: slots [a, null, b, null, null] leave last at 2, so 3 slots are kept and reading
      // stops after b; with no indexed field the array is empty and no field is read.
      last++;
      IndexNode[] shortened = new IndexNode[last];
      System.arraycopy(slots, 0, shortened, 0, last);
      slots = shortened;
    }

    public void writeRecord(long objectId, DataBuffer in, int op) {
      IndexNode[] slots = this.slots;
      byte[] kinds = this.kinds;
      for (int i = 0, iMax = slots.length; i < iMax; i++) {
        IndexNode slot;
        if ((slot = slots[i]) == null) {
          in.skipField(kinds[i]);
        }
        else if (kinds[i] != -4) {
          slot.writeValue(objectId, in, -1, op);
        }
        else {
          // The skip length decides: 0 is a null value, below -1 a value without a type tag, and
          // above 0 a type tag followed by the value; -1 triggers no index update.
          int len = in.readSkipLength();
          if (len == 0) {
            slot.writeNullValue(objectId, op);
          }
          else if (len < -1) {
            slot.writeValue(objectId, in, -1, op);
          }
          else if (len > 0) {
            slot.writeValue(objectId, in, in.readTypeTag(), op);
          }
        }
      }
    }

  }

  /**
   * Node for an array or collection field; each element is passed to elementIndex under the owning
   * object's id, so one object can appear under many keys.
   */
  public static class CollectionIndex extends IndexNode {

    private String elementType;
    public IndexNode elementIndex;
    private boolean isArrayIndex;

    /**
     * Prefers a ValueIndex on the element kind unless indexed is FALSE or the kind is 13.
     * Otherwise the element type must resolve to a ClassMeta and becomes a NestedIndex when
     * indexed is TRUE, or a code-13 ValueIndex when it is not. Element nodes get a null path, and
     * the element node of a parent CollectionIndex is handed down for reuse.
     */
    static CollectionIndex create(String name, String path, Boolean indexed, String etype, boolean deep,
        boolean wildcard, ArrayList sub, IndexNode parent, ClassInfo schema) {
      IndexNode index = null;
      IndexNode parentSC = null;
      if (parent instanceof CollectionIndex)
        parentSC = ((CollectionIndex)parent).elementIndex;

      int tc = TypeUtil.kindOf(etype);
      if (indexed != Boolean.FALSE)
        if (tc != 13)
          index = ValueIndex.create(name, null, tc, deep, wildcard, sub, parentSC, schema);
      if (index == null) {
        MetadataRegistry ses = schema.getSession();
        ClassMetaBase dt = ses.getMeta().findClassInfo(etype, true);
        if (!(dt instanceof ClassMeta)) {
          System.err.println("Warning: Invalid index path '" + ((sub != null) ? name + ".*" : name) +
                  "' in class '" + schema.getClassName() + "'");
          return null;
        }
        if (indexed == Boolean.TRUE)
          index = NestedIndex.createFromPath(name, null, etype, deep, sub, parentSC, schema);
        else
          index = ValueIndex.create(name, null, 13, deep, wildcard, sub, parentSC, schema);
      }

      if (index == null)
        return null;

      CollectionIndex array = new CollectionIndex(schema);
      array.indexName = name;
      array.path = path;
      array.elementType = etype;
      array.elementIndex = index;
      // Array indexes read elements without a per-element type tag in writeValue.
      array.isArrayIndex = (TypeUtil.forName(etype, false) != 0);
      return array;
    }

    public CollectionIndex(ClassInfo schema) {
      super(schema);
    }

    /**
     * Arrays must have the stored element type, any Collection field matches, and any other field
     * type raises an internal exception.
     */
    boolean matches(FieldInfo field) {
      Class type = field.getFieldType();
      if (type.isArray())
        return elementType.equals(type.getComponentType().getName());
      else if (collectionClass == null ?
          (collectionClass = loadClass("java.util.Collection")).isAssignableFrom(type) :
          collectionClass.isAssignableFrom(type)) {
        return true;
      } else {
        throw Logger.newInternalException();
      }
    }

    /**
     * A size prefix gives the element count; zero elements leave the index unchanged.
     */
    void writeValue(long objectId, DataBuffer in, int ind, int op) {
      int size = in.readSize();
      if (isArrayIndex) {
        while (size-- > 0) {
          elementIndex.writeValue(objectId, in, -1, op);
        }
      }
      else {
        while (size-- > 0) {
          elementIndex.writeValue(objectId, in, in.readTypeTag(), op);
        }
      }
    }

    public int getType() {
      return TYPE_COLLECTION;
    }

    public IndexNode getElementIndex() {
      return elementIndex;
    }

    /**
     * The element node's header is written inline after the element type and array flag and is
     * read back the same way.
     */
    void writeHeader(DataBuffer out) {
      super.writeHeader(out);
      out.writeString(elementType);
      out.writeBoolean(isArrayIndex);
      elementIndex.writeHeader(out);
      out.writeSize(0);  // reserved
      out.writeSize(0);  // reserved
    }

    void readHeader(DataBuffer in) {
      super.readHeader(in);
      elementType = in.readString();
      isArrayIndex = in.readBoolean();
      elementIndex = NodeKind.readNode(in, schema);
      in.advance(2);
    }

    int markForRebuild(String indexName, ClassInfo schema) {
      return elementIndex.markForRebuild(indexName, schema);
    }

    void rebuild(String indexName) {
      elementIndex.rebuild(indexName);
    }

  }

  /**
   * Reads one node header, dispatching on the leading type byte; TYPE_END yields null, and any
   * other byte, including the TYPE_VALUE_* codes, raises an internal exception.
   */
  public static IndexNode readNode(DataBuffer in, ClassInfo schema) {
    IndexNode node;
    switch (in.readByte()) {
      case TYPE_LEAF:
        node = new ValueIndex(schema);
        break;
      case TYPE_COLLECTION:
        node = new CollectionIndex(schema);
        break;
      case TYPE_NESTED:
        node = new NestedIndex(schema);
        break;
      case TYPE_END:
        return null;
      default:
        throw Logger.newInternalException();
    }
    node.readHeader(in);
    return node;
  }

  /**
   * Turns a missing class into NoClassDefFoundError, an unchecked error, so callers need no throws
   * clause.
   */
  static Class loadClass(String name_) {
    try {
      return Class.forName(name_);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
