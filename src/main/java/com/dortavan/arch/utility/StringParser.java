package com.dortavan.arch.utility;

/**
 * Walks through a string with a current index, finding characters and extracting the text
 * between two indexes.
 */
public class StringParser {

    private final String text;

    private int index = 0;

    public StringParser(String text) {
        this.text = text;
    }

    public int getLength() {
        return text.length();
    }

    public int getIndex() {
        return index;
    }

    /**
     * Moves to the next occurrence of c at or after the current index.
     *
     * @return that index, or -1, leaving the index where it was, when there is none.
     */
    public int findChar(char c) {
        int found = text.indexOf(c, index);
        if (found != -1) {
            index = found;
        }
        return found;
    }

    /**
     * Steps one character on.
     */
    public void advance() {
        index++;
    }

    /**
     * @return the text from start up to end, or null when end is -1.
     */
    public String extract(int start, int end) {
        if (end == -1) {
            return null;
        }
        return text.substring(start, end);
    }
}
