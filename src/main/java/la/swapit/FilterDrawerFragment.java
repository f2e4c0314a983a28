/*
 * Runs a filter drawer whose widgets are radio groups for sorting, sellers and state, min and max
 * price fields tied to a two-thumb slider over a list of price points, condition and language
 * checkboxes, and toggleable category icons. Every user change posts a delayed Runnable on a
 * Handler that reads all widgets into a PostListState through buildPostListState and hands it to
 * the host activity through FilterDrawerCallbacks.onFilterChanged. The reverse path,
 * applyPriceRange, populateLanguages and adaptToState, writes a state from the host into the
 * widgets. Child order in each container is the index that FilterOptions maps to option names, so
 * both paths depend on containers being filled in array order.
 */
package la.swapit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import debug.log.Logger;
import la.swapit.dialogs.CategoryDialogFragment;
import la.swapit.utils.AppUtils;
import la.swapit.utils.CurrencyLocale;
import la.swapit.utils.FilterOptions;
import la.swapit.utils.NumberRangeFilter;
import la.swapit.utils.PostListState;

import io.apptik.widget.MultiSlider;

/**
 * Implements the category dialog's listener so that choosing in the legend dialog can narrow the
 * regular categories to a single one.
 */
public class FilterDrawerFragment extends Fragment implements CategoryDialogFragment.OnCategorySelectedListener {
    /**
     * Created with the fragment, so it posts to the looper of the thread that built the fragment;
     * all delayed rebuilds run through it.
     */
    private Handler handler = new Handler();
    private View rootView;
    private GridLayout sortingContainer;
    private EditText minPriceInput;
    private EditText maxPriceInput;
    private MultiSlider priceSlider;
    private GridLayout languageContainer;
    private GridLayout conditionContainer;
    private Button resetButton;

    private View drawerView;
    private DrawerLayout drawerLayout;

    /**
     * Price points of the current state; slider thumb values are indices into this list, and the
     * search in syncSliderToPrice reads it as ascending.
     */
    private List<Long> prices;
    /**
     * Language codes in the same order as the checkboxes in languageContainer, so index i in both
     * refers to the same language.
     */
    private List<String> languages;

