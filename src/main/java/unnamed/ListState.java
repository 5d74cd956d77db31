package unnamed;

/**
 * Selection state of the store lists, reset to -1 when a list's view goes away.
 */
public class ListState {
    /**
     * -1 means nothing chosen; being static, each value is shared by all store lists.
     */
    public static int sortIndex = -1, filterIndex = -1, page = -1, category = -1;
}
