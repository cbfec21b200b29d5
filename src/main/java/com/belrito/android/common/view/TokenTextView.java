package com.belrito.android.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.belrito.android.contacts.RoomMember;

import java.util.ArrayList;

import uk.co.hihi.connect.R;

/**
 * This view allows adding participants to conversation chat,
 * displays participants by rendering them as ImageSpans and
 * allows user to drop a participant by clicking its token.
 */
public class TokenTextView extends MultiAutoCompleteTextView {
    /**
     * Watches span changes and notifies token listener about removed token spans.
     */
    private final TokenSpanWatcher spanWatcher;

    /**
     * List of current participants.
     */
    private ArrayList<RoomMember> participants;

    /**
     * Tokenizer for Tokens.
     */
    private Tokenizer tokenizer;

    /**
     * Listener for token specific events in watching text.
     */
    private TokenListener listener;

    /**
     * Selected token span.
     */
    private SelectionSpan selectedSpan;

    /**
     * Constructor.
     *
     * @param context the context.
     * @param attrs   the attributes.
     */
    public TokenTextView(final Context context, final AttributeSet attrs) {
        // Each token is a pair of spans over the same text range: a ParticipantTokenSpan that
        // draws the participant and a SelectionSpan that makes it tappable. Outside this
        // constructor, the participants list is changed only by TokenSpanWatcher.
        super(context, attrs);

        // Goes through the override below, so the tokenizer field is set before any token method
        // runs.
        setTokenizer(new CommaTokenizer());
        setRawInputType(524288); // no suggestions flag
        // Needed for SelectionSpan.onClick to be called when a token is tapped.
        setMovementMethod(LinkMovementMethod.getInstance());
        setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        participants = new ArrayList<>();

        // Initialize watchers
        Editable editable = getText();
        spanWatcher = new TokenSpanWatcher();
        // INCLUSIVE_INCLUSIVE over the whole text lets the watcher span grow with appended text,
        // so it keeps hearing about token spans added at the end. setSpanSelected detaches and
        // reattaches it the same way.
        editable.setSpan(spanWatcher, 0, editable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // Rejects edits that land inside a token and moves a single typed character to the end of
        // the text.
        addTextChangedListener(new TokenTextWatcher());

        // Listen to key hits. Backspace removes the selected token
        setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                boolean handled = false;

                // Backspace removes the selected token only on ACTION_DOWN and only when the token
                // being typed is empty, so the matching ACTION_UP does not act a second time.
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    // Check if a token span is currently selected. If it is not, just move the selection
                    // to the end of the text and let the user edit normally. The editing will be prevented
                    // from TokenTextWatcher#onTextChanged-method.
                    if (selectedSpan != null && getCurrentToken().length() == 0
                            && event.getAction() == KeyEvent.ACTION_DOWN) {
                        final ParticipantTokenSpan span = findTokenSpan(selectedSpan);
                        if (span != null) {
                            // removeParticipant posts its work, so the text changes later;
                            // selectedSpan is cleared now.
                            removeParticipant(span.getParticipant());
                        }
                        selectedSpan = null;
                        // Consuming the key stops the default backspace from also deleting a
                        // character.
                        handled = true;
                    } else {
                        // Returning false after this lets the default backspace act at the end of
                        // the text.
                        setSelection(getText().length());
                    }
                }
                return handled;
            }
        });

        // Append a space and clear the text again once set up
        getText().append(" ");
        getText().clear();
    }

    @Override
    protected void performFiltering(final CharSequence text, final int start, final int end, final int keyCode) {
        // Only the range given by the tokenizer, the token being typed, is filtered.
        getFilter().filter(text.subSequence(start, end), this);
    }

    /**
     * Watches added or removed participant tokens.
     */
    private final class TokenSpanWatcher implements SpanWatcher {
        @Override
        public void onSpanAdded(final Spannable text, final Object span, final int start, final int end) {
            // Keeps participants in step with the token spans; addParticipant's duplicate check
            // reads this list.
            if (span instanceof ParticipantTokenSpan) {
                ParticipantTokenSpan tokenSpan = (ParticipantTokenSpan) span;
                participants.add(tokenSpan.getParticipant());
                if (listener != null) {
                    // token added
                }
            }
        }
        @Override
        public void onSpanRemoved(final Spannable text, final Object span, final int start, final int end) {
            if (span instanceof ParticipantTokenSpan) {
                ParticipantTokenSpan tokenSpan = (ParticipantTokenSpan) span;
                // List.remove drops the first participant equal to this one.
                participants.remove(tokenSpan.getParticipant());
                if (listener != null) {
                    listener.onTokenRemoved(tokenSpan.getParticipant());
                }
            }
        }
        @Override
        public void onSpanChanged(final Spannable text, final Object span, final int ostart, final int oend, final int nstart, final int nend) {
            // A token span whose end did not move is dropped together with its first character
            if (span != null && span instanceof ParticipantTokenSpan) {
                if (oend == nend) {
                    // Read the start before removeSpan, since a removed span reports -1.
                    int start = text.getSpanStart(span);
                    // Removing the span fires onSpanRemoved, which updates participants and
                    // notifies the listener.
                    text.removeSpan(span);
                    final Editable editable = getText();
                    if (editable != null) {
                        // This delete runs TokenTextWatcher again.
                        editable.delete(start, start + 1);
                    }
                }
            }
        }
    }

    /**
     * Watches text changes in the TokenTextView.
     */
    private final class TokenTextWatcher implements TextWatcher {
        /**
         * Set while afterTextChanged moves a character, so the nested change callbacks neither
         * overwrite editStart/editCount nor move the character again.
         */
        private boolean suppressed;
        private int editCount;
        private int editStart;
        @Override
        public void beforeTextChanged(final CharSequence text, final int start, final int before, final int length) {
        }
        @Override
        public void onTextChanged(final CharSequence text, final int start, final int before, final int length) {
            if (!suppressed) {
                editStart = start;
                editCount = length;
            }

            // forbid editing old tokens
            final Editable spannable = getText();
            if (spannable == null) {
                return;
            }
            // One past the inserted text; for a pure deletion end equals start.
            int end = start + length;

            ParticipantTokenSpan[] spans = spannable.getSpans(start, end, ParticipantTokenSpan.class);
            for (ParticipantTokenSpan span : spans) {
                // With a token over 5..12, typing one character at 8 grows it to 5..13 with end 9,
                // so the whole token is deleted; typing at 5 or at 12 leaves it. Deleting inside
                // it (end equals start) drops it as well.
                if (spannable.getSpanStart(span) < end && end <= spannable.getSpanEnd(span)) {
                    int startPos = spannable.getSpanStart(span);
                    int endPos = spannable.getSpanEnd(span);
                    // Removing the span first fires onSpanRemoved, so participants and the
                    // listener are updated before the text goes.
                    spannable.removeSpan(span);

                    // delete existing token
                    spannable.delete(startPos, endPos);
                }
            }
        }
        @Override
        public void afterTextChanged(final Editable text) {
            // If a single character was typed anywhere but at the end, move it to the end of the editable
            if (!suppressed &&
                    editCount == 1 &&
                    editStart != text.length() - 1) {
                // Add edited character to the right end of the editable
                suppressed = true;
                // Example: typing 'x' at 1 in "abc" gives "axbc" with editStart 1; the append
                // makes "axbcx" and the delete at 1 leaves "abcx". Appending before deleting keeps
                // editStart on the typed character. Pastes and deletions (editCount other than 1)
                // stay where they are.
                text.append(text.charAt(editStart));

                // Remove the edited character from where it was
                text.delete(editStart, editStart + 1);
                suppressed = false;

                // Move cursor at the end
                setSelection(text.length());
            }
        }
    }

    /**
     * Listener for deleted token.
     */
    public interface TokenListener {
        /**
         * Called when token is removed.
         *
         * @param object the removed object
         */
        void onTokenRemoved(Object object);
    }

    /**
     * Token span class can be used to get participant.
     */
    public static class ParticipantTokenSpan extends ImageSpan {
        /**
         * {@link RoomMember} associated with the token.
         */
        private RoomMember participant;

        /**
         * Constructor.
         *
         * @param drawable
         *            bitmap of the token
         * @param source
         *            the source of participant
         * @param participantArg
         *            the {@link RoomMember}
         */
        public ParticipantTokenSpan(final Drawable drawable, final String source, final RoomMember participantArg) {
            super(drawable, source);
            // source is the token text minus its last character, as built by createTokenSpan.
            participant = participantArg;
        }

        /**
         * @return {@link RoomMember} associated with token.
         */
        public final RoomMember getParticipant() {
            return participant;
        }
    }

    @Override
    public void setTokenizer(final Tokenizer newTokenizer) {
        super.setTokenizer(newTokenizer);
        // Kept so getCurrentToken, deleteCurrentToken and buildTokenText use the same tokenizer as
        // the superclass.
        tokenizer = newTokenizer;
    }

    /**
     * Sets new listener.
     *
     * @param newListener the new listener.
     */
    public final void setListener(final TokenListener newListener) {
        listener = newListener;
    }

    /**
     * Use this to do something with current token being edited.
     *
     * @return all text in current token
     */
    public final String getCurrentToken() {
        final Editable spannable = getText();

        final int cursorPosition = getSelectionEnd();
        // The token runs from its start to the cursor, so text after the cursor is not part of it.
        // With no selection (-1) an empty string is returned.
        final int tokenStart = tokenizer.findTokenStart(spannable, cursorPosition);
        String token = "";
        if (cursorPosition != -1) {
            token = TextUtils.substring(spannable, tokenStart, cursorPosition);
        }
        return token;
    }

    /**
     * Use this method to delete the token being edited currently.
     */
    public final void deleteCurrentToken() {
        final Editable spannable = getText();

        final int cursorPosition = getSelectionEnd();
        final int tokenStart = tokenizer.findTokenStart(spannable, cursorPosition);
        // Only text between the token start and the cursor is deleted; nothing happens when either
        // is -1.
        if (tokenStart != -1 && cursorPosition != -1) {
            spannable.delete(tokenStart, cursorPosition);
        }
    }

    /**
     * Create SpannableStringBuilder to be used in token.
     *
     * @param resourceID the text to be used in the token.
     * @return SpannableStringBuilder
     */
    private SpannableStringBuilder buildTokenText(final CharSequence resourceID) {
        // With the CommaTokenizer set in the constructor, "a" becomes "<a>, ": five characters,
        // the last of which stays outside the token spans.
        final String tokenText = "<" + resourceID + ">";
        return new SpannableStringBuilder(tokenizer.terminateToken(tokenText));
    }

    /**
     * Constructs a token span from participant (in contact bar
     * and showing as small selected layout).
     *
     * @param participantArg the participant
     * @param ssb SpannableStringBuilder
     * @param isSelected boolean flag to determine if token is selected
     * @return ParticipantTokenSpan with participant and canvas drawing of the layout
     */
    private ParticipantTokenSpan createTokenSpan(final RoomMember participantArg, final SpannableStringBuilder ssb, final boolean isSelected) {
        // Renders the token layout off-screen into a bitmap, which the ImageSpan then draws in
        // place of the token text.
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout tokenLayout;
        if (isSelected) {
            tokenLayout = (LinearLayout) inflater.inflate(R.layout.participant_token_selected,
                    (ViewGroup) getParent(), false);
        } else {
            tokenLayout = (LinearLayout) inflater.inflate(R.layout.participant_token,
                    (ViewGroup) getParent(), false);
        }

        final TextView avatarName = (TextView) tokenLayout.findViewById(R.id.name);
        // Nick when non-empty, else the JID.
        String nick = participantArg.getNick();
        if (!TextUtils.isEmpty(nick)) {
            avatarName.setText(nick);
        } else {
            avatarName.setText(participantArg.getJid());
        }

        final int contactBarWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // Width capped at the view's content width, height unconstrained.
        tokenLayout.measure(
                MeasureSpec.makeMeasureSpec(contactBarWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        tokenLayout.layout(0, 0, tokenLayout.getMeasuredWidth(), tokenLayout.getMeasuredHeight());

        final Bitmap bitmap = Bitmap.createBitmap(tokenLayout.getWidth(),
                tokenLayout.getHeight(),
                Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(bitmap);
        tokenLayout.draw(canvas);

        final Context context = getContext();
        assert context != null;
        final BitmapDrawable bd = new BitmapDrawable(context.getResources(), bitmap);
        // The ImageSpan sizes itself from these bounds.
        bd.setBounds(0, 0, bd.getIntrinsicWidth(), bd.getIntrinsicHeight());

        // Dropping the last character matches the range addParticipant gives the spans.
        return new ParticipantTokenSpan(bd, ssb.toString().substring(0, ssb.length() - 1), participantArg);
    }

    /**
     * Add new single Jabber ID to be displayed as pill in the view.
     *
     * @param participantArg the added participant
     */
    public final void addParticipant(final RoomMember participantArg) {
        // Runs later on the UI thread via post; the duplicate check is done then, against
        // participants as updated by earlier posted adds.
        post(new Runnable() {
            @Override
            public void run() {
                if (participants.contains(participantArg)) {
                    return;
                }

                final SpannableStringBuilder ssb;
                ssb = buildTokenText(participantArg.getJid());

                final ParticipantTokenSpan tokenSpan;
                tokenSpan = createTokenSpan(participantArg, ssb, false);
                final SelectionSpan selectionSpan = new SelectionSpan();

                // Partially typed search text is removed so the token takes its place.
                if (getCurrentToken().length() > 0) {
                    deleteCurrentToken();
                }

                final Editable editable = getText();
                if (editable == null) {
                    return;
                }
                int startPos = editable.length();
                // Leaves the last character of ssb outside both spans. With "<a>, " appended at
                // 10, the spans cover 10..14 and the space at 14 is plain text; removeParticipant
                // deletes one character past the span end to take it too.
                int endPos = startPos + ssb.length() - 1;

                editable.append(ssb);
                editable.setSpan(tokenSpan, startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Same range as the token span; findTokenSpan and setSpanSelected depend on the
                // pair matching.
                editable.setSpan(selectionSpan, startPos, endPos,  Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                setSelection(editable.length());
            }
        });
    }

    /**
     * Remove participant from the view.
     *
     * @param participantArg the participant to be removed.
     */
    public final void removeParticipant(final RoomMember participantArg) {
        // Posted like addParticipant; removes every token whose participant equals the argument.
        post(new Runnable() {
            @Override
            public void run() {
                Editable editable = TokenTextView.this.getText();
                if (editable == null) {
                    return;
                }

                int spanLength = editable.length();
                for (ParticipantTokenSpan span : editable.getSpans(0, spanLength, ParticipantTokenSpan.class)) {
                    if (span.getParticipant().equals(participantArg)) {
                        // Delete the token span from the specified position
                        int startPos = editable.getSpanStart(span);
                        int endPos = editable.getSpanEnd(span);
                        // The +1 takes the character left after each token. Deleting all text of
                        // an EXCLUSIVE_EXCLUSIVE span removes it, which reaches onSpanRemoved and
                        // updates participants and the listener.
                        editable.delete (startPos, endPos + 1);
                    }
                }
            }
        });
    }

    @Override
    protected void onSelectionChanged(final int selStart, final int selEnd) {
        Editable spannable = getText();
        // Moving the cursor onto a token end pulls it back to the token start; selecting exactly a
        // token's range marks that token selected and unmarks the previous one.
        int spanLength = spannable.length();
        for (SelectionSpan span : spannable.getSpans(0, spanLength, SelectionSpan.class)) {
            int spanStart = spannable.getSpanStart(span);
            int spanEnd = spannable.getSpanEnd(span);

            if (selStart == spanEnd) {
                // The nested onSelectionChanged this triggers has selStart at spanStart, so it
                // does not move the cursor again.
                setSelection(spanStart);
            }
            if (selStart == spanStart && selEnd == spanEnd) {
                for (SelectionSpan spanToUnMark : getText().
                        getSpans(0, getText().length(), SelectionSpan.class)) {
                    if (spanToUnMark.equals(selectedSpan)) {
                        setSpanSelected(spanToUnMark, false);
                    }
                }
                setSpanSelected(span, true);
            }
        }
        super.onSelectionChanged(selStart, selEnd);
    }

    /**
     * Use this to select span between begin character and end character.
     *
     * @param span the span which is wanted to be selected.
     * @param selectSpan true select and false to deselect.
     */
    private void setSpanSelected(final SelectionSpan span, final boolean selectSpan) {
        // Swaps the token's image for the selected or plain layout; the spans are replaced, not
        // changed.
        final Editable spannable = getText();
        if (spannable == null) {
            return;
        }

        ParticipantTokenSpan tokenSpan = findTokenSpan(span);

        if (tokenSpan != null) {
            ParticipantTokenSpan[] spans = spannable.getSpans(0, spannable.length(), ParticipantTokenSpan.class);
            for (ParticipantTokenSpan participantTokenSpan : spans) {
                if (participantTokenSpan.getParticipant().equals(tokenSpan.getParticipant())) {
                    // begin comes from the selection span and end from the token span; both were
                    // set over the same range.
                    int begin = spannable.getSpanStart(span);
                    int end = spannable.getSpanEnd(tokenSpan);
                    // Detaching the watcher keeps the swap from touching participants or calling
                    // onTokenRemoved; it is reattached over the whole text below.
                    spannable.removeSpan(spanWatcher);
                    spannable.removeSpan(tokenSpan);
                    spannable.removeSpan(span);

                    ParticipantTokenSpan replacingTokenSpan = createTokenSpan(tokenSpan.getParticipant(),
                            buildTokenText(tokenSpan.getParticipant().getJid()), selectSpan);
                    spannable.setSpan(replacingTokenSpan, begin, end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // A fresh SelectionSpan replaces the old one, so selectedSpan must point at
                    // this new object for later equals checks to match.
                    SelectionSpan replacingSpan = new SelectionSpan();
                    spannable.setSpan(replacingSpan, begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(spanWatcher, 0, spannable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                    if (selectSpan) {
                        selectedSpan = replacingSpan;
                    } else {
                        selectedSpan = null;
                    }
                }
            }
        }
    }

    /**
     * Use this to find ParticipantTokenSpan with SelectionSpan.
     *
     * @param span SelectionSpan
     * @return ParticipantTokenSpan
     */
    private ParticipantTokenSpan findTokenSpan(final SelectionSpan span) {
        // Pairs the index of the given SelectionSpan with the ParticipantTokenSpan at the same
        // index, assuming both arrays list tokens in the same order. Returns null when the span is
        // not in the text.
        final Editable spannable = getText();
        ParticipantTokenSpan[] spans = spannable.getSpans(0, spannable.length(), ParticipantTokenSpan.class);
        SelectionSpan[] selectionSpans = spannable.getSpans(0, spannable.length(), SelectionSpan.class);
        ParticipantTokenSpan tokenSpan = null;
        for (int i = 0; i < selectionSpans.length; i++) {
            if (selectionSpans[i] == span) {
                tokenSpan = spans[i];
            }
        }
        return tokenSpan;
    }

    /**
     * Listener for clicked span.
     */
    private class SelectionSpan extends ClickableSpan {
        @Override
        public void onClick(final View textView) {
            // Tapping the selected token removes it; tapping another token moves the selection to
            // it.
            if (selectedSpan != null) {
                if (selectedSpan.equals(this)) {
                    ParticipantTokenSpan tokenSpan = findTokenSpan(this);
                    // Removal is posted and matches by participant, so it still finds the token
                    // after setSpanSelected below swaps its spans.
                    removeParticipant(tokenSpan.getParticipant());
                    setSpanSelected(this, false);
                    return;
                } else {
                    setSpanSelected(selectedSpan, false);
                }
            }
            setSpanSelected(this, true);
        }
    }
}
