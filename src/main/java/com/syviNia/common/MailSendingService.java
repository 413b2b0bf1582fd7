package com.syviNia.common;

import android.app.IntentService;
import android.content.Intent;

import com.syviNia.mainTab.R;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one mail per start: extras subject, message_body and mailing_address. The SMTP server and
 * the sender are the settings mail_smtp_host, mail_smtp_port and mail_from in the resources.
 */
public class MailSendingService extends IntentService {

	public MailSendingService() {
		super("MailSendingService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Properties props = new Properties();
		props.put("mail.smtp.host", getString(R.string.mail_smtp_host));
		props.put("mail.smtp.port", String.valueOf(getResources().getInteger(R.integer.mail_smtp_port)));
		try {
			MimeMessage message = new MimeMessage(Session.getInstance(props));
			message.setFrom(new InternetAddress(getString(R.string.mail_from)));
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(intent.getStringExtra("mailing_address")));
			message.setSubject(intent.getStringExtra("subject"));
			message.setText(intent.getStringExtra("message_body"));
			Transport.send(message);
			WriteLogToFile.write_general_log("MailSendingService - mail sent", this);
		} catch (MessagingException e) {
			WriteLogToFile.write_general_log("MailSendingService - " + e.getMessage(), this);
		}
	}
}
