package com.calvanor.sprite.control;

public class DummyDiscussComment
{
    public final static int SEND_TO =0;
    public final static int RECV_FROM =1;

    /**
     * Either SEND_TO or RECV_FROM; anything except RECV_FROM shows as sent.
     */
    public int type;
    public String comment;
}
