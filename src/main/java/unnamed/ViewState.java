package unnamed;

/** A ViewBuilder's saved state of its current view. */
public class ViewState {
}
