package de.mud.jta;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Stand-in for the Viewer API of an outside Telnet/SSH terminal library, with only the members
 * this project calls. start() opens a window with a scrolling text area and connects to
 * Socket.host:Socket.port, by Telnet over a plain socket (every option the peer offers or asks
 * for is refused; Socket.user/Socket.password answer the first login/password prompts) or by
 * SSH through JSch (JSch.* options go to the session config). Received text is decoded with
 * Terminal.encoding and, while Logfile.enable is on, its bytes are written to Logfile.filename.
 * Typed keys are sent. The window shows unless Applet.detach.visible is false, which leaves
 * showing it to the callback. The callback gets invoke(1) and startAgent (broadcast available)
 * when connected, invoke(1) alone when the connection fails (the window then tells why), and
 * invoke(2) when the window is closed or the peer hangs up. getThread() is alive only while
 * start() is still connecting.
 */
public class Viewer implements Runnable {
    private static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251;
    private ViewerCallback callback;
    private Properties options = new Properties();
    private JFrame frame;
    private JTextArea area;
    private Thread thread = new Thread();
    private Socket socket;
    private Session session;
    private OutputStream out;
    private boolean telnet;
    private String user, password, tail = "";
    private Charset charset = Charset.defaultCharset();
    private CharsetDecoder decoder;
    private OutputStream log;
    private Rectangle osdRect;
    private boolean inOsd;
    private boolean connected;

    public void initialize(ViewerCallback callback, Properties props) {
        this.callback = callback;
        this.options = props;
    }

    public Properties getOptions() {
        return options;
    }

    public JFrame getRootFrame() {
        return frame;
    }

    public JFrame getTopFrame() {
        return frame;
    }

    public Thread getThread() {
        return connected ? new Thread() : thread;
    }

    public void notifyOSDRect(Rectangle rect) {
        osdRect = rect;
    }

    public void start() {
        apply(options);
        frame = new JFrame(options.getProperty("Applet.detach.title", "Terminal"));
        area = new JTextArea(24, 80);
        area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
        area.setEditable(false);
        area.setLineWrap(true);
        area.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                char c = e.getKeyChar();
                send(c == '\n' ? (telnet ? "\r\n" : "\r") : String.valueOf(c == '\b' ? (char) 127 : c));
            }

