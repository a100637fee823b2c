package com.solrevex.hdf5;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

/**
 * Writes to a {@link SeekableByteChannel} through a buffer. Bytes reach the channel on
 * {@link #flush()}, when the buffer is full, and on {@link #close()}.
 */
public class BufferedOutChannel implements SeekableDataOutputByteChannel, Closeable {

	private final SeekableByteChannel channel;
	private final ByteBuffer buffer;

	/**
	 * Creates a buffered output over the channel, starting at its current position.
	 *
	 * @param channel
	 *            the channel to write to
	 * @param bufferSize
	 *            the buffer size in bytes
	 */
	public BufferedOutChannel(SeekableByteChannel channel, int bufferSize) {
		this.channel = channel;
		this.buffer = ByteBuffer.allocate(bufferSize);
	}

	@Override
	public void write(int b) throws IOException {
		if (!buffer.hasRemaining()) {
			flush();
		}
		buffer.put((byte) b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			if (!buffer.hasRemaining()) {
				flush();
			}
			int chunk = Math.min(len, buffer.remaining());
			buffer.put(b, off, chunk);
			off += chunk;
			len -= chunk;
		}
	}

	/**
	 * Writes the buffered bytes to the channel.
	 *
	 * @throws IOException
	 *             if the channel fails
	 */
	public void flush() throws IOException {
		buffer.flip();
		while (buffer.hasRemaining()) {
			channel.write(buffer);
		}
		buffer.clear();
	}

	/**
	 * Flushes the buffer and closes the channel.
	 */
	@Override
	public void close() throws IOException {
		flush();
		channel.close();
	}
}
