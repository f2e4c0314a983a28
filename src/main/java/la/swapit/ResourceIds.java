package la.swapit;

/**
 * Styleable attribute sets read by the custom widgets. The indices the widgets read follow the
 * order of the attributes in each set.
 */
public final class ResourceIds {

    public static final class Styleable {
        /** ToolTip: 0 arrow side, 1 title, 2 subtitle, 3 background, 4 title and 5 subtitle colour. */
        public static final int[] ToolTip = R.styleable.ToolTip;
    }

    public static final class Styleables {
        /** AspectRatioView: 0 width ratio, 1 height ratio. */
        public static final int[] AspectRatioView = R.styleable.AspectRatioView;
    }
}