            public void keyPressed(KeyEvent e) {
                int i = Arrays.asList(KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_RIGHT, KeyEvent.VK_LEFT).indexOf(e.getKeyCode());
                if (i >= 0) {
                    send("\033[" + "ABCD".charAt(i));
                }
            }
        });
        area.addMouseMotionListener(new MouseAdapter() {
            public void mouseMoved(MouseEvent e) {
                Point p = SwingUtilities.convertPoint(area, e.getPoint(), frame.getLayeredPane());
                boolean inside = osdRect != null && osdRect.contains(p);
                if (inside != inOsd) {
                    inOsd = inside;
                    callback.invoke(inside ? 3 : 4);
                }
            }
        });
        frame.add(new JScrollPane(area));
        frame.pack();
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                stop();
                callback.invoke(2);
            }
        });
        frame.setVisible(!"false".equals(options.getProperty("Applet.detach.visible")));
        connected = false;
        thread = new Thread(this, "Viewer");
        thread.start();
    }

    public void stop() {
        JFrame f = frame;
        frame = null;
        out = null;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
        }
        if (session != null) {
            session.disconnect();
        }
        if (f != null) {
            f.dispose();
        }
    }

    public void run() {
        try {
            InputStream is;
            String host = options.getProperty("Socket.host");
            int port = Integer.parseInt(options.getProperty("Socket.port", "23"));
            user = options.getProperty("Socket.user");
            password = options.getProperty("Socket.password");
            telnet = !options.getProperty("Socket.protocol", "Telnet").startsWith("SSH");
            if (telnet) {
                socket = new Socket(host, port);
                is = socket.getInputStream();
                out = socket.getOutputStream();
            } else {
                session = new JSch().getSession(user, host, port);
                session.setPassword(password);
                for (String key : options.stringPropertyNames()) {
                    if (key.startsWith("JSch.")) {
                        session.setConfig(key.substring(5), options.getProperty(key));
                    }
                }
                session.connect(15000);
                ChannelShell shell = (ChannelShell) session.openChannel("shell");
                shell.setPtyType("dumb");
                is = shell.getInputStream();
                out = shell.getOutputStream();
                shell.connect(15000);
            }
            connected = true;
            SwingUtilities.invokeLater(() -> callback.invoke(1));
            SwingUtilities.invokeLater(() -> callback.startAgent(host, new int[] {0, 0, 1}));
            byte[] buf = new byte[4096];
            ByteBuffer bytes = ByteBuffer.allocate(8192);
            int state = 0, cmd = 0;
            for (int n; (n = is.read(buf)) > 0; ) {
                for (int i = 0; i < n; i++) {
                    int b = buf[i] & 255;
                    if (!telnet || state == 0 && b != IAC || state == 1 && b == IAC) {
                        bytes.put((byte) b);
                        state = 0;
                    } else if (state == 0) {
                        state = 1;
                    } else if (state == 1) {
                        cmd = b;
                        state = b >= WILL ? 2 : b == 250 ? 3 : 0;
                    } else if (state == 2) {
                        if (cmd == WILL || cmd == DO) {
                            out.write(new byte[] {(byte) IAC, (byte) (cmd == WILL ? DONT : WONT), (byte) b});
                        }
                        state = 0;
                    } else {
                        state = state == 3 ? (b == IAC ? 4 : 3) : (b == 240 ? 0 : 3);
                    }
                }
                received(bytes);
            }
        } catch (Exception e) {
            if (!connected && live()) {
                show("\n" + e + "\n");
                SwingUtilities.invokeLater(() -> callback.invoke(1));
                return;
            }
        }
        if (live()) {
            stop();
            SwingUtilities.invokeLater(() -> callback.invoke(2));
        }
    }

    private boolean live() {
        return thread == Thread.currentThread() && frame != null;
    }

    private synchronized void received(ByteBuffer bytes) throws Exception {
        bytes.flip();
        if (log != null) {
            log.write(bytes.array(), 0, bytes.limit());
        }
        if (decoder == null) {
            decoder = charset.newDecoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
        }
        CharBuffer chars = CharBuffer.allocate(8192);
        decoder.decode(bytes, chars, false);
        bytes.compact();
        String text = chars.flip().toString();
        show(text);
        tail = (tail + text).substring(Math.max(0, tail.length() + text.length() - 40));
        String t = tail.trim().toLowerCase();
        String answer = null;
        if (user != null && (t.endsWith("login:") || t.endsWith("username:"))) {
            answer = user;
            user = null;
        } else if (password != null && t.endsWith("password:")) {
            answer = password;
            password = null;
        }
        if (telnet && answer != null) {
            tail = "";
            out.write((answer + "\r\n").getBytes(charset));
        }
    }

    private void show(String text) {
        StringBuilder sb = new StringBuilder();
        int back = 0, esc = 0;
        for (char c : text.toCharArray()) {
            if (esc == 1) {
                esc = c == '[' ? 2 : c == ']' ? 3 : 0;
            } else if (esc == 2 && c >= '@' && c <= '~' || esc == 3 && c == 7) {
                esc = 0;
            } else if (esc == 0 && c == 27) {
                esc = 1;
            } else if (esc == 0 && c == '\b') {
                if (sb.length() > 0) {
                    sb.setLength(sb.length() - 1);
                } else {
                    back++;
                }
            } else if (esc == 0 && (c >= ' ' || c == '\n' || c == '\t')) {
                sb.append(c);
            }
        }
        int remove = back;
        SwingUtilities.invokeLater(() -> {
            if (area == null) {
                return;
            }
            try {
                int len = area.getDocument().getLength();
                area.getDocument().remove(len - Math.min(len, remove), Math.min(len, remove));
                if (len > 200000) {
                    area.getDocument().remove(0, 100000);
                }
            } catch (Exception e) {
            }
            area.append(sb.toString());
            area.setCaretPosition(area.getDocument().getLength());
        });
    }

    private void send(String text) {
        byte[] b = text.getBytes(charset);
        try {
            out.write(b);
            out.flush();
            callback.macroRecord(b);
        } catch (Exception e) {
        }
    }

    public void changeParameters(Properties props) {
        options.putAll(props);
        apply(props);
    }

    private synchronized void apply(Properties props) {
        if (props.containsKey("Terminal.encoding")) {
            try {
                charset = Charset.forName(props.getProperty("Terminal.encoding"));
            } catch (Exception e) {
                charset = Charset.defaultCharset();
            }
            decoder = null;
        }
        if (props.containsKey("Logfile.enable")) {
            try {
                if (log != null) {
                    log.close();
                }
                log = null;
                if ("on".equals(props.getProperty("Logfile.enable")) && !props.getProperty("Logfile.filename", "").isEmpty()) {
                    log = new FileOutputStream(props.getProperty("Logfile.filename"), "append".equals(props.getProperty("Logfile.conflict")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void sendCommand(String cmd, String arg) {
        try {
            if (cmd.equals("Copy")) {
                area.copy();
            } else if (cmd.equals("Copy All")) {
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(area.getText()), null);
            } else if (cmd.equals("Paste")) {
                send((String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
            } else if (cmd.equals("Import")) {
                send(new String(Files.readAllBytes(Paths.get(arg))));
            } else if (cmd.equals("Reset Terminal")) {
                area.setText("");
            } else if (cmd.equals("Send Break") && telnet) {
                out.write(new byte[] {(byte) IAC, (byte) 243});
            } else if (cmd.startsWith("Broadcast")) {
                callback.startAgent(options.getProperty("Socket.host"), new int[] {0, 0, 1});
                callback.setStatus(1001, cmd.endsWith("on") ? 1 : 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
