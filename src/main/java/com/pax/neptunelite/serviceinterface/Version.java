package com.pax.neptunelite.serviceinterface;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Version operations;<br>
 * include pack and unpack
 */
public class Version {
	private static Version version;

	private Version() {

	}

	public static synchronized Version getInstance() {
		if (version == null) {
			version = new Version();
		}
		return version;
	}

	/**
	 * Add the version information into an integer represented the provider
	 * version. Date format is yyyyMMdd
	 */
	public int pack(VersionEntity versionEntity) {
		// The cast to short wraps past 32767 days, roughly the year 2059. Unparseable dates fall
		// back to 0, which is 19700101.
		short days = daysFromEpoch(versionEntity.getDate());
		byte[] bDays = shortToByteArray(days);
		byte[] bVer = new byte[4];
		bVer[0] = bDays[0];
		bVer[1] = bDays[1];
		bVer[2] = (byte) versionEntity.getSubVer();
		bVer[3] = (byte) versionEntity.getLevel();
		return intFromByteArray(bVer, 0);
	}

	/**
	 * Get the version date and sub ver from the version number. Date format is
	 * yyyyMMdd
	 */
	public VersionEntity unpack(int version) {
		byte[] bVer = intToByteArray(version);
		byte[] bDays = new byte[2];
		bDays[0] = bVer[0];
		bDays[1] = bVer[1];
		short days = shortFromByteArray(bDays, 0);
		String date = getDate(days);
		// bVer[2] and bVer[3] are signed bytes. Values 128-255 packed earlier come back negative
		// here.
		return createEntity(date, bVer[2], bVer[3]);
	}

	/**
	 * Create a model of version information. Date format is yyyyMMdd
	 */
	public VersionEntity createEntity(String date, int subVer, int level) {
		return new VersionEntity(date, subVer, level);
	}

	@SuppressLint("SimpleDateFormat")
	private short daysFromEpoch(String date) {
		short days = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			Date versionDate = sdf.parse(date);
			Date epoch = sdf.parse("19700101");
			long diff = versionDate.getTime() - epoch.getTime();
			// Integer division of the milliseconds between dates. Both are parsed in UTC, which
			// has no daylight saving time, so whole days divide exactly.
			days = (short) (diff / (1000 * 60 * 60 * 24));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return days;
	}

	@SuppressLint("SimpleDateFormat")
	private String getDate(int days) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date epoch = sdf.parse("19700101");
			// The 1000L forces long arithmetic so that days times ms-per-day does not overflow
			// int.
			epoch.setTime(epoch.getTime() + days * 1000L * 60 * 60 * 24);
			return sdf.format(epoch);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	private byte[] shortToByteArray(short number) {
		return new byte[] { (byte) ((number >>> 8) & 0xff),
				(byte) (number & 0xff) };
	}

	private int intFromByteArray(byte[] bytes, int offset) {
		// Each shifted byte is masked because a byte is sign-extended to int. Without the masks, a
		// negative low byte would set all the higher bits.
		return bytes[offset] << 24 & 0xFF000000 | bytes[offset + 1] << 16
				& 0xFF0000 | bytes[offset + 2] << 8 & 0xFF00
				| bytes[offset + 3] & 0xFF;
	}

	private byte[] intToByteArray(int number) {
		return new byte[] { (byte) ((number >>> 24) & 0xff),
				(byte) ((number >>> 16) & 0xff),
				(byte) ((number >>> 8) & 0xff), (byte) (number & 0xff) };
	}

	private short shortFromByteArray(byte[] bytes, int offset) {
		return (short) (bytes[offset] << 8 & 0xFF00 | bytes[offset + 1] & 0xFF);
	}

	public class VersionEntity {
		private String date;
		private int subVer;
		private int level;

		public VersionEntity(String date, int subVer, int level) {
			super();
			this.date = date;
			this.subVer = subVer;
			this.level = level;
		}

		public String getDate() {
			return date;
		}

		public int getSubVer() {
			return subVer;
		}

		public int getLevel() {
			return level;
		}

	}
}
