package org.dorvitor.scheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * The lines of a resolve trace; its text is one line each.
 */
public class TraceDebugCapture {
	private final List<String> mLines = new ArrayList<String>();

	public synchronized void add(String aLine) {
		mLines.add(aLine);
	}

	/**
	 * Replaces this capture's lines with a copy of aOther's.
	 */
	public void cloneFrom(TraceDebugCapture aOther) {
		List<String> lines;
		// Only one lock is held at a time, so two captures cloning from each other cannot
		// deadlock. Cloning from itself also works, since the copy is taken first.
		synchronized (aOther) {
			lines = new ArrayList<String>(aOther.mLines);
		}
		synchronized (this) {
			mLines.clear();
			mLines.addAll(lines);
		}
	}

	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		for (String line : mLines) {
			sb.append(line).append('\n');
		}
		return sb.toString();
	}
}
