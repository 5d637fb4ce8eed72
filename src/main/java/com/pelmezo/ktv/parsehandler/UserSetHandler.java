package com.pelmezo.ktv.parsehandler;

/**
 * Reads the reply of MemberRegister, UserLoginForClient and FindPassWord: <Result> holds a user id, or a
 * result code such as -1. Reset for each parse, as one instance serves all three calls.
 */
public class UserSetHandler extends BooleanHandler {

    /**
     * The raw text, null when the reply has no <Result>. getRequest() gives it as an int.
     */
    public String getUserID() {
        return result;
    }
}
