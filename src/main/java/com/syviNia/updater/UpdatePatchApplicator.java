/*
 * Rebuilds a new file from a source file and a binary patch, streaming the result to an
 * OutputStream and returning its MD5. patch() checks the signature and source MD5 in an 0x50-byte
 * header, then loops over control triples: it adds diff bytes onto source bytes, copies extra
 * bytes verbatim and moves the source cursor. The output's MD5 must match the digest stored in the
 * header.
 */
package com.syviNia.updater;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Arrays;

public class UpdatePatchApplicator {

	// Applies binary diff patches to files
	private final boolean VERIFY_SOURCE_FILE = true;

	private RandomAccessFile m_patchfile;

	/**
	 * These are independent read cursors into the control, diff and extra sections; each reader
	 * seeks to its cursor first because the three sections share one file pointer.
	 */
	private long m_patchOffsetControl;
	private long m_patchOffsetData;
	private long m_patchOffsetExtra;

	/**
	 * One field serves two jobs: it first hashes the source, then is replaced to hash the output.
	 */
	MessageDigest digester;

	public UpdatePatchApplicator() {

	}

	public byte[] patch(RandomAccessFile sourcefile, RandomAccessFile patchfile,
			OutputStream target) throws Exception {
		// Patch file passed in
		m_patchfile = patchfile;

		byte diffbuf[] = new byte[8192];
		byte buf[] = new byte[8192];
		byte newmd5[] = new byte[16];

		// Work Variables
		long ctrllen;
		long datalen;
		long newsize;
		long i;
		long written_bytes = 0;
		int len;
		long source_pos = 0;

		// Read Header
		read(buf, 0x50);

		// Check signature
		if (buf[0] != 'B' || buf[1] != 'D' || buf[2] != 'D' || buf[3] != 'I'
				|| buf[4] != 'F' || buf[5] != 'F' || buf[6] != '1' || buf[7] != '0')
			throw new Exception("Invalid patch header");

		ctrllen = getNumber(buf, 0x30); // Control data byte length
		datalen = getNumber(buf, 0x38); // Diff data byte length
		newsize = getNumber(buf, 0x48); // New file size

		for (i = 0; i < 16; i++)
			newmd5[(int) i] = buf[(int) (0x20 + i)];

		if (VERIFY_SOURCE_FILE) {
			// Compute and verify source file MD5
			digester = MessageDigest.getInstance("MD5");
			byte[] blockbuf = new byte[8192];
			int numRead;
			while ((numRead = sourcefile.read(blockbuf)) > 0)
				digester.update(blockbuf, 0, numRead);
			// Hashing consumed the source, so it is rewound and patching reads from position 0.
			sourcefile.seek(0);

			byte[] sourcemd5 = new byte[16];
			for (i = 0; i < 16; i++)
				sourcemd5[(int) i] = buf[(int) (0x10 + i)];
			if (!Arrays.equals(sourcemd5, digester.digest()))
				throw new Exception("Invalid source file MD5");
		}

		// File offsets
		m_patchOffsetControl = 0x50;
		// The sections are contiguous: with ctrllen 48 and datalen 100, diff starts at 0x80 and
		// extra at 228.
		m_patchOffsetData = 0x50 + ctrllen;
		m_patchOffsetExtra = 0x50 + ctrllen + datalen;

		// Initialize target MD5 Calc
		digester = MessageDigest.getInstance("MD5");

		// Patch it
		while (written_bytes < newsize) {
			// Control Data
			readControlBlock(buf, 24);
			long diff_size = getNumber(buf, 0x00);
			long extra_size = getNumber(buf, 0x08);
			long seek_adjust = getNumber(buf, 0x10);
			if (diff_size < 0 || extra_size < 0)
				throw new Exception("Invalid patch");

			// Diff string
			for (i = 0; i < diff_size; i += len) {
				len = Math.min(buf.length, (int) (diff_size - i));
				readDataBlock(diffbuf, len);
				// Each output byte is patch byte plus source byte, wrapping mod 256 (0x03 + 0xFE
				// gives 0x01); past the source's end, patch bytes pass through unchanged.
				int read = sourcefile.read(buf, 0, len);
				if (read > 0) {
					for (int j = 0; j < read; j++)
						diffbuf[j] += buf[j];
				}
				target.write(diffbuf, 0, len);
				digester.update(diffbuf, 0, len);
			}

			// Extra String
			for (i = 0; i < extra_size; i += len) {
				len = Math.min(buf.length, (int) (extra_size - i));
				readExtraBlock(buf, len);
				target.write(buf, 0, len);
				digester.update(buf, 0, len);
			}

			// Move around and increment counters
			written_bytes += diff_size + extra_size;
			// The source cursor moves past the diffed bytes plus the signed adjustment, e.g. from
			// 0 with diff 100 and adjust -20 to 80.
			source_pos += diff_size + seek_adjust;

			if (source_pos < 0)
				throw new Exception("Invalid seek position - malformed patch file");
			sourcefile.seek(source_pos);
		}

		// Verify the target file's MD5
		byte[] calculatedmd5 = digester.digest();
		if (!Arrays.equals(newmd5, calculatedmd5))
			throw new Exception("Invalid MD5 after patch application");
		return calculatedmd5;
	}

	/**
	 * Reads 8 little-endian bytes as sign-magnitude, not two's complement: bytes 05 00 00 00 00 00
	 * 00 80 yield -5.
	 */
	private long getNumber(byte buf[], int start) {
		long val = 0;

		for (int i = 0; i < 8; i++) {
			long b = buf[i + start] & 0xFF;
			if (i == 7) {
				// Top bit of the last byte holds the sign
				val |= (b & 0x7F) << (i * 8);
				if ((b & 0x80) != 0)
					val = -val;
			} else
				val |= b << (i * 8);
		}
		return val;
	}

	private void read(byte buf[], int len) throws IOException {
		// Any short read, not only end of file, is treated as a truncated patch.
		if (m_patchfile.read(buf, 0, len) != len)
			throw new IOException("Failed to read patch file: premature EOF");
	}

	private void readControlBlock(byte buf[], int len) throws IOException {
		m_patchfile.seek(m_patchOffsetControl);
		read(buf, len);
		m_patchOffsetControl += len;
	}

	private void readDataBlock(byte buf[], int len) throws IOException {
		m_patchfile.seek(m_patchOffsetData);
		read(buf, len);
		m_patchOffsetData += len;
	}

	private void readExtraBlock(byte buf[], int len) throws IOException {
		m_patchfile.seek(m_patchOffsetExtra);
		read(buf, len);
		m_patchOffsetExtra += len;
	}
}
