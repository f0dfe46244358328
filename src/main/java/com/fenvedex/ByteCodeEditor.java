package com.fenvedex;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A helper class for editing Java methods byte code.
 * The class allows instructions to be inserted into
 * or deleted from the code at arbitrary offsets and
 * relocates the code offsets to match the shifted addresses.
 *
 */

public class ByteCodeEditor implements TypeTags, ErrorMessages
{
	/**
	 * Starting size of the work arrays. Each array is replaced by a larger one when a method needs
	 * more room and is never shrunk.
	 */
	static int INITIAL_CAPACITY = 1024;

	/**
	 * Source method that is currently loaded into this editor.
	 *
	 */
	private CodeAttributeWriter source;

	/**
	 * Number of instructions in the loaded method.
	 *
	 */
	private int count;

	/**
	 * Array mapping byte offsets in the code into the corresponding
	 * instruction indexes.
	 *
	 */
	private int[] offsetToIndex = new int[INITIAL_CAPACITY];

	/**
	 * Array mapping instruction indexes into the corresponding
	 * byte offsets in the code.
	 *
	 */
	private int[] indexToOffset = new int[INITIAL_CAPACITY/2];
	// The array offsetToIndex is used for accessing the instruction info
	// in the instructions array:

	/**
	 * Array of intructions descriptors, one for each instruction that was
	 * read from the input code.
	 *
	 */
	private OpcodeInfo[] instructions = new OpcodeInfo[INITIAL_CAPACITY];

	/**
	 * Temporary stack of instruction indexes used for traversing the
	 * instruction graph.
	 *
	 */
	private int[] stack = new int[INITIAL_CAPACITY/2];
	private int stackTop;
	private boolean[] visited = new boolean[INITIAL_CAPACITY/2];

	/**
	 * Indication whether edges were already built for the current method.
	 *
	 */
	private boolean analyzed;

	/**
	 * Array of edges for each instruction, all instruction edges lists are
	 * concatenated as one long array.
	 *
	 */
	private int[] edges = new int[INITIAL_CAPACITY/2];

	/**
	 * Start position of each instruction's edge list in the
	 * concatenated edges array.
	 *
	 */
	private int[] edgeStart = new int[INITIAL_CAPACITY/2];

	/**
	 * Reused array for counting the incoming edges of each instruction,
	 * later holding the end position of each instruction's edge list.
	 *
	 */
	private int[] edgeCount = new int[INITIAL_CAPACITY/2];

	/**
	 * Output buffer for bytes of rewritten byte code.
	 *
	 */
	private byte[] output = new byte[INITIAL_CAPACITY];
	/**
	 * Maps old code offsets to new ones. Entries stay -1 where no mapping was written.
	 */
	private int[] outputOffsets = new int[INITIAL_CAPACITY];
	/**
	 * Maps new code offsets back to old ones, the reverse of outputOffsets.
	 */
	private int[] outputIndexes = new int[INITIAL_CAPACITY]; // Reversed

	/**
	 * Indexing happens at once, but edges are rebuilt lazily on the next traversal of the new
	 * source.
	 */
	void setSource(CodeAttributeWriter source)
	{
		this.source = source;
		indexInstructions();
		analyzed = false;
	}

