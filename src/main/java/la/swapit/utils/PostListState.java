/*
 * Holds the filter and sort settings of a post list and decides whether a given Post passes them.
 * Building a state seeds sorting from shared preferences and both category lists from
 * FilterOptions. Price filtering uses a four-slot priceBounds array together with a list of slider
 * stops that buildPricePoints derives from the bounds and the current selection. States are
 * duplicated with copy or copyWith and can be written to and rebuilt from a Parcel, whose
 * constructor must read fields in exactly the order writeToParcel writes them.
 */
package la.swapit.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import debug.log.Logger;
import la.swapit.App;
import la.swapit.model.Post;

public class PostListState implements Parcelable{

    private String sorting = App.SortOrder.DISTANCE.name();
    private String status = App.ListingStatus.ACTIVE.name();
    private String visibility = App.Audience.EVERYONE_ELSE.name();
    private List<String> categories = new ArrayList<>();
    private Set<String> excludedKeywords = new HashSet<>();
    private List<String> subcategories = new ArrayList<>();

    private List<String> languages;
    /**
     * Slider stops; isDefault and updateMaxPrice treat the first and last entries as the ends of
     * the full range.
     */
    private List<Long> pricePoints;
    /**
     * Slots 0 and 1 hold the lowest and highest allowed price, slots 2 and 3 the selected min and
     * max, as the getters below read them.
     */
    private long[] priceBounds = new long[4];

    private String query = null;
    private boolean expiringOnly = false;
    /**
     * When true, updateMaxPrice leaves the selection alone; setPriceRange clears it whenever the
     * range actually changes.
     */
    private boolean userAdjusted = false;

    public static final Parcelable.Creator<PostListState> CREATOR = new Parcelable.Creator<PostListState>() {

        public PostListState createFromParcel(Parcel parcel) {
            return new PostListState(parcel);
        }

        public PostListState[] newArray(int size) {
            return new PostListState[size];
        }

    };

    /**
     * Each list is preceded by a presence byte, and a list written as absent comes back empty
     * rather than null. expiringOnly travels as the string form of the boolean and is parsed back
     * with Boolean.valueOf.
     */
    protected PostListState(Parcel in) {
        if (in.readByte() == 0x01) {
            categories = new ArrayList<>();
            in.readList(categories, String.class.getClassLoader());
        } else {
            categories = new ArrayList<>();
        }
        if (in.readByte() == 0x01) {
            subcategories = new ArrayList<>();
            in.readList(subcategories, String.class.getClassLoader());
        } else {
            subcategories = new ArrayList<>();
        }
        if (in.readByte() == 0x01) {
            languages = new ArrayList<>();
            in.readList(languages, String.class.getClassLoader());
        } else {
            languages = new ArrayList<>();
        }
        if (in.readByte() == 0x01) {
            excludedKeywords = new HashSet<>();
            List<String> eks = new ArrayList<>();
            in.readList(eks, String.class.getClassLoader());
            excludedKeywords.addAll(eks);
        } else {
            excludedKeywords = new HashSet<>();
        }
        if (in.readByte() == 0x01) {
            pricePoints = new ArrayList<>();
            in.readList(pricePoints, Long.class.getClassLoader());
        } else {
            pricePoints = new ArrayList<>();
        }
        // readLongArray fills the existing 4-slot array and requires the written array to have the
        // same length.
        in.readLongArray(priceBounds);
        sorting = in.readString();
        status = in.readString();
        visibility = in.readString();
        expiringOnly = Boolean.valueOf(in.readString());
        query = in.readString();
        userAdjusted = in.readByte() == 0x01;
    }

    public PostListState() {
        // With null bounds every bound is 0 and the slider gets the two stops 0 and 0.
        this(null, false, false, null, null, false);
    }

    /**
     * @param priceBounds from 0 to price bounds are given values, otherwise default
     */
    public PostListState(long[] priceBounds, boolean carryOverPriceRange, boolean userAdjusted, List<String> defaultLanguages, Set<String> excludedKeywords, boolean expiringOnly) {
        // The passed array is kept, not copied, so slots 2 and 3 are written into the caller's
        // array. Without carry-over the selection resets to the full range: {0, 500, 100, 200}
        // becomes {0, 500, 0, 500}.
        this.priceBounds = priceBounds;
        if (this.priceBounds != null) {
            this.priceBounds[2] = carryOverPriceRange ? priceBounds[2] : priceBounds[0];
            this.priceBounds[3] = carryOverPriceRange ? priceBounds[3] : priceBounds[1];
            this.pricePoints = buildPricePoints(this.priceBounds[0], this.priceBounds[1], this.priceBounds[2], this.priceBounds[3]);
        } else {
            this.priceBounds = new long[]{0,0,0,0};
            this.pricePoints = Arrays.asList(0L, 0L);
        }

        this.userAdjusted = userAdjusted;

        this.languages = defaultLanguages;
        if (this.languages == null) {
            this.languages = new ArrayList<>();
        }

        this.excludedKeywords = excludedKeywords;
        if (this.excludedKeywords == null) {
            this.excludedKeywords = new HashSet<>();
        }

        this.expiringOnly = expiringOnly;

        // Runs last and overwrites sorting, status, visibility and both category lists, which is
        // why copyWith assigns its own values only after construction.
        loadDefaults();
    }

