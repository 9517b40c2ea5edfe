/*
 * Stand-in for the radio stations, which can't be reached here. A small HTTP stream server, JDK
 * only, on 127.0.0.1 and a free port:
 * - a path starting with /live streams endless 16-bit PCM WAV (a tone, in real time), with ICY
 *   metadata ("icy-metaint" and StreamTitle blocks) when the request sends "Icy-MetaData: 1";
 *   one starting with /live-short ends after a fifth of a second, as a dropped stream does;
 * - /X.pls, /X.ram and /X.wax are playlists that point at the stream /X, and name no address
 *   when /X is not a stream;
 * - any other path answers 404.
 * It writes its HTTP/1.0 responses itself, since the JDK's HTTP server would rename the
 * case-sensitive "icy-metaint" header.
 */
package stations;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class StationServer implements Closeable {
    private static final int SAMPLE_RATE = 8000;
    // Audio bytes between two metadata blocks: a tenth of a second.
    private static final int META_INTERVAL = SAMPLE_RATE * 2 / 10;

    private final ServerSocket mServerSocket;
    private final String mTitle;

    public StationServer(String title) throws IOException {
        mTitle = title;
        mServerSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "StationServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServerSocket.getLocalPort() + path;
    }

    private void accept() {
        while (!mServerSocket.isClosed()) {
            try {
                Socket socket = mServerSocket.accept();
                Thread client = new Thread(() -> serve(socket), "StationClient");
                client.setDaemon(true);
                client.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = in.readLine().split(" ");
            String path = request[1];
            boolean icy = false;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                icy |= line.toLowerCase().replace(" ", "").equals("icy-metadata:1");
            }
            OutputStream out = s.getOutputStream();
            int dot = path.lastIndexOf('.');
            String suffix = dot < 0 ? "" : path.substring(dot);
            if (path.startsWith("/live") && dot < 0) {
                stream(out, icy, path.startsWith("/live-short") ? 2 : Integer.MAX_VALUE);
            } else if (suffix.equals(".pls") || suffix.equals(".ram") || suffix.equals(".wax")) {
                String target = path.substring(0, dot);
                String link = target.startsWith("/live") ? url(target) : null;
                respond(out, "200 OK", playlist(suffix, link).getBytes(StandardCharsets.UTF_8));
            } else {
                respond(out, "404 Not Found", new byte[0]);
            }
        } catch (IOException | RuntimeException e) {
            // The client went away.
        }
    }

    private static String playlist(String suffix, String link) {
        switch (suffix) {
            case ".pls":
                return link == null ? "[playlist]\nNumberOfEntries=0\n"
                        : "[playlist]\nNumberOfEntries=1\nFile1=" + link + "\nTitle1=Station\n";
            case ".ram":
                return link == null ? "# no stream\n" : link + "\n";
            default:
                return link == null ? "<asx version=\"3.0\"></asx>\n"
                        : "<asx version=\"3.0\">\n<entry>\n<ref href=\"" + link + "\"/>\n</entry>\n</asx>\n";
        }
    }

    private static void respond(OutputStream out, String status, byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Length: " + body.length + "\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private void stream(OutputStream out, boolean icy, int blocks) throws IOException {
        String headers = "HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\n"
                + (icy ? "icy-metaint: " + META_INTERVAL + "\r\n" : "") + "\r\n";
        out.write(headers.getBytes(StandardCharsets.ISO_8859_1));
        // ICY counts every body byte, the WAV header too: it takes the start of the first block.
        byte[] header = wavHeader(blocks == Integer.MAX_VALUE ? 0x7FFFFFF0 : blocks * META_INTERVAL - 44);
        byte[] block = new byte[META_INTERVAL];
        for (long frame = 0; blocks-- > 0; ) {
            for (int i = 0; i < block.length / 2; i++, frame++) {
                short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * frame / SAMPLE_RATE));
                block[2 * i] = (byte) sample;
                block[2 * i + 1] = (byte) (sample >> 8);
            }
            if (header != null) {
                System.arraycopy(header, 0, block, 0, header.length);
                header = null;
            }
            out.write(block);
            if (icy) {
                out.write(metadata());
            }
            out.flush();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private byte[] metadata() {
        byte[] text = ("StreamTitle='" + mTitle + "';").getBytes(StandardCharsets.UTF_8);
        int blocks = (text.length + 15) / 16;
        byte[] meta = new byte[1 + blocks * 16];
        meta[0] = (byte) blocks;
        System.arraycopy(text, 0, meta, 1, text.length);
        return meta;
    }

    // A mono 16-bit PCM WAV header; a data size near 2 GiB makes a stream that never ends.
    private static byte[] wavHeader(int size) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(size + 36);
        b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        b.putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2);
        b.putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
        return b.array();
    }

    @Override
    public void close() throws IOException {
        mServerSocket.close();
    }
}
