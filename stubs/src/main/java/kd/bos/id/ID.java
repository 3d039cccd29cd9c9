// Stand-in for the platform's kd.bos.id.ID: unique increasing long ids within this JVM.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {
	private static final AtomicLong LAST = new AtomicLong();

	private ID() {
	}

	public static long genLongId() {
		// millis << 12 leaves room for 4096 ids per millisecond; past that it borrows from the next.
		long candidate = System.currentTimeMillis() << 12;
		while (true) {
			long last = LAST.get();
			long next = Math.max(candidate, last + 1);
			if (LAST.compareAndSet(last, next)) {
				return next;
			}
		}
	}
}