    public PostListState copy() {
        return copyWith(priceBounds, true, new ArrayList<>(languages), new HashSet<>(excludedKeywords));
    }

    public PostListState copyWith(long[] priceBounds, boolean replicatePriceRange, List<String> defaultLanguages, Set<String> excludedKeywords) {
        PostListState copy = new PostListState(priceBounds, replicatePriceRange, userAdjusted, defaultLanguages, excludedKeywords, expiringOnly);
        copy.sorting = sorting;
        copy.status = status;
        copy.visibility = visibility;

        copy.categories = new ArrayList<>(categories);
        copy.subcategories = new ArrayList<>(subcategories);

        copy.query = query;

        return copy;
    }

    private void loadDefaults() {
        this.sorting = PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getString("key_prev_selected_sorting", sorting);
        this.status = App.ListingStatus.ACTIVE.name();
        this.visibility = App.Audience.EVERYONE_ELSE.name();
        // categories take FilterOptions' conditionValues and subcategories its categoryValues, the
        // same pairing that isDefault and matches use.
        this.categories = new ArrayList<>(FilterOptions.getInstance().conditionValues);
        this.subcategories = new ArrayList<>(FilterOptions.getInstance().categoryValues);
    }

    /**
     * Sorting and query are not checked, and the category lists are compared by size only. A
     * language that also appears in excludedKeywords, a selection not spanning the first and last
     * slider stop, or expiringOnly makes the state non-default.
     */
    public boolean isDefault() {
        boolean result;
        if (!visibility.equals(App.Audience.EVERYONE_ELSE.name())) {
            result = false;
        } else if (!status.equals(App.ListingStatus.ACTIVE.name())) {
            result = false;
        } else if (categories.size() != FilterOptions.getInstance().conditionValues.size()) {
            result = false;
        } else if (subcategories.size() != FilterOptions.getInstance().categoryValues.size()) {
            result = false;
        } else {
            Set<String> inter = new HashSet<>(languages);
            inter.retainAll(excludedKeywords);
            if (inter.size() != 0) {
                result = false;
            } else if ((priceBounds[2] != pricePoints.get(0) || priceBounds[3] != pricePoints.get(pricePoints.size() - 1))) {
                result = false;
            } else result = !expiringOnly;
        }
        return result;
    }

    /**
     * @return a copy of the full list of price points
     */
    public List<Long> getPricePoints() {
        return new ArrayList<>(pricePoints);
    }

    /**
     * Re-calculate the price points for slider
     *
     * @param min unused, the price points always start at 0
     * @param newMaxPrice new maximum price
     */
    public synchronized void updateMaxPrice(final long min, long newMaxPrice) {
        // New stops always start at 0 and include the current selection. Unless the user adjusted
        // the range, a selection edge sitting at an old end follows the new end. With stops 0..100
        // and newMaxPrice 500, selection 0..100 becomes 0..500, and 20..100 becomes 20..500.
        List<Long> pricePoints = buildPricePoints(0, newMaxPrice, priceBounds[2], priceBounds[3]);
        if (!userAdjusted) {
            if (priceBounds[2] == this.pricePoints.get(0)) {
                priceBounds[2] = pricePoints.get(0);
            }
            if (priceBounds[3] == this.pricePoints.get(this.pricePoints.size() - 1)) {
                priceBounds[3] = pricePoints.get(pricePoints.size() - 1);
            }
        }
        // Bounds change only after the checks above, which need the old pricePoints still held in
        // the field.
        priceBounds[0] = pricePoints.get(0);
        priceBounds[1] = pricePoints.get(pricePoints.size() - 1);

        this.pricePoints = new ArrayList<>(pricePoints);
    }

