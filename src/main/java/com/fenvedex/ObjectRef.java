package com.fenvedex;

import java.util.Arrays;

/**
 * Buffer segment that reserves bytes 6 to 12 for a reference id. An id of
 * zero means that no object is referenced.
 */
public class ObjectRef extends BufferSegment {
	
	private static final int REF_FIELD_OFFSET = 6;

	private static final int REF_ID_OFFSET = REF_FIELD_OFFSET;
	
	protected static final int REF_SIZE = REF_FIELD_OFFSET + 6; // space for back-reference
	
	protected ObjectRef() {
	}

	protected void init() {
		super.init();
		// Zeroes the six reserved bytes, 6 to 11, so a fresh segment refers to no object.
		Arrays.fill(buffer, REF_ID_OFFSET, REF_ID_OFFSET + REF_SIZE - REF_FIELD_OFFSET, (byte)0);
	}

	public final int getRefId() {
		return getInt(REF_ID_OFFSET);
	}

	public final void setRefId(int refId) {
		setInt(REF_ID_OFFSET, refId);
	}

	/**
	 * Returns null for id zero; otherwise the strong flag chooses between the strong and weak
	 * cache lookup.
	 */
	public final ObjectRef deref(boolean strong) {
		int refId = getInt(REF_ID_OFFSET);
		if (refId == 0) {
			return null;
		} else if (strong) {
			return (ObjectRef) RefCache.getStrong(refId);
		} else {
			return (ObjectRef) RefCache.getWeak(refId);
		}
	}
	
}
