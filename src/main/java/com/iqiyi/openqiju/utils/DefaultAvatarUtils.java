/*
 * Builds a placeholder avatar from a person's name and passes it to ImageLoaderHelper to show
 * while the image at iconUrl loads. Each public load method cuts the name to one or two initials
 * with getInitials, picks a background colour, builds a LetterDrawable with createAvatarDrawable,
 * and then hands it to displayImageWithDrawable. The colour comes from a seed, is fixed blue, or
 * is given by the caller. getInitials uses the leading letters of names made of Latin letters and
 * the trailing characters of other names, with care for UTF-16 surrogate pairs such as emoji.
 */
package com.iqiyi.openqiju.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.ImageView;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.image.ImageLoaderHelper;
import com.iqiyi.openqiju.ui.widget.drawable.LetterDrawable;

public class DefaultAvatarUtils {

	/**
	 * Background colour resources, indexed 0 to 2 by the seed-based overloads. The modulus 3 used
	 * there must match the length of this array.
	 */
	private static int[] avatarColors = {
			R.color.qiju_default_user_icon_bg_blue,
			R.color.qiju_default_user_icon_bg_orange,
			R.color.qiju_default_user_icon_bg_purples };

	public static void loadDefaultAvatar(Context context, String name,
			ImageView iv, String iconUrl) {
		// name must be non-null here because hashCode is called on it. The same name therefore
		// always maps to the same colour.
		long hashcode = name.hashCode();
		loadDefaultAvatar(context, name, hashcode, iv, iconUrl);
	}

	public static void loadDefaultAvatar(Context context, String name,
			long seed, ImageView iv, String iconUrl) {
		// For a long, seed % 3 lies in -2..2, so Math.abs gives an index from 0 to 2. For example,
		// seed -7 gives -1, then 1, which is the orange entry.
		int bg = (int) Math.abs(seed % 3);
		loadAvatarWithColor(context, name,
				context.getResources().getColor(avatarColors[bg]), iv, iconUrl);
	}

	public static void loadDefaultAvatar(Context context, String name,
			int textSize, long seed, ImageView iv, String iconUrl) {
		// Uses the same colour pick as the overload above, but also passes a caller-chosen text
		// size.
		int bg = (int) Math.abs(seed % 3);
		loadAvatarWithSize(context, name, textSize,
				context.getResources().getColor(avatarColors[bg]), iv, iconUrl);
	}

	public static void loadBlueDefaultAvatar(Context context, String name,
			ImageView iv, String iconUrl) {
		loadAvatarWithColor(context, name, context
				.getResources().getColor(R.color.qiju_default_user_icon_bg_blue), iv, iconUrl);
	}

	public static void loadAvatarWithColor(Context context, String name,
			int bgColor, ImageView iv, String iconUrl) {
		LetterDrawable drawable = createAvatarDrawable(context, getInitials(name)
				.trim(), bgColor);
		ImageLoaderHelper.displayImageWithDrawable(iv, iconUrl, drawable);

	}

	public static void loadAvatarWithSize(Context context, String name,
			int textSize, int bgColor, ImageView iv, String iconUrl) {
		LetterDrawable drawable = createAvatarDrawable(context, getInitials(name)
				.trim(), textSize, bgColor);
		ImageLoaderHelper.displayImageWithDrawable(iv, iconUrl, drawable);

	}

	public static LetterDrawable createAvatarDrawable(Context context,
			String name, int textSize, long seed, int textStyle,
			int maxTextSize, int bgColor) {
		return createAvatarDrawable(context, getInitials(name).trim(),
				textSize, bgColor, maxTextSize, textStyle);
	}

	public static LetterDrawable createAvatarDrawable(Context context, String initials,
			int bgColor) {

		// Default look: the system default typeface at 13sp, converted to pixels for this
		// context's display.
		LetterDrawable drawable = LetterDrawable.builder().beginConfig()
				.setFont(Typeface.DEFAULT)
				.setFontSize(UIUtils.getSpToPix(context, 13)).endConfig()
				.build(initials, bgColor);
		return drawable;
	}

	public static LetterDrawable createAvatarDrawable(Context context, String initials, int textSize, int bgColor) {
		LetterDrawable drawable = null;
		// A textSize of zero or less falls back to the 13sp drawable.
		if (textSize > 0) {
			drawable = LetterDrawable.builder().beginConfig()
					.setFont(Typeface.DEFAULT)
					.setFontSize(UIUtils.getSpToPix(context, textSize)).endConfig()
					.build(initials, bgColor);
		} else {
			drawable = createAvatarDrawable(context, initials, bgColor);
		}
		return drawable;
	}