    private FilterDrawerCallbacks callbacks;
    private GridLayout categoriesContainer;
    private GridLayout premiumCategoriesContainer;
    private GridLayout stateContainer;
    private GridLayout sellersContainer;
    private Toast toast;
    /**
     * The single pending rebuild; it is replaced on each change so that only the last change
     * within the delay produces a state.
     */
    private Runnable updateRunnable;
    /**
     * When set, the next buildPostListState starts from this state instead of a fresh copy of the
     * host's state, and clears it.
     */
    private PostListState pendingState;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        PreferenceManager.getDefaultSharedPreferences(inflater.getContext());
        rootView = inflater.inflate(R.layout.fragment_drawer_filter, container, false);
        resetButton = rootView.findViewById(R.id.btn_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getCurrentState() == null) {
                    return;
                }
                // The reset state keeps the current price bounds and language list, passes null
                // for the excluded keywords and false for the three flags.
                PostListState state = new PostListState(getCurrentState().getPriceBounds(), false, false, getCurrentState().getLanguages(), null, false);
                // Widgets are set first so they show the reset values; pushState then notifies the
                // host at once, without the debounce delay.
                adaptToState(state);
                pushState(state);
                closeDrawer();
            }
        });

        rootView.findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
            }
        });

        sortingContainer = rootView.findViewById(R.id.container_sorting);
        String[] sortingNames = getResources().getStringArray(R.array.sorting_array_names);
        String[] sortingSubTitles = getResources().getStringArray(R.array.sorting_area_array_names);
        // The buttons sit in separate inflated rows inside a GridLayout, so the listener below
        // keeps only one checked by unchecking the rest itself.
        final List<RadioButton> buttons = new ArrayList<>(sortingNames.length);
        for (int i = 0; i < sortingNames.length; i++) {
            // Inflated without attaching and added in array order, so child i is sorting option i
            // for FilterOptions.getSortingOption and indexOfSorting.
            View view = inflater.inflate(R.layout.filter_radio_btn, sortingContainer, false);
            ((TextView) view.findViewById(R.id.subtitle)).setText(sortingSubTitles[i]);
            ((TextView) view.findViewById(R.id.subtitle)).setVisibility(View.VISIBLE);
            final RadioButton button = view.findViewById(R.id.radioButton);
            button.setText(sortingNames[i]);
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean selected) {
                    // Unchecking the other buttons calls this listener again with false, which
                    // does nothing, so one tap schedules only one update.
                    if (selected) {
                        for (RadioButton button : buttons) {
                            if (button != compoundButton) {
                                button.setChecked(false);
                            }
                        }
                        scheduleUpdate();
                    }
                }
            });
            sortingContainer.addView(view);
            buttons.add(button);
        }

        minPriceInput = rootView.findViewById(R.id.input_price_min);
        minPriceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Empty text is skipped so clearing the field leaves the slider alone, and text
                // that cannot be parsed, such as a lone ".", is ignored; decimals are rounded, so
                // "12.6" moves the thumb toward 13, and typed prices use a short 100 ms delay.
                if (AppUtils.hasText(editable.toString())) {
                    try {
                        syncSliderToPrice(0, Math.round(Double.parseDouble(editable.toString())));
                        scheduleStateUpdate(100);
                    } catch(NumberFormatException e) {
                    }
                }
            }
        });
        maxPriceInput = rootView.findViewById(R.id.input_price_max);
        maxPriceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same as the minimum field, but moves thumb 1, which the slider search rounds
                // upward rather than downward.
                if (AppUtils.hasText(editable.toString())) {
                    try {
                        syncSliderToPrice(1, Math.round(Double.parseDouble(editable.toString())));
                        scheduleStateUpdate(100);
                    } catch (NumberFormatException e) {
                    }
                }
            }
        });

        priceSlider = rootView.findViewById(R.id.price_slider);
        // Step 1 keeps thumb values on whole indices into prices rather than on price amounts.
        priceSlider.setStep(1);
        priceSlider.getThumb(0).getThumb().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(inflater.getContext(),R.color.theme_primary), PorterDuff.Mode.SRC_IN));
        // Thumb 0's range drawable is made transparent while thumb 1's is tinted with the primary
        // color.
        priceSlider.getThumb(0).setRange(new ColorDrawable(Color.TRANSPARENT));
        priceSlider.getThumb(1).getThumb().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(inflater.getContext(),R.color.theme_primary), PorterDuff.Mode.SRC_IN));
        priceSlider.getThumb(1).getRange().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(inflater.getContext(),R.color.theme_primary), PorterDuff.Mode.SRC_IN));
        // Before the host has a state this does nothing; setupDrawer, onViewStateRestored or
        // applyState fill the slider later.
        applyPriceRange(getCurrentState());
        priceSlider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
            @Override
            public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                // Each slider move rewrites the matching text field with the price at that index.
                onPriceSliderChanged(thumbIndex, value);
            }
        });

        this.sellersContainer = rootView.findViewById(R.id.container_sellers_filter);
        String[] sellersFilterNames = getResources().getStringArray(R.array.sellers_filter_array_names);
        // Same one-checked pattern as sorting; child i maps to
        // FilterOptions.getSellersFilterOption(i).
        final List<RadioButton> sellerButtons = new ArrayList<>(sellersFilterNames.length);
        for (int i = 0; i < sellersFilterNames.length; i++) {
            View view = inflater.inflate(R.layout.filter_radio_btn, this.sellersContainer, false);
            final RadioButton button = view.findViewById(R.id.radioButton);
            button.setText(sellersFilterNames[i]);
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean selected) {
                    if (selected) {
                        for (RadioButton button : sellerButtons) {
                            if (button != compoundButton) {
                                button.setChecked(false);
                            }
                        }
                        scheduleUpdate();
                    }
                }
            });
            sellersContainer.addView(view);
            sellerButtons.add(button);
        }


        conditionContainer = rootView.findViewById(R.id.container_condition);
        String[] conditionNames = getResources().getStringArray(R.array.conditions_array_names);
        // Any toggle schedules an update; checked boxes become the state's categories list through
        // FilterOptions.getConditionOption.
        for (int i = 0; i < conditionNames.length; i++) {
            View view = inflater.inflate(R.layout.filter_checkbox, conditionContainer, false);
            ((CheckBox) view).setText(conditionNames[i]);
            ((CheckBox) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    scheduleUpdate();
                }
            });
            conditionContainer.addView(view);
        }

        categoriesContainer = rootView.findViewById(R.id.container_categories);
        premiumCategoriesContainer = rootView.findViewById(R.id.container_premium_categories);
        String[] categoryValues = getResources().getStringArray(R.array.categories_array_values);
        String[] categoriesNames = getResources().getStringArray(R.array.categories_array_names);
        // The TypedArray is recycled after the loop; names and values are read at the same index
        // as the icons, so those arrays must be at least as long.
        TypedArray categoryIcons = getResources().obtainTypedArray(R.array.categories_array_icons);
        for (int i = 0; i < categoryIcons.length(); i++) {
            ImageView view = (ImageView) inflater.inflate(R.layout.filter_icon_checkbox, categoriesContainer, false);
            final String categoryName = categoriesNames[i];
            view.setImageResource(categoryIcons.getResourceId(i, 0));
            // Selection, not activation, marks a category as included; buildPostListState and the
            // select-all boxes read and write isSelected.
            view.setActivated(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The previous toast is cancelled first so quick taps show only the latest
                    // category name instead of queueing.
                    view.setSelected(!view.isSelected());
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(view.getContext(), categoryName, Toast.LENGTH_SHORT);
                    toast.show();
                    scheduleUpdate();
                }
            });
            // Premium categories go to their own container, and their option index is the regular
            // child count plus their position; for example with 10 regular icons, premium child 0
            // is category option 10, so premium entries must come after all regular ones in the
            // arrays.
            if (FilterOptions.isPremiumCategory(categoryValues[i])) {
                premiumCategoriesContainer.addView(view);
            } else {
                categoriesContainer.addView(view);
            }
        }
        categoryIcons.recycle();
        CheckBox checkBoxCategory = rootView.findViewById(R.id.checkbox_category);
        // Checked before the listener is attached, so this initial value does not schedule an
        // update.
        checkBoxCategory.setChecked(true);
        checkBoxCategory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Sets every regular icon to the box's value and schedules a single update for the
                // whole change.
                for (int i = 0; i < categoriesContainer.getChildCount(); i++) {
                    categoriesContainer.getChildAt(i).setSelected(isChecked);
                }
                scheduleUpdate();
            }
        });
        CheckBox checkBoxPremiumCategory = rootView.findViewById(R.id.checkbox_premium_category);
        checkBoxPremiumCategory.setChecked(true);
        checkBoxPremiumCategory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for (int i = 0; i < premiumCategoriesContainer.getChildCount(); i++) {
                    premiumCategoriesContainer.getChildAt(i).setSelected(isChecked);
                }
                scheduleUpdate();
            }
        });

        rootView.findViewById(R.id.btn_legend_category).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown with the child fragment manager; this fragment implements the dialog's
                // OnCategorySelectedListener.
                new CategoryDialogFragment().show(getChildFragmentManager(), "category_legend");
            }
        });

        languageContainer = rootView.findViewById(R.id.container_language);
        // The language list comes from the state, so without a state the container stays empty
        // until a later populateLanguages.
        populateLanguages(inflater, getCurrentState());
        stateContainer = rootView.findViewById(R.id.container_state);
        String[] stateNames = getResources().getStringArray(R.array.states_array_names);
        final List<RadioButton> stateButtons = new ArrayList<>(stateNames.length);
        // Same one-checked pattern again; child i maps to FilterOptions.getStateOption(i).
        for (int i = 0; i < stateNames.length; i++) {
            View view = inflater.inflate(R.layout.filter_radio_btn, stateContainer, false);
            final RadioButton stateButton = view.findViewById(R.id.radioButton);
            stateButton.setText(stateNames[i]);
            stateButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean selected) {
                    if (selected) {
                        for (RadioButton button : stateButtons) {
                            if (button != compoundButton) {
                                button.setChecked(false);
                            }
                        }
                        scheduleUpdate();
                    }
                }
            });
            stateContainer.addView(view);
            stateButtons.add(stateButton);
        }
        return rootView;
    }

    /**
     * Rebuilds the language checkboxes from the state's language list, each checked unless its
     * code is among the excluded keywords. The container is emptied first so repeated calls do not
     * duplicate rows, and languages is replaced in step so child indices still line up; a null
     * state leaves both untouched.
     */
    private void populateLanguages(LayoutInflater inflater, PostListState state) {
        if (state != null) {
            languageContainer.removeAllViews();
            languages = state.getLanguages();
            Set<String> excludedKeywords = state.getExcludedKeywords();
            for (int i = 0; i < languages.size(); i++) {
                View view = inflater.inflate(R.layout.filter_checkbox, languageContainer, false);
                ((CheckBox) view).setText(CurrencyLocale.getLanguageName(languages.get(i)));
                ((CheckBox) view).setChecked(!excludedKeywords.contains(languages.get(i)));
                ((CheckBox) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean selected) {
                        scheduleUpdate();
                    }
                });
                languageContainer.addView(view);
            }
        }
    }

    /**
     * Loads the state's price points, bounds both fields to the first and last point, sizes the
     * slider and places both thumbs on the state's selected prices; a null state leaves everything
     * unchanged.
     */
    private void applyPriceRange(PostListState state) {
        if (state != null) {
            prices = state.getPricePoints();
            minPriceInput.setFilters(new InputFilter[] { new NumberRangeFilter(prices.get(0), prices.get(prices.size() - 1), 0)});
            maxPriceInput.setFilters(new InputFilter[] { new NumberRangeFilter(prices.get(0), prices.get(prices.size() - 1), 0)});
            // Max is the last index, so thumb values run from 0 to size minus one.
            priceSlider.setMax(prices.size() - 1);
            syncSliderToPrice(0, state.getMinSelected());
            syncSliderToPrice(1, state.getMaxSelected());
            // Called directly so the text fields show the exact price at each snapped index and
            // each field's filter is narrowed by the other's value.
            onPriceSliderChanged(0, priceSlider.getThumb(0).getValue());
            onPriceSliderChanged(1, priceSlider.getThumb(1).getValue());
        }
    }

    /**
     * Finds the first price point at or above the given price. Thumb 1 uses that index, rounding
     * up, and thumb 0 steps back one when the match is not exact, rounding down but not below 0.
     * With points 0, 10, 50, 100 and a price of 30, the first point at or above is 50 at index 2,
     * so thumb 1 gets 2 (50) and thumb 0 gets 1 (10).
     */
    private synchronized void syncSliderToPrice(int thumb, long price) {
        int index = 0;
        for (int i = 0; i < prices.size(); i++) {
            if (price > prices.get(i)) {
                continue;
            } else {
                index = i;
                if (thumb == 0 && price < prices.get(i)) {
                    index--;
                    index = Math.max(0, index);
                }
                break;
            }
        }

        // The thumb is set only when its index actually differs.
        if (priceSlider.getThumb(thumb) != null && priceSlider.getThumb(thumb).getValue() != index) {
            priceSlider.getThumb(thumb).setValue(index);
        }
    }

    /**
     * Maps the slider index to its price and writes it into the matching field only when the field
     * is empty or its rounded value differs, so a typed value equal to that price is left as
     * typed. After a new minimum the maximum field's filter starts at that price, and after a new
     * maximum the minimum field's filter ends at it.
     */
    private void onPriceSliderChanged(int thumb, int valueIndex) {
        Logger.log("onPriceSliderChanged (" + thumb + "): " + valueIndex);
        long valueAtIndex = prices.get(valueIndex);
        if (thumb == 0) {
            if (minPriceInput.getText().length() == 0 || Math.round(Double.parseDouble(minPriceInput.getText().toString())) != valueAtIndex) {
                minPriceInput.setText(String.valueOf(valueAtIndex));
                maxPriceInput.setFilters(new InputFilter[] { new NumberRangeFilter(valueAtIndex, prices.get(prices.size() - 1), 0)});
            }
        } else {
            if (maxPriceInput.getText().length() == 0 || Math.round(Double.parseDouble(maxPriceInput.getText().toString())) != valueAtIndex) {
                maxPriceInput.setText(String.valueOf(valueAtIndex));
                minPriceInput.setFilters(new InputFilter[] { new NumberRangeFilter(prices.get(0), valueAtIndex, 0)});
            }
        }
    }

    @Override
    public void onCategorySelected(int index) {
        // The index refers to regular categories only: that icon is selected, every other regular
        // icon is cleared and premium icons keep their selection.
        for (int i = 0; i < categoriesContainer.getChildCount(); i++) {
            categoriesContainer.getChildAt(i).setSelected(i == index);
        }
        scheduleUpdate();
    }

    /**
     * Writes a state into every widget group. Checking a radio button fires its listener, so this
     * also schedules a debounced update, while checkboxes fire only when their value actually
     * changes and category icons never schedule one.
     */
    private void adaptToState(PostListState state) {
        Logger.log("adaptToPostListState");
        ((RadioButton) sortingContainer.getChildAt(FilterOptions.indexOfSorting(state.getSorting())).findViewById(R.id.radioButton)).setChecked(true);
        applyPriceRange(state);
        for (int i = 0; i < languageContainer.getChildCount(); i++) {
            ((CheckBox) languageContainer.getChildAt(i)).setChecked(!state.getExcludedKeywords().contains(languages.get(i)));
        }
        for (int i = 0; i < conditionContainer.getChildCount(); i++) {
            ((CheckBox) conditionContainer.getChildAt(i)).setChecked(state.getCategories().contains(FilterOptions.getConditionOption(i).name()));
        }
        for (int i = 0; i < categoriesContainer.getChildCount(); i++) {
            categoriesContainer.getChildAt(i).setSelected(state.getSubcategories().contains(FilterOptions.getCategoryOption(i).name()));
        }
        for (int i = 0; i < premiumCategoriesContainer.getChildCount(); i++) {
            // Premium icons use the same offset as in buildPostListState: regular child count plus
            // their own position.
            premiumCategoriesContainer.getChildAt(i).setSelected(state.getSubcategories().contains(FilterOptions.getCategoryOption(categoriesContainer.getChildCount() + i).name()));
        }
        ((RadioButton)stateContainer.getChildAt(FilterOptions.indexOfState(state.getStatus())).findViewById(R.id.radioButton)).setChecked(true);
        ((RadioButton)sellersContainer.getChildAt(FilterOptions.indexOfSellersFilter(state.getVisibility())).findViewById(R.id.radioButton)).setChecked(true);
    }

    /**
     * Builds the state from the widgets, starting from pendingState when one was given or else
     * from a copy of the host's state that keeps its price bounds, user-adjusted flag, languages,
     * excluded keywords and expiring flag. Returns null only when neither exists; pendingState is
     * consumed by every call that gets past that check.
     */
    private PostListState buildPostListState() {
        Logger.log("getNewPostListState");
        PostListState newState = pendingState;
        if (newState == null) {
            if (getCurrentState() == null) {
                return null;
            }
            newState = new PostListState(getCurrentState().getPriceBounds(), false, getCurrentState().isUserAdjusted(), getCurrentState().getLanguages(), getCurrentState().getExcludedKeywords(), getCurrentState().isExpiringOnly());
        }
        pendingState = null;
        for (int i = 0; i < sortingContainer.getChildCount(); i++) {
            if (((RadioButton) sortingContainer.getChildAt(i).findViewById(R.id.radioButton)).isChecked()) {
                newState.setSorting(FilterOptions.getSortingOption(i).name());
                break;
            }
        }
        // Typed prices are used only while the widgets hold the same price points as the host's
        // state; otherwise the new state keeps its own range. An empty field falls back to the
        // state's own selection, and text that cannot be parsed leaves the range as it was.
        if (getCurrentState() != null && getCurrentState().getPricePoints().equals(prices)) {
            try {
                newState.setPriceRange(
                        minPriceInput.getText().length() > 0 ? Math.round(Double.parseDouble(minPriceInput.getText().toString())) : newState.getMinSelected(),
                        maxPriceInput.getText().length() > 0 ? Math.round(Double.parseDouble(maxPriceInput.getText().toString())) : newState.getMaxSelected()
                );
            } catch (NumberFormatException e) {
            }
        }
        for (int i = 0; i < sellersContainer.getChildCount(); i++) {
            if (((RadioButton) sellersContainer.getChildAt(i).findViewById(R.id.radioButton)).isChecked()) {
                newState.setVisibility(FilterOptions.getSellersFilterOption(i).name());
                Logger.log("get sellers index: " + i);
                break;
            }
        }
        // Excluded keywords are the unchecked languages, so a fully checked list gives an empty
        // set.
        Set<String> excludedKeywords = new HashSet<>();
        for (int i = 0; i < languageContainer.getChildCount(); i++) {
            if (!((CheckBox) languageContainer.getChildAt(i)).isChecked()) {
                Logger.log("add language from container: " + languages.get(i));
                excludedKeywords.add(languages.get(i));
            }
        }
        newState.setExcludedKeywards(excludedKeywords);
        // Each checked condition box adds its option name; none checked gives an empty list.
        List<String> categories = new ArrayList<>();
        for (int i = 0; i < conditionContainer.getChildCount(); i++) {
            if (((CheckBox) conditionContainer.getChildAt(i)).isChecked()) {
                categories.add(FilterOptions.getConditionOption(i).name());
            }
        }
        newState.setCategories(categories);

        // Subcategories come from both containers, premium ones offset by the regular child count.
        List<String> subCategories = new ArrayList<>();
        for (int i = 0; i < categoriesContainer.getChildCount(); i++) {
            if (categoriesContainer.getChildAt(i).isSelected()) {
                subCategories.add(FilterOptions.getCategoryOption(i).name());
            }
        }
        for (int i = 0; i < premiumCategoriesContainer.getChildCount(); i++) {
            if (premiumCategoriesContainer.getChildAt(i).isSelected()) {
                subCategories.add(FilterOptions.getCategoryOption(categoriesContainer.getChildCount() + i).name());
            }
        }
        newState.setSubcategories(subCategories);
        for (int i = 0; i < stateContainer.getChildCount(); i++) {
            if (((RadioButton) stateContainer.getChildAt(i).findViewById(R.id.radioButton)).isChecked()) {
                newState.setStatus(FilterOptions.getStateOption(i).name());
                Logger.log("get state index: " + i);
                break;
            }
        }

        return newState;
    }

    /**
     * Toggles wait 800 ms, while typed prices use 100 ms.
     */
    private void scheduleUpdate() {
        scheduleStateUpdate(800);
    }

    /**
     * Debounces rebuilds by cancelling the pending Runnable and posting a new one; for example
     * three toggles 300 ms apart give one rebuild 800 ms after the third. The Runnable drops out
     * when no state can be built, updates the reset button's enabled state and pushes the result.
     */
    private void scheduleStateUpdate(int delay) {
        if (updateRunnable != null) {
            handler.removeCallbacks(updateRunnable);
        }
        updateRunnable = new Runnable() {
            @Override
            public void run() {
                PostListState state = buildPostListState();
                if (state == null) {
                    return;
                }
                resetButton.setEnabled(!state.isDefault());
                pushState(state);
            }
        };
        handler.postDelayed(updateRunnable, delay);
    }

    public boolean isDrawerOpen() {
        // False until setupDrawer has stored the layout.
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    /**
     * Must run after the view exists, since it writes into the widgets. Languages are filled
     * before adaptToState because that method reads languages by checkbox index.
     */
    public void setupDrawer(int fragmentId, DrawerLayout drawerLayout, PostListState initialState) {
        // Find the drawer view
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        applyPriceRange(initialState);
        populateLanguages(LayoutInflater.from(getContext()), initialState);
        adaptToState(initialState);
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerOpened(View drawerView) {
                // Only execute code for drawer changes when the fragment is part of the activity
                if (!isAdded()) {
                    return;
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (!isAdded()) {
                    return;
                }
                // Hides the keyboard that the price fields may have opened, so it does not stay up
                // over the list.
                AppUtils.hideSoftKeyboard(getActivity());
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Do nothing
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // Do nothing
            }
        });
    }

    public void toggleDrawer() {
        if (drawerLayout != null) {
            if (isDrawerOpen()) {
                drawerLayout.closeDrawer(drawerView);
            } else {
                drawerLayout.openDrawer(drawerView);
            }
        }
    }

    public void openDrawer() {
        if (drawerLayout != null) {
            drawerLayout.openDrawer(drawerView);
        }
    }

    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
    }

    /**
     * Needs setupDrawer first, since drawerLayout is used here without a null check.
     */
    public void setDrawerEnabled(boolean enabled) {
        drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Callbacks are set only here, so getCurrentState and pushState do nothing useful
            // before attach; a host that does not implement the interface fails at once with a
            // clear message.
            callbacks = (FilterDrawerCallbacks) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement FilterDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs after the framework restores widget values, so reapplying the host's state here
        // makes the widgets match it.
        PostListState state = callbacks.getFilterState();
        if (state != null) {
            applyPriceRange(state);
            populateLanguages(LayoutInflater.from(getContext()), state);
            adaptToState(state);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Seeds the next rebuild with this state, refreshes prices and languages and pushes it at
     * once, leaving the other widgets as they were. Price text rewritten by applyPriceRange fires
     * the text watchers, which schedule a rebuild that starts from this pending state.
     */
    public void applyState(PostListState state) {
        pendingState = state;
        applyPriceRange(state);
        populateLanguages(LayoutInflater.from(getContext()), state);
        pushState(state);
    }

    /**
     * Writes the state into the widgets, then schedules a rebuild with no delay, so the host
     * receives a state read from those widgets on top of this one on the next pass of the Handler.
     */
    public void restoreState(PostListState state) {
        pendingState = state;
        populateLanguages(LayoutInflater.from(getContext()), state);
        adaptToState(state);
        scheduleStateUpdate(0);
    }

    private PostListState getCurrentState() {
        // Null before onAttach; every caller treats null as "no state yet".
        return callbacks != null ? callbacks.getFilterState() : null;
    }

    private void pushState(PostListState state) {
        if (callbacks != null) {
            callbacks.onFilterChanged(state);
        }
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface FilterDrawerCallbacks {

        /**
         * Called when the filter state changes, so that the listener can filter the post list with the new options.
         */
        void onFilterChanged(PostListState state);

        /**
         * Supplies the state that the fragment reads on reset, rebuild and view restore; the
         * fragment checks the result for null.
         */
        PostListState getFilterState();
    }

}
