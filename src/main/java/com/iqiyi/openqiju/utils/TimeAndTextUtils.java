/*
 * Collects formatting and checking helpers for text: localized date, time and duration strings,
 * phone number and email checks, dotted version comparison, an image file path under the public
 * DCIM folder, and string shortening. Each localized formatter chooses a Chinese or English
 * pattern through isChineseLocale and reuses one shared static SimpleDateFormat per pattern.
 * formatRelativeDay and formatRelativeDateTime store the case they chose in the static timeState.
 * formatRelativeTime calls formatRelativeDay and only then reads timeState, so that call order
 * must be kept.
 */
package com.iqiyi.openqiju.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.text.TextUtils;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.app.QijuApp;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeAndTextUtils {

	// 0: 不同年份, 1: 不同周, 2: 昨天, 3: 本周其他天, 4: 今天, 5: 其他
	private static int timeState;

	/**
	 * The cn and en formatter pairs below are chosen per call by isChineseLocale. They are created
	 * once and shared by every method in this class.
	 */
	private static SimpleDateFormat cnMonthDayTimeFormat = new SimpleDateFormat(
			"MM月dd日 HH:mm", Locale.SIMPLIFIED_CHINESE);
	private static SimpleDateFormat enMonthDayTimeFormat = new SimpleDateFormat(
			"MMM dd HH:mm", Locale.ENGLISH);

	private static SimpleDateFormat cnYearMonthDayTimeFormat = new SimpleDateFormat(
			"yyyy年MM月dd日 HH:mm", Locale.SIMPLIFIED_CHINESE);
	private static SimpleDateFormat enYearMonthDayTimeFormat = new SimpleDateFormat(
			"MMM dd, yyyy HH:mm", Locale.ENGLISH);

	private static SimpleDateFormat cnMonthDayFormat = new SimpleDateFormat(
			"MM月dd日", Locale.SIMPLIFIED_CHINESE);
	private static SimpleDateFormat enMonthDayFormat = new SimpleDateFormat(
			"MMM dd", Locale.ENGLISH);

	private static SimpleDateFormat cnYearMonthDayFormat = new SimpleDateFormat(
			"yyyy年MM月dd日", Locale.SIMPLIFIED_CHINESE);
	private static SimpleDateFormat enYearMonthDayFormat = new SimpleDateFormat(
			"MMM dd, yyyy", Locale.ENGLISH);
	private static SimpleDateFormat cnAmPmTimeFormat = new SimpleDateFormat(
			"aaahh:mm", Locale.SIMPLIFIED_CHINESE);
	private static SimpleDateFormat enAmPmTimeFormat = new SimpleDateFormat(
			"hh:mm aaa", Locale.ENGLISH);

	private static SimpleDateFormat enYearDateFormat = new SimpleDateFormat(
			"MMM dd, yyyy", Locale.ENGLISH);
	private static SimpleDateFormat cnYearDateFormat = new SimpleDateFormat(
			"yyyy年MM月dd日", Locale.SIMPLIFIED_CHINESE);
	private static SimpleDateFormat enMonthDayShortFormat = new SimpleDateFormat(
			"MMM dd", Locale.ENGLISH);
	private static SimpleDateFormat enSlashDateFormat = new SimpleDateFormat(
			"MM/dd", Locale.ENGLISH);
	private static SimpleDateFormat cnSlashDateFormat = new SimpleDateFormat(
			"MM/dd", Locale.SIMPLIFIED_CHINESE);
	private static SimpleDateFormat cnWeekdayFormat = new SimpleDateFormat(
			"EE", Locale.SIMPLIFIED_CHINESE);
	private static SimpleDateFormat enWeekdayFormat = new SimpleDateFormat(
			"EE", Locale.ENGLISH);
	/**
	 * Uses the default locale and a 12-hour clock with no AM/PM marker. formatRelativeDateTime
	 * adds the period name from getDayPeriodName itself.
	 */
	private static SimpleDateFormat timeOfDayFormat = new SimpleDateFormat(
			"hh:mm", Locale.getDefault());

	private static SimpleDateFormat cnMonthFormat = new SimpleDateFormat(
			"M月", Locale.SIMPLIFIED_CHINESE);
	private static SimpleDateFormat enMonthFormat = new SimpleDateFormat(
			"MMM", Locale.ENGLISH);
	private static SimpleDateFormat cnYearMonthFormat = new SimpleDateFormat(
			"yyyy年M月", Locale.SIMPLIFIED_CHINESE);
	private static SimpleDateFormat enYearMonthFormat = new SimpleDateFormat(
			"yyyy/MMM", Locale.ENGLISH);
	private static SimpleDateFormat dayOfMonthFormat = new SimpleDateFormat(
			"dd", Locale.getDefault());

	/**
	 * Type codes returned by getPhoneNumberType. A number that fits none of the three patterns
	 * gets -1.
	 */
	private static final int PHONE_NUMBER_CHINA = 10000;
	private static final int PHONE_NUMBER_TAIWAN = 10001;
	private static final int PHONE_NUMBER_US = 10002;

	/**
	 * Allows an optional "+" or "00", an optional 86, and one optional space or hyphen, then an
	 * 11-digit number starting with 1 and a second digit of 3, 5, 7 or 8. Separators are allowed
	 * inside the number, so "+86 138-1234-5678" matches.
	 */
	private static final String REGEX_PHONE_NUMBER_CHINA = "^([+]|(00))?(86)?[-\\s]?((1[-\\s]?[3578]{1}\\d{2}[-\\s]?\\d{3})|(1[3578]{1}\\d{1}[-\\s]?\\d{4}))[-\\s]?\\d{4}$";
	/**
	 * Either an optional "+" or "00" with an optional 886 and separator, or a leading 0, followed
	 * by 9 and eight more digits. For example, "0912345678" matches.
	 */
	private static final String REGEX_PHONE_NUMBER_TAIWAN = "^((([+]|(00))?(886)?[-\\s]?)|0)9\\d{8}$";
	/**
	 * Allows an optional prefix and an optional 1, then groups of 3, 3 and 4 digits with optional
	 * separators between them. For example, "555 123 4567" matches.
	 */
	private static final String REGEX_PHONE_NUMBER_US = "^([+]|(00))?(1)?[-\\s]?\\d{3}[-\\s]?\\d{3}[-\\s]?\\d{4}$";

	/**
	 * 判断手机号码类型：中国大陆、台湾、美国，都不匹配时返回 -1
	 */
	public static int getPhoneNumberType(String paramString) {
		// Order matters: "13812345678" also fits the US pattern, read as 1 plus ten digits, but it
		// is reported as China because that pattern is tried first.
		if (matchesRegex(REGEX_PHONE_NUMBER_CHINA, paramString)) {
			return PHONE_NUMBER_CHINA;
		}
		if (matchesRegex(REGEX_PHONE_NUMBER_TAIWAN, paramString)) {
			return PHONE_NUMBER_TAIWAN;
		}
		if (matchesRegex(REGEX_PHONE_NUMBER_US, paramString)) {
			return PHONE_NUMBER_US;
		}
		return -1;
	}

	/**
	 * 检查一个字符串是否符合正则表达式的规则，需要完全匹配
	 */
	private static boolean matchesRegex(String regex, String str) {
		// Compiles the pattern on every call. matches() needs the whole string to fit, not just a
		// substring, and a null str throws, which is why callers such as isPhoneNumber check for
		// emptiness first.
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(str);
		return matcher.matches();
	}

	/**
	 * Returns "" if the package lookup throws. The exception is only printed.
	 */
	public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

	/**
	 * Compares the dotted parts numerically, one pair at a time, up to the shorter length. For
	 * example, "1.9" against "1.10" compares 9 < 10 and returns true, and "2.0" against "1.9"
	 * returns false at the first part. A part that is not an integer, such as "1.x", makes the
	 * result false.
	 */
	public static boolean isVersionLess(String version, String target) {
		String[] first = version.split("[.]");
		String[] second = target.split("[.]");
		int num = 0;
		if (first.length > second.length)
			num = second.length;
		else
			num = first.length;
		int f = 0;
		int s = 0;
		for (int i = 0; i < num; i++) {
			try {
				f = Integer.parseInt(first[i]);
				s = Integer.parseInt(second[i]);
			} catch (Exception e) {
				return false;
			}
			if (f < s) {
				return true;
			} else if (f == s) {
				continue;
			} else {
				return false;
			}
		}
        // Every shared part is equal here, so the shorter version counts as less: "1.2" against
        // "1.2.0" gives true, and equal strings give false.
        if (first.length < second.length)
            return true;
        else
            return false;
	}

	/**
	 * Only builds a path; no file is created. The QiyiLive folder under DCIM is created if it is
	 * missing, and "" is returned if that fails. The millisecond timestamp gives a name such as
	 * IMG_yyyyMMdd_HHmmss_SSS.jpg, so two calls within the same millisecond get the same path.
	 */
	public static String createImageFilePath() {
        // DCIM 是系统相册目录名
        File imageDir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "QiyiLive");
        if (!imageDir.exists())
            if (!imageDir.mkdirs()) {
                LogUtil.logWarn("QiyiLiveApp", "failed to create directory");
                return "";
            }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.SIMPLIFIED_CHINESE)
            .format(new Date());
        String imageFileName = imageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg";
        return imageFileName;
    }

    public static boolean isPhoneNumber(String str) {
        return !TextUtils.isEmpty(str) && TimeAndTextUtils.getPhoneNumberType(str) != -1;
    }

    public static boolean isEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }

        return matchesRegex("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*", email);
    }

    /**
     * Keeps len/2 characters from each end around "...". For example, "abcdefghij" with len 5
     * gives "ab...ij". The result can be longer than len, and an odd len drops the middle
     * character. A negative len makes substring throw, which is caught so the original string is
     * returned.
     */
    public static String abbreviateMiddle(String str, int len) {
        if (TextUtils.isEmpty(str))
            return "";
        else if (str.length() <= len) {
            return str;
        } else {
            String shortstr = "";
            try {
                String sub1 = str.substring(0, len / 2);
                String sub2 = str.substring(str.length() - len / 2, str.length());

                shortstr = sub1 + "..." + sub2;
            } catch (Exception e) {
                e.printStackTrace();
                shortstr = str;
            }

            return shortstr;
        }
    }

    /**
     * True when the default locale's language code ends with "zh". Every cn/en choice in this
     * class goes through this check.
     */
    private static boolean isChineseLocale() {
        return Locale
            .getDefault().getLanguage().endsWith(Locale.CHINESE.getLanguage());
    }

    public static String formatSmartDateTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return formatSmartDateTime(calendar);
    }

    public static String formatSmartDateTime(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        return formatSmartDateTime(calendar);
    }

    /**
     * Only the year is compared with now. A time in another year gets the full year pattern;
     * otherwise month, day and time are shown. The millis are wrapped as a Long because
     * DateFormat.format accepts a Number.
     */
    public static String formatSmartDateTime(Calendar calendar) {
        Calendar currentCalendar = Calendar.getInstance();
        long timeMillis = calendar.getTimeInMillis();
        if (isChineseLocale()) {
            if (calendar.get(Calendar.YEAR) != currentCalendar.get(Calendar.YEAR)) {
                return cnYearMonthDayTimeFormat.format(Long.valueOf(timeMillis));
            } else {
                return cnMonthDayTimeFormat.format(Long.valueOf(timeMillis));
            }
        } else {
            if (calendar.get(Calendar.YEAR) != currentCalendar.get(Calendar.YEAR)) {
                return enYearMonthDayTimeFormat.format(Long.valueOf(timeMillis));
            } else {
                return enMonthDayTimeFormat.format(Long.valueOf(timeMillis));
            }
        }

    }

    public static String formatSmartDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return formatSmartDate(calendar);
    }

    public static String formatSmartDate(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        return formatSmartDate(calendar);
    }

    /**
     * Same year rule as formatSmartDateTime, but with no time of day.
     */
    public static String formatSmartDate(Calendar calendar) {
        Calendar currentCalendar = Calendar.getInstance();
        long timeMillis = calendar.getTimeInMillis();
        if (isChineseLocale()) {
            if (calendar.get(Calendar.YEAR) != currentCalendar.get(Calendar.YEAR)) {
                return cnYearMonthDayFormat.format(Long.valueOf(timeMillis));
            } else {
                return cnMonthDayFormat.format(Long.valueOf(timeMillis));
            }
        } else {
            if (calendar.get(Calendar.YEAR) != currentCalendar.get(Calendar.YEAR)) {
                return enYearMonthDayFormat.format(Long.valueOf(timeMillis));
            } else {
                return enMonthDayFormat.format(Long.valueOf(timeMillis));
            }
        }
    }

    /**
     * 相对日期加上带上午/下午的时间，今天的消息只显示时间
     */
    public static String formatRelativeTime(Context context, long time) {
        // This call sets timeState, which the branches below read. Moving it after them would
        // leave the state from an earlier call.
        String dateStr = formatRelativeDay(context, time);
        String timeStr;
        if (isChineseLocale()) {
            if (timeState == 4) {
                dateStr = "";
            }
            timeStr = cnAmPmTimeFormat.format(Long.valueOf(time));
            // Replaces a leading AM or PM marker, if the formatter produced one, with the app's
            // own strings.
            if (timeStr.startsWith("AM")) {
                timeStr = timeStr.replace("AM", context.getString(R.string.qiju_time_am));
            } else if (timeStr.startsWith("PM")) {
                timeStr = timeStr.replace("PM", context.getString(R.string.qiju_time_pm));
            }
        } else {
            // English output joins the date with " at" for another year or week (states 0 and 1),
            // and drops the date for today (state 4). For example, a time last week gives "Mar 05
            // at 10:30 AM", and a time today gives " 10:30 AM" with a leading space.
            switch (timeState) {
                case 0:
                case 1:
                    dateStr = dateStr + " at";
                    break;
                case 4:
                    dateStr = "";
                    break;
                default:
                    break;
            }
            timeStr = enAmPmTimeFormat.format(Long.valueOf(time));
        }
        return dateStr + " " + timeStr;
    }

    /**
     * 按语言显示带上午/下午的时间
     */
    public static String formatTimeOfDay(Context context, long time) {
        String timeStr;
        if (isChineseLocale()) {
            timeStr = cnAmPmTimeFormat.format(Long.valueOf(time));
        } else {
            timeStr = enAmPmTimeFormat.format(Long.valueOf(time));
        }
        return timeStr;
    }

    /**
     * 显示相对日期，如“今天”，“昨天”，“星期一”等等。其他情况返回日期，
     * 如中文 yyyy年MM月dd日 或英文 Dec 31, 2015
     */
    public static String formatRelativeDay(Context context, long time) {
        // Checks run in a fixed order: another year (state 0), another week of the year (state 1),
        // yesterday (state 2), another weekday of this week (state 3), and today (state 4). Each
        // check assumes the earlier ones failed, so reordering them changes the result. A later
        // day of the current week also matches state 3 and shows its weekday name.
        Calendar now = Calendar.getInstance();
        int todayDay = now.get(Calendar.DAY_OF_YEAR);

        Calendar playTime = Calendar.getInstance();
        playTime.setTimeInMillis(time);
        int timeDay = playTime.get(Calendar.DAY_OF_YEAR);
        if (playTime.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
            timeState = 0;
            if (isChineseLocale()) {
                return cnYearDateFormat.format(playTime.getTime());
            } else {
                return enYearDateFormat.format(playTime.getTime());
            }
        }
        if (playTime.get(Calendar.WEEK_OF_YEAR) != now.get(Calendar.WEEK_OF_YEAR)) {
            timeState = 1;
            if (isChineseLocale()) {
                return cnSlashDateFormat.format(playTime.getTime());
            } else {
                return enMonthDayShortFormat.format(playTime.getTime());
            }
        }
        // DAY_OF_YEAR minus 1 only compares days within the same year and week, because the
        // earlier checks have already returned for anything else.
        if (timeDay == (todayDay - 1)) {
            timeState = 2;
            return context.getResources().getString(R.string.qiju_time_yesterday);
        }
        if (playTime.get(Calendar.DAY_OF_WEEK) != now.get(Calendar.DAY_OF_WEEK)) {
            timeState = 3;
            if (isChineseLocale()) {
                return cnWeekdayFormat.format(playTime.getTime());
            } else {
                return enWeekdayFormat.format(playTime.getTime());
            }
        }
        if (timeDay == todayDay) {
            timeState = 4;
            return context.getResources().getString(R.string.qiju_time_today);
        }
        timeState = 5;
        if (isChineseLocale()) {
            return cnYearDateFormat.format(playTime.getTime());
        } else {
            return enYearDateFormat.format(playTime.getTime());
        }
    }

    /**
     * Uses the same order of cases as formatRelativeDay with two differences. In English, another
     * week is shown as MM/dd. For today, the result is the period name joined with hh:mm, for
     * example "上午10:30" in Chinese or "10:30 AM" otherwise.
     */
    public static String formatRelativeDateTime(Context context, long time) {
        Calendar now = Calendar.getInstance();
        int todayDay = now.get(Calendar.DAY_OF_YEAR);

        Calendar playTime = Calendar.getInstance();
        playTime.setTimeInMillis(time);
        int timeDay = playTime.get(Calendar.DAY_OF_YEAR);
        if (playTime.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
            timeState = 0;
            if (isChineseLocale()) {
                return cnYearDateFormat.format(playTime.getTime());
            } else {
                return enYearDateFormat.format(playTime.getTime());
            }
        }
        if (playTime.get(Calendar.WEEK_OF_YEAR) != now.get(Calendar.WEEK_OF_YEAR)) {
            timeState = 1;
            if (isChineseLocale()) {
                return cnSlashDateFormat.format(playTime.getTime());
            } else {
                return enSlashDateFormat.format(playTime.getTime());
            }
        }
        if (timeDay == (todayDay - 1)) {
            timeState = 2;
            return context.getResources().getString(R.string.qiju_time_yesterday);
        }
        if (playTime.get(Calendar.DAY_OF_WEEK) != now.get(Calendar.DAY_OF_WEEK)) {
            timeState = 3;
            if (isChineseLocale()) {
                return cnWeekdayFormat.format(playTime.getTime());
            } else {
                return enWeekdayFormat.format(playTime.getTime());
            }
        }
        if (timeDay == todayDay) {
            timeState = 4;
            return joinByLocale(
                getDayPeriodName(context, playTime.get(Calendar.HOUR_OF_DAY)),
                timeOfDayFormat.format(playTime.getTime()));
        }
        timeState = 5;
        if (isChineseLocale()) {
            return cnYearDateFormat.format(playTime.getTime());
        } else {
            return enYearDateFormat.format(playTime.getTime());
        }
    }

    /**
     * Hours 0–5 map to early morning and 6–11 to morning. Every other value, including anything
     * outside 0–23, maps to afternoon.
     */
    public static String getDayPeriodName(Context context, int hour) {
        if (hour >= 0 && hour < 6) {
            return context.getResources().getString(R.string.qiju_time_early_morning);
        } else if (hour >= 6 && hour < 12) {
            return context.getResources().getString(R.string.qiju_time_am);
        } else {
            return context.getResources().getString(R.string.qiju_time_pm);
        }
    }

    /**
     * Chinese text is joined without a space in the given order. Other locales put second before
     * first with a space between them.
     */
    public static String joinByLocale(String first, String second) {
        if (isChineseLocale()) {
            return first + second;
        } else {
            return second + " " + first;
        }
    }

    /**
     * duration 以秒为单位，不足一分钟显示秒，否则显示小时和四舍五入后的分钟
     */
    public static String formatDuration(Context context, long duration) {
        // Negative durations are clamped, so -5 becomes "0" plus the seconds unit.
        if (duration < 0) {
            duration = 0;
        }
        if (duration < 60) {
            return duration + context.getResources().getString(R.string.qiju_time_second);
        }

        // Worked example: 3599 gives hour 0, minute 59 and second 59. Since 59 > 30, minute rounds
        // up to 60, which the next step turns into hour 1, minute 0, so only the hour is shown. A
        // remainder of exactly 30 seconds does not round up: 90 gives 1 minute.
        long hour = duration / 3600;
        long minute = (duration % 3600) / 60;
        long second = (duration % 3600) % 60;
        if (second > 30) {
            minute += 1;
        }

        if (minute == 60) {
            hour += 1;
            minute = 0;
        }
        String durationStr = "";
        if (hour > 0) {
            durationStr += hour + context.getResources().getString(R.string.qiju_time_hour);
        }
        if (minute > 0) {
            durationStr += minute + context.getResources().getString(R.string.qiju_time_minute);
        }

        return durationStr;
    }

    /**
     * Returns only the month name, with the year added when it differs from the current year. For
     * example, Chinese gives "3月" in the current year and "2015年3月" otherwise.
     */
    public static String formatDateWithYear(long milli) {
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTimeInMillis(System.currentTimeMillis());

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milli);
        if (currentCalendar.get(Calendar.YEAR) != calendar.get(Calendar.YEAR)) {
            if (isChineseLocale()) {
                return cnYearMonthFormat.format(milli);
            } else {
                return enYearMonthFormat.format(milli);
            }
        } else {
            if (isChineseLocale()) {
                return cnMonthFormat.format(milli);
            } else {
                return enMonthFormat.format(milli);
            }
        }
    }

    /**
     * Returns the short weekday name, such as "Tue" in English.
     */
    public static String formatWeekday(long milli) {
        if (isChineseLocale()) {
            return cnWeekdayFormat.format(milli);
        } else {
            return enWeekdayFormat.format(milli);
        }
    }

    public static String formatDayOfMonth(long milli) {
        return dayOfMonthFormat.format(milli);
    }

    /**
     * Gives the same result as the time part of formatRelativeTime in both locales, without any
     * date.
     */
    public static String formatTimeLocalized(Context context, long milli) {
        String str;
        if (isChineseLocale()) {
            str = cnAmPmTimeFormat.format(Long.valueOf(milli));
            if (str.startsWith("AM")) {
                str = str.replace("AM", context.getString(R.string.qiju_time_am));
            } else if (str.startsWith("PM")) {
                str = str.replace("PM", context.getString(R.string.qiju_time_pm));
            }
        } else {
            str = enAmPmTimeFormat.format(Long.valueOf(milli));
        }
        return str;
    }

    /**
     * DAY_OF_WEEK_IN_MONTH is 1 for days 1–7, 2 for days 8–14, and so on, reaching 5 only on days
     * 29–31. For example, the 10th gives 2, which becomes "2nd" in English and stays "2" in
     * Chinese. The value 5 uses the "last" string instead.
     */
    public static String formatRepeatMonthly(long startTime) {

        Date newDate = new Date(startTime);
        Calendar cal = Calendar.getInstance();
        cal.setTime(newDate);
        int weekOfMonth = cal.get(Calendar.DAY_OF_WEEK_IN_MONTH);

        //每月的第几个星期几
        if (weekOfMonth < 5) {
            String text = "" + weekOfMonth;
            if (!isChineseLocale()) {
                switch (weekOfMonth) {
                    case 1:
                        text += ("st");
                        break;
                    case 2:
                        text += ("nd");
                        break;
                    case 3:
                        text += ("rd");
                        break;
                    case 4:
                    default:
                        text += ("th");
                        break;
                }
            }
            // Resources come from the QijuApp instance rather than a passed Context. The format
            // arguments are the ordinal text and then the weekday name.
            return String.format(QijuApp.getInstance().getResources().getString(R.string.qiju_meetings_repeat_type_repeat_everymonth),
                    text,
                    formatWeekday(startTime));
        } else {
            return String.format(QijuApp.getInstance().getResources().getString(R.string.qiju_meetings_repeat_type_repeat_everymonth_last), formatWeekday(startTime));
        }
    }

    public static String nullToEmpty(final String str) {
        return str == null ? "" : str;
    }

}
