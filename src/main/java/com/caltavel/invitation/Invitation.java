/*
 * Holds one buddy invitation: an id, the inviter and invitee, a time, and the answer, which starts
 * UNANSWERED and is the only field with a setter. Each getter and the setter go through a static
 * jdo accessor that uses the plain field when the object has no JDO state manager, and otherwise
 * lets the state manager load or track the field. The state manager drives the rest by field
 * number, the position in jdoFieldNames, asking the object to provide, replace or copy fields.
 */
package com.caltavel.invitation;

import com.caltavel.user.User;

import java.io.Serializable;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * An invitation from one Caltavel user (the inviter) to another (the invitee) to become buddies.
 * It travels between the two peers and carries the invitee's answer back, and the profile keeps
 * it in the store (persistent, with its JDO enhancement written out).
 */
public class Invitation implements Serializable, PersistenceCapable
{
    public static final long serialVersionUID = 1L;

    /** No answer yet. */
    public static final int UNANSWERED = 0;
    /**
     * The two answers an invitee can give; InvitationController.answer and answered make a buddy
     * only on ACCEPTED.
     */
    public static final int ACCEPTED = 10001;
    public static final int DECLINED = 10002;

    private String id;
    private User inviter;
    private User invitee;
    private long time;
    private int answer = UNANSWERED;

    public Invitation(String id, User inviter, User invitee, long time)
    {
        this.id = id;
        this.inviter = inviter;
        this.invitee = invitee;
        this.time = time;
    }

    public String getID()
    {
        return jdoGetid(this);
    }

    public User getInviter()
    {
        return jdoGetinviter(this);
    }

    public User getInvitee()
    {
        return jdoGetinvitee(this);
    }

    public long getTime()
    {
        return jdoGettime(this);
    }

    public int getAnswer()
    {
        return jdoGetanswer(this);
    }

    public void setAnswer(int answer)
    {
        jdoSetanswer(this, answer);
    }

    public boolean equals(Object o)
    {
        // Equality and hash use the id alone, so the copy sent to the peer and the one that comes
        // back with answer ACCEPTED are equal although their answers differ.
        return o instanceof Invitation && jdoGetid((Invitation) o).equals(jdoGetid(this));
    }

    public int hashCode()
    {
        return jdoGetid(this).hashCode();
    }

    public String toString()
    {
        return "Invitation[" + getID() + ": " + getInviter().getPublicID() + " -> " + getInvitee().getPublicID() + ", answer=" + getAnswer() + "]";
    }

    // ---- JDO enhancement ----

    protected Invitation()
    {
    }

    /**
     * Transient, so an invitation received from the other peer arrives with no state manager and
     * zero flags; its accessors then use the plain fields, and JDOHelper.isPersistent reports it
     * as not stored.
     */
    protected transient StateManager jdoStateManager;
    protected transient byte jdoFlags;

    /**
     * Field numbers are indexes into these arrays, in alphabetical order: answer 0, id 1, invitee
     * 2, inviter 3, time 4; every switch and each isLoaded or get call below uses that numbering,
     * so a new field must keep all of them aligned.
     */
    private static final String[] jdoFieldNames = {"answer", "id", "invitee", "inviter", "time"};
    private static final Class[] jdoFieldTypes = {int.class, String.class, User.class, User.class, long.class};
    /**
     * The two User fields take a flag value of their own, and their getters match by skipping the
     * jdoFlags test.
     */
    private static final byte[] jdoFieldFlags = {5, 5, 10, 10, 5};

    static
    {
        // Registers the field tables with a prototype built by the protected constructor, from
        // which the JDO implementation makes new instances; the null stands for no persistent
        // superclass.
        JDOImplHelper.registerClass(Invitation.class, jdoFieldNames, jdoFieldTypes, jdoFieldFlags, null, new Invitation());
    }

    protected static int jdoGetManagedFieldCount()
    {
        return 5;
    }

    private static int jdoGetanswer(Invitation o)
    {
        // Reads the field directly when the flags are at or below zero, when there is no state
        // manager, or when the field is already loaded; otherwise the state manager supplies it,
        // given the held value.
        if (o.jdoFlags <= 0 || o.jdoStateManager == null || o.jdoStateManager.isLoaded(o, 0)) return o.answer;
        return o.jdoStateManager.getIntField(o, 0, o.answer);
    }

    private static void jdoSetanswer(Invitation o, int v)
    {
        // With a state manager and nonzero flags the change goes through setIntField with the old
        // value read by the getter, so the manager can record it; an invitation outside the store
        // gets the value set directly, as InvitationController.setAnswer does without a
        // transaction.
        if (o.jdoFlags != 0 && o.jdoStateManager != null) { o.jdoStateManager.setIntField(o, 0, jdoGetanswer(o), v); return; }
        o.answer = v;
    }

    private static String jdoGetid(Invitation o)
    {
        if (o.jdoFlags <= 0 || o.jdoStateManager == null || o.jdoStateManager.isLoaded(o, 1)) return o.id;
        return o.jdoStateManager.getStringField(o, 1, o.id);
    }

    private static User jdoGetinvitee(Invitation o)
    {
        // Unlike the other getters, ignores jdoFlags and asks the state manager whenever the field
        // is not loaded.
        if (o.jdoStateManager == null || o.jdoStateManager.isLoaded(o, 2)) return o.invitee;
        return (User) o.jdoStateManager.getObjectField(o, 2, o.invitee);
    }

