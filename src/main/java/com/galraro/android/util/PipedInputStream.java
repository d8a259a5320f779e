package com.galraro.android.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/*
 * -----------------------------------------------------------------------------
 * The reading end of a pipe: the bytes a PipedOutputStream writes in one
 * thread are read here in another. It works like java.io.PipedInputStream,
 * with a buffer of the size asked for, except that
 *  - closing either end only ends the writing: what is already in the buffer
 *    can still be read, and then read() answers -1. The stream server's
 *    providers close both ends as soon as a whole track is written, while the
 *    server is still sending the rest of the buffer;
 *  - neither end checks whether the thread on the other side is still alive
 *    (a provider's thread ends once it has written everything).
 * A write into a closed pipe fails with an IOException; a write into a full
 * buffer waits until the reader makes room.
 * -----------------------------------------------------------------------------
 */
public class PipedInputStream extends InputStream {

	/**
	 * Used only by the no-argument constructor.
	 */
	private static final int DEFAULT_PIPE_SIZE = 1024;

	private final byte[] buffer;
	/** Where the next byte is read from. */
	private int readPosition = 0;
	/** How many bytes are in the buffer. */
	private int count = 0;
	private boolean connected = false;
	private boolean closed = false;

	public PipedInputStream() {
		this(DEFAULT_PIPE_SIZE);
	}

	public PipedInputStream(int pipeSize) {
		if (pipeSize <= 0) {
			throw new IllegalArgumentException("Pipe size <= 0");
		}
		buffer = new byte[pipeSize];
	}

	/**
	 * Connects this end to the writing end.
	 */
	public void connect(PipedOutputStream source) throws IOException {
		source.connect(this);
	}

	synchronized void setConnected() throws IOException {
		if (connected) {
			throw new IOException("Already connected");
		}
		connected = true;
	}

	/**
	 * Takes the writer's bytes, waiting while the buffer is full.
	 */
	synchronized void receive(byte[] bytes, int offset, int length) throws IOException {
		while (length > 0) {
			// Checked on every pass, so a close during a wait on a full buffer ends the write with
			// an IOException. Bytes already copied stay readable.
			if (closed) {
				throw new IOException("Pipe closed");
			}
			// wait releases this monitor, so read can free space. The loop checks the state again
			// after every wake-up.
			if (count == buffer.length) {
				waitForOtherEnd();
				continue;
			}
			// Ring buffer: writing starts just past the last unread byte and wraps around.
			// Example: size 1024, readPosition 1000, count 30 gives writePosition 6.
			int writePosition = (readPosition + count) % buffer.length;
			// Copies no more than the free space and no farther than the array end. Example: size
			// 1024, readPosition 100, count 900 gives writePosition 1000 and 124 bytes free. The
			// first pass copies 24 bytes, and the next pass copies up to 100 more from index 0.
			int n = Math.min(length, Math.min(buffer.length - count, buffer.length - writePosition));
			System.arraycopy(bytes, offset, buffer, writePosition, n);
			count += n;
			offset += n;
			length -= n;
			// Wakes a reader waiting for bytes.
			notifyAll();
		}
	}

	/**
	 * The writer has closed its end: nothing more will come.
	 */
	synchronized void receivedLast() {
		closed = true;
		notifyAll();
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		int n = read(one, 0, 1);
		// Masks to 0..255 so that a 0xFF byte is not mistaken for end of stream.
		return n < 0 ? -1 : (one[0] & 0xFF);
	}

	@Override
	public synchronized int read(byte[] bytes, int offset, int length) throws IOException {
		// A read before connect fails instead of waiting for bytes that cannot come.
		if (!connected) {
			throw new IOException("Pipe not connected");
		}
		// A zero-length read returns 0 even on a closed, empty pipe.
		if (length == 0) {
			return 0;
		}
		// Bytes left in a closed pipe are still returned; -1 comes only once the pipe is empty.
		while (count == 0) {
			if (closed) {
				return -1;
			}
			waitForOtherEnd();
		}
		// Returns at most the run up to the array end; the wrapped part comes on the next call.
		int n = Math.min(length, Math.min(count, buffer.length - readPosition));
		System.arraycopy(buffer, readPosition, bytes, offset, n);
		readPosition = (readPosition + n) % buffer.length;
		count -= n;
		// Wakes a writer waiting for room.
		notifyAll();
		return n;
	}

	/**
	 * The bytes that can be read without waiting.
	 */
	@Override
	public synchronized int available() {
		return count;
	}

	@Override
	public synchronized void close() {
		closed = true;
		notifyAll();
	}

	/**
	 * Callers must hold this monitor; every caller is synchronized. An interrupt becomes an
	 * InterruptedIOException, so stream callers see an IOException.
	 */
	private void waitForOtherEnd() throws InterruptedIOException {
		try {
			wait();
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		}
	}
}