    /**
     * With min 0, max 1000 and selection 0..300, the stops come out as 0, 1, 3, 7, 10, 30, 60,
     * 100, 200, 300, 500, 1000. The selection values are slotted in the first time a rounded value
     * drops to or below them, unless already present, so the slider can still land on them.
     */
    private List<Long> buildPricePoints(final long min, final long max, long userMin, long userMax) {
        long diff = max - min;
        long lastAdded = min + diff;

        List<Long> pricePoints = new ArrayList<>();
        pricePoints.add(max);

        // halve the range each step and add its value rounded down to the leading digit
        while (diff > min) {
            final long magnitude = (long) Math.pow(10, String.valueOf(min + diff).length() - 1);
            long nextValue = magnitude * ((min + diff) / magnitude);

            if (nextValue <= userMax  && !pricePoints.contains(userMax)) {
                pricePoints.add(0, userMax);
                lastAdded = userMax;
            }
            if (nextValue <= userMin && !pricePoints.contains(userMin)) {
                pricePoints.add(0, userMin);
                lastAdded = userMin;
            }

            // Ends once the rounded value reaches min; min itself is added after the loop.
            if (nextValue <= min) {
                break;
            }

            // Skips a value equal to the one just added, such as 1000 on the first pass when max
            // is 1000.
            if (nextValue != lastAdded) {
                pricePoints.add(0, nextValue);
            }
            // The cast truncates, so 125 becomes 62; the loop ends when diff is no longer above
            // min.
            diff = (long) (diff * 0.5);
            lastAdded = nextValue;
        }
        pricePoints.add(0, min);

        return pricePoints;
    }

    public List<String> getLanguages() {
        return new ArrayList<>(languages);
    }

    public void setLanguages(Set<String> languages) {
        Logger.log(this + "langs to set: " + languages.toString());
        this.languages = new ArrayList<>(languages);
    }

    public void addLanguages(Set<String> languages) {
        for (String lang : languages) {
            Logger.log(this + "lang to add: " + lang);
            if (!hasLanguage(lang)) {
                this.languages.add(lang);
            }
        }
    }

    /**
     * Case-insensitive; an empty list gives false.
     */
    public boolean hasLanguage(String inputLang) {
        boolean result = false;
        for (String lang : languages) {
            result = lang.equalsIgnoreCase(inputLang);
            if (result) {
                break;
            }
        }
        return result;
    }

    public String getSorting() {
        return sorting;
    }

    /**
     * Stores the choice under the key loadDefaults reads, so later states start with this sorting.
     */
    public void setSorting(String sorting) {
        this.sorting = sorting;
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit()
                .putString("key_prev_selected_sorting", sorting).apply();
    }

