/*
 * Stand-in for the internet radio stations the app plays, which cannot be reached here.
 * GET /<channel> (0..99) answers like a Shoutcast station: a 16-bit mono 22050 Hz WAV sine tone of
 * 220 + 20 * channel Hz, endless-looking like a station (30 s of tone repeated for ten minutes),
 * with ICY metadata blocks after every 8192 stream bytes carrying
 * StreamTitle='Artist <channel> - Song <k>'; Any other path answers 404.
 * Run: java stubs/station/stationstub/RadioStationServer.java [port]   (default 8000)
 */
package stationstub;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class RadioStationServer {
    static final int RATE = 22050, SECONDS = 30, STREAM_SECONDS = 600, METAINT = 8192, BLOCKS_PER_SONG = 4;

    private final int requestedPort;
    private ServerSocket server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<>());

    /** @param port the port to listen on, 0 for any free port */
    public RadioStationServer(int port) {
        this.requestedPort = port;
    }

    public synchronized void start() throws IOException {
        server = new ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptLoop, "station-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() {
        try { server.close(); } catch (IOException ignored) { }
        synchronized (clients) {
            for (Socket s : clients) try { s.close(); } catch (IOException ignored) { }
            clients.clear();
        }
    }

    /** The request paths received so far, in arrival order. */
    public List<String> requests() {
        synchronized (requests) { return new ArrayList<>(requests); }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                clients.add(s);
                Thread t = new Thread(() -> serve(s), "station-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return; // closed by stop()
            }
        }
    }

    private void serve(Socket s) {
        try (s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String line = in.readLine();
            if (line == null) return;
            String[] parts = line.split(" ");
            String path = parts.length > 1 ? parts[1] : "";
            while ((line = in.readLine()) != null && !line.isEmpty()) { } // skip request headers
            requests.add(path);
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            if (!parts[0].equals("GET") || !path.matches("/\\d{1,2}")) {
                out.write("HTTP/1.0 404 Not Found\r\ncontent-type: text/plain\r\n\r\nno such station\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                return;
            }
            int channel = Integer.parseInt(path.substring(1));
            out.write(("HTTP/1.0 200 OK\r\ncontent-type: audio/wav\r\nicy-name: Station " + channel
                    + "\r\nicy-metaint: " + METAINT + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            byte[] body = wav(220 + 20 * channel), chunk = new byte[METAINT];
            long length = 44 + 2L * RATE * STREAM_SECONDS;
            for (long src = 0, block = 0; src < length; block++) {
                int n = (int) Math.min(METAINT, length - src);
                for (int i = 0; i < n; i++, src++)
                    chunk[i] = body[src < body.length ? (int) src : 44 + (int) ((src - 44) % (body.length - 44))];
                out.write(chunk, 0, n);
                if (n == METAINT) out.write(metadata(channel, (int) block));
            }
            out.flush();
        } catch (IOException ignored) {
            // the player hung up
        } finally {
            clients.remove(s);
        }
    }

    /** Metadata block number block (0 = the one after the first 8192 bytes); empty unless the song changes. */
    static byte[] metadata(int channel, int block) {
        if (block % BLOCKS_PER_SONG != 0) return new byte[] {0};
        byte[] text = ("StreamTitle='Artist " + channel + " - Song " + (block / BLOCKS_PER_SONG + 1) + "';")
                .getBytes(StandardCharsets.UTF_8);
        int n = (text.length + 15) / 16;
        byte[] meta = new byte[1 + n * 16];
        meta[0] = (byte) n;
        System.arraycopy(text, 0, meta, 1, text.length);
        return meta;
    }

    /** A 44-byte RIFF header for the whole stream followed by 30 s of 16-bit mono PCM of a sine tone. */
    static byte[] wav(double hz) {
        int samples = RATE * SECONDS, dataSize = 2 * RATE * STREAM_SECONDS;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        for (int i = 0; i < samples; i++) b.putShort((short) (Math.sin(2 * Math.PI * hz * i / RATE) * 10000));
        return b.array();
    }

    public static void main(String[] args) throws Exception {
        RadioStationServer station = new RadioStationServer(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        station.start();
        System.out.println("Radio station stand-in on http://127.0.0.1:" + station.getPort() + "/<channel>");
        Thread.currentThread().join();
    }
}
