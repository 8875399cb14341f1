// Stand-in for the Nachos library's chip (com.hootsuite.nachos, not served here): one chip's text.
package com.hootsuite.nachos.chip;

public class Chip {

    private final CharSequence text;

    public Chip(CharSequence text) {
        this.text = text;
    }

    public CharSequence getText() {
        return text;
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
