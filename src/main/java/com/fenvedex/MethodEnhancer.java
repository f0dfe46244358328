/*
 * Rewrites the bytecode of each method of a class in place, skipping methods with no code,
 * constructors, static initializers and the skip-flag method. One pass over the instruction table
 * built by the ByteCodeEditor turns managed field accesses and mode calls into static helper
 * calls, records clone call sites, and adds nodes at instructions that need a ready or dirty hook.
 * Nodes are pooled and chained per instruction through lastNodes. In aggressive mode they are then
 * extended backward and forward through the analyzer's path walk, and each remaining node gets an
 * emitted store block. Helper methods are generated once per class, and their constant-pool
 * indexes are cached in fields that enhance resets.
 */
package com.fenvedex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A part of the Enhancer used to rewrite methods.
 */
final class MethodEnhancer extends AbstractEnhancer implements TypeTags, RewriteListener {

	// Distinct instances: modes are compared by identity.
	public static final Integer MODE_ONE = new Integer(1);
	public static final Integer MODE_TWO = new Integer(2);
	public static final Integer MODE_THREE = new Integer(3);

	/**
	 * Put into the instruction table in place of an instruction that tryResolveConstant has
	 * rewritten into a static call.
	 */
	private static OpcodeInfo placeholderOp = AbstractEnhancer.descriptors[184];

	/**
	 * When set, rewriteMethod runs the backward, forward and assign passes before storing nodes.
	 */
	private boolean aggressive;
	/**
	 * Only when set are INVOKESPECIAL calls to clone recorded in cloneSites.
	 */
	private boolean cloning;
	private CodeAttributeWriter currentCode;
	private ConstantPool constantPool;
	private byte[] bytecode;
	/**
	 * Nodes added for the method being rewritten; after storing they move to nodePool for reuse.
	 */
	private List pendingNodes = new ArrayList(32);
	private List nodePool = new ArrayList(32);
	/**
	 * Head of the chain of nodes added at each instruction sequence number; node.set links each
	 * new node to the previous head.
	 */
	private Node[] lastNodes = new Node[ByteCodeEditor.INITIAL_CAPACITY];

	/**
	 * Byte offsets of recorded clone calls in the current method, or null when there are none.
	 */
	private IntList cloneSites;

	/**
	 * A zero in this field or the four below means the helper's constant-pool index has not been
	 * obtained yet for this class.
	 */
	private int cleanTempIndex;
	private int dirtyTempIndex;
	private int cachedModeOneIndex;
	private int cachedModeTwoIndex;
	private int cachedModeThreeIndex;

	MethodEnhancer(ByteCodeEditor analyzer, boolean aggressive) {
		super(analyzer);
		this.aggressive = aggressive;
	}
	
	/**
	 * All per-run state lives in fields, so runs are serialized; the caches are reset because
	 * constant-pool indexes belong to one class.
	 */
	synchronized void enhance(ClassFile cd, boolean cloning) {
		setClass(cd);
		this.cloning = cloning;
		constantPool = classFile.getConstantPool();
		
		cachedModeThreeIndex = 0;
		cachedModeTwoIndex = 0;
		cachedModeOneIndex = 0;
		dirtyTempIndex = 0;
		cleanTempIndex = 0;

		List methods = classFile.getMethods();
		// Walks the method list from last to first.
		for (int m = methods.size(); m-- > 0;) {
			ObjectBlock method = (ObjectBlock)methods.get(m);
			currentCode = method.getHeader();
			
			if (currentCode == null) {
				continue;
			}

			Descriptor mName = method.getName();
			if (mName.equals(CONSTRUCTOR_NAME) || mName.equals(STATIC_INIT_NAME) || mName.equals(OBJECTDB_JDO_SKIP_SAFE_CALL_NAME)) {
				continue;
			}
			
			// The rewrite passes patch this array by offset and call markModified on the header.
			bytecode = currentCode.getBytes();
			// Points the analyzer at this code so that rewriteMethod can read its count, offset
			// and instruction tables.
			output.setSource(currentCode);
			rewriteMethod(method);
		}
	}

