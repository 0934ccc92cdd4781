// Stand-in support (not part of the app): settings and frame format shared by the stand-in of the
// native IM transport (com.alibaba.mobileim.channel.service.InetIO), the sign-in stand-in
// (com.taobao.login4android.Login) and the IM server stand-in (ImServer).
package standin;

import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Settings (system properties): imstandin.host (default 127.0.0.1), imstandin.port (IM socket,
 * default 18400), imstandin.httpPort (HTTP, default 18401), imstandin.seed (seed file of the
 * server). A frame on the socket is: int length of the rest, int cmdId, int seq, int code, body.
 * Answers carry the request's seq and cmdId | 0x10000; pushes carry seq 0. The login request's fields
 * end with the client's platform (PHONE or PC); the server keeps one session per user and platform.
 */
public class Wire {

    /** Platforms of a login; the other-platform notice (NTF_OTHER_PLATFORM) names them as its terminal type. */
    public static final int PHONE = 1, PC = 2;
    /** Push of a session of the same user on another platform signing in or out: fields type (0), terminal type, online (1) or not (0). */
    public static final int NTF_OTHER_PLATFORM = 0x1020006;

    public static String host() {
        return System.getProperty("imstandin.host", "127.0.0.1");
    }

    public static int port() {
        return Integer.getInteger("imstandin.port", 18400);
    }

    public static int httpPort() {
        return Integer.getInteger("imstandin.httpPort", 18401);
    }

    public static String httpBase() {
        return "http://" + host() + ":" + httpPort();
    }

    public static class Frame {
        public int cmdId;
        public int seq;
        public int code;
        public byte[] body;
    }

    public static Frame read(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 12 || len > PackData.MAX_LENGTH) {
            throw new IOException("bad frame length " + len);
        }
        Frame f = new Frame();
        f.cmdId = in.readInt();
        f.seq = in.readInt();
        f.code = in.readInt();
        f.body = new byte[len - 12];
        in.readFully(f.body);
        return f;
    }

    public static void write(DataOutputStream out, int cmdId, int seq, int code, byte[] body) throws IOException {
        synchronized (out) {
            byte[] b = body == null ? new byte[0] : body;
            out.writeInt(12 + b.length);
            out.writeInt(cmdId);
            out.writeInt(seq);
            out.writeInt(code);
            out.write(b);
            out.flush();
        }
    }

    /** A body of string fields (login request and answer, kick notice). */
    public static class Fields extends PackData {

        public byte[] pack(String... values) {
            int size = 1;
            for (String v : values) {
                size += 5 + stringLen(v);
            }
            byte[] buf = new byte[roundSize(size)];
            resetOutBuff(buf);
            packByte((byte) values.length);
            for (String v : values) {
                packByte(FT_STRING);
                packString(v);
            }
            return buf;
        }

        public String[] unpack(byte[] data) throws PackException {
            resetInBuff(data);
            String[] values = new String[unpackByte()];
            for (int i = 0; i < values.length; i++) {
                checkFieldType(FT_STRING);
                values[i] = unpackString();
            }
            return values;
        }
    }
}
