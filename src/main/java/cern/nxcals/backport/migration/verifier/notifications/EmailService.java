/*
 * Sends a notification made of a subject and message text.
 */
package cern.nxcals.backport.migration.verifier.notifications;

public interface EmailService {
    void notify(String subject, String message);
}
