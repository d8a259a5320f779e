package com.galraro.android.util;

import java.io.IOException;
import java.io.OutputStream;

/*
 * -----------------------------------------------------------------------------
 * The writing end of a pipe (see PipedInputStream): what is written here is
 * read from the connected PipedInputStream in another thread. A write waits
 * while the pipe's buffer is full, and fails once either end is closed.
 * -----------------------------------------------------------------------------
 */
public class PipedOutputStream extends OutputStream {

	/**
	 * Set once by connect; a second connect throws.
	 */
	private PipedInputStream sink = null;

	public PipedOutputStream() {
	}

	/**
	 * Connects this end to the reading end.
	 */
	public synchronized void connect(PipedInputStream sink) throws IOException {
		if (this.sink != null) {
			throw new IOException("Already connected");
		}
		// setConnected throws before sink is recorded, so a failed connect leaves this end
		// unconnected.
		sink.setConnected();
		this.sink = sink;
	}

	@Override
	public void write(int b) throws IOException {
		// Only the low 8 bits of b are written.
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] bytes, int offset, int length) throws IOException {
		if (sink == null) {
			throw new IOException("Pipe not connected");
		}
		// Blocks while the pipe's buffer is full.
		sink.receive(bytes, offset, length);
	}

	/**
	 * Wakes the reader, so it reads what is waiting in the pipe.
	 */
	@Override
	public void flush() {
		if (sink != null) {
			// notifyAll needs the sink's monitor, the same one that receive and read wait on.
			synchronized (sink) {
				sink.notifyAll();
			}
		}
	}

	/**
	 * Ends the writing; the reader reads what is left and then the end of the stream.
	 */
	@Override
	public void close() {
		if (sink != null) {
			sink.receivedLast();
		}
	}
}
