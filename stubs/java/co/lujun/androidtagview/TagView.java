// Stand-in for co.lujun.androidtagview.TagView (AndroidTagView, not served here): one tag of a
// TagContainerLayout, its text and, when crosses are on, a cross that removes it. Taps are reported
// to the container's OnTagClickListener with the tag's position.
package co.lujun.androidtagview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Forwards taps, long presses and cross taps to the container's listener with the tag's child
 * index. Built as a LinearLayout of TextViews with a fixed grey outline, whereas the library's
 * TagView is a single View that draws its own text, background and cross.
 */
public class TagView extends LinearLayout {
    private final TagContainerLayout container;
    private final String text;

    TagView(Context context, TagContainerLayout container, String text, boolean enableCross) {
        super(context);
        this.container = container;
        this.text = text;
        float density = context.getResources().getDisplayMetrics().density;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding((int) (10 * density), (int) (4 * density), (int) (10 * density), (int) (4 * density));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(15 * density);
        background.setStroke(Math.max(1, (int) density), Color.GRAY);
        setBackground(background);

        TextView textView = new TextView(context);
        textView.setText(text);
        addView(textView);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener() != null) {
                    listener().onTagClick(position(), TagView.this.text);
                }
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener() != null) {
                    listener().onTagLongClick(position(), TagView.this.text);
                }
                return true;
            }
        });

        if (enableCross) {
            TextView cross = new TextView(context);
            cross.setText("\u00D7");
            cross.setPadding((int) (8 * density), 0, 0, 0);
            addView(cross);
            cross.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener() != null) {
                        listener().onTagCrossClick(position());
                    }
                }
            });
        }
    }

    public String getText() {
        return text;
    }

    private int position() {
        return container.indexOfChild(this);
    }

    private OnTagClickListener listener() {
        return container.onTagClickListener;
    }

    public interface OnTagClickListener {
        void onTagClick(int position, String text);

        void onTagLongClick(int position, String text);

        void onTagCrossClick(int position);
    }
}
