/*
 * Turns an Email into an SMTP delivery with jakarta.mail. The constructor builds one Session from
 * the config's host and port. Each sendMail call builds a MimeMessage on that session with the
 * config's sender, every listed address as a To recipient, and UTF-8 subject and text, then hands
 * it to Transport. Any MessagingException, including one from a malformed address, is rethrown as
 * MailException.
 */
package com.nortatro.lib.mail;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

/** Sends emails over SMTP to the server that its config names. */
public class MailClient
{
    private final MailClientConfig config;
    private final Session session;

    public MailClient(MailClientConfig configIn)
    {
        config = configIn;
        Properties properties = new Properties();
        properties.setProperty("mail.smtp.host", config.getHost());
        properties.setProperty("mail.smtp.port", String.valueOf(config.getPort()));
        session = Session.getInstance(properties);
    }

    public void sendMail(Email email) throws MailException
    {
        try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(config.getFromAddress()));
            for (String address : email.getToAddress()) {
                message.addRecipient(Message.RecipientType.TO, new InternetAddress(address));
            }
            message.setSubject(email.getSubject(), "UTF-8");
            message.setText(email.getBody(), "UTF-8");
            Transport.send(message);
        }
        catch (MessagingException e) {
            throw new MailException(e);
        }
    }

}