    /**
     * Sets the sort order of this state only, without storing it as the user's choice (the quick
     * select presets).
     */
    public void setSortOrder(String sorting) {
        this.sorting = sorting;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returns the live list, unlike getLanguages, so changes by the caller alter this state.
     */
    public List<String> getCategories() {
        return categories;
    }
    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    public List<String> getSubcategories() {
        return subcategories;
    }
    public void setSubcategories(List<String> subcategories) {
        this.subcategories = subcategories;
    }

    public Set<String> getExcludedKeywords() {
        return excludedKeywords;
    }
    public void setExcludedKeywards(Set<String> excludedKeywards) {
        this.excludedKeywords = excludedKeywards;
    }

    public long[] getPriceBounds() {
        return priceBounds.clone();
    }

    /**
     * Only an actual change resets userAdjusted. Values are clamped into the bounds: with bounds
     * 0..500, (-10, 800) selects 0..500.
     */
    public void setPriceRange(long min, long max) {
        if (min != priceBounds[2] || max != priceBounds[3]) {
            userAdjusted = false;
            priceBounds[2] = Math.min(priceBounds[1], Math.max(priceBounds[0], min));
            priceBounds[3] = Math.max(priceBounds[0], Math.min(priceBounds[1], max));
        }
    }

    public boolean isMinAtBound() { return priceBounds[0] == priceBounds[2]; }

    public boolean isMaxAtBound() { return priceBounds[1] == priceBounds[3]; }

    public long getMinBound() { return priceBounds[0]; }

    public long getMaxBound() { return priceBounds[1]; }

    public long getMinSelected() { return priceBounds[2]; }

    public long getMaxSelected() { return priceBounds[3]; }

    public String getQuery() { return query; }

    public void setQuery(String query) { this.query = query; }

    public boolean isExpiringOnly() { return expiringOnly; }
    public void setExpiringOnly(boolean expiringOnly) { this.expiringOnly = expiringOnly; }

    /**
     * Free means the price range pinned to zero inside bounds 0..1, as PostListFragment sets it
     * for the FREE quick select; false selects the full range again.
     */
    public void setFreeOnly(boolean freeOnly) {
        // updateMaxPrice(0, 1) resets the bounds first, then the selection is clamped to 0..0.
        if (freeOnly) {
            updateMaxPrice(0L, 1L);
            setPriceRange(0L, 0L);
        } else {
            setPriceRange(getMinBound(), getMaxBound());
        }
    }

    public boolean isUserAdjusted() {
        return userAdjusted;
    }
    public void setUserAdjusted(boolean adjusted) {
        userAdjusted = adjusted;
    }

    /**
     * Passes when all hold: same status; condition among categories; category selected, or OTHER
     * selected for a category FilterOptions does not list; no excluded keyword in the input
     * language; price inside the selection, where an edge at its bound means no limit on that
     * side; and, with expiringOnly, a featured-until time still ahead. Prices compare as int.
     */
    public boolean matches(Post post) {
        return getStatus().equals(post.getState())
                && getCategories().contains(post.getCondition())
                && (getSubcategories().contains(post.getCategory()) ||
                    (!FilterOptions.getInstance().categoryValues.contains(post.getCategory()) && getSubcategories().contains(App.ItemCategory.OTHER.name())))
                && hasNoExcludedKeyword(post.getInputLang())
                && (isMinAtBound() || getMinSelected() <= post.getPrice().intValue())
                && (isMaxAtBound() || getMaxSelected() >= post.getPrice().intValue())
                && (!expiringOnly || (post.getFeaturedUntil() != null && post.getFeaturedUntil().getValue() > System.currentTimeMillis()));
    }

    private boolean hasNoExcludedKeyword(String inputLang) {
        boolean result = true;
        for (String kw : excludedKeywords) {
            // Substring match, so a keyword excludes every input language containing it; an empty
            // set excludes nothing.
            if (inputLang.contains(kw)){
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Lists and the keyword set are compared by size plus containment, so order is ignored.
     * Languages, the outer bounds and userAdjusted are not compared, and objects of other types
     * fall back to Object.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (o instanceof PostListState) {
            PostListState obj = (PostListState) o;
            if (!obj.getVisibility().equals(visibility)) {
                return false;
            } else if (!obj.getStatus().equals(status)) {
                return false;
            } else if (categories.size() == obj.getCategories().size()) {
                for (String cat : obj.getCategories()) {
                    if (!categories.contains(cat)) {
                        return false;
                    }
                }
            } else {
                return false;
            }

            if (subcategories.size() == obj.getSubcategories().size()) {
                for (String subcat : obj.getSubcategories()) {
                    if (!subcategories.contains(subcat)) {
                        return false;
                    }
                }
            } else {
                return false;
            }

            if (excludedKeywords.size() == obj.getExcludedKeywords().size()) {
                for (String kw : obj.getExcludedKeywords()) {
                    if (!excludedKeywords.contains(kw)) {
                        return false;
                    }
                }
            } else {
                return false;
            }

            if (obj.getMinSelected() != getMinSelected() || obj.getMaxSelected() != getMaxSelected()) {
                return false;
            }

            if (!obj.getSorting().equals(sorting)) return false;

            // query.equals throws when this query is null; the catch then counts two null queries
            // as equal.
            try {
                if (!query.equals(obj.getQuery())) return false;
            } catch (Exception e) {
                if (query != obj.getQuery()) return false;
            }

            if (expiringOnly != obj.isExpiringOnly()) return false;
            return true;
        }
        return super.equals(o);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // 0x00 marks a null list, and 0x01 is followed by the list itself; the keyword set is
        // written as a list so it can be read back with readList.
        if (categories == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(categories);
        }
        if (subcategories == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(subcategories);
        }
        if (languages == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(languages);
        }
        if (excludedKeywords == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(new ArrayList<>(excludedKeywords));
        }
        if (pricePoints == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(pricePoints);
        }
        dest.writeLongArray(priceBounds);
        dest.writeString(sorting);
        dest.writeString(status);
        dest.writeString(visibility);
        dest.writeString(String.valueOf(expiringOnly));
        dest.writeString(query);
        dest.writeByte((byte) (userAdjusted ? 0x01 : 0x00));
    }

    /**
     * Callback interface to respond to {@link PostListState} changes.
     */
    public interface StateListener {
        void onStateChanged(PostListState oldState, PostListState newState);

        void onStateReset(PostListState savedState, PostListState defaultState);
    }

    /**
     * Represents node colors
     */
    public enum NodeColor {
        GREY,
        WHITE,
        BLACK,
        GREEN
    }
}
