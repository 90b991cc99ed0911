/*
 * Stand-in back end, not part of any SDK: what the stand-in server keeps in memory. Users who
 * registered, their login sessions (operator code, login key, MAC key of the phone messages),
 * terminals with their keys, bank cards with their balances, and every transaction the server
 * accepted. HTTP paths of any part read and write it through StubServer.ledger().
 */
package com.jalsafen.stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Ledger {
    /** What a card that the server has not seen gets as balance when it is first used (cents). */
    public static final long NEW_CARD_BALANCE = 5000000L;
    /** Largest amount of one card transaction (cents); more is refused with 61. */
    public static final long SINGLE_LIMIT = 2000000L;

    public static final class User {
        public final String name;
        public String password;
        public final Map<String, String> info = new HashMap<String, String>();

        User(String name, String password) {
            this.name = name;
            this.password = password;
        }
    }

    public static final class Session {
        public final String user;
        public final String operatorCode;
        public final String loginKey;
        public final String macKey;

        Session(String user, String operatorCode, String loginKey, String macKey) {
            this.user = user;
            this.operatorCode = operatorCode;
            this.loginKey = loginKey;
            this.macKey = macKey;
        }
    }

    public static final class Terminal {
        public final String serial;
        public final String terminalCode;
        public final String shopCode;
        public final String user;
        /** Master key in clear, 32 hex digits; the working keys travel under it. */
        public final String masterKey;
        public String pinKey;
        public String macKey;
        public String batchNo = "000001";

        Terminal(String serial, String terminalCode, String shopCode, String user, String masterKey) {
            this.serial = serial;
            this.terminalCode = terminalCode;
            this.shopCode = shopCode;
            this.user = user;
            this.masterKey = masterKey;
        }
    }

    public static final class Card {
        public final String pan;
        public String pin;
        public long balance;
        /** A credit card can be repaid; a card first seen in a card-information query is one. */
        public boolean credit;

        Card(String pan, String pin, long balance) {
            this.pan = pan;
            this.pin = pin;
            this.balance = balance;
        }
    }

    public static final class Txn {
        /** SALE, VOID, BALANCE, REPAY, RECHARGE. */
        public final String type;
        public final String pan;
        public final long amount;
        public final String terminalCode;
        public final String shopCode;
        public final String user;
        public final String batchNo;
        public final String traceNo;
        public final String rrn;
        public final String authCode;
        public final long time;
        /** SUCCESS, VOIDED or REVERSED. */
        public String status = "SUCCESS";
        /** Set when a settlement (0500) of its terminal agreed on it. */
        public boolean settled;
        /** For REPAY the card repaid, for RECHARGE the phone number. */
        public String target;
        public String signature;
        public String icData;

        Txn(String type, String pan, long amount, Terminal t, String traceNo, String rrn, String authCode) {
            this.type = type;
            this.pan = pan;
            this.amount = amount;
            this.terminalCode = t.terminalCode;
            this.shopCode = t.shopCode;
            this.user = t.user;
            this.batchNo = t.batchNo;
            this.traceNo = traceNo;
            this.rrn = rrn;
            this.authCode = authCode;
            this.time = System.currentTimeMillis();
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new HashMap<String, User>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<String, Terminal> terminalsBySerial = new HashMap<String, Terminal>();
    private final Map<String, Terminal> terminalsByCode = new HashMap<String, Terminal>();
    private final Map<String, Card> cards = new HashMap<String, Card>();
    private final List<Txn> txns = new ArrayList<Txn>();
    private int nextTerminal = 1;
    private long nextRrn = 1;

    /** Registers a user; false when the name is taken. */
    public synchronized boolean register(String name, String password) {
        if (name == null || name.isEmpty() || users.containsKey(name)) {
            return false;
        }
        users.put(name, new User(name, password));
        return true;
    }

    public synchronized User user(String name) {
        return users.get(name);
    }

    /** The user whose info holds value under key (e.g. its customer number), or null. */
    public synchronized User userWithInfo(String key, String value) {
        for (User u : users.values()) {
            if (value != null && value.equals(u.info.get(key))) {
                return u;
            }
        }
        return null;
    }

    /** A new session when the password is the user's, else null. */
    public synchronized Session login(String name, String password) {
        User u = users.get(name);
        if (u == null || u.password == null || !u.password.equals(password)) {
            return null;
        }
        // the operator code names the operator: the same at each login (the app re-initialises its readers when it changes)
        Session s = new Session(name, u.info.computeIfAbsent("operatorCode", k -> digits(8)), hex(16), hex(16));
        sessions.put(s.loginKey, s);
        return s;
    }

    public synchronized Session session(String loginKey) {
        return loginKey == null ? null : sessions.get(loginKey);
    }

    public synchronized void logout(String loginKey) {
        sessions.remove(loginKey);
    }

    /** The terminal of a reader's serial number, created for the user at its first parameter update. */
    public synchronized Terminal terminalFor(String serial, String user) {
        Terminal t = terminalsBySerial.get(serial);
        if (t == null) {
            String code = String.format("%08d", 10000000 + nextTerminal);
            String shop = String.format("898%012d", nextTerminal++);
            String half = hex(8); // equal halves: see the working keys in IsoBackend
            t = new Terminal(serial, code, shop, user, half + half);
            terminalsBySerial.put(serial, t);
            terminalsByCode.put(code, t);
        }
        return t;
    }

    public synchronized Terminal terminal(String terminalCode) {
        return terminalCode == null ? null : terminalsByCode.get(terminalCode);
    }

    /** Issues a card; the start driver and tests may, and an unseen card is issued at its first use. */
    public synchronized Card card(String pan, String pinIfNew) {
        Card c = cards.get(pan);
        if (c == null) {
            c = new Card(pan, pinIfNew, NEW_CARD_BALANCE);
            cards.put(pan, c);
        }
        return c;
    }

    public synchronized Card existingCard(String pan) {
        return cards.get(pan);
    }

    public synchronized Txn record(String type, String pan, long amount, Terminal t, String traceNo) {
        String rrn = String.format("%012d", nextRrn++);
        Txn x = new Txn(type, pan, amount, t, traceNo, rrn, digits(6));
        txns.add(x);
        return x;
    }

    public synchronized Txn txnByRrn(String rrn) {
        for (Txn x : txns) {
            if (x.rrn.equals(rrn)) {
                return x;
            }
        }
        return null;
    }

    /** The transactions, oldest first, optionally only one user's. */
    public synchronized List<Txn> txns(String userOrNull) {
        List<Txn> out = new ArrayList<Txn>();
        for (Txn x : txns) {
            if (userOrNull == null || userOrNull.equals(x.user)) {
                out.add(x);
            }
        }
        return out;
    }

    public String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }

    public String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }
}
