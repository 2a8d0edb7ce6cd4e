/*
 * Tests CloseTracker by sending System.err to a buffer before each test and restoring it
 * afterwards, then checking what the tracker prints and whether it closes the tracked stream. Each
 * stream's close only sets a flag, so a test can see a close happen.
 */
package ca.pelvirex.java.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CloseTrackerTest {
	private final PrintStream oldErr = System.err;
	private final ByteArrayOutputStream err = new ByteArrayOutputStream();

	@Before
	public void captureErr() {
		System.setErr(new PrintStream(err, true));
	}

	@After
	public void restoreErr() {
		System.setErr(oldErr);
	}

	private static ByteArrayInputStream stream(final AtomicBoolean closed) {
		return new ByteArrayInputStream(new byte[16]) {
			@Override
			public void close() {
				closed.set(true);
			}
		};
	}

	@Test
	public void openStreamIsReportedAndClosed() throws Exception {
		AtomicBoolean closed = new AtomicBoolean();
		CloseTracker.create(stream(closed));
		// The outermost frame of this trace is the location the report is expected to name after
		// "Created at".
		StackTraceElement[] here = new Throwable().getStackTrace();
		// Polls every 100 ms, up to 350 times (35 seconds), and stops as soon as the stream is
		// closed.
		for (int i = 0; i < 350 && !closed.get(); i++) {
			Thread.sleep(100);
		}
		assertTrue(closed.get());
		assertTrue(err.toString().contains("Input stream was not closed in time.  Created at "
				+ here[here.length - 1]));
	}

	@Test
	public void streamMarkedClosedAtOnceIsLeftAlone() throws Exception {
		AtomicBoolean closed = new AtomicBoolean();
		for (int i = 0; i < 10; i++) {
			CloseTracker.create(stream(closed)).setClosed();
		}
		// Waits one second so that any report or close has time to happen before asserting that
		// none did.
		Thread.sleep(1000);
		assertFalse(closed.get());
		assertEquals("", err.toString());
	}

	@Test
	public void createOnJdkThreadGivesNull() throws Exception {
		// Starts as a non-null marker, so the assertion proves create returned null rather than
		// never running.
		final Object[] tracker = { "unset" };
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				tracker[0] = CloseTracker.create(new ByteArrayInputStream(new byte[0]));
			}
		});
		t.start();
		t.join();
		assertNull(tracker[0]);
	}

	@Test
	public void stackTraceText() {
		Throwable t = new Throwable(new Exception("cause"));
		assertTrue(t.getStackTrace().length > 2);
		// A limit of 2 gives the first two frames as tab-indented "at" lines, then a final
		// ellipsis line.
		assertEquals("\tat " + t.getStackTrace()[0] + "\n\tat " + t.getStackTrace()[1] + "\n\t...",
				CloseTracker.getStackTrace(t, 2));
		// A limit of zero gives the same text as the one-argument form.
		assertEquals(CloseTracker.getStackTrace(t), CloseTracker.getStackTrace(t, 0));
		assertNull(CloseTracker.getStackTrace(null));
	}
}
