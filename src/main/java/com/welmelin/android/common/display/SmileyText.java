package com.welmelin.android.common.display;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

import uk.co.hihi.connect.R;

import com.belrito.android.common.chat.DrawableEntry;
import com.belrito.android.support.Logger2;

/**
 * Smiley handler class.
 */
public class SmileyText {

	private static final String tag = Logger2.getTag(SmileyText.class);

	/**
	 * Used only by filterHtml2 to decode named entities. Each key includes the leading & and the
	 * trailing ;, matching the substring cut there. Any entity not listed is left as written.
	 */
	private static final Map<String, String> htmlEntities = new HashMap<String, String>()
	{
		{
			put("&lt;", "<");
			put("&gt;", ">");
			put("&amp;", "&");
			put("&quot;", "\"");
			put("&copy;", "©");
			put("&reg;", "®");
			put("&reg;", "®");
			put("&euro;", "€");
			put("&nbsp;", " ");
		}
	};

	/**
	 * Both maps keep insertion order. So getSmileys lists smileys in XML order, and strToHtml2
	 * tries texts in that same order.
	 */
	private static final Map<String, DrawableEntry> smileys = Collections.synchronizedMap(new LinkedHashMap<String, DrawableEntry>());
	/**
	 * Maps a smiley's typed text to its key. strToHtml2 puts the key into the img src, and
	 * filterHtml2 looks that src up in smileys.
	 */
	private static final Map<String, String> smileyKeys = Collections.synchronizedMap(new LinkedHashMap<String, String>());

	private static DrawableEntry[] emptySmileyArray = new DrawableEntry[0];

	/**
	 * After calling this method the smiley list can be used.
	 */
	public static void initSmileysMap2(Context context) throws XmlPullParserException, IOException
	{

		Logger2.log(tag, "initSmileysMap()#started" +
			"   context=" + context);

		XmlResourceParser parser = context.getResources().getXml(R.xml.smiley);
		try
		{
			// The first next() steps past START_DOCUMENT, so the loop starts on the first real
			// event.
			parser.next();
			int event = parser.getEventType();
			while(event != XmlResourceParser.END_DOCUMENT)
			{
				if (event ==  XmlResourceParser.START_TAG)
				{
					String tagName = parser.getName();
					String tagKey = parser.getAttributeValue(null, "name");

					// Elements other than item, and items without a name, are skipped. A repeated
					// name replaces the earlier entry.
					if ("item".equals(tagName) && !TextUtils.isEmpty(tagKey))
					{
						String text = parser.getAttributeValue(null, "text");
						String image = parser.getAttributeValue(null, "image");
						String description = parser.getAttributeValue(null, "description");

						DrawableEntry entry = new DrawableEntry();
						entry.setKey(tagKey);
						entry.setText(text);
						entry.setDrawableName(image);
						entry.setDrawableResId(PresenceUtils.getResourceId(context, image));
						entry.setDescription(description);

						smileys.put(tagKey, entry);
					}
				}

				event = parser.next();
			}
		} catch (Exception ex) {
			Logger2.logException(tag, "Exception while parsing smiley.", ex);
		} finally {
			parser.close();
		}

		// Also initialize the smiley name list.
		XmlResourceParser parser2 = context.getResources().getXml(R.xml.smileylist);
		try
		{
			parser2.next();
			int event2 = parser2.getEventType();
			while(event2 != XmlResourceParser.END_DOCUMENT)
			{
				if ((event2 ==  XmlResourceParser.START_TAG) &&
					("item").equals(parser2.getName()))
				{
					String key = parser2.getAttributeValue(null, "key");
					String text = parser2.getAttributeValue(null, "text");
					// A repeated text keeps its first position in the order but takes the later
					// key.
					smileyKeys.put(text, key);
				}
				event2 = parser2.next();
			}
		} catch (Exception ex) {
			Logger2.logException(tag, "Exception while parsing smileylist.", ex);
		} finally {
			parser2.close();
		}
	}

	/**
	 * Get smiley list.
	 *
	 * @return Returns an array of smiley drawable entries.
	 */
	public static DrawableEntry[] getSmileys()
	{
		// The shared empty array is only returned when the map is empty. Otherwise toArray
		// allocates a new array on each call.
		return smileys.values().toArray(emptySmileyArray);
	}

	/**
	 * Get smiley entry.
	 *
	 * @return Returns drawable entry.
	 */
	public static DrawableEntry getSmiley(String key)
	{
		return smileys.get(key);
	}