	private void rewriteMethod(ObjectBlock method) {
		int nodeCount = output.getCount();
		int[] opIndexes = output.getIndexToOffset();
		OpcodeInfo[] ops = output.getInstructions();

		// Grows the chain-head table to the method's instruction count; it never shrinks.
		if (lastNodes.length < nodeCount) {
			lastNodes = new Node[nodeCount];
		}

		// Kind 0 is ignored, kind 3 adds a node chosen by opcode, kind 4 handles a constant-pool
		// reference, kinds 1 and 2 try a managed get or set, and any other kind throws.
		for (int o = 0; o < nodeCount; o++) {
			int type = ops[o].kind;
			if (type == 0) {
				continue;
			}

			int opIndex = opIndexes[o];

			switch (type) {
				case 3:
					addNode(opIndex, o, StackFrameType.forOpcode(bytecode[opIndex]));
					break;

				case 4:
					rewriteConstantRef(opIndex, o);
					break;

				case 1:
				case 2:
					if (tryResolveConstant(type, opIndex)) {
						ops[o] = placeholderOp;
					}
					break;
					
				default:
					throw Logger.newInternalException();
			}
		}

		// Must come before any emit call, because the emit helpers write into the current method.
		setCurrentMethod(method);

		int extraStack = 0;
		boolean hasClean = false;
		boolean hasDirty = false;

		// Clone blocks need at least 3 extra stack slots; sites are emitted from last to first.
		if (cloneSites != null) {
			extraStack = Math.max(3, extraStack);
			
			IntList clones = cloneSites;
			for (int c = clones.size(); c-- > 0;) {
				emitCloneCall(clones.get(c));
			}
			cloneSites = null;
		}

		// Each store block duplicates or loads one reference, so at least 1 extra slot is needed.
		if (pendingNodes.size() > 0) {
			extraStack = Math.max(1, extraStack);

			// Order matters: the backward pass sets targets or skips nodes, the forward pass runs
			// only for nodes with a stack index and may skip them, and assignment sees only nodes
			// that are not skipped.
			if (aggressive) {
				for (Iterator it = pendingNodes.iterator(); it.hasNext();)
					extendNodeBackward((Node)it.next());

				for (Iterator it = pendingNodes.iterator(); it.hasNext();) {
					Node node = (Node)it.next();
					if (node.stackIndex() >= 0) {
						extendNodeForward(node);
					}
				}

				for (Iterator it = pendingNodes.iterator(); it.hasNext();) {
					Node node = (Node)it.next();
					if (!node.isSkipped()) {
						assignNode(node);
					}
				}
			}

			// storeDirtyNode and storeCleanNode return true only when they first obtain the helper
			// index, so each helper method below is generated once per class.
			for (Iterator it = pendingNodes.iterator(); it.hasNext();) {
				Node node = (Node)it.next();
				if (!node.isSkipped()) {
					if (node.isDirty()) {
						hasDirty |= storeDirtyNode(node);
					} else {
						hasClean |= storeCleanNode(node);
					}
				}
			}

			nodePool.addAll(pendingNodes);
			pendingNodes.clear();
			// Clears only the slots this method used, so the next method starts with empty chains.
			Arrays.fill(lastNodes, 0, nodeCount, null);
		}

		writeStackMap(currentCode.stackSize() + extraStack, 0);

		if (hasClean) {
			emitLoadCheck(OBJECTDB_JDO_MAKE_READY_NAME, MAKE_READY_NAME);
		}
		if (hasDirty) {
			emitLoadCheck(OBJECTDB_JDO_MAKE_DIRTY_NAME, MAKE_DIRTY_NAME);
		}
	}

	/**
	 * Reads the big-endian two-byte pool index after the opcode; for example, bytes 0x01 0x2C give
	 * 300.
	 */
	private void rewriteConstantRef(int opIndex, int opSeq) {
		int cRef = ((bytecode[opIndex + 1] & 0xFF) << 8) + (bytecode[opIndex + 2] & 0xFF);
		Object ref = constantPool.getValue(cRef);

		if (ref instanceof Integer) {
			int methodIndex = getModeIndex((Integer)ref);
			// INVOKEINTERFACE is 5 bytes long; zeroing its count and trailing byte leaves two NOPs
			// after the 3-byte INVOKESTATIC.
			if (bytecode[opIndex] == -71) { // INVOKEINTERFACE
				bytecode[opIndex + 4] = bytecode[opIndex + 3] = 0;
			}
			bytecode[opIndex] = -72; // INVOKESTATIC
			bytecode[opIndex+1] = (byte)(methodIndex >> 8);
			bytecode[opIndex+2] = (byte)(methodIndex & 0xFF);
			currentCode.markModified();

		} else if (ref instanceof String && ref.equals("clone")) {
			if (bytecode[opIndex] == -73 && cloning) { // INVOKESPECIAL
				if (cloneSites == null) {
					cloneSites = new IntList(4);
				}
				cloneSites.add(opIndex);
			}

		} else {
			// Any other value is a resolver chain, and one node is added per level; instance-level
			// resolvers are skipped when the instruction is INVOKESTATIC.
			StackFrameType resolver = (StackFrameType)ref;
			while (resolver != null) {
				if (!resolver.isInstance() || (bytecode[opIndex] != -72)) {
					addNode(opIndex, opSeq, resolver);
				}
				resolver = resolver.getParent();
			}
		}
	}

