/*
 * Tests NPR end to end: most tests launch npr.NPR in a child JVM with this test's classpath,
 * feeding it generated plate images or an MJPEG video, while an HTTP server started once for the
 * class records each request body as a Fiware post. The assertions then read three outputs: the
 * recorded posts, parsed by values; the child's stdout and stderr files in the per-test temp
 * directory; and the part of the shared log written since the test began. listen() must run before
 * any test because run() passes its url, and mark() resets posts and records the log length before
 * each test. The last test calls Fiware directly in this JVM instead of starting NPR.
 */
package npr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.videoio.VideoWriter;

/** Runs NPR as a user starts it, in a JVM of its own, against a Fiware listener held by the test. */
class NPRTest
{
	static
	{
		// OpenCV's Java classes need their native library loaded before any Mat or VideoWriter is
		// built, so it is loaded in the static initializer.
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
	}

	/**
	 * A fixed absolute path that NPR keeps appending to across runs, so tests read only the bytes
	 * after logStart.
	 */
	private static final Path LOG = Paths.get("/app/npr/output/output.txt");
	/**
	 * Handler threads of the HttpServer add to this list while the test thread polls and iterates
	 * it, so a concurrent list is used.
	 */
	private static final List<String> posts = new CopyOnWriteArrayList<>();
	private static HttpServer fiware;
	private static String url;

	@TempDir
	Path dir;
	private long logStart;

