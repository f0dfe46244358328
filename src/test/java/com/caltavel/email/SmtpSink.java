/*
 * Runs a loopback SMTP listener on its own daemon thread and records each mail it receives so a
 * test can poll for it. The constructor binds a free port and starts run(), which serves one
 * connection at a time. For each connection it sends the greeting, answers every other command
 * with a 250 and keeps those command lines. On DATA it appends the message lines up to the lone
 * dot, queues the whole text and starts a new buffer. nextMail takes the next text from that queue
 * with a timeout, and close ends the loop by closing the server socket.
 */
package com.caltavel.email;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A tiny SMTP server on 127.0.0.1 for the tests: it accepts every mail and keeps the envelope and
 * the data of each one as text.
 */
class SmtpSink implements Runnable {

	private final ServerSocket server;
	private final BlockingQueue mails = new LinkedBlockingQueue();

	SmtpSink() throws Exception {
		// Port 0 lets the system pick a free port, which port() then reports; the socket is bound
		// to loopback only, with a backlog of 5.
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(this, "SMTP sink");
		// As a daemon, the thread does not keep the JVM alive after the tests end.
		thread.setDaemon(true);
		thread.start();
	}

	int port() {
		return server.getLocalPort();
	}

	/** The next mail received: envelope lines, then the data; null when none came in time. */
	String nextMail(long seconds) throws InterruptedException {
		return (String) mails.poll(seconds, TimeUnit.SECONDS);
	}

	void close() throws Exception {
		server.close();
	}

	public void run() {
		// close() makes accept() throw; the catch below swallows that, and this check then ends
		// the loop.
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
				OutputStream out = socket.getOutputStream();
				reply(out, "220 sink");
				StringBuilder mail = new StringBuilder();
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					// Uppercased only for matching, so "data" and "DATA" are both recognised; the
					// stored line keeps its own case.
					String command = line.toUpperCase();
					if (command.startsWith("DATA")) {
						reply(out, "354 go on");
						// Only a line that is exactly "." ends the data; if the connection drops
						// first, the partial text is still queued below.
						for (line = in.readLine(); line != null && !line.equals("."); line = in.readLine()) {
							mail.append(line).append('\n');
						}
						// For example, "HELO x", "MAIL FROM:<a>", then DATA with "Subject: s", ""
						// and "hi" queues "HELO x\nMAIL FROM:<a>\nSubject: s\n\nhi\n".
						mails.add(mail.toString());
						mail = new StringBuilder();
						reply(out, "250 kept");
					} else if (command.startsWith("QUIT")) {
						reply(out, "221 bye");
						break;
					} else {
						// Every other command, HELO and RCPT included, is accepted without checks
						// and kept as an envelope line of the current mail.
						mail.append(line).append('\n');
						reply(out, "250 ok");
					}
				}
			} catch (Exception e) {
				// closed
			}
		}
	}

	private static void reply(OutputStream out, String line) throws Exception {
		// Encoded in ISO-8859-1 to match the reader, with the CRLF line end that SMTP replies use;
		// the flush lets the client read the reply before it sends its next line.
		out.write((line + "\r\n").getBytes("ISO-8859-1"));
		out.flush();
	}
}
