/*
 * Holds string constants shared across the app. Most values are lower-case dotted names such as
 * "books.search" and "comment.add". A few upper-case keys instead hold their own name as their
 * value. Every field is public static but not final. Any class can therefore reassign a value, and
 * none counts as a compile-time constant, so none can serve as a switch case label.
 */
package unnamed;

public class ApiMethods {

     /**
      * The audio names keep the dotted form: noun, then a sub-noun, then a verb such as get, list
      * or set.
      */
     public static String AUDIO_FILE_GET= "audio.file.get";
     public static String AUDIO_FILE_LIST= "audio.file.list";
     public static String AUDIO_SYNC_SET="audio.sync.set";
     public static  String AUDIO_SYNC_GET="audio.sync.get";

     /**
      * Unlike the dotted names, this value is an exact copy of the field name.
      */
     public static String NEED_UPDATE_UI_KEY ="NEED_UPDATE_UI_KEY";

     public static String USER_BOOKS="user.books";
     public static String USER_LOGIN="user.login";
     public static String USER_REGISTER="user.register";

     public static String NOTIFICATION_GET="notification.get";
     public static String NOTIFICATION_GET_LIST="notification.getList";
     /**
      * Another self-named key, placed among the notification method names.
      */
     public static String NOTIFICATION_UPDATE_KEY="NOTIFICATION_UPDATE_KEY";

     public static String COMMENT_READ="comment.read";


     public static String BOOKS_DOWNLOAD="books.download";
     public static String BOOK_DELETE="book.delete";
     public static String BOOKS_POPULAR="books.popular";
     public static String BOOKS_CUSTOM="books.custom";
     public static String BOOKS_SEARCH="books.search";
     public static String BOOKS_RECOMMENDED="books.recommended";
     public static String BOOKS_BESTSELLER="books.bestseller";
     public static String BOOKS_RECENT="books.recent";
     public static String CATEGORY_BOOKS="category.books";
     public static String AUTHOR_BOOKS="author.books";

     /**
      * Basket and payment names join words with underscores inside a segment, as in
      * "set_discount".
      */
     public static String BAZAAR_SAVE_PAYMENT="bazaar.save_payment";
     public static String BASKET_GET="basket.get";
     public static String BOOK_PASSWORD="book.password";
     public static String BASKET_REMOVE="basket.remove";
     public static String BASKET_ADD="basket.add";
     public static String BASKET_SET_DISCOUNT="basket.set_discount";
     public static String BASKET_REMOVE_DISCOUNT="basket.remove_discount";
     public static String FAVORITE_GET="favorite.get";
     public static String BOOKS_USERSTAT="books.userstat";
     public static String PROFILE_SET="profile.set";
     public static String PROFILE_GET="profile.get";
     public static String CATEGORY_TREE="category.tree";
     public static String TOC_GET="toc.get";
     public static String USER_BOOK_STAT_SET="userbookstat.set";

    /**
     * A self-named key, separate from the dotted names around it.
     */
    public static String KEY_LAST_PERCENT_FENNODOR="KEY_LAST_PERCENT_FENNODOR";



     public static String BOOK_COUNT="book.count";

     public static String COMMENT_LIKE="comment.like";
     public static String COMMENT_DISLIKE="comment.dislike";
     public static String COMMENT_REPORT="comment.report";
     public static String COMMENT_GET="comment.get";
     public static String COMMENT_ADD="comment.add";

     public static String CONFIG_GET="config.get";



    /**
     * Each of these three player keys holds its own field name as its value.
     */
    public static  String SHOW_PLAYER_KEY="SHOW_PLAYER_KEY";
    public static  String SHOW_PLAYER_LIST_KEY="SHOW_PLAYER_LIST_KEY";
    public static  String SHOW_PLAYER_FROM_HOME_KEY="SHOW_PLAYER_FROM_HOME_KEY";



}