	/**
	 * Filter Html.
	 *
	 * Removes paragraph and some other html stuff, replaces smiley images
	 * with their texts and decodes html entities.
	 *
	 * @param html html string
	 * @return Returns a string.
	 */
	public static String filterHtml2(String html)
	{
		Logger2.log(tag, "filterHtml()#started");

		if (TextUtils.isEmpty(html))
		{
			return html;
		}

		// Remove <p>, <u> and <br> tags from html.
		Pattern pattern = Pattern.compile("(</?p[^>]*>)|(</?u[^>]*>)|(<br>)|(<br/>)");
		Matcher matcher = pattern.matcher(html);
		StringBuffer buffer = new StringBuffer();
		String leftPad = null;

		while (matcher.find())
		{
			String match = matcher.group(0);
			if (match.length() > 3)
			{
				leftPad = match.substring(0, 3);
				Logger2.debug(tag, "leftPad=" + leftPad);
			}
			matcher.appendReplacement(buffer, "");
		}

		matcher.appendTail(buffer);
		html = buffer.toString();

	    // Pattern to search for img src="xxx"
		Pattern pattermImgSrc = Pattern.compile("<img\\s+src=['\"]((.)*?)['\"](.)*?>", Pattern.CASE_INSENSITIVE);
		Matcher matcherImgSrc = pattermImgSrc.matcher(html);
		StringBuffer buffer2 = new StringBuffer();

		// Only img tags whose src is a smiley key are rewritten. Other tags never reach
		// appendReplacement, so later copies and appendTail keep them unchanged.
		while (matcherImgSrc.find())
		{
			String src = null;
			Logger2.debug(tag, "matcherImgSrc.group(0)=" + matcherImgSrc.group(0) + " matcherImgSrc.group(1)=" + matcherImgSrc.group(1));
			// Get src from <img src="xxx">
			src = matcherImgSrc.group(1);
			if (smileys.containsKey(src))
			{
				DrawableEntry entry = smileys.get(src);
				// Smiley texts must not contain $ or \, which appendReplacement reads as group
				// references and escapes.
				matcherImgSrc.appendReplacement(buffer2, entry.getText());
			}
		}
		matcherImgSrc.appendTail(buffer2);
		html = buffer2.toString();

		// Decode html entities and decimal or hexadecimal character references.
		if (html.length() > 0)
		{
			int iBeginIndex = html.indexOf("&");

			while (iBeginIndex >= 0)
			{
				int iEndIndex = html.indexOf(";", iBeginIndex + 1);
				if (iEndIndex > 0)
				{
					int iNextBeginIndex = html.indexOf("&", iBeginIndex + 1);
					// If another & comes before the ;, the earlier & is plain text. For example,
					// in "a & b &lt;" decoding restarts at the second &.
					if ((iNextBeginIndex > 0) && (iNextBeginIndex < iEndIndex))
					{
						iBeginIndex = iNextBeginIndex;
						continue;
					}

					String subString = html.substring(iBeginIndex, iBeginIndex + 2);
					if (subString.equals("&#"))
					{
						// The text between &# and ; must be a decimal number, or x or X followed by
						// a hexadecimal number, or parseInt throws NumberFormatException.
						subString = html.substring(iBeginIndex + 2, iEndIndex);
						int code = (subString.startsWith("x") || subString.startsWith("X")) ? Integer.parseInt(subString.substring(1), 16) : Integer.parseInt(subString);
						html = html.substring(0, iBeginIndex) + String.valueOf((char) code) + html.substring(iEndIndex + 1);
						// Moves iEndIndex to just past the inserted char. For "&#65;" at 0, the ;
						// is at 4 and the digits are "65", so 4 - 2 - 1 = 1.
						iEndIndex = iEndIndex - subString.length() - 1;
					}
					else
					{
						subString = html.substring(iBeginIndex, iEndIndex + 1);
						if (htmlEntities.containsKey(subString))
						{
							String val = htmlEntities.get(subString);
							html = html.substring(0, iBeginIndex) + val + html.substring(iEndIndex + 1);
							// Same for a named entity: "a&lt;b" has & at 1 and ; at 4, giving 4 -
							// 4 + 2 = 2, just after "<". Output is never rescanned, so "&amp;lt;"
							// becomes "&lt;" only.
							iEndIndex = iEndIndex - subString.length() + 2;
						}
					}

					// For an unknown entity iEndIndex still points at its ;, so scanning resumes
					// from there.
					iBeginIndex = html.indexOf("&", iEndIndex);
				}
				else
				{
					break;
				}
			}
		}

		return html;
	}

