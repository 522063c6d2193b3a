// Stands in for the network infrared camera that InfraredControlActivity drives (a device, not
// rebuilt here): a TCP server on 127.0.0.1:8000 speaking the camera's protocol. It reads the app's
// writeUTF commands, sends an "img" preview frame every 200 ms, and on "cmd capture" takes a shot
// and sends "file shot<n>.jpg" and "file shot<n>.dat"; "cmd send file" sends every shot's pair
// again. A frame is a u32 little-endian length + UTF-8 tag, then a u32 LE length + payload. Its
// pictures are the placeholder files preview.jpg, shot.jpg and shot.dat in stubs/device.
package device;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InfraredCamera {
    public static final int PORT = 8000;
    private final ServerSocket server = new ServerSocket();
    private final byte[] preview, shotJpg, shotDat;
    /** The commands received, in order, and the connections accepted. */
    public final List<String> commands = new CopyOnWriteArrayList<String>();
    public volatile int connections;
    private volatile Socket client;
    private int shots;

    public static InfraredCamera start() throws IOException {
        return new InfraredCamera("stubs/device/");
    }

    private InfraredCamera(String dir) throws IOException {
        preview = Files.readAllBytes(Paths.get(dir + "preview.jpg"));
        shotJpg = Files.readAllBytes(Paths.get(dir + "shot.jpg"));
        shotDat = Files.readAllBytes(Paths.get(dir + "shot.dat"));
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", PORT));
        new Thread(this::accept, "camera").start();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                client = s;
                connections++;
                new Thread(() -> previews(s)).start();
                new Thread(() -> commands(s)).start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void previews(Socket s) {
        try {
            while (!s.isClosed()) {
                send(s, "img", preview);
                Thread.sleep(200);
            }
        } catch (Exception e) {
            close(s);
        }
    }

    private void commands(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                String cmd = in.readUTF();
                commands.add(cmd);
                if (cmd.equals("cmd capture")) {
                    sendShot(s, ++shots);
                } else if (cmd.equals("cmd send file")) {
                    for (int i = 1; i <= shots; i++) sendShot(s, i);
                }
            }
        } catch (IOException e) {
            close(s);
        }
    }

    private void sendShot(Socket s, int n) throws IOException {
        send(s, "file shot" + n + ".jpg", shotJpg);
        send(s, "file shot" + n + ".dat", shotDat);
    }

    /** One whole frame; frames never interleave and a drop never cuts one. */
    private static void send(Socket s, String tag, byte[] data) throws IOException {
        byte[] t = tag.getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(8 + t.length + data.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(t.length).put(t).putInt(data.length).put(data);
        synchronized (s) {
            OutputStream out = s.getOutputStream();
            out.write(b.array());
            out.flush();
        }
    }

    private static void close(Socket s) {
        synchronized (s) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** Drops the app's connection, as a camera switched off or out of reach. */
    public void drop() {
        Socket s = client;
        if (s != null) close(s);
    }

    public void stop() throws IOException {
        server.close();
        drop();
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("infrared camera stand-in on 127.0.0.1:" + PORT + "; give the app 127.0.0.1");
    }
}
