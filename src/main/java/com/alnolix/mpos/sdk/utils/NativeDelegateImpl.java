package com.alnolix.mpos.sdk.utils;

/**
 * Gives the native layer the folder where it keeps its files.
 */
public class NativeDelegateImpl {
    private final String filesDir;

    /**
     * The path is stored as given; nothing here checks that the folder exists.
     */
    public NativeDelegateImpl(String filesDir) {
        this.filesDir = filesDir;
    }

    public String getFilesDir() {
        return filesDir;
    }
}
