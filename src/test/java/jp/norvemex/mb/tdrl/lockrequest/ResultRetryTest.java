/*
 * Tests how a lock-result report is retried. A report sent while nothing listens on the result
 * port is counted as one post and sets a retry alarm. Firing that alarm after the server is back
 * delivers the report and resets the count to 0. A report answered with a non-200 status is
 * counted and retried until the count reaches 8, at which point no alarm is set. The polling
 * helpers wait for the sender, which updates the count and schedules alarms away from the test
 * thread.
 */
package jp.norvemex.mb.tdrl.lockrequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.PrintStream;

import jp.norvemex.mb.tdrl.AppTestBase;
import resultserver.ResultServer;

public class ResultRetryTest extends AppTestBase {

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 s, because the post count changes off the test
     * thread. The closing assert then shows the actual count if the expected one never arrived.
     */
    private void awaitCount(int count) throws InterruptedException {
        for (int i = 0; i < 100 && prefs.getLockConditionPostCount() != count; i++) {
            Thread.sleep(100);
        }
        assertEquals(count, prefs.getLockConditionPostCount());
    }

    /**
     * Waits the same way for the first scheduled alarm. If none appears, get(0) throws instead of
     * returning null.
     */
    private ScheduledAlarm awaitAlarm() throws InterruptedException {
        for (int i = 0; i < 100 && alarms().getScheduledAlarms().isEmpty(); i++) {
            Thread.sleep(100);
        }
        return alarms().getScheduledAlarms().get(0);
    }

    @Test
    public void reportThatFindsNoServerIsSentAgainByItsAlarm() throws Exception {
        ownerPhone();
        prefs.setLockConditionSessionId("c");
        // Keeps the port before stopping the server, so the first attempt finds nothing listening.
        // A new server is later started on that same port, which the app still targets.
        int port = resultServer.getAddress().getPort();
        resultServer.stop(0);

        new LockResultSender(app, "c", 2).startCommunication();
        ScheduledAlarm retry = awaitAlarm();
        assertEquals("intent.action.jp.softbank.com.mb.tdrl.RetryAlarmReceiver.connectRetry.status",
                shadowOf(retry.operation).getSavedIntent().getAction());
        // The failed attempt has already been counted once before any retry.
        assertEquals(1, prefs.getLockConditionPostCount());

        resultServer = ResultServer.start(port, new PrintStream(reports, true));
        alarms().fireAlarm(retry);
        idle();
        awaitReport("  sessionid = c", "  req = 2", "  sta = 1");
        // A delivered report brings the post count back to 0.
        awaitCount(0);
    }

    @Test
    public void reportAnsweredOtherThan200IsRetriedSevenTimesAtMost() throws Exception {
        ownerPhone();
        // ResultServer answers 404 to any path but its own, so every post here gets a non-200
        // answer.
        pointAtResultServer(resultServer.getAddress().getPort(), "/RemoteLock/Elsewhere");
        // Starting from 6 makes this attempt the seventh post, which still schedules a retry.
        prefs.setLockConditionPostCount(6);

        new LockResultSender(app, "c", 2).startCommunication();
        awaitAlarm();
        awaitCount(7);
        // Removes that retry alarm, so the emptiness check below sees only what the eighth post
        // schedules.
        alarms().getNextScheduledAlarm();

        new LockResultSender(app, "c", 2).startCommunication();
        awaitCount(8);
        // The absence of an alarm can't be polled for, so the test gives the sender a fixed pause
        // to set one if it would.
        Thread.sleep(300);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }
}
