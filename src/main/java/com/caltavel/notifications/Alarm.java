/*
 * Holds a reminder notification whose firing time is either a stored timestamp or the result of
 * calling a named no-argument method on an attached Concept, along with recurrence and
 * advance-notice amounts and their period units. Public accessors go through static jdoGet/jdoSet
 * helpers. These read and write the fields directly when no StateManager is attached, and
 * otherwise route through the StateManager by absolute field number. That number is Notification's
 * managed field count plus the position in jdoFieldNames, so the array, the switches and the
 * helpers must keep the same order. writeExternal and readExternal stream the same values in the
 * same order after the superclass data.
 */
package com.caltavel.notifications;

import com.caltavel.concept.Concept;
import com.fenvedex.jdo.PMImpl;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * A kind of Notification that is a reminder for an event.
 */
public class Alarm extends Notification implements Externalizable, PersistenceCapable
{
  static final long	serialVersionUID   = 1;	// Serial version ID.
  /**
   * Written as the first long after the superclass data; readExternal reads it back at that
   * position and drops it.
   */
  static final long	localSerialVersionUID   = 1;	// Serial version ID written by writeExternal.

  /**
   * Period units meant for setRecurringPeriod and setNoticePeriod; nothing in this class converts
   * them to milliseconds.
   */
  public final static int INTERVAL_TYPE_SECOND = 1;
  public final static int INTERVAL_TYPE_MINUTE = 2;
  public final static int INTERVAL_TYPE_HOUR = 3;
  public final static int INTERVAL_TYPE_DAY = 4;
  public final static int INTERVAL_TYPE_WEEK = 5;
  public final static int INTERVAL_TYPE_MONTH = 6;
  public final static int INTERVAL_TYPE_YEAR = 7;

  protected Concept concept;		// Concept this is alarming for (if any).
  protected String methodName;	// Name of method that returns time to schedule alarm (if any).
  protected long time;			// Timestamp of alarm time.
  /**
   * Count of recurringPeriod units between recurrences.
   */
  protected int recurringInterval;
  protected int recurringPeriod;
  /**
   * Count of noticePeriod units by which the notice precedes the alarm.
   */
  protected int noticeInterval;
  protected int noticePeriod;

  /**
   * Sets only the delivery type and the notification type; time, intervals and method name stay at
   * zero or null.
   */
  public Alarm()
  {
    putDeliveryProperty("delivery-type", "message");
    setType(2);
  }

  /**
   * Arguments map as follows: recurringTime becomes the recurring interval and recurringInterval
   * its period unit; noticeTime becomes the notice interval and noticeInterval its unit. Concept
   * and time method name are left unset.
   */
  public Alarm(String id, String subject, String message, long time, boolean isRecurring,
          int recurringTime, int recurringInterval, int noticeTime, int noticeInterval)
  {
    putDeliveryProperty("delivery-type", "message");
    setType(2);
    setID(id);
    setSubject(subject);
    setMessage(message);
    setTime(time);
    setIsRecurring(isRecurring);
    setRecurringInterval(recurringTime);
    setRecurringPeriod(recurringInterval);
    setNoticeInterval(noticeTime);
    setNoticePeriod(noticeInterval);
  }

  /**
   * Copies the superclass state, then this class's values. The time is taken through getTime, so
   * when the source resolves its time through a method, the copy stores that resolved value as its
   * own timestamp while also keeping the method name and the same Concept reference.
   */
  public Alarm(Alarm alarm)
  {
    super(alarm);
    setTime(alarm.getTime());
    setRecurringInterval(alarm.getRecurringInterval());
    setRecurringPeriod(alarm.getRecurringPeriod());
    setConcept(alarm.getConcept());
    setNoticeInterval(alarm.getNoticeInterval());
    setNoticePeriod(alarm.getNoticePeriod());
    setTimeMethodName(alarm.getTimeMethodName());
  }

  public void setConcept(Concept concept) { jdoSetconcept(this, concept);  }
  public Concept getConcept() { return jdoGetconcept(this); }
  /**
   * The named method must be public, take no arguments and return a Number, or getTime falls back
   * to the stored timestamp.
   */
  public void setTimeMethodName(String methodName) { jdoSetmethodName(this, methodName); }
  public String getTimeMethodName() { return jdoGetmethodName(this); }

