package com.siemens.smartclient;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A real VNC server for the tests: Debian's Xtigervnc on 127.0.0.1 with a VNC password, its own
 * display, and the X tools that read what reached it. Stopped by its PID.
 */
public class VncServer implements Closeable {

	public final int display;
	public final int port;
	private final Process process;
	private final File dir;
	private Process eventLog;
	private File eventLogFile;

	private VncServer(int display, int port, File dir, List<String> args) throws Exception {
		this.display = display;
		this.port = port;
		this.dir = dir;
		process = new ProcessBuilder(args).redirectErrorStream(true)
				.redirectOutput(new File(dir, "server.log")).start();
		// Polls the port up to 100 times, 100 ms apart, so the server has about ten seconds to
		// start listening; the first probe that connects ends the constructor at once.
		for (int i = 0; i < 100; i++) {
			try (Socket probe = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
		throw new IOException("Xtigervnc did not start: " + new String(Files.readAllBytes(new File(dir, "server.log").toPath())));
	}

	/** A server whose screen has the given colour; extra arguments choose its security. */
	public static VncServer start(String password, String color, String... extra) throws Exception {
		return start(0, password, color, extra);
	}

	/** Port 0 takes 5900 plus the display number. */
	public static VncServer start(int fixedPort, String password, String color, String... extra) throws Exception {
		int display = 10;
		// Starts at display 10 and skips every display that has an X lock file. With no fixed port
		// it also skips displays whose port, 5900 plus the display, is taken. So if :10 is locked
		// and 5911 is free, the server gets :11 on 5911.
		while (new File("/tmp/.X" + display + "-lock").exists() || (fixedPort == 0 && !free(5900 + display))) {
			display++;
		}
		int port = fixedPort == 0 ? 5900 + display : fixedPort;
		File dir = Files.createTempDirectory("vnc").toFile();
		File passwordFile = new File(dir, "passwd");
		// vncpasswd -f reads the password from standard input and writes the password file's bytes
		// to standard output, which are stored as they are.
		Files.write(passwordFile.toPath(), run(password + "\n", "vncpasswd", "-f"));
		List<String> args = new ArrayList<String>(Arrays.asList("Xtigervnc", ":" + display,
				"-rfbport", String.valueOf(port), "-localhost", "-geometry", "640x480",
				"-BlacklistThreshold", "10000", "-PasswordFile", passwordFile.getPath()));
		// Extra arguments replace the default VncAuth completely, so a caller that passes any must
		// name the security types itself.
		args.addAll(extra.length > 0 ? Arrays.asList(extra) : Arrays.asList("-SecurityTypes", "VncAuth"));
		VncServer server = new VncServer(display, port, dir, args);
		server.x("xsetroot", "-solid", color);
		return server;
	}

	private static boolean free(int port) {
		try (ServerSocket s = new ServerSocket(port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static byte[] run(String input, String... command) throws Exception {
		Process p = new ProcessBuilder(command).start();
		p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		p.getOutputStream().close();
		// The output is read to its end before waitFor, so a child that fills its output pipe
		// cannot block.
		byte[] out = p.getInputStream().readAllBytes();
		p.waitFor();
		return out;
	}

	/** Runs an X client on this server's display and returns what it printed. */
	public String x(String... command) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(command);
		pb.environment().put("DISPLAY", ":" + display);
		Process p = pb.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}

	/** Where the remote pointer is now. */
	public int[] pointer() throws Exception {
		// The result of find is not checked: if xdotool prints no match, group throws
		// IllegalStateException.
		Matcher m = Pattern.compile("x:(\\d+) y:(\\d+)").matcher(x("xdotool", "getmouselocation"));
		m.find();
		return new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) };
	}

	/** Starts recording the events of xev's mask (keyboard, button) that reach the root window. */
	public void record(String mask) throws Exception {
		// A second record stops the previous xev, and each mask writes its own log file in the
		// server's directory.
		if (eventLog != null) {
			eventLog.destroy();
		}
		eventLogFile = new File(dir, mask + ".log");
		ProcessBuilder pb = new ProcessBuilder("xev", "-root", "-event", mask);
		pb.environment().put("DISPLAY", ":" + display);
		eventLog = pb.redirectErrorStream(true).redirectOutput(eventLogFile).start();
		Thread.sleep(500);
	}

	/** The events recorded so far, as xev prints them. */
	public String recorded() throws Exception {
		return new String(Files.readAllBytes(eventLogFile.toPath()), StandardCharsets.UTF_8);
	}

	public File file(String name) {
		return new File(dir, name);
	}

	@Override
	public void close() {
		if (eventLog != null) {
			eventLog.destroy();
		}
		process.destroy();
	}
}
