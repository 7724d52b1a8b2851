/*
 * Collects bytes written to it and hands them to a log4j Logger as one message at a fixed Level on
 * each flush, or automatically once more than 5 MiB are pending. Zero bytes are dropped, and a
 * buffer holding exactly the line separator is discarded instead of logged. close flushes any
 * pending bytes, after which write throws.
 */
package de.dalrivex.bootstrap.log;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A class that implements an OutputStream that will write all messages using a predefined Logger.
 *
 */
@SuppressWarnings({"checkstyle:WriteTag"})
public class LoggingOutputStream extends OutputStream {

	/** The maximum length of a line buffer */
	private final static int MAX_BUFFER_LENGTH = 5 * 1024 * 1024;

	/** The default length of a line buffer */
	private final static int DEFAULT_BUFFER_LENGTH = 2048;

	/** The line separator used by the OS */
	private final static String LINE_SEPERATOR = System.getProperty("line.separator");

	/** Whether or not this stream has already been closed */
	private boolean closed;

	/** A buffer to record the received bytes */
	private byte[] buffer;

	/** The number of bytes used in the buffer */
	private int count;

	/** The current capacity of the buffer */
	private int currentBufferLength;

	/** The logger we forward the messages to */
	private Logger log;

	/** The priority we log the messages with */
	private Level level;

	/**
	 * Creates a new OutputStream that will pass any received bytes to the
	 * specified to the given {@link Logger} using the given {@link Level}.
	 * Will throw a {@link IllegalArgumentException} if one of the given argument is <code>null</code>
	 * @param log the logger we will pass all the output to
	 * @param level the level we will pass all the output with
	 */
	public LoggingOutputStream(Logger log, Level level) throws IllegalArgumentException {
		if (log == null || level == null)
			throw new IllegalArgumentException("The logger and/or log level must be not null");
		this.log = log;
		this.level = level;
		currentBufferLength = DEFAULT_BUFFER_LENGTH;
		// The buffer starts at 2048 bytes.
		buffer = new byte[currentBufferLength];
		count = 0;
	}

	/**
	 * Writes the specified <code>byte</code> to this OutputStream. Throws an
	 * {@link IOException} if this OutputStream is closed. Zero bytes are ignored.
	 */
	@SuppressWarnings("javadoc")
	@Override
	public void write(int b) throws IOException {
		if (closed) {
			throw new IOException("The stream has already been closed.");
		}

		// Zero bytes are skipped, so they never appear in the logged text.
		if (b == 0) {
			return;
		}

		// capacity is too small:

		if (count == currentBufferLength) {
			// The buffer grows linearly: a full 2048-byte buffer becomes 4096, then 6144, and the
			// old contents are copied each time.
			int newBufferLength = currentBufferLength + DEFAULT_BUFFER_LENGTH;
			byte[] newBuffer = new byte[newBufferLength];
			System.arraycopy(buffer, 0, newBuffer, 0, currentBufferLength);
			buffer = newBuffer;
			currentBufferLength = newBufferLength;
		}

		// update buffers
		buffer[count] = (byte) (b & 0xff);
		count++;

		// flush when message is greater than 5 Mb
		if (count > MAX_BUFFER_LENGTH) {
			flush();
		}
	}

	/**
	 * Flushes this OutputStream and forces any buffered output bytes to be written out to the {@link Logger}.
	 * The message that is written will not be terminated with the platforms line seperator, so either provide
	 * your own line seperator characters or use a {@link java.io.PrintStream} to wrap this
	 * stream.
	 */
	@SuppressWarnings("javadoc")
	@Override
	public void flush() {
		if (count == 0) {
			return;
		}

		// don't log out blank lines
		if (count == LINE_SEPERATOR.length()) {
			if (((char)buffer[0]) == LINE_SEPERATOR.charAt(0) && 
				((count == 1) || 
				 ((count == 2) && ((char)buffer[1]) == LINE_SEPERATOR.charAt(1)))) {

				// reset buffer
				count = 0;
				return;
			}
		}

		// forward the message to the logger
		
		byte [] bytes = new byte[count];
		System.arraycopy( buffer, 0, bytes, 0, count );
		// Decodes the bytes with the platform default charset.
		String str = new String( bytes );

		log.log(level, str);     // <--- this uses log4j to log the stream
		
		// reset buffer
		count = 0;
	}

	/**
	 * Closes this OutputStream and releases any system resources associated
	 * with the OutputStream. Will flush any remaining bytes in the OutputStream
	 */
	@SuppressWarnings("javadoc")
	@Override
	public void close() {
		// flush runs before closed is set, so pending bytes are still logged. Later writes throw,
		// so count stays 0 and any further flush or close logs nothing.
		flush();
		closed = true;
	}
}