	/**
	 * Reuses the most recently pooled node when one exists and pushes it onto the chain for opSeq.
	 */
	private void addNode(int opIndex, int opSeq, StackFrameType resolver) {
		Node node;
		int poolSize = nodePool.size();
		
		if (poolSize > 0) {
			node = (Node)nodePool.remove(poolSize - 1);
		} else {
			node = new Node();
		}

		node.set(resolver, opIndex, opSeq, lastNodes[opSeq]);
		pendingNodes.add(node);
		lastNodes[opSeq] = node;
	}
	
	/**
	 * Kind 1 swaps in the getter and kind 2 the setter, but only for a non-null managed field; a
	 * false result leaves the instruction untouched.
	 */
	private boolean tryResolveConstant(int type, int opIndex) {
		int cRef = ((bytecode[opIndex + 1] & 0xFF) << 8) +
			(bytecode[opIndex + 2] & 0xFF);
		FieldMetadata2 c = (FieldMetadata2)constantPool.getValue(cRef);
		
		if (type == 1) {
			if (c != null && c.isManaged()) {
				emitInvokeStatic(opIndex, c.getterIndexFor(constantPool));
				return true;
			}
		} else {
			if (c != null && c.isManaged()) {
				emitInvokeStatic(opIndex, c.setterIndexFor(constantPool));
				return true;
			}
		}

		return false;
	}

	/**
	 * Overwrites the opcode and its two-byte operand, so the instruction length stays at 3 bytes;
	 * for example, index 300 is written as 0x01 0x2C.
	 */
	private void emitInvokeStatic(int opIndex, int methodIndex)	{
		bytecode[opIndex] = -72; // INVOKESTATIC
		bytecode[opIndex+1] = (byte)(methodIndex >> 8);
		bytecode[opIndex+2] = (byte)(methodIndex & 0xFF);
		currentCode.markModified();
	}

	/**
	 * Returns true only on the call that first fills cleanTempIndex in this run.
	 */
	private boolean storeCleanNode(Node node) {
		boolean methodGenerated = (cleanTempIndex != 0);
		if (!methodGenerated) {
			cleanTempIndex = getMethodRefIndex(className, OBJECTDB_JDO_MAKE_READY_NAME, DESC_VOID_OBJECT);
		}

		emitStoreStack(node, cleanTempIndex);
		return !methodGenerated;
	}

	private boolean storeDirtyNode(Node node) {
		boolean methodGenerated = (dirtyTempIndex != 0);
		if (!methodGenerated) {
			dirtyTempIndex = getMethodRefIndex(className, OBJECTDB_JDO_MAKE_DIRTY_NAME, DESC_VOID_OBJECT);
		}

		emitStoreStack(node, dirtyTempIndex);
		return !methodGenerated;
	}

	/**
	 * Three cases: with no loads it DUPs the reference on top; with loads and a stack index it
	 * loads that local; with neither, it spills the loads above the reference, DUPs, calls, and
	 * restores the loads afterwards.
	 */
	private void emitStoreStack(Node node, int nameIndex) {
		markBlockStart();

		boolean loaded = (node.loadCount() == 0);
		boolean clean = (node.stackIndex() >= 0);
		boolean doubleExt = (!loaded && !clean);

		if (doubleExt) {
			emitLoadStack(node);
		}

		if (loaded || !clean) {
			writeByte((byte)89); // DUP
		} else {
			loadReference(node.stackIndex());
		}

		writeByteAndShort((byte)-72, nameIndex); // INVOKESTATIC
		
		if (doubleExt) {
			emitStoreStackLoad(node);
		}

		// Ends the block with a frame that branches to the node's target.
		addBranchFrame(node.target(), 0);
	}