	/**
	 * Scans the byte code and build the instructions array and the
	 * offsetToIndex array for the target method.
	 * Each instruction in the code gets serial index number and the
	 * instructions array maps index number into an OpcodInfo descriptor
	 * determined by the op code.
	 *
	 */
	private void indexInstructions()
	{
		byte[] code = source.getCode();
		int length = code.length;
		// Capacity is length + 1 because the end offset also gets an entry after the scan loop.
		if (indexToOffset.length <= length) {
			int capacity = length + 1;
			offsetToIndex = new int[capacity];
			indexToOffset = new int[capacity];
			instructions = new OpcodeInfo[capacity];
		}
		OpcodeInfo[] infos = descriptors;
		int[] offsets = offsetToIndex;
		int[] offsetsByIndex = indexToOffset;
		OpcodeInfo[] instructions = this.instructions;
		int offset = 0, index = 0;
		// Only offsets where an instruction starts get an offsetToIndex entry. Bytes inside an
		// instruction keep stale values.
		while (offset < length) {
			OpcodeInfo info = infos[code[offset] & 0xFF];
			offsets[offset] = index;
			instructions[index] = info;
			offsetsByIndex[index++] = offset;
			offset += info.getSize(code, offset);
		}
		// End sentinel: offset length maps to count, and indexToOffset[count] == length. This lets
		// the size of instruction i be indexToOffset[i+1] - indexToOffset[i], even for the last
		// one. Example: sizes 1, 3, 1 give indexToOffset [0, 1, 4, 5] and count 3.
		offsets[offset] = index;
		offsetsByIndex[index] = offset;
		count = index;
	}

	CodeAttributeWriter getSource()
	{
		return source;
	}

	int getCount()
	{
		return count;
	}

	int[] getOffsetToIndex()
	{
		return offsetToIndex;
	}

	int[] getIndexToOffset()
	{
		return indexToOffset;
	}

	OpcodeInfo[] getInstructions()
	{
		return instructions;
	}

	// Graph related methods: ****************************************/

	void traverseFrom(int index)
	{
		// Clears only the first count visited flags and seeds the stack with the start node.
		if (!analyzed) buildEdges();
		stack[0] = index;
		stackTop = 0;
		Arrays.fill(visited, 0, count, false);
		visited[index] = true;
	}

	/**
	 * stackTop indexes the top element, so an empty stack has depth 0.
	 */
	int getStackDepth()
	{
		return stackTop + 1;
	}

	void popStack()
	{
		--stackTop;
	}

	/**
	 * Pops one node and pushes its unvisited edge targets. Returns -1 when the node has no edge
	 * list, -2 when every target was already visited, or else the last node pushed. Throws when
	 * called on an empty stack.
	 */
	int visitNext()
	{
		if (stackTop < 0) throw Logger.newInternalException(BAD_FORMAT_MESSAGE);
		int node = stack[stackTop--];
		int start = edgeStart[node], end = edgeCount[node];
		if (start >= end) return -1;
		int oldTop = stackTop;
		for (int e = start; e < end; ++e) {
			int next = edges[e];
			if (!visited[next]) {
				visited[next] = true;
				stack[++stackTop] = next;
			}
		}
		return oldTop != stackTop ? stack[stackTop] : -2;
	}

