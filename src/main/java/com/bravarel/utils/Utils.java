/*
 * Turns hashtags and @-mentions in a text into styled, clickable spans, and fills a view with a
 * comment's relative time. parseLinks chooses a regex from its mode string and gives every match a
 * colour, optional bold and a ClickableSpan that reports the match to the listener. In users-only
 * mode it then deletes each mention's leading '@'.
 */
package com.bravarel.utils;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.bravarel.app.ParseUtils;
import com.bravarel.listener.ClickableStringPartListener;
import com.bravarel.pojo.Comment;
import com.bravarel.pojo.User;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    /**
     * Accepted values of parseLinks' tag argument; any other value makes it return null before
     * touching the builder.
     */
    public static final String CONFIG_PARSE_BOTH = "both";
    public static final String CONFIG_PARSE_TAGS = "tags";
    public static final String CONFIG_PARSE_USERS = "users";

    public static SpannableStringBuilder parseLinks(SpannableStringBuilder ss, final String text, boolean bold_text, final User user, final ClickableStringPartListener listener, final String tag) {
        Pattern pattern = null;
        ArrayList<Integer> deletePositions = new ArrayList<>();

        // A hashtag is '#' plus one or more characters other than '#', whitespace and . , ? ! \ /
        // = + &. A mention is '@', then a letter, digit or underscore, then at least one more of
        // those or '-' or '.', so '@ab' matches and '@a' does not.
        if (tag.equals(CONFIG_PARSE_BOTH))
            pattern = Pattern.compile("\\#[^\\#\\s\\.\\,\\?\\!\\\\/\\=\\+\\&]+|\\@[A-Za-z0-9\\_][A-Za-z0-9\\-\\_\\.]+", Pattern.CASE_INSENSITIVE);
        else if (tag.equals(CONFIG_PARSE_TAGS))
            pattern = Pattern.compile("\\#[^\\#\\s\\.\\,\\?\\!\\\\/\\=\\+\\&]+", Pattern.CASE_INSENSITIVE);
        else if (tag.equals(CONFIG_PARSE_USERS))
            pattern = Pattern.compile("\\@[A-Za-z0-9\\_][A-Za-z0-9\\-\\_\\.]+", Pattern.CASE_INSENSITIVE);

        if (pattern == null) {
            return null;
        }

        Matcher matcherTag = pattern.matcher(text);

        // Offsets come from text, so a builder passed in must hold the same characters at the same
        // positions.
        if (ss == null) {
            ss = new SpannableStringBuilder(text);
        }

        try {
            int indexStart;
            int indexEnd;

            while (matcherTag.find()) {

                indexStart = matcherTag.start();
                indexEnd = matcherTag.end();
                final String clickString = text.substring(indexStart, indexEnd);

                ss.setSpan(new ForegroundColorSpan(Color.rgb(0, 135, 227)), indexStart, indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new BackgroundColorSpan(0), indexStart, indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (bold_text) {
                    ss.setSpan(new StyleSpan(Typeface.BOLD), indexStart, indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                ss.setSpan(new ClickableSpan() {

                    private TextPaint textpaint;

                    public void onClick(View tv) {
                        // In both mode the reported mode comes from the match's first character,
                        // so '@name' is sent as users and '#tag' as tags; in a single mode the tag
                        // is passed through unchanged.
                        if (tag.equals(CONFIG_PARSE_BOTH) && clickString.startsWith("@")) {
                            listener.onClick(user, clickString, CONFIG_PARSE_USERS);
                        } else if (tag.equals(CONFIG_PARSE_BOTH)) {
                            listener.onClick(user, clickString, CONFIG_PARSE_TAGS);
                        } else {
                            listener.onClick(user, clickString, tag);
                        }
                        changeSpanBgColor(tv);
                    }

                    // Turns off the default link underline and background on every draw, and keeps
                    // the paint so changeSpanBgColor can apply the same settings again after a
                    // click.
                    public void updateDrawState(TextPaint ds) {
                        textpaint = ds;
                        textpaint.bgColor = 0;
                        textpaint.setUnderlineText(false);
                        ds.bgColor = 0;
                        ds.setUnderlineText(false);
                    }

                    public void changeSpanBgColor(View tv) {
                        updateDrawState(textpaint);
                        tv.setBackgroundColor(0);
                        tv.invalidate();
                    }
                }, indexStart, indexEnd, 0);

                if (tag.equals(CONFIG_PARSE_USERS)) {
                    deletePositions.add(indexStart);
                }
            }

        } catch (Exception e) {
            // A failure stops further matching but keeps spans already set, and the '@' removal
            // below still runs.
            e.printStackTrace();
        }

        // strip the leading '@' of each user mention, shifting for earlier removals
        int counter = 0;
        // Offsets arrive in ascending order because find scans left to right; e.g. mentions found
        // at 0 and 10 delete [0,1) then [9,10).
        for (Integer index : deletePositions) {
            ss.delete(index - counter, index + 1 - counter);
            counter++;
        }

        return ss;
    }

    public static void buildCommentStatus(TextView statusView, Comment comment) {
        String status = ParseUtils.getTimeAgoString(comment.createdAt);
        statusView.setText(status);
    }
}
