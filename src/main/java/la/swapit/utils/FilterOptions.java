/*
 * Loads the filter and listing option arrays from app resources once and answers lookups between
 * list positions, stored value strings, display names and icons. Each value list holds enum
 * constant names and lines up by index with its names array and its per-color icon TypedArrays, so
 * those resource arrays must share order and length. Position-to-enum helpers call valueOf on the
 * value at that position, and value-to-index helpers fall back to the index of a default constant.
 * The name and icon getters reuse those indexes. All access goes through getInstance, which
 * dereferences App.getInstance() the first time it runs.
 */
package la.swapit.utils;

import android.content.res.TypedArray;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import la.swapit.App;
import la.swapit.R;

public class FilterOptions {
    /**
     * Null until the first getInstance call builds it, and only getInstance assigns it, so the
     * resource arrays are read once per process.
     */
    private static FilterOptions instance;

    /**
     * Value lists store enum constant names; each entry must match a constant exactly, or the
     * valueOf calls in the get...Option helpers throw IllegalArgumentException.
     */
    public List<String> sortingValues;
    public String[] sortingNames;
    public List<String> sellersFilterValues;
    public String[] sellersFilterNames;
    public List<String> stateValues;
    public String[] stateNames;
    public List<String> conditionValues;
    public String[] conditionNames;
    /**
     * Only GREY, WHITE, BLACK and GREEN keys are put, so any other color gets null here and the
     * icon getters then throw NullPointerException. Slot i of each TypedArray is the icon for
     * conditionValues position i.
     */
    public Map<PostListState.NodeColor, TypedArray> conditionIconsByColor;
    public List<String> categoryValues;
    /**
     * Consulted only by isPremiumCategory as a membership list, so it needs no index alignment
     * with the other category arrays.
     */
    public List<String> premiumCategoryValues;
    public String[] categoryNames;
    public Map<PostListState.NodeColor, TypedArray> categoryIconsByColor;

    private FilterOptions() {
        // Arrays.asList wraps each resource array in a fixed-size list so indexOf and contains can
        // search it.
        sortingValues = Arrays.asList(App.getInstance().getResources().getStringArray(R.array.sorting_array_values));
        sortingNames = App.getInstance().getResources().getStringArray(R.array.sorting_array_names);
        sellersFilterValues = Arrays.asList(App.getInstance().getResources().getStringArray(R.array.sellers_filter_array_values));
        sellersFilterNames = App.getInstance().getResources().getStringArray(R.array.sellers_filter_array_names);
        stateValues = Arrays.asList(App.getInstance().getResources().getStringArray(R.array.states_array_values));
        stateNames = App.getInstance().getResources().getStringArray(R.array.states_array_names);
        conditionNames = App.getInstance().getResources().getStringArray(R.array.conditions_array_names);
        conditionIconsByColor = new HashMap<>(4);
        conditionIconsByColor.put(PostListState.NodeColor.GREY, App.getInstance().getResources().obtainTypedArray(R.array.conditions_array_icons_grey));
        conditionIconsByColor.put(PostListState.NodeColor.WHITE, App.getInstance().getResources().obtainTypedArray(R.array.conditions_array_icons_white));
        conditionIconsByColor.put(PostListState.NodeColor.BLACK, App.getInstance().getResources().obtainTypedArray(R.array.conditions_array_icons_black));
        conditionIconsByColor.put(PostListState.NodeColor.GREEN, App.getInstance().getResources().obtainTypedArray(R.array.conditions_array_icons_green));
        conditionValues = Arrays.asList(App.getInstance().getResources().getStringArray(R.array.conditions_array_values));
        categoryNames = App.getInstance().getResources().getStringArray(R.array.categories_array_names);
        categoryIconsByColor = new HashMap<>(4);
        categoryIconsByColor.put(PostListState.NodeColor.GREY, App.getInstance().getResources().obtainTypedArray(R.array.categories_array_icons_grey));
        categoryIconsByColor.put(PostListState.NodeColor.WHITE, App.getInstance().getResources().obtainTypedArray(R.array.categories_array_icons_white));
        categoryIconsByColor.put(PostListState.NodeColor.BLACK, App.getInstance().getResources().obtainTypedArray(R.array.categories_array_icons_black));
        categoryIconsByColor.put(PostListState.NodeColor.GREEN, App.getInstance().getResources().obtainTypedArray(R.array.categories_array_icons_green));
        categoryValues = Arrays.asList(App.getInstance().getResources().getStringArray(R.array.categories_array_values));
        premiumCategoryValues = Arrays.asList(App.getInstance().getResources().getStringArray(R.array.categories_array_premium_values));
    }

