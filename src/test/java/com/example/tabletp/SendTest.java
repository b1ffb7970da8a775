/*
 * Runs each screen's send against the Controller from stubs, started on a free port, and checks
 * the frames it parses: command, length, CRC and data bytes. Setup points Other's static address
 * at that server and records any uncaught exception from the send threads. Frames are awaited for
 * up to five seconds, while checks that nothing went out wait one second and also require no
 * crash. Other's reply is read through its static isdata and reply fields, and one test swaps in a
 * bare socket to send a longer reply.
 */
package com.example.tabletp;

import static com.example.tabletp.Screens.click;
import static com.example.tabletp.Screens.open;
import static com.example.tabletp.Screens.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import stubs.Controller;

/**
 * Each screen's send, as the controller's stand-in receives it.
 */
@RunWith(RobolectricTestRunner.class)
public class SendTest {
    private Controller controller;
    /** What a send's thread threw, uncaught: on a device, that ends the whole app. */
    private volatile Throwable crash;
    private Thread.UncaughtExceptionHandler before;

    @Before
    public void pointTheScreensAtTheStandIn() throws Exception {
        controller = Controller.start();
        // Every screen's send is expected at this address, so these two statics steer all the
        // tests' frames to the Controller.
        Other.SERVER_IP = "127.0.0.1";
        Other.SERVER_PORT = controller.port();
        before = Thread.getDefaultUncaughtExceptionHandler();
        // Any thread's uncaught throw is kept in crash, so a send that fails in the background
        // shows up in nothingReceived instead of passing unseen.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
    }