	/**
	 * Each load kind takes 1 slot, or 2 slots when its low bit is set (kinds 3 and 5). A
	 * single-slot value directly above the reference is swapped under it instead of being stored.
	 * For example, loadCount 1, depth 1 and kind 2 give one SWAP and stackOffset -1, which passes
	 * the check.
	 */
	private void emitLoadStack(Node node) {
		int loadsCount = node.loadCount();
		int stackOffset = node.depth() - 1;

		for (int offset = 0; loadsCount > 0; ++offset) {
			int loadType = node.loadKind(offset);
			// Slot width of this value: 1 for even kinds, 2 for odd kinds.
			int index = 1 + (loadType & 0x01);
			loadsCount -= index;

			if (stackOffset == 0 && index == 1) {
				writeByte((byte)95); // SWAP
				
			} else {
				// A fresh local of the value's width receives the spilled value.
				int lastIndex = currentCode.allocLocal(index);
	
				switch (loadType) {
					case 2:
						storeInt(lastIndex);
						break;
	
					case 3:
						storeLong(lastIndex);
						break;
	
					case 4:
						storeFloat(lastIndex);
						break;
	
					case 5:
						storeDouble(lastIndex);
						break;
	
					case 6:
					case 8:
						storeReference(lastIndex);
						break;
						
					default:
						throw Logger.newInternalException();
				}
			}
			
			--stackOffset;
		}
		if (stackOffset >= 0) {
			throw Logger.newInternalException();
		}
	}

	/**
	 * Mirrors emitLoadStack in reverse order, reading kinds from the deepest offset down and
	 * reloading from locals counted down from currentCode.stackDepth(). The first single-slot
	 * value is swapped back instead of being loaded.
	 */
	private void emitStoreStackLoad(Node node) {
		int loadsCount = node.loadCount();
		int loadsUsed = 0;
		int stackOffset = node.depth() - 1;
		int lastIndex = currentCode.stackDepth();

		while (loadsCount > 0) {
			int loadType = node.loadKind(stackOffset);
			int index = 1 + (loadType & 0x01);
			loadsCount -= index;

			if (loadsUsed == 0 && index == 1) {
				writeByte((byte)95); // SWAP
				
			} else {
				lastIndex -= index;
	
				switch (loadType) {
					case 2:
						loadInt(lastIndex);
						break;
	
					case 3:
	                    loadLong(lastIndex);
						break;
	
					case 4:
						loadFloat(lastIndex);
						break;
	
					case 5:
						loadDouble(lastIndex);
						break;
	
					case 6:
					case 8:
						loadReference(lastIndex);
						break;
						
					default:
						throw Logger.newInternalException();
				}
			}
			
			++loadsUsed;
			--stackOffset;
		}
		// Throws if fewer entries were restored than the node's depth.
		if (loadsUsed < node.depth()) {
			throw Logger.newInternalException();
		}
	}

	/**
	 * Emits the static-init call block and branches back to the instruction after the 3-byte
	 * INVOKESPECIAL.
	 */
	private void emitCloneCall(int opIndex) {
		markBlockStart();

		writeStaticInit();

		addBranchFrame(opIndex + 3, 0);
	}
	
	/**
	 * Generates a static method that calls the PMImpl helper unless the skip flag is set. A
	 * NoClassDefFoundError (no store on the class path) goes to the handler at POP, which sets the
	 * flag. The branch offset 7 jumps over the 3-byte IFNE itself, ALOAD_0 (1 byte) and
	 * INVOKESTATIC (3) to the RETURN.
	 */
	private void emitLoadCheck(Descriptor methodName, Descriptor bootstrapDesc) {
		// The same value is passed to fieldRef and to addMethod.
		int lastIndex = 10;
		int field = fieldRef(OBJECTDB_JDO_SKIP_SAFE_CALL_NAME, DESC_BOOLEAN, lastIndex);

		// A false result means the helper already exists, so nothing is emitted.
		if (!beginMethod(methodName, DESC_VOID_OBJECT)) {
			return;
		}

		writeByteAndShort((byte)-78, field); // GETSTATIC
		writeByteAndShort((byte)-102, 7); // IFNE
		writeByte((byte)42); // ALOAD_0
		writeByteAndShort((byte)-72, getMethodRefIndex(PM_IMPL_CLASS, bootstrapDesc, DESC_VOID_OBJECT)); // INVOKESTATIC
		writeByte((byte)-79); // RETURN
		// Offset of the handler; the exception entry below covers code from 0 up to this point.
		int position = getCodeLength();
		writeByte((byte)87); // POP
		writeByte((byte)4); // ICONST_1
		writeByteAndShort((byte)-77, field); // PUTSTATIC
		writeByte((byte)-79); // RETURN

		addMethod(lastIndex, 2, 2);
		// Registers the handler at position for NoClassDefFoundError thrown from offset 0 up to
		// position.
		méthodeCurrente.getHeader().addExceptionEntry(0, position, position, getClassIndex(NO_CLASS_DEF_FOUND_ERROR));
	}
	
