/*
 * Parses a manifest file's text once into a DOM element and answers questions from it: the package
 * attribute, the application element's android:name, and each receiver's class name and action
 * names. Receivers come from a list gathered at construction and are addressed by index, from 0 to
 * getReceiverCount() minus 1.
 */
package unnamed;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** An app's AndroidManifest.xml (in its text form): its package, Application class and receivers. */
public class AppManifest {

    private final Element manifest;
    private final NodeList receivers;

    public AppManifest(File file) throws IOException {
        // The whole file is decoded as UTF-8 before it is parsed.
        manifest = new XmlParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getDocumentElement();
        // This finds every receiver element anywhere below the root, in document order, and the
        // indexes used below follow that order.
        receivers = manifest.getElementsByTagName("receiver");
    }

    public String getPackageName() {
        return manifest.getAttribute("package");
    }

    /** null when the manifest names no Application class. */
    public String getApplicationClassName() {
        NodeList application = manifest.getElementsByTagName("application");
        // getAttribute gives "" for a missing attribute, so a missing application element and a
        // missing name both end as null.
        String name = application.getLength() == 0 ? "" : ((Element) application.item(0)).getAttribute("android:name");
        return name.isEmpty() ? null : name;
    }

    public int getReceiverCount() {
        return receivers.getLength();
    }

    /**
     * An index outside the range makes item return null, and the cast element then fails with a
     * NullPointerException.
     */
    public String getReceiverClassName(int index) {
        return ((Element) receivers.item(index)).getAttribute("android:name");
    }

    public String[] getReceiverActions(int index) {
        NodeList actions = ((Element) receivers.item(index)).getElementsByTagName("action");
        String[] names = new String[actions.getLength()];
        for (int i = 0; i < names.length; i++)
            names[i] = ((Element) actions.item(i)).getAttribute("android:name");
        return names;
    }
}