	public static LetterDrawable createAvatarDrawable(Context context, String initials, int textSize, int bgColor, int maxTextSize, int textStyle) {
		LetterDrawable drawable = null;
		// buildFixedSize is used only when textSize is positive and both maxTextSize and textStyle
		// are greater than it; otherwise the 13sp drawable is built. For example, textSize 12,
		// maxTextSize 20 and textStyle 14 pass, while textStyle 0 falls back.
		if (textSize > 0 && maxTextSize > textSize && textStyle > textSize) {
			drawable =  LetterDrawable.builder().beginConfig()
					.setFont(Typeface.DEFAULT)
					.setFontSize(UIUtils.getSpToPix(context, textSize)).setTextStyle(textStyle).setMaxTextSize(maxTextSize)
					.endConfig().buildFixedSize(initials, bgColor);
		} else {
			drawable = createAvatarDrawable(context, initials, bgColor);
		}
		return drawable;
	}

	/**
	 * Returns at most two characters, or "" for null, empty or all-blank input. For Latin names,
	 * "john  smith" splits on runs of spaces into "js", and "Alice" gives "Al". Other names keep
	 * their end, so a three-character name returns its last two characters.
	 */
	public static String getInitials(String name) {
		if (TextUtils.isEmpty(name)) {
			return "";
		}
		name = name.trim();
		if (TextUtils.isEmpty(name)) {
			return "";
		}
		// 是否全是英文
		if (isLatinLetters(name)) {
			// 如果是多段英文
			if (hasMultipleWords(name)) {
				String[] words = name.split(" +");
				return "" + words[0].charAt(0) + words[1].charAt(0);
			}
			// 如果是单段英文字母
			int length = name.length();
			if (length > 2) {
				return name.substring(0, 2);
			} else {
				return name.substring(0, length);
			}
		} else {
			// 非英文
			int length = name.length();
			if (length > 1) {
				// 最后两个字符中含有 emoji 的组成字符
				int pos = lastInvalidCharIndex(name);
				// A pos below length - 2 means the trailing two units hold no surrogate, so that
				// case takes the plain last-two path below.
				if (pos != -1 && pos >= name.length() - 2) {
					if (pos == name.length() - 1) {
						// 最后一个字符是 emoji 的组成字符
						String first = new String(name.substring(0, length - 1));
						if (lastInvalidCharIndex(first) == first.length() - 1) {
							// 最后两个字符都是 emoji 的组成字符
							return name.substring(length - 2, length);
						} else {
							return name.substring(length - 1, length);
						}
					} else {
						// 倒数第二个字符是 emoji 的组成字符，只取最后一个字符
						return name.substring(length - 1, length);
					}
				} else {
					// 如果最后两个字不是emoji
					if (length > 2) {
						return name.substring(length - 2, length);
					} else {
						return name.substring(0, length);
					}
				}
			} else {
				// length is 1 here, so the single character is returned.
				return name.substring(length - 1, length);
			}
		}
	}

	private static boolean hasMultipleWords(String name) {
		return name.split(" +").length > 1;
	}

	/**
	 * Spaces between words are allowed because the name is split on runs of spaces. Any other
	 * character outside A–Z and a–z, such as a digit or a hyphen, makes the result false.
	 */
	public static boolean isLatinLetters(String name) {
		if (TextUtils.isEmpty(name)) {
			return false;
		}
		String[] words = name.split(" +");
		for (int i = 0; i < words.length; i++) {
			String word = words[i];
			for (int j = 0; j < word.length(); j++) {
				if (word.charAt(j) < 'A' || word.charAt(j) > 'Z') {
					if (word.charAt(j) < 'a' || word.charAt(j) > 'z') {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Scans from the end and returns the index of the last character rejected by isValidXmlChar,
	 * or -1 if there is none.
	 */
	public static int lastInvalidCharIndex(String name) {
		for (int i = name.length() - 1; i >= 0; i--) {
			if (!isValidXmlChar(name.charAt(i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Rejects the surrogate range 0xD800–0xDFFF, 0xFFFE, 0xFFFF, and the control characters
	 * 0x01–0x1F other than tab, line feed and carriage return.
	 */
	public static boolean isValidXmlChar(char ch) {
		return (ch == 0x0 || ch == 0x9 || ch == 0xA || ch == 0xD || ch >= 0x20
				&& ch <= 0xD7FF || ch >= 0xE000 && ch <= 0xFFFD || ch >= 0x10000
				&& ch <= 0x10FFFF);
	}
}