  /**
   * Return the time for this alarm.  If a methodName and concept are set,
   * use methodName to retrieve the time by invoking that method in concept.
   */
  public long getTime()
      {
    // Needs both a non-empty method name and a concept. For example, with methodName "getDueDate"
    // and a concept whose due date is 1000, the result is 1000 whatever was passed to setTime.
    if (jdoGetmethodName(this) != null && jdoGetmethodName(this).length() > 0 && jdoGetconcept(this) != null) {
      try {
        Class clazz = jdoGetconcept(this).getClass();
        String name = jdoGetmethodName(this);
        // The readiness helper runs before the reflective lookup and again before the call; once
        // PMImpl has been found missing, it does nothing.
        objectdbjdoMakeReady(null);
        // getMethod finds only public methods, inherited ones included, so a non-public or
        // parameterized method throws and the fallback below applies.
        Method method = clazz.getMethod(name, null);
        Concept target = jdoGetconcept(this);
        objectdbjdoMakeReady(null);
        Object result = method.invoke(target, null);
        // A null or non-Number result throws here and is caught below.
        return ((Number) result).longValue();
      } catch (Exception e) {
        // Failures are only printed; control falls through to the stored timestamp.
        e.printStackTrace();
      }
        }
    return jdoGettime(this);
      }

  /** 
   * Set the timestamp for the next delivery of this alarm message.
   */
  public void setTime(long time)
  {
    jdoSettime(this, time);
  }

  /** 
   * How long is the interval between recurrences of this alarm (in addition to the 
   * basic delivery timestamp)? 
   */
  public int getRecurringInterval()
  {
    return jdoGetrecurringInterval(this);
  }

  /**
   * Set the interval between recurrences of this alarm.  Does NOT imply that it recurs.
   * @param interval
   */
  public void setRecurringInterval(int interval)
  {
    jdoSetrecurringInterval(this, interval);
  }

  /** 
   * What are the units of this alarm's recurringInterval?
   */
  public int getRecurringPeriod()
  {
    return jdoGetrecurringPeriod(this);
  }

  /**
   * Set the period of this alarm's recurring interval for display use.
   * @see INTERVAL_TYPE_MINUTE, etc...
   * @param period
   */
  public void setRecurringPeriod(int period)
  {
    jdoSetrecurringPeriod(this, period);
  }

  /** 
   * Set the interval between delivery of a notification of this alarm (different
   * from an audible alarm itself) and the alarm.  Thus, 60 seconds would imply
   * delivery of this alarm message 60 seconds before the alarm itself.
   */
  public void setNoticeInterval(int interval)
  {
    jdoSetnoticeInterval(this, interval);
  }
  public int getNoticeInterval()
  {
    return jdoGetnoticeInterval(this);
  }

  /**
   * Set the period of this alarm's <b>notice</b>  interval for display use.
   * @see INTERVAL_TYPE_MINUTE, etc...
   * @param period
   */
  public void setNoticePeriod(int period)
  {
    jdoSetnoticePeriod(this, period);
  }
  public int getNoticePeriod()
  {
    return jdoGetnoticePeriod(this);
  }

  /**
   * Externalizable -- write this class into the specified stream.
   */
  public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException
  {
    super.writeExternal(out);
    out.writeLong(localSerialVersionUID);
    // Saved through getTime, so a method-based time is written as a fixed timestamp. The Concept
    // is not written, so after reading, getTime returns this saved value until a concept is set
    // again.
    out.writeLong(getTime());
    out.writeInt(getRecurringInterval());
    out.writeInt(getRecurringPeriod());
    out.writeInt(getNoticeInterval());
    out.writeInt(getNoticePeriod());
    // writeUTF rejects null, so an absent method name is written as the empty string, which
    // readExternal turns back into null.
    out.writeUTF(getTimeMethodName() == null ? "" : getTimeMethodName());
  }

