package com.pelmezo.ktv.parsehandler;

/**
 * Reads the count of GetLatelyStoreCount (the stores added yesterday): <Result>3</Result>.
 */
public class IsHasNewKTV extends BooleanHandler {

    /**
     * The count as raw text, null without <Result>. getRequest() gives it as an int, or -1 when it
     * is not a number.
     */
    public String getCount() {
        return result;
    }
}
