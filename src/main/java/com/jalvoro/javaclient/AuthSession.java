package com.jalvoro.javaclient;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Asks the session broker (see MultiClientServer) for the connection arguments. The viewer
 * sends [magic -6:4][session id:32 ASCII, the password] to the host on port 9000; the broker
 * answers [length:4]["result=1\n" arguments "\n"], arguments being "Key=Value" words split by
 * spaces. Numbers are big-endian.
 */
public class AuthSession {
    private String arguments = "";

    public boolean authenticate(AuthParams params) {
        try (Socket socket = new Socket(params.host, 9000)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            byte[] sid = new byte[32];
            byte[] password = params.password.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(password, 0, sid, 0, Math.min(32, password.length));
            out.writeInt(MultiClientServer.headerMagic);
            out.write(sid);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] reply = new byte[in.readInt()];
            in.readFully(reply);
            String[] lines = new String(reply, StandardCharsets.US_ASCII).split("\n");
            if (lines.length < 2 || !lines[0].equals("result=1")) {
                return false;
            }
            arguments = lines[1];
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public String getArguments() {
        return arguments;
    }
}
