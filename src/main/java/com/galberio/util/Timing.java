package com.galberio.util;

import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Logs how long operations take. Between startStatistics and logStatistics the times logged are
 * also summed per operation, and the sums are logged at the end.
 */
public final class Timing
{
	private static final Logger log = Logger.getLogger(Timing.class);

	/** Total milliseconds and count per operation, or null when no statistics are collected. */
	private static Map<String, long[]> statistics;

	private Timing()
	{
	}

	/** @return the current time in milliseconds, to pass to logTime. */
	public static long start()
	{
		return System.currentTimeMillis();
	}

	/**
	 * Logs the time since start for the operation.
	 * 
	 * @return the current time, so the next step can be timed from here.
	 */
	public static synchronized long logTime(String operation, String detail, long start)
	{
		long now = System.currentTimeMillis();
		long elapsed = now - start;
		if (log.isDebugEnabled())
			log.debug(operation + " " + detail + ": " + elapsed + " ms");
		if (statistics != null) {
			long[] sum = statistics.get(operation);
			if (sum == null)
				statistics.put(operation, sum = new long[2]);
			sum[0] += elapsed;
			sum[1]++;
		}
		return now;
	}

	/** Starts summing the logged times per operation. */
	public static synchronized void startStatistics()
	{
		statistics = new TreeMap<String, long[]>();
	}

	/** Logs the sums collected since startStatistics and stops collecting. */
	public static synchronized void logStatistics(String title)
	{
		if (statistics == null)
			return;
		if (log.isDebugEnabled()) {
			StringBuilder text = new StringBuilder(title).append(':');
			for (Map.Entry<String, long[]> e : statistics.entrySet())
				text.append("\n  ").append(e.getKey()).append(": ").append(e.getValue()[0])
						.append(" ms in ").append(e.getValue()[1]).append(" calls");
			log.debug(text);
		}
		statistics = null;
	}

}
