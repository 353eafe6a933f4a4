/*
 * Wraps an HTTP entity so that writing its body reports the share of bytes sent as a percentage.
 * writeTo routes the wrapped entity's output through a counting filter stream. After every write,
 * the filter calls the callback with transferred divided by total, times 100. The total is the
 * content length read when writing starts, so an unknown length (-1) or zero gives a negative or
 * non-finite value.
 */
package com.brirevan.cougar.utils.form16signer.http.entity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

public class ProgressHttpEntityWrapper extends HttpEntityWrapper {
	
	public interface ProgressCallback {
		void progress(float progress);
	}

	private final ProgressCallback progressCallback;

	public ProgressHttpEntityWrapper(final HttpEntity wrapped, final ProgressCallback progressCallback) {
		super(wrapped);
		this.progressCallback = progressCallback;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		// An already-wrapped stream is reused as it is, so bytes written through nested wrappers
		// are not counted twice.
		wrappedEntity.writeTo(out instanceof ProgressFilterOutputStream ? out : new ProgressFilterOutputStream(out, progressCallback, getContentLength()));
	}

	static class ProgressFilterOutputStream extends FilterOutputStream {
		private final ProgressCallback progressCallback;
		private long transferred;
		private long totalBytes;

		ProgressFilterOutputStream(final OutputStream out, final ProgressCallback progressCallback, long totalBytes) {
			super(out);
			this.progressCallback = progressCallback;
			this.transferred = 0;
			this.totalBytes = totalBytes;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// Passing the whole block on at once, rather than FilterOutputStream's per-byte
			// default, sends one callback per block instead of one per byte.
			out.write(b, off, len);
			transferred += len;
			progressCallback.progress(getCurrentProgress());
		}
		
		@Override
		public void write(int b) throws IOException {
			out.write(b);
			transferred++;
			progressCallback.progress(getCurrentProgress());
		}
		
		private float getCurrentProgress() {
			// For example, 512 of 2048 bytes gives 0.25 * 100 = 25.0.
			return ((float)transferred/totalBytes)*100;
		}
	}
}
