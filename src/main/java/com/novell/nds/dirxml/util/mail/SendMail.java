package com.novell.nds.dirxml.util.mail;

import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends e-mail over SMTP for the send-email policy actions.
 * <p>
 * Recipients are to, cc or bcc; the body is plain text or HTML in the given charset (UTF-8 if
 * none). With a user name the session authenticates. A template message and subject have their
 * tags <code>$name$</code> replaced by the values of the tag map; unknown tags stay as they are.
 * A failure to send is thrown as an IllegalStateException carrying the cause's message.
 */
public final class SendMail
{
    /**
     * Recipient kinds for EmailAddress; any other value is sent as TO.
     */
    public static final int TO = 0;
    public static final int CC = 1;
    public static final int BCC = 2;

    private static final String DEFAULT_CHARSET = "UTF-8";
    private static final char TAG_MARK = '$';

    private SendMail()
    {
    }

    /**
     * A recipient address and its kind (TO, CC or BCC).
     */
    public static class EmailAddress
    {
        private String address;
        private int type;

        public EmailAddress(String someAddress, int someType)
        {
            address = someAddress;
            type = someType;
        }

        public String getAddress()
        {
            return address;
        }

        public int getType()
        {
            return type;
        }
    }

    /**
     * Sends one message. Null entries of the address array are skipped.
     *
     * @param server    SMTP host, optionally host:port
     * @param user      user name to authenticate, null or empty for none
     * @param encoding  charset of subject and body, null for UTF-8
     */
    public static void generateEMail(String server, String from, String replyTo, EmailAddress[] addresses,
        String subject, String message, String user, String password, String encoding, boolean html)
    {
        // An empty encoding means UTF-8, just as null does.
        String charset = ((encoding == null) || (encoding.length() == 0)) ? DEFAULT_CHARSET : encoding;
        boolean authenticate = (user != null) && (user.length() > 0);

        Properties props = new Properties();
        // Splits at the last colon: "mail:587" gives host "mail" and port "587". With no colon, or
        // one at position 0, the whole text is the host.
        int colon = server.lastIndexOf(':');
        if (colon > 0)
        {
            props.put("mail.smtp.host", server.substring(0, colon));
            props.put("mail.smtp.port", server.substring(colon + 1));
        }
        else
        {
            props.put("mail.smtp.host", server);
        }
        // Kept in step with the authenticator below: "true" only when a user name is given.
        props.put("mail.smtp.auth", String.valueOf(authenticate));

        Session session = authenticate
            ? Session.getInstance(props, new PasswordAuthenticator(user, password))
            : Session.getInstance(props);

        try
        {
            MimeMessage mime = new MimeMessage(session);
            if ((from != null) && (from.length() > 0))
            {
                mime.setFrom(new InternetAddress(from));
            }
            if ((replyTo != null) && (replyTo.length() > 0))
            {
                // The reply-to text, like each recipient text, may hold several comma-separated
                // addresses.
                mime.setReplyTo(InternetAddress.parse(replyTo));
            }
            // A null address array throws NullPointerException, which is not turned into
            // IllegalStateException.
            for (int i = 0; i < addresses.length; ++i)
            {
                if (addresses[i] != null)
                {
                    mime.addRecipients(recipientType(addresses[i].getType()), InternetAddress.parse(addresses[i].getAddress()));
                }
            }
            mime.setSubject(subject, charset);
            mime.setText(message, charset, html ? "html" : "plain");
            mime.setSentDate(new Date());
            Transport.send(mime);
        }
        catch (AddressException e)
        {
            // AddressException extends MessagingException, so it has to be caught first; only the
            // message is kept, not the cause.
            throw new IllegalStateException(e.getMessage());
        }
        catch (MessagingException e)
        {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Sends a template message with its <code>$tag$</code> markers replaced from the map
     * (tag name to text).
     */
    public static void generateEMailFromTemplate(String from, String replyTo, EmailAddress[] addresses,
        String subject, String message, String server, String user, String password, String encoding,
        Map tagMap, boolean html)
    {
        generateEMail(server, from, replyTo, addresses, replaceTags(subject, tagMap), replaceTags(message, tagMap),
            user, password, encoding, html);
    }

    /**
     * Replaces each <code>$name$</code> whose name is in the map; "$$" stays as it is.
     */
    static String replaceTags(String text, Map tagMap)
    {
        // Null text, a null map or an empty map return the text unchanged.
        if ((text == null) || (tagMap == null) || tagMap.isEmpty())
        {
            return text;
        }
        StringBuffer buffer = new StringBuffer(text.length() + 64);
        int pos = 0;
        while (pos < text.length())
        {
            // Example with name=Ann: "a $5 and $name$" looks up "5 and " first, keeps "a $5 and ",
            // then replaces "$name$", giving "a $5 and Ann".
            int open = text.indexOf(TAG_MARK, pos);
            int close = (open < 0) ? -1 : text.indexOf(TAG_MARK, open + 1);
            if (close < 0)
            {
                buffer.append(text.substring(pos));
                break;
            }
            Object value = tagMap.get(text.substring(open + 1, close));
            if (value == null)
            {
                // not a tag: keep the first mark and look again from the second
                buffer.append(text.substring(pos, close));
                // The closing mark may open the next tag; since close is always past pos, the loop
                // always advances.
                pos = close;
            }
            else
            {
                buffer.append(text.substring(pos, open));
                buffer.append(value);
                // Resumes after the closing mark, so a replaced value is never scanned again and
                // its own marks stay.
                pos = close + 1;
            }
        }
        return buffer.toString();
    }

    private static Message.RecipientType recipientType(int type)
    {
        switch (type)
        {
            case CC:
                return Message.RecipientType.CC;
            case BCC:
                return Message.RecipientType.BCC;
            default:
                return Message.RecipientType.TO;
        }
    }

    private static class PasswordAuthenticator extends Authenticator
    {
        private PasswordAuthentication authentication;

        PasswordAuthenticator(String user, String password)
        {
            authentication = new PasswordAuthentication(user, (password == null) ? "" : password);
        }

        protected PasswordAuthentication getPasswordAuthentication()
        {
            return authentication;
        }
    }
}
