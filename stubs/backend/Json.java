// Part of the backend stand-in (backend.BackendServer), not the app's real server.
// A tiny JSON reader/writer so the server also runs on a plain JVM, where Android's org.json
// is missing: objects become LinkedHashMap, arrays ArrayList, numbers Long or Double.
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses JSON text by recursive descent over one shared cursor, turning objects into
 * insertion-ordered maps, arrays into lists, words matching -?\d+ into Long, other numbers into
 * Double, and true, false and null into Boolean or null; write turns such values back into compact
 * JSON, escaping quotes, backslashes and control characters in strings and appending any other
 * value's string form.
 */
final class Json {
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    static Object parse(String text) {
        return new Json(text).value();
    }

    private Object value() {
        char c = next();
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            if (next() != '}') {
                i--;
                do {
                    next();
                    String k = string();
                    next();
                    m.put(k, value());
                } while (next() == ',');
            }
            return m;
        }
        if (c == '[') {
            List<Object> a = new ArrayList<>();
            if (next() != ']') {
                i--;
                do {
                    a.add(value());
                } while (next() == ',');
            }
            return a;
        }
        if (c == '"') {
            return string();
        }
        int start = --i;
        while (i < s.length() && ",]} \t\r\n".indexOf(s.charAt(i)) < 0) {
            i++;
        }
        String w = s.substring(start, i);
        if (w.equals("true") || w.equals("false")) {
            return Boolean.valueOf(w);
        }
        if (w.equals("null")) {
            return null;
        }
        return w.matches("-?\\d+") ? (Object) Long.valueOf(w) : (Object) Double.valueOf(w);
    }

    private char next() {
        while (Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return s.charAt(i++);
    }

    private String string() {
        StringBuilder b = new StringBuilder();
        for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
            if (c == '\\') {
                c = s.charAt(i++);
                if (c == 'u') {
                    c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                    i += 4;
                } else if ("nrtbf".indexOf(c) >= 0) {
                    c = "\n\r\t\b\f".charAt("nrtbf".indexOf(c));
                }
            }
            b.append(c);
        }
        return b.toString();
    }

    static String write(Object o) {
        StringBuilder b = new StringBuilder();
        write(b, o);
        return b.toString();
    }

    private static void write(StringBuilder b, Object o) {
        if (o instanceof Map) {
            b.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (b.charAt(b.length() - 1) != '{') {
                    b.append(',');
                }
                write(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (o instanceof List) {
            b.append('[');
            for (Object v : (List<?>) o) {
                if (b.charAt(b.length() - 1) != '[') {
                    b.append(',');
                }
                write(b, v);
            }
            b.append(']');
        } else if (o instanceof String) {
            b.append('"');
            for (char c : ((String) o).toCharArray()) {
                if (c == '"' || c == '\\') {
                    b.append('\\').append(c);
                } else if (c < 0x20) {
                    b.append(String.format("\\u%04x", (int) c));
                } else {
                    b.append(c);
                }
            }
            b.append('"');
        } else {
            b.append(o);
        }
    }
}
