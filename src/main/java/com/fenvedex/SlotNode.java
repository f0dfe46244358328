package com.fenvedex;

/**
 * A slot node: a frame that holds a start index, an end index, a tag and a flag.
 * 
 */
final class SlotNode extends StackFrameType {

	private int startIndex, endIndex;
	/**
	 * -1 means no tag. set() clears the tag and the flag; reset() keeps both.
	 */
	private int tag = -1;

	private boolean flagged;

	SlotNode() {
	}

	/**
	 * Reinitialises a reused frame, dropping any tag or flag left from its previous use.
	 */
	void set(final StackFrameType base, final int startIndex, final int endIndex, final SlotNode previous) {
		super.init(base, previous);
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		tag = -1;
		flagged = false;
	}

	/**
	 * Changes only the index range and truncates the frame to slotTypeLength.
	 */
	void reset(final int startIndex, final int endIndex, final int slotTypeLength) {
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		super.truncate(slotTypeLength);
	}

	//
	//
	// Properties
	//
	//

	int getStartIndex() {
		return startIndex;
	}

	int getEndIndex() {
		return endIndex;
	}

	void setTag(int tag) {
		this.tag = tag;
	}

	int getTag() {
		return tag;
	}

	void setFlagged(boolean value) {
		flagged = value;
	}

	boolean isFlagged() {
		return flagged;
	}

}