    private static User jdoGetinviter(Invitation o)
    {
        if (o.jdoStateManager == null || o.jdoStateManager.isLoaded(o, 3)) return o.inviter;
        return (User) o.jdoStateManager.getObjectField(o, 3, o.inviter);
    }

    private static long jdoGettime(Invitation o)
    {
        if (o.jdoFlags <= 0 || o.jdoStateManager == null || o.jdoStateManager.isLoaded(o, 4)) return o.time;
        return o.jdoStateManager.getLongField(o, 4, o.time);
    }

    public void jdoReplaceField(int no)
    {
        switch (no) {
        case 0: answer = jdoStateManager.replacingIntField(this, no); return;
        case 1: id = jdoStateManager.replacingStringField(this, no); return;
        case 2: invitee = (User) jdoStateManager.replacingObjectField(this, no); return;
        case 3: inviter = (User) jdoStateManager.replacingObjectField(this, no); return;
        case 4: time = jdoStateManager.replacingLongField(this, no); return;
        }
        throw new IllegalArgumentException();
    }

    public void jdoProvideField(int no)
    {
        switch (no) {
        case 0: jdoStateManager.providedIntField(this, no, answer); return;
        case 1: jdoStateManager.providedStringField(this, no, id); return;
        case 2: jdoStateManager.providedObjectField(this, no, invitee); return;
        case 3: jdoStateManager.providedObjectField(this, no, inviter); return;
        case 4: jdoStateManager.providedLongField(this, no, time); return;
        }
        throw new IllegalArgumentException();
    }

    public void jdoReplaceFields(int[] fields) { for (int i = 0; i < fields.length; i++) jdoReplaceField(fields[i]); }
    public void jdoProvideFields(int[] fields) { for (int i = 0; i < fields.length; i++) jdoProvideField(fields[i]); }

    public void jdoCopyFields(Object obj, int[] fields)
    {
        Invitation from = (Invitation) obj;
        // Copies by field number from another Invitation, for example {0, 4} takes its answer and
        // time; numbers outside 0 to 4 are passed over without error.
        for (int i = 0; i < fields.length; i++) {
            switch (fields[i]) {
            case 0: answer = from.answer; break;
            case 1: id = from.id; break;
            case 2: invitee = from.invitee; break;
            case 3: inviter = from.inviter; break;
            case 4: time = from.time; break;
            }
        }
    }

    public PersistenceCapable jdoNewInstance(StateManager sm)
    {
        Invitation result = new Invitation();
        result.jdoStateManager = sm;
        // LOAD_REQUIRED is above zero, so until the manager replaces the flags each flag-checking
        // getter asks the state manager.
        result.jdoFlags = LOAD_REQUIRED;
        return result;
    }

    public PersistenceCapable jdoNewInstance(StateManager sm, Object oid) { return jdoNewInstance(sm); }

    public final synchronized void jdoReplaceStateManager(StateManager sm)
    {
        // An existing manager decides through replacingStateManager whether the new one takes
        // over.
        if (jdoStateManager != null) jdoStateManager = jdoStateManager.replacingStateManager(this, sm);
        else jdoStateManager = sm;
    }

    public final void jdoReplaceFlags() { if (jdoStateManager != null) jdoFlags = jdoStateManager.replacingFlags(this); }
    public final void jdoMakeDirty(String f) { if (jdoStateManager != null) jdoStateManager.makeDirty(this, f); }
    /**
     * Without a state manager every one of these state queries answers false or null.
     */
    public final boolean jdoIsPersistent() { return jdoStateManager != null && jdoStateManager.isPersistent(this); }
    public final boolean jdoIsTransactional() { return jdoStateManager != null && jdoStateManager.isTransactional(this); }
    public final boolean jdoIsNew() { return jdoStateManager != null && jdoStateManager.isNew(this); }
    public final boolean jdoIsDirty() { return jdoStateManager != null && jdoStateManager.isDirty(this); }
    public final boolean jdoIsDeleted() { return jdoStateManager != null && jdoStateManager.isDeleted(this); }
    public boolean jdoIsDetached() { return false; }
    public final Object jdoGetObjectId() { return jdoStateManager == null ? null : jdoStateManager.getObjectId(this); }
    public final Object jdoGetTransactionalObjectId() { return jdoStateManager == null ? null : jdoStateManager.getTransactionalObjectId(this); }
    public Object jdoGetVersion() { return jdoStateManager == null ? null : jdoStateManager.getVersion(this); }
    public final PersistenceManager jdoGetPersistenceManager() { return jdoStateManager == null ? null : jdoStateManager.getPersistenceManager(this); }
    public Object jdoNewObjectIdInstance() { return null; }
    public Object jdoNewObjectIdInstance(Object o) { return null; }
    public void jdoCopyKeyFieldsToObjectId(Object oid) {}
    public void jdoCopyKeyFieldsToObjectId(PersistenceCapable.ObjectIdFieldSupplier fs, Object oid) {}
    public void jdoCopyKeyFieldsFromObjectId(PersistenceCapable.ObjectIdFieldConsumer fc, Object oid) {}
}