	/**
	 * Modes are compared by identity. The generated helper calls the PMImpl bootstrap unless the
	 * skip flag is set; otherwise, or after the handler sets the flag, it calls the interface
	 * method directly. The IFNE offset 13 is 3 (IFNE) + 1 (ALOAD_0) + 3 (INVOKESTATIC) + 1
	 * (ARETURN) + 1 (POP) + 1 (ICONST_1) + 3 (PUTSTATIC), which lands on the fallback ALOAD_0;
	 * adding ILOAD_1 makes it 14.
	 */
	private int getModeIndex(Integer mode) {
		int mIndex;
		Descriptor bootstrapName;
		Descriptor bootstrapDesc;
		Descriptor cacheName;
		boolean checkMode;
		
		if (mode == MODE_ONE) {
			if (cachedModeOneIndex != 0) {
				return cachedModeOneIndex;
			}
			cacheName = OBJECTDB_JDO_ITERATOR_NAME;
			bootstrapName = ITERATOR_NAME;
			bootstrapDesc = DESC_ITERATOR_COLLECTION;
			
			checkMode = false;
			mIndex = getFieldRefIndex(JAVA_UTIL_COLLECTION, ITERATOR_NAME, DESC_ITERATOR_NO_ARGS);
			
		} else if (mode == MODE_TWO) {
			if (cachedModeTwoIndex != 0) {
				return cachedModeTwoIndex;
			}
			cacheName = OBJECTDB_JDO_LIST_ITERATOR_NAME;
			bootstrapName = LIST_ITERATOR_NAME;
			bootstrapDesc = DESC_LIST_ITERATOR_LIST;
			
			checkMode = false;
			mIndex = getFieldRefIndex(JAVA_UTIL_LIST, LIST_ITERATOR_NAME, DESC_LIST_ITERATOR_NO_ARGS);
			
		} else if (mode == MODE_THREE) {
			if (cachedModeThreeIndex != 0) {
				return cachedModeThreeIndex;
			}
			cacheName = OBJECTDB_JDO_LIST_ITERATOR_NAME;
			bootstrapName = LIST_ITERATOR_NAME;
			bootstrapDesc = DESC_LIST_ITERATOR_LIST_INT;
			
			checkMode = true;
			mIndex = getFieldRefIndex(JAVA_UTIL_LIST, LIST_ITERATOR_NAME, DESC_LIST_ITERATOR_INT);
			
		} else {
			throw Logger.newInternalException();
		}

		int lastIndex = 10;
		int field = fieldRef(OBJECTDB_JDO_SKIP_SAFE_CALL_NAME, DESC_BOOLEAN, lastIndex);

		if (beginMethod(cacheName, bootstrapDesc)) {
			writeByteAndShort((byte)-78, field); // GETSTATIC

			if (checkMode) {
				writeByteAndShort((byte)-102, 14); // IFNE
				writeByte((byte)42); // ALOAD_0
				writeByte((byte)27); // ILOAD_1
			} else {
				writeByteAndShort((byte)-102, 13); // IFNE
				writeByte((byte)42); // ALOAD_0
			}

			writeByteAndShort((byte)-72, getMethodRefIndex(PM_IMPL_CLASS, bootstrapName, bootstrapDesc)); // INVOKESTATIC
			writeByte((byte)-80); // ARETURN
			int position = getCodeLength();
			writeByte((byte)87); // POP
			writeByte((byte)4); // ICONST_1
			writeByteAndShort((byte)-77, field); // PUTSTATIC
			
			writeByte((byte)42); // ALOAD_0

			if (checkMode) {
				writeByte((byte)27); // ILOAD_1
			}

			writeInvokeInterface(mIndex, checkMode ? 2 : 1);
			writeByte((byte)-80); // ARETURN

			addMethod(lastIndex, 2, 2);
			méthodeCurrente.getHeader().addExceptionEntry(0, position, position, getClassIndex(NO_CLASS_DEF_FOUND_ERROR));
		}
		
		// The index is looked up and cached even when beginMethod found the helper already
		// present.
		int index = getMethodRefIndex(className, cacheName, bootstrapDesc);
		if (mode == MODE_ONE) {
			cachedModeOneIndex = index;
		} else if (mode == MODE_TWO) {
			cachedModeTwoIndex = index;
		} else if (mode == MODE_THREE) {
			cachedModeThreeIndex = index;
		}
		return index;
	}

