/*
 * Sends one test mail request as a form-encoded HTTP POST to the address in EmailReports._mailurl,
 * then prints the first line of the reply. main creates an instance and calls
 * SendRequesttophpmailer, which puts SMTP settings and message fields into a map, encodes them,
 * writes the body and reads the response, disconnecting whether or not the request succeeds.
 */
package com.talvovik.Reports;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TestEmailUtil {
	public static void main(String[] args) {

		TestEmailUtil mailreprt = new TestEmailUtil();
		mailreprt.SendRequesttophpmailer();

	}

	public void SendRequesttophpmailer() {
		String _smtpServerName = "smtp.gmail.com";
		String _portNumber = "465";
		String _userName = "user@mail.example";
		String _password = "yourpassword";
		String _content = "heyyyyyyyy i am hereeeeee!!!!!!!!";
		String _subject = "testing mail";
		String _isAuthenticated = "1";
		String _sslStatus = "1";
		String _isMailerEnabled = "1";
		String _senderEmailId = "sender@mail.example";
		ArrayList<String> _recipientlist = new ArrayList<String>();
		_recipientlist.add("sender@mail.example");
		HttpURLConnection connection = null;
		try {

			URL url = new URL(EmailReports._mailurl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoInput(true);

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("SMTPServer", _smtpServerName);
			params.put("Port", _portNumber);
			params.put("UseSSL", _sslStatus);
			params.put("AuthUser", _userName);
			params.put("AuthPwd", _password);
			params.put("SenderID", _senderEmailId);
			params.put("ToID", "sender@mail.example");
			params.put("Subject", _subject);
			params.put("ReqType", String.valueOf(1));
			params.put("Content", _content);
			System.out.println("after params ");
			// form-encode the parameters as the POST body
			StringBuilder requestData = new StringBuilder();
			// HashMap gives no fixed order, so the field order in the body can differ between runs
			// and the receiver must match fields by name. For example, pairs such as Port=465 and
			// UseSSL=1 are joined with '&', and spaces in the content become '+'.
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (requestData.length() != 0) {
					requestData.append('&');
				}
				requestData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
				requestData.append('=');
				requestData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
			}
			byte[] requestDataByes = requestData.toString().getBytes("UTF-8");
			// This must be set before getOutputStream below, because that call opens the
			// connection.
			connection.setConnectTimeout(10000);// connectTimeout: The timeout in milliseconds a URLConnection will wait for a connection to be established
			System.out.println("after requestDataByes ");
			// Without this, getOutputStream throws a ProtocolException.
			connection.setDoOutput(true);

			try (DataOutputStream writer = new DataOutputStream(connection.getOutputStream())) {
				writer.write(requestDataByes);
				System.out.println("after write ");
				writer.flush();
			}
			System.out.println("after connected url ");
			String s;
			try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
				// Only the first response line is printed; any further lines are discarded.
				if ((s = in.readLine()) != null) {

					System.out.println(s);

				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e0) {
			e0.printStackTrace();
		} finally {
			// connection is still null if building the URL or opening the connection failed, hence
			// the check.
			if (connection != null)
				connection.disconnect();
		}
	}

}
