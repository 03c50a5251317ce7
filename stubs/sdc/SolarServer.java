/*
 * Stand-in for the plant's data server, the program that reads the plant's inverters and serves
 * their values to the applet. It is not that server: it serves what a plain data file says (see
 * stubs/plant.properties), speaking the protocol from TCPStream's side of it, on loopback only.
 *
 *   java stubs/sdc/SolarServer.java stubs/plant.properties [port]
 */
package sdc;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class SolarServer extends Thread {
    private final Properties plant;
    private final List<String> channels = new ArrayList<>();
    private final List<double[]> series = new ArrayList<>();
    private final long sampleSeconds;
    private final List<Client> clients = new ArrayList<>();
    private final ServerSocket listener;
    /** Logons answered with a client ID; the last one is that ID. */
    public volatile int logons;

    public SolarServer(Properties plant, int port) throws IOException {
        super("SolarServer");
        this.plant = plant;
        for (String name : plant.getProperty("channels", "").split(","))
            if (!name.trim().isEmpty()) {
                channels.add(name.trim());
                series.add(Arrays.stream(get("channel." + name.trim() + ".values", "0").split(","))
                        .mapToDouble(value -> Double.parseDouble(value.trim())).toArray());
            }
        sampleSeconds = Long.parseLong(get("sample.seconds", "60"));
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        Properties plant = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            plant.load(in);
        }
        SolarServer server = new SolarServer(plant, args.length > 1 ? Integer.parseInt(args[1]) : 18500);
        System.out.println("Stand-in data server for plant '" + plant.getProperty("alias") + "' on "
                + server.listener.getLocalSocketAddress());
        server.run();
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    public void run() {
        try {
            while (true) {
                Client client = new Client(listener.accept());
                synchronized (clients) {
                    clients.add(client);
                }
                client.start();
            }
        } catch (IOException e) {
            // the listener was closed
        }
    }

    /** Stops listening and ends every connection. */
    public void close() throws IOException {
        listener.close();
        synchronized (clients) {
            for (Client client : clients)
                client.sock.close();
        }
    }

    private String get(String key, String fallback) {
        return plant.getProperty(key, fallback).trim();
    }

    private static void putString(ByteArrayOutputStream out, String s, int len) {
        byte[] b = s.getBytes();
        out.write(b, 0, Math.min(len, b.length));
        for (int i = b.length; i < len; i++)
            out.write(0);
    }

    private class Client extends Thread {
        final Socket sock;
        final List<Integer> subscribed = new ArrayList<>();
        final Timer ticker = new Timer("SolarServer ticks", true);
        DataOutputStream out;
        short clientID;
        long firstTime = -1;
        int tick;

        Client(Socket sock) {
            super("SolarServer client");
            this.sock = sock;
        }

        synchronized void send(int cmd, int errorCode, int reserve, ByteArrayOutputStream content) throws IOException {
            out.writeShort(8 + content.size());
            out.writeShort(clientID);
            out.writeByte(1);
            out.writeByte(cmd);
            out.writeByte(errorCode);
            out.writeByte(reserve);
            content.writeTo(out);
            out.flush();
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(sock.getInputStream());
                out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
                long period = Long.parseLong(get("send.millis", "1000"));
                ticker.scheduleAtFixedRate(new TimerTask() {
                    public void run() {
                        sendSamples();
                    }
                }, period, period);
                while (true) {
                    int length = in.readUnsignedShort();
                    in.readShort();
                    in.readByte();
                    int cmd = in.readByte();
                    in.readByte();
                    int reserve = in.readByte();
                    byte[] content = new byte[Math.max(0, length - 8)];
                    in.readFully(content);
                    if (cmd == 1 && !logon(new String(content).trim()))
                        break;
                    if (cmd == 2)
                        subscribe(content);
                    if (cmd == 5)
                        sendGrid(reserve);
                }
            } catch (IOException e) {
                // the client closed or the server stops
            } finally {
                ticker.cancel();
                try {
                    sock.close();
                } catch (IOException e) {
                }
                synchronized (clients) {
                    clients.remove(this);
                }
            }
        }

        boolean logon(String alias) throws IOException {
            boolean known = alias.equals(get("alias", ""));
            if (known) {
                synchronized (SolarServer.this) {
                    clientID = (short) ++logons;
                }
            }
            System.out.println("Logon '" + alias + "': " + (known ? "client " + clientID : "unknown alias"));
            send(1, known ? 0 : -2, 0, new ByteArrayOutputStream());
            return known;
        }

        void subscribe(byte[] content) throws IOException {
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            for (int pos = 0; pos + 32 <= content.length; pos += 32) {
                String name = new String(content, pos + 1, 15).trim();
                int index = -1;
                // A name comes cut to its 15 bytes, so a longer one is known by its start.
                for (int i = 0; i < channels.size() && index < 0; i++)
                    if (new String(Arrays.copyOf(channels.get(i).getBytes(), 15)).trim().equals(name))
                        index = i;
                if (index < 0)
                    continue;
                reply.write(index + 1);
                putString(reply, name, 15);
                putString(reply, get("channel." + channels.get(index) + ".unit", ""), 16);
                synchronized (subscribed) {
                    if (!subscribed.contains(index))
                        subscribed.add(index);
                }
            }
            send(2, 0, 0, reply);
        }

        void sendGrid(int lang) throws IOException {
            int groups = Integer.parseInt(get("grid.groups", "0"));
            int rows = Integer.parseInt(get("grid.rows", "0"));
            ByteArrayOutputStream size = new ByteArrayOutputStream();
            size.write(groups);
            size.write(rows);
            send(5, 0, lang, size);
            for (int group = 0; group < groups; group++) {
                for (int row = 0; row < rows; row++) {
                    String cell = "grid." + group + "." + row;
                    String text = plant.getProperty(cell + ".text", "");
                    if (lang == 0)
                        text = plant.getProperty(cell + ".text.de", text);
                    ByteArrayOutputStream update = new ByteArrayOutputStream();
                    update.write(group);
                    update.write(row);
                    update.write(Integer.parseInt(get(cell + ".load", "0")));
                    update.write(0);
                    update.write(0);
                    update.write(text.isEmpty() ? 0 : 1);
                    update.writeBytes(text.getBytes());
                    send(6, 0, lang, update);
                }
            }
        }

        void sendSamples() {
            List<Integer> now;
            synchronized (subscribed) {
                now = new ArrayList<>(subscribed);
            }
            if (now.isEmpty())
                return;
            if (firstTime < 0)
                firstTime = System.currentTimeMillis() / 1000;
            long time = firstTime + tick * sampleSeconds;
            try {
                for (int index : now) {
                    double[] values = series.get(index);
                    ByteArrayOutputStream update = new ByteArrayOutputStream();
                    DataOutputStream data = new DataOutputStream(update);
                    data.writeByte(index + 1);
                    data.write(new byte[3]);
                    data.writeInt((int) time);
                    data.writeDouble(values[tick % values.length]);
                    send(3, 0, 0, update);
                }
            } catch (IOException e) {
                ticker.cancel();
            }
            tick++;
        }
    }
}
