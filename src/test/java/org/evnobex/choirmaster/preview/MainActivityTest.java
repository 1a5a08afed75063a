package org.evnobex.choirmaster.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Host host = new Host();

    @After public void close() { host.close(); }

    /** Not signed in: the screen is bound to the running service and shows its message. */
    @Test public void startWithoutSignInAsksForSetUp() {
        host.open();
        assertSame(host.service.listener != null, true);
        host.until(10_000, () -> host.texts().contains("Set up this phone to load music."));
    }

    /** Pending member: anthems need approval, so the hymns are shown. */
    @Test public void pendingMemberIsShownTheHymns() {
        host.signIn("pending").open();
        host.until(10_000, () -> host.texts().contains("Ready · 2 songs"));
        assertEquals("hymn", host.service.musicLibrary);
    }

    /** Approved member: the anthems listed for today, the one past its date left out. */
    @Test public void approvedMemberSeesTodaysAnthems() {
        host.signIn("member").open();
        host.until(10_000, () -> host.texts().contains("Ready · 2 songs"));
        assertEquals("anthem", host.service.musicLibrary);
        assertTrue(host.service.songs.stream().noneMatch(song -> song.id.equals("jubilate")));
    }
}
