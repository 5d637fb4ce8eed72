package com.pelmezo.ktv.parsehandler;

/**
 * Reads the release notes of GetClientVersion: <Result>text</Result>, empty when the client is up to date.
 */
public class VersionHandler extends BooleanHandler {

    public String getVersionContents() {
        // Empty instead of null, so "no notes" and "no reply" look the same to callers.
        return result == null ? "" : result;
    }
}
