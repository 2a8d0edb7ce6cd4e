/*
 * Watches an input stream and closes it if nobody does within thirty seconds. create records the
 * creation stack and, unless the outermost frame belongs to a java. package, builds a tracker that
 * starts a daemon thread. The thread sleeps, then reports the creation frame to standard error and
 * closes the stream if setClosed was not called. setClosed marks the tracker and interrupts the
 * sleep.
 */
package ca.pelvirex.java.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

public class CloseTracker implements Runnable {
	/**
	 * Set after the first notice is printed, so the notice appears only once.
	 */
	private static boolean spewed = false;

	private String createStack;

	private Thread thread;
	private InputStream in;

	private boolean closed;

	private CloseTracker(InputStream in, String createStack) {
		this.createStack = createStack;
		this.thread = new Thread(this, "close-tracker");
		thread.setDaemon(true);
		thread.start();
		this.in = in;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(30 * 1000);
		} catch (InterruptedException e) {
		}
		if (!closed) {
			System.err.println("Input stream was not closed in time."
					+ "  Created " + createStack.trim());
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static String getStackTrace(Throwable t) {
		return getStackTrace(t, -1);
	}

	public static String getStackTrace(Throwable t, int numLines) {
		String result = "";
		if (t == null) {
			return null;
		}
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		String trace = sw.toString();
		// With numLines 3, only the first three lines starting with a tab and "at" are kept, and a
		// tab and "..." is appended if any line remains unread.
		if (numLines > 0) {
			BufferedReader lines = new BufferedReader(new StringReader(trace));
			int numRead = 0;
			try {
				String currLine = lines.readLine();
				while (currLine != null && numRead < numLines) {
					if (currLine.startsWith("\tat")) {
						result += currLine + "\n";
						numRead++;
					}
					currLine = lines.readLine();
				}
				if (currLine != null) {
					result += "\t...";
				}
			} catch (IOException ioe) {
				ioe.printStackTrace(System.err);
			}
		} else {
			result = trace;
		}
		return result;
	}

	public void setClosed() {
		this.closed = true;
		this.thread.interrupt();
	}

	public static CloseTracker create(final InputStream stream) {
		if (!spewed && System.out != null) {
			System.out.println("Using java.io.InputStream with open detection.");
			spewed = true;
		}

		final String createStack = getStackTrace(new RuntimeException("here"));
		String[] split = createStack.split("\n");
		String last = split[split.length - 1];
		// The last line of the trace is the outermost caller; when it lies in a java. package no
		// tracker is made and null is returned.
		if (last.trim().startsWith("at java.")) {
			return null;
		} else {
			return new CloseTracker(stream, last);
		}
	}
}
