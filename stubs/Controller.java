/*
 * Stand-in for the LED controller, which can't be had here: it is not the device's firmware. It
 * takes the app's frames over TCP, checks each one's CRC-32, prints one line per frame and answers
 * with the frame's first four header bytes and its command. Start it with
 * `java stubs/Controller.java [port]` (port 1000 by default); the tests start it in their own JVM
 * and read the frames that it keeps.
 */
package stubs;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

public class Controller implements Runnable {
    /** One frame as the controller read it. */
    public static class Frame {
        public int command;
        /** The length that bytes 4 and 5 give: header and data, without CRC and CR LF. */
        public int length;
        public boolean crcOk;
        public byte[] data;
    }

    private final ServerSocket server;
    private final BlockingQueue<Frame> frames = new LinkedBlockingQueue<>();

    public Controller(int port) throws IOException {
        server = new ServerSocket(port);
    }

    public static void main(String[] args) throws IOException {
        Controller controller = new Controller(args.length > 0 ? Integer.parseInt(args[0]) : 1000);
        System.out.println("controller listening on port " + controller.port());
        controller.run();
    }

    /** Listens on a background thread, for a caller in the same JVM. */
    public static Controller start() throws IOException {
        Controller controller = new Controller(0);
        Thread thread = new Thread(controller);
        thread.setDaemon(true);
        thread.start();
        return controller;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The next frame received, or null when none comes within the given milliseconds. */
    public Frame next(long millis) throws InterruptedException {
        return frames.poll(millis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void run() {
        while (true) {
            try (Socket client = server.accept()) {
                serve(client);
            } catch (IOException e) {
                if (server.isClosed()) {
                    return;
                }
                System.out.println("connection ended: " + e);
            }
        }
    }

    private void serve(Socket client) throws IOException {
        DataInputStream in = new DataInputStream(client.getInputStream());
        OutputStream out = client.getOutputStream();
        while (true) {
            byte[] header = new byte[7];
            try {
                in.readFully(header);
            } catch (EOFException e) {
                return;
            }
            Frame frame = new Frame();
            frame.command = header[6] & 0xff;
            frame.length = (header[4] & 0xff) | (header[5] & 0xff) << 8;
            frame.data = new byte[frame.length - header.length];
            in.readFully(frame.data);
            byte[] tail = new byte[6];
            in.readFully(tail);
            CRC32 crc = new CRC32();
            crc.update(header);
            crc.update(frame.data);
            long sent = (tail[0] & 0xffL) << 24 | (tail[1] & 0xff) << 16 | (tail[2] & 0xff) << 8 | (tail[3] & 0xff);
            frame.crcOk = crc.getValue() == sent;
            frames.add(frame);
            StringBuilder hex = new StringBuilder();
            for (byte b : frame.data) {
                hex.append(String.format(" %02X", b));
            }
            System.out.printf("command 0x%02X, length %d, CRC %s, data%s%n", frame.command, frame.length,
                    frame.crcOk ? "ok" : "bad", hex);
            out.write(new byte[] {header[0], header[1], header[2], header[3], header[6]});
        }
    }
}
