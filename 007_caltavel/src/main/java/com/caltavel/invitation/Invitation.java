package com.caltavel.invitation;

import com.caltavel.user.User;

import java.io.Serializable;

/**
 * An invitation from one Caltavel user (the inviter) to another (the invitee) to become buddies.
 * It travels between the two peers and carries the invitee's answer back.
 */
public class Invitation implements Serializable
{
    public static final long serialVersionUID = 1L;

    /** No answer yet. */
    public static final int UNANSWERED = 0;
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
        return id;
    }

    public User getInviter()
    {
        return inviter;
    }

    public User getInvitee()
    {
        return invitee;
    }

    public long getTime()
    {
        return time;
    }

    public int getAnswer()
    {
        return answer;
    }

    public void setAnswer(int answer)
    {
        this.answer = answer;
    }

    public boolean equals(Object o)
    {
        return o instanceof Invitation && ((Invitation) o).id.equals(id);
    }

    public int hashCode()
    {
        return id.hashCode();
    }

    public String toString()
    {
        return "Invitation[" + id + ": " + inviter.getPublicID() + " -> " + invitee.getPublicID() + ", answer=" + answer + "]";
    }
}
