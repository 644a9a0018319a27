/*
 * Builds one Android manifest from an app manifest and any number of library manifests, given on
 * the command line as APP, OUT and then the libraries. The app document is parsed once and changed
 * in place. Each library adds its uses-permission elements whose android:name the app does not yet
 * declare, placed before the app's application element, and every element inside its application
 * element, appended to the app's. Only then is the result written, with each ${applicationId}
 * replaced.
 */
import java.io.File;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Merges library manifests into the app's, as Gradle's merger would for what this app needs: the libraries'
 * permissions and application components (services, receivers, providers, activities) are added, with
 * ${applicationId} set to the app's package. Usage: java MergeManifests.java APP OUT LIB...
 */
public class MergeManifests {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    /**
     * args[0] is the app manifest, args[1] the output path and args[2] onward the libraries, so at
     * least two arguments are needed.
     */
    public static void main(String[] args) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required for getAttributeNS in declared to find android:name.
        factory.setNamespaceAware(true);
        Document app = factory.newDocumentBuilder().parse(new File(args[0]));
        Element root = app.getDocumentElement();
        String pkg = root.getAttribute("package");
        Element application = (Element) root.getElementsByTagName("application").item(0);
        // Libraries are merged in argument order, so earlier libraries' components come first in
        // the application element.
        for (int i = 2; i < args.length; i++) {
            Element lib = factory.newDocumentBuilder().parse(new File(args[i])).getDocumentElement();
            NodeList children = lib.getChildNodes();
            for (int c = 0; c < children.getLength(); c++) {
                Node node = children.item(c);
                // Only direct children of the library's root are examined, so permissions nested
                // deeper are not picked up.
                if (node.getNodeName().equals("uses-permission") && !declared(root, (Element) node)) {
                    // importNode copies the library node into the app document, since DOM nodes
                    // cannot move between documents. Inserting before application keeps
                    // permissions ahead of it.
                    root.insertBefore(app.importNode(node, true), application);
                } else if (node.getNodeName().equals("application")) {
                    NodeList parts = node.getChildNodes();
                    for (int p = 0; p < parts.getLength(); p++) {
                        // Text and comment nodes between components are skipped; only elements are
                        // copied, each with its whole subtree.
                        if (parts.item(p) instanceof Element) {
                            application.appendChild(app.importNode(parts.item(p), true));
                        }
                    }
                }
            }
        }
        write(app, pkg, args[1]);
    }

    /**
     * Looks up by android:name. The list is live and includes permissions inserted from earlier
     * libraries, so a permission that several libraries declare is added once.
     */
    private static boolean declared(Element root, Element permission) {
        NodeList present = root.getElementsByTagName("uses-permission");
        for (int i = 0; i < present.getLength(); i++) {
            String name = ((Element) present.item(i)).getAttributeNS(ANDROID, "name");
            if (name.equals(permission.getAttributeNS(ANDROID, "name"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replacement is done on the serialized text, so ${applicationId} is substituted in the app's
     * own attributes as well as the imported ones.
     */
    private static void write(Document app, String pkg, String path) throws Exception {
        Transformer out = TransformerFactory.newInstance().newTransformer();
        out.setOutputProperty(OutputKeys.INDENT, "yes");
        java.io.StringWriter text = new java.io.StringWriter();
        out.transform(new DOMSource(app), new StreamResult(text));
        // Files.write creates the output file or overwrites an existing one.
        java.nio.file.Files.write(new File(path).toPath(),
                text.toString().replace("${applicationId}", pkg).getBytes("UTF-8"));
    }
}
