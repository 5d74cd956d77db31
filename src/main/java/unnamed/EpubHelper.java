/*
 * Manages downloaded books on disk: it checks that an epub's content can be read back with a
 * device-derived key, deletes epubs that fail, and fetches a book password from the server.
 * verifyBookContent opens the book as a zip, reads its OPF entry and finds the first XHTML item.
 * It reads that item through BookContentReader under a name built from a fixed prefix and the
 * derived id. cleanUpBooks and isBookReady derive that id from the book's stored tag, while
 * unlockBook reports through the static listener.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.soldaria.MainActivity;
import com.dorririx.ConfigClass;
import com.model.HoldBook;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EpubHelper {

    /**
     * Shared by every unlockBook call: whichever object was assigned last gets the result, and
     * with null the result is dropped.
     */
    public static PasswordCallback listener;

    // Returns the href of the first XHTML item in the OPF manifest, or "" if there is none
    private static String getFirstXhtmlHref(String contentText) {
        final org.w3c.dom.Document doc = new XmlParser().parse(contentText);
        // Assumes a manifest element exists. With none, item(0) yields null, and the exception is
        // caught in verifyBookContent, which then reports the book as unreadable.
        NodeList manifestNodes = doc.getElementsByTagName("manifest").item(0).getChildNodes();
        for (int i = 0; i < manifestNodes.getLength(); i++) {
            // Skips whitespace text and other non-element nodes between manifest items, which
            // cannot be cast to Element.
            if (manifestNodes.item(i).getNodeType() != Node.ELEMENT_NODE)
                continue;
            Element element = (Element) manifestNodes.item(i);
            if ("application/xhtml+xml".equals(element.getAttribute("media-type")))
                return element.getAttribute("href");
        }
        return "";
    }

    /**
     * Broadcasts the start and end of loading around a pass over every stored book, skipping paid
     * books entirely; each epub check reads the file on the caller's thread.
     */
    public static void cleanUpBooks(Context con){
        con.sendBroadcast(new Intent("SHOW_LOADING_CIR"));
        BookDatabaseHelper dbHelper= new BookDatabaseHelper(con);
        List<HoldBook> bookList=dbHelper.getBookList();

        for (HoldBook holdBook:bookList) {

            if (holdBook.isPaid()) continue;

            // The local file name is encrypted into the book's pk, and raps is cleared, only when
            // that name is longer than two characters and appears in the tag after index 5. A
            // match at index 6 qualifies; one at index 5 does not.
            if(holdBook.localFile!=null && holdBook.tag != null && holdBook.tag.indexOf(holdBook.localFile)>5 && holdBook.localFile.length()>2){
                dbHelper.setPk(holdBook.bookId, HoldBook.encryptBookId(con,holdBook.localFile,true));
                dbHelper.setRaps(holdBook.bookId,"");
            }
            if(holdBook.isDownloaded()) {

                DeviceIdProvider deviceIdProvider=new DeviceIdProvider(con);
                final String deviceId=deviceIdProvider.deriveKey(dbHelper.getBookById(holdBook.bookId).tag);

                // an epub whose content cannot be read back is deleted
                if (holdBook.isEpub() && !verifyBookContent(con,holdBook,deviceId)) {
                    File book = new File(holdBook.getLocalPath());
                    if(book.exists())
                        book.delete();
                }
            }
        }
        con.sendBroadcast(new Intent("HIDE_LOADING"));
    }

    /**
     * Books that are not epubs count as ready without being opened; an epub is ready only when
     * verifyBookContent succeeds.
     */
    public static boolean isBookReady(Context con,HoldBook holdBook) {
        BookDatabaseHelper dbHelper = new BookDatabaseHelper(con);

        DeviceIdProvider deviceIdProvider = new DeviceIdProvider(con);
        final String deviceId = deviceIdProvider.deriveKey(dbHelper.getBookById(holdBook.bookId).tag);

        return (!holdBook.isEpub() || verifyBookContent(con, holdBook, deviceId));
    }

    public interface PasswordCallback{
        void onSuccess();
        void onResult(boolean res);
    }

    /**
     * Offline, the listener gets onResult(false) and no request is sent. A true server result
     * stores the returned password, encrypted, as the book's pk and calls onSuccess. A false
     * result or a request error calls onResult(true), and a malformed response calls neither.
     */
    public static void unlockBook(final Context con,final String book_id){

        if (!MainActivity.checkNetworkAvailable(con,false)){
            if(listener!=null)
                listener.onResult(false);
            return;
        }

        String requestUrl="";
        try {
            requestUrl = ConfigClass.buildRequestUrl(ConfigClass.createRequest(con, ApiMethods.BOOK_PASSWORD,true).addParam("session",ConfigClass.getSession(con)).addParam("book_id",book_id));
        }catch(Exception e){
            e.printStackTrace();
        }

        ApiRequest request = new ApiRequest(con, requestUrl, "nokey", "nocache", false);
        request.encrypted= true;
        request.callback = new JsonResponseCallback() {
            @Override
            public void onSuccessJSONObject(JSONObject response) {
                try {
                    boolean result= response.getJSONObject("output").getBoolean("result");
                    if (result) {
                        String password= response.getJSONObject("output").getString("password");
                        new BookDatabaseHelper(con).setPk(book_id, HoldBook.encryptBookId(con,password,false));
                        if(listener!=null)
                            listener.onSuccess();
                    } else if(listener!=null) listener.onResult(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError() {
                if(listener!=null)
                    listener.onResult(true);
            }
        };
        request.send(false, true);
    }

    /**
     * Returns the whole text of the first zip entry whose name contains the given string anywhere,
     * not only at its end, with every line ending in a newline; returns an empty string when
     * nothing matches or reading fails.
     */
    private static String readEntryText(ZipFile file, String ending) {
        try {
            Enumeration<? extends ZipEntry> entriesEnum = file.entries();
            while (entriesEnum.hasMoreElements()) {
                ZipEntry entry = entriesEnum.nextElement();
                if (entry.getName().contains(ending)) {
                    InputStream inputStream = file.getInputStream(entry);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line).append('\n');
                    }
                    return stringBuilder.toString();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same name matching as readEntryText, but returns the entry's open stream, or null when
     * nothing matches or on an I/O error.
     */
    private static InputStream openEntry(ZipFile file, String ending) {
        try {
            Enumeration<? extends ZipEntry> entriesEnum = file.entries();
            while (entriesEnum.hasMoreElements()) {
                ZipEntry entry = entriesEnum.nextElement();
                if (entry.getName().contains(ending)) {
                    return file.getInputStream(entry);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static boolean verifyBookContent(Context context, HoldBook holdBook, String deviceId) {
        String bookPath = holdBook.getLocalPath();

        String filename= HoldBook.intsToString(HoldBook.codeA)+deviceId;

        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(new File(bookPath));

            String mainText = readEntryText(zipFile, ".opf");

            // An OPF holding this marker string is accepted without reading any content.
            if (mainText.contains("ael_fidiboid>")) {
                return true;
            }

            // If the manifest lists no XHTML item this is an empty string, and openEntry then
            // matches the first zip entry, since every name contains the empty string.
            String firstXhtml = getFirstXhtmlHref(mainText);

            BookContentReader contentReader = new BookContentReader();
            // Lowercasing and removing spaces lets variants such as </BODY> or </ body> still
            // match the checks below.
            String mainXhtml = contentReader.readContent(context, openEntry(zipFile, firstXhtml), filename).toLowerCase().replace(" ", "");

            boolean hasBody = mainXhtml.contains("</body>");
            boolean hasHTML = mainXhtml.contains("</html>");

            return hasHTML && hasBody; // the decrypted first page must contain both closing tags

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (zipFile != null)
                try {
                    zipFile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

    }
}
