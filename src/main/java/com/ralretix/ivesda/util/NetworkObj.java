/*
 * Plain holder pairing a key with a current and a previous index. The fields start as null and 0
 * and change only through the setters, which do no checks.
 */
package com.ralretix.ivesda.util;

public class NetworkObj {
    private String key;
    private int current_index;
    private int previous_index;

    public void setKey(String value) {
        key = value;
    }

    public String getKey() {
        return key;
    }

    public void setCurrentIndex(int value) {
        current_index = value;
    }

    public int getCurrentIndex() {
        return current_index;
    }

    public void setPreviousIndex(int value) {
        previous_index = value;
    }

    public int getPreviousIndex() {
        return previous_index;
    }
}