	/**
	 * Builds edge lists for the current method.
	 *
	 */
	private void buildEdges()
	{
		// Each node's list holds its predecessors: the fall-through from i to i+1 and each jump to
		// a target are both stored in the list of the later node. Traversal therefore walks
		// backwards.
		if (analyzed) return;
		analyzed = true;
		final int n = count;
		// Capacity is n + 1 because the last instruction's fall-through is counted at index n.
		if (edgeCount.length <= n) {
			int capacity = n + 1;
			edgeStart = new int[capacity];
			edgeCount = new int[capacity];
			stack = new int[capacity];
			visited = new boolean[capacity];
		}
		int[] offsets = offsetToIndex;
		int[] offsetsByIndex = indexToOffset;
		OpcodeInfo[] instructions = this.instructions;
		int[] starts = edgeStart;
		int[] counts = edgeCount;
		byte[] code = source.getCode();
		int codeLength = code.length;
		Arrays.fill(edgeCount, 0, n + 1, 0);

		for (int i = n; i-- > 0; ) {
			OpcodeInfo info = instructions[i];
			if (!info.isJump) {
				// Implicit fall-through edge:
				final int next = i + 1; // Next instruction
				++counts[next]; // One fall through from "i" to "next"
			} else {
				int offset = offsetsByIndex[i];
				int[] targets = info.getTargets(code, offset);
				if (targets == null) continue;
				byte opcode = info.opcode;
				switch (opcode) {
					case -88: // jsr
					case -55: // jsr_w
						// Subroutine entries are roots of separate traversals,
						// so they get no edges:
						for (int t : targets) {
							if (t < codeLength) {
								// Setting -1 overrides any count already made. The backward scan
								// order therefore never lets a jsr target keep edges.
								counts[offsets[t]] = -1;
							}
						}
						break;

					default:
						// Mark each jump target:
						for (int j = targets.length; j-- > 0; ) {
							int t = targets[j];
							if (t < codeLength) {
								int target = offsets[t];
								if (counts[target] != -1)
									counts[target]++;
							}
						}
				}
			}
		}

		// Mark exception handlers start:
		for (int i = source.getHandlerCount(); i-- > 0; ) {
			int h = source.getHandlerOffset(i);
			// Handler starts are marked after the pass, so they lose any counted edges.
			counts[offsets[h]] = -1;
		}

		// Now run through the counts array and compute start edge for
		// each counted instruction. Instructions marked with -1
		// (subroutine and handler entries) get no edges:
		int total = 0;
		// Turns the counts into slice starts. The second pass then uses counts as write cursors,
		// leaving each at its slice end for visitNext. Example: counts 0, 2, 1 for indexes 0, 1, 2
		// give starts 3, 1, 0.
		for (int i = n; i-- > 0; ) {
			if (counts[i] != -1) {
				int start = total;
				total += counts[i];
				starts[i] = start;
				counts[i] = start; // Now starts used as offsets
			}
		}

		if (edges.length < total) edges = new int[total];
		int[] edgeArr = edges;

		// The edges array is prepared. Now run though the code again
		// and actually fill in the edges.
		for (int i = n; i-- > 0; ) { // Backward order
			OpcodeInfo info = instructions[i];
			if (!info.isJump) {
				// Implicit fall-through edge:
				final int next = i + 1; // Next instruction
				edgeArr[counts[next]++] = i;
			} else {
				int offset = offsetsByIndex[i];
				int[] targets = info.getTargets(code, offset);
				if (targets == null) continue;
				switch (info.opcode) {
					default:
						// Add an edge to each jump target:
						for (int j = targets.length; j-- > 0; ) {
							int t = targets[j];
							if (t < codeLength) {
								int target = offsets[t];
								if (counts[target] != -1)
									edgeArr[counts[target]++] = i;
							}
						}
				}
			}
		}
	}

	/**
	 * Produces rewritten byte code array based on the input instructions
	 * and the given edits list, and stores it in the source.
	 *
	 */
	public void rewrite(byte[] inserts, List entries)
	{
		// Total code size expected is the current size plus the sum
		// of insertions minus the sum of deletions:
		CodeAttributeWriter writer = source;
		// Each entry replaces entry.offset old bytes at old offset entry.sortKey with entry.flags
		// bytes taken from inserts at entry.length.
		byte[] oldCode = writer.getCode();
		final int oldLength = oldCode.length;
		Collections.sort(entries);
		int newLength = oldLength;
		for (int i = entries.size(); i-- > 0;) {
			SortEntry entry = (SortEntry)entries.get(i);
			newLength += entry.flags - entry.offset;
		}

		// Plus possible switch alignment bytes, as we don't know
		// yet how much alignment will be required, reserve worst case
		// assuming all original instructions are switches:
		int capacity = Math.max(newLength * 4 / 3 + 1, oldLength);
		// The +1 leaves room for the end entry written at outIdx[newPos].
		if (output.length < capacity+1) {
			output = new byte[capacity+1];
			outputOffsets = new int[capacity+1];
			outputIndexes = new int[capacity+1];
		}
		int[] outOffsets = outputOffsets;
		int[] outIdx = outputIndexes;

		Arrays.fill(outOffsets, 0, oldLength+1, -1);
		Arrays.fill(outIdx, 0, capacity+1, -1);
		outOffsets[0] = 0; // Code always starts from 0


		int oldPos = 0;
		int newPos = 0;
		byte[] out = output;

		for (int i = 0, len = entries.size(); i < len; ++i) {
			SortEntry entry = (SortEntry)entries.get(i);
			// When the gap is zero or negative, nothing is copied. Ranges go through copyRange so
			// that switch padding is realigned.
			int gap = entry.sortKey - oldPos;
			if (gap > 0) {
				int copied = copyRange(oldCode, oldPos, out, newPos, gap);
				oldPos += gap;
				newPos += copied;
			}

			// Insert entry data:
			int flen = entry.flags;
			System.arraycopy(inserts, entry.length, out, newPos, flen);
			newPos += flen;

			// Skips the replaced old bytes.
			oldPos += entry.offset;
		}

		// Copy leftovers:
		int tail = oldCode.length - oldPos;
		if (tail > 0) {
			int copied = copyRange(oldCode, oldPos, out, newPos, tail);
			oldPos += tail;
			newPos += copied;
		}
		// Maps the new code end to the old code end.
		outIdx[newPos] = oldPos;

		byte[] result = new byte[newPos];
		System.arraycopy(out, 0, result, 0, newPos);

		writer.setCode(result);
		// The new code must be set before relocation uses the offset maps.
		writer.relocate(outOffsets, outIdx, count, instructions, indexToOffset);

		// Relocate line numbers:
		writer.remapLineNumbers(outOffsets);

		// Relocate local variables:
		writer.remapLocalVariables(outOffsets);

		// Relocate StackMap entries:
		writer.remapStackMap(outOffsets);

	}

