/*
 * Holds one book's catalogue and reading data and bundles static helpers that move that data
 * between server JSON, a local JSON file that may be encrypted, the BookDatabaseHelper tables,
 * shared preferences and the home-screen widget. Instances start from resetFields, are filled by
 * fillFromJson, and are stored with saveBook or saveFromJson; loadBook reads them back from a file
 * or the database. Reading status is written to the database first and then, when the network is
 * up and the call isn't silent, sent to the server by sendReadingStatus. Its success callback sets
 * the delivered flag. Reading progress comes from a different source for each format.
 */
package com.model;

import com.fennodor.neyestan.white.R;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.soldaria.MainActivity;
import com.dorririx.ConfigClass;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BookWidgetProvider;
import unnamed.AudioFileHelper;
import unnamed.CryptoUtils;
import unnamed.SignedRequest;
import unnamed.BookDatabaseHelper;
import unnamed.ApiRequest;
import unnamed.PersianFormatter;
import unnamed.ApiMethods;
import unnamed.JsonResponseCallback;
import unnamed.DeviceIdProvider;

public class HoldBook {
    /**
     * Only resetFields sets viewType, and always to adapter_layout_card_grid; fillFromJson leaves
     * it alone.
     */
    enum ViewTypes {
        adapter_layout_lib_grid,
        adapter_layout_card_grid_store_multishelf,
        adapter_layout_card_grid,
        adapter_layout_card_list_section
    }
    /**
     * Set only by the two-argument constructor. saveFromJson and saveBook hand it to
     * BookDatabaseHelper, so on an instance made with the no-argument constructor they pass null.
     */
    Context context;


    public String id;
    public String bookId;
    public String[] keywords;
    public String bookTitle;
    public String author;
    public String authorId;
    public String bookImage;
    public String comment;
    public String description;
    public String price;
    public String path;
    public String fileName;
    public String translator;
    public String translatorId;
    public String publisherTitle;
    public String publisherId;
    public ViewTypes viewType;
    public boolean rtl;
    public boolean free;
    public boolean bought;
    public boolean favorite;
    public boolean reading;
    public boolean hadRead;
    public boolean available;
    public double rate;
    public int myRate,rateCount;
    public int basketSize;
    public String localFile;
    public String tag="";
    public String giftEmail;
    public String price2;
    public String narrator;
    public String narratorId;
    public String categoryId;
    public String type;
    public String format; // e.g. audio, epub or pdf
    public long timestamp;

    public Long sortKey;
    public long sampleCrc;
    /**
     * The source object, stored by the two-argument constructor after parsing.
     */
    public JSONObject json;

    /**
     * resetFields doesn't touch these reading-position fields, lastUpdate, rateCount or progress,
     * so they keep their initial values until fillFromJson or a setter changes them.
     */
    public int percentage = 0;
    public float positionTmp = 0F;
    public int lastIndex = 0;
    public String extraInfo;
    /**
     * Seconds since the epoch, as written by updateLastRead, fillFromJson and the save methods.
     */
    public Long lastUpdate = 0L;
    private int progress;
    public String paperPrice;
    public int counter=0;




    /**
     * Casts each int to one char in order, so n values give an n-character string. The cast keeps
     * only the low 16 bits of each value.
     */
    public static String intsToString(int[] ints) {
        StringBuilder sb = new StringBuilder();
        for (int i : ints) {
            sb.append((char) i);
        }
        return sb.toString();
    }

    /**
     * intsToString turns these char arrays into keys at the point of use. loadBook decrypts
     * non-JSON book files with the key built from codeB.
     */
    public static int[] codeA = new int[]{'K', 'E', 'Y', '_', 'H', 'E', 'R', 'E'};
    private static int[] codeB = new int[]{'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_'};

    private static String decrypt (String src, String key){
        return CryptoUtils.decrypt(src, key);
    }

    private static String widgetPrefKey = "BookOnStudyWidgetProvider";

    /**
     * Stores the id before broadcasting ACTION_APPWIDGET_UPDATE to every BookWidgetProvider
     * instance, so a provider that calls getWidgetBook during the update sees the new id.
     */
    public static void updateWidget(Context context, String resultBookId) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(widgetPrefKey, resultBookId);
        editor.apply();

