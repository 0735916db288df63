package app.util;

import android.widget.MultiAutoCompleteTextView;

/**
 * Splits the search query into words at spaces, so the autocomplete suggests a product word for
 * the word being typed, wherever it stands in the query.
 */
public class SearchTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        int start = cursor;
        while (start > 0 && text.charAt(start - 1) != ' ') {
            start--;
        }
        return start;
    }

    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        int end = cursor;
        while (end < text.length() && text.charAt(end) != ' ') {
            end++;
        }
        return end;
    }

    /** A chosen word is followed by a space, ready for the next word. */
    @Override
    public CharSequence terminateToken(CharSequence text) {
        return text + " ";
    }
}