	/**
	 * Walks every backward path from the node's start, tracking net pushes, to find what produced
	 * the reference lying loadCount slots deep. A DUP at that point means one slot deeper; a new
	 * array skips the node; a reference-local load records the local, and all paths must agree on
	 * it. Any other producer, or an overshoot, returns without setting a target.
	 */
	private void extendNodeBackward(Node node) {
		ByteCodeEditor analyzer = this.output;
		int[] opIndexes = analyzer.getIndexToOffset();
		OpcodeInfo[] ops = analyzer.getInstructions();
		byte[] bytes = bytecode;
		ConstantPool cPool = constantPool;
		int index = -1;
		int startSeq = node.start();
		int neededStack = node.loadCount() + 1;

		analyzer.traverseFrom(startSeq);

		while (analyzer.getStackDepth() > 0) {
			int curStack = 0;
			int nextSeq;

			while (true) {
				nextSeq = analyzer.visitNext();
				// A result of -1 abandons the search; other negative results continue with the
				// next path while the analyzer's stack is not empty.
				if (nextSeq < 0) {
					break;
				}

				int opIndex = opIndexes[nextSeq];
				OpcodeInfo op = ops[nextSeq];
				curStack += op.getPushes(bytes, opIndex, cPool);

				if (curStack > neededStack) {
					return;
				}
				boolean enough = (curStack == neededStack);
				curStack -= op.getPops(bytes, opIndex, cPool);

				if (enough) {
					int opcode = op.opcode;
					if (opcode == 89) { // DUP
						++neededStack;
						
					} else if (opcode == -68 || opcode == -67) { // NEWARRAY, ANEWARRAY
						node.setSkipped(true);
						return;

					} else {
						if (op.isLocalLoad) {
							int vIndex = getLocalIndex(bytes, opIndexes[nextSeq]);
							if (vIndex < 0 || (index >= 0 && (index != vIndex))) {
								return;
							}
							analyzer.popStack();
							index = vIndex;
							break;

						} else {
							return;
						}
					}
				}
			}

			if (nextSeq == -1) {
				return;
			}
		}

		node.setTarget(index);
	}

	/**
	 * Maps aload_0 through aload_3 (42 to 45) to 0 through 3, reads the one-byte operand of aload,
	 * and reads the two-byte operand of WIDE aload. For example, WIDE aload 0x01 0x00 gives 256;
	 * any other opcode gives -1.
	 */
	private int getLocalIndex(byte[] bytes, int bIndex) {
		int opcode = bytes[bIndex];

		if (opcode >= 42 && opcode <= 45) { // aload_[0123]
			return opcode - 42;

		} else if (opcode == 25) { // aload
			return bytes[bIndex+1] & 0xFF;

		} else if (opcode == -60 && (bytes[bIndex+1] & 0xFF) == 25) { // WIDE aload
			return ((bytes[bIndex+2] & 0xFF) << 8) + (bytes[bIndex+3] & 0xFF);

		} else {
			return -1;
		}
	}

