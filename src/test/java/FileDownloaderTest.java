/*
 * Runs FileDownloader against a loopback HTTP server serving 5000 seeded random bytes, whose HEAD
 * answer gives the size and Last-Modified and whose GETs honour a single byte range. Fields let
 * each test change the server's behaviour (Accept-Ranges, statuses, an MD5 file) and watch it:
 * gets records each GET's Range header, getArrived counts GETs, and gate, when gated is set, holds
 * GETs so the download's state can be checked while it is in flight. await joins the downloader's
 * control thread before its results are read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	private static final String LAST_MODIFIED = "Tue, 15 Nov 1994 08:12:31 GMT";
	/**
	 * The Last-Modified header's instant in milliseconds; the resume test writes it into the meta
	 * file next to the length.
	 */
	private static final long LAST_MODIFIED_MS = 784887151000L;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final byte[] data = new byte[5000];
	private HttpServer server;
	private String acceptRanges = "bytes";
	private String md5;
	private int status = 200;
	private int getStatus = 200;
	private final List<String> gets = new CopyOnWriteArrayList<String>();
	private final Semaphore getArrived = new Semaphore(0);
	private final CountDownLatch gate = new CountDownLatch(1);
	private boolean gated;

	@Before
	public void startServer() throws Exception {
		new Random(1).nextBytes(data);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A thread pool lets range GETs run in parallel; on the server's own thread a gated GET
		// would block all the others.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/game.pak", this::serveFile);
		server.createContext("/game.pak.md5.txt", exchange -> {
			if (md5 == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				send(exchange, 200, md5.getBytes(StandardCharsets.UTF_8));
			}
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		// Releases any GET still held at the gate so its handler thread can finish.
		gate.countDown();
		server.stop(0);
	}

	private void serveFile(HttpExchange exchange) throws IOException {
		exchange.getResponseHeaders().set("Last-Modified", LAST_MODIFIED);
		if (acceptRanges != null) exchange.getResponseHeaders().set("Accept-Ranges", acceptRanges);
		if ("HEAD".equals(exchange.getRequestMethod())) {
			// HEAD gets its Content-Length set by hand, since a length of -1 below sends no body.
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
			exchange.sendResponseHeaders(status, -1);
		} else {
			String range = exchange.getRequestHeaders().getFirst("Range");
			// String.valueOf turns a missing Range into the text "null", which the no-ranges test
			// expects.
			gets.add(String.valueOf(range));
			getArrived.release();
			try {
				if (gated) gate.await();
			} catch (InterruptedException e) {
				return;
			}
			if (getStatus != 200) {
				exchange.sendResponseHeaders(getStatus, -1);
			} else if ("bytes".equals(acceptRanges) && range != null) {
				// The end of a range is inclusive, hence the +1: "bytes=2000-3999" copies indices
				// 2000 to 3999, 2000 bytes.
				String[] bounds = range.substring("bytes=".length()).split("-");
				send(exchange, 206, Arrays.copyOfRange(data, Integer.parseInt(bounds[0]), Integer.parseInt(bounds[1]) + 1));
			} else {
				send(exchange, 200, data);
			}
		}
		exchange.close();
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
	}

	private String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/game.pak";
	}

	private static FileDownloader await(FileDownloader downloader) throws InterruptedException {
		downloader.controlThread.join(20000);
		return downloader;
	}

	private static String hex(byte[] bytes) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Uppercase hex of the MD5, the text served as the .md5.txt file.
		for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) sb.append(String.format("%02X", b));
		return sb.toString();
	}

	@Test
	public void downloadsInRangeBlocksOnSeveralThreadsAndChecksMd5() throws Exception {
		md5 = hex(data);
		// The dl directory doesn't exist beforehand, so the download has to create it.
		File file = new File(folder.getRoot(), "dl/game.pak");
		FileDownloader downloader = await(FileDownloader.CreateFileDownloader(url(), file.getPath(), 3, 2000));

		assertEquals(FileDownloader.STATE_FINISHED, downloader.getState());
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
		assertFalse(new File(file.getPath() + ".meta").exists());
		// 5000 bytes in blocks of 2000 give two full blocks and a last one of 1000; the order is
		// sorted first because the three threads finish their requests in any order.
		assertEquals(Arrays.asList("bytes=0-1999", "bytes=2000-3999", "bytes=4000-4999"),
				gets.stream().sorted().collect(java.util.stream.Collectors.toList()));
		assertEquals(5000, downloader.getFileSize());
		assertEquals(5000, downloader.getDownloadedSize());
		assertEquals(1.0, downloader.getProgress(), 0);
	}

	@Test
	public void resumesTheBlocksItsMetaFileLeftOpen() throws Exception {
		File file = folder.newFile("game.pak");
		// Bytes 0–999 and 2000–4999 are in place, leaving a hole at 1000–1999.
		try (RandomAccessFile part = new RandomAccessFile(file, "rw")) {
			part.write(data, 0, 1000);
			part.seek(2000);
			part.write(data, 2000, 3000);
		}
		// Meta layout as this test writes it: file length, Last-Modified in milliseconds, the
		// count of open blocks, then each block's offset and length, here one block of 1000 at
		// 1000.
		try (DataOutputStream meta = new DataOutputStream(new FileOutputStream(file.getPath() + ".meta"))) {
			meta.writeInt(data.length);
			meta.writeLong(LAST_MODIFIED_MS);
			meta.writeInt(1);
			meta.writeInt(1000);
			meta.writeInt(1000);
		}
		gated = true;
		FileDownloader downloader = FileDownloader.CreateFileDownloader(url(), file.getPath(), 2, 4000);
		assertTrue(getArrived.tryAcquire(10, TimeUnit.SECONDS));
		assertEquals(4000, downloader.getDownloadedSize());
		// Each detail entry reads {offset, length, bytes done}: the two finished stretches count
		// as done and only the open block is at 0, which is why 4000 of the 5000 bytes are already
		// counted.
		List<int[]> detail = downloader.getProgressDetail();
		assertArrayEquals(new int[] {0, 1000, 1000}, detail.get(0));
		assertArrayEquals(new int[] {1000, 1000, 0}, detail.get(1));
		assertArrayEquals(new int[] {2000, 3000, 3000}, detail.get(2));

		gate.countDown();
		await(downloader);
		assertEquals(FileDownloader.STATE_FINISHED, downloader.getState());
		// Only the open block is fetched; the block size of 4000 given here does not change the
		// blocks the meta already defines.
		assertEquals(Arrays.asList("bytes=1000-1999"), gets);
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void freshDownloadReplacesAnOlderLargerFile() throws Exception {
		File file = folder.newFile("game.pak");
		Files.write(file.toPath(), new byte[7000]);
		// Three bytes are too short to be read as meta, and the 7000-byte file must end up exactly
		// the 5000 served bytes.
		Files.write(new File(file.getPath() + ".meta").toPath(), new byte[3]);
		FileDownloader downloader = await(FileDownloader.CreateFileDownloader(url(), file.getPath(), 2, 4000));
		assertEquals(FileDownloader.STATE_FINISHED, downloader.getState());
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void serverWithoutRangesSendsTheWholeFileOnce() throws Exception {
		// A missing header and "none" both mean no ranges; the file is named after the header,
		// e.g. "null.pak".
		for (String header : new String[] {null, "none"}) {
			acceptRanges = header;
			gets.clear();
			File file = new File(folder.getRoot(), header + ".pak");
			FileDownloader downloader = await(FileDownloader.CreateFileDownloader(url(), file.getPath(), 3, 1000));
			assertEquals(FileDownloader.STATE_FINISHED, downloader.getState());
			assertEquals(Arrays.asList("null"), gets);
			assertArrayEquals(data, Files.readAllBytes(file.toPath()));
		}
	}

	@Test
	public void errorStatesNameTheirCause() throws Exception {
		// Any digest that differs from the data's counts as a mismatch.
		md5 = "0123456789abcdef0123456789abcdef";
		FileDownloader downloader = await(FileDownloader.CreateFileDownloader(url(), folder.getRoot() + "/a.pak", 2, 4000));
		assertEquals(FileDownloader.STATE_ERROR, downloader.getState());
		assertEquals("MD5 error", downloader.getErrorMessage());

		status = 404;
		downloader = await(FileDownloader.CreateFileDownloader(url(), folder.getRoot() + "/b.pak", 2, 4000));
		assertEquals("Fail to get file information", downloader.getErrorMessage());

		// Answers with no body and sets no Content-Length of its own, unlike /empty below, which
		// declares 0.
		server.createContext("/unsized", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		downloader = await(FileDownloader.CreateFileDownloader(url().replace("game.pak", "unsized"), folder.getRoot() + "/u.pak", 2, 4000));
		assertEquals(FileDownloader.STATE_ERROR, downloader.getState());
		assertEquals("Fail to get file information", downloader.getErrorMessage());

		status = 200;
		md5 = null;
		// A directory in the meta file's place makes writing the meta fail.
		assertTrue(folder.newFolder("m.pak.meta").isDirectory());
		downloader = await(FileDownloader.CreateFileDownloader(url(), folder.getRoot() + "/m.pak", 1, 1000));
		assertEquals(FileDownloader.STATE_ERROR, downloader.getState());
		assertEquals("Fail to save meta data", downloader.getErrorMessage());

		server.createContext("/empty", exchange -> {
			exchange.getResponseHeaders().set("Content-Length", "0");
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		downloader = await(FileDownloader.CreateFileDownloader(url().replace("game.pak", "empty"), folder.getRoot() + "/c.pak", 2, 4000));
		assertEquals(FileDownloader.STATE_ERROR, downloader.getState());
		assertEquals("Empty file", downloader.getErrorMessage());
	}

	@Test
	public void cancelRemovesFileAndMeta() throws Exception {
		gated = true;
		File file = new File(folder.getRoot(), "game.pak");
		FileDownloader downloader = FileDownloader.CreateFileDownloader(url(), file.getPath(), 1, 1000);
		assertTrue(getArrived.tryAcquire(10, TimeUnit.SECONDS));
		assertTrue(file.exists());
		downloader.cancel();
		gate.countDown();
		// Gives the download threads time to end and delete the files after the gate opens.
		Thread.sleep(300);
		assertEquals(FileDownloader.STATE_CANCELED, downloader.getState());
		assertFalse(file.exists());
		assertFalse(new File(file.getPath() + ".meta").exists());

		// Each GET now fails, so the download thread keeps retrying until cancel stops it.
		getStatus = 500;
		downloader = FileDownloader.CreateFileDownloader(url(), file.getPath(), 1, 1000);
		assertTrue(getArrived.tryAcquire(10, TimeUnit.SECONDS));
		downloader.cancel();
		downloader.controlThread.join(5000);
		assertFalse(downloader.controlThread.isAlive()); // it could end only once its download thread gave up
	}
}
