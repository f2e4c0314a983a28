/*
 * Builds a coloured tooltip box with a pointing arrow from an inflated template, configured from
 * XML attributes. loadAttributes sets default colours, then reads overrides, the arrow side, the
 * title and the subtitle from the ToolTip styleable. It then inflates the template into this
 * layout and applies those values. One of the four arrows is shown, every arrow and the box
 * background are tinted with the background colour, and the texts are filled in.
 */
package la.swapit.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import la.swapit.R;

public class ToolTip extends FrameLayout {

    public enum ArrowSide {
        TOP,
        BOTTOM,
        LEFT,
        RIGHT
    }

    /**
     * BOTTOM is used unless a valid tipArrowSide is given.
     */
    private ArrowSide position = ArrowSide.BOTTOM;

    private int backgroundColor;
    private String title;
    private String subtitle;
    private int titleColor;
    private int subtitleColor;

    public ToolTip(Context context) {
        super(context);
    }

    public ToolTip(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs);
    }

    public ToolTip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ToolTip(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        loadAttributes(attrs);
    }

    private void loadAttributes(AttributeSet attrs) {
        // Defaults are loaded whether or not attrs is present, because the template is tinted with
        // these values either way.
        backgroundColor = ContextCompat.getColor(getContext(), R.color.dark_grey_90);
        titleColor = ContextCompat.getColor(getContext(), R.color.font_color_white);
        subtitleColor = ContextCompat.getColor(getContext(), R.color.font_color_white_darker);
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ToolTip);
            try {
                // The attribute string is upper-cased with Locale.ROOT, so "left" becomes LEFT
                // under any device locale. A missing attribute gives a null string, and that or an
                // unknown name throws here; the exception is swallowed and position stays BOTTOM.
                position = Enum.valueOf(ArrowSide.class, a.getString(R.styleable.ToolTip_tipArrowSide).toUpperCase(Locale.ROOT));
            } catch (Exception e) { }
            // Colours not set in XML keep the defaults above.
            backgroundColor = a.getColor(R.styleable.ToolTip_tipBackgroundColor, backgroundColor);
            // Title and subtitle are null when not given in XML.
            title = a.getString(R.styleable.ToolTip_tipTitle);
            subtitle = a.getString(R.styleable.ToolTip_tipSubtitle);
            titleColor = a.getColor(R.styleable.ToolTip_tipTitleColor, titleColor);
            subtitleColor = a.getColor(R.styleable.ToolTip_tipSubtitleColor, subtitleColor);
            a.recycle();
        }
        // Inflating with attachToRoot set to true adds the template's views as children, so the
        // findViewById calls below find them.
        LayoutInflater.from(getContext()).inflate(R.layout.tooltip_template, this, true);
        // position is never null, so exactly one of the four arrows ends up visible.
        findViewById(R.id.tooltip_arrow_top).setVisibility((position == ArrowSide.TOP) ? VISIBLE : GONE);
        findViewById(R.id.tooltip_arrow_bottom).setVisibility((position == ArrowSide.BOTTOM) ? VISIBLE : GONE);
        findViewById(R.id.tooltip_arrow_left).setVisibility((position == ArrowSide.LEFT) ? VISIBLE : GONE);
        findViewById(R.id.tooltip_arrow_right).setVisibility((position == ArrowSide.RIGHT) ? VISIBLE : GONE);
        ((ImageView)findViewById(R.id.tooltip_arrow_top)).getDrawable().setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
        ((ImageView)findViewById(R.id.tooltip_arrow_bottom)).getDrawable().setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
        ((ImageView)findViewById(R.id.tooltip_arrow_left)).getDrawable().setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
        ((ImageView)findViewById(R.id.tooltip_arrow_right)).getDrawable().setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
        // The box background gets the same tint as the arrows, so box and arrow share one colour.
        findViewById(R.id.tooltip_box_content).getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
        // Each text is set, and coloured, only when it was given in XML; otherwise its view is
        // left as inflated.
        if (title != null) {
            ((TextView)findViewById(R.id.tooltip_title)).setText(title);
            ((TextView)findViewById(R.id.tooltip_title)).setTextColor(titleColor);
        }
        if (subtitle != null) {
            ((TextView)findViewById(R.id.tooltip_subtitle)).setText(subtitle);
            ((TextView)findViewById(R.id.tooltip_subtitle)).setTextColor(subtitleColor);
            // The subtitle view is made visible only when a subtitle exists.
            findViewById(R.id.tooltip_subtitle).setVisibility(VISIBLE);
        }
    }

}
