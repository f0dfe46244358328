package com.fenvedex;

/**
 * A ChangeSet object is a sequence of recorded changes of class metadata,
 * together with removed and renamed class names.
 * The set consists of a sequence of instructions and a data buffer containing
 * the written metadata images, and can be applied to a page store and a
 * metadata registry.
 *
 */
public final class ChangeSet extends InstructionBuffer
{
	/**
	 * ACTION_IMAGE_START marks the start of a metadata image and ACTION_IMAGE_END its end.
	 * ACTION_OBJECT_ID marks a place where a referenced object id is written.
	 */
	private static final int ACTION_IMAGE_START = 1;
	private static final int ACTION_IMAGE_END = 2;
	public static final int ACTION_OBJECT_ID = 3;
	private boolean empty = true;
	private int removedCount;
	private String[] removedNames = new String[2];
	private int renameCount;
	/**
	 * Holds flattened old-name/new-name pairs, so renameCount is always even.
	 */
	private String[] renamePairs = new String[4];

	public ChangeSet()
	{
		super(new DataBuffer(4096)); // 4K initially
	}

	public void clear()
	{
		if (!empty) {
			super.clear();
			removedCount = 0;
			renameCount = 0;
			empty = true;
		}
	}

	public boolean isEmpty()
	{
		return empty;
	}

	public void recordObject(ClassMeta meta)
	{
		empty = false;
		// Parent classes are recorded first:
		ClassMeta parent = meta.getParentMeta();
		// A ready parent is recorded before its child. Recording clears the ready flag, so it is
		// recorded once per set.
		if (parent != null && parent.isReady())
			recordObject(parent);

		// Without a second type id, the meta takes its position in ops as its type id.
		if (meta.getTypeId2() == 0) meta.setTypeId(count);
		addOp(meta);
		emit(ACTION_IMAGE_START); // Start of the metadata image
		meta.writeMetadata(output, this);
		emit(ACTION_IMAGE_END); // End of the metadata image
		meta.setReady(false);
	}

	/**
	 * Undoes recordObject and writeOps for every recorded meta.
	 */
	public void rollback()
	{
		int i = count;
		while (i-- > 0) {
			ClassMeta meta = (ClassMeta)ops[i];
			meta.setReady(true);
			meta.setTypeId(0);
			meta.setTypeId2(0);
		}
	}

	/**
	 * Applies all the instructions in the set to the indicated page store.
	 * @param pageStore page store to be modified.
	 * @param registry registry receiving the objects and class changes.
	 */
	public void applyTo(PageStore pageStore, MetadataRegistry registry)
	{
		if (empty) return;
		DataBuffer buffer = output;
		byte[] bytes = buffer.getBuffer();
		int offset = 0, lastOffset = 0;
		int[] args = intArgs;
		int argCount = intCount;
		ObjectIdentity[] objects = ops;

		// Assign TypeIds where needed:
		registry.assignIds(ops, 0, count);

		// Arguments come in pairs: an offset delta from the previous position, then an action
		// code. ACTION_OBJECT_ID takes a third argument, an index into ops. k advances once per
		// image, so images and ops pair up in order.
		int argIndex = 0, k = 0;
		while (argIndex < argCount) {
			offset += args[argIndex++];
			switch (args[argIndex++]) {
				case ACTION_IMAGE_START:
					// Start of an object image; write its id into the image:
					lastOffset = offset;
					buffer.setPosition(offset);
					// The object id goes 2 bytes into the image.
					DataBuffer.writeInt(bytes, offset + 2, (int)objects[k].getObjectId());
					break;

				case ACTION_IMAGE_END:
					ObjectIdentity object = objects[k++];
					// A type id of 0 means insert; anything else means update.
					if (object.getTypeId() == 0) {
						pageStore.insertWithVersion(object, buffer, offset - lastOffset);
						registry.registerObject(object, bytes, lastOffset);
					} else {
						pageStore.updateWithVersion(object, buffer, offset - lastOffset);
						registry.updateObject(object, bytes, lastOffset);
					}
					break;

				case ACTION_OBJECT_ID:
					// Write the id of the referenced object:
					DataBuffer.writeInt(bytes, offset, (int)objects[args[argIndex++]].getObjectId());
					break;

				default:
					throw Logger.newInternalException();
			}
		}

		// Remove deleted classes
		for (int i = removedCount; i-- > 0; ) {
			registry.refreshClass(removedNames[i]);
		}

		// Reads the pairs backwards, new name first.
		for (int i = renameCount; i > 0;) {
			String rename = renamePairs[--i]; // new name
			String original = renamePairs[--i]; // former name
			registry.renameClass(rename, original, pageStore);
		}
	}

	/**
	 * readState must read the same fields in the same order. An empty set writes only the flag.
	 */
	public void writeState(DataBuffer buffer)
	{
		buffer.writeBoolean(empty);
		if (!empty) {
			super.writeState(buffer);
			buffer.writeSize(removedCount);
			buffer.writeObjects(removedNames, removedCount);
			buffer.writeSize(renameCount);
			buffer.writeObjects(renamePairs, renameCount);
		}
	}

	/**
	 * Writes the operations and stores each object's id as its
	 * second type identifier.
	 */
	public void writeOps(DataBuffer buffer)
	{
		super.writeOps(buffer);
		ObjectIdentity[] objects = ops;
		for (int i = count; i-- > 0; ) {
			ObjectIdentity object = objects[i];
			((ClassMetaBase)object).setTypeId2((int)object.getObjectId());
		}
	}

	public void readState(DataBuffer buffer)
	{
		empty = buffer.readBoolean();
		if (!empty) {
			super.readState(buffer);
			removedCount = buffer.readSize();
			removedNames = buffer.readStrings(removedNames, removedCount);
			renameCount = buffer.readSize();
			renamePairs = buffer.readStrings(renamePairs, renameCount);
		}
	}

	public void addRemovedName(String name)
	{
		empty = false;
		if (removedCount >= removedNames.length)
			removedNames = ArrayUtil.growStrings(removedNames);
		removedNames[removedCount++] = name;
	}

	/**
	 * Records a class rename, which is passed to the registry by applyTo.
	 */
	public void addRename(String name, String oldName)
	{
		empty = false;
		// Grows when fewer than two slots are free.
		if (renameCount + 1>= renamePairs.length)
			renamePairs = ArrayUtil.growStrings(renamePairs);
		renamePairs[renameCount++] = oldName;
		renamePairs[renameCount++] = name;
	}
}
