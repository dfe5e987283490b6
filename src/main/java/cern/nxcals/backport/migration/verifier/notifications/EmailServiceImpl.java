/*
 * Turns each notification into one plain-text mail and hands it to the Spring mail sender. The
 * sender and recipients are read from settings once, at construction, and reused for every call.
 * Each call to notify sends a single message addressed to every configured recipient.
 */
package cern.nxcals.backport.migration.verifier.notifications;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.stereotype.Service;

/**
 * Sends each notification as one mail to the configured addresses.
 */
@Service
public class EmailServiceImpl implements EmailService {
    private final JavaMailSender mailSender;
    private final String from;
    private final String[] to;

    /**
     * Spring converts a comma-separated recipients setting into this array, so one property can
     * list several addresses.
     */
    public EmailServiceImpl(JavaMailSender mailSender,
            @Value("${nxcals.migration.verifier.email.from}") String from,
            @Value("${nxcals.migration.verifier.email.to}") String[] to) {
        this.mailSender = mailSender;
        this.from = from;
        this.to = to;
    }

    @Override
    public void notify(String subject, String message) {
        SimpleMailMessage mail = new SimpleMailMessage();
        mail.setFrom(from);
        mail.setTo(to);
        mail.setSubject(subject);
        mail.setText(message);
        // The send is synchronous, so a failure from the mail sender propagates to whoever called
        // notify.
        mailSender.send(mail);
    }
}
