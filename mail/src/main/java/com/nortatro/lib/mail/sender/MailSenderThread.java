/*
 * Background daemon worker that takes queued emails one at a time and delivers each one through
 * its own MailClient. A MailException counts as temporary: the attempt is logged to MailLogManager
 * and the thread sleeps before trying again, up to 25 tries. Any other Throwable ends the attempts
 * for that email at once. The thread starts itself from its constructor.
 */
package com.nortatro.lib.mail.sender;

import com.nortatro.lib.mail.Email;
import com.nortatro.lib.mail.MailClient;
import com.nortatro.lib.mail.MailClientConfig;
import com.nortatro.lib.mail.MailException;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import kdw.common.thread.ThreadUtils;

class MailSenderThread extends Thread
{
    private static final Logger LOG = Logger.getLogger(MailSenderThread.class.getName());
    private final static long ONE_MINUTE_MS = 1000*60;
    private final static int MAX_SEND_TRY = 25;
    
    private final LinkedBlockingQueue<Email> queue;
    private final MailClient mailClient;
    
    public MailSenderThread(MailClientConfig mailConfig, LinkedBlockingQueue<Email> queue)
    {
        this.queue = queue;
        
        mailClient = new MailClient(mailConfig);
        
        setPriority(Thread.MIN_PRIORITY);
        // Daemon, so mail still in the queue does not keep the JVM alive at shutdown.
        setDaemon(true);
        setName("EmailThread");
        start();
    }

    @Override
    public void run()
    {
        
        for(;;){
            try {
                Email email = queue.take();
                LOG.info("Sending mail, queue size="+queue.size());
                doRetryLoop(email);
            } catch (InterruptedException ex) {
                // An interrupt is only logged; the loop goes on taking mail.
                LOG.log(Level.SEVERE, "did not expect to be interrupted", ex);
            }            
        }
    }

    private void doRetryLoop(Email email)
    {

        for (int tryNumber = 1; tryNumber <= MAX_SEND_TRY; tryNumber++) {
            try {
                mailClient.sendMail(email);
                MailLogManager.add(new MailLog(email, false, tryNumber));
                return;//success!
            }
            catch (MailException mx) {           
                LOG.log(Level.WARNING, 
                        "Problem sending, will retry: "+email+" "+mx.getMessage());
                MailLogManager.add(new MailLog(email, true, tryNumber));
                // The wait grows linearly: 2 minutes after try 1, 4 after try 2, and 50 after try
                // 25. The sleep follows every failure, the last one too, so 25 failures block this
                // single thread for 650 minutes and hold up the rest of the queue.
                ThreadUtils.sleep(ONE_MINUTE_MS * tryNumber * 2);
            }
            catch (Throwable x) {
                LOG.log(Level.SEVERE,
                        "Problem sending, will NOT retry: " + email, 
                        x);
                // This outcome is not added to MailLogManager, so getLogs shows no entry for this
                // attempt.
                return;
            }            
        }            
                    
    }
    
}