    @After
    public void restoreTheHandler() {
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    /**
     * Length is the 7 header bytes plus data, with the 4 CRC bytes and CR LF after it; data holds
     * only the length minus those 7 header bytes.
     */
    private Controller.Frame received(int command, int length) throws InterruptedException {
        Controller.Frame frame = controller.next(5000);
        assertNotNull(frame);
        assertEquals(command, frame.command);
        assertEquals(length, frame.length);
        assertTrue(frame.crcOk);
        return frame;
    }

    private void nothingReceived() throws InterruptedException {
        // One second of silence counts as nothing sent.
        assertNull(controller.next(1000));
        assertNull(crash);
    }

    /** Other's thread sets isdata once its SendRec has returned. */
    private static void awaitTheReply() throws InterruptedException {
        // Polls at most 50 times, 100 ms apart, so about five seconds; it returns quietly on
        // timeout and the caller's assert decides.
        for (int wait = 0; wait < 50 && !Other.isdata; wait++) {
            Thread.sleep(100);
        }
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    private static byte[] part(Controller.Frame frame, int from, int count) {
        return Arrays.copyOfRange(frame.data, from, from + count);
    }

    @Test
    public void colCardSendsTheCardSetUp() throws Exception {
        ColCard screen = open(R.id.COLCARD);
        type(screen, R.id.cc_cardcount, "12");
        type(screen, R.id.cc_cnt, "-5");
        type(screen, R.id.cc_symt1, "b");
        click(screen, R.id.CCSEND);
        // 160 bytes: 154 of header and data, then the CRC and CR LF
        Controller.Frame frame = received(0x24, 154);
        // The card count 12, then -5 as two bytes low first: -5 is 0xFFFB, sent as FB FF.
        assertArrayEquals(bytes(12, 0xFB, 0xFF), part(frame, 0, 3));
        // slot 9, then slot 1
        assertArrayEquals(bytes(0xFF, 0, 0, 0xFF, 0, 0), part(frame, 3, 6));
        // the first symbol follows slots 9, 1 to 8 and 10 to 21
        assertEquals(11, frame.data[3 + 21 * 3]);
    }

    @Test
    public void cycloneSendsItsPens() throws Exception {
        Cyclone screen = open(R.id.CYCLONE);
        type(screen, R.id.cyccount, "12");
        click(screen, R.id.cyc_send);
        // 66 bytes in all
        Controller.Frame frame = received(0x20, 60);
        assertArrayEquals(bytes(12, 0xFF, 0, 0, 0, 99), part(frame, 0, 6));
        // fr4 is checked by default; the background pen and the closing 3 end the data
        assertEquals(4, frame.data[26]);
        // 60 minus 7 leaves 53 data bytes, so indexes 49 to 52 are the last four.
        assertArrayEquals(bytes(0, 0, 0, 3), part(frame, 49, 4));
    }

    @Test
    public void oneStopSendsANegativeCount() throws Exception {
        OneStop screen = open(R.id.ONESTOP);
        type(screen, R.id.stc_count, "-5");
        type(screen, R.id.stc_end, "995");
        click(screen, R.id.stc_send);
        // 54 bytes in all
        Controller.Frame frame = received(34, 48);
        // Both values go low byte first: -5 as FB FF, and 995, which is 0x03E3, as E3 03.
        assertArrayEquals(bytes(0xFB, 0xFF, 0xE3, 0x03), part(frame, 0, 4));
        assertArrayEquals(bytes(0, 0, 0xFF), part(frame, 6, 3));
    }

    @Test
    public void speedWallSendsItsPens() throws Exception {
        SpeedWall screen = open(R.id.SPEEDWALL);
        type(screen, R.id.sw_count, "7");
        click(screen, R.id.swsend);
        // 52 bytes in all
        Controller.Frame frame = received(0x21, 46);
        assertArrayEquals(bytes(7, 0, 0, 0x88, 10, 0, 0, 0x55, 1, 0), part(frame, 0, 10));
    }

    @Test
    public void wheelSendsItsSlots() throws Exception {
        Wheel2 screen = open(R.id.WHEEL2);
        type(screen, R.id.wh2_seg, "8");
        click(screen, R.id.WH2_Send);
        // 98 bytes in all
        Controller.Frame frame = received(0x23, 92);
        assertArrayEquals(bytes(8, 0xFF, 0, 0, 0xFF, 0, 0x88), part(frame, 0, 7));
    }

    @Test
    public void testSendsThePictureColumnByColumn() throws Exception {
        com.example.tabletp.Test screen = open(R.id.TEST);
        // 20 rows of 13 cells: row 0 has 2 in column 1 and row 1 has 3 in column 0.
        String map = "0200000000000\n3000000000000\n" + "0000000000000\n".repeat(18);
        type(screen, R.id.T1320, map);
        type(screen, R.id.BMPID, "7");
        click(screen, R.id.SENDBMP);
        // Length is the 7-byte header, a type byte and an id byte, and 13 columns of 20 cells:
        // 269.
        Controller.Frame frame = received(0x18, 7 + 2 + 13 * 20);
        // the 13x20 type and the clear-position id, then 20 cells for each column
        assertArrayEquals(bytes(1, 7, 0, 3), part(frame, 0, 4));
        // Column 1 starts after the 2 leading bytes and column 0's 20 cells, at index 22, and its
        // row 0 holds the 2.
        assertEquals(2, frame.data[2 + 20]);
    }

    @Test
    public void testSendsTheCardInterval() throws Exception {
        com.example.tabletp.Test screen = open(R.id.TEST);
        type(screen, R.id.SWDB, "300");
        click(screen, R.id.SENDDB);
        Controller.Frame frame = received(0x14, 9);
        // 300 is 0x012C, sent low byte first.
        assertArrayEquals(bytes(0x2C, 0x01), frame.data);
    }

    @Test
    public void otherSendsItsFourCommandsAndReadsTheReply() throws Exception {
        Other screen = open(R.id.other);
        int[] buttons = {R.id.RESTART, R.id.RESET, R.id.COUNTER, R.id.RSTGFX};
        int[] commands = {22, 21, 23, 26};
        for (int i = 0; i < buttons.length; i++) {
            // Cleared before each click so awaitTheReply waits for this command's reply, not the
            // last one.
            Other.isdata = false;
            click(screen, buttons[i]);
            // 13 bytes: the header, the CRC and CR LF
            assertEquals(0, received(commands[i], 7).data.length);
            awaitTheReply();
            assertTrue(Other.isdata);
            // The Controller answers with header bytes 0 to 3 and then the command, so byte 4 of
            // the reply is the command.
            assertEquals(commands[i], Other.reply[4]);
        }
    }

    @Test
    public void nothingIsSentWithWifiOff() throws Exception {
        Cyclone screen = open(R.id.CYCLONE);
        ((WifiManager) screen.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .setWifiEnabled(false);
        click(screen, R.id.cyc_send);
        nothingReceived();
    }

    @Test
    public void aNumberFieldWithNoDigitsEndsTheSendAndNothingGoesOut() throws Exception {
        // Each screen is given one bad number field and must send nothing and throw nothing on its
        // send thread.
        SpeedWall speedWall = open(R.id.SPEEDWALL);
        type(speedWall, R.id.sw_score, "none");
        click(speedWall, R.id.swsend);
        nothingReceived();
        ColCard colCard = open(R.id.COLCARD);
        type(colCard, R.id.cc_cardcount, "");
        click(colCard, R.id.CCSEND);
        nothingReceived();
        // a bare "#" symbol has no number after it
        type(colCard, R.id.cc_cardcount, "12");
        type(colCard, R.id.cc_symt1, "#");
        click(colCard, R.id.CCSEND);
        nothingReceived();
        Cyclone cyclone = open(R.id.CYCLONE);
        type(cyclone, R.id.cyccount, "");
        click(cyclone, R.id.cyc_send);
        nothingReceived();
        OneStop oneStop = open(R.id.ONESTOP);
        type(oneStop, R.id.stc_count, "-");
        click(oneStop, R.id.stc_send);
        nothingReceived();
        Wheel2 wheel = open(R.id.WHEEL2);
        type(wheel, R.id.wh2_seg, "");
        click(wheel, R.id.WH2_Send);
        nothingReceived();
        com.example.tabletp.Test test = open(R.id.TEST);
        type(test, R.id.BMPID, "");
        click(test, R.id.SENDBMP);
        nothingReceived();
        type(test, R.id.SWDB, "");
        click(test, R.id.SENDDB);
        nothingReceived();
    }

    @Test
    public void otherKeepsAsMuchOfALongReplyAsItsBufferHolds() throws Exception {
        try (ServerSocket device = new ServerSocket(0)) {
            // The bare socket replaces the Controller for this test only; setup sets the port
            // again before the next test.
            Other.SERVER_PORT = device.getLocalPort();
            Other screen = open(R.id.other);
            Other.isdata = false;
            click(screen, R.id.RESTART);
            try (Socket client = device.accept()) {
                byte[] reply = new byte[60];
                for (int i = 0; i < reply.length; i++) {
                    reply[i] = (byte) i;
                }
                // 60 bytes are written, 0 to 59, and only the first 50 are expected in
                // Other.reply.
                client.getOutputStream().write(reply);
                awaitTheReply();
                assertNull(crash);
                assertTrue(Other.isdata);
                assertArrayEquals(Arrays.copyOf(reply, 50), Other.reply);
            }
        }
    }

    @Test
    public void aPictureOfAnotherSizeOrAnIdOutside0To49SendsNothing() throws Exception {
        com.example.tabletp.Test screen = open(R.id.TEST);
        // 50 is just past the allowed ids 0 to 49.
        type(screen, R.id.BMPID, "50");
        click(screen, R.id.SENDBMP);
        nothingReceived();
        type(screen, R.id.BMPID, "0");
        // Two rows of three cells match neither 13x20 nor 9x16.
        type(screen, R.id.T1320, "111\n111\n");
        click(screen, R.id.SENDBMP);
        nothingReceived();
    }

    @Test
    public void theSmallPictureGoesOutAsType2() throws Exception {
        com.example.tabletp.Test screen = open(R.id.TEST);
        click(screen, R.id.BMPCB);
        click(screen, R.id.SENDBMP);
        // 9 columns of 16 cells make 144 after the type and id bytes; the type is 2, the untouched
        // id field gives 0, and the all-ones template gives 1.
        Controller.Frame frame = received(0x18, 7 + 2 + 9 * 16);
        assertArrayEquals(bytes(2, 0, 1), part(frame, 0, 3));
    }

    @Test
    public void wheelClampsItsSegmentsTo2To16() throws Exception {
        Wheel2 screen = open(R.id.WHEEL2);
        type(screen, R.id.wh2_seg, "1");
        click(screen, R.id.WH2_Send);
        // A typed 1 is raised to 2 and 40 is lowered to 16; the frame length stays 92 either way.
        assertEquals(2, received(0x23, 92).data[0]);
        type(screen, R.id.wh2_seg, "40");
        click(screen, R.id.WH2_Send);
        assertEquals(16, received(0x23, 92).data[0]);
    }
}