  /**
   * Externalizable -- FROM the specified stream, populate this class.
   */
  public void readExternal(java.io.ObjectInput in) throws java.io.IOException, ClassNotFoundException
  {
    super.readExternal(in);
    // Reads must mirror the write order exactly; the version value is not checked.
    in.readLong();		// Serial version ID.
    setTime(in.readLong());
    setRecurringInterval(in.readInt());
    setRecurringPeriod(in.readInt());
    setNoticeInterval(in.readInt());
    setNoticePeriod(in.readInt());
    String mn = in.readUTF();
    setTimeMethodName(mn.equals("") ? null : mn);
  }

    /**
     * Set after the first NoClassDefFoundError from PMImpl, so later calls skip it for the rest of
     * the class's life.
     */
    private static boolean objectdbjdoSkipSafeCall;

    /**
     * Added to each local index to form the absolute field number. For example, with 4 inherited
     * fields, time (index 6) is field 10.
     */
    private static final int jdoInheritedFieldCount;
    /**
     * This order defines local indexes 0 to 6 for every accessor and switch below; it is
     * alphabetical, not declaration order.
     */
    private static final String[] jdoFieldNames = new String[] {
        "concept",
        "methodName",
        "noticeInterval",
        "noticePeriod",
        "recurringInterval",
        "recurringPeriod",
        "time",
    };
    /**
     * Same order as jdoFieldNames.
     */
    private static final Class[] jdoFieldTypes = new Class[] {
        Concept.class,
        String.class,
        int.class,
        int.class,
        int.class,
        int.class,
        long.class,
    };
    /**
     * One flag byte per entry of jdoFieldNames, in the same order.
     */
    private static final byte[] jdoFieldFlags = {10, 5, 5, 5, 5, 5, 5};