    /**
     * Creates the instance on first use with a plain null check and no lock.
     */
    public static FilterOptions getInstance() {
        if (instance == null) {
            instance = new FilterOptions();
        }
        return instance;
    }

    /**
     * Accepts only positions from 0 to size minus 1. Anything else returns DISTANCE instead of
     * throwing, for example 5 when there are 3 sort values, or -1.
     */
    public static App.SortOrder getSortingOption(int position) {
        if (getInstance().sortingValues.size() > position && position >= 0) {
            return App.SortOrder.valueOf(getInstance().sortingValues.get(position));
        }
        return App.SortOrder.DISTANCE;
    }

    public static App.Audience getSellersFilterOption(int position) {
        if (getInstance().sellersFilterValues.size() > position && position >= 0) {
            return App.Audience.valueOf(getInstance().sellersFilterValues.get(position));
        }
        return App.Audience.EVERYONE_ELSE;
    }

    public static App.ListingStatus getStateOption(int position) {
        if (getInstance().stateValues.size() > position && position >= 0) {
            return App.ListingStatus.valueOf(getInstance().stateValues.get(position));
        }
        return App.ListingStatus.ACTIVE;
    }

    public static App.ItemCategory getCategoryOption(int position) {
        if (getInstance().categoryValues.size() > position && position >= 0) {
            return App.ItemCategory.valueOf(getInstance().categoryValues.get(position));
        }
        return App.ItemCategory.OTHER;
    }

    public static App.ItemCondition getConditionOption(int position) {
        if (getInstance().conditionValues.size() > position && position >= 0) {
            return App.ItemCondition.valueOf(getInstance().conditionValues.get(position));
        }
        return App.ItemCondition.USED;
    }

    /**
     * Search is by equals, so a null or unknown string gives -1 and falls back to the position of
     * DISTANCE. If DISTANCE itself is absent from the list, the result stays -1.
     */
    public static int indexOfSorting(String sorting) {
        int index = getInstance().sortingValues.indexOf(sorting);
        if (index < 0) {
            return getInstance().sortingValues.indexOf(App.SortOrder.DISTANCE.name());
        }
        return index;
    }

    public static int indexOfSellersFilter(String filter) {
        int index = getInstance().sellersFilterValues.indexOf(filter);
        if (index < 0) {
            return getInstance().sellersFilterValues.indexOf(App.Audience.EVERYONE_ELSE.name());
        }
        return index;
    }

    public static int indexOfState(String state) {
        int index = getInstance().stateValues.indexOf(state);
        if (index < 0) {
            return getInstance().stateValues.indexOf(App.ListingStatus.ACTIVE.name());
        }
        return index;
    }

    public static int indexOfCondition(String condition) {
        int index = getInstance().conditionValues.indexOf(condition);
        if (index < 0) {
            return getInstance().conditionValues.indexOf(App.ItemCondition.USED.name());
        }
        return index;
    }

    public static int indexOfCategory(String category) {
        int index = getInstance().categoryValues.indexOf(category);
        if (index < 0) {
            return getInstance().categoryValues.indexOf(App.ItemCategory.OTHER.name());
        }
        return index;
    }

    /**
     * Relies on conditionNames matching conditionValues by index. If both the condition and USED
     * are missing, the -1 index throws ArrayIndexOutOfBoundsException.
     */
    public static String getConditionName(String condition) {
        return getInstance().conditionNames[indexOfCondition(condition)];
    }

    /**
     * getResourceId returns the default 0 when the slot at that index holds no resource id.
     */
    public static int getConditionIconRes(String condition, PostListState.NodeColor nodeColor) {
        int index = indexOfCondition(condition);
        return getInstance().conditionIconsByColor.get(nodeColor).getResourceId(index, 0);
    }

    public static String getCategoryName(String category) {
        return getInstance().categoryNames[indexOfCategory(category)];
    }

    public static int getCategoryIconRes(String category, PostListState.NodeColor nodeColor) {
        int index = indexOfCategory(category);
        return getInstance().categoryIconsByColor.get(nodeColor).getResourceId(index, 0);
    }

    public static String getStateName(String state) {
        return getInstance().stateNames[indexOfState(state)];
    }

    /**
     * Exact, case-sensitive match against the premium list; null or an unlisted category returns
     * false. Unlike the other lookups, it has no default fallback.
     */
    public static boolean isPremiumCategory(String category) {
        return getInstance().premiumCategoryValues.contains(category);
    }
}
