/*
 * Sends one plain text mail with JavaMail. The constructor takes the login, and the setters must
 * supply recipients, sender, subject and body before send is called. The object is also the
 * Authenticator that Session asks for that login. The SMTP host is taken from the login's text
 * after '@'.
 */
package com.application.ssit.easysendsms;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends a plain text mail through the SMTP submission port of the sender's mail host, signed in
 * with the sender's address and password.
 */
public class MailSender extends Authenticator {

    private String user;
    private String password;
    private String[] to;
    private String from;
    private String subject;
    private String body;

    public MailSender(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public void setTo(String[] to) {
        this.to = to;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(user, password);
    }

    public boolean send() throws MessagingException {
        Properties props = new Properties();
        props.put("mail.smtp.host", user.substring(user.indexOf('@') + 1));
        props.put("mail.smtp.port", "587");
        props.put("mail.smtp.auth", "true");
        // Port 587 with auth and STARTTLS turned on is the usual mail submission setup.
        props.put("mail.smtp.starttls.enable", "true");

        MimeMessage message = new MimeMessage(Session.getInstance(props, this));
        message.setFrom(new InternetAddress(from));
        InternetAddress[] addresses = new InternetAddress[to.length];
        for (int i = 0; i < to.length; i++) {
            addresses[i] = new InternetAddress(to[i]);
        }
        message.setRecipients(Message.RecipientType.TO, addresses);
        message.setSubject(subject);
        message.setText(body);
        Transport.send(message);
        // Returns true only when Transport.send came back; a failure throws MessagingException
        // instead.
        return true;
    }
}
