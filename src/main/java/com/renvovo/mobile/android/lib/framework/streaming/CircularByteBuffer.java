package com.renvovo.mobile.android.lib.framework.streaming;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A fixed-size in-memory pipe between threads. Bytes written to the output stream are read from
 * the input stream. A write larger than the free space blocks until the reader drains it. After
 * the output stream is closed, the reader gets the remaining bytes and then -1.
 */
public class CircularByteBuffer {

	private final byte[] buffer;

	/** Index of the next byte to read. */
	private int readPosition = 0;

	/** Number of bytes waiting to be read. */
	private int available = 0;

	private boolean closed = false;

	private final InputStream in = new InputStream() {

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			int n = read(b, 0, 1);
			return (n < 0) ? -1 : (b[0] & 0xff);
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			synchronized (CircularByteBuffer.this) {
				if (len == 0) {
					return 0;
				}
				while (available == 0) {
					if (closed) {
						return -1;
					}
					waitForChange();
				}
				int n = Math.min(len, available);
				for (int i = 0; i < n; i++) {
					b[off + i] = buffer[readPosition];
					readPosition = (readPosition + 1) % buffer.length;
				}
				available -= n;
				CircularByteBuffer.this.notifyAll();
				return n;
			}
		}
	};

	private final OutputStream out = new OutputStream() {

		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			synchronized (CircularByteBuffer.this) {
				while (len > 0) {
					if (closed) {
						throw new IOException("Write to a closed buffer");
					}
					if (available == buffer.length) {
						waitForChange();
						continue;
					}
					int n = Math.min(len, buffer.length - available);
					int writePosition = (readPosition + available) % buffer.length;
					for (int i = 0; i < n; i++) {
						buffer[writePosition] = b[off + i];
						writePosition = (writePosition + 1) % buffer.length;
					}
					available += n;
					off += n;
					len -= n;
					CircularByteBuffer.this.notifyAll();
				}
			}
		}

		@Override
		public void close() {
			synchronized (CircularByteBuffer.this) {
				closed = true;
				CircularByteBuffer.this.notifyAll();
			}
		}
	};

	public CircularByteBuffer(int capacity) {
		buffer = new byte[capacity];
	}

	public InputStream getInputStream() {
		return in;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	/**
	 * Called with the lock held. An interrupt ends the wait as an IOException.
	 */
	private void waitForChange() throws IOException {
		try {
			wait();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
	}
}
