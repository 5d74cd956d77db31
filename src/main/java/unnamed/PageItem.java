package unnamed;

/** A chosen page of a PDF, counted from 0. */
public class PageItem {

    /**
     * Counted from 0: the PDF's first page is 0, not 1.
     */
    public final int page;

    public PageItem(int page) {
        this.page = page;
    }
}