	/**
	 * Converts plain text to html, replacing smiley texts with img tags.
	 *
	 * @return Returns a string.
	 */
	public static String strToHtml2(String str)
	{
		Logger2.log(tag, "strToHtml()#started");

		boolean smileyFound = false;

		if (TextUtils.isEmpty(str))
		{
			return str;
		}

		// Replace smiley strings.
		for (String key : smileyKeys.keySet())
		{
			if (!TextUtils.isEmpty(key) && (str.indexOf(key) >= 0))
			{
				str = str.replace(key, String.format("[SMILYIMG_START]%1$s[SMILYIMG_END]", smileyKeys.get(key)));
				smileyFound = true;
			}
		}

		Logger2.log(tag, "toXmlCharacter()#started");

		if (!TextUtils.isEmpty(str))
		{
			// & must be escaped first, or the & of every entity added below would be escaped
			// again.
			str = str.replace("&", "&amp;");
			str = str.replace("<", "&lt;");
			str = str.replace(">", "&gt;");
			str = str.replace("\"", "&quot;");
			str = str.replace(" ", "&nbsp;");
			str = str.replace("\n", "<br>");
			str = str.replace("©", "&copy;");
			str = str.replace("®", "&reg;");
			str = str.replace("€", "&euro;");
		}

		// The markers hold only letters, brackets and underscores, none of which the escaping
		// touches.
		if (smileyFound)
		{
			// Replace smiley image markers.
			str = str.replace("[SMILYIMG_START]", "<img src='");
			str = str.replace("[SMILYIMG_END]", "'/>");
		}

		return str;
	}

	/**
	 * Converts a spanned text to a plain string, replacing smiley image spans
	 * with the strings named by the smileys' descriptions.
	 */
	public static String convertToStr2(Context context, CharSequence seq)
	{
		Logger2.log(tag, "convertToStr()#started");

		ImageSpan spans[] = null;
		int startOffset = 0;
		String temp = seq.toString();

		if (seq instanceof SpannableString)
		{
			spans = ((SpannableString) seq).getSpans(0, seq.length(), ImageSpan.class);

			// Replacing from the last span back leaves text before each edit unchanged. That keeps
			// offsets read from seq valid in temp for spans earlier in the array.
			for (int i = spans.length - 1; i >= 0; i--)
			{
				ImageSpan span = spans[i];
				// Each span's source must be a smiley key, and its description must name a string
				// resource. Otherwise getSmiley returns null, or getIdentifier returns 0 and
				// getString throws.
				int resId = context.getResources().getIdentifier(getSmiley(span.getSource()).getDescription(), "string", context.getPackageName());
				String replaceString = context.getString(resId);
				startOffset = ((SpannableString) seq).getSpanStart(span);
				int endOffset = ((SpannableString) seq).getSpanEnd(span);

				temp = temp.substring(0, startOffset) + replaceString + temp.substring(endOffset);
			}
		}
		// SpannableString and SpannedString are distinct classes, so at most one branch runs. Any
		// other CharSequence comes back as plain text.
		if (seq instanceof SpannedString)
		{
			spans = ((SpannedString) seq).getSpans(0, seq.length(), ImageSpan.class);

			for (int i = spans.length - 1; i >= 0; i--)
			{
				ImageSpan span = spans[i];
				int resId = context.getResources().getIdentifier(getSmiley(span.getSource()).getDescription(), "string", context.getPackageName());
				String replaceString = context.getString(resId);
				startOffset = ((SpannedString) seq).getSpanStart(span);
				int endOffset = ((SpannedString) seq).getSpanEnd(span);

				temp = temp.substring(0, startOffset) + replaceString + temp.substring(endOffset);
			}
		}
		else if (seq instanceof SpannableStringBuilder)
		{
			final SpannableStringBuilder builder = (SpannableStringBuilder) seq;
			spans = builder.getSpans(0, seq.length(), ImageSpan.class);
			// Order spans by position so the backward loop edits later text first.
			Arrays.sort(spans, new Comparator<ImageSpan>()
			{
				@Override
				public int compare(ImageSpan a, ImageSpan b)
				{
					return builder.getSpanStart(a) - builder.getSpanStart(b);
				}
			});

			for (int i = spans.length - 1; i >= 0; i--)
			{
				ImageSpan span = spans[i];
				int resId = context.getResources().getIdentifier(getSmiley(span.getSource()).getDescription(), "string", context.getPackageName());
				String replaceString = context.getString(resId);
				startOffset = builder.getSpanStart(span);
				int endOffset = builder.getSpanEnd(span);

				temp = temp.substring(0, startOffset) + replaceString + temp.substring(endOffset);
			}
		}
		
		return temp;
	}

}
