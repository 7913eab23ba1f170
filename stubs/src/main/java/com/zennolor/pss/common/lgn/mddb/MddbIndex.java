/*
 * Part of the MDDB driver stand-in (com.zennolor.pss.common.lgn.mddb): one index file and its records in
 * memory. File format (big-endian): header int32 record count, int32 magic 0x4D444231 ("MDB1"); then per
 * record int32 body length, the body (int64 object id, int32 camera number, int64 date and time in epoch
 * milliseconds, uint16 length + UTF-8 scene id, then the feature vector to the end of the body), int32
 * CRC-32 of the body. An empty index is the 8-byte header, so its first 4 bytes are 0.
 */
package com.zennolor.pss.common.lgn.mddb;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.zip.CRC32;

final class MddbIndex {

	/** One record: an object's feature vector with its scene, camera and date and time. */
	static final class Rec {
		final long objectId;
		final String sceneId;
		final int cameraNo;
		final long time;
		final byte[] fv;

		Rec(long objectId, String sceneId, int cameraNo, long time, byte[] fv) {
			this.objectId = objectId;
			this.sceneId = sceneId;
			this.cameraNo = cameraNo;
			this.time = time;
			this.fv = fv;
		}
	}

	/** The result of reading a file: its sound records and a check code (0 sound). */
	static final class Parsed {
		final List<Rec> records = new ArrayList<>();
		int code;
	}

	static final int OK = 0;
	static final int BAD_HEADER = 1;
	static final int BAD_RECORD = 2;
	static final int BAD_COUNT = 3;

	private static final int MAGIC = 0x4D444231;
	private static final int HEADER = 8;
	private static final int FIXED_BODY = 8 + 4 + 8 + 2;

	final Path file;
	private List<Rec> records = new ArrayList<>();
	private long stamp = Long.MIN_VALUE;

	MddbIndex(Path file) {
		this.file = file;
	}

	/** The index file of an index path: mddb_attr.idx in it when it is a folder, else the path itself. */
	static Path fileOf(String indexPath) {
		Path p = Paths.get(indexPath).toAbsolutePath().normalize();
		return Files.isDirectory(p) ? p.resolve("mddb_attr.idx") : p;
	}

	static Parsed parse(byte[] data) {
		Parsed parsed = new Parsed();
		ByteBuffer in = ByteBuffer.wrap(data);
		if (data.length < HEADER || in.getInt(4) != MAGIC) {
			parsed.code = BAD_HEADER;
			return parsed;
		}
		int count = in.getInt(0);
		int pos = HEADER;
		while (pos < data.length) {
			int length = data.length - pos >= 4 ? in.getInt(pos) : -1;
			if (length < FIXED_BODY || (long) pos + 8 + length > data.length) {
				parsed.code = BAD_RECORD;
				return parsed;
			}
			CRC32 crc = new CRC32();
			crc.update(data, pos + 4, length);
			if ((int) crc.getValue() != in.getInt(pos + 4 + length)) {
				parsed.code = BAD_RECORD;
				return parsed;
			}
			ByteBuffer body = ByteBuffer.wrap(data, pos + 4, length);
			long objectId = body.getLong();
			int cameraNo = body.getInt();
			long time = body.getLong();
			int sceneLength = body.getShort() & 0xFFFF;
			if (sceneLength > body.remaining()) {
				parsed.code = BAD_RECORD;
				return parsed;
			}
			byte[] scene = new byte[sceneLength];
			body.get(scene);
			byte[] fv = new byte[body.remaining()];
			body.get(fv);
			parsed.records.add(new Rec(objectId, new String(scene, StandardCharsets.UTF_8), cameraNo, time, fv));
			pos += 8 + length;
		}
		parsed.code = parsed.records.size() == count ? OK : BAD_COUNT;
		return parsed;
	}

	static void write(Path file, List<Rec> records) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(records.size());
		out.writeInt(MAGIC);
		for (Rec r : records) {
			byte[] scene = r.sceneId.getBytes(StandardCharsets.UTF_8);
			ByteBuffer body = ByteBuffer.allocate(FIXED_BODY + scene.length + r.fv.length);
			body.putLong(r.objectId).putInt(r.cameraNo).putLong(r.time).putShort((short) scene.length).put(scene).put(r.fv);
			CRC32 crc = new CRC32();
			crc.update(body.array());
			out.writeInt(body.capacity());
			out.write(body.array());
			out.writeInt((int) crc.getValue());
		}
		Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
		Files.write(tmp, bytes.toByteArray());
		Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/** The records, read again when the file changed (another process may load records into it). */
	synchronized List<Rec> records() throws IOException {
		long now = Files.getLastModifiedTime(file).toMillis() * 31 + Files.size(file);
		if (now != stamp) {
			Parsed parsed = parse(Files.readAllBytes(file));
			if (parsed.code != OK) {
				throw new IOException("broken index file " + file + " (check code " + parsed.code + ")");
			}
			records = parsed.records;
			stamp = now;
		}
		return records;
	}

	/** Adds records (replacing those with the same object id) and writes the file. */
	synchronized void add(List<Rec> added) throws IOException {
		Set<Long> ids = new HashSet<>();
		added.forEach(r -> ids.add(r.objectId));
		List<Rec> next = new ArrayList<>(records());
		next.removeIf(old -> ids.contains(old.objectId));
		next.addAll(added);
		save(next);
	}

	/** Removes the matching records, writes the file and returns how many went. */
	synchronized int remove(Predicate<Rec> match) throws IOException {
		List<Rec> next = new ArrayList<>(records());
		int before = next.size();
		next.removeIf(match);
		if (next.size() != before) {
			save(next);
		}
		return before - next.size();
	}

	private void save(List<Rec> next) throws IOException {
		write(file, next);
		records = next;
		stamp = Files.getLastModifiedTime(file).toMillis() * 31 + Files.size(file);
	}
}
