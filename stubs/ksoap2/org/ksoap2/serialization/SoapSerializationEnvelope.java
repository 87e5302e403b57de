// Stand-in for ksoap2-android's SoapSerializationEnvelope (not served by the registry): writes
// the outgoing SoapObject as SOAP 1.1 XML and reads a reply into SoapObject/SoapPrimitive trees.
// Own code, written from its callers.
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapSerializationEnvelope extends SoapEnvelope {

    /** .NET services want the parameters qualified with the operation's namespace. */
    public boolean dotNet;

    private final Map<Class, String[]> mappings = new HashMap<Class, String[]>();

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /**
     * This stub reads mappings only when writing a request, and replies always come back as plain
     * SoapObject and SoapPrimitive trees; ksoap2 also uses a mapping to turn a reply element into
     * an instance of the mapped class.
     */
    public void addMapping(String namespace, String name, Class clazz) {
        mappings.put(clazz, new String[] {namespace, name});
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The operation's result: the only child of the reply's body element. */
    public Object getResponse() {
        if (!(bodyIn instanceof SoapObject)) {
            return null;
        }
        SoapObject body = (SoapObject) bodyIn;
        // Only the first child is returned here, even when the body element has several; ksoap2
        // returns a lone child as is but gathers several into a Vector.
        return body.getPropertyCount() == 0 ? null : body.getProperty(0);
    }

    public String toXml() {
        SoapObject request = (SoapObject) bodyOut;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:v=\"")
                .append(ENV).append("\"><v:Header/><v:Body>");
        xml.append('<').append(request.getName()).append(" xmlns=\"").append(request.getNamespace()).append("\">");
        writeChildren(xml, request, dotNet ? null : "");
        xml.append("</").append(request.getName()).append("></v:Body></v:Envelope>");
        return xml.toString();
    }

    /** childNamespace null keeps the children in the parent's namespace. */
    private void writeChildren(StringBuilder xml, KvmSerializable parent, String childNamespace) {
        Hashtable table = new Hashtable();
        for (int i = 0; i < parent.getPropertyCount(); i++) {
            PropertyInfo info = new PropertyInfo();
            parent.getPropertyInfo(i, table, info);
            Object value = parent.getProperty(i);
            xml.append('<').append(info.name);
            if (childNamespace != null) {
                xml.append(" xmlns=\"").append(childNamespace).append('"');
            }
            if (value == null) {
                xml.append(" i:nil=\"true\"/>");
                continue;
            }
            if (value instanceof KvmSerializable) {
                String[] mapping = mappings.get(value.getClass());
                if (mapping != null) {
                    xml.append(" xmlns:n0=\"").append(mapping[0]).append("\" i:type=\"n0:").append(mapping[1]).append('"');
                }
                xml.append('>');
                writeChildren(xml, (KvmSerializable) value, childNamespace);
            } else {
                xml.append('>').append(escape(value.toString()));
            }
            xml.append("</").append(info.name).append('>');
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Reads a reply. The parser stands on the document start; a Fault in the body becomes an
     * IOException carrying its faultstring.
     */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
        while (parser.nextTag() == XmlPullParser.START_TAG && !"Body".equals(parser.getName())) {
            skip(parser);
        }
        parser.require(XmlPullParser.START_TAG, ENV, "Body");
        Object body = read(parser);
        // Here a Fault is thrown at once as a plain IOException; ksoap2 keeps it in bodyIn as a
        // SoapFault and throws it from getResponse.
        if (body instanceof SoapObject && "Fault".equals(((SoapObject) body).getName())) {
            throw new IOException(((SoapObject) body).getPropertyAsString("faultstring"));
        }
        bodyIn = body;
    }

    /** The Body's first element, or the Body itself when it is empty. */
    private Object read(XmlPullParser parser) throws IOException, XmlPullParserException {
        return parser.nextTag() == XmlPullParser.START_TAG ? readElement(parser) : new SoapObject(ENV, "Body");
    }

    private static Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        String namespace = parser.getNamespace();
        String name = parser.getName();
        SoapObject object = new SoapObject(namespace, name);
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                object.addProperty(parser.getName(), readElement(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of reply");
            }
        }
        if (object.getPropertyCount() == 0 && text.length() > 0) {
            return new SoapPrimitive(text.toString());
        }
        return object;
    }

    private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
    }
}
