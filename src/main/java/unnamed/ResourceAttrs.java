/*
 * Styleable data for a circle button: the attribute id array and the indexes of its color and
 * pressed-ring-width entries.
 */
package unnamed;

public final class ResourceAttrs {
    public ResourceAttrs() {
    }

    public static final class CircleButtonAttrs {
        public static final int CircleButton_cb_color = 0;
        public static final int CircleButton_cb_pressedRingWidth = 1;
        public static final int[] CircleButton = new int[]{2130771985, 2130771986};
    }
}
