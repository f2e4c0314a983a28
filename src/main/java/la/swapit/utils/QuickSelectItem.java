/*
 * Builds a fixed table of preset post filters, one per QuickSelectKind, each pairing a localized
 * label, a drawable and a PostListState with a single filter or sort order set. The table is
 * filled once, in the static initializer, when the class is first used. Labels are fetched through
 * App.getInstance() at that moment and kept as plain strings, so a later locale change is not
 * reflected in them. Callers look an item up by kind and take its filter through getState, which
 * returns state.copy() instead of the stored preset object.
 */
package la.swapit.utils;

import java.util.HashMap;
import java.util.Map;

import la.swapit.App;
import la.swapit.R;

public class QuickSelectItem {
    /**
     * Fifteen kinds, and the static block puts exactly one item for each, so categories.get
     * returns an item for every kind.
     */
    public enum QuickSelectKind {
        NEARBY,
        LATEST,
        FOLLOWING,
        FASHION,
        PHONES,
        FREE,
        BABY,
        BOOKS,
        FURNITURE,
        JEWELLERY,
        GADGETS,
        BEAUTY,
        APPLIANCES,
        GAMES,
        FEATURED
    }

    /**
     * A HashMap keyed by kind, so iterating it does not follow enum order; to list items in a
     * stable order, walk QuickSelectKind.values() and look each one up. The static block below is
     * what fills it.
     */
    public static final Map<QuickSelectKind, QuickSelectItem> categories =
            new HashMap<>(QuickSelectKind.values().length);

