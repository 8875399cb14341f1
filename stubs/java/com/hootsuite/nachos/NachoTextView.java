// Stand-in for the Nachos library's chip text field (com.hootsuite.nachos, not served here).
package com.hootsuite.nachos;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;

import com.hootsuite.nachos.chip.Chip;
import com.hootsuite.nachos.validator.ChipifyingNachoValidator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Chips are kept as plain text: the text is cut into chips at the terminator characters (at ','
 * while no terminator was added). Suggestions from the adapter complete the token being typed.
 */
public class NachoTextView extends AppCompatMultiAutoCompleteTextView {

    private static final char DEFAULT_TERMINATOR = ',';

    private final Map<Character, Integer> mChipTerminators = new LinkedHashMap<>();
    private ChipifyingNachoValidator mNachoValidator;

    public NachoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTokenizer(new TerminatorTokenizer());
    }

    /**
     * Chips here are always editable text, so both flags are accepted and change nothing.
     */
    public void enableEditChipOnTouch(boolean moveChipToEnd, boolean chipifyUnterminatedTokens) {
    }

    public void setNachoValidator(ChipifyingNachoValidator validator) {
        mNachoValidator = validator;
    }

    /**
     * The behaviour value is stored with the terminator; every terminator ends a chip.
     */
    public void addChipTerminator(char character, int behavior) {
        mChipTerminators.put(character, behavior);
    }

    /**
     * Shows the values as chips, joined by the terminator in use. Each value is one chip, even when
     * it holds a terminator (it is marked by a span; only typed text is cut at the terminators).
     */
    public void setText(List<String> chipValues) {
        char separator = joinSeparator();
        SpannableStringBuilder text = new SpannableStringBuilder();
        if (chipValues != null) {
            for (String value : chipValues) {
                if (TextUtils.isEmpty(value)) continue;
                int start = text.length();
                text.append(value);
                text.setSpan(new GivenChip(), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.append(separator);
                if (separator == DEFAULT_TERMINATOR) text.append(' ');
            }
        }
        setText(text);
    }

    /**
     * Every given chip, then every terminated, non-blank token of the typed text as a chip. The
     * token after the last terminator counts only when a validator is set.
     */
    public List<Chip> getAllChips() {
        List<Chip> chips = new ArrayList<>();
        Spanned text = getText();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            int givenEnd = givenChipEnd(text, i);
            if (givenEnd > i) {
                addChip(chips, text, start, i);
                addChip(chips, text, i, givenEnd);
                start = givenEnd;
                i = givenEnd - 1;
            } else if (isTerminator(text.charAt(i))) {
                addChip(chips, text, start, i);
                start = i + 1;
            }
        }
        // The validator is never called; only its presence makes the trailing token count, whereas
        // Nachos runs it to chipify that text.
        if (mNachoValidator != null) {
            addChip(chips, text, start, text.length());
        }
        return chips;
    }

    private void addChip(List<Chip> chips, CharSequence text, int start, int end) {
        String value = text.subSequence(start, end).toString().trim();
        if (!value.isEmpty()) {
            chips.add(new Chip(value));
        }
    }

    /** The end of the given chip that starts at index, or -1. */
    private static int givenChipEnd(Spanned text, int index) {
        for (GivenChip chip : text.getSpans(index, index, GivenChip.class)) {
            if (text.getSpanStart(chip) == index) {
                return text.getSpanEnd(chip);
            }
        }
        return -1;
    }

    /** Marks the text of a value handed in by setText(List). */
    private static class GivenChip {
    }

    private boolean isTerminator(char c) {
        return mChipTerminators.isEmpty() ? c == DEFAULT_TERMINATOR : mChipTerminators.containsKey(c);
    }

    private char joinSeparator() {
        if (mChipTerminators.isEmpty() || mChipTerminators.containsKey(DEFAULT_TERMINATOR)) {
            return DEFAULT_TERMINATOR;
        }
        return mChipTerminators.keySet().iterator().next();
    }

    private class TerminatorTokenizer implements MultiAutoCompleteTextView.Tokenizer {

        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int i = cursor;
            while (i > 0 && !isTerminator(text.charAt(i - 1))) i--;
            while (i < cursor && text.charAt(i) == ' ') i++;
            return i;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            int i = cursor;
            while (i < text.length() && !isTerminator(text.charAt(i))) i++;
            return i;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            char separator = joinSeparator();
            return separator == DEFAULT_TERMINATOR ? text + ", " : text.toString() + separator;
        }
    }
}
