/*
 * Turns timestamps in sdf's pattern into display text. toTextTime reformats one to an
 * hour-and-date string. convertDaysAgo stores the epoch time and builds relative labels, one
 * English and one Vietnamese.
 */
package esse.emc2.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeText {
	private final static long MIN_MILI = 60*1*1000;
	private final static long HOUR_MILI = 60*60*1*1000;
	private final static long DAY_MILI = 24*60*60*1*1000;
	
	public String days_ago;
	public String days_ago_en;
	public long time;
	/**
	 * sdf parses input like "Mon Jan 05 14:30:00 +0000 2015"; sdf2 formats output like "14:30 - 05
	 * Jan 15".
	 */
	public static final SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);	
	public static final SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm - dd MMM yy", Locale.US);	
	
	public static String toTextTime(String created_at) throws ParseException{
		Date d = sdf.parse(created_at);		
		return sdf2.format(d);
	}
	
	public void convertDaysAgo(String created_at) {
		try {
			Date d = sdf.parse(created_at.trim());
			Date dNow = new Date();

			time = d.getTime();

			// This local shadows the time field. It holds the age in milliseconds: 90 minutes is
			// 5,400,000, which is over HOUR_MILI, and round(1.5) gives "2h ago".
			long time = dNow.getTime() - d.getTime();
			// 24h
			if (time > DAY_MILI) {
				SimpleDateFormat sdf2 = new SimpleDateFormat("MMM dd", Locale.US);
				SimpleDateFormat sdf3 = new SimpleDateFormat("dd/MM ", Locale.US);
				days_ago_en = sdf2.format(d);
				days_ago = sdf3.format(d);
			} else if (time > HOUR_MILI) {
				int hour =   Math.round((float)time/(3600*1*1000));
				days_ago_en = hour + "h ago";
				days_ago = hour + " giờ trước";
			} else if (time > MIN_MILI) {
				int min =   Math.round((float)time/(60*1*1000));
				days_ago_en = min + "m ago";
				days_ago = min + " phút trước";
			} else if (time <= 0 && time <= -MIN_MILI ) {
				SimpleDateFormat sdf2 = new SimpleDateFormat("MMM dd", Locale.US);
				SimpleDateFormat sdf3 = new SimpleDateFormat("dd/MM ", Locale.US);
				days_ago_en = sdf2.format(d);
				days_ago = sdf3.format(d);
			} else {
				days_ago_en = "a few secs";
				days_ago = "vài giây trước";
			}

		} catch (ParseException e) {
		}
	}
}