	/**
	 * Walks forward paths from the node's start. A path is covered when it reaches a node on the
	 * same local that is dirty, or any such node if this node is clean. A path ends the search
	 * when it stores to that local, calls a non-prefixed name, or reaches instruction 0. If every
	 * path is covered, the node is redundant and is skipped.
	 */
	private void extendNodeForward(Node node) {
		ByteCodeEditor analyzer = this.output;
		int[] opIndexes = analyzer.getIndexToOffset();
		OpcodeInfo[] ops = analyzer.getInstructions();
		Node[] lastNodes = this.lastNodes;
		byte[] bytes = bytecode;
		int index = node.stackIndex();

		analyzer.traverseFrom(node.start());
		
		nextBlock:
		while (analyzer.getStackDepth() > 0)	{
			int nextSeq;

			while (true) {
				nextSeq = analyzer.visitNext();
				if (nextSeq < 0) {
					break;
				}

				// End analysis at store operation.
				if (ops[nextSeq].isStore && (getLoadLocalIndex(bytes, opIndexes[nextSeq]) == index)) {
						return;
				}
				
				// End analysis at a field whose name lacks the prefix.
				if (ops[nextSeq].isInvoke() && hasPrefixedName(bytes, opIndexes[nextSeq])) {
					return;
				}

				Node foundNode = lastNodes[nextSeq];
				while (foundNode != null) {
					if ((foundNode.stackIndex() == index) &&
						(foundNode.isDirty() || (!node.isDirty()))) {
						break;
					}
					foundNode = foundNode.next();
				}

				if (foundNode != null) {
					analyzer.popStack();
					continue nextBlock;

				} else if (nextSeq == 0) {
					return;
				}
			}

			// Only -2 lets the walk continue with the remaining paths.
			if (nextSeq != -2) {
				return;
			}
		}

		node.setSkipped(true);
	}

	/**
	 * The store counterpart of getLocalIndex: astore_0 through astore_3 (75 to 78), astore, and
	 * WIDE astore, with -1 for any other opcode.
	 */
	private static int getLoadLocalIndex(byte[] bytes, int bIndex) {
		int opcode = bytes[bIndex];
		
		if (opcode >= 75 && opcode <= 78) {	// astore_[0123]
			return opcode - 75;
			
		} else if (opcode == 58) { // astore
			return bytes[bIndex+1] & 0xFF;
			
		} else if (opcode == -60 && (bytes[bIndex+1] & 0xFF) == 58) { // WIDE astore
			return ((bytes[bIndex+2] & 0xFF) << 8) + (bytes[bIndex+3] & 0xFF);
			
		} else {
			return -1;
		}
	}

	/**
	 * Returns true when the referenced name does not start with "jdo".
	 */
	private boolean hasPrefixedName(byte[] bytes, int bIndex) {
		int fIndex = ((bytes[bIndex + 1] & 0xFF) << 8) + (bytes[bIndex + 2] & 0xFF);
		String fName = constantPool.getRefName(fIndex).toString();
		return !fName.startsWith("jdo");
	}

	/**
	 * Tries link counts from loadCount down to 1 and assigns the first one for which findNodeIndex
	 * finds a unique instruction.
	 */
	private void assignNode(Node node) {
		int[] opIndexes = output.getIndexToOffset();

		for (int link = node.loadCount(); link > 0; --link) {
			int seq = findNodeIndex(node.start(), link);
			if (seq >= 0) {
				node.assign(opIndexes[seq], seq, link);
				break;
			}
		}
	}

	/**
	 * Returns the single instruction at which the net stack effect reaches totalUsed on every
	 * backward path, or -1 on overshoot, disagreement, or an abandoned path. backDepth adds
	 * targets minus one for each visited instruction and subtracts one per path, and the result is
	 * accepted only when it balances to zero.
	 */
	private int findNodeIndex(int startSeq, int totalUsed) {
		ByteCodeEditor analyzer = this.output;
		int[] opIndexes = analyzer.getIndexToOffset();
		OpcodeInfo[] ops = analyzer.getInstructions();
		byte[] bytes = currentCode.getBytes();
		ConstantPool cPool = constantPool;

		int index = -1;
		int backDepth = 1;

		analyzer.traverseFrom(startSeq);
		
		while (analyzer.getStackDepth() > 0) {
			backDepth--;
			int nextSeq;
			int curUsed = 0;

			while (true) {
				nextSeq = analyzer.visitNext();
				if (nextSeq < 0) {
					break;
				}

				OpcodeInfo op = ops[nextSeq];
				int opIndex = opIndexes[nextSeq];

				backDepth += op.getTargetCount(bytes, opIndex) - 1;
				int curIn = op.getPushes(bytes, opIndex, cPool);
				curUsed += curIn;

				if (curUsed > totalUsed) {
					return -1;
				}
				curUsed -= op.getPops(bytes, opIndex, cPool);

				if (curUsed == totalUsed) {
					if (index >= 0 && (index != nextSeq)) {
						return -1;
					}
					analyzer.popStack();
					index = nextSeq;
					break;
				}
			}

			if (nextSeq == -1) {
				return -1;
			}
		}

		return (backDepth == 0) ? index : -1;
	}
}
