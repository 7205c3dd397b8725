/*
 * Stand-in for the XMLRPCClient of the org.xmlrpc.android library, written for this app (no registry serves
 * that library). It has only what the app calls: XML-RPC calls over the app's Apache HttpClient, whose cookie
 * store keeps the session cookie across calls, and plain requests through the same client.
 * Values: String, byte[] (base64), Integer (int/i4), Boolean, Date (dateTime.iso8601), Object[] (array),
 * HashMap (struct).
 */
package org.xmlrpc.android;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLRPCClient {

    private static final String DATE_FORMAT = "yyyyMMdd'T'HH:mm:ss";

    private final String mUrl;

    private final DefaultHttpClient mClient;

    public XMLRPCClient(String url) {
        mUrl = url;
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setUseExpectContinue(params, false);
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 60000);
        ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
        // downloads read their response after the call returns; leave room for them beside the calls
        ccm.setDefaultMaxPerRoute(8);
        mClient = new DefaultHttpClient(ccm, params);
    }

    public Object call(String method) throws XMLRPCException {
        return callEx(method);
    }

    /**
     * Calls the method with the given arguments. A List first argument is not sent: it receives the
     * client's cookies once the answer is in.
     */
    @SuppressWarnings("unchecked")
    public Object callEx(String method, Object... params) throws XMLRPCException {
        List<Cookie> cookiesOut = null;
        if (params.length > 0 && params[0] instanceof List) {
            cookiesOut = (List<Cookie>) params[0];
            params = Arrays.copyOfRange(params, 1, params.length);
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodCall><methodName>");
        sb.append(escape(method)).append("</methodName><params>");
        for (Object param : params) {
            sb.append("<param>");
            writeValue(sb, param);
            sb.append("</param>");
        }
        sb.append("</params></methodCall>");

        HttpPost post = new HttpPost(mUrl);
        byte[] answer;
        try {
            StringEntity entity = new StringEntity(sb.toString(), "UTF-8");
            entity.setContentType("text/xml; charset=utf-8");
            post.setEntity(entity);
            HttpResponse response = mClient.execute(post);
            HttpEntity body = response.getEntity();
            answer = body == null ? new byte[0] : EntityUtils.toByteArray(body);
            int status = response.getStatusLine().getStatusCode();
            if (status != HttpStatus.SC_OK) {
                throw new XMLRPCException("HTTP status code: " + status);
            }
        } catch (IOException e) {
            post.abort();
            throw new XMLRPCException(e);
        }
        if (cookiesOut != null) {
            cookiesOut.addAll(mClient.getCookieStore().getCookies());
        }
        return parseResponse(answer);
    }

    public void setCookies(List<Cookie> cookies) {
        for (Cookie cookie : cookies) {
            mClient.getCookieStore().addCookie(cookie);
        }
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return mClient.execute(request);
    }

    public void setBasicAuthentication(String username, String password) {
        mClient.getCredentialsProvider().setCredentials(
                new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM),
                new UsernamePasswordCredentials(username, password));
    }

    public void clearCookies() {
        mClient.getCookieStore().clear();
    }

    public void close() {
        mClient.getConnectionManager().shutdown();
    }

    /**
     * Long, Double and List arguments throw XMLRPCException in this stub, whereas the
     * org.xmlrpc.android serializer writes them as i8, double and array values.
     */
    private static void writeValue(StringBuilder sb, Object value) throws XMLRPCException {
        sb.append("<value>");
        if (value instanceof String) {
            sb.append("<string>").append(escape((String) value)).append("</string>");
        } else if (value instanceof byte[]) {
            sb.append("<base64>").append(Base64.encodeToString((byte[]) value, Base64.NO_WRAP))
                    .append("</base64>");
        } else if (value instanceof Integer) {
            sb.append("<i4>").append(value).append("</i4>");
        } else if (value instanceof Boolean) {
            sb.append("<boolean>").append((Boolean) value ? "1" : "0").append("</boolean>");
        } else if (value instanceof Date) {
            sb.append("<dateTime.iso8601>").append(new SimpleDateFormat(DATE_FORMAT).format((Date) value))
                    .append("</dateTime.iso8601>");
        } else if (value instanceof Object[]) {
            sb.append("<array><data>");
            for (Object item : (Object[]) value) {
                writeValue(sb, item);
            }
            sb.append("</data></array>");
        } else if (value instanceof Map) {
            sb.append("<struct>");
            for (Map.Entry<?, ?> member : ((Map<?, ?>) value).entrySet()) {
                sb.append("<member><name>").append(escape(String.valueOf(member.getKey()))).append("</name>");
                writeValue(sb, member.getValue());
                sb.append("</member>");
            }
            sb.append("</struct>");
        } else {
            throw new XMLRPCException("unsupported value: " + value);
        }
        sb.append("</value>");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Object parseResponse(byte[] answer) throws XMLRPCException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(answer)).getDocumentElement();
        } catch (Exception e) {
            throw new XMLRPCException(e);
        }
        Element part = firstChild(root);
        if (part != null && "fault".equals(part.getTagName())) {
            Map<?, ?> fault = (Map<?, ?>) parseValue(firstChild(part));
            Object code = fault.get("faultCode");
            throw new XMLRPCFault(String.valueOf(fault.get("faultString")),
                    code instanceof Integer ? (Integer) code : 0);
        }
        Element param = part == null ? null : firstChild(part);
        if (!"methodResponse".equals(root.getTagName()) || param == null) {
            throw new XMLRPCException("bad response");
        }
        return parseValue(firstChild(param));
    }

    /**
     * i8 and double values end in the unsupported-type XMLRPCException in this stub, whereas the
     * org.xmlrpc.android parser returns them as Long and Double.
     */
    private static Object parseValue(Element value) throws XMLRPCException {
        if (value == null) {
            throw new XMLRPCException("bad response: missing value");
        }
        Element typed = firstChild(value);
        if (typed == null) {
            return value.getTextContent();
        }
        String type = typed.getTagName();
        String text = typed.getTextContent();
        try {
            if ("string".equals(type)) {
                return text;
            } else if ("i4".equals(type) || "int".equals(type)) {
                return Integer.valueOf(text.trim());
            } else if ("boolean".equals(type)) {
                return "1".equals(text.trim()) || "true".equalsIgnoreCase(text.trim());
            } else if ("dateTime.iso8601".equals(type)) {
                return new SimpleDateFormat(DATE_FORMAT).parse(text.trim());
            } else if ("base64".equals(type)) {
                return Base64.decode(text, Base64.DEFAULT);
            } else if ("array".equals(type)) {
                List<Object> items = new ArrayList<Object>();
                Element data = firstChild(typed);
                for (Element item = firstChild(data); item != null; item = nextSibling(item)) {
                    items.add(parseValue(item));
                }
                return items.toArray();
            } else if ("struct".equals(type)) {
                HashMap<String, Object> struct = new HashMap<String, Object>();
                for (Element member = firstChild(typed); member != null; member = nextSibling(member)) {
                    Element name = firstChild(member);
                    struct.put(name.getTextContent().trim(), parseValue(nextSibling(name)));
                }
                return struct;
            }
        } catch (NumberFormatException e) {
            throw new XMLRPCException(e);
        } catch (ParseException e) {
            throw new XMLRPCException(e);
        }
        throw new XMLRPCException("unsupported value type: " + type);
    }

    private static Element firstChild(Node node) {
        return node == null ? null : element(node.getFirstChild());
    }

    private static Element nextSibling(Node node) {
        return element(node.getNextSibling());
    }

    private static Element element(Node node) {
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }
}