        //Widget
        Intent intent = new Intent(context, BookWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, BookWidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    public static String getWidgetBook(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns an empty string when no book has been stored.
        return pref.getString(widgetPrefKey, "");
    }


    /**
     * True only when the book's folder exists and lists at least one entry; subfolders count as
     * entries.
     */
    public static boolean hasDownloadedFiles(String bookId) {
        String folderPath = AudioFileHelper.getBookFolder(bookId);
        File folder = new File(folderPath);
        if (folder.exists()) {
            return (folder.list().length > 0);
        } else {
            return false;
        }
    }

    public static void storeBookStatus(Context context,String bookId,boolean reading,boolean hadRead){
        BookDatabaseHelper db = new BookDatabaseHelper(context);
        // Writes the status only while the database doesn't already report the book as reading, so
        // an existing reading state is not overwritten here.
        if (!db.isReading(bookId))
            db.setReadStatus(bookId,reading,hadRead);

    }

    public static SharedPreferences getBookPrefs(Context context, String fileName) {
        // Each file name gets its own preferences file, named by the hex form of its hashCode. For
        // example, "abc" hashes to 96354, which gives "17862". A negative hash gives eight hex
        // digits, and names with equal hashes share one file. Mode 0 is MODE_PRIVATE.
        return context.getSharedPreferences(Integer.toHexString(fileName.hashCode()), 0);
    }

    public static HoldBook loadBook(String bookId, Context context) {
        BookDatabaseHelper db = new BookDatabaseHelper(context);
        HoldBook hold = new HoldBook();
        // A JSON file named after the id in MainActivity.dataDir takes precedence over the
        // database.
        String fp = MainActivity.dataDir + "/" + bookId + ".json";
        File ffp = new File(fp);
        if (ffp.exists()) {         // book data kept as a local JSON file
            try {
                InputStream ins = new FileInputStream(ffp);
                InputStreamReader insrd = new InputStreamReader(ins);
                BufferedReader rd = new BufferedReader(insrd);
                String content = "";
                String line;
                while ((line = rd.readLine()) != null) {
                    // Every line is prefixed with a newline, so content begins with one. The trim
                    // below keeps that newline from hiding a leading brace.
                    content += "\n" + line;
                }
                rd.close();
                // Text starting with an opening brace is parsed as plain JSON. Anything else is
                // decrypted first with the key built from codeB.
                if (!content.trim().startsWith("{"))
                    content = decrypt(content, intsToString(codeB));

                JSONObject json = new JSONObject(content);
                hold.fillFromJson(json, context);
            } catch (Exception e) {
                // After any read, decrypt or parse error, the reset and possibly partly filled
                // object is still returned.
                e.printStackTrace();
            }

        } else {            // otherwise read from the database
            // Here the id is passed to getBookByFileName as the file name.
            hold = db.getBookByFileName(bookId);
        }
        return hold;
    }

    public static void saveLastOpenTime(Context context, String fileName) {
        // Integer division drops the milliseconds; for example, 5999 ms gives 5 seconds.
        long timeStamp = System.currentTimeMillis() / 1000;
        BookDatabaseHelper db = new BookDatabaseHelper(context);
        db.updateLastModify(fileName, timeStamp);
    }

    public static String getFileName(String path) {
        String fileName = "";
        if (path.contains("/")) {
            fileName = path.substring(path.lastIndexOf("/") + 1);
        } else {
            fileName = path;
        }
        return fileName;
    }


    /**
     * Clears the delivered flag before writing the status and sending. Only the success callback
     * of sendReadingStatus sets the flag back, so a failed or skipped send leaves the book marked
     * undelivered. A silent call only writes the read status and leaves the flag unchanged.
     */
    public static void saveBookReading(Context context, String bookId, boolean reading, boolean hadread, boolean silent) {
        BookDatabaseHelper db = new BookDatabaseHelper(context);
        if (!silent)
            db.setDeliveredToServer(bookId, false);

        db.setReadStatus(bookId, reading, hadread);
        if (MainActivity.checkNetworkAvailable(context,false)) {
            if (!silent)
                sendReadingStatus(context, bookId, reading, hadread);
        }
    }

    /**
     * Sets the delivered-to-server flag; in the code shown it is called only from
     * sendReadingStatus's success callback.
     */
    private static void markBookRead(Context context, String bookId) {
        BookDatabaseHelper db = new BookDatabaseHelper(context);
        db.setDeliveredToServer(bookId, true);
    }


    /**
     * Builds a signed request that carries the session, the book id, both flags as 1 or 0, and the
     * position values stored in the database for that book, then sends it encrypted.
     */
    public static void sendReadingStatus(final Context context,final String bookId,boolean reading,boolean hadRead) {
        String url = "";
        try {
            BookDatabaseHelper db = new BookDatabaseHelper(context);
            HoldBook book = db.getBookById(bookId);
            SignedRequest sr =ConfigClass.createRequest(context, ApiMethods.USER_BOOK_STAT_SET,true).addParam("session",ConfigClass.getSession(context));
            sr.addParam("book_id",bookId).addParam("reading", reading ? 1 : 0).addParam("had_read", hadRead ? 1 : 0);
            sr.addParam("position_tmp", book.positionTmp).addParam("last_index", book.lastIndex).addParam("percentage", book.percentage);
            url =ConfigClass.buildRequestUrl(sr);

        } catch (Exception e) {
            // If any step of building throws, url keeps its initial empty string.
            e.printStackTrace();
        }
        ApiRequest ar = new ApiRequest(context, url, "nokey", "nocache", false);
        ar.encrypted = true;
        ar.callback  = new JsonResponseCallback() {
            // Errors are ignored, so the delivered flag stays false until a later send succeeds.
            @Override
            public void onError() {

            }

            @Override
            public void onSuccessJSONObject(JSONObject json) {
                try {
                    // The reply must contain an output object. If it doesn't, the JSONException
                    // skips markBookRead.
                    JSONObject output = json.getJSONObject("output");
                    markBookRead(context,bookId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        ar.send(false,true);
    }

    public static boolean hasBook(Context context, String bookId) {
        // An empty id is replaced by "01" before the lookup, and the result is the database
        // helper's isRead for that id.
        if (bookId.equals(""))
            bookId = "01";
        BookDatabaseHelper db = new BookDatabaseHelper(context);
        return db.isRead(bookId);
    }

    public static int getBookPercentage(Context context, String fileName) {
        BookDatabaseHelper db = new BookDatabaseHelper(context);
        HoldBook book = db.getBookByFileName(fileName);
        // A stored percentage of 0 falls back to the shared-preferences value keyed by the
        // last-percent constant plus the file name, and to 0 if that key is absent too.
        if (book.percentage == 0) {
             return context.getSharedPreferences("fennodor", 0).getInt(ApiMethods.KEY_LAST_PERCENT_FENNODOR + fileName, 0);
        }
        return  book.percentage;
    }

    /**
     * Decrypts with a second key built by intsToString, separate from the one built from codeB.
     */
    public static String decodeSecret(String enc) {
        return decrypt(enc, intsToString(new int[]{'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '2'}));
    }

    public static String encryptBookId(Context context, String bookId, boolean isEnc) {
        // An empty id returns an empty string at once. When isEnc is false, the id is first passed
        // through decodeSecret. In both cases the result is encrypted with the device password
        // from DeviceIdProvider.
        if (bookId.equals(""))
            return "";
        if(!isEnc)
            bookId = decodeSecret(bookId);
        ConfigClass.pendingIds.add("2: "+ bookId);
        DeviceIdProvider util = new DeviceIdProvider(context);
        String dPass = util.getDevicePassword(context);
        ConfigClass.pendingIds.add("3:dPass: "+ dPass);
        return util.encrypt(bookId,dPass);

    }

    public static int getBookLastIndex(Context context, String bookId) {
        BookDatabaseHelper db = new BookDatabaseHelper(context);
        HoldBook book = db.getBookById(bookId);
        // Returns the stored book's progress field, not its lastIndex.
        return book.getProgress();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void deleteDownloads(){
        // Deletion runs off the main thread in an AsyncTask. The bookId field is read when the
        // task runs, not when it is started.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String folderPath = AudioFileHelper.getBookFolder(bookId);
                File folder = new File(folderPath);
                String[] children = folder.list();
                // list returns null when the folder is missing or isn't a directory, and then
                // nothing is deleted. Only direct children are removed, and folder.delete succeeds
                // only if all of them were.
                if(children != null) {
                    for (String child : children) {
                        new File(folder.getPath(), child).delete();
                    }
                    folder.delete();
                }
                return null;
            }
        }.execute();

    }

    public boolean isAudio(){
        return format.equals("audio");
    }

    /**
     * Unlike saveLastOpenTime, this also records the time in the object's own lastUpdate.
     */
    public void updateLastRead(Context context, String fileName) {
        long timeStamp = System.currentTimeMillis() / 1000;
        lastUpdate = timeStamp;
        BookDatabaseHelper db = new BookDatabaseHelper(context);
        db.updateLastModify(fileName, timeStamp);
    }

    public HoldBook() {
        resetFields();
    }

    public HoldBook(Context c, JSONObject json) {
        this.context = c;
        // The reset must come before the fill, so that keys absent from the JSON leave resetFields
        // defaults rather than nulls in the String fields.
        resetFields();
        fillFromJson(json, c);
        this.json = json;
    }

    /**
     * Sets the catalogue fields to empty strings, false or zero, with these exceptions: rtl and
     * available become true, paperPrice becomes "0" and viewType gets its default.
     */
    public void resetFields() {
        this.id = "";
        this.bookTitle = "";
        this.keywords = null;
        this.author = "";
        this.authorId = "";
        this.bookImage = "";
        this.publisherTitle = "";
        this.publisherId = "";
        this.comment = "";
        this.paperPrice = "0";
        this.description = "";
        this.price = "";
        this.price2 = "";
        this.bookId = "";
        this.path = "";
        this.fileName = "";
        this.extraInfo = "";
        this.translator = "";
        this.translatorId = "";
        this.categoryId = "";
        this.narrator = "";
        this.narratorId = "";
        this.sortKey = 0L;
        this.timestamp = 0L;
        this.viewType = ViewTypes.adapter_layout_card_grid;
        this.rtl = true;
        this.free = false;
        this.bought = false;
        this.favorite = false;
        this.reading = false;
        this.hadRead = false;
        this.available = true;
        this.rate = 0D;
        this.myRate = 0;
        this.basketSize = 0;
        this.localFile = "";
        this.type = "";
        this.format = "";
        this.giftEmail = "";
    }
    /**
     * Used only to test whether the keywords contain a separator; the split itself uses a literal
     * comma.
     */
    private CharSequence keywordSeparator=",";
    /**
     * Copies each key only when it is present, so absent keys keep the current value. The
     * exceptions are type, format, translator and translatorId, which become empty. A
     * NumberFormatException or JSONException stops parsing at that key and leaves later fields as
     * they were. Both are logged and swallowed.
     */
    private void fillFromJson(JSONObject book, Context context) {
        try {
            if (book.has("id"))
                id = book.getString("id");

            if (book.has("book_id"))
                bookId = book.getString("book_id");

            if (book.has("author"))
                this.author = book.getString("author");

            if (book.has("author_id"))
                authorId = book.getString("author_id");

            if (book.has("book_title"))
                bookTitle = book.getString("book_title");

            // Removes newlines, splits on commas and empties any entry that trims to "null"; for
            // example, "a,b, null" gives a, b and an empty entry. Text without a comma becomes a
            // one-element array. Trailing empty entries are dropped by split. An empty string
            // leaves keywords unchanged.
            if (book.has("keywords")){
                if (book.getString("keywords").length()>0){
                    String ff=book.getString("keywords").replace("\n","");
                    if (ff.contains(keywordSeparator))
                        keywords =ff.split(",");
                    else{
                        keywords=new String[1];
                        keywords[0]=ff;
                    }
                    for (int u=0;u<keywords.length;u++){
                        if (keywords[u]!=null && keywords[u].trim().equals("null")){
                            keywords[u]="";
                        }
                    }
                }
            }


            if (book.has("book_image"))
                bookImage = book.getString("book_image");

            if (book.has("category_id"))
                categoryId = book.getString("category_id");

            if (book.has("description"))
                description = book.getString("description");

            if (book.has("price"))
                price = book.getString("price");

            if (book.has("comment"))
                this.comment = book.getString("comment");


            if (book.has("paper_price"))
                paperPrice = book.getString("paper_price");

            if (book.has("price2"))
                price2 = book.getString("price2");

            if (book.has("publisher_title"))
                publisherTitle = book.getString("publisher_title");

            if (book.has("publisher_id"))
                publisherId = book.getString("publisher_id");

            if (book.has("narrator"))
                narrator = book.getString("narrator");

            if (book.has("narrator_id"))
                narratorId = book.getString("narrator_id");

            if (book.has("path")) {
                path = book.getString("path");
                // Keeps the part after the last slash, so "x/y/z.pdf" gives "z.pdf". With no
                // slash, the index is -1 + 1 = 0 and the whole path is kept.
                fileName = path.substring(path.lastIndexOf("/") + 1);
            }
            if (book.has("translator"))
                translator = book.getString("translator");

            // Only the number 1 means right-to-left; any other number sets false.
            if (book.has("rtl"))
                rtl = (book.getInt("rtl") == 1);

            if (book.has("free"))
                free = book.getBoolean("free");

            if (book.has("bought"))
                bought = book.getBoolean("bought");

            // The text is parsed in the device's default time zone and stored as seconds since the
            // epoch. A parse failure leaves lastUpdate unchanged without stopping the rest of the
            // parsing.
            if (book.has("last_update")) {
                try {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                    Date date = formatter.parse(book.getString("last_update"));
                    lastUpdate = new Timestamp(date.getTime()).getTime() / 1000;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // favorite needs the text "true", while reading and had_read need "1"; any other value
            // gives false.
            if (book.has("favorite"))
                favorite = book.getString("favorite").equals("true");

            if (book.has("reading"))
                reading = book.getString("reading").equals("1");

            if (book.has("had_read"))
                hadRead = book.getString("had_read").equals("1");

            if (book.has("type"))
                type = book.getString("type");
            else
                type = "";

            if (book.has("format"))
                format = book.getString("format");
            else
                format = "";

            // translator is read a second time here, and a missing key now clears it to empty.
            if (book.has("translator"))
                translator = book.getString("translator");
            else
                translator = "";

            if (book.has("translator_id"))
                translatorId = book.getString("translator_id");
            else
                translatorId = "";

            // A free book always shows zero prices, whatever price and price2 the JSON carried.
            if (free) {
                price = "0";
                price2 = "0";
            }



            // rate is parsed from its text, so a non-numeric value throws NumberFormatException
            // and ends parsing here. The next three fields skip both a missing key and the text
            // "null", keeping their current values.
            if (book.has("rate"))
                rate = Double.parseDouble(book.getString("rate"));
            if (book.has("position_tmp") && book.getString("position_tmp") != null && !"null".equals(book.getString("position_tmp")))
                positionTmp = Float.valueOf(book.getString("position_tmp"));
            if (book.has("last_index") && book.getString("last_index") != null && !"null".equals(book.getString("last_index")))
                lastIndex = book.getInt("last_index");
            if (book.has("percentage") && book.getString("percentage") != null && !"null".equals(book.getString("percentage")))
                percentage = book.getInt("percentage");
            if (book.has("rate_count"))
                rateCount = book.getInt("rate_count");
            if (book.has("my_rate"))
                myRate = book.getInt("my_rate");
            if (book.has("basket_size"))
                basketSize = book.getInt("basket_size");
            if (book.has("gift_email"))
                giftEmail = book.getString("gift_email");
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Log.d("holdBook", e.getMessage() + "  1");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("holdBook", e.getMessage() + "  2");
        }
    }

    public boolean isTranslatorEmpty() {
        // Treats null, an empty string and the literal text "null" all as no translator.
        return (translator == null || translator.length() == 0 || translator.equals("null"));
    }

    public boolean isEpub() {
        return format.equals("epub");
    }

    public boolean isPdf() {
        return format.equals("pdf");
    }

    /**
     * Parses json into a separate HoldBook and stores that one, not this one. A book new to the
     * database is inserted with 1, where saveBook passes 0. It gets a lastUpdate of now when
     * isPaid, which is checked on this object rather than on the parsed book. For an existing
     * book, updateStatus true writes only setUserBook with 1; otherwise the whole book is updated.
     */
    public void saveFromJson(JSONObject json, boolean updateStatus) {
        HoldBook book = new HoldBook();
        BookDatabaseHelper db = new BookDatabaseHelper(context);
        book.fillFromJson(json, context);
        if (!db.hasBook(book.bookId)) {
            if (isPaid())
                book.lastUpdate = System.currentTimeMillis() / 1000;
            db.insertBook(book, 1);
        } else if (updateStatus) {
            db.setUserBook(book.bookId, 1);
        } else {
            db.updateBook(book);
        }
    }

    /**
     * A new book is inserted with this object's data. For a book already stored, only the favorite
     * flag is written.
     */
    public void saveBook() {
        BookDatabaseHelper db = new BookDatabaseHelper(context);

        if (!db.hasBook(bookId)) {
            if (isPaid())
                lastUpdate = System.currentTimeMillis() / 1000;
            db.insertBook(this, 0);
        } else {
            db.setFavorite(bookId, favorite);
        }
    }

    public boolean isDownloaded() {
        // An audio book counts as downloaded when its folder has any entry. Other formats count
        // when a file named fileName exists in MainActivity.dataDir.
        if (isAudio())
            return hasDownloadedBook();
        else {
            File localFile = new File(MainActivity.dataDir + "/" + fileName);
            return localFile.exists();
        }
    }

    public boolean hasDownloadedBook() {
        return hasDownloadedFiles(bookId);
    }


    public CharSequence getPriceText(Context context) {

        // Only the exact text "0" shows the free label. Any other value, including an empty price,
        // goes to formatToman.
        return price.equals("0") ? context.getResources().getString(R.string.free) : PersianFormatter.formatToman(price) ;
    }


    /**
     * Prefers fileName plus ".jpg" in MainActivity.dataDir. Only when that file is missing and a
     * file named just fileName exists relative to the working directory is fileName returned.
     * Otherwise the data-directory path is returned whether or not it exists.
     */
    public String getCoverPath() {
        String cvrPath = MainActivity.dataDir + "/" + fileName + ".jpg";

        File hasLocal = new File(cvrPath);

        String tmpFileName = fileName;
        File hasTmpFile = new File(tmpFileName);

        if (!hasLocal.exists() && hasTmpFile.exists()) {
            cvrPath = tmpFileName;
        }

        return cvrPath;
    }

    /**
     * getFilePath and getLocalPath build the same path.
     */
    public String getFilePath() {
        String filePath = MainActivity.dataDir + "/" + this.fileName;
        return filePath;
    }

    public String getLocalPath() {
        String localEpub = MainActivity.dataDir + "/" + fileName;
        return localEpub;
    }

    /**
     * Each format returns the scale its own source uses. Audio gives the stored progress value,
     * and pdf gives the database or preferences percentage. Epub gives this object's percentage
     * or, when that is 0, the "percent:" preference, which defaults to -1, so a book with nothing
     * stored yields -1. Any other format gives 0.
     */
    public float getProgressFraction(Context context) {
        if (isAudio()) {
            return getBookLastIndex(context, bookId);
        } else if (isPdf()) {
            return getBookPercentage(context, fileName);

        } else if (isEpub()) {
            if (percentage == 0)
                return getBookPrefs(context, fileName).getInt("percent:", -1);
            else
                return percentage;
        } else {
            return 0;
        }


    }

    /**
     * A book counts as paid only when it is neither bought nor free.
     */
    public boolean isPaid() {
        return !bought && !free;
    }
}
