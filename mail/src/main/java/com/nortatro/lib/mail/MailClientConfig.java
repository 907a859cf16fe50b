/*
 * Carries the SMTP host, port and From address that MailClient reads when it builds its session
 * and each message. Values are fixed once constructed.
 */
package com.nortatro.lib.mail;

public class MailClientConfig
{
    private final String host;
    private final int port;
    private final String fromAddress;

    public MailClientConfig(String hostIn, int portIn, String fromAddressIn)
    {
        host = hostIn;
        port = portIn;
        fromAddress = fromAddressIn;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public String getFromAddress()
    {
        return fromAddress;
    }

}
