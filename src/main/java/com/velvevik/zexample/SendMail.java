/*
 * Sends one mail message through Java Mail, using static settings shared by the whole process:
 * session properties, sender name and address, and an authenticator. setAuthInfo must run before
 * send, or send logs an error and returns false; the other setters may be called in any order
 * beforehand. send builds a MimeMessage that is either plain text or an HTML part plus a file
 * attachment, and returns true only after Transport.send completes.
 */
package com.velvevik.zexample;

import com.velvevik.acl.ALog;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/* A mail sender that uses Java Mail. Example
 * usage:
 * 
 * SendMail.setAuthInfo("sender@mail.example","the-password");
 * SendMail.setFrom("Sample Sender","sender@mail.example");
 * SendMail.send("recipient@mail.example","Greeting!","Your program finished running.");
*/
public class SendMail {
	protected static String fromAddr = "someone@example.com";
	protected static String fromName = "Someone";
	protected static Properties mailSessionProps = null;
	protected static Authenticator authenticator = null;
	
	static {
		// The default properties connect to the SMTP host over implicit SSL: the SSL socket
		// factory is used on port 465, and fallback is off, so a failed SSL connection is not
		// retried on a plain socket.
		mailSessionProps = new Properties();
		mailSessionProps.put("mail.transport.protocol", "smtp");
		mailSessionProps.put("mail.host", "smtp.gmail.com");
		// The following properties must be set somehow: needed by gmail 
		mailSessionProps.put("mail.smtp.auth", "true");
		mailSessionProps.put("mail.smtp.port", "465");
		mailSessionProps.put("mail.smtp.socketFactory.port", "465");
		mailSessionProps.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
		mailSessionProps.put("mail.smtp.socketFactory.fallback", "false");
		mailSessionProps.put("mail.smtp.quitwait", "false");	
	}
	
	/**
	 * Replaces the whole default property set rather than merging into it, so the given props must
	 * carry every setting the session needs.
	 */
	public static void setSessionProperties(Properties props) {
		mailSessionProps = props;
	}

	public static void setAuthInfo(final String user, final String pwd) {
		// The authenticator captures user and pwd and hands them to the session when the server
		// asks for credentials; each later call replaces it.
		authenticator = new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(user,pwd);
			}
		};		
	}
	
	public static void setFrom(String name, String addr) {
		fromName = name;
		fromAddr = addr;
	}
	
	public static void send(String to, String subject, String body) {
		send(to, subject, body, null, false);
	}
	
	/** Send an email message with a title and body text to someone. */
	public static boolean send(String to, String subject, String body, String fileName, boolean suppressErrors) {
		if (authenticator==null) {
			ALog.logError("Attempt to call SendMail.send() before calling setAuthInfo(), send aborted.");
			return false;
		}
		// A new session is built on every call from the current static properties and
		// authenticator, so setter changes take effect on the next send.
		Session session = Session.getInstance(mailSessionProps, authenticator);
		try {
			MimeMessage msg = new MimeMessage(session);
			
			msg.setFrom(new InternetAddress(fromAddr, fromName));
			// The String form parses the address list, so one string can name several recipients
			// separated by commas.
			msg.setRecipients(Message.RecipientType.TO, to);
			msg.setSubject(subject);
			msg.setSentDate(new Date());

			if(fileName == null) {
				msg.setText(body);
			} else {
				MimeBodyPart textPart = new MimeBodyPart();
				// With an attachment, the body is wrapped in an h1 element and sent as HTML; it is
				// the first part of the multipart and the file is the second.
				textPart.setContent("<h1>" + body + "</h1>", "text/html");

				MimeBodyPart attachFilePart = new MimeBodyPart();
				File file = new File(fileName);
				
				try {
					attachFilePart.attachFile(file);
					attachFilePart.setFileName(file.getName());
				} catch (IOException e) {
					// This failure is logged even when suppressErrors is true.
					ALog.logError("Failed to attach file '%s' to email.", fileName);
					return false;
				}

				Multipart mp = new MimeMultipart();
				mp.addBodyPart(textPart);
				mp.addBodyPart(attachFilePart);
				msg.setContent(mp);				
			}
			
			Transport.send(msg);
		} catch (MessagingException e) {
			if (!suppressErrors) {
				ALog.logError(e,"Error sending mail message.");
			}
			return false;
		} catch (UnsupportedEncodingException e) {
			if (!suppressErrors) {
				ALog.logError(e,"Error sending mail message.");
			}
			return false;
		}
		// suppressErrors silences the success message as well as the messaging errors.
		if (!suppressErrors)
			ALog.logInfo("Mail message sent.");
		return true;
	}
}
