/*
 * Runs a full cycle in deep mode, with checks cut into six-hour pieces and an in-process SMTP
 * server. Three checks are seeded with rows missing from the new store or lying outside the
 * window. The test asserts each check's record counts and that exactly one difference mail
 * arrives, naming the only check with a mismatch.
 */
package cern.nxcals.backport.migration.verifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.time.Duration;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ActiveProfiles;

/**
 * The split setting cuts each one-day check into four six-hour pieces. DirtiesContext keeps this
 * altered context from being reused by other test classes.
 */
@SpringBootTest(properties = "nxcals.migration.verifier.verification.window.split=PT6H")
@ActiveProfiles({"winccoa-variables", "winccoa", "deepVerification"})
@DirtiesContext
class DeepVerificationTest extends CycleTestSupport {
    @RegisterExtension
    static final GreenMailExtension MAIL = new GreenMailExtension(new ServerSetup(3025, "127.0.0.1", "smtp"));

    @Test
    void comparesTheDataPieceByPieceAndMailsTheDifferences() throws Exception {
        check(1, "winccoa_data", DAY, DAY.plus(Duration.ofDays(1)));
        // 12:00 ends one piece of six hours and starts the next: it is counted once
        row(1, DAY.plus(Duration.ofHours(12)), 1.5, true);
        row(1, DAY.plus(Duration.ofHours(23)), 2.5, true);
        // In check 2, the 1:00 row is in both stores and the 2:00 row only in the old one. That
        // gives 2 old, 1 new and 1 unequal, the only mismatch among the three checks.
        check(2, "winccoa_data", DAY, DAY.plus(Duration.ofDays(1)));
        row(2, DAY.plus(Duration.ofHours(1)), 3.0, true);
        row(2, DAY.plus(Duration.ofHours(2)), 4.0, false);
        // a check shorter than a day: its last piece ends at 20:00, so the row at 22:00 is not read
        check(3, "winccoa_data", DAY, DAY.plus(Duration.ofHours(20)));
        row(3, DAY.plus(Duration.ofHours(10)), 5.0, true);
        row(3, DAY.plus(Duration.ofHours(22)), 6.0, true);

        runCycleUntilVerified();

        // Check 1 gives 2 in each store and none unequal, so the boundary row at 12:00 is not
        // counted twice.
        assertEquals(List.of(2L, 2L, 0L), counts(1));
        assertEquals(List.of(2L, 1L, 1L), counts(2));
        assertEquals(List.of(1L, 1L, 0L), counts(3));
        MimeMessage[] mails = MAIL.getReceivedMessages();
        // Only check 2 differs, and the body must name VAR2 with its two counts.
        assertEquals(1, mails.length);
        assertEquals("Found differences between CALS and NXCALS", mails[0].getSubject());
        String text = GreenMailUtil.getBody(mails[0]);
        assertTrue(text.contains("VAR2") && text.contains("cals: 2, nxcals: 1"), text);
    }
}
