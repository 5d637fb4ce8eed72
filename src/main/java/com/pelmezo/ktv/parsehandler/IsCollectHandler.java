package com.pelmezo.ktv.parsehandler;

/**
 * Reads the reply of isCollection: <Result>true</Result> when the store is in the user's favourites.
 */
public class IsCollectHandler extends BooleanHandler {

    /**
     * The raw text, null when the reply has no <Result>. getBoolean() gives it as true or false.
     */
    public String getRs() {
        return result;
    }
}
