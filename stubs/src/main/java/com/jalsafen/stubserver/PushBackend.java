/*
 * Stand-in back end, not part of any SDK: the push server of com.dornenex.push. It speaks
 * the client's protocol over TLS (the app trusts it through its asset cChat.bks, which holds this
 * server's certificate): every packet is an int length (body + 12), a long CRC32 of the Base64 MD5
 * of the body, and the UTF-8 body. A stream header without a token gets the server's header with a
 * new token (id); a presence with a known token gets the oldest message queued for its user
 * (send()) or, when none waits, the heartbeat echo. The key below is this test server's own,
 * made for it; it guards nothing else.
 */
package com.jalsafen.stubserver;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PushBackend {
    private static final char[] PASS = "pushserver".toCharArray();
    private static final String KEY_P12 =
            "MIIKUAIBAzCCCfoGCSqGSIb3DQEHAaCCCesEggnnMIIJ4zCCBaoGCSqGSIb3DQEHAaCCBZsEggWXMIIFkzCCBY8GCyqGSIb3"
            + "DQEMCgECoIIFQDCCBTwwZgYJKoZIhvcNAQUNMFkwOAYJKoZIhvcNAQUMMCsEFBSCtN5u3qE8xodUJ9kW0Jzdj+j1AgInEAIB"
            + "IDAMBggqhkiG9w0CCQUAMB0GCWCGSAFlAwQBKgQQUDUrpUgS+ma7LGF3Q5NddASCBNA1iC7slwrcmN8EyTcKSkJFeljUTMyv"
            + "uIJv9HD1yf5jvuDmOrfB/boBerwJ+fb4EIw9Ip9MztSWZRMNmiwbMts9DulDbq7LIKQydUt7um7Yh/Ur7qUie13kpdpixINb"
            + "n06iCY7Qw5VtnrE7IrlRSw+G+b25vpkKjyA1E+4V595th6b+0XrLP7giZ8fsuPCgiojkwo0NI5Zegq5/NvyMUhyVTr+myVIB"
            + "1k+y8hrzR6vAn+v5UeNkau+rAamlESbUaoYsSqjIFlZskBTOHjq6fJw3MFLmNaCnJwIpcDFCuYJkIA3AyZUQ8XispjaBGtmH"
            + "3sAm78bytW7ykjZon+UwuDkneqFiKASUIjNBDK/21ZQza9PS/ZtJ7qmrrCX9JZmf1i8G3b1ZXSgNC5SthKNB3rxgKaEDn1bh"
            + "n5AF3v/2JFjRFOQsQiPV96m9KuBa8GJx9lfE+pmOwo9nNX9AU8MCuWiQAL90aaV7FvYcR/ssZkLUquivDxEW6lHWEK9muQZj"
            + "MF9gqW+597+Q3hH61SOJ/irXPH9Jtx6WmK9KWr5qZ2fCakFVOZ2/PbN2xcyZtvOc3FE1SbRZ1Rm3a2r9YxdogPzauIKn+Ucy"
            + "OuatJR7Vzr8EaCDBXgImhV+RHhJNFjFU+IAnDg3GQLuYP4fyk37G+5aS5zvJw+PuvAkKnHvwCx1Z7zW2phLZkgI6/FrxZtGT"
            + "ZUXHDPIrnYXgtqqQB58HVEyT0KTRC8Wy3XThFW0aXCIcT+QsBClYCXWQ1lmccUrQhcsPAHUIOe84iblR3eV6OJGWDnWg3uK8"
            + "NWD4x5pQaNyaMEd3c1HuZeUMeiDbl+Mt/SYzpMSI5ANBtOWRoozy2K8WWt3b365ymnVLIl+B2T4onF2/mFlMI1CQfhsoyG0n"
            + "FHsrS/Vnu9uHQmuS5rAHy3LPAb+c4KynrKtV8DRU30M8C3De43QJsCjITeaF6TPfZhdG7/6e5We5uTza9zaqBg16+zpcXuO1"
            + "2ojO3Wqw1CETavQuO4LfCqXP4M7W5c+TssAois1eYIeqP+i+gpYwL4cR9d9oYWjNCG2VVi8mh0lyoAx2NerxNpNKgxnq22my"
            + "S4kF6NorMlxIJnGkcW5DrUjtDyYTqM/WsBJcSztJwJEVXfgf3ZlkUEmpDn/lwGE0Ow8BVpWDFvrCpofGIsfCYVohnyBRkI3K"
            + "YBCw/kLkXzcpxGsoC06RuU2ziXQbXSSaksEboJQtzm9JjqHA/Dp98ze+uwyrCUlMOZjbr5F1KnALGWqOYY+U0TGS7gn66iIB"
            + "T34d0fUtQAP7fXwBUJF+XVoWQd99Au+txS8QX5RF6+5qeW6R161+PCBLLWiL+As+00VGuMyxCJ+sghKhPl5aQtIIL7BZnHSM"
            + "rUCWywreth9ZcmXy+l5Vt6Nipp1jAhixpaTxDb7IWJnq3KBc3pteOeNYP/Rhzs1sI8CoZLhSEYIO/UzZ1gtzN5RXu4/QcK1d"
            + "nSoyrbLqb3EM9ExXVNLjakxROMadhwG8nW/z82k4PfUSnyV5yv2Gd5YyQMhsjz0D7SZdQ7cFjI9L/c5OTXR4HTo4hR8G3P6b"
            + "hfOoUa2NgpiJqfceLmSQdwAhAzr75eIRPUwzOb/h14xnGwdHwhgydjLQwTgo6YVuwcTKXcRdJQvUlDE8MBcGCSqGSIb3DQEJ"
            + "FDEKHggAcAB1AHMAaDAhBgkqhkiG9w0BCRUxFAQSVGltZSAxNzk3MjgyMzg1NDA3MIIEMQYJKoZIhvcNAQcGoIIEIjCCBB4C"
            + "AQAwggQXBgkqhkiG9w0BBwEwZgYJKoZIhvcNAQUNMFkwOAYJKoZIhvcNAQUMMCsEFAojvI9ycr5qsRyDG+sAtqJSHfCyAgIn"
            + "EAIBIDAMBggqhkiG9w0CCQUAMB0GCWCGSAFlAwQBKgQQTBBlKxp4xkAECUKzjwqy2YCCA6CYwXtt1Mz31uGrskujBjMj8/P7"
            + "jDAgwLVtwsK7meCJO9CYk+AvAfM6ok5ZJrGE/WIRD/2SVoFYaRFCpYfFQpIzyWNLSGFpfUWdYK4mpUWTma0lBxJpeWQPGFvq"
            + "qiXNncg0IwLWPwKgdZtMg9mFqOEuBGGRmCzCPJC4D/X5gte8qdx97AUUFOZxL91TM1Vrc0BScS7CLZpgtroCvq5H3ipjQv1N"
            + "hTK9eukm5oMIOikKjvTlDBaAg5n8dOZlXualuRZvXkA6kD0O+IpXHlGkNCPGCY8l+Flw35dowUwmB22krAZRLzqIp2ujRCUK"
            + "bJcbF/Nd1J6njcuO7BtyULeWomtDDgMj6ZHB0sz/3uL9ScvwAhZg1dFKo+ykonlh9Qjoosw52Guttq9Z/rkWieUioEDZlsG9"
            + "CYg42B+7hndF/fyrAs2FodVZD4cIcPOzfRM4Dp7d0YlaYGhBYs1pwsxkj3cIGHL/9kvWCwVNiYTsgABP7NnfvS20+aB4XCCW"
            + "4DU3CZTSWmMCxv3JpMMge8yVsBr66QkMV+AyiewKKhT/mAKG7r3s5xMd4kH1PSb268m+YzGFgGI2Q+HYOEo1a+ds5zMEeR0m"
            + "rtAHuwtFG3+FQ/heRy1V2iV72CoLd+V0w/3KltwIAKGkcDrJ/Nldet3UhBVYE+KDEiJUGWaQcF04z82nrY+gCbMP+YHcA9iF"
            + "B14PH3UGAbSHTq/AzDjhx74DMDNtZnTo8KT2T5j6i5mQwMt0Kg2BnVwVcAwk27fLqzd17OkKXLkY3OTXuiSFkOXga7puOqyQ"
            + "UaEjdkVNlclH76BPO4pZ8rLf6md3NTLqt3jSsgccpoBCM7FIvUCPqfG/5fiMcNZslDz1uRzG//mNvY8e7Wf7ETZUbW53IVpo"
            + "46aUdCNOJiHRpQo/SAKgny2LPj/eltDzxRFlQcBGwMzsdviGE39Ovr5oBHc/6OApmTffzydKlp8HOpxXJMfriLTXvDcFoqyz"
            + "EICdJw299/+nb5UAIFpCGL7+bawm0sPEfgz54KUutE2osY21Nh+7MR5Iwc1XeruSp8oHk6GlLEmh0nMWxUztQhZzKcb/mVrW"
            + "5GxKTocMZsT2gAmU3hVnqxw1Ak14Mn5L4J+wl942VK6qYfJa8d4/3FE/01GLPNiX2h5s1+xncEX/eCsjyo16KaWAHZ3QsaKP"
            + "wUXWm/nLrt4y64sanUjLvevcuXYemhkQU4Ez4DxzNd9jvocVAYsgER8ZsC9HME0wMTANBglghkgBZQMEAgEFAAQgrux5LRvD"
            + "hrwTl1IGQVF1u7I9LnwfjU3hJ4dcGs8aX9oEFHEfzgCfVKwDqbEPsZAAZEwsQuccAgInEA==";

    /** Tokens handed out: token -> "user@pushserver/package" of the client that asked. */
    private final Map<String, String> clients = new HashMap<String, String>();
    private final Map<String, LinkedList<String>> queued = new HashMap<String, LinkedList<String>>();
    /** Every packet the app sent, and every message delivered, in order. */
    public final List<String> received = new ArrayList<String>();
    public final List<String> delivered = new ArrayList<String>();

    /** A TLS server socket on the loopback address with this server's key. */
    static ServerSocket open() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(Base64.getDecoder().decode(KEY_P12)), PASS);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    /** Queues a message for the user (its login name), delivered on its next connection. */
    public synchronized void send(String user, String text) {
        queued.computeIfAbsent(user, k -> new LinkedList<String>()).add(text);
    }

    /** One conversation: answers each packet the client sends until it closes. */
    void serve(Socket s) throws Exception {
        DataInputStream in = new DataInputStream(s.getInputStream());
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        while (true) {
            String body;
            try {
                int length = in.readInt();
                long crc = in.readLong();
                byte[] b = new byte[Math.max(0, length - 12)];
                in.readFully(b);
                body = new String(b, StandardCharsets.UTF_8);
                if (crc != crc(body)) {
                    continue;
                }
            } catch (IOException e) {
                return;
            }
            String answer = answer(body);
            if (answer != null) {
                write(out, answer);
            }
        }
    }

    private synchronized String answer(String body) {
        received.add(body);
        if (body.startsWith("<stream:stream")) {
            String token = Long.toHexString(Double.doubleToLongBits(Math.random())).toUpperCase();
            clients.put(token, "@pushserver/" + attr(body, "from").replace("pushserver/", ""));
            return "<stream:stream id='" + token + "' xmlns='jabber:client' from='pushserver'"
                    + " xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>";
        }
        String token = attr(body, "id");
        if (body.startsWith("<presence") && clients.containsKey(token)) {
            String from = attr(body, "from");
            clients.put(token, from);
            String user = from.substring(0, Math.max(0, from.indexOf('@')));
            LinkedList<String> q = queued.get(user);
            String text = q == null || q.isEmpty() ? "" : q.removeFirst();
            if (!text.isEmpty()) {
                delivered.add(text);
            }
            return "<message from='pushserver' to='" + from + "' id='" + token + "'><body>" + text + "</body></message>";
        }
        return null;
    }

    private static String attr(String xml, String name) {
        Matcher m = Pattern.compile("\\b" + name + "='([^']*)'").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    /** The CRC the protocol carries: CRC32 of the Base64 text of the body's MD5. */
    static long crc(String body) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(body.getBytes(StandardCharsets.UTF_8));
        CRC32 c = new CRC32();
        c.update(Base64.getEncoder().encodeToString(md5).getBytes(StandardCharsets.UTF_8));
        return c.getValue();
    }

    private static void write(DataOutputStream out, String body) throws Exception {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length + 12);
        out.writeLong(crc(body));
        out.write(b);
        out.flush();
    }
}