	@BeforeAll
	static void listen() throws IOException
	{
		// Port 0 lets the system choose a free port, and url is then built from the port actually
		// bound.
		fiware = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		fiware.createContext("/", ex -> {
			posts.add(new String(ex.getRequestBody().readAllBytes()));
			// A length of -1 sends a 200 with no body.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		fiware.start();
		url = "http://localhost:" + fiware.getAddress().getPort() + "/v1/updateContext";
	}

	@AfterAll
	static void stop()
	{
		fiware.stop(0);
	}

	@BeforeEach
	void mark() throws IOException
	{
		posts.clear();
		// With no log yet the offset is 0, and newLog then returns the whole file.
		logStart = Files.exists(LOG) ? Files.size(LOG) : 0;
	}

	@Test
	void stillImagesReportOnlyTheSearchedPlate() throws Exception
	{
		Path plates = Files.createDirectory(dir.resolve("plates"));
		for (String text : new String[] {"1AB2345", "2CD3456", "XYZ789"})
		{
			Imgcodecs.imwrite(plates.resolve(text + ".png").toString(), plate(text));
		}
		// Arguments are input type 2 (still images), the directory and the searched plate, and the
		// run stops once two posts have arrived.
		run(() -> posts.size() >= 2, "2", plates.toString(), "1AB2345");

		assertEquals(List.of("1AB2345", "1AB2345"), values("plate-number").subList(0, 2));
		// For still images the gateway is posted as N/A, even though run passes gw1.
		assertTrue(posts.get(0).contains("\"name\":\"gateway\",\"type\":\"string\",\"value\":\"N/A\""));
		String out = read("out");
		assertTrue(out.contains("  * \n---MATCH FOUND ---\nImage: 1AB2345.png"), out);
		assertFalse(out.contains("2CD3456") || out.contains("XYZ789"), out);
		String log = newLog();
		assertTrue(log.contains("--PROCESSING STILL IMAGES--Image: " + plates.resolve("1AB2345.png")), log);
		assertTrue(log.contains("- 1AB2345 ") && log.contains("Gateway: N/A\nCamera:  N/A"), log);
		assertFalse(log.contains("2CD3456"), log);
	}

	@Test
	void wrongArgumentCountPrintsUsageAndExits() throws Exception
	{
		// With two arguments run passes them unchanged, and the always-false check makes it wait
		// until NPR exits, up to the time limit.
		assertEquals(1, run(() -> false, "us", "XYZ789"));
		assertTrue(read("err").contains("Program requires 11 arguments"));
	}

	@Test
	void streamFramesAreNumberedAndMatchesKept() throws Exception
	{
		String video = dir.resolve("plate.avi").toString();
		// The frame size given here matches the 420x100 images that plate() builds.
		VideoWriter writer = new VideoWriter(video, VideoWriter.fourcc('M', 'J', 'P', 'G'), 5, new Size(420, 100));
		for (int i = 0; i < 3; i++)
		{
			writer.write(plate("XYZ789"));
		}
		writer.release();
		// The start time is set a second early so a coarse file timestamp still passes the check
		// below.
		long start = System.currentTimeMillis() - 1000;
		run(() -> posts.size() >= 2, "1", video, "XYZ789");

		assertEquals(List.of("/app/npr/videoStills/img1.jpg", "/app/npr/videoStills/img2.jpg"),
			values("image-name").subList(0, 2));
		assertTrue(Paths.get("/app/npr/matchFound/img2.jpg").toFile().lastModified() >= start);
		String log = newLog();
		assertTrue(log.contains("--PROCESSING LIVE STREAM--\nURL: " + video + "Image: /app/npr/videoStills/img1.jpg"), log);
	}

	@Test
	void unreadableFrameIsReportedAndRetried() throws Exception
	{
		String nothing = dir.resolve("none.avi").toString();
		// The path does not exist. split gives more than two parts once the error has appeared at
		// least twice with text after the last one, which shows a retry.
		int exit = run(() -> read("err").split("--Error reading image frame!").length > 2, "1", nothing, "XYZ789");

		// An exit code of -1 means NPR was still running when the test stopped it, so it kept
		// retrying instead of exiting.
		assertEquals(-1, exit, read("err"));
		assertTrue(posts.isEmpty());
	}

	@Test
	void fiwarePostsTheEntityWithSixAttributes() throws IOException
	{
		String[] attributes = {"XYZ789", "/tmp/x.png", "90.5", "2026/12/17 10:00:00", "2", "1"};
		new Fiware("Car", "Car1", false, attributes, url).writeToFiware("gw1", "cam1");

		String body = posts.get(0);
		assertTrue(body.contains("\"type\":\"Car\",\"isPattern\":\"false\",\"id\":\"Car1\""), body);
		String[] names = {"plate-number", "image-name", "confidence", "time-date", "gateway", "camera"};
		String[] sent = {"XYZ789", "/tmp/x.png", "90.5", "2026/12/17 10:00:00", "gw1", "cam1"};
		for (int i = 0; i < names.length; i++)
		{
			assertEquals(List.of(sent[i]), values(names[i]), body);
		}
	}

	private static Mat plate(String text)
	{
		// The image is white, 3-channel and 100 rows by 420 columns, with black text starting at
		// x=20 and baseline y=70.
		Mat image = new Mat(100, 420, CvType.CV_8UC3, new Scalar(255, 255, 255));
		Imgproc.putText(image, text, new Point(20, 70), Imgproc.FONT_HERSHEY_DUPLEX, 2, new Scalar(0, 0, 0), 4);
		return image;
	}

	/**
	 * Starts NPR, given input type, source and searched plate (or other arguments as they are), and stops it once done
	 * holds: returns its exit code, or -1 if it was still running.
	 */
	private int run(BooleanSupplier done, String... args) throws Exception
	{
		// The child uses the same java binary and classpath as the test JVM.
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", System.getProperty("java.class.path"), "npr.NPR"));
		// Three arguments expand to the full 11: country us, config none, the runtime data under
		// stubs, the three given, then the listener url, entity type and id, gateway and camera.
		// Any other count is passed unchanged.
		if (args.length == 3)
		{
			command.addAll(List.of("us", "none", Paths.get("stubs/runtime_data").toAbsolutePath().toString(), args[0], args[1],
				args[2], url, "Car", "Car1", "gw1", "cam1"));
		}
		else
		{
			command.addAll(Arrays.asList(args));
		}
		Process p = new ProcessBuilder(command).redirectOutput(dir.resolve("out").toFile())
			.redirectError(dir.resolve("err").toFile()).start();
		// It polls every 200 ms, at most 300 times, so for about 60 s.
		for (int i = 0; i < 300 && p.isAlive() && !done.getAsBoolean(); i++)
		{
			Thread.sleep(200);
		}
		// This is checked before destroy, so -1 tells a process the test stopped apart from one
		// that exited on its own.
		boolean running = p.isAlive();
		p.destroy();
		p.waitFor();
		return running ? -1 : p.exitValue();
	}

	/** The values posted to Fiware under the attribute name, in the order of the posts. */
	private static List<String> values(String name)
	{
		List<String> values = new ArrayList<>();
		for (String body : posts)
		{
			// The attribute must have name, type and value in that order, with no spaces; for
			// example {"name":"camera","type":"string","value":"cam1"} yields cam1.
			Matcher m = Pattern.compile("\"name\":\"" + name + "\",\"type\":\"\\w+\",\"value\":\"([^\"]*)\"").matcher(body);
			while (m.find())
			{
				values.add(m.group(1));
			}
		}
		return values;
	}

	private String read(String name)
	{
		try
		{
			return Files.readString(dir.resolve(name));
		}
		catch (IOException e)
		{
			// A missing file reads as empty, so checks that poll err before NPR has written it do
			// not throw.
			return "";
		}
	}

	private String newLog() throws IOException
	{
		byte[] all = Files.readAllBytes(LOG);
		// The bytes from logStart to the end are decoded with the default charset.
		return new String(all, (int) logStart, all.length - (int) logStart);
	}
}
