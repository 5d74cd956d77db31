/*
 * Holds one audiobook chapter file along with its book's title, id, author and narrator, plus
 * playback state such as position and the current, favorite and sample flags. A track is built
 * either empty or from two JSON objects, one for the book and one for the track, and is then read
 * and changed through plain getters and setters. Only the JSON constructor derives fileKey and
 * searchKey. formatBytes is a standalone helper that turns a byte count into readable text.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

public class AudiobookTrack
{
	private String bookTitle;
	private String coverUrl;
	private String fileTitle;
	private String fileUrl;
	private String fileHash;
	private String fileId;
	private boolean current;
	private float position;
	private boolean favorite;
	private Long crc;
	private String duration;
	private int rating;
	private String bookId;
	private String sectionName;
	private int fileIndex;
	private int sortOrder;
	private String description;
	private int progress;
	private long fileSize;
	private String searchKey;
	private String narrator;
	private String author;
	private String sectionNo;
	/**
	 * fileKey and searchKey are built only by the JSON constructor; the setters for bookId, fileId
	 * and the titles leave them unchanged, so code that edits those fields must also reset the
	 * keys.
	 */
	private String fileKey;
	private boolean sample;

	/**
	 * Every String field starts as an empty string rather than null, crc as 0 and sortOrder as -1;
	 * fileSize is never assigned here, so it keeps Java's default of 0.
	 */
	public AudiobookTrack() {
		this.description = "";
		this.fileIndex = 0;
		this.progress = 0;
		this.bookId = "";
		this.bookTitle = "";
		this.coverUrl = "";
		this.fileTitle = "";
		this.fileId = "";
		this.fileUrl = "";
		this.fileHash = "";
		this.crc = 0L;
		this.duration = "";
		this.sectionName = "";
		this.position = 0.0f;
		this.rating = 0;
		this.current = false;
		this.favorite = false;
		this.sample = false;
		this.sectionNo = "";
		this.sortOrder = -1;
		this.narrator = "";
		this.author = "";
		this.searchKey = "";
		this.fileKey = "";
	}
	
	/**
	 * The defaults are set first because parsing stops at the first missing key or bad value:
	 * fields read before the failure keep their parsed values, and all later ones keep these
	 * defaults.
	 */
	public AudiobookTrack(final JSONObject jsonBook, final JSONObject jsonTrack) {
		this.description = "";
		this.fileIndex = 0;
		this.progress = 0;
		this.bookId = "";
		this.bookTitle = "";
		this.coverUrl = "";
		this.fileTitle = "";
		this.fileId = "";
		this.fileUrl = "";
		this.fileHash = "";
		this.crc = 0L;
		this.duration = "";
		this.sectionName = "";
		this.position = 0.0f;
		this.rating = 0;
		this.current = false;
		this.favorite = false;
		this.sample = false;
		this.sectionNo = "";
		this.sortOrder = -1;
		this.narrator = "";
		this.author = "";
		this.searchKey = "";
		this.fileKey = "";
		try {
			this.bookTitle = jsonBook.getString("title");
			this.bookId = jsonBook.getString("id");
			this.narrator = jsonBook.getString("narrator");
			this.author = jsonBook.getString("author");
			this.fileId = jsonTrack.getString("file_id");
			this.fileTitle = jsonTrack.getString("title");
			this.fileUrl = jsonTrack.getString("file_url");
			this.duration = jsonTrack.getString("duration");
			// getString renders a JSON null as the text "null", which is mapped to 0; any other
			// text that Long.valueOf cannot parse throws and ends parsing here.
			if (!jsonTrack.getString("crc").equals("null")) {
				this.crc = Long.valueOf(jsonTrack.getString("crc"));
			}
			else {
				this.crc = 0L;
			}
			// Position is the fraction of the chapter played.
			this.position = (float)jsonTrack.getDouble("position");
			// Only the integer 1 counts as true; any other number gives false, and a non-numeric
			// value throws.
			this.current = (jsonTrack.getInt("is_current") == 1);
			this.sample = (jsonTrack.getInt("is_sample") == 1);
			// The value is compared as text, so both a JSON boolean true and the string "true"
			// count as favorite.
			this.favorite = (jsonTrack.getString("is_fav").equals("true"));
			this.sectionNo = jsonTrack.getString("section_no");
			this.fileSize = jsonTrack.getLong("file_size");
			// The parts are joined with no separator, so bookId "12" and fileId "34" give "1234".
			// This line runs only if every read above succeeded; otherwise both keys stay empty.
			fileKey = bookId + fileId;
			searchKey = bookTitle + fileTitle + fileId;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads localFile from the book record that BookDatabaseHelper returns for the given id, not
	 * for this track's own bookId.
	 */
	public String findLocalPath(Context context, String bookId) {
		BookDatabaseHelper db = new BookDatabaseHelper(context);
		return db.getBookById(bookId).localFile;
	}

	public int getProgress() {
		return this.progress;
	}

	public void setProgress(final int progress) {
		this.progress = progress;
	}

	public long getFileSize() {
		return this.fileSize;
	}

	public void setFileSize(final long fileSize) {
		this.fileSize = fileSize;
	}

	public String getSearchKey() {
		return this.searchKey;
	}

	public void setSearchKey(final String searchKey) {
		this.searchKey = searchKey;
	}

	public String getFileKey() {
		return this.fileKey;
	}

	public void setFileKey(final String fileKey) {
		this.fileKey = fileKey;
	}

	public String getNarrator() {
		return this.narrator;
	}

	public void setNarrator(final String narrator) {
		this.narrator = narrator;
	}

	public String getAuthor() {
		return this.author;
	}

	public void setAuthor(final String author) {
		this.author = author;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public String getFileUrl() {
		return this.fileUrl;
	}

	public void setFileUrl(final String trackUrl) {
		this.fileUrl = trackUrl;
	}

	public boolean isSample() {
		return this.sample;
	}

	public void setSample(final boolean sample) {
		this.sample = sample;
	}

	public String getSectionNo() {
		return this.sectionNo;
	}

	public void setSectionNo(final String sectionNo) {
		this.sectionNo = sectionNo;
	}

	public String getFileId() {
		return this.fileId;
	}

	public void setFileId(final String trackId) {
		this.fileId = trackId;
	}

	public String getBookId() {
		return this.bookId;
	}

	public void setBookId(final String bookId) {
		this.bookId = bookId;
	}

	public String getBookTitle() {
		return this.bookTitle;
	}

	public void setBookTitle(final String bookTitle) {
		this.bookTitle = bookTitle;
	}

	public String getFileTitle() {
		return this.fileTitle;
	}

	public void setFileTitle(final String trackTitle) {
		this.fileTitle = trackTitle;
	}

	public String getFileHash() {
		return this.fileHash;
	}

	public void setFileHash(final String trackHash) {
		this.fileHash = trackHash;
	}

	public Long getCrc() {
		return this.crc;
	}

	public void setCrc(final Long crc) {
		this.crc = crc;
	}

	public float getPosition() {
		return this.position;
	}

	public void setPosition(final float position) {
		this.position = position;
	}

	public int getRating() {
		return this.rating;
	}

	public void setRating(final int rating) {
		this.rating = rating;
	}

	public boolean isCurrent() {
		return this.current;
	}

	public void setCurrent(final boolean current) {
		this.current = current;
	}

	public boolean isFavorite() {
		return this.favorite;
	}

	public void setFavorite(final boolean favorite) {
		this.favorite = favorite;
	}

	public int getFileIndex() {
		return this.fileIndex;
	}

	public void setFileIndex(final int fileIndex) {
		this.fileIndex = fileIndex;
	}

	public String getDuration() {
		return this.duration;
	}

	public void setDuration(final String duration) {
		this.duration = duration;
	}

	public String getSectionName() {
		return this.sectionName;
	}

	public void setSectionName(final String sectionName) {
		this.sectionName = sectionName;
	}
	
	// si selects decimal (1000) units, otherwise binary (1024) units
	public static String formatBytes(final long bytes, final boolean si)
    {
        final int unit = si ? 1000 : 1024;
        String retval;
        // Counts below one unit, including any negative count, are shown as whole bytes, e.g. "999
        // B".
        if (bytes < unit) {
            retval = bytes + " B";
        }
        else {
            // exp is the power of unit that fits within bytes, found by taking the logarithm in
            // base unit and truncating it. For example, 1536 with si false gives
            // log(1536)/log(1024) ≈ 1.06, so exp is 1.
            final int exp = (int)(Math.log((double)bytes) / Math.log((double)unit));
            // exp is between 1 and 6 for any long, so it always picks one of the six prefix
            // letters; binary units append "i", which gives "Ki" in the example.
            final String pre = String.valueOf((si ? "kMGTPE" : "KMGTPE").charAt(exp - 1)) + (si ? "" : "i");
            // The result has one decimal place in the default locale: 1536 / 1024 = 1.5 gives "1.5
            // KiB", and with si true, 1536 / 1000 gives "1.5 kB".
            retval = String.format("%.1f %sB", Double.valueOf(bytes / Math.pow(unit, exp)), pre);
        }
        
        return retval;
    }
}