    private static final Class jdoPersistenceCapableSuperclass;

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Runs jdoPreSerialize before default serialization of the fields.
        jdoPreSerialize();
        out.defaultWriteObject();
    }

    static {
        try {
            // The inherited count must be read before registration, since every field number
            // depends on it. Registration hands JDOImplHelper the metadata together with a
            // prototype built by the no-argument constructor.
            jdoInheritedFieldCount = Notification.jdoGetManagedFieldCount();
            jdoPersistenceCapableSuperclass = Notification.class;
            JDOImplHelper.registerClass(Class.forName("com.caltavel.notifications.Alarm"), jdoFieldNames, jdoFieldTypes, jdoFieldFlags, jdoPersistenceCapableSuperclass, new Alarm());
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Lets ObjectDB prepare the object; stops trying once the ObjectDB classes turn out to be missing.
    private static void objectdbjdoMakeReady(Object o) {
        try {
            if (!objectdbjdoSkipSafeCall) PMImpl.makeReady(o);
        } catch (NoClassDefFoundError e) {
            objectdbjdoSkipSafeCall = true;
        }
    }

    protected static int jdoGetManagedFieldCount() {
        // Seven own fields on top of Notification's, so numbering for a subclass would start at
        // this total.
        return 7 + Notification.jdoGetManagedFieldCount();
    }

    /**
     * Checks only for a StateManager, not jdoFlags. With one attached, a loaded field is read
     * directly; an unloaded one is fetched from the StateManager, which receives the current
     * value.
     */
    protected static final Concept jdoGetconcept(Alarm alarm) {
        StateManager sm;
        if ((sm = alarm.jdoStateManager) == null) return alarm.concept;
        int field = jdoInheritedFieldCount + 0;
        if (sm.isLoaded(alarm, field)) return alarm.concept;
        return (Concept)sm.getObjectField(alarm, field, alarm.concept);
    }

    protected static final void jdoSetconcept(Alarm alarm, Concept concept) {
        // The old value, read through the getter, is passed along with the new one.
        if (alarm.jdoStateManager != null) alarm.jdoStateManager.setObjectField(alarm, jdoInheritedFieldCount + 0, jdoGetconcept(alarm), concept);
        else alarm.concept = concept;
    }

    protected static final String jdoGetmethodName(Alarm alarm) {
        StateManager sm;
        // Reads directly when no StateManager is attached or jdoFlags is zero or negative;
        // jdoNewInstance sets it to 1, so those instances mediate reads.
        if ((sm = alarm.jdoStateManager) == null || alarm.jdoFlags <= 0) return alarm.methodName;
        int field = jdoInheritedFieldCount + 1;
        if (sm.isLoaded(alarm, field)) return alarm.methodName;
        return sm.getStringField(alarm, field, alarm.methodName);
    }

    protected static final void jdoSetmethodName(Alarm alarm, String methodName) {
        // Routes through the StateManager only when jdoFlags is nonzero and one is attached; the
        // getter call supplies the old value and may load it first.
        if (alarm.jdoFlags != 0 && alarm.jdoStateManager != null) alarm.jdoStateManager.setStringField(alarm, jdoInheritedFieldCount + 1, jdoGetmethodName(alarm), methodName);
        else alarm.methodName = methodName;
    }

    protected static final int jdoGetnoticeInterval(Alarm alarm) {
        StateManager sm;
        if ((sm = alarm.jdoStateManager) == null || alarm.jdoFlags <= 0) return alarm.noticeInterval;
        int field = jdoInheritedFieldCount + 2;
        if (sm.isLoaded(alarm, field)) return alarm.noticeInterval;
        return  sm.getIntField(alarm, field, alarm.noticeInterval);
    }

    protected static final void jdoSetnoticeInterval(Alarm alarm, int noticeInterval) {
        if (alarm.jdoFlags != 0 && alarm.jdoStateManager != null) alarm.jdoStateManager.setIntField(alarm, jdoInheritedFieldCount + 2, jdoGetnoticeInterval(alarm), noticeInterval);
        else alarm.noticeInterval = noticeInterval;
    }

    protected static final int jdoGetnoticePeriod(Alarm alarm) {
        StateManager sm;
        if ((sm = alarm.jdoStateManager) == null || alarm.jdoFlags <= 0) return alarm.noticePeriod;
        int field = jdoInheritedFieldCount + 3;
        if (sm.isLoaded(alarm, field)) return alarm.noticePeriod;
        return  sm.getIntField(alarm, field, alarm.noticePeriod);
    }

    protected static final void jdoSetnoticePeriod(Alarm alarm, int noticePeriod) {
        if (alarm.jdoFlags != 0 && alarm.jdoStateManager != null) alarm.jdoStateManager.setIntField(alarm, jdoInheritedFieldCount + 3, jdoGetnoticePeriod(alarm), noticePeriod);
        else alarm.noticePeriod = noticePeriod;
    }

    protected static final int jdoGetrecurringInterval(Alarm alarm) {
        StateManager sm;
        if ((sm = alarm.jdoStateManager) == null || alarm.jdoFlags <= 0) return alarm.recurringInterval;
        int field = jdoInheritedFieldCount + 4;
        if (sm.isLoaded(alarm, field)) return alarm.recurringInterval;
        return  sm.getIntField(alarm, field, alarm.recurringInterval);
    }

    protected static final void jdoSetrecurringInterval(Alarm alarm, int recurringInterval) {
        if (alarm.jdoFlags != 0 && alarm.jdoStateManager != null) alarm.jdoStateManager.setIntField(alarm, jdoInheritedFieldCount + 4, jdoGetrecurringInterval(alarm), recurringInterval);
        else alarm.recurringInterval = recurringInterval;
    }

    protected static final int jdoGetrecurringPeriod(Alarm alarm) {
        StateManager sm;
        if ((sm = alarm.jdoStateManager) == null || alarm.jdoFlags <= 0) return alarm.recurringPeriod;
        int field = jdoInheritedFieldCount + 5;
        if (sm.isLoaded(alarm, field)) return alarm.recurringPeriod;
        return  sm.getIntField(alarm, field, alarm.recurringPeriod);
    }

    protected static final void jdoSetrecurringPeriod(Alarm alarm, int recurringPeriod) {
        if (alarm.jdoFlags != 0 && alarm.jdoStateManager != null) alarm.jdoStateManager.setIntField(alarm, jdoInheritedFieldCount + 5, jdoGetrecurringPeriod(alarm), recurringPeriod);
        else alarm.recurringPeriod = recurringPeriod;
    }

    protected static final long jdoGettime(Alarm alarm) {
        StateManager sm;
        if ((sm = alarm.jdoStateManager) == null || alarm.jdoFlags <= 0) return alarm.time;
        // Local index 6, the last entry of jdoFieldNames.
        int field = jdoInheritedFieldCount + 6;
        if (sm.isLoaded(alarm, field)) return alarm.time;
        return  sm.getLongField(alarm, field, alarm.time);
    }

    protected static final void jdoSettime(Alarm alarm, long time) {
        if (alarm.jdoFlags != 0 && alarm.jdoStateManager != null) alarm.jdoStateManager.setLongField(alarm, jdoInheritedFieldCount + 6, jdoGettime(alarm), time);
        else alarm.time = time;
    }

    /**
     * Called by the StateManager to set a field. Numbers below this class's range go to
     * Notification, and numbers past index 6 throw IllegalArgumentException.
     */
    public void jdoReplaceField(int field) {
        int fieldIndex = field - jdoInheritedFieldCount;
        if (fieldIndex < 0) {
            super.jdoReplaceField(field);
            return;
        }
        switch (fieldIndex) {
            case 0: concept = (Concept)jdoStateManager.replacingObjectField(this, field); break;
            case 1: methodName = jdoStateManager.replacingStringField(this, field); break;
            case 2: noticeInterval = jdoStateManager.replacingIntField(this, field); break;
            case 3: noticePeriod = jdoStateManager.replacingIntField(this, field); break;
            case 4: recurringInterval = jdoStateManager.replacingIntField(this, field); break;
            case 5: recurringPeriod = jdoStateManager.replacingIntField(this, field); break;
            case 6: time = jdoStateManager.replacingLongField(this, field); break;
            default: throw new IllegalArgumentException();
        }
    }

    /**
     * Reverse of jdoReplaceField: hands the current field value to the StateManager, with the same
     * range rules.
     */
    public void jdoProvideField(int field) {
        int fieldIndex = field - jdoInheritedFieldCount;
        if (fieldIndex < 0) {
            super.jdoProvideField(field);
            return;
        }
        switch (fieldIndex) {
            case 0: jdoStateManager.providedObjectField(this, field, concept); break;
            case 1: jdoStateManager.providedStringField(this, field, methodName); break;
            case 2: jdoStateManager.providedIntField(this, field, noticeInterval); break;
            case 3: jdoStateManager.providedIntField(this, field, noticePeriod); break;
            case 4: jdoStateManager.providedIntField(this, field, recurringInterval); break;
            case 5: jdoStateManager.providedIntField(this, field, recurringPeriod); break;
            case 6: jdoStateManager.providedLongField(this, field, time); break;
            default: throw new IllegalArgumentException();
        }
    }

    /**
     * Both objects must share the same non-null StateManager, or IllegalArgumentException is
     * thrown; a non-Alarm argument fails the cast. Each listed absolute field number is then
     * copied in turn.
     */
    public void jdoCopyFields(Object pc, int[] fields) {
        if (this.jdoStateManager == null) throw new IllegalArgumentException();
        Alarm anotherObject = (Alarm)pc;
        if (jdoStateManager != anotherObject. jdoStateManager) throw new IllegalArgumentException();
        for (int field : fields) jdoCopyField(anotherObject, field);
    }

    protected final void jdoCopyField(Alarm anotherObject, int field) {
        // Any number outside 0 to 6, including numbers past this class's range, goes to
        // Notification.
        switch (field - jdoInheritedFieldCount) {
            case 0: concept = anotherObject. concept; break;
            case 1: methodName = anotherObject. methodName; break;
            case 2: noticeInterval = anotherObject. noticeInterval; break;
            case 3: noticePeriod = anotherObject. noticePeriod; break;
            case 4: recurringInterval = anotherObject. recurringInterval; break;
            case 5: recurringPeriod = anotherObject. recurringPeriod; break;
            case 6: time = anotherObject. time; break;
            default: super.jdoCopyField(anotherObject, field);
        }
    }

    /**
     * Binds the new instance to the given StateManager and sets jdoFlags to 1, so its accessors
     * mediate through it.
     */
    public PersistenceCapable jdoNewInstance(StateManager sm) {
        Alarm result = new Alarm();
        result.jdoStateManager = sm;
        result.jdoFlags = 1;
        return result;
    }

    public PersistenceCapable jdoNewInstance(StateManager sm, Object oid) {
        Alarm result = new Alarm();
        result.jdoStateManager = sm;
        result.jdoFlags = 1;
        return result;
    }

}
