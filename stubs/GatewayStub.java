/*
 * Stand-in for the SMS gateway that SmsSender posts to. The real gateway is a sign-in, billing and
 * SMS-sending service that cannot be had here, so this small HTTP server plays it on loopback, with
 * its accounts in memory, as ../shared/GATEWAY.md describes: it undoes the request keystream,
 * answers each script from what it is sent, "sends" passwords by printing them on its console, and
 * treats an SMS as delivered once its due time has passed. Every new account starts with credit 0,
 * which only a test's own in-process call can raise, and with the web address book in
 * stubs/addressbook.txt.
 *
 * Start: java stubs/GatewayStub.java [port, default 8080] [a newer client version, for the
 * upgrade notice]
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

public class GatewayStub {
    final Map<String, Account> accounts = new TreeMap<>();
    private final HttpServer server;
    private final String newerVersion;
    private final List<String> book;
    private final Random random = new Random();
    // The number the latest ver request carried, a candidate for the next request's keystream
    private String lastNumber;

    static class Sms {
        String to;
        String text;
        long sent;
        long due;
        boolean reported;
    }

    static class Account {
        String number, name, email, password;
        int credit;
        int passwordRequests;
        final List<Sms> history = new ArrayList<>();
        final Map<String, Map<String, String>> contacts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final Map<String, String> messages = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final Map<String, String> groups = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // Each change: type, name, new name, note, in the form rsync sends them
        final List<String[]> changes = new ArrayList<>();
        // The sync under way: 0 none, 1 records arriving, 2 entries being sent
        int syncPhase;
        final Set<Integer> sentUp = new HashSet<>();
        List<String[]> outgoing = new ArrayList<>();

        /** Applies one change of the web address book and logs it; returns its index in the log. */
        int apply(String[] change) {
            int type = Integer.parseInt(change[0]);
            String name = change[1];
            if (type <= 1) {
                Map<String, String> details = contacts.remove(name);
                details = details == null ? new LinkedHashMap<>() : details;
                String newName = type == 1 ? change[2] : name;
                details.put("Name", newName);
                details.put("Number", change[3]);
                contacts.put(newName, details);
            } else if (type == 2) {
                contacts.remove(name);
            } else if (type < 6) {
                if (type != 3) {
                    messages.remove(name);
                }
                if (type != 5) {
                    messages.put(type == 4 ? change[2] : name, change[3]);
                }
            } else {
                if (type != 6) {
                    groups.remove(name);
                }
                if (type != 8) {
                    groups.put(type == 7 ? change[2] : name, change[3]);
                }
            }
            changes.add(change);
            return changes.size() - 1;
        }

        int level() {
            return 1 + changes.size();
        }
    }

    public GatewayStub(int port, String newerVersion) throws IOException {
        this.newerVersion = newerVersion;
        book = Files.readAllLines(Paths.get("stubs", "addressbook.txt"), StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            String script = path.substring(path.lastIndexOf('/') + 1).replace(".php", "");
            int end = body.lastIndexOf("&type=utf-8&uni=");
            String reply;
            try {
                // Answers no faster than a network would, so the client's progress screen is up first
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            synchronized (this) {
                try {
                    reply = answer(script, body.substring("data=".length(), end), body.endsWith("=1"));
                } catch (RuntimeException e) {
                    reply = "ERR: 1";
                }
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        GatewayStub stub = new GatewayStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : null);
        System.out.println("Gateway stand-in at http://127.0.0.1:" + stub.port() + "/SMSAPI/");
    }

    String answer(String script, String payload, boolean unicode) {
        if (script.equals("ver")) {
            int colon = payload.indexOf(':');
            if (colon == -1) {
                return "ERR: 1";
            }
            lastNumber = new StringBuilder(payload.substring(colon + 1)).reverse().toString().replace("-", "");
            return newerVersion != null && compareVersions(newerVersion, payload.substring(0, colon)) > 0
                    ? "ERR: 51" : "OK:";
        }
        String prefix = script.equals("pswd") ? "user:" : script + ":";
        String label = script.equals("reg") ? ":pre:" : script.equals("pswd") || script.equals("cred")
                ? ":pswd:" : script.equals("req") ? "" : ":auth:";
        String stop = script.endsWith("send") ? ":msg:" : script.equals("dreq") ? ":contact:"
                : script.equals("mreq") ? ":message:" : null;
        String[] request = decodeRequest(payload, prefix, label, stop);
        if (request == null) {
            return "ERR: 1";
        }
        String number = request[0];
        String rest = request[1].substring(label.length());
        Account account = accounts.get(number);
        if (script.equals("reg")) {
            return register(number, rest);
        }
        if (account == null) {
            return "ERR: 1";
        }
        if (script.equals("pswd")) {
            return rest.equals(account.password + ":sms") ? "OK:" : "Password incorrect";
        }
        if (script.equals("req")) {
            if (++account.passwordRequests > 3) {
                return "ERR: 8";
            }
            System.out.println("SMS to +" + number + ": your password is " + account.password);
            return "OK:";
        }
        int colon = rest.indexOf(':');
        String token = colon == -1 ? rest : rest.substring(0, colon);
        String args = colon == -1 ? "" : rest.substring(colon);
        if (!token.equals(account.password)) {
            return "ERR: 1";
        }
        switch (script) {
            case "cred":
                return "OK: " + account.credit;
            case "send":
            case "msend":
                return send(account, args, script.equals("msend"), unicode);
            case "poll":
                return poll(account);
            case "rprt":
                return history(account, args);
            case "srch":
                return search(account, args.substring(1));
            case "dreq": {
                Map<String, String> details = account.contacts.get(unquote(args.substring(":contact:".length())));
                if (details == null) {
                    return "ERR: 40";
                }
                StringBuilder reply = new StringBuilder();
                for (Map.Entry<String, String> detail : details.entrySet()) {
                    reply.append(':').append(quote(detail.getKey())).append(':').append(quote(detail.getValue()));
                }
                return "OK: " + items(reply);
            }
            case "mreq": {
                String text = account.messages.get(unquote(args.substring(":message:".length())));
                return text == null ? "ERR: 40" : "OK: " + text;
            }
            case "rsync":
                return synchronise(account, args.substring(":sms:".length()));
            default:
                return "ERR: 1";
        }
    }

    /**
     * Finds the account number N of a request and undoes the keystream: returns N and the plain
     * text after prefix + N, or null. N is tried from the numbers known here, then from the key
     * that the known prefix and label give back for each length of N.
     */
    private String[] decodeRequest(String payload, String prefix, String label, String stop) {
        int offset = prefix.length();
        int size = offset + label.length();
        List<String[]> candidates = new ArrayList<>();
        List<String> known = new ArrayList<>(accounts.keySet());
        if (lastNumber != null) {
            known.add(lastNumber);
        }
        for (String number : known) {
            candidates.add(new String[] {number.substring(0, Math.min(size, number.length())),
                                         Integer.toString(number.length())});
        }
        for (int length = 1; length <= 20 && offset + length + label.length() <= payload.length(); length++) {
            char[] reversed = new char[Math.min(size, length)];
            for (int i = 0; i < size; i++) {
                int at = i < offset ? i : i + length;
                reversed[i % reversed.length] = (char) (payload.charAt(at) - (prefix + label).charAt(i));
            }
            candidates.add(new String[] {new StringBuilder(new String(reversed)).reverse().toString(),
                                         Integer.toString(length)});
        }
        for (String[] candidate : candidates) {
            int length = Integer.parseInt(candidate[1]);
            String plain = decode(payload, candidate[0], offset, length, stop);
            if (plain.length() < offset + length || !plain.startsWith(prefix)) {
                continue;
            }
            String number = plain.substring(offset, offset + length);
            String rest = plain.substring(offset + length);
            if (number.matches("[0-9]+") && number.startsWith(candidate[0]) && rest.startsWith(label)
                    && (label.length() > 0 || rest.isEmpty())) {
                return new String[] {number, rest};
            }
        }
        return null;
    }

    /**
     * Mirrors SmsController.applyKeystream, subtracting where it adds. Where that loop tests the
     * plain text for the key, the next characters are decoded ahead with the key indexes the loop
     * would then use. Once the plain text ends with stop, the rest was appended unencoded.
     */
    static String decode(String data, String key, int offset, int length, String stop) {
        int size = key.length();
        String reversed = new StringBuilder(key).reverse().toString();
        StringBuilder plain = new StringBuilder();
        boolean ignoring = false;
        boolean applyKeys = true;
        int ki = 0;
        for (int index = 0; index < data.length(); index++) {
            if (stop != null && plain.length() >= stop.length()
                    && plain.substring(plain.length() - stop.length()).equals(stop)) {
                return plain + data.substring(index);
            }
            if (index >= offset && applyKeys && index + size <= data.length()) {
                boolean match = true;
                for (int j = 0; j < size && match; j++) {
                    match = (char) (data.charAt(index + j) - reversed.charAt((index + j) % size)) == key.charAt(j);
                }
                if (match) {
                    ignoring = true;
                    ki = 0;
                }
            }
            if (ignoring && ki >= size && ki >= length && applyKeys) {
                ki = offset;
                applyKeys = false;
            }
            plain.append((char) (data.charAt(index) - reversed.charAt((applyKeys ? index : ki) % size)));
            ki++;
        }
        return plain.toString();
    }

    private String register(String number, String rest) {
        // rest: :pre:<country code>:<version>:n:<first name>:e:<email>:sms
        int nameAt = rest.indexOf(":n:");
        int emailAt = rest.lastIndexOf(":e:");
        if (nameAt == -1 || emailAt < nameAt || !rest.endsWith(":sms")) {
            return "ERR: 1";
        }
        Account account = new Account();
        account.number = number;
        account.name = rest.substring(nameAt + 3, emailAt);
        account.email = rest.substring(emailAt + 3, rest.length() - ":sms".length());
        account.password = Integer.toString(100000 + random.nextInt(900000));
        for (String line : book) {
            String[] fields = line.split("\\|");
            if (line.startsWith("contact|")) {
                account.apply(new String[] {"0", fields[1], "", fields[2]});
                for (int i = 3; i + 1 < fields.length; i += 2) {
                    account.contacts.get(fields[1]).put(fields[i], fields[i + 1]);
                }
            } else if (line.startsWith("message|")) {
                account.apply(new String[] {"3", fields[1], "", fields[2]});
            } else if (line.startsWith("group|")) {
                account.apply(new String[] {"6", fields[1], "", fields[2]});
            }
        }
        accounts.put(number, account);
        System.out.println("SMS to +" + number + ": your password is " + account.password);
        return "OK:";
    }

    private String send(Account account, String args, boolean stored, boolean unicode) {
        // args: :dest:<D>[:del:<minutes>]:rpt:<mode>:msg:<text, or the name of a stored message>
        int textAt = args.indexOf(":msg:");
        int delayAt = args.indexOf(":del:");
        int reportAt = args.indexOf(":rpt:");
        if (!args.startsWith(":dest:") || textAt == -1 || reportAt == -1) {
            return "ERR: 1";
        }
        String text = args.substring(textAt + ":msg:".length()).replace("%26", "&");
        if (stored) {
            text = account.messages.get(text);
            if (text == null) {
                return "ERR: 40";
            }
        }
        long minutes = delayAt == -1 ? 0 : Long.parseLong(args.substring(delayAt + ":del:".length(), reportAt));
        List<String> numbers = new ArrayList<>();
        for (String item : args.substring(":dest:".length(), delayAt == -1 ? reportAt : delayAt).split(",")) {
            item = item.trim();
            if (item.matches("[0-9]+")) {
                numbers.add(item);
            } else if (account.groups.containsKey(item)) {
                for (String member : account.groups.get(item).split(",")) {
                    numbers.add(member.trim());
                }
            } else {
                return "ERR: 41:" + item;
            }
        }
        int perPart = unicode && text.chars().anyMatch(c -> c > 255) ? 70 : 160;
        int cost = Math.max(1, (text.length() + perPart - 1) / perPart) * numbers.size();
        if (account.credit < cost) {
            return "ERR: 8";
        }
        account.credit -= cost;
        long now = System.currentTimeMillis();
        for (String number : numbers) {
            Sms sms = new Sms();
            sms.to = number;
            sms.text = text;
            sms.sent = now;
            sms.due = now + minutes * 60000;
            account.history.add(sms);
        }
        return "OK: " + account.credit;
    }

    private String poll(Account account) {
        StringBuilder reports = new StringBuilder();
        boolean pending = false;
        long now = System.currentTimeMillis();
        for (Sms sms : account.history) {
            if (!sms.reported && sms.due <= now) {
                sms.reported = true;
                reports.append(":\"To\":").append(quote(sms.to)).append(":\"Status\":\"Delivered\"");
            }
            pending |= sms.due > now;
        }
        return "OK: " + (pending ? "m:" : "d:") + items(reports);
    }

    private String history(Account account, String args) {
        // args: :<from>:<to>, counted from the newest SMS
        String[] range = args.substring(1).split(":");
        int total = account.history.size();
        int from = Integer.parseInt(range[0]);
        int to = Math.min(Integer.parseInt(range[1]), total);
        StringBuilder reply = new StringBuilder();
        if (to >= total) {
            reply.append(":\"Messages\":").append(quote(total == 0 ? "none" : (from + 1) + "-" + to + " of " + total));
        }
        long now = System.currentTimeMillis();
        for (int i = from; i < to; i++) {
            Sms sms = account.history.get(total - 1 - i);
            reply.append(":\"To\":").append(quote(sms.to)).append(":\"Text\":").append(quote(sms.text))
                 .append(":\"Status\":").append(quote(sms.due <= now ? "Delivered" : "Scheduled"));
        }
        return "OK: " + items(reply);
    }

    private String search(Account account, String text) {
        StringBuilder reply = new StringBuilder();
        for (Map<String, String> contact : account.contacts.values()) {
            if (contact.get("Name").toLowerCase().contains(text.toLowerCase())) {
                reply.append(':').append(contact.get("Name")).append(':').append(contact.get("Number"));
            }
        }
        return "OK: " + items(reply);
    }

    /**
     * One rsync request: <level><records>. Records are applied as they arrive; the first request
     * without records starts the entries the client has not seen, 5 a reply, then the new level.
     */
    private String synchronise(Account account, String args) {
        int recordsAt = 0;
        while (recordsAt < args.length() && Character.isDigit(args.charAt(recordsAt))) {
            recordsAt++;
        }
        int level = Integer.parseInt(args.substring(0, recordsAt));
        List<String[]> records = parseRecords(args.substring(recordsAt));
        if (records == null) {
            return "ERR: 1";
        }
        if (level > account.level()) {
            account.syncPhase = 0;
            return "OK: " + account.level() + ":";
        }
        if (!records.isEmpty()) {
            if (account.syncPhase != 1) {
                // A new sync, or an unfinished one that is forgotten
                account.sentUp.clear();
                account.syncPhase = 1;
            }
            for (String[] record : records) {
                account.sentUp.add(account.apply(record));
            }
            return "OK: " + level + ":";
        }
        String total = "";
        if (account.syncPhase != 2) {
            if (account.syncPhase == 0) {
                account.sentUp.clear();
            }
            account.outgoing = new ArrayList<>();
            if (level == 0) {
                for (Map<String, String> contact : account.contacts.values()) {
                    account.outgoing.add(new String[] {"0", contact.get("Name"), "", contact.get("Number")});
                }
                for (Map.Entry<String, String> message : account.messages.entrySet()) {
                    account.outgoing.add(new String[] {"3", message.getKey(), "", message.getValue()});
                }
                for (Map.Entry<String, String> group : account.groups.entrySet()) {
                    account.outgoing.add(new String[] {"6", group.getKey(), "", group.getValue()});
                }
            } else {
                for (int i = level - 1; i < account.changes.size(); i++) {
                    if (!account.sentUp.contains(i)) {
                        account.outgoing.add(account.changes.get(i));
                    }
                }
            }
            total = account.syncPhase == 0 ? account.outgoing.size() + ":" : "";
            account.syncPhase = 2;
        }
        if (account.outgoing.isEmpty()) {
            account.syncPhase = 0;
            return "OK: OK: " + account.level();
        }
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < 5 && !account.outgoing.isEmpty(); i++) {
            String[] entry = account.outgoing.remove(0);
            int type = Integer.parseInt(entry[0]);
            entries.append(type).append(':').append(quote(entry[1])).append(':');
            if (type % 3 == 1) {
                entries.append(quote(entry[2])).append(':');
            }
            if (type % 3 != 2) {
                entries.append(quote(entry[3])).append(':');
            }
        }
        return "OK: " + level + ":" + total + entries;
    }

    /**
     * Reads the client's records, each :<type>:"<name>":["<new name>":]["<number>":]<timestamp>,
     * as type, name, new name and number; null when they are malformed.
     */
    static List<String[]> parseRecords(String text) {
        List<String[]> records = new ArrayList<>();
        int at = 0;
        while (at < text.length()) {
            int typeEnd = text.indexOf(':', at + 1);
            if (text.charAt(at) != ':' || typeEnd == -1 || !text.substring(at + 1, typeEnd).matches("[0-2]")) {
                return null;
            }
            String[] record = {text.substring(at + 1, typeEnd), "", "", ""};
            int type = Integer.parseInt(record[0]);
            at = typeEnd + 1;
            for (int field = 1; field <= 3; field++) {
                if ((field == 2 && type != 1) || (field == 3 && type == 2)) {
                    continue;
                }
                if (at >= text.length() || text.charAt(at) != '"') {
                    return null;
                }
                StringBuilder value = new StringBuilder();
                int i = at + 1;
                // A doubled quote stands for one quote; a single one ends the field
                while (i < text.length() && (text.charAt(i) != '"' || text.startsWith("\"\"", i))) {
                    value.append(text.charAt(i));
                    i += text.charAt(i) == '"' ? 2 : 1;
                }
                if (!text.startsWith("\":", i)) {
                    return null;
                }
                record[field] = value.toString();
                at = i + 2;
            }
            // The timestamp is not needed here
            while (at < text.length() && text.charAt(at) != ':') {
                at++;
            }
            records.add(record);
        }
        return records;
    }

    // The items of a reply, each written with a leading ':', without the first one's ':'
    static String items(StringBuilder reply) {
        return reply.length() > 0 ? reply.substring(1) : "";
    }

    static String quote(String value) {
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    static String unquote(String value) {
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        return value.replace("\"\"", "\"").replace("%26", "&");
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int difference = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }
}