    static {
        // One local is reused, but each entry gets a new PostListState, so no two presets share a
        // state object.
        PostListState state;

        state = new PostListState();
        // Only the sort order is set here; every other filter keeps whatever PostListState starts
        // with.
        state.setSortOrder(App.SortOrder.DISTANCE.name());
        categories.put(
                QuickSelectKind.NEARBY,
                new QuickSelectItem(
                        QuickSelectKind.NEARBY,
                        App.getInstance().getString(R.string.label_quick_select_nearby),
                        R.drawable.quick_select_nearby,
                        state));

        state = new PostListState();
        state.setSortOrder(App.SortOrder.DATE.name());
        categories.put(
                QuickSelectKind.LATEST,
                new QuickSelectItem(
                        QuickSelectKind.LATEST,
                        App.getInstance().getString(R.string.label_quick_select_new),
                        R.drawable.quick_select_new,
                        state));

        state = new PostListState();
        // Narrows the audience to followed users instead of changing sort or category.
        state.setVisibility(App.Audience.FOLLOWING.name());
        categories.put(
                QuickSelectKind.FOLLOWING,
                new QuickSelectItem(
                    QuickSelectKind.FOLLOWING,
                    App.getInstance().getString(R.string.label_quick_select_following),
                    R.drawable.quick_select_following,
                    state));

        state = new PostListState();
        // Category presets pass a one-element mutable list, built with Guava's Lists.newArrayList,
        // holding the ItemCategory name.
        state.setSubcategories(com.google.common.collect.Lists.newArrayList(new String[]{App.ItemCategory.FASHION.name()}));
        categories.put(
                QuickSelectKind.FASHION,
                new QuickSelectItem(
                        QuickSelectKind.FASHION,
                        App.getInstance().getString(R.string.label_quick_select_fashion),
                        R.drawable.quick_select_fashion,
                        state));

        state = new PostListState();
        state.setSubcategories(com.google.common.collect.Lists.newArrayList(new String[]{App.ItemCategory.PHONES.name()}));
        categories.put(
                QuickSelectKind.PHONES,
                new QuickSelectItem(
                        QuickSelectKind.PHONES,
                        App.getInstance().getString(R.string.label_quick_select_phones),
                        R.drawable.quick_select_phones,
                        state));

        state = new PostListState();
        // The free preset combines a zero-to-zero price range with the freeOnly flag.
        state.setPriceRange(0L, 0L);
        state.setFreeOnly(true);
        categories.put(
                QuickSelectKind.FREE,
                new QuickSelectItem(
                        QuickSelectKind.FREE,
                        App.getInstance().getString(R.string.label_quick_select_free),
                        R.drawable.quick_select_free,
                        state));

        state = new PostListState();
        state.setSubcategories(com.google.common.collect.Lists.newArrayList(new String[]{App.ItemCategory.BABY.name()}));
        categories.put(
                QuickSelectKind.BABY,
                new QuickSelectItem(
                        QuickSelectKind.BABY,
                        App.getInstance().getString(R.string.label_quick_select_baby),
                        R.drawable.quick_select_baby,
                        state));

        state = new PostListState();
        state.setSubcategories(com.google.common.collect.Lists.newArrayList(new String[]{App.ItemCategory.BOOKS.name()}));
        categories.put(
                QuickSelectKind.BOOKS,
                new QuickSelectItem(
                        QuickSelectKind.BOOKS,
                        App.getInstance().getString(R.string.label_quick_select_books),
                        R.drawable.quick_select_books,
                        state));

        state = new PostListState();
        state.setSubcategories(com.google.common.collect.Lists.newArrayList(new String[]{App.ItemCategory.FURNITURE.name()}));
        categories.put(
                QuickSelectKind.FURNITURE,
                new QuickSelectItem(
                        QuickSelectKind.FURNITURE,
                        App.getInstance().getString(R.string.label_quick_select_furniture),
                        R.drawable.quick_select_furniture,
                        state));

        state = new PostListState();
        state.setSubcategories(com.google.common.collect.Lists.newArrayList(new String[]{App.ItemCategory.JEWELLERY.name()}));
        categories.put(
                QuickSelectKind.JEWELLERY,
                new QuickSelectItem(
                        QuickSelectKind.JEWELLERY,
                        App.getInstance().getString(R.string.label_quick_select_jewellery),
                        R.drawable.quick_select_jewelry_watches,
                        state));

        state = new PostListState();
        // The GADGETS kind maps to ItemCategory.GADGET; the names differ, so renaming one side
        // does not carry over to the other.
        state.setSubcategories(com.google.common.collect.Lists.newArrayList(new String[]{App.ItemCategory.GADGET.name()}));
        categories.put(
                QuickSelectKind.GADGETS,
                new QuickSelectItem(
                        QuickSelectKind.GADGETS,
                        App.getInstance().getString(R.string.label_quick_select_gadgets),
                        R.drawable.quick_select_gadgets,
                        state));

        state = new PostListState();
        state.setSubcategories(com.google.common.collect.Lists.newArrayList(new String[]{App.ItemCategory.BEAUTY.name()}));
        categories.put(
                QuickSelectKind.BEAUTY,
                new QuickSelectItem(
                        QuickSelectKind.BEAUTY,
                        App.getInstance().getString(R.string.label_quick_select_beauty),
                        R.drawable.quick_select_beauty,
                        state));

        state = new PostListState();
        // APPLIANCES filters on the HOME category rather than a category of its own name.
        state.setSubcategories(com.google.common.collect.Lists.newArrayList(new String[]{App.ItemCategory.HOME.name()}));
        categories.put(
                QuickSelectKind.APPLIANCES,
                new QuickSelectItem(
                        QuickSelectKind.APPLIANCES,
                        App.getInstance().getString(R.string.label_quick_select_appliances),
                        R.drawable.quick_select_appliances,
                        state));

        state = new PostListState();
        state.setSubcategories(com.google.common.collect.Lists.newArrayList(new String[]{App.ItemCategory.GAMES.name()}));
        categories.put(
                QuickSelectKind.GAMES,
                new QuickSelectItem(
                        QuickSelectKind.GAMES,
                        App.getInstance().getString(R.string.label_quick_select_games),
                        R.drawable.quick_select_toys_games,
                        state));

        state = new PostListState();
        // The featured preset sets only the expiringOnly flag.
        state.setExpiringOnly(true);
        categories.put(
                QuickSelectKind.FEATURED,
                new QuickSelectItem(
                        QuickSelectKind.FEATURED,
                        App.getInstance().getString(R.string.label_quick_select_featured),
                        R.drawable.quick_select_featured,
                        state));
    }

    /**
     * All four are fixed at construction; only state is handed out through copy() rather than
     * directly.
     */
    private final QuickSelectKind type;
    private final String label;
    private final int iconRes;
    private final PostListState state;

    public QuickSelectItem(
            QuickSelectKind type, String label, int iconRes, PostListState state) {
        this.type = type;
        this.label = label;
        this.iconRes = iconRes;
        this.state = state;
    }

    public QuickSelectKind getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public int getIconRes() {
        return iconRes;
    }

    /**
     * Returns state.copy() rather than the stored object, so the preset instance held in the
     * shared table is not given to callers.
     */
    public PostListState getState() {
        return state.copy();
    }
}
