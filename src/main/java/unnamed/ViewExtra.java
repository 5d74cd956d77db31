package unnamed;

/** Extra state a ViewBuilder keeps for its current view. */
public class ViewExtra {
}
