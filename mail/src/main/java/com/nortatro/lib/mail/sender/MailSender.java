/*
 * Public entry point. The constructor starts a background sender thread fed by a private queue.
 * sendMail only enqueues and returns before delivery happens.
 */
package com.nortatro.lib.mail.sender;

import com.nortatro.lib.mail.Email;
import com.nortatro.lib.mail.MailClientConfig;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class MailSender
{

    private LinkedBlockingQueue<Email> mailQueue;

    public MailSender(MailClientConfig mailConfig)
    {
        mailQueue = new LinkedBlockingQueue<>();
        new MailSenderThread(mailConfig, mailQueue);
    }

    public void sendMail(Email email)
    {
        // The queue has no set capacity, so this returns at once. Delivery and its outcome show up
        // only through getLogs.
        mailQueue.add(email);
    }

    public List<MailLog> getLogs()
    {
        // The history is static, so it is shared by all MailSender instances.
        return MailLogManager.getLogs();
    }

}
