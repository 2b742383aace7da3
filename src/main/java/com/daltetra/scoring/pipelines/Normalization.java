/*
 * Rewrites the values of configured columns according to a per-column Action, turning date values
 * into numbers of seconds or into formatted date strings. Columns without an action pass through
 * untouched. Date strings are recognised as ISO 8601 or RFC 822 by cheap shape checks before a
 * real parse. Any parse failure yields null rather than an exception. The patterns and formatters
 * are instance fields shared by every call on the same object.
 */
package com.daltetra.scoring.pipelines;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class Normalization {
    /**
     * Matched against the whole string: date, 'T' and time to the seconds, then a Z, '+' or '-'
     * somewhere after.
     */
    private       Pattern               isoPattern     = Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}.*(Z|[+-]).*");
	DateTimeFormatter isoFormatter   = ISODateTimeFormat.dateTimeParser();
    final DateTimeFormatter mllibFormatter = DateTimeFormat     .forPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Only searched for with find, so a weekday abbreviation anywhere in the string is enough to
     * try an RFC 822 parse.
     */
    private       Pattern               rfc822Pattern  = Pattern.compile("(Mon|Tue|Wed|Thu|Fri|Sat|Sun)");
    SimpleDateFormat rfc822Format   = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z");
    
	public static final long              EPOCH_SHIFT    = 2208988800L; // seconds from 1900-01-01 to 1970-01-01

    public final Map<String, Action> actions;

    /**
     * toMap pairs columns and actions by position and needs equal lengths; a repeated column keeps
     * its last action.
     */
    public Normalization(String[] columns, Action[] actions) {
        this(toMap(columns, actions));
    }

    public Normalization(Map<String, Action> actions) {
        // Strict parsing makes out-of-range fields throw inside parse; the callers turn that into
        // null instead of a silently rolled-over date.
        rfc822Format.setLenient(false);
        this.actions = actions;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Action> action : actions.entrySet()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(action.getKey()).append("->").append(action.getValue());
        }
        logger.info("Normalize columns " + sb.toString());
    }

    private static Map<String, Action> toMap(String[] columns, Action[] actions) {
        if (columns.length != actions.length) {
            throw new IllegalArgumentException("columns and numeric must have same length");
        }
        HashMap<String, Action> map = new HashMap<>();
        for (int i = 0; i < columns.length; i++) {
            map.put(columns[i], actions[i]);
        }
        return map;
    }

    public Object normalize(String column, Object value) {
        // Columns absent from actions return the value unchanged. CREATE returns null whatever the
        // input is.
        Action action = actions.get(column);
        if (action != null) {
            switch (action) {
            case CREATE:
                return null;
            case TO_EPOCH:
                return normalizeDateToNumber(value, false);
            case TO_MLLIB_EPOCH:
                return normalizeDateToNumber(value, true);
            case TO_STRING:
				return normalizeDateToString(value, false);
			case TO_MLLIB_STRING:
                return normalizeDateToString(value, true);
            }
        }
        return value;
    }

    /**
     * Strings are parsed into seconds. Numbers pass through for the mllib variant and are shifted
     * by EPOCH_SHIFT otherwise, so 0 becomes 2208988800.0. Any other type throws
     * IllegalArgumentException.
     */
    private Object normalizeDateToNumber(Object value, boolean isMllib) {
        if (value == null) {
            return null;
        } else if (value instanceof String) {
            return secondsSinceEpoch((String) value, isMllib);
        } else if (value instanceof Number) {
            if(isMllib){
                return value;
            }
            else {
				return ((Number) value).doubleValue() + Normalization.EPOCH_SHIFT;
            }
        } else {
            throw new IllegalArgumentException("Cannot normalize value of type " + value.getClass().getCanonicalName() + " to ms since epoch");
        }
    }


    /**
     * Strings are reformatted only for the mllib variant. Numbers are read as epoch milliseconds.
     * Other types throw IllegalArgumentException.
     */
    private Object normalizeDateToString(Object value, boolean isMllib) {
        if (value == null) {
            return null;
        } else if (value instanceof String) {
            if(isMllib){
                return mllibFormattedDate((String) value);
            }
            else {
                return value;
            }
        } else if (value instanceof Number) {
            if(isMllib){
                // No zone is set on mllibFormatter, so Joda prints in its default zone, unlike the
                // UTC branch below.
                return mllibFormatter.print(((Number) value).longValue());
            }
            else {
                // isoFormatter only parses, so printing goes through the ISO printer, in UTC.
                return ISODateTimeFormat.dateTime().withZoneUTC().print(((Number) value).longValue());
            }
        } else {
            throw new IllegalArgumentException("Cannot normalize value of type " + value.getClass().getCanonicalName() + " to iso8601");
        }
    }
    
    /**
     * The length guards (18 and 15 characters) and first-character checks cheaply reject strings
     * before any regex or parse. For example, an ISO string parsing to 1500 ms gives 1.5 seconds,
     * or 2208988801.5 once EPOCH_SHIFT is added for the non-mllib form.
     */
    public Double secondsSinceEpoch(String v, boolean isMllib) {
        if (v == null || v.isEmpty()) return null;
        if (v.length() >= 18 && Character.isDigit(v.charAt(0)) && isoPattern.matcher(v).matches()) {
            try {
                return (isMllib? 0 : EPOCH_SHIFT) + isoFormatter.parseMillis(v) / 1000.0;
            } catch (Exception e) {
                return null;
            }
        } else if (v.length() >= 15 && Character.isUpperCase(v.charAt(0)) && rfc822Pattern.matcher(v).find()) {
            try {
                return (isMllib? 0 : EPOCH_SHIFT) + rfc822Format .parse(v).getTime() / 1000.0;
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Uses the same detection as secondsSinceEpoch but emits the yyyy-MM-dd HH:mm:ss text.
     * Unrecognised or unparseable input gives null.
     */
    public String mllibFormattedDate(String v) {
        if (v == null || v.isEmpty()) return null;
        if (v.length() >= 18 && Character.isDigit(v.charAt(0)) && isoPattern.matcher(v).matches()) {
            try {
                return mllibFormatter.print(isoFormatter.parseMillis(v));
            } catch (Exception e) {
                return null;
            }
        } else if (v.length() >= 15 && Character.isUpperCase(v.charAt(0)) && rfc822Pattern.matcher(v).find()) {
            try {
                return mllibFormatter.print(rfc822Format.parse(v).getTime());
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    public static enum Action {
        CREATE,
        TO_EPOCH,
        TO_MLLIB_EPOCH,
        TO_STRING,
        TO_MLLIB_STRING
    }

    private static final Logger logger = Logger.getLogger("dku.scoring");
}
