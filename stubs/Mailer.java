/*
 * Stand-in for the product's mail gateway, which EmailReports posts its mails to
 * (http://localhost:6060/email/processmail.sgp). It takes the same form fields, and instead of
 * handing the mail to the SMTP server named in them it writes it as a MIME .eml file into stubs/outbox/.
 * Run from the repository root: java stubs/Mailer.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Mailer {

	static final Path OUTBOX = Paths.get("stubs", "outbox");

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 6060), 0);
		server.createContext("/email/processmail.sgp", Mailer::ProcessMail);
		server.start();
		System.out.println("mailer listening on port 6060, writing to " + OUTBOX.toAbsolutePath());
	}

	static void ProcessMail(HttpExchange exchange) throws IOException {
		String answer;
		try {
			Map<String, String> form = ParseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if (form.getOrDefault("SenderID", "").isEmpty() || form.getOrDefault("ToID", "").isEmpty()) {
				answer = "FAILURE: sender and recipients are required";
			} else {
				Files.createDirectories(OUTBOX);
				Path eml = OUTBOX.resolve(System.currentTimeMillis() + "-" + UUID.randomUUID().toString().substring(0, 8) + ".eml");
				Files.write(eml, BuildMessage(form).getBytes(StandardCharsets.UTF_8));
				System.out.println("mail '" + form.get("Subject") + "' to " + form.get("ToID") + " written to " + eml);
				answer = "SUCCESS";
			}
		} catch (Exception e) {
			e.printStackTrace();
			answer = "FAILURE: " + e.getMessage();
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static Map<String, String> ParseForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	// an HTML body with each attachment inline under its content id: multipart/related
	static String BuildMessage(Map<String, String> form) throws IOException {
		String boundary = "=_part_" + UUID.randomUUID();
		Base64.Encoder mime = Base64.getMimeEncoder(76, "\r\n".getBytes(StandardCharsets.US_ASCII));
		StringBuilder msg = new StringBuilder();
		msg.append("From: ").append(form.get("SenderID")).append("\r\n");
		msg.append("To: ").append(form.get("ToID")).append("\r\n");
		msg.append("Subject: ").append(form.getOrDefault("Subject", "")).append("\r\n");
		msg.append("X-SMTP-Server: ").append(form.get("SMTPServer")).append(":").append(form.get("Port")).append(" ssl=").append(form.get("UseSSL")).append(" user=").append(form.get("AuthUser")).append("\r\n");
		msg.append("MIME-Version: 1.0\r\n");
		msg.append("Content-Type: multipart/related; boundary=\"").append(boundary).append("\"\r\n\r\n");
		msg.append("--").append(boundary).append("\r\n");
		msg.append("Content-Type: text/html; charset=UTF-8\r\nContent-Transfer-Encoding: base64\r\n\r\n");
		msg.append(mime.encodeToString(form.getOrDefault("Content", "").getBytes(StandardCharsets.UTF_8))).append("\r\n");
		String attachments = form.getOrDefault("Attachment", "");
		for (String attachment : attachments.isEmpty() ? new String[0] : attachments.split("::")) {
			int star = attachment.indexOf('*');
			String cid = attachment.substring(0, star);
			Path file = Paths.get(attachment.substring(star + 1));
			String type = Files.probeContentType(file);
			msg.append("--").append(boundary).append("\r\n");
			msg.append("Content-Type: ").append(type == null ? "application/octet-stream" : type).append("; name=\"").append(file.getFileName()).append("\"\r\n");
			msg.append("Content-Transfer-Encoding: base64\r\nContent-ID: ").append(cid).append("\r\n");
			msg.append("Content-Disposition: inline; filename=\"").append(file.getFileName()).append("\"\r\n\r\n");
			msg.append(mime.encodeToString(Files.readAllBytes(file))).append("\r\n");
		}
		msg.append("--").append(boundary).append("--\r\n");
		return msg.toString();
	}
}