	/**
	 * Returns the number of bytes written. This can differ from len when switch padding changes.
	 */
	private int copyRange(byte[] oldCode, int oldPos, byte[] out, int outPos,
	                      int len)
	{
		OpcodeInfo[] instructions = this.instructions;
		int[] indexToOffset = this.indexToOffset;
		int[] offsetToIndex = this.offsetToIndex;
		int[] outputOffsets = this.outputOffsets;
		int[] outputIndexes = this.outputIndexes;
		int start = outPos;
		int indexStart = offsetToIndex[oldPos];
		int indexEnd = offsetToIndex[oldPos + len];
		int oldOffset = oldPos;
		int newOffset = outPos;
		// The first instruction's new offset comes from the previous range's end store, or from
		// outOffsets[0]. An old offset where bytes were inserted therefore maps to the start of
		// the inserted bytes.
		for (int i = indexStart; i < indexEnd;  ++i) {
			// Store the new instruction offset:
			if (i > indexStart) outputOffsets[oldOffset] = newOffset;

			// Also store reverse index mapping new offset to old offset:
			outputIndexes[newOffset]  = oldOffset;

			// Switch jump tables must be 4-byte aligned, so the padding
			// after the opcode is recomputed for the new offset:
			if (instructions[i].isSwitch()) {
				// Copies everything since oldPos up to and including the opcode. Bytes between
				// switches go out in one block at the end.
				int prefix = oldOffset - oldPos + 1; // Include opcode byte
				System.arraycopy(oldCode, oldPos, out, outPos, prefix);
				int oldOffs = oldPos + prefix;
				outPos += prefix;
				len -= prefix;

				// Skip original padding:
				int oldPad = 3 - (oldOffset % 4);
				// Example: a switch at old offset 5 has 2 pad bytes, so its operands start at 8.
				// At new offset 10 it needs 1.
				oldPos = oldOffs + oldPad;
				len -= oldPad;

				// Write fixed padding:
				int newPad = 3 - (newOffset % 4);
				for (int p = newPad; p-- > 0; ) out[outPos++] = 0;
				newOffset += newPad - oldPad;
			}

			// Advance by instruction size:
			int delta = indexToOffset[i + 1] - oldOffset;
			newOffset += delta;
			oldOffset += delta;
		}
		// End store; the next range or the code end picks up this mapping.
		outputOffsets[oldOffset] = newOffset;

		// Block copy from old code to new code:
		if (len > 0) System.arraycopy(oldCode, oldPos, out, outPos, len);
		return newOffset - start;
	}

}
