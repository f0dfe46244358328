/*
 * A Date that marks its owner's field dirty before any setter changes the time, the deprecated
 * calendar-field setters included. Without an owner it behaves as a plain Date.
 */
package com.fenvedex;

import java.util.Date;

/**
 * A Date held by a persistent object: each change marks the owner's field dirty.
 */
public final class _Date extends Date implements IManaged {

	private transient ObjectState owner;
	/**
	 * Stays -1 until setFieldIx is called; it is the value given to makeDirty.
	 */
	private transient int fieldIx = -1;

	public _Date(long time) {
		super(time);
	}

	/**
	 * Hides the owner from java.beans encoders, so it is not written with the date.
	 */
	@java.beans.Transient
	public ObjectState getOwner() {
		return owner;
	}

	public void setOwner(ObjectState owner) {
		this.owner = owner;
	}

	public void setFieldIx(int fieldIx) {
		this.fieldIx = fieldIx;
	}

	private void changed() {
		if (owner != null)
			owner.makeDirty(fieldIx);
	}

	public void setTime(long time) {
		changed();
		super.setTime(time);
	}

	public void setYear(int year) {
		changed();
		super.setYear(year);
	}

	public void setMonth(int month) {
		changed();
		super.setMonth(month);
	}

	public void setDate(int date) {
		changed();
		super.setDate(date);
	}

	public void setHours(int hours) {
		changed();
		super.setHours(hours);
	}

	public void setMinutes(int minutes) {
		changed();
		super.setMinutes(minutes);
	}

	public void setSeconds(int seconds) {
		changed();
		super.setSeconds(seconds);
	}
}
