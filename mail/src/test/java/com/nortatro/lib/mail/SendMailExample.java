/*
 * Takes the host, port, sender and then the recipients from the arguments. Since MailSender sends
 * in the background, main polls every 100 ms, with no time limit, until the first log entry
 * appears.
 */
package com.nortatro.lib.mail;

import com.nortatro.lib.mail.sender.MailLog;
import com.nortatro.lib.mail.sender.MailSender;

import java.util.List;

/** Example: arguments host port from to...; sends one email and prints the log once it was tried. */
public class SendMailExample
{

    public static void main(String[] args) throws InterruptedException
    {
        MailSender sender = new MailSender(new MailClientConfig(args[0], Integer.parseInt(args[1]), args[2]));
        // With exactly three arguments the recipient list is empty; with fewer, subList throws.
        List<String> toAddress = List.of(args).subList(3, args.length);
        sender.sendMail(new Email(toAddress, "Example", "Sent by SendMailExample."));
        while (sender.getLogs().isEmpty()) {
            Thread.sleep(100);
        }
        for (MailLog log : sender.getLogs()) {
            System.out.println("to=" + log.getToAddress() + " subject=" + log.getSubject()
                    + " error=" + log.isError() + " try=" + log.getTry());
        }
    }

}
